/*
 * The device's part of a start under Robolectric, for Start and the tests: shared storage served
 * by the provider stand-ins, the folder picker's answer, a pad's motors, reading and tapping what
 * a screen shows, and letting the app's worker threads and main thread run.
 */
package org.zalnovo.grid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

public final class Device {
    private Device() {}

    /** Registers the stand-ins for shared storage over Robolectric's external storage; returns its folder. */
    public static File storage() {
        File root = Environment.getExternalStorageDirectory();
        SharedStorageDocuments.register(root);
        MediaDownloads.register(root);
        return root;
    }

    /** The tree URI that the system picker hands back for {@code folder} in shared storage. */
    public static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(SharedStorageDocuments.AUTHORITY,
                SharedStorageDocuments.documentId(Environment.getExternalStorageDirectory(), folder));
    }

    /** Answers the folder picker that {@code activity} opened, as a player picking {@code folder}; false when none is open. */
    public static boolean pick(Activity activity, File folder) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) return false;
        Intent answer = new Intent().setData(tree(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        return true;
    }

    /** The vibrators of the announced pad {@code id}, where the host gives it motors and reads what plays. */
    public static ShadowPadVibrators padVibrators(int id) {
        return Shadow.extract(InputDevice.getDevice(id).getVibratorManager());
    }

    /** Every text on the activity's screen, a line each. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The button labelled {@code label} on the activity's screen, or null. */
    public static Button button(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main thread's queue until {@code done} holds, for at most ten seconds; returns whether it held. */
    public static boolean settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
