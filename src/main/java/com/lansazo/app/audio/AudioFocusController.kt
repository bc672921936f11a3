package com.lansazo.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Turns the communication "voice" profile on for live audio and back off otherwise.
 *
 * Holds transient audio focus for voice communication, switches the platform into
 * communication mode and plays through the speakerphone; release gives up focus and
 * puts the mode and routing back to normal.
 */
class AudioFocusController(context: Context) {

    private val audioManager = context.applicationContext
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Kept so release() can abandon the exact request it made. It is only set on API 26 and later.
     */
    private var focusRequest: AudioFocusRequest? = null

    fun acquire() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .build()
            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            )
        }
        // Routing runs whether or not focus was granted, because the focus request's result is not
        // checked.
        routeToSpeaker()
    }

    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This is null if acquire() never ran or release() already ran, so a repeated
            // release() gives up no focus twice.
            focusRequest?.let(audioManager::abandonAudioFocusRequest)
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
        // The speaker routing from acquire() is undone as well.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
        }
        // Mode is set back after focus is abandoned. runCatching keeps a failing mode change from
        // throwing out of release().
        runCatching { audioManager.mode = AudioManager.MODE_NORMAL }
    }

    private fun routeToSpeaker() {
        // Any exception from the mode or device switch is swallowed, so acquire() never fails
        // because of routing.
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the speaker is picked as the communication device. If no built-in
                // speaker is listed, the current device stays.
                audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let(audioManager::setCommunicationDevice)
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            }
        }
    }
}
