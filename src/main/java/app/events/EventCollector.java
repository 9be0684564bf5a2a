/*
 * Keeps a list of open events and mirrors whether it is non-empty into a Compose MutableState. The
 * mode field picks the pair handled: 0 adds Attach and removes the Detach's attach, 1 does the
 * same for Show and Hide, and any other value adds Delay and removes the delay named by
 * CancelDelay or CompleteDelay. None of these classes override equals, so removal matches the
 * exact instance. Removing an instance that is not in the list changes nothing.
 */
package app.events;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.ArrayList;

public final class EventCollector implements FlowCollector<Object> {
    public final int mode;
    /**
     * Owned by the caller and changed in place on each emit.
     */
    public final ArrayList items;
    public final MutableState<Boolean> state;

    public EventCollector(ArrayList items, MutableState<Boolean> state, int mode) {
        this.mode = mode;
        this.items = items;
        this.state = state;
    }

    // Keeps the list of started events and publishes whether any are still active.
    @Override
    public final Object emit(Object value, Continuation<? super Unit> continuation) {
        boolean hasItems;
        switch (mode) {
            case 0:
                // A value that is not an Event fails this cast with ClassCastException.
                Event event = (Event) value;
                if (event instanceof Attach) {
                    items.add(event);
                } else if (event instanceof Detach) {
                    items.remove(((Detach) event).attach);
                }

                // Example: Attach A, Attach B, then Detach(A) leaves [B] and the state stays true;
                // Detach(B) then empties the list and sets it false.
                hasItems = !items.isEmpty();
                state.setValue(hasItems);
                return Unit.INSTANCE;

            case 1:
                Event showEvent = (Event) value;
                if (showEvent instanceof Show) {
                    items.add(showEvent);
                } else if (showEvent instanceof Hide) {
                    items.remove(((Hide) showEvent).show);
                }

                hasItems = !items.isEmpty();
                state.setValue(hasItems);
                return Unit.INSTANCE;

            default:
                Event delayEvent = (Event) value;
                if (delayEvent instanceof Delay) {
                    items.add(delayEvent);
                } else if (delayEvent instanceof CancelDelay) {
                    items.remove(((CancelDelay) delayEvent).delay);
                } else if (delayEvent instanceof CompleteDelay) {
                    items.remove(((CompleteDelay) delayEvent).delay);
                }

                hasItems = !items.isEmpty();
                state.setValue(hasItems);
                return Unit.INSTANCE;
        }
    }
}
