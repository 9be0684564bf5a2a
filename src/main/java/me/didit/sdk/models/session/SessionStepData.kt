/*
 * Turns the server's raw session-step response into typed session state and replaces parts of that
 * state as later step responses arrive. from parses every field once. It applies defaults:
 * NOT_STARTED is the fallback status, false stands in for absent boolean flags, and a feature
 * string becomes a list. Each withUpdated method returns a new copy and leaves the receiver as it
 * was, so holders must store the returned value to see a change. Most KYB and raw-typed fields are
 * passed through without conversion.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * The session's current step and the data its features need, parsed from [SessionStepRaw].
 * Step responses update it through the withUpdatedX copies.
 */
internal data class SessionStepData(
    val sessionId: String,
    val currentStep: SessionCurrentStep,
    val status: SessionStatus,
    val features: List<String>,
    val whiteLabel: WhiteLabelConfig? = null,
    val documentsAllowed: DocumentsAllowed? = null,
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>? = null,
    val isDocumentSelfiePortraitMatchEnabled: Boolean = false,
    val country: String? = null,
    val countryExpected: String? = null,
    val documentType: DocumentType? = null,
    val faceLivenessMethod: LivenessMethod? = null,
    val facePrivacyModeEnabled: Boolean = false,
    val poaDocumentsAllowed: PoaDocumentsAllowed? = null,
    val poaLanguagesAllowed: Map<String, Boolean>? = null,
    val documentAiDocuments: List<DocumentAiDocument>? = null,
    val phoneNumber: String? = null,
    val phoneMaxRetries: Int? = null,
    val phoneMaxCheckAttempts: Int? = null,
    val phoneAllowedChannels: PhoneAllowedChannels? = null,
    val email: String? = null,
    val onlyCorporateEmailsAllowed: Boolean = false,
    val emailAlphanumericCode: Boolean = false,
    val questionnaire: Questionnaire? = null,
    val mrzKey: String? = null,
    val allowNfcSkip: Boolean = false,
    val resubmitReasons: Map<String, ResubmitReasonRaw>? = null,
    val keyPeoplePending: List<KeyPeoplePending>? = null,
    val kybPrefilledParties: List<KybPrefilledParty>? = null,
    val kybCompany: KybCompanySummaryRaw? = null,
    val kybRegistrySubStep: String? = null,
    val kybAcceptedCountries: List<String>? = null,
    val kybRequiredDocumentGroups: List<String>? = null,
    val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,
    val kybDocumentRequirements: KybDocumentRequirements? = null,
    val kybUboOwnershipThreshold: Double? = null,
    val kybShareholderOwnershipThreshold: Double? = null,
    val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    val kybKeyPeoplePersonFields: List<String>? = null,
    val kybKeyPeopleCompanyFields: List<String>? = null,
    val kybKeyPeopleOwnershipRequired: Boolean? = null,
    val kybRoleSettings: List<KybRoleSettingRaw>? = null,
) {
    companion object {
        /**
         * The feature split breaks on any run of characters other than letters, digits and
         * underscores, so "OCR + LIVENESS" gives ["OCR", "LIVENESS"]. The filter drops the empty
         * strings a leading or trailing separator would produce, such as the first part of " OCR".
         * Nested data such as the questionnaire, key people and prefilled parties is parsed only
         * when the raw field is present and otherwise stays null. In poaLanguagesAllowed only an
         * entry equal to 1 becomes true, so {"en": 1, "fr": 0} gives en true and fr false.
         */
        fun from(raw: SessionStepRaw): SessionStepData = SessionStepData(
            sessionId = raw.sessionId,
            currentStep = SessionCurrentStep.from(raw.currentStep),
            status = SessionStatus.fromJsonValue(raw.status, SessionStatus.NOT_STARTED),
            // The server lists the features in one string ("OCR + LIVENESS", "OCR,LIVENESS", ...)
            features = raw.features.split(Regex("[^A-Za-z0-9_]+")).filter { it.isNotEmpty() },
            whiteLabel = WhiteLabelConfig.from(raw.whiteLabelCustomization),
            documentsAllowed = DocumentsAllowed.from(raw.documentsAllowed),
            imageCaptureMethodsAllowed = raw.imageCaptureMethodsAllowed?.let { ImageCaptureMethod.fromList(it) },
            isDocumentSelfiePortraitMatchEnabled = raw.isDocumentSelfiePortraitMatchEnabled ?: false,
            country = raw.country,
            countryExpected = raw.countryExpected,
            documentType = raw.documentType?.let { DocumentType.fromApiString(it) },
            faceLivenessMethod = raw.faceLivenessMethod?.let { LivenessMethod.from(it) },
            facePrivacyModeEnabled = raw.facePrivacyModeEnabled ?: false,
            poaDocumentsAllowed = PoaDocumentsAllowed.from(raw.poaDocumentsAllowed),
            poaLanguagesAllowed = raw.poaLanguagesAllowed?.mapValues { it.value == 1 },
            documentAiDocuments = raw.documentAiDocuments?.let { DocumentAiDocument.from(it) },
            phoneNumber = raw.phoneNumber,
            phoneMaxRetries = raw.phoneMaxRetries,
            phoneMaxCheckAttempts = raw.phoneMaxCheckAttempts,
            phoneAllowedChannels = PhoneAllowedChannels.from(raw.phoneAllowedChannels),
            email = raw.email,
            onlyCorporateEmailsAllowed = raw.onlyCorporateEmailsAllowed ?: false,
            emailAlphanumericCode = raw.emailAlphanumericCode ?: false,
            questionnaire = raw.questionnaire?.let { Questionnaire.from(it) },
            mrzKey = raw.mrzKey,
            allowNfcSkip = raw.allowNfcSkip ?: false,
            resubmitReasons = raw.resubmitReasons,
            keyPeoplePending = raw.keyPeoplePending?.map { KeyPeoplePending.from(it) },
            kybPrefilledParties = raw.prefilledParties?.map { KybPrefilledParty.from(it) },
            kybCompany = raw.kybCompany,
            kybRegistrySubStep = raw.kybRegistrySubStep,
            kybAcceptedCountries = raw.kybAcceptedCountries,
            kybRequiredDocumentGroups = raw.kybRequiredDocumentGroups,
            kybDocumentSubtypeConfig = raw.kybDocumentSubtypeConfig,
            kybDocumentRequirements = raw.kybDocumentRequirements,
            kybUboOwnershipThreshold = raw.kybUboOwnershipThreshold,
            kybShareholderOwnershipThreshold = raw.kybShareholderOwnershipThreshold,
            kybKeyPeoplePrefillFromRegistry = raw.kybKeyPeoplePrefillFromRegistry,
            kybKeyPeoplePersonFields = raw.kybKeyPeoplePersonFields,
            kybKeyPeopleCompanyFields = raw.kybKeyPeopleCompanyFields,
            kybKeyPeopleOwnershipRequired = raw.kybKeyPeopleOwnershipRequired,
            kybRoleSettings = raw.kybRoleSettings,
        )
    }

    // Each withUpdated method is a data-class copy. The lists and maps it receives are stored as
    // given, so they are shared with the caller, not duplicated. This one alone takes a nullable
    // value, so it can clear the allowed documents.
    fun withUpdatedDocumentsAllowed(value: DocumentsAllowed?) = copy(documentsAllowed = value)
    fun withUpdatedImageCaptureMethods(value: List<ImageCaptureMethod>) = copy(imageCaptureMethodsAllowed = value)
    fun withUpdatedDocumentSelfiePortraitMatchEnabled(value: Boolean) = copy(isDocumentSelfiePortraitMatchEnabled = value)
    fun withUpdatedCountryExpected(value: String) = copy(countryExpected = value)
    fun withUpdatedFaceLivenessMethod(value: LivenessMethod) = copy(faceLivenessMethod = value)
    fun withUpdatedFacePrivacyMode(value: Boolean) = copy(facePrivacyModeEnabled = value)
    fun withUpdatedPoaDocumentsAllowed(value: PoaDocumentsAllowed) = copy(poaDocumentsAllowed = value)
    fun withUpdatedPoaLanguagesAllowed(value: Map<String, Boolean>) = copy(poaLanguagesAllowed = value)
    // All four phone settings are replaced together, so a null argument clears that setting, even
    // when the caller meant to change only one of them.
    fun withUpdatedPhoneConfig(
        phoneNumber: String?,
        maxRetries: Int?,
        maxCheckAttempts: Int?,
        allowedChannels: PhoneAllowedChannels?,
    ) = copy(
        phoneNumber = phoneNumber,
        phoneMaxRetries = maxRetries,
        phoneMaxCheckAttempts = maxCheckAttempts,
        phoneAllowedChannels = allowedChannels,
    )
    // The email, corporate-email and alphanumeric-code setters are separate copies, so applying
    // all three from one response takes three chained calls.
    fun withUpdatedEmail(value: String) = copy(email = value)
    fun withUpdatedOnlyCorporateEmailsAllowed(value: Boolean) = copy(onlyCorporateEmailsAllowed = value)
    fun withUpdatedEmailAlphanumericCode(value: Boolean) = copy(emailAlphanumericCode = value)
    fun withUpdatedDocumentAiDocuments(value: List<DocumentAiDocument>) = copy(documentAiDocuments = value)
    fun withUpdatedQuestionnaire(value: Questionnaire) = copy(questionnaire = value)
    // The KYB company summary is stored in its raw form, as from does too.
    fun withUpdatedKybCompany(value: KybCompanySummaryRaw) = copy(kybCompany = value)
    fun withUpdatedKybRegistrySubStep(value: String) = copy(kybRegistrySubStep = value)
    fun withUpdatedKybAcceptedCountries(value: List<String>) = copy(kybAcceptedCountries = value)
    fun withUpdatedKybRequiredDocumentGroups(value: List<String>) = copy(kybRequiredDocumentGroups = value)
    fun withUpdatedKybDocumentSubtypeConfig(value: Map<String, KybDocSubtypeConfigRaw>) = copy(kybDocumentSubtypeConfig = value)
    fun withUpdatedKybDocumentRequirements(value: KybDocumentRequirements) = copy(kybDocumentRequirements = value)
    fun withUpdatedKybRoleSettings(value: List<KybRoleSettingRaw>) = copy(kybRoleSettings = value)
    fun withUpdatedKybPrefilledParties(value: List<KybPrefilledParty>) = copy(kybPrefilledParties = value)
    // All six key-people settings are replaced together, so any null argument clears the value
    // held before. Callers must pass the current values again for settings they do not mean to
    // change.
    fun withUpdatedKybKeyPeopleConfig(
        uboOwnershipThreshold: Double?,
        shareholderOwnershipThreshold: Double?,
        prefillFromRegistry: Boolean?,
        personFields: List<String>?,
        companyFields: List<String>?,
        ownershipRequired: Boolean?,
    ) = copy(
        kybUboOwnershipThreshold = uboOwnershipThreshold,
        kybShareholderOwnershipThreshold = shareholderOwnershipThreshold,
        kybKeyPeoplePrefillFromRegistry = prefillFromRegistry,
        kybKeyPeoplePersonFields = personFields,
        kybKeyPeopleCompanyFields = companyFields,
        kybKeyPeopleOwnershipRequired = ownershipRequired,
    )
    // The pending key people replace the whole earlier list rather than being merged into it.
    fun withUpdatedKeyPeoplePending(value: List<KeyPeoplePending>) = copy(keyPeoplePending = value)
    fun withUpdatedMrzKey(value: String) = copy(mrzKey = value)
    fun withUpdatedAllowNfcSkip(value: Boolean) = copy(allowNfcSkip = value)
    fun withUpdatedDocumentType(value: DocumentType) = copy(documentType = value)
    fun withUpdatedCountry(value: String) = copy(country = value)
    // Only the current step is changed here; data for other steps stays in place until its own
    // setter runs.
    fun withUpdatedCurrentStep(value: SessionCurrentStep) = copy(currentStep = value)
    // The status is replaced with no check on which statuses may follow which.
    fun withUpdatedStatus(value: SessionStatus) = copy(status = value)
}
