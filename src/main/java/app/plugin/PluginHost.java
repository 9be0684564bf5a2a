/*
 * Subclass of r_2 that implements l_2 and exposes one mutable p_2 field.
 */
package app.plugin;

import P0.r_2;

import o1.l_2;

import p1.p_2;

public final class PluginHost extends r_2 implements l_2 {
    public p_2 plugin;
}
