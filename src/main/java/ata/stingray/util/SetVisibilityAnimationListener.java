/*
 * Makes a view visible when an animation starts and, if requested at construction, invisible when
 * it ends; the single-argument constructor leaves the view visible afterward.
 */
package ata.stingray.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class SetVisibilityAnimationListener extends AnimatorListenerAdapter {

    private boolean setInvisibleAfter;
    private View target;

    public SetVisibilityAnimationListener(View target) {
        this.target = target;
        setInvisibleAfter = false;
    }

    public SetVisibilityAnimationListener(View target, boolean setInvisibleAfter) {
        this.target = target;
        this.setInvisibleAfter = setInvisibleAfter;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        target.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        if (setInvisibleAfter) {
            target.setVisibility(View.INVISIBLE);
        }
    }
}
