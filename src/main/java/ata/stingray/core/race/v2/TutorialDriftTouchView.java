/*
 * Shows the tutorial hint for drifting: two arrows, a stretching background bar and a
 * TutorialCircleTouchView. The constructor builds every animator once. show zeroes the alphas,
 * makes the view visible and plays the touch-up set, which fades the arrows out while the circle
 * fades in and the background grows. touchDown ends that set and slides the arrows in from the
 * sides, after which each arrow bounces endlessly; touchUp does the reverse. hide sets the view
 * GONE and cancels the bounces.
 */
package ata.stingray.core.race.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.util.Convertor;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * The Tutorial view when the user needs to drift.
 * Contains the two arrows indicating drift left and drift right
 */
public class TutorialDriftTouchView extends FrameLayout{

  @InjectView(R.id.tutorial_drift_touch_right_arrow)
  ImageView rightArrow;
  @InjectView(R.id.tutorial_drift_touch_left_arrow)
  ImageView leftArrow;

  @InjectView(R.id.tutorial_drift_touch_bg)
  ImageView arrowBackground;

  @InjectView(R.id.tutorial_drift_touch_circle)
  TutorialCircleTouchView circleView;


  /**
   * These are sign factors for horizontal motion, so the right arrow mirrors the left, including a
   * negative scaleX that flips its image.
   */
  private static int LEFT = 1;
  private static int RIGHT = -1;

  private ObjectAnimator leftArrowBounceAnimation;
  private ObjectAnimator rightArrowBounceAnimation;

  private AnimatorSet touchUpAnimatorSet;
  private AnimatorSet touchDownAnimatorSet;

  public TutorialDriftTouchView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_tutorial_drift_touch, this);

    if (!this.isInEditMode()) {
      Views.inject(this);
    } else {
      // In the layout editor construction stops here, so every animator stays null and the public
      // methods would dereference null there.
      return;
    }

    leftArrowBounceAnimation = animateArrowBounce(leftArrow, LEFT);
    rightArrowBounceAnimation = animateArrowBounce(rightArrow, RIGHT);

    // The alpha animators give only an end value, so the arrows fade from wherever they are to 0,
    // using the default duration.
    touchUpAnimatorSet = new AnimatorSet();
    touchUpAnimatorSet.playTogether(
         ObjectAnimator.ofFloat(leftArrow, "alpha", 0.0f),
         ObjectAnimator.ofFloat(rightArrow, "alpha", 0.0f),
         buildHintAnimator()
    );

    touchDownAnimatorSet = new AnimatorSet();
    touchDownAnimatorSet.playTogether(
         animateArrowOut(leftArrow, LEFT),
         animateArrowOut(rightArrow, RIGHT)
    );
    // When the slide-in starts, the background is hidden at once and the circle plays its own
    // touch-down burst and fade-out.
    touchDownAnimatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        ViewHelper.setAlpha(arrowBackground,0.0f);
        circleView.touchDown();
      }
    });

    hide();
  }

  public boolean isAvailable(){
    // Availability follows visibility, which is set only by show and hide.
    return this.getVisibility() == VISIBLE;
  }

  public void touchUp(){
    // Ending the other set first jumps its animators to their end values, so the two sets do not
    // drive the same alphas at the same time.
    touchDownAnimatorSet.end();
    touchUpAnimatorSet.start();
  }

  public void touchDown(){
    touchUpAnimatorSet.end();
    touchDownAnimatorSet.start();
  }

  public void show(){
    // The arrows and background start hidden; the background only turns opaque when its scale
    // animation starts.
    ViewHelper.setAlpha(leftArrow, 0.0f);
    ViewHelper.setAlpha(rightArrow, 0.0f);
    ViewHelper.setAlpha(arrowBackground, 0.0f);
    this.setVisibility(VISIBLE);
    touchUp();
  }

  public void hide(){
    this.setVisibility(GONE);
    // Only the bounce animators repeat forever, so they are the ones that are cancelled; the other
    // sets stop on their own.
    leftArrowBounceAnimation.cancel();
    rightArrowBounceAnimation.cancel();
  }

  private Animator buildHintAnimator(){
    // This is the same animator instance that circleView.show starts, not a copy.
    Animator circleAnimator = circleView.getShowAnimator();
    ObjectAnimator bgAnimator = ObjectAnimator
         .ofFloat(arrowBackground, "scaleX", 0, 1.0f).setDuration(200);
    // The background waits 150 ms, the length of the circle fade-in, then stretches horizontally
    // from 0 to full width over 200 ms.
    bgAnimator.setStartDelay(150);
    bgAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        ViewHelper.setAlpha(arrowBackground,1.0f);
      }
    });

    AnimatorSet bgAndCircle = new AnimatorSet();
    bgAndCircle.playTogether(circleAnimator, bgAnimator);

    return bgAndCircle;
  }

  private AnimatorSet animateArrowOut(final ImageView view, final int direction){
    // The zero-length fade makes the arrow fully opaque as soon as the slide begins.
    ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f).setDuration(0);
    // For LEFT the arrow slides from Convertor.convertPixelsToDp(400) to 0 while scaleX grows from
    // 0.6 to 1. For RIGHT the offset is negated and scaleX runs from -0.6 to -1.
    ObjectAnimator translateAnim = ObjectAnimator.ofFloat(view,
                                                          "translationX",
                                                          direction * Convertor.convertPixelsToDp(400),
                                                          0)
                                                          .setDuration(200);
    ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(view,
                                                      "scaleX",
                                                      direction * 0.6f,
                                                      direction)
                                                      .setDuration(200);
    AnimatorSet animator = new AnimatorSet();
    animator.playTogether(fadeInAnim, translateAnim, scaleAnim);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Any direction other than LEFT starts the right arrow's bounce.
        if (direction == LEFT){
          leftArrowBounceAnimation.start();
        } else{
          rightArrowBounceAnimation.start();
        }
      }
    });
    return animator;
  }

  /**
   * Moves the arrow out by convertPixelsToDp(150) in its direction and back over 800 ms, repeating
   * until hide cancels it.
   */
  private ObjectAnimator animateArrowBounce(ImageView view, int direction){
    ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                                                     "translationX",
                                                     0,
                                                     direction * Convertor.convertPixelsToDp(150),
                                                     0
    );
    animator.setDuration(800);
    animator.setRepeatCount(ObjectAnimator.INFINITE);
    return animator;
  }
}
