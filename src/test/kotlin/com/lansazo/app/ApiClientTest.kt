/*
 * Tests ApiClient and AppSettings. Post, call-error and session cases go against the local test
 * server from AppTest or a MockWebServer, while URL normalisation and the ICE server list need no
 * server. withMock points baseUrl at a MockWebServer that answers the queued replies in order. The
 * connection-error case instead points baseUrl at a port that has just been released.
 */
package com.lansazo.app

import com.lansazo.app.core.ApiException
import com.lansazo.app.core.AppSettings
import com.lansazo.app.core.IceServerConfig
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : AppTest() {
    /**
     * Only valid on a failed Result. On success the null cannot be cast, and the test fails.
     */
    private fun <T> Result<T>.error(): ApiException = exceptionOrNull() as ApiException

    /**
     * The replies are queued before start(), and the server is shut down in finally even when an
     * assertion fails.
     */
    private fun withMock(vararg replies: MockResponse, block: (MockWebServer) -> Unit) {
        val web = MockWebServer()
        replies.forEach { web.enqueue(it) }
        web.start()
        try {
            // The mock URL ends in "/", so this also goes through the setter's URL normalisation.
            app.settings.baseUrl = web.url("/").toString()
            block(web)
        } finally {
            web.shutdown()
        }
    }

    @Test
    fun posts_publishReactBookmarkAndComment() = runBlocking {
        logIn("ana@talkies.test")
        val api = app.api
        val post = api.createPost("Ruta del sabado", "Salimos a las 8", "c1").getOrThrow()
        // A blank title and a body of only spaces are refused with this message.
        assertEquals("La publicacion esta vacia", api.createPost("", "  ", "c1").error().message)

        api.react(post.id).getOrThrow()
        api.bookmark(post.id, "add").getOrThrow()
        // After one add, the bookmark set holds exactly this post.
        assertEquals(setOf(post.id), api.bookmarkedPostIds().getOrThrow())
        val comment = api.addComment(post.id, "Alli estare").getOrThrow()
        assertEquals("ana", comment.handle)
        assertEquals(listOf("Alli estare"), api.comments(post.id).getOrThrow().map { it.text })

        // single() also checks that the feed holds exactly one post, the one just created.
        val shown = api.feed().getOrThrow().single()
        assertEquals(post.id, shown.id)
        assertEquals("Ruta del sabado", shown.title)
        assertEquals("ana", shown.handle)
        // The community id "c1" comes back resolved to the server's community name.
        assertEquals("Radio Club", shown.communityName)
        // One react gives one like, and one comment gives one reply.
        assertEquals(1, shown.likes)
        assertEquals(1, shown.replyCount)
        assertTrue(shown.bookmarked)
    }

    @Test
    fun call_mapsUnauthorizedServerErrorsAndNoConnection() = runBlocking {
        // No session: the stand-in answers 401, which call() hands to parse(): me() reads it as no user.
        assertEquals(null, app.api.me().getOrThrow())

        // The HTML body is ignored: the message is built from the status alone, and the status is
        // kept on the exception.
        withMock(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")) {
            // The withMock block is not a suspend function, so it needs its own runBlocking.
            val gateway = runBlocking { app.api.channels() }.error()
            assertEquals("Error 502", gateway.message)
            assertEquals(502, gateway.status)
        }

        // Port 0 makes the system pick a free port, and closing the socket leaves nothing
        // listening there. The connection is then refused, which maps to the no-connection
        // message.
        val closedPort = ServerSocket(0).use { it.localPort }
        app.settings.baseUrl = "http://127.0.0.1:$closedPort"
        assertEquals("No hay conexion con el servidor", app.api.channels().error().message)
    }

    @Test
    fun login_storesTheSessionCookie_andKeepsTheOldOneWhenItIsMissing() = withMock(
        MockResponse().setBody("""{"ok":true,"handle":"ana"}""")
            .addHeader("Set-Cookie", "tema=oscuro; Path=/")
            .addHeader("Set-Cookie", "enlace_session=abc; Path=/"),
        MockResponse().setBody("""{"ok":true,"handle":"beto"}""").addHeader("Set-Cookie", "otra=1; Path=/"),
    ) {
        runBlocking {
            assertEquals("ana", app.api.verifyPin("reto", "1234").getOrThrow().handle)
            assertEquals("abc", app.session.token)

            assertEquals("El servidor no devolvio la sesion", app.api.verifyPin("reto", "1234").error().message)
            assertEquals("abc", app.session.token)
            assertEquals("ana", app.session.handle)
        }
    }

    @Test
    fun settings_normalizeTheServerUrl() {
        // Covers trimming, defaulting to https when no scheme is given, stripping any number of
        // trailing slashes, keeping an explicit http, and the default for a blank value.
        assertEquals("https://talkies.lan:8443", AppSettings.normalizeBaseUrl(" talkies.lan:8443 "))
        assertEquals("https://talkies.lan", AppSettings.normalizeBaseUrl("https://talkies.lan///"))
        assertEquals("http://192.168.1.5:3000", AppSettings.normalizeBaseUrl("http://192.168.1.5:3000/"))
        assertEquals(AppSettings.DEFAULT_BASE_URL, AppSettings.normalizeBaseUrl("   "))
        // The setter normalises too, so the stored value has the https scheme added and no slash.
        app.settings.baseUrl = "talkies.lan/"
        assertEquals("https://talkies.lan", app.settings.baseUrl)
    }

    @Test
    fun settings_iceServers_stunFirst_turnOnlyWhenSet() {
        val stun = listOf(
            IceServerConfig("stun:stun.l.google.com:19302"),
            IceServerConfig("stun:stun1.l.google.com:19302"),
        )
        // TURN credentials without a TURN URL add nothing, so only the two STUN entries come back.
        app.settings.turnUsername = "ana"
        app.settings.turnCredential = "secreto"
        assertEquals(stun, app.settings.iceServers())
        // The TURN URL is trimmed and appended after the STUN entries, together with the stored
        // username and credential.
        app.settings.turnUrl = " turn:turn.talkies.lan:3478 "
        assertEquals(stun + IceServerConfig("turn:turn.talkies.lan:3478", "ana", "secreto"), app.settings.iceServers())
    }
}
