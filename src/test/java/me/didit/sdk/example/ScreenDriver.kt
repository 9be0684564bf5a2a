package me.didit.sdk.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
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

/**
 * Does what a person does on an activity whose content setContent composed headless (the ComponentActivity
 * stand-in's [ComponentActivity.composeScene]): reads the texts on screen, taps them, types into fields,
 * presses back, answers a file picker, and saves what the screen shows as a PNG.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class ScreenDriver(val activity: ComponentActivity) {

    private val scene: ImageComposeScene
        get() = checkNotNull(activity.composeScene) { "nothing on screen" }

    /** Lets [millis] of time pass on the main looper (frames, animations, posted work, network answers). */
    fun settle(millis: Long = 400) {
        var left = millis
        while (left > 0) {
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
        if (activity.composeScene == null) return emptyList()
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The texts on screen (texts, field contents and content descriptions), top to bottom. */
    fun texts(): List<String> = nodes().flatMap { it.ownTexts() }.filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    private fun find(text: String): SemanticsNode =
        nodes().filter { node -> node.ownTexts().any { it == text } }.lastOrNull()
            ?: nodes().filter { node -> node.ownTexts().any { it.contains(text) } }.lastOrNull()
            ?: error("\"$text\" is not on screen; it shows: ${texts()}")

    /** A finger taps the middle of the text (or icon) [text], scrolling it into view first if need be. */
    fun tap(text: String) {
        scrollIntoView(find(text))
        val center = find(text).boundsInWindow.center
        touch(PointerEventType.Press, center)
        touch(PointerEventType.Release, center)
        settle()
    }

    private fun scrollIntoView(node: SemanticsNode) {
        val height = activity.resources.displayMetrics.heightPixels.toFloat()
        val bounds = node.boundsInWindow
        if (bounds.center.y in 0f..height) return
        var parent = node.parent
        while (parent != null && SemanticsActions.ScrollBy !in parent.config) parent = parent.parent
        val scroll = parent?.config?.get(SemanticsActions.ScrollBy)?.action ?: return
        scroll(0f, bounds.center.y - height / 2)
        settle()
    }

    private fun touch(type: PointerEventType, at: Offset) {
        scene.sendPointerEvent(type, at, timeMillis = SystemClock.uptimeMillis(), type = PointerType.Touch)
    }

    /** Types [text] into the [index]th text field on screen (the focused one if [index] is null and one is). */
    fun type(text: String, index: Int? = null) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        check(fields.isNotEmpty()) { "no text field on screen; it shows: ${texts()}" }
        val field = if (index != null) fields[index] else
            fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.first()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    /** The system back button. */
    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        settle()
    }

    /** Answers the file or photo picker the screen opened with [file] (a content:// URI, as pickers give). */
    fun pick(file: File) {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker is open" }
        if (!registered) {
            Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
            registered = true
        }
        val uri = Uri.parse("content://${PickedFiles.AUTHORITY}${file.absolutePath}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private var registered = false

    /** Saves what the screen shows now as a PNG. */
    fun screenshot(file: File) {
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        val png = checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes
        file.parentFile?.mkdirs()
        file.writeBytes(png)
    }
}
