/*
 * Pairs an HTTP status with a message and flags 403 responses.
 */
package me.didit.sdk.core.network

class ApiException(
    val statusCode: Int,
    override val message: String
) : Exception(message) {
    val isForbidden: Boolean get() = statusCode == 403
}
