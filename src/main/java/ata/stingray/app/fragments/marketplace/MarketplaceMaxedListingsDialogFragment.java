/*
 * Shows the dialog that the sell dialog opens when no listings remain, where the player can pay
 * for a premium listing of a part component instead. newInstance packs the component, amount and
 * premium cost into arguments. onCreate reads them back into fields, and onViewCreated fills the
 * title and button text from them. Pressing the premium button sends a premium
 * createMarketplaceListing request. A successful MarketplaceListingCreatedEvent then posts
 * DismissAllDialogsEvent, which this dialog also answers by dismissing itself.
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
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceListingCreatedEvent;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.widget.StyledButton;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class MarketplaceMaxedListingsDialogFragment extends BaseStyledDialogFragment {

	public static final String TAG = MarketplaceMaxedListingsDialogFragment.class.getCanonicalName();
	protected static final String ARG_COMPONENT           = "arg_component";
	protected static final String ARG_AMOUNT              = "arg_amount";
	protected static final String ARG_PREMIUM_LISTING_COST = "arg_premium_listing_cost";
	@InjectView(R.id.dialog_close_btn)                        StyledButton closeButton;
	@InjectView(R.id.marketplace_maxed_listings_title)        TextView title;
	@InjectView(R.id.marketplace_place_premium_listing_btn)   StyledButton placePremiumListingButton;
	@Inject                                                   StingrayClient stingrayClient;
	@Inject                                                   CallbackCreator cbCreator;
	protected                                                 PartComponent component;
	protected                                                 int listAmount;
	protected                                                 int premiumListingCost;

	/**
	 * The values are kept in the arguments Bundle rather than only in fields, so the framework can
	 * hand them back when it re-creates the fragment. PartComponent must be Parcelable for
	 * putParcelable.
	 */
	public static MarketplaceMaxedListingsDialogFragment newInstance(final PartComponent component, final int listAmount,
	                                                                 final int premiumListingCost) {
		final Bundle args = new Bundle();
		args.putParcelable(ARG_COMPONENT, component);
		args.putInt(ARG_AMOUNT, listAmount);
		args.putInt(ARG_PREMIUM_LISTING_COST, premiumListingCost);

		MarketplaceMaxedListingsDialogFragment fragment = new MarketplaceMaxedListingsDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: component is null and both ints are 0.
		if (getArguments() != null) {
			this.component = getArguments().getParcelable(ARG_COMPONENT);
			this.listAmount = getArguments().getInt(ARG_AMOUNT);
			this.premiumListingCost = getArguments().getInt(ARG_PREMIUM_LISTING_COST);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_marketplace_maxed_listings, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views.inject must come before the setText calls, because it is what assigns title and
		// placePremiumListingButton.
		Views.inject(this, view);

		this.title.setText(this.component.name);
		// Two spaces separate the cost and the label. A premiumListingCost of 50 shows "50  LIST".
		this.placePremiumListingButton.setText(premiumListingCost + "  LIST");
	}

	@OnClick(R.id.dialog_close_btn)
	public void onClose() {
		dismiss();
	}

	@OnClick(R.id.marketplace_place_premium_listing_btn)
	public void onPlacePremiumListing() {
		// Requests a listing of listAmount units of the component with the premium flag true and
		// the stored cost. The callback is built for MarketplaceListingCreatedEvent, the type
		// onMarketplaceListingCreated handles. Nothing here dismisses the dialog, so it stays open
		// until that event arrives.
		this.stingrayClient.createMarketplaceListing(this.component.id, this.listAmount, true, this.premiumListingCost, cbCreator.forEvent(MarketplaceListingCreatedEvent.class));
	}

	@Subscribe
	public void onMarketplaceListingCreated(final MarketplaceListingCreatedEvent ev) {
		// The dialog stays open on an error. The event is a GameStateEvent: AccountStore already
		// toasts the server's reason.
		if (ev.error != null) {
			return;
		}
		// On success, every dialog subscribed to DismissAllDialogsEvent is asked to close,
		// including this one through onDismissAllDialogs.
		bus.post(new DismissAllDialogsEvent());
	}

	@Subscribe
	public void onDismissAllDialogs(final DismissAllDialogsEvent ev) {
		dismiss();
	}
}
