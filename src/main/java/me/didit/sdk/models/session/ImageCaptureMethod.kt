/*
 * Parses capture-method strings into enum entries, case-insensitively via from.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Image capture method.
 */
enum class ImageCaptureMethod(val value: String) {
    @SerializedName("CAMERA_SCAN")
    CAMERA_SCAN("CAMERA_SCAN"),

    @SerializedName("UPLOAD")
    UPLOAD("UPLOAD");

    companion object {
        fun from(value: String): ImageCaptureMethod? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }

        /**
         * A null list yields just CAMERA_SCAN, while unknown strings are dropped, so ["scan"]
         * gives an empty list.
         */
        fun fromList(list: List<String>?): List<ImageCaptureMethod> =
            list?.mapNotNull { from(it) } ?: listOf(CAMERA_SCAN)
    }
}
