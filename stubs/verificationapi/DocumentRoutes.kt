// Stand-in for the verification API's document endpoint (part of VerificationApiServer).
// POST /v1/kyc/ocr/ checks the multipart it is sent the way the API does: document_type, country,
// capture_method, image_mimetype, locale and an image are required; the document type must be one the
// session allows for that country (else DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION); the image must decode (a
// PDF must be one, and an encrypted PDF needs its user password in image_password, checked with the PDF
// standard security handler, revisions 2 to 4). An image with nothing on it (a blank frame) is answered
// valid=false. Otherwise the session moves on: after the front of a two-sided document to OCR_BACK (the
// step the session file lists after OCR), after a passport past OCR_BACK to the step after it.
package verificationapi

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

private val CAPTURE_METHODS = setOf("CAMERA_SCAN", "UPLOAD")
private const val PASSPORT_CODE = "P"

internal fun VerificationApiServer.documentRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v1/kyc/ocr/" to { request -> readDocument(request) },
)

private fun VerificationApiServer.readDocument(request: RecordedRequest): MockResponse {
    val step = currentStep
    if (step != "OCR" && step != "OCR_BACK") return error(400, "The session is not at a document step")
    val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return error(400, "multipart/form-data is required")

    val texts = mutableMapOf<String, String>()
    val files = mutableMapOf<String, ByteArray>()
    MultipartReader(request.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            if (disposition.contains("filename=")) files[name] = part.body.readByteArray()
            else texts[name] = part.body.readUtf8()
        }
    }
    for (field in listOf("document_type", "country", "capture_method", "image_mimetype", "locale")) {
        if (texts[field].isNullOrEmpty()) return error(400, "$field is required")
    }
    val documentType = texts.getValue("document_type")
    val country = texts.getValue("country").uppercase()
    if (texts["capture_method"] !in CAPTURE_METHODS) return error(400, "capture_method is not valid")
    val image = files["image"] ?: return error(400, "image is required")

    val allowed = stepRaw().getAsJsonObject("documents_allowed")
    if (allowed != null) {
        val enabled = allowed.getAsJsonObject(country)?.getAsJsonObject(documentType)?.get("enabled")?.asInt == 1
        if (!enabled) {
            return error(400, "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION: $documentType from $country is not accepted")
        }
    }

    if (texts["image_mimetype"] == "application/pdf") {
        if (!String(image, 0, minOf(5, image.size), Charsets.ISO_8859_1).startsWith("%PDF-")) {
            return error(400, "image is not a valid PDF")
        }
        val encryption = PdfEncryption.of(image)
        if (encryption != null) {
            val password = texts["image_password"] ?: return error(400, "pdf_password_required: the PDF is encrypted")
            if (!encryption.acceptsUserPassword(password)) return error(400, "The PDF password is incorrect")
        }
    } else {
        val picture = try {
            ImageIO.read(ByteArrayInputStream(image))
        } catch (e: Exception) {
            null
        } ?: return error(400, "image is not a valid image")
        if (isBlank(picture)) {
            val refusal = JsonObject()
            refusal.addProperty("valid", false)
            refusal.addProperty("next_step", step)
            refusal.addProperty("detail", "No document could be read in the image")
            return json(200, refusal)
        }
    }

    val answer = advance()
    if (step == "OCR" && documentType == PASSPORT_CODE && currentStep == "OCR_BACK") return advance()
    return answer
}

/** True when a sample grid of the picture has (nearly) one colour: nothing to read on it. */
private fun isBlank(picture: java.awt.image.BufferedImage): Boolean {
    val lumas = ArrayList<Double>()
    val stepX = maxOf(1, picture.width / 32)
    val stepY = maxOf(1, picture.height / 32)
    for (y in 0 until picture.height step stepY) {
        for (x in 0 until picture.width step stepX) {
            val rgb = picture.getRGB(x, y)
            lumas.add(0.299 * (rgb shr 16 and 0xFF) + 0.587 * (rgb shr 8 and 0xFF) + 0.114 * (rgb and 0xFF))
        }
    }
    val mean = lumas.average()
    return Math.sqrt(lumas.sumOf { (it - mean) * (it - mean) } / lumas.size) < 4.0
}

/** The standard security handler's entries of an encrypted PDF (RC4, revisions 2 to 4). */
private class PdfEncryption(
    private val revision: Int,
    private val keyLengthBytes: Int,
    private val permissions: Int,
    private val owner: ByteArray,
    private val user: ByteArray,
    private val fileId: ByteArray,
) {
    /** Algorithms 2, 4 and 5 of the PDF specification: the user password gives back the U entry. */
    fun acceptsUserPassword(password: String): Boolean {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(pad(password.toByteArray(Charsets.ISO_8859_1)))
        md5.update(owner)
        md5.update(byteArrayOf(permissions.toByte(), (permissions shr 8).toByte(), (permissions shr 16).toByte(), (permissions shr 24).toByte()))
        md5.update(fileId)
        var key = md5.digest()
        val length = if (revision == 2) 5 else keyLengthBytes
        if (revision >= 3) {
            repeat(50) { key = MessageDigest.getInstance("MD5").digest(key.copyOf(length)) }
        }
        key = key.copyOf(length)
        return if (revision == 2) {
            rc4(key, PADDING).contentEquals(user.copyOf(32))
        } else {
            val hash = MessageDigest.getInstance("MD5").apply { update(PADDING); update(fileId) }.digest()
            var value = rc4(key, hash)
            for (i in 1..19) {
                value = rc4(ByteArray(key.size) { (key[it].toInt() xor i).toByte() }, value)
            }
            value.contentEquals(user.copyOf(16))
        }
    }

    companion object {
        private val PADDING = byteArrayOf(
            0x28, 0xBF.toByte(), 0x4E, 0x5E, 0x4E, 0x75, 0x8A.toByte(), 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF.toByte(), 0xFA.toByte(), 0x01, 0x08,
            0x2E, 0x2E, 0x00, 0xB6.toByte(), 0xD0.toByte(), 0x68, 0x3E, 0x80.toByte(), 0x2F, 0x0C, 0xA9.toByte(), 0xFE.toByte(), 0x64, 0x53, 0x69, 0x7A,
        )

        private fun pad(password: ByteArray): ByteArray = (password.take(32) + PADDING.take(32 - minOf(32, password.size))).toByteArray()

        private fun rc4(key: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("ARCFOUR").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ARCFOUR")) }.doFinal(data)

        private fun hex(value: String): ByteArray = value.filter { !it.isWhitespace() }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** Reads the encryption dictionary the trailer names, or null when the PDF is not encrypted. */
        fun of(pdf: ByteArray): PdfEncryption? {
            val text = String(pdf, Charsets.ISO_8859_1)
            val reference = Regex("/Encrypt\\s+(\\d+)\\s+(\\d+)\\s+R").find(text) ?: return null
            val objectStart = Regex("(?:^|\\s)${reference.groupValues[1]}\\s+${reference.groupValues[2]}\\s+obj").find(text)
                ?: return PdfEncryption(0, 0, 0, ByteArray(0), ByteArray(0), ByteArray(0))
            val dictionary = text.substring(objectStart.range.last, text.indexOf("endobj", objectStart.range.last).takeIf { it > 0 } ?: text.length)
            fun number(key: String) = Regex("/$key\\s+(-?\\d+)").find(dictionary)?.groupValues?.get(1)?.toLong()
            fun bytes(key: String) = Regex("/$key\\s*<([0-9A-Fa-f\\s]*)>").find(dictionary)?.groupValues?.get(1)?.let(::hex)
            val fileId = Regex("/ID\\s*\\[\\s*<([0-9A-Fa-f\\s]*)>").find(text)?.groupValues?.get(1)?.let(::hex) ?: ByteArray(0)
            return PdfEncryption(
                revision = number("R")?.toInt() ?: 0,
                keyLengthBytes = ((number("Length") ?: 40L) / 8).toInt(),
                permissions = number("P")?.toInt() ?: 0,
                owner = bytes("O") ?: ByteArray(32),
                user = bytes("U") ?: ByteArray(32),
                fileId = fileId,
            )
        }
    }
}
