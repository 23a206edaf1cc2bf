/*
 * Asks the user to confirm a purchase and runs a caller's callback on confirmation. newInstance
 * puts the image id, description and the two costs in the arguments bundle and hands the callback
 * to the constructor, which keeps it in a field. onCreate reads the four values back, and
 * onViewCreated binds the views and fills them. The purchase button runs the callback and then
 * pops the back stack, while cancel only pops it. Closing the fragment therefore relies on its
 * transaction being the top back-stack entry.
 */
package ata.stingray.app.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledButton;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

public class ConfirmPurchaseFragment extends BaseFragment {
    public static String TAG = ConfirmPurchaseFragment.class.getCanonicalName();

    @InjectView(R.id.confirm_purchase_container) LinearLayout fragmentContainer;

    @InjectView(R.id.confirm_purchase_display_image) ImageView displayImageView;
    @InjectView(R.id.confirm_purchase_description) StyledTextView descriptionTextView;

    @InjectView(R.id.confirm_purchase_premium_layout) LinearLayout premiumCostLayout;
    @InjectView(R.id.confirm_purchase_premium_cost) StyledTextView premiumCostTextView;
    @InjectView(R.id.confirm_purchase_cash_layout) LinearLayout cashCostLayout;
    @InjectView(R.id.confirm_purchase_cash_cost) StyledTextView cashCostTextView;

    @InjectView(R.id.confirm_purchase_cancel_btn) StyledButton cancelButton;
    @InjectView(R.id.confirm_purchase_purchase_btn) StyledButton purchaseButton;

    /**
     * Supplied only through the constructor, never through the arguments bundle; run on a purchase
     * click.
     */
    private Runnable onConfirm;

    private int displayImageResourceId;
    private String descriptionText;
    private int cashCost;
    private int premiumCost;

    public static final String ARG_DISPLAY_IMAGE = "arg_display_image";
    public static final String ARG_DESCRIPTION_TEXT = "arg_description_text";
    public static final String ARG_CASH_COST = "arg_cash_cost";
    public static final String ARG_PREMIUM_COST = "arg_premium_cost";

    public ConfirmPurchaseFragment(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    public static ConfirmPurchaseFragment newInstance(
            int displayImageResourceId,
            String descriptionText,
            int cashCost,
            int premiumCost,
            Runnable onConfirm
    ) {
        Bundle args = new Bundle();
        args.putInt(ARG_DISPLAY_IMAGE, displayImageResourceId);
        args.putString(ARG_DESCRIPTION_TEXT, descriptionText);
        args.putInt(ARG_CASH_COST, cashCost);
        args.putInt(ARG_PREMIUM_COST, premiumCost);

        ConfirmPurchaseFragment fragment = new ConfirmPurchaseFragment(onConfirm);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep 0 and null, so both cost rows are hidden and the image
        // id is 0.
        if (getArguments() != null) {
            displayImageResourceId = getArguments().getInt(ARG_DISPLAY_IMAGE);
            descriptionText = getArguments().getString(ARG_DESCRIPTION_TEXT);
            cashCost = getArguments().getInt(ARG_CASH_COST);
            premiumCost = getArguments().getInt(ARG_PREMIUM_COST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_purchase, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Views.inject(this, view);

        // An id that names no drawable makes getDrawable throw Resources.NotFoundException.
        displayImageView.setImageDrawable(getResources().getDrawable(displayImageResourceId));

        descriptionTextView.setText(descriptionText);

        // Each cost row shows only for a positive amount. Cash 500 with premium 0 shows "500" in
        // the cash row and removes the premium row with GONE; both at 0 show no price at all.
        if (cashCost > 0) {
            cashCostTextView.setText(Integer.toString(cashCost));
            cashCostLayout.setVisibility(View.VISIBLE);
        } else {
            cashCostLayout.setVisibility(View.GONE);
        }

        if (premiumCost > 0) {
            premiumCostTextView.setText(Integer.toString(premiumCost));
            premiumCostLayout.setVisibility(View.VISIBLE);
        } else {
            premiumCostLayout.setVisibility(View.GONE);
        }

        // Returning true consumes every touch on the container, so touches inside the dialog never
        // reach views behind it.
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume any touches on this dialog
                return true;
            }
        });

        cancelButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Fuel_Gauge_Return_Click"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        purchaseButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Fuel_Gauge_Fill_Up_Click"));
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the pop is requested, while this fragment is still
                // shown.
                onConfirm.run();

                // Dismiss this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
