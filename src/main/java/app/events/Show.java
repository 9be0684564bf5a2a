/*
 * Marker event; each instance stays tracked until a Hide names it.
 */
package app.events;

public final class Show implements Event {
}
