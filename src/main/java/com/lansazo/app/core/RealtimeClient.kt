/*
 * Keeps one room WebSocket per start() and reconnects it on loss. OkHttp calls the listener object
 * on its own threads. Each callback is moved to the main thread through onMain() and dropped there
 * unless the generation it was created with is still current. A drop clears socket, reports to the
 * listener and posts a reconnect that uses the same generation. start() and stop() both bump the
 * generation, so a socket or reconnect timer left from an earlier run can no longer reach a new
 * listener.
 */
package com.lansazo.app.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The room socket: a WebSocket to the base URL's host (http -> ws, https -> wss) on [PATH], with
 * the session cookie. The listener is called on the main thread. A failure or a close by the
 * server reports onClosed(reconnecting = true) and reconnects after [RECONNECT_DELAY_MS] until
 * stop().
 */
class RealtimeClient(
    private val settings: AppSettings,
    private val sessionStore: SessionStore,
) {

    interface Listener {
        fun onOpen()
        fun onMessage(message: JSONObject)
        fun onClosed(reconnecting: Boolean)
    }

    /**
     * The 25 s ping keeps an idle socket open. A missed pong makes OkHttp fail the socket, which
     * reaches onFailure and so a reconnect.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null from a drop until the next connect(). While it is null, send() quietly discards
     * messages.
     */
    private var socket: WebSocket? = null
    private var listener: Listener? = null
    /** Bumped by start() and stop(), so callbacks of an older socket are dropped. */
    private var generation = 0

    /**
     * stop() runs first so the old socket is closed and its generation retired. For example,
     * generation 0 becomes 1, and connect(1) then tags every callback of the new socket with 1.
     */
    fun start(listener: Listener) {
        stop()
        this.listener = listener
        connect(generation)
    }

    fun send(message: JSONObject) {
        socket?.send(message.toString())
    }

    /**
     * The generation is bumped before the close. Any callback the closing socket still delivers is
     * then dropped by onMain(), and so is any reconnect already posted. Code 1000 is a normal
     * closure.
     */
    fun stop() {
        generation++
        listener = null
        socket?.close(1000, null)
        socket = null
    }

    private fun connect(gen: Int) {
        val base = settings.baseUrl.toHttpUrl()
        val scheme = if (base.isHttps) "wss" else "ws"
        val request = Request.Builder()
            .url("$scheme://${base.host}:${base.port}$PATH")
            .apply {
                // The cookie is read on every connect. A reconnect therefore sends the session
                // that is current at that moment, not the one from start().
                val cookie = sessionStore.cookieHeader()
                if (cookie.isNotEmpty()) header("Cookie", cookie)
            }
            .build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onMain(gen) { it.onOpen() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that is not a JSON object is ignored.
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                onMain(gen) { it.onMessage(message) }
            }

            // The server began the close. Answering with 1000 completes the handshake, and the
            // case is then treated like a failure, with a reconnect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                dropped(gen)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                dropped(gen)
            }
        })
    }

    /**
     * This runs on the main thread only if gen is still current. The reconnect checks the
     * generation again when the 2 s delay ends, so a stop() or start() during the wait cancels it.
     */
    private fun dropped(gen: Int) {
        onMain(gen) {
            socket = null
            it.onClosed(reconnecting = true)
            main.postDelayed({ if (gen == generation) connect(gen) }, RECONNECT_DELAY_MS)
        }
    }

    /**
     * The generation is compared when the block runs on the main thread, not when it is posted.
     * Work posted just before stop() is therefore still dropped.
     */
    private fun onMain(gen: Int, block: (Listener) -> Unit) {
        main.post { if (gen == generation) listener?.let(block) }
    }

    companion object {
        const val PATH = "/ws"
        const val RECONNECT_DELAY_MS = 2000L
    }
}
