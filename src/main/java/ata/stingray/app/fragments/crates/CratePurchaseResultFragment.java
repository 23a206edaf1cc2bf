/*
 * Shows the result of a crate purchase. The rewards come from the fragment arguments, and the car
 * is taken from the first component reward. The large car image loads in the background, and the
 * screen shows the car's name, drops the crate into place and can shrink the car panel. The loaded
 * bitmap is cached across resumes and recycled on destroy. A destroyed flag makes a load that
 * finishes late recycle its result instead of showing it. The event handlers only delegate to the
 * parent, re-declared here with @Subscribe on this class.
 */
package ata.stingray.app.fragments.crates;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.QueueUpdateAnimationsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.resources.RaceRewardItem;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.PartComponent;

import butterknife.InjectView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class CratePurchaseResultFragment extends CrateRewardFragment {
    public static final String ARG_CAR = "arg_car";
    public static final String TAG = CratePurchaseResultFragment.class.getCanonicalName();

    /**
     * Stores the rewards under "arg_crates", the key onCreate reads back.
     */
    public static CratePurchaseResultFragment newInstance(ArrayList<RaceRewardItem> newCrates) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_crates", newCrates);
        CratePurchaseResultFragment fragment = new CratePurchaseResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.reward_car_container)
    ViewGroup carContainer;
    @InjectView(R.id.reward_car)
    ImageView car;
    @InjectView(R.id.reward_car_name)
    TextView carName;
    @InjectView(R.id.reward_crate)
    ImageView crate;

    protected ArrayList<RaceRewardItem> crates;
    protected int carId;
    protected CarType carType;
    private ApeBitmap carBitmap;
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, crates stays null, carId stays 0 and carType stays null.
        if (getArguments() != null) {
            crates = getArguments().getParcelableArrayList("arg_crates");

            // Only the first COMPONENT reward is used. If there is none, carId and carType keep
            // their defaults.
            for (RaceRewardItem reward : crates) {
                if (reward.type == RaceRewardItem.Type.COMPONENT) {
                    // Each component names the car it belongs to. carType is then looked up from
                    // that id in the inherited techTree.
                    PartComponent component = techTree.getPartComponent(reward.value);
                    carId = component.carId;
                    carType = techTree.getCarType(carId);
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_crate_purchase_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cratesRewardAdapter.setRewards(crates);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a later resume the cached bitmap is reused and no new load starts.
        if (carBitmap != null) {
            car.setImageBitmap(carBitmap.getBitmap());
        } else {
            // The asset path is built from the car id, so for carId 12 it is "cars/large/car_12".
            stingrayAssetManager.loadBitmapInBackground(String.format("cars/large/car_%s", carId), new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(car) {
                @Override
                public void onSuccess(ApeBitmap bitmap) {
                    // The load can complete after onDestroy; the bitmap is then recycled and never
                    // shown.
                    if (destroyed) {
                        bitmap.recycle();
                        return;
                    }
                    super.onSuccess(bitmap);
                    // If two loads overlap, the earlier bitmap is recycled before the newer one
                    // replaces it.
                    if (carBitmap != null) {
                        carBitmap.recycle();
                    }
                    carBitmap = bitmap;
                }
            });
        }

        carName.setText("Crates for your " + carType.model + "!");
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new QueueUpdateAnimationsEvent(false, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the recycle so any load still in flight discards its result.
        destroyed = true;

        if (carBitmap != null) {
            carBitmap.recycle();
            carBitmap = null;
        }
    }

    @Subscribe
    @Override
    public void onCarsEvent(CarsEvent ev) {
        super.onCarsEvent(ev);
    }

    @Subscribe
    @Override
    public void onComponentsEvent(ComponentsEvent ev) {
        super.onComponentsEvent(ev);
    }

    @Subscribe
    @Override
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        super.onTutorialStateEvent(ev);
    }

    @Override
    protected void playEnterAnimation() {
        super.playEnterAnimation();

        bus.post(new StartAudioOneShotEvent("Store_Crate_Result_Entry_Anim"));

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // The crate starts one display height above its place and slides down to 0. On a
        // 1920-pixel-tall display it starts at -1920.
        ObjectAnimator.ofFloat(crate, "translationY", -size.y, 0f).start();
    }

    @Override
    protected void hideTopAnimation() {
        super.hideTopAnimation();

        AnimatorSet as = new AnimatorSet();
        // Both axes scale from 1 to 0 together, so the car panel shrinks to nothing about its
        // pivot.
        as.playTogether(
                ObjectAnimator.ofFloat(carContainer, "scaleX", 1f, 0f),
                ObjectAnimator.ofFloat(carContainer, "scaleY", 1f, 0f)
        );
        as.start();
    }
}
