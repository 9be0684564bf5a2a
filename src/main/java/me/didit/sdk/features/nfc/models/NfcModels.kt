package me.didit.sdk.features.nfc.models

// MARK: - Extensions

// Uppercase hex digits
private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

/**
 * Convert ByteArray to hex string
 */
fun ByteArray.toHexString(): String {
    val chars = CharArray(size * 2)
    for (i in indices) {
        // Masking drops sign extension: byte -1 becomes 255, written "FF".
        val v = this[i].toInt() and 0xFF
        chars[i * 2] = HEX_CHARS[v ushr 4]
        chars[i * 2 + 1] = HEX_CHARS[v and 0x0F]
    }
    return String(chars)
}
