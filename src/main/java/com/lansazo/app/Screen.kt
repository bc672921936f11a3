package com.lansazo.app

/** Navegación in-app sencilla entre pantallas (sin librerías extra). */
internal sealed interface Screen {
    data object Login : Screen
    data object Channels : Screen
    /**
     * Carries code and name, so RoomScreen needs nothing else.
     */
    data class Room(val code: String, val name: String) : Screen
}
