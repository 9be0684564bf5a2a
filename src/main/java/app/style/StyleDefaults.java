/*
 * Shared style constants: one corner shape spec and two paddings, each small value half the large
 * one.
 */
package app.style;

import app.holder.StyleSpec;

public abstract class StyleDefaults {
    public static final StyleSpec shape = new StyleSpec(CornerShape.INSTANCE);
    public static final Padding largePadding = new Padding(0.16f, 0.24f, 0.08f, 0.24f);
    public static final Padding smallPadding = new Padding(0.08f, 0.12f, 0.04f, 0.12f);
}
