/*
 * Downloads a config document on the IO dispatcher and stores it in private SharedPreferences
 * under "config" only when the body parses as a JSON object. Any failure returns false and leaves
 * the stored copy as it was: an error status, a network error, an invalid URL or a body that is
 * not an object. Reading the stored config is not done here.
 */
package com.lansazo.app.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The release's config JSON, fetched and kept across restarts. */
class RemoteConfig(context: Context) {
    private val prefs = context.getSharedPreferences("lansazo_remote_config", Context.MODE_PRIVATE)
    private val http = OkHttpClient()

    /** True when a JSON object was fetched and stored. */
    suspend fun fetch(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                // An empty or missing body becomes "". JSONObject rejects it, and runCatching
                // turns that into false.
                val json = JSONObject(resp.body?.string() ?: "")
                prefs.edit().putString(KEY_CONFIG, json.toString()).apply()
            }
            true
        }.getOrDefault(false)
    }

    private companion object {
        const val KEY_CONFIG = "config"
    }
}
