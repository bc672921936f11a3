/*
 * Runs one voice channel session. start builds a WebRtcEngine, takes audio focus and opens the
 * realtime connection, and the realtime listener sends a join each time the socket opens. Server
 * messages are routed by type to handlers that keep the peers map and the engine's peer
 * connections in step, and engine callbacks go back to the server as signal messages. Each change
 * is published by copying RoomState into the one state flow, so observers always get a whole new
 * snapshot. leave tears down what start built and resets the state to OFFLINE.
 */
package com.lansazo.app.audio

import android.content.Context
import android.util.Log
import com.lansazo.app.core.ApiClient
import com.lansazo.app.core.AppSettings
import com.lansazo.app.core.RealtimeClient
import com.lansazo.app.core.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sesión de un canal de voz: monta el mesh WebRTC y mantiene el estado de la sala como flujo
 * observable (peers activos, modo PTT/abierto, silencio propio, si el usuario es el creador).
 */
class ChannelSession(
    private val context: Context,
    private val settings: AppSettings,
    private val sessionStore: SessionStore,
    private val api: ApiClient,
) {

    /**
     * CONNECTING covers both the first connect and a reconnect announced by onClosed.
     */
    enum class Status { CONNECTING, ONLINE, OFFLINE }

    data class PeerUi(
        val clientId: String,
        val handle: String,
        val talking: Boolean = false,
        val state: String = "new",
    ) {
        /**
         * Any other state string, including the default "new", counts as not connected.
         */
        val connected: Boolean get() = state == "connected" || state == "completed"
    }

    /**
     * start and leave replace this whole object instead of copying it, so nothing from the
     * previous channel survives; by default muted is true and the mode is open.
     */
    data class RoomState(
        val channelCode: String = "",
        val active: Boolean = false,
        val channelName: String = "",
        val topic: String = "",
        val communityName: String = "",
        val peers: List<PeerUi> = emptyList(),
        val mode: String = MODE_OPEN,
        val status: Status = Status.CONNECTING,
        val muted: Boolean = true,
        val speaking: Boolean = false,
        val micAvailable: Boolean = false,
        val isHost: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(RoomState())
    val state: StateFlow<RoomState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch, such as a mode request, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val realtime = RealtimeClient(settings, sessionStore)
    private val audioFocus = AudioFocusController(context)

    private var engine: WebRtcEngine? = null
    private var channelCode = ""
    private var joined = false
    /**
     * Insertion order is kept, so the published peers list follows join order, and replacing an
     * existing key keeps its position.
     */
    private val peers = LinkedHashMap<String, PeerUi>() // clientId -> peer

    fun start(code: String) {
        channelCode = code
        joined = false
        peers.clear()
        _state.value = RoomState(channelCode = code)
        // A new engine is made on every start; micAvailable is read only after init has run.
        engine = WebRtcEngine(context, settings.iceServers()).also { it.init(engineListener) }
        _state.value = _state.value.copy(active = true, micAvailable = engine?.hasMicrophone == true)
        audioFocus.acquire()
        realtime.start(realtimeListener)
    }

    fun leave() {
        // The leave message goes out only after "joined" has arrived, so leaving before the join
        // completes sends nothing.
        if (joined) {
            send(JSONObject().put("type", "leave").put("channel", channelCode))
        }
        joined = false
        modeLookup?.cancel()
        realtime.stop()
        engine?.close()
        engine = null
        peers.clear()
        audioFocus.release()
        _state.value = RoomState(status = Status.OFFLINE)
    }

    /** Silencia/abre la propia voz al instante, sin esperar confirmación del servidor. */
    fun setTalking(talking: Boolean) {
        // Before start or after leave there is no engine and the call does nothing.
        val eng = engine ?: return
        // For example, talking = true while isMuted is already false: only the state is resynced,
        // and no duplicate talk message is sent.
        if (eng.isMuted == !talking) { // ya está en ese estado
            _state.value = _state.value.copy(muted = eng.isMuted, speaking = !eng.isMuted)
            return
        }
        // The local mute changes first, then the server is told, so the user hears the result
        // right away.
        eng.isMuted = !talking
        send(JSONObject().put("type", "talk").put("channel", channelCode).put("state", talking))
        _state.value = _state.value.copy(muted = eng.isMuted, speaking = !eng.isMuted)
    }

    /** Pide al servidor cambiar el modo (PTT/abierto). */
    fun requestModeChange(mode: String) {
        // On success the mode string the server returns is applied, not the requested one; on
        // failure its message goes into error.
        scope.launch {
            api.setMode(channelCode, mode)
                .onSuccess { applyMode(it) }
                .onFailure { _state.value = _state.value.copy(error = it.message) }
        }
    }

    private fun send(message: JSONObject) = realtime.send(message)

    private val realtimeListener = object : RealtimeClient.Listener {
        override fun onOpen() {
            // This runs again after every reconnect, so the client rejoins the channel and clears
            // any old error.
            _state.value = _state.value.copy(status = Status.CONNECTING, error = null)
            send(JSONObject().put("type", "join").put("channel", channelCode))
        }

        override fun onMessage(message: JSONObject) {
            // A missing type gives an empty string, and unknown types are ignored.
            when (message.optString("type")) {
                "joined" -> onJoined(message)
                "peer-joined" -> onPeerJoined(message)
                "peer-left" -> onPeerLeft(message)
                "signal" -> onSignal(message)
                "talk" -> onTalk(message)
                "channel-mode" -> applyMode(message.optString("mode"))
                "error" -> _state.value = _state.value.copy(error = message.optString("error"))
            }
        }

        override fun onClosed(reconnecting: Boolean) {
            _state.value = _state.value.copy(status = if (reconnecting) Status.CONNECTING else Status.OFFLINE)
        }
    }

    private fun onJoined(message: JSONObject) {
        joined = true
        val mode = message.optJSONObject("channel")?.optString("mode").orEmpty()
        val createdBy = message.optJSONObject("channel")?.optString("createdBy").orEmpty()
        val peersArr = message.optJSONArray("peers") ?: JSONArray()
        // The server's list replaces the local map, so a rejoin after a reconnect starts from the
        // server's view.
        peers.clear()
        for (i in 0 until peersArr.length()) {
            val p = peersArr.optJSONObject(i) ?: continue
            val clientId = p.optString("clientId")
            if (clientId.isEmpty()) continue
            peers[clientId] = PeerUi(clientId, p.optString("handle"), p.optBoolean("talking"))
            // This client starts the offer toward everyone already in the room, which matches the
            // non-initiator peers made in onPeerJoined.
            engine?.createPeer(clientId, initiator = true)
        }
        _state.value = _state.value.copy(
            channelName = message.optJSONObject("channel")?.optString("name").orEmpty(),
            topic = message.optJSONObject("channel")?.optString("topic").orEmpty(),
            peers = peers.values.toList(),
            mode = mode.ifEmpty { _state.value.mode },
            status = Status.ONLINE,
        )
        // `createdBy` llega en el join; con él se calcula isHost.
        channelCreatedBy = createdBy.ifEmpty { null }
        // Runs after the state copy above, so it sets isHost on top of that snapshot.
        updateHostFlag()

        // si el join no trae el modo, se consulta el canal por HTTP sin bloquear.
        if (mode.isEmpty()) {
            // This lookup can finish after later messages and then overrides the mode and creator;
            // leave() cancels it, so it never reaches another channel.
            modeLookup = scope.launch {
                api.channel(channelCode).onSuccess {
                    applyMode(it.channel.mode)
                    channelCreatedBy = it.channel.createdBy
                    updateHostFlag()
                }
            }
        }
    }

    private var channelCreatedBy: String? = null
    private var modeLookup: Job? = null

    private fun onPeerJoined(message: JSONObject) {
        val p = message.optJSONObject("peer") ?: return
        val clientId = p.optString("clientId")
        if (clientId.isEmpty()) return
        // A repeat join with the same clientId overwrites the entry and resets talking to false.
        peers[clientId] = PeerUi(clientId, p.optString("handle"), talking = false)
        // el recién llegado es quien inicia la oferta; aquí solo se espera.
        engine?.createPeer(clientId, initiator = false)
        _state.value = _state.value.copy(peers = peers.values.toList())
    }

    private fun onSignal(message: JSONObject) {
        val from = message.optString("from")
        val data = message.optJSONObject("data") ?: return
        val eng = engine ?: return
        // A signal can arrive from a peer before its peer-joined; an engine peer is made for it,
        // but its state updates are dropped until it is in the peers map.
        if (!eng.hasPeer(from)) eng.createPeer(from, initiator = false)
        when {
            // The sdp key is checked first; data with neither key is ignored.
            data.has("sdp") -> {
                val desc = data.optJSONObject("sdp") ?: return
                eng.handleSdp(from, desc.optString("type"), desc.optString("sdp"))
            }
            data.has("candidate") -> {
                val cand = data.optJSONObject("candidate") ?: return
                eng.handleCandidate(from, cand)
            }
        }
    }

    private fun onTalk(message: JSONObject) {
        val id = message.optString("clientId")
        val talking = message.optBoolean("state")
        // Talk messages for clientIds not in the map are dropped.
        val existing = peers[id] ?: return
        peers[id] = existing.copy(talking = talking)
        _state.value = _state.value.copy(peers = peers.values.toList())
    }

    private fun onPeerLeft(message: JSONObject) {
        val id = message.optString("clientId")
        peers.remove(id)
        engine?.closePeer(id)
        _state.value = _state.value.copy(peers = peers.values.toList())
    }

    private fun applyMode(rawMode: String) {
        // Any value but "ptt", including an empty or unknown one, becomes open: "PTT" gives open,
        // "ptt" gives ptt.
        val mode = if (rawMode == MODE_PTT) MODE_PTT else MODE_OPEN
        if (mode == MODE_PTT) {
            // Switching to PTT forces mute and tells the server; switching to open leaves the
            // current mute as it is.
            engine?.isMuted = true
            send(JSONObject().put("type", "talk").put("channel", channelCode).put("state", false))
        }
        _state.value = _state.value.copy(
            mode = mode,
            muted = engine?.isMuted ?: true,
            speaking = false,
        )
    }

    private fun updateHostFlag() {
        val me = sessionStore.userId
        // For example, a null userId gives false even when channelCreatedBy is null, and userId
        // "u1" with creator "u1" gives true.
        _state.value = _state.value.copy(isHost = !me.isNullOrEmpty() && me == channelCreatedBy)
    }

    private val engineListener = object : WebRtcEngine.Listener {
        override fun onLocalDescription(peerId: String, type: String, sdp: String) {
            // This wraps the description as {"sdp": {type, sdp}}, the shape onSignal reads back.
            val data = JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", sdp))
            send(JSONObject().put("type", "signal").put("to", peerId).put("channel", channelCode).put("data", data))
        }

        override fun onLocalCandidate(peerId: String, candidate: JSONObject) {
            val data = JSONObject().put("candidate", candidate)
            send(JSONObject().put("type", "signal").put("to", peerId).put("channel", channelCode).put("data", data))
        }

        override fun onPeerState(peerId: String, state: String) {
            // State changes for peers not in the map are not published.
            val peer = peers[peerId] ?: return
            peers[peerId] = peer.copy(state = state)
            _state.value = _state.value.copy(peers = peers.values.toList())
            // A failed or closed peer stays in the list with that state; only peer-left removes
            // it.
            if (state == "failed" || state == "closed") Log.w(TAG, "Conexion con $peerId: $state")
        }
    }

    companion object {
        private const val TAG = "ChannelSession"
        /**
         * These are the wire values sent to and compared with the server; applyMode maps anything
         * else to MODE_OPEN.
         */
        const val MODE_OPEN = "open"
        const val MODE_PTT = "ptt"
    }
}
