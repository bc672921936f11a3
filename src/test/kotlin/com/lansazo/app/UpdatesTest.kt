package com.lansazo.app

import android.content.Context
import android.os.Looper
import android.widget.Toast
import com.lansazo.app.core.ApkFileValidator
import com.lansazo.app.core.AppUpdater
import com.lansazo.app.core.UpdatePendingPolicy
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

class UpdatesTest : AppTest() {
    private val zipMagic = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val apkFile get() = File(app.cacheDir, "updates/app-update.apk")
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun dialogShown() = node("Nueva version", exact = false) != null

    /** Ana's channel list, with the release manifest on the stand-in (TalkiesApp set an unreachable one). */
    private fun startAsAna() {
        logIn("ana@talkies.test")
        app.settings.appManifestUrl = "${server.baseUrl}/updates/latest.json"
        launch()
        waitForText("General")
    }

    private fun checkFromMenu() {
        click("Menu")
        click("Buscar actualizaciones")
    }

    @Test
    fun menuCheck_offersNewerRelease_andTheUnsignedDownloadIsRefused() {
        startAsAna()
        // The start check ran while nothing was published (404) and stays quiet.
        waitFor { server.hits("/updates/latest.json") == 1 }
        server.publishRelease("1.5.0", 12, "Mejoras de audio")
        checkFromMenu()
        waitForText("Nueva version 1.5.0")
        waitForText("Mejoras de audio")
        click("Actualizar")
        // The stand-in's APK is a bare zip, not this app signed with its certificate: the signature
        // check is the app's own (AppUpdater.isSignedLikeThisApp) and refuses it after the download.
        waitForText("El archivo descargado no es un APK válido")
        assertEquals(1, server.hits("/updates/talkies.apk"))
        assertFalse(apkFile.exists())
        assertFalse(prefs("lansazo_update").contains("pending_apk"))
        waitForText("Actualizar")
    }

    @Test
    @Config(shadows = [AnyThreadToast::class])
    fun checks_keepConfigAndHotfix_sayUpToDate_andReportAnUnreachableManifest() {
        server.publishRelease("1.4.6", 11, "Sin cambios")
        startAsAna()
        // The start check finds the installed build current and applies the release's links quietly.
        val hotfixUrl = "${server.baseUrl}/updates/hotfix.js"
        val hotfix = File(app.filesDir, "hotfix/hotfix.js")
        waitFor {
            prefs("lansazo_hotfix").getString("applied", "") == hotfixUrl &&
                prefs("lansazo_remote_config").contains("config")
        }
        assertTrue(hotfix.readText().contains("hotfix aplicado"))
        val config = JSONObject(prefs("lansazo_remote_config").getString("config", "")!!)
        assertEquals("Bienvenido a Talkies", config.getString("banner"))
        assertFalse(dialogShown())

        checkFromMenu()
        waitFor { ShadowToast.getTextOfLatestToast() == "Estas al dia" }
        // The config is fetched again, the hotfix already applied is not.
        waitFor { server.hits("/updates/config.json") == 2 }
        waitFor { true }
        assertEquals(1, server.hits("/updates/hotfix.js"))
        assertFalse(dialogShown())

        val closedPort = ServerSocket(0).use { it.localPort }
        app.settings.appManifestUrl = "http://127.0.0.1:$closedPort/latest.json"
        checkFromMenu()
        waitFor { ShadowToast.getTextOfLatestToast() == "No se pudo comprobar: No hay conexion con el servidor" }
    }

    @Test
    fun pendingInstall_isRestoredAfterRestart_onlyWhileNewer() {
        logIn("ana@talkies.test")
        app.settings.appManifestUrl = "${server.baseUrl}/updates/latest.json"
        val update = prefs("lansazo_update")
        fun leavePending(code: Int) {
            apkFile.parentFile!!.mkdirs()
            apkFile.writeBytes(zipMagic + ByteArray(16))
            update.edit().putString("pending_apk", apkFile.absolutePath).putString("pending_version", "1.5.0")
                .putInt("pending_code", code).putString("pending_notes", "Mejoras de audio")
                .putString("pending_url", "${server.baseUrl}/updates/talkies.apk").commit()
        }

        // First a start with a pending install that is not newer, then a restart with a newer one: the
        // activity closed in between never had a dialog open.
        leavePending(11)
        launch().use {
            waitForText("General")
            listOf("pending_apk", "pending_version", "pending_code", "pending_notes", "pending_url")
                .forEach { assertFalse(it, update.contains(it)) }
            assertFalse(apkFile.exists())
            assertFalse(dialogShown())
        }

        leavePending(12)
        launch()
        waitForText("Nueva version 1.5.0")
        waitForText("Mejoras de audio")
        click("Instalar")
        // install() checks the file again: the unsigned one never reaches the system installer.
        waitForText("El archivo descargado no es un APK válido")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun download_refusesATruncatedBodyAndANonApkBody() {
        val web = MockWebServer()
        web.enqueue(
            MockResponse().setBody(Buffer().write(zipMagic + ByteArray(60)))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
        )
        web.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>Mantenimiento</html>"))
        web.start()
        try {
            val updater = AppUpdater(app)
            val cut = runBlocking { updater.download(web.url("/talkies.apk").toString()) {} }
            assertTrue(cut.isFailure)
            assertFalse(apkFile.exists())

            val page = runBlocking { updater.download(web.url("/talkies.apk").toString()) {} }
            assertEquals(AppUpdater.MSG_INVALID_APK, page.exceptionOrNull()?.message)
            assertFalse(apkFile.exists())
        } finally {
            web.shutdown()
        }
    }

    @Test
    fun apkFileValidator_checksTheZipHeader() {
        val dir = File(app.cacheDir, "apks").apply { mkdirs() }
        fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }
        assertFalse(ApkFileValidator.isApk(file("short", zipMagic.copyOf(3))))
        assertFalse(ApkFileValidator.isApk(file("page", "<html></html>".toByteArray())))
        assertFalse(ApkFileValidator.isApk(File(dir, "missing")))
        assertTrue(ApkFileValidator.isApk(file("exact", zipMagic)))
        assertTrue(ApkFileValidator.isApk(file("zip", zipMagic + ByteArray(100))))
    }

    @Test
    fun pendingPolicy_restoresOnlyASavedNewerCode() {
        assertFalse(UpdatePendingPolicy.shouldRestore(0, 11))
        assertFalse(UpdatePendingPolicy.shouldRestore(0, -1))
        assertFalse(UpdatePendingPolicy.shouldRestore(10, 11))
        assertFalse(UpdatePendingPolicy.shouldRestore(11, 11))
        assertTrue(UpdatePendingPolicy.shouldRestore(12, 11))
    }
}

/**
 * The compose test rule runs rememberCoroutineScope on an unconfined test dispatcher, so the
 * controller's toasts come from the IO thread that finished the check, which has no Looper (in the
 * app that scope is the main thread). This lets such a toast be built; ShadowToast records it.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {}
}
