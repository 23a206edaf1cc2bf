/*
 * Shows a modal popup for a newly obtained car part, animates its stats in, and lets the player
 * install it, keep it, or sell one of two parts of the same type. newInstance packs the part and
 * car id into the arguments, and onViewCreated injects services and binds views. onResume then
 * looks up the car in the cars map (filled earlier by onCarsEvent), fills the header, checks for a
 * duplicate of the part's type and chooses which buttons show. On first load it also plays a
 * reveal, a stat pop-in and a buttons animation in sequence. Button handlers call the client, and
 * the bus handlers dismiss the dialog once a server reply for this part arrives.
 */
package ata.stingray.app.fragments.garage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.ApeAssetManager;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayNewPartPopupEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.server.car.EquipPartEvent;
import ata.stingray.core.events.server.car.ReplaceOldPartEvent;
import ata.stingray.core.events.server.car.SellPartEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarStatsMaxConfig;
import ata.stingray.core.resources.PartRarity;
import ata.stingray.core.resources.PartStats;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.services.DateManager;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

public class NewPartPopupDialog extends BaseStyledDialogFragment {
    public static final String TAG = NewPartPopupDialog.class.getCanonicalName();
    /**
     * Argument keys written by newInstance and read back in onResume.
     */
    public static String ARG_USER_PART = "arg_user_part";
    public static String ARG_CAR_ID = "arg_car_id";
    /**
     * Cars keyed by id, replaced whenever a CarsEvent arrives. onResume dereferences
     * cars.get(currentCarId), so an event holding this car must have been received before the
     * dialog resumes.
     */
    private SparseArray<Car> cars;
    @InjectView(R.id.new_part_popup_header_container) LinearLayout headerContainer;
    @InjectView(R.id.new_part_popup_category) TextView partCategory;
    @InjectView(R.id.new_part_popup_part_name) TextView partName;
    @InjectView(R.id.new_part_popup_rarity) TextView rarityView;
    @InjectView(R.id.new_part_popup_circle_container) FrameLayout partContainer;
    @InjectView(R.id.new_part_popup_circle_animate) ImageView circleAnimateView;
    @InjectView(R.id.new_part_popup_part_image) ImageView partImage;
    @InjectView(R.id.dialog_new_part_power_container) FrameLayout powerContainer;
    @InjectView(R.id.dialog_new_part_power_background) LinearLayout powerBackground;
    @InjectView(R.id.dialog_new_part_power_value) TextView powerView;
    @InjectView(R.id.dialog_new_part_skidpad_container) FrameLayout skidpadContainer;
    @InjectView(R.id.dialog_new_part_skidpad_background) LinearLayout skidpadBackground;
    @InjectView(R.id.dialog_new_part_skidpad_value) TextView skidpadView;
    @InjectView(R.id.dialog_new_part_weight_container) FrameLayout weightContainer;
    @InjectView(R.id.dialog_new_part_weight_background) LinearLayout weightBackground;
    @InjectView(R.id.dialog_new_part_weight_value) TextView weightView;
    @InjectView(R.id.dialog_new_part_brake_container) FrameLayout brakeContainer;
    @InjectView(R.id.dialog_new_part_brake_background) LinearLayout brakeBackground;
    @InjectView(R.id.dialog_new_part_brake_value) TextView brakeView;
    @InjectView(R.id.car_stats_layout) LinearLayout statsContainer;
    @InjectView(R.id.car_stat_bar_power) CarStatBarView horsepowerBar;
    @InjectView(R.id.car_stat_bar_braking) CarStatBarView brakingDistance;
    @InjectView(R.id.car_stat_bar_weight) CarStatBarView weightBar;
    @InjectView(R.id.car_stat_bar_skidpad) CarStatBarView skidpadBar;
    @InjectView(R.id.car_stat_description) CarDescriptionView carDescription;
    @InjectView(R.id.dialog_new_part_duplicate_details) LinearLayout duplicateContainer;
    @InjectView(R.id.dialog_new_part_duplicate_performance) TextView duplicatePerformance;
    @InjectView(R.id.dialog_new_part_duplicate_warning) TextView duplicateWarning;
    @InjectView(R.id.new_part_popup_install_btn) Button installBtn;
    @InjectView(R.id.new_part_popup_keep_btn) Button keepBtn;
    @InjectView(R.id.new_part_popup_sell_btn) Button sellBtn;
    @Inject CallbackCreator cbCreator;
    @Inject StatsSimulator statsSimulator;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayTechTree techTree;
    @Inject DateManager dateManager;
    @Inject ApeAssetManager apeAssetManager;
    int currentCarId;
    private CarType currentCarType;
    /**
     * The new part read from the arguments. The click handlers send its id, and the event handlers
     * compare reply ids against it.
     */
    UserPart part;
    /**
     * Endless rotation built anew in each onResume and cancelled in onPause.
     */
    ObjectAnimator circleAnimator;
    /**
     * Lets the reveal and stat animations run only on the first resume. Later resumes refill texts
     * and buttons but skip the animation setup.
     */
    boolean firstLoad = true;
    /**
     * The other part of the same type on this car, or null when there is none. It decides which
     * server call the install, keep and sell buttons make.
     */
    UserPart other = null;

    /**
     * The part and car id go into the arguments bundle rather than fields, so onResume can read
     * them back after the fragment is recreated.
     */
    public static NewPartPopupDialog newInstance(DisplayNewPartPopupEvent ev) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_PART, ev.part);
        args.putInt(ARG_CAR_ID, ev.carId);
        NewPartPopupDialog dialog = new NewPartPopupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_new_part_popup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ApeApp) getActivity().getApplication()).objectGraph().inject(this);
        Views.inject(this, view);
        // Back presses and outside touches don't close the dialog. It closes only through a reply
        // handler or DismissAllDialogsEvent.
        setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ObjectAnimator circleAnimator = new ObjectAnimator();
        // ofFloat returns a fresh animator that replaces the one made on the line above. One full
        // turn takes 7000 ms at constant speed and repeats until onPause cancels it.
        this.circleAnimator = circleAnimator = ObjectAnimator.ofFloat(circleAnimateView, "rotation", 0f, 360f);
        circleAnimator.setInterpolator(new LinearInterpolator());
        circleAnimator.setDuration(7000);
        circleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        circleAnimator.start();

        currentCarId = getArguments().getInt(ARG_CAR_ID);
        // The car's type is looked up through the tech tree from the car's typeId.
        currentCarType = techTree.getCarType(cars.get(currentCarId).typeId);

        // Set up part details.
        part = getArguments().getParcelable(ARG_USER_PART);
        // The header, performance points and image are filled only when the arguments hold a part.
        if (part != null) {
            // The header template receives the upper-cased category. The name line joins
            // subcategory and part name with " - ".
            partCategory.setText(String.format(getResources().getString(R.string.new_part_popup_header_category_text), part.getPartCategory(techTree).category.toUpperCase()));
            partName.setText(part.getPartCategory(techTree).subCategory + " - " + part.getPartName(techTree));
            // Rarity drives three things: a small icon to the left of the text, the label, and the
            // label's color.
            int rarity = part.getRarity(techTree);
            int color = PartRarity.getRarityColor(getResources(), rarity);
            rarityView.setCompoundDrawablesWithIntrinsicBounds(PartRarity.getSmallImageResource(rarity), 0, 0, 0);
            rarityView.setText(PartRarity.getRarityString(rarity));
            rarityView.setTextColor(color);
            // The performance points shown are those the car would have with this part fitted, not
            // its current ones.
            carDescription.setPP(statsSimulator.getPerformancePointsWithUserPart(cars.get(currentCarId),
                    techTree.getCarType(cars.get(currentCarId).typeId), part));
            carDescription.setCarType(currentCarType);
            carDescription.setDirection(true);
            partImage.setImageDrawable(getResources().getDrawable(part.getPartCategory(techTree).getLargeImageResource()));
        }

        // Only the install button is shown at start.
        keepBtn.setEnabled(false);
        // These are defaults that the duplicate branch below may override. They are set again on
        // every resume, so each resume starts from the same button state.
        keepBtn.setVisibility(View.GONE);
        installBtn.setEnabled(true);
        installBtn.setVisibility(View.VISIBLE);

        // This code should cover all cases for 0 to 2 duplicate parts in one category.
        // However, it is an assumption that at most 2 parts of one category should ever exist for a car.
        ArrayList<UserPart> duplicateParts =
                cars.get(currentCarId).getDuplicateBuiltParts(dateManager.getCurrentServerDate(), null).get(part.typeId);
        if (duplicateParts != null && duplicateParts.size() > 0) {
            if (duplicateParts.size() > 2) {
                Log.e(TAG, String.format("More that 1 duplicate part exists for car %d, type %d",
                        currentCarId, currentCarType.id));
            }
            // other is whichever list entry isn't the new part. With ids [7, 9] and part.id 9,
            // other is the part with id 7; with part.id 7 it is the part with id 9.
            other = (duplicateParts.get(0).id == part.id) ? duplicateParts.get(1) : duplicateParts.get(0);
            duplicateWarning.setVisibility(View.VISIBLE);
            SpannableString warning = new SpannableString(getResources().getString(R.string.new_part_popup_duplicate_text));
            // The first eight characters of the warning string are colored red and made bold. The
            // rest keeps the view's own style.
            warning.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.stingray_red)), 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            warning.setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            duplicateWarning.setText(warning, TextView.BufferType.SPANNABLE);
            int part_performance = statsSimulator.getPerformancePointsWithUserPart(cars.get(currentCarId), techTree.getCarType(cars.get(currentCarId).typeId), part);
            int other_performance = statsSimulator.getPerformancePointsWithUserPart(cars.get(currentCarId), techTree.getCarType(cars.get(currentCarId).typeId), other);
            // Example: 120 points with the new part and 100 with the other gives a difference of
            // 20, shown as "▲20" in the positive color. 90 against 100 gives -10, shown as "▼-10"
            // in the negative color. A tie of 0 counts as positive.
            int difference = part_performance - other_performance;
            duplicatePerformance.setText((((difference >= 0) ? "▲" : "▼") + Integer.toString(difference)));
            duplicatePerformance.setTextColor((difference >= 0) ?
                    getResources().getColor(R.color.car_stats_delta_positive) : getResources().getColor(R.color.car_stats_delta_negative));
            duplicateContainer.setVisibility(View.VISIBLE);
            // In this case the performance delta takes the place of the stat bars, so only one of
            // the two containers is visible.
            statsContainer.setVisibility(View.GONE);
            // When the existing duplicate isn't equipped, Keep replaces Install, and pressing Keep
            // sells that other part.
            if (!other.equipped) {
                installBtn.setEnabled(false);
                installBtn.setVisibility(View.GONE);
                keepBtn.setEnabled(true);
                keepBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a duplicate there is nothing to compare or sell, so the sell button is
            // hidden and disabled and the stat bars are shown instead.
            duplicateWarning.setVisibility(View.GONE);
            sellBtn.setVisibility(View.GONE);
            sellBtn.setEnabled(false);
            duplicateContainer.setVisibility(View.GONE);
            statsContainer.setVisibility(View.VISIBLE);
        }

        if (firstLoad) {
            firstLoad = false;
            // Each stat container is set GONE first. getPartStatsAnimator then switches only stats
            // with a nonzero value to INVISIBLE, so zero stats take no space and never appear.
            ArrayList<Animator> partStatsAnimatorList = new ArrayList<Animator>();
            AnimatorSet partsSetAnimator = new AnimatorSet();
            AnimatorSet set = new AnimatorSet();

            // Show Part Stats
            powerContainer.setVisibility(View.GONE);
            // power and weight are passed as ints, which selects the ofInt overload, so their
            // listeners cast the animated value to Integer. skidpad and brakingDistance go through
            // the float overload and cast to Float. A stat whose type and cast disagree would
            // throw ClassCastException on the first frame.
            if (part.getPartStats().power != 0) {
                // MULTIPLY tints the background drawable with the stat's color resource; each of
                // the four stats uses its own color.
                powerBackground.getBackground().setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(R.color.garage_car_stats_1), PorterDuff.Mode.MULTIPLY));
                partStatsAnimatorList.add(getPartStatsAnimator(powerContainer, powerView, part.getPartStats().power, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        powerView.setText(CarStats.formatPower(((Integer) animation.getAnimatedValue())));
                    }
                }));
            }
            skidpadContainer.setVisibility(View.GONE);
            if (part.getPartStats().skidpad != 0) {
                skidpadBackground.getBackground().setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(R.color.garage_car_stats_2), PorterDuff.Mode.MULTIPLY));
                partStatsAnimatorList.add(getPartStatsAnimator(skidpadContainer, skidpadView, part.getPartStats().skidpad, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        skidpadView.setText(CarStats.formatSkidpad(((Float) animation.getAnimatedValue())));
                    }
                }));
            }
            weightContainer.setVisibility(View.GONE);
            if (part.getPartStats().weight != 0) {
                weightBackground.getBackground().setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(R.color.garage_car_stats_3), PorterDuff.Mode.MULTIPLY));
                partStatsAnimatorList.add(getPartStatsAnimator(weightContainer, weightView, part.getPartStats().weight, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        weightView.setText(CarStats.formatWeight(((Integer) animation.getAnimatedValue())));
                    }
                }));
            }
            brakeContainer.setVisibility(View.GONE);
            if (part.getPartStats().brakingDistance != 0) {
                brakeBackground.getBackground().setColorFilter(
                        new PorterDuffColorFilter(getResources().getColor(R.color.garage_car_stats_4), PorterDuff.Mode.MULTIPLY));
                partStatsAnimatorList.add(getPartStatsAnimator(brakeContainer, brakeView, part.getPartStats().brakingDistance, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        brakeView.setText(CarStats.formatBrakingDistance(((Float) animation.getAnimatedValue())));
                    }
                }));
            }

            // Update the stat bars.
            updateStats(cars.get(currentCarId).aggregateStats,
                    statsSimulator.getCarStatsWithUserPart(cars.get(currentCarId), part),
                    part.stats);

            // Stat pop-ins play one after another in power, skidpad, weight, brake order, leaving
            // out absent ones. The outer set then plays the reveal, then the stats, then the
            // buttons animator.
            partsSetAnimator.playSequentially(partStatsAnimatorList);
            set.playSequentially(getPartRevealAnimator(), partsSetAnimator, getButtonsAnimator());
            set.start();
        }
    }

    /**
     * stats is the car now, swapped is the car with the part fitted, and part is the part alone.
     * For each of the four bars, the value label and carStat come from stats, the delta is swapped
     * minus stats, and forceDelta is set when the part changes that stat at all. Example: power
     * 300 now and 320 with the part gives deltaStat 20 and a delta label formatted from 20.
     */
    private void updateStats(PartStats stats, PartStats swapped, PartStats part) {
        // Each bar's statMax comes from these maximums, loaded through the asset manager.
        CarStatsMaxConfig maxCarStats = CarStats.getStatMaximums(apeAssetManager);

        CarStatBarView.CarStatBarViewData horsepowerData = new CarStatBarView.CarStatBarViewData();
        horsepowerData.valueLabel = stats.getPower();
        horsepowerData.carStat = stats.power;
        horsepowerData.deltaStat = swapped.power - stats.power;
        horsepowerData.forceDelta = part.power != 0;
        horsepowerData.deltaLabel = CarStats.formatPower(swapped.power - stats.power);
        horsepowerData.statMax = maxCarStats.power;
        horsepowerBar.setData(horsepowerData);

        CarStatBarView.CarStatBarViewData brakingPowerData = new CarStatBarView.CarStatBarViewData();
        brakingPowerData.valueLabel = stats.getBrakingDistance();
        brakingPowerData.carStat = stats.brakingDistance;
        brakingPowerData.deltaStat = swapped.brakingDistance - stats.brakingDistance;
        // The float stats are compared against 0.0f, so any nonzero change in braking distance or
        // skidpad forces that bar's delta on.
        brakingPowerData.forceDelta = part.brakingDistance != 0.0f;
        brakingPowerData.deltaLabel = CarStats.formatBrakingDistance(swapped.brakingDistance - stats.brakingDistance);
        brakingPowerData.statMax = maxCarStats.brakingDistance;
        brakingDistance.setData(brakingPowerData);

        CarStatBarView.CarStatBarViewData weightData = new CarStatBarView.CarStatBarViewData();
        weightData.valueLabel = stats.getWeight();
        weightData.carStat = stats.weight;
        weightData.deltaStat = swapped.weight - stats.weight;
        weightData.forceDelta = part.weight != 0;
        weightData.deltaLabel = CarStats.formatWeight(swapped.weight - stats.weight);
        weightData.statMax = maxCarStats.weight;
        weightBar.setData(weightData);

        CarStatBarView.CarStatBarViewData skidpadData = new CarStatBarView.CarStatBarViewData();
        skidpadData.valueLabel = stats.getSkidpad();
        skidpadData.carStat = stats.skidpad;
        skidpadData.deltaStat = swapped.skidpad - stats.skidpad;
        skidpadData.forceDelta = part.skidpad != 0.0f;
        skidpadData.deltaLabel = CarStats.formatSkidpad(swapped.skidpad - stats.skidpad);
        skidpadData.statMax = maxCarStats.skidpad;
        skidpadBar.setData(skidpadData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the endless rotation while the dialog is paused; onResume builds a new one.
        circleAnimator.cancel();
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        // Replaces the whole map, so the next onResume uses the newest car data.
        cars = ev.cars;
    }

    /**
     * On success the dialog is dismissed only when the reply names this dialog's part; replies for
     * other part ids are ignored. A network error only shows a toast and leaves the dialog open,
     * so the player can press again. Any other error shows the server's reason and dismisses the
     * dialog.
     */
    @Subscribe
    public void onPartEquipped(EquipPartEvent ev) {
        if (ev.error == null) {
            if (ev.equippedPartId == part.id) {
                dismiss();
            }
        } else {
            if (ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            } else {
                bus.post(new ToastEvent("Error Equipping Parts: " + ev.error.getResponse().getReason()));
                dismiss();
            }
        }
    }

    @Subscribe
    public void onPartSold(SellPartEvent ev) {
        if (ev.error == null) {
            // Sell and Keep both lead to SellPartEvent: Sell sells part and Keep sells other, so a
            // reply for either id closes the dialog. The null check covers the case where no
            // duplicate exists.
            if (ev.soldPartId == part.id || (other != null && ev.soldPartId == other.id)) {
                dismiss();
            }
        } else {
            if (ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            } else {
                bus.post(new ToastEvent("Error Selling Part: " + ev.error.getResponse().getReason()));
                dismiss();
            }
        }
    }


    /**
     * Reply for the install path taken when a duplicate exists. It is matched on the newly
     * equipped id and handles errors the same way as the two handlers above.
     */
    @Subscribe
    public void onPartSoldAndEquipped(ReplaceOldPartEvent ev) {
        if (ev.error == null) {
            if (ev.equippedPartId == part.id) {
                dismiss();
            }
        } else {
            if (ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            } else {
                bus.post(new ToastEvent("Error Swapping Parts: " + ev.error.getResponse().getReason()));
                dismiss();
            }
        }
    }

    /**
     * Sells the new part and keeps the existing one. Does nothing when no duplicate was found.
     */
    @OnClick(R.id.new_part_popup_sell_btn)
    public void onClickSellButton() {
        if (other != null) {
            stingrayClient.sellPart(currentCarId, part.id,
                    cbCreator.forEvent(SellPartEvent.class, true));
        }
    }

    /**
     * With a duplicate, one call sells the other part and equips the new one, and the reply
     * arrives as ReplaceOldPartEvent. Without a duplicate it only equips the new part, and the
     * reply arrives as EquipPartEvent.
     */
    @OnClick(R.id.new_part_popup_install_btn)
    public void onClickInstallButton() {
        if (other != null) {
            stingrayClient.sellAndEquipPart(currentCarId, other.id, part.id,
                    cbCreator.forEvent(ReplaceOldPartEvent.class, true));
        } else {
            stingrayClient.equipPart(currentCarId, part.id,
                    cbCreator.forEvent(EquipPartEvent.class, true));
        }
    }

    /**
     * Keeps the new part by selling the other one. The button is shown only when that other part
     * isn't equipped.
     */
    @OnClick(R.id.new_part_popup_keep_btn)
    public void onClickKeepButton() {
        if (other != null) {
            stingrayClient.sellPart(currentCarId, other.id,
                    cbCreator.forEvent(SellPartEvent.class, true));
        }
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        // Closes the dialog whatever its state; this is the only exit not tied to a server reply.
        dismiss();
    }

    /**
     * Three sets play together under one OvershootInterpolator. The part circle scales from 0.01
     * to full over 600 ms. The header and rarity label shrink to 0.01 over the first 400 ms, then
     * grow back from 0.01 to full between 400 ms and 800 ms. The hide set gives only an end value,
     * so it starts from whatever scale the views currently have.
     */
    private Animator getPartRevealAnimator() {
        // holds image and header animations
        AnimatorSet partRevealAnimator = new AnimatorSet();

        // holds images
        AnimatorSet partImageAnimator = new AnimatorSet();
        ObjectAnimator partContainerScaleXAnimator = ObjectAnimator.ofFloat(partContainer, "scaleX", 0.01f, 1f);
        ObjectAnimator partContainerScaleYAnimator = ObjectAnimator.ofFloat(partContainer, "scaleY", 0.01f, 1f);
        partImageAnimator.playTogether(partContainerScaleXAnimator, partContainerScaleYAnimator);
        partImageAnimator.setDuration(600);

        // holds header
        AnimatorSet partHeaderHideAnimator = new AnimatorSet();

        ObjectAnimator headerContainerScaleXAnimator = ObjectAnimator.ofFloat(headerContainer, "scaleX", 0.01f);
        ObjectAnimator headerContainerScaleYAnimator = ObjectAnimator.ofFloat(headerContainer, "scaleY", 0.01f);
        ObjectAnimator rarityViewScaleXAnimator = ObjectAnimator.ofFloat(rarityView, "scaleX", 0.01f);
        ObjectAnimator rarityViewScaleYAnimator = ObjectAnimator.ofFloat(rarityView, "scaleY", 0.01f);

        partHeaderHideAnimator.playTogether(headerContainerScaleXAnimator, headerContainerScaleYAnimator, rarityViewScaleXAnimator, rarityViewScaleYAnimator);
        partHeaderHideAnimator.setDuration(400);

        AnimatorSet partHeaderShowAnimator = new AnimatorSet();

        ObjectAnimator headerContainerScaleXAnimator2 = ObjectAnimator.ofFloat(headerContainer, "scaleX", 0.01f, 1f);
        ObjectAnimator headerContainerScaleYAnimator2 = ObjectAnimator.ofFloat(headerContainer, "scaleY", 0.01f, 1f);
        ObjectAnimator rarityViewScaleXAnimator2 = ObjectAnimator.ofFloat(rarityView, "scaleX", 0.01f, 1f);
        ObjectAnimator rarityViewScaleYAnimator2 = ObjectAnimator.ofFloat(rarityView, "scaleY", 0.01f, 1f);

        partHeaderShowAnimator.playTogether(headerContainerScaleXAnimator2, headerContainerScaleYAnimator2, rarityViewScaleXAnimator2, rarityViewScaleYAnimator2);
        partHeaderShowAnimator.setDuration(400);
        partHeaderShowAnimator.setStartDelay(400);

        partRevealAnimator.playTogether(partImageAnimator, partHeaderHideAnimator, partHeaderShowAnimator);
        // An interpolator set on the parent AnimatorSet is applied to every child animator, so
        // each scale passes its end value before settling.
        partRevealAnimator.setInterpolator(new OvershootInterpolator());
        return partRevealAnimator;
    }

    /**
     * Get the animator to start a particular stat.. This animator will "pop" in the stat and make it rollup
     * from 0 to the final value.
     * @param container The container view of the stat
     * @param valueView The text view holding the value of the stat
     * @param value The final value of the stat
     * @param update This is attached to the value ValueAnimator.  It is called per animation frame, and it is used to update the value.
     * @return The animator to pop in the stat and rollup the value.
     */
    private Animator getPartStatsAnimator(final View container, final TextView valueView, int value, ValueAnimator.AnimatorUpdateListener update) {
        // INVISIBLE keeps the container's layout space while it waits for its turn in the
        // sequence. The start listener below makes it visible when its own pop-in begins.
        container.setVisibility(View.INVISIBLE);
        valueView.setText("0");
        AnimatorSet partStatsAnimator = new AnimatorSet();
        AnimatorSet partStatsPopinAnimator = new AnimatorSet();
        partStatsPopinAnimator.playTogether(ObjectAnimator.ofFloat(container, "scaleX", 0.01f, 1f),
                ObjectAnimator.ofFloat(container, "scaleY", 0.01f, 1f));
        partStatsPopinAnimator.setInterpolator(new OvershootInterpolator());

        // Counts from 0 to value. With the overshoot interpolator the number shown briefly passes
        // value before settling on it.
        ValueAnimator partStatsRollupAnimator = ValueAnimator.ofInt(0, value);
        partStatsRollupAnimator.addUpdateListener(update);
        partStatsRollupAnimator.setInterpolator(new OvershootInterpolator());
        partStatsRollupAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The rollup sound plays only while this rollup runs. valueView.hashCode() keys
                // the audio instance, so each stat's start and stop events pair up.
                bus.post(new StartAudioInstanceEvent("Garage_Upgrade_New_Part_Rollup_Anim", valueView.hashCode()));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bus.post(new StopAudioInstanceEvent("Garage_Upgrade_New_Part_Rollup_Anim", valueView.hashCode()));
            }
        });

        // The scale pop-in plays first, then the number rollup.
        partStatsAnimator.playSequentially(partStatsPopinAnimator, partStatsRollupAnimator);
        partStatsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                container.setVisibility(View.VISIBLE);
            }
        });

        return partStatsAnimator;
    }

    /**
     * Get the animator to start a particular stat.. This animator will "pop" in the stat and make it rollup
     * from 0 to the final value.
     * @param container The container view of the stat
     * @param valueView The text view holding the value of the stat
     * @param value The final value of the stat
     * @param update This is attached to the value ValueAnimator.  It is called per animation frame, and it is used to update the value.
     * @return The animator to pop in the stat and rollup the value.
     */
    private Animator getPartStatsAnimator(final View container, final TextView valueView, float value, ValueAnimator.AnimatorUpdateListener update) {
        // Same steps as the int overload, except the rollup uses ofFloat, so update listeners
        // receive Float values.
        container.setVisibility(View.INVISIBLE);
        valueView.setText("0");
        AnimatorSet partStatsAnimator = new AnimatorSet();
        AnimatorSet partStatsPopinAnimator = new AnimatorSet();
        partStatsPopinAnimator.playTogether(ObjectAnimator.ofFloat(container, "scaleX", 0.01f, 1f),
                ObjectAnimator.ofFloat(container, "scaleY", 0.01f, 1f));
        partStatsPopinAnimator.setInterpolator(new OvershootInterpolator());

        // A float rollup from 0 to value, which also overshoots value briefly before settling.
        ValueAnimator partStatsRollupAnimator = ValueAnimator.ofFloat(0, value);
        partStatsRollupAnimator.addUpdateListener(update);
        partStatsRollupAnimator.setInterpolator(new OvershootInterpolator());
        partStatsRollupAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                bus.post(new StartAudioInstanceEvent("Garage_Upgrade_New_Part_Rollup_Anim", valueView.hashCode()));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bus.post(new StopAudioInstanceEvent("Garage_Upgrade_New_Part_Rollup_Anim", valueView.hashCode()));
            }
        });

        partStatsAnimator.playSequentially(partStatsPopinAnimator, partStatsRollupAnimator);
        // Makes the container visible when its own pop-in starts, not when the outer sequence
        // starts.
        partStatsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                container.setVisibility(View.VISIBLE);
            }
        });

        return partStatsAnimator;
    }

    private Animator getButtonsAnimator() {
        AnimatorSet buttonsAnimator = new AnimatorSet();
        return buttonsAnimator;
    }
}
