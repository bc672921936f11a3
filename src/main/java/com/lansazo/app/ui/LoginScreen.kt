/*
 * Renders the login flow as a screen driven entirely by LoginViewModel state. LoginScreen gets the
 * view model, watches its loggedIn flag and draws a card whose body switches on vm.step to one of
 * four step composables, with vm.error shown under the active step. Each step reads and writes the
 * view model's fields directly from its text fields and calls its actions from buttons. Most input
 * callbacks also clear vm.error, so an old message disappears as soon as the user edits.
 * BusyButton is shared by every step so that the main action is disabled and shows a spinner while
 * vm.busy is true.
 */
package com.lansazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lansazo.app.App

/**
 * Pantalla de login: muestra el paso actual (EMAIL, PIN, SET_PIN o CODE)
 * y avisa con onLoggedIn cuando la sesion queda iniciada.
 */
@Composable
fun LoginScreen(app: App, onLoggedIn: () -> Unit) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner if there is
    // one; the factory, which carries app, is used only to create the first instance, so the login
    // state survives recomposition.
    val vm: LoginViewModel = viewModel(factory = LoginViewModelFactory(app))
    // The effect is keyed on loggedIn, so it restarts only when the flag changes and calls
    // onLoggedIn once per change to true; it also fires on first composition if an existing view
    // model is already logged in.
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) onLoggedIn() }

    // verticalScroll together with imePadding lets the user scroll the card above the soft
    // keyboard instead of having the lower fields covered.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("Lansazo", style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("Canales de voz", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(32.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The card shows exactly one step at a time, chosen only by vm.step; adding a Step
                // value needs a matching branch here.
                when (vm.step) {
                    LoginViewModel.Step.EMAIL -> EmailStep(vm)
                    LoginViewModel.Step.PIN -> PinStep(vm)
                    LoginViewModel.Step.SET_PIN -> SetPinStep(vm)
                    LoginViewModel.Step.CODE -> CodeStep(vm)
                }
                // The error text sits under whichever step is active and is removed once an input
                // callback sets vm.error back to null.
                vm.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
                }
            }
        }
        Text(
            text = "Version ${getAppVersion()}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

@Composable
private fun EmailStep(vm: LoginViewModel) {
    Text("Entrar con tu correo", style = MaterialTheme.typography.titleMedium)
    // Editing the email clears any shown error; editing the name below does not.
    OutlinedTextField(
        value = vm.email, onValueChange = { vm.email = it; vm.error = null },
        label = { Text("Correo") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = vm.handle, onValueChange = { vm.handle = it },
        label = { Text("Nombre (solo si es tu primera vez)") }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // requestCode is the only way forward from this step; what step comes next is decided by the
    // view model.
    BusyButton("Continuar", vm.busy) { vm.requestCode() }
}

@Composable
private fun PinStep(vm: LoginViewModel) {
    Text("Introduce tu PIN", style = MaterialTheme.typography.titleMedium)
    Text(vm.email, style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Non-digits are dropped before truncating, so pasting "12a345" gives "12345" and then "1234".
    OutlinedTextField(
        value = vm.pin,
        onValueChange = { vm.pin = it.filter(Char::isDigit).take(4); vm.error = null },
        label = { Text("PIN") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
    // Once pinExpired is true the countdown is replaced by this message and the Entrar button
    // below is disabled, but the two outlined buttons stay usable.
    Text(
        if (vm.pinExpired) "El PIN ha caducado. Vuelve a introducir tu correo."
        else "Caduca en ${vm.pinSecondsLeft}s",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    BusyButton("Entrar", vm.busy, enabled = !vm.pinExpired) { vm.verifyPin() }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // These secondary buttons are disabled only by busy, so a second request cannot start
        // while one is running.
        OutlinedButton(onClick = { vm.forgotPin() }, enabled = !vm.busy,
            modifier = Modifier.weight(1f)) { Text("Olvide mi PIN") }
        OutlinedButton(onClick = { vm.backToEmail() }, enabled = !vm.busy,
            modifier = Modifier.weight(1f)) { Text("Otro correo") }
    }
}

@Composable
private fun SetPinStep(vm: LoginViewModel) {
    // resetPin changes only the wording; both cases use the same two fields and the same setPin
    // action.
    Text(if (vm.resetPin) "Cambia tu PIN" else "Crea tu PIN",
        style = MaterialTheme.typography.titleMedium)
    Text(
        if (vm.resetPin) "Elige un nuevo PIN de 4 digitos para entrar."
        else "Elige un PIN de 4 digitos para entrar mas rapido.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // This composable never compares newPin with confirmPin; both values simply go through view
    // model state to setPin.
    OutlinedTextField(
        value = vm.newPin,
        onValueChange = { vm.newPin = it.filter(Char::isDigit).take(4); vm.error = null },
        label = { Text("PIN nuevo") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = vm.confirmPin,
        onValueChange = { vm.confirmPin = it.filter(Char::isDigit).take(4); vm.error = null },
        label = { Text("Repite el PIN") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
    BusyButton("Guardar PIN", vm.busy) { vm.setPin() }
    // Unlike the other steps, this one has only a back button and no way to resend or recover.
    OutlinedButton(onClick = { vm.backToEmail() }, enabled = !vm.busy,
        modifier = Modifier.fillMaxWidth()) { Text("Otro correo") }
}

@Composable
private fun CodeStep(vm: LoginViewModel) {
    Text("Revisa tu correo", style = MaterialTheme.typography.titleMedium)
    // A non-null vm.info replaces the default hint, so the view model can show its own message
    // here.
    Text(vm.info ?: "Te enviamos un codigo de 6 digitos por correo",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Digits are filtered before the limit, so "12 34 56 7" becomes "1234567" and then "123456".
    OutlinedTextField(
        value = vm.code,
        onValueChange = { vm.code = it.filter(Char::isDigit).take(6); vm.error = null },
        label = { Text("Codigo de 6 digitos") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
    BusyButton("Verificar", vm.busy) { vm.verifyCode() }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { vm.resend() }, enabled = !vm.busy,
            modifier = Modifier.weight(1f)) { Text("Reenviar") }
        OutlinedButton(onClick = { vm.backToEmail() }, enabled = !vm.busy,
            modifier = Modifier.weight(1f)) { Text("Otro correo") }
    }
}

@Composable
private fun BusyButton(text: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The button is enabled only when it is both not busy and allowed by the caller; while busy,
    // the label gives way to an 18 dp spinner in onPrimary so it stays visible on the button's
    // fill.
    Button(onClick = onClick, enabled = !busy && enabled, modifier = Modifier.fillMaxWidth()) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.width(18.dp).height(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text)
        }
    }
}
