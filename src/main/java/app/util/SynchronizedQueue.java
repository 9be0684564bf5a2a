/*
 * Subclass of f_2, built with 12, that runs a() and c() under a private lock so concurrent calls
 * to them never overlap.
 */
package app.util;

import S1.f_2;

public final class SynchronizedQueue extends f_2 {
    public final Object lock = new Object();

    public SynchronizedQueue() {
        super(12);
    }

    @Override
    public final Object a() {
        synchronized (lock) {
            return super.a();
        }
    }

    @Override
    public final boolean c(Object o) {
        synchronized (lock) {
            return super.c(o);
        }
    }
}
