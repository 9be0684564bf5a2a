package me.didit.sdk.features.poa

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The files a user picks in the system's photo or document picker: content:// URIs that the content
 * resolver opens and types, as the picker's providers do.
 */
class PickedFiles : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = types[uri.lastPathSegment]

    /**
     * Only the type and the stream are served: `query` answers null, and `insert`, `delete` and
     * `update` report no rows.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "me.didit.sdk.test.picked"
        /**
         * Kept in the companion object, so it lives as long as the class. Adding a name again
         * replaces its type.
         */
        private val types = mutableMapOf<String, String>()

        fun register() {
            // Binds this provider to AUTHORITY, so the resolver's type lookups for the URIs built
            // by `add` reach `getType`.
            Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
        }

        /** A picked file of [mimeType] holding [bytes]. */
        fun add(name: String, bytes: ByteArray, mimeType: String): Uri {
            // Recorded before the URI is handed out, so the type is ready as soon as the screen
            // asks for it.
            types[name] = mimeType
            val uri = Uri.parse("content://$AUTHORITY/$name")
            // Each open gets a new stream over the same array, so every read starts at the first
            // byte.
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }

        /** Answers the picker the screen launched on [activity] with [uri]. */
        fun pick(activity: Activity, uri: Uri) {
            // Takes the next activity started for a result, and fails with "no picker was
            // launched" if none was started.
            val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker was launched" }
            // The URI comes back as the result's data with RESULT_OK, as a picker returns a
            // choice.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        /** A photo of a document, [width] x [height], as [format] ("jpg", "png"). */
        fun photo(width: Int = 900, height: Int = 1200, format: String = "jpg"): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.WHITE
                fillRect(0, 0, width, height)
                color = Color.DARK_GRAY
                // For the default 900 x 1200 image, the bar starts at (90, 120) and is 450 x 60.
                fillRect(width / 10, height / 10, width / 2, height / 20)
                dispose()
            }
            // The format is passed to ImageIO as the writer's name, so it takes "jpg" or "png".
            return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
        }
    }
}

/** A one-page PDF showing [text]; encrypted when [password] is given. */
fun pdfDocument(text: String, password: String? = null): ByteArray = PDDocument().use { doc ->
    val page = PDPage()
    doc.addPage(page)
    PDPageContentStream(doc, page).use { content ->
        content.beginText()
        // Helvetica at 12 points, with text starting 50 points right and 700 points up from the
        // page's lower-left corner.
        content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
        content.newLineAtOffset(50f, 700f)
        content.showText(text)
        content.endText()
    }
    if (password != null) {
        // The user password is [password] and the owner password is "owner-" plus it. With 256-bit
        // keys, the file opens only with the user password; the default AccessPermission grants
        // all permissions.
        doc.protect(StandardProtectionPolicy("owner-$password", password, AccessPermission()).apply { encryptionKeyLength = 256 })
    }
    // Saved after `protect`, so the bytes returned are the encrypted file.
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
