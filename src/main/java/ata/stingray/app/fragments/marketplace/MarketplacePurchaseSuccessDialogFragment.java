/*
 * Shows a purchase confirmation for a part component. newInstance stores the component in
 * arguments, onCreate reads it back, and onViewCreated looks up its car type in the tech tree to
 * label the crate type and cost lines. The owned-crate count is filled in only when a CratesEvent
 * reaches onCratesEvent, keyed by the component's carId. The dialog closes on its close button or
 * on any DismissAllDialogsEvent.
 */
package ata.stingray.app.fragments.marketplace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.PartComponent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class MarketplacePurchaseSuccessDialogFragment extends BaseStyledDialogFragment {

	public static final String TAG = MarketplacePurchaseSuccessDialogFragment.class.getCanonicalName();
	protected static final String ARG_COMPONENT = "arg_component";
	protected PartComponent component;
	@Inject StingrayTechTree techTree;

	@InjectView(R.id.marketplace_bid_crate_count)
	TextView crateCount;

	@InjectView(R.id.marketplace_bid_crate_type)
	TextView crateType;

	@InjectView(R.id.marketplace_purchase_cost)
	TextView cost;

	public static MarketplacePurchaseSuccessDialogFragment newInstance(final PartComponent component) {
		final Bundle args = new Bundle();
		args.putParcelable(ARG_COMPONENT, component);

		MarketplacePurchaseSuccessDialogFragment fragment = new MarketplacePurchaseSuccessDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.component = getArguments().getParcelable(ARG_COMPONENT);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_marketplace_purchase_success, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This must run before the setText calls below, which write to the injected TextViews.
		Views.inject(this, view);

		// The car type is found by the component's carId. Its model feeds both text lines and is
		// upper-cased in the cost line, so a model "Coupe" gives "BOUGHT FOR X COUPE CRATES".
		final CarType car = techTree.getCarType(this.component.carId);
		this.crateType.setText(car.model);

		this.cost.setText("BOUGHT FOR X " + car.model.toUpperCase() + " CRATES");
	}

	@OnClick(R.id.dialog_close_btn)
	public void onClose() {
		dismiss();
	}

	@Subscribe
	public void onDismissAllDialogs(final DismissAllDialogsEvent ev) {
		dismiss();
	}

	@Subscribe
	public void onCratesEvent(final CratesEvent ev) {
		// A null crates collection and a missing entry for this car both show 0. An entry with
		// count 3 shows "YOU OWN: 3X".
		if (ev.crates != null && ev.crates.get(this.component.carId) != null) {
			this.crateCount.setText("YOU OWN: " + ev.crates.get(this.component.carId).count + "X");
		}
		else {
			this.crateCount.setText("YOU OWN: 0X");
		}
	}
}
