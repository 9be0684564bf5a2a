/*
 * Adapts a two-argument RectPredicate to Layout.TextInclusionStrategy, so Layout range queries ask
 * the predicate whether a text segment belongs to an area.
 */
package app.compat;

import app.holder.RectPredicate;

import android.graphics.RectF;
import android.text.Layout;

/**
 * Adapts a RectPredicate to Layout.TextInclusionStrategy.
 */
public final class InclusionStrategyAdapter implements Layout.TextInclusionStrategy {

    public final RectPredicate predicate;

    public InclusionStrategyAdapter(RectPredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean isSegmentInside(RectF segmentBounds, RectF containingArea) {
        // The result is unboxed, so a null return throws NullPointerException.
        return (Boolean) predicate.invoke(segmentBounds, containingArea);
    }
}
