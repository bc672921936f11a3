/*
 * Tests the voice room. It covers joining, which starts CallService and takes audio focus; talking
 * in open and push-to-talk modes; owner-only mode switching and deletion; the peer mesh with
 * reconnection; and ChannelSession's message rules against a scripted socket. The second account
 * is played by SecondClient sockets, which are closed after each test. The app is driven through
 * Compose nodes, and its state is read from app.channelSession.state. Most tests first put that
 * client in a room, then open the same room in the app, so peers, talk flags and mode changes can
 * be checked from both ends.
 */
package com.lansazo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lansazo.app.audio.ChannelSession
import com.lansazo.app.service.CallService
import com.lansazo.stub.SecondClient
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RoomTest : AppTest() {
    /**
     * Every SecondClient made by beto() is kept here so closeClients shuts its socket after each
     * test, even a failed one.
     */
    private val clients = mutableListOf<SecondClient>()

    @After
    fun closeClients() = clients.forEach { it.close() }

    /** Beto in [channel] through a second socket, once the server has confirmed the join. */
    private fun beto(channel: String) = SecondClient(server.baseUrl, server.sessionFor("beto@talkies.test")).also {
        clients += it
        it.join(channel)
        // Waiting for the joined reply means the server already counts this client as a peer, so a
        // room opened next finds it present.
        assertNotNull(it.awaitMessage("joined"))
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Taps a channel card (or the active-channel bar) and waits until that room is joined. */
    private fun enter(text: String, code: String) {
        click(text)
        // Both the channel code and ONLINE must match, because status alone could still be the
        // previous room's while switching.
        waitFor { app.channelSession.state.value.let { it.channelCode == code && it.status == ChannelSession.Status.ONLINE } }
        waitForText("En linea")
    }

    private fun openAsAna(name: String, code: String) {
        logIn("ana@talkies.test")
        launch()
        waitForText("@ana") // me() has stored the user id the host flag needs
        enter(name, code)
    }

    private fun touchDown(description: String) =
        compose.onNodeWithContentDescription(description).performTouchInput { down(center) }

    private fun touchUp(description: String) = compose.onNodeWithContentDescription(description).performTouchInput { up() }

    private fun confirmDelete() {
        click("Borrar")
        waitForText("Borrar canal")
        // The dialog's confirm button has the same text as the screen's Borrar button, so the
        // match is limited to a node inside the dialog.
        compose.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
    }

    /** A request as ana from outside the app; returns the HTTP status. */
    private fun http(method: String, path: String, json: String? = null): Int = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl + path).header("Cookie", server.sessionFor("ana@talkies.test"))
            .method(method, json?.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code }

    @Test
    fun join_runsCallServiceAndFocus_listsPeers_barReopens_andLeavingStopsAll() {
        val beto = beto("general")
        openAsAna("General", "general")
        waitForText("@beto")

        // Robolectric records the startService intent without running the service. The service is
        // built and started by hand so its foreground notification can be read.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("General", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        val audio = app.getSystemService(AudioManager::class.java)!!
        val focus = shadowOf(audio).lastAudioFocusRequest
        // While in the room, focus is held transiently for voice communication and the mode is
        // in-communication. Leaving must restore MODE_NORMAL and abandon the same request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint)
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioFocusRequest.audioAttributes.usage)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // The list's bar reopens the room without leaving it.
        click("Volver")
        click("En el canal: General")
        waitForText("@beto")
        click("Salir del canal")
        waitForText("Rutas")
        assertEquals(0, count("En el canal: General"))
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(focus.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
        // The other client is told each time the app leaves, once for each of the two exit paths.
        assertNotNull(beto.awaitMessage("peer-left"))

        // The bar's "Salir" leaves as well.
        enter("General", "general")
        click("Volver")
        click("Salir")
        waitFor { count("En el canal: General") == 0 }
        assertFalse(app.channelSession.state.value.active)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertNotNull(beto.awaitMessage("peer-left"))
    }

    @Test
    fun talk_openTogglesAndTellsRoom_peerTalkingShows_pttTalksWhileHeld() {
        val beto = beto("general")
        openAsAna("General", "general")
        waitForText("@beto")

        // In open mode a press toggles mute: down flips the state and the label, and up does not
        // flip it back. The room receives one talk message per toggle.
        touchDown("Activar microfono")
        waitForText("Silenciar microfono")
        touchUp("Silenciar microfono")
        assertFalse(app.channelSession.state.value.muted)
        assertEquals(true, beto.awaitMessage("talk")?.optBoolean("state"))
        touchDown("Silenciar microfono")
        waitForText("Activar microfono")
        touchUp("Activar microfono")
        assertEquals(false, beto.awaitMessage("talk")?.optBoolean("state"))

        beto.talk(true)
        // A talk message from the other client marks that peer as Hablando in the app.
        waitFor { compose.onAllNodesWithContentDescription("Hablando").fetchSemanticsNodes().isNotEmpty() }

        click("Volver")
        enter("Rutas", "rutas")
        // In Rutas the button works as push-to-talk: the mic is unmuted only while the finger is
        // down.
        touchDown("Mantén pulsado para hablar")
        waitForText("Hablando...")
        assertFalse(app.channelSession.state.value.muted)
        touchUp("Hablando...")
        waitForText("Mantén pulsado para hablar")
        assertTrue(app.channelSession.state.value.muted)

        // Without the microphone permission the button takes no press.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click("Volver")
        click("En el canal: Rutas")
        waitForText("Microfono no disponible")
        touchDown("Microfono no disponible")
        assertTrue(app.channelSession.state.value.muted)
        touchUp("Microfono no disponible")
    }

    @Test
    fun modeSwitch_onlyOwnerCanSwitch_andRoomIsTold() {
        val beto = beto("general")
        logIn("ana@talkies.test")
        launch()
        waitForText("@ana")
        enter("Rutas", "rutas") // beto's channel
        // Rutas belongs to the other account, so here the mode label has no click action and no
        // Borrar button is shown.
        compose.onNodeWithText("Walkie-talkie").assertHasNoClickAction()
        assertEquals(0, count("Borrar"))

        click("Volver")
        enter("General", "general")
        // In General the delete button appears for the owner. Tapping the mode label switches it
        // to push-to-talk, and the other client receives channel-mode ptt.
        waitForText("Borrar")
        click("Microfono abierto")
        waitForText("Walkie-talkie")
        waitForText("Mantén pulsado para hablar")
        assertEquals("ptt", beto.awaitMessage("channel-mode")?.optString("mode"))
    }

    @Test
    fun delete_ownerDeletesAndReturnsToList_failureIsToasted() {
        // A second channel is created first so that one remains to delete successfully after the
        // first delete fails.
        assertEquals(200, http("POST", "/api/channels", """{"name":"Extra","communityId":"c1"}"""))
        openAsAna("General", "general")
        assertEquals(200, http("DELETE", "/api/channels/general")) // deleted by another path
        confirmDelete()
        // General was already removed over HTTP, so the app's delete fails, the error is shown as
        // a toast and the room stays open.
        waitFor { ShadowToast.getTextOfLatestToast() == "Canal no encontrado" }
        compose.onNodeWithText("Salir del canal").assertExists()

        click("Volver")
        enter("Extra", "extra")
        confirmDelete()
        waitForText("Rutas")
        waitFor { count("Extra") == 0 && count("General") == 0 }
        assertEquals(0, count("Salir del canal"))
        assertFalse(app.channelSession.state.value.active)
        assertEquals(404, http("GET", "/api/channels/extra"))
    }

    @Test
    fun mesh_peersConnectBothWays_andDroppedSocketRejoins() {
        beto("general") // already in the room: the app offers
        openAsAna("General", "general")
        val late = beto("general") // joins later: it offers, the app answers
        // Two @beto nodes appear because two clients of the same account are peers; no peer may
        // still show conectando.
        waitFor {
            compose.onAllNodesWithText("@beto").fetchSemanticsNodes().size == 2 && count("conectando") == 0
        }
        // The app's SDP answer reaching the late client proves the link was also set up in the
        // other direction.
        waitFor { late.messages.any { it.optJSONObject("data")?.optJSONObject("sdp")?.optString("type") == "answer" } }

        // Dropping the server sockets sends the app to Conectando. Idling the main looper for 3
        // seconds lets its delayed rejoin run before En linea returns.
        server.dropSockets()
        waitForText("Conectando...")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitForText("En linea")
        // A fresh client's joined reply lists ana as a peer, which shows the app rejoined the
        // room.
        val peers = beto("general").messages.first { it.optString("type") == "joined" }.getJSONArray("peers")
        assertEquals("ana", peers.getJSONObject(0).getString("handle"))
    }

    @Test
    fun sessionRules_joinedReplacesPeers_unknownTalkIgnored_pttPushMutes() {
        // A MockWebServer socket lets the test push hand-written messages. socket keeps the server
        // end for sending, and received collects what the app sends.
        val socket = AtomicReference<WebSocket>()
        val received = CopyOnWriteArrayList<JSONObject>()
        val fake = MockWebServer()
        fake.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = socket.set(webSocket)
            override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
            // Answers the close handshake; let {} turns the result into Unit to match the
            // override.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let {}
        }))
        fake.start()
        try {
            app.settings.baseUrl = fake.url("/").toString()
            val session = app.channelSession
            session.start("x")
            waitFor { received.any { it.optString("type") == "join" } }
            val channel = """"channel":{"code":"x","name":"X","mode":"open","createdBy":"u9"}"""
            fun push(json: String) = socket.get().send(json)
            // The second joined replaces the peer list rather than merging it, and the talk for
            // unknown id zz is dropped. So only c remains, and it is talking.
            push("""{"type":"joined",$channel,"peers":[{"clientId":"a","handle":"a"},{"clientId":"b","handle":"b"}]}""")
            push("""{"type":"joined",$channel,"peers":[{"clientId":"c","handle":"c"}]}""")
            push("""{"type":"talk","clientId":"zz","state":true}""")
            push("""{"type":"talk","clientId":"c","state":true}""")
            waitFor { session.state.value.peers.any { it.talking } }
            assertEquals(listOf("c" to true), session.state.value.peers.map { it.clientId to it.talking })

            // Switching to ptt while speaking forces mute, clears speaking and sends talk false to
            // the room.
            session.setTalking(true)
            assertTrue(session.state.value.speaking)
            push("""{"type":"channel-mode","mode":"ptt"}""")
            waitFor { session.state.value.mode == ChannelSession.MODE_PTT }
            assertTrue(session.state.value.muted)
            assertFalse(session.state.value.speaking)
            waitFor { received.lastOrNull { it.optString("type") == "talk" }?.optBoolean("state") == false }
            session.leave()
        } finally {
            fake.shutdown()
        }
    }
}
