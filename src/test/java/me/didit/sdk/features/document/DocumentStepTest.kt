package me.didit.sdk.features.document

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.poa.pdfDocument
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.DocumentDetailsRaw
import me.didit.sdk.models.session.DocumentsAllowed
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import verificationapi.VerificationApiServer

/**
 * Every test calls startSession first and then shows the screen, so the lateinit fields below are
 * set fresh for each test before any helper runs.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentStepTest {

    /** The type of the files a picker hands back (content://<authority>/<absolute path>). */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type comes from the text after the last dot, case kept as is. For example,
         * "scan.PDF" yields "PDF", which matches neither branch and falls to image/jpeg. A path
         * with no dot yields the whole path and also gives image/jpeg.
         */
        override fun getType(uri: Uri): String = when (uri.path!!.substringAfterLast('.')) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            else -> "image/jpeg"
        }
        /**
         * The remaining operations answer nothing. A picked file's bytes come from the input
         * stream supplier that pick registers on the shadow content resolver, not from this
         * provider.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    private lateinit var coordinator: DocumentCoordinator
    /**
     * The coordinator's setOnResponse fills this list. The flow tests expect exactly one response
     * once the step is finished.
     */
    private val responses = mutableListOf<NextStepResponse>()

    /** The SDK started on the document session (edited by [edit]), its coordinator at the OCR step. */
    private fun startSession(edit: (String) -> String = { it }) {
        // The edit rewrites the session JSON text before it is served. The tests use it to drop
        // "UPLOAD" from the capture methods. If the quoted text isn't found, replace leaves the
        // JSON unchanged.
        server = startApiServer("document.json", edit)
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Robolectric.setupContentProvider(PickedFiles::class.java, FILES)
        seedGeolocation(host, "token-document")
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-document") { }
        // This must finish before the coordinator starts, because start reads
        // DiditSdk.sessionStepData, which is only filled once the SDK is Ready.
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        coordinator = DocumentCoordinator()
        coordinator.setOnResponse { responses += it }
        coordinator.start(SessionCurrentStep.OCR, DiditSdk.sessionStepData)
    }

    @After
    fun tearDown() {
        // The capture test sets this property to a generated photo. Clearing it here keeps later
        // tests on the camera's default frames.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        // server is lateinit, so a test that fails before startSession makes this line throw
        // instead of shutting down.
        server.shutdown()
    }

    private fun ComposeUiTest.showDocumentStep() = setContent {
        // The view gets the activity both as its context and as its lifecycle owner. That way its
        // permission requests and picker launches land on host, where shadowOf(host) can see them.
        CompositionLocalProvider(LocalContext provides host, LocalLifecycleOwner provides host) {
            DocumentStepView(coordinator, 3, 0, onComplete = {})
        }
    }

    /** Lets time run (the compose clock along with the main looper) until [condition] holds. */
    private fun ComposeUiTest.await(condition: () -> Boolean) = try {
        // Each poll moves the compose test clock forward 20 ms and waits for idle before checking,
        // so animations and recompositions keep up with the looper for up to 30 s.
        waitUntil(30_000) {
            mainClock.advanceTimeBy(20)
            waitForIdle()
            condition()
        }
    } catch (e: IllegalStateException) {
        // On timeout the error lists every node's Text values, but not field contents or content
        // descriptions. This shows what the screen held when the wait gave up.
        val texts = onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        throw IllegalStateException("timed out; the screen shows $texts", e)
    }

    /**
     * This is a substring match, so shows("Spain") also holds when only a longer text such as a
     * sentence mentioning Spain is on screen.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.awaitText(text: String) = await { shows(text) }

    /**
     * onNodeWithText needs exactly one node with exactly this text. The tap fails if the text is
     * missing or shown twice, which is why the upload card has its own matcher.
     */
    private fun ComposeUiTest.tap(text: String) = onNodeWithText(text).performClick()

    private fun text(id: Int, vararg args: Any) = host.getString(id, *args)

    /** The shutter: the big round button of the capture screen. */
    private val shutter = hasClickAction() and SemanticsMatcher("round 72dp button") {
        // A node matches only if it has no content description, is square, is wider than 60 dp and
        // is not disabled. A 72 dp round button passes, while a 48 dp icon or any described button
        // does not. A disabled shutter doesn't count as offered.
        it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
            it.size.width == it.size.height &&
            with(it.layoutInfo.density) { it.size.width.toDp() } > 60.dp &&
            it.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Answers the camera permission request the screen made after the one answered last. */
    private fun ComposeUiTest.answerCameraRequest(granted: Boolean) {
        // This waits for a request whose code differs from the last one answered. Because
        // answeredRequest starts at -1, the screen's first request counts.
        await { shadowOf(host).lastRequestedPermission?.let { it.requestCode != answeredRequest } == true }
        val request = shadowOf(host).lastRequestedPermission
        // Only the camera permission is expected. A request for more permissions fails the test
        // here.
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        if (granted) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The code is recorded before dispatching, so the next answerCameraRequest waits for a
        // later request and does not re-answer this one.
        answeredRequest = request.requestCode
        // As Android delivers it (which also lets the activity ask again)
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // Activity.dispatchRequestPermissionsResult(int, Intent) is called by reflection. The
        // result then reaches the activity's result handling the same way a real system answer
        // would.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, host, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer),
        )
    }

    private var answeredRequest = -1

    /** Lets the camera stream for a while (real frames, and the screen's clock along). */
    private fun ComposeUiTest.letTheCameraRoll() = repeat(60) {
        // Over 60 rounds the screen's clock moves about 1.2 s. The main looper is drained and real
        // time passes alongside, so camera frames produced off the main thread arrive between
        // rounds.
        mainClock.advanceTimeBy(20)
        waitForIdle()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Takes the photo with the shutter once it is offered and the camera has been streaming. */
    private fun ComposeUiTest.shoot() {
        // The shutter is only present once the matcher's conditions hold. The camera must then
        // stream for a while before the click, and onNode needs a single shutter on screen.
        await { onAllNodes(shutter).fetchSemanticsNodes().isNotEmpty() }
        letTheCameraRoll()
        onNode(shutter).performClick()
    }

    /** Taps the upload card (whose texts the screen's header repeats). */
    private fun ComposeUiTest.tapUploadCard() =
        onNode(hasText(text(R.string.document_choose_from_device)) and hasClickAction()).performClick()

    /** Answers the file or photo picker the screen opened with [file]. */
    private fun ComposeUiTest.pick(file: File) {
        await { shadowOf(host).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host).nextStartedActivityForResult
        val uri = Uri.parse("content://$FILES${file.absolutePath}")
        shadowOf(host.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A document photo: a card with a photo and text lines on a dark table, as a JPEG of [width]x[height]. */
    private fun documentImage(width: Int = 1000, height: Int = 700): File {
        // With the default 1000x700, the card is at (100, 87) and measures 800x525. The photo
        // block is at (166, 175) and measures 200x233. The five text lines start at x 500 and are
        // 250 wide and 17 high, at y 175, 233, 291, 350 and 408.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(40, 44, 52)
        g.fillRect(0, 0, width, height)
        g.color = java.awt.Color(226, 220, 200)
        g.fillRoundRect(width / 10, height / 8, width * 8 / 10, height * 6 / 8, 30, 30)
        g.color = java.awt.Color(90, 80, 70)
        g.fillRect(width / 6, height / 4, width / 5, height / 3)
        for (line in 0 until 5) g.fillRect(width / 2, height / 4 + line * height / 12, width / 4, height / 40)
        g.dispose()
        // The .jpg suffix makes the nested provider report image/jpeg for the picked URI.
        return File.createTempFile("document", ".jpg").also { ImageIO.write(image, "jpg", it) }
    }

    /**
     * The .pdf suffix makes the provider report application/pdf, whatever the bytes contain.
     */
    private fun pdfFile(bytes: ByteArray): File = File.createTempFile("picked", ".pdf").also { it.writeBytes(bytes) }

    @Test
    fun theCountryAndADocumentTypeAreChosenOrSkippedWhenThereIsOneOfEach() = runComposeUiTest {
        // Only the camera is allowed here, so the selection's button reads "take photo front"
        // rather than offering an upload.
        startSession { it.replace("\"CAMERA_SCAN\", \"UPLOAD\"", "\"CAMERA_SCAN\"") }
        assertEquals(DocumentScreen.SELECT, coordinator.currentScreen.value)
        showDocumentStep()

        // Preselected from the session; only the enabled documents of Spain are offered
        awaitText("Spain")
        assertTrue(shows(text(R.string.document_type_passport)) && shows(text(R.string.document_type_id_card)))
        assertTrue(!shows(text(R.string.document_type_drivers_license)))

        // Another country through the selection modal and its search
        tap("Spain")
        awaitText(text(R.string.country_search_placeholder))
        // The country search field is the only node that takes text, so onNode matches it alone.
        onNode(hasSetTextAction()).performTextReplacement("fra")
        awaitText("France")
        tap("France")
        awaitText("France")
        assertTrue(!shows(text(R.string.document_type_passport)))
        tap(text(R.string.document_take_photo_front))
        // Tapping the capture button moves the coordinator to FRONT_SCAN, which is awaited before
        // the choices are read.
        await { coordinator.currentScreen.value == DocumentScreen.FRONT_SCAN }
        assertEquals("FRA", coordinator.selectedCountryCode.value)
        assertEquals(DocumentType.ID_CARD, coordinator.selectedDocumentType.value)

        // One country with one document: the selection is skipped
        val onlySpanishPassports = DocumentsAllowed.from(mapOf("ESP" to CountryDocumentsRaw(passport = DocumentDetailsRaw(enabled = 1))))
        // A second coordinator is started with Spain's passport as the only allowed document.
        // start picks both the country and the type itself and goes straight to FRONT_SCAN,
        // without any screen.
        val skipping = DocumentCoordinator()
        skipping.start(SessionCurrentStep.OCR, DiditSdk.sessionStepData!!.withUpdatedDocumentsAllowed(onlySpanishPassports))
        assertEquals(DocumentScreen.FRONT_SCAN, skipping.currentScreen.value)
        assertEquals("ESP", skipping.selectedCountryCode.value)
        assertEquals(DocumentType.PASSPORT, skipping.selectedDocumentType.value)
    }

    @Test
    fun theCameraCapturesTheFrontThenTheBackAfterARefusedBlankShot() = runComposeUiTest {
        startSession { it.replace("\"CAMERA_SCAN\", \"UPLOAD\"", "\"CAMERA_SCAN\"") }
        // The detection model is on the device: auto-capture runs, finds nothing, and the shutter comes later
        File(host.cacheDir, "DiditModels").mkdirs()
        File(host.cacheDir, "DiditModels/model_float16_5.tflite").writeBytes(ByteArray(64) { it.toByte() })
        coordinator.didSelectDocument(DocumentType.ID_CARD, "ESP")
        showDocumentStep()

        // Camera refused: the permission screen; trying again and allowing opens the camera
        answerCameraRequest(granted = false)
        awaitText(text(R.string.camera_permission_denied))
        assertTrue(shows(text(R.string.open_settings)))
        tap(text(R.string.common_try_again))
        answerCameraRequest(granted = true)
        awaitText(text(R.string.document_camera_front_title))
        // The camera menu lists the device's cameras; the back one stays chosen
        tap(text(R.string.camera_switch_button))
        awaitText("Front camera")
        tap("Back camera")
        // Auto-detection is looking for the document: no shutter yet
        awaitText(text(R.string.instruction_place_document))
        // While auto-detection is running, no node matches the shutter matcher.
        assertTrue(onAllNodes(shutter).fetchSemanticsNodes().isEmpty())

        // The camera sees a blank frame: the API cannot read it, the sheet offers a retry
        shoot()
        awaitText(text(R.string.upload_error_validation_failed))
        // The refused shot leaves the session on OCR.
        assertEquals("OCR", server.currentStep)

        // The camera provider reads frames from the JPEG at this property's path from now on,
        // until tearDown clears it.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, documentImage().absolutePath)
        tap(text(R.string.upload_scan_the_front))
        shoot()
        awaitText(text(R.string.upload_front_side_verified))
        // Once the front is accepted, the server moves on to OCR_BACK.
        assertEquals("OCR_BACK", server.currentStep)

        tap(text(R.string.upload_scan_back))
        await { coordinator.currentScreen.value == DocumentScreen.BACK_SCAN }
        awaitText(text(R.string.document_camera_back_title))
        shoot()
        awaitText(text(R.string.upload_document_verified))
        await { responses.isNotEmpty() }
        assertEquals(SessionCurrentStep.LIVENESS, responses.single().nextStepEnum)
        assertEquals("LIVENESS", server.currentStep)
    }

    @Test
    fun aPassportPhotoIsUploadedAfterATooSmallOneIsRefused() = runComposeUiTest {
        startSession()
        coordinator.didSelectDocument(DocumentType.PASSPORT, "ESP")
        // The session allows uploads, so choosing a document opens UPLOAD_FRONT instead of the
        // camera.
        assertEquals(DocumentScreen.UPLOAD_FRONT, coordinator.currentScreen.value)
        showDocumentStep()

        awaitText(text(R.string.document_choose_from_device))
        tapUploadCard()
        tap(text(R.string.document_photo_library))
        // A 200x140 photo is refused as too small, while the default 1000x700 photo below is
        // accepted.
        pick(documentImage(200, 140))
        awaitText(text(R.string.upload_error_image_too_small))
        tap(text(R.string.common_ok))

        tapUploadCard()
        tap(text(R.string.document_photo_library))
        pick(documentImage())
        tap(text(R.string.document_confirm))
        await { responses.isNotEmpty() }
        // A passport has no back: the session goes past OCR_BACK
        assertEquals(SessionCurrentStep.LIVENESS, responses.single().nextStepEnum)
        assertEquals("LIVENESS", server.currentStep)
    }

    @Test
    fun aCutOffPdfIsRefusedAndAProtectedOneUntilItsPasswordIsGiven() = runComposeUiTest {
        startSession()
        coordinator.didSelectDocument(DocumentType.ID_CARD, "ESP")
        showDocumentStep()

        awaitText(text(R.string.document_choose_from_device))
        tapUploadCard()
        tap(text(R.string.document_browse_files))
        // copyOf(47) keeps only the first 47 bytes of a valid PDF, which yields the cut-off file
        // the screen must refuse.
        pick(pdfFile(pdfDocument("ID card").copyOf(47)))
        tap(text(R.string.document_confirm))
        awaitText(text(R.string.error_pdf_could_not_process))
        assertEquals("OCR", server.currentStep)

        // AES-256 encrypted
        tap(text(R.string.common_try_again))
        tapUploadCard()
        tap(text(R.string.document_browse_files))
        pick(pdfFile(pdfDocument("ID card", password = "1234")))
        // Not found encrypted on the device: the API asks for the password
        tap(text(R.string.document_confirm))
        awaitText(text(R.string.pdf_password_title))
        // The password field is the only text-taking node on screen, so the wrong password goes
        // into it.
        onNode(hasSetTextAction()).performTextReplacement("0000")
        tap(text(R.string.pdf_unlock))
        // A wrong password: the API refuses it and the password is asked again
        awaitText(text(R.string.pdf_password_incorrect))
        assertEquals("OCR", server.currentStep)

        onNode(hasSetTextAction()).performTextReplacement("1234")
        tap(text(R.string.pdf_unlock))
        // An ID card has a back, so after the front is accepted the coordinator moves to
        // UPLOAD_BACK.
        await { coordinator.currentScreen.value == DocumentScreen.UPLOAD_BACK }
        assertEquals("OCR_BACK", server.currentStep)
    }

    @Test
    fun aDocumentTypeTheSessionDoesNotAllowIsRefused() = runComposeUiTest {
        startSession()
        coordinator.didSelectDocument(DocumentType.DRIVERS_LICENSE, "ESP")
        showDocumentStep()

        awaitText(text(R.string.document_choose_from_device))
        tapUploadCard()
        tap(text(R.string.document_photo_library))
        pick(documentImage())
        tap(text(R.string.document_confirm))
        // The error names the document type's display name and the country's name, formatted into
        // the resource string.
        awaitText(text(R.string.error_document_not_supported, DocumentType.DRIVERS_LICENSE.displayName, "Spain"))
        assertEquals("OCR", server.currentStep)
        // A refused document emits no response from the coordinator.
        assertTrue(responses.isEmpty())
    }

    private companion object {
        /**
         * This authority must be the one in the URIs that pick builds, and the one the provider is
         * registered under in startSession.
         */
        const val FILES = "me.didit.sdk.test.files"
    }
}
