/*
 * Parses liveness-method strings into enum entries, while Gson matches JSON by the exact annotated
 * names.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Liveness verification method.
 */
enum class LivenessMethod(val value: String) {
    @SerializedName("ACTIVE_3D")
    ACTIVE_3D("ACTIVE_3D"),

    @SerializedName("FLASHING")
    FLASHING("FLASHING"),

    @SerializedName("PASSIVE")
    PASSIVE("PASSIVE");

    companion object {
        /**
         * Matching ignores case, so "passive" gives PASSIVE, and unknown input gives null rather
         * than a default.
         */
        fun from(value: String): LivenessMethod? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
