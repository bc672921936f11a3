// Stand-in for a second room client of the Talkies server, for local runs and tests: it joins a
// channel over the realtime socket and plays its part of the voice-mesh signalling.
package com.lansazo.stub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SecondClient(baseUrl: String, cookie: String) {

    private val lock = Object()
    private val unread = mutableListOf<JSONObject>()
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val ws: WebSocket

    private val received = CopyOnWriteArrayList<JSONObject>()

    /** Every message received, oldest first. */
    val messages: List<JSONObject> get() = received

    /** The id the server gave this client in "joined". */
    @Volatile
    var clientId: String? = null
        private set

    init {
        val header = if (cookie.contains('=')) cookie else "enlace_session=$cookie"
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/').replaceFirst("http", "ws") + "/ws")
            .header("Cookie", header)
            .build()
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = onServerMessage(JSONObject(text))

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
    }

    fun join(channel: String) = send(JSONObject().put("type", "join").put("channel", channel))

    fun talk(state: Boolean) = send(JSONObject().put("type", "talk").put("state", state))

    fun close() {
        ws.close(1000, "bye")
        http.dispatcher.executorService.shutdown()
    }

    /**
     * Waits for a message of that type and returns it, or null after the timeout. Each message is
     * returned once: a second call with the same type waits for the next one.
     */
    fun awaitMessage(type: String, timeoutMs: Long = 5000): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                val found = unread.firstOrNull { it.optString("type") == type }
                if (found != null) {
                    unread.remove(found)
                    return found
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
        }
    }

    private fun send(message: JSONObject) {
        ws.send(message.toString())
    }

    private fun onServerMessage(message: JSONObject) {
        received.add(message)
        synchronized(lock) {
            unread.add(message)
            lock.notifyAll()
        }
        when (message.optString("type")) {
            // The joiner makes the offers to everyone already in the room.
            "joined" -> {
                clientId = message.optString("clientId")
                val peers = message.optJSONArray("peers") ?: return
                for (i in 0 until peers.length()) {
                    val peer = peers.optJSONObject(i)?.optString("clientId").orEmpty()
                    if (peer.isNotEmpty()) sendDescription(peer, "offer")
                }
            }
            "signal" -> {
                val sdp = message.optJSONObject("data")?.optJSONObject("sdp")
                if (sdp?.optString("type") == "offer") sendDescription(message.optString("from"), "answer")
            }
        }
    }

    /** Sends a fake SDP of that type to a peer, followed by one host candidate. */
    private fun sendDescription(to: String, type: String) {
        val version = if (type == "offer") 1 else 2
        val sdp = "v=0\r\no=- $version $version IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
        val candidate = JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 50002 typ host")
        signal(to, JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", sdp)))
        signal(to, JSONObject().put("candidate", candidate))
    }

    private fun signal(to: String, data: JSONObject) =
        send(JSONObject().put("type", "signal").put("to", to).put("data", data))
}
