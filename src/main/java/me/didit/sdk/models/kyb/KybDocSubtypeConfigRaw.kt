package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Configuration of a specific KYB document subtype.
 */
public data class KybDocSubtypeConfigRaw(
    /** Whether the subtype is enabled. */
    @SerializedName("enabled")
    public val enabled: Boolean,
    /** Maximum allowed document age in days. Null when no max-age policy applies. */
    @SerializedName("max_age_days")
    public val maxAgeDays: Int? = null,
)
