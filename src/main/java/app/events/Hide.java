/*
 * Event that ends tracking of the exact Show instance it holds.
 */
package app.events;

public final class Hide implements Event {
    public final Show show;

    public Hide(Show show) {
        this.show = show;
    }
}
