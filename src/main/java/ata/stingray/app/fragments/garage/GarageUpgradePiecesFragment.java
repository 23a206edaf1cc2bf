/*
 * Shows a sticky-header list of one car's upgrade parts in one category, where each row shows stat
 * ranges, how many component pieces are owned, and build state with a live countdown. onCreate
 * reads the car id and category, and onViewCreated binds views and creates the adapter. Bus events
 * for cars, components, tutorial state and created parts then feed the adapter or trigger redraws.
 * initialLoad holds back redraws until 100 ms after onResume, and onPause cancels that pending
 * post and every row countdown tracked in countDownTimers. Tapping an available row opens the
 * speed-up dialog if an owned copy is still building, or otherwise posts a parts popup event.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ApeUtility;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.DisplayGarageUpgradePartsPopupEvent;
import ata.stingray.core.events.client.GarageUpgradePartsLoadedEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.server.car.CreatePartEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.PartStats;
import ata.stingray.core.resources.PartsSeenHistory;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.UserPartComponent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.DateCountDownTimer;
import ata.stingray.util.Purchase;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GarageUpgradePiecesFragment extends BaseFragment {

    public static final String TAG = GarageUpgradePiecesFragment.class.getCanonicalName();
    public static final String ARG_CATEGORY = "arg_category";
    public static final String ARG_CAR_ID = "arg_car_id";
    @Inject StingrayTechTree techTree;
    @Inject CarPartManager partManager;
    @Inject ApeUtility apeUtility;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject DateManager dateManager;

    @InjectView(R.id.garage_upgrade_pieces_list) StickyListHeadersListView listView;
    @InjectView(R.id.garage_upgrade_pieces_empty) TextView emptyMessage;

    protected String category;
    protected int currentCarId;
    /**
     * Keyed by component id and replaced whole by each ComponentsEvent; while it is empty, every
     * piece counts as missing.
     */
    private SparseArray<UserPartComponent> componentsOwned = new SparseArray<>();
    private PartAdapter partAdapter;
    private Handler handler = new Handler();
    /**
     * While true, setData and onComponentsEvent skip notifying the adapter; the delayed runnable
     * in onResume clears it, and onPause sets it again.
     */
    private boolean initialLoad = true;
    /**
     * Weak references to the running row timers, so onPause can cancel them; a new list is made on
     * each onResume.
     */
    private ArrayList<WeakReference<CountDownTimer>> countDownTimers;
    /**
     * The part id whose row shows the tutorial arrow; it is 0 when the tutorial names no part.
     */
    private int highlightTutorialPartId = 0;

    /**
     * Packs the car id and category into the arguments that onCreate reads back, so the values
     * survive fragment re-creation.
     */
    public static GarageUpgradePiecesFragment newInstance(int carId, String category) {
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putInt(ARG_CAR_ID, carId);
        GarageUpgradePiecesFragment fragment = new GarageUpgradePiecesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GarageUpgradePiecesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, category stays null and currentCarId stays 0.
        if (getArguments() != null) {
            category = getArguments().getString(ARG_CATEGORY);
            currentCarId = getArguments().getInt(ARG_CAR_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_upgrade_pieces, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);
        // The adapter is kept in partAdapter because event handlers and the resume runnable redraw
        // through it.
        listView.setAdapter(partAdapter = new PartAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh list per resume; onPause cancelled and cleared the previous one.
        countDownTimers = new ArrayList<>();
        // After 100 ms, ends the initial-load phase, redraws once with whatever data arrived
        // meanwhile, then announces that the parts list is loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialLoad = false;
                partAdapter.notifyDataSetChanged();
                bus.post(new GarageUpgradePartsLoadedEvent(1));
            }
        }, 100);

        // Reads the seen-parts history; if the asset is missing it logs the stack trace and
        // nothing is saved.
        PartsSeenHistory toSave = null;
        try{
            toSave = (PartsSeenHistory)stingrayAssetManager.getJsonObject("seen_built_parts.json",PartsSeenHistory.class);
        }catch(AssetNotFoundException ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }

        if(toSave != null){
            // Stamps the current server time as when this car's category was last viewed, then
            // persists the whole history through the part manager.
            toSave.lastViewedCategory.get(currentCarId).put(category, dateManager.getCurrentServerTimeMillis());
            partManager.savePartsSeen(toSave);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback, including the load runnable if the pause
        // comes within 100 ms.
        handler.removeCallbacksAndMessages(null);
        // Makes the next resume hold back redraws again until its own delayed runnable runs.
        initialLoad = true;
        for (WeakReference<CountDownTimer> countDownTimer : countDownTimers) {
            // The weak reference may already be cleared if the timer was collected.
            if (countDownTimer != null && countDownTimer.get() != null) {
                countDownTimer.get().cancel();
            }
        }
        countDownTimers.clear();
    }

    @Subscribe
    public void onComponentsEvent(ComponentsEvent ev) {
        // A null component set is ignored and the previous counts stay.
        if (ev.components != null) {
            componentsOwned = ev.components;
            if (!initialLoad) {
                partAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        if (ev.cars != null) {
            // Looks up this fragment's car by currentCarId; events without that car leave the list
            // unchanged.
            final Car car = ev.cars.get(currentCarId);
            if(car != null) {
                updateView(car);
            }
        }
    }

    @Subscribe
    public void onCreatePartEvent(CreatePartEvent ev) {
        if (ev.cars != null) {
            // Opens the speed-up dialog for the just-created part; without cars, it only logs.
            displaySpeedUpDialog(ev.cars.get(0), ev.createdPart);
        } else {
            Log.e(TAG, "Cannot launch created part dialogue, cars is null.");
        }
    }

    /**
     * Rebinds the click listener to this car, collects the category's parts from the car type,
     * sorts them, marks them available, hands them to the adapter and toggles the empty message.
     */
    private void updateView(final Car car) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Part part = partAdapter.getItem(position);
                // Only available parts respond to taps.
                if(part.available){
                    ArrayList<UserPart> ownedParts = car.getOwnedPart(techTree, part);
                    for (UserPart item : ownedParts) {
                        // A copy counts as building while its built time is after server time; the
                        // first such copy opens the speed-up dialog and skips the popup.
                        if (item.getBuiltTime() != null && item.getBuiltTime().after(dateManager.getCurrentServerDate())) {
                            displaySpeedUpDialog(car, item);
                            return;
                        }
                    }
                    bus.post(new DisplayGarageUpgradePartsPopupEvent(car, part));
                    bus.post(new StartAudioOneShotEvent (getString(R.string.button_forward_sound)));
                }
            }
        });

        CarType carType = techTree.getCarType(car.typeId);
        List<Integer> carPartIds = carType.parts.get(category);
        List<Part> carParts = new ArrayList<>();
        // A category absent from the car type yields an empty list, which shows the empty message.
        if (carPartIds != null) {
            for (Integer carPartId : carPartIds) {
                carParts.add(techTree.getPart(carPartId));
            }
        }

        // Orders by category sortRank, then part sortRank, then model name. For example, a part in
        // a rank-1 category precedes any part in a rank-2 category, whatever the part ranks.
        Collections.sort(carParts, new Comparator<Part>() {
            @Override
            public int compare(Part part1, Part part2) {
                PartCategory cat1 = techTree.getPartCategory(part1.categoryId);
                PartCategory cat2 = techTree.getPartCategory(part2.categoryId);

                if(cat1.sortRank > cat2.sortRank){
                    return 1;
                } else if (cat1.sortRank < cat2.sortRank) {
                    return -1;
                }
                else {
                    if(part1.sortRank > part2.sortRank){
                        return 1;
                    }else if(part1.sortRank < part2.sortRank){
                        return -1;
                    } else {
                        return part1.model.compareTo(part2.model);
                    }
                }
            }
        });

        // Every listed part is flagged available, so taps and the ready state apply to all of
        // them.
        for(Part part : carParts){
            part.available = true;
        }

        partAdapter.setData(car, carParts);
        if (carParts.size() > 0) {
            // INVISIBLE keeps the message's layout space while the list has rows.
            emptyMessage.setVisibility(View.INVISIBLE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private void displaySpeedUpDialog(Car car, UserPart partToSpeedUp) {
        // The dialog gets the car and the building part, and is shown under its own TAG.
        GarageUpgradePartSpeedUpDialogFragment speedUpDialog = GarageUpgradePartSpeedUpDialogFragment.newInstance(car, partToSpeedUp);
        speedUpDialog.show(getFragmentManager(), GarageUpgradePartSpeedUpDialogFragment.TAG);
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // The int data of the first "highlight_garage_upgrade_piece" action, or null when the
        // tutorial has none; null maps to 0.
        Integer partId = ev.getFirstActionIntData("highlight_garage_upgrade_piece");
        int prev = highlightTutorialPartId;
        if (partId != null) {
            highlightTutorialPartId = partId;
        } else {
            highlightTutorialPartId = 0;
        }
        // Redraws only when the highlighted part changes, not on every tutorial event.
        if (prev != highlightTutorialPartId) {
            partAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the car and the sorted part list; rows come from getView and headers from each part's
     * category subcategory.
     */
    class PartAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private List<Part> parts = new ArrayList<>();
        private Car car;

        public PartAdapter() {
        }

        /**
         * Stores the list by reference; during initial load it does not notify, because the resume
         * runnable redraws once later.
         */
        public void setData(Car car, List<Part> parts) {
            this.parts = parts;
            this.car = car;
            if (!initialLoad) {
                notifyDataSetChanged();
            }
        }

        @SuppressWarnings("SuspiciousMethodCalls")
        @Override
        public long getHeaderId(int i) {
            Part part = getItem(i);
            PartCategory category = techTree.getPartCategory(part.categoryId);
            return category.subCategory.hashCode();
        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
            HeaderViewHolder holder;

            // A recycled header already carries its holder as its tag, so no inflate or lookup is
            // needed.
            if (convertView != null) {
                 holder = (HeaderViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listheader_garage_upgrade_part, viewGroup, false);
                holder = new HeaderViewHolder(convertView);
                convertView.setTag(holder);
            }

            Part part = getItem(i);
            PartCategory category = techTree.getPartCategory(part.categoryId);
            // The header title is the subcategory in upper case, with the category description
            // below.
            holder.name.setText(category.subCategory.toUpperCase());
            holder.description.setText(category.description);

            return convertView;
        }

        @Override
        public int getCount() {
            return parts.size();
        }

        @Override
        public Part getItem(int i) {
            return parts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Binds one row's views and owns that row's countdown timer; colours and format strings
         * are resolved once per holder.
         */
        class ItemViewHolder {
            @InjectView(R.id.garage_upgrade_part_container) ViewGroup container;
            @InjectView(R.id.garage_upgrade_part_name) TextView partName;
            @InjectView(R.id.garage_upgrade_piece_count) TextView pieceCount;
            @InjectView(R.id.garage_upgrade_part_ready) View readyView;
            @InjectView(R.id.garage_upgrade_part_building_time) TextView buildingTime;
            @InjectView(R.id.garage_upgrade_part_speed_up_button) TextView speedUpButton;
            @InjectView(R.id.garage_upgrade_part_piece_image) ImageView partImage;
            @InjectView(R.id.garage_upgrade_part_piece_image_bg) ImageView partImageBg;
            @InjectView(R.id.garage_upgrade_part_stat1_container) View stat1Container;
            @InjectView(R.id.garage_upgrade_part_stat_1_label) TextView stat1Label;
            @InjectView(R.id.garage_upgrade_part_stat_1) TextView stat1;
            @InjectView(R.id.garage_upgrade_part_stat2_container) View stat2Container;
            @InjectView(R.id.garage_upgrade_part_stat_2_label) TextView stat2Label;
            @InjectView(R.id.garage_upgrade_part_stat_2) TextView stat2;
            @InjectView(R.id.garage_upgrade_part_click) TextView clickDetails;
            @InjectView(R.id.garage_upgrade_piece_tutorial_arrow) ImageView tutorialArrow;

            /**
             * The current row timer and the weak reference to it that was added to
             * countDownTimers; getView uses both to cancel and unregister on rebind.
             */
            private CountDownTimer dateCountDownTimer;
            private WeakReference<CountDownTimer> dateCountDownTimerReference;
            static final int STATE_NORMAL = 0;
            static final int STATE_READY = 1;
            static final int STATE_BUILDING = 2;
            static final int STATE_UNAVAILABLE = 3;
            private int ownedBgColor = getResources().getColor(R.color.stingray_green);
            private int missingBgColor = getResources().getColor(R.color.stingray_green4);
            private String ownStringFormat = getResources().getString(R.string.garage_upgrade_part_bottom_info_own);
            private String buildingStringFormat = getResources().getString(R.string.garage_upgrade_part_building);
            private String speedUpStringFormat = getResources().getString(R.string.speed_up);
            /**
             * Colour resources read as a string have the form "#AARRGGBB"; substring(3) drops "#"
             * and the alpha pair, and the result is "#RRGGBB" for HTML font tags.
             */
            private String stingrayGreen = "#" + getResources().getString(R.color.stingray_green).substring(3);
            private boolean stat1Valid;
            private boolean stat2Valid;
            public TutorialArrowAnimator tutorialArrowAnimator;

            /**
             * Views must be injected before the arrow animator is built, since it wraps
             * tutorialArrow; the arrow points east.
             */
            ItemViewHolder(View view) {
                Views.inject(this, view);
                tutorialArrowAnimator = new TutorialArrowAnimator(tutorialArrow);
                tutorialArrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
            }

            public void setSpeedUpCost(int minutesRemaining) {
                // The given number is placed into the speed-up format string as is.
                this.speedUpButton.setText(String.format(speedUpStringFormat, minutesRemaining));
            }

            /**
             * Full ownership, such as 3 of 3, gets the owned colour with black text; 2 of 3 gets
             * the missing colour with white text. 0 of 0 also counts as full.
             */
            public void setPieceCount(int count, int requiredCount) {
                String partText = String.format(ownStringFormat, count, requiredCount);
                pieceCount.setText(Html.fromHtml(partText), TextView.BufferType.SPANNABLE);
                if (count == requiredCount) {
                    pieceCount.setBackgroundColor(ownedBgColor);
                    pieceCount.setTextColor(Color.BLACK);
                } else {
                    pieceCount.setBackgroundColor(missingBgColor);
                    pieceCount.setTextColor(Color.WHITE);
                }
            }

            public void setBuildingTime(String timeRemaining) {
                // The format receives the green hex colour and the remaining time, and the result
                // is parsed as HTML.
                String timeText = String.format(buildingStringFormat, stingrayGreen, timeRemaining);
                buildingTime.setText(Html.fromHtml(timeText), TextView.BufferType.SPANNABLE);
            }
            /**
             * STATE_UNAVAILABLE hides the click hint and then falls through to default. The row
             * then looks like STATE_NORMAL except for that hint.
             */
            public void setState(int state) {
                clickDetails.setVisibility(View.VISIBLE);
                switch(state) {
                    case STATE_READY:
                        readyView.setVisibility(View.VISIBLE);
                        buildingTime.setVisibility(View.GONE);
                        speedUpButton.setVisibility(View.INVISIBLE);
                        pieceCount.setVisibility(View.VISIBLE);
                        partName.setTextColor(getResources().getColor(R.color.garage_upgrade_part_title_build));
                        break;
                    case STATE_BUILDING:
                        readyView.setVisibility(View.GONE);
                        buildingTime.setVisibility(View.VISIBLE);
                        speedUpButton.setVisibility(View.VISIBLE);
                        pieceCount.setVisibility(View.GONE);
                        partName.setTextColor(getResources().getColor(R.color.garage_upgrade_part_title));
                        break;
                    case STATE_UNAVAILABLE:
                        clickDetails.setVisibility(View.INVISIBLE);
                    default:
                        readyView.setVisibility(View.GONE);
                        buildingTime.setVisibility(View.GONE);
                        speedUpButton.setVisibility(View.GONE);
                        pieceCount.setVisibility(View.VISIBLE);
                        partName.setTextColor(getResources().getColor(R.color.garage_upgrade_part_title));
                        break;
                }
            }

            /**
             * Must run before each row's setStat calls, because recycled holders keep the flags
             * from their last part.
             */
            public void resetStats() {
                stat1Valid = false;
                stat2Valid = false;
            }

            /**
             * Equal ends show one value, for example "5"; otherwise both are shown with a coloured
             * dash. The first call fills slot 1 and the second fills slot 2; later calls are
             * ignored.
             */
            public void setStat(String label, String value1, String value2) {
                String text;
                if (value1.equals(value2)) {
                    text = value1;
                } else {
                    text = value1 + "<font color='#00836e'> - </font>" + value2;
                }

                if (!stat1Valid) {
                    stat1Label.setText(label);
                    stat1.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    stat1Valid = true;
                } else if (!stat2Valid) {
                    stat2Label.setText(label);
                    stat2.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    stat2Valid = true;
                }
            }

            /**
             * Hides slots not filled since the last reset; INVISIBLE keeps the row height steady.
             */
            public void ensureStats() {
                if (stat1Valid) {
                    stat1Container.setVisibility(View.VISIBLE);
                } else {
                    stat1Container.setVisibility(View.INVISIBLE);
                }
                if (stat2Valid) {
                    stat2Container.setVisibility(View.VISIBLE);
                } else {
                    stat2Container.setVisibility(View.INVISIBLE);
                }
            }
        }

        class HeaderViewHolder {
            @InjectView(R.id.garage_upgrade_subcategory_name) TextView name;
            @InjectView(R.id.garage_upgrade_subcategory_description) TextView description;

            HeaderViewHolder(View view) {
                Views.inject(this, view);
            }
        }

        @Nullable
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ItemViewHolder holder;
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_upgrade_part_piece, viewGroup, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }

            // A recycled row may still run the previous part's timer; cancelling and unregistering
            // it stops stale ticks from writing into this row.
            if (holder.dateCountDownTimer != null) {
                countDownTimers.remove(holder.dateCountDownTimerReference);
                holder.dateCountDownTimer.cancel();
                holder.dateCountDownTimer = null;
            }

            final Part part = getItem(i);
            holder.partName.setText(part.model.toUpperCase());
            holder.partImage.setImageDrawable(getResources().getDrawable(techTree.getPartCategory(part.categoryId).getImageResource()));
            // Stats are offered in order power, weight, skidpad, braking, so only the first two
            // non-zero stats are shown.
            holder.resetStats();
            // Power
            if (part.baseStats.power != 0) {
                // Orders the magnitudes of base and base+range, then restores the base's sign. For
                // example, base -10 with range -5 gives magnitudes 10 and 15, shown as -10 and
                // -15. Base 10 with range 5 gives 10 and 15.
                int min = Math.min(Math.abs(part.baseStats.power), Math.abs(part.baseStats.power + part.statsRange.power));
                int max = Math.max(Math.abs(part.baseStats.power), Math.abs(part.baseStats.power + part.statsRange.power));

                if (part.baseStats.power < 0) {
                    min *= -1;
                    max *= -1;
                }
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_power),
                        PartStats.formatPower(min), PartStats.formatPower(max));
            }
            // Weight
            if (part.baseStats.weight != 0) {
                // Same magnitude-then-sign rule as power, applied to weight.
                int min = Math.min(Math.abs(part.baseStats.weight), Math.abs(part.baseStats.weight + part.statsRange.weight));
                int max = Math.max(Math.abs(part.baseStats.weight), Math.abs(part.baseStats.weight + part.statsRange.weight));

                if (part.baseStats.weight < 0) {
                    min *= -1;
                    max *= -1;
                }
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_weight),
                        PartStats.formatWeight(min), PartStats.formatWeight(max));
            }
            // Skid pad
            if (part.baseStats.skidpad != 0) {
                // Same rule in float for skidpad.
                float min = Math.min(Math.abs(part.baseStats.skidpad), Math.abs(part.baseStats.skidpad + part.statsRange.skidpad));
                float max = Math.max(Math.abs(part.baseStats.skidpad), Math.abs(part.baseStats.skidpad + part.statsRange.skidpad));

                if (part.baseStats.skidpad < 0) {
                    min *= -1;
                    max *= -1;
                }
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_skidpad),
                        PartStats.formatSkidpad(min), PartStats.formatSkidpad(max));
            }
            // Braking distance
            if (part.baseStats.brakingDistance != 0) {
                // Same rule in float for braking distance.
                float min = Math.min(Math.abs(part.baseStats.brakingDistance), Math.abs(part.baseStats.brakingDistance + part.statsRange.brakingDistance));
                float max = Math.max(Math.abs(part.baseStats.brakingDistance), Math.abs(part.baseStats.brakingDistance + part.statsRange.brakingDistance));

                if (part.baseStats.brakingDistance < 0) {
                    min *= -1;
                    max *= -1;
                }
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_braking),
                        PartStats.formatBrakingDistance(min), PartStats.formatBrakingDistance(max));
            }

            holder.ensureStats();

            int count = 0;
            int total = 0;
            // total counts active components, and count counts those owned at least once. For
            // example, 4 active with 3 owned gives "3 of 4".
            for (PartComponent comp: part.getActivePartComponents()) {
                if (componentsOwned.get(comp.id) != null && componentsOwned.get(comp.id).count > 0) {
                    count++;
                }
                total++;
            }

            holder.setPieceCount(count, total);

            final Date serverTime = dateManager.getCurrentServerDate();
            UserPart partBeingBuilt = null;
            final List<UserPart> ownedPart = car.getOwnedPart(techTree, part);
            for (UserPart ownedPartItem : ownedPart) {
                // The first owned copy whose built time is still in the future is the one shown as
                // building.
                if (ownedPartItem.getBuiltTime() != null && ownedPartItem.getBuiltTime().after(serverTime)) {
                    partBeingBuilt = ownedPartItem;
                    break;
                }
            }

            // Baseline for recycled rows; setState below sets the final visibility of both views.
            holder.readyView.setVisibility(View.INVISIBLE);
            holder.speedUpButton.setVisibility(View.VISIBLE);
            holder.partImageBg.setColorFilter(Color.parseColor("#31d9c7"), PorterDuff.Mode.MULTIPLY);

            if (partBeingBuilt != null) {
                final ItemViewHolder finalHolder = holder;
                holder.setState(ItemViewHolder.STATE_BUILDING);

                // Counts down from the part's built time relative to server time, ticking each
                // second. A tick at 90500 ms shows the remaining time and prices the skip on 90
                // whole seconds.
                holder.dateCountDownTimer = new DateCountDownTimer(partBeingBuilt.getBuiltTime(), serverTime, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // A timer outliving the fragment's attachment cancels itself, since
                        // resources and the dialog need the fragment attached.
                        if (!isAdded()) {
                            this.cancel();
                            return;
                        }
                        finalHolder.setBuildingTime(apeUtility.getDurationTimeNumericHMS(millisUntilFinished));
                        finalHolder.setSpeedUpCost(Purchase.premiumCostToSkipWaitTime((int)(millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        if (!isAdded()) {
                            return;
                        }
                        // Shows zero time and returns the row to STATE_NORMAL; the ready state
                        // appears only when the row is bound again.
                        finalHolder.setBuildingTime(apeUtility.getDurationTimeNumericHMS(0));
                        finalHolder.setState(ItemViewHolder.STATE_NORMAL);
                    }
                }.start();

                // Registered so onPause can cancel it; the weak reference does not keep the timer
                // alive.
                holder.dateCountDownTimerReference = new WeakReference<CountDownTimer>(holder.dateCountDownTimer);
                countDownTimers.add(holder.dateCountDownTimerReference);
                final UserPart finalPartBeingBuilt = partBeingBuilt;
                // Listeners are set only for building rows; in other states setState hides the
                // speed-up button.
                holder.speedUpButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Garage_Part_List_Speed_Up_Click"));
                holder.speedUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displaySpeedUpDialog(car, finalPartBeingBuilt);
                    }
                });
            }
            else if (count == total && total > 0 && part.available) {
                holder.setState(ItemViewHolder.STATE_READY);
            } else if (!part.available) {
                holder.setState(ItemViewHolder.STATE_UNAVAILABLE);
            } else {
                holder.setState(ItemViewHolder.STATE_NORMAL);
            }

            // Only the tutorial's highlighted part shows the arrow; every other row hides it,
            // which also clears arrows left on recycled rows.
            if (highlightTutorialPartId == part.id) {
                holder.tutorialArrowAnimator.showArrow(true);
            } else {
                holder.tutorialArrowAnimator.showArrow(false);
            }

            return convertView;
        }
    }
}
