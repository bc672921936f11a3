package com.lansazo.app.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.HotUpdate
import com.lansazo.app.core.RemoteConfig
import com.lansazo.app.core.UpdateChecker
import com.lansazo.app.core.UpdatePendingPolicy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Estado y flujo de las actualizaciones in-app, con estado `by mutableStateOf`:
 *   - comprobación del updater OTA ([UpdateChecker]) y descarga in-app,
 *   - recuperación de una instalación pendiente tras un reinicio,
 *   - hot-update y config remota ([HotUpdate], [RemoteConfig]) vía los enlaces
 *     opcionales del release,
 *   - fase de instalación ([Phase]).
 */
class UpdateController(
    private val context: Context,
    val checker: UpdateChecker,
    val updater: AppUpdater,
    private val hotUpdate: HotUpdate,
    private val remoteConfig: RemoteConfig,
) {

    /** Fase de la instalación OTA. */
    enum class Phase { IDLE, DOWNLOADING, INSTALLER, ERROR }

    private companion object {
        // Claves del último release descargado para retomar la instalación tras un reinicio.
        const val KEY_APK = "pending_apk"
        const val KEY_VERSION = "pending_version"
        const val KEY_CODE = "pending_code"
        const val KEY_NOTES = "pending_notes"
        const val KEY_URL = "pending_url"
    }

    /** Ámbito de corrutina donde se lanzan las comprobaciones y descargas. */
    var scope: CoroutineScope? = null

    var release: UpdateChecker.Release? by mutableStateOf(null)
    var downloading: Boolean by mutableStateOf(false)
    var progress: Int by mutableStateOf(0)
    var error: String? by mutableStateOf(null)
    var phase: Phase by mutableStateOf(Phase.IDLE)
        private set

    private val prefs = context.getSharedPreferences("lansazo_update", Context.MODE_PRIVATE)
    private var apkFile: File? = null

    init {
        // Recuperar una instalación que sigue pendiente (la app se reinició tras descargar
        // sin llegar a instalar).
        val savedApk = prefs.getString(KEY_APK, "") ?: ""
        val savedCode = prefs.getInt(KEY_CODE, 0)
        // Restores only when UpdatePendingPolicy approves the saved code against the installed
        // one. A missing code reads as 0, and anything saved that fails the check is purged below.
        if (UpdatePendingPolicy.shouldRestore(savedCode, checker.installedVersionCode())) {
            // If the APK file is gone, the keys stay and the phase stays IDLE with no release, so
            // nothing is restored.
            if (savedApk.isNotEmpty() && File(savedApk).exists()) {
                apkFile = File(savedApk)
                phase = Phase.INSTALLER
                downloading = false
                progress = 100
                release = UpdateChecker.Release(
                    version = prefs.getString(KEY_VERSION, "") ?: "",
                    versionCode = savedCode,
                    notes = prefs.getString(KEY_NOTES, "") ?: "",
                    url = prefs.getString(KEY_URL, "") ?: "",
                )
            }
            // APK borrado: se vuelve a descargar al pulsar actualizar; no hace falta limpiar nada.
        } else if (savedCode > 0 || savedApk.isNotEmpty()) {
            // La instalación pendiente ya no aplica: purgar el APK y las claves.
            clearPending()
        }
    }

    fun check(manual: Boolean, context: Context) {
        // With no scope, the check does nothing.
        scope?.launch {
            when (val r = checker.check()) {
                is UpdateChecker.Result.Available -> {
                    release = r.release
                    aplicarExtras(r.release)
                }
                is UpdateChecker.Result.Current -> {
                    // The installed build is current, so any APK still pending is discarded.
                    clearPending()
                    // Config and hotfix are applied whether or not a newer build exists.
                    aplicarExtras(r.release)
                    if (manual) Toast.makeText(context, "Estas al dia", Toast.LENGTH_SHORT).show()
                }
                is UpdateChecker.Result.Failed -> {
                    if (manual) Toast.makeText(context, "No se pudo comprobar: ${r.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Lo adicional de la misma subida OTA: hot-update y/o refresco de config. */
    private fun aplicarExtras(release: UpdateChecker.Release) {
        // An empty configUrl skips the config fetch. The fetch and hotfix run in their own
        // coroutines, independent of each other.
        if (release.configUrl.isNotEmpty()) scope?.launch { remoteConfig.fetch(release.configUrl) }
        release.hotfix?.let { hf -> scope?.launch { hotUpdate.apply(hf) } }
    }

    /**
     * Borra el APK y las claves de una instalación pendiente y vuelve al estado inicial.
     */
    private fun clearPending() {
        val apk = apkFile
        if (apk != null && apk.exists()) apk.delete()
        val savedApk = prefs.getString(KEY_APK, "") ?: ""
        // Also deletes the saved path, because init calls this before apkFile is ever set.
        if (savedApk.isNotEmpty()) File(savedApk).takeIf { it.exists() }?.delete()
        prefs.edit().remove(KEY_APK).remove(KEY_VERSION).remove(KEY_CODE)
            .remove(KEY_NOTES).remove(KEY_URL).apply()
        apkFile = null
        release = null
        phase = Phase.IDLE
        error = null
        downloading = false
        progress = 0
    }

    /** Descarga y lanza el instalador del sistema. */
    fun startUpdate(activity: Activity?, appId: String) {
        // With no release, nothing happens and no state changes.
        val r = release ?: return
        // State is set before the coroutine starts, so the UI shows DOWNLOADING at once.
        downloading = true
        error = null
        progress = 0
        phase = Phase.DOWNLOADING
        scope?.launch {
            // Vía Play Store: el flujo in-app de Google, sin instalador propio.
            if (activity != null && updater.installSource() == AppUpdater.Source.PLAY) {
                if (updater.updateViaPlay(activity, appId)) {
                    downloading = false
                    phase = Phase.IDLE
                    return@launch
                }
            }
            updater.download(r.url) { p -> progress = p.percent }
                .onSuccess {
                    progress = 100
                    downloading = false
                    phase = Phase.INSTALLER
                    // The keys are written before install is called, so a restart during the
                    // unknown-sources permission prompt can reopen the installer.
                    apkFile = it
                    // Recordar el APK para recuperar la instalación si se
                    // interrumpe (permiso de fuentes desconocidas, reinicios).
                    prefs.edit()
                        .putString(KEY_APK, it.absolutePath)
                        .putString(KEY_VERSION, r.version)
                        .putInt(KEY_CODE, r.versionCode)
                        .putString(KEY_NOTES, r.notes)
                        .putString(KEY_URL, r.url)
                        .apply()
                    handleInstallOutcome(updater.install(it))
                }
                .onFailure {
                    downloading = false
                    error = "No se pudo descargar la actualizacion: ${it.message}"
                    phase = Phase.ERROR
                }
        }
    }

    /** Vuelve a abrir el instalador con el APK ya descargado. */
    fun openInstaller() {
        val apk = apkFile
        // apkFile is null before any download succeeds and after clearPending.
        if (apk == null) {
            error = "No hay ningun APK descargado. Vuelve a intentar la actualizacion."
            phase = Phase.ERROR
            return
        }
        handleInstallOutcome(updater.install(apk))
    }

    /**
     * Every outcome keeps the INSTALLER phase so openInstaller can retry with the same APK. Only
     * error tells them apart.
     */
    private fun handleInstallOutcome(outcome: AppUpdater.InstallOutcome) {
        when (outcome) {
            is AppUpdater.InstallOutcome.Launched -> {
                error = null
                phase = Phase.INSTALLER
            }
            is AppUpdater.InstallOutcome.PermissionRequired -> {
                error = outcome.message
                phase = Phase.INSTALLER
            }
            is AppUpdater.InstallOutcome.Failed -> {
                error = outcome.message
                phase = Phase.INSTALLER
            }
        }
    }
}
