/*
 * Horizontal drag callback that moves, fades and finally settles a view for the
 * SwipeDismissBehavior it holds. e runs on capture and records the pointer and the starting left
 * edge that a, g and h read, so it must run first. On release, h either moves the view one width
 * away or returns it to the start. It also clears the pointer so that i accepts a new capture.
 */
package app.ui;

import Y4.A5_2;
import Y4.h0_2;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class SwipeDragCallback extends A5_2 {
    public final SwipeDismissBehavior behavior;
    /**
     * -1 means no pointer is tracked.
     */
    public int activePointerId = -1;
    public int originalX;

    public SwipeDragCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final int a(View view, int left) {
        boolean isRtl = view.getLayoutDirection() == 1;
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        int swipeDirection = swipeDismissBehavior.d;
        int origin = this.originalX;
        // With start O and width W, left is clamped to O..O+W for d 0 left-to-right and O-W..O for
        // d 0 right-to-left. d 1 is the mirror of this, and any other d allows O-W..O+W. With O 0,
        // W 200 and d 0 left-to-right, 250 becomes 200.
        return Math.min(Math.max(swipeDirection == 0 ? isRtl ? origin - view.getWidth() : origin : swipeDirection == 1 ? isRtl ? origin : origin - view.getWidth() : origin - view.getWidth(), left), swipeDirection == 0 ? isRtl ? origin : origin + view.getWidth() : swipeDirection == 1 ? isRtl ? origin + view.getWidth() : origin : origin + view.getWidth());
    }

    @Override
    public final int b(View view, int top) {
        return view.getTop();
    }

    @Override
    public final int c(View view) {
        return view.getWidth();
    }

    @Override
    public final void e(View view, int pointerId) {
        this.activePointerId = pointerId;
        this.originalX = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            SwipeDismissBehavior swipeDismissBehavior = this.behavior;
            // Field c is true only while the parent is told to stop intercepting touches.
            swipeDismissBehavior.c = true;
            parent.requestDisallowInterceptTouchEvent(true);
            swipeDismissBehavior.c = false;
        }
    }

    @Override
    public final void f(int state) {
    }

    @Override
    public final void g(View view, int left, int top) {
        float width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        float fadeStart = width * swipeDismissBehavior.e;
        float fadeEnd = view.getWidth() * swipeDismissBehavior.f;
        // With width 200, e 0.1 and f 0.6, the fade runs from 20 to 120, so a distance of 70 gives
        // alpha 0.5. The middle branch needs fadeStart < distance < fadeEnd, so it never divides
        // by zero.
        float distance = Math.abs(left - this.originalX);
        if (distance <= fadeStart) {
            view.setAlpha(1.0f);
        } else if (distance >= fadeEnd) {
            view.setAlpha(0.0f);
        } else {
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((distance - fadeStart) / (fadeEnd - fadeStart))), 1.0f));
        }
    }

    @Override
    public final void h(View view, float xVelocity, float yVelocity) {
        // Ending tracking lets the next capture use any pointer.
        this.activePointerId = -1;
        int width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        boolean dismiss;
        if (xVelocity != 0.0f) {
            // A fling dismisses only in the allowed swipe direction.
            boolean isRtl = view.getLayoutDirection() == 1;
            int swipeDirection = swipeDismissBehavior.d;
            if (swipeDirection == 2) {
                dismiss = true;
            } else if (swipeDirection == 0) {
                dismiss = isRtl ? xVelocity < 0.0f : xVelocity > 0.0f;
            } else if (swipeDirection == 1) {
                dismiss = isRtl ? xVelocity > 0.0f : xVelocity < 0.0f;
            } else {
                dismiss = false;
            }
        } else {
            // Without velocity, dismiss once dragged at least half the width.
            int distance = view.getLeft() - this.originalX;
            // For width 200 the threshold is 100, so a release at 120 dismisses and one at 90
            // snaps back.
            int threshold = Math.round(view.getWidth() * 0.5f);
            dismiss = Math.abs(distance) >= threshold;
        }
        int targetLeft;
        if (dismiss) {
            // A negative velocity or a position left of the start sends the view left; otherwise
            // it goes right, one width from the start.
            if (xVelocity < 0.0f || view.getLeft() < this.originalX) {
                targetLeft = this.originalX - width;
            } else {
                targetLeft = this.originalX + width;
            }
        } else {
            targetLeft = this.originalX;
        }
        // When the behavior's a.o accepts the target, h0_2 runs on the next animation frame. If it
        // does not, a dismissal runs h0_2 at once and a snap-back does nothing further.
        if (swipeDismissBehavior.a.o(targetLeft, view.getTop())) {
            view.postOnAnimation(new h0_2(swipeDismissBehavior, view, dismiss));
        } else if (dismiss) {
            new h0_2(swipeDismissBehavior, view, dismiss).run();
        }
    }

    @Override
    public final boolean i(View view, int pointerId) {
        int currentPointerId = this.activePointerId;
        // Captures only when no pointer is tracked or the same pointer returns, and the behavior's
        // r accepts the view.
        return (currentPointerId == -1 || currentPointerId == pointerId) && this.behavior.r(view);
    }
}
