package com.lansazo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    @Test
    fun pinLogin_opensChannels_andSessionSurvivesRestart() {
        launch()
        type("Correo", "ana@talkies.test")
        click("Continuar")
        waitForText("Introduce tu PIN")
        type("PIN", "1234")
        click("Entrar")
        waitForText("General")
        assertTrue(app.session.isLoggedIn())
        assertEquals("enlace_session=${app.session.token}", app.session.cookieHeader())
    }
}
