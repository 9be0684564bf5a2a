/*
 * Wraps one untyped target and reads it as a different type in each method: a capture session in
 * A, a class loader for the window-layout and Consumer methods, a view for keyboard and focus, a
 * converter in convert, a Type in j, and shared preferences in the restore check. Each secondary
 * constructor builds its own kind of target, sometimes choosing by SDK level. Every method casts
 * target to what it needs, so calling one on a helper built for another kind throws
 * ClassCastException.
 */
package app.view

import Y4.J0_2
import android.app.Activity
import android.content.ClipDescription
import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.Objects
import java.util.Optional
import java.util.concurrent.CancellationException
import okhttp3.ResponseBody

class CompatHelper constructor(
    val target: Any?
) : n8.e_2<Any?, Any?>, n8.j_2<ResponseBody, Any?>, L.c_2<Void> {
    /**
     * Everything runs under session.a's lock, and session.d.p() runs before any check. The failure
     * is logged and session.e() is called only when the state ordinal is 4, 5 or 6 and the error
     * is not a CancellationException.
     */
    override fun A(e: Throwable) {
        val session = target as v.g0_2
        synchronized(session.a) {
            session.d.p()
            val state = session.j.ordinal
            if (state != 4 && state != 5 && state != 6) {
                return
            }
            if (e is CancellationException) {
                return
            }
            J0_2.j("CaptureSession", "Opening session with fail " + session.j, e)
            session.e()
        }
    }

    /**
     * On SDK 28 and later, requireNonNull throws for a null device before w.k is called. Older
     * versions wrap the handler with k5.b_2 and pass the device as is.
     */
    constructor(target: CameraDevice?, handler: Handler?) : this(
        (if (Build.VERSION.SDK_INT >= 28)
            w.k(
                Objects.requireNonNull(
                    target
                ),
                null
            )
        else
            w.j_2(
                target,
                k5.b_2(handler)
            )) as Any
    )

    // Registers a proxied java.util.function.Consumer as window layout listener on the component.
    fun registerWindowLayoutListener(
        component: Any,
        clazz: kotlin.jvm.internal.e_2,
        activity: Activity,
        consumer: A3.b_2
    ): v3.e_2 {
        // The proxy implements the Consumer class loaded through the same class loader that the
        // add and remove lookups use, so their parameter types match. Calls to the proxy go to
        // v3.d_2. The returned v3.e_2 keeps the remove method, the component and the listener so
        // the listener can be unregistered later.
        val listener = Proxy.newProxyInstance(
            target as ClassLoader,
            arrayOf<Class<*>>(getConsumerClass()),
            v3.d_2(clazz, consumer)
        )
        component.javaClass
            .getMethod(
                "addWindowLayoutInfoListener",
                Activity::class.java,
                getConsumerClass()
            )
            .invoke(component, activity, listener)
        val method: Method = component.javaClass
            .getMethod(
                "removeWindowLayoutInfoListener",
                getConsumerClass()
            )
        return v3.e_2(
            method,
            component,
            listener
        )
    }

    /**
     * The completion value is ignored; only failures reach A.
     */
    override fun b(value: Void?) {}

    @Throws(IOException::class)
    override fun convert(body: ResponseBody): Any? {
        // The delegate converter does the work. A null result becomes Optional.empty() instead of
        // null.
        return Optional.ofNullable<Any?>((target as n8.j_2<ResponseBody, Any?>).convert(body))
    }

    fun hideKeyboard() {
        // A null view does nothing. Hiding uses the view's window token with flags 0.
        val view = target as View?
        if (view != null) {
            val manager = view
                .getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    }

    companion object {
        fun obtainCollectionItemInfo(
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int,
            selected: Boolean
        ): CompatHelper =
            CompatHelper(
                (AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    rowIndex,
                    rowSpan,
                    columnIndex,
                    columnSpan,
                    false,
                    selected
                ) as Any?)
            )

        /**
         * Example: makeKey("arm64", "64") gives "arm64|T|64|*". Null arguments appear as the text
         * "null".
         */
        fun makeKey(abiName: String?, bitness: String?): String {
            return abiName + "|T|" + bitness + "|*"
        }
    }

    override fun f(v: n8.v_2<Any?>): Any? {
        // v receives a j7.b_2 built around the new n8.g_2 before that same object is returned.
        val call = n8.g_2(v)
        v.c(
            j7.b_2(
                call,
                7
            )
        )
        return call
    }

    // Focuses the view itself when it is an editor, else whatever holds focus in its window.
    fun focusView() {
        val container = target as View?
        if (container != null) {
            // A text editor, or any view in edit mode, requests focus and is used itself.
            // Otherwise the view that already has focus in the window is used, with the content
            // view as the fallback.
            val current: View? = if (!container
                    .isInEditMode() && !container.onCheckIsTextEditor()
            ) container.getRootView().findFocus() else {
                container.requestFocus()
                container
            }
            var target = current
            if (current == null) {
                target = container.getRootView().findViewById<View?>(android.R.id.content)
            }
            if (target == null) {
                return
            }
            // The post is skipped when the window has no focus, so FocusRunnable runs later on the
            // UI thread only for a focused window.
            if (target.hasWindowFocus()) {
                target.post(FocusRunnable(target, 0))
            }
        }
    }

    /**
     * On SDK 25 and later the target is built by n2.f_2; older versions use V4.d_2.
     */
    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri?) : this(
        (if (Build.VERSION.SDK_INT >= 25)
            n2.f_2(contentUri, description, linkUri)
        else
            V4.d_2(contentUri, description, linkUri, 19)) as Any?
    )

    override fun j(): Type {
        return target as Type
    }

    /**
     * The target is the ExtraCroppingQuirk that y.a_2.a reports, and it may be null.
     */
    constructor() : this(
        (y.a_2.a.o(ExtraCroppingQuirk::class.java) as ExtraCroppingQuirk?) as Any?
    )

    fun getConsumerClass(): Class<*> {
        // The class is loaded again on every call, always through the target class loader.
        val cls = (target as ClassLoader).loadClass("java.util.function.Consumer")
        return cls
    }

    // Clears the stored state once when the app was restored from a backup.
    constructor(context: Context) : this(
        context.getSharedPreferences("com.google.android.gms.appid", 0) as Any?
    ) {
        // The marker file lives in the no-backup directory, so a restored install lacks it while
        // its preferences may already hold data. createNewFile returns true only for the call that
        // creates the file, so the clear runs at most once per install. An empty store is left
        // untouched.
        val noBackupFilesDir = context.getNoBackupFilesDir()
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    val empty = synchronized(this) {
                        (target as SharedPreferences).getAll().isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            (target as SharedPreferences).edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // 3 equals Log.DEBUG, so the failure is logged only when debug logging is enabled
                // for the tag.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }
}
