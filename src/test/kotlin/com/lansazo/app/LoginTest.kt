/*
 * Covers login by mailed code, PIN, first PIN creation, forgotten PIN and reactivation of a
 * deactivated account. It does so both through the Compose UI and directly on LoginViewModel. The
 * UI tests read the mailed code from the test server with lastCode, type it and wait for the
 * channel list. The ViewModel tests set fields, call its actions and poll step, error, busy and
 * pinExpired.
 */
package com.lansazo.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import com.lansazo.app.ui.LoginViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /** Taps "Reenviar" and waits for a new code and for the app to take the answer: it clears the code field then. */
    private fun resend(email: String) {
        // Both conditions are needed. A new code can arrive before the app has handled the
        // response, and text typed at that moment would be lost when the field is cleared.
        val first = server.lastCode(email)
        click("Reenviar")
        waitFor { server.lastCode(email) != first && SemanticsProperties.Disabled !in node("Reenviar", exact = true)!!.config }
    }

    @Test
    fun start_showsLoginLoggedOut_andChannelsWithAStoredSession() {
        // The first activity is closed so the second launch starts fresh and picks up the stored
        // session.
        val first = launch()
        waitForText("Entrar con tu correo")
        waitForText("Version 1.4.6")
        first.close()
        logIn("ana@talkies.test")
        launch()
        waitForText("General")
    }

    @Test
    fun emailCode_newAccount_withOtherEmailAndResend() {
        launch()
        setText("Correo", "dani@talkies.test")
        setText("Nombre (solo si es tu primera vez)", "dani")
        click("Continuar")
        waitForText("Revisa tu correo")
        click("Otro correo")
        waitForText("Entrar con tu correo")
        click("Continuar")
        waitForText("Revisa tu correo")
        resend("dani@talkies.test")
        // Chooses a code that cannot match the real one: 000000, unless that is the issued code,
        // in which case 111111.
        setText("Codigo de 6 digitos", "000000".takeIf { it != server.lastCode("dani@talkies.test") } ?: "111111")
        click("Verificar")
        waitForText("Codigo incorrecto o expirado")
        setText("Codigo de 6 digitos", server.lastCode("dani@talkies.test")!!)
        click("Verificar")
        waitForText("General")
        assertTrue(app.session.isLoggedIn())
        assertEquals("dani", app.session.handle)
    }

    @Test
    fun pin_wrongAndExpiredAreReported_thenTheRightPinLogsIn() {
        launch()
        logInWithPin("ana@talkies.test", "9999")
        waitForText("PIN incorrecto")
        // The server now treats the open PIN challenge as expired, so even the right PIN is
        // refused and Entrar stays disabled. A new email step opens a fresh challenge, which the
        // countdown text confirms.
        server.expireChallenges()
        setText("PIN", "1234")
        click("Entrar")
        waitForText("El PIN ha caducado")
        assertTrue(SemanticsProperties.Disabled in node("Entrar", exact = true)!!.config)
        assertFalse(app.session.isLoggedIn())
        click("Otro correo")
        click("Continuar")
        waitForText("Caduca en")
        setText("PIN", "1234")
        click("Entrar")
        waitForText("General")
        assertTrue(app.session.isLoggedIn())
    }

    @Test
    fun firstPin_isCreatedFromTheSetPinStep() {
        launch()
        logInCreatingPin("beto@talkies.test", "5678")
        waitForText("General")
        assertEquals("beto", app.session.handle)
    }

    @Test
    fun forgottenPin_codeThenNewPin() {
        launch()
        setText("Correo", "ana@talkies.test")
        click("Continuar")
        click("Olvide mi PIN")
        waitForText("Te enviamos un codigo para cambiar tu PIN")
        setText("Codigo de 6 digitos", server.lastCode("ana@talkies.test")!!)
        click("Verificar")
        waitForText("Cambia tu PIN")
        setText("PIN nuevo", "2468")
        setText("Repite el PIN", "2468")
        click("Guardar PIN")
        waitForText("General")
    }

    @Test
    fun deactivatedAccount_isReactivatedWithTheMailedCode_alsoAfterAResend() {
        launch()
        setText("Correo", "carla@talkies.test")
        click("Continuar")
        waitForText("Tu cuenta esta desactivada")
        waitFor { server.lastCode("carla@talkies.test") != null }
        resend("carla@talkies.test")
        setText("Codigo de 6 digitos", server.lastCode("carla@talkies.test")!!)
        click("Verificar")
        waitForText("General")
        assertEquals("carla", app.session.handle)
    }

    @Test
    fun verifyCodeAnsweringNeedsPin_leadsToTheSetPinStep() {
        val vm = LoginViewModel(app)
        vm.email = "beto@talkies.test"
        // For this account, verifying the code is answered with a request to set a PIN. The step
        // becomes SET_PIN with resetPin false, and no session exists yet.
        vm.requestCode(force = true)
        waitFor { vm.step == LoginViewModel.Step.CODE }
        vm.code = server.lastCode("beto@talkies.test")!!
        vm.verifyCode()
        waitFor { vm.step == LoginViewModel.Step.SET_PIN }
        assertFalse(vm.resetPin)
        assertFalse(app.session.isLoggedIn())
    }

    @Test
    fun localRefusals_badEmail_pinLength_pinMismatch_expiredPin() {
        val vm = LoginViewModel(app)
        vm.email = "ana"
        // The refusal is local: the error is asserted right after the call, with no wait for the
        // server.
        vm.requestCode()
        assertEquals("Escribe un correo valido", vm.error)

        vm.email = "ana@talkies.test"
        vm.requestCode()
        waitFor { vm.step == LoginViewModel.Step.PIN }
        // A two-digit PIN fails the length rule before any request is made.
        vm.pin = "12"
        vm.verifyPin()
        assertEquals("El PIN debe tener 4 digitos", vm.error)

        // The 60 s countdown runs out: the PIN is refused here, without asking the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(vm.pinExpired)
        vm.pin = "1234"
        vm.verifyPin()
        assertEquals("El PIN ha caducado. Vuelve a introducir tu correo.", vm.error)
        // busy stays false because the expired PIN is refused before any request starts.
        assertFalse(vm.busy)

        // setPin compares both fields first, so the mismatch is reported directly.
        vm.newPin = "1234"
        vm.confirmPin = "4321"
        vm.setPin()
        assertEquals("Los PIN no coinciden", vm.error)
    }
}
