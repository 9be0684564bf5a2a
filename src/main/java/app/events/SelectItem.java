/*
 * Event naming the Item to select; the counterpart of DeselectItem.
 */
package app.events;

public final class SelectItem implements Event {
    public final Item item;

    public SelectItem(Item item) {
        this.item = item;
    }
}
