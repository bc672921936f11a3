// Stand-in for the native org.webrtc library, compiled in its place so the app's WebRtcEngine runs
// on a JVM. No sound is carried.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(val audioDeviceModule: JavaAudioDeviceModule?) {

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    /**
     * Never returns null here, whereas the library gives null when the native connection cannot be
     * created.
     */
    fun createPeerConnection(
        config: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(config, observer)

    fun dispose() {}

    class InitializationOptions private constructor(
        val context: Context,
        val enableInternalTracer: Boolean,
    ) {
        class Builder internal constructor(private val context: Context) {
            private var enableInternalTracer = false

            fun setEnableInternalTracer(enable: Boolean): Builder = apply { enableInternalTracer = enable }

            fun createInitializationOptions(): InitializationOptions =
                InitializationOptions(context, enableInternalTracer)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(adm: JavaAudioDeviceModule): Builder = apply { audioDeviceModule = adm }

        fun createPeerConnectionFactory(): PeerConnectionFactory =
            PeerConnectionFactory(audioDeviceModule)
    }

    companion object {
        /** The options of the last initialize() call; null until it has run. */
        @Volatile
        var initializationOptions: InitializationOptions? = null
            private set

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // Only stores the options, whereas the library's initialize also loads the native
            // library.
            initializationOptions = options
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class MediaConstraints
class MediaStream
class DataChannel

class AudioSource {
    fun dispose() {}
}

open class MediaStreamTrack(private val trackId: String) {
    private var on = true

    fun id(): String = trackId
    fun enabled(): Boolean = on

    /**
     * Always reports success, whereas the library returns the native result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        on = enable
        return true
    }

    fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id)
