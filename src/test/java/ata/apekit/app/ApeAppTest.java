/*
 * Robolectric tests that ApeApp posts AppResumedEvent when an activity comes up and
 * AppSuspendedEvent when it stops. The test object registers on the app's bus and receives both
 * events through its two @Subscribe methods. TestApp appends an empty Dagger module to the
 * framework's modules, and the config makes it the application for each test. Events go into one
 * list in arrival order, so each test can check both their count and their types.
 */
package ata.apekit.app;

import android.app.Activity;

import ata.apekit.events.AppResumedEvent;
import ata.apekit.events.AppSuspendedEvent;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import dagger.Module;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApeAppTest.TestApp.class)
public class ApeAppTest {
    /** The framework app with only its own module, as a game's App would start it. */
    public static class TestApp extends ApeApp {
        @Override
        public List<Object> getModules() {
            // Appends to the list from super.getModules(), so the framework's own modules stay
            // ahead of the test module.
            List<Object> modules = super.getModules();
            modules.add(new TestModule());
            return modules;
        }
    }

    /**
     * complete = false lets Dagger accept this module even though it provides nothing for what
     * TestApp injects.
     */
    @Module(injects = TestApp.class, complete = false)
    static class TestModule {
    }

    /**
     * JUnit builds a fresh instance for each test, so each test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Subscribe
    public void onResumed(AppResumedEvent ev) {
        events.add(ev);
    }

    @Subscribe
    public void onSuspended(AppSuspendedEvent ev) {
        events.add(ev);
    }

    @Test
    public void firstActivityResumingAndLastStoppingPostAppEvents() {
        TestApp app = (TestApp) org.robolectric.RuntimeEnvironment.getApplication();
        // Registering this object makes Otto deliver events posted on the app's bus to onResumed
        // and onSuspended.
        app.bus.register(this);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // setup() drives the activity through create, start and resume, so exactly one resumed
        // event is expected here.
        assertEquals(1, events.size());
        assertEquals(AppResumedEvent.class, events.get(0).getClass());

        controller.pause().stop();
        assertEquals(2, events.size());
        assertEquals(AppSuspendedEvent.class, events.get(1).getClass());
    }

    @Test
    public void anActivityPausedByADialogAndResumedStillSuspendsTheAppWhenItStops() {
        TestApp app = (TestApp) org.robolectric.RuntimeEnvironment.getApplication();
        app.bus.register(this);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // A dialog over the activity pauses it without stopping it.
        controller.pause().resume();
        // The pause and resume pair must not count as leaving the app, so the only events are the
        // resume from setup and the suspend after this stop, two in all.
        controller.pause().stop();
        assertEquals(2, events.size());
        assertEquals(AppSuspendedEvent.class, events.get(1).getClass());
    }
}
