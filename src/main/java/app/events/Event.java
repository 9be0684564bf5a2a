/*
 * Common type of every value sent through EventBus.
 */
package app.events;

public interface Event {
}
