/*
 * Three Robolectric tests of the rendering side, each on a freshly built Activity with an
 * AndroidAssetLoader installed through AssetLoader's static setter before anything is loaded. The
 * first attaches a CountingScene to an on-screen StingSurfaceView and checks that the renderer
 * becomes ready and keeps updating the scene only as the paused main looper is advanced. It then
 * checks that an offscreen surface returns a bitmap of the size it was given. The second checks
 * that moving a car's chassis bone moves its body parts, and the third that a texture whose async
 * load failed is not cached as loaded.
 */
package ata.stingray.stargazer;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import ata.stingray.stargazer.common.AndroidAssetLoader;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.AsyncCallback;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.TextureManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The renderer needs no more of the app than a context.
@Config(application = Application.class)
public class StingRendererFrameTest {

    /** Counts the frames whose update reaches the scene. */
    static class CountingScene extends Scene {
        int updates = 0;

        @Override
        public void update(float dt) {
            // Calling super first keeps the scene's own update running, so the counter only adds
            // to normal behaviour; it grows only when update returns without throwing.
            super.update(dt);
            updates++;
        }
    }

    @Test
    public void sceneFramesRunAsTheLooperIdlesAndOffscreenSurfaceRendersBitmapOfAskedSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetLoader.setAssetLoader(new AndroidAssetLoader(activity));
        StingSurfaceView view = new StingSurfaceView(activity);
        // LOW draws straight to the screen; higher qualities add render targets and fullscreen
        // shader passes.
        view.getRenderer().setRenderQuality(GraphicsSettings.RenderQuality.LOW);
        CountingScene scene = new CountingScene();
        view.getRenderer().attachLayer(0, scene);
        activity.setContentView(view);
        // Attaching the view does not make the renderer ready; readiness comes only once the main
        // looper runs what the attach queued.
        assertFalse(view.getRenderer().ready());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(view.getRenderer().ready());
        // Taking this snapshot after readiness means the next check counts only frames from the
        // following 500 ms. It needs at least 20 updates there, so on average at least one every
        // 25 ms.
        int early = scene.updates;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("frames keep coming: " + early + " then " + scene.updates, scene.updates >= early + 20);

        // Width and height differ (64 by 32), so a bitmap with its sides swapped would fail the
        // checks below.
        StingOffscreenSurface surface = new StingOffscreenSurface(activity, 64, 32);
        surface.getRenderer().attachLayer(0, new Scene());
        Bitmap bitmap = surface.generateBitmap();
        surface.release();
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }

    @Test
    public void everyBodyPartOfACarFollowsItsChassisWhenTheRaceMovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetLoader.setAssetLoader(new AndroidAssetLoader(activity));
        Actor car = ModelManager.getInstance().loadActor("cars/car_1.actor");
        String[] parts = { "body", "body_left", "body_right", "body_top" };
        float[] before = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Element 13 is read as the part's y translation, as in a column-major 4×4 matrix,
            // which matches the y-only move of 1 below.
            before[i] = car.getComponent(parts[i]).getTransform()[13];
        }

        // The race rocks the chassis each frame; the parts hang from it as siblings.
        car.setBoneTranslate("chasis", 0, 1, 0);
        for (int i = 0; i < parts.length; i++) {
            // Each part must move by exactly the chassis's 1 unit, within 1e-4; the part name is
            // the message, so a failure names the part that stayed behind.
            assertEquals(parts[i], before[i] + 1, car.getComponent(parts[i]).getTransform()[13], 1e-4f);
        }
    }

    @Test
    public void aTextureWhoseBackgroundLoadFailedIsLoadedAgainNotReturnedAsLoaded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetLoader.setAssetLoader(new AndroidAssetLoader(activity));
        final CountDownLatch failed = new CountDownLatch(1);
        // Only onError is overridden, so the latch is released by a failed load and not by a
        // successful one.
        TextureManager.getInstance().loadTextureAsync("textures/missing.png", new AsyncCallback() {
            @Override
            public void onError(Exception e, ManagedObject managedObject) {
                failed.countDown();
            }
        });
        // If no error arrives within 10 seconds, await returns false and the test fails here
        // instead of hanging.
        assertTrue(failed.await(10, TimeUnit.SECONDS));

        // Same key as the async load: mipmapped and repeating.
        assertThrows(AssetLoadException.class, () -> TextureManager.getInstance().loadTexture("textures/missing.png", true));
    }
}
