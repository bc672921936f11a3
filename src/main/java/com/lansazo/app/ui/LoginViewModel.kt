/*
 * Drives a multi-step login screen: an email is submitted, and the server's answer moves the flow
 * to PIN entry, PIN creation or a six-digit emailed code, ending when loggedIn becomes true. The
 * screen fields are Compose state, so the UI reads and writes them directly. Each action checks
 * its input locally, sets busy, and launches a coroutine in viewModelScope that calls app.api and
 * clears busy when done. The private fields challenge, setupToken and reactivating, plus resetPin,
 * carry server tokens and the current purpose of the emailed code between steps. A countdown job
 * limits how long a PIN challenge may be used, and backToEmail resets the flow.
 */
package com.lansazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansazo.app.App
import com.lansazo.app.core.ApiClient
import com.lansazo.app.core.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel(private val app: App) : ViewModel() {

    /**
     * PIN needs challenge and SET_PIN needs setupToken. What CODE verifies depends on reactivating
     * and resetPin.
     */
    enum class Step { EMAIL, PIN, SET_PIN, CODE }

    var step by mutableStateOf(Step.EMAIL)
        private set
    var email by mutableStateOf("")
    var handle by mutableStateOf("")   // si queda vacía se envía como null
    var pin by mutableStateOf("")
    var newPin by mutableStateOf("")
    var confirmPin by mutableStateOf("")
    var code by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set

    // Segundos que quedan para introducir el PIN.
    var pinSecondsLeft by mutableStateOf(0)
        private set
    /**
     * Only counts on the PIN step, so pinSecondsLeft at 0 on the CODE step gives false.
     */
    val pinExpired get() = step == Step.PIN && pinSecondsLeft <= 0

    var loggedIn by mutableStateOf(false)
        private set

    /**
     * Set only by the Pin result of requestCode and cleared by backToEmail and startReactivation.
     * verifyPin refuses to run without it.
     */
    private var challenge: String? = null
    /**
     * Filled by the SetPin result of requestCode or the Setup result of verifyCode. setPin cannot
     * proceed without it.
     */
    private var setupToken: String? = null
    private var countdownJob: Job? = null

    // true = lo que se está pidiendo es el código por correo para REACTIVAR
    // una cuenta desactivada.
    private var reactivating by mutableStateOf(false)

    fun requestCode(force: Boolean = false) {
        // busy stays true until the launched coroutine ends, so repeated taps are ignored rather
        // than queued.
        if (busy) return
        val mail = email.trim()
        if (!mail.contains('@') || mail.length < 5) { error = "Escribe un correo valido"; return }
        busy = true; error = null; info = null
        viewModelScope.launch {
            app.api.requestCode(mail, handle.trim().ifEmpty { null }, force)
                .onSuccess { r ->
                    when (r) {
                        is ApiClient.RequestCodeResult.Pin -> {
                            challenge = r.challenge
                            resetPin = false
                            reactivating = false
                            pin = ""
                            step = Step.PIN
                            info = "Introduce tu PIN de 4 digitos"
                            // Replaces any countdown already running, so only one timer ever ticks
                            // down pinSecondsLeft.
                            startCountdown(r.expiresIn)
                        }
                        is ApiClient.RequestCodeResult.SetPin -> {
                            setupToken = r.setupToken
                            resetPin = false
                            newPin = ""; confirmPin = ""
                            step = Step.SET_PIN
                            info = "Crea un PIN de 4 digitos para entrar"
                        }
                        is ApiClient.RequestCodeResult.Code -> {
                            resetPin = false
                            reactivating = false
                            code = ""
                            step = Step.CODE
                            info = "Te enviamos un codigo de 6 digitos a $mail"
                        }
                    }
                }
                .onFailure { fail(it) }
            busy = false
        }
    }

    fun verifyPin() {
        if (busy) return
        val p = pin.trim()
        if (p.length != 4 || !p.all(Char::isDigit)) { error = "El PIN debe tener 4 digitos"; return }
        val ch = challenge
        if (ch.isNullOrEmpty()) { error = "El PIN ha caducado. Vuelve a introducir tu correo."; return }
        // Checked locally so an expired challenge is never sent to the server.
        if (pinExpired) { error = "El PIN ha caducado. Vuelve a introducir tu correo."; return }
        busy = true; error = null
        viewModelScope.launch {
            app.api.verifyPin(ch, p).onSuccess { loggedIn = true }.onFailure {
                // startReactivation is awaited here, so busy remains true until the reactivation
                // code request also finishes.
                if (it is ApiException && it.needsReactivation)
                    startReactivation(it.message)
                else {
                    // Si el desafío ya caducó, lo decimos de forma clara y no
                    // dejamos probar con él.
                    if (it is ApiException && it.expired) {
                        // Zeroing the seconds makes pinExpired true, so later verifyPin calls stop
                        // at the local check.
                        stopCountdown(); pinSecondsLeft = 0
                        info = "El PIN ha caducado. Vuelve a introducir tu correo."
                    }
                    error = it.message
                }
            }
            busy = false
        }
    }

    /** ¿Olvidaste tu PIN? → se manda un código a tu correo y ahí creás uno nuevo. */
    fun forgotPin() {
        if (busy) return
        val mail = email.trim()
        // Only checks for an empty value, unlike the stricter check in requestCode.
        if (mail.isEmpty()) { error = "Vuelve a introducir tu correo"; return }
        busy = true; error = null; info = "Enviando codigo..."
        viewModelScope.launch {
            app.api.requestPinCode(mail)
                .onSuccess {
                    stopCountdown()
                    // reactivating stays as it is: a resend while reactivating comes here too.
                    resetPin = true
                    code = ""
                    step = Step.CODE
                    info = if (reactivating) "Te enviamos un codigo para reactivar tu cuenta a $mail"
                           else "Te enviamos un codigo para cambiar tu PIN a $mail"
                }
                .onFailure { error = it.message }
            busy = false
        }
    }

    // true = el código se usó para olvidé mi PIN: al verificarlo solo se
    // autoriza el cambio y después hay que crear el PIN.
    var resetPin by mutableStateOf(false)
        private set

    fun verifyCode() {
        if (busy) return
        val c = code.trim()
        if (c.length != 6 || !c.all(Char::isDigit)) { error = "El codigo tiene 6 digitos"; return }
        busy = true; error = null
        viewModelScope.launch {
            val mail = email.trim()
            // Desactivada: el mismo código reactiva la cuenta.
            val res = if (reactivating) app.api.reactivate(mail, c)
                      else app.api.verifyCode(mail, c)
            // A Session result logs in directly. A Setup result moves to SET_PIN, where the
            // server's needsPinReset decides resetPin and the prompt. Clearing reactivating sends
            // later codes to verifyCode.
            res.onSuccess { v ->
                when (v) {
                    is ApiClient.VerifyCodeResult.Session -> loggedIn = true
                    is ApiClient.VerifyCodeResult.Setup -> {
                        setupToken = v.setupToken
                        resetPin = v.needsPinReset
                        reactivating = false
                        newPin = ""; confirmPin = ""
                        step = Step.SET_PIN
                        info = if (v.needsPinReset) "Elige un nuevo PIN de 4 digitos"
                               else "Crea un PIN de 4 digitos para entrar"
                    }
                }
            }.onFailure { fail(it) }
            busy = false
        }
    }

    fun setPin() {
        if (busy) return
        val a = newPin.trim(); val b = confirmPin.trim()
        if (a.length != 4 || !a.all(Char::isDigit)) { error = "El PIN debe tener 4 digitos"; return }
        // The comparison uses trimmed values, so "1234" and "1234 " count as matching.
        if (a != b) { error = "Los PIN no coinciden"; return }
        val st = setupToken
        if (st.isNullOrEmpty()) { error = "La sesion de configuracion ha caducado. Solicita un nuevo codigo."; return }
        busy = true; error = null
        viewModelScope.launch {
            app.api.setPin(st, a).onSuccess { loggedIn = true }.onFailure { fail(it) }
            busy = false
        }
    }

    /**
     * On the PIN step, or when the code serves reactivation or a PIN reset, a new code comes from
     * requestPinCode via forgotPin. Otherwise the email request is repeated with force set to
     * true. Both targets check busy again.
     */
    fun resend() {
        if (busy) return
        // "Reenviar PIN" vuelve a pedirlo por correo, igual que el olvidé-mi-PIN.
        if (step == Step.PIN) { forgotPin(); return }
        if (reactivating || resetPin) { forgotPin(); return }
        requestCode(force = true)
    }

    /**
     * Clears tokens, inputs and messages so the next email starts a fresh flow. loggedIn and busy
     * are left unchanged.
     */
    fun backToEmail() {
        stopCountdown()
        challenge = null; setupToken = null; reactivating = false; resetPin = false
        code = ""; pin = ""; newPin = ""; confirmPin = ""; error = null; info = null
        step = Step.EMAIL
    }

    // Cuenta desactivada: se pide el código por correo para reactivarla.
    private suspend fun startReactivation(message: String?) {
        // Clearing challenge ends the PIN path. reactivating makes verifyCode call reactivate, and
        // resetPin makes resend use forgotPin. The server's message is shown as an error before
        // the code request is made.
        stopCountdown(); challenge = null
        reactivating = true
        resetPin = true
        code = ""
        step = Step.CODE
        error = message ?: "Tu cuenta esta desactivada"
        app.api.requestPinCode(email.trim())
            .onSuccess { info = "Te enviamos un codigo para reactivar tu cuenta a ${email.trim()}" }
            .onFailure { info = null; error = it.message }
    }

    /**
     * Shared failure handler. It is not suspending, so reactivation runs in its own coroutine, and
     * the caller clears busy without waiting for it.
     */
    private fun fail(t: Throwable) {
        // Cuenta desactivada: se inicia la reactivación por correo.
        if (t is ApiException && t.needsReactivation) {
            viewModelScope.launch { startReactivation(t.message) }
            return
        }
        error = t.message
    }

    private fun startCountdown(seconds: Int) {
        stopCountdown()
        // A negative expiresIn is clamped to 0, so the loop is skipped and pinExpired is true at
        // once.
        pinSecondsLeft = seconds.coerceAtLeast(0)
        countdownJob = viewModelScope.launch {
            // Each pass waits before decrementing, so 30 seconds gives 30 ticks of about one
            // second, with the last ending at 0.
            while (pinSecondsLeft > 0) { delay(1000); pinSecondsLeft -= 1 }
            // Al llegar a 0 el PIN ha caducado.
            if (step == Step.PIN) {
                info = "El PIN ha caducado. Vuelve a introducir tu correo."
            }
        }
    }
    private fun stopCountdown() { countdownJob?.cancel(); countdownJob = null }

    /**
     * Cancels the timer before the model is discarded.
     */
    override fun onCleared() { stopCountdown(); super.onCleared() }
}
