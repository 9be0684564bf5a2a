package app.events;

import A7.r_2;

import Y7.a_2;

import Z7.H_2;
import Z7.I_2;

public final class EventBus {
    public final H_2 events;

    public EventBus() {
        int replay = 1;
        a_2 overflow = a_2.DROP_OLDEST;
        this.events = I_2.a(replay, overflow);
    }

    public final Object send(Event event, G7.c_2 continuation) {
        Object emit = this.events.emit(event, continuation);
        return emit == F7.a_2.COROUTINE_SUSPENDED ? emit : r_2.a;
    }

    public final void trySend(Event event) {
        this.events.p(event);
    }
}
