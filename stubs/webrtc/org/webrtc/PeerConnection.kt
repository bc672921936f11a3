// Stand-in for the native org.webrtc library, compiled in its place so the app's WebRtcEngine runs
// on a JVM. No sound is carried.
package org.webrtc

import java.util.concurrent.atomic.AtomicInteger

/**
 * Observers are called synchronously on the caller's thread. Once both descriptions are set the
 * connection reports CHECKING then CONNECTED; close() reports CLOSED, and nothing after that.
 */
class PeerConnection internal constructor(
    val configuration: RTCConfiguration,
    private val observer: Observer,
) {
    private val connectionId = nextId.incrementAndGet()
    private var hasLocalTrack = false
    private var candidateSent = false
    private var connected = false
    private var closed = false

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    /**
     * Not part of the library's API: the candidates that addIceCandidate accepts are kept here so
     * they can be inspected.
     */
    val remoteCandidates = mutableListOf<IceCandidate>()

    /**
     * The library's addTrack returns an RtpSender; here nothing is returned, and the track only
     * turns the SDP direction to sendrecv.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        hasLocalTrack = true
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("PeerConnection is closed")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("PeerConnection is closed")
        if (remoteDescription?.type != SessionDescription.Type.OFFER) {
            return observer.onCreateFailure("No remote offer to answer")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        if (closed) return observer.onSetFailure("PeerConnection is closed")
        localDescription = desc
        observer.onSetSuccess()
        // Unlike the library, which gathers real network candidates asynchronously, this reports
        // one loopback host candidate and completes gathering at once, and only on the first
        // setLocalDescription; the third connection made in the process gets port 50003.
        if (!candidateSent && !closed) {
            candidateSent = true
            this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
            val port = 50000 + connectionId % 10000
            this.observer.onIceCandidate(
                IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"),
            )
            this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
        maybeConnect()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        if (closed) return observer.onSetFailure("PeerConnection is closed")
        remoteDescription = desc
        observer.onSetSuccess()
        maybeConnect()
    }

    fun addIceCandidate(candidate: IceCandidate, observer: AddIceObserver) {
        if (closed) return observer.onAddFailure("PeerConnection is closed")
        if (remoteDescription == null) return observer.onAddFailure("No remote description")
        remoteCandidates.add(candidate)
        observer.onAddSuccess()
    }

    fun close() {
        if (closed) return
        closed = true
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    /**
     * Unlike the library's dispose, which closes the connection first, this only sets the flag, so
     * observers never get a CLOSED state.
     */
    fun dispose() {
        closed = true
    }

    private fun maybeConnect() {
        if (connected || closed || localDescription == null || remoteDescription == null) return
        connected = true
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        if (!closed) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun sdp(): String {
        val direction = if (hasLocalTrack) "sendrecv" else "recvonly"
        return "v=0\r\no=- $connectionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=$direction\r\n"
    }

    /**
     * Nothing here calls onSignalingChange, so these states are never reported, unlike the
     * library.
     */
    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
    }

    class IceServer internal constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(url: String): Builder = Builder(listOf(url))
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    companion object {
        private val nextId = AtomicInteger()
    }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

interface AddIceObserver {
    fun onAddSuccess()
    fun onAddFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            /** Accepts only the exact lower-case form; anything else throws. */
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type =
                entries.firstOrNull { it.canonicalForm() == canonical }
                    ?: throw IllegalArgumentException("Unknown SDP type: $canonical")
        }
    }
}

class IceCandidate(
    @JvmField val sdpMid: String,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)
