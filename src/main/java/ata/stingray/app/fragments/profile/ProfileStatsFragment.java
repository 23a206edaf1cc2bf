/*
 * Shows a driver's four stats (steering, throttle, brake, focus) and lets the player spend unused
 * points on them, or, while an upgrade is pending, shows a countdown with a premium payment to
 * finish it at once. Bus events drive it: BankAccountEvent keeps the latest balance, and
 * DriversEvent stores the driver, loads its avatar and picks the STATS or TRAINING page by
 * comparing the completion time with server time. The four stat bar views spend or refund one
 * point at a time through the IStatProvider callbacks, which update the shared point and cost
 * counters. Page changes run as chained animations whose listeners enable buttons and start or
 * stop a 200 ms countdown loop on a Handler.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.techtree.Avatar;
import ata.stingray.core.resources.techtree.StatCost;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.Purchase;
import ata.stingray.widget.ProfileDriverStatsBarView;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class ProfileStatsFragment extends BaseFragment implements IStatProvider {

    public static final String TAG = ProfileStatsFragment.class.getCanonicalName();

    /**
     * Full-screen root of the layout; its touch listener swallows every touch so fragments
     * underneath never receive it.
     */
    @InjectView(R.id.profile_stats_container)
    FrameLayout fragmentContainer;

    @InjectView(R.id.profile_stats_cost) TextView costView;
    @InjectView(R.id.profile_stats_time) TextView timeView;
    @InjectView(R.id.profile_stats_points_available) TextView pointsView;
    @InjectView(R.id.profile_stats_accept_btn) Button acceptBtn;
    @InjectView(R.id.profile_stats_avatar_display) ImageView avatarView;
    @InjectView(R.id.profile_stats_close_btn) Button closeBtn;

    @InjectView(R.id.profile_stats_selection_bottom_bar) LinearLayout statsBottomBar;
    @InjectView(R.id.profile_driver_stats_bar_name) TextView statsHeader;
    @InjectView(R.id.profile_stats_points_available_container) LinearLayout pointsContainer;
    @InjectView(R.id.profile_stats_cost_container) LinearLayout costContainer;

    @InjectView(R.id.profile_stats_stat_steering) ProfileDriverStatsBarView steeringBox;
    @InjectView(R.id.profile_stats_stat_throttle) ProfileDriverStatsBarView throttleBox;
    @InjectView(R.id.profile_stats_stat_brake) ProfileDriverStatsBarView brakeBox;
    @InjectView(R.id.profile_stats_stat_focus) ProfileDriverStatsBarView focusBox;

    @InjectView(R.id.profile_stats_training_bottom_bar) LinearLayout trainingBottomBar;
    @InjectView(R.id.profile_training_hint_text) TextView trainingHint;
    @InjectView(R.id.profile_stats_training_wait_time_container) FrameLayout waitTimeContainer;
    @InjectView(R.id.profile_stats_training_menu) LinearLayout trainingMenu;
    @InjectView(R.id.profile_stats_training_wait_btn) Button waitBtn;
    @InjectView(R.id.profile_stats_training_wait_time) TextView waitTime;
    @InjectView(R.id.profile_stats_training_pay_btn) LinearLayout payBtn;
    @InjectView(R.id.profile_stats_training_pay_text) TextView payText;

    /**
     * Provided by dependency injection; the client sends the upgrade and speed-up requests whose
     * replies come back as GameStateEvent.
     */
    @Inject StingrayClient stingrayClient;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject StingrayTechTree stingrayTechTree;
    @Inject DateManager dateManager;

    @Inject CallbackCreator cbCreator;

    /**
     * Latest non-null balance from BankAccountEvent; the pay and accept handlers read it, so a tap
     * before the first event arrives dereferences null.
     */
    private BankAccount currentBankAccount;
    private Driver currentDriver;
    /**
     * Sum of the avatar's built-in four stats; subtracting it from pointsTotal gives how many
     * points have already been bought, which indexes the stat cost table.
     */
    private int baseStats;

    /**
     * pointsTotal is the highest stat sum seen so far, pointsSpendable the points still free,
     * pointsSpent the points placed but not yet sent, and pointsCostCash and pointsCostTime the
     * summed cost of those placed points, time being in minutes.
     */
    private int pointsTotal = 0;
    private int pointsSpendable = 0;
    private int pointsSpent = 0;
    private int pointsCostCash = 0;
    private int pointsCostTime = 0;


    /**
     * Bitmap shown in avatarView; it is recycled before being replaced and in onPause, then set
     * back to null.
     */
    private ApeBitmap driverAvatarApeBitmap;

    /**
     * Starts as NONE, so the first DriversEvent always runs a page transition; it changes only
     * inside onStateChange.
     */
    private PageState state = PageState.NONE;
    private static enum PageState
    {
        STATS, TRAINING, NONE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_profile_stats, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills every @InjectView field; all the listener setup below depends on these fields
        // being non-null.
        Views.inject(this, view);

        // Don't allow touches to go through to the other fragments below us.
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The stat bar views get the fragment's bus before onStart registers this fragment as
        // their provider.
        steeringBox.setBus(bus);
        throttleBox.setBus(bus);
        brakeBox.setBus(bus);
        focusBox.setBus(bus);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only pops the back stack; points placed but not accepted are discarded
                // along with the fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeStatsBtn();
            }
        });

        waitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waiting also just leaves the screen; the pending upgrade keeps running and is
                // shown again on the next visit.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // statsCompletionTime is in seconds, so it is scaled to milliseconds before
                // subtracting the server clock, giving the time still to wait.
                long timeMillis = currentDriver.statsCompletionTime*1000L - dateManager.getCurrentServerTimeMillis();

                // The premium price depends on both the remaining seconds and how many points are
                // pending across all four stats.
                int pendingStats = currentDriver.pendingStats.steering + currentDriver.pendingStats.throttle + currentDriver.pendingStats.brakeControl + currentDriver.pendingStats.focus;
                int premiumCost = Purchase.premiumCostToSkipWaitTimeStats((int) (timeMillis / 1000L), pendingStats);
                // With enough premium the speed-up request is sent and the reply arrives as a
                // GameStateEvent; otherwise the shortfall is posted, e.g. premium 3 against a cost
                // of 10 posts 7.
                if (currentBankAccount.premium >= premiumCost)
                {
                    stingrayClient.requestDriverStatSpeedUp(currentDriver.id, cbCreator.forEvent(GameStateEvent.class, true));
                }
                else
                {
                    bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.PREMIUM, (int) (premiumCost - currentBankAccount.premium)));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the bars calling back into this
        // fragment only while it is started.
        steeringBox.registerProvider(this);
        throttleBox.registerProvider(this);
        brakeBox.registerProvider(this);
        focusBox.registerProvider(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the status bar while this screen is shown; onPause posts the matching restore
        // event.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 3));

        // Restarts the countdown chain that onPause stopped.
        if (state == PageState.TRAINING)
        {
            // Removing before posting keeps at most one countdown chain, since each run of
            // timerRunnable posts the next one.
            handler.removeCallbacks(timerRunnable);
            handler.post(timerRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarStateEvent());

        // The avatar bitmap is released on every pause; onDriverUpdate loads it again because it
        // sees driverAvatarApeBitmap as null.
        if (driverAvatarApeBitmap != null) {
            driverAvatarApeBitmap.recycle();
        }

        avatarView.setImageBitmap(null);
        driverAvatarApeBitmap = null;

        // Stops the countdown so no run touches the views while the fragment is paused.
        handler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onStop() {
        // Unregisters the providers before calling super.onStop, mirroring the order of onStart.
        steeringBox.unregisterProvider();
        throttleBox.unregisterProvider();
        brakeBox.unregisterProvider();
        focusBox.unregisterProvider();

        super.onStop();
    }

    @Subscribe
    public void onBankAccountEvent(BankAccountEvent ev) {
        // A null account is ignored, so the previous balance stays in use.
        if(ev.bankAccount != null) {
            currentBankAccount = ev.bankAccount;
        }
    }

    @Subscribe
    public void onDriverUpdate(DriversEvent ev){

        // Events without a current driver are ignored and the page stays as it is.
        Driver driver = ev.getCurrentDriver();
        if(driver != null)
        {
            Driver oldDriver = currentDriver;
            currentDriver = driver;

            // The avatar is reloaded only if there is no bitmap yet, this is the first driver, or
            // the avatar id or type changed; otherwise the shown bitmap is kept.
            if (driverAvatarApeBitmap == null || oldDriver == null || oldDriver.avatarId != driver.avatarId || oldDriver.avatarType != driver.avatarType)
            {
                if (driverAvatarApeBitmap != null) driverAvatarApeBitmap.recycle();

                // The loader fills avatarView directly; the callback only keeps the bitmap so it
                // can be recycled later.
                stingrayAssetManager.loadAvatarBitmapInBackground(currentDriver.avatarId,
                                                                  currentDriver.avatarType,
                                                                  StingrayAssetManager.AVATAR_SIZE.LARGE,
                                                                  false,
                                                                  avatarView,
                                                                  new ApeAssetManager.ApeBitmapLoadedCallback() {

                                                                      @Override
                                                                      public void onSuccess(ApeBitmap apeBitmap) {
                                                                              driverAvatarApeBitmap = apeBitmap;
                                                                      }
                                                                  });
            }
            Avatar avatar = stingrayTechTree.getAvatar(currentDriver.avatarId);

            // Example: avatar stats 2, 3, 1, 2 give baseStats 8, so a driver whose stats sum to 12
            // has bought 4 points.
            baseStats = avatar.steering + avatar.throttle + avatar.brakeControl + avatar.focus;

            // A completion time already in the past means no upgrade is pending, so the stats page
            // is shown; otherwise the training page with its countdown.
            if (currentDriver.statsCompletionTime*1000L < dateManager.getCurrentServerTimeMillis())
            {
                if (state != PageState.STATS)
                {
                    // On a change of page the transition's start listener refreshes the stats; if
                    // the page is already STATS the refresh happens directly.
                    onStateChange(PageState.STATS);
                }
                else
                {
                    onStatsUpdate();
                }
            }
            else
            {
                if (state != PageState.TRAINING)
                {
                    onStateChange(PageState.TRAINING);

                    // Base stat values are set without animation here because the TRAINING
                    // transition animates only the pending additions.
                    steeringBox.setStatValue(currentDriver.stats.steering);
                    throttleBox.setStatValue(currentDriver.stats.throttle);
                    brakeBox.setStatValue(currentDriver.stats.brakeControl);
                    focusBox.setStatValue(currentDriver.stats.focus);
                }
                else
                {
                    // Already on the training page: only the pending additions are refreshed, and
                    // the running countdown reads the new driver on its next tick.
                    onTrainingUpdate();
                }
            }
        }
    }

    protected void onStateChange(final PageState newState){
        // Asking for the current state does nothing, so repeated DriversEvents cause no repeated
        // transitions.
        if(newState != state){
            bus.post(new StartAudioOneShotEvent("Profile_Driver_Stats_State_Change_Anim"));

            AnimatorSet pageTransitionAnimation = new AnimatorSet();
            switch(newState){

                case STATS:
                    // STATS plays in order: bottom bars swap, the stat values animate, then the
                    // hint gives way to the points counter.
                    pageTransitionAnimation.playSequentially(generatePageTransitionAnimation(newState),
                                                                 generateStatAnimations(),
                                                                 generateHintTransitionAnimation(newState));

                    pageTransitionAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            ProfileStatsFragment.this.onStatsUpdate();
                            ProfileStatsFragment.this.onStatsTransitionStart();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The end callbacks can fire after the fragment is paused; isResumed
                            // keeps buttons and editing from being switched on then.
                            if (isResumed())
                            {
                                ProfileStatsFragment.this.onStatsTransitionEnd();
                            }
                        }
                    });

                    break;
                case TRAINING:
                    pageTransitionAnimation.addListener(new AnimatorListenerAdapter(){
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            ProfileStatsFragment.this.onTrainingTransitionStart();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (isResumed())
                            {
                                ProfileStatsFragment.this.onTrainingTransitionEnd();
                                ProfileStatsFragment.this.onTrainingUpdate();
                            }
                        }
                    });

                    // TRAINING first animates the pending additions onto the bars, then swaps the
                    // bottom bars and the hint.
                    pageTransitionAnimation.playSequentially(generateAdditionalStatAnimations(),
                                                                 generatePageTransitionAnimation(newState),
                                                                 generateHintTransitionAnimation(newState));

                    break;
                default:
                    // Only NONE reaches this branch; it still stores the state and starts an empty
                    // animation set.
                    Log.e(TAG, "Page state reset to default during runtime!");
                    break;
            }

            // state is set before the animation starts, so a DriversEvent arriving mid-animation
            // compares against the new page.
            state = newState;
            pageTransitionAnimation.start();
        }
    }

    protected void onUpgradeStatsBtn() {
        // Sends each bar's added points with the driver id; if cash falls short the missing amount
        // is posted instead, e.g. cost 500 with cash 350 posts 150.
        if(pointsCostCash <= currentBankAccount.cash){
            stingrayClient.requestDriverStatChange(currentDriver.id,
                                                   steeringBox.getStatAdditional(),
                                                   throttleBox.getStatAdditional(),
                                                   brakeBox.getStatAdditional(),
                                                   focusBox.getStatAdditional(),
                                                   cbCreator.forEvent(GameStateEvent.class, true));
        }
        else
        {
            bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.CASH, (int) (pointsCostCash - currentBankAccount.cash)));
        }
    }


    /******************************************
     *
     * Stat Training Page Logic
     *
     */
    private void onTrainingTransitionStart()
    {
        // Clears any unaccepted choices so the training page starts from zero spendable and spent
        // points.
        pointsSpendable = 0;
        pointsSpent = 0;
        pointsCostCash = 0;
        pointsCostTime = 0;

        steeringBox.setEditable(false);
        throttleBox.setEditable(false);
        brakeBox.setEditable(false);
        focusBox.setEditable(false);
        acceptBtn.setEnabled(false);

        // Sets the pending additions right away and starts the countdown while the page transition
        // is still running.
        onTrainingUpdate();
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    private void onTrainingTransitionEnd()
    {
        // The pay and wait buttons are enabled only after the transition ends;
        // onStatsTransitionStart disables them again.
        payBtn.setEnabled(true);
        waitBtn.setEnabled(true);
    }

    private void onTrainingUpdate()
    {
        steeringBox.setAdditionalValue(currentDriver.pendingStats.steering);
        throttleBox.setAdditionalValue(currentDriver.pendingStats.throttle);
        brakeBox.setAdditionalValue(currentDriver.pendingStats.brakeControl);
        focusBox.setAdditionalValue(currentDriver.pendingStats.focus);

        // Calling this again re-animates the base stat values to the driver's current stats.
        generateStatAnimations().start();
    }

    /**
     * Created as a field, so it uses the thread that builds the fragment; the countdown posts to
     * it.
     */
    Handler handler = new Handler();

    private void updateCost(long timeMillis, int pendingStats)
    {
        // Seconds are truncated from milliseconds before pricing, so the shown price matches what
        // the pay button computes at the same moment.
        int cost = Purchase.premiumCostToSkipWaitTimeStats((int) (timeMillis / 1000L), pendingStats);
        payText.setText(Integer.toString(cost));
    }

    private void updateTime(long timeMillis)
    {
        // Example: 3,725,000 ms gives 5 seconds, 2 minutes and 1 hour, shown as 01h02m05s; hours
        // are not wrapped, so 30 hours shows as 30h.
        long secondsLong = (timeMillis / 1000)%60;
        long minsLong = (timeMillis / (1000 * 60))%60;
        long hoursLong = timeMillis/ (1000 * 3600);

        waitTime.setText(String.format("%02dh%02dm%02ds", hoursLong, minsLong, secondsLong));

    }

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the work once the fragment is detached, ending the chain.
            if (isAdded())
            {
                long timeMillis = currentDriver.statsCompletionTime*1000L - dateManager.getCurrentServerTimeMillis();
                int pendingStats = currentDriver.pendingStats.steering + currentDriver.pendingStats.throttle + currentDriver.pendingStats.brakeControl + currentDriver.pendingStats.focus;

                // Reposts itself every 200 ms while time remains; once the time goes negative the
                // chain stops and the page stays as training until onDriverUpdate sees the passed
                // completion time.
                if(timeMillis >= 0 )
                {
                    updateTime(timeMillis);
                    updateCost(timeMillis, pendingStats);
                    handler.postDelayed(timerRunnable, 200);
                }
            }
        }
    };

    /******************************************
     *
     * Non-Training Page Stats Logic
     *
     */

    private void onStatsTransitionStart()
    {
        // Buttons are disabled at the start of the stats transition; onStatsTransitionEnd
        // re-enables accept only if points are already placed.
        acceptBtn.setEnabled(false);
        payBtn.setEnabled(false);
        waitBtn.setEnabled(false);
        // The stats page has no countdown, so any pending tick is removed.
        handler.removeCallbacks(timerRunnable);

    }

    private void onStatsTransitionEnd()
    {
        steeringBox.setEditable(true);
        throttleBox.setEditable(true);
        brakeBox.setEditable(true);
        focusBox.setEditable(true);

        if (pointsSpent > 0)
        {
            acceptBtn.setEnabled(true);
        }
    }

    private void onStatsUpdate()
    {
        steeringBox.setStatValue(currentDriver.stats.steering);
        throttleBox.setStatValue(currentDriver.stats.throttle);
        brakeBox.setStatValue(currentDriver.stats.brakeControl);
        focusBox.setStatValue(currentDriver.stats.focus);

        // Points still free are the driver's unused points minus those already placed on the bars.
        int newStats = currentDriver.unusedStats - pointsSpent;
        int newPointsTotal = currentDriver.stats.steering + currentDriver.stats.throttle + currentDriver.stats.brakeControl + currentDriver.stats.focus;

        // When the driver's stat sum has grown, the cost of every placed point is recomputed,
        // because the cost table index shifts with the number of points already bought.
        if (newPointsTotal > pointsTotal)
        {
            pointsTotal = newPointsTotal;
            pointsCostCash = 0;
            pointsCostTime = 0;
            for(int point = 1; point <= pointsSpent; ++point)
            {
                // Example: pointsTotal 12 and baseStats 8 with 2 points placed sums the costs at
                // indexes 5 and 6.
                StatCost statCost = stingrayTechTree.getStatCost((pointsTotal - baseStats) + point);
                if (statCost != null)
                {
                    pointsCostCash += stingrayTechTree.getStatCost((pointsTotal - baseStats) + point).cost;
                    pointsCostTime += stingrayTechTree.getStatCost((pointsTotal - baseStats) + point).time;
                }
                else
                {
                    Log.e(TAG, "StatCost does not exist for spent player stats!");
                }
            }
        }

        // Spendable points only ever rise here; a drop in unusedStats does not lower
        // pointsSpendable.
        if (newStats > pointsSpendable)
        {
            pointsSpendable = newStats;
            steeringBox.informStatsAvailable();
            throttleBox.informStatsAvailable();
            brakeBox.informStatsAvailable();
            focusBox.informStatsAvailable();
        }

        updateStatsViews();

        // With nothing to spend and nothing placed, the accept button is swapped for the close
        // button.
        if(pointsSpendable <= 0 && pointsSpent <= 0)
        {
            acceptBtn.setVisibility(View.GONE);
            closeBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            acceptBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.GONE);
        }
    }

    private void updateStatsViews()
    {
        pointsView.setText(Integer.toString(pointsSpendable));
        costView.setText(Integer.toString(pointsCostCash));

        String statTime = "";
        // pointsCostTime is in minutes; example 90 gives 5400 seconds, shown as 1h30m with no
        // seconds part.
        int timeSeconds = pointsCostTime * 60;
        if (timeSeconds/3600 > 0)
        {
            statTime = statTime + timeSeconds/3600 + "h";
        }
        if (timeSeconds/60%60 > 0)
        {
            statTime = statTime + timeSeconds/60%60 + "m";
        }
        // Seconds are added only when nothing else was written or there is a remainder, so a zero
        // cost shows as 0s.
        if (statTime.equals("") || timeSeconds%60 != 0)
        {
            statTime = statTime + timeSeconds%60 + "s";
        }
        timeView.setText(statTime);
    }

    /******************************************
     *
     * Stat Provider Callback Logic
     *
     */
    @Override
    public boolean consumeStat(ProfileDriverStatsBarView view) {
        //return stats to use for stat additions
        boolean consumed = true;

        // A point can be placed only if one is free and the cost table has an entry for the next
        // bought point, the same test canProvide uses.
        if(pointsSpendable > 0 && stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent + 1) != null)
        {
            // pointsSpent is raised before the cost lookup, so the cost added is that of the point
            // just placed.
            pointsSpendable--;
            pointsSpent++;
            pointsCostCash += stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent).cost;
            pointsCostTime += stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent).time;
            updateStatsViews();
            acceptBtn.setEnabled(true);

            // When the last free point is used, all four bars are told no more points are
            // available.
            if(pointsSpendable <= 0)
            {
                steeringBox.informStatsUnavailable();
                throttleBox.informStatsUnavailable();
                brakeBox.informStatsUnavailable();
                focusBox.informStatsUnavailable();
            }
        }
        else
        {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public boolean returnStat(ProfileDriverStatsBarView view) {
        //returns stats to provider
        if(pointsSpent > 0)
        {
            // The cost of the most recently placed point is subtracted before pointsSpent is
            // lowered, undoing exactly what consumeStat added.
            pointsCostCash -= stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent).cost;
            pointsCostTime -= stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent).time;
            pointsSpendable++;
            pointsSpent--;
            updateStatsViews();

            steeringBox.informStatsAvailable();
            throttleBox.informStatsAvailable();
            brakeBox.informStatsAvailable();
            focusBox.informStatsAvailable();
        }

        // Accept stays disabled whenever no points are placed, including when returnStat is called
        // with nothing to return.
        if (pointsSpent <= 0)
        {
            acceptBtn.setEnabled(false);
        }

        //always return true since we obtain no resources from the provider
        return true;
    }

    @Override
    public void onConsumeStat(ProfileDriverStatsBarView view) {
        //boilerplate
    }

    @Override
    public void onReturnStat(ProfileDriverStatsBarView view) {
        //boilerplate
    }

    @Override
    public boolean canProvide() {
        //check how many stats you have left
        return stingrayTechTree.getStatCost((pointsTotal  - baseStats) + pointsSpent + 1) != null && pointsSpendable > 0;
    }

    /******************************************
     *
     * Animations
     *
     */

    private Animator generateHintTransitionAnimation(PageState newState)
    {
        AnimatorSet transitionSet = new AnimatorSet();
        int width;

        // A width of 0 means the bar has not been laid out yet, so a fixed offset of 2000 pixels
        // is used to slide views off screen.
        if(trainingBottomBar.getWidth() == 0){
            width = 2000;
        }else{
            width = trainingBottomBar.getWidth();
        }

        if(newState == PageState.TRAINING)
        {
            // On TRAINING the hint slides in from the left while the points counter slides out to
            // the right and is hidden at the end.
            ObjectAnimator trainingHintAnimator = ObjectAnimator.ofFloat(trainingHint, "translationX", -width, 0f);
            trainingHintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    trainingHint.setVisibility(View.VISIBLE);
                }
            });

            ObjectAnimator availableStatsAnimator = ObjectAnimator.ofFloat(pointsContainer, "translationX", 0f, width);
            availableStatsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    pointsContainer.setVisibility(View.INVISIBLE);
                }
            });

            transitionSet.playTogether(trainingHintAnimator, availableStatsAnimator);
        }
        else if(newState == PageState.STATS)
        {
            ObjectAnimator trainingHintAnimator = ObjectAnimator.ofFloat(trainingHint, "translationX", 0f, width);
            trainingHintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationStart(animation);
                    trainingHint.setVisibility(View.INVISIBLE);
                }
            });

            // On STATS the reverse: the points counter slides in from the left while the hint
            // slides out to the right.
            ObjectAnimator availableStatsAnimator = ObjectAnimator.ofFloat(pointsContainer, "translationX", -width, 0f);
            availableStatsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    pointsContainer.setVisibility(View.VISIBLE);
                }
            });

            transitionSet.playTogether(availableStatsAnimator, trainingHintAnimator);
        }
        return transitionSet;
    }

    private Animator generateAdditionalStatAnimations()
    {
        AnimatorSet additionalSet = new AnimatorSet();

        // The four pending additions animate one after another rather than together.
        additionalSet.playSequentially(steeringBox.setAdditionalValueAnimated(currentDriver.pendingStats.steering),
                                       throttleBox.setAdditionalValueAnimated(currentDriver.pendingStats.throttle),
                                       brakeBox.setAdditionalValueAnimated(currentDriver.pendingStats.brakeControl),
                                       focusBox.setAdditionalValueAnimated(currentDriver.pendingStats.focus));

        return additionalSet;
    }

    private Animator generateStatAnimations()
    {
        AnimatorSet statSet = new AnimatorSet();

        // Animates each bar to the driver's current base stat, one bar after another.
        statSet.playSequentially(steeringBox.setStatValueAnimated(currentDriver.stats.steering),
                                 throttleBox.setStatValueAnimated(currentDriver.stats.throttle),
                                 brakeBox.setStatValueAnimated(currentDriver.stats.brakeControl),
                                 focusBox.setStatValueAnimated(currentDriver.stats.focus));

        return statSet;
    }

    private Animator generatePageTransitionAnimation(final PageState newState)
    {
        AnimatorSet transitionSet = new AnimatorSet();
        int width;

        if(trainingBottomBar.getWidth() == 0){
            width = 2000;
        }else{
            width = trainingBottomBar.getWidth();
        }

        if(newState == PageState.TRAINING)
        {
            // On TRAINING the training bar slides in from the left and the stats bar slides out to
            // the right and is hidden; STATS plays the reverse.
            ObjectAnimator trainingBottomBarAnimator = ObjectAnimator.ofFloat(trainingBottomBar, "translationX", -width, 0f);
            trainingBottomBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    trainingBottomBar.setVisibility(View.VISIBLE);
                }
            });

            ObjectAnimator statsBottomBarAnimator = ObjectAnimator.ofFloat(statsBottomBar, "translationX", 0f, width);
            statsBottomBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    statsBottomBar.setVisibility(View.INVISIBLE);
                }
            });
            transitionSet.playTogether(trainingBottomBarAnimator, statsBottomBarAnimator);
        }
        else if(newState == PageState.STATS)
        {
            ObjectAnimator trainingBottomBarAnimator = ObjectAnimator.ofFloat(trainingBottomBar, "translationX", 0f, width);
            trainingBottomBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationStart(animation);
                    trainingBottomBar.setVisibility(View.INVISIBLE);
                }
            });

            ObjectAnimator statsBottomBarAnimator = ObjectAnimator.ofFloat(statsBottomBar, "translationX", -width, 0f);
            statsBottomBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    statsBottomBar.setVisibility(View.VISIBLE);
                }
            });

            transitionSet.playTogether(trainingBottomBarAnimator, statsBottomBarAnimator);
        }
        return transitionSet;
    }
}
