package com.lansazo.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lansazo.stub.TalkiesServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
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

    val server = TalkiesServer()
    lateinit var app: TalkiesApp

    @Before
    fun startServer() {
        app = ApplicationProvider.getApplicationContext()
        app.settings.baseUrl = server.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.mainClock.autoAdvance = false
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    /** A stored session for that seed user, as a login leaves it. */
    fun logIn(email: String) {
        app.session.token = server.sessionFor(email).substringAfter('=')
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs frames and the main looper until [condition] holds. The clock is advanced by hand (no
     * autoAdvance), so a spinner on screen doesn't keep the UI from ever being idle.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Compose's own applier of global state writes runs on a dispatcher made for the first
            // test of the JVM; here the writes of view-model coroutines are applied by hand.
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }
}
