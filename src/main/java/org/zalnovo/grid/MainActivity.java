/*
 * Hosts the native game inside GameActivity and serves as the Java side that native code calls
 * back into. onCreate marks the process as having run the game and keeps the screen on. onStart
 * and onStop attach and detach controller tracking in PadBridge, and key and motion events reach
 * PadBridge before the default dispatch. The native side calls dataReady before touching files,
 * openLogFile for a log descriptor, and helpers for rumble, performance mode, refresh rate and
 * fatal errors. A finishing destroy kills the process, so every later start begins in a fresh one.
 */
package org.zalnovo.grid;

import android.app.GameManager;
import android.app.GameState;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.google.androidgamesdk.GameActivity;

import java.io.File;

public class MainActivity extends GameActivity {
    static {
        // PadBridge declares native methods but loads no library itself, so this load is also what
        // makes its methods callable.
        System.loadLibrary("grid_android");
    }

    /** True while this process's game is running (see {@link #onDestroy}). */
    static volatile boolean alive;
    /**
     * PadBridge only calls getSystemService in start, which runs from onStart, after the activity
     * is set up.
     */
    private final PadBridge pads = new PadBridge(this);
    private final Rumble rumble = new Rumble(this);
    private volatile String logPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set before super; the launcher reads the flag to decide between reuse and a fresh process
        RelaunchActivity.gameStartedInThisProcess = true;
        // LauncherActivity.startGame reads this to bring the running game forward instead of
        // starting or relaunching it.
        alive = true;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Predictive back (Android 13+): forward a back gesture to the native side as a Back press.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, pads::backInvoked);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        pads.start();
    }

    @Override
    protected void onStop() {
        pads.stop();
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Controller buttons first, then Back/Escape as system keys.
        return pads.key(event) || pads.systemKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick move events from a recognized pad are consumed; touch and other sources reach
        // GameActivity.
        return pads.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // re-hide after focus returns from the system bars, the keyboard, or a dialog
        if (focused) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // Swiping shows the bars only briefly, and the focus callback hides them again
                // after dialogs or the keyboard.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared on every destroy; after a configuration change onCreate sets it again.
        alive = false;
        // Dying with the activity keeps every later start in a fresh process. A configuration
        // change calls this without finishing and must survive.
        if (isFinishing()) {
            Log.i("grid", "MainActivity finishing: ending process " + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    @SuppressWarnings("unused") // called from the native side
    public boolean dataReady() {
        // The game must never start against missing or partial files.
        try {
            BundleExtractor.Manifest manifest = BundleExtractor.bundled(this);
            File dir = getExternalFilesDir(null);
            // Ready when nothing is bundled, so the import flow supplies the data, or when the
            // copy is up to date; with a bundle present and no storage folder it counts as not
            // ready.
            if (manifest == null || dir != null && BundleExtractor.upToDate(dir, manifest)) {
                return true;
            }
        } catch (Exception e) {
            Log.e("grid", "dataReady: cannot read the bundled data list", e);
            // A manifest read error is logged and treated as ready, so the game is not sent back
            // to the launcher.
            return true;
        }
        Log.w("grid", "dataReady: bundled data not (fully) copied; opening the copy screen");
        // Back to the launcher, which copies first.
        runOnUiThread(() -> {
            startActivity(new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        return false;
    }

    @SuppressWarnings("unused") // called from the native side
    public int openLogFile() {
        CrashLog.LogFile file = CrashLog.create(this, "log");
        if (file == null) return -1;
        logPath = file.shownPath;
        // detachFd hands the descriptor to the native caller, which then owns it; -1 means no file
        // could be created. The path is kept for showFatal.
        return file.descriptor.detachFd();
    }

    @SuppressWarnings("unused") // called from the native side
    public void rumble(int strong, int weak) {
        // Runs on the UI thread, where PadBridge's device listener, registered with no handler,
        // updates the pad list; a target of -1 means no pad is announced.
        runOnUiThread(() -> rumble.set(strong, weak, pads.first()));
    }

    @SuppressWarnings("unused") // called from the native side
    public String sustainedPerformance() {
        PowerManager power = getSystemService(PowerManager.class);
        boolean supported = power != null && power.isSustainedPerformanceModeSupported();
        GameManager games = getSystemService(GameManager.class);
        int gameMode = games != null ? games.getGameMode() : -1;
        runOnUiThread(() -> {
            // Window changes must happen on the UI thread, so the returned string describes the
            // request, not its outcome, which may not have been applied yet.
            getWindow().setSustainedPerformanceMode(true);
            if (games != null && Build.VERSION.SDK_INT >= 33) {
                games.setGameState(new GameState(false, GameState.MODE_GAMEPLAY_INTERRUPTIBLE));
            }
        });
        return "supported=" + supported + " game_mode=" + gameMode + " game_state="
                + (games != null && Build.VERSION.SDK_INT >= 33 ? "gameplay" : "none");
    }

    @SuppressWarnings("unused") // called from the native side
    public String preferDisplayMode(float targetHz) {
        Display display = getDisplay();
        if (display == null) return "display=none";
        final Display.Mode mode = display.getMode();
        StringBuilder supported = new StringBuilder();
        Display.Mode best = null;
        // Every supported rate is listed for the log, but only modes at the current physical
        // resolution compete, so the choice never changes resolution. With 60, 90 and 120 Hz and a
        // target of 100, 90 is 10 off and 120 is 20 off, so 90 wins; the strict less-than keeps
        // the earlier mode on a tie.
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (supported.length() > 0) supported.append(',');
            supported.append(Math.round(candidate.getRefreshRate()));
            if (candidate.getPhysicalWidth() != mode.getPhysicalWidth()
                    || candidate.getPhysicalHeight() != mode.getPhysicalHeight()) {
                continue;
            }
            if (best == null || Math.abs(candidate.getRefreshRate() - targetHz)
                    < Math.abs(best.getRefreshRate() - targetHz)) {
                best = candidate;
            }
        }
        if (best == null) {
            return "mode=none supported=" + supported;
        }
        final int id = best.getModeId();
        runOnUiThread(() -> {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.preferredDisplayModeId = id;
            getWindow().setAttributes(attrs);
        });
        return "mode_id=" + id + " hz=" + best.getRefreshRate() + " size=" + best.getPhysicalWidth() + "x"
                + best.getPhysicalHeight() + " current_id=" + mode.getModeId() + " supported=" + supported;
    }

    @SuppressWarnings("unused") // called from the native side
    public void showFatal(String message) {
        Log.e("grid", "fatal: " + message);
        // The error screen gets the message, the log path from openLogFile, which is null when no
        // log was opened, and this process's pid.
        startActivity(new Intent(this, ErrorActivity.class)
                .putExtra(ErrorActivity.EXTRA_MESSAGE, message)
                .putExtra(ErrorActivity.EXTRA_LOG, logPath)
                .putExtra(ErrorActivity.EXTRA_PID, android.os.Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
