// Stand-in for the verification API's phone and email verification endpoints (part of VerificationApiServer).
// POST /v1/phone/verify/ and /v1/email/verify/ check the number / address, make a fresh code of code_size
// characters and "deliver" it: the server keeps it in its outbox (deliveredCode) and prints it to its log, where a
// person reads it as they would read the SMS or the email. The .../check/ endpoints compare the code they are sent
// with the one delivered. Session file, per step entry (beside "step" and "data"): "code_size" (default 6) and
// "verified" (numbers / addresses already verified: the send goes straight on to the next step). The step's
// data gives phone_allowed_channels, phone_max_check_attempts, only_corporate_emails_allowed and
// email_alphanumeric_code as the SDK reads them.
package verificationapi

import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.security.SecureRandom
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** A code sent to a number or an address, with the wrong checks made against it so far. */
private class SentCode(val code: String, val sentAt: Long, var failedChecks: Int = 0)

private val outboxes = WeakHashMap<VerificationApiServer, MutableMap<String, SentCode>>()
private val random = SecureRandom()

private const val CODE_TTL_MS = 10 * 60 * 1000L
private const val DEFAULT_MAX_CHECK_ATTEMPTS = 3
private val E164 = Regex("^\\+[1-9]\\d{6,14}$")
private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}$")
private val FREE_EMAIL_DOMAINS = setOf(
    "gmail.com", "googlemail.com", "yahoo.com", "hotmail.com", "outlook.com", "live.com", "icloud.com",
    "me.com", "aol.com", "gmx.com", "mail.com", "proton.me", "protonmail.com", "yandex.com",
)

private fun VerificationApiServer.outbox(): MutableMap<String, SentCode> =
    synchronized(outboxes) { outboxes.getOrPut(this) { mutableMapOf() } }

/** The last code the server delivered to this number (E.164) or address, as its owner would read it. */
fun VerificationApiServer.deliveredCode(to: String): String? =
    synchronized(outboxes) { outbox()[to.lowercase()]?.code }

internal fun VerificationApiServer.phoneEmailRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v1/phone/verify/" to { request: RecordedRequest -> phoneVerify(request) },
    "POST /v1/phone/verify/check/" to { request: RecordedRequest ->
        verifyCheck(request, "phone_number", setOf("PHONE", "PHONE_VERIFICATION"), "number")
    },
    "POST /v1/email/verify/" to { request: RecordedRequest -> emailVerify(request) },
    "POST /v1/email/verify/check/" to { request: RecordedRequest ->
        verifyCheck(request, "email", setOf("EMAIL", "EMAIL_VERIFICATION"), "address")
    },
)

/** The current step's entry in the session file, or null when the session is not at one of [steps]. */
private fun VerificationApiServer.stepEntry(steps: Set<String>): JsonObject? {
    if (currentStep !in steps) return null
    return session.getAsJsonArray("steps")?.map { it.asJsonObject }?.firstOrNull { it.get("step")?.asString == currentStep }
}

private fun JsonObject.stepData(): JsonObject = getAsJsonObject("data") ?: JsonObject()

private fun JsonObject.isVerified(to: String): Boolean =
    getAsJsonArray("verified")?.any { it.asString.equals(to, ignoreCase = true) } == true

/** Makes a fresh code for [to], keeps it and writes the message to the log. */
private fun VerificationApiServer.deliver(to: String, size: Int, alphabet: String, channel: String) {
    val code = String(CharArray(size) { alphabet[random.nextInt(alphabet.length)] })
    synchronized(outboxes) { outbox()[to.lowercase()] = SentCode(code, System.currentTimeMillis()) }
    println("[VerificationApiServer] $channel to $to: your verification code is $code")
}

private fun VerificationApiServer.phoneVerify(request: RecordedRequest): MockResponse {
    val entry = stepEntry(setOf("PHONE", "PHONE_VERIFICATION"))
        ?: return error(400, "Phone verification is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val phone = payload.text("phone_number") ?: return error(400, "phone_number is required")
    if (!E164.matches(phone)) return error(400, "Enter a valid phone number in international format")
    val util = PhoneNumberUtil.getInstance()
    val parsed = try { util.parse(phone, null) } catch (_: NumberParseException) { null }
    if (parsed == null || !util.isValidNumber(parsed)) return error(400, "Enter a valid phone number")
    val region = util.getRegionCodeForNumber(parsed)

    val allowed = entry.stepData().getAsJsonObject("phone_allowed_channels")
    val countryChannels = allowed?.getAsJsonObject(region)
    if (allowed != null && allowed.size() > 0 && countryChannels == null) {
        return error(400, "Phone numbers from this country are not allowed")
    }
    val channels = countryChannels?.getAsJsonObject("channels")?.keySet() ?: setOf("sms", "whatsapp", "telegram", "viber")
    val channel = payload.text("preferred_channel")?.lowercase() ?: "sms"
    if (channel !in channels) return error(400, "The $channel channel is not available for this country")

    if (entry.isVerified(phone)) return advance()
    val size = entry.get("code_size")?.asInt ?: 6
    deliver(phone, size, "0123456789", channel.uppercase())
    return json(200, JsonObject().apply {
        addProperty("code_size", size)
        addProperty("phone_number", phone)
        addProperty("preferred_channel", channel)
    })
}

private fun VerificationApiServer.emailVerify(request: RecordedRequest): MockResponse {
    val entry = stepEntry(setOf("EMAIL", "EMAIL_VERIFICATION"))
        ?: return error(400, "Email verification is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val email = payload.text("email") ?: return error(400, "email is required")
    if (!EMAIL.matches(email)) return error(400, "Invalid email address")
    val data = entry.stepData()
    val onlyCorporate = data.get("only_corporate_emails_allowed")?.asBoolean == true
    if (onlyCorporate && email.substringAfter('@').lowercase() in FREE_EMAIL_DOMAINS) {
        return error(400, "Invalid email: only corporate email addresses are allowed")
    }

    if (entry.isVerified(email)) return advance()
    val size = entry.get("code_size")?.asInt ?: 6
    val alphanumeric = data.get("email_alphanumeric_code")?.asBoolean == true
    deliver(email, size, if (alphanumeric) "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" else "0123456789", "Email")
    return json(200, JsonObject().apply {
        addProperty("code_size", size)
        addProperty("email", email)
    })
}

/** Checks the code sent for [field]'s value against the one delivered; the right code completes the step. */
private fun VerificationApiServer.verifyCheck(
    request: RecordedRequest,
    field: String,
    steps: Set<String>,
    what: String,
): MockResponse {
    val entry = stepEntry(steps) ?: return error(400, "Verification is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val to = payload.text(field) ?: return error(400, "$field is required")
    val code = payload.text("code") ?: return error(400, "code is required")
    val maxAttempts = entry.stepData().get("phone_max_check_attempts")?.asInt
        ?.takeIf { field == "phone_number" } ?: DEFAULT_MAX_CHECK_ATTEMPTS

    val result: String? = synchronized(outboxes) {
        val sent = outbox()[to.lowercase()]
        when {
            sent == null -> "No code was sent to this $what; request a new one"
            System.currentTimeMillis() - sent.sentAt > CODE_TTL_MS -> "The code has expired; request a new one"
            sent.failedChecks >= maxAttempts -> "Too many attempts; request a new code"
            !sent.code.equals(code, ignoreCase = true) -> {
                sent.failedChecks++
                if (sent.failedChecks >= maxAttempts) "Wrong code. Too many attempts; request a new code"
                else "Wrong code, ${maxAttempts - sent.failedChecks} attempts left"
            }
            else -> {
                outbox().remove(to.lowercase())
                null
            }
        }
    }
    return if (result != null) error(400, result) else advance()
}
