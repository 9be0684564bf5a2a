/*
 * Marker event whose instance is carried by SelectItem and DeselectItem.
 */
package app.events;

public final class Item implements Event {
}
