/*
 * Submission body: the parties list plus an optional locale, null unless given.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybKeyPeopleSubmitPayload(
    @SerializedName("parties") val parties: List<KybKeyPersonInput>,
    @SerializedName("locale") val locale: String? = null
)
