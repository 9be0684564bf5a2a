/*
 * Maps each key person role to its wire string. Gson reads and writes the constants through their
 * annotations, and from looks up a raw string by hand.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Role of a key person within the company. */
enum class KybKeyPersonRole(val value: String) {
    /**
     * Each annotation name equals the constant's value, so Gson and from use the same string.
     */
    @SerializedName("director") DIRECTOR("director"),
    @SerializedName("non_executive_director") NON_EXECUTIVE_DIRECTOR("non_executive_director"),
    @SerializedName("secretary") SECRETARY("secretary"),
    @SerializedName("chairman") CHAIRMAN("chairman"),
    @SerializedName("ubo") UBO("ubo"),
    @SerializedName("shareholder") SHAREHOLDER("shareholder"),
    @SerializedName("representative") REPRESENTATIVE("representative"),
    @SerializedName("founder") FOUNDER("founder"),
    @SerializedName("legal_advisor") LEGAL_ADVISOR("legal_advisor"),
    @SerializedName("authorized_signatory") AUTHORIZED_SIGNATORY("authorized_signatory"),
    @SerializedName("trustee") TRUSTEE("trustee"),
    @SerializedName("beneficiary") BENEFICIARY("beneficiary"),
    @SerializedName("settlor") SETTLOR("settlor"),
    @SerializedName("protector") PROTECTOR("protector"),
    @SerializedName("other") OTHER("other");

    companion object {
        /**
         * Matches ignoring case, so "UBO" and "ubo" both give UBO. An unknown or empty string
         * gives null, not OTHER.
         */
        fun from(value: String): KybKeyPersonRole? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
