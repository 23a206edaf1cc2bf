/*
 * Animates the circle's stage across level boundaries. When the level is unchanged it passes the
 * new maximum and stage straight to the inherited SegmentedCircleIndicator methods. When the level
 * changes it chains one stage sweep per level crossed, and level moves by one as each sweep ends.
 * Only after the last sweep does it apply the requested maximum and animate to the requested
 * stage. The running chain is kept in the inherited stageAnimator so that the next request cancels
 * it first.
 */
package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

public class SegmentedLevelCircleIndicator extends SegmentedCircleIndicator {
    /**
     * Changes by one at the end of each sweep in setStage, even when that sweep was cancelled.
     */
    protected int level = 1;

    public SegmentedLevelCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedLevelCircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Stores the level only; it neither animates nor touches a running chain.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setStage(final int newLevel, final int newStage, final int newStageMax, final int animLength) {
        // Cancelling first makes the old chain's listeners flag themselves cancelled, so they skip
        // their stage updates instead of running alongside the new chain.
        if (stageAnimator != null) stageAnimator.cancel();

        if (newLevel == level) {
            setStageMax(newStageMax);
            setStage(newStage, animLength);
        } else if (newLevel > level) {
            AnimatorSet set = new AnimatorSet();

            int startValue = stage;
            Animator lastAnimator = null;

            // Example: going from level 2 at stage 3 to level 4 builds two steps, 3 to maxStage
            // and then 0 to maxStage, and level becomes 3 and then 4. Because newLevel > level the
            // loop runs at least once, so lastAnimator is non-null afterwards.
            for(int i = 0; i < newLevel - level; i++) {
                ValueAnimator animator = getStageAnimator(startValue, maxStage, animLength);

                final int intermediateLevel = level + i + 1;
                animator.addListener(new AnimatorListenerAdapter() {
                    private boolean isCancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Level advances even on cancel; the reset to stage 0 for the next level
                        // happens only when the step finished normally.
                        level = intermediateLevel;
                        if(!isCancelled) setStage(0);
                    }
                });

                // Only the first step starts from the current stage; later steps start from 0.
                startValue = 0;

                // Each step is chained after the previous one so the levels play in sequence
                // rather than together.
                if(lastAnimator != null) set.play(animator).after(lastAnimator);
                else                     set.play(animator);

                lastAnimator = animator;
            }

            // Attached to the final step only, so the new maximum and the move to newStage come
            // once every level step has played.
            lastAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean isCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    stageAnimator = null;
                    if (isCancelled) return;
                    setStageMax(newStageMax);
                    setStage(newStage, animLength);
                }
            });

            set.start();

            stageAnimator = set;
        } else {
            AnimatorSet set = new AnimatorSet();

            int startValue  = stage;
            Animator lastAnimator = null;

            // Mirrors the upward branch. The first step runs from the current stage down to 0 and
            // later ones from maxStage down to 0. Each finished step lowers level by one and sets
            // the stage to maxStage.
            for (int i = 0; i < level - newLevel; i++) {
                ValueAnimator animator = getStageAnimator(startValue, 0, animLength);

                final int intermediateLevel = level - i - 1;
                animator.addListener(new AnimatorListenerAdapter() {
                    private boolean isCancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        level = intermediateLevel;
                        if(!isCancelled) setStage(maxStage);
                    }
                });

                startValue = maxStage;

                if(lastAnimator != null) set.play(animator).after(lastAnimator);
                else                     set.play(animator);

                lastAnimator = animator;
            }

            lastAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean isCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    stageAnimator = null;
                    if (isCancelled) return;
                    // Stage is set to newStageMax before the maximum is switched, and then
                    // animated from there to newStage.
                    setStage(newStageMax);
                    setStageMax(newStageMax);
                    setStage(newStage, animLength);
                }
            });

            set.start();

            stageAnimator = set;
        }
    }
}
