/*
 * Holds one fixed Component that the set constructor of MultiHandler reads.
 */
package wrappers;

import components.Component;

public final class ValueHolder {
    public final Component value;

    public ValueHolder(Component defaultInstance) {
        this.value = defaultInstance;
    }

}
