/*
 * Keeps a view visually in place while the IME animates. onStart records the view's top on screen.
 * onEnd measures the new top, stores the difference in translation and offsets the view by it.
 * onProgress passes the IME animation's interpolated fraction, that translation and zero to
 * Interpolation.lerp to move the view. onPrepare clears any old translation before measuring, and
 * onEnd depends on onStart having set initialTop for the same animation.
 */
package ime;

import android.view.View;

import bounds.AnimationBounds;

import callbacks.InsetsAnimationCallback;

import insets.InsetsAnimation;
import insets.InsetsState;

import java.util.List;

import mathutil.Interpolation;

public final class ImeAnimationCallback extends InsetsAnimationCallback {
    public final int[] locationBuffer;
    public int translation;
    public int initialTop;
    public final View view;

    public ImeAnimationCallback(View view) {
        super(0);
        this.view = view;
        this.locationBuffer = new int[2];
    }

    @Override
    public final void onPrepare(InsetsAnimation animation) {
        view.setTranslationY(0.0f);
    }

    @Override
    public final void onStart(InsetsAnimation animation) {
        View view = this.view;
        int[] location = locationBuffer;
        view.getLocationOnScreen(location);
        initialTop = location[1];
    }

    @Override
    public final InsetsState onProgress(InsetsState insets, List runningAnimations) {
        for (InsetsAnimation animation : (List<InsetsAnimation>) runningAnimations) {
            // Type mask 8 is the IME; only the first matching animation moves the view.
            if ((animation.impl.getTypeMask() & 8) != 0) {
                float offset = Interpolation.lerp(animation.impl.getInterpolatedFraction(), this.translation, 0);
                this.view.setTranslationY(offset);
                break;
            }
        }
        return insets;
    }

    @Override
    public final AnimationBounds onEnd(InsetsAnimation animation, AnimationBounds bounds) {
        View view = this.view;
        int[] location = this.locationBuffer;
        view.getLocationOnScreen(location);
        int top = location[1];
        // A top of 800 at start and 500 at end gives 300, which pushes the view down 300 pixels
        // back to its starting screen position.
        int offset = this.initialTop - top;
        this.translation = offset;
        view.setTranslationY(offset);
        return bounds;
    }
}
