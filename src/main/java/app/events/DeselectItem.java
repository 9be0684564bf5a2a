/*
 * Event naming the Item to deselect; the counterpart of SelectItem.
 */
package app.events;

public final class DeselectItem implements Event {
    public final Item item;

    public DeselectItem(Item item) {
        this.item = item;
    }
}
