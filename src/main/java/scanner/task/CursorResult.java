/*
 * Immutable holder that bundles one Cursor with two int values, columnIndex and position, all
 * fixed by the constructor.
 */
package scanner.task;

import android.database.Cursor;

/**
 * A cursor together with two integer values.
 */
public final class CursorResult {
    public final int columnIndex;

    public final int position;

    public final Cursor cursor;

    public CursorResult(final int columnIndex, final int position, final Cursor cursor) {
        this.columnIndex = columnIndex;
        this.position = position;
        this.cursor = cursor;
    }
}
