/*
 * Redraws the parent of an animating container on each animation frame.
 */
package app.insets;

import android.animation.ValueAnimator;
import android.view.View;

import support.ActionBarHost;
import support.DelegateHolder;

public final class AnimationInvalidator implements ValueAnimator.AnimatorUpdateListener {
    public final DelegateHolder holder;

    public AnimationInvalidator(DelegateHolder holder, View view) {
        this.holder = holder;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The delegate is read afresh on every frame; it must be an ActionBarHost whose container
        // has a View parent, or the casts fail.
        View animatingView = ((ActionBarHost) holder.delegate).containerView;
        ((View) animatingView.getParent()).invalidate();
    }

}
