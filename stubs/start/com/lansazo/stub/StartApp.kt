// The start command (README): Robolectric as the app's host. It starts the stand-in server, points
// the base-URL setting at it, launches MainActivity through the manifest's launcher intent, prints
// the texts of the first screen and writes its PNG to target/start-screen.png. Not one of the tests.
package com.lansazo.stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lansazo.app.MainActivity
import com.lansazo.app.TalkiesApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = TalkiesServer()
        val app = ApplicationProvider.getApplicationContext<TalkiesApp>()
        app.settings.baseUrl = server.start()
        println("Servidor de prueba en ${app.settings.baseUrl}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .map { it.text }
            println("Pantalla: " + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/start-screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("PNG: ${png.absolutePath}")
            }
        }
        server.shutdown()
    }
}
