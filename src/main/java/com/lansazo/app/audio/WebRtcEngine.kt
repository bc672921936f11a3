/*
 * Runs audio-only WebRTC calls with several peers at once, each keyed by a peer id and sharing one
 * microphone track. init builds the factory and track once and must come before createPeer, which
 * does nothing without a factory. Signaling flows through the Listener: local offers, answers and
 * candidates go out through it, while handleSdp and handleCandidate feed in what the other side
 * sends. Remote candidates that arrive before a remote description are held per peer and added
 * once it is set. close tears everything down so that init can build it again.
 */
package com.lansazo.app.audio

import android.content.Context
import android.util.Log
import com.lansazo.app.core.IceServerConfig
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AddIceObserver
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One shared microphone track plus a full-mesh set of audio-only peer connections.
 *
 * Muting only disables the shared local track with `AudioTrack.setEnabled(false)`.
 */
class WebRtcEngine(
    private val context: Context,
    private val iceServers: List<IceServerConfig>,
) {

    /**
     * Every callback is skipped while no listener is set, which is the case before init and after
     * close.
     */
    interface Listener {
        @Throws(JSONException::class)
        fun onLocalCandidate(peerId: String, candidate: JSONObject)
        fun onLocalDescription(peerId: String, type: String, sdp: String)
        fun onPeerState(peerId: String, state: String)
    }

    /**
     * pending holds remote candidates until setRemoteDescription succeeds. negotiating stops a
     * second offer or answer from starting while one is in flight, and every success or failure
     * callback clears it.
     */
    private class Peer(
        val peerId: String,
        val pc: PeerConnection,
        val pending: MutableList<IceCandidate> = mutableListOf(),
        var negotiating: Boolean = false,
    )

    private var listener: Listener? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var localTrack: AudioTrack? = null
    private val peers = HashMap<String, Peer>()

    /**
     * Defaults to true, so the track starts disabled after init unless the caller unmutes. Setting
     * it before init only stores the value, and init applies it.
     */
    var isMuted: Boolean = true
        set(value) {
            field = value
            localTrack?.setEnabled(!value)
        }

    /**
     * The listener is replaced on every call, but the factory is built only once, so calling init
     * again before close just swaps the listener. An exception part way through can leave the
     * factory set with no track, and then hasMicrophone is false.
     */
    fun init(listener: Listener) {
        this.listener = listener
        if (factory != null) return
        try {
            val adm = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .createPeerConnectionFactory()
            // The factory holds its own reference to the module, so this one is given up here.
            adm.release()
            audioSource = factory?.createAudioSource(MediaConstraints())
            localTrack = audioSource?.let { factory?.createAudioTrack(LOCAL_TRACK_ID, it) }
            // The track starts enabled or not to match isMuted, which close() leaves as it was.
            localTrack?.setEnabled(!isMuted)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo iniciar el audio: ${e.message}")
        }
    }

    val hasMicrophone: Boolean get() = localTrack != null

    fun hasPeer(peerId: String): Boolean = peers.containsKey(peerId)

    /** Creates the connection; when [initiator] is set this side sends the offer. */
    fun createPeer(peerId: String, initiator: Boolean) {
        val f = factory ?: return
        if (peers.containsKey(peerId)) return
        val pc = f.createPeerConnection(
            PeerConnection.RTCConfiguration(buildIceServers()),
            peerObserver(peerId),
        )
        if (pc == null) {
            Log.w(TAG, "No se pudo crear la PeerConnection con $peerId")
            return
        }
        localTrack?.let { track ->
            try {
                pc.addTrack(track, listOf(STREAM_ID))
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo anadir la pista: ${e.message}")
            }
        }
        peers[peerId] = Peer(peerId, pc)
        if (initiator) negotiate(peerId)
    }

    /** Applies a remote SDP; an incoming offer is answered automatically. */
    fun handleSdp(peerId: String, type: String, sdp: String) {
        val peer = peers[peerId] ?: return
        val sdpType = try {
            SessionDescription.Type.fromCanonicalForm(type)
        } catch (e: Exception) {
            Log.w(TAG, "SDP con tipo invalido: $type")
            return
        }
        peer.pc.setRemoteDescription(setRemoteObserver(peer, type), SessionDescription(sdpType, sdp))
    }

    /**
     * Missing fields fall back to optString's empty string and an sdpMLineIndex of 0. Candidates
     * the constructor rejects are dropped without a log.
     */
    fun handleCandidate(peerId: String, candidate: JSONObject) {
        val peer = peers[peerId] ?: return
        val ice = try {
            IceCandidate(
                candidate.optString("sdpMid"),
                candidate.optInt("sdpMLineIndex", 0),
                candidate.optString("candidate"),
            )
        } catch (e: Exception) {
            return
        }
        if (peer.pc.remoteDescription == null) {
            peer.pending.add(ice)
        } else {
            peer.pc.addIceCandidate(ice, addIceObserver)
        }
    }

    /**
     * The peer leaves the map first, so later SDP or candidates for this id are ignored. close and
     * dispose each run in runCatching so that a failure in one does not skip the other.
     */
    fun closePeer(peerId: String) {
        peers.remove(peerId)?.let { peer ->
            runCatching { peer.pc.close() }
            runCatching { peer.pc.dispose() }
        }
    }

    /**
     * The loop runs over a copy of the keys because closePeer removes entries from the map. Peers
     * are closed before the track, source and factory they use are disposed. isMuted is not reset.
     */
    fun close() {
        peers.keys.toList().forEach { closePeer(it) }
        runCatching { localTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { factory?.dispose() }
        localTrack = null
        audioSource = null
        factory = null
        listener = null
    }

    /**
     * Credentials are set only when username is non-empty. For example, a server with username ""
     * and credential "x" yields a URL-only entry.
     */
    private fun buildIceServers(): List<PeerConnection.IceServer> =
        iceServers.map { server ->
            PeerConnection.IceServer.builder(server.url)
                .apply {
                    if (server.username.isNotEmpty()) {
                        setUsername(server.username)
                        setPassword(server.credential)
                    }
                }
                .createIceServer()
        }

    /**
     * One observer handles both stages. onCreateSuccess passes itself to setLocalDescription, so
     * onSetSuccess fires once the offer is local and then sends it out. A call made while
     * negotiating is already true is dropped, not queued.
     */
    private fun negotiate(peerId: String) {
        val peer = peers[peerId] ?: return
        if (peer.negotiating) return
        peer.negotiating = true
        peer.pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer.pc.setLocalDescription(this, desc)
            }
            override fun onSetSuccess() {
                peer.negotiating = false
                peer.pc.localDescription?.let { local ->
                    listener?.onLocalDescription(peerId, local.type.canonicalForm(), local.description)
                }
            }
            override fun onCreateFailure(error: String) {
                peer.negotiating = false
                Log.w(TAG, "No se pudo crear la oferta: $error")
            }
            override fun onSetFailure(error: String) {
                peer.negotiating = false
                Log.w(TAG, "No se pudo fijar la oferta: $error")
            }
        }, MediaConstraints())
    }

    /**
     * Uses the same two-stage observer as negotiate, and the answer is sent only after it is set
     * as the local description.
     */
    private fun answer(peer: Peer) {
        if (peer.negotiating) return
        peer.negotiating = true
        val peerId = peer.peerId
        peer.pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer.pc.setLocalDescription(this, desc)
            }
            override fun onSetSuccess() {
                peer.negotiating = false
                peer.pc.localDescription?.let { local ->
                    listener?.onLocalDescription(peerId, local.type.canonicalForm(), local.description)
                }
            }
            override fun onCreateFailure(error: String) {
                peer.negotiating = false
                Log.w(TAG, "No se pudo crear la respuesta: $error")
            }
            override fun onSetFailure(error: String) {
                peer.negotiating = false
                Log.w(TAG, "No se pudo fijar la respuesta: $error")
            }
        }, MediaConstraints())
    }

    /**
     * Buffered candidates are copied out before being added and then cleared, which empties the
     * list for later calls. An answer is created only when the raw remote type string equals
     * INCOMING_OFFER.
     */
    private fun setRemoteObserver(peer: Peer, remoteType: String): SdpObserver = object : SdpObserver {
        override fun onSetSuccess() {
            peer.pending.toList().forEach { peer.pc.addIceCandidate(it, addIceObserver) }
            peer.pending.clear()
            if (remoteType == INCOMING_OFFER) answer(peer)
        }
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onCreateFailure(error: String) {
            Log.w(TAG, "setRemoteDescription (create) fallo: $error")
        }
        override fun onSetFailure(error: String) {
            Log.w(TAG, "setRemoteDescription fallo: $error")
        }
    }

    private fun peerObserver(peerId: String): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // Reported in lower case ("connected", "failed", "closed"), as ChannelSession reads it.
            listener?.onPeerState(peerId, state.name.lowercase())
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        // Uses the same three keys that handleCandidate reads, so what one engine emits can be fed
        // straight into another.
        override fun onIceCandidate(candidate: IceCandidate) {
            val json = JSONObject()
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp)
            listener?.onLocalCandidate(peerId, json)
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    companion object {
        private const val TAG = "WebRtcEngine"
        private const val INCOMING_OFFER = "offer"
        private const val LOCAL_TRACK_ID = "audio0"
        private const val STREAM_ID = "stream0"

        /**
         * One observer is shared by all peers, and a rejected candidate is only logged, leaving
         * the connection as it is.
         */
        private val addIceObserver = object : AddIceObserver {
            override fun onAddSuccess() {}
            override fun onAddFailure(error: String) {
                Log.w(TAG, "Candidato ICE rechazado: $error")
            }
        }
    }
}
