/*
 * Shows a purchase-success dialog that plays a one-time reveal of the amount bought and stays open
 * until the player presses continue or a dismiss-all event arrives. newInstance puts the amount in
 * the fragment arguments, and onResume reads it back. Each onResume starts an endless rotation of
 * the circle image, and the first one also chains four animators built by the private getters:
 * header, earned amount count-up, item image with a flash sprite, then the continue button.
 * onPause cancels the rotation, which is why onResume rebuilds it every time. Sound cues are sent
 * as events on the bus inherited from the base dialog.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.TriggerAudioCueEvent;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.util.SetVisibilityAnimationListener;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class StoreSuccessDialog extends BaseStyledDialogFragment {

    /**
     * Bundle key under which newInstance stores the purchased amount and onResume reads it back.
     */
    private static final String ARG_AMOUNT_PURCHASED = "arg_amount_purchased";

    @InjectView(R.id.new_part_popup_header_container)  LinearLayout headerContainer;

    @InjectView(R.id.store_success_dialog_circle_animate)   ImageView circleAnimateView;
    @InjectView(R.id.store_success_dialog_container)        FrameLayout circleContainer;
    @InjectView(R.id.store_success_dialog_image)            ImageView itemImage;
    @InjectView(R.id.store_success_dialog_explosion)        ImageView explosionImageView;

    @InjectView(R.id.store_success_dialog_earned)           ImageView earnedView;
    @InjectView(R.id.store_success_value_container)         FrameLayout valueContainer;
    @InjectView(R.id.store_success_value)                   TextView valueView;

    @InjectView(R.id.store_success_dialog_continue_btn)     Button continueBtn;

    /**
     * Supplies the gold flash sprite in getImageRevealAnimator, so it must be set before the first
     * onResume builds the reveal sequence.
     */
    @Inject StingrayAssetManager stingrayAssetManager;

    /**
     * Kept as a field so onPause can cancel the rotation that onResume starts; each resume
     * replaces it with a new animator.
     */
    ObjectAnimator circleAnimator;

    public static final String TAG = StoreSuccessDialog.class.getCanonicalName();
    /**
     * Lets the reveal sequence play only on the first onResume of this instance; later resumes
     * only restart the circle rotation and leave the revealed views as they are.
     */
    boolean firstLoad = true;

    /**
     * Passing the amount through arguments rather than a field means it is kept when the framework
     * recreates the fragment from saved state.
     */
    public static StoreSuccessDialog newInstance(int amountPurchased) {
        Bundle args = new Bundle();
        args.putInt(ARG_AMOUNT_PURCHASED, amountPurchased);

        StoreSuccessDialog storeSuccessDialog = new StoreSuccessDialog();
        storeSuccessDialog.setArguments(args);

        return storeSuccessDialog;
    }

    /**
     * Stays 0 when the arguments lack the amount key; the count-up then runs from 0 to 0 and the
     * value text remains "0".
     */
    int currencyEarned = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_store_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding has to happen here, before onResume, which touches every injected view.
        Views.inject(this, view);
        // With cancel disabled, back presses and outside taps do not close the dialog; only the
        // continue button or a DismissAllDialogsEvent does.
        setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ObjectAnimator rotate = new ObjectAnimator();
        // One full turn every 7000 ms at constant speed, repeated until onPause cancels it. A
        // fresh animator is created on each resume because the previous one was cancelled.
        circleAnimator = ObjectAnimator.ofFloat(
                circleAnimateView,
                "rotation",
                0f, 360f);
        circleAnimator.setInterpolator(new LinearInterpolator());
        circleAnimator.setDuration(7000);
        circleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        circleAnimator.start();

        if (getArguments().containsKey(ARG_AMOUNT_PURCHASED)) {
            currencyEarned = getArguments().getInt(ARG_AMOUNT_PURCHASED);
        }

        // Every revealed view starts INVISIBLE and the count reads "0", so nothing appears before
        // its own step in the sequence runs.
        if (firstLoad) {
            firstLoad = false;
            headerContainer.setVisibility(View.INVISIBLE);
            circleContainer.setVisibility(View.INVISIBLE);
            earnedView.setVisibility(View.INVISIBLE);
            valueContainer.setVisibility(View.INVISIBLE);
            valueView.setText("0");
            continueBtn.setVisibility(View.INVISIBLE);
            itemImage.setImageDrawable(getResources().getDrawable(R.drawable.store_success_dialog_premium_image));

            // Each step starts when the previous one ends: header 300 ms, then amount 1000 ms (its
            // slowest child is the count-up, delayed 500 ms and lasting 500 ms), then image 300
            // ms, then buttons 300 ms. That is about 1.9 s before the continue button is fully
            // shown.
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                getHeaderRevealAnimator(),
                getAmountAnimator(currencyEarned),
                getImageRevealAnimator(),
                getButtonsAnimator()
            );

            set.start();
            // The entry sound is posted as the sequence starts, not when it ends.
            bus.post(new StartAudioOneShotEvent("Store_Premium_Result_Entry_Anim"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the endless rotation so it does not keep running while the dialog is paused.
        circleAnimator.cancel();
    }

    /**
     * Invoked through the click listener that the view injector installs on the continue button,
     * so no direct caller appears in this class.
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.store_success_dialog_continue_btn)
    public void onClickContinueButton() {
        dismiss();
    }

    /**
     * Closes this dialog whenever the Otto bus delivers a DismissAllDialogsEvent to it, however
     * far the reveal has got.
     */
    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }

    /**
     * Grows the header from 1% to full size on both axes together over 300 ms, with visibility
     * handled by SetVisibilityAnimationListener.
     */
    private Animator getHeaderRevealAnimator() {
        AnimatorSet headerRevealAnimator = new AnimatorSet();

        headerRevealAnimator.playTogether(
            ObjectAnimator.ofFloat(headerContainer, "scaleX", 0.01f, 1f),
            ObjectAnimator.ofFloat(headerContainer, "scaleY", 0.01f, 1f)
        );
        headerRevealAnimator.setDuration(300);
        headerRevealAnimator.addListener(new SetVisibilityAnimationListener(headerContainer));

        return headerRevealAnimator;
    }

    /**
     * Runs four parts in parallel and lasts as long as the slowest. From 0 to 300 ms the earned
     * label scales in. From 0 to 200 ms the value container shrinks to 1% from its current scale
     * and only then turns VISIBLE. From 200 to 500 ms it grows back to full size. From 500 to 1000
     * ms the number counts up from 0 to purchaseAmount. Because the container turns visible only
     * at 1% scale, it grows in from almost nothing.
     */
    private Animator getAmountAnimator(int purchaseAmount) {
        AnimatorSet revealAmountAnimator = new AnimatorSet();

        AnimatorSet revealEarnedAnimator = new AnimatorSet();
        revealEarnedAnimator.playTogether(
            ObjectAnimator.ofFloat(earnedView, "scaleX", 0.01f, 1f),
            ObjectAnimator.ofFloat(earnedView, "scaleY", 0.01f, 1f)
        );
        revealEarnedAnimator.setDuration(300);
        revealEarnedAnimator.addListener(new SetVisibilityAnimationListener(earnedView));

        AnimatorSet hideValueContainerAnimator = new AnimatorSet();
        hideValueContainerAnimator.playTogether(
            ObjectAnimator.ofFloat(valueContainer, "scaleX", 0.01f),
            ObjectAnimator.ofFloat(valueContainer, "scaleY", 0.01f)
        );
        hideValueContainerAnimator.setDuration(200);
        hideValueContainerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                valueContainer.setVisibility(View.VISIBLE);
            }
        });

        AnimatorSet revealValueContainerAnimator = new AnimatorSet();
        revealValueContainerAnimator.playTogether(
            ObjectAnimator.ofFloat(valueContainer, "scaleX", 0.01f, 1f),
            ObjectAnimator.ofFloat(valueContainer, "scaleY", 0.01f, 1f)
        );
        revealValueContainerAnimator.setStartDelay(200);
        revealValueContainerAnimator.setDuration(300);

        // Uses the default accelerate-decelerate interpolator: for purchaseAmount 100 the text
        // reads 50 at the 250 ms midpoint and changes more slowly near 0 and near 100.
        ValueAnimator revealValueAnimator = ValueAnimator.ofInt(0, purchaseAmount);
        revealValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the current integer, so the text passes through intermediate
                // values and ends exactly on purchaseAmount.
                int value = (Integer) animation.getAnimatedValue();
                valueView.setText(Integer.toString(value));
            }
        });

        revealValueAnimator.setDuration(500);
        revealValueAnimator.setStartDelay(500);
        // The rollup sound starts as counting begins and is keyed off when counting ends, so the
        // audio matches the visible count.
        revealValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bus.post(new TriggerAudioCueEvent.KeyOff("Status_Bar_Cash_Currency_Rollup_Anim") );
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bus.post(new StartAudioInstanceEvent("Status_Bar_Cash_Currency_Rollup_Anim") );
            }
        });

        revealAmountAnimator.playTogether(
                revealEarnedAnimator,
                hideValueContainerAnimator,
                revealValueContainerAnimator,
                revealValueAnimator
        );

        return revealAmountAnimator;
    }

    /**
     * Scales the item circle in over 300 ms with overshoot, so it briefly passes full size before
     * settling. If the gold flash sprite cannot be loaded, the error is logged and the scale
     * reveal still runs, just without the flash and its sound.
     */
    private Animator getImageRevealAnimator() {
        AnimatorSet purchaseImageAnimator = new AnimatorSet();

        SpriteDrawable explosionAnimation = null;
        try {
            explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
            explosionAnimation.setOneShot(true);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Final copy so the anonymous listener can capture the sprite, which may still be null at
        // this point.
        final SpriteDrawable finalExplosionAnimation = explosionAnimation;
        purchaseImageAnimator.playTogether(
            ObjectAnimator.ofFloat(circleContainer, "scaleX", 0.01f, 1f),
            ObjectAnimator.ofFloat(circleContainer, "scaleY", 0.01f, 1f)
        );
        purchaseImageAnimator.setDuration(300);
        purchaseImageAnimator.setInterpolator(new OvershootInterpolator());
        purchaseImageAnimator.addListener(new SetVisibilityAnimationListener(circleContainer));
        if (finalExplosionAnimation != null) {
            purchaseImageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    bus.post(new StartAudioOneShotEvent("Garage_Performance_Car_Stat_Flash_Anim")   );
                    // Stopping the sprite and selecting frame 0 before start makes the one-shot
                    // flash replay from its first frame even if it has run before.
                    explosionImageView.setImageDrawable(finalExplosionAnimation);
                    finalExplosionAnimation.stop();
                    finalExplosionAnimation.selectDrawable(0);
                    finalExplosionAnimation.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The explosion view is hidden as soon as the 300 ms scale ends.
                    explosionImageView.setVisibility(View.GONE);
                }
            });
        }

        return purchaseImageAnimator;
    }

    /**
     * Scales the continue button in over 300 ms with overshoot, as the last step of the sequence.
     */
    private Animator getButtonsAnimator() {
        AnimatorSet buttonsAnimator = new AnimatorSet();
        buttonsAnimator.playTogether(
            ObjectAnimator.ofFloat(continueBtn, "scaleX", 0.01f, 1f),
            ObjectAnimator.ofFloat(continueBtn, "scaleY", 0.01f, 1f)
        );
        buttonsAnimator.setDuration(300);
        buttonsAnimator.setInterpolator(new OvershootInterpolator());
        buttonsAnimator.addListener(new SetVisibilityAnimationListener(continueBtn));

        buttonsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Enabling the button at the start of this step lets it respond as soon as it
                // begins to appear.
                continueBtn.setEnabled(true);
            }
        });

        return buttonsAnimator;
    }
}
