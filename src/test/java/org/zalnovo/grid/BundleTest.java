/*
 * Tests the first-start copy of game data that ships inside the app, under a runner that gives the
 * app a bundle in its assets. A launcher start shows a copy screen, copies grid.exe, leaves a kept
 * settings.ini alone, writes the version marker and then starts the game. Without a kept
 * settings.ini, that entry's size check fails and the launcher stays on a failure screen.
 * MainActivity turns back to the launcher while the bundle is uncopied, and the bundle list's
 * parser accepts or rejects each line as a whole.
 */
package org.zalnovo.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zalnovo.grid.host.Device;

/**
 * Job 7 on a package that carries src/test/bundle: grid-data/Grid/grid.exe, and settings.ini in
 * keep mode, listed with another size than it has, so it installs only where one is kept.
 */
@RunWith(BundledRunner.class)
public class BundleTest {
    /**
     * The app's external files folder, where the bundle is copied and the marker is written.
     */
    private File data;

    @Before
    public void device() {
        // Only the call's effect on device storage is needed here; its returned folder is not used
        // in this class.
        Device.storage();
        data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Cleared before each test so the launcher starts in a process that has not run the game
        // and does not take the relaunch path.
        RelaunchActivity.gameStartedInThisProcess = false;
    }

    /**
     * Reads the whole file as UTF-8 so its contents can be compared as text.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copiesTheBundleThenStartsTheGame() throws Exception {
        // A settings.ini already in place is what lets the keep-mode entry pass; its listed size
        // never gets checked against the bundled copy.
        ImportFlowTest.write(new File(data, "settings.ini"), "mine".getBytes(StandardCharsets.UTF_8));
        Activity launcher = ImportFlowTest.launch();
        // The copy screen is already showing when setup returns, before the launcher finishes.
        assertTrue(Device.text(launcher).contains("First start: copying the game data"));
        // Device.settle reports whether the condition came to hold; here that is the launcher
        // finishing once the copy is over.
        assertTrue(Device.settle(launcher::isFinishing));

        ImportFlowTest.assertGameStarted(launcher);
        // The copied grid.exe holds the same bytes as ImportFlowTest.EXE.
        assertEquals("grid.exe placeholder\n", read(new File(data, "Grid/grid.exe")));
        // No partial file may be left beside the finished grid.exe.
        assertFalse(new File(data, "Grid/grid.exe.part").exists());
        // The kept file is still "mine"; the 25 bundled bytes did not overwrite it.
        assertEquals("mine", read(new File(data, "settings.ini")));
        // The marker holds the bundle's version line, which makes the next launch skip the copy.
        assertEquals("bundle-1\n", read(new File(data, BundleExtractor.MARKER)));
        // Up to date: the next start goes straight to the game.
        ImportFlowTest.assertGameStarted(ImportFlowTest.launch());
    }

    @Test
    public void aFileOfAnotherSizeEndsOnTheFailScreen() {
        // With no settings.ini kept, the keep-mode entry must be copied, and its size is checked
        // against the list.
        Activity launcher = ImportFlowTest.launch();
        // The fail screen names its log file, so the "Log file:" line marks the end of the
        // attempt.
        assertTrue(Device.settle(() -> Device.text(launcher).contains("Log file:")));
        String screen = Device.text(launcher);
        assertTrue(screen, screen.contains("Copying the bundled game data failed"));
        // Worked case: the bundled settings.ini has 25 bytes while bundle.txt lists 9, and the
        // message gives both numbers.
        assertTrue(screen, screen.contains("settings.ini: bundled 25 bytes, bundle.txt says 9"));
        // A failed copy writes no marker, so the next start tries the copy again.
        assertFalse(new File(data, BundleExtractor.MARKER).exists());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void dataReadySendsAnUncopiedBundleBackToTheLauncher() {
        // The game screen is built directly, without going through the launcher.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under this runner a bundle exists but no marker does, so the data does not count as
        // ready.
        assertFalse(game.dataReady());
        // A settle whose condition already holds, used only to let pending work run before the
        // checks.
        Device.settle(() -> true);
        assertTrue(game.isFinishing());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is started with FLAG_ACTIVITY_CLEAR_TASK, so the game screen does not stay
        // under it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void parseRejectsAnyInvalidLine() throws Exception {
        // One accepted list covers the lenient cases. It has a leading byte-order mark, a version
        // with padding that trims to "v2", a skipped blank line, and a size "+5" read as 5. A path
        // may hold a space, and a tab after the second one stays in the path, giving "x\ty".
        BundleExtractor.Manifest m = BundleExtractor.parse(new StringReader(
                "\uFEFFgrid-bundle 1\nversion  v2 \n\n+5\tkeep\ta/b c\n0\treplace\tx\ty\n"));
        assertEquals("v2", m.version);
        assertEquals(5, m.entries.get(0).size);
        assertTrue(m.entries.get(0).keep);
        assertEquals("x\ty", m.entries.get(1).path);
        assertFalse(m.entries.get(1).keep);

        // Each string breaks one rule: empty input, header version 2, no version line, a blank
        // version, only two fields, a non-numeric size, a negative size, a mode other than keep or
        // replace, an absolute path, a backslash, a colon, an empty segment, "..", a trailing
        // slash, the marker's own name, and a list with no entries.
        String[] bad = {
            "", "grid-bundle 2\nversion 1\n1\tkeep\ta\n", "grid-bundle 1\n1\tkeep\ta\n",
            "grid-bundle 1\nversion  \n1\tkeep\ta\n", "grid-bundle 1\nversion 1\n1\tkeep\n",
            "grid-bundle 1\nversion 1\nx\tkeep\ta\n", "grid-bundle 1\nversion 1\n-1\tkeep\ta\n",
            "grid-bundle 1\nversion 1\n1\tcopy\ta\n", "grid-bundle 1\nversion 1\n1\tkeep\t/a\n",
            "grid-bundle 1\nversion 1\n1\tkeep\ta\\b\n", "grid-bundle 1\nversion 1\n1\tkeep\tc:a\n",
            "grid-bundle 1\nversion 1\n1\tkeep\ta//b\n", "grid-bundle 1\nversion 1\n1\tkeep\t../a\n",
            "grid-bundle 1\nversion 1\n1\tkeep\ta/\n", "grid-bundle 1\nversion 1\n1\tkeep\t.bundle-version\n",
            "grid-bundle 1\nversion 1\n\n",
        };
        // parse must throw IOException for every case; any that returns fails the test with its
        // text.
        for (String manifest : bad) {
            try {
                BundleExtractor.parse(new StringReader(manifest));
                fail("accepted: " + manifest);
            } catch (IOException expected) {
                // each one is rejected as a whole
            }
        }
    }
}
