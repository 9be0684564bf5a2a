/*
 * Runs one of many unrelated deferred actions through a single Runnable: `kind` selects the branch
 * in run(), and `target` is cast to the type that branch expects, so a mismatched pair throws
 * ClassCastException when run. Most branches call one method on the target. The longer ones fold
 * queued input commands into one keyboard action, load an emoji font and hand the result to a
 * waiting callback, or report disappeared content-capture ids before sending appear events. Any
 * kind outside 0 to 27 takes the else branch.
 */
package app.style

import android.net.ConnectivityManager
import android.os.Process
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager

class DispatchRunnable(
    val target: Any,
    val kind: Int
) : Runnable {

    /**
     * Runs only while loader.h is set, checked under loader.d; with no callback it returns before
     * any fetch. On success the built repo goes to h.b, any Throwable from fetching, decoding or
     * building goes to h.a, and loader.b() follows either outcome.
     */
    private fun loadEmojiTypeface() {
        val loader = target as O2.s
        synchronized(loader.d) { if (loader.h == null) return }
        try {
            val providerInfo = loader.c()
            val resultCode = providerInfo.f
            if (resultCode == 2) synchronized(loader.d) { }
            // Any non-zero result code aborts; the throw is caught below and reported through h.a,
            // so code 2 gives a message ending in "(2)".
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val repo = try {
                // Trace sections nest and must end in reverse order on this thread, so each
                // beginSection has its endSection in a finally, which still closes it when
                // something inside throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                Trace.beginSection(Z4.t3_2.d("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    d2.e_2.a.b(loader.a, arrayOf(providerInfo), 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = Z4.h_2.d(loader.a, providerInfo.a)
                // Either a missing font buffer or a missing typeface ends the load as an error.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    t6.w_2(typeface, Y4.D6_2.a(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // h is read again under the lock rather than reusing the earlier check, and a null h
            // at this point drops the result.
            synchronized(loader.d) {
                loader.h?.b(repo)
            }
            loader.b()
        } catch (error: Throwable) {
            synchronized(loader.d) {
                loader.h?.a(error)
            }
            loader.b()
        }
    }

    override fun run() {
        when (kind) {
            0 -> { u_2.a(target as u_2) }
            1 -> {
                val owner = target as B.d_2
                // g is completed with null and then cleared, so running this again does nothing.
                val completer = owner.g
                if (completer != null) {
                    completer.a(null)
                    owner.g = null
                }
            }
            2 -> {
                (target as B2.c_2).f().g(
                    s2.l_2("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.")
                )
            }
            3 -> { (target as B5.e_2).t(true) }
            4 -> {
                val delegate = target as B5.m_2
                // The current popup state is both passed to t and stored in m.
                val isPopupShowing = delegate.h.isPopupShowing()
                delegate.t(isPopupShowing)
                delegate.m = isPopupShowing
            }
            5 -> {
                // Lower numbers mean higher priority on Android, so the wrapped Runnable runs on
                // the current thread at raised priority.
                Process.setThreadPriority(-3)
                (target as Runnable).run()
            }
            6 -> {
                val session = target as C.W_2
                // Under session.y, A is cleared and any pending z is taken and set to null before
                // f runs, so each pending request reaches f at most once.
                synchronized(session.y) {
                    session.A = null
                    val req = session.z
                    if (req != null) {
                        session.z = null
                        session.f(req)
                    }
                }
            }
            7 -> { (target as C.w0_2).q() }
            8 -> {
                val service = target as E1.C_2
                // n is cleared first; the queued commands in m are then folded into one final open
                // state and one focus state.
                service.n = null
                val view = service.a
                val globalFocusedView = view.isFocused
                val commands = service.m
                // If this view lacks focus but another view in its window is a focused text
                // editor, the queued commands are dropped without touching the keyboard.
                if (!globalFocusedView) {
                    val focusedView = view.rootView.findFocus()
                    if (focusedView != null && focusedView.onCheckIsTextEditor()) {
                        commands.h()
                        return
                    }
                }
                val size = commands.c
                var focused: Boolean? = null
                var isOpen: Boolean? = null
                // Later commands override earlier ones, and show or hide after a StopInput is
                // ignored. For example, [StartInput, HideKeyboard] ends with isOpen true and
                // focused false.
                for (index in 0 until size) {
                    val command = commands.a[index] as E1.A_2
                    when (command) {
                        E1.A_2.StartInput -> {
                            isOpen = true
                            focused = true
                        }
                        E1.A_2.StopInput -> {
                            isOpen = false
                            focused = false
                        }
                        E1.A_2.ShowKeyboard, E1.A_2.HideKeyboard -> {
                            if (isOpen == false) continue
                            focused = command == E1.A_2.ShowKeyboard
                        }
                    }
                }
                commands.h()
                // When input opens, restartInput runs before the show or hide call; when it
                // closes, it runs after. For [StopInput, ShowKeyboard], focused is false, so d()
                // runs and then restartInput.
                if (isOpen == true) {
                    ((service.b.c as Lazy<*>).value as InputMethodManager).restartInput(service.b.b as View)
                }
                if (focused != null) {
                    if (focused) {
                        ((service.b.d as k5.b_2).a as l2.z_2).g()
                    } else {
                        ((service.b.d as k5.b_2).a as l2.z_2).d()
                    }
                }
                if (isOpen == false) {
                    ((service.b.c as Lazy<*>).value as InputMethodManager).restartInput(service.b.b as View)
                }
            }
            9 -> {
                // Does nothing when the chained lookup yields null.
                val core = ((target as C.p0_2).b as v.r0_2).a as H.n_2?
                if (core != null) {
                    core.g.b()
                }
            }
            10 -> { (target as H.f_2).d?.onCaptureProcessProgressed(100) }
            11 -> {
                val callback = target as v.u_2
                // L(false) is called only in the PENDING_OPEN and OPENING_WITH_ERROR states; any
                // other state is left alone.
                if (callback.c.e == v.w_2.PENDING_OPEN || callback.c.e == v.w_2.OPENING_WITH_ERROR) {
                    callback.c.L(false)
                }
            }
            12 -> {
                val callback = target as j7.r_2
                // E() runs only when the state is OPENED.
                if ((callback.a as v.A_2).e == v.w_2.OPENED) {
                    (callback.a as v.A_2).E()
                }
            }
            13 -> { (target as Q1.l_2).cancel(true) }
            14 -> { (target as L6.i_2).a() }
            15 -> { (target as O1.i_2).invoke() }
            16 -> { (target as O1.i_2).invoke() }
            17 -> { loadEmojiTypeface() }
            18 -> {
                val queue = target as O6.e_2
                // Entries run from the head, and each is removed only after its run returns. l is
                // checked again before each entry, so a non-null l stops the loop and leaves the
                // rest of the list in place.
                while (queue.f.isNotEmpty() && queue.l == null) {
                    (queue.f[0] as P6.e_2).a.run()
                    queue.f.removeAt(0)
                }
            }
            19 -> { (target as s0.w_2).invoke() }
            20 -> {
                val receiver = target as Q6.a_2
                val sink = receiver.b
                val manager = receiver.a.b as ConnectivityManager
                // The capabilities of the currently active network are converted by r and pushed
                // to sink.
                sink.b(A6.c_2.r(manager.getNetworkCapabilities(manager.activeNetwork)))
            }
            21 -> { (target as R.n_2).close() }
            22 -> {
                val state = target as R.e_2
                // The flag is set before c() so that c already sees it true; kind 27 follows the
                // same order.
                state.j = true
                state.c()
            }
            23 -> { (target as C.H0_2).a() }
            24 -> { (target as I.d0_2).b() }
            25 -> {
                val entries = (target as B3.i_2).d as R.q_2<*, *>?
                entries?.values?.forEach { (it as R.m_2).b() }
            }
            26 -> {
                val captureManager = target as R0.d_2
                // Runs only when g() reports true, and the whole pass sits in one trace section
                // that is closed in the finally.
                if (captureManager.g()) {
                    Trace.beginSection("ContentCapture:changeChecker")
                    try {
                        captureManager.a.t(true)

                        // Report a disappear event for every previously captured id
                        // that is no longer among the current semantics nodes
                        val accessibilityIds = captureManager.l.b
                        // states holds one Long per group of eight slots, and slot s of word i
                        // maps to accessibilityIds[i * 8 + s].
                        val states = captureManager.l.a
                        var bits: Long
                        val lastIndex = states.size - 2
                        if (lastIndex >= 0) {
                            var index = 0
                            while (true) {
                                bits = states[index]
                                // Words that fail this test are skipped whole, without checking
                                // their slots.
                                if ((bits.inv() shl 7) and bits and -9187201950435737472L != -9187201950435737472L) {
                                    // This is 8 for every word before lastIndex and 7 at
                                    // lastIndex. At index 2 with lastIndex 5, (2 - 5).inv() is 2,
                                    // which shifts to 0; at index 5, 0.inv() is -1, which shifts
                                    // to 1.
                                    val visible = 8 - (index - lastIndex).inv().ushr(31)
                                    var slot = 0
                                    while (slot < visible) {
                                        // A slot is checked only when its low byte is below 128;
                                        // bits shifts right by 8 after each slot to reach the next
                                        // one.
                                        if (bits and 255.toLong() < 128) {
                                            val id = accessibilityIds[(index shl 3) + slot]
                                            // An id that d() does not contain gets a
                                            // VIEW_DISAPPEAR event queued in d, and h is signalled
                                            // once for each such id.
                                            if (!captureManager.d().a(id)) {
                                                captureManager.d.add(R0.e_2(id, captureManager.k_2, R0.f_2.VIEW_DISAPPEAR, null))
                                                captureManager.h.s(kotlin.Unit)
                                            }
                                        }
                                        bits = bits shr 8
                                        slot++
                                    }
                                    // visible is below 8 only at lastIndex, so this ends the scan
                                    // after the final word.
                                    if (visible != 8) break
                                }
                                if (index == lastIndex) break
                                index++
                            }
                        }

                        Trace.beginSection("ContentCapture:sendAppearEvents")
                        try {
                            // Appear events are sent by walking from the semantics root with m,
                            // after the disappear pass.
                            captureManager.i(captureManager.a.semanticsOwner.a(), captureManager.m)
                        } finally {
                            Trace.endSection()
                        }

                        // d() is handed to b only after both passes have run; then m() runs and n
                        // is reset to false.
                        captureManager.b(captureManager.d())
                        captureManager.m()
                        captureManager.n = false
                    } finally {
                        Trace.endSection()
                    }
                }
            }
            27 -> {
                val state = target as S.e_2
                state.f = true
                state.c()
            }
            else -> {
                // If e is non-null, b() is called on each of its values; kind 25 does the same for
                // the d of B3.i_2.
                val entries = (target as A1.l_2).e as R.q_2<*, *>?
                entries?.values?.forEach { (it as R.m_2).b() }
            }
        }
    }
}
