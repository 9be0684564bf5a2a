package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * KYB document address.
 *
 * @property type Address type.
 * @property address Address string.
 * @property description Address description, or `null`.
 */
public data class KybAddress(
    @SerializedName("type")
    val type: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("description")
    val description: String? = null,
) {
    /**
     * Prints all three fields in declaration order, matching the data-class layout, with a null
     * description shown as null.
     */
    override fun toString(): String {
        return "KybAddress(type=$type, address=$address, description=$description)"
    }
}
