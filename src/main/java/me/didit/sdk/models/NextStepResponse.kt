/*
 * Holds the server's answer to a step submission: the name of the next step plus optional,
 * step-specific configuration, with each JSON field mapped by its Gson SerializedName. applyTo
 * folds the non-null fields into a SessionStepData through its withUpdated calls, each of which
 * returns the data the next call builds on. It picks which configuration group to apply from the
 * next step, then always applies key-people status, MRZ key, NFC skip, document type, country,
 * current step and status. Absent fields leave earlier values in place, so a response only
 * overrides what it carries. needsBackScan and isDocumentComplete are derived from the same
 * next-step value.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.CountryPoaDocumentsRaw
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiDocumentRaw
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.DocumentsAllowed
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneCountryChannelsRaw
import me.didit.sdk.models.session.PoaDocumentsAllowed
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireRaw
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Response of a step submission.
 *
 * Contains the next step in the flow and any step-specific configuration.
 */
internal data class NextStepResponse(
    val valid: Boolean,
    @SerializedName("next_step") val nextStep: String,
    val status: String? = null,
    @SerializedName("must_redirect") val mustRedirect: Boolean? = null,

    // OCR step data
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled") val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,

    // Face step data
    @SerializedName("face_liveness_method") val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean? = null,

    // NFC step data
    @SerializedName("mrz_key") val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip") val allowNfcSkip: Boolean? = null,
    @SerializedName("document_type") val documentType: String? = null,

    // POA step data
    @SerializedName("poa_documents_allowed") val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed") val poaLanguagesAllowed: Map<String, Int>? = null,

    // Document AI step data
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,
    @SerializedName("document_ai_status") val documentAiStatus: String? = null,
    /** Keys of documents already uploaded. */
    @SerializedName("uploaded_document_keys") val uploadedDocumentKeys: List<String>? = null,
    /** Keys of documents still required. */
    @SerializedName("required_document_keys") val requiredDocumentKeys: List<String>? = null,
    /** Rejection reason shown on resubmission. */
    @SerializedName("rejection") val rejection: DocumentAiRejection? = null,

    // Phone step data
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_max_retries") val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts") val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels") val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,

    // Email step data
    @SerializedName("email_address") val emailAddress: String? = null,
    @SerializedName("only_corporate_emails_allowed") val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code") val emailAlphanumericCode: Boolean? = null,

    // Questionnaire step data
    @SerializedName("questionnaire") val questionnaire: QuestionnaireRaw? = null,

    // Expected country for OCR and POA steps
    @SerializedName("country_expected") val countryExpected: String? = null,

    // Country reported by the backend
    @SerializedName("country") val country: String? = null,

    // KYB step data
    @SerializedName("kyb_company") val kybCompany: KybCompanySummaryRaw? = null,
    @SerializedName("kyb_registry_sub_step") val kybRegistrySubStep: String? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_required_document_groups") val kybRequiredDocumentGroups: List<String>? = null,
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: KybDocumentRequirements? = null,
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,
    @SerializedName("kyb_key_people_prefill_from_registry") val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    @SerializedName("kyb_key_people_person_fields") val kybKeyPeoplePersonFields: List<String>? = null,
    @SerializedName("kyb_key_people_company_fields") val kybKeyPeopleCompanyFields: List<String>? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<KybRoleSettingRaw>? = null,
    @SerializedName("prefilled_parties") val prefilledParties: List<KybPrefilledPartyRaw>? = null,
    @SerializedName("key_people_pending") val keyPeoplePending: List<KeyPeoplePendingRaw>? = null
) {
    /**
     * Get the current step as an enum
     */
    fun getNextStepEnum(): SessionCurrentStep = SessionCurrentStep.from(nextStep)

    // Kotlin would name this property's JVM getter getNextStepEnum, which clashes with the
    // function above, so the getter is renamed. Each read converts nextStep again through
    // SessionCurrentStep.from.
    @get:JvmName("nextStepEnumValue")
    val nextStepEnum: SessionCurrentStep get() = getNextStepEnum()

    /**
     * Check if OCR back scan is needed
     */
    val needsBackScan: Boolean
        get() = nextStepEnum == SessionCurrentStep.OCR_BACK

    /**
     * Apply this response's data to an existing SessionStepData
     * Returns updated data with step-specific information
     */
    fun applyTo(data: SessionStepData): SessionStepData {
        // Starts from the caller's data, so any field this response leaves null keeps its current
        // value. Each branch reassigns this variable.
        var updatedData = data
        // The enum is read into a local once, which shadows the property, so nextStep is converted
        // a single time for the whole method.
        val nextStepEnum = this.nextStepEnum

        // Exactly one group is applied, chosen by the next step. A field that belongs to another
        // step's group is dropped: for example, poaLanguagesAllowed in a response whose next step
        // is FACE never reaches the data.
        when (nextStepEnum) {
            // The back-side scan takes the same configuration as the front.
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                documentsAllowed?.let {
                    // The raw map is converted by DocumentsAllowed.from before it is stored.
                    updatedData = updatedData.withUpdatedDocumentsAllowed(DocumentsAllowed.from(it))
                }
                imageCaptureMethodsAllowed?.let {
                    // The capture method names arrive as strings and are converted as a whole
                    // list.
                    updatedData = updatedData.withUpdatedImageCaptureMethods(ImageCaptureMethod.fromList(it))
                }
                isDocumentSelfiePortraitMatchEnabled?.let {
                    updatedData = updatedData.withUpdatedDocumentSelfiePortraitMatchEnabled(it)
                }
                // The expected country is applied here and in the proof-of-address branch, and in
                // no other branch.
                countryExpected?.let {
                    updatedData = updatedData.withUpdatedCountryExpected(it)
                }
            }

            SessionCurrentStep.FACE, SessionCurrentStep.LIVENESS, SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> {
                // Two checks run here: the field must be present, and LivenessMethod.from must
                // recognise the value. If the value is not recognised, the from call yields null
                // and the earlier method is kept.
                faceLivenessMethod?.let { method ->
                    LivenessMethod.from(method)?.let {
                        updatedData = updatedData.withUpdatedFaceLivenessMethod(it)
                    }
                }
                // The privacy flag is applied on its own, whether or not the liveness method was
                // updated.
                facePrivacyModeEnabled?.let {
                    updatedData = updatedData.withUpdatedFacePrivacyMode(it)
                }
            }

            SessionCurrentStep.PROOF_OF_ADDRESS -> {
                // If PoaDocumentsAllowed.from yields null, the earlier allowed documents are kept.
                poaDocumentsAllowed?.let {
                    PoaDocumentsAllowed.from(it)?.let { allowed ->
                        updatedData = updatedData.withUpdatedPoaDocumentsAllowed(allowed)
                    }
                }
                // Integer flags become booleans, and only the exact value 1 counts as true. For
                // example, {"en": 1, "fr": 0, "de": 2} becomes en true, fr false and de false.
                poaLanguagesAllowed?.let { languagesMap ->
                    updatedData = updatedData.withUpdatedPoaLanguagesAllowed(
                        languagesMap.mapValues { it.value == 1 }
                    )
                }
                countryExpected?.let {
                    updatedData = updatedData.withUpdatedCountryExpected(it)
                }
            }

            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> {
                // This is null when the response carries no channel map.
                val allowedChannels = phoneAllowedChannels?.let { PhoneAllowedChannels.from(it) }
                // The phone settings are written together in one call. The update runs only when
                // channels, number or retries is present.
                if (allowedChannels != null || phoneNumber != null || phoneMaxRetries != null) {
                    // Every missing value falls back to the current one, because
                    // withUpdatedPhoneConfig takes all four. For example, a response carrying only
                    // retries 3 keeps the stored number and channels and sets retries to 3.
                    val resolvedNumber = phoneNumber ?: updatedData.phoneNumber
                    val resolvedRetries = phoneMaxRetries ?: updatedData.phoneMaxRetries
                    val resolvedCheckAttempts = phoneMaxCheckAttempts ?: updatedData.phoneMaxCheckAttempts
                    val resolvedChannels = allowedChannels ?: updatedData.phoneAllowedChannels
                    
                    updatedData = updatedData.withUpdatedPhoneConfig(
                        phoneNumber = resolvedNumber,
                        maxRetries = resolvedRetries,
                        maxCheckAttempts = resolvedCheckAttempts,
                        allowedChannels = resolvedChannels
                    )
                }
            }

            // Each email setting is applied on its own, so a response may update the address
            // without touching the corporate-only or code-format flags.
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> {
                emailAddress?.let {
                    updatedData = updatedData.withUpdatedEmail(it)
                }
                onlyCorporateEmailsAllowed?.let {
                    updatedData = updatedData.withUpdatedOnlyCorporateEmailsAllowed(it)
                }
                emailAlphanumericCode?.let {
                    updatedData = updatedData.withUpdatedEmailAlphanumericCode(it)
                }
            }

            // Raw documents are converted through DocumentAiDocument.from before they are stored.
            SessionCurrentStep.DOCUMENT_AI -> {
                documentAiDocuments?.let {
                    updatedData = updatedData.withUpdatedDocumentAiDocuments(DocumentAiDocument.from(it))
                }
            }

            // The raw questionnaire is converted through Questionnaire.from before it is stored.
            SessionCurrentStep.QUESTIONNAIRE -> {
                questionnaire?.let {
                    updatedData = updatedData.withUpdatedQuestionnaire(Questionnaire.from(it))
                }
            }

            // All four KYB steps share one settings group, so moving between them keeps applying
            // whatever KYB fields the response carries.
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_DOCUMENTS, SessionCurrentStep.KYB_KEY_PEOPLE, SessionCurrentStep.KYB_COMPANY_AML -> {
                // These values are passed through in their raw form. Only the prefilled parties
                // below are converted.
                kybCompany?.let { updatedData = updatedData.withUpdatedKybCompany(it) }
                kybRegistrySubStep?.let { updatedData = updatedData.withUpdatedKybRegistrySubStep(it) }
                kybAcceptedCountries?.let { updatedData = updatedData.withUpdatedKybAcceptedCountries(it) }
                kybRequiredDocumentGroups?.let { updatedData = updatedData.withUpdatedKybRequiredDocumentGroups(it) }
                kybDocumentSubtypeConfig?.let { updatedData = updatedData.withUpdatedKybDocumentSubtypeConfig(it) }
                kybDocumentRequirements?.let { updatedData = updatedData.withUpdatedKybDocumentRequirements(it) }
                kybRoleSettings?.let { updatedData = updatedData.withUpdatedKybRoleSettings(it) }

                // Each raw party is converted one by one, keeping list order.
                prefilledParties?.let {
                    updatedData = updatedData.withUpdatedKybPrefilledParties(
                        it.map { party -> KybPrefilledParty.from(party) }
                    )
                }

                // The key-people settings are written together, with the same merge as the phone
                // branch: any one present field triggers the update.
                if (kybUboOwnershipThreshold != null || kybShareholderOwnershipThreshold != null ||
                    kybKeyPeoplePrefillFromRegistry != null || kybKeyPeoplePersonFields != null ||
                    kybKeyPeopleCompanyFields != null || kybKeyPeopleOwnershipRequired != null
                ) {
                    // Each missing setting falls back to the stored value. For example, a response
                    // with only a UBO threshold of 25.0 changes that threshold and keeps the
                    // shareholder threshold, field lists and flags.
                    updatedData = updatedData.withUpdatedKybKeyPeopleConfig(
                        uboOwnershipThreshold = kybUboOwnershipThreshold ?: updatedData.kybUboOwnershipThreshold,
                        shareholderOwnershipThreshold = kybShareholderOwnershipThreshold
                            ?: updatedData.kybShareholderOwnershipThreshold,
                        prefillFromRegistry = kybKeyPeoplePrefillFromRegistry ?: updatedData.kybKeyPeoplePrefillFromRegistry,
                        personFields = kybKeyPeoplePersonFields ?: updatedData.kybKeyPeoplePersonFields,
                        companyFields = kybKeyPeopleCompanyFields ?: updatedData.kybKeyPeopleCompanyFields,
                        ownershipRequired = kybKeyPeopleOwnershipRequired ?: updatedData.kybKeyPeopleOwnershipRequired
                    )
                }
            }

            else -> {
                // No specific step data to apply
            }
        }

        // Update key people pending status
        keyPeoplePending?.let {
            // This runs outside the step switch, so pending key people are applied whatever the
            // next step is.
            updatedData = updatedData.withUpdatedKeyPeoplePending(
                it.map { item -> KeyPeoplePending.from(item) }
            )
        }

        // Update common fields
        mrzKey?.let {
            // The MRZ key and NFC skip flag are also applied for any next step, not only when that
            // step is NFC.
            updatedData = updatedData.withUpdatedMrzKey(it)
        }
        allowNfcSkip?.let {
            updatedData = updatedData.withUpdatedAllowNfcSkip(it)
        }
        documentType?.let {
            // If DocumentType.fromApiString does not recognise the value, it yields null and the
            // earlier document type is kept.
            DocumentType.fromApiString(it)?.let { type ->
                updatedData = updatedData.withUpdatedDocumentType(type)
            }
        }
        // This is the backend-reported country, stored apart from the expected country used by the
        // OCR and proof-of-address branches.
        country?.let {
            updatedData = updatedData.withUpdatedCountry(it)
        }

        // Update current step
        updatedData = updatedData.withUpdatedCurrentStep(nextStepEnum)

        // Update session status from API response
        status?.let {
            // Status is applied last, after the current step. If SessionStatus.fromJsonValue does
            // not recognise the value, the earlier status is kept.
            SessionStatus.fromJsonValue(it)?.let { sessionStatus ->
                updatedData = updatedData.withUpdatedStatus(sessionStatus)
            }
        }

        // The result holds every change above, layered on the caller's data in the order shown.
        return updatedData
    }

    /**
     * Check if the document is complete (back scan not needed)
     */
    val isDocumentComplete: Boolean
        get() = when (nextStepEnum) {
            // Both OCR steps count as incomplete. So this is not simply the opposite of
            // needsBackScan: when the next step is OCR, needsBackScan is false and
            // isDocumentComplete is also false.
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> false
            else -> true
        }
}
