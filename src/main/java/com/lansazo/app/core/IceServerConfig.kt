package com.lansazo.app.core

/** One STUN or TURN server for WebRTC; username and credential stay empty for STUN. */
data class IceServerConfig(
    val url: String,
    val username: String = "",
    val credential: String = "",
)
