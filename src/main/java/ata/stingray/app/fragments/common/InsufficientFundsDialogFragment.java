/*
 * Shows a dialog naming an amount of either premium or cash currency, with a button that leads to
 * the store. newInstance stores the StoreState as its enum ordinal along with the amount.
 * onViewCreated maps the ordinal back, shows the matching icon and formatted amount, and sets the
 * store button to post a DisplayStoreEvent for that state and then dismiss. A
 * DismissAllDialogsEvent subscriber also closes it.
 */
package ata.stingray.app.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayStoreEvent;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

public class InsufficientFundsDialogFragment extends BaseStyledDialogFragment {
    private static final String ARG_FUND_TYPE = "arg_fund_type";
    private static final String ARG_FUND_AMOUNT = "arg_fund_amount";

    public static String TAG = InsufficientFundsDialogFragment.class.getCanonicalName();

    @InjectView(R.id.insufficient_funds_container) ViewGroup fragmentContainer;
    @InjectView(R.id.insufficient_funds_amount) TextView amountView;
    @InjectView(R.id.insufficient_funds_premium_icon) ImageView premiumIcon;
    @InjectView(R.id.insufficient_funds_cash_icon) ImageView cashIcon;
    @InjectView(R.id.insufficient_funds_visit_store_btn) Button visitStoreButton;
    protected int fundAmount;
    protected StoreFragment.StoreState fundType;

    public InsufficientFundsDialogFragment(){}

    public static InsufficientFundsDialogFragment newInstance(StoreFragment.StoreState fundType, int amount) {
        Bundle args = new Bundle();
        // The ordinal is turned back into a constant with values()[...] in onViewCreated, so both
        // sides depend on the same declaration order. A null fundType throws NullPointerException
        // here.
        args.putInt(ARG_FUND_TYPE, fundType.ordinal());
        args.putInt(ARG_FUND_AMOUNT, amount);

        InsufficientFundsDialogFragment fragment = new InsufficientFundsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insufficient_funds, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        Bundle args = getArguments();

        // Requires an arguments Bundle from newInstance; a fragment built with the bare
        // constructor has none and fails here. An ordinal of 0 maps back to the first declared
        // StoreState.
        fundType = StoreFragment.StoreState.values()[args.getInt(ARG_FUND_TYPE)];
        fundAmount = args.getInt(ARG_FUND_AMOUNT);

        // Only PREMIUM gets the premium icon and string. Every other StoreState falls to the cash
        // branch, and each branch hides the other icon. fundAmount is the single format argument.
        switch(fundType) {
        case PREMIUM:
            cashIcon.setVisibility(View.GONE);
            amountView.setText(String.format(getResources().getString(R.string.insufficient_funds_amount_premium_text), fundAmount));
            break;

        default:
            premiumIcon.setVisibility(View.GONE);
            amountView.setText(String.format(getResources().getString(R.string.insufficient_funds_amount_cash_text), fundAmount));
            break;
        } 

        // Consuming every touch on the container keeps taps inside the dialog from reaching the
        // views underneath.
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });        

        visitStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted before dismiss, so the store opens on the same StoreState
                // this dialog was given.
                bus.post(new DisplayStoreEvent(fundType));
                dismiss();
            }
        });
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        this.dismiss();
    }
}
