/*
 * Drives the channel list as a logged-in user. It checks what the list shows, refreshes after
 * another account adds a channel over HTTP, creates a channel after a server refusal, saves
 * settings and logs out. Each test logs in or launches through AppTest helpers, then clicks
 * semantics nodes by text and waits for server round trips.
 */
package com.lansazo.app

import androidx.compose.ui.semantics.SemanticsActions
import com.lansazo.app.core.IceServerConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ChannelsTest : AppTest() {
    /** The top bar's icon buttons, the topmost clickable row: refresh, create, menu. */
    private fun topBarAction(index: Int) {
        // Keeps only clickable nodes whose top edge equals the smallest top, so just the first row
        // counts. Sorting by left edge makes index 0 the leftmost button.
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        val top = clickable.minOf { it.boundsInRoot.top }
        clickable.filter { it.boundsInRoot.top == top }.sortedBy { it.boundsInRoot.left }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun menu(entry: String) {
        click("Menu")
        click(entry)
    }

    @Test
    fun list_showsChannelsWithCommunityAndCount_andRefreshPicksUpANewOne() {
        logIn("ana@talkies.test")
        launch()
        waitForText("Rutas")
        waitForText("General")
        waitForText("Radio Club")
        waitForText("Senderismo")
        waitForText("@ana")
        assertEquals(2, nodes().count { "0 en el canal" in texts(it) })

        // The channel is created as the second user through a plain OkHttp call with that user's
        // session cookie. The app sees it only after its refresh button (index 0) reloads the
        // list.
        val body = """{"name":"Playa","topic":"","communityId":"c1","mode":"open"}"""
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl + "/api/channels")
                .header("Cookie", server.sessionFor("beto@talkies.test"))
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        topBarAction(0)
        waitForText("Playa")
    }

    @Test
    fun create_anEmptyNameIsRefusedByTheServer_aGoodOneOpensItsRoom() {
        logIn("ana@talkies.test")
        launch()
        waitForText("General")
        topBarAction(1)
        waitForText("Senderismo")
        // Pressing Crear with no name typed must bring back the server's validation message. A
        // name plus a chosen community then opens the new room.
        click("Crear")
        waitForText("El nombre del canal es obligatorio")
        setText("Nombre", "Noche")
        click("Senderismo")
        click("Crear")
        waitForText("Salir del canal")
        waitForText("Noche")
    }

    @Test
    fun settings_areSavedNormalised_turnReachesIceServers_andAFailedLoadShowsItsError() {
        logIn("ana@talkies.test")
        launch()
        waitForText("General")
        menu("Ajustes")
        setText("Servidor", "127.0.0.1:9/")
        setText("TURN URL", "turn:turn.example:3478")
        setText("TURN usuario", "u")
        setText("TURN clave", "p")
        setText("Manifiesto de actualizaciones", "http://127.0.0.1:9/latest.json")
        click("Save")
        // A host typed without a scheme and with a trailing slash is stored with https added and
        // the slash dropped. The manifest URL keeps its http scheme.
        assertEquals("https://127.0.0.1:9", app.settings.baseUrl)
        assertEquals("http://127.0.0.1:9/latest.json", app.settings.appManifestUrl)
        assertEquals(IceServerConfig("turn:turn.example:3478", "u", "p"), app.settings.iceServers().last())
        waitForText("No hay conexion con el servidor")
    }

    @Test
    fun logout_afterALoginHere_showsTheEmailStep_andTheNextUserSeesTheirOwn() {
        launch()
        logInWithPin("ana@talkies.test", "1234")
        waitForText("General")
        menu("Cerrar sesion")
        waitForText("Entrar con tu correo")
        assertFalse(app.session.isLoggedIn())
        logInCreatingPin("beto@talkies.test", "5678")
        waitForText("@beto")
        // Rutas belongs to the second user, so Borrar appearing shows the new session's identity
        // is the one in use.
        click("Rutas")
        waitForText("Borrar")
    }
}
