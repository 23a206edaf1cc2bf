/*
 * Hosts a 3D car showroom: it inflates a layout with a GL surface view and a container, puts a
 * car-buying child fragment in that container, and reacts to bus events that change the shown car,
 * its colour, its rim texture and the camera. Car changes that come before the renderer is ready
 * are buffered in surfaceRenderQueue. The renderer's ready callback loads the dealership scene
 * once per view, attaches it as layer 0, and replays the buffer. The renderReady flag, checked
 * while holding the queue's lock, decides whether a change goes straight to the surface view's
 * event queue or into the buffer. onResume and onPause pair up the surface, status bar, bottom
 * bar, music and audio bank changes.
 */
package ata.stingray.app.fragments.garage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.LoadAudioBankEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.UnloadAudioBankEvent;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.app.fragments.common.BottomBarFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.GarageCameraChangeEvent;
import ata.stingray.core.events.client.GarageChangeCarColor;
import ata.stingray.core.events.client.GarageChangeCarEvent;
import ata.stingray.core.events.client.GarageRimCustomizationSelectionEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Rim;
import ata.stingray.core.scenes.GarageScene;
import ata.stingray.core.scenes.SceneManager;
import ata.stingray.stargazer.StingRenderer;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.GLEventQueueInterface;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Utils;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.TextureManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Texture;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.Queue;

import javax.inject.Inject;

public class DealershipBaseFragment extends BaseFragment {
    /**
     * Canonical class name, used as the log tag.
     */
    public static final String TAG = DealershipBaseFragment.class.getCanonicalName();

    /**
     * Argument keys written by newInstance; only the city id is read back, in onViewCreated.
     */
    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
    public static final String ARG_CITY_ID = "arg_city_id";
    /**
     * Filled by Views.inject in onViewCreated through the generated injector, and nulled again by
     * its reset.
     */
    @InjectView(R.id.dealership_surface_view)
    StingSurfaceView surfaceView;

    @InjectView(R.id.dealership_base_container)
    FrameLayout container;

    /**
     * Injected; resolves rims and car types from their ids.
     */
    @Inject
    StingrayTechTree techTree;
    private GarageScene dealershipScene;
    @Inject
    Context context;

    /**
     * Volatile because renderer callbacks write it while bus handlers read it; cleared in
     * pauseSurfaceView.
     */
    private volatile boolean renderReady = false;
    /**
     * Reset in onCreateView, so each newly inflated surface loads its scene again on the next
     * ready callback.
     */
    private boolean modelLoaded = false;
    /**
     * The last camera requested by an event, kept so that loadModel can apply it to a newly loaded
     * scene; null until such an event arrives.
     */
    private GarageScene.CameraPosition cameraPosition;
    /**
     * Holds car changes received before the renderer was ready, and also serves as the lock around
     * the renderReady check.
     */
    private Queue<GarageChangeCarEvent> surfaceRenderQueue = new LinkedList<GarageChangeCarEvent>();
    /**
     * Tied to the looper of the thread that builds the fragment; it runs the delayed lift sound
     * and the loading event posted from the ready callback.
     */
    private Handler handler = new Handler();


    /**
     * The parcelable is stored under its own literal key next to the two ids.
     */
    public static DealershipBaseFragment newInstance(int viewContainerId, int cityId, Parcelable
            nextEventOnFirstResume) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        bundle.putInt(ARG_CITY_ID, cityId);
        bundle.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
        DealershipBaseFragment dealershipBaseFragment = new DealershipBaseFragment();
        dealershipBaseFragment.setArguments(bundle);
        return dealershipBaseFragment;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // A new view means a new surface, so the scene must load again.
        modelLoaded = false;
        return inflater.inflate(R.layout.fragment_dealership_base, container, false);
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills surfaceView and container before onResume uses them.
        Views.inject(this, view);

        // Replace rather than add, so a recreated view does not stack a second buy-car fragment;
        // the child gets garage_base_container as its container id, not this fragment's argument.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.dealership_base_container,
                        DealershipBuyCarFragment.newInstance(R.id.garage_base_container,
                                getArguments().getInt(ARG_CITY_ID)), DealershipBuyCarFragment.TAG)
                .commit();
    }

    @Override public void onResume() {
        super.onResume();
        // Resumes GL rendering and registers the callback that loads the scene and later posts
        // DisplayLoadingEvent(1).
        resumeSurfaceView();

        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW));
        bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.DEALERSHIP));
        bus.post(new UpdateStatusBarTitleEvent(getString(R.string.dealership_title)));

        // The bank is loaded by path here and unloaded by the name "Garage" in onPause.
        bus.post(new LoadAudioBankEvent("audio/Desktop/Garage.bank"));
        bus.post(new SetAudioParameterEvent.ByName("Music", AudioConstants
                .MASTER_MUSIC_PARAM, AudioConstants.MASTER_MUSIC_PARAM_PROFILE));
    }

    @Override public void onPause() {
        // Undoes onResume: music back to normal, loading display set to 0 directly on the
        // activity, surface paused, bars restored, bank unloaded.
        bus.post(new SetAudioParameterEvent.ByName("Music", AudioConstants
                .MASTER_MUSIC_PARAM, AudioConstants.MASTER_MUSIC_PARAM_NORMAL));
        ((GameActivity)getActivity()).onDisplayLoadingEvent(new DisplayLoadingEvent(0));
        super.onPause();
        // Clears renderReady, so changes that arrive while paused are buffered instead of being
        // queued on a paused surface.
        pauseSurfaceView();
        bus.post(new RestoreStatusBarStateEvent());
        bus.post(new RestoreStatusBarTitleEvent());
        bus.post(new UnloadAudioBankEvent("Garage"));

    }

    /**
     * Back first pops the child stack; only when that stack is empty does it reset the loading
     * display and return false, leaving the press unconsumed.
     */
    @Override public boolean onInterceptBackButtonPressed() {
        if(getChildFragmentManager().getBackStackEntryCount() > 0){
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            ((GameActivity)getActivity()).onDisplayLoadingEvent(new DisplayLoadingEvent(0));
            return false;
        }
    }

    @Subscribe
    public void onChangeCarEvent(final GarageChangeCarEvent ev) {
        // Holding the lock across the check and the add keeps onReady from draining the queue in
        // between and missing this event.
        synchronized (surfaceRenderQueue) {
            if (renderReady) {
                // Drops the old actor first, then loads and customizes the new one.
                surfaceView.queueEvent(new Runnable(){

                    @Override
                    public void run() {
                        dealershipScene
                        .changeToCar(null);//clean up actor for old car type
                        loadActorForCurrentCarType(ev.carType, ev.car);
                    }

                });
            } else {
                // Replayed by onReady once the scene has loaded.
                surfaceRenderQueue.add(ev);
            }
        }

        // The sounds play whether the change is drawn now or buffered: lift down at once, lift up
        // 500 ms later through the handler.
        bus.post(new StartAudioOneShotEvent("Garage_Lift_Down_Anim"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bus.post(new StartAudioOneShotEvent("Garage_Lift_Up_Anim"));
            }
        }, 500);
    }

    @Subscribe
    public void onChangeCarColorEvent(final GarageChangeCarColor ev) {
        // Pearlescent paint takes a second colour.
        if (ev.pearlescent) {
            dealershipScene.setCarColor(ev.color, ev.secondColor);
        } else {
            dealershipScene.setCarColor(ev.color);
        }
    }

    @Subscribe
    public void onGarageWheelCustomizationSelectionEvent(final GarageRimCustomizationSelectionEvent ev) {
        final int rimId = ev.id;
        // An unknown id yields null and is ignored; a failed texture load is only logged, so the
        // current wheels stay.
        final Rim rim = techTree.getRim(rimId);
        if (rim != null) {
            GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Texture rimTexture = TextureManager.getInstance().loadTexture(rim.textureFile);
                        dealershipScene.setWheelTexture(rimTexture);
                    } catch (AssetLoadException e) {
                        Log.e(TAG, "Unable to load rim texture: " + rim.textureFile);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onCameraChange(final GarageCameraChangeEvent ev) {
        // Stored even before the scene exists so that loadModel can apply it later.
        cameraPosition = ev.cameraPosition;
        if (dealershipScene != null) {
            dealershipScene.changeCameraPosition(ev.cameraPosition);
        }
    }

    /**
     * Needs at least one of carType and car. With only a car, the type comes from techTree; for
     * example, car.typeId 5 leads to getCarType(5). An owned car is customized from its own data,
     * and a bare type from the type's defaults.
     */
    private void loadActorForCurrentCarType(CarType carType, Car car) {
        if (carType == null && car == null) {
            throw new IllegalStateException("CarType and Car parameters are both null");
        } else if (carType == null) {
            carType = techTree.getCarType(car.typeId);
        }
        try {

            Actor carActor = ModelManager.getInstance().loadActor(carType.actorFile);
            // Both named parameter sets are reset before customizations are applied.
            carActor.resetParameters("allBrightness");
            carActor.resetParameters("allSpecularity");
            if (car != null) {
                CarActor.applyCustomizations(carActor, car, techTree);
            } else {
                CarActor.applyCustomizations(carActor, carType, techTree);
            }
            dealershipScene.changeToCar(carActor);
        } catch (AssetLoadException e) {
            Log.wtf(TAG, "Could not load assets for dealership actors: type " + carType.id + " car "
                    + (car != null ? car.id : null), e);
        }
    }

    private void loadModel() {
        try {
            // On failure modelLoaded stays false and nothing is attached, so the next ready
            // callback tries the load again.
            Utils.invalidateAllCache();
            dealershipScene = SceneManager.getInstance().loadDealershipScene();
            dealershipScene.changeCameraPosition(cameraPosition);
        } catch (AssetLoadException e) {
            Log.wtf(TAG, "Could not load dealership scene", e);
            return;
        }

        // modelLoaded is set only after the scene is attached as layer 0.
        surfaceView.getRenderer().attachLayer(0, dealershipScene);
        modelLoaded = true;
    }

    /**
     * Changes only the redraw mode, either continuous or on request, without pausing the surface.
     */
    private void softResumeSurfaceView() {
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    private void softPauseSurfaceView() {
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void resumeSurfaceView() {
        // A new callback is registered on every resume.
        surfaceView.onResume();
        surfaceView.getRenderer().registerCallback(new StingRenderer.Callback() {

            // Set true as soon as the surface changes; onReady later overwrites it with
            // modelLoaded.
            @Override public void onStingRendererSurfaceChanged(){
                renderReady = true;
            }

            @Override
            public void onReady() {
                // The scene loads only once per view. Every ready callback, once the scene has
                // loaded, marks the renderer ready and replays the car changes queued meanwhile.
                if (!modelLoaded) {
                    // Render quality comes from the activity and is set before the scene loads.
                    GraphicsSettings
                            .setRenderQuality(((GameActivity)getActivity()).renderQuality);
                    loadModel();
                    if (modelLoaded) {
                        // After a successful load the camera moves to EVENLOWER, replacing the one
                        // loadModel applied.
                        dealershipScene.changeCameraPosition(GarageScene.CameraPosition.EVENLOWER);
                    }
                }
                synchronized (surfaceRenderQueue) {
                    // A failed load leaves renderReady false, so later car changes keep being
                    // buffered.
                    renderReady = modelLoaded;
                    while (modelLoaded && surfaceRenderQueue.peek() != null) {
                        GarageChangeCarEvent ev = surfaceRenderQueue.poll();
                        dealershipScene
                                .changeToCar(null);//clean up actor for old car type
                        loadActorForCurrentCarType(ev.carType, ev.car);
                    }
                }
                // Posted through the handler so that the loading event is sent on the handler's
                // thread, not the renderer's.
                handler.post(new Runnable() {
                    @Override public void run() {
                        bus.post(new DisplayLoadingEvent(1));
                    }
                });
            }
        });
    }

    private void pauseSurfaceView() {
        surfaceView.onPause();
        // Cleared after the surface is paused.
        renderReady = false;
    }
}
