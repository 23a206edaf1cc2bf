/*
 * Shows the current driver's energy as a segmented fuel meter with a countdown to the next
 * regenerated unit, and offers a paid refill when the tank is not full. A DriversEvent sets
 * currentDriver and calls updateDisplay. updateDisplay animates the meter, sets texts and
 * visibility, starts timeRunnable for the countdown and schedules energyRunnable to refresh again
 * when the next unit is due; onPause removes both runnables. A BankAccountEvent stores the account
 * that updateCost reads on resume. onFillClicked requests a refill, and reaching full energy
 * afterwards plays a flash that can close the fragment.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.services.DriverManager;
import ata.stingray.util.Callback;
import ata.stingray.widget.SegmentedCircleIndicator;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class FuelGaugeFragment extends BaseFragment
{
  public static String TAG = FuelGaugeFragment.class.getCanonicalName();

  @Inject AccountStore accountStore;
  @Inject ConfigManager configManager;
  @Inject CallbackCreator cbCreator;
  @Inject DriverManager driverManager;
  @Inject DateManager dateManager;
  @Inject StingrayAssetManager stingrayAssetManager;
  @Inject StingrayClient stingrayClient;

  @InjectView(R.id.fuel_gauge_container)            LinearLayout fragmentContainer;
  @InjectView(R.id.fuel_gauge_return_btn_container) LinearLayout premiumBtnsContainer;
  @InjectView(R.id.fuel_gauge_premium_cost_container)LinearLayout premiumContainer;
  @InjectView(R.id.fuel_gauge_premium_cost)         TextView premiumCost;
  @InjectView(R.id.fuel_gauge_return_time)          TextView timerTime;
  @InjectView(R.id.fuel_gauge_return_time_description) TextView timerDescription;
  @InjectView(R.id.fuel_gauge_meter_container)      FrameLayout fuelContainer;
  @InjectView(R.id.fuel_gauge_close_btn)            Button closeBtn;
  @InjectView(R.id.fuel_gauge_fill_btn)             Button fillBtn;
  @InjectView(R.id.fuel_gauge_fuel_count)           TextView fuelCount;
  @InjectView(R.id.fuel_gauge_fuel_meter)           SegmentedCircleIndicator fuelMeter;
  @InjectView(R.id.fuel_gauge_fuel_timer)           ImageView fuelTimer;
  @InjectView(R.id.fuel_gauge_fuel_explosion)       ImageView explosionImageView;
  @InjectView(R.id.fuel_gauge_description)          TextView fuelDescription;

  /**
   * Null until the first DriversEvent carrying a driver; updateDisplay does nothing while it is
   * null.
   */
  protected Driver currentDriver;
  /**
   * Set only from BankAccountEvent; updateCost and the shortfall in onFillClicked dereference it,
   * so an account event must have arrived before they run.
   */
  protected BankAccount bankAccount;

  /**
   * Number of meter stages per unit of energy: with a maximum of 5 the meter has 500 stages, and 3
   * energy sits at stage 300.
   */
  private static final int FUEL_STAGE_COUNT = 100;

  /**
   * Guards startUiAnimation so the pop-in runs once per fragment instance; unlike the flag below,
   * it is not reset in onViewCreated.
   */
  private boolean hasRunAnimations = false;
  /**
   * Chooses which sound the first meter change plays; reset whenever the view is created.
   */
  private boolean hasRunFuelLoadAnimation = false;
  /**
   * Set by a refill request; if the full-tank flash starts while this is set, the fragment closes
   * after the sprite's frames have played.
   */
  private boolean purchasedGas = false;

  /**
   * Runs both runnables; onPause removes them so neither keeps firing while paused.
   */
  Handler handler = new Handler();

  Runnable timeRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Milliseconds until the next energy unit: the next update time is in seconds, so it is
      // scaled by 1000 before subtracting the server clock.
      long next = driverManager.getNextEnergyUpdateTime(currentDriver) * 1000L - dateManager.getCurrentServerTimeMillis();

      // Skips all view work once the fragment is detached; the loop then stops because nothing is
      // re-posted.
      if(isAdded())
      {
        int remainingEnergy = driverManager.getMaxEnergy() - driverManager.getEnergy(currentDriver) - 1;
        long totalSeconds = driverManager.getEnergyRegenTime() * remainingEnergy + (int) (next/1000);
        // The countdown shows only the wait for the next single unit, in whole seconds.
        updateTime(next/1000);

        if(driverManager.getEnergy(currentDriver) < driverManager.getMaxEnergy())
        {
          // Fraction of the regen period still to wait, capped at 1. Example: a regen time of 600
          // s with 150000 ms left gives 0.25, so fuelLevel is 0.75 and the drawable level becomes
          // 7500 on the 0 to 10000 drawable scale.
          double currentSeconds = Math.min(1, (double)(driverManager.getNextEnergyUpdateTime(currentDriver) * 1000L - dateManager.getCurrentServerTimeMillis())/(driverManager.getEnergyRegenTime() * 1000));
          double fuelLevel = 1 - currentSeconds;
          fuelTimer.getDrawable().setLevel((int) (fuelLevel * 10000));
          // Re-posts itself every 300 ms until energy reaches the maximum.
          handler.postDelayed(timeRunnable, 300);
        }
        else
        {
          // At full energy the timer drawable is shown complete and the loop ends.
          fuelTimer.getDrawable().setLevel(10000);
        }
      }
    }
  };

  Runnable energyRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Fires when the next unit is due, and redraws only while attached.
      if(isAdded())
      {
        updateDisplay();
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_fuel_gauge, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    Views.inject(this, view);

    // Consumes every touch on the container so touches do not reach views behind the fragment.
    fragmentContainer.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });

    // One segment per energy unit, with FUEL_STAGE_COUNT stages per segment, matching the energy *
    // FUEL_STAGE_COUNT stages that updateDisplay sets.
    fuelMeter.setSegmentCount(driverManager.getMaxEnergy());
    fuelMeter.setStageMax(driverManager.getMaxEnergy() * FUEL_STAGE_COUNT);
    hasRunFuelLoadAnimation = false;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Without these removals the timer loop and the scheduled refresh would keep updating the
    // views while paused.
    handler.removeCallbacks(energyRunnable);
    handler.removeCallbacks(timeRunnable);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Refreshes the refill price and button state; this reads bankAccount and currentDriver, so
    // both must already be set.
    updateCost();
  }

  @OnClick({R.id.fuel_gauge_close_btn, R.id.fuel_gauge_cancel_btn})
  public void onCloseClicked()
  {
    getFragmentManager().popBackStack();
  }

  @OnClick(R.id.fuel_gauge_fill_btn)
  public void onFillClicked()
  {
    // Example: a cost of 20 against a balance of 5 takes the else branch and posts a shortfall of
    // 15 for the premium store page.
    int fillPrice = configManager.getServerConfig().energyRefillCost;
    if(fillPrice <= accountStore.bankAccount.premium)
    {
      stingrayClient.requestDriverEnergyRefill(currentDriver.id, cbCreator.forEvent(GameStateEvent.class, true));
      // Marked so that when the meter next reaches full energy, the flash closes the fragment.
      purchasedGas = true;
    }
    else
    {
      bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.PREMIUM, (int)(fillPrice - bankAccount.premium)));
    }
  }

  @Subscribe
  public void onDriverUpdate(DriversEvent ev)
  {
    // A null driver keeps the previous one, but the display is still refreshed.
    if(ev.getCurrentDriver() != null)
    {
      currentDriver = ev.getCurrentDriver();
    }

    if(isAdded())
    {
      updateDisplay();
    }
  }

  @Subscribe
  public void onBackAccountUpdate(BankAccountEvent ev)
  {
    // Ignores events without an account and keeps the last one.
    if(ev.bankAccount != null)
    {
      bankAccount = ev.bankAccount;
    }
  }

  protected void updateDisplay()
  {
    if(currentDriver != null)
    {
      int energy = driverManager.getEnergy(currentDriver);

      // The meter is animated only when its stage differs from the energy's stage, so repeated
      // events with unchanged energy play no sound.
      if(energy * FUEL_STAGE_COUNT != fuelMeter.getStage())
      {
        // The first change after the view is created plays the load sound; later changes play the
        // fill-up sound.
        if(!hasRunFuelLoadAnimation)
        {
          bus.post(new StartAudioOneShotEvent("Fuel_Gauge_Load_Anim"));
          fuelMeter.setStage(energy * FUEL_STAGE_COUNT, 300);
          hasRunFuelLoadAnimation = true;
        }
        else
        {
          bus.post(new StartAudioOneShotEvent("Fuel_Gauge_Fill_Up_Anim"));
          if(energy == driverManager.getMaxEnergy())
          {
            // Reaching full energy adds a completion callback that runs the scale pop and flash
            // once the 300 ms stage animation finishes.
            fuelMeter.setStage(energy * FUEL_STAGE_COUNT, 300, new Callback()
            {
              @Override
              public void success()
              {
                // The callback arrives after a delay, so it does nothing if the fragment is no
                // longer resumed.
                if(FuelGaugeFragment.this.isResumed())
                {
                  try
                  {
                    final SpriteDrawable explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
                    explosionAnimation.setOneShot(true);
                    final SpriteDrawable finalExplosionAnimation = explosionAnimation;
                    AnimatorSet popAnimation = new AnimatorSet();
                    popAnimation.playTogether(
                      ObjectAnimator.ofFloat(fuelContainer, "scaleX", 1.0f, 1.1f,1.0f),
                      ObjectAnimator.ofFloat(fuelContainer, "scaleY", 1.0f, 1.1f,1.0f)
                    );
                    popAnimation.setDuration(300);
                    // The flash listener is attached only when a sprite came back; otherwise only
                    // the scale pop plays.
                    if(explosionAnimation != null)
                    {
                      popAnimation.addListener(new AnimatorListenerAdapter()
                      {
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                          // A cancelled pop still hides and recycles the sprite through
                          // onAnimationEnd.
                          onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                          super.onAnimationStart(animation);
                          bus.post(new StartAudioOneShotEvent("Garage_Performance_Car_Stat_Flash_Anim"));
                          explosionImageView.setImageDrawable(finalExplosionAnimation);
                          // Stopping and selecting frame 0 makes the one-shot sprite replay from
                          // its start.
                          finalExplosionAnimation.stop();
                          finalExplosionAnimation.selectDrawable(0);
                          finalExplosionAnimation.start();

                          if(purchasedGas)
                          {
                            // Closes the fragment after the sprite's frame count times 40 ms,
                            // first checking again that the fragment is still resumed.
                            handler.postDelayed(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                if(FuelGaugeFragment.this.isResumed())
                                {
                                  getFragmentManager().popBackStack();
                                }
                              }
                            }, finalExplosionAnimation.getNumberOfFrames() * 40);
                          }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                          super.onAnimationEnd(animation);
                          explosionImageView.setVisibility(View.GONE);
                          finalExplosionAnimation.recycle();
                        }
                      });
                    }
                    popAnimation.start();
                  }
                  catch(AssetNotFoundException e)
                  {
                    // A missing sprite is only logged; the meter has already reached its stage.
                    Log.e(TAG, Log.getStackTraceString(e));
                  }
                }
              }
            });
          }
          else
          {
            fuelMeter.setStage(energy * FUEL_STAGE_COUNT, 300);
          }
        }
      }

      // Example: 3 of 5 energy shows "3/5".
      fuelCount.setText(energy + "/" + driverManager.getMaxEnergy());

      // Removed before any re-post below so repeated updates never run two timer loops at once.
      handler.removeCallbacks(timeRunnable);

      // Full tank: the close button is shown, and the timer and refill views are hidden.
      if(energy == driverManager.getMaxEnergy())
      {
        fuelDescription.setText(getResources().getString(R.string.fuel_gauge_description_full_text));

        closeBtn.setEnabled(true);
        closeBtn.setVisibility(View.VISIBLE);

        timerTime.setVisibility(View.INVISIBLE);
        timerDescription.setVisibility(View.INVISIBLE);
        premiumContainer.setVisibility(View.GONE);
        premiumBtnsContainer.setVisibility(View.GONE);
        fuelTimer.getDrawable().setLevel(10000);
      }
      else
      {
        // Below full, the close button is hidden and the timer and refill views are shown.
        closeBtn.setEnabled(false);
        closeBtn.setVisibility(View.GONE);

        timerTime.setVisibility(View.VISIBLE);
        timerDescription.setVisibility(View.VISIBLE);
        premiumContainer.setVisibility(View.VISIBLE);
        premiumBtnsContainer.setVisibility(View.VISIBLE);

        if(energy > 0)
          fuelDescription.setText(getResources().getString(R.string.fuel_gauge_description_space_text));
        else
          fuelDescription.setText(getResources().getString(R.string.fuel_gauge_description_empty_text));

        // Starts the countdown at once; it then re-posts itself every 300 ms.
        handler.post(timeRunnable);

        // Replaces any earlier schedule and redraws when the next unit is due, with the delay
        // measured as in timeRunnable.
        handler.removeCallbacks(energyRunnable);
        handler.postDelayed(energyRunnable,
            driverManager.getNextEnergyUpdateTime(currentDriver) * 1000L -
                dateManager.getCurrentServerTimeMillis());
      }

      // Runs after visibility is set, because startUiAnimation picks which views to animate from
      // it.
      if(!hasRunAnimations)
      {
        startUiAnimation();
      }
    }
  }

  protected void startUiAnimation()
  {
    // A fresh animation is loaded for each view, so each view runs its own instance.
    Animation fadeInPopScale = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_in_scale);
    fuelContainer.startAnimation(fadeInPopScale);

    if(premiumContainer.getVisibility() == View.VISIBLE)
    {
      fadeInPopScale = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_in_scale);
      premiumContainer.startAnimation(fadeInPopScale);
    }

    // When the refill buttons are hidden at full tank, the close button gets the pop-in instead.
    if(premiumBtnsContainer.getVisibility() == View.VISIBLE)
    {
      fadeInPopScale = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_in_scale);
      premiumBtnsContainer.startAnimation(fadeInPopScale);
    }
    else
    {
      fadeInPopScale = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_in_scale);
      closeBtn.startAnimation(fadeInPopScale);
    }

    hasRunAnimations = true;
  }

  protected void updateCost()
  {
    int fillPrice = configManager.getServerConfig().energyRefillCost;
    premiumCost.setText(Integer.toString(fillPrice));

    // The fill button is enabled only when the balance covers the cost and energy is below the
    // maximum; the full-tank check runs last, so it overrides the balance check.
    if(fillPrice > bankAccount.premium)
    {
      fillBtn.setEnabled(false);
    }
    else
    {
      fillBtn.setEnabled(true);
    }

    if(driverManager.getEnergy(currentDriver) == driverManager.getMaxEnergy())
    {
      fillBtn.setEnabled(false);
    }
  }

  protected void updateTime(long secondsLeft)
  {
    // Example: 3725 seconds gives 5 s, 2 m and 1 h, shown as 01h02m05s.
    long seconds = secondsLeft % 60;
    long minutes = secondsLeft/60 % 60;
    long hours = secondsLeft/3600 % 60;

    String timeString = String.format("%02dh%02dm%02ds", hours, minutes, seconds);

    timerTime.setText(timeString);
  }
}
