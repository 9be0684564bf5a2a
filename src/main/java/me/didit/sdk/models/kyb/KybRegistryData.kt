/*
 * Gson-mapped holder for one company's registry record that maps snake_case JSON keys to camelCase
 * properties; every property is nullable and defaults to null, so any missing key leaves its field
 * null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * industries is typed Any?, so it takes whatever JSON shape arrives; meta and financial details
 * stay untyped maps, and previous names are plain string maps.
 */
data class KybRegistryData(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("incorporation_date") val incorporationDate: String? = null,
    @SerializedName("tax_number") val taxNumber: String? = null,
    @SerializedName("industries") val industries: Any? = null,
    @SerializedName("fetch_status") val fetchStatus: String? = null,
    @SerializedName("contacts_detail") val contactsDetail: List<KybContact>? = null,
    @SerializedName("previous_names_detail") val previousNamesDetail: List<Map<String, String>>? = null,
    @SerializedName("addresses_detail") val addressesDetail: List<KybAddress>? = null,
    @SerializedName("meta_detail") val metaDetail: Map<String, Any?>? = null,
    @SerializedName("financial_detail") val financialDetail: Map<String, Any?>? = null
)
