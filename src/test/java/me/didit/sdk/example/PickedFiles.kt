package me.didit.sdk.example

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * The device's file and photo pickers hand back content://picked-files/<absolute path>; this provider gives
 * such a file's type from its extension (ScreenDriver.pick supplies its bytes).
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The type comes from the extension, in any case: a.PDF gives application/pdf. Any other
     * extension, or none, gives JPEG.
     */
    override fun getType(uri: Uri): String = when (uri.path!!.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        else -> "image/jpeg"
    }
    /**
     * query returns no rows, so no name or size is available from here.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Must match the authority in the URIs built by ScreenDriver.pick.
         */
        const val AUTHORITY = "picked-files"
    }
}
