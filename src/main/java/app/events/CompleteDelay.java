/*
 * Event that ends the given Delay normally, removing it from tracking.
 */
package app.events;

public final class CompleteDelay implements Event {
    public final Delay delay;

    public CompleteDelay(Delay delay) {
        this.delay = delay;
    }
}
