package me.didit.sdk.features.nfc

/**
 * Failure of an NFC endpoint call: the server's detail message (or a local reason)
 * and the HTTP status code (0 when there was no HTTP error).
 */
class NfcApiException(override val message: String, val statusCode: Int) : Exception(message)
