package com.lansazo.app

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lansazo.stub.TalkiesServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts (TalkiesApp, then MainActivity), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Compose applies the state writes made outside composition (view-model coroutines) from a
     * dispatcher that it makes once per JVM, which later Robolectric tests never run: this test's
     * main looper applies them instead. It starts before the compose rule first waits for idle, which
     * a write left by an earlier test's app, after that test's end, would otherwise block for good.
     */
    @get:Rule(order = -2)
    val applier = object : ExternalResource() {
        private var handle: ObserverHandle? = null

        override fun before() {
            val main = Handler(Looper.getMainLooper())
            var posted = false
            handle = Snapshot.registerGlobalWriteObserver {
                if (!posted) {
                    posted = true
                    main.post { posted = false; Snapshot.sendApplyNotifications() }
                }
            }
            Snapshot.sendApplyNotifications()
        }

        override fun after() {
            handle?.dispose()
        }
    }

    val server = TalkiesServer()
    lateinit var app: TalkiesApp

    @Before
    fun startServer() {
        app = ApplicationProvider.getApplicationContext()
        compose.mainClock.autoAdvance = false
        app.settings.baseUrl = server.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    /** A stored session for that seed user, as a login leaves it. */
    fun logIn(email: String) {
        app.session.token = server.sessionFor(email).substringAfter('=')
    }

    /** A login through the login screen's PIN step, with [pin] entered as the user's PIN. */
    fun logInWithPin(email: String, pin: String) {
        setText("Correo", email)
        click("Continuar")
        waitForText("Caduca en")
        setText("PIN", pin)
        click("Entrar")
    }

    /** A login through the login screen for a seed user with no PIN yet, which creates [pin]. */
    fun logInCreatingPin(email: String, pin: String) {
        setText("Correo", email)
        click("Continuar")
        waitForText("Crea tu PIN")
        setText("PIN nuevo", pin)
        setText("Repite el PIN", pin)
        click("Guardar PIN")
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(timeoutMs) { node(text, exact = false) != null }

    /** Runs frames until [condition] holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; on screen: ${nodes().flatMap(::texts)}" }
            Thread.sleep(20)
        }
    }

    /** Taps the node showing [text], or described by it. */
    fun click(text: String) {
        fun described() = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
        waitFor { node(text, exact = true) != null || described() != null }
        val target = node(text, exact = true) ?: described()!!
        target.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun setText(label: String, text: String) {
        waitForText(label)
        nodes().first { SemanticsActions.SetText in it.config && label in texts(it) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** The last match: a dialog's or menu's window comes after the activity's. */
    fun node(text: String, exact: Boolean): SemanticsNode? =
        nodes().lastOrNull { n -> texts(n).any { if (exact) it == text else text in it } }

    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Every node of every Compose window (the activity's, menus, dialogs), read without Compose's
     * test synchronisation, which never sees a dialog's window laid out under Robolectric.
     */
    fun nodes(): List<SemanticsNode> =
        composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** Advances Compose's clock (a spinner never lets it be idle) and the looper's, frame by frame. */
    private fun settle() {
        repeat(50) {
            compose.mainClock.advanceTimeBy(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (composeRoots().none { it.hasPendingMeasureOrLayout }) return
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun composeRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val roots = mutableListOf<ViewRootForTest>()
        fun visit(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        views.toList().forEach(::visit)
        return roots
    }
}
