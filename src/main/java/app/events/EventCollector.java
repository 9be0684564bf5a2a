package app.events;

import A7.r_2;

import D0.l0_2;

import java.util.ArrayList;

public final class EventCollector implements Z7.h_2 {
    public final int mode;
    public final ArrayList items;
    public final l0_2 state;

    public EventCollector(ArrayList items, l0_2 state, int mode) {
        this.mode = mode;
        this.items = items;
        this.state = state;
    }

    // Keeps the list of started events and publishes whether any are still active.
    @Override
    public final Object emit(Object value, E7.c_2 continuation) {
        boolean hasItems;
        switch (mode) {
            case 0:
                Event event = (Event) value;
                if (event instanceof Attach) {
                    items.add(event);
                } else if (event instanceof Detach) {
                    items.remove(((Detach) event).attach);
                }

                hasItems = !items.isEmpty();
                state.setValue(hasItems);
                return r_2.a;

            case 1:
                Event showEvent = (Event) value;
                if (showEvent instanceof Show) {
                    items.add(showEvent);
                } else if (showEvent instanceof Hide) {
                    items.remove(((Hide) showEvent).show);
                }

                hasItems = !items.isEmpty();
                state.setValue(hasItems);
                return r_2.a;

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
                return r_2.a;
        }
    }
}
