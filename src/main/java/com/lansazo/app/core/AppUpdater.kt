/*
 * Updates the app along one of two paths chosen by installSource: when the Play Store installed
 * it, updateViaPlay starts an immediate in-app update; otherwise download fetches the APK into the
 * cache and install hands it to the system installer. Both download and install reject a file
 * unless it passes ApkFileValidator.isApk and has this package name and a certificate matching the
 * installed app. Callers run download first and pass its File to install. Every download reuses
 * the single path updates/app-update.apk, so a new one replaces the last. Install results come
 * back as InstallOutcome values, not exceptions.
 */
package com.lansazo.app.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Actualizacion de la app segun de donde se instalo:
 *  - install-source: Play -> actualizacion inmediata via In-App Update; sideload ->
 *    descarga + installer-intent.
 *  - Progreso de descarga en vivo (callback de bytes).
 *  - Verificacion del Content-Type del APK recibido.
 */
class AppUpdater(private val context: Context) {

    /**
     * Decides the update path: PLAY uses updateViaPlay, SIDELOADED uses download followed by
     * install.
     */
    enum class Source { PLAY, SIDELOADED }

    data class Progress(val downloaded: Long, val total: Long) {
        /**
         * Integer percent of a known size, e.g. 512 of 2048 bytes gives 25; total is -1 when the
         * server sends no length, which yields 0 instead of dividing by zero or going negative.
         */
        val percent: Int get() = if (total > 0) (downloaded * 100 / total).toInt() else 0
    }

    /**
     * Tells the caller what to show next; PermissionRequired means the settings screen was already
     * opened and install must be called again afterwards.
     */
    sealed interface InstallOutcome {
        /** El instalador del sistema se abrio. */
        data object Launched : InstallOutcome
        /** Falta el permiso "instalar apps desconocidas"; ya se abrio su ajuste. */
        data class PermissionRequired(val message: String) : InstallOutcome
        /** No se logro lanzar el instalador. */
        data class Failed(val message: String) : InstallOutcome
    }

    /**
     * One client for all downloads; the long read timeout covers slow transfers of large APKs.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Como se instalo la app (clave para decidir el camino de actualizacion). */
    fun installSource(): Source {
        return try {
            // A null installer, as after a manual or adb install, falls to SIDELOADED.
            val installer = context.packageManager
                .getInstallSourceInfo(context.packageName).installingPackageName
            if (installer == PLAY_STORE) Source.PLAY else Source.SIDELOADED
        } catch (_: PackageManager.NameNotFoundException) {
            Source.SIDELOADED
        }
    }

    /** Actualizacion inmediata via Play. Devuelve true si se lanzo el flujo. */
    suspend fun updateViaPlay(activity: Activity, appId: String): Boolean {
        return try {
            val manager = AppUpdateManagerFactory.create(activity)
            // Tasks.await blocks the thread, so the Play query runs on IO; the flow itself is
            // started on Main.
            val info = withContext(Dispatchers.IO) { Tasks.await(manager.appUpdateInfo) }
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                Log.d(TAG, "Play no ofrece actualizacion: ${info.updateAvailability()}")
                false
            } else {
                withContext(Dispatchers.Main) {
                    manager.startUpdateFlowForResult(
                        info,
                        activity,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                        REQUEST_CODE_PLAY
                    )
                }
                // True only means the Play flow was launched; its result arrives in the activity
                // under REQUEST_CODE_PLAY.
                true
            }
        } catch (e: Exception) {
            // Any Play failure returns false so the caller can fall back to the sideload path.
            Log.d(TAG, "Actualizacion via Play no disponible: ${e.message}")
            false
        }
    }

    /** Descarga el APK reportando progreso; devuelve el archivo local. */
    suspend fun download(url: String, onProgress: (Progress) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val dest = File(dir, "app-update.apk")
            // Clears any earlier file so a failed run never leaves a stale APK that install could
            // pick up.
            dest.delete()

            try {
                val request = Request.Builder().url(url).get().build()
                // use closes the response even when a return@withContext leaves the block early.
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        dest.delete()
                        return@withContext Result.failure(Exception("Error ${response.code}"))
                    }
                    val body = response.body ?: return@withContext Result.failure(Exception("Respuesta vacia"))
                    // contentLength is -1 when unknown, which disables the size check below.
                    val total = body.contentLength()

                    val contentType = response.header("Content-Type").orEmpty()
                    // A mismatched Content-Type only logs a warning; the file checks after the
                    // download decide acceptance.
                    if (contentType.isNotEmpty() && !looksLikeApk(contentType)) {
                        Log.w(TAG, "Content-Type inesperado al descargar el APK: $contentType")
                    }

                    var downloaded = 0L
                    body.byteStream().use { input ->
                        dest.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            // Each read returns at most 64 KiB, so a 200,000-byte body reports
                            // progress at least four times; onProgress runs on the IO thread, not
                            // Main.
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                onProgress(Progress(downloaded, total))
                            }
                        }
                    }

                    // Si el servidor anuncio un tamano y recibimos otro distinto,
                    // la descarga fue interrumpida: NO hay que tocar el instalador.
                    if (total > 0L && downloaded != total) {
                        dest.delete()
                        return@withContext Result.failure(
                            Exception("Descarga incompleta ($downloaded de $total bytes)")
                        )
                    }

                    // Un archivo mal descargado (p.ej. una pagina de error) no
                    // es un APK instalable.
                    if (!ApkFileValidator.isApk(dest) || !isSignedLikeThisApp(dest)) {
                        dest.delete()
                        return@withContext Result.failure(
                            Exception(MSG_INVALID_APK)
                        )
                    }

                    Result.success(dest)
                }
            } catch (e: Exception) {
                // Any I/O or network exception also removes the partial file before returning the
                // failure.
                dest.delete()
                Result.failure(e)
            }
        }

    /** Dispara el instalador del sistema para el APK ya descargado. */
    fun install(file: File): InstallOutcome {
        if (!file.exists()) return InstallOutcome.Failed("El archivo descargado no existe")

        // Defensa ultima: nunca se lanza el instalador sobre un archivo que no
        // es un APK valido de esta misma app, firmado con su certificado.
        if (!ApkFileValidator.isApk(file) || !isSignedLikeThisApp(file)) {
            return InstallOutcome.Failed(MSG_INVALID_APK)
        }

        // Android 8+: para instalar APKs hay que tener el permiso especial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // Opening settings is attempted before returning; if it fails it is only logged and
            // the outcome is still PermissionRequired.
            openUnknownSourcesSettings()
            return InstallOutcome.PermissionRequired(MSG_UNKNOWN_SOURCES)
        }

        val uri = try {
            // getUriForFile throws if this authority or the cache path is not configured in the
            // app's FileProvider, which ends in Failed.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo crear la URI del APK: ${e.message}")
            return InstallOutcome.Failed("No se pudo preparar el APK: ${e.message}")
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant lets the installer open the content URI; NEW_TASK is required because
            // context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            InstallOutcome.Launched
        } catch (e: ActivityNotFoundException) {
            // Sin instalador para ACTION_VIEW: se prueba con
            // ACTION_INSTALL_PACKAGE antes de rendirse con un mensaje.
            Log.w(TAG, "ACTION_VIEW sin instalador; se prueba ACTION_INSTALL_PACKAGE")
            val fallback = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(fallback)
                InstallOutcome.Launched
            } catch (e2: ActivityNotFoundException) {
                Log.w(TAG, "No hay ningun instalador de APKs disponible")
                InstallOutcome.Failed(MSG_NO_INSTALLER)
            } catch (e2: Exception) {
                Log.w(TAG, "Fallo el instalador de respaldo: ${e2.message}")
                InstallOutcome.Failed("No se pudo abrir el instalador: ${e2.message}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir el instalador: ${e.message}")
            InstallOutcome.Failed("No se pudo abrir el instalador: ${e.message}")
        }
    }

    private fun openUnknownSourcesSettings() {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir Ajustes de apps desconocidas: ${e.message}")
        }
    }

    private fun isSignedLikeThisApp(file: File): Boolean = try {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = archive?.signingInfo
        // Rejects archives that cannot be parsed or belong to another package, so only an update
        // of this app passes.
        if (archive == null || signing == null || archive.packageName != context.packageName) {
            false
        } else {
            // Compares each certificate against those of the installed copy of this package, as
            // raw X.509 bytes.
            val matches = { sig: Signature ->
                pm.hasSigningCertificate(context.packageName, sig.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
            val certs = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
            when {
                certs.isNullOrEmpty() -> false
                // With several signers every one must match; with one signer any certificate in
                // its rotation history is enough.
                signing.hasMultipleSigners() -> certs.all(matches)
                else -> certs.any(matches)
            }
        }
    } catch (e: Exception) {
        // Any exception while reading the archive counts as not matching.
        Log.w(TAG, "No se pudo leer la firma del APK: ${e.message}")
        false
    }

    private fun looksLikeApk(contentType: String): Boolean {
        val ct = contentType.lowercase()
        // Substring check on the lowercased value, so "Application/Vnd.Android.Package-Archive;
        // x=y" passes while "text/html" does not; generic octet-stream is also accepted.
        return "android.package-archive" in ct || "application/octet-stream" in ct
    }

    /** Abre la ficha de la app en Play. */
    fun openStoreListing(appId: String): Result<Unit> = runCatching {
        // Returns a failure instead of throwing when no app handles market: links.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        /**
         * Public so the activity can recognise the Play flow result.
         */
        const val REQUEST_CODE_PLAY = 9901
        private const val PLAY_STORE = "com.android.vending"
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val TAG = "AppUpdater"

        /** Mensajes de resultado de la descarga e instalacion. */
        const val MSG_UNKNOWN_SOURCES = "Activa 'Permitir instalar apps desconocidas' y vuelve a intentar"
        const val MSG_NO_INSTALLER = "No se encontró un instalador de APKs en el dispositivo"
        const val MSG_INVALID_APK = "El archivo descargado no es un APK válido"
    }
}
