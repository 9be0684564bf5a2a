/*
 * Drives one passport chip read over Android Reader Mode and publishes its state through four
 * StateFlows (reading flag, progress, error, result) for a UI to collect. startReading checks the
 * key and adapter, then enables Reader Mode. Each discovered tag goes through handleTagDiscovered,
 * which admits one tag at a time and hands it to processTag on an IO coroutine. processTag
 * connects IsoDep, authenticates with PACE or falls back to BAC, and then readDataGroups turns
 * each listed data group into a hex string. Failures are mapped to NfcError by handleReadError,
 * while stopReading and reset share a volatile cancel flag with the worker thread.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.features.nfc.models.NfcReadProgress
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.features.nfc.models.toHexString
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manager for NFC/JMRTD passport reading using Android Reader Mode.
 */
internal class NfcReaderManager {

    // State exposed to UI
    private val _isReading = MutableStateFlow(false)
    /**
     * Set true by startReading and set false when a read finishes, fails or is stopped, so a UI
     * can use it to show a scanning state.
     */
    val isReading: StateFlow<Boolean> = _isReading.asStateFlow()

    private val _progress = MutableStateFlow(NfcReadProgress())
    /**
     * Phase moves from WAITING to AUTHENTICATING to READING to SUCCESS, and overallProgress only
     * advances while data groups are being read.
     */
    val progress: StateFlow<NfcReadProgress> = _progress.asStateFlow()

    private val _error = MutableStateFlow<NfcError?>(null)
    /**
     * Null while a read is running or after reset; otherwise it holds the last NfcError set by a
     * failed start or a mapped read error.
     */
    val error: StateFlow<NfcError?> = _error.asStateFlow()

    private val _readResult = MutableStateFlow<NfcReadResult?>(null)
    /**
     * Set only when both DG1 and DG2 were read, and cleared by each startReading and reset.
     */
    val readResult: StateFlow<NfcReadResult?> = _readResult.asStateFlow()

    // Internal state
    private var currentActivity: Activity? = null
    /**
     * Stored only after startReading's NFC checks pass; disableReaderMode needs both this and
     * currentActivity to undo enableReaderMode on the same activity.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Kept so the IO worker can build the BAC key; processTag dereferences it with !!, so it must
     * still be set when a tag arrives.
     */
    private var mrzKey: String? = null

    /**
     * Written on the caller's thread by stopReading and reset and read on the IO worker, hence
     * volatile. It is checked at tag admission, between data groups and before reporting errors,
     * so a transfer already in progress is not interrupted.
     */
    @Volatile
    private var isCancelled: Boolean = false

    // Data groups to read
    private val dataGroupsToRead = listOf(
        PassportService.EF_DG1, // MRZ
        PassportService.EF_DG2, // Face
        PassportService.EF_DG7, // Signature
        PassportService.EF_DG11, // Additional personal details
        PassportService.EF_SOD  // Security object
    )

    /**
     * Supplies both the map keys and the log names, and the keys must match the "DG1" and "DG2"
     * strings that the final validation in readDataGroups looks up.
     */
    private val dataGroupNames = mapOf(
        PassportService.EF_DG1 to "DG1",
        PassportService.EF_DG2 to "DG2",
        PassportService.EF_DG7 to "DG7",
        PassportService.EF_DG11 to "DG11",
        PassportService.EF_SOD to "SOD"
    )

    // Essential data groups — failure to read these should abort the operation
    private val requiredDataGroups = setOf(
        PassportService.EF_DG1,
        PassportService.EF_DG2
    )

    // Prevents concurrent tag processing
    private val isProcessingTag = AtomicBoolean(false)

    // Coroutine scope for IO operations
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        /**
         * Reader Mode flags for reading passport NFC tags.
         */
        private const val READER_MODE_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
                // Polls NFC-A and NFC-B only, and skipping the NDEF check lets the platform hand
                // over the tag without first trying to read NDEF from it.
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        /** IsoDep transceive timeout in milliseconds. */
        private const val CLIENT_NFC_TIMEOUT_MS = 30_000
    }

    // ========================================
    // Public API
    // ========================================

    /**
     * Starts NFC reading using Reader Mode.
     *
     * @param activity The Activity to enable Reader Mode on
     * @param mrzKey The MRZ key for BAC/PACE authentication (document number, DOB, expiry)
     */
    fun startReading(activity: Activity, mrzKey: String) {
        // An empty key sets only the error and returns, so isReading and the other flows keep
        // their previous values.
        if (mrzKey.isEmpty()) {
            _error.value = NfcError.NoMrzKey
            return
        }

        this.mrzKey = mrzKey
        this.currentActivity = activity
        // The flows are reset before the adapter checks, so a failed check leaves isReading false
        // next to a fresh error.
        _isReading.value = true
        _error.value = null
        _readResult.value = null
        _progress.value = NfcReadProgress(0f, null, NfcReadPhase.WAITING)

        val nfcManager = NfcAvailability.getAdapter(activity)
        if (nfcManager == null) {
            _error.value = NfcError.NfcNotAvailable
            _isReading.value = false
            return
        }

        if (!nfcManager.isEnabled) {
            _error.value = NfcError.NfcDisabled
            _isReading.value = false
            return
        }

        // The busy flag and cancel flag are cleared here so that a previous stop or an abandoned
        // tag cannot block the new session.
        nfcAdapter = nfcManager
        isCancelled = false
        isProcessingTag.set(false)

        // Enable Reader Mode
        val options = Bundle().apply {
            // Presence check delay of 10 seconds
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 10_000)
        }

        // The callback passes every discovered tag to handleTagDiscovered; the presence-check
        // delay in options sets how often the platform checks that the tag is still there.
        nfcManager.enableReaderMode(
            activity,
            { tag -> handleTagDiscovered(tag) },
            READER_MODE_FLAGS,
            options
        )

        SdkLogger.i("[NfcReaderManager] Reader mode enabled, waiting for tag...")
    }

    /**
     * Stops the NFC reading process and disables Reader Mode.
     */
    fun stopReading() {
        // Setting the flag first lets the worker stop at the next data-group boundary and keeps it
        // from reporting the exception that a dropped connection may raise.
        isCancelled = true
        disableReaderMode()
        _isReading.value = false
    }

    /**
     * Resets the NFC manager state.
     */
    fun reset() {
        // Stops first, then clears every flow and field, so the next startReading begins from
        // default progress with no stale key or activity.
        stopReading()
        _progress.value = NfcReadProgress()
        _error.value = null
        _readResult.value = null
        mrzKey = null
        currentActivity = null
        nfcAdapter = null
        isProcessingTag.set(false)
        isCancelled = false
    }

    // ========================================
    // Reader Mode Callback Handler
    // ========================================

    /**
     * Handles NFC tag discovery from Reader Mode.
     *
     * Uses [isProcessingTag] to ignore tags discovered while one is already being processed.
     */
    private fun handleTagDiscovered(tag: Tag) {
        // compareAndSet makes admission atomic, so a second tag arriving mid-read is dropped;
        // processTag releases the flag when it exits.
        if (!isProcessingTag.compareAndSet(false, true)) {
            SdkLogger.w("[NfcReaderManager] Tag discovered but already processing, ignoring")
            return
        }

        // A tag that arrives after stopReading is rejected, and the flag is released so it does
        // not stay set.
        if (isCancelled) {
            isProcessingTag.set(false)
            return
        }

        SdkLogger.i("[NfcReaderManager] Tag discovered")

        // Blocking chip I/O runs on Dispatchers.IO, and the SupervisorJob keeps one failed read
        // from cancelling the scope for later tags.
        ioScope.launch {
            processTag(tag)
        }
    }

    // ========================================
    // Tag Processing
    // ========================================

    private fun processTag(tag: Tag) {
        // A tag that IsoDep cannot handle is reported as TagLost, and the session ends here
        // without the finally cleanup below.
        val isoDep = IsoDep.get(tag)
        if (isoDep == null) {
            _error.value = NfcError.TagLost
            _isReading.value = false
            isProcessingTag.set(false)
            disableReaderMode()
            return
        }

        try {
            // The timeout is set before connect and applies to each transceive for the whole read.
            isoDep.timeout = CLIENT_NFC_TIMEOUT_MS
            isoDep.connect()

            SdkLogger.i("[NfcReaderManager] IsoDep connected, timeout=${isoDep.timeout}ms")

            // Update progress
            _progress.value = _progress.value.copy(phase = NfcReadPhase.AUTHENTICATING)

            // Create BACKeySpec
            val mrz = mrzKey!!
            // A key shorter than 15 characters throws IllegalArgumentException here, which
            // handleReadError reports as NoMrzKey.
            val bacKeySpec = parseMrzKey(mrz)

            // Initialize PassportService with the IsoDep connection
            val cardService = CardService.getInstance(isoDep)
            cardService.open()

            val service = PassportService(
                cardService,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
                false, // isSFIEnabled
                false  // shouldCheckMAC
            )

            service.open()

            // Try PACE first, fallback to BAC
            var paceSucceeded = false
            // Any failure to read or parse EF.CardAccess falls into the outer catch, leaving
            // paceSucceeded false so BAC is used.
            try {
                // Read EF.CardAccess to find the supported PACE parameters
                val cardAccessStream = CardAccessFile(service.getInputStream(
                    PassportService.EF_CARD_ACCESS,
                    PassportService.DEFAULT_MAX_BLOCKSIZE
                ))
                val securityInfos = cardAccessStream.securityInfos
                val paceInfos = securityInfos.filterIsInstance<PACEInfo>()

                if (paceInfos.isNotEmpty()) {
                    // Each advertised PACE configuration is tried in order; the first success ends
                    // the loop, and any Throwable moves on to the next entry.
                    for (paceInfo in paceInfos) {
                        try {
                            service.doPACE(
                                bacKeySpec,
                                paceInfo.objectIdentifier,
                                PACEInfo.toParameterSpec(paceInfo.parameterId),
                                paceInfo.parameterId
                            )
                            paceSucceeded = true
                            break
                        } catch (e: Throwable) { // Catch Throwable for AbstractMethodError
                            continue
                        }
                    }
                }
            } catch (e: Exception) {
                SdkLogger.w("[NfcReaderManager] PACE unavailable, using BAC: ${e.message}")
            }

            // Fallback: use BAC if PACE not available or failed
            service.sendSelectApplet(paceSucceeded)
            // sendSelectApplet is told whether PACE ran, and BAC runs only when no PACE attempt
            // succeeded; a BAC failure propagates to the outer catch.
            if (!paceSucceeded) {
                service.doBAC(bacKeySpec)
            }

            SdkLogger.i("[NfcReaderManager] Authenticated (PACE=$paceSucceeded)")

            // Read data groups
            readDataGroups(service)

        } catch (e: Exception) {
            // After a stop, the exception is swallowed, so a user cancel does not surface as an
            // error.
            if (!isCancelled) {
                handleReadError(e)
            }
        } finally {
            // Runs on success, failure and cancel alike: it closes the connection, frees the busy
            // flag and disables Reader Mode, so a new startReading is needed before another tag is
            // accepted.
            try {
                isoDep.close()
            } catch (_: Exception) {
                // Ignore close errors
            }
            isProcessingTag.set(false)
            disableReaderMode()
        }
    }

    /**
     * The key is read from its end, because only the document number has a variable length.
     */
    private fun parseMrzKey(mrz: String): BACKeySpec {
        SdkLogger.d("[NfcReaderManager] Parsing MRZ key (length=${mrz.length})")

        // MRZ must contain: documentNumber + checkDigit(1) + DOB(6) + checkDigit(1) + expiry(6) + checkDigit(1)
        if (mrz.length < 15) {
            SdkLogger.e("[NfcReaderManager] MRZ key too short: ${mrz.length}")
            throw IllegalArgumentException("MRZ key too short: ${mrz.length} characters")
        }

        // Parse from the end to extract fixed-length segments
        val expiry = mrz.substring(mrz.length - 7, mrz.length)   // "YYMMDD" + checkDigit
        val dob = mrz.substring(mrz.length - 14, mrz.length - 7) // "YYMMDD" + checkDigit
        // Example: a 24-character key gives expiry from indices 17 to 23, DOB from 10 to 16, and a
        // 10-character document part whose last character is dropped below, leaving 9.
        var documentNumber = mrz.substring(0, mrz.length - 14)

        // Extract date values (without check digits)
        val expiryDate = expiry.substring(0, 6)
        val dobDate = dob.substring(0, 6)

        // Document number check digit is also at the end (1 digit)
        if (documentNumber.length > 1) {
            // At the 15-character minimum the document part is a single character, and it is kept
            // as is.
            documentNumber = documentNumber.substring(0, documentNumber.length - 1)
        }

        SdkLogger.d("[NfcReaderManager] Parsed MRZ (docNum length=${documentNumber.length})")

        // Both dates reach BACKey as the six characters before their check digits.
        return BACKey(documentNumber, dobDate, expiryDate)
    }

    private fun readDataGroups(service: PassportService) {
        val dataGroupFiles = mutableMapOf<String, String>()
        var sodData: String? = null
        // Failed optional groups still count as completed. With 5 groups, the fraction shown
        // before the third read is 2/5 = 0.4.
        val totalGroups = dataGroupsToRead.size
        var completedGroups = 0

        _progress.value = _progress.value.copy(phase = NfcReadPhase.READING, overallProgress = 0f)

        // Use dataGroupsToRead as the single source of truth for both the loop and
        // progress calculations, ensuring the denominator matches the actual number of reads.
        for (dgFid in dataGroupsToRead) {
            // Returns without setting a result, an error or isReading; stopReading has already set
            // isReading to false.
            if (isCancelled) {
                SdkLogger.i("[NfcReaderManager] Reading cancelled by user")
                return
            }

            // A group without a name would be skipped without being counted, but every listed
            // group has one.
            val dgName = dataGroupNames[dgFid] ?: continue
            val isRequired = dgFid in requiredDataGroups

            _progress.value = _progress.value.copy(
                currentDataGroup = dgName,
                overallProgress = completedGroups.toFloat() / totalGroups
            )

            try {
                SdkLogger.d("[NfcReaderManager] Reading $dgName...")

                val inputStream = service.getInputStream(dgFid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                // The whole file is read into memory before it is hex encoded.
                val bytes = inputStream.readBytes()

                // SOD — saved as signedData separately, not in dataGroupFiles
                if (dgFid == 0x11D.toShort()) {
                    // Bytes from the group matching this literal are stored in sodData rather than
                    // the map, so they never count toward the DG1/DG2 check.
                    sodData = bytes.toHexString()
                } else {
                    dataGroupFiles[dgName] = bytes.toHexString()
                }

                completedGroups++
                SdkLogger.i("[NfcReaderManager] Read $dgName: ${bytes.size} bytes")

            } catch (e: Exception) {
                if (isRequired) {
                    SdkLogger.e("[NfcReaderManager] Failed to read required $dgName: ${e.message}")
                    // Rethrowing ends the whole read in processTag and routes it through
                    // handleReadError.
                    throw e
                } else {
                    // Optional data group - log and continue
                    SdkLogger.w("[NfcReaderManager] Failed to read optional $dgName: ${e.message}")
                    completedGroups++
                }
            }
        }

        // Validate required data groups are present
        val hasDG1 = dataGroupFiles.containsKey("DG1")
        val hasDG2 = dataGroupFiles.containsKey("DG2")

        // SUCCESS and the result are published only when both DG1 and DG2 hex strings are in the
        // map; otherwise DataReadFailed is set.
        if (hasDG1 && hasDG2) {
            _progress.value = _progress.value.copy(phase = NfcReadPhase.SUCCESS, overallProgress = 1f)
            _readResult.value = NfcReadResult(
                dataGroupFiles,
                sodData
            )
            _isReading.value = false
            SdkLogger.i("[NfcReaderManager] All data groups read successfully")
        } else {
            _error.value = NfcError.DataReadFailed
            _isReading.value = false
            SdkLogger.e("[NfcReaderManager] Missing required data groups (DG1 or DG2)")
        }
    }

    // ========================================
    // Error Handling
    // ========================================

    private fun handleReadError(e: Exception) {
        _isReading.value = false

        // Map Java/SCUBA exceptions to user-friendly errors
        val nfcError = when {
            // TagLostException and other IOExceptions both map to TagLost.
            e is TagLostException -> {
                NfcError.TagLost
            }
            e is IOException -> {
                NfcError.TagLost
            }
            e is CardServiceException -> {
                // The type is chosen from lowercase substrings of the message, and tag-related
                // words are tested first. For example, "BAC failed" becomes AuthenticationFailed,
                // but a message containing both "connection" and "auth" becomes TagLost.
                val message = e.message?.lowercase() ?: ""
                when {
                    message.contains("tag") || message.contains("lost") || message.contains("connection") -> {
                        NfcError.TagLost
                    }
                    message.contains("auth") || message.contains("bac") || message.contains("pace") -> {
                        NfcError.AuthenticationFailed
                    }
                    else -> {
                        NfcError.ReaderError(e.message ?: "Card service error")
                    }
                }
            }
            // Covers the too-short key rejected by parseMrzKey, which is reported as NoMrzKey.
            e is IllegalArgumentException -> {
                NfcError.NoMrzKey
            }
            else -> {
                NfcError.ReaderError(e.message ?: "Unknown NFC error")
            }
        }

        _error.value = nfcError
        SdkLogger.e("[NfcReaderManager] Read error: ${e.message}")
    }

    /**
     * Does nothing unless both the activity and the adapter were stored by startReading. Platform
     * exceptions are logged rather than thrown, because this also runs inside processTag's finally
     * block.
     */
    private fun disableReaderMode() {
        try {
            val activity = currentActivity
            val adapter = nfcAdapter
            if (activity != null && adapter != null) {
                adapter.disableReaderMode(activity)
            }
        } catch (e: Exception) {
            SdkLogger.w("[NfcReaderManager] Error disabling reader mode: ${e.message}")
        }
    }
}
