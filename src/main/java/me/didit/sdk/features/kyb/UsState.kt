package me.didit.sdk.features.kyb

/** A US state (or district), picked as the jurisdiction of a US company. */
data class UsState(val code: String, val name: String)

/** The states offered by the US state picker, by name. */
val US_STATES: List<UsState> = listOf(
    UsState("AL", "Alabama"),
    UsState("AK", "Alaska"),
    UsState("AZ", "Arizona"),
    UsState("AR", "Arkansas"),
    UsState("CA", "California"),
    UsState("CO", "Colorado"),
    UsState("CT", "Connecticut"),
    UsState("DE", "Delaware"),
    UsState("DC", "District of Columbia"),
    UsState("FL", "Florida"),
    UsState("GA", "Georgia"),
    UsState("HI", "Hawaii"),
    UsState("ID", "Idaho"),
    UsState("IL", "Illinois"),
    UsState("IN", "Indiana"),
    UsState("IA", "Iowa"),
    UsState("KS", "Kansas"),
    UsState("KY", "Kentucky"),
    UsState("LA", "Louisiana"),
    UsState("ME", "Maine"),
    UsState("MD", "Maryland"),
    UsState("MA", "Massachusetts"),
    UsState("MI", "Michigan"),
    UsState("MN", "Minnesota"),
    UsState("MS", "Mississippi"),
    UsState("MO", "Missouri"),
    UsState("MT", "Montana"),
    UsState("NE", "Nebraska"),
    UsState("NV", "Nevada"),
    UsState("NH", "New Hampshire"),
    UsState("NJ", "New Jersey"),
    UsState("NM", "New Mexico"),
    UsState("NY", "New York"),
    UsState("NC", "North Carolina"),
    UsState("ND", "North Dakota"),
    UsState("OH", "Ohio"),
    UsState("OK", "Oklahoma"),
    UsState("OR", "Oregon"),
    UsState("PA", "Pennsylvania"),
    UsState("RI", "Rhode Island"),
    UsState("SC", "South Carolina"),
    UsState("SD", "South Dakota"),
    UsState("TN", "Tennessee"),
    UsState("TX", "Texas"),
    UsState("UT", "Utah"),
    UsState("VT", "Vermont"),
    UsState("VA", "Virginia"),
    UsState("WA", "Washington"),
    UsState("WV", "West Virginia"),
    UsState("WI", "Wisconsin"),
    UsState("WY", "Wyoming"),
)

/** Whether the country (alpha-2 or alpha-3) is the United States, whose registries are per state. */
fun isUSCountry(alpha2: String?): Boolean =
    alpha2 != null && (alpha2.equals("US", ignoreCase = true) || alpha2.equals("USA", ignoreCase = true))

/**
 * The country code sent to the company search: the alpha-2 code, or for the US the state's
 * subdivision code (ISO 3166-2, e.g. "US-DE") once a state is chosen.
 */
fun buildSearchCountryCode(alpha2: String, usState: String?): String {
    // Uppercased first, so "us" and "usa" both count as the US. ("usa", " de ") gives "US-DE", and
    // ("usa", null) gives "USA".
    val country = alpha2.uppercase()
    // Non-US countries ignore usState, so ("fr", "DE") gives "FR". For the US, a null or blank
    // state keeps the plain country code.
    if (!isUSCountry(country) || usState.isNullOrBlank()) return country
    // The state is trimmed and uppercased as given, so " ca" gives "US-CA".
    return "US-" + usState.trim().uppercase()
}
