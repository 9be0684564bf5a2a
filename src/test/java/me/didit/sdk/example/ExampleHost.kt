package me.didit.sdk.example

import android.app.Activity
import androidx.activity.ComponentActivity
import com.google.gson.JsonParser
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.seedGeolocation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf
import verificationapi.VerificationApiServer
import java.io.File
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowNfcAdapter
import android.nfc.NfcAdapter
import me.didit.sdk.features.nfc.SimulatedChip
import org.jmrtd.lds.icao.MRZInfo
import net.sf.scuba.data.Gender
import org.robolectric.shadows.ShadowToast
import verificationapi.deliveredCode

/**
 * The example host, run by the README's start command (not part of the test suite):
 *
 *     mvn -B test -Dtest=ExampleHost -Dexample.session=example/flow.json -Dexample.actions=example/start-continue.actions
 *
 * It starts the verification API's stand-in on the session file, runs [ExampleHostActivity] (which starts
 * the SDK and opens its verification screen) under Robolectric, then does what a person would from the
 * actions file, one action a line:
 *
 *     tap <text>         taps the text (or the icon with that description)
 *     type <text>        types into the focused text field, or the first one; type#2 <text> into the third
 *     pick <file>        answers the file or photo picker with the file
 *     back               presses the system back button
 *     wait <text>        waits until the text shows
 *     sleep <millis>     lets time pass
 *     code <to>          types the code the API stand-in delivered to the phone number or email address <to>
 *     camera grant|deny  answers the camera permission request
 *     camera-image <f>   the camera now sees the image file <f> (a blank frame until one is set)
 *     shutter            presses the capture screen's shutter (its big round button)
 *     page <message>     the web page in the WebView sends <message> through the SDK's bridge (DiditAndroid);
 *                        for {"type":"completed"} it first runs its liveness check against the API, as its script does
 *
 * Each screen it shows is printed (its texts) and saved as a PNG in target/example/<actions file name>/
 * (or -Dexample.out); at the end it prints the VerificationResult the host got.
 * Other arguments: -Dexample.workflow=<id> starts by workflow instead of by the session's token;
 * -Dexample.config=closeOnComplete=true,showCloseButton=false,showExitConfirmation=false,languageLocale=es,loggingEnabled=true
 * sets the SDK's Configuration (with loggingEnabled the SDK's log is printed too);
 * -Dexample.nfc=absent|off|on makes the device one without NFC, with NFC turned off, or with NFC on;
 * -Dexample.flutter=true plays a Flutter app: the host attaches the SDK's Flutter plugin and sends it the method call
 * "startVerification" (or "startVerificationWithWorkflow"), and prints the channel's answer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [LoadedWebView::class, SimulatedChip::class])
class ExampleHost {

    /**
     * Set only once the SDK opened a screen; it is read only when started is not null.
     */
    private lateinit var driver: ScreenDriver
    private lateinit var server: VerificationApiServer
    private lateinit var token: String
    private lateinit var out: File
    /**
     * The last texts printed, used to skip a screen whose texts have not changed.
     */
    private var shown: List<String>? = null
    private var screens = 0
    private var toast: String? = null

    @Test
    fun run() {
        val sessionJson = File(argument("example.session")).readText()
        val actionsFile = File(argument("example.actions"))
        out = File(System.getProperty("example.out") ?: "target/example/${actionsFile.nameWithoutExtension}")
        // Deleting first means screenshots from an earlier, longer run are not left behind.
        out.deleteRecursively()

        server = VerificationApiServer(sessionJson)
        // No port is given here; pageRunsItsCheck reads server.port.
        server.start()
        try {
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            // The session file's session_token is used to seed geolocation, to start, and as the
            // Session-Token header of the liveness check.
            token = JsonParser.parseString(sessionJson).asJsonObject.get("session_token").asString
            seedGeolocation(host, token)
            // With no property set, Robolectric's default NFC setup is kept.
            when (System.getProperty("example.nfc")) {
                "absent" -> {
                    // Without NFC, both the feature and the adapter hardware are reported missing.
                    shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
                    ShadowNfcAdapter.setNfcHardwareExists(false)
                }
                "off" -> shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
                "on" -> {
                    shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
                    shadowOf(NfcAdapter.getDefaultAdapter(host)).setEnabled(true)
                }
            }
            val configuration = configuration()
            // Android log output is printed to the console.
            if (configuration.loggingEnabled) ShadowLog.stream = System.out
            // A missing property is null, and toBoolean reads it as false.
            if (System.getProperty("example.flutter").toBoolean()) {
                host.verifyThroughFlutter(token, System.getProperty("example.workflow"), flutterArguments())
            } else {
                host.verify(token, System.getProperty("example.workflow"), configuration)
            }

            // Null when the SDK answered without opening a screen.
            val started = waitForStart(host)
            if (started != null) {
                @Suppress("UNCHECKED_CAST")
                val screenClass = Class.forName(started.component!!.className) as Class<out Activity>
                // Built from the started intent, so the activity sees its extras.
                val activity = Robolectric.buildActivity(screenClass, started).setup().get() as ComponentActivity
                driver = ScreenDriver(activity)
                // Gives the first frames time to compose before the first screenshot.
                driver.settle(800)
                showScreen()
                for (line in actionsFile.readLines().map { it.trim() }) {
                    // Blank lines and lines starting with # are skipped.
                    if (line.isEmpty() || line.startsWith("#")) continue
                    // Once the screen is finishing, the remaining actions are ignored.
                    if (activity.isFinishing) break
                    println("> $line")
                    act(line)
                    if (!activity.isFinishing) showScreen()
                }
            }
            if (host.flutterAnswer != null) {
                // The channel may answer only after the actions, so wait for it. Without a screen,
                // waitForStart already saw the answer.
                if (started != null) driver.waitFor { host.flutterAnswer!!.isNotEmpty() }
                // single throws unless the channel answered exactly once.
                println("Channel answer: ${host.flutterAnswer!!.single()}")
            } else {
                println("Result: ${host.result ?: "none (state ${DiditSdk.state.value})"}")
            }
        } finally {
            // The server is shut down even when an action fails.
            server.shutdown()
        }
    }

    /**
     * The message names the missing -D option.
     */
    private fun argument(name: String): String =
        checkNotNull(System.getProperty(name)) { "-D$name is required" }

    /**
     * "closeOnComplete=true,languageLocale=es" gives (closeOnComplete, true) and (languageLocale,
     * es). Each setting splits at its first '=' only, and a setting without '=' throws.
     */
    private fun settings(): List<Pair<String, String>> =
        System.getProperty("example.config")?.split(',')?.filter { it.isNotBlank() }?.map { setting ->
            setting.split('=', limit = 2).map { it.trim() }.let { (key, value) -> key to value }
        } ?: emptyList()

    /** The settings as a Flutter app passes them in its method call. */
    private fun flutterArguments(): Map<String, Any> = settings().associate { (key, value) ->
        if (key == "languageLocale") "languageCode" to value else key to (value.toBooleanStrictOrNull() ?: value)
    }

    /**
     * An unknown key fails, and languageLocale must equal some SupportedLanguage code or first
     * throws. Boolean values other than "true" (in any case) read as false.
     */
    private fun configuration(): Configuration {
        var config = Configuration()
        settings().forEach { (key, value) ->
            config = when (key) {
                "closeOnComplete" -> config.copy(closeOnComplete = value.toBoolean())
                "showCloseButton" -> config.copy(showCloseButton = value.toBoolean())
                "showExitConfirmation" -> config.copy(showExitConfirmation = value.toBoolean())
                "loggingEnabled" -> config.copy(loggingEnabled = value.toBoolean())
                "languageLocale" -> config.copy(languageLocale = SupportedLanguage.entries.first { it.code == value })
                else -> error("unknown setting $key")
            }
        }
        return config
    }

    /** Waits until the host opened the SDK's screen; null when the SDK answered without one. */
    private fun waitForStart(host: ExampleHostActivity): android.content.Intent? {
        // Wait for at most 15 s of wall-clock time.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // Idling runs the SDK's posted work and the host coroutine that opens the screen.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            shadowOf(host).nextStartedActivity?.let { return it }
            // The SDK answered without a screen: a result for a native host, a channel answer for
            // a Flutter host.
            if (host.result != null || !host.flutterAnswer.isNullOrEmpty()) return null
            // a Flutter app waits for the channel's answer to an error
            if (host.flutterAnswer == null && DiditSdk.state.value is DiditSdkState.Error) return null
            Thread.sleep(10)
        }
        error("the verification screen did not open (SDK state ${DiditSdk.state.value})")
    }

    private fun act(line: String) {
        // The command is the first word. The argument is the rest of the line, or empty when there
        // is no space.
        val command = line.substringBefore(' ')
        val argument = line.substringAfter(' ', "").trim()
        when {
            command == "tap" -> driver.tap(argument)
            command == "type" -> driver.type(argument)
            // The number counts from zero: "type#2 x" types into the third field.
            command.startsWith("type#") -> driver.type(argument, command.substringAfter('#').toInt())
            command == "pick" -> driver.pick(File(argument))
            command == "back" -> driver.back()
            // Texts are matched as substrings, within 15 s.
            command == "wait" -> driver.waitFor(15_000) { driver.shows(argument) }
            // Advances looper time in 16 ms steps.
            command == "sleep" -> driver.settle(argument.toLong())
            // Fails, naming the address, when the server delivered no code to it.
            command == "code" -> driver.type(checkNotNull(server.deliveredCode(argument)) { "no code was delivered to $argument" })
            command == "camera" -> driver.answerPermission(granted = argument == "grant")
            // The absolute path keeps the image valid whatever the working directory is.
            command == "camera-image" -> System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, File(argument).absolutePath)
            command == "shutter" -> driver.tapShutter()
            command == "passport" -> {
                // ICAO 9303's specimen passport, whose MRZ key example/nfc.json holds, is held to the phone
                SimulatedChip.answer = SimulatedChip.passport(
                    MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C<", "UTO", "690806", Gender.FEMALE, "940623", "ZE184226B"),
                )
                // The chip's answer must be set before the tag is discovered, on the adapter of
                // the activity being driven.
                shadowOf(NfcAdapter.getDefaultAdapter(driver.activity)).dispatchTagDiscovered(SimulatedChip.tag())
            }
            command == "page" -> {
                // The check runs before the bridge message, so the API has it when the SDK hears
                // of completion.
                if (argument.contains("\"completed\"")) pageRunsItsCheck()
                driver.pageSays("DiditAndroid", argument)
            }
            else -> error("unknown action: $line")
        }
    }

    /** What the verification page's script does before it reports completion: the liveness check against the API. */
    private fun pageRunsItsCheck() {
        // The request is an empty POST to the port this server actually took.
        val check = Request.Builder().url("http://localhost:${server.port}/v1/face/active-liveness/")
            .header("Session-Token", token).post(ByteArray(0).toRequestBody()).build()
        // The call is synchronous, on the test thread. Only the status is printed, and use closes
        // the response.
        OkHttpClient().newCall(check).execute().use { println("(the page's liveness check: HTTP ${it.code})") }
    }

    private fun showScreen() {
        // A toast shows over the screen for a while: printed once, as the person reads it
        ShadowToast.getTextOfLatestToast()?.let { if (it != toast) println("Toast: $it") }
        // Remembered after every action, so a toast still showing is printed once.
        toast = ShadowToast.getTextOfLatestToast()
        val texts = driver.texts()
        // An unchanged text list gives no print and no PNG, even if something else on screen
        // changed.
        if (texts == shown) return
        shown = texts
        screens++
        val png = File(out, "%02d.png".format(screens))
        driver.screenshot(png)
        println("Screen $screens ($png):")
        texts.forEach { println("    $it") }
    }
}
