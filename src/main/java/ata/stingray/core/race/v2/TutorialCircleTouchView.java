/*
 * Draws a tap-hint circle for the tutorial. The constructor inflates the layout, binds three image
 * views, builds three animators once and then hides everything. show marks the view available and
 * plays the circle fade-in together with an expanding, fading radiation ring. touchDown plays the
 * same radial burst on the reaction image and fades the circle out, and touchUp just calls show
 * again. The same animator instances are reused on every call.
 */
package ata.stingray.core.race.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * The tutorial circle indicating the user where to tap during the tutorial.
 */
public class TutorialCircleTouchView extends FrameLayout {
  @InjectView(R.id.tutorial_touch_circle)
  ImageView circle;
  @InjectView(R.id.tutorial_touch_circle_radiation)
  ImageView radiation;
  @InjectView(R.id.tutorial_touch_circle_reaction)
  ImageView reaction;

  private boolean available;

  private Animator showAnimator;
  private Animator reactionAnimator;
  private Animator circleFadeOutAnimator;

  public TutorialCircleTouchView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_tutorial_circle_touch, this);

    // Injection is skipped in the layout editor, so the three image fields stay null there.
    if (!this.isInEditMode()) {
      Views.inject(this);
    }

    showAnimator = buildShowAnimator();
    reactionAnimator = getRadialAnimator(reaction);
    circleFadeOutAnimator = getFadeOutAnimator(circle);

    // hide runs only outside edit mode, so the editor preview shows the images at their layout
    // alpha.
    if (!this.isInEditMode()) {
      hide();
    }
  }

  public boolean isAvailable() {
    return available;
  }

  public void show(){
    available = true;
    showAnimator.start();
  }

  public Animator getShowAnimator(){
    return showAnimator;
  }


  /**
   * Clears available and makes all three images transparent at once; it does not cancel animators
   * that are still running.
   */
  public void hide(){
    available = false;
    ViewHelper.setAlpha(circle, 0.0f);
    ViewHelper.setAlpha(radiation, 0.0f);
    ViewHelper.setAlpha(reaction, 0.0f);
  }

  public void touchDown(){
    reactionAnimator.start();
    circleFadeOutAnimator.start();
  }

  public void touchUp(){
    show();
  }

  private Animator buildShowAnimator(){

    Animator circleFadeIn = getFadeInAnimator(circle);
    Animator radiationAnimator = getRadialAnimator(radiation);

    AnimatorSet bounceShow = new AnimatorSet();
    bounceShow.playTogether(circleFadeIn, radiationAnimator);

    return bounceShow;
  }

  /**
   * Only an end value is given, so alpha goes from its current value to 1 over 150 ms.
   */
  private Animator getFadeInAnimator(ImageView view){
    return ObjectAnimator
         .ofFloat(view,"alpha",1.0f).setDuration(150);
  }

  private Animator getFadeOutAnimator(ImageView view){
    return ObjectAnimator
         .ofFloat(view,"alpha",0.0f).setDuration(100);
  }

  /**
   * Scales the view from 1 to 2 on both axes while fading it from 1 to 0, all over 350 ms, so the
   * image grows as it vanishes and restarts from scale 1 each time.
   */
  private Animator getRadialAnimator(ImageView view){
    ObjectAnimator radiateScaleX = ObjectAnimator
         .ofFloat(view,"scaleX",1.0f, 2.0f);
    ObjectAnimator radiateScaleY = ObjectAnimator
         .ofFloat(view,"scaleY", 1.0f, 2.0f);
    ObjectAnimator radiateAlpha = ObjectAnimator
         .ofFloat(view,"alpha",1.0f, 0.0f);

    AnimatorSet radiate = new AnimatorSet();
    radiate.playTogether(radiateScaleX,radiateScaleY,radiateAlpha);
    radiate.setDuration(350);

    return radiate;
  }


}
