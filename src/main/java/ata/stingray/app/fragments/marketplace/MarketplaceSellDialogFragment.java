/*
 * Lets the player set an amount and list a part component on the marketplace. onCreate reads the
 * component from arguments and requests sell info right away. The MarketplaceSellInfoEvent reply
 * seeds the amount field with the average price and stores the listings remaining and the premium
 * cost. The amount exists only as text in its view, which the step buttons and onCreateListing
 * parse. Listing either sends a normal request, closing on a successful
 * MarketplaceListingCreatedEvent, or, with no listings left, replaces this dialog with the
 * maxed-listings dialog.
 */
package ata.stingray.app.fragments.marketplace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceListingCreatedEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceSellInfoEvent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class MarketplaceSellDialogFragment extends BaseStyledDialogFragment {

	public static final String TAG                 = MarketplaceSellDialogFragment.class.getCanonicalName();
	public static final String ARG_COMPONENT       = "arg_component";
	public static final String ARG_RELIST_AMOUNT   = "arg_relist_amount";
	@Inject                                        StingrayTechTree techTree;
	@Inject                                        StingrayClient stingrayClient;
	@Inject                                        CallbackCreator cbCreator;
	@InjectView(R.id.marketplace_sell_item_name)   TextView itemName;
	@InjectView(R.id.marketplace_sell_item_type)   TextView itemType;
	@InjectView(R.id.marketplace_sell_item_detail) TextView itemDetail;
	@InjectView(R.id.marketplace_sell_component_name) TextView componentName;

	@InjectView(R.id.marketplace_sell_amount) TextView amount;

	@InjectView(R.id.marketplace_sell_crate_count) TextView crateCount;
	@InjectView(R.id.marketplace_sell_crate_type)  TextView crateType;


	/**
	 * This stays 0 until onMarketplaceSellInfoEvent runs, so pressing sell before then takes the
	 * maxed-listings path.
	 */
	protected                                      int listingsRemaining;
	/**
	 * This is also 0 until sell info arrives. It is only passed on to
	 * MarketplaceMaxedListingsDialogFragment.
	 */
	protected int premiumListingCost;

	protected PartComponent component;
	protected                                      int relistAmount;

	public static MarketplaceSellDialogFragment newInstance(final PartComponent component, int relistAmount) {
		final Bundle args = new Bundle();
		args.putParcelable(ARG_COMPONENT, component);
		args.putInt(ARG_RELIST_AMOUNT, relistAmount);

		MarketplaceSellDialogFragment fragment = new MarketplaceSellDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.component = getArguments().getParcelable(ARG_COMPONENT);
			this.relistAmount = getArguments().getInt(ARG_RELIST_AMOUNT);
		}

		// The request goes out before the view exists and dereferences component, so the arguments
		// must hold a component. The callback is built for MarketplaceSellInfoEvent, the type
		// onMarketplaceSellInfoEvent handles.
		this.stingrayClient.getMarketplaceSellInfo(this.component.id,
		                                           cbCreator.forEvent(MarketplaceSellInfoEvent.class));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_marketplace_sell, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Views.inject(this, view);

		// The part, its category and the car type are each looked up in the tech tree by the
		// component's ids. Item name and detail get the same car-plus-part text, such as "Coupe
		// Turbo".
		Part part = techTree.getPart(component.partId);
		PartCategory category = techTree.getPartCategory(part.categoryId);
		CarType car = techTree.getCarType(component.carId);

		this.itemName.setText(car.model + " " + part.model);
		this.itemDetail.setText(car.model + " " + part.model);
		this.itemType.setText(category.category + " " + category.subCategory);

		this.componentName.setText(component.name);

		this.crateType.setText(car.model);
	}

	@OnClick(R.id.marketplace_sell_decrement_btn)
	public void onDecrementPrice() {
		// The amount text must parse as an int, or Integer.valueOf throws NumberFormatException.
		// The value is lowered only while above 1, so "5" becomes "4" and "1" stays "1".
		Integer i = Integer.valueOf(this.amount.getText().toString());
		if (i > 1) amount.setText(Integer.toString(i - 1));
	}

	@OnClick(R.id.marketplace_sell_increment_btn)
	public void onIncrementPrice() {
		// No upper limit is applied, so "5" becomes "6".
		Integer i = Integer.valueOf(this.amount.getText().toString());
		amount.setText(Integer.toString(i + 1));
	}

	@OnClick(R.id.marketplace_sell_btn)
	public void onCreateListing() {
		int listAmount = Integer.valueOf(this.amount.getText().toString());
		// A normal listing passes premium false and cost 0. It needs listingsRemaining above 0,
		// which only the sell-info reply sets.
		if (listingsRemaining > 0) {
			this.stingrayClient.createMarketplaceListing(this.component.id,
			                                             listAmount, false, 0,
			                                             cbCreator.forEvent(MarketplaceListingCreatedEvent.class));
		}
		else {
			// This dialog closes first. The maxed-listings dialog is then shown through the same
			// fragment manager, carrying the parsed amount and the premiumListingCost from sell
			// info.
			dismiss();
			MarketplaceMaxedListingsDialogFragment maxedListingsDialogFragment = MarketplaceMaxedListingsDialogFragment.newInstance(this.component, listAmount, this.premiumListingCost);
			maxedListingsDialogFragment.show(getFragmentManager(), MarketplaceMaxedListingsDialogFragment.TAG);
		}
	}

	@Subscribe
	public void onMarketplaceSellInfoEvent(final MarketplaceSellInfoEvent ev) {
		// The average price replaces any amount already entered, so a price of 120 shows "120".
		this.amount.setText(Integer.toString(ev.averagePrice));
		this.listingsRemaining = ev.listingsRemaining;
		premiumListingCost = ev.premiumListingCost;
	}

	@Subscribe
	public void onMarketplaceListingCreated(final MarketplaceListingCreatedEvent ev) {
		// The dialog stays open on an error. The event is a GameStateEvent: AccountStore already
		// toasts the server's reason.
		if (ev.error != null) {
			return;
		}
		// Only this dialog closes here, whereas the maxed-listings dialog posts
		// DismissAllDialogsEvent on success.
		dismiss();
	}

	@Subscribe
	public void onDismissAllDialogs(final DismissAllDialogsEvent ev) {
		dismiss();
	}
	@Subscribe
	public void onCratesEvent(final CratesEvent ev) {
		// A null crates collection and a missing entry for the component's carId both show "YOU
		// OWN: 0X". A count of 2 shows "YOU OWN: 2X".
		if(ev.crates != null && ev.crates.get(component.carId) != null) {
			crateCount.setText("YOU OWN: " + ev.crates.get(component.carId).count + "X");
		}
		else {
			crateCount.setText("YOU OWN: 0X");
		}
	}
}
