/*
 * Marker event; each instance stays tracked until a Detach names it.
 */
package app.events;

public final class Attach implements Event {
}
