/*
 * Draws one turf on the city map as a FrameLayout and runs three visual effects: a looping
 * under-attack sprite, a one-shot take-over flash that reports completion through a Callback, and
 * a take-over bonus badge that scales in. The constructor injects dependencies, builds the badge
 * detached and hidden, inflates the layout and binds the ImageViews. Sprite drawables are loaded
 * on demand from the asset manager and recycled when an effect ends. A take-over runs
 * playTakeOverAnimation, then the posted takeOverAnimation runnable, then a delayed finisher that
 * hides the flash, calls update with the stored turf and fires the callback once.
 */
package ata.stingray.widget.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.Callback;

import butterknife.InjectView;
import butterknife.Views;

public abstract class TurfCityMapBaseIconView extends FrameLayout implements TurfMapView {
    public static final String TAG = TurfCityMapBaseIconView.class.getCanonicalName();

    /**
     * Must be set before any animation is played, because both loaders call it without a null
     * check.
     */
    StingrayAssetManager stingrayAssetManager;
    DateManager dateManager;

    @InjectView(R.id.turf_city_map_under_attack_animation)
    ImageView underAttackAnimationView;
    @InjectView(R.id.view_turf_city_map_take_over_animation)
    ImageView takeOverAnimationView;
    @InjectView(R.id.turf_city_map_icon)
    ImageView iconView;

    /**
     * Created in the constructor but attached only by showTakeOverBonus. GONE means it is
     * currently not a child of this layout.
     */
    ImageView takeOverBonusView;

    protected SpriteDrawable underAttackDrawable;
    protected SpriteDrawable takeOverDrawable;

    protected TurfState turf;

    /**
     * Fired at most once per take-over and then cleared. A second playTakeOverAnimation call
     * overwrites a callback that is still pending.
     */
    protected Callback takeOverCallback;

    /**
     * Bound to the looper of the thread that constructs the view, so posted runnables run on that
     * thread.
     */
    protected Handler handler = new Handler();

    /**
     * Keeps showTakeOverBonus from starting twice and hideTakeOverBonus from removing a badge that
     * is not shown.
     */
    protected boolean takeOverBonusRunning = false;

    Runnable takeOverAnimation = new Runnable() {
        @Override
        public void run() {
            if (stingrayAssetManager != null && takeOverDrawable != null) {
                // Keeps the drawable this run started, so the delayed finisher can tell whether a
                // newer take-over has replaced the field.
                final SpriteDrawable drawable = takeOverDrawable;
                // The delay is the sum of all frame durations. For example, 10 frames of 50 ms
                // give a 500 ms delay, so the finisher runs after the last frame.
                int duration = 0;
                int numFrames = takeOverDrawable.getNumberOfFrames();
                for (int i = 0; i < numFrames; i++) {
                    duration += takeOverDrawable.getDuration(i);
                }

                synchronized (takeOverAnimationView) {
                    takeOverAnimationView.setVisibility(VISIBLE);
                }

                takeOverDrawable.start();
                // Hide and release the animation once all of its frames have played
                handler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (takeOverAnimationView) {
                            // A newer take-over owns the current drawable and finishes it itself.
                            if (takeOverDrawable != drawable) {
                                return;
                            }
                            takeOverAnimationView.setVisibility(INVISIBLE);
                            takeOverDrawable.stop();
                            recycleTakeOverDrawable();
                            // Re-applies the stored turf so subclasses redraw the icon after the
                            // flash. update must have been called earlier, because the base update
                            // dereferences turf.
                            update(turf);
                            if (takeOverCallback != null) {
                                takeOverCallback.success();
                                takeOverCallback = null;
                            }
                        }
                    }
                }, duration);
            } else if (stingrayAssetManager != null && takeOverCallback != null) {
                // Without the flash asset the take-over ends at once.
                takeOverAnimationView.setVisibility(INVISIBLE);
                update(turf);
                takeOverCallback.success();
                takeOverCallback = null;
            }
        }
    };

    public TurfCityMapBaseIconView(Context context) {
        this(context, null);
    }

    public TurfCityMapBaseIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurfCityMapBaseIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((ApeApp) ((Activity) getContext()).getApplication()).objectGraph().inject(this);
        
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels.
        int size = (int) getResources().getDimension(R.dimen.turf_city_map_take_over_bonus_icon_size);
        takeOverBonusView = new ImageView(context, attrs);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(size, size);
        fl.bottomMargin = (int) getResources().getDimension(R.dimen.turf_city_map_take_over_bonus_bottom_margin);
        fl.gravity = Gravity.CENTER;
        takeOverBonusView.setLayoutParams(fl);
        takeOverBonusView.setVisibility(View.GONE);
        
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be inflated into this view before Views.inject, because binding looks up
        // the ids among the inflated children.
        inflater.inflate(R.layout.view_turf_city_map_icon, this);
        Views.inject(this);
        // Empty hook here. Because it runs from the base constructor, an override runs before the
        // subclass constructor body and its field initializers.
        ensureResources();
    }

    public void setStingrayAssetManager(StingrayAssetManager stingrayAssetManager) {
        this.stingrayAssetManager = stingrayAssetManager;
    }
    
    public void setDateManager(DateManager dateManager) {
        this.dateManager = dateManager;
    }

    /*
     * Implementation of TurfMapView interface
     */

    @Override
    public void update(TurfState turf) {
        this.turf = turf;
        
        // Hides the badge only when bonusType is 0 and nothing is pending. update never shows the
        // badge; showTakeOverBonus does that.
        if (turf.bonusType == 0 && !turf.hasPendingResources(dateManager)) {
            hideTakeOverBonus();
        }
    }

    @Override
    public void playUnderAttackAnimation() {
        // The loader reuses a drawable that is already cached. If the asset is missing, the view
        // becomes visible but empty and nothing starts.
        loadUnderAttackDrawable();
        underAttackAnimationView.setVisibility(VISIBLE);
        if (underAttackDrawable != null) {
            underAttackDrawable.start();
        }
    }

    @Override
    public void stopUnderAttackAnimation() {
        underAttackAnimationView.setVisibility(INVISIBLE);
        // Recycles only while the drawable is running. A loaded drawable that has already stopped
        // stays cached and is reused by the next play.
        if (underAttackDrawable != null && underAttackDrawable.isRunning()) {
            underAttackDrawable.stop();
            recycleUnderAttackDrawable();
        }
    }

    @Override
    public void playTakeOverAnimation(
    		DriverShallow oldDriver,
    		DriverShallow newDriver,
    		final Callback takeoverAnimationCallback) {
        // Unlike the under-attack sprite, the flash is loaded afresh on every call and replaces
        // the field. A finisher still pending for the previous flash then fails its identity
        // check.
        loadTakeOverDrawable();
        takeOverAnimationView.setVisibility(VISIBLE);
        takeOverCallback = takeoverAnimationCallback;
        // Runs the runnable on the handler's thread on a later pass of the message loop rather
        // than inside this call.
        handler.post(takeOverAnimation);
    }

    @Override
    public void setTakeOverBonus(TakeOverBonusType type) {

        // Changes only the badge background. It does not show the badge, and any type not listed
        // keeps the previous background.
        switch (type) {
            case CASH:
                takeOverBonusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_cash));
                break;
            case PREMIUM:
                takeOverBonusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_premium));
                break;
            case XP:
                takeOverBonusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_xp));
                break;
            case CRATE:
                takeOverBonusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_crate));
                break;
            default:
                break;
        }
    }

    @Override
    public void showTakeOverBonus(TurfState turf) {
        
        // Example: with bonusType 0 and no pending resources, nothing happens. With a non-zero
        // bonusType and no badge running, the badge is attached and scaled in.
        if (!takeOverBonusRunning && (turf.bonusType != 0 || turf.hasPendingResources(dateManager))) {
            takeOverBonusRunning = true;
            // GONE marks the badge as detached, so it is added as the last child and draws above
            // the icon.
            if (takeOverBonusView.getVisibility() == View.GONE) {
                addView(takeOverBonusView);
                takeOverBonusView.setVisibility(View.VISIBLE);
            }

            AnimatorSet scaleSet = new AnimatorSet();
            ObjectAnimator initialScaleX = ObjectAnimator.ofFloat(takeOverBonusView, "scaleX", 0f, 1f);
            ObjectAnimator initialScaleY = ObjectAnimator.ofFloat(takeOverBonusView, "scaleY", 0f, 1f);

            // Both scale animators run together, so one update listener is enough to redraw the
            // view on every frame.
            initialScaleY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });

            scaleSet.playTogether(initialScaleX, initialScaleY);
            // Both axes scale from 0 to 1 over 200 ms.
            scaleSet.setDuration(200);
            scaleSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    takeOverBonusView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            scaleSet.start();
        }
    }

    @Override
    public void hideTakeOverBonus() {
        if (takeOverBonusRunning) {
            takeOverBonusRunning = false;
            removeView(takeOverBonusView);
            takeOverBonusView.setVisibility(View.GONE);
        }
    }

    public void ensureResources() {
    }

    public void recycle() {
        // Only clears the flag; the badge stays attached and visible. A later showTakeOverBonus
        // then skips addView and replays the scale on the attached view.
        takeOverBonusRunning = false;
    }

    private void loadUnderAttackDrawable() {
        try {
            if (underAttackDrawable == null) {
                underAttackDrawable = stingrayAssetManager.getSpriteDrawable("spritesheet/turf_underattack_small");
                // Loops until stopUnderAttackAnimation stops it. If the asset is missing, the
                // exception is swallowed and the drawable stays null.
                underAttackDrawable.setOneShot(false);
                underAttackAnimationView.setImageDrawable(underAttackDrawable);
            }
        } catch (AssetNotFoundException e) {
        }
    }

    private void recycleUnderAttackDrawable() {
        // Clears the image first, so the view no longer references the sprite being recycled.
        underAttackAnimationView.setImageDrawable(null);
        underAttackDrawable.recycle();
        underAttackDrawable = null;
    }

    /**
     * On AssetNotFoundException the field keeps its earlier value, which is null after a completed
     * take-over. The runnable then takes its no-asset branch.
     */
    private void loadTakeOverDrawable() {
        try {
            takeOverDrawable = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
            takeOverDrawable.setOneShot(true);

            takeOverAnimationView.setVisibility(INVISIBLE);
            takeOverAnimationView.setImageDrawable(takeOverDrawable);
        } catch (AssetNotFoundException e) {
        }
    }

    private void recycleTakeOverDrawable() {
        takeOverDrawable.stop();
        takeOverDrawable.recycle();
        takeOverDrawable = null;
    }

    protected void replaceIconView(View newView) {
        // Inserts newView at iconView's former index in iconView's parent, so the replacement
        // keeps the same drawing-order slot. newView is removed from this layout first, so a view
        // already attached here can be moved. Nothing happens if iconView has no parent.
        ViewGroup parent = (ViewGroup) iconView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(iconView);

            removeView(iconView);
            removeView(newView);

            parent.addView(newView, index);
        }
    }
}
