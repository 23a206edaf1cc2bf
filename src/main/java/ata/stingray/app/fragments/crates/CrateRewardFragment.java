/*
 * Shows a grid of race reward items, reveals them one at a time or all at once, and then leaves
 * the screen. The grid's CratesRewardAdapter reports each reveal through CratesRewardCallback,
 * which fills a detail panel for that reward and plays an icon pop, a gold-flash sprite and a
 * sound posted on the bus. The Otto subscribers keep the latest cars, owned components and
 * tutorial state, and the component branch of the callback reads all three, so those events must
 * arrive before a component is revealed. collectRewards schedules the remaining visible crates on
 * the shared handler. It then finishes by popping the back stack or posting a navigation event,
 * and it waits for resume if the fragment is paused at that moment.
 */
package ata.stingray.app.fragments.crates;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.app.fragments.garage.GarageUpgradePartsFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.BackButtonDisabledEvent;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradeEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradePartsEvent;
import ata.stingray.core.events.client.navigation.DisplaySolidLoadingEvent;
import ata.stingray.core.events.client.navigation.NavigationEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.RaceRewardItem;
import ata.stingray.core.resources.UserPartComponent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Lifecycle order matters here. onViewCreated binds views and creates the adapter. onStart plays
 * the entry animation once the container has a height. onResume blocks the back button and
 * restores the sprite, and onPause releases both.
 */
public abstract class CrateRewardFragment extends BaseFragment {
    public static final String TAG = CrateRewardFragment.class.getCanonicalName();

    protected static final String ARG_CRATES = "arg_crates";

    /**
     * Collect-all timing in milliseconds: the first crate at 0, each later visible crate 350 after
     * the one before it, and the finish 250 after the last slot. With three crates, the reveals
     * run at 0, 350 and 700, and the finish runs at 1300.
     */
    private static final long UNOPENED_INITIAL_DELAY = 0;
    private static final long UNOPENED_INDIVIDUAL_DELAY = 350;
    private static final long UNOPENED_FINAL_DELAY = 250;

    @InjectView(R.id.race_result_reward_container)
    protected LinearLayout rewardContainer;

    @InjectView(R.id.race_result_crate_hint)
    protected TextView crateHint;

    @InjectView(R.id.race_result_grid)
    protected GridView crateGrid;

    @InjectView(R.id.race_results_collect_btn)
    protected Button collectButton;

    @InjectView(R.id.race_result_explosion_container)
    protected ViewGroup explosionContainer;

    @InjectView(R.id.race_result_explosion)
    protected ImageView explosion;

    @Inject protected StingrayTechTree techTree;

    @InjectView(R.id.race_result_detail_container)
    protected ViewGroup detailContainer;
    @InjectView(R.id.race_result_detail_title)
    protected TextView detailTitle;
    @InjectView(R.id.race_result_detail_icon)
    protected ImageView detailIcon;
    @InjectView(R.id.race_result_detail_component_container)
    protected ViewGroup detailComponentContainer;
    @InjectView(R.id.race_result_detail_component_name)
    protected TextView detailComponentName;
    @InjectView(R.id.race_result_detail_component_rarity_arrow)
    protected ImageView detailComponentRarityArrow;
    @InjectView(R.id.race_result_detail_component_rarity_text)
    protected TextView detailComponentRarity;
    @InjectView(R.id.race_result_detail_component_owned_count)
    protected TextView detailComponentOwned;
    @InjectView(R.id.race_result_detail_component_car)
    protected TextView detailComponentCar;
    @InjectView(R.id.race_result_detail_component_part)
    protected TextView detailComponentPart;
    @InjectView(R.id.race_result_detail_component_collection_container)
    protected ViewGroup detailComponentCollectionContainer;
    @InjectView(R.id.race_result_detail_component_collection)
    protected TextView detailComponentCollection;
    @InjectView(R.id.race_result_detail_component_collection_background)
    protected ImageView detailComponentCollectionBackground;
    @InjectView(R.id.race_result_detail_component_build)
    protected LinearLayout detailComponentBuildHint;
    @InjectView(R.id.race_result_detail_component_build_arrow)
    protected ImageView detailComponentBuildArrow;

    @Inject protected StingrayAssetManager stingrayAssetManager;

    /**
     * These hold the latest bus values. They stay null until a CarsEvent or ComponentsEvent with a
     * non-null payload arrives.
     */
    protected SparseArray<UserPartComponent> ownedComponents;
    protected SparseArray<Car> cars;
    protected Car currentCar;

    protected TutorialStateEvent tutorialStateEvent;

    /**
     * One-shot gold flash. It is null when loading failed or after onPause has recycled it, and
     * playExplosionAnimation skips the flash while it is null.
     */
    protected SpriteDrawable explosionAnimation;

    protected CratesRewardAdapter cratesRewardAdapter;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructs it.
     * Reveal, finish, flash and hide runnables all share it, which lets revealRemainingRewards
     * cancel them together.
     */
    protected Handler handler = new Handler();

    /**
     * Set by the first reveal through hideTopAnimation and not cleared in this class.
     */
    protected boolean hidedTopAnimation = false;

    /**
     * Starts at -1 and is set to 1 when collect-all starts, just before the grid is refreshed.
     */
    protected int openingUnopenedCrate = -1;

    /**
     * The repeating nudge on the build-hint arrow. At most one runs, because each reveal and
     * onDestroyView end the current one first.
     */
    protected ValueAnimator arrowAnim = null;

    /**
     * Set when the collect-all finish fires while the fragment is not resumed; onResume then
     * performs the finish.
     */
    private boolean finishPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the sprite is missing, the error is only logged. Reveals still work; only the flash
        // is skipped.
        try {
            explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
            explosionAnimation.setOneShot(true);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        // The adapter receives the tech tree and the bus, and it reports reveals back through
        // CratesRewardCallback.
        crateGrid.setAdapter(cratesRewardAdapter = new CratesRewardAdapter(getActivity(), techTree, bus, new
                CratesRewardCallback()));

        // Stays hidden until the first reveal makes it visible.
        detailContainer.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A height of 0 means the container has not been laid out yet, so the bounce would start
        // from 0 and show nothing. Waiting for the first pre-draw gives it its real height. The
        // listener removes itself so the animation plays once per start, and returning true lets
        // that frame draw.
        if (rewardContainer.getHeight() == 0) {
            rewardContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rewardContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    playEnterAnimation();
                    return true;
                }
            });
        } else {
            playEnterAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Blocks the back button while the rewards screen is in front; onPause posts the matching
        // release.
        bus.post(new BackButtonDisabledEvent(true));

        // onPause recycles and nulls the sprite, so it is loaded again here.
        if (explosionAnimation == null) {
            try {
                explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
                explosionAnimation.setOneShot(true);
            } catch (AssetNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        // Completes a collect-all whose final step ran while the fragment was paused, so the
        // screen does not stay open with every crate revealed.
        if (finishPending) {
            finishPending = false;
            onFinishCollection(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recycle the sprite when the fragment leaves the foreground. It is loaded again in
        // onResume.
        if (explosionAnimation != null) {
            explosionAnimation.recycle();
            explosionAnimation = null;
        }

        bus.post(new BackButtonDisabledEvent(false));
    }

    @Override
    public void onDestroyView() {
        // The arrow animation repeats forever, so it is ended here to stop it running on views
        // that are being destroyed.
        if (arrowAnim != null) {
            arrowAnim.end();
            arrowAnim = null;
        }
        super.onDestroyView();
    }

    @OnClick(R.id.race_results_collect_btn)
    public void collectRewards() {
        // Disabled first so further taps cannot schedule the reveals a second time. Nothing in
        // this class enables it again.
        collectButton.setEnabled(false);

        boolean hasRemainingRewards = revealRemainingRewards();
        // With nothing left to reveal, the screen closes at once. If the fragment is not resumed
        // at that moment, nothing more happens and the button stays disabled.
        if (!hasRemainingRewards && isResumed()) {
            onFinishCollection(null);
        }
    }

    /**
     * A null event just pops this fragment off the back stack. A non-null event is posted to the
     * bus instead, and the back stack is not touched here.
     */
    protected void onFinishCollection(NavigationEvent navEvent) {
        if (navEvent != null) {
            bus.post(navEvent);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        // An event with no cars keeps the previous cars and current car.
        if (ev.cars != null) {
            cars = ev.cars;
            currentCar = ev.getCurrentCar();
        }
    }

    @Subscribe
    public void onComponentsEvent(ComponentsEvent ev) {
        if (ev.components != null) {
            ownedComponents = ev.components;
        }
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // The whole event is kept; the component branch of onRevealReward reads its
        // suppress_race_reward_garage_upgrade flag.
        this.tutorialStateEvent = ev;
    }

    protected void playEnterAnimation() {
        AnimatorSet mainSet = new AnimatorSet();

        OvershootInterpolator overshoot = new OvershootInterpolator();

        // Starts one container height below its resting place and bounces up to 0. No duration is
        // set, so the animator's default applies.
        ObjectAnimator bounceUp = ObjectAnimator.ofFloat(rewardContainer, "translationY", rewardContainer.getHeight(), 0f);
        bounceUp.setInterpolator(new BounceInterpolator());

        mainSet.play(bounceUp);

        int deviceWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The hint starts one full display width to the right and overshoots into place over 350
        // ms.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(crateHint, "translationX", deviceWidth, 0f);
        slideIn.setInterpolator(overshoot);
        slideIn.setDuration(350);

        // The two animators are added with separate play calls and no ordering between them, so
        // they start together.
        mainSet.play(slideIn);

        mainSet.start();
    }

    protected void hideTopAnimation() {
        hidedTopAnimation = true;
    }

    private void playExplosionAnimation(View view, int topSpacing) {
        if (explosionAnimation != null) {
            int[] position = {-1, -1};
            view.getLocationInWindow(position);

            Log.i(TAG, position[0] + " " + position[1]);

            // decorSpacing is the display height minus the content view's height. Subtracting it
            // turns the window y coordinate into a y coordinate inside the content area.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            View decor = getActivity().findViewById(android.R.id.content);
            int decorSpacing = dm.heightPixels - decor.getHeight();

            position[1]-=decorSpacing;

            // These lines move the point to the view's centre. Example: a view at window (440,
            // 300) sized 200x100, on a 1920-pixel display with 1800-pixel content: y becomes 300 -
            // 120 = 180, and the centre is (540, 230).
            position[0] += view.getWidth() / 2;
            position[1] += view.getHeight() / 2;

            int explosionWidth = 1000;
            int explosionHeight = 1000;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(explosionWidth, explosionHeight);
            // The 1000-pixel square is centred on that point by placing its top-left corner half
            // its size before it. For a centre of (540, 230), the margins are 40 and -270.
            params.setMargins(position[0] - explosionWidth / 2, position[1] - explosionHeight / 2, 0, 0);
            explosion.setLayoutParams(params);

            // Stopped first so start below is never called on a flash that is still running.
            if (explosionAnimation.isRunning()) {
                explosionAnimation.stop();
            }

            explosion.setVisibility(View.VISIBLE);
            explosion.setImageDrawable(explosionAnimation);
            explosionAnimation.start();
            // Hides the image after getDuration(0) multiplied by getNumberOfFrames milliseconds.
            // Clearing the handler in revealRemainingRewards also cancels a pending hide.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    explosion.setVisibility(View.INVISIBLE);
                }
            }, explosionAnimation.getDuration(0) * explosionAnimation.getNumberOfFrames());
        }
    }

    private boolean revealRemainingRewards() {
        // Cancels every runnable on the shared handler, including pending hides, detail flashes
        // and steps from an earlier collect-all.
        handler.removeCallbacksAndMessages(null);

        cratesRewardAdapter.setInitializedAnimation(true);

        boolean hasRemainingRewards = false;

        ArrayList<Integer> unopened = new ArrayList<Integer>();

        // Null items are skipped. Every unopened index is listed, whether its cell is on screen or
        // not.
        for (int index = 0; index < cratesRewardAdapter.getCount(); index++) {
            RaceRewardItem rewardItem = cratesRewardAdapter.getItem(index);
            if (rewardItem != null) {
                if (rewardItem.isOpened == false) {
                    hasRemainingRewards = true;
                    unopened.add(index);
                }
            }
        }

        if (hasRemainingRewards) {
            long delay = UNOPENED_INITIAL_DELAY;

            this.openingUnopenedCrate = 1;
            cratesRewardAdapter.notifyDataSetChanged();

            for (int index : unopened) {
                final RaceRewardItem rewardItem = cratesRewardAdapter.getItem(index);

                final int finalI = index;
                final int first = crateGrid.getFirstVisiblePosition();
                final int last = crateGrid.getLastVisiblePosition();

                // Only crates whose cells are on screen when collect is pressed get a reveal slot;
                // the others stay unopened. delay grows only for scheduled crates, so off-screen
                // crates add no wait.
                if (rewardItem != null && finalI >= first && finalI <= last) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The item is marked opened inside the runnable, so the adapter draws
                            // it opened only when its slot arrives.
                            rewardItem.isOpened = true;

                            int[] positionOffset = {-1, -1};
                            crateGrid.getLocationInWindow(positionOffset);
                            // Grid children exist only for visible cells, so the child index is
                            // the position minus the first visible position. That position is read
                            // again at run time because the grid may have scrolled. A cell that
                            // has scrolled off gives null, and then only the flash is skipped.
                            View child = crateGrid.getChildAt(finalI - crateGrid.getFirstVisiblePosition());
                            if (child != null) {
                                playExplosionAnimation(child, positionOffset[1]);
                            }
                            bus.post(new StartAudioOneShotEvent("Race_Reward_Collect_All_Reveal_Click"));
                            cratesRewardAdapter.notifyDataSetChanged();
                        }
                    }, delay);

                    delay += UNOPENED_INDIVIDUAL_DELAY;
                }
            }


            // Runs after the last reveal slot. If the fragment is paused by then, the finish waits
            // in finishPending until onResume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        onFinishCollection(null);
                    } else {
                        finishPending = true;
                    }
                }
            }, delay + UNOPENED_FINAL_DELAY);
        }

        // The caller finishes immediately only when this is false.
        return hasRemainingRewards;
    }

    private class CratesRewardCallback implements CratesRewardAdapter.Callback {
        @Override
        public void onRevealReward(RaceRewardItem reward, boolean wasPreviouslyOpened) {
            if (hidedTopAnimation == false) {
                hideTopAnimation();
            }

            // The panel is reset on every reveal. Component rows and the collection background
            // start hidden, and the component branch shows again only what applies, so nothing
            // from the previous reward carries over.
            detailContainer.setVisibility(View.VISIBLE);
            detailComponentContainer.setVisibility(View.GONE);
            detailComponentCollectionBackground.setVisibility(View.GONE);

            if (arrowAnim != null) {
                arrowAnim.end();
                arrowAnim = null;
            }

            boolean finishedCollection = false;
            boolean isNewComponent = false;

            switch (reward.type) {
                case COMPONENT:
                    // For COMPONENT, reward.value is a component id; for the other types, it is
                    // the amount shown.
                    PartComponent partComponent = techTree.getPartComponent(reward.value);
                    Part part = null;
                    CarType carType = null;

                    detailIcon.setImageBitmap(null);

                    if (partComponent != null) {
                        part = techTree.getPart(partComponent.partId);
                        if (part != null) {
                            PartCategory partCategory = techTree.getPartCategory(part.categoryId);
                            detailIcon.setImageResource(partCategory.getMediumImageResource());
                        }

                        carType = techTree.getCarType(partComponent.carId);
                    }

                    // ownedComponents is keyed by component id, and a missing entry counts as 0
                    // owned.
                    UserPartComponent upc = ownedComponents.get(reward.value);
                    int ownedCount = 0;
                    if (upc != null) {
                        ownedCount = upc.count;
                    }

                    // ownedParts counts the part's active components that the user holds at least
                    // one of. For example, a part with four active components, three of them with
                    // a count above 0, gives 3 out of 4.
                    int ownedParts = 0;
                    int totalParts = 0;
                    if (part != null) {
                        totalParts = part.getActivePartComponents().size();
                        for (PartComponent pc : part.getActivePartComponents()) {
                            UserPartComponent componentValue = ownedComponents.get(pc.id);
                            if (componentValue != null) {
                                if (componentValue.count > 0) {
                                    ownedParts++;
                                }
                            }
                        }
                    }

                    // hasCar is true when any owned car has the component's car type. The loop
                    // checks every car, even after a match.
                    boolean hasCar = false;
                    for (int i = 0; i < cars.size(); i++) {
                        Car car = cars.valueAt(i);
                        if (partComponent != null && car.typeId == partComponent.carId) {
                            hasCar = true;
                        }
                    }

                    // The collection is complete only when every active component is owned and the
                    // matching car is owned too, for example 4 out of 4 plus that car.
                    if (ownedParts == totalParts && hasCar) {
                        finishedCollection = true;
                    } else {
                        finishedCollection = false;
                    }

                    // A reward counts as new when the user holds exactly one of this component and
                    // it is the only component of its part they own, for example a count of 1 with
                    // 1 out of 4 parts.
                    if (upc != null && upc.count == 1 && ownedParts == 1) {
                        isNewComponent = true;
                    } else {
                        isNewComponent = false;
                    }

                    detailComponentContainer.setVisibility(View.VISIBLE);

                    if (partComponent != null) {
                        detailComponentName.setText(partComponent.name);
                    }

                    // Shown as the count followed by x, for example 3x.
                    detailComponentOwned.setText(new StringBuilder().append(ownedCount).append("x").toString());

                    if (carType != null) {
                        detailComponentCar.setText(carType.model);
                    }

                    if (part != null) {
                        PartCategory partCategory = techTree.getPartCategory(part.categoryId);

                        detailComponentPart.setText(partCategory.subCategory + " - " + part.model);
                    }

                    detailComponentCollectionContainer.setVisibility(View.VISIBLE);
                    detailComponentCollection.setText(new StringBuilder()
                                    .append(ownedParts)
                                    .append(" out of ")
                                    .append(totalParts)
                                    .append(" parts")
                                    .toString()
                    );
                    detailComponentBuildHint.setVisibility(View.GONE);

                    // A green title and no click action are the defaults, and a completed
                    // collection overrides both below. Clearing the listener stops an earlier
                    // reward's garage shortcut from firing for this one.
                    detailTitle.setTextColor(getResources().getColor(R.color.stingray_green));
                    detailComponentContainer.setOnClickListener(null);

                    if (finishedCollection) {
                        detailTitle.setText("Collection Complete!");
                        detailTitle.setTextColor(getResources().getColor(R.color.stingray_yellow));

                        detailComponentCollectionContainer.setVisibility(View.GONE);
                        detailComponentCollectionContainer.setVisibility(View.GONE);
                        detailComponentCollectionBackground.setVisibility(View.VISIBLE);

                        // The build hint and garage shortcut appear unless the tutorial state has
                        // set the suppress_race_reward_garage_upgrade flag.
                        if (!tutorialStateEvent.getFirstActionBoolData("suppress_race_reward_garage_upgrade")) {
                            detailComponentBuildHint.setVisibility(View.VISIBLE);
                            if (part != null) {
                                // currentCar is captured at reveal time, so the shortcut opens the
                                // garage for the car that was current then.
                                final Car finalCar = currentCar;
                                final Part finalPart = part;
                                detailComponentContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        PartCategory partCategory = techTree.getPartCategory(finalPart.categoryId);

                                        // The chain shows a loading screen, then opens the garage,
                                        // its upgrade screen and the parts list for this part's
                                        // category, and ends with a second loading event.
                                        // onFinishCollection posts it instead of popping the back
                                        // stack.
                                        NavigationEvent navEvent = new DisplaySolidLoadingEvent(0)
                                                .chain(new DisplayGarageEvent(finalCar.id))
                                                .chain(new DisplayGarageUpgradeEvent(finalCar.id))
                                                .chain(new DisplayGarageUpgradePartsEvent(finalCar.id, partCategory.category, GarageUpgradePartsFragment.Screen.PARTS))
                                                .chain(new DisplaySolidLoadingEvent(1));

                                        onFinishCollection(navEvent);
                                    }
                                });
                            }

                            // Slides the arrow 15 pixels right and back, 250 ms each way. It keeps
                            // going until the next reveal or onDestroyView ends it.
                            if (arrowAnim == null) {
                                arrowAnim = new ObjectAnimator();
                                arrowAnim = ObjectAnimator.ofFloat(detailComponentBuildArrow, "translationX", 0f,
                                        15f);
                                arrowAnim.setDuration(250);
                                arrowAnim.setRepeatMode(ValueAnimator.REVERSE);
                                arrowAnim.setRepeatCount(ValueAnimator.INFINITE);
                                arrowAnim.start();
                            }
                        }
                    } else if (isNewComponent) {
                        detailTitle.setText("NEW");

                    } else {
                        detailTitle.setText("");
                    }

                    // The common colour is the default. It also applies to stage values outside 1
                    // to 4 and when no part was found; in that last case, the rarity text keeps
                    // whatever it showed before.
                    int rarityColor = getResources().getColor(R.color.part_common);

                    if (part != null) {
                        switch (part.stage) {
                            case 1:
                                rarityColor = getResources().getColor(R.color.part_common);
                                detailComponentRarity.setText("COMMON");
                                break;
                            case 2:
                                rarityColor = getResources().getColor(R.color.part_uncommon);
                                detailComponentRarity.setText("UNCOMMON");
                                break;
                            case 3:
                                rarityColor = getResources().getColor(R.color.part_rare);
                                detailComponentRarity.setText("RARE");
                                break;
                            case 4:
                                rarityColor = getResources().getColor(R.color.part_epic);
                                detailComponentRarity.setText("EPIC");
                                break;
                            default:
                                detailComponentRarity.setText("COMMON");
                                break;
                        }
                    }

                    // MULTIPLY tints the arrow image with the rarity colour.
                    detailComponentRarityArrow.setColorFilter(rarityColor, PorterDuff.Mode.MULTIPLY);
                    detailComponentRarity.setTextColor(rarityColor);

                    break;
                case CASH:
                    // Cash, premium and experience rewards show reward.value as the title, with a
                    // dollar sign for cash.
                    detailTitle.setText("$" + reward.value);
                    detailIcon.setImageResource(R.drawable.race_reward_cash_large);
                    break;
                case PREMIUM:
                    detailTitle.setText(Integer.toString(reward.value));
                    detailIcon.setImageResource(R.drawable.race_reward_premium_large);
                    break;
                case EXP:
                    detailTitle.setText(Integer.toString(reward.value));
                    detailIcon.setImageResource(R.drawable.race_reward_exp_large);
                    break;
            }

            // A first reveal pops the icon up from zero scale with an overshoot and flashes over
            // the detail panel 10 ms later. A repeat reveal snaps the icon to full size and hides
            // any flash.
            if (wasPreviouslyOpened == false) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(detailIcon, "scaleX", 0f, 1f),
                        ObjectAnimator.ofFloat(detailIcon, "scaleY", 0f, 1f)
                );
                set.setInterpolator(new OvershootInterpolator());
                set.start();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playExplosionAnimation(detailContainer, 0);
                    }
                }, 10);
            } else {
                ViewHelper.setScaleX(detailIcon, 1f);
                ViewHelper.setScaleY(detailIcon, 1f);
                explosion.setVisibility(View.INVISIBLE);
            }

            // For a component, the sound choice prefers a completed collection, then a new
            // component, then the plain crate sound.
            if (wasPreviouslyOpened == false) {
                switch (reward.type) {
                    case COMPONENT:

                        if (finishedCollection) {
                            bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Crate_Finished_Click"));
                        } else if (isNewComponent) {
                            bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Crate_New_Click"));
                        } else {
                            bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Crate_Click"));
                        }
                        break;
                    case CASH:
                        bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Cash_Click"));
                        break;
                    case PREMIUM:
                        bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Premium_Click"));
                        break;
                    case EXP:
                        bus.post(new StartAudioOneShotEvent("Race_Reward_First_Reveal_Exp_Click"));
                        break;
                }
            } else {
                bus.post(new StartAudioOneShotEvent("Race_Reward_Subsequent_Reveal_Click"));
            }
        }
    }
}
