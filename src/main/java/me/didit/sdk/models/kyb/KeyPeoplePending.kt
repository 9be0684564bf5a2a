package me.didit.sdk.models.kyb

/**
 * KYB key-people pending entry. Flattens the raw entry's `full_name` alias into [name].
 *
 * @property uuid Entry UUID.
 * @property entityType Entity type of the entry.
 * @property name Person name.
 * @property role Role, or `null`.
 * @property position Position, or `null`.
 * @property nationality Nationality, or `null`.
 * @property ownershipPercent Ownership percentage, or `null`.
 * @property status Entry status.
 * @property subFlow Sub-flow of the entry.
 * @property verificationLink Verification link, or `null`.
 * @property emailSent Whether an e-mail was sent.
 */
public data class KeyPeoplePending(
    val uuid: String,
    val entityType: String,
    val name: String,
    val role: String?,
    val position: String?,
    val nationality: String?,
    val ownershipPercent: Double?,
    val status: String,
    val subFlow: String,
    val verificationLink: String?,
    val emailSent: Boolean,
) {
    /**
     * from() casts raw.name to String? because Gson can build the raw entry without running its
     * constructor, leaving a missing `name` null despite the "" default. orEmpty() then makes null
     * count as blank. A whitespace-only name also falls back, e.g. name " " with full_name "Ana"
     * gives "Ana". A non-blank name wins and is kept untrimmed.
     */
    public companion object {
        /**
         * Converts a decoded [KeyPeoplePendingRaw] to a public [KeyPeoplePending], preferring the
         * `name` field but falling back to `full_name` when `name` is blank.
         *
         * @param raw Raw entry to transform.
         * @return The public [KeyPeoplePending].
         */
        public fun from(raw: KeyPeoplePendingRaw): KeyPeoplePending = KeyPeoplePending(
            uuid = raw.uuid,
            entityType = raw.entityType,
            name = (raw.name as String?).orEmpty().ifBlank { raw.fullName },
            role = raw.role,
            position = raw.position,
            nationality = raw.nationality,
            ownershipPercent = raw.ownershipPercent,
            status = raw.status,
            subFlow = raw.subFlow,
            verificationLink = raw.verificationLink,
            emailSent = raw.emailSent,
        )
    }
}
