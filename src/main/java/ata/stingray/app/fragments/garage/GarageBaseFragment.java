/*
 * Hosts the 3D garage: it owns the rendering surface, loads the garage scene once the renderer
 * reports ready, and puts a GarageFragment child into its container. Bus events from other screens
 * change the displayed car, its colour, its rims, the camera angle and the upgrade effects. Car
 * changes that arrive before the renderer is ready are buffered in surfaceRenderQueue and replayed
 * in onReady. renderReady, read under the queue's lock, decides which path each event takes.
 * onResume starts the surface and sets up the status bar, bottom bar and audio, and onPause stops
 * the surface and undoes those settings.
 */
package ata.stingray.app.fragments.garage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.LoadAudioBankEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.UnloadAudioBankEvent;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.app.fragments.common.BottomBarFragment;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayNewPartPopupEvent;
import ata.stingray.core.events.client.GarageCameraChangeEvent;
import ata.stingray.core.events.client.GarageChangeCarColor;
import ata.stingray.core.events.client.GarageChangeCarEvent;
import ata.stingray.core.events.client.GarageRimCustomizationSelectionEvent;
import ata.stingray.core.events.client.GarageSoftPauseSurfaceView;
import ata.stingray.core.events.client.GarageSoftResumeSurfaceView;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEffectEvent;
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
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.TextureManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Texture;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

public class GarageBaseFragment extends BaseFragment {
    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
    public static final String TAG = GarageBaseFragment.class.getCanonicalName();

    @InjectView(R.id.garage_surface_view) StingSurfaceView surfaceView;
    @InjectView(R.id.garage_base_container) FrameLayout container;
    @Inject Context context;
    @Inject ConfigManager configManager;
    @Inject StingrayTechTree techTree;

    private GarageScene garageScene;
    private GarageScene.CameraPosition cameraPosition;

    /**
     * Decides whether onChangeCarEvent hands a car change straight to the surface or buffers it.
     * It is written from renderer callbacks and from pauseSurfaceView, hence volatile, and onReady
     * sets it to modelLoaded.
     */
    private volatile boolean renderReady = false;
    /**
     * Set only after loadModel attaches the scene, and cleared in onCreateView; while it is false,
     * each onReady tries loadModel again.
     */
    private boolean modelLoaded = false;
    private boolean vibrateEnabled;
    private Vibrator vibrator;
    /**
     * Holds car changes received before rendering is ready, which onReady drains in order; it also
     * serves as the lock that pairs the renderReady check with adding to the queue.
     */
    private Queue<GarageChangeCarEvent> surfaceRenderQueue = new ConcurrentLinkedQueue<>();
    /**
     * Created with the fragment, so its runnables run on the thread that constructed it; used for
     * delayed sounds and effects and to post the loading event from outside the renderer callback.
     */
    private Handler handler = new Handler();

    /**
     * The parcelable is kept in the arguments and handed to the GarageFragment child the first
     * time onResume creates it.
     */
    public static GarageBaseFragment newInstance(int viewContainer, Parcelable nextEventOnFirstResume) {
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainer);
        args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
        GarageBaseFragment fragment = new GarageBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GarageBaseFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means a new surface, so the scene must be loaded and attached again in the
        // next onReady.
        modelLoaded = false;
        return inflater.inflate(R.layout.fragment_garage_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills surfaceView and container through the generated injector; this must happen before
        // onResume touches surfaceView.
        Views.inject(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Only a stored haptic setting of exactly 1 enables the vibration used by the garage
        // effects.
        vibrateEnabled = configManager.getHapticFeedbackSetting() == 1;
        resumeSurfaceView();

        // The tag lookup keeps a single GarageFragment child across resumes, so the first-resume
        // event is passed on only when the child is created.
        if (getChildFragmentManager().findFragmentByTag(GarageFragment.TAG) == null) {
            Parcelable nextEvent = getArguments().getParcelable("arg_next_event_on_first_resume");
            getChildFragmentManager().beginTransaction().replace(R.id.garage_base_container, GarageFragment.newInstance(R.id.garage_base_container, nextEvent), GarageFragment.TAG).commit();
        }

        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW));
        bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.GARAGE));
        bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.GARAGE));
        bus.post(new UpdateStatusBarTitleEvent(getString(R.string.garage_title)));

        // The bank is loaded by its asset path here and released by the name Garage in onPause.
        bus.post(new LoadAudioBankEvent("audio/Desktop/Garage.bank"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // This also drops renderReady, so car changes that arrive while paused are buffered until
        // the next onReady.
        pauseSurfaceView();

        bus.post(new RestoreStatusBarStateEvent());
        bus.post(new RestoreStatusBarTitleEvent());

        bus.post(new UnloadAudioBankEvent("Garage"));
    }

    @Override
    public boolean onInterceptBackButtonPressed() {
        // Child screens are closed one at a time before the back press is let through; returning
        // true marks the press as handled.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            // When the garage is not resumed, the activity is told to show a loading display with
            // value 0, and returning false still lets the caller handle the back press.
            if (!isResumed()) {
                ((GameActivity)getActivity()).onDisplayLoadingEvent(new DisplayLoadingEvent(0));
            }
        }
        return false;
    }

    @Subscribe
    public void onChangeCarEvent(final GarageChangeCarEvent ev) {
        // This lock pairs with onReady setting renderReady, so an event either goes straight to
        // the surface or lands in the queue before onReady starts draining it.
        synchronized (surfaceRenderQueue) {
            if (renderReady) {
                // The old car is cleared first, so a failed load leaves the lift empty rather than
                // showing the previous car.
                surfaceView.queueEvent(new Runnable() {
                    public void run() {
                        garageScene.changeToCar(null);
                        loadActorForCurrentCarType(ev.carType, ev.car);
                    }
                });
            } else {
                surfaceRenderQueue.add(ev);
            }
        }

        // Start playing 'lift down'
        bus.post(new StartAudioOneShotEvent("Garage_Lift_Down_Anim"));

        // Example: a change posted at t=0 plays the lift-down sound at once and the lift-up sound
        // at t=500 ms, whether or not the car change itself was buffered.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Start playing 'lift up' 0.5 seconds after 'lift down' is activated
                bus.post(new StartAudioOneShotEvent("Garage_Lift_Up_Anim"));
            }
        }, 500);
    }

    @Subscribe
    public void onChangeCarColorEvent(final GarageChangeCarColor ev) {
        // Colour changes that arrive before the scene is loaded are dropped, not buffered.
        if (garageScene == null) {
            return;
        }
        // Pearlescent paint takes a second colour; other paint uses only the first.
        if (ev.pearlescent) {
            garageScene.setCarColor(ev.color, ev.secondColor);
        } else {
            garageScene.setCarColor(ev.color);
        }
    }

    @Subscribe
    public void onGarageWheelCustomizationSelectionEvent(GarageRimCustomizationSelectionEvent ev) {
        int rimId = ev.id;
        // An unknown rim id gives null, and the selection is then ignored.
        final Rim rim = techTree.getRim(rimId);
        if (rim != null) {
            // The texture is loaded on the GL thread; garageScene is checked again there because
            // the scene may still be missing when the runnable runs.
            GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Texture rimTexture = TextureManager.getInstance().loadTexture(rim.textureFile);
                        if (garageScene != null) {
                            garageScene.setWheelTexture(rimTexture);
                        }
                    } catch (AssetLoadException e) {
                        Log.e(TAG, "Unable to load rim texture: " + rim.textureFile + " for rim " + rim.name);
                    }
                }
            });

        }
    }

    /**
     * Example timeline for an effect at t=0: rendering switches to continuous at once, the sound
     * plays at 500 ms, and vibration plus the scene effect start at 750 ms, 250 ms after the
     * sound.
     */
    @Subscribe
    public void onGarageSpecialEffectEvent(final DisplayGarageEffectEvent ev) {
        // Do the soft resume every time an effect event arrives.
        softResumeSurfaceView();

        // Start the effect at 0.75 seconds.
        handler.postDelayed(new Runnable() {
            public void run() {
                // UPGRADE and PURCHASE take the same visual path: a 500 ms vibration if haptics
                // are enabled, then the part-upgrade effect queued on the GL thread; other effects
                // do nothing here.
                if (ev.effect == DisplayGarageEffectEvent.Effect.UPGRADE) {
                    if (vibrateEnabled) {
                        vibrator.vibrate(500);
                    }
                    GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                        public void run() {
                            if (garageScene != null) {
                                garageScene.queuePartUpgradeEffect();
                            }
                        }
                    });
                } else if (ev.effect == DisplayGarageEffectEvent.Effect.PURCHASE) {
                    if (vibrateEnabled) {
                        vibrator.vibrate(500);
                    }
                    GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                        public void run() {
                            if (garageScene != null) {
                                garageScene.queuePartUpgradeEffect();
                            }
                        }
                    });
                }
            }
        }, 750);

        handler.postDelayed(new Runnable() {
            public void run() {
                if (ev.effect == DisplayGarageEffectEvent.Effect.UPGRADE) {
                    bus.post(new StartAudioOneShotEvent("Garage_Car_Upgraded_Anim"));
                } else if (ev.effect == DisplayGarageEffectEvent.Effect.PURCHASE) {
                    bus.post(new StartAudioOneShotEvent("Garage_Car_Purchased_Anim"));
                }
            }
        }, 500);
    }

    @Subscribe
    public void onCameraChange(GarageCameraChangeEvent ev) {
        // The position is stored even when there is no scene, so loadModel can apply it once the
        // scene exists.
        cameraPosition = ev.cameraPosition;
        if (garageScene != null) {
            garageScene.changeCameraPosition(ev.cameraPosition);
        }
    }

    @Subscribe
    public void onDisplayNewPartPopup(DisplayNewPartPopupEvent ev) {
        // The dialog goes through the fragment manager this fragment belongs to, not its child
        // manager, so it is not placed in the garage container.
        NewPartPopupDialog dialog = NewPartPopupDialog.newInstance(ev);
        dialog.show(getFragmentManager(), NewPartPopupDialog.TAG);
    }

    /**
     * Builds the car actor for the lift and puts it in the scene. A Car takes precedence: its type
     * is looked up from car.typeId and the car's own customizations are applied; with only a
     * CarType given, that type's customizations are used.
     */
    private void loadActorForCurrentCarType(CarType carType, Car car) {
        if (carType == null && car == null) {
            throw new IllegalStateException("CarType and Car parameters are both null");
        }

        if (carType == null) {
            carType = techTree.getCarType(car.typeId);
        }

        try {
            Actor next = ModelManager.getInstance().loadActor(carType.actorFile);
            next.resetParameters("allBrightness");
            next.resetParameters("allSpecularity");

            if (car != null) {
                CarActor.applyCustomizations(next, car, techTree);
            } else {
                CarActor.applyCustomizations(next, carType, techTree);
            }

            garageScene.changeToCar(next);
        } catch (AssetLoadException e) {
            // On failure no car is attached, so after the caller's changeToCar(null) the lift
            // stays empty.
            Log.wtf(TAG, "Could not load assets for garage actors: type " + carType.id + " car " + (car != null ? car.id : null), e);
        }
    }

    private void loadModel() {
        try {
            // The stored camera position is applied right away; after a first load, onReady then
            // switches the camera to HIGH.
            garageScene = SceneManager.getInstance().loadGarageScene();
            garageScene.changeCameraPosition(cameraPosition);
        } catch (AssetLoadException e) {
            Log.wtf(TAG, "Could not load garage scene", e);
            // Returning before attachLayer leaves modelLoaded false, so the next onReady tries the
            // load again and car changes keep being buffered.
            return;
        }
        surfaceView.getRenderer().attachLayer(0, garageScene);
        modelLoaded = true;
    }

    /**
     * Switches the garage surface view to continuous rendering.
     */
    @Subscribe
    public void onGarageSoftResumeSurfaceView(GarageSoftResumeSurfaceView ev) {
        softResumeSurfaceView();
    }

    /**
     *  Moves the renderer into a paused state, rendering only when dirty.
     */
    @Subscribe
    public void onGarageSoftPauseSurfaceView(GarageSoftPauseSurfaceView ev) {
        softPauseSurfaceView();
    }

    /**
     * Called by effect events and by the soft-resume event; in this class only
     * softPauseSurfaceView switches the mode back.
     */
    private void softResumeSurfaceView() {
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    private void softPauseSurfaceView() {
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Registers a renderer callback on each resume. onStingRendererSurfaceChanged marks rendering
     * ready, and onReady loads the scene if needed, syncs renderReady with modelLoaded, replays
     * buffered car changes and then announces loading state 1.
     */
    private void resumeSurfaceView() {
        surfaceView.onResume();
        surfaceView.getRenderer().registerCallback(new StingRenderer.Callback() {
            @Override
            public void onStingRendererSurfaceChanged() {
                renderReady = true;
            }

            public void onReady() {
                if (!modelLoaded) {
                    // Render quality comes from the hosting GameActivity and is set before the
                    // scene loads.
                    GraphicsSettings.setRenderQuality(((GameActivity)getActivity()).renderQuality);
                    loadModel();
                    // A first load always ends with the camera at HIGH, replacing any position
                    // stored earlier.
                    onCameraChange(new GarageCameraChangeEvent(GarageScene.CameraPosition.HIGH));
                }
                // This uses the same lock as onChangeCarEvent: once renderReady is true, new car
                // changes go to the surface's queue instead of surfaceRenderQueue.
                synchronized (surfaceRenderQueue) {
                    renderReady = modelLoaded;
                }

                // Drains buffered changes in arrival order, loading each one directly here rather
                // than through queueEvent. With several buffered, each replaces the last and the
                // newest stays on the lift; the loop is skipped while no scene is loaded.
                while (modelLoaded && surfaceRenderQueue.peek() != null) {
                    GarageChangeCarEvent ev = surfaceRenderQueue.poll();
                    garageScene.changeToCar(null);
                    loadActorForCurrentCarType(ev.carType, ev.car);
                }

                // Posted through the handler so the bus event is sent from the handler's thread,
                // not from inside the renderer callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new DisplayLoadingEvent(1));
                    }
                });
            }
        });
    }

    private void pauseSurfaceView() {
        surfaceView.onPause();
        // Car changes that arrive after this are buffered until the next onReady.
        renderReady = false;
    }
}
