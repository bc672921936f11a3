package com.lansazo.app

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

/** The app as it starts (TalkiesApp, then MainActivity), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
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

    fun waitForText(text: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }
}
