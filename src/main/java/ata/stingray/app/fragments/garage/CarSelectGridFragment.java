/*
 * Shows a grid of car types that the player can pick from, drawing each cell from state that bus
 * events keep current. newInstance packs the car list, the current car type and a restriction flag
 * into arguments that onCreate reads back. The @Subscribe handlers rebuild the owned-car map,
 * crate set and part counts, and then call notifyDataSetChanged, so the adapter's getView redraws
 * every cell from those fields. Bitmaps of owned cars load in the background into a cache, and
 * onPause releases them. A tap posts either a current-car change or an unowned-car selection, and
 * always posts a dismiss event after it.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DisplayCratesEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UnownedCarSelectionEvent;
import ata.stingray.core.events.client.UpdateCurrentCarEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Crate;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class CarSelectGridFragment extends BaseFragment {
    public final static String TAG = CarSelectGridFragment.class.getCanonicalName();

    public final static String ARG_CARS = "arg_cars";
    public final static String ARG_CURRENT_CAR_TYPE = "arg_current_car_type";
    public final static String ARG_SHOW_CURRENT_CITY_RESTRICTIONS = "arg_show_current_city_restrictions";

    @Inject StingrayTechTree techTree;
    @Inject CarPartManager carPartManager;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject AccountStore accountStore;

    @InjectView(R.id.car_select_grid) GridView grid;

    protected ArrayList<CarType> cars = new ArrayList<>();
    /**
     * Owned Car keyed by its car type id. The part counts, crate set and bitmap cache below are
     * all keyed by car type id as well, which is the id getView looks them up with.
     */
    protected HashMap<Integer, Car> ownedCarTypes = new HashMap<>();
    protected HashMap<Integer,Integer> ownedCarPartCounts = new HashMap<>();
    protected HashSet<Integer> ownedCrateTypes = new HashSet<>();
    protected SparseArray<ApeBitmap> carBitmaps = new SparseArray<> ();

    /**
     * Set only by onCityUnlockUpdate, and used by getView to decide which cars are restricted in
     * the current city.
     */
    private int currentCity;
    private SparseArray<List<City>> carUnlockedCities;
    private SparseArray<List<Integer>> cities;

    protected CarType currentCarType;
    protected boolean showCurrentCityRestrictions;
    private CarSelectGridAdapter adapter = new CarSelectGridAdapter();

    /**
     * Arguments go through a Bundle so that the car list, current type and flag can be read back
     * in onCreate whenever the fragment is created from them.
     */
    public static CarSelectGridFragment newInstance(ArrayList<CarType> cars, CarType currentCarType, boolean showCurrentCityRestrictions) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_CARS, cars);
        args.putParcelable(ARG_CURRENT_CAR_TYPE, currentCarType);
        args.putBoolean(ARG_SHOW_CURRENT_CITY_RESTRICTIONS, showCurrentCityRestrictions);
        CarSelectGridFragment fragment = new CarSelectGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, cars keeps its empty list, so the grid shows no cells, and
            // currentCarType stays null.
            cars = getArguments().getParcelableArrayList(ARG_CARS);
            currentCarType = getArguments().getParcelable(ARG_CURRENT_CAR_TYPE);
            showCurrentCityRestrictions = getArguments().getBoolean(ARG_SHOW_CURRENT_CITY_RESTRICTIONS);
        }
        // Per car type, the list of cities it unlocks in. getView joins their names into the
        // restriction text.
        carUnlockedCities = techTree.getCarUnlockedCities();

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_select_grid, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);
        // Views must be injected before the adapter is attached, because the grid field is null
        // until then.
        grid.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause empties the bitmap cache, so this redraw makes getView start loading owned-car
        // bitmaps again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Icons are detached from their bitmaps before the bitmaps are recycled, so no visible
        // ImageView keeps drawing a recycled bitmap. The cast relies on getView having tagged
        // every cell with its holder.
        for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
            ((CarSelectGridAdapter.ItemViewHolder) grid.getChildAt(j).getTag()).icon.setImageDrawable(null);
        }
        for (int i = 0; i < carBitmaps.size(); i++) {
            carBitmaps.valueAt(i).recycle();
        }
        carBitmaps.clear();
    }

    /**
     * Replaces the owned-car map with the event's cars, then refreshes part counts from the part
     * manager so each owned type has a count before the grid is redrawn.
     */
    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        if (ev.cars != null) {
            ownedCarTypes.clear();
            for (int i = 0; i < ev.cars.size(); i++) {
                Car ownedCar = ev.cars.valueAt(i);
                ownedCarTypes.put(ownedCar.typeId, ownedCar);
            }
            onCarPartsUpdate(carPartManager.produceNewPartCounts());
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onCratesEvent(CratesEvent ev) {
        if (ev.crates != null) {
            // Only crates with a count above zero are kept, and they are keyed by the sparse
            // array's key, which getView checks against the car type id.
            ownedCrateTypes.clear();
            for (int i = 0; i < ev.crates.size(); i++) {
                Crate crate = ev.crates.valueAt(i);
                if (crate.count > 0) {
                    ownedCrateTypes.add(ev.crates.keyAt(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onCarPartsUpdate(NewCarPartCountsEvent ev) {
        if (ownedCarTypes != null) {
            ownedCarPartCounts.clear();
            for (Car owned : ownedCarTypes.values()) {
                // The count is fetched by the owned Car's own id but stored under its type id,
                // which is the key getView uses to look it up.
                ownedCarPartCounts.put(owned.typeId, ev.getTotalCount(owned.id));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onCityUnlockUpdate(UnlockedCitiesEvent ev){
        // No redraw happens here, so a city change shows only on the next getView call.
        cities = ev.unlockedCities;
        currentCity = ev.currentCity;
    }

    /**
     * Tiers 1 to 4 each have their own background. Any other tier, for example 0 or 5, falls back
     * to the tier 1 image.
     */
    protected Drawable getTierImage(int tier) {
        switch (tier) {
            case 1:
                return getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg);
            case 2:
                return getResources().getDrawable(R.drawable.race_prep_car_rating_t2_bg);
            case 3:
                return getResources().getDrawable(R.drawable.race_prep_car_rating_t3_bg);
            case 4:
                return getResources().getDrawable(R.drawable.race_prep_car_rating_t4_bg);
            default:
                return getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg);
        }
    }


    /**
     * Adapter to handle displaying the car select grid
     */
    class CarSelectGridAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return cars.size();
        }

        @Override
        public CarType getItem(int i) {
            return cars.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so ids cannot tell cells apart. Taps are instead handled by
            // the listeners that getView sets on each cell.
            return 0;
        }

        @Nullable
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ItemViewHolder holder;
            // A recycled cell already carries its holder in its tag. A new cell gets a holder
            // injected once and tagged, which onPause relies on too.
            if (convertView != null) {
                holder = (ItemViewHolder)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_car_select, viewGroup, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }

            //normal state by default
            holder.crates.setVisibility(View.INVISIBLE);
            // The crates indicator opens the garage's crates screen.
            holder.crates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bus.post(new DisplayCratesEvent());
                    bus.post(new DismissAllDialogsEvent());
                }
            });
            // A recycled cell keeps the overlays shown for its previous car, so everything is
            // hidden first and the branches below turn on only what applies to this car.
            holder.lockedOverlay.setVisibility(View.INVISIBLE);
            holder.lockedCrates.setVisibility(View.INVISIBLE);
            holder.buyCar.setVisibility(View.INVISIBLE);
            holder.restrictedOverlay.setVisibility(View.INVISIBLE);
            holder.restrictedBackground.setVisibility(View.INVISIBLE);

            final CarType carType = getItem(i);
            holder.comingSoon.setVisibility(View.GONE);

            // Final because the click listener created below captures it.
            final boolean ownsCar = ownedCarTypes.containsKey(carType.id);
            boolean ownsCrates = ownedCrateTypes.contains(carType.id);
            boolean carIsRestricted = false;

            // Set whether the car is restricted
            if (!techTree.getCity(currentCity).validCars.contains(carType.id)) {
                carIsRestricted = true;
            }

            if (ownsCar) {
                holder.name.setText(carType.model);
                holder.icon.setVisibility(View.VISIBLE);
                //first we check if we loaded this car yet
                ApeBitmap carBitmap = carBitmaps.get(carType.id);

                //if we didnt load it, go fetch
                if (carBitmap == null) {
                    // On a cache miss the bitmap is rendered from a config built for this owned
                    // car. The success callback stores it in carBitmaps, so later redraws of this
                    // type use the cached bitmap instead of loading again.
                    CarBitmapConfig config = CarBitmapConfig.createForPlayer(ownedCarTypes.get(carType.id), carType, CarBitmapConfig.PlayerBitmapLocations.CARSELECT);
                    config.dimension = (int) getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
                    config.distance = carType.cameraDistance;
                    //TODO: Dont hardcode these values
                    config.cameraHeight = (22.0f * (carType.cameraDistance / 70.0f));
                    config.angle = 26;
                    stingrayAssetManager.loadCarBitmapInBackground(config, new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(holder.icon) {
                        @Override
                        public void onSuccess(ApeBitmap apeBitmap) {
                            super.onSuccess(apeBitmap);
                            carBitmaps.put(carType.id, apeBitmap);
                        }
                    });
                } else {
                    holder.icon.setImageBitmap(carBitmap.getBitmap());
                }

                // Show the crates indicator if the player owns crates for this car.
                if (ownsCrates) {
                    holder.crates.setVisibility(View.VISIBLE);
                }

                //  Set whether the car has parts or not.
                if (ownedCarPartCounts.get(carType.id) > 0) {
                    holder.partsBadge.setVisibility(View.VISIBLE);
                    holder.partsBadge.setText(Integer.toString(ownedCarPartCounts.get(carType.id)));
                } else {
                    holder.partsBadge.setVisibility(View.INVISIBLE);
                }

                holder.descriptionContainer.setVisibility(View.VISIBLE);
                holder.descriptionContainer.setBackgroundDrawable(getTierImage(carType.carClass));
                // The tier label is "T" followed by the car class, for example class 2 gives "T2".
                // The rating is zero-padded to four digits, so 85 shows as "0085".
                holder.desctiptionTier.setText(String.format("T%d", carType.carClass));
                holder.descriptionPP.setText(String.format("%04d", ownedCarTypes.get(carType.id).performanceRating));

                //If the car is restricted (not allowed in the current city), display the overlay.
                if (carIsRestricted) {
                    // Get the city the car will be unlocked in
                    City carCity = techTree.getCity(carType.unlockCity);

                    // If it's a valid City, the car will be unlocked in the game at some point.
                    if (carCity != null) {
                        // Show the car restricted overlay only if city restrictions are to be shown.
                        if (showCurrentCityRestrictions) {
                            holder.restrictedOverlay.setVisibility(View.VISIBLE);
                            // This local list hides the field named cities. Its names are joined
                            // with ", ", so two cities named X and Y give "X, Y", which fills the
                            // resource string's placeholder.
                            List<City> cities = carUnlockedCities.get(carType.id);
                            if (cities != null) {
                                StringBuilder sb = new StringBuilder();
                                for (int i1 = 0; i1 < cities.size(); i1++) {
                                    if (i1 > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(cities.get(i1).name);
                                }
                                holder.restrictedOverlay.setText(getResources().getString(R.string.car_select_restriction_text, sb));
                            } else {
                                // This fallback text is used when the tech tree lists no unlock
                                // cities for this car type.
                                holder.restrictedOverlay.setText(getResources().getString(R.string.car_select_restriction_text_no_info));
                            }
                            holder.restrictedBackground.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The car has no unlock city, so tell the user "Coming Soon"
                        holder.lockedOverlay.setVisibility(View.VISIBLE);
                        holder.comingSoon.setVisibility(View.VISIBLE);
                    }
                }
            } else { // The user does not own the car.
                // An unowned car always shows the locked overlay and buy icon, with no picture,
                // parts badge or description. The crates indicator still appears if the player
                // holds crates for it.
                holder.partsBadge.setVisibility(View.INVISIBLE);
                holder.lockedOverlay.setVisibility(View.VISIBLE);
                holder.buyCar.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);

                if (ownsCrates) {
                    holder.crates.setVisibility(View.VISIBLE);
                }

                holder.descriptionContainer.setVisibility(View.INVISIBLE);
            }

            // The crates indicator shares its box with its word, which shows only with it.
            ((View) holder.crates.getParent()).setVisibility(holder.crates.getVisibility());

            // Play the click sound when the item is touched
            final View.OnTouchListener soundListener = new ViewOnTouchSoundEventListener(bus, "Garage_Car_Select_Click");

            //if its the current car set the border, else turn it off
            if (carType.id == currentCarType.id) {
                holder.activeBackground.setVisibility(View.VISIBLE);
                convertView.setOnTouchListener(soundListener);
            } else {
                final ItemViewHolder finalHolder = holder;
                holder.activeBackground.setVisibility(View.INVISIBLE);
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            finalHolder.activeBackground.setVisibility(View.VISIBLE);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            finalHolder.activeBackground.setVisibility(View.INVISIBLE);
                        }
                        Log.e("BUTTON", "" + motionEvent.getAction());
                        return soundListener.onTouch(view, motionEvent);
                    }
                });
            }


            // Each path ends by posting a dismiss event. An owned car that is not current is
            // switched to by posting its owned Car id, not its type id. An unowned car posts its
            // CarType, so the receiver can offer it to the player.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the user owns the car, switch to it, otherwise report the unowned car selection
                    if (ownsCar) {
                        // If the car isn't the currently active car, switch to it.
                        if (currentCarType.id != carType.id) {

                            // Get the owned Car based off the carType.id int
                            final Car car = ownedCarTypes.get(carType.id);

                            // Set the owned Car as the next car for UI
                            bus.post(new UpdateCurrentCarEvent(car.id));
                            bus.post(new DismissAllDialogsEvent());
                        } else { // Car is already current car, post the dismiss event.
                            bus.post(new DismissAllDialogsEvent());
                        }
                    } else {
                        bus.post(new UnownedCarSelectionEvent(carType));
                        bus.post(new DismissAllDialogsEvent());
                    }
                }
            });

            return convertView;
        }

        /**
         * One holder per inflated cell. Its constructor fills the fields through the generated
         * injector, so they are set before getView touches them.
         */
        class ItemViewHolder {
            @InjectView(R.id.car_select_active_bg) ImageView activeBackground;

            @InjectView(R.id.car_select_name) TextView name;
            @InjectView(R.id.car_select_icon) ImageView icon;

            @InjectView(R.id.car_select_description_pp) TextView descriptionPP;
            @InjectView(R.id.car_select_description_tier) TextView desctiptionTier;
            @InjectView(R.id.car_select_description_container) FrameLayout descriptionContainer;


            @InjectView(R.id.car_select_crates) ImageView crates;
            @InjectView(R.id.car_select_components_badge) TextView partsBadge;

            @InjectView(R.id.car_select_locked_crates) ImageView lockedCrates;
            @InjectView(R.id.car_select_locked_overlay) ImageView lockedOverlay;
            @InjectView(R.id.car_select_restricted_overlay) ImageView restrictedBackground;
            @InjectView(R.id.car_select_restricted) TextView restrictedOverlay;
            @InjectView(R.id.car_select_coming_soon) TextView comingSoon;


            @InjectView(R.id.car_select_buy_car) ImageView buyCar;

            ItemViewHolder(View v) {
                Views.inject(this, v);
            }
        }// End Class ItemViewHolder

    }// End Class CarSelectGridAdapter


}//End Class CarSelectGridFragment
