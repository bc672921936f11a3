package com.lansazo.app.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The release's optional hotfix link: the file is fetched once into filesDir/hotfix; a link
 * already applied is skipped.
 */
class HotUpdate(private val context: Context) {
    private val prefs = context.getSharedPreferences("lansazo_hotfix", Context.MODE_PRIVATE)
    private val http = OkHttpClient()

    /** True when the hotfix was fetched now. */
    suspend fun apply(hotfix: String): Boolean = withContext(Dispatchers.IO) {
        if (prefs.getString(KEY_APPLIED, "") == hotfix) return@withContext false
        runCatching {
            http.newCall(Request.Builder().url(hotfix).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val dir = File(context.filesDir, "hotfix").apply { mkdirs() }
                val name = hotfix.substringAfterLast('/').substringBefore('?').ifEmpty { "hotfix" }
                File(dir, name).writeBytes(resp.body?.bytes() ?: ByteArray(0))
            }
            prefs.edit().putString(KEY_APPLIED, hotfix).apply()
            true
        }.getOrDefault(false)
    }

    private companion object {
        const val KEY_APPLIED = "applied"
    }
}
