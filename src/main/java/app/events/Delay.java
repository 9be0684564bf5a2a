/*
 * Event that starts a tracked wait and carries its length in milliseconds.
 */
package app.events;

public final class Delay implements Event {
    public final long millis;

    public Delay(long millis) {
        this.millis = millis;
    }
}
