/*
 * Plays the part of an ICAO electronic document behind Android's IsoDep for Robolectric tests,
 * replacing connect and transceive. Card behaviour lives in one static function, answer, which is
 * shared by every IsoDep instance and persists across tests until a test reassigns it. refusingKey
 * answers only enough of BAC to reject the key. passport builds real LDS files, checks the
 * reader's BAC cryptogram and then serves protected SELECT FILE and READ BINARY commands. The
 * state that passport's closure keeps is the session keys, the send sequence counter and the
 * selected file, so the reader must select the applet, take a challenge and authenticate before
 * reading.
 */
package me.didit.sdk.features.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.protocol.BACProtocol
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO

/**
 * The chip of a document held to the phone, as the reader sees it through IsoDep: [answer] gives the card's
 * response APDU to each command APDU; with no chip ([answer] null) the tag is gone before it connects.
 * Installed with @Config(shadows = [SimulatedChip::class]).
 */
@Implements(IsoDep::class)
class SimulatedChip : ShadowIsoDep() {

    /**
     * Refusing at connect time with no answer set is what produces the step's lost-connection
     * error.
     */
    @Implementation
    override fun connect() {
        if (answer == null) throw TagLostException("Tag was lost.")
        super.connect()
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        answer?.invoke(data) ?: throw TagLostException("Tag was lost.")

    companion object {
        // Written on the test thread and read on whichever thread the reader transceives on, hence
        // @Volatile.
        @Volatile
        var answer: ((ByteArray) -> ByteArray)? = null

        /** A chip that opens no PACE and refuses the BAC key: it answers MUTUAL AUTHENTICATE with 63 00. */
        val refusingKey: (ByteArray) -> ByteArray = { apdu ->
            when (apdu[1].toInt() and 0xFF) {
                // A SELECT with P1 04 selects by application name; every other select,
                // EF.CardAccess included, answers file not found, so the reader finds no PACE and
                // falls back to BAC.
                0xA4 -> if (apdu[2].toInt() == 0x04) sw(0x9000) else sw(0x6A82) // applet yes, EF.CardAccess no
                // A fixed challenge of bytes 00 to 07.
                0x84 -> ByteArray(8) { it.toByte() } + sw(0x9000) // GET CHALLENGE
                0x82 -> sw(0x6300) // MUTUAL AUTHENTICATE: the key is wrong
                else -> sw(0x6D00)
            }
        }

        /**
         * An ePassport with BAC (no EF.CardAccess, so no PACE) holding [mrz]'s DG1, a DG2 with a small face image,
         * DG11 and an SOD signed over them; it has no DG7. It opens secure messaging (ICAO 9303 part 11: 3DES-CBC,
         * retail MAC) only for the BAC key made from [mrz], and then serves SELECT FILE / READ BINARY through it.
         */
        fun passport(mrz: MRZInfo): (ByteArray) -> ByteArray {
            // The files, the RSA key and the signed SOD are all built once, when passport is
            // called, before any tag is dispatched.
            val files = passportFiles(mrz)
            // Only a reader whose key seed comes from this document number, birth date and expiry
            // date gets past MUTUAL AUTHENTICATE.
            val seed = BACProtocol.computeKeySeedForBAC(BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry))
            val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
            val kMac = Util.deriveKey(seed, Util.MAC_MODE)
            // One challenge per chip: every GET CHALLENGE returns this same RND.ICC.
            val rndIcc = ByteArray(8).also { SecureRandom().nextBytes(it) }
            // Stays null until a successful MUTUAL AUTHENTICATE. The counter sits in a LongArray
            // so it can be incremented in place inside the immutable Triple.
            var session: Triple<SecretKey, SecretKey, LongArray>? = null // KSenc, KSmac, SSC
            // Persists across APDUs, so READ BINARY reads whichever file the last protected SELECT
            // found.
            var selected: ByteArray? = null
            return { apdu ->
                val ins = apdu[1].toInt() and 0xFF
                val keys = session
                // Commands are handled in plain form when no session exists yet or when the class
                // byte lacks the secure-messaging bits 0x0C.
                if (keys == null || apdu[0].toInt() and 0x0C == 0) when (ins) {
                    0xA4 -> if (apdu[2].toInt() == 0x04) sw(0x9000) else sw(0x6A82) // applet yes, EF.CardAccess no
                    0x84 -> rndIcc + sw(0x9000) // GET CHALLENGE
                    0x82 -> { // MUTUAL AUTHENTICATE: E.IFD || M.IFD
                        // After the 5-byte header come 32 bytes of E.IFD and then its 8-byte MAC.
                        val eIfd = apdu.copyOfRange(5, 37)
                        // A wrong key gives a different Kmac, so the MAC check fails first and the
                        // reader gets 63 00.
                        if (!mac(kMac, Util.pad(eIfd, 8)).contentEquals(apdu.copyOfRange(37, 45))) {
                            sw(0x6300)
                        } else {
                            // The 32 decrypted bytes split as 0 to 8 RND.IFD, 8 to 16 the echoed
                            // RND.ICC, and 16 to 32 K.IFD.
                            val s = des(kEnc, Cipher.DECRYPT_MODE, eIfd) // RND.IFD || RND.ICC || K.IFD
                            if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) {
                                sw(0x6300)
                            } else {
                                val kIcc = ByteArray(16).also { SecureRandom().nextBytes(it) }
                                // The chip answers with RND.ICC, then RND.IFD, then its own fresh
                                // K.ICC, encrypted under Kenc.
                                val eIcc = des(kEnc, Cipher.ENCRYPT_MODE, rndIcc + s.copyOfRange(0, 8) + kIcc)
                                // The session key seed is K.IFD xor K.ICC, byte by byte.
                                val kSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
                                // The send sequence counter joins the low 4 bytes of RND.ICC with
                                // the low 4 of RND.IFD, packed big-endian: 01 02 03 04 then 05 06
                                // 07 08 give 0x0102030405060708.
                                val ssc = (rndIcc.copyOfRange(4, 8) + s.copyOfRange(4, 8)).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xFF) }
                                session = Triple(Util.deriveKey(kSeed, Util.ENC_MODE), Util.deriveKey(kSeed, Util.MAC_MODE), longArrayOf(ssc))
                                eIcc + mac(kMac, Util.pad(eIcc, 8)) + sw(0x9000)
                            }
                        }
                    }
                    else -> sw(0x6D00)
                } else {
                    val (ksEnc, ksMac, ssc) = keys
                    // Parses the body, whose length is the single Lc byte, into data objects by
                    // tag.
                    val objects = tlvs(apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)))
                    // The counter advances once for the command here and once for the response
                    // below, keeping in step with the reader so that the response MAC verifies.
                    ssc[0]++
                    val data = objects[0x87]?.let { Util.unpad(des(ksEnc, Cipher.DECRYPT_MODE, it.copyOfRange(1, it.size))) }
                    // This local variable shadows the companion's answer; it holds the plain READ
                    // BINARY data, if any.
                    var answer: ByteArray? = null
                    val status = when (ins) {
                        // SELECT data is the 2-byte file identifier, looked up as a List because
                        // arrays compare by identity. An unknown identifier gives 6A82.
                        0xA4 -> files[data!!.toList()]?.let { selected = it; 0x9000 } ?: 0x6A82
                        // READ BINARY before any successful SELECT gives 6986.
                        0xB0 -> selected?.let { file ->
                            val offset = ((apdu[2].toInt() and 0x7F) shl 8) or (apdu[3].toInt() and 0xFF)
                            // Le comes from DO97, and 0 stands for 256.
                            val le = (objects[0x97]!![0].toInt() and 0xFF).let { if (it == 0) 256 else it }
                            // The range is clamped to the file: in a 1000-byte file, offset 990
                            // with Le 256 returns the last 10 bytes, and an offset past the end
                            // returns an empty array.
                            answer = file.copyOfRange(minOf(offset, file.size), minOf(offset + le, file.size))
                            0x9000
                        } ?: 0x6986
                        else -> 0x6D00
                    }
                    ssc[0]++
                    val do87 = answer?.let { byteArrayOf(0x87.toByte()) + length(it.size + 1 + (8 - it.size % 8)) + byteArrayOf(1) + des(ksEnc, Cipher.ENCRYPT_MODE, Util.pad(it, 8)) } ?: ByteArray(0)
                    val do99 = byteArrayOf(0x99.toByte(), 2) + sw(status)
                    val sscBytes = ByteArray(8) { (ssc[0] shr (56 - 8 * it)).toByte() }
                    // The response MAC covers the padded counter, DO87 and DO99 under KSmac; the
                    // plain status word follows the MAC.
                    do87 + do99 + byteArrayOf(0x8E.toByte(), 8) + mac(ksMac, Util.pad(sscBytes + do87 + do99, 8)) + sw(status)
                }
            }
        }

        /** EF.DG1, DG2, DG11 and EF.SOD by file identifier, built with jmrtd's LDS classes. */
        private fun passportFiles(mrz: MRZInfo): Map<List<Byte>, ByteArray> {
            // A 4 by 4 black JPEG, enough for DG2 to carry a real image.
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
            val face = FaceImageInfo(
                Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, IntArray(3), IntArray(3), 1, 1, 0, 0, 0,
                emptyArray(), 4, 4, ByteArrayInputStream(jpeg), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
            )
            val dg1 = DG1File(mrz).encoded
            val dg2 = DG2File(listOf(FaceInfo(listOf(face)))).encoded
            // Only a name, a full birth date and one list entry are set; every other DG11 field is
            // null.
            val dg11 = DG11File(
                "ERIKSSON<<ANNA<MARIA", null, null, "19690806", listOf("ZENITH"), null, null, null, null, null, null, null, null
            ).encoded
            val sha = { bytes: ByteArray -> MessageDigest.getInstance("SHA-256").digest(bytes) }
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
            // The SOD hashes the exact encoded bytes that are served, keyed by data group number,
            // and is signed with a fresh 1024-bit RSA key whose self-signed certificate it embeds.
            val sod = SODFile("SHA-256", "SHA256withRSA", mapOf(1 to sha(dg1), 2 to sha(dg2), 11 to sha(dg11)), keys.private, certificate(keys.public.encoded, keys.private))
            // File identifiers become 2-byte lists to match SELECT data: 0x010B becomes [01, 0B].
            return mapOf(0x0101 to dg1, 0x0102 to dg2, 0x010B to dg11, 0x011D to sod.encoded)
                .mapKeys { (fid, _) -> listOf((fid shr 8).toByte(), fid.toByte()) }
        }

        /** A self-signed document signer certificate. */
        private fun certificate(publicKey: ByteArray, privateKey: java.security.PrivateKey): X509Certificate {
            // The same identifier fills both the signature field inside the TBS and the outer
            // algorithm field, which must agree.
            val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(1))
                setIssuer(X500Name("CN=Utopia DS"))
                setSubject(X500Name("CN=Utopia DS"))
                // Fixed start and end dates, so the certificate's validity never depends on the
                // test clock.
                setStartDate(Time(Date(0)))
                setEndDate(Time(Date(4_102_444_800_000)))
                setSignature(algorithm)
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(privateKey); update(tbs.encoded); sign() }
            // An X.509 certificate is the sequence of the TBS part, the signature algorithm and
            // the signature as a bit string.
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        }

        // There is no padding and the IV is zero, so callers must pass multiples of 8 bytes; E.IFD
        // and Util.pad output both are.
        private fun des(key: SecretKey, mode: Int, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").run { init(mode, key, IvParameterSpec(ByteArray(8))); doFinal(data) }

        // An ISO 9797-1 algorithm 3 retail MAC from the BouncyCastle provider, 8 bytes long.
        private fun mac(key: SecretKey, data: ByteArray): ByteArray =
            Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).run { init(key); doFinal(data) }

        /** The BER-TLV data objects of a secure-messaging command body, by tag. */
        private fun tlvs(body: ByteArray): Map<Int, ByteArray> {
            val objects = mutableMapOf<Int, ByteArray>()
            var i = 0
            while (i < body.size) {
                val tag = body[i++].toInt() and 0xFF
                var len = body[i++].toInt() and 0xFF
                // A length byte above 0x80 gives the count of length bytes that follow: 81 A0
                // means 160.
                if (len > 0x80) len = (1..(len - 0x80)).fold(0) { a, _ -> (a shl 8) or (body[i++].toInt() and 0xFF) }
                // If a tag repeats, the later object replaces the earlier one.
                objects[tag] = body.copyOfRange(i, i + len)
                i += len
            }
            return objects
        }

        // Short form below 128, otherwise 81 and one byte: 17 gives 11, and 200 gives 81 C8.
        private fun length(n: Int) = if (n < 0x80) byteArrayOf(n.toByte()) else byteArrayOf(0x81.toByte(), n.toByte())

        // Big-endian status word: 0x6A82 gives 6A 82.
        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        /** The tag the reader discovers: an ISO-DEP (ISO 14443-4) card. */
        fun tag(): Tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0, 0L, null)
    }
}
