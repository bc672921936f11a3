package com.lansazo.app.core

import android.content.Context

/**
 * The login session, kept across restarts in SharedPreferences. The token is the value of the
 * server's `enlace_session` cookie.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("lansazo_session", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    var handle: String
        get() = prefs.getString(KEY_HANDLE, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_HANDLE, value).apply()
        }

    /** Filled by ApiClient.me(); null until then. */
    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) {
            prefs.edit().putString(KEY_USER_ID, value).apply()
        }

    fun isLoggedIn(): Boolean = token.isNotEmpty()

    /** The Cookie header value, or "" with no session. */
    fun cookieHeader(): String = if (token.isEmpty()) "" else "$COOKIE_NAME=$token"

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val COOKIE_NAME = "enlace_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_HANDLE = "handle"
        private const val KEY_USER_ID = "user_id"
    }
}
