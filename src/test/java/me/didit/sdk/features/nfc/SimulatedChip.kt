package me.didit.sdk.features.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * The chip of a document held to the phone, as the reader sees it through IsoDep: [answer] gives the card's
 * response APDU to each command APDU; with no chip ([answer] null) the tag is gone before it connects.
 * Installed with @Config(shadows = [SimulatedChip::class]).
 */
@Implements(IsoDep::class)
class SimulatedChip : ShadowIsoDep() {

    @Implementation
    override fun connect() {
        if (answer == null) throw TagLostException("Tag was lost.")
        super.connect()
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        answer?.invoke(data) ?: throw TagLostException("Tag was lost.")

    companion object {
        @Volatile
        var answer: ((ByteArray) -> ByteArray)? = null

        /** A chip that opens no PACE and refuses the BAC key: it answers MUTUAL AUTHENTICATE with 63 00. */
        val refusingKey: (ByteArray) -> ByteArray = { apdu ->
            when (apdu[1].toInt() and 0xFF) {
                0xA4 -> if (apdu[2].toInt() == 0x04) sw(0x9000) else sw(0x6A82) // applet yes, EF.CardAccess no
                0x84 -> ByteArray(8) { it.toByte() } + sw(0x9000) // GET CHALLENGE
                0x82 -> sw(0x6300) // MUTUAL AUTHENTICATE: the key is wrong
                else -> sw(0x6D00)
            }
        }

        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        /** The tag the reader discovers: an ISO-DEP (ISO 14443-4) card. */
        fun tag(): Tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0, 0L, null)
    }
}
