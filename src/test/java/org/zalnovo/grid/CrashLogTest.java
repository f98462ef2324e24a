/*
 * Checks crash reports written through CrashLog.write into Download/GRID-Reassembly under the
 * storage root. Each call returns the report's path relative to that root, and only the ten newest
 * of twelve reports are kept.
 */
package org.zalnovo.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnovo.grid.host.Device;

/** Job 12: crash logs in Downloads through MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesIntoDownloadsAndKeepsTheNewestTen() throws Exception {
        File storage = Device.storage();
        Context context = RuntimeEnvironment.getApplication();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            shown.add(CrashLog.write(context, "crash", "report " + i));
            // A short pause between writes keeps the reports apart in time, so "newest" has a
            // clear order.
            Thread.sleep(2);
        }
        File folder = new File(storage, "Download/GRID-Reassembly");
        assertTrue(shown.get(0), shown.get(0).matches(
                "Download/GRID-Reassembly/crash-\\d{8}T\\d{6}Z-" + BuildConfig.GRID_REVISION + "\\.txt"));
        assertEquals("report 11", read(new File(storage, shown.get(11))));
        // The two oldest went; MediaStore may give their names to newer ones.
        Set<String> reports = new HashSet<>();
        // Contents are compared rather than names, since names can be reused.
        for (File kept : folder.listFiles()) reports.add(read(kept));
        Set<String> newest = new HashSet<>();
        // Reports 2 to 11 are the ten newest of the twelve written.
        for (int i = 2; i < 12; i++) newest.add("report " + i);
        assertEquals(newest, reports);
    }
}
