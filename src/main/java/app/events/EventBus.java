/*
 * Broadcasts events through a MutableSharedFlow that replays the latest event to new collectors.
 * With DROP_OLDEST and no extra buffer, a new event replaces the buffered one instead of waiting.
 */
package app.events;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class EventBus {
    public final MutableSharedFlow<Event> events;

    public EventBus() {
        int replay = 1;
        BufferOverflow overflow = BufferOverflow.DROP_OLDEST;
        this.events = SharedFlowKt.MutableSharedFlow(replay, 0, overflow);
    }

    public final Object send(Event event, Continuation<? super Unit> continuation) {
        Object emit = this.events.emit(event, continuation);
        // Returns the suspension marker if emit suspended, otherwise Unit.
        return emit == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? emit : Unit.INSTANCE;
    }

    public final void trySend(Event event) {
        this.events.tryEmit(event);
    }
}
