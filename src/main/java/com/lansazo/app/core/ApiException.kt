/*
 * Carries a message plus HTTP status and sign-in flags.
 */
package com.lansazo.app.core

class ApiException(
    message: String,
    val status: Int = 0,
    val needsReactivation: Boolean = false,
    val expired: Boolean = false,
    val locked: Boolean = false,
) : Exception(message)
