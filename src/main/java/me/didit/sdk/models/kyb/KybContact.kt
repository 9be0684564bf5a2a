package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Point of contact attached to a KYB company.
 */
public data class KybContact(
    /** Contact channel. */
    @SerializedName("type")
    public val type: String,
    /** The contact value (email, phone, URL, ...). */
    @SerializedName("value")
    public val value: String,
    /** Whether the value was enriched. */
    @SerializedName("enriched")
    public val enriched: Boolean? = null,
    /** Whether this contact is flagged as the primary link. */
    @SerializedName("is_primary_link")
    public val isPrimaryLink: Boolean? = null,
)
