/*
 * Relays the view's own animation start and end callbacks to one optional listener. The animation
 * is remembered at start so that the end report can name it.
 */
package ata.stingray.widget;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * ImageView that reports the start and end of the animation running on it to a listener.
 */
public class AnimatedImageView extends ImageView {

    private Animation.AnimationListener animationListener;
    private Animation currentAnimation;

    public AnimatedImageView(Context context) {
        super(context);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        currentAnimation = getAnimation();
        if (animationListener != null) {
            animationListener.onAnimationStart(currentAnimation);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // getAnimation() may already be cleared when the end arrives, so the animation captured at
        // start is preferred. The capture is then nulled, so an end with no matching start falls
        // back to the current animation.
        Animation ended = currentAnimation != null ? currentAnimation : getAnimation();
        currentAnimation = null;
        if (animationListener != null) {
            animationListener.onAnimationEnd(ended);
        }
    }
}
