/*
 * Reply to a company search that bundles the matched companies with their paging details, a status
 * string and a resolved flag.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybSearchResponse(
    @SerializedName("companies") val companies: List<KybCompanySearchResult>,
    @SerializedName("pagination") val pagination: KybSearchPagination,
    @SerializedName("search_status") val searchStatus: String,
    @SerializedName("search_resolved") val searchResolved: Boolean
)
