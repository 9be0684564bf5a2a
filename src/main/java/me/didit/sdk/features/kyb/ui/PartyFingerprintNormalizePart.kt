/*
 * Normalizes one text part by trimming whitespace and lowercasing, so " ACME " and "acme" compare
 * equal.
 */
package me.didit.sdk.features.kyb.ui

internal object PartyFingerprintNormalizePart : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.trim().lowercase()
}
