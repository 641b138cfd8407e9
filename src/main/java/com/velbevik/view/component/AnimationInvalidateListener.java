/*
 * Calls invalidate on the wrapped touch interceptor on every update of the animator it listens to,
 * once per animation frame.
 */
package com.velbevik.view.component;

import android.animation.ValueAnimator;

final class AnimationInvalidateListener implements ValueAnimator.AnimatorUpdateListener {

    private final TouchInterceptor interceptor;

    public AnimationInvalidateListener(TouchInterceptor touchInterceptor) {
        this.interceptor = touchInterceptor;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        interceptor.invalidate();
    }
}
