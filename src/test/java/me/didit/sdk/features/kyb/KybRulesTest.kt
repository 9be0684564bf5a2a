/*
 * Checks the KYB rules that run on the device alone. Company form fields are validated into an
 * error map whose first field is picked out. A key person is validated against the role settings
 * into a single message or null. Removing a party from one section may hide it there, change its
 * role or drop it from the list. A fresh KybCoordinator opens on a screen chosen from the step and
 * session data. Each test builds its inputs in place and compares the outputs with the expected
 * maps, messages, list contents or screen.
 */
package me.didit.sdk.features.kyb

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.features.kyb.ui.handleRemove
import me.didit.sdk.features.kyb.ui.validatePartyInput
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KybRulesTest {

    @Test
    fun companyDataNeedsItsNameNumberAndCountryAndTheStateOfAUsCompany() {
        // The required-message builder is passed in, so the field's label goes into the message.
        // The US region error reads "State is required", which shows the region is labelled State.
        val required = { field: String -> "$field is required" }
        val blank = validateCompanyData(CompanyFormState(), required, "Invalid email")
        // A blank form fails on exactly three fields, and firstErrorField picks companyName among
        // them.
        assertEquals(setOf("companyName", "registrationNumber", "countryCode"), blank.keys)
        assertEquals("companyName", firstErrorField(blank))

        val us = CompanyFormState(companyName = "Acme Delaware Inc", registrationNumber = "5550123", countryCode = "US", email = "info@acme")
        val usErrors = validateCompanyData(us, required, "Invalid email")
        // info@acme has no dot in its domain, so together with the missing region a US company
        // gets two errors. The region error comes first.
        assertEquals(mapOf("region" to "State is required", "email" to "Invalid email"), usErrors)
        assertEquals("region", usErrors.firstErrorField())
        assertTrue(validateCompanyData(us.copy(region = "DE", email = "info@acme.com"), required, "Invalid email").isEmpty())
        // Outside the US no region is needed, and an empty email is not checked.
        assertTrue(validateCompanyData(us.copy(countryCode = "GB", email = ""), required, "Invalid email").isEmpty())
    }

    @Test
    fun aPartyNeedsANameNationalityAndOwnershipAndAnEmailWhenItsRoleIsVerified() {
        // Director requires KYC and shareholder does not, and both are enabled.
        val settings = listOf(
            KybRoleSettingRaw("director", enabled = true, requireKyc = true),
            KybRoleSettingRaw("shareholder", enabled = true, requireKyc = false),
        )
        val director = KybKeyPersonInput(entityType = "person", fullName = "Jane Smith", role = "director", ownershipPercent = 0.0, nationality = "GB")
        // The director's role requires KYC, so an email is needed unless skipVerification is set.
        // A present email must also be well formed.
        assertEquals("Email is required", validatePartyInput(director, settings))
        assertNull(validatePartyInput(director.copy(skipVerification = true), settings))
        assertEquals("Invalid email", validatePartyInput(director.copy(email = "jane@acme"), settings))
        assertNull(validatePartyInput(director.copy(email = "jane@acme.com"), settings))
        // A role without a setting is verified, so it needs an email too
        assertEquals("Email is required", validatePartyInput(director.copy(role = "trustee"), settings))
        // Without a role the role check fails, even when verification is skipped.
        assertEquals("Role is required", validatePartyInput(director.copy(role = null, skipVerification = true), settings))

        val shareholder = KybKeyPersonInput(entityType = "company", companyName = "Acme Holdings Ltd", role = "shareholder", ownershipPercent = 40.0, nationality = "GB")
        // A corporate shareholder whose role needs no KYC passes without an email. Its name is
        // companyName, and a blank one counts as missing.
        assertNull(validatePartyInput(shareholder, settings))
        assertEquals("Name is required", validatePartyInput(shareholder.copy(companyName = " "), settings))
        assertEquals("Ownership is required", validatePartyInput(shareholder.copy(ownershipPercent = null), settings))
        // Above 100 is refused. The director passed with 0.0, so 0 is accepted.
        assertEquals("Ownership must be 0-100", validatePartyInput(shareholder.copy(ownershipPercent = 140.0), settings))
        assertEquals("Nationality is required", validatePartyInput(shareholder.copy(nationality = ""), settings))
    }

    @Test
    fun aPartyRemovedFromOneSectionStaysInTheOthersItIsListedIn() {
        val corporateUbo = KybKeyPersonInput(entityType = "company", companyName = "Acme Holdings Ltd", role = "ubo")
        val director = KybKeyPersonInput(entityType = "person", fullName = "Jane Smith", role = "director")
        val people = mutableStateListOf(corporateUbo, director)
        val removed = mutableStateMapOf<String, Set<PartySection>>()
        // Starts at 1 so the change handleRemove makes can be seen. After the first removal it
        // reads -1.
        val invalid = mutableStateOf(1)

        // A company is a UBO and a shareholder: out of the shareholders it is only hidden there
        handleRemove(people, removed, invalid, corporateUbo, PartySection.SHAREHOLDER)
        assertEquals(2, people.size)
        // The hidden sections are keyed by the party's localId, and the list itself is unchanged.
        assertEquals(setOf(PartySection.SHAREHOLDER), removed[corporateUbo.localId])
        assertEquals(-1, invalid.value)

        // Out of the UBOs it becomes a plain shareholder again
        removed.clear()
        handleRemove(people, removed, invalid, corporateUbo, PartySection.UBO)
        // After leaving the UBO section, the entry at index 0 has role shareholder.
        assertEquals("shareholder", people[0].role)

        // Out of its only section it leaves the list
        handleRemove(people, removed, invalid, people[0], PartySection.SHAREHOLDER)
        // The director is listed only as a representative, so removing it from that section takes
        // it out of the list.
        handleRemove(people, removed, invalid, director, PartySection.REPRESENTATIVE)
        assertTrue(people.isEmpty())
    }

    @Test
    fun theKybStepResumesWhereTheSessionStands() {
        // Only the fields that choose the screen are set. Each case copies this base and changes
        // step, status, sub-step or company.
        val registry = SessionStepData(
            sessionId = "s", currentStep = SessionCurrentStep.KYB_REGISTRY, status = SessionStatus.IN_PROGRESS, features = listOf("KYB"),
        )
        // Builds a fresh coordinator for each case and reads the screen that start chose.
        fun screenFor(step: SessionCurrentStep, data: SessionStepData) =
            KybCoordinator().apply { start(step, data) }.currentScreen.value

        assertEquals(KybScreen.SEARCH, screenFor(SessionCurrentStep.KYB_REGISTRY, registry))
        val resolved = registry.copy(kybRegistrySubStep = "confirmation", kybCompany = KybCompanySummaryRaw(companyName = "Acme", countryCode = "GB"))
        // With sub-step confirmation and a company summary, the registry step opens on
        // confirmation instead of search.
        assertEquals(KybScreen.CONFIRMATION, screenFor(SessionCurrentStep.KYB_REGISTRY, resolved))
        assertEquals(KybScreen.PROCESSING, screenFor(SessionCurrentStep.KYB_COMPANY_AML, registry.copy(currentStep = SessionCurrentStep.KYB_COMPANY_AML)))
        assertEquals(KybScreen.DOCUMENTS, screenFor(SessionCurrentStep.KYB_DOCUMENTS, registry.copy(currentStep = SessionCurrentStep.KYB_DOCUMENTS)))
        val awaiting = registry.copy(currentStep = SessionCurrentStep.FINISHED, status = SessionStatus.AWAITING_USER)
        // For the key-people step, a FINISHED session awaiting the user opens the associated
        // parties.
        assertEquals(KybScreen.ASSOCIATED_PARTIES, screenFor(SessionCurrentStep.KYB_KEY_PEOPLE, awaiting))
    }
}
