package ata.stingray.app.fragments.garage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ata.host.GarageRoutes;
import ata.host.Host;
import ata.host.HostAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Garage jobs (18-29), each from the program's start: the turf map, then the garage's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class GarageJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void toGarage() {
        host.launch();
        assertTrue("the start reaches the turf map", host.toTurfMap(null));
        host.tap("bottombar_garage_button");
        host.settle();
    }

    private Fragment fragment(String tag) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void seeMyCarInTheGarage() throws Exception {
        toGarage();
        assertTrue(host.texts().toString(), host.texts().contains("HATCH"));
        assertTrue(host.texts().contains("120hp"));
        Object scene = field(fragment(GarageBaseFragment.TAG), "garageScene");
        assertNotNull("the garage scene shows the car", field(scene, "currentCar"));
    }

    @Test
    public void chooseTheCurrentCar() throws Exception {
        GarageRoutes.startWith(host.server, "car", 2, 1);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        host.tap("COUPE");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("COUPE"));
        assertTrue(host.texts().contains("180hp"));
        assertTrue(!host.texts().contains("120hp"));
    }
}
