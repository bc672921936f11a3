/*
 * Fetches the release manifest on the IO dispatcher and turns it into a Result. A valid manifest
 * gives Available or Current, depending on its versionCode against BuildConfig.VERSION_CODE. Every
 * problem gives Failed with a Spanish message ready for the UI. Network, JSON and URL errors are
 * caught separately so each gets its own message. No other exception type is caught.
 */
package com.lansazo.app.core

import com.lansazo.app.BuildConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the release manifest at [AppSettings.appManifestUrl]: a JSON object with version,
 * versionCode, notes, url (the APK; a relative one is taken under
 * [AppSettings.DOWNLOAD_BASE_URL]) and the optional configUrl and hotfix links. [http] is the
 * app's shared client, ApiClient.http.
 */
class UpdateChecker(
    private val settings: AppSettings,
    private val http: OkHttpClient,
) {

    /**
     * url is already absolute here. An empty hotfix in the manifest is stored as null, while
     * configUrl is kept as "".
     */
    data class Release(
        val version: String,
        val versionCode: Int,
        val notes: String,
        val url: String,
        val configUrl: String = "",
        val hotfix: String? = null,
    )

    /**
     * Current carries the release too, so a caller can still use its configUrl and hotfix when no
     * newer APK exists.
     */
    sealed interface Result {
        data class Available(val release: Release) : Result
        data class Current(val release: Release) : Result
        data class Failed(val message: String) : Result
    }

    fun installedVersionCode(): Int = BuildConfig.VERSION_CODE

    suspend fun check(): Result = withContext(Dispatchers.IO) {
        val url = settings.appManifestUrl
        // An unset manifest URL fails before any network call.
        if (url.isEmpty()) return@withContext Result.Failed("No hay URL de actualizaciones")
        try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.Failed("Error ${resp.code}")
                val json = JSONObject(resp.body?.string() ?: "")
                val code = json.optInt("versionCode", 0)
                val apk = json.optString("url")
                // Both a positive code and a non-empty APK link are required. Without them the
                // manifest counts as invalid even when it parsed.
                if (code <= 0 || apk.isEmpty()) return@withContext Result.Failed(MSG_BAD_MANIFEST)
                val release = Release(
                    version = json.optString("version"),
                    versionCode = code,
                    notes = json.optString("notes"),
                    url = resolve(apk),
                    configUrl = json.optString("configUrl"),
                    hotfix = json.optString("hotfix").ifEmpty { null },
                )
                // With 12 installed, a manifest code of 13 gives Available. A code of 12 or 11
                // gives Current.
                if (code > installedVersionCode()) Result.Available(release) else Result.Current(release)
            }
        } catch (e: JSONException) {
            Result.Failed(MSG_BAD_MANIFEST)
        } catch (e: IOException) {
            Result.Failed("No hay conexion con el servidor")
        } catch (e: IllegalArgumentException) {
            Result.Failed("URL de actualizaciones no valida")
        }
    }

    private fun resolve(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else AppSettings.DOWNLOAD_BASE_URL + "/" + url.trimStart('/')

    private companion object {
        const val MSG_BAD_MANIFEST = "El manifiesto de actualizacion no es valido"
    }
}
