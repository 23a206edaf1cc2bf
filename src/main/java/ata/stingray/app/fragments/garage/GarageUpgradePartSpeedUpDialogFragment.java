/*
 * Shows a dialog that lets the player pay premium currency to finish building a car part at once.
 * onCreate reads the car and part from the arguments, and onViewCreated binds and fills the views.
 * onResume starts a one-second countdown to the part's built time, and each tick refreshes the
 * remaining time and the premium cost. A speed-up click checks the last balance received from the
 * bus, sends the request and locks the dialog until the SpeedUpPartEvent reply either dismisses it
 * or unlocks it. onPause stops the timer, any queued handler work and the tutorial arrow.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.notification.local.LocalNotificationManager;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.server.car.SpeedUpPartEvent;
import ata.stingray.core.notification.CarPartReadyNotification;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.DateCountDownTimer;
import ata.stingray.util.Purchase;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.Date;

import javax.inject.Inject;

public class GarageUpgradePartSpeedUpDialogFragment extends BaseStyledDialogFragment {
	public static final String TAG = GarageUpgradePartSpeedUpDialogFragment.class.getCanonicalName();
	
	public static final String ARG_CAR = "arg_car";
	public static final String ARG_USER_PART = "arg_user_part";	
	/**
	 * Only used in onPause, where every queued message and runnable on it is dropped.
	 */
	private Handler handler = new Handler();
	
	@Inject StingrayClient stingrayClient;
	@Inject CallbackCreator cbCreator;
	@Inject DateManager dateManager;
	@Inject LocalNotificationManager localNotificationManager;
	@Inject StingrayTechTree techTree;
    @Inject ApeUtility apeUtility;
	
	/**
	 * Set only by onBankAccountUpdate; onSpeedUp compares its premium balance against cost.
	 */
	private BankAccount bankAccount;
	private Car car;
	private UserPart userPart;
	/**
	 * Premium price to skip the remaining wait, recomputed on every countdown tick; it stays 0
	 * until the first tick runs.
	 */
	private int cost;
	
	@InjectView(R.id.garage_upgrade_part_speed_up_preview_background) ImageView partBg;
	@InjectView(R.id.garage_upgrade_part_speed_up_preview) ImageView partIcon;
	@InjectView(R.id.garage_upgrade_part_speed_up_time_remaining) TextView timeRemaining;
	@InjectView(R.id.garage_upgrade_part_speed_up_premium_cost) TextView speedUpCost;
	@InjectView(R.id.garage_upgrade_part_speed_up_btn) View speedUpButton;
	@InjectView(R.id.dialog_close_btn) Button closeButton;
	@InjectView(R.id.garage_upgrade_part_speed_up_tutorial_arrow) ImageView tutorialArrow;
	private TutorialArrowAnimator tutorialArrowAnimator;

    private CountDownTimer countDownTimer;
	
	/**
	 * Passes car and part through the arguments bundle so they survive the fragment being
	 * recreated; onCreate reads them back.
	 */
	public static GarageUpgradePartSpeedUpDialogFragment newInstance(Car car, UserPart part) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_CAR, car);
		args.putParcelable(ARG_USER_PART, part);

		GarageUpgradePartSpeedUpDialogFragment fragment = new GarageUpgradePartSpeedUpDialogFragment();
		fragment.setArguments(args);
		
		return fragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			car = getArguments().getParcelable(ARG_CAR);
			userPart = getArguments().getParcelable(ARG_USER_PART);
		}
		
	}
	
	// Inflate our layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_garage_upgrade_part_speed_up, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Binds the annotated view fields, which must happen before any of them is used below.
		Views.inject(this, view);	

		// Display the part information
		final Part part = techTree.getPart(userPart.typeId);
        techTree.getCarType(car.typeId);
        PartCategory partCategory = techTree.getPartCategory(part.categoryId);

        partIcon.setImageDrawable(getResources().getDrawable(partCategory.getImageResource()));

        partBg.setColorFilter(Color.parseColor("#ff5164"), PorterDuff.Mode.MULTIPLY);

		// Starts with the tech tree's speed-up cost; once the countdown ticks, the text is
		// replaced by the time-based cost.
		speedUpCost.setText(Integer.toString(part.speedUpCost));

        // Set up sound events
        speedUpButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Forward_Button_Click"));
        closeButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Cancel_Button_Click"));
	}

	@Override
	public void onResume() {
		super.onResume();

        // Stop any running countdown timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Update build time
        Date now = dateManager.getCurrentServerDate();
        // Remaining time is measured against server time rather than the device clock. If the part
        // is already built, there is nothing to speed up and the dialog closes.
        if (userPart.getBuiltTime().after(now)) {
            countDownTimer = new DateCountDownTimer(userPart.getBuiltTime(), now, 1000L) {
                @Override
                public void onTick(long msUntilFinished) {
                    timeRemaining.setText(apeUtility.getDurationTimeNumericHMS(msUntilFinished));
                    // Integer division turns milliseconds into whole seconds, so 90,500 ms is
                    // priced as 90 seconds.
                    cost = Purchase.premiumCostToSkipWaitTime((int)(msUntilFinished / 1000L));
                    speedUpCost.setText(Integer.toString(cost));
                }

                @Override
                public void onFinish() {
                    timeRemaining.setText(apeUtility.getDurationTimeNumericHMS(0L));
                    dismiss();
                }
            }.start();
        } else {
            dismiss();
        }

        // Re-enables the buttons and cancelling, which a pending speed-up request may have
        // switched off.
        setActionsEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();

        // Stop any running countdown timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Stop any queued runnables
        handler.removeCallbacksAndMessages(null);

        if (tutorialArrowAnimator != null) {
            tutorialArrowAnimator.cleanup();
            tutorialArrowAnimator = null;
        }
	}

	@Subscribe
	public void onBankAccountUpdate(BankAccountEvent ev) {
		// Null updates are ignored, so the last known balance is kept.
		if (ev.bankAccount != null) {
			bankAccount = ev.bankAccount;
		}
	}

	@OnClick(R.id.garage_upgrade_part_speed_up_btn)
	public void onSpeedUp() {
		// With enough premium, the buttons and cancelling are disabled so the request cannot be
		// sent twice before its SpeedUpPartEvent arrives.
		if (bankAccount.premium >= cost) {
            setActionsEnabled(false);
            stingrayClient.speedUpPart(car.id, userPart.id, cbCreator.forEvent(SpeedUpPartEvent.class, true));

            // Cancel the notification
            localNotificationManager.cancel(new CarPartReadyNotification(userPart.getType(techTree), userPart.getPartCategory(techTree), new Date()));
		} else {
			// Sends the shortfall to the store and closes this dialog. For example, a cost of 30
			// with 12 premium in the account posts 18.
			bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.PREMIUM, (int) (cost - bankAccount.premium)));
            dismiss();
		}
	}

	@OnClick(R.id.dialog_close_btn)
	public void onClose() {
		dismiss();
	}

	@Subscribe
	public void onSpeedUpPartEvent(SpeedUpPartEvent ev) {
		// Success closes the dialog. On error, only network failures get a toast, but every error
		// unlocks the buttons so the player can retry or close.
		if (ev.error == null) {
			dismiss();
		} else {
			if (ev.error.isNetworkError()) {
				bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
			}
            setActionsEnabled(true);
		}
	}

    /**
     * setCancelable also controls back-button and outside-touch dismissal, so while actions are
     * disabled the dialog closes only through an explicit dismiss.
     */
    private void setActionsEnabled(boolean enableActions) {
        // Enable or disable the buttons and cancelling of the dialog
        closeButton.setEnabled(enableActions);
        speedUpButton.setEnabled(enableActions);
        setCancelable(enableActions);
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // The arrow shows only when the tutorial's highlighted part id equals this part's type id.
        // The animator is created once and reused until onPause cleans it up.
        Integer partId = ev.getFirstActionIntData("highlight_garage_upgrade_piece");
        if (partId != null && partId == userPart.typeId) {
            if (tutorialArrowAnimator == null) {
                tutorialArrowAnimator = new TutorialArrowAnimator(tutorialArrow);
                tutorialArrowAnimator.setDirection(TutorialArrowAnimator.Direction.WEST);
            }
            tutorialArrowAnimator.showArrow(true);
        } else {
            if (tutorialArrowAnimator != null) {
                tutorialArrowAnimator.showArrow(false);
            }
        }
    }
}
