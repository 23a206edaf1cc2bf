/*
 * Shows the current driver's fuel in the status bar as a segmented stage meter, a "stage/max"
 * number and a circular regen timer. setup inflates the layout, binds the child views and injects
 * the bus and managers. While attached to a window, the view listens on the bus. Each DriversEvent
 * that carries a current driver sets the new stage, flashing a highlight first when the stage
 * changed after an earlier update, and starts the timer runnable. That runnable repaints the timer
 * every 100 ms on the UI handler until energy reaches the maximum. Detaching stops the timer and
 * unregisters from the bus.
 */
package ata.stingray.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.stingray.R;
import ata.stingray.core.events.client.DisplayFuelGaugeEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.services.DriverManager;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Container for the fuel statusbar fuel display
 */
public class StatusBarFuelView extends FrameLayout {

    @InjectView(R.id.status_bar_fuel_btn)
    ImageButton fuelButton;

    @InjectView(R.id.status_bar_fuel_meter)
    SegmentedCircleIndicator fuelMeter;

    @InjectView(R.id.status_bar_fuel_timer) ImageView fuelTimer;

    @InjectView(R.id.status_bar_fuel_number) TextView fuelNumber;

    @InjectView(R.id.status_bar_fuel_highlight)
    ImageView fuelHighlight;

    @Inject
    Bus bus;

    @Inject
    DriverManager driverManager;

    @Inject
    DateManager dateManager;

    /**
     * Stays false until the first driver update has been applied, so the first stage is set
     * without a flash.
     */
    private boolean isFuelInitialized = false;

    /**
     * Holds the last driver received from the bus. The timer runnable reads it, and
     * onAttachedToWindow restarts the timer only once it is set.
     */
    private Driver currentDriver = null;

    public StatusBarFuelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public StatusBarFuelView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        setup(context);
    }

    protected void setup(Context context) {
        // inflate view. pass 'this' so attributes for layout_ subclass give
        // layout params to this view.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_statusbar_fuel, this);

        // skip setup when in IDE (views wont exist)
        if (!isInEditMode()) {
            // perform butterknife injection
            Views.inject(this);

            // Fills the @Inject fields (bus and both managers) from the object graph. The cast
            // requires the application object to be an ApeApp.
            ApeApp app = (ApeApp)context.getApplicationContext();
            app.objectGraph().inject(this);

            fuelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    onViewFuel();
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Subscribes this view's @Subscribe methods. It is unregistered when detached from the
        // window. bus is null in edit mode because injection was skipped.
        if (bus != null) {
            bus.register(this);
        }

        // resume updating the regen timer
        if (currentDriver != null) {
            handler.post(timerHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the timer loop. Without this, the runnable would keep reposting itself after the
        // view leaves the window.
        handler.removeCallbacks(timerHandler);

        if (bus != null) {
            bus.unregister(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Forwards the enabled state to the inner button so that its clicks follow the container.
        fuelButton.setEnabled(enabled);
    }

    @Subscribe
    public void onDriverUpdate(DriversEvent event) {
        if (event.getCurrentDriver() != null) {
            currentDriver = event.getCurrentDriver();

            // flash the highlight when the fuel stage changes
            final int newStage = driverManager.getEnergy(currentDriver);

            // The flash happens only when the new stage differs from the one the meter shows and a
            // stage has already been shown. The first update, or an unchanged stage, is applied at
            // once.
            if (newStage != fuelMeter.stage && isFuelInitialized) {
                // Alpha runs 0, 1, 0, 1, 0 over 1000 ms, which gives two blinks of about 250 ms up
                // and 250 ms down.
                ObjectAnimator flashAnimator = ObjectAnimator.ofFloat(fuelHighlight, "alpha", 0f, 1f, 0f, 1f, 0f);
                flashAnimator.setDuration(1000);
                flashAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        fuelHighlight.setVisibility(View.INVISIBLE);
                        // The meter and the number keep the old stage until the flash ends, so the
                        // new value appears after the highlight.
                        updateFuelStage(newStage);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        fuelHighlight.setVisibility(View.VISIBLE);
                    }
                });
                flashAnimator.start();
            }
            else {
                updateFuelStage(newStage);
            }

            // start updating the regen timer
            handler.post(timerHandler);

            isFuelInitialized = true;
        }
    }

    private void updateFuelStage(int newStage) {
        fuelMeter.setStage(newStage);
        // For example, stage 3 with a maximum of 5 shows "3/5".
        fuelNumber.setText(newStage + "/" + driverManager.getMaxEnergy());
    }

    Handler handler = new Handler();
    Runnable timerHandler = new Runnable()
    {
        @Override
        public void run() {
            // At full energy the timer is drawn complete at level 10000, the top of the drawable
            // level range. The loop then ends because this branch does not repost.
            if (driverManager.getEnergy(currentDriver) >= driverManager.getMaxEnergy()) {
                fuelTimer.getBackground().setLevel(10000);
            }
            else {
                // Gives the fraction of the regen interval that has elapsed; both times are in
                // seconds, hence the factors of 1000. For example, a regen time of 300 s with the
                // next update 60 s away gives 1 - 60000/300000 = 0.8. Math.min caps the remaining
                // part at 1, so the result never drops below 0.
                double pctDone = 1 - Math.min(1, (double)(driverManager.getNextEnergyUpdateTime(currentDriver) * 1000L - System.currentTimeMillis()) / (double)(driverManager.getEnergyRegenTime() * 1000));
                // Drawable levels run from 0 to 10000, so 0.8 becomes level 8000.
                fuelTimer.getBackground().setLevel((int)(10000 * pctDone));
                // Reschedules itself every 100 ms while energy is below the maximum.
                handler.postDelayed(timerHandler, 100);
            }
        }
    };

    /*----------[ BUTTON CALLBACKS ]----------*/

    public void onViewFuel() {
        // push a display event onto the bus
        if (bus != null) {
            // Asks for the fuel gauge to be displayed; any subscriber to DisplayFuelGaugeEvent
            // handles the request.
            bus.post(new DisplayFuelGaugeEvent());
        }
    }
}
