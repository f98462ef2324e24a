/*
 * Decides at startup whether the game's data must be imported, copied from the APK, or is ready,
 * and then hands off to the game. onCreate reads the bundled manifest. With none, the import flow
 * takes over and also receives this activity's resume, result, key and Back callbacks. With an
 * up-to-date copy, the game starts at once. Otherwise a single static worker thread extracts the
 * files while a progress screen is shown, and it reaches whichever instance is on screen through
 * `shown`, guarded by the class lock. startGame also chooses between reusing this process and
 * replacing it through RelaunchActivity.
 */
package org.zalnovo.grid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class LauncherActivity extends Activity {
    /**
     * Runs on the UI thread against the activity that is on screen when it executes, not the
     * instance that started the work.
     */
    private interface Step { void run(LauncherActivity activity); }

    private static final String TAG = "grid";

    /** The activity currently showing the progress screen, so a finished extract can move it on. */
    private static LauncherActivity shown;
    /**
     * The single extract thread: it is set under the class lock in onCreate and cleared in copy's
     * finally block, so a non-null value means a copy is in progress.
     */
    private static Thread worker;

    private ProgressBar bar;
    private TextView status;
    private boolean gameStarted;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File dir = getExternalFilesDir(null);
        final BundleExtractor.Manifest manifest;
        try {
            manifest = readManifest();
        } catch (Exception e) {
            fail("Cannot read the bundled game data list", e);
            return;
        }

        // No data is bundled in the APK: the game's data comes through the import flow.
        if (manifest == null) {
            ImportFlow.start(this, dir);
            return;
        }

        // The worker check comes first, so an instance created while a copy is running does not
        // judge files that are still being written and re-attaches below instead.
        if (worker == null && dir != null && BundleExtractor.upToDate(dir, manifest)) {
            startGame();
            return;
        }
        if (dir == null) {
            fail("The app's storage folder is not available (shared storage not mounted?)", null);
            return;
        }

        // First start (or the bundle changed): copy while keeping the screen awake. The worker
        // outlives this activity, so a config change (rotation) merely re-attaches through `shown`.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildProgressView();
        // Publishing `shown` and testing `worker` under one lock means a second onCreate during a
        // copy only re-attaches and never starts a second thread.
        synchronized (LauncherActivity.class) {
            shown = this;
            if (worker == null) {
                worker = new Thread(() -> copy(manifest, dir), "grid-extract");
                worker.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (LauncherActivity.class) {
            if (shown == this) shown = null;
        }
        ImportFlow.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImportFlow.resumed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImportFlow.picked(this, requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ImportFlow.key(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The import flow gets Back first.
        if (!ImportFlow.back(this)) super.onBackPressed();
    }

    /** The list of bundled game data files, or null when none is bundled. */
    private BundleExtractor.Manifest readManifest() throws Exception {
        return BundleExtractor.bundled(this);
    }

    private void copy(BundleExtractor.Manifest manifest, File dir) {
        // Progress reaches the screen at most every 100 ms, plus the final step, so a fast
        // device does not flood the UI queue.
        final long startNanos = System.nanoTime();
        // A one-element array, because a lambda cannot assign a captured local.
        final long[] lastPostNanos = {0};
        try {
            Log.i(TAG, "extract: " + manifest.entries.size() + " files, "
                    + manifest.totalBytes() + " bytes, version " + manifest.version + " -> " + dir);
            BundleExtractor.extract(
                    name -> getAssets().open(BundleExtractor.ASSET_ROOT + "/" + name),
                    manifest,
                    dir,
                    (done, total) -> {
                        long now = System.nanoTime();
                        // Intermediate updates are dropped unless more than 100 ms have passed
                        // since the last post, so an update 50 ms after one returns early and one
                        // at 150 ms posts and resets the timer; done == total always posts, so the
                        // bar ends full.
                        if (done != total && now - lastPostNanos[0] <= 100_000_000L) return;
                        lastPostNanos[0] = now;
                        post(a -> a.showProgress(done, total));
                    });
            Log.i(TAG, "extract: done in "
                    + (System.nanoTime() - startNanos) / 1_000_000 + " ms");
            // Success and failure both go through post, so with no activity on screen the result
            // is dropped; the next onCreate then checks upToDate again because the worker is
            // cleared.
            post(LauncherActivity::startGame);
        } catch (Exception e) {
            Log.e(TAG, "extract failed", e);
            post(a -> a.fail("Copying the bundled game data failed", e));
        } finally {
            // Cleared in finally so that after a failure the next onCreate can start a fresh copy.
            synchronized (LauncherActivity.class) { worker = null; }
        }
    }

    /** Run something on the activity that is currently on screen, if any. */
    private static void post(Step step) {
        LauncherActivity a;
        // Only the read of `shown` needs the lock; the isFinishing check on the UI thread drops
        // steps meant for an activity that is already going away.
        synchronized (LauncherActivity.class) { a = shown; }
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (!a.isFinishing()) step.run(a);
        });
    }

    private void buildProgressView() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.BLACK);
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("DRIG\nFirst start: copying the game data");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        box.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        status = new TextView(this);
        status.setTextColor(Color.LTGRAY);
        status.setGravity(Gravity.CENTER);
        box.addView(status);

        setContentView(box);
    }

    private void showProgress(long bytes, long total) {
        if (bar == null) return;
        // The bar's scale is 0..1000, so 300 MB done of 1200 MB gives 250; a total of zero shows
        // the bar full instead of dividing by zero. The shift by 20 turns bytes into whole MiB,
        // truncating.
        bar.setProgress(total == 0L ? 1000 : (int) (bytes * 1000L / total));
        status.setText(String.format(Locale.ROOT, "%d of %d MB",
                bytes >> 20, total >> 20));
    }

    void startGame() {
        // startGame can be reached both from onCreate and from the worker's post; the flag makes
        // any repeat call do nothing.
        if (gameStarted) return;
        gameStarted = true;
        if (MainActivity.alive) {
            // A later launcher start while the game is already running.
            Log.i(TAG, "startGame: the game is running; bringing it to the front");
        } else if (RelaunchActivity.gameStartedInThisProcess) {
            // The extra marks a start made by RelaunchActivity; if the flag is still set then, the
            // old process is still in use, so this falls through and starts the game here.
            if (getIntent().getBooleanExtra(RelaunchActivity.EXTRA_RELAUNCHED, false)) {
                // Already relaunched once; restarting again would only loop.
                Log.e(TAG, "startGame: the relaunched start is still in the old game process");
            } else {
                // The game already ran in this process; only a new process starts it cleanly.
                Log.w(TAG, "startGame: this process already ran the game; restarting it");
                // The pid travels along for RelaunchActivity's log; it ends any other process of
                // this app with the same process name, then starts the launcher in a cleared task.
                startActivity(new Intent(this, RelaunchActivity.class)
                        .putExtra(RelaunchActivity.EXTRA_PID, android.os.Process.myPid())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
                return;
            }
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Logs the message with its stack trace, saves the same text through CrashLog, and replaces
     * the screen with selectable error text that names the log file or says that none was written
     * when CrashLog.write returned null.
     */
    private void fail(String what, Throwable e) {
        StringWriter text = new StringWriter();
        text.append(what).append('\n');
        if (e != null) e.printStackTrace(new PrintWriter(text));
        Log.e(TAG, text.toString());
        String log = CrashLog.write(this, "extract", text.toString());

        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setTextIsSelectable(true);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(what + "\n\n"
                + (e == null ? "" : e + "\n\n")
                + (log == null ? "No log file could be written." : "Log file: " + log)
                + "\n\nFree some storage and start the app again; the copy restarts.");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(view);
        setContentView(scroll);
    }
}
