/*
 * A map view that shows one turf through two children, a city map icon and a district map button,
 * and switches between them by camera zoom and district selection. It draws its children scaled
 * around its centre. Callers inject collaborators through setters, which pass most of them on to
 * the children. update(TurfState) sends the new state to both children, refreshes the bonus badge,
 * and either plays a takeover animation when the owner changes in the selected district or turns
 * the under-attack animation on or off; only then does it store the turf. A Handler reposts a
 * delayed bonus refresh until pending resources are ready, and tutorial bus events decide whether
 * a bouncing arrow is shown over this turf.
 */
package ata.stingray.widget.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.server.turf.RetrieveBonusEvent;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.Callback;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the city map icon and the district map button of a single turf and draws them scaled.
 */
public class TurfContainerView extends FrameLayout {

    private static final String TAG = TurfContainerView.class.getCanonicalName();
    /**
     * Children whose tag equals this string are drawn by dispatchDraw without the scale transform.
     */
    private static final String NO_SCALE_TAG = "no_scale";

    /**
     * Unscaled side length read from a dimension resource in setUp. Scaled width, height and
     * offsets are all derived from it.
     */
    protected float width;
    protected float height;
    protected float animationWidth;
    protected float animationHeight;
    protected float cameraAngleFactor;

    /**
     * True while a takeover animation runs. It blocks a second takeover and stops onCameraChange
     * from loading the district button; the finish callback clears it.
     */
    protected boolean takeOverAnimation = false;

    @InjectView(R.id.turf_container_arrow) ImageView tutorialArrow;

    protected CallbackCreator cbCreator;
    protected MapCamera camera;
    protected MapView mapView;
    @InjectView(R.id.turf_container_city_map_button) TurfCityMapBaseIconView turfCityMapBaseIconView;
    /**
     * Built in code, not by the layout, so it has no parent until onCameraChange adds it through
     * loadView.
     */
    TurfDistrictMapBaseButtonView turfDistrictMapBaseButtonView;

    protected TurfState turf;

    /*
     * These are needed to pass to the children.
     */
    protected StingrayAssetManager stingrayAssetManager;
    protected AccountStore accountStore;
    protected DateManager dateManager;
    protected Bus bus;
    protected StingrayClient stingrayClient;

    protected Handler handler;

    /**
     * Reruns updateBonus with the turf stored at the moment it fires, so the cash badge appears
     * once the wait scheduled in updateBonus has passed.
     */
    protected Runnable cashCollectDelay = new Runnable() {
        @Override
        public void run() {
            updateBonus(turf);
        }
    };

    /**
     * Applied to the measured size and to every child in dispatchDraw; 1 means unscaled.
     */
    protected float scale = 1f;
    /**
     * Last under-attack flag seen by update, so the animation is only played or stopped when the
     * flag changes.
     */
    protected boolean underAttack = false;
    /**
     * Turf id from the "highlight_turf" tutorial action; every tutorial event resets it to 0
     * before reading.
     */
    private int tutorialHighlightTurf = 0;
    private Set<Integer> tutorialHighlightTurfs = new HashSet<Integer>();

    /**
     * The bouncing arrow animator. It is cancelled before a new one starts and when the view is
     * detached.
     */
    private ObjectAnimator currentAnimator = null;

    public TurfContainerView(Context context) {
        super(context);
        setUp(context, null);
    }

    public TurfContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setUp(context, attributeSet);
    }

    public TurfContainerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setUp(context, attributeSet);
    }

    /**
     * Inflation must come before Views.inject, because the injected ids only exist once the layout
     * is in this view.
     */
    private void setUp(Context context, AttributeSet attrs) {
        inflate(context);
        Views.inject(this);
        width = getResources().getDimension(R.dimen.turf_map_object_container_width);
        animationWidth =
                getResources().getDimension(R.dimen.turf_map_object_container_animation_width);
        animationHeight =
                getResources().getDimension(R.dimen.turf_map_object_container_animation_height);
        handler = new Handler();
    }

    protected void inflate(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_turf_container, this);
        // The district button is wrap-content (-2) and centred, but it is not added here.
        // setClipChildren(false) lets children draw past this view's bounds.
        turfDistrictMapBaseButtonView = new TurfDistrictMapButtonView(context);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2);
        fl.gravity = Gravity.CENTER;
        turfDistrictMapBaseButtonView.setLayoutParams(fl);
        setClipChildren(false);
    }

    /**
     * Drops the queued bonus refresh, stops the arrow and unregisters from the bus, so a detached
     * view gets no more callbacks or events. bus is null if setBus was never called.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(cashCollectDelay);
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        if (bus != null) {
            bus.unregister(this);
        }
    }

    /**
     * Detaching removed the queued refresh and cancelled the arrow, so both are restored here;
     * this is skipped until update has stored a turf.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (turf != null) {
            updateBonus(turf);
            updateTutorialHighlight();
        }
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapCamera(MapCamera mapCamera) {
        camera = mapCamera;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
        bus.register(this);
        turfDistrictMapBaseButtonView.setBus(bus);
    }

    public void setAccountStore(AccountStore accountStore) {
        this.accountStore = accountStore;
        turfDistrictMapBaseButtonView.setAccountStore(accountStore);
    }

    public void setStingrayAssetManager(StingrayAssetManager stingrayAssetManager) {
        this.stingrayAssetManager = stingrayAssetManager;
        turfDistrictMapBaseButtonView.setStingrayAssetManager(stingrayAssetManager);
        turfCityMapBaseIconView.setStingrayAssetManager(stingrayAssetManager);
    }

    public void setDateManager(DateManager dateManager) {
        this.dateManager = dateManager;
        turfDistrictMapBaseButtonView.setDateManager(dateManager);
        turfCityMapBaseIconView.setDateManager(dateManager);
    }

    public void setStingrayClient(StingrayClient stingrayClient) {
        this.stingrayClient = stingrayClient;
        turfDistrictMapBaseButtonView.setStingrayClient(stingrayClient);
    }

    public void setCbCreator(CallbackCreator cbCreator) {
        this.cbCreator = cbCreator;
        turfDistrictMapBaseButtonView.setCbCreator(cbCreator);
    }

    /**
     * Needs camera, mapView and a stored turf. The city icon shows above 50% zoom; the district
     * button shows below 50%, only if this turf's district is selected and no takeover runs. At
     * exactly 0.5 both are hidden, since the checks are strict.
     */
    public void onCameraChange() {
        if (camera.getZoomPercentage() > 0.5) {
            loadView(turfCityMapBaseIconView);
        } else {
            unloadView(turfCityMapBaseIconView);
        }
        if (mapView.getMapRenderer().isDistrictSelected(turf.districtId)) {
            if(camera.getZoomPercentage() < 0.5) {
                if (!takeOverAnimation) {
                    loadView(turfDistrictMapBaseButtonView);
                }
            } else {
                unloadView(turfDistrictMapBaseButtonView);
            }
        } else {
            unloadView(turfDistrictMapBaseButtonView);
        }

        updateTutorialHighlightPosition();

    }

    /**
     * Example: the stored turf is owned by driver A and the new state by B in a selected district,
     * so the under-attack animation stops and a takeover plays from A to B. Otherwise only a
     * change of the underAttack flag plays or stops an animation. The first call never plays a
     * takeover.
     */
    public void update(TurfState turf) {
        turfCityMapBaseIconView.update(turf);
        turfDistrictMapBaseButtonView.update(turf);
        updateBonus(turf);

        // this.turf still holds the previous state here, which is why it is replaced only after
        // these checks.
        if (this.turf != null &&
            turf.owner.id != this.turf.owner.id && mapView.getMapRenderer().isDistrictSelected(
                turf.districtId)) {
            underAttack = turf.underAttack;
            stopUnderAttackAnimation();
            playTakeOverAnimation(this.turf.owner, turf.owner);

        } else if (underAttack != turf.underAttack) {
            underAttack = turf.underAttack;
            if (underAttack) {
                playUnderAttackAnimation();
            } else {
                stopUnderAttackAnimation();
            }
        }
        this.turf = turf;

        // Runs after the turf is stored, because the highlight check compares against
        // this.turf.id.
        updateTutorialHighlight();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public void setImageForTakeover(DriverShallow oldDriver, DriverShallow newDriver) {
        turfDistrictMapBaseButtonView.setImageForTakeover(oldDriver, newDriver);
    }

    public void playTakeOverAnimation(DriverShallow oldDriver, DriverShallow newDriver) {
        playTakeOverAnimation(oldDriver, newDriver, null);
    }

    /**
     * Ignored while a takeover already runs. Camera zoom is locked for the run; the wrapping
     * callback unlocks it, clears the flag and then calls the caller's callback, if any. A
     * zoomed-in camera plays the animation on the district button, otherwise on the city icon.
     */
    public void playTakeOverAnimation(DriverShallow oldDriver, DriverShallow newDriver,
                                      final Callback callback) {
        if (!takeOverAnimation) {
            this.takeOverAnimation = true;
            camera.lockZoom(true);
            Callback finishAnimationCallback = new Callback() {
                @Override
                public void success() {
                    camera.lockZoom(false);
                    takeOverAnimation = false;
                    if (callback != null) {
                        callback.success();
                    }

                }

                @Override
                public void failure() {
                }
            };
            bus.post(new StartAudioOneShotEvent("Turf_Map_Takeover_Anim"));
            if (camera.isZoomedIn()) {
                turfDistrictMapBaseButtonView.playTakeOverAnimation(oldDriver, newDriver,
                                                                    finishAnimationCallback);
            } else {
                turfCityMapBaseIconView.playTakeOverAnimation(oldDriver, newDriver,
                                                              finishAnimationCallback);
            }
        }
    }

    public void playUnderAttackAnimation() {
        turfCityMapBaseIconView.playUnderAttackAnimation();
        turfDistrictMapBaseButtonView.playUnderAttackAnimation();
    }

    public void stopUnderAttackAnimation() {
        turfCityMapBaseIconView.stopUnderAttackAnimation();
        turfDistrictMapBaseButtonView.stopUnderAttackAnimation();
    }

    /**
     * Needs accountStore and dateManager to be set. For a resource-producing turf owned by the
     * current driver, the badge becomes CASH if resources are pending. If not, the badge is hidden
     * and cashCollectDelay is posted after timeUntilPendingResources milliseconds. removeCallbacks
     * first keeps at most one refresh queued. Turfs owned by others hide the badge.
     */
    public void updateBonus(TurfState turf) {
        if (turf.producesResources()) {
            if (turf.owner.userId == accountStore.getCurrentDriver().userId) {
                handler.removeCallbacks(cashCollectDelay);
                if (turf.hasPendingResources(dateManager)) {
                    turfCityMapBaseIconView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CASH);
                    turfDistrictMapBaseButtonView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CASH);
                    turfCityMapBaseIconView.showTakeOverBonus(turf);
                    turfDistrictMapBaseButtonView.showTakeOverBonus(turf);
                } else {
                    turfCityMapBaseIconView.hideTakeOverBonus();
                    turfDistrictMapBaseButtonView.hideTakeOverBonus();
                    long time = turf.timeUntilPendingResources(dateManager);
                    handler.postDelayed(cashCollectDelay, time);
                }
            } else {
                turfCityMapBaseIconView.hideTakeOverBonus();
                turfDistrictMapBaseButtonView.hideTakeOverBonus();
            }
        }
        // A nonzero bonusType overrides the above: 1 cash, 2 premium, 3 crate, 4 XP. Any other
        // nonzero value keeps the last set type and still shows the badge.
        if (turf.bonusType != 0) {
            switch (turf.bonusType) {
            case 1:
                turfCityMapBaseIconView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CASH);
                turfDistrictMapBaseButtonView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CASH);
                break;
            case 2:
                turfCityMapBaseIconView.setTakeOverBonus(TurfMapView.TakeOverBonusType.PREMIUM);
                turfDistrictMapBaseButtonView.setTakeOverBonus(TurfMapView.TakeOverBonusType.PREMIUM);
                break;
            case 3:
                turfCityMapBaseIconView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CRATE);
                turfDistrictMapBaseButtonView.setTakeOverBonus(TurfMapView.TakeOverBonusType.CRATE);
                break;
            case 4:
                turfCityMapBaseIconView.setTakeOverBonus(TurfMapView.TakeOverBonusType.XP);
                turfDistrictMapBaseButtonView.setTakeOverBonus(TurfMapView.TakeOverBonusType.XP);
                break;
            }
            turfCityMapBaseIconView.showTakeOverBonus(turf);
            turfDistrictMapBaseButtonView.showTakeOverBonus(turf);
        }
    }

    /**
     * Only the city icon's badge is hidden; the district button keeps its badge until the next
     * updateBonus.
     */
    @Subscribe
    public void onRetrieveBonusEvent(RetrieveBonusEvent ev) {
        turfCityMapBaseIconView.hideTakeOverBonus();
    }

    /**
     * Only invalidates, so the measured size follows the new scale on the next layout pass.
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setCameraAngleFactor(float cameraAngleFactor) {
        this.cameraAngleFactor = cameraAngleFactor;
    }

    /**
     * The parent measures the children, then its own size is replaced by the scaled width for both
     * sides. Example: width 100, scale 1.5 gives 150 by 150 under UNSPECIFIED specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSec);
        int childState = 0;
        int width = getScaledWidth();
        int height = getScaledHeight();
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                             resolveSizeAndState(height, heightMeasureSec, 0));
    }

    public int getScaledWidth() {
        return (int) (width * scale);
    }

    public int getScaledHeight() {
        return (int) (width * scale);
    }

    public float getScaledOffsetHorizontal() {
        return (width * scale) / 2f;
    }

    public float getScaledOffsetVertical() {
        /*
         * The component views are square, so the width is used here as well.
         */
        return (width * scale) / 2f;
    }

    public void recycle() {
        underAttack = false;
        turfCityMapBaseIconView.recycle();
        turfDistrictMapBaseButtonView.recycle();
    }

    public void ensureResources() {
        turfCityMapBaseIconView.ensureResources();
        turfDistrictMapBaseButtonView.ensureResources();
    }

    /**
     * Resolves the desired size against the measure spec, flagging the result as too small
     * when it had to be clipped.
     */
    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Example with size 150: AT_MOST 120 gives 120 with the too-small bit set, EXACTLY 200
        // gives 200, and UNSPECIFIED gives 150.
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        case MeasureSpec.AT_MOST:
            if (specSize < size) {
                result = specSize | 0x1000000;
            } else {
                result = size;
            }
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        // Only the top byte of childMeasuredState is merged in; onMeasure passes 0, so nothing is
        // added.
        return result | (childMeasuredState & 0xff000000);
    }

    /**
     * Each visible child gets its own save, scale and restore around the point (scaled width / 2,
     * scaled height / 2), with integer division, so 151 becomes 75.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // are we supposed to be visible?
            if (child != null && child.getVisibility() == View.VISIBLE) {
                if (NO_SCALE_TAG.equals(child.getTag())) {
                    drawChild(canvas, child, drawingTime);
                } else {
                    canvas.save();
                    canvas.scale(scale, scale, getScaledWidth() / 2, getScaledHeight() / 2);
                    drawChild(canvas, child, drawingTime);
                    // Restoring keeps one child's scale from compounding onto the next child.
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Adds the view only when it has no parent, so repeated calls never add it twice.
     */
    private void loadView(View v) {
        v.setVisibility(View.VISIBLE);
        if (v.getParent() == null) {
            addView(v);
        }
    }

    /**
     * Only sets GONE; the view stays a child of this layout.
     */
    private void unloadView(View v) {
        v.setVisibility(View.GONE);
        if (v.getParent() != null) {
        }
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        tutorialHighlightTurf = 0;

        Integer highlightTurf = ev.getFirstActionIntData("highlight_turf");
        if (highlightTurf != null) {
            tutorialHighlightTurf = highlightTurf;
        }
        tutorialHighlightTurfs = ev.getActionListData("highlight_turfs");

        updateTutorialHighlight();
    }

    /**
     * Cancels the running arrow first so restarts never stack animators. The arrow shows when this
     * turf's id matches either tutorial source; otherwise its bitmap is cleared.
     */
    private void updateTutorialHighlight() {
        if(currentAnimator != null) {
            currentAnimator.cancel();
        }

        if (tutorialArrow != null) {
            if (turf != null && (tutorialHighlightTurf == turf.id || tutorialHighlightTurfs
                .contains(turf.id))) {
                tutorialArrow.setImageResource(R.drawable.arrow);
                updateTutorialHighlightPosition();
                startTutorialArrowAnimation();
            } else {
                tutorialArrow.setImageBitmap(null);
            }
        }
    }

    /**
     * Also called from onCameraChange, so it needs camera. It keeps the arrow's current size and
     * centres it, with a bottom margin of 115 above 50% zoom and 210 otherwise.
     */
    private void updateTutorialHighlightPosition() {
        if (tutorialArrow != null &&
            turf != null &&
            (tutorialHighlightTurf == turf.id ||
             tutorialHighlightTurfs.contains(turf.id))) {

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                tutorialArrow.getLayoutParams().width, tutorialArrow.getLayoutParams().height,
                Gravity.CENTER);
            if (camera.getZoomPercentage() > 0.5) {
                lp.setMargins(0, 0, 0, 115);
            } else {
                lp.setMargins(0, 0, 0, 210);
            }

            tutorialArrow.setLayoutParams(lp);
        }
    }

    /**
     * Moves translationY from -50 to 0 to -50 in 1000 ms with ease in and out, repeating forever.
     * The arrow turns visible when the animation starts, and each frame invalidates this
     * container, which draws the arrow in dispatchDraw.
     */
    private void startTutorialArrowAnimation() {
        currentAnimator = ObjectAnimator.ofFloat(tutorialArrow, "translationY",
                                                 new float[]{-50, 0, -50});
        currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        currentAnimator.setDuration(1000l);
        currentAnimator.setRepeatCount(ValueAnimator.INFINITE);

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                tutorialArrow.setVisibility(View.VISIBLE);
            }
        });

        currentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        currentAnimator.start();
    }

}
