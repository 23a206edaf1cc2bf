/*
 * Drives the garage customization screen: a two-tab pager for colors and rims, above a description
 * line and a buy button that shows the combined cash and premium price. The tab fragments never
 * call the parent directly. They post selection events on the bus, and the parent's subscribers
 * record the chosen color and rim, fill the per-tab description and call updatePurchaseCost, which
 * prices only the parts that differ from currentCar. purchaseCustomization then checks the bank
 * balance and sends a color, rim or combined request through the client. Resuming and pausing post
 * paired camera, garage and status-bar events, and each tab restores the equipped look when it
 * pauses.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.GarageHideEvent;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.GarageCameraChangeEvent;
import ata.stingray.core.events.client.GarageChangeCarColor;
import ata.stingray.core.events.client.GarageChangeCarEvent;
import ata.stingray.core.events.client.GarageColorCustomizationSelectionEvent;
import ata.stingray.core.events.client.GarageCustomizationSelectionEvent;
import ata.stingray.core.events.client.GarageDecalCustomizationSelectionEvent;
import ata.stingray.core.events.client.GarageRimCustomizationSelectionEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.server.car.ChangeColorAndRimEvent;
import ata.stingray.core.events.server.car.ChangeColorEvent;
import ata.stingray.core.events.server.car.ChangeCustomizationEvent;
import ata.stingray.core.events.server.car.ChangeRimEvent;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarColor;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Rim;
import ata.stingray.core.scenes.GarageScene;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.FragmentTabPagerAdapter;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledButton;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GarageCustomizationFragment extends BaseNavigatableFragment {

    public static final String TAG = GarageCustomizationFragment.class.getCanonicalName();

    /**
     * Page indexes in tab order; they also index customizationDescriptions.
     */
    private static final int TAB_COLOR = 0;
    private static final int TAB_RIM = 1;

    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
    public static final String ARG_TARGET_TAB = "arg_target_tab";
    public static final String ARG_CURRENT_CAR = "arg_current_car";

    public static final String STATE_CURRENT_TAB = "state_current_tab";
    public static final String STATE_CURRENT_CAR = "state_current_car";

    @Inject StingrayTechTree techTree;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject TutorialManager tutorialManager;
    @Inject CallbackCreator cbCreator;

    private BankAccount bankAccount;

    /**
     * Slot 0 holds the last color description and slot 1 the last rim description, so switching
     * tabs can show the right text without waiting for a new event.
     */
    private String[] customizationDescriptions = new String[2];

    private Car currentCar;
    /**
     * Both stay null until a selection event arrives, and updatePurchaseCost treats null as
     * nothing chosen for that part.
     */
    private CustomizationRimItem selectedCustomRim = null;
    private CustomizationColor selectedCustomColor = null;

    protected FragmentTabPagerAdapter tabsAdapter;

    @InjectView(R.id.garage_customization_description)
    TextView descriptionView;
    @InjectView(R.id.garage_customization_buy_button)
    StyledButton buyButton;
    @InjectView(R.id.garage_customization_buy_cash_cost)
    StyledTextView buyCashCost;
    @InjectView(R.id.garage_customization_buy_premium_cost)
    StyledTextView buyPremiumCost;
    @InjectView(R.id.car_stat_description)
    CarDescriptionView carDesctiption;
    @InjectView(R.id.garage_customization_pager)
    ViewPager viewPager;
    @InjectView(R.id.garage_customization_color_tab)
    TextView colorTab;
    @InjectView(R.id.garage_customization_rims_tab)
    TextView rimsTab;
    @InjectView(R.id.garage_customization_decals_tab)
    TextView decalsTab;

    /**
     * Totals from the last updatePurchaseCost run, so purchaseCustomization checks the balance
     * against the same numbers the labels show.
     */
    private int checkoutCashPrice = 0;
    private int checkoutPremiumPrice = 0;

    /**
     * Opens on the color tab, since tab 0 is TAB_COLOR.
     */
    public static GarageCustomizationFragment newInstance(int viewContainerId, Parcelable nextEventOnFirstResume, Car car) {
        return newInstance(viewContainerId, nextEventOnFirstResume, car, 0);
    }

    /**
     * The same Bundle is handed to both tab fragments in onViewCreated, which is how they read
     * ARG_CURRENT_CAR.
     */
    public static GarageCustomizationFragment newInstance(int viewContainerId, Parcelable nextEventOnFirstResume, Car car, int targetTab) {
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
        args.putParcelable(ARG_CURRENT_CAR, car);
        args.putInt(ARG_TARGET_TAB, targetTab);

        GarageCustomizationFragment fragment = new GarageCustomizationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_customization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any injected field is used; the page transformer call on the next line
        // already depends on viewPager.
        Views.inject(this, view);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        currentCar = getArguments().getParcelable(ARG_CURRENT_CAR);

        tabsAdapter = new FragmentTabPagerAdapter(getActivity(), getChildFragmentManager(), viewPager) {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                // The setCurrentItem calls further down run before the fragment is resumed, so
                // this guard keeps setup from playing the tab click or changing the description.
                if (isResumed()) {
                    descriptionView.setText(customizationDescriptions[i]);
                    bus.post(new StartAudioOneShotEvent("Secondary_Tab_Button_Click"));
                }
            }
        };

        // The order of adding fixes the page indexes: colors at 0 and rims at 1.
        tabsAdapter.addTab(colorTab, ColorFragment.class, getArguments());
        tabsAdapter.addTab(rimsTab, RimsFragment.class, getArguments());

        // Restored state takes priority over the arguments, and posting GarageChangeCarEvent makes
        // the garage scene show the restored car again.
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt(STATE_CURRENT_TAB, TAB_COLOR));
            currentCar = savedInstanceState.getParcelable(STATE_CURRENT_CAR);
            bus.post(new GarageChangeCarEvent(currentCar));
        } else if (getArguments().containsKey(ARG_TARGET_TAB)) {
            viewPager.setCurrentItem(getArguments().getInt(ARG_TARGET_TAB));
        } else {
            viewPager.setCurrentItem(TAB_COLOR);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseCustomization();
            }
        });

        // With nothing selected yet, both totals are 0 and the buy button starts disabled.
        updatePurchaseCost();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab and car saved here are read back in the restore branch of onViewCreated.
        outState.putInt(STATE_CURRENT_TAB, viewPager.getCurrentItem());
        outState.putParcelable(STATE_CURRENT_CAR, currentCar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of these three posts is reversed by its counterpart in onPause: camera EVENLOWER
        // against HIGH, GarageHideEvent true against false, and a status bar hide against a
        // restore.
        bus.post(new GarageCameraChangeEvent(GarageScene.CameraPosition.EVENLOWER));
        bus.post(new GarageHideEvent(true));
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new GarageCameraChangeEvent(GarageScene.CameraPosition.HIGH));
        bus.post(new GarageHideEvent(false));
        bus.post(new RestoreStatusBarStateEvent());

        // Leaving the screen completes the customize_car tutorial step, but only if that step was
        // already started.
        if (tutorialManager.isTaskStarted("customize_car")) {
            bus.post(new CompleteTutorialTaskEvent("customize_car"));
        }
    }

    @Subscribe
    public void onBankAccountEvent(BankAccountEvent ev) {
        // A null account is ignored, so the last known balance stays in place for
        // purchaseCustomization.
        if (ev.bankAccount != null) {
            bankAccount = ev.bankAccount;
        }
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        if (ev.cars != null) {
            // The event's current car replaces currentCar, and the equipped checks in
            // updatePurchaseCost follow it. Once a bought color arrives here, the same selection
            // prices at 0 and the button turns off.
            Car car = ev.getCurrentCar();
            CarType carType = techTree.getCarType(car.typeId);
            currentCar = car;
            carDesctiption.setDirection(true);
            carDesctiption.setCarType(carType);
            carDesctiption.setPP(car.performanceRating);
            updatePurchaseCost();
        }
    }

    @Subscribe
    public void onChangeCustomizationEvent(ChangeCustomizationEvent ev) {
        bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, "Car customized!"));
    }

    @Subscribe
    public void onGarageCustomizationSelectionEvent(GarageCustomizationSelectionEvent ev) {
        // Cached bitmaps of the car's type are dropped because the preview has changed. The button
        // state set here lasts only until the next updatePurchaseCost call, which sets it again
        // from the totals.
        stingrayAssetManager.invalidatePlayerCarBitmaps(techTree.getCarType(currentCar.typeId));
        enableBuyButton(ev.purchasable);
    }

    @Subscribe
    public void onGarageColorCustomizationSelectionEvent(GarageColorCustomizationSelectionEvent ev) {
        customizationDescriptions[0] = ev.description;
        // The text is stored even while the rim tab is showing, and it appears later through
        // onPageSelected.
        if (viewPager.getCurrentItem() == 0) {
            descriptionView.setText(customizationDescriptions[0]);
        }
    }

    @Subscribe
    public void onGarageRimCustomizationSelectionEvent(GarageRimCustomizationSelectionEvent ev) {
        // Clears the highlighted items in every page of the rims tab before the new rim is
        // recorded; the adapter is null until that tab has built its view.
        CustomizationTabFragment fragment = (CustomizationTabFragment) tabsAdapter.getItem(TAB_RIM);
        CustomizationAdapter adapter = fragment.adapter;
        if (adapter != null) {
            adapter.deselectAll();
        }

        // Only the id is kept, and prices are read from the tech tree in updatePurchaseCost. The
        // rims tab posts this same event with the equipped rim when it pauses, which brings the
        // rim part of the total back to 0.
        selectedCustomRim = new CustomizationRimItem(ev.id);
        updatePurchaseCost();

        customizationDescriptions[1] = ev.description;

        if (viewPager.getCurrentItem() == 1) {
            descriptionView.setText(customizationDescriptions[1]);
        }
    }

    @Subscribe
    public void onGarageDecalCustomizationSelectionEvent(GarageDecalCustomizationSelectionEvent ev) {
        ((CustomizationTabFragment) tabsAdapter.getItem(2)).adapter.deselectAll();
    }

    @Subscribe
    public void onGarageChangeCarColor(GarageChangeCarColor ev) {
        // Colors unknown to the tech tree leave the previous selection as it was. ColorFragment
        // also posts this event with the equipped color when it pauses, so the color part of the
        // total then drops to 0.
        if (techTree.getColor(ev.colorId) != null) {
            selectedCustomColor = new CustomizationColor(techTree.getColor(ev.colorId));
            updatePurchaseCost();
        }
    }

    private boolean hasColorEquipped(CustomizationColor color) {
        // Compares ids only, against currentCar as last set by the arguments, the saved state or
        // onCarsEvent.
        return color.colorId == currentCar.colorId;
    }

    protected void updatePurchaseCost() {
        boolean enablePurchase = false;
        // Totals are rebuilt from zero on each call, so repeated selections never add up.
        checkoutCashPrice = 0;
        checkoutPremiumPrice = 0;
        if (selectedCustomColor != null) {
            if (!hasColorEquipped(selectedCustomColor)) {
                // A color costs in exactly one currency: costType 1 means premium, and any other
                // value means cash.
                if (selectedCustomColor.costType == 1) {
                    checkoutPremiumPrice += selectedCustomColor.cost;
                } else {
                    checkoutCashPrice += selectedCustomColor.cost;
                }
            }
            // The button turns on if either part differs from what the car has equipped.
            enablePurchase |= !hasColorEquipped(selectedCustomColor);
        }

        if (selectedCustomRim != null) {
            // Unlike a color, a rim adds both its cash cost and its premium cost. For example, an
            // unequipped premium color costing 50 plus an unequipped rim with cost 1000 and
            // premiumCost 0 gives cash 1000 and premium 50, with the button enabled. If both parts
            // match the car, both totals are 0 and the button is disabled.
            if (!(currentCar.rim == selectedCustomRim.id)) {
                Rim rim = techTree.getRim(selectedCustomRim.id);
                checkoutCashPrice += rim.cost;
                checkoutPremiumPrice += rim.premiumCost;
            }
            enablePurchase |= !(currentCar.rim == selectedCustomRim.id);
        }

        buyCashCost.setText(Integer.toString(checkoutCashPrice));
        buyPremiumCost.setText(Integer.toString(checkoutPremiumPrice));
        buyButton.setEnabled(enablePurchase);
    }

    protected void purchaseCustomization() {
        // These flags repeat the equipped checks from updatePurchaseCost, so only the parts that
        // really change are sent.
        boolean rim = selectedCustomRim != null && !(currentCar.rim == selectedCustomRim.id);
        boolean color = selectedCustomColor != null && !(currentCar.colorId == selectedCustomColor.colorId);
        // Premium is checked before cash, so a shortfall in both currencies reports only premium.
        // The amount sent is the missing difference narrowed to int: a price of 50 against a
        // balance of 30 posts 20.
        if (checkoutPremiumPrice > bankAccount.premium) {
            bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.PREMIUM,
                    (int) (checkoutPremiumPrice - bankAccount.premium)));
        } else if (checkoutCashPrice > bankAccount.cash) {
            bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.CASH,
                    (int) (checkoutCashPrice - bankAccount.cash)));
        } else if (!rim && color) {
            stingrayClient.customizeCarColor(currentCar.id, selectedCustomColor.colorId, cbCreator.forEvent(ChangeColorEvent.class));
        } else if (rim && !color) {
            stingrayClient.customizeCarRim(currentCar.id, selectedCustomRim.id, cbCreator.forEvent(ChangeRimEvent.class));
        } else if (rim && color) {
            stingrayClient.customizeCar(currentCar.id, selectedCustomColor.colorId, selectedCustomRim.id, cbCreator.forEvent(ChangeColorAndRimEvent.class));
        } else {
            bus.post(new ToastEvent("Nothing to purchase"));
        }
    }

    /**
     * Enables or disables the buy button
     */
    public void enableBuyButton(boolean enable) {
        buyButton.setEnabled(enable);
    }

    /**
     * Tab listing decal customizations. [Currently not added to the tabs]
     */
    public static class DecalsFragment extends CustomizationTabFragment {
        /**
         * super.onViewCreated must run first, since that is where pager is injected.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            adapter = new CustomizationAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);

            // Ten items fill exactly one page, because NUM_ITEMS_PER_PAGE is 10.
            ArrayList<CustomizationItem> vinyls = new ArrayList<CustomizationItem>();
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            vinyls.add(new CustomizationDecalItem());
            adapter.setCustomizations(vinyls);
        }
    }

    /**
     * Rim tab: lists the active rims as paged grid items and puts the car preview back on the
     * equipped rim when it pauses.
     */
    public static class RimsFragment extends CustomizationTabFragment {
        @Inject StingrayTechTree techTree;
        @Inject StingrayAssetManager stingrayAssetManager;
        @Inject CallbackCreator cbCreator;
        @Inject StingrayClient stingrayClient;

        /**
         * Read from the shared arguments in onViewCreated and later replaced by onCarsEvent;
         * onPause uses it to restore the equipped rim.
         */
        Car currentCar;

        /**
         * Set once a rim has been picked, which tells onPause to post the reset; refreshModel
         * clears it.
         */
        CustomizationRimItem currentRims;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            adapter = new CustomizationAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
            currentCar = getArguments().getParcelable(ARG_CURRENT_CAR);
            refreshModel();
        }

        private void refreshModel() {
            currentRims = null;
            ArrayList<CustomizationItem> carRims = new ArrayList<CustomizationItem>();
            Map<Integer, Rim> rims = techTree.getRims();
            // Only active rims are listed, in the map's iteration order, whereas the colors are
            // sorted.
            for (Map.Entry<Integer, Rim> entry : rims.entrySet()) {
                Rim rim = entry.getValue();
                if (rim.active) {
                    CustomizationRimItem wheel = new CustomizationRimItem(rim.id);
                    try {
                        // The asset name is the texture file name with every .png or .PNG removed,
                        // so wheel_a.png becomes wheel_a. A missing asset leaves the image unset.
                        wheel.image = stingrayAssetManager.getApeBitmap(rim.textureFile.replace(".png", "").replace(".PNG", ""));
                    } catch (AssetNotFoundException e) {
                        // The rim is listed without an image
                    }
                    wheel.description = rim.name;
                    // A nonzero premium price makes the rim a premium item with costType 1;
                    // otherwise it shows its cash cost with costType 0. For example, premiumCost 0
                    // and cost 500 give cost 500 with costType 0.
                    if (rim.premiumCost != 0) {
                        wheel.cost = rim.premiumCost;
                        wheel.costType = 1;
                    } else {
                        wheel.cost = rim.cost;
                        wheel.costType = 0;
                    }

                    if (currentCar.rim == rim.id) {
                        wheel.equipped = true;
                    }
                    carRims.add(wheel);
                }
            }
            // Replaces all pages; CustomizationAdapter.setCustomizations splits the list into
            // pages.
            adapter.setCustomizations(carRims);
        }

        @Subscribe
        public void onGarageRimCustomizationSelectionEvent(GarageRimCustomizationSelectionEvent ev) {
            currentRims = new CustomizationRimItem(ev.id);
        }

        @Subscribe
        public void onChangeRimsEvent(ChangeRimEvent ev) {
        }

        @Subscribe
        public void onChangeColorAndRimEvent(ChangeColorAndRimEvent ev) {
        }

        @Subscribe
        public void onCarsEvent(CarsEvent ev) {
            // Updates only the car that onPause uses; the equipped flags built in refreshModel are
            // not rebuilt here.
            if (ev.cars != null) {
                currentCar = ev.getCurrentCar();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (currentRims != null) {
                // Reset car model to the equipped rim
                bus.post(new GarageRimCustomizationSelectionEvent(false, "", currentCar.rim));
            }
        }
    }

    /**
     * Color tab: shows the car type's colors in a cash grid and a premium grid, previews a tapped
     * color through GarageChangeCarColor and restores the equipped color when it pauses.
     */
    public static class ColorFragment extends BaseFragment {
        @Inject StingrayClient stingrayClient;
        @Inject StingrayTechTree stingrayTechTree;
        @Inject CallbackCreator cbCreator;

        /**
         * Separate adapters for the cash and premium grids; both share this fragment's
         * currentColor and currentCar.
         */
        ColorCustomizationGridAdapter cashColorAdapter = new ColorCustomizationGridAdapter();
        ColorCustomizationGridAdapter premiumColorAdapter = new ColorCustomizationGridAdapter();

        Car currentCar;
        CarType carType;

        /**
         * The selected color, or null when none is selected. getView auto-selects the equipped
         * color while this is null, and onPause resets the preview only when it is set.
         */
        CustomizationColor currentColor;

        @InjectView(R.id.garage_customization_color_container) View container;

        @InjectView(R.id.garage_customization_cash_color_cost) TextView cashColorCost;
        @InjectView(R.id.garage_customization_cash_color_icon) ImageView cashColorIcon;
        @InjectView(R.id.garage_customization_premium_color_cost) TextView premiumColorCost;
        @InjectView(R.id.garage_customization_premium_color_icon) ImageView premiumColorIcon;
        @InjectView(R.id.garage_customization_cash_colors) public GridView cashColorsGrid;
        @InjectView(R.id.garage_customization_premium_colors) public GridView premiumColorsGrid;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_garage_customization_color_tab, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Views.inject(this, view);

            currentCar = getArguments().getParcelable(ARG_CURRENT_CAR);
            // carType is fixed here; onCarsEvent changes currentCar but keeps this type when
            // listing colors.
            carType = stingrayTechTree.getCarType(currentCar.typeId);

            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Prevent swiping underneath our layouts
                    return true;
                }
            });

            cashColorsGrid.setAdapter(cashColorAdapter);
            premiumColorsGrid.setAdapter(premiumColorAdapter);

            refreshModel();
        }

        public void deselectAllColors() {
            // Clears both grids, so only one swatch across the two stays highlighted.
            cashColorAdapter.deselectAll();
            premiumColorAdapter.deselectAll();
        }

        @Subscribe
        public void onCarsEvent(CarsEvent ev) {
            if (ev.cars != null) {
                // Rebuilding refreshes the equipped flags and clears currentColor, so the next
                // getView pass selects the newly equipped color.
                currentCar = ev.getCurrentCar();
                refreshModel();
            }
        }

        @Subscribe
        public void onChangeColorEvent(ChangeColorEvent ev) {
        }

        @Subscribe
        public void onChangeColorAndRimEvent(ChangeColorAndRimEvent ev) {
        }

        private void refreshModel() {
            // Clearing this lets getView auto-select the equipped color again once the grids
            // redraw.
            currentColor = null;

            ArrayList<CustomizationColor> cashColors = new ArrayList<CustomizationColor>();
            ArrayList<CustomizationColor> premiumColors = new ArrayList<CustomizationColor>();

            for (CarColor color : stingrayTechTree.getColors(carType).values()) {
                CustomizationColor display = new CustomizationColor(color);
                display.equipped = (currentCar.colorId == color.id);
                // costType 0 goes to the cash grid and any other value to the premium grid; each
                // list is then sorted with CustomizationColor.comparator.
                if (display.costType == 0) {
                    cashColors.add(display);
                } else {
                    premiumColors.add(display);
                }
            }

            Collections.sort(cashColors, CustomizationColor.comparator);
            Collections.sort(premiumColors, CustomizationColor.comparator);

            cashColorAdapter.setColors(cashColors);
            premiumColorAdapter.setColors(premiumColors);
        }

        @Override
        public void onPause() {
            super.onPause();
            if (currentColor != null) {
                // Reset car model to the equipped color
                if (currentCar.pearlescent) {
                    bus.post(new GarageChangeCarColor(
                            currentCar.color, currentCar.secondColor, currentCar.colorId));
                } else {
                    bus.post(new GarageChangeCarColor(currentCar.color, currentCar.colorId));
                }
            }
        }

        /**
         * Grid adapter for one price group; both taps and auto-selection go through selectItem.
         */
        class ColorCustomizationGridAdapter extends BaseAdapter {
            private ArrayList<CustomizationColor> colors = new ArrayList<CustomizationColor>();
            /**
             * Each holder created in getView is added here, so deselectAll can clear every cell
             * view this adapter has made.
             */
            private ArrayList<ColorCustomizationGridAdapter.ItemViewHolder> itemViewHolders =
                    new ArrayList<ColorCustomizationGridAdapter.ItemViewHolder>();

            public void setColors(ArrayList<CustomizationColor> colors) {
                // The list is replaced by reference, and notifyDataSetChanged makes the grid call
                // getView again.
                this.colors = colors;
                notifyDataSetChanged();
            }

            public void deselectAll() {
                for (ItemViewHolder itemViewHolder : itemViewHolders) {
                    itemViewHolder.setSelected(false);
                }
            }

            @Override
            public int getCount() {
                return colors.size();
            }

            @Override
            public CustomizationColor getItem(int i) {
                return colors.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Nullable
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                final CustomizationColor item = getItem(i);

                final ItemViewHolder holder;
                // A recycled cell already carries its holder as its tag, while a new cell is
                // inflated, given a holder and tagged.
                if (convertView != null) {
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_customization_color, viewGroup, false);
                    holder = new ItemViewHolder(convertView);
                    itemViewHolders.add(holder);
                    convertView.setTag(holder);
                }

                if (item.pearlescent) {
                    holder.setColor(item.color, item.secondColor);
                } else {
                    holder.setColor(item.color);
                }

                // While nothing is selected, drawing the equipped color selects it and posts the
                // same events as a tap. That sets currentColor, so later cells skip this step.
                if (currentColor == null && item.colorId == currentCar.colorId) {
                    selectItem(convertView, item);
                }

                // Set on every bind, because a recycled cell may have shown an equipped color
                // before.
                holder.setEquipped(item.equipped);

                // The listener is replaced on each bind, so a recycled cell selects its current
                // item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectItem(view, item);
                    }
                });

                return convertView;
            }

            private void selectItem(View view, CustomizationColor item) {
                deselectAllColors();
                ItemViewHolder itemViewHolder = (ItemViewHolder) view.getTag();
                itemViewHolder.setSelected(true);
                currentColor = item;

                // The cost shows in the item's currency, and the other label and icon turn
                // INVISIBLE, so they keep their layout space.
                if (item.costType == 0) {
                    cashColorCost.setVisibility(View.VISIBLE);
                    cashColorIcon.setVisibility(View.VISIBLE);
                    cashColorCost.setText(Integer.toString(item.cost));
                    premiumColorCost.setVisibility(View.INVISIBLE);
                    premiumColorIcon.setVisibility(View.INVISIBLE);
                } else {
                    premiumColorCost.setVisibility(View.VISIBLE);
                    premiumColorIcon.setVisibility(View.VISIBLE);
                    premiumColorCost.setText(Integer.toString(item.cost));
                    cashColorCost.setVisibility(View.INVISIBLE);
                    cashColorIcon.setVisibility(View.INVISIBLE);
                }
                // The parent stores this description in its color slot; the color change posted
                // next updates the preview and the parent's selected color.
                bus.post(new GarageColorCustomizationSelectionEvent(!item.owned, item.description));

                // A pearlescent color selects the two-color event. Any other color selects the one-color event.
                if (item.pearlescent) {
                    bus.post(new GarageChangeCarColor(item.color, item.secondColor, item.colorId));
                } else {
                    bus.post(new GarageChangeCarColor(item.color, item.colorId));
                }
                bus.post(new StartAudioOneShotEvent("Garage_Customization_Color_Click"));
            }

            /**
             * Holds one cell's swatch and equipped label, plus the equipped state it last applied.
             */
            class ItemViewHolder {
                @InjectView(R.id.garage_customization_color) ImageView colorView;
                @InjectView(R.id.garage_customization_color_equipped) TextView equippedView;

                /**
                 * Starts false, so a new cell showing an unequipped color keeps the layout's own
                 * background until setEquipped(true) is called.
                 */
                protected boolean equipped = false;

                ItemViewHolder(View v) {
                    Views.inject(this, v);
                }

                public void setColor(int color) {
                    colorView.setImageDrawable(new ColorDrawable(color));
                }

                public void setColor(int color, int secondColor) {
                    // The two-color swatch fades from the first color on the left to the second on
                    // the right.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{color, secondColor});
                    colorView.setImageDrawable(gradientDrawable);
                }

                public void setSelected(boolean selected) {
                    colorView.setSelected(selected);
                }

                public void setEquipped(boolean equipped) {
                    // Backgrounds are swapped only when the state changes, so repeated binds with
                    // the same value do no drawable lookups.
                    if (this.equipped != equipped) {
                        if (equipped) {
                            colorView.setBackgroundDrawable(getResources().getDrawable(R.drawable.customization_equipped_color_states));
                            equippedView.setVisibility(View.VISIBLE);
                        } else {
                            colorView.setBackgroundDrawable(getResources().getDrawable(R.drawable.customization_color_states));
                            equippedView.setVisibility(View.INVISIBLE);
                        }
                        this.equipped = equipped;
                    }
                }
            }
        }
    }

    /**
     * Shared base for paged tabs: inflates a layout holding one ViewPager and injects it.
     */
    public static class CustomizationTabFragment extends BaseFragment {

        /**
         * Null until a subclass creates it in its onViewCreated.
         */
        protected CustomizationAdapter adapter;

        @InjectView(R.id.garage_customization_tab_pager) ViewPager pager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_garage_customization_tab, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Subclasses call this first, since pager is set only once inject has run.
            Views.inject(this, view);
        }
    }

    /**
     * Splits a flat item list into grid page fragments of up to NUM_ITEMS_PER_PAGE items each.
     */
    static class CustomizationAdapter extends FragmentStatePagerAdapter {

        public static final int NUM_ITEMS_PER_PAGE = 10;

        private CustomizationItem selectedCustomizationItem;

        private ArrayList<GarageCustomizationGridFragment> fragments =
                new ArrayList<GarageCustomizationGridFragment>();
        private ArrayList<CustomizationItem> items =
                new ArrayList<CustomizationItem>();

        public CustomizationAdapter(FragmentManager fm) {
            super(fm);
        }

        public void deselectAll() {
            for (GarageCustomizationGridFragment f : fragments) {
                f.deselectAll();
            }
        }

        public void setCustomizations(ArrayList<CustomizationItem> items) {
            this.items = items;

            // All pages are rebuilt from the new list. items must be assigned first, because
            // getCount reads it.
            fragments.clear();

            for (int i = 0; i < getCount(); i++) {
                // For example, 23 items give 3 pages covering 0 to 10, 10 to 20 and 20 to 23, and
                // an empty list gives no pages.
                int start = i * NUM_ITEMS_PER_PAGE;
                int end = Math.min(start + NUM_ITEMS_PER_PAGE, items.size());
                // The sublist is copied into its own list, so each page keeps a fixed slice.
                ArrayList<CustomizationItem> pageItems = new ArrayList<CustomizationItem>(items.subList(start, end));
                GarageCustomizationGridFragment page = GarageCustomizationGridFragment.newInstance(pageItems, selectedCustomizationItem);
                fragments.add(page);
            }

            notifyDataSetChanged();
        }

        /**
         * Get the fragment at the specified position for this adapter. The
         * fragment returned in this method will be used to render that page.
         *
         * @param i The position of the page to return
         * @return The fragment for the specified page
         */
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        /**
         * Get the number of pages in this adapter's data set.
         *
         * @return The number of pages
         */
        @Override
        public int getCount() {
            // Ceiling division, so a partly filled last page still counts: 11 items give 2 pages.
            return (int) Math.ceil(items.size() / (double) NUM_ITEMS_PER_PAGE);
        }
    }

}
