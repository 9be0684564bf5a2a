/*
 * Immutable value for one run of text, holding its start index, end index and whether it reads
 * right to left. Two runs are equal only when all three fields match, and hashCode uses the same
 * three fields, so runs work as map keys or set members.
 */
package app.compat;

import androidx.lifecycle.W_2;

/**
 * Bidirectional text run representation.
 */
public final class BidiRun {
    /**
     * Start index of the run.
     */
    public final int start;
    
    /**
     * End index of the run.
     */
    public final int end;
    
    /**
     * Whether this run is right-to-left.
     */
    public final boolean isRtl;

    public BidiRun(int start, int end, boolean isRtl) {
        this.start = start;
        this.end = end;
        this.isRtl = isRtl;
    }

    @Override
    public final boolean equals(Object o) {
        // Same reference is equal without comparing fields.
        if (this == o) {
            return true;
        }
        if (!(o instanceof BidiRun)) {
            return false;
        }
        BidiRun other = (BidiRun) o;
        if (start != other.start) {
            return false;
        }
        if (end != other.end) {
            return false;
        }
        return isRtl == other.isRtl;
    }

    @Override
    public final int hashCode() {
        // The hash of start is multiplied by 31 before end and then the direction are folded in,
        // so runs with swapped start and end usually hash differently.
        int result = Integer.hashCode(start) * 31;
        int combined = W_2.D(end, result, 31);
        return Boolean.hashCode(isRtl) + combined;
    }

    @Override
    public final String toString() {
        return "BidiRun(start=" + start + ", end=" + end + ", isRtl=" + isRtl + ")";
    }
}
