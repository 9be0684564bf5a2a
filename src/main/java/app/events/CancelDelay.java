/*
 * Event that ends the given Delay early, removing it from tracking.
 */
package app.events;

public final class CancelDelay implements Event {
    public final Delay delay;

    public CancelDelay(Delay delay) {
        this.delay = delay;
    }
}
