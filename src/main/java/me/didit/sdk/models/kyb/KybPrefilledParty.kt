package me.didit.sdk.models.kyb

/**
 * A pre-filled KYB party, built from its [KybPrefilledPartyRaw] form.
 */
data class KybPrefilledParty(
    val source: String,

    val entityType: String,

    val fullName: String,

    val firstName: String?,

    val lastName: String?,

    val email: String?,

    val companyName: String?,

    val registrationNumber: String?,

    /** Empty when the raw party carried no roles. */
    val roles: List<String>,

    val role: String?,

    val position: String?,

    val ownershipMinShares: String?,

    val ownershipMaxShares: String?,

    val nationality: String?,
) {
    companion object {
        fun from(raw: KybPrefilledPartyRaw): KybPrefilledParty = KybPrefilledParty(
            source = raw.source,
            entityType = raw.entityType,
            fullName = raw.fullName,
            firstName = raw.firstName,
            lastName = raw.lastName,
            email = raw.email,
            companyName = raw.companyName,
            registrationNumber = raw.registrationNumber,
            roles = raw.roles.orEmpty(),
            role = raw.role,
            position = raw.position,
            ownershipMinShares = raw.ownershipMinShares,
            ownershipMaxShares = raw.ownershipMaxShares,
            nationality = raw.nationality,
        )
    }
}
