/*
 * Shows a non-cancelable loading dialog, with a spinning circle and a random tip, while a race
 * loads. After onViewCreated binds the layout views, the circle starts spinning and the continue
 * view is hidden. While resumed, the dialog posts a bus event to hide the status bar, and on pause
 * it posts one to restore the status bar title. Either a RaceLoadedEvent from the bus or a tap on
 * continue leads to onStartRace. That method posts BeginRaceEvent and dismisses the dialog in a
 * deferred step.
 */
package ata.stingray.app.fragments.turf;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.BeginRaceEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RaceLoadedEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.otto.Subscribe;

import java.util.Random;

public class RaceLoadingDialogFragment extends BaseStyledDialogFragment {
    public static final String TAG = RaceLoadingDialogFragment.class.getCanonicalName();

    @InjectView(R.id.race_loading_circle) ImageView loadingCircle;
    @InjectView(R.id.race_loading_tip) TextView loadingTip;
    @InjectView(R.id.race_loading_continue) TextView continueButton;

    /**
     * Kept so onDestroyView can stop the rotation, which repeats endlessly; it is null before any
     * view exists and after teardown.
     */
    ObjectAnimator loadingCircleAnimation;

    public static RaceLoadingDialogFragment newInstance() {
        Bundle args = new Bundle();
        RaceLoadingDialogFragment fragment = new RaceLoadingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches will not close the dialog; the dismiss inside
        // onStartRace closes it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_race_loading,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection has to run first, because animateLoadingCircle and the visibility change both
        // read the injected fields.
        Views.inject(this, view);

        animateLoadingCircle();
        continueButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the dialog can show a different tip.
        setRandomTip();
        bus.post(new ChangeStatusBarStateEvent(
                ChangeStatusBarStateEvent.State.HIDE));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarTitleEvent());
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the infinitely repeating animator from driving the circle of a view
        // that is being torn down.
        if (loadingCircleAnimation != null) {
            loadingCircleAnimation.cancel();
            loadingCircleAnimation = null;
        }
        super.onDestroyView();
    }

    @Subscribe
    public void onRaceLoadEvent(RaceLoadedEvent ev) {
        onStartRace();
    }

    @OnClick(R.id.race_loading_continue)
    public void onStartRace() {
        // new Handler() uses the calling thread's looper, so the bus post and dismiss run after
        // the current click or bus callback returns.
        new Handler().post(new Runnable() {
            public void run() {
                bus.post(new BeginRaceEvent());
                dismiss();
            }
        });
    }

    private void animateLoadingCircle() {
        // One full turn every 600 ms; the linear interpolator keeps the speed constant across the
        // 0 to 360 sweep.
        loadingCircleAnimation = ObjectAnimator.ofFloat(loadingCircle,
                "rotation", 0, 360).setDuration(600);
        loadingCircleAnimation.setInterpolator(new LinearInterpolator());
        loadingCircleAnimation.setRepeatCount(ValueAnimator.INFINITE);
        loadingCircleAnimation.start();
    }

    private void setRandomTip() {
        String[] tips = {
                "Stuck on a tough Turf? RE-RACE past Turfs for more CRATES", "VS ISLAND is your best bet for RARE REWARDS",
                "Race VS ISLAND for higher XP PAYOUTS", "Get more CRATES on VS ISLAND",
                "Visit the GARAGE to upgrade your CARS", "Don't forget to UPGRADE your DRIVER!",
                "Add green to the DRIFT speedo by upgrading STEERING", "Increase your odds of a PERFECT EXIT by upgrading THROTTLE",
                "Upgrade BRAKING to increase your odds of a PERFECT ENTRY", "Steady the DRIFT needle by upgrading FOCUS",
                "Need more PERFORMANCE? LOWER your graphics SETTINGS"
        };

        Random rand = new Random();
        // With 11 tips, nextInt(11) returns 0 through 10, so every tip is a valid pick.
        int idx = rand.nextInt(tips.length);
        String random = tips[idx];

        loadingTip.setText(random);
    }
}
