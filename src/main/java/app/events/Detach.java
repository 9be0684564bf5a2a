/*
 * Event that ends tracking of the exact Attach instance it holds.
 */
package app.events;

public final class Detach implements Event {
    public final Attach attach;

    public Detach(Attach attach) {
        this.attach = attach;
    }
}
