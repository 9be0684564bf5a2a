// Stand-in for the verification API's KYB endpoints (part of VerificationApiServer). The company registry is
// a list in the session file: the KYB_REGISTRY step entry's "registry" (beside "step" and "data"), each record
// in the API's company form (company_name, registration_number, country_code, region, status, company_type,
// incorporation_date, registered_address, tax_number, officers[], beneficial_owners[], ...). POST
// /v1/kyb/search/ looks the name (or registration number) up among the records of the searched country (a US
// search names the state: "US-DE"); the registries answer after "search_polls" status polls (default 1), so the
// search starts pending and GET /v1/kyb/search/status/ resolves it. POST /v1/kyb/select/ returns the chosen
// record; POST /v1/kyb/submit/ checks the company fields the API requires; POST /v1/kyb/documents/ takes the
// files for the step's kyb_required_document_groups, one group after the other in their order; POST
// /v1/kyb/key-people/ checks the parties against the step's rules (kyb_role_settings, kyb_ubo_ownership_threshold,
// kyb_key_people_ownership_required) and, when the step entry says "parties_must_verify", answers Awaiting User
// with the key_people_pending list of the parties whose role requires a verification.
package verificationapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** The last company search of a session: its matches and the status polls made so far. */
private class KybSearch(val matches: List<Pair<String, JsonObject>>, val pollsNeeded: Int, var polls: Int = 0) {
    val resolved: Boolean get() = polls >= pollsNeeded
}

/** What a session has done in its KYB steps so far. */
private class KybState {
    var search: KybSearch? = null
    val uploadedGroups = mutableListOf<String>()
}

private val kybStates = WeakHashMap<VerificationApiServer, KybState>()

private val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
private val DATE_PATTERN = Regex("^\\d{4}-\\d{2}-\\d{2}$")
private val NON_PERSON_ROLES = setOf("ubo", "shareholder")
private val KYB_DOCUMENT_TYPES = setOf("application/pdf", "image/png", "image/jpeg", "image/webp")

private fun VerificationApiServer.kyb(): KybState = synchronized(kybStates) { kybStates.getOrPut(this) { KybState() } }

internal fun VerificationApiServer.kybRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v1/kyb/search/" to { request: RecordedRequest -> kybSearch(request) },
    "GET /v1/kyb/search/status/" to { _: RecordedRequest -> kybSearchStatus() },
    "POST /v1/kyb/select/" to { request: RecordedRequest -> kybSelect(request) },
    "POST /v1/kyb/submit/" to { request: RecordedRequest -> kybSubmit(request) },
    "POST /v1/kyb/documents/" to { request: RecordedRequest -> kybDocuments(request) },
    "POST /v1/kyb/key-people/" to { request: RecordedRequest -> kybKeyPeople(request) },
)

private fun JsonObject.number(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

/** The session file's entry of the current step when it is [step]. */
private fun VerificationApiServer.kybStepEntry(step: String): JsonObject? {
    if (currentStep != step) return null
    return session.getAsJsonArray("steps")?.map { it.asJsonObject }?.firstOrNull { it.get("step")?.asString == step }
}

private fun JsonObject.stepData(): JsonObject = getAsJsonObject("data") ?: JsonObject().also { add("data", it) }

/** ISO alpha-2 form of an alpha-2 or alpha-3 country code. */
private fun alpha2(code: String?): String? {
    val upper = code?.trim()?.uppercase(Locale.ROOT) ?: return null
    if (upper.length == 3) return Locale.getISOCountries().firstOrNull { Locale("", it).isO3Country == upper }
    return upper.takeIf { it.length == 2 }
}

/** The registry's records with their kyb_response_id ("kyb-<n>" unless the record names one). */
private fun JsonObject.registry(): List<Pair<String, JsonObject>> =
    getAsJsonArray("registry")?.mapIndexed { index, element ->
        val record = element.asJsonObject
        (record.text("kyb_response_id") ?: "kyb-${index + 1}") to record
    } ?: emptyList()

private fun searchAnswer(search: KybSearch): JsonObject {
    val companies = JsonArray()
    if (search.resolved) {
        for ((id, record) in search.matches) {
            companies.add(JsonObject().apply {
                addProperty("kyb_response_id", id)
                addProperty("name", record.text("company_name") ?: "")
                record.text("registration_number")?.let { addProperty("registration_number", it) }
                record.text("status")?.let { addProperty("status", it) }
                record.text("company_type")?.let { addProperty("type", it) }
                record.text("risk_level")?.let { addProperty("risk_level", it) }
            })
        }
    }
    return JsonObject().apply {
        add("companies", companies)
        add("pagination", JsonObject().apply {
            addProperty("total", companies.size())
            addProperty("page", 1)
            addProperty("per_page", 20)
        })
        addProperty("search_status", if (search.resolved) "completed" else "pending")
        addProperty("search_resolved", search.resolved)
    }
}

private fun VerificationApiServer.kybSearch(request: RecordedRequest): MockResponse {
    val entry = kybStepEntry("KYB_REGISTRY") ?: return error(400, "The company registry is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val code = payload.text("country_code") ?: return error(400, "country_code is required")
    val name = payload.text("name")
    val number = payload.text("registration_number")
    if (name == null && number == null) return error(400, "name or registration_number is required")

    val country = alpha2(code.substringBefore('-')) ?: return error(400, "country_code is not a country")
    val state = code.substringAfter('-', "").takeIf { it.isNotEmpty() }
    if (country == "US" && state == null) return error(400, "A US search needs the state (US-XX)")
    val accepted = entry.stepData().getAsJsonArray("kyb_accepted_countries")?.mapNotNull { alpha2(it.asString) }
    if (!accepted.isNullOrEmpty() && country !in accepted) return error(400, "Companies of $country are not accepted")

    val words = name?.lowercase(Locale.ROOT)?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    val matches = entry.registry().filter { (_, record) ->
        val names = listOfNotNull(record.text("company_name"), record.text("alternative_names")).joinToString(" ").lowercase(Locale.ROOT)
        alpha2(record.text("country_code")) == country &&
            (state == null || record.text("region").equals(state, ignoreCase = true)) &&
            ((words.isNotEmpty() && words.all { it in names }) ||
                (number != null && record.text("registration_number")?.replace(" ", "").equals(number.replace(" ", ""), ignoreCase = true)))
    }
    val search = KybSearch(matches, entry.get("search_polls")?.asInt ?: 1)
    kyb().search = search
    return json(200, searchAnswer(search))
}

private fun VerificationApiServer.kybSearchStatus(): MockResponse {
    if (kybStepEntry("KYB_REGISTRY") == null) return error(400, "The company registry is not the current step")
    val search = kyb().search ?: return error(404, "No company search was started")
    if (!search.resolved) search.polls++
    return json(200, searchAnswer(search))
}

private fun VerificationApiServer.kybSelect(request: RecordedRequest): MockResponse {
    val entry = kybStepEntry("KYB_REGISTRY") ?: return error(400, "The company registry is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val id = payload.text("kyb_response_id") ?: return error(400, "kyb_response_id is required")
    val search = kyb().search?.takeIf { it.resolved } ?: return error(400, "No resolved company search")
    val record = search.matches.firstOrNull { it.first == id }?.second ?: return error(404, "kyb_response_id is not among the results")

    val check = record.deepCopy()
    if (!check.has("uuid")) check.addProperty("uuid", UUID.nameUUIDFromBytes(id.toByteArray()).toString())
    if (!check.has("node_id")) check.addProperty("node_id", entry.text("node_id") ?: "kyb_registry")
    if (!check.has("status")) check.addProperty("status", "active")
    check.addProperty("is_from_registry", true)
    check.addProperty("data_resolved", true)
    check.addProperty("fetch_status", "completed")
    check.addProperty("is_editable", true)
    // The session now resumes at the confirmation of this company.
    val data = entry.stepData()
    data.addProperty("kyb_registry_sub_step", "confirmation")
    data.add("kyb_company", companySummary(record))
    return json(200, check)
}

private fun companySummary(company: JsonObject): JsonObject = JsonObject().apply {
    for (key in listOf("company_name", "registration_number", "country_code", "region", "status", "company_type",
        "incorporation_date", "registered_address", "tax_number", "website", "email", "phone")) {
        company.get(key)?.takeIf { !it.isJsonNull }?.let { add(key, it) }
    }
    if (!has("registered_address")) company.get("legal_address")?.takeIf { !it.isJsonNull }?.let { add("registered_address", it) }
}

private fun VerificationApiServer.kybSubmit(request: RecordedRequest): MockResponse {
    kybStepEntry("KYB_REGISTRY") ?: return error(400, "The company registry is not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val company = payload.get("company_data")?.takeIf { it.isJsonObject }?.asJsonObject
        ?: return error(400, "company_data is required")

    val fieldErrors = JsonObject()
    fun refuse(field: String, message: String) = fieldErrors.add(field, JsonArray().apply { add(message) })
    for (field in listOf("company_name", "registration_number", "country_code")) {
        if (company.text(field) == null) refuse(field, "This field is required.")
    }
    val country = company.text("country_code")
    if (country != null && alpha2(country) == null) refuse("country_code", "Not a valid country code.")
    if (alpha2(country) == "US" && company.text("region") == null) refuse("region", "This field is required.")
    company.text("email")?.let { if (!EMAIL_PATTERN.matches(it)) refuse("email", "Enter a valid email address.") }
    company.text("incorporation_date")?.let { if (!DATE_PATTERN.matches(it)) refuse("incorporation_date", "Use the format YYYY-MM-DD.") }
    if (fieldErrors.size() > 0) return json(400, JsonObject().apply { add("company_data", fieldErrors) })

    session.add("kyb_company", companySummary(company))
    return advance()
}

private fun VerificationApiServer.kybDocuments(request: RecordedRequest): MockResponse {
    val entry = kybStepEntry("KYB_DOCUMENTS") ?: return error(400, "Company documents are not the current step")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    val documents = parts.filter { it.name == "documents" && it.fileName != null }
    if (documents.isEmpty()) return error(400, "documents is required")
    if (documents.any { sniffFileMimeType(it.bytes) !in KYB_DOCUMENT_TYPES }) return error(400, "Only PDF, PNG, JPEG and WEBP documents are accepted")

    // Each document completes the first required group that has none yet, as the SDK asks for them in order.
    val required = entry.stepData().getAsJsonArray("kyb_required_document_groups")?.map { it.asString }.orEmpty()
    val state = kyb()
    for (document in documents) {
        val next = required.firstOrNull { it !in state.uploadedGroups } ?: break
        state.uploadedGroups.add(next)
    }
    val groups = JsonObject()
    for (group in required) {
        val done = group in state.uploadedGroups
        groups.add(group, JsonObject().apply {
            addProperty("total", if (done) 1 else 0)
            addProperty("approved", if (done) 1 else 0)
            addProperty("pending", 0)
            addProperty("other", 0)
        })
    }
    val complete = required.all { it in state.uploadedGroups }
    val extra = JsonObject().apply {
        addProperty("document_status", if (complete) "completed" else "pending")
        add("required_document_groups", JsonArray().apply { required.forEach { add(it) } })
        add("document_groups", groups)
    }
    if (complete) return advance(extra)
    extra.addProperty("valid", true)
    extra.addProperty("next_step", "KYB_DOCUMENTS")
    return json(200, extra)
}

/** Whether a party of [role] must verify: its role setting requires KYC (no setting: it does), unless skipped. */
private fun needsVerification(role: String?, skip: Boolean, settings: List<JsonObject>): Boolean {
    if (skip) return false
    val setting = settings.firstOrNull { it.text("role") == role } ?: return true
    return setting.get("enabled")?.asBoolean == true && setting.get("require_kyc")?.asBoolean == true
}

private fun VerificationApiServer.kybKeyPeople(request: RecordedRequest): MockResponse {
    val entry = kybStepEntry("KYB_KEY_PEOPLE") ?: return error(400, "Key people are not the current step")
    val payload = request.jsonBody() ?: return error(400, "Invalid JSON body")
    val parties = payload.getAsJsonArray("parties")?.map { it.asJsonObject } ?: return error(400, "parties is required")
    val data = entry.stepData()
    val settings = data.getAsJsonArray("kyb_role_settings")?.map { it.asJsonObject }.orEmpty()
    val uboThreshold = data.number("kyb_ubo_ownership_threshold") ?: 25.0
    val ownershipRequired = data.get("kyb_key_people_ownership_required")?.asBoolean == true

    for ((index, party) in parties.withIndex()) {
        val company = party.text("entity_type") == "company"
        val name = (if (company) party.text("company_name") else party.text("full_name")) ?: return error(400, "parties[$index]: a name is required")
        val role = party.text("role")
        if (!company && role == null) return error(400, "$name: role is required")
        val setting = settings.firstOrNull { it.text("role") == role }
        if (setting != null && setting.get("enabled")?.asBoolean == false) return error(400, "$name: the role $role is not accepted")
        val skip = party.get("skip_verification")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        if (skip && setting?.get("allow_skip")?.asBoolean != true) return error(400, "$name: verification cannot be skipped for $role")
        val email = party.text("email")
        if (email == null && needsVerification(role, skip, settings)) return error(400, "$name: email is required")
        if (email != null && !EMAIL_PATTERN.matches(email)) return error(400, "$name: email is not valid")
        val ownership = party.number("ownership_percent")
        if (ownership != null && (ownership < 0.0 || ownership > 100.0)) return error(400, "$name: ownership must be between 0 and 100")
        if (role == "ubo" && ownershipRequired && (ownership ?: 0.0) < uboThreshold) {
            return error(400, "$name: a UBO must own at least ${uboThreshold.toInt()}%")
        }
    }
    if (parties.none { it.text("entity_type") != "company" && it.text("role") !in NON_PERSON_ROLES }) {
        return error(400, "At least one representative is required")
    }
    if (parties.sumOf { it.number("ownership_percent") ?: 0.0 } > 100.0 + 1e-6) return error(400, "Ownership adds up to more than 100%")

    if (entry.get("parties_must_verify")?.asBoolean != true) return advance()
    val pending = JsonArray()
    for (party in parties) {
        val company = party.text("entity_type") == "company"
        val skip = party.get("skip_verification")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        if (!company && !needsVerification(party.text("role"), skip, settings)) continue
        val uuid = UUID.randomUUID().toString()
        pending.add(JsonObject().apply {
            addProperty("uuid", uuid)
            addProperty("entity_type", if (company) "company" else "person")
            addProperty("name", (if (company) party.text("company_name") else party.text("full_name")) ?: "")
            party.get("role")?.let { add("role", it) }
            party.get("position")?.let { add("position", it) }
            party.get("nationality")?.let { add("nationality", it) }
            party.get("ownership_percent")?.let { add("ownership_percent", it) }
            addProperty("status", "pending")
            addProperty("sub_flow", if (company) "KYB" else "KYC")
            addProperty("verification_link", request.requestUrl?.newBuilder()?.encodedPath("/session/$uuid/")?.query(null)?.build()?.toString())
            addProperty("email_sent", party.text("email") != null)
        })
    }
    // The parties verify on their own: the session waits for them, and says so when it is read again.
    session.add("key_people_pending", pending)
    return advance(JsonObject().apply {
        addProperty("status", "Awaiting User")
        add("key_people_pending", pending)
    })
}
