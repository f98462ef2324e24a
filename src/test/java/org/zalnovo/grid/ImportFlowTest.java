package org.zalnovo.grid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnovo.grid.host.Device;

/** Jobs 1 to 6: the import from a picked folder, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ImportFlowTest {
    @Before
    public void device() {
        Device.storage();
    }

    private static Activity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsWelcome() {
        Activity launcher = launch();
        String screen = Device.text(launcher);
        assertTrue(screen, screen.contains("DRIG: your game files are needed"));
        assertTrue(screen, screen.contains("The app checks 1 files"));
        assertNotNull(Device.button(launcher, "Choose GRID folder"));
        assertNotNull(Device.button(launcher, "Close"));
    }
}
