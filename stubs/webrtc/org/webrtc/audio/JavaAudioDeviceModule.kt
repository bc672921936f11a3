// Stand-in for the native org.webrtc library, compiled in its place so the app's WebRtcEngine runs
// on a JVM. No sound is carried.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor(
    val useHardwareAcousticEchoCanceler: Boolean,
    val useHardwareNoiseSuppressor: Boolean,
) {
    class Builder internal constructor(val context: Context) {
        private var echoCanceler = true
        private var noiseSuppressor = true

        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = apply { echoCanceler = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = apply { noiseSuppressor = use }

        fun createAudioDeviceModule(): JavaAudioDeviceModule =
            JavaAudioDeviceModule(echoCanceler, noiseSuppressor)
    }

    fun release() {}

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
