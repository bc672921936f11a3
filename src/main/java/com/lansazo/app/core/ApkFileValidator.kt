/*
 * Accepts a path only if it is a regular file of at least MIN_APK_BYTES whose first bytes equal
 * APK_MAGIC. Any exception while reading counts as a rejection.
 */
package com.lansazo.app.core

import java.io.File

internal object ApkFileValidator {
    const val MIN_APK_BYTES = 4
    private val APK_MAGIC = byteArrayOf(0x50, 0x4B, 0x03, 0x04)

    fun isApk(file: File): Boolean {
        if (!file.isFile || file.length() < MIN_APK_BYTES) return false
        return try {
            file.inputStream().use { input ->
                val header = ByteArray(APK_MAGIC.size)
                var read = 0
                // read may return fewer bytes than asked, so it loops. End of stream before the
                // header is full means false.
                while (read < header.size) {
                    val count = input.read(header, read, header.size - read)
                    if (count <= 0) return false
                    read += count
                }
                header.contentEquals(APK_MAGIC)
            }
        } catch (_: Exception) {
            false
        }
    }
}
