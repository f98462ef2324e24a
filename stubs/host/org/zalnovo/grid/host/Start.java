/*
 * The app's start here, run by the README's start command: Robolectric plays the phone, with the
 * stand-ins of stubs/ (GameActivity, libgrid_android, the shared storage providers). It starts the
 * manifest's launcher as the home screen does, then each activity the app starts in turn, and
 * prints every screen it comes to. With -Dgrid.pick=FOLDER it copies FOLDER to Documents/GRID in
 * shared storage, taps "Choose GRID folder" and picks that copy, as the welcome screen tells a player.
 */
package org.zalnovo.grid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        File storage = Device.storage();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String pick = System.getProperty("grid.pick");
        while (intent != null) {
            Activity shown = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            print(shown);
            if (pick != null && Device.button(shown, "Choose GRID folder") != null) {
                File folder = new File(storage, "Documents/GRID");
                copy(Paths.get(pick), folder.toPath());
                Device.button(shown, "Choose GRID folder").performClick();
                pick = null;
                if (Device.pick(shown, folder)) {
                    System.out.println("[picked " + Device.tree(folder) + "]");
                    Device.settle(() -> shown.isFinishing() || Device.button(shown, "Close") != null);
                    print(shown);
                }
            }
            Device.settle(() -> true);
            // The next of the app's own activities; the folder picker is the system's.
            do {
                intent = shadowOf(shown).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + " ===\n" + Device.text(activity));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }
}
