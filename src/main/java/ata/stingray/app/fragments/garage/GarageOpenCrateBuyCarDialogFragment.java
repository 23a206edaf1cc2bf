/*
 * Dialog that offers to buy one car type with cash or premium currency. newInstance stores the
 * CarType in the arguments and onCreate reads it back. onViewCreated binds the views and fills in
 * the name and costs. A click compares the cost with the account balance: if the balance is short
 * it posts an insufficient-funds event with the shortfall, otherwise it asks the client to buy. A
 * successful BuyCarEvent shows a toast and closes the dialog. A preview bitmap of the car is
 * rendered in the background on resume and recycled on pause.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.server.car.BuyCarEvent;
import ata.stingray.core.resources.techtree.CarType;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class GarageOpenCrateBuyCarDialogFragment extends BaseStyledDialogFragment {
    public static final String ARG_CAR_TYPE = "arg_car_type";

    public static final String TAG = GarageOpenCrateBuyCarDialogFragment.class.getCanonicalName();

    @Inject AccountStore accountStore;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject StingrayClient stingrayClient;
    @Inject CallbackCreator cbCreator;

    @InjectView(R.id.garage_car_name) TextView carName;
    @InjectView(R.id.garage_car_thumbnail) ImageView carThumbnail;
    @InjectView(R.id.dealership_buycar_cash_btn) Button buyCashButton;
    @InjectView(R.id.dealership_buycar_premium_btn) Button buyPremiumButton;
    @InjectView(R.id.dealership_car_cash_cost) TextView buyCashCost;
    @InjectView(R.id.dealership_buycar_premium_cost) TextView buyPremiumCost;

    protected ApeBitmap carApeBitmap;

    protected CarType currentCarType;

    private AsyncTask<Void, Void, Bitmap[]> bitmapGenerator = null;

    /**
     * Putting the type in the arguments lets the fragment be recreated with it, since onCreate
     * reads it back from there.
     */
    public static GarageOpenCrateBuyCarDialogFragment newInstance(CarType carType) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CAR_TYPE, carType);

        GarageOpenCrateBuyCarDialogFragment fragment = new GarageOpenCrateBuyCarDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.currentCarType = getArguments().getParcelable(ARG_CAR_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_garage_open_crate_buy_car, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because the view fields are null until inject runs.
        Views.inject(this, view);

        carName.setText(this.currentCarType.model.toUpperCase());

        buyCashCost.setVisibility(View.VISIBLE);
        buyCashCost.setText(Integer.toString(this.currentCarType.cost));

        buyPremiumCost.setVisibility(View.VISIBLE);
        buyPremiumCost.setText(Integer.toString(this.currentCarType.premiumCost));

        // A cost of 0 or less means that option is unavailable. Its button is disabled and the
        // cost text set above is replaced by the not-applicable string. Example: cost 0 and
        // premiumCost 50 leave only the premium button usable.
        if (this.currentCarType.cost <= 0) {
            buyCashButton.setEnabled(false);
            buyCashCost.setText(getResources().getString(R.string.not_applicable));
        }
        if (this.currentCarType.premiumCost <= 0) {
            buyPremiumButton.setEnabled(false);
            buyPremiumCost.setText(getResources().getString(R.string.not_applicable));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendered again on every resume because onPause recycles the bitmap.
        this.generateCarBitmap();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.bitmapGenerator != null) {
            this.bitmapGenerator.cancel(false);
        }
        // Frees the bitmap whenever the dialog leaves the foreground.
        this.freeCarBitmap();
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent event) {
        this.dismiss();
    }

    @Subscribe
    public void onBuyCar(BuyCarEvent event) {
        // A failed purchase shows no toast and keeps the dialog open.
        if (event.error == null) {
            this.bus.post(new ToastEvent("Car was purchased!"));
            this.dismiss();
        }
    }

    @OnClick(R.id.dealership_buycar_cash_btn)
    public void onBuyCarCash() {
        // Example: cost 12000 with 9500 cash posts the CASH store state and a shortfall of 2500,
        // cast to int.
        if (this.currentCarType.cost > this.accountStore.bankAccount.cash) {
            this.bus.post(new DisplayInsufficientFundsEvent(
                    StoreFragment.StoreState.CASH,
                    (int) (this.currentCarType.cost - this.accountStore.bankAccount.cash)));
        } else {
            // The result comes back on the bus as a BuyCarEvent through cbCreator, and onBuyCar
            // handles it.
            stingrayClient.buyCar(this.currentCarType.id, this.cbCreator.forEvent(BuyCarEvent.class));
        }
    }

    @OnClick(R.id.dealership_buycar_premium_btn)
    public void onBuyCarPremium() {
        // Same check as the cash button, against the premium balance and premiumCost.
        if (this.currentCarType.premiumCost > this.accountStore.bankAccount.premium) {
            this.bus.post(new DisplayInsufficientFundsEvent(
                    StoreFragment.StoreState.PREMIUM,
                    (int) (this.currentCarType.premiumCost - this.accountStore.bankAccount.premium)));
        } else {
            stingrayClient.buyCar(this.currentCarType.id, this.cbCreator.forEvent(BuyCarEvent.class));
        }
    }

    private void generateCarBitmap() {
        // Sample render keyed by "cratebuycar" and the car type's version.
        CarBitmapConfig config = CarBitmapConfig.createForSample(this.currentCarType, "cratebuycar", this.currentCarType.version);
        config.dimension = (int)getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
        config.angle = 26.0F;
        config.distance = this.currentCarType.cameraDistance;
        // Camera height scales with distance, giving 22 at a distance of 70. Float division means
        // a distance of 35 gives 11.0, not 0.
        config.cameraHeight = 22.0F * (this.currentCarType.cameraDistance / 70.0F);
        config.cacheToDisk = false;
        this.stingrayAssetManager.loadCarBitmapInBackground(
                config,
                new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(this.carThumbnail) {
                    @Override
                    public void onSuccess(ApeBitmap bitmap) {
                        // Keeps the bitmap so freeCarBitmap can recycle it later.
                        super.onSuccess(bitmap);
                        carApeBitmap = bitmap;
                    }
                }
        );
    }

    private void freeCarBitmap() {
        // The bitmap is null if loading has not finished or it was already freed.
        if (this.carApeBitmap != null) {
            this.carApeBitmap.recycle();
            this.carApeBitmap = null;
            // Clears the image view so it does not keep drawing the recycled bitmap.
            this.carThumbnail.setImageBitmap(null);
        }
    }
}
