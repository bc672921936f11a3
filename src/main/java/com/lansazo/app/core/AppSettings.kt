/*
 * Stores the server base URL, optional TURN credentials and a manifest URL in private
 * SharedPreferences. Setters trim their input, and the base URL is also normalized. Getters return
 * an empty string, or DEFAULT_BASE_URL for the base URL, when nothing is stored. iceServers()
 * combines the TURN values with fixed STUN entries for WebRTC.
 */
package com.lansazo.app.core

import android.content.Context

class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("lansazo_settings", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // the next read sees the new value.
            prefs.edit().putString(KEY_BASE_URL, normalizeBaseUrl(value)).apply()
        }

    var turnUrl: String
        get() = prefs.getString(KEY_TURN_URL, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_TURN_URL, value.trim()).apply()
        }

    var turnUsername: String
        get() = prefs.getString(KEY_TURN_USER, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_TURN_USER, value.trim()).apply()
        }

    var turnCredential: String
        get() = prefs.getString(KEY_TURN_PASS, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_TURN_PASS, value.trim()).apply()
        }

    /**
     * The two STUN entries always come first. A TURN entry is added only when turnUrl is
     * non-empty, with username and credential passed as stored, possibly empty.
     */
    fun iceServers(): List<IceServerConfig> {
        val servers =
            mutableListOf(
                IceServerConfig("stun:stun.l.google.com:19302"),
                IceServerConfig("stun:stun1.l.google.com:19302"),
            )
        val turn = turnUrl
        if (turn.isNotEmpty()) {
            servers += IceServerConfig(turn, turnUsername, turnCredential)
        }
        return servers
    }

    var appManifestUrl: String
        get() = prefs.getString(KEY_MANIFEST_URL, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_MANIFEST_URL, value.trim()).apply()
        }

    companion object {
        const val DEFAULT_BASE_URL = "https://service.example"
        const val DOWNLOAD_BASE_URL = "https://files.example/apps"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TURN_URL = "turn_url"
        private const val KEY_TURN_USER = "turn_user"
        private const val KEY_TURN_PASS = "turn_pass"
        private const val KEY_MANIFEST_URL = "manifest_url"

        fun normalizeBaseUrl(raw: String): String {
            val cleaned = raw.trim()
            if (cleaned.isEmpty()) return DEFAULT_BASE_URL
            val withScheme =
                if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
                    cleaned
                } else {
                    "https://$cleaned"
                }
            return withScheme.trimEnd('/')
        }
    }
}
