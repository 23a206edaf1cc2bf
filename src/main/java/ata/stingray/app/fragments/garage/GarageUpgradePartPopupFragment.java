/*
 * Shows a popup for one upgrade part on one car, covering its stat ranges, build cost, the grid of
 * pieces needed to build it, and whether that part was built before. The car and part come from
 * the fragment arguments. onViewCreated injects the views, installs the piece grid and fills
 * everything through updatePart, then onStart animates the stat bars in. Bus events feed state in:
 * ComponentsEvent replaces the owned-piece map and reruns updatePart, BankAccountEvent recolors
 * the cost label, and TutorialStateEvent toggles a pointing arrow. When every piece is owned, the
 * build button replaces the close button. A successful CreatePartEvent pops the popup off the back
 * stack.
 */
package ata.stingray.app.fragments.garage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.DisplayMarketplaceBidEvent;
import ata.stingray.core.events.client.DisplayMarketplaceSellEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.server.car.CreatePartEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.PartStats;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.UserPartComponent;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.CurrencyFormatter;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GarageUpgradePartPopupFragment extends BaseFragment {
    public static final String TAG = GarageUpgradePartPopupFragment.class.getCanonicalName();
    public static final String ARG_CAR = "arg_car";
    public static final String ARG_PART = "arg_part";

    @Inject CallbackCreator cbCreator;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayTechTree techTree;
    @Inject StingrayTechTree stingrayTechTree;
    @Inject AccountStore accountStore;

    private Car car;
    private Part part;
    /**
     * Set by updatePart and read by every PieceAdapter.getView call, so tiles only show a new
     * value once they are redrawn.
     */
    private boolean allPiecesOwned;
    /**
     * Created by the first matching tutorial event and dropped in onPause, so null means no arrow
     * is being driven.
     */
    private TutorialArrowAnimator arrowAnimator;

    /**
     * Maps a piece id to the user's owned component. It starts empty, so every piece counts as
     * unowned until a ComponentsEvent with a non-null map arrives. A missing key and a count of 0
     * both mean not owned.
     */
    private SparseArray<UserPartComponent> componentsOwned = new SparseArray<UserPartComponent>();

    @InjectView(R.id.garage_update_part_detail_container) LinearLayout fragmentContainer;
    @InjectView(R.id.garage_update_part_detail_part_name) TextView partName;
    @InjectView(R.id.garage_update_part_detail_part_model) TextView partModel;
    @InjectView(R.id.garage_update_part_detail_car) TextView carModel;

    @InjectView(R.id.garage_update_part_detail_preview) ImageView previewView;
    @InjectView(R.id.garage_update_part_detail_preview_background) ImageView previewBackgroundView;

    @InjectView(R.id.garage_update_part_detail_checkmark) ImageView readyCheckmark;

    @InjectView(R.id.garage_update_part_detail_power_container) ViewGroup powerView;
    @InjectView(R.id.garage_update_part_detail_weight_container) ViewGroup weightView;
    @InjectView(R.id.garage_update_part_detail_braking_container) ViewGroup brakingView;
    @InjectView(R.id.garage_update_part_detail_skidpad_container) ViewGroup skidpadView;

    @InjectView(R.id.garage_update_part_detail_power) TextView horsepowerTextView;
    @InjectView(R.id.garage_update_part_detail_weight) TextView weightTextView;
    @InjectView(R.id.garage_update_part_detail_braking) TextView brakingTextView;
    @InjectView(R.id.garage_update_part_detail_skidpad) TextView skidpadTextView;

    @InjectView(R.id.garage_upgrade_part_detail_collect) TextView hintView;
    @InjectView(R.id.garage_upgrade_part_detail_grid) GridView piecesGrid;
    @InjectView(R.id.garage_upgrade_part_detail_cost_label) TextView buildCostLabel;
    @InjectView(R.id.garage_upgrade_part_detail_cost) TextView buildCost;
    @InjectView(R.id.garage_upgrade_part_detail_previously_built) TextView previouslyBuiltView;
    @InjectView(R.id.garage_upgrade_part_detail_build_btn) Button buildBtn;
    @InjectView(R.id.dialog_close_btn) Button closeBtn;
    @InjectView(R.id.garage_upgrade_part_tutorial_arrow) ImageView tutorialArrow;

    /**
     * Created in onViewCreated. updatePart dereferences it, so updatePart cannot run before the
     * view exists.
     */
    private PieceAdapter pieceAdapter;

    /**
     * Backs the pieces grid with the current part's active components, one tile per component, and
     * colors each tile by ownership.
     */
    class PieceAdapter extends BaseAdapter {
        private Part currentPart;

        public void setCurrentPart(Part currentPart) {
            this.currentPart = currentPart;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no part set yet, the grid reports zero tiles instead of touching a null part.
            return currentPart != null ? currentPart.getActivePartComponents().size() : 0;
        }

        @Override
        public PartComponent getItem(int i) {
            // The grid only asks for positions below getCount, which guarantees currentPart is
            // non-null here.
            return currentPart.getActivePartComponents().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Nullable
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycles tiles through the view tag. A fresh tile is inflated and its holder stored
            // in the tag; a recycled tile gets its holder back from the tag. Every holder field is
            // then rewritten for position i, so nothing from the previous piece carries over.
            ItemViewHolder holder;

            if (view != null) {
                holder = (ItemViewHolder)view.getTag();
            }
            else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_upgrade_piece, viewGroup, false);
                holder = new ItemViewHolder(view);
                view.setTag(holder);
            }

            final PartComponent piece = getItem(i);

            holder.name.setText(piece.name.toUpperCase());
            // An owned piece can be sold on the marketplace; tiles are recycled, so the unowned
            // branch below replaces this listener with its bid.
            holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bus.post(new DisplayMarketplaceSellEvent(piece));
                }
            });

            // While all pieces are owned, every tile gets the same background whatever its own
            // count. Otherwise a tile counts as owned only if its entry exists and its count is
            // above 0.
            if (allPiecesOwned) {
                holder.backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.garage_upgrade_piece_bg_all_owned));
            }
            else if (componentsOwned.get(piece.id) != null && componentsOwned.get(piece.id).count > 0) {
                holder.backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.garage_upgrade_piece_bg_owned));
            }
            else {
                holder.backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.garage_upgrade_piece_bg_unowned));
                holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bus.post(new DisplayMarketplaceBidEvent(piece));
                    }
                });
            }

            // The icon is the part category's image, not a per-piece one, so all tiles in one
            // popup share it. It is read from the fragment's part field rather than from
            // currentPart.
            holder.icon.setImageDrawable(getResources().getDrawable(techTree.getPartCategory(part.categoryId).getImageResource()));
            return view;
        }

        /**
         * Created once per inflated tile and kept in its tag. Injection fills its three fields
         * from the tile view.
         */
        class ItemViewHolder {
            @InjectView(R.id.garage_upgrade_piece_background) View backgroundView;
            @InjectView(R.id.garage_upgrade_piece_name) TextView name;
            @InjectView(R.id.garage_upgrade_piece_icon) ImageView icon;

            ItemViewHolder(View view) {
                Views.inject(this, view);
            }
        }

    }

    /**
     * Stores the car and part as parcelables in the arguments so they survive the fragment being
     * recreated. onCreate and onResume read them back.
     */
    public static GarageUpgradePartPopupFragment newInstance(Car car, Part part) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CAR, car);
        args.putParcelable(ARG_PART, part);

        GarageUpgradePartPopupFragment fragment = new GarageUpgradePartPopupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so any data has
     * to come in through newInstance's arguments.
     */
    public GarageUpgradePartPopupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected from newInstance. Without them car and part stay null, and
        // updatePart dereferences both.
        if (getArguments() != null) {
            car = getArguments().getParcelable(ARG_CAR);
            part = getArguments().getParcelable(ARG_PART);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_upgrade_part_popup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        // Returning true consumes every touch that reaches the popup container, so taps on the
        // popup do not fall through to the views behind it.
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        piecesGrid.setAdapter(pieceAdapter = new PieceAdapter());
        // With three columns, for example, six pieces fill two rows and seven spill into a third.
        piecesGrid.setNumColumns(3);

        // updatePart runs before resetUiAnimation, so the shown stat rows end up INVISIBLE until
        // startUiAnimation, called from onStart, shows them.
        updatePart();
        resetUiAnimation();
    }

    /**
     * Rebuilds all popup content from part, car and componentsOwned. Each visibility, text and
     * color is set explicitly on every run, so repeated calls from ComponentsEvent fully refresh
     * the view.
     */
    public void updatePart() {
        pieceAdapter.setCurrentPart(part);

        //only show stats if they are non-zero, go grab the base stats of the part -- stats range is range only
        powerView.setVisibility(View.GONE);
        weightView.setVisibility(View.GONE);
        brakingView.setVisibility(View.GONE);
        skidpadView.setVisibility(View.GONE);

        // For example, a base power of 0 with a range of 15 still shows the power row, while 0 and
        // 0 leave it GONE. GONE rows are then left alone by resetUiAnimation and by the animation
        // start listener.
        if (part.baseStats.power != 0 || part.statsRange.power != 0) {
            powerView.setVisibility(View.VISIBLE);
            horsepowerTextView.setText(PartStats.getPowerRange(part.baseStats.power, part.statsRange.power));
        }
        if (part.baseStats.weight != 0 || part.statsRange.weight != 0) {
            weightView.setVisibility(View.VISIBLE);
            weightTextView.setText(PartStats.getWeightRange(part.baseStats.weight, part.statsRange.weight));
        }
        if (part.baseStats.brakingDistance != 0.0f || part.statsRange.brakingDistance != 0.0f) {
            brakingView.setVisibility(View.VISIBLE);
            brakingTextView.setText(PartStats.getBrakingDistanceRange(part.baseStats.brakingDistance, part.statsRange.brakingDistance));
        }
        if (part.baseStats.skidpad != 0.0f || part.statsRange.skidpad != 0.0f) {
            skidpadView.setVisibility(View.VISIBLE);
            skidpadTextView.setText(PartStats.getSkidpadRange(part.baseStats.skidpad, part.statsRange.skidpad));
        }

        buildCost.setText(CurrencyFormatter.formatLong(part.cost));

        //count how many of the part's components are owned
        int owned = 0, components = 0;
        // owned counts pieces that have an entry with a count above 0, while components counts
        // every active piece. For example, 4 owned out of 5 leaves the popup in the collecting
        // state.
        for (PartComponent piece : part.getActivePartComponents()) {
            UserPartComponent owns = componentsOwned.get(piece.id);
            if (owns != null && owns.count > 0) {
                owned++;
            }
            components++;
        }

        PartCategory category = stingrayTechTree.getPartCategory(part.categoryId);
        previewView.setImageDrawable(getResources().getDrawable(category.getImageResource()));
        previewBackgroundView.setColorFilter(Color.parseColor("#ff5164"), PorterDuff.Mode.MULTIPLY);

        partName.setText(techTree.getPartCategory(part.categoryId).subCategory.toUpperCase());
        partModel.setText(part.model.toUpperCase());
        carModel.setText(Html.fromHtml(String.format(getResources().getString(R.string.part_popup_car), techTree.getCarType(part.carId).model)));

        PartCategory partCategory = techTree.getPartCategory(part.categoryId);
        //all components owned
        if (components == owned && components > 0) {
            // Reached only when every piece is owned and there is at least one piece. A part with
            // no active pieces therefore stays in the collecting state and keeps the close button.
            buildBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.GONE);

            hintView.setText(R.string.garage_upgrade_part_collection_complete);
            hintView.setTextColor(getResources().getColor(R.color.stingray_bright_yellow));
            readyCheckmark.setVisibility(View.VISIBLE);
            // PieceAdapter.getView reads this flag and gives every tile the all-owned background
            // while it is true.
            allPiecesOwned = true;
            pieceAdapter.notifyDataSetChanged();
        }
        else {
            buildBtn.setVisibility(View.GONE);
            closeBtn.setVisibility(View.VISIBLE);

            hintView.setText(R.string.garage_upgrade_piece_grid_header_text);
            hintView.setTextColor(getResources().getColor(R.color.stingray_red));
            readyCheckmark.setVisibility(View.INVISIBLE);
            allPiecesOwned = false;
        }
        
        //is this a part that was previously built?
        boolean inList = false;
        // car.parts groups the car's built parts by category. A missing category means nothing of
        // that kind was built, so the label stays hidden. The loop matches on the part's type id
        // and stops at the first hit.
        List<UserPart> userCategoryParts = car.parts.get(partCategory.category);
        if (userCategoryParts != null) {
            for (UserPart userPart : userCategoryParts) {
                if (userPart.typeId == part.id) {
                    inList = true;
                    break;
                }
            }
        }
        if (inList) {
            previouslyBuiltView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the label's space reserved, so the layout does not
            // shift between built and unbuilt parts.
            previouslyBuiltView.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void onBankAccountUpdate(BankAccountEvent ev) {
        // Cash equal to the cost counts as affordable and shows yellow. For example, a cost of 500
        // with 499 cash turns the label red. This check uses the event's account, while
        // onBuildPart reads accountStore.
        if (ev.bankAccount.cash >= part.cost) {
            buildCostLabel.setTextColor(getResources().getColor(R.color.stingray_bright_yellow));
        }
        else {
            buildCostLabel.setTextColor(getResources().getColor(R.color.stingray_red));
        }
    }

    @Subscribe
    public void onComponentsEvent(ComponentsEvent ev) {
        // A null map is ignored and the previous ownership is kept. Otherwise the new map replaces
        // componentsOwned, and updatePart recomputes the counts, buttons and hint.
        if (ev.components != null) {
            componentsOwned = ev.components;
            pieceAdapter.notifyDataSetChanged();
            updatePart();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        startUiAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads car and part from the arguments on every resume, replacing the values read in
        // onCreate. Unlike onCreate, there is no null check here, so the arguments must be
        // present.
        car = getArguments().getParcelable(ARG_CAR);
        part = getArguments().getParcelable(ARG_PART);

        // Hides the status bar while the popup is in front. onPause posts the restore event, so
        // these two posts stay paired.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarStateEvent());

        // Releases the tutorial arrow. The next matching TutorialStateEvent builds a new animator.
        if (arrowAnimator != null) {
            arrowAnimator.cleanup();
            arrowAnimator = null;
        }
    }

    @Subscribe
    public void onCreatePart(CreatePartEvent ev) {
        // Success closes the popup. A network error shows a toast, and any other error leaves the
        // popup open with no message from this handler.
        if (ev.error == null) {
            getFragmentManager().popBackStack();
        }
        else if (ev.error.isNetworkError()) {
            bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
        }
    }

    @OnClick(R.id.garage_upgrade_part_detail_build_btn)
    public void onBuildPart() {
        // For example, a cost of 1200 with 1000 cash opens the cash store with a shortfall of 200,
        // while a cost equal to the cash goes on to build. The shortfall is cast to int.
        if (part.cost > accountStore.bankAccount.cash) {
            bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.CASH, (int)(part.cost - accountStore.bankAccount.cash)));
        }
        else {
            // The callback is created for CreatePartEvent, which onCreatePart handles to close the
            // popup or report a network error.
            stingrayClient.createPart(car.id, part.id, cbCreator.forEvent(CreatePartEvent.class, true));
        }
    }

    @OnClick(R.id.dialog_close_btn)
    public void onClose() {
        getFragmentManager().popBackStack();
    }

    /**
     * Hides the shown stat rows without freeing their space, so the scale animation can reveal
     * them in place. Rows already GONE stay GONE, so absent stats never appear.
     */
    private void resetUiAnimation() {
        if (powerView.getVisibility() != View.GONE) powerView.setVisibility(View.INVISIBLE);
        if (skidpadView.getVisibility() != View.GONE) skidpadView.setVisibility(View.INVISIBLE);
        if (brakingView.getVisibility() != View.GONE) brakingView.setVisibility(View.INVISIBLE);
        if (weightView.getVisibility() != View.GONE) weightView.setVisibility(View.INVISIBLE);
    }

    /**
     * Grows each stat bar from zero width to full over 400 ms with a decelerating curve. Rows
     * hidden by resetUiAnimation become visible when the animation starts. GONE rows are animated
     * as well but stay out of the layout.
     */
    private void startUiAnimation() {
        bus.post(new StartAudioOneShotEvent("Garage_Upgrade_Part_Detail_Stat_Anim"));

        //animate the bar widths
        AnimatorSet detailsAnimator = new AnimatorSet();
        detailsAnimator.playTogether(ObjectAnimator.ofFloat(powerView, "scaleX", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(skidpadView, "scaleX", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(brakingView, "scaleX", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(weightView, "scaleX", 0.0f, 1.0f));
        detailsAnimator.setDuration(400);
        detailsAnimator.setInterpolator(new DecelerateInterpolator());

        detailsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // Only INVISIBLE rows are switched to VISIBLE, so rows that updatePart left GONE
                // stay hidden.
                if (powerView.getVisibility() == View.INVISIBLE) powerView.setVisibility(View.VISIBLE);
                if (skidpadView.getVisibility() == View.INVISIBLE) skidpadView.setVisibility(View.VISIBLE);
                if (brakingView.getVisibility() == View.INVISIBLE) brakingView.setVisibility(View.VISIBLE);
                if (weightView.getVisibility() == View.INVISIBLE) weightView.setVisibility(View.VISIBLE);
            }
        });

        detailsAnimator.start();

        // A pivot at x = 0 makes scaleX grow each row from its left edge instead of the default
        // center.
        powerView.setPivotX(0.0f);
        skidpadView.setPivotX(0.0f);
        brakingView.setPivotX(0.0f);
        weightView.setPivotX(0.0f);
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        //if we're highlighting this particular part, show the arrow
        Integer highlightTutorialPartId = ev.getFirstActionIntData("highlight_garage_upgrade_piece");
        // The tutorial data is a part id, and the arrow shows only when it equals this popup's
        // part. Any other event hides an existing arrow. The null check must come first, because
        // the comparison unboxes the Integer.
        if (highlightTutorialPartId != null && highlightTutorialPartId == part.id) {
            // The animator is made once and reused for later events until onPause drops it.
            if (arrowAnimator == null) {
                arrowAnimator = new TutorialArrowAnimator(tutorialArrow);
                arrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
            }

            arrowAnimator.showArrow(true);
        }
        else if (arrowAnimator != null) {
            arrowAnimator.showArrow(false);
        }
    }
}
