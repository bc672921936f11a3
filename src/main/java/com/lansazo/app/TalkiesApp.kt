package com.lansazo.app

import com.lansazo.app.audio.ChannelSession
import org.webrtc.PeerConnectionFactory

/**
 * Application Talkies: añade el [ChannelSession] de Talkies, fija la URL del manifiesto
 * de actualización e inicializa WebRTC.
 */
class TalkiesApp : App() {

    lateinit var channelSession: ChannelSession
        private set

    override fun onAppReady() {
        // Set before ChannelSession is built, after App.onCreate created settings.
        settings.appManifestUrl =
            "https://updates.example/apps/talkies/latest.json"

        channelSession = ChannelSession(this, settings, session, api)

        // Runs once per process from Application start, with WebRTC's internal tracer off.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(this)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
    }
}
