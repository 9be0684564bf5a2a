package me.didit.sdk.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.compose.ui.unit.dp
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Does what a person does on an activity whose content setContent composed headless (the ComponentActivity
 * stand-in's [ComponentActivity.composeScene]): reads the texts on screen, taps them, types into fields,
 * presses back, answers a file picker, and saves what the screen shows as a PNG.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class ScreenDriver(val activity: ComponentActivity) {

    /**
     * Fails when the activity has composed nothing.
     */
    private val scene: ImageComposeScene
        get() = checkNotNull(activity.composeScene) { "nothing on screen" }

    /** Lets [millis] of time pass on the main looper (frames, animations, posted work, network answers). */
    fun settle(millis: Long = 400) {
        var left = millis
        while (left > 0) {
            // Each step is one 16 ms frame of looper time: settle(400) runs 25 steps and
            // settle(48) runs 3. The 2 ms sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
            left -= 16
        }
    }

    /** Waits (bounded) until [condition] holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows: ${texts()}" }
            settle(48)
        }
    }

    private fun nodes(): List<SemanticsNode> {
        // Returns an empty list rather than failing, so texts and shows work before content
        // appears.
        if (activity.composeScene == null) return emptyList()
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Walks each owner's tree depth first, parents before children.
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The texts on screen (texts, field contents and content descriptions), top to bottom. */
    fun texts(): List<String> = nodes().flatMap { it.ownTexts() }.filter { it.isNotBlank() }

    /**
     * Matches when any text contains the given text.
     */
    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /**
     * An exact match beats a partial one, and among matches the last in walk order wins.
     */
    private fun find(text: String): SemanticsNode =
        nodes().filter { node -> node.ownTexts().any { it == text } }.lastOrNull()
            ?: nodes().filter { node -> node.ownTexts().any { it.contains(text) } }.lastOrNull()
            ?: error("\"$text\" is not on screen; it shows: ${texts()}")

    /** A finger taps the middle of the text (or icon) [text], scrolling it into view first if need be. */
    fun tap(text: String) = tap { find(text) }

    /** The shutter: the big round button of a capture screen. */
    fun tapShutter() = tap {
        // The shutter is clickable, has no content description, is square and is wider than 60 dp.
        nodes().firstOrNull {
            SemanticsActions.OnClick in it.config && SemanticsProperties.ContentDescription !in it.config &&
                it.size.width == it.size.height && with(it.layoutInfo.density) { it.size.width.toDp() } > 60.dp
        } ?: error("no shutter on screen; it shows: ${texts()}")
    }

    private fun tap(node: () -> SemanticsNode) {
        // node is looked up again after scrolling, because positions change.
        scrollIntoView(node())
        val center = node().boundsInWindow.center
        // A press and a release at the same point, with no move between them.
        touch(PointerEventType.Press, center)
        touch(PointerEventType.Release, center)
        settle()
    }

    /** Scrolls the list or page that holds [node] until all of it shows (a node's window bounds are clipped: use its position). */
    private fun scrollIntoView(node: SemanticsNode) {
        var parent = node.parent
        // The nearest ancestor that can scroll holds the node; with none, nothing is scrolled.
        while (parent != null && SemanticsActions.ScrollBy !in parent.config) parent = parent.parent
        val container = parent ?: return
        val viewport = container.boundsInWindow
        val top = node.positionInWindow.y
        val bottom = top + node.size.height
        // A node already fully inside the viewport is not scrolled.
        if (top >= viewport.top && bottom <= viewport.bottom) return
        // Centers the node: with top 900, height 100 and a viewport center at 380, the scroll is
        // 570.
        container.config[SemanticsActions.ScrollBy].action?.invoke(0f, (top + bottom) / 2 - viewport.center.y)
        settle()
    }

    private fun touch(type: PointerEventType, at: Offset) {
        scene.sendPointerEvent(type, at, timeMillis = SystemClock.uptimeMillis(), type = PointerType.Touch)
    }

    /** Types [text] into the [index]th text field on screen (the focused one if [index] is null and one is). */
    fun type(text: String, index: Int? = null) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        check(fields.isNotEmpty()) { "no text field on screen; it shows: ${texts()}" }
        // The index counts from zero; one out of range throws.
        val field = if (index != null) fields[index] else
            fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.first()
        // SetText replaces the field's content; it does not append.
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    /** The system back button. */
    fun back() {
        // ComponentActivity sends this through its back-press dispatcher, so registered back
        // handlers run.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        settle()
    }

    /** Answers the file or photo picker the screen opened with [file] (a content:// URI, as pickers give). */
    fun pick(file: File) {
        val shadow = shadowOf(activity)
        // Takes the latest activity started for a result, which is the picker.
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker is open" }
        // The provider is registered once per driver.
        if (!registered) {
            Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
            registered = true
        }
        val uri = Uri.parse("content://${PickedFiles.AUTHORITY}${file.absolutePath}")
        // Each read opens a fresh stream on the file.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // The result answers the picker's original request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private var registered = false

    /** Answers the permission request the screen made (e.g. the camera's), as Android delivers the person's answer. */
    fun answerPermission(granted: Boolean) {
        // Waits for a request not yet answered. Identity is compared, so one request is never
        // answered twice.
        waitFor { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } }
        val request = shadowOf(activity).lastRequestedPermission
        answered = request
        // Granting comes before dispatch, so permission checks in the callback agree with the
        // answer.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Delivered through Activity's own dispatch method, with the extras Android uses for this
        // result.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer),
        )
        settle()
    }

    private var answered: Any? = null

    /** The web page shown in a WebView sends [message] to the app's JavaScript interface [bridge] (on WebView's bridge thread). */
    fun pageSays(bridge: String, message: String) {
        val page = checkNotNull(LoadedWebView.last) { "no web page is open" }
        val target = checkNotNull(page.getJavascriptInterface(bridge)) { "the page has no $bridge interface" }
        // Made accessible so a method on a non-public class can be called.
        val postMessage = target.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
        // join waits for the call, so settle then runs whatever it posted to the main thread.
        Thread({ postMessage.invoke(target, message) }, "JavaBridge").apply { start() }.join()
        settle()
    }

    /** Saves what the screen shows now as a PNG. */
    fun screenshot(file: File) {
        // render takes nanoseconds: uptime milliseconds times 1,000,000.
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        val png = checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes
        // Creates the output folder on first use.
        file.parentFile?.mkdirs()
        file.writeBytes(png)
    }
}

/** Robolectric's WebView, remembering the last one that loaded a page (the host's @Config names it). */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // Set after the load, so last always holds a WebView that has loaded a page.
        last = this
        // The page can't run here: the WebView only reports it loaded, as WebView does once it has it
        println("(the WebView loads $url)")
        // Posted, so onPageFinished runs on a later looper pass, after loadUrl has returned. The
        // view passed is null.
        Handler(Looper.getMainLooper()).post { webViewClient.onPageFinished(null, url) }
    }

    companion object {
        /**
         * Static: it keeps the last WebView across activities in the JVM.
         */
        var last: LoadedWebView? = null
    }
}
