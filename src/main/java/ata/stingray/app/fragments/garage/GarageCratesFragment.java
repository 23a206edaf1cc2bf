/*
 * Shows the player's car crates in a sticky-header list. Crates for owned cars can be opened, and
 * crates for unowned cars open a buy-car dialog. Bus events for cars, crates, owned components and
 * new part counts feed the CrateAdapter, which keeps a crate list sorted with owned-car crates
 * first. Each row's ItemViewHolder registers on the bus itself and handles the OpenCrateEvent
 * produced by the open button's server call. It plays a flash and explosion over the row, then
 * queues a return to the closed crate. Opening a crate also arms an NPC banner, which slides in
 * once that car has parts ready to build.
 */
package ata.stingray.app.fragments.garage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.util.CallbackCreator;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DisplayGarageUpgradePartsPopupEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradeEvent;
import ata.stingray.core.events.server.car.OpenCrateEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Crate;
import ata.stingray.core.resources.UserPartComponent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GarageCratesFragment extends BaseFragment {

    public final static String TAG = GarageCratesFragment.class.getCanonicalName();

    @InjectView(R.id.garage_crates_list) StickyListHeadersListView listView;
    @InjectView(R.id.garage_crates_animation_container) ViewGroup animationLayer;
    @InjectView(R.id.garage_crates_explosion_animation) ImageView explosionImageView;
    @InjectView(R.id.garage_crates_npc_dialog_container) ViewGroup npcContainer;
    @InjectView(R.id.garage_crates_npc_dialog) NPCView npcView;

    @Inject StingrayTechTree techTree;

    @Inject StingrayClient stingrayClient;
    @Inject CallbackCreator cbCreator;

    /**
     * The adapter is created with the fragment, not with its view, so crates, cars and components
     * already received are kept when the view is recreated.
     */
    private CrateAdapter adapter = new CrateAdapter();
    /**
     * Stays false until the first non-null CratesEvent. That makes the first event the only one
     * treated as the initial load, which decides which crates ever enter the list.
     */
    private boolean isCratesInitialized = false;
    /**
     * One-shot gold flash sprite loaded in onCreate. It stays null if the asset is missing, and
     * opening a crate then skips the explosion.
     */
    private SpriteDrawable explosionAnimation = null;
    /**
     * Main-thread handler that runs each holder's delayed reset to the closed crate. onDestroyView
     * clears every callback still pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Latest cars from CarsEvent. updateNpcView searches it by type id to find the car whose crate
     * was opened.
     */
    protected SparseArray<Car> cars;
    protected NewCarPartCountsEvent lastCarPartCountsEvent;
    private DisplayMetrics screen;

    /**
     * The NPC banner stays hidden until a crate has been opened here. lastOpenedCarTypeId picks
     * which car's ready parts it reports. lastNpcCarTypeId lets an already visible banner wiggle
     * when that car changes.
     */
    private boolean hasOpenedACrate = false;
    private int lastOpenedCarTypeId = 0;
    private int lastNpcCarTypeId = 0;
    @Inject StingrayAssetManager stingrayAssetManager;

    /**
     * These are the sticky header ids: 0 gives an invisible header, so only crates for unowned
     * cars get a visible header.
     */
    public static final int OWNED_CAR = 0;
    public static final int UNOWNED_CAR = 1;

    /**
     * In milliseconds. The NPC slide uses the full value and the container fade uses half, so 400
     * gives a 200 ms fade.
     */
    public static final int TRANSITION_DURATION = 400;

    public GarageCratesFragment() { }

    public static GarageCratesFragment newInstance() {
        Bundle args = new Bundle();
        GarageCratesFragment fragment = new GarageCratesFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        try {
            // The sprite is loaded once per fragment and set to play a single pass, so each crate
            // opening restarts it from the first frame.
            explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
            explosionAnimation.setOneShot(true);
        } catch(AssetNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // The screen width in pixels is the distance the NPC slides in and out. It is measured
        // here so onCancel and updateNpcView can use it later.
        screen = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_crates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must run before the adapter and NPC setup below, because those lines use the
        // injected fields.
        Views.inject(this, view);

        listView.setAdapter(adapter);
        // The container starts hidden. updateNpcView treats GONE as "not shown yet" and plays the
        // entrance animation from there.
        npcContainer.setVisibility(View.GONE);
        npcView.setAssetManager(stingrayAssetManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.post(new UpdateStatusBarTitleEvent("CRATES"));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarTitleEvent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending holder resets, so no animation runs on views of the destroyed layout.
        this.handler.removeCallbacksAndMessages(null);
        // Every ItemViewHolder registered itself on the bus. This event makes each one unregister
        // and cancel its own reset, so old rows stop handling OpenCrateEvent.
        bus.post(new DeregisterViewHolderEvent());
    }

    @Subscribe
    public void onCars(CarsEvent ev) {
        if(ev.cars != null) {
            // The adapter re-keys the cars by type id. The fragment keeps the original array for
            // the NPC lookup, and the NPC may now have both of its inputs.
            adapter.setCars(ev.cars);
            this.cars = ev.cars;
            updateNpcView();
        }
    }

    @Subscribe
    public void onCrates(CratesEvent ev) {
        if(ev.crates != null) {
            // Only the first non-null event passes true, so later events can update listed crates
            // but never add new ones.
            adapter.setCrates(ev.crates, !isCratesInitialized);
            isCratesInitialized = true;
        }
    }

    @Subscribe
    public void onComponents(ComponentsEvent ev) {
        if(ev.components != null) {
            // There is no notifyDataSetChanged here, because the set only feeds the piece count
            // computed in onOpenCrate.
            adapter.setComponents(ev.components);
        }
    }

    @Subscribe
    public void onNewCarPartCounts(NewCarPartCountsEvent ev) {
        // The event is kept even when the cars are not yet known, so the banner can be built when
        // CarsEvent arrives.
        this.lastCarPartCountsEvent = ev;
        updateNpcView();
    }

    private void updateNpcView() {
        // Cars and part counts arrive in either order, so both handlers call this method and it
        // does nothing until both are present and a crate has been opened.
        if(cars == null || lastCarPartCountsEvent == null) return;
        if(!hasOpenedACrate) return;

        Car currentCar = null;
        // A linear scan matches by type id rather than by key, because lastOpenedCarTypeId holds a
        // car type id.
        for(int i = 0; i < cars.size(); i++) {
            Car c = cars.valueAt(i);
            if(c.typeId == lastOpenedCarTypeId) {
                currentCar = c;
                break;
            }
        }

        if(currentCar == null) return;

        final Car finalCar = currentCar;
        // Only cars with parts ready show the banner. For example, 3 ready gives the title "3
        // parts are ready!" and a GO! button; 0 hides the container.
        final int partsReady = lastCarPartCountsEvent.getPartsReadyCount(currentCar.id);
        if(partsReady > 0) {
            String partWord = "part";
            if(partsReady > 1) {
                partWord = "parts";
            }

            this.npcView.setTitle(partsReady + " " + partWord + " are ready!");
            this.npcView.setDialog("You have " + partsReady + " " + partWord + " ready to build for your " + currentCar.model);
            this.npcView.setActionButtonLabel("GO!");
            this.npcView.setCallback(new NPCView.Callback() {
                @Override
                public void onAction() {
                    // Clears the whole back stack before navigating, so the garage screen opens
                    // from an empty stack.
                    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    DisplayGarageUpgradeEvent displayGarageUpgradeEvent = new DisplayGarageUpgradeEvent(finalCar.id);
                    DisplayGarageEvent displayGarageEvent = new DisplayGarageEvent(finalCar.id);
                    // The garage event carries the upgrade event as its follow-up, so the upgrade
                    // screen for the same car opens after the garage.
                    displayGarageEvent.nextEvent = displayGarageUpgradeEvent;
                    bus.post(displayGarageEvent);
                }

                @Override
                public void onCancel() {
                    // The fade takes 200 ms and the slide off to the right edge takes 400 ms. The
                    // set ends with the longer slide, and only then is the container set to GONE.
                    ObjectAnimator containerAnimate = ObjectAnimator.ofFloat(GarageCratesFragment.this.npcContainer, "alpha", 1f, 0f).setDuration(TRANSITION_DURATION / 2);
                    ObjectAnimator npcAnimate = ObjectAnimator.ofFloat(GarageCratesFragment.this.npcView, "translationX", 0, screen.widthPixels).setDuration(TRANSITION_DURATION);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(containerAnimate, npcAnimate);
                    set.start();

                    // Setting GONE at the end of the animation, not at the start, keeps the exit
                    // visible. It also lets a later updateNpcView see GONE and play the entrance
                    // again.
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            GarageCratesFragment.this.npcContainer.setVisibility(View.GONE);
                        }
                    });
                }
            });
            this.npcView.setCancelButton(true);

            //check to see if we need to update the npc's animation
            if(this.npcContainer.getVisibility() == View.GONE) {
                // Alpha is set to 0 before the container becomes visible, so it does not show
                // fully opaque for a frame before the fade-in starts.
                this.npcContainer.setAlpha(0f);
                this.npcContainer.setVisibility(View.VISIBLE);


                ObjectAnimator containerAnimate = ObjectAnimator.ofFloat(this.npcContainer, "alpha", 0f, 1f).setDuration(TRANSITION_DURATION / 2);
                ObjectAnimator npcAnimate = ObjectAnimator.ofFloat(this.npcView, "translationX", screen.widthPixels, 0).setDuration(TRANSITION_DURATION);
                // The overshoot makes the NPC slide slightly past its resting position and settle
                // back.
                npcAnimate.setInterpolator(new OvershootInterpolator());

                AnimatorSet set = new AnimatorSet();
                set.playTogether(containerAnimate, npcAnimate);
                set.start();
            } else if(this.lastNpcCarTypeId != currentCar.typeId) {
                // When the banner is already up but now reports a different car, the NPC slides
                // off and back within one 400 ms animation to mark the change.
                ObjectAnimator npcWiggle = ObjectAnimator.ofFloat(this.npcView, "translationX", 0, screen.widthPixels, 0);
                npcWiggle.setDuration(TRANSITION_DURATION).start();
            }

            // Recorded only when the banner is shown, so the wiggle compares against the car it
            // last displayed.
            this.lastNpcCarTypeId = currentCar.typeId;
        } else {
            // Hidden at once without animation, for example after a CarsEvent or part count update
            // shows nothing ready for that car.
            this.npcContainer.setVisibility(View.GONE);
        }
    }

    // posted on the bus so every view holder unregisters itself
    private static class DeregisterViewHolderEvent {}

    /**
     * Backs the sticky list. crates holds the tracked crates by id, sortedCrates is the display
     * order rebuilt from it, cars is keyed by car type id, and components holds the ids of owned
     * components.
     */
    class CrateAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        HashMap<Integer, Car> cars = new HashMap<Integer, Car>();
        SparseArray<Crate> crates = new SparseArray<Crate>();
        ArrayList<Crate> sortedCrates = new ArrayList<Crate>();
        HashSet<Integer> components = new HashSet<Integer>();

        public void setCrates(SparseArray<Crate> newCrates, boolean isInitial) {
            for(int i = 0; i < newCrates.size(); i++) {
                Crate newCrate = newCrates.valueAt(i);
                // && binds tighter than ||. On the initial load only crates with count above 0 are
                // added. Afterwards only crates already tracked are replaced. For example, initial
                // {A:2, B:0} keeps A; a later {A:0, C:1} sets A to 0 and ignores C.
                if(isInitial && newCrate.count > 0 || !isInitial && this.crates.get(newCrate.id) != null) {
                    this.crates.put(newCrate.id, newCrate);
                }
            }

            // The display list is rebuilt from the map every time, so it always matches the
            // tracked crates before sorting.
            sortedCrates.clear();
            for(int i = 0; i < this.crates.size(); i++) {
                sortedCrates.add(this.crates.valueAt(i));
            }
            sortCrateList();
            notifyDataSetChanged();
        }

        public void setCars(SparseArray<Car> newCars) {
            this.cars.clear();
            for(int i = 0; i < newCars.size(); i++) {
                Car car = newCars.valueAt(i);
                // Keyed by type id because crate ids are looked up in this map as car type ids,
                // both when sorting and when choosing headers.
                this.cars.put(car.typeId, car);
            }

            sortCrateList();
            notifyDataSetChanged();
        }

        public void setComponents(SparseArray<UserPartComponent> newOwnedComponents) {
            // Only components with a positive count count as owned, so a component that has
            // dropped to 0 is removed from the set.
            components.clear();

            for(int i = 0; i < newOwnedComponents.size(); i++) {
                UserPartComponent userPartComponent = newOwnedComponents.valueAt(i);
                if(userPartComponent.count > 0) {
                    components.add(userPartComponent.id);
                }
            }
        }

        private void sortCrateList() {
            Collections.sort(this.sortedCrates, new Comparator<Crate>() {
                @Override
                public int compare(Crate crate, Crate crate2) {
                    // Owned-car crates sort before unowned ones. Within each group the order is
                    // alphabetical by the tech tree model name.
                    boolean carTypeIsOwned = cars.containsKey(crate.id);
                    boolean carType2IsOwned = cars.containsKey(crate2.id);

                    if (carTypeIsOwned && !carType2IsOwned) {
                        //crate is owned, crate2 is not
                        return -1;
                    } else if (carType2IsOwned && !carTypeIsOwned) {
                        //crate is not owned, crate2 is
                        return 1;
                    }

                    //sort the rest alphabetically
                    CarType carType = techTree.getCarType(crate.id);
                    CarType carType2 = techTree.getCarType(crate2.id);
                    // A crate with no known car type or model sorts after the other crate.
                    if (carType == null || carType.model == null) return 1;
                    if (carType2 == null || carType2.model == null) return -1;

                    return carType.model.compareTo(carType2.model);
                }
            });
        }

        /* header for any crates for cars you do not own */
        @Override
        public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
            long headerId = getHeaderId(i);
            // The tag holds the header id of the recycled view, so a view is reused only for the
            // same kind of header. The unboxing cast requires that every header view was tagged
            // below.
            if(convertView == null || headerId != (Long)convertView.getTag()) {
                // Owned cars get an empty GONE FrameLayout as their header, so owned crates show
                // without a header.
                if(headerId == 0) {
                    convertView = new FrameLayout(getActivity());
                    convertView.setVisibility(View.GONE);
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listheader_garage_crates_unowned, viewGroup, false);
                }

                convertView.setTag(headerId);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int i) {
            Crate crate = getItem(i);
            // Returns 0 (OWNED_CAR) or 1 (UNOWNED_CAR). Because the list is sorted owned first,
            // each id forms one contiguous section.
            return cars.containsKey(crate.id) ? OWNED_CAR : UNOWNED_CAR;
        }

        @Override
        public int getCount() {
            return sortedCrates.size();
        }

        @Override
        public Crate getItem(int i) {
            return sortedCrates.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The crate id doubles as the row id.
            return sortedCrates.get(i).id;
        }

        @Override
        @Nullable
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ItemViewHolder holder;
            if(convertView != null) {
                // Rows are always created below with their holder as tag, so a recycled view
                // always carries an ItemViewHolder.
                holder = (ItemViewHolder)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_crate, viewGroup, false);
                holder = new ItemViewHolder(convertView, bus);
                convertView.setTag(holder);
            }

            final Crate crate = getItem(i);
            final CarType carType = techTree.getCarType(crate.id);
            boolean isOwned = cars.containsKey(crate.id);

            //reset the holder to the unopened state when it shows a different crate
            if(holder.currentCrate == null ||holder.currentCrate.id != crate.id) {
                holder.setCurrentCrate(crate);
                holder.openedView.setVisibility(View.GONE);
                holder.unopenedView.setVisibility(View.VISIBLE);
                // Restores the crate picture, because onOpenCrate replaces the icon with a part
                // icon when a crate is opened.
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.race_reward_crate));
            }

            //shows the open button for owned cars, the buy button otherwise
            holder.openButton.setEnabled(crate.count > 0);
            // Exactly one button container is visible. INVISIBLE keeps the hidden one's space, so
            // both kinds of rows keep the same layout.
            if(isOwned) {
                holder.openButtonContainer.setVisibility(View.VISIBLE);
                holder.buyCarButtonContainer.setVisibility(View.INVISIBLE);
            } else {
                holder.openButtonContainer.setVisibility(View.INVISIBLE);
                holder.buyCarButtonContainer.setVisibility(View.VISIBLE);
            }

            holder.carName.setText(carType.model.toUpperCase() + " CRATE");
            holder.quantity.setText(Integer.toString(crate.count));
            // The quantity shows twice, as plain text and through the crate_quantity_format string
            // resource on the button.
            holder.quantityBtn.setText(String.format(getString(R.string.crate_quantity_format), crate.count));

            final ItemViewHolder finalHolder = holder;
            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result comes back as an OpenCrateEvent on the bus, which every
                    // registered holder receives.
                    stingrayClient.openCrate(carType.id, cbCreator.forEvent(OpenCrateEvent.class));
                    // Disabled until onOpenCrate re-evaluates the count, so repeated taps cannot
                    // send more open requests meanwhile.
                    finalHolder.openButton.setEnabled(false);

                    // These arm the NPC banner for this car. The next CarsEvent or part count
                    // event will show it if parts are ready.
                    hasOpenedACrate = true;
                    lastOpenedCarTypeId = carType.id;
                }
            });

            holder.buyCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GarageOpenCrateBuyCarDialogFragment fragment = GarageOpenCrateBuyCarDialogFragment.newInstance(carType);
                    fragment.show(getFragmentManager(), GarageOpenCrateBuyCarDialogFragment.TAG);
                }
            });

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses BaseAdapter's defaults: one view type, so every row view can be recycled for
            // any crate.
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Holds one row's views and the crate it shows. It registers on the bus when created so it
         * can react to crate openings, and it owns the delayed reset back to the unopened panel.
         */
        class ItemViewHolder {
            @InjectView(R.id.garage_crate_unopened_bg) ViewGroup unopenedView;
            @InjectView(R.id.crate_car_name) TextView carName;
            @InjectView(R.id.crate_quantity) TextView quantity;
            @InjectView(R.id.crate_btn_quantity) TextView quantityBtn;
            @InjectView(R.id.crate_open_btn_container) ViewGroup openButtonContainer;
            @InjectView(R.id.crate_open_btn) ImageButton openButton;
            @InjectView(R.id.crate_buy_car_btn_container) ViewGroup buyCarButtonContainer;
            @InjectView(R.id.crate_buy_car_btn) ImageButton buyCarButton;

            @InjectView(R.id.crate_icon) ImageView icon;

            @InjectView(R.id.garage_crate_opened_bg) ViewGroup openedView;
            @InjectView(R.id.crate_opened_part_name) TextView openedPartName;
            @InjectView(R.id.crate_components_received) TextView componentsReceived;
            @InjectView(R.id.crate_part_ready) TextView partReady;

            @InjectView(R.id.crate_go_container) ViewGroup goButtonContainer;
            @InjectView(R.id.crate_go_btn) ImageButton goButton;

            @InjectView(R.id.crate_open_flash) View flash;

            private Crate currentCrate;
            private Bus bus;
            /**
             * Pending return to the unopened panel after a reveal. It is cancelled when the row
             * shows another crate, when a new reveal starts, or on deregistration.
             */
            private Runnable queuedReset;

            ItemViewHolder(View view, Bus bus) {
                Views.inject(this, view);
                this.bus = bus;
                // Registration happens once per inflated row. The matching unregister comes only
                // from the DeregisterViewHolderEvent posted in onDestroyView.
                bus.register(this);
            }

            @Subscribe
            public void onDeregister(DeregisterViewHolderEvent ev) {
                this.bus.unregister(this);
                handler.removeCallbacks(this.queuedReset);
            }

            public void setCurrentCrate(Crate crate) {
                // Compares by reference, so an updated Crate object for the same id also cancels a
                // pending reset.
                if(this.currentCrate != crate) {
                    this.currentCrate = crate;
                    handler.removeCallbacks(this.queuedReset);
                }
            }

            @Subscribe
            public void onOpenCrate(OpenCrateEvent ev) {
                // The reveal needs at least one received component and one crate in the event, and
                // the fragment must still be attached because resources and the activity are used
                // below.
                if(ev.components != null
                        && ev.components.size() > 0
                        && ev.crates != null
                        && ev.crates.size() > 0
                        && isAdded()) {
                    final UserPartComponent upc = ev.components.get(0);
                    final PartComponent component = upc.component;
                    if(component != null) {
                        // This is updated for every holder, even when this row is not the opened
                        // crate, so the NPC follows the car of the part received.
                        lastOpenedCarTypeId = component.carId;
                    }
                    final Crate crate = ev.crates.get(0);

                    // Every holder gets the event, but only the row currently showing the opened
                    // crate plays the reveal.
                    if(component != null && crate != null && this.currentCrate != null && this.currentCrate.id == crate.id) {

                        // A second opening before the earlier reset ran cancels that reset, so it
                        // cannot hide the new reveal.
                        if(this.queuedReset != null) {
                            handler.removeCallbacks(this.queuedReset);
                            this.queuedReset = null;
                        }

                        final Drawable partIcon = getResources().getDrawable(R.drawable.marketplace_bid_item_placeholder);
                        final Drawable crateIcon = getResources().getDrawable(R.drawable.race_reward_crate);
                        final Part part = techTree.getPart(component.partId);
                        final PartCategory category = techTree.getPartCategory(part.categoryId);

                        this.openedPartName.setText(category.category + " - " + category.subCategory + " " + part.model);

                        int componentsRequired = 0;
                        int owned = 0;
                        boolean allOwned;

                        // Each active component of the part counts once. It is owned if it is the
                        // one just received with a positive count, or if it was already owned. For
                        // example, 4 required with 2 owned plus a new third gives "You own 3 of 4
                        // pieces!".
                        for(PartComponent partComponent : part.getActivePartComponents()) {
                            componentsRequired++;
                            if (upc.id == partComponent.id && upc.count > 0) {
                                owned++;
                            } else if(components.contains(partComponent.id)) {
                                owned++;
                            }
                        }

                        final String componentsReceivedMessage = "You own " + owned + " of " + componentsRequired + " pieces!";
                        if(owned >= componentsRequired) {
                            allOwned = true;
                        } else {
                            allOwned = false;
                        }

                        // Runs in order: the flash fades in over 250 ms and then hides the
                        // unopened panel, a 1 ms step shows the opened panel and its texts, and
                        // the flash fades out over 250 ms. The panel swap is therefore hidden
                        // behind the flash.
                        AnimatorSet set = new AnimatorSet();
                        ObjectAnimator fadeFlashAnimator = ObjectAnimator.ofFloat(this.flash, "alpha", 0f, 1f).setDuration(250);
                        fadeFlashAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                ItemViewHolder.this.flash.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                ItemViewHolder.this.unopenedView.setVisibility(View.INVISIBLE);
                            }
                        });

                        // The 1 ms animation is used as a timed hook. Its start listener swaps the
                        // panel content at the flash's peak, between the two fades.
                        ObjectAnimator showPartBgAnimator = ObjectAnimator.ofFloat(this.openedView, "alpha", 0f, 1f).setDuration(1);
                        showPartBgAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                ItemViewHolder.this.openedView.setVisibility(View.VISIBLE);
                                ItemViewHolder.this.componentsReceived.setText(componentsReceivedMessage);
                                if(allOwned) {
                                    ItemViewHolder.this.partReady.setVisibility(View.VISIBLE);
                                    ItemViewHolder.this.goButtonContainer.setVisibility(View.VISIBLE);
                                } else {
                                    ItemViewHolder.this.partReady.setVisibility(View.INVISIBLE);
                                    ItemViewHolder.this.goButtonContainer.setVisibility(View.INVISIBLE);
                                }
                                ItemViewHolder.this.icon.setImageDrawable(partIcon);
                                ItemViewHolder.this.goButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The car is looked up with the crate id as its type id,
                                        // the same key used in the adapter's cars map.
                                        bus.post(new DisplayGarageUpgradePartsPopupEvent(cars.get(crate.id), part));
                                    }
                                });
                            }
                        });

                        ObjectAnimator fadeUnflashAnimator = ObjectAnimator.ofFloat(this.flash, "alpha", 1f, 0f).setDuration(250);
                        fadeUnflashAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                ItemViewHolder.this.flash.setVisibility(View.INVISIBLE);
                            }
                        });
                        set.playSequentially(fadeFlashAnimator, showPartBgAnimator, fadeUnflashAnimator);
                        set.start();

                        //explosion animation
                        int[] location = new int[]{-1, -1};
                        // The icon's window position is the starting point for centring the
                        // explosion over it.
                        ItemViewHolder.this.icon.getLocationInWindow(location);

                        DisplayMetrics dm = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        View content = getActivity().findViewById(android.R.id.content);
                        // The display height minus the content view's height is taken as the
                        // status bar height. Subtracting it puts the y position in the same space
                        // as the animation layer.
                        int statusBarHeight = dm.heightPixels - content.getHeight();
                        location[1] -= statusBarHeight;

                        // Adding half the icon size moves the point from the icon's top-left
                        // corner to its centre. For example, x 100 with width 80 becomes 140.
                        location[0] += ItemViewHolder.this.icon.getWidth() / 2;
                        location[1] += ItemViewHolder.this.icon.getHeight() / 2;

                        if(explosionAnimation != null) {
                            //place the animated image over the opened crate icon
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(explosionAnimation.getIntrinsicWidth(), explosionAnimation.getIntrinsicHeight());
                            // Top and left margins of half the sprite size centre the sprite on
                            // that point. For example, a 200-pixel sprite at centre x 140 gets a
                            // left margin of 40.
                            params.setMargins(location[0] - explosionAnimation.getIntrinsicWidth() / 2, location[1] - explosionAnimation.getIntrinsicHeight() / 2, 0, 0);

                            explosionImageView.setLayoutParams(params);

                            // Stops an animation still running from an earlier opening, so start
                            // plays the one-shot sprite from the beginning.
                            if(explosionAnimation.isRunning()) explosionAnimation.stop();
                            explosionImageView.setImageDrawable(explosionAnimation);
                            explosionAnimation.start();
                        }


                        if(!allOwned) {
                            //after 5 seconds, fade back to the unopened crate
                            queuedReset = new Runnable() {
                                @Override
                                public void run() {
                                    // This fades out the opened panel only. The unopened panel
                                    // becomes visible as the fade starts, and the crate icon comes
                                    // back when it ends.
                                    ObjectAnimator showUnopenedCrate = ObjectAnimator.ofFloat(ItemViewHolder.this.openedView, "alpha", 1f, 0f);
                                    showUnopenedCrate.setDuration(250);
                                    showUnopenedCrate.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            super.onAnimationStart(animation);
                                            ItemViewHolder.this.unopenedView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            ItemViewHolder.this.openedView.setVisibility(View.GONE);
                                            ItemViewHolder.this.icon.setImageDrawable(crateIcon);
                                        }
                                    });



                                    showUnopenedCrate.start();
                                }
                            };
                            // Queued only when the part is not complete. A completed part keeps
                            // its opened panel with the go button until the row shows another
                            // crate.
                            handler.postDelayed(queuedReset, 5000);
                        }
                    }
                }

                // Runs for every holder on every OpenCrateEvent. The button state is recomputed
                // from the adapter's copy of this row's crate, replaced by the event's crate when
                // the ids match. A crate whose count reached 0 stays disabled.
                Crate shownCrate = this.currentCrate == null ? null : crates.get(this.currentCrate.id);
                if(shownCrate != null && ev.crates != null && ev.crates.size() > 0 && ev.crates.get(0) != null && ev.crates.get(0).id == shownCrate.id) shownCrate = ev.crates.get(0);
                openButton.setEnabled(shownCrate != null && shownCrate.count > 0);
            }
        }
    }
}
