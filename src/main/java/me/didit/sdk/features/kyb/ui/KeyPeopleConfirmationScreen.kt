/*
 * Renders the key people step of a business verification flow as one Compose screen with three
 * sections: UBOs, shareholders and representatives. All parties live in one snapshot list. Each
 * section is a derived view of that list, picked by the party's role and entity type, minus any
 * sections recorded as removed in a map keyed by the party's local id. The list is seeded once,
 * from the session's prefilled parties or else from the KYB check. After that, section callbacks,
 * the editor sheet and the Continue handler read and change the same list, the removal map and the
 * editor and invalid-index state holders.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.UUID

import kotlin.math.round

import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.KeyPersonCard
import me.didit.sdk.features.kyb.components.KeyPersonEditor
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybBeneficialOwner
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Matched against the lowercased role. A party whose entity type is "company" counts as a
 * shareholder whatever its role.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")
/**
 * The order in which handleRemove checks which sections a party is currently visible in.
 */
private val PARTY_SECTIONS = listOf(PartySection.UBO, PartySection.SHAREHOLDER, PartySection.REPRESENTATIVE)

/**
 * Role given to a party when it is copied into a section — UBOs get "ubo",
 * shareholders "shareholder", representatives "director".
 */
private val SECTION_DEFAULT_ROLE = mapOf(
    PartySection.UBO to "ubo",
    PartySection.SHAREHOLDER to "shareholder",
    PartySection.REPRESENTATIVE to "director",
)

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Key people step: lists the company's UBOs, shareholders and representatives,
 * seeded from the session's prefilled parties or the KYB check, and lets the
 * user add, edit or remove them before continuing.
 *
 * Continue is enabled once the UBO section is answered (entries present or
 * "cannot identify" checked) and at least one representative is listed.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
public fun KeyPeopleConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // The flows below are collected as Compose state, so any change in loading, error, session or
    // check data recomposes the screen.
    val scope = rememberCoroutineScope()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()
    val kybCheck by coordinator.kybCheck.collectAsState()

    // The single source list for every section. editingIndex and invalidPartyIndex are indexes
    // into this list, not into a section's filtered view.
    val keyPeople = remember { mutableStateListOf<KybKeyPersonInput>() }
    // Set only after a non-empty seed, so later session or check emissions cannot overwrite the
    // user's edits.
    var hasPrefilled by remember { mutableStateOf(false) }

    // Keyed on Unit, so the session refresh runs once when the screen first enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        coordinator.refreshSession("kyb_key_people")
    }

    // Seed `keyPeople` once, from the session's prefilled parties or else from the KYB check.
    val prefilledFromSession = sessionData?.kybPrefilledParties
    // Local copy so the effect below can use the check as a key and restart whenever a new check
    // value arrives.
    val kybCheckState = kybCheck
    // Restarts when either source changes. The guard below makes it do nothing once the list holds
    // anything. If both sources are empty, the flag stays false so a later emission can still
    // seed.
    LaunchedEffect(prefilledFromSession, kybCheckState) {
        if (hasPrefilled || keyPeople.isNotEmpty()) return@LaunchedEffect
        // Reads the current state values rather than the keys, so a seed always uses the latest
        // session and check together.
        val country = sessionData?.kybCompany?.countryCode
        val prefilledParties = sessionData?.kybPrefilledParties
        val check = kybCheck
        // Non-empty prefilled parties take priority. The KYB check is used only when the session
        // has none.
        val prefilled = if (!prefilledParties.isNullOrEmpty()) {
            prefillFromPrefilledParties(prefilledParties, country)
        } else if (check != null) {
            prefillFromKybCheck(check, country)
        } else emptyList()
        // An empty result leaves the list and the flag untouched, so seeding can still happen on
        // the next key change.
        if (prefilled.isNotEmpty()) {
            keyPeople.clear()
            keyPeople.addAll(prefilled)
            hasPrefilled = true
        }
    }

    // Editor state. editingIndex -1 means the sheet adds a new party, and editorSection is the
    // section that opened it.
    val showEditor = remember { mutableStateOf(false) }
    val editingIndex = remember { mutableStateOf(-1) }
    val editorSection = remember { mutableStateOf(PartySection.REPRESENTATIVE) }
    val uboCannotIdentify = remember { mutableStateOf(false) }
    // Index into keyPeople of the party to highlight as failing validation. -1 highlights nothing.
    val invalidPartyIndex = remember { mutableStateOf(-1) }
    // Sections a party was explicitly removed from, keyed by the party's local id.
    val removedPartySections = remember { mutableStateMapOf<String, Set<PartySection>>() }
    val context = LocalContext.current

    // derivedStateOf reads both keyPeople and removedPartySections, so each section list
    // recomputes when either one changes. A company with role "ubo" passes both the UBO and the
    // shareholder filters, so it shows in both sections.
    val ubos by remember {
        derivedStateOf {
            keyPeople.filter {
                partyBelongsToSection(it, PartySection.UBO) &&
                    removedPartySections[it.localId]?.contains(PartySection.UBO) != true
            }
        }
    }
    val shareholders by remember {
        derivedStateOf {
            keyPeople.filter {
                partyBelongsToSection(it, PartySection.SHAREHOLDER) &&
                    removedPartySections[it.localId]?.contains(PartySection.SHAREHOLDER) != true
            }
        }
    }
    val representatives by remember {
        derivedStateOf {
            keyPeople.filter {
                partyBelongsToSection(it, PartySection.REPRESENTATIVE) &&
                    removedPartySections[it.localId]?.contains(PartySection.REPRESENTATIVE) != true
            }
        }
    }

    // These fallbacks are used only to fill the section description strings. Nothing here filters
    // parties by ownership.
    val uboThreshold = sessionData?.kybUboOwnershipThreshold?.toInt() ?: 25
    val shareholderThreshold = sessionData?.kybShareholderOwnershipThreshold?.toInt() ?: 10
    val roleSettings = sessionData?.kybRoleSettings

    // The UBO section counts as answered by either a listed UBO or the "cannot identify" box.
    // Representatives have no such opt-out.
    val uboAnswered = uboCannotIdentify.value || ubos.isNotEmpty()
    val canContinue = uboAnswered && representatives.isNotEmpty()

    ScreenContainer(modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        Text(
            text = stringResource(R.string.kyb_key_people_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.kyb_key_people_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // weight(1f) lets the sections take the height between the header and the button block and
        // scroll within it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // Candidates are recomputed on each recomposition from the current section view and
            // the removal map.
            SectionBlock(
                title = stringResource(R.string.kyb_key_people_ubos_title),
                description = stringResource(R.string.kyb_key_people_ubos_desc, uboThreshold.toString()),
                people = ubos,
                allPeople = keyPeople,
                candidates = existingCandidates(PartySection.UBO, ubos, keyPeople, removedPartySections),
                invalidIndex = invalidPartyIndex.value,
                onEdit = remember {
                    KeyPeopleConfirmationScreenEditUbo(
                        invalidPartyIndex, keyPeople, editingIndex, editorSection, showEditor,
                    )
                },
                onRemove = remember {
                    KeyPeopleConfirmationScreenRemoveUbo(
                        keyPeople, removedPartySections, invalidPartyIndex,
                    )
                },
                onAddExisting = remember {
                    KeyPeopleConfirmationScreenAddExistingAsUbo(keyPeople)
                },
                addLabel = stringResource(R.string.kyb_key_people_add_ubo),
                onAdd = remember {
                    KeyPeopleConfirmationScreenAddNewUbo(
                        editingIndex, editorSection, showEditor,
                    )
                },
            )

            // Tapping anywhere on the row toggles the box, as well as tapping the Checkbox itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember {
                            KeyPeopleConfirmationScreenToggleUboCannotIdentify(uboCannotIdentify)
                        },
                    )
                    .padding(vertical = DiditDimensions.spacingXXS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = uboCannotIdentify.value,
                    onCheckedChange = remember {
                        KeyPeopleConfirmationScreenSetUboCannotIdentify(uboCannotIdentify)
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = ThemeManager.button1,
                        uncheckedColor = ThemeManager.surface1,
                        checkmarkColor = Color.White,
                    ),
                )
                Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
                Text(
                    text = stringResource(R.string.kyb_key_people_cannot_identify_ubos),
                    style = DiditTypography.caption,
                    color = ThemeManager.surface1,
                )
            }

            // Thin divider between sections. The same one sits between shareholders and
            // representatives.
            HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))

            SectionBlock(
                title = stringResource(R.string.kyb_key_people_shareholders_title),
                description = stringResource(
                    R.string.kyb_key_people_shareholders_desc,
                    shareholderThreshold.toString(), uboThreshold.toString(),
                ),
                people = shareholders,
                allPeople = keyPeople,
                candidates = existingCandidates(PartySection.SHAREHOLDER, shareholders, keyPeople, removedPartySections),
                invalidIndex = invalidPartyIndex.value,
                onEdit = remember {
                    KeyPeopleConfirmationScreenEditShareholder(
                        invalidPartyIndex, keyPeople, editingIndex, editorSection, showEditor,
                    )
                },
                onRemove = remember {
                    KeyPeopleConfirmationScreenRemoveShareholder(
                        keyPeople, removedPartySections, invalidPartyIndex,
                    )
                },
                onAddExisting = remember {
                    KeyPeopleConfirmationScreenAddExistingAsShareholder(keyPeople)
                },
                addLabel = stringResource(R.string.kyb_key_people_add_shareholder),
                onAdd = remember {
                    KeyPeopleConfirmationScreenAddNewShareholder(
                        editingIndex, editorSection, showEditor,
                    )
                },
            )

            HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))

            SectionBlock(
                title = stringResource(R.string.kyb_key_people_representatives_title),
                description = stringResource(R.string.kyb_key_people_representatives_desc),
                people = representatives,
                allPeople = keyPeople,
                candidates = existingCandidates(
                    PartySection.REPRESENTATIVE, representatives, keyPeople, removedPartySections,
                ),
                invalidIndex = invalidPartyIndex.value,
                onEdit = remember {
                    KeyPeopleConfirmationScreenEditRepresentative(
                        invalidPartyIndex, keyPeople, editingIndex, editorSection, showEditor,
                    )
                },
                onRemove = remember {
                    KeyPeopleConfirmationScreenRemoveRepresentative(
                        keyPeople, removedPartySections, invalidPartyIndex,
                    )
                },
                onAddExisting = remember {
                    KeyPeopleConfirmationScreenAddExistingAsRepresentative(keyPeople)
                },
                addLabel = stringResource(R.string.kyb_key_people_add_representative),
                onAdd = remember {
                    KeyPeopleConfirmationScreenAddNewRepresentative(
                        editingIndex, editorSection, showEditor,
                    )
                },
            )

            // The coordinator's error text is shown at the end of the scrolling content, so it may
            // need scrolling to see.
            errorMessage?.let { error ->
                Text(
                    text = error,
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        ButtonSeparator()
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // The label switches while loading. The button is disabled both while loading and until
        // canContinue holds.
        PrimaryButton(
            text = if (isLoading) {
                stringResource(R.string.kyb_key_people_submitting)
            } else {
                stringResource(R.string.kyb_key_people_continue_button)
            },
            onClick = KeyPeopleConfirmationScreenValidateAndSubmit(
                coordinator, keyPeople, roleSettings, context, scope, invalidPartyIndex,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = canContinue && !isLoading,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }

    // The sheet stays composed while showEditor is true. Its dismiss lambda only clears that flag
    // and leaves editingIndex as it is.
    if (showEditor.value) {
        SdkBottomSheet(
            { showEditor.value = false },
        ) {
            // A non-negative editingIndex loads that entry from the full list. -1 passes null,
            // which opens the editor for a new party.
            val editing: KybKeyPersonInput? = if (editingIndex.value >= 0) keyPeople[editingIndex.value] else null
            // Ownership-required defaults to false when the session has no value.
            KeyPersonEditor(
                editing,
                editorSection.value,
                roleSettings,
                sessionData?.kybKeyPeopleOwnershipRequired ?: false,
                remember {
                    KeyPeopleConfirmationScreenSaveEditedParty(
                        keyPeople, editingIndex, showEditor,
                    )
                },
                remember { KeyPeopleConfirmationScreenCloseEditor(showEditor) },
            )
        }
    }
}

/**
 * Removes [person] from [section]. A party still shown in another section is only
 * hidden here (or, leaving the UBO section, turned into a shareholder); otherwise
 * it is dropped from the list entirely.
 */
internal fun handleRemove(
    keyPeople: SnapshotStateList<KybKeyPersonInput>,
    removedPartySections: SnapshotStateMap<String, Set<PartySection>>,
    invalidPartyIndex: MutableState<Int>,
    person: KybKeyPersonInput,
    section: PartySection,
) {
    // Sections where the party shows now. For example, a company with role "ubo" that was never
    // hidden gives [UBO, SHAREHOLDER].
    val visibleSections = PARTY_SECTIONS.filter {
        partyBelongsToSection(person, it) && removedPartySections[person.localId]?.contains(it) != true
    }
    // If the party shows elsewhere too, it is kept. Otherwise it falls through and is deleted.
    if (visibleSections.any { it != section }) {
        // Leaving UBO rewrites the role rather than hiding the section. With that role the party
        // fails isUbo, and it only stays visible as a shareholder if isShareholder still holds, as
        // it does for a company.
        if (section == PartySection.UBO) {
            val index = indexOfParty(keyPeople, person)
            if (index >= 0) {
                keyPeople[index] = keyPeople[index].copy(role = "shareholder")
            }
            // Clears all hidden-section records for this party, not only the UBO one.
            removedPartySections.remove(person.localId)
            invalidPartyIndex.value = -1
            return
        }
        // Adds this section to the party's hidden set. For example, the ubo company above removed
        // from SHAREHOLDER gets {SHAREHOLDER} and stays listed under UBO only.
        removedPartySections[person.localId] = (removedPartySections[person.localId] ?: emptySet()) + section
        // Each removal path clears the highlight, since a stale index could point at a different
        // party once the list or its sections change.
        invalidPartyIndex.value = -1
        return
    }
    // Matches by localId, so every entry sharing that id is removed. The id's removal-map entry is
    // dropped with it.
    keyPeople.removeAll { it.localId == person.localId }
    removedPartySections.remove(person.localId)
    invalidPartyIndex.value = -1
}

/**
 * Finds a party by localId rather than equality, so edited copies still match. Returns -1 when
 * absent.
 */
internal fun indexOfParty(keyPeople: SnapshotStateList<KybKeyPersonInput>, person: KybKeyPersonInput): Int =
    keyPeople.indexOfFirst { it.localId == person.localId }

/**
 * Opens the sheet empty. The -1 index makes the sheet pass null to the editor.
 */
internal fun openAddEditor(
    editingIndex: MutableState<Int>,
    editorSection: MutableState<PartySection>,
    showEditor: MutableState<Boolean>,
    section: PartySection,
) {
    editingIndex.value = -1
    editorSection.value = section
    showEditor.value = true
}

internal fun openEditEditor(
    editingIndex: MutableState<Int>,
    editorSection: MutableState<PartySection>,
    showEditor: MutableState<Boolean>,
    index: Int,
    section: PartySection,
) {
    // A -1 from indexOfParty, for a party no longer in the list, leaves the editor closed.
    if (index < 0) return
    editingIndex.value = index
    editorSection.value = section
    showEditor.value = true
}

@Composable
private fun AddEntityPlaceholder(label: String, onClick: () -> Unit) {
    // Full-width 48dp outlined tile. The label is shown with a leading "+ ".
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(ThemeManager.radiusPanel))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+ $label",
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = ThemeManager.button1,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SectionBlock(
    title: String,
    description: String,
    people: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    candidates: List<KybKeyPersonInput>,
    invalidIndex: Int,
    onEdit: (KybKeyPersonInput) -> Unit,
    onRemove: (KybKeyPersonInput) -> Unit,
    onAddExisting: (KybKeyPersonInput) -> Unit,
    addLabel: String,
    onAdd: () -> Unit,
) {
    // Column for one section: heading, description, party cards, optional quick-add chips, then
    // the add tile.
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(
            text = title,
            style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold),
            color = ThemeManager.primary,
        )
        Text(
            text = description,
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
        )
        for (person in people) {
            // The invalid index points into the full list, not this section's slice.
            val index = allPeople.indexOfFirst { it.localId == person.localId }
            // The card is highlighted when the party's index in the full list equals the invalid
            // index. A party not found gets -1, which matches only when no party is flagged.
            KeyPersonCard(person, { onEdit(person) }, { onRemove(person) }, index == invalidIndex)
        }
        // Chips for parties listed elsewhere that may be copied into this section. The whole
        // "quick add" block is skipped when there are none.
        if (candidates.isNotEmpty()) {
            Text(
                text = stringResource(R.string.kyb_key_people_quick_add_existing),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
            ) {
                for (person in candidates) {
                    // Companies show their company name and people their full name. A missing name
                    // shows as "+ " alone.
                    val name = (if (person.entityType == "company") person.companyName else person.fullName) ?: ""
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(ThemeManager.surface2)
                            .clickable { onAddExisting(person) }
                            .padding(
                                horizontal = DiditDimensions.spacingSM,
                                vertical = DiditDimensions.spacingXS,
                            ),
                    ) {
                        Text(
                            text = "+ $name",
                            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
                            color = ThemeManager.button1,
                        )
                    }
                }
            }
        }
        AddEntityPlaceholder(addLabel, onAdd)
    }
}

/** Copy of [person] with a fresh local id and the default role of [section]. */
internal fun clonePartyForSection(person: KybKeyPersonInput, section: PartySection): KybKeyPersonInput =
    person.copy(localId = UUID.randomUUID().toString(), role = SECTION_DEFAULT_ROLE[section])

/** Maps a source role onto the roles a person can hold; unknown roles become "director". */
private fun coerceRoleForPerson(role: String?): String = when (role?.lowercase()) {
    "ubo", "beneficiary", "settlor", "protector", "investor" -> "ubo"
    "shareholder" -> "shareholder"
    "secretary" -> "secretary"
    "authorized_signatory" -> "authorized_signatory"
    "director", "non_executive_director", "chairman", "representative", "founder", "trustee",
    "company_officer", "legal_advisor", "other" -> "director"
    else -> "director"
}

/**
 * Parties from [allPeople] that may be quick-added to [section]: not removed from it,
 * not already in it, not a company when adding representatives, and not a duplicate
 * of someone already listed there.
 */
private fun existingCandidates(
    section: PartySection,
    sectionPeople: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    removedPartySections: Map<String, Set<PartySection>>,
): List<KybKeyPersonInput> {
    // Fingerprints of parties already in this section. Entries in other sections with the same
    // fingerprint are not offered again here.
    val taken = sectionPeople.map { partyFingerprint(it) }.toSet()
    // Four reasons to exclude a party: this section is hidden for it, it already belongs here, it
    // is a company offered as a representative, or it matches an entry already here.
    return allPeople.filterNot { person ->
        removedPartySections[person.localId]?.contains(section) == true ||
            partyBelongsToSection(person, section) ||
            (section == PartySection.REPRESENTATIVE && person.entityType == "company") ||
            partyFingerprint(person) in taken
    }
}

/**
 * Prefers the trimmed full name. Otherwise it joins non-blank first and last names. For example,
 * name "  ", first "Ana", last "" gives "Ana". If all are blank the result is empty.
 */
private fun fullNameForBO(owner: KybBeneficialOwner): String {
    if (owner.name.trim().isNotBlank()) return owner.name.trim()
    return listOf(owner.firstName, owner.lastName)
        .filter { it.trim().isNotBlank() }
        .joinToString(" ")
        .trim()
}

/**
 * Everyone not a UBO and not a shareholder, so roles such as director, secretary and
 * authorized_signatory. A company always fails this because isShareholder is true for it.
 */
private fun isRepresentative(person: KybKeyPersonInput): Boolean =
    !isUbo(person) && !isShareholder(person)

/**
 * A null role yields null after the safe call, which is not in the set. So a person with no role
 * is neither shareholder nor UBO and lands among the representatives.
 */
private fun isShareholder(person: KybKeyPersonInput): Boolean =
    person.entityType == "company" || person.role?.lowercase() in SHAREHOLDER_ROLES

/**
 * The comparison ignores case, so "UBO" and "ubo" both qualify.
 */
private fun isUbo(person: KybKeyPersonInput): Boolean =
    person.role?.lowercase() in UBO_ROLES

/**
 * Priority is company name, then full name, then first and last joined. Emptiness is tested before
 * trimming, so a whitespace-only company name is still picked and trims to "".
 */
private fun nameFromPrefill(party: KybPrefilledParty): String {
    val fromParts = listOfNotNull(party.firstName, party.lastName).joinToString(" ").trim()
    val name = party.companyName?.takeIf { it.isNotEmpty() }
        ?: party.fullName.takeIf { it.isNotEmpty() }
        ?: fromParts
    return name.trim()
}

/**
 * A blank or null nationality falls back to the company country code, and then to "".
 */
private fun nationalityOr(nationality: String?, fallback: String?): String =
    nationality?.takeIf { it.isNotBlank() } ?: fallback ?: ""

/**
 * Returns a whole percent in 0..100. A missing or NaN value gives 0.
 */
private fun ownershipFromBO(owner: KybBeneficialOwner): Int {
    val raw = owner.effectiveOwnershipPercent ?: return 0
    if (raw.isNaN()) return 0
    // Values up to 1 are fractions; scale them to percent.
    val percent = if (raw <= 1.0) raw * 100 else raw
    // kotlin.math.round sends ties to the even integer, so 0.125 becomes 12.5 and then 12. Values
    // above 100 are clamped to 100.
    return round(percent).toInt().coerceIn(0, 100)
}

/**
 * The max shares value is preferred over the min. If neither exists the result is 0.
 */
private fun ownershipFromPrefill(party: KybPrefilledParty): Int {
    val raw = party.ownershipMaxShares ?: party.ownershipMinShares ?: return 0
    // Strips "%" and ">" before parsing, so ">25%" gives 25. A range such as "25-50" does not
    // parse and gives 0.
    val value = raw.trim().replace("%", "").replace(">", "").toDoubleOrNull()
    // Unparsable, negative or over-100 values all give 0 rather than an error. An in-range value
    // is rounded half to even, so "75.5" gives 76.
    if (value == null || value < 0.0 || value > 100.0) return 0
    return round(value).toInt()
}

/**
 * The one place that decides section membership. Every section view, candidate filter and removal
 * check goes through it.
 */
private fun partyBelongsToSection(person: KybKeyPersonInput, section: PartySection): Boolean = when (section) {
    PartySection.UBO -> isUbo(person)
    PartySection.SHAREHOLDER -> isShareholder(person)
    PartySection.REPRESENTATIVE -> isRepresentative(person)
}

/** Identity key used to spot the same party listed twice. */
private fun partyFingerprint(person: KybKeyPersonInput): String {
    // Role and email are not part of the key. So one party listed under two roles has the same
    // fingerprint, and its chip is not offered where it already appears.
    val name = (if (person.entityType == "company") person.companyName else person.fullName) ?: ""
    // Parts are joined with "|" after each passes through PartyFingerprintNormalizePart. A missing
    // nationality or registration number becomes "".
    return listOf(person.entityType, name, person.nationality ?: "", person.registrationNumber ?: "")
        .joinToString("|", transform = PartyFingerprintNormalizePart)
}

/**
 * Adds active officers first and then active beneficial owners. No deduplication is done, so a
 * person who is both appears twice.
 */
private fun prefillFromKybCheck(
    kybCheck: KybCheckResponse,
    countryCode: String?,
): List<KybKeyPersonInput> {
    val result = mutableListOf<KybKeyPersonInput>()
    for (officer in kybCheck.officers) {
        if (!officer.isActive) continue
        result.add(
            KybKeyPersonInput(
                entityType = "person",
                fullName = officer.name.trim().takeIf { it.isNotBlank() },
                role = coerceRoleForPerson(officer.role),
                position = officer.designation,
                ownershipPercent = 0.0,
                nationality = nationalityOr(officer.nationality, countryCode),
                skipVerification = false,
            ),
        )
    }
    for (owner in kybCheck.beneficialOwners) {
        if (!owner.isActive) continue
        // Company owners get no role, so they show only in the shareholder section, because a null
        // role fails isUbo.
        val isCompany = owner.entityType == "company"
        val ownership = ownershipFromBO(owner)
        val name = fullNameForBO(owner)
        if (isCompany) {
            result.add(
                KybKeyPersonInput(
                    entityType = "company",
                    companyName = name.ifBlank { owner.name },
                    registrationNumber = "",
                    email = owner.email ?: "",
                    ownershipPercent = ownership.toDouble(),
                    nationality = countryCode ?: "",
                    skipVerification = false,
                ),
            )
            continue
        }
        // A person owner takes the first listed role, mapped through coerceRoleForPerson, or "ubo"
        // when there are none.
        val role = if (owner.roles.isNotEmpty()) coerceRoleForPerson(owner.roles[0]) else "ubo"
        result.add(
            KybKeyPersonInput(
                entityType = "person",
                fullName = name,
                role = role,
                email = owner.email ?: "",
                ownershipPercent = ownership.toDouble(),
                nationality = countryCode ?: "",
                skipVerification = false,
            ),
        )
    }
    return result
}

private fun prefillFromPrefilledParties(
    parties: List<KybPrefilledParty>,
    countryCode: String?,
): List<KybKeyPersonInput> {
    // An empty input returns at once. The caller already skips this function for null or empty
    // lists.
    if (parties.isEmpty()) return emptyList()
    return parties.map { party ->
        val ownership = ownershipFromPrefill(party).toDouble()
        if (party.entityType == "company") {
            KybKeyPersonInput(
                entityType = "company",
                role = if (party.roles.contains("shareholder")) "shareholder" else "ubo",
                companyName = nameFromPrefill(party),
                registrationNumber = party.registrationNumber ?: "",
                email = party.email ?: "",
                ownershipPercent = ownership,
                nationality = nationalityOr(party.nationality, countryCode),
                skipVerification = false,
            )
        } else {
            KybKeyPersonInput(
                entityType = "person",
                fullName = nameFromPrefill(party),
                role = roleFromPrefill(party),
                position = party.position ?: "",
                email = party.email ?: "",
                ownershipPercent = ownership,
                nationality = nationalityOr(party.nationality, countryCode),
                skipVerification = false,
            )
        }
    }
}

/**
 * Uses the first entry of the roles list, or else the single role field. Either is mapped through
 * coerceRoleForPerson, where unknown or missing roles become "director".
 */
private fun roleFromPrefill(party: KybPrefilledParty): String =
    coerceRoleForPerson(party.roles.firstOrNull() ?: party.role)

/** Returns the first validation error for [person], or null when it is complete. */
internal fun validatePartyInput(person: KybKeyPersonInput, roleSettings: List<KybRoleSettingRaw>?): String? {
    val isCompany = person.entityType == "company"
    val name = if (isCompany) person.companyName else person.fullName
    // Checks run in a fixed order and the first failure is returned. For example, a person with no
    // name and a bad email gets only "Name is required".
    if (name == null || name.isBlank()) return "Name is required"
    val email = person.email?.trim() ?: ""
    // Whether email is required depends on the role, the skipVerification flag and the session's
    // role settings.
    if (partyRequiresEmail(person.role, person.skipVerification, roleSettings) && email.isBlank()) {
        return "Email is required"
    }
    // Format is checked only for non-blank emails, so an optional empty email passes.
    if (email.isNotBlank() && !EMAIL_REGEX.matches(email)) return "Invalid email"
    // Only people need a role. Companies may have none, as prefill from the KYB check leaves them.
    if (!isCompany && person.role.isNullOrBlank()) return "Role is required"
    // A null ownership fails, but 0.0 is accepted, which covers officers seeded at 0%.
    val ownership = person.ownershipPercent ?: return "Ownership is required"
    if (ownership < 0.0 || ownership > 100.0) return "Ownership must be 0-100"
    // Whitespace-only nationality counts as missing. Null is returned only after every check
    // passes.
    if ((person.nationality?.trim() ?: "").isBlank()) return "Nationality is required"
    return null
}
