package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Document collection state for a KYB company, bucketed by document status.
 */
public data class KybDocumentGroupStatus(
    /** Total number of documents. */
    @SerializedName("total")
    public val total: Int,
    /** Documents with approved status. */
    @SerializedName("approved")
    public val approved: Int,
    /** Documents awaiting a decision. */
    @SerializedName("pending")
    public val pending: Int,
    /** Documents in any other status. */
    @SerializedName("other")
    public val other: Int,
)
