/*
 * Shows a full-screen level-up screen for a driver going from currentDriver to newDriver, both
 * read from the arguments written by newInstance. onViewCreated binds the views, fills the
 * unused-stats text, and sets the meter and level label to the old driver's values. The first
 * onResume plays the experience meter animation and then a pulse that switches the label to the
 * new level. Bus events keep the latest user and show or hide a tutorial arrow. The stats button
 * opens the profile, chained to the stats or training screen, and removes this fragment.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.User;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DisplayProfileStatsEvent;
import ata.stingray.core.events.client.DisplayProfileStatsTrainingEvent;
import ata.stingray.core.events.client.RemoveFragmentEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.widget.SegmentedLevelCircleIndicator;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class LevelUpFragment extends BaseFragment {

    public static final String TAG = LevelUpFragment.class.getCanonicalName();

    public static final String ARG_CURRENT_DRIVER = "arg_current_driver";
    public static final String ARG_NEW_DRIVER = "arg_new_driver";

    /**
     * These are null until Views.inject runs in onViewCreated, so no method may touch them
     * earlier.
     */
    @InjectView(R.id.level_up_container) View fragmentContainer;
    @InjectView(R.id.level_up_stat) TextView statsView;
    @InjectView(R.id.level_up_user_level) TextView userLevel;
    @InjectView(R.id.level_up_avatar) ImageView avatarView;
    @InjectView(R.id.level_up_exp_meter) SegmentedLevelCircleIndicator expMeter;
    @InjectView(R.id.level_up_go_to_stats) View statusButton;
    @InjectView(R.id.level_up_tutorial_arrow) ImageView tutorialArrow;


    @Inject DateManager dateManager;
    @Inject StingrayAssetManager stingrayAssetManager;

    /**
     * Kept only when the load finishes while the fragment is resumed, so that onPause can recycle
     * it.
     */
    private ApeBitmap avatarApeBitmap;
    private Driver currentDriver;
    private Driver newDriver;
    /**
     * onStats reads currentUser.id, so it relies on a UserEvent carrying a non-null user having
     * arrived first.
     */
    private User currentUser;
    /**
     * Set as soon as the animation starts, so it plays once per fragment instance and later
     * resumes do not replay it.
     */
    private boolean playedAnimation = false;

    /**
     * Created lazily on the first tutorial event that asks for the highlight, and released in
     * onPause.
     */
    private TutorialArrowAnimator arrowAnimator;

    /**
     * Both drivers travel as Parcelables in the arguments bundle, which Android restores when it
     * recreates the fragment.
     */
    public static LevelUpFragment newInstance(Driver currentDriver, Driver newDriver) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CURRENT_DRIVER, currentDriver);
        args.putParcelable(ARG_NEW_DRIVER, newDriver);

        LevelUpFragment frag = new LevelUpFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_level_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Views.inject(this, view);

        // Swallow touches so they don't reach the views underneath
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        currentDriver = getArguments().getParcelable(ARG_CURRENT_DRIVER);
        newDriver = getArguments().getParcelable(ARG_NEW_DRIVER);

        // Assumes the color resource reads back as #AARRGGBB. substring(3) drops the hash and the
        // alpha pair, so for example "#ff33cc66" becomes "#33cc66", a form Html.fromHtml accepts
        // as a font color.
        statsView.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.level_up_stats_available),
                "#" + getResources().getString(R.color.stingray_green).substring(3),
                newDriver.unusedStats
        )), TextView.BufferType.SPANNABLE);

        // Start from the previous level; onResume animates up to the new one
        expMeter.setLevel(currentDriver.level);
        // The last argument is 0 here, while onResume passes 500 to match its animator's duration.
        expMeter.setStage(currentDriver.level, currentDriver.exp, currentDriver.expRequired, 0);
        userLevel.setText(Integer.toString(currentDriver.level));

        // Posted per view creation, not per resume, so pausing and resuming does not replay the
        // sound.
        bus.post(new StartAudioOneShotEvent("Level_Up_Exp_Anim"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume because onPause recycles the bitmap and clears the image view.
        stingrayAssetManager.loadAvatarBitmapInBackground(
                newDriver.avatarId,
                newDriver.avatarType,
                StingrayAssetManager.AVATAR_SIZE.SMALL,
                false,
                avatarView,
                new ApeAssetManager.ApeBitmapLoadedCallback() {

                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        // A result that arrives after pausing is not recorded.
                        if (isResumed()) {
                            avatarApeBitmap = apeBitmap;
                        }
                    }
                }
        );

        if (!playedAnimation) {
            AnimatorSet animators = new AnimatorSet();

            // The 0 to 1 value is never read. The animator is only a 500 ms slot whose start moves
            // the meter to the new driver's stage.
            ValueAnimator expAnimator = ValueAnimator.ofFloat(0, 1);
            expAnimator.setDuration(500);
            expAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    expMeter.setStage(newDriver.level, newDriver.exp, newDriver.expRequired, 500);
                }
            });
            animators.play(expAnimator);

            AnimatorSet scaleSet = new AnimatorSet();
            // Both axes go 1 to 2 to 1 at once, a single grow-and-shrink pulse using the default
            // duration.
            scaleSet.playTogether(ObjectAnimator.ofFloat(userLevel, "scaleX", 1, 2, 1),
                    ObjectAnimator.ofFloat(userLevel, "scaleY", 1, 2, 1));

            // The label switches to the new level as the pulse begins.
            scaleSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    userLevel.setText(Integer.toString(newDriver.level));
                }
            });
            // Sequences the two: the meter slot runs first, and the label pulse starts only after
            // its 500 ms.
            animators.play(scaleSet).after(expAnimator);

            animators.start();

            playedAnimation = true;
        }
    }

    @Subscribe
    public void onUserEvent(UserEvent ev){
        if (ev.user != null) {
            currentUser = ev.user;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recycle first, then clear the drawable, so the view is not left holding the recycled
        // bitmap.
        if (avatarApeBitmap != null) {
            avatarApeBitmap.recycle();
        }
        avatarView.setImageDrawable(null);

        // Nulling it makes the next highlight event build a fresh animator.
        if (arrowAnimator != null) {
            arrowAnimator.cleanup();
            arrowAnimator = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.level_up_go_to_stats) public void onStats(){
        // Disabling the button before posting keeps repeat taps from posting the profile and
        // removal events twice.
        statusButton.setClickable(false);
        statusButton.setEnabled(false);

        DisplayProfileEvent ev = new DisplayProfileEvent(currentUser.id);

        // statsCompletionTime is in seconds and is scaled to milliseconds to compare with server
        // time. With completion 1000 s, that is 1,000,000 ms; at a server time of 999,000 ms the
        // training screen is chosen, otherwise the stats screen. A null newDriver also gets the
        // stats screen.
        if (newDriver != null && newDriver.statsCompletionTime * 1000L > dateManager.getCurrentServerTimeMillis()) {
            ev.nextEvent = new DisplayProfileStatsTrainingEvent();
        } else {
            ev.nextEvent = new DisplayProfileStatsEvent();
        }

        bus.post(ev);
        // The profile event is posted before this fragment asks to be removed.
        bus.post(new RemoveFragmentEvent(TAG));
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // When the flag is true the arrow is created on first use, pointing east, and shown.
        // Otherwise it is hidden, but only if it already exists.
        if(ev.getFirstActionBoolData("highlight_profile_stats")) {
            if (arrowAnimator == null) {
                arrowAnimator = new TutorialArrowAnimator(tutorialArrow);
                arrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
            }
            arrowAnimator.showArrow(true);
        } else if (arrowAnimator != null) {
            arrowAnimator.showArrow(false);
        }
    }
}
