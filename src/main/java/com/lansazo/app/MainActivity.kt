/*
 * Shows the app's Compose UI and moves between the login, channel list and room screens, which are
 * kept in one remembered state value. MainActivity passes the Application, cast to App, to Root.
 * Root picks the first screen from the session and wraps every screen in the update gate. Each
 * screen gets callbacks that set the state, and the next recomposition shows the new screen.
 */
package com.lansazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lansazo.app.ui.ChannelsScreen
import com.lansazo.app.ui.LoginScreen
import com.lansazo.app.ui.RoomScreen
import com.lansazo.app.ui.UpdateGate
import com.lansazo.app.ui.rememberUpdateController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The cast throws if the manifest's application class is not App or a subclass of
                // it.
                Surface(modifier = Modifier.fillMaxSize()) { Root(application as App) }
            }
        }
    }
}

@Composable
fun Root(app: App) {
    // This uses remember rather than rememberSaveable, so recreating the activity starts again
    // from the session: an open Room falls back to Channels or Login.
    var screen by remember {
        mutableStateOf<Screen>(if (app.session.isLoggedIn()) Screen.Channels else Screen.Login)
    }
    // El control de actualizaciones envuelve todas las pantallas.
    val ctx = LocalContext.current
    val updates = rememberUpdateController(app)

    UpdateGate(app, updates) {
        when (val s = screen) {
            Screen.Login -> LoginScreen(app) { screen = Screen.Channels }
            Screen.Channels -> ChannelsScreen(
                app = app,
                onOpenChannel = { ch -> screen = Screen.Room(ch.code, ch.name) },
                onLoggedOut = { screen = Screen.Login },
                onCheckUpdate = remember(updates, ctx) { { updates.check(manual = true, ctx) } },
            )
            is Screen.Room -> RoomScreen(app, s.code, s.name) { screen = Screen.Channels }
        }
    }
}
