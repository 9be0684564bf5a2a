package me.didit.sdk.models.kyb

/**
 * Whether a key person of the given [role] requires an email address.
 * Returns `false` when [skipVerification] is explicitly `true`, overriding
 * any role setting; otherwise the matching role setting decides
 * (email required only when it is enabled and requires KYC).
 *
 * Defaults to `true` (email required) when [allRoles] is null or empty,
 * or when the role is not found.
 */
internal fun partyRequiresEmail(
    role: String?,
    skipVerification: Boolean?,
    allRoles: List<KybRoleSettingRaw>?,
): Boolean {
    // An explicit skip wins before any role setting is consulted.
    if (skipVerification == true) return false
    // The first setting whose role equals [role] decides. A null list or no match requires email.
    val roleSetting = allRoles?.firstOrNull { it.role == role } ?: return true
    return roleSetting.enabled && roleSetting.requireKyc
}
