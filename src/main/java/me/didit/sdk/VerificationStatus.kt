/*
 * Maps raw status strings to three verification states with boolean checks; unknown strings fall
 * back to PENDING.
 */
package me.didit.sdk

enum class VerificationStatus(val rawValue: kotlin.String) {
    APPROVED("Approved"),
    PENDING("Pending"),
    DECLINED("Declined");

    val isApproved: Boolean get() = this == APPROVED
    val isDeclined: Boolean get() = this == DECLINED
    val isPending: Boolean get() = this == PENDING

    companion object {
        /**
         * Matching is exact and case-sensitive, so "approved" yields PENDING.
         */
        fun fromRawValue(value: kotlin.String): VerificationStatus = entries.find { it.rawValue == value } ?: PENDING
    }
}
