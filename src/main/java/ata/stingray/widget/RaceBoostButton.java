/*
 * A race boost button with three states that animates a clock wipe while its boost runs. The
 * constructor inflates and binds the layout and starts DISABLED. setup then takes the Boost and
 * its BoostType and loads the bright and dim icon bitmaps and the label. activate records the end
 * time and posts a Runnable on a Handler that sets the wipe's sweep from elapsed time every 20 ms,
 * until the Boost leaves ACTIVE and end returns the button to ENABLED. disable acts only while
 * ACTIVATED and ends the same way.
 */
package ata.stingray.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.race.v2.boost.Boost;
import ata.stingray.core.resources.techtree.BoostType;

import butterknife.InjectView;
import butterknife.Views;

import javax.inject.Inject;

public class RaceBoostButton extends FrameLayout {

    /**
     * state
     */
    protected enum State {
        DISABLED, ENABLED, ACTIVATED,
    }

    public BoostType boostType;

    public Boost boost;

    /**
     * The Handler is created on the constructing thread, so that thread needs a Looper. The wipe
     * Runnable runs on that same thread, where the views can be updated.
     */
    Handler handler = new Handler();

    /**
     * UI
     */
    // @formatter:off
    @InjectView(R.id.race_boost_btn_bg) ImageView boostBg; 
    @InjectView(R.id.race_boost_clock_wipe) CircleSector clockWipe;
    @InjectView(R.id.race_boost_ticks) ImageView ticks;
    @InjectView(R.id.race_boost_btn_icon) ImageView boostImage;
    @InjectView(R.id.race_boost_btn_label) TextView boostLabel;
    // @formatter:on

    /**
     * boost drawable resources
     */
    protected ApeBitmap boostBitmap;

    protected ApeBitmap boostDimBitmap;

    /**
     * Boost Properties
     */
    protected State state;

    /**
     * Boost length in milliseconds: BoostType.duration times 1000, so 2.5 becomes 2500.
     */
    protected long duration;

    protected long elapsedTime;

    protected long boostEndTime;

    protected long nextClockWipeUpdateTime;

    public RaceBoostButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in edit mode, so stingrayAssetManager stays null there. setup checks
        // isInEditMode again before using it.
        if (!isInEditMode()) {
            ApeApp app = (ApeApp) context.getApplicationContext();
            app.objectGraph().inject(this);
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_race_boost_button, this);
        Views.inject(this);

        // The wipe starts hidden at 90 degrees with no sweep. Only ACTIVATED makes it visible.
        clockWipe.setVisibility(INVISIBLE);
        clockWipe.setStartAngle(90);
        clockWipe.setSweepAngle(0);

        // DISABLED is the only state that works before setup, because it checks boostDimBitmap for
        // null. ENABLED and ACTIVATED call boostBitmap.getBitmap() directly.
        updateButtonState(State.DISABLED);
    }

    @Inject StingrayAssetManager stingrayAssetManager;

    /**
     * Must run before enable or activate. For image "nitro", it asks for "boosts/nitro_boost" and
     * "boosts/nitro_boost_dim". If a lookup throws, the exception is printed and that bitmap keeps
     * its earlier value, possibly null.
     */
    public void setup(Boost boost, BoostType boostType) {
        this.boost = boost;
        this.boostType = boostType;
        this.duration = (long) (boostType.duration * 1000);

        try {
            if (!isInEditMode()) {
                boostBitmap = stingrayAssetManager.getApeBitmap("boosts/" + boostType.image + "_boost");
                boostDimBitmap = stingrayAssetManager.getApeBitmap("boosts/" + boostType.image + "_boost_dim");
            }
        } catch (AssetNotFoundException e) {
            e.printStackTrace();
        }

        // load label string
        boostLabel.setText(boostType.name.toUpperCase());
    }

    /**
     * Both bitmaps must be loaded, or this throws NullPointerException. After it, ENABLED and
     * ACTIVATED must not be set until setup runs again.
     */
    public void recycle() {
        boostBitmap.recycle();
        boostBitmap = null;

        boostDimBitmap.recycle();
        boostDimBitmap = null;

        boostImage.setImageDrawable(null);
    }

    /**
     * The sweep is not reset here; the first run of the Runnable, posted right away, overwrites it
     * from elapsed time.
     */
    public void activate() {
        updateButtonState(State.ACTIVATED);

        // Define to boost timing values
        long currentTime = System.currentTimeMillis();
        // The start time is kept only as boostEndTime minus duration, which the Runnable uses to
        // get elapsed time.
        this.boostEndTime = currentTime + this.duration;
        nextClockWipeUpdateTime = currentTime + CLOCK_WIPE_UPDATE_PERIOD;

        handler.post(clockWipeHandler);
    }

    public void disable() {
        if (state == State.ACTIVATED) {
            end();
        }
    }

    public void enable() {
        updateButtonState(State.ENABLED);
    }

    private void end() {
        // removeCallbacks drops any pending run, so the wipe stops even if the Boost is still
        // ACTIVE.
        handler.removeCallbacks(clockWipeHandler);
        updateButtonState(State.ENABLED);
    }

    protected static final int CLOCK_WIPE_UPDATE_PERIOD = 20;

    Runnable clockWipeHandler = new Runnable() {

        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();

            // end boost
            if (boost.state != Boost.BoostState.ACTIVE) {
                end();
            } else {
                // Elapsed time is now minus start. With duration 2000 ms and 500 ms elapsed, 360 *
                // 500 / 2000 gives a 90 degree sweep. The product is a long computed before the
                // division, so truncation loses less than a degree. A duration of 0 throws
                // ArithmeticException.
                elapsedTime = currentTime - (boostEndTime - duration);
                clockWipe.setSweepAngle((int) (360 * elapsedTime / duration));
                clockWipe.invalidate();
                // The Runnable reposts itself every 20 ms until the Boost leaves ACTIVE or end
                // removes it.
                handler.postDelayed(clockWipeHandler, CLOCK_WIPE_UPDATE_PERIOD);
            }
        }
    };

    /**
     * boostBg stays enabled in all three states, and selected marks the active look. DISABLED
     * leaves clockWipe's visibility as it was.
     */
    private void updateButtonState(State newState) {
        switch (newState) {
            case ENABLED:
                state = State.ENABLED;
                setClickable(true);
                boostBg.setEnabled(true);
                boostBg.setSelected(false);
                ticks.setEnabled(true);
                boostImage.setImageBitmap(boostBitmap.getBitmap());
                boostLabel.setTextColor(getResources().getColor(R.color.white));
                clockWipe.setVisibility(INVISIBLE);
                break;
            case DISABLED:
                state = State.DISABLED;
                setClickable(false);
                boostBg.setEnabled(true);
                boostBg.setSelected(false);
                ticks.setEnabled(false);
                boostImage.setImageBitmap(boostDimBitmap != null ? boostDimBitmap.getBitmap() : null);
                boostLabel.setTextColor(getResources().getColor(R.color.race_boost_dim));
                break;
            case ACTIVATED:
                state = State.ACTIVATED;
                setClickable(false);
                boostBg.setEnabled(true);
                boostBg.setSelected(true);
                ticks.setEnabled(true);
                boostImage.setImageBitmap(boostBitmap.getBitmap());
                boostLabel.setTextColor(getResources().getColor(R.color.white));
                clockWipe.setVisibility(VISIBLE);
                break;
        }
    }
}
