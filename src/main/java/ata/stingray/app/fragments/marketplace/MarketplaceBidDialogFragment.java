/*
 * Runs a dialog for bidding on one marketplace part component, passed in as a parcelable argument.
 * onCreate reads the component and asks the server for bid info. onViewCreated binds the views and
 * fills the item labels from the tech tree. The bid info reply sets the default amount, the
 * remaining-bid count and the premium cost, and may start a once-per-second countdown on a Handler
 * that onDestroy cancels. Bids go out through purchaseComponent, and the result returns through
 * onMarketplaceComponentPurchased, which either dismisses into a success dialog or shows the
 * failure and refreshes the bid info. numBidsLeft decides whether placing a bid sends a request or
 * switches to the premium confirmation layout.
 */
package ata.stingray.app.fragments.marketplace;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceBidInfoEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceComponentPurchasedEvent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.widget.StyledButton;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Bid or buy dialog
 *
 */
public class MarketplaceBidDialogFragment extends BaseStyledDialogFragment {
	/**
	 * Used as the fragment-manager tag when the dialog is shown.
	 */
	public static final String TAG = MarketplaceBidDialogFragment.class.getCanonicalName(); 
	public static final String ARG_COMPONENT = "arg_component";
	
	@InjectView(R.id.marketplace_bid_title) TextView title;
	@InjectView(R.id.marketplace_bid_subtitle) TextView subtitle;
	
	@InjectView(R.id.marketplace_bid_amount_layout) LinearLayout regularBidLayout;
	@InjectView(R.id.marketplace_bid_amount) TextView amount;
	@InjectView(R.id.marketplace_bid_premium_confirmation_layout) LinearLayout premiumBidLayout;
	@InjectView(R.id.marketplace_bid_place_premium_btn) StyledButton placePremiumBidButton;
	@InjectView(R.id.marketplace_bid_wait_btn) StyledButton waitBidButton;
	
	@InjectView(R.id.marketplace_bid_crate_count) TextView crateCount;
	@InjectView(R.id.marketplace_bid_crate_type) TextView crateType;
	@InjectView(R.id.marketplace_bid_item_name) TextView itemName;
	@InjectView(R.id.marketplace_bid_item_type) TextView itemType;
	@InjectView(R.id.marketplace_bid_item_detail) TextView itemDetail;
	@InjectView(R.id.marketplace_bid_component_name) TextView componentName;
	
	protected PartComponent component;
	protected int numBidsLeft;
	protected int bidTimeoutExpireTimestamp;
	
	@Inject CallbackCreator cbCreator;
	@Inject ApeUtility apeUtility;
	@Inject StingrayTechTree techTree;
	@Inject StingrayClient stingrayClient;
	
	/**
	 * Passes the component through the arguments Bundle rather than a field, so onCreate can read
	 * it back under ARG_COMPONENT.
	 */
	public static MarketplaceBidDialogFragment newInstance(PartComponent component) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_COMPONENT, component);
		MarketplaceBidDialogFragment fragment = new MarketplaceBidDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			component = getArguments().getParcelable(ARG_COMPONENT);
		}
		
		refreshBidInfo();
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_marketplace_bid, container, false);
	}
	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Views.inject(this, view);
		
		// component must be non-null here; it is only set when arguments were supplied, as
		// newInstance does.
		Part part = techTree.getPart(component.partId);
		PartCategory category = techTree.getPartCategory(part.categoryId);
		CarType car = techTree.getCarType(component.carId);
		
		itemName.setText(car.model + " " + part.model);
		itemDetail.setText(car.model + " " + part.model);
		itemType.setText(category.category + " " + category.subCategory);
		componentName.setText(component.name);
		crateType.setText(car.model);
	}
	
	@OnClick (R.id.marketplace_bid_place_btn)
	public void onPlaceBid() {
		// With bids left, the typed amount is sent at once. At zero, nothing is sent; the premium
		// confirmation layout appears instead, and its button sends the request.
		if (numBidsLeft > 0) {
			// Integer.valueOf throws NumberFormatException if the amount text is not a plain
			// integer.
			int bidAmount = Integer.valueOf(amount.getText().toString());
			stingrayClient.purchaseComponent(component.id, bidAmount, cbCreator.forEvent(MarketplaceComponentPurchasedEvent.class));
		}
		else {
			// Show confirm premium buy UI
			regularBidLayout.setVisibility(View.GONE);
			premiumBidLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@OnClick (R.id.marketplace_bid_place_premium_btn)
	public void onPlacePremiumBid() {
		int bidAmount = Integer.valueOf(amount.getText().toString());
		stingrayClient.purchaseComponent(component.id, bidAmount, cbCreator.forEvent(MarketplaceComponentPurchasedEvent.class));
	}
	
	@OnClick (R.id.marketplace_bid_wait_btn)
	public void onWait() {
		dismiss();
	}
	
	@OnClick (R.id.marketplace_bid_decrement_btn)
	public void onDecrementBid() {
		int bidAmount = Integer.valueOf(amount.getText().toString());
		// Keeps the bid at least 1: 5 becomes 4, but 1 stays 1.
		if (bidAmount > 1) {
			amount.setText(Integer.toString(bidAmount - 1));
		}
	}
	
	@OnClick (R.id.marketplace_bid_increment_btn)
	public void onIncrementBid() {
		int bidAmount = Integer.valueOf(amount.getText().toString());
		amount.setText(Integer.toString(bidAmount + 1));
	}
	
	@Subscribe
	public void onMarketplaceComponentPurchased(MarketplaceComponentPurchasedEvent ev) {
		// On failure, the local count drops by one so the subtitle updates at once. The layouts
		// return to the regular bid view, and refreshBidInfo then overwrites the count with the
		// server's value.
		if (ev.error != null) { // BID UNSUCCESSFUL
			// The event is a GameStateEvent: AccountStore already toasts the server's reason.
			
			if (numBidsLeft > 0) {
				updateNumBidsLeft(numBidsLeft - 1);
			}
			title.setText("BID UNSUCCESSFUL");
			title.setTextColor(getResources().getColor(R.color.red));
			regularBidLayout.setVisibility(View.VISIBLE);
			premiumBidLayout.setVisibility(View.GONE);
			
			refreshBidInfo();
		}
		else { // BID SUCCESSFUL
			// The success dialog is shown through getFragmentManager right after this dialog is
			// dismissed.
			dismiss();
			
			// Display purchase success
			MarketplacePurchaseSuccessDialogFragment successDialogFragment = MarketplacePurchaseSuccessDialogFragment.newInstance(component);
			successDialogFragment.show(getFragmentManager(), MarketplacePurchaseSuccessDialogFragment.TAG);
		}
	}
	
	@Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }
	
	@Subscribe
    public void onCratesEvent(CratesEvent ev) {
        // crates is looked up by the component's car id. A null map or a missing entry both show a
        // count of zero.
        if (ev.crates != null && ev.crates.get(component.carId) != null) {
        	crateCount.setText("YOU OWN: " + ev.crates.get(component.carId).count + "X");
        }
        else {
        	crateCount.setText("YOU OWN: 0X");
        }
    }
	
	private void refreshBidInfo() {
		stingrayClient.getMarketplaceBidInfo(component.id, cbCreator.forEvent(MarketplaceBidInfoEvent.class));
	}
	
	@Subscribe
	public void onMarketplaceBidInfoEvent(MarketplaceBidInfoEvent ev) {
		// The server's average price becomes the starting bid that the increment and decrement
		// buttons then adjust.
		amount.setText(Integer.toString(ev.averagePrice));
		updateNumBidsLeft(ev.bidsRemaining);
		placePremiumBidButton.setText(ev.premiumBidCost + " PLACE BID");
		
		// The countdown starts only when the server gives a positive expire time.
		if (ev.expireDate > 0) {
			bidTimeoutExpireTimestamp = ev.expireDate;
			continueUpdatingWaitTime();
		}
	}
	
	private void updateNumBidsLeft(int numBidsLeft) {
		this.numBidsLeft = numBidsLeft;
		// Picks the wording by count: 3 gives "3 bids remaining", 1 gives "1 bid remaining", and 0
		// or less gives the maxed-out message.
		if (numBidsLeft > 1) {
			subtitle.setText(numBidsLeft + " bids remaining");
		}
		else if (numBidsLeft > 0) {
			subtitle.setText(numBidsLeft + " bid remaining");
		}
		else {
			subtitle.setText("You have maxed out your bids.");
		}
	}
	
	private void continueUpdatingWaitTime() {
		if (bidTimeoutExpireTimestamp > 0) {
			// The expiry is in seconds and is compared with currentTimeMillis. The 1000L makes the
			// product a long; as an int it would overflow for any value above 2,147,483.
			long timeoutMillis = bidTimeoutExpireTimestamp * 1000L;
			long timeLeftMillis = Math.max(timeoutMillis - System.currentTimeMillis(), 0);
			String duration = apeUtility.getDurationTimeNumericHMS(timeLeftMillis);
			waitBidButton.setText("WAIT " + duration);
			
			// Once the time left is clamped to 0, the regular bid layout comes back and the method
			// returns without posting again, which ends the loop.
			if (timeLeftMillis <= 0) { // Switch back to regular bid initiation
				regularBidLayout.setVisibility(View.VISIBLE);
				premiumBidLayout.setVisibility(View.GONE);
				return;
			}
		}
		
		// Reposts itself every 1000 ms, so the wait button's text ticks down once a second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				continueUpdatingWaitTime();
			}
		}, 1000);
	}
	
	@Override
	public void onDestroy() {
		// A null token removes every pending callback on this handler, which stops the countdown
		// from touching views after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * the posted updates run on that thread.
	 */
	private Handler handler = new Handler();
}
