/*
 * Tests the launcher's import from a user-picked folder, each test starting from a fresh
 * LauncherActivity. A pick goes through Device.pick, after which the test waits until the launcher
 * either finishes, meaning the game started, or shows a result screen with a Close button. Covered
 * are the welcome screen, a full import with the turn of the device mid-copy, and the problem and
 * failure screens. Also covered are resuming from a journal, data placed by hand and controller
 * keys. write, launch, assertGameStarted and EXE are also used by BundleTest and GameTest.
 */
package org.zalnovo.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zalnovo.grid.host.Device;

/** Jobs 1 to 6: the import from a picked folder, each started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ImportFlowTest {
    /** The grid.exe that the shipped placeholder list names. */
    static final byte[] EXE = "grid.exe placeholder\n".getBytes(StandardCharsets.UTF_8);

    /**
     * The device storage root, where the picked folders are created.
     */
    private File storage;
    /**
     * The app's external files folder, where the import copies to.
     */
    private File data;

    @Before
    public void device() {
        storage = Device.storage();
        data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Keeps the launcher off the relaunch path in every test.
        RelaunchActivity.gameStartedInThisProcess = false;
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Parent folders are created first so a nested path can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static Activity launch() {
        // A fresh launcher, taken through Robolectric's setup so its first screen is showing.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Taps "Choose GRID folder" and picks {@code folder}; returns once the import is over. */
    private static void pick(Activity launcher, File folder) {
        Device.button(launcher, "Choose GRID folder").performClick();
        assertTrue(Device.pick(launcher, folder));
        settle(launcher);
    }

    private static void settle(Activity launcher) {
        // Holds once the launcher finishes or shows a Close button, whichever result the import
        // reached.
        assertTrue(Device.settle(() -> launcher.isFinishing() || Device.button(launcher, "Close") != null));
    }

    static void assertGameStarted(Activity launcher) {
        assertTrue(launcher.isFinishing());
        // The next activity started must be the game screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void assertScreen(Activity activity, String... texts) {
        String screen = Device.text(activity);
        for (String text : texts) assertTrue(screen, screen.contains(text));
    }

    @Test
    public void firstStartShowsWelcome() {
        Activity launcher = launch();
        // The shipped list names a single file, hence "1 files".
        assertScreen(launcher, "DRIG: your game files are needed", "The app checks 1 files");
        assertNotNull(Device.button(launcher, "Choose GRID folder"));
        assertNotNull(Device.button(launcher, "Close"));
    }

    @Test
    public void importsFromAGridFolderInsideThePickAndStartsTheGame() throws Exception {
        File pc = new File(storage, "Documents/PC");
        write(new File(pc, "Other/readme.txt"), new byte[3]);
        write(new File(pc, "Grid/grid.exe"), EXE);
        // The controller is kept so the same activity can be recreated as on a device turn.
        ActivityController<LauncherActivity> turning = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity launcher = turning.get();
        // The worker waits at its first screen step while the device turns and the progress screen is rebuilt.
        synchronized (ImportFlow.class) {
            Device.button(launcher, "Choose GRID folder").performClick();
            assertTrue(Device.pick(launcher, pc));
            // The recreated activity must show the progress screen and keep the screen on while
            // the copy runs.
            launcher = turning.recreate().get();
            assertScreen(launcher, "Copying the game data");
            assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
        settle(launcher);

        assertGameStarted(launcher);
        assertArrayEquals(EXE, Files.readAllBytes(new File(data, "Grid/grid.exe").toPath()));
        assertTrue(new File(data, "settings.ini").isFile());
        assertEquals("placeholder-1", GridImporter.installedVersion(data));
        // The picked tree's read permission was persisted, so a later start can reach it again.
        assertEquals(Device.tree(pc), RuntimeEnvironment.getApplication().getContentResolver()
                .getPersistedUriPermissions().get(0).getUri());
        // The next start is up to date.
        assertGameStarted(launch());
    }

    @Test
    public void problemScreens() throws Exception {
        File pc = new File(storage, "Documents/GRID");
        write(new File(pc, "readme.txt"), EXE);
        Activity launcher = launch();
        pick(launcher, pc);
        // A readme alone holds no grid.exe, so no grid folder is found.
        assertScreen(launcher, "No GRID folder there");

        write(new File(pc, "grid.exe"), new byte[5]);
        launcher = launch();
        pick(launcher, pc);
        // Worked case: the list gives grid.exe as 21 bytes, the length of EXE, and the pick has 5.
        assertScreen(launcher, "Some game files are missing", "different size: grid.exe (found 5 bytes, need 21)");

        byte[] other = EXE.clone();
        // Same size, one changed byte: the sizes pass and only the hash differs.
        other[0] = 'G';
        write(new File(pc, "grid.exe"), other);
        launcher = launch();
        pick(launcher, pc);
        assertScreen(launcher, "Some files differ from the expected version", "grid.exe");
        // Nothing is copied until the user accepts the differing files.
        assertFalse(new File(data, "Grid/grid.exe").exists());
        Device.button(launcher, "Use these files anyway").performClick();
        settle(launcher);
        assertGameStarted(launcher);
        assertArrayEquals(other, Files.readAllBytes(new File(data, "Grid/grid.exe").toPath()));
    }

    @Test
    public void aFolderThatCannotBeReadStopsTheImportWithTryAgain() {
        Activity launcher = launch();
        // A folder that does not exist cannot be listed, so the import stops with a logged error.
        pick(launcher, new File(storage, "Documents/gone"));
        assertScreen(launcher, "The import stopped", "The import failed.", "cannot list", "Log file: Download/GRID-Reassembly/import-");
        assertNotNull(Device.button(launcher, "Try again"));
    }

    @Test
    public void continuesAnInterruptedImportWithWhatTheJournalDoesNotVouchFor() throws Exception {
        // The picked folder now holds other bytes: a copy would end on "Some files differ".
        File pc = new File(storage, "Documents/GRID");
        byte[] other = EXE.clone();
        other[0] = 'G';
        write(new File(pc, "grid.exe"), other);
        // The data folder already holds the expected grid.exe, and the journal below vouches for
        // it by its SHA-256.
        write(new File(data, "Grid/grid.exe"), EXE);
        write(new File(data, GridImporter.JOURNAL), (GridImporter.hex(
                java.security.MessageDigest.getInstance("SHA-256").digest(EXE)) + "\tgrid.exe\n")
                .getBytes(StandardCharsets.UTF_8));
        Uri tree = Device.tree(pc);
        RuntimeEnvironment.getApplication().getContentResolver()
                .takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The launcher finds the earlier pick through the tree stored under "tree" in the "import"
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("import", Activity.MODE_PRIVATE)
                .edit().putString("tree", tree.toString()).commit();

        Activity launcher = launch();
        assertScreen(launcher, "The last import did not finish", "Copied 0 MB of 0 MB");
        Device.button(launcher, "Continue").performClick();
        settle(launcher);
        assertGameStarted(launcher);
        // grid.exe still holds EXE, not the differing bytes in the pick.
        assertArrayEquals(EXE, Files.readAllBytes(new File(data, "Grid/grid.exe").toPath()));
    }

    @Test
    public void dataPlacedByHandStartsTheGame() throws Exception {
        // Even a one-byte grid.exe placed by hand lets the game start without an import.
        write(new File(data, "Grid/grid.exe"), new byte[1]);
        assertGameStarted(launch());
    }

    @Test
    public void controllerKeysOnTheWelcomeScreen() {
        Activity launcher = launch();
        // Robolectric reports as focused what the test names: the button that the screen focuses.
        shadowOf(launcher).setCurrentFocus(Device.button(launcher, "Choose GRID folder"));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Pressing A does not yet open the picker.
        assertNull(shadowOf(launcher).peekNextStartedActivityForResult());
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // Releasing A opens the system folder picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());

        // B handled on release closes the launcher.
        assertTrue(launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)));
        assertTrue(launcher.isFinishing());
    }
}
