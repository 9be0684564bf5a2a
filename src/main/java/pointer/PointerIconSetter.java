/*
 * Single-method interface that accepts an Android PointerIcon.
 */
package pointer;

import android.view.PointerIcon;

public interface PointerIconSetter {
    void setPointerIcon(PointerIcon icon);
}
