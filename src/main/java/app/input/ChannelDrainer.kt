/*
 * Consumes every element of a receive channel. After each element it clears a consumer flag and,
 * when the shared hub reports pending work, flushes the hub. The pending check runs under the hub
 * lock, but the flush runs outside it.
 */
package app.input

import app.state.ChannelHub
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel

class ChannelDrainer(
    val channel: ReceiveChannel<Any?>
) {
    suspend fun drain() {
        val channel = channel
        var cause: CancellationException? = null
        try {
            val it = channel.iterator()
            while (it.hasNext()) {
                it.next()
                // The element itself is ignored, since each receive only serves as a signal.
                ConsumerGate.flag.set(false)
                val pending = synchronized(ChannelHub.lock) {
                    ChannelHub.state.pending?.hasPending() ?: false
                }
                if (pending) ChannelHub.flush()
            }
        } catch (e: Throwable) {
            // A non-cancellation failure is wrapped in a new `CancellationException` that keeps
            // the original as its cause. The channel is cancelled with it, and the original
            // exception is rethrown.
            cause = if (e is CancellationException) e else null
            if (cause == null) {
                cause = CancellationException("Channel was consumed, consumer had failed")
                cause.initCause(e)
            }
            channel.cancel(cause = cause)
            throw e
        }
        // On normal completion the channel is cancelled with no cause.
        channel.cancel(cause = null)
    }
}
