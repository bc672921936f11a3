package com.lansazo.app.core

object UpdatePendingPolicy {
    /** A saved download is restored only while it is newer than what is installed; 0 (none) never is. */
    fun shouldRestore(savedCode: Int, installedCode: Int): Boolean = savedCode > 0 && savedCode > installedCode
}
