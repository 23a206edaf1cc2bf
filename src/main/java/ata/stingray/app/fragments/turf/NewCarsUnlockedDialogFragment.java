/*
 * Announces newly unlocked cars with a picture of the lowest unlocked tier, and changes the
 * description when a free-car promotion applies. onCreate reads the cars from the arguments and
 * derives the tier. onResume shows the tier image from a cached bitmap or loads it in the
 * background, and onDestroy recycles that bitmap; the destroyed flag covers loads that finish
 * later. Every dismissal, whether by button or by DismissAllDialogsEvent, posts the event that
 * starts the car purchase tutorial.
 */
package ata.stingray.app.fragments.turf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.StartTutorialTaskEvent;
import ata.stingray.core.events.client.UnlockedCarPromosEvent;
import ata.stingray.core.resources.techtree.CarType;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

public class NewCarsUnlockedDialogFragment extends BaseStyledDialogFragment {

  public static final String TAG = NewCarsUnlockedDialogFragment.class.getCanonicalName();

  private static final String ARG_NEW_CARS = "arg_new_cars";

  @InjectView(R.id.unlock_car_description) TextView descriptionView;
  @InjectView(R.id.unlock_car_image) ImageView carsView;

  @Inject StingrayAssetManager stingrayAssetManager;

  /**
   * Owned by this fragment: a replaced bitmap and the last one held are both recycled here.
   */
  private ApeBitmap tierImageApeBitmap = null;
  private boolean destroyed = false;
  /**
   * Stays 1 when there are no new cars to take a minimum from.
   */
  private int unlockedTier = 1;

  ArrayList<CarType> newCars;
  private boolean hasFreeCarPromo = false;

  public static NewCarsUnlockedDialogFragment newInstance(ArrayList<CarType> newCars) {
    Bundle options = new Bundle();

    options.putParcelableArrayList(ARG_NEW_CARS, newCars);

    NewCarsUnlockedDialogFragment dialog = new NewCarsUnlockedDialogFragment();
    dialog.setArguments(options);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments() != null) {
      newCars = getArguments().getParcelableArrayList(ARG_NEW_CARS);

      if(newCars != null) {
        // Lowest carClass among the new cars: classes 3, 2 and 4 give tier 2. An empty list leaves
        // MAX_VALUE, so the default tier stays.
        int minTier = Integer.MAX_VALUE;
        for(CarType car : newCars) {
          if(car.carClass < minTier) {
            minTier = car.carClass;
          }
        }

        if(minTier != Integer.MAX_VALUE) {
          unlockedTier = minTier;
        }
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View dialogView = inflater.inflate(R.layout.dialog_new_cars_unlocked, container, false);
    return dialogView;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    Views.inject(this, v);
  }

  @Override
  public void onResume() {
    super.onResume();

    // A bitmap from an earlier resume is reused, so returning to the dialog does not load it
    // again.
    if(tierImageApeBitmap != null) {
      carsView.setImageBitmap(tierImageApeBitmap.getBitmap());
    } else {
      // The tier picks the asset: tier 2 loads cars/unlock_tiers/unlock_car_tier_2.
      stingrayAssetManager.loadBitmapInBackground("cars/unlock_tiers/unlock_car_tier_" + unlockedTier, new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(carsView) {
        @Override
        public void onSuccess(ApeBitmap apeBitmap) {
          // The fragment is gone, so nothing else will recycle this bitmap.
          if(destroyed) {
            if(apeBitmap != null) {
              apeBitmap.recycle();
            }
            return;
          }
          super.onSuccess(apeBitmap);
          // Loads can overlap if the dialog resumes again before the first one finishes; the older
          // bitmap is recycled and the newer one is kept.
          if(tierImageApeBitmap != null) {
            tierImageApeBitmap.recycle();
          }

          tierImageApeBitmap = apeBitmap;
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Marks the fragment as gone, so a load that completes later recycles its bitmap instead of
    // storing it.
    destroyed = true;

    if(tierImageApeBitmap != null) {
      tierImageApeBitmap.recycle();
      tierImageApeBitmap = null;
    }
  }

  @Override
  public void dismiss() {
    // The tutorial starts on every dismissal routed through this method, including the one from
    // the dismiss-all event.
    super.dismiss();

    //dismiss the dialog then start the car purchase tutorial
    bus.post(new StartTutorialTaskEvent("purchase_car"));
  }

  @OnClick(R.id.unlock_car_continue_btn) public void onContinue() {
    dismiss();
  }

  @Subscribe
  public void onCarPromoEvent(UnlockedCarPromosEvent ev) {
    if(ev.cars != null) {
      for(CarType newCar : newCars) {
        // ev.cars holds car ids; a single match with the new cars is enough.
        if(ev.cars.contains(newCar.id)) {
          // The flag is never reset, so once it is set the promo text is applied on later events
          // too.
          hasFreeCarPromo = true;
          break;
        }
      }
    }

    // Without a match, the layout's description text is left unchanged.
    if(hasFreeCarPromo) {
      descriptionView.setText("Unlock a free car at the dealership!");
    }
  }

  @Subscribe public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
    dismiss();
  }

}
