/*
 * Kind 0 re-posts the view's poll runnable on hover actions and records the hover time. Any other
 * kind calls `AutofillTarget.poll`.
 */
package app.input

class HoverPollLambda(
    val view: AutofillTarget,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> { // HoverPoll
            // Without a stored motion event it does nothing and returns `Unit`.
            val lme = view.lastMotionEvent ?: return Unit
            val action = lme.actionMasked
            if (action == android.view.MotionEvent.ACTION_HOVER_MOVE || action == 9) {
                view.lastHoverTime = android.os.SystemClock.uptimeMillis()
                view.post(view.pollRunnable)
            }
            Unit
        }
        else -> AutofillTarget.poll(view)
    }
}
