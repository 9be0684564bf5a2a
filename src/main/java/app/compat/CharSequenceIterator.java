/*
 * Presents the first endIndex characters of a CharSequence as a java.text.CharacterIterator. One
 * mutable index, shared by every navigation method, ranges from 0 to endIndex, and the position
 * endIndex reads as DONE.
 */
package app.compat;

import java.text.CharacterIterator;

/**
 * Iterator for CharSequence providing character-by-character iteration.
 */
public final class CharSequenceIterator implements CharacterIterator {
    public final CharSequence text;
    /**
     * Exclusive upper bound; it is not checked against the length of text.
     */
    public final int endIndex;
    public int index;

    public CharSequenceIterator(CharSequence text, int endIndex) {
        this.text = text;
        this.endIndex = endIndex;
        this.index = 0;
    }

    @Override
    public char current() {
        return index == endIndex ? DONE : text.charAt(index);
    }

    @Override
    public char first() {
        index = 0;
        return current();
    }

    @Override
    public int getBeginIndex() {
        return 0;
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public char last() {
        // For an empty range the index stays at 0, which equals endIndex, so DONE is returned.
        index = (endIndex == 0) ? endIndex : endIndex - 1;
        return current();
    }

    @Override
    public char next() {
        // With endIndex 3 and index 2, next moves to 3, returns DONE, and the index stays clamped
        // at 3.
        index++;
        if (index >= endIndex) {
            index = endIndex;
            return DONE;
        }
        return current();
    }

    @Override
    public char previous() {
        // At the beginning the index stays at 0 and DONE is returned.
        if (index <= 0) {
            return DONE;
        }
        index--;
        return current();
    }

    @Override
    public char setIndex(int position) {
        // endIndex itself is an allowed position and yields DONE.
        if (position > endIndex || position < 0) {
            throw new IllegalArgumentException("invalid position");
        }
        this.index = position;
        return current();
    }

    @Override
    public Object clone() {
        // The copy shares the text but keeps its own index.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
