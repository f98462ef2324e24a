package org.zalnovo.grid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * On-screen flow that fills the app's storage from the game copy the player pointed at.
 *
 * <ol>
 *   <li>{@link #start} shows a welcome screen with a button.</li>
 *   <li>The button opens the system folder picker with ACTION_OPEN_DOCUMENT_TREE. The picked tree is stored and its permission
 *       retained, so an interrupted import can be continued later.</li>
 *   <li>{@link GridImporter} locates grid.exe, checks the expected files and copies them from the tree. Progress is shown.</li>
 *   <li>grid.exe is checked, the import is finished and the game is started.</li>
 * </ol>
 *
 * Every failure path lands on a screen with readable detail (and the same text in the log) plus a way to pick again.
 */
final class ImportFlow {

    /** The shown flow's activity, or null once it has been detached. */
    private static LauncherActivity shown;
    /**
     * Set by start() and read by the worker thread and the screens.
     */
    private static File dataDir;
    private static GridImporter.Manifest manifest;

    // Views of the progress screen, only ever written and read on the UI thread.
    private static ProgressBar bar;
    private static TextView status;
    // Preference file and key of the stored folder pick.
    private static final String PREFS = "import";
    private static final String TREE = "tree";

    /**
     * Request code that picked() matches against to recognise the picker's result.
     */
    private static final int PICK = 41;
    private static final String TAG = "grid";
    /** Free space kept back on top of the bytes to copy. */
    private static final long SPARE_BYTES = 64L << 20;

    /** The worker thread while an import runs; null means no import is running. */
    private static Thread worker;

    private ImportFlow() {}

    /**
     * Shows the flow, or the launcher, when the game data is already complete. (Re)shows the worker's progress when an import is
     * running in this process. An interrupted import with a still readable saved folder comes up as the "did not finish"
     * screen that continues with the same folder.
     */
    static void start(LauncherActivity activity, File dataDir) {
        ImportFlow.dataDir = dataDir;
        try {
            manifest = readManifest(activity);
        } catch (Exception e) {
            // Without a file list there is nothing to resume, so no "Try again".
            problem(activity, "Cannot read the import file list of this APK.", e, false);
            return;
        }
        if (dataDir == null) {
            problem(activity, "The app's storage folder is not available (shared storage not mounted?).", null, false);
            return;
        }
        // While the worker is still writing, the data is never treated as complete, even if the
        // checks happen to pass.
        if (worker == null && GridImporter.upToDate(dataDir, manifest)) {
            activity.startGame();
            return;
        }
        // Data the player put in place without this app (bundled asset, adb copy) is started as it is.
        if (worker == null && !GridImporter.interrupted(dataDir, manifest)
                && new File(dataDir, GridImporter.GRID + "/" + GridImporter.EXE).isFile()) {
            Log.i(TAG, "import: game data already present (adb or bundled), starting");
            activity.startGame();
            return;
        }
        // Written under the lock because post() reads it from the worker thread.
        synchronized (ImportFlow.class) {
            shown = activity;
        }
        // A running worker outlives the activity, for example across an orientation change, so
        // only its progress view is rebuilt, on a window kept on as run() keeps it.
        if (worker != null) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressScreen(activity, "Copying the game data");
        } else if (GridImporter.interrupted(dataDir, manifest) && savedTree(activity) != null) {
            resumeScreen(activity);
        } else {
            welcome(activity);
        }
    }

    /** Continues to the launcher once an import has finished while nothing is running any more. */
    static void resumed(LauncherActivity activity) {
        // Nothing happens while a worker runs or when this activity is not the shown one.
        if (shown == activity && worker == null) {
            if (manifest != null && dataDir != null && GridImporter.upToDate(dataDir, manifest)) {
                activity.startGame();
            }
        }
    }

    /** Drops the activity reference; the worker keeps running. */
    static void detach(LauncherActivity activity) {
        synchronized (ImportFlow.class) {
            if (shown == activity) {
                shown = null;
            }
        }
    }

    /** Reads the APK-internal list of files the import should place. */
    private static GridImporter.Manifest readManifest(Activity activity) throws Exception {
        // The asset is decoded as UTF-8.
        try (Reader in = new InputStreamReader(
                activity.getAssets().open(GridImporter.ASSET_ROOT + "/" + GridImporter.MANIFEST), StandardCharsets.UTF_8)) {
            return GridImporter.parse(in);
        }
    }

    // --- Screen primitives (top-level, dark, D-pad navigable) -------

    private static int dp(Activity a, int value) {
        // The cast truncates. Example: 24 dp at density 2.75 gives 66 px.
        return (int) (value * a.getResources().getDisplayMetrics().density);
    }

    /** A screen: dark background, headline. Buttons and status are added by the caller; show() wraps the column and focuses. */
    private static LinearLayout column(Activity a, String headline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setBackgroundColor(Color.BLACK);
        int pad = dp(a, 24);
        col.setPadding(pad, pad, pad, pad);
        TextView head = new TextView(a);
        head.setText(headline);
        head.setTextColor(Color.WHITE);
        head.setTextSize(22);
        head.setGravity(Gravity.CENTER);
        col.addView(head);
        return col;
    }

    private static TextView text(Activity a, LinearLayout col, String value) {
        TextView t = new TextView(a);
        t.setText(value);
        t.setTextColor(Color.LTGRAY);
        t.setTextSize(16);
        int pad = dp(a, 12);
        t.setPadding(0, pad, 0, pad);
        col.addView(t);
        return t;
    }

    /** A D-pad-focusable button. */
    private static Button button(Activity a, LinearLayout col, String label, View.OnClickListener listener) {
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setFocusable(true);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(a, 8), dp(a, 4), dp(a, 8), dp(a, 4));
        col.addView(b, lp);
        return b;
    }

    private static LinearLayout row(Activity a, LinearLayout col) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER);
        col.addView(r);
        return r;
    }

    private static void show(Activity a, LinearLayout col, View focus) {
        // setContentView drops the views of any previous screen; the callers set bar/status only after their show().
        bar = null;
        status = null;
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.setFillViewport(true);
        scroll.addView(col);
        a.setContentView(scroll);
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /** Rounded mebibytes for the UI texts. */
    private static String megabytes(long bytes) {
        // Adds half a mebibyte before shifting, so the value rounds to the nearest MiB. Example:
        // 1.5 MiB (1572864 bytes) plus 524288 gives 2097152, which shifts to 2. Anything under 0.5
        // MiB shows as 0 MB.
        return String.format(Locale.ROOT, "%d MB", (bytes + (1L << 19)) >> 20);
    }

    // --- Screens -----------------------------------------------------

    private static void welcome(LauncherActivity activity) {
        LinearLayout col = column(activity, "DRIG: your game files are needed");
        text(activity, col,
                "This app is an independent engine for Race Driver: GRID (2008) and carries no game data. "
                + "It uses the files of your own copy of the game.\n\n"
                + "1. On your PC, copy your installed Steam or GOG GRID folder to this phone, for example over USB "
                + "into Documents/GRID. The whole folder works; the app reads only what it needs.\n"
                + "2. Tap \"Choose GRID folder\" and pick that folder (the one with grid.exe, or the folder above it).\n"
                + "3. The app checks " + manifest.entries.size() + " files (" + megabytes(manifest.totalBytes())
                + ") and copies them into its own storage. Afterwards the copy in Documents can be deleted.\n\n"
                + "Free space needed: about " + megabytes(manifest.totalBytes() + SPARE_BYTES)
                + "; free now: " + megabytes(dataDir.getUsableSpace()) + ".");
        LinearLayout actions = row(activity, col);
        Button pick = button(activity, actions, "Choose GRID folder", v -> pick(activity));
        button(activity, actions, "Close", v -> activity.finish());
        show(activity, col, pick);
    }

    /** An import interrupted while nothing works on it: continues with the same folder. */
    private static void resumeScreen(LauncherActivity activity) {
        GridImporter.Manifest resumed = GridImporter.resumeManifest(dataDir, manifest);
        long remaining = GridImporter.remainingBytes(dataDir, resumed);
        long total = resumed.totalBytes();
        LinearLayout col = column(activity, "The last import did not finish");
        text(activity, col,
                "Copied " + megabytes(total - remaining) + " of " + megabytes(total)
                + ". Continue from there with the same folder, or choose another one.");
        LinearLayout actions = row(activity, col);
        Button cont = button(activity, actions, "Continue", v -> run(activity, savedTree(activity), false));
        button(activity, actions, "Choose GRID folder", v -> pick(activity));
        show(activity, col, cont);
    }

    /** Progress view for a running worker (fresh run, continuation, or after an orientation change). */
    private static void progressScreen(LauncherActivity activity, String headline) {
        LinearLayout col = column(activity, headline);
        col.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Matches showProgress, which scales progress to parts per thousand.
        pb.setMax(1000);
        col.addView(pb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView line = text(activity, col, "");
        line.setGravity(Gravity.CENTER);
        show(activity, col, null);
        bar = pb;
        status = line;
    }

    /**
     * The problem screen. Writes the detail into the log (logcat and the crash file, tag "import"); trying again with the saved
     * folder is offered when {@code resumable} is set and that folder is still readable.
     */
    private static void problem(LauncherActivity activity, String headline, Throwable cause, boolean resumable) {
        StringWriter sw = new StringWriter();
        sw.append(headline).append('\n');
        if (cause != null) {
            cause.printStackTrace(new PrintWriter(sw));
        }
        Log.e(TAG, "import: " + sw);
        // When no log file path comes back, the "Log file" line is left out.
        String logPath = CrashLog.write(activity, "import", sw.toString());
        LinearLayout col = column(activity, "The import stopped");
        text(activity, col, headline + (cause == null ? "" : "\n\n" + cause)
                + (logPath == null ? "" : "\n\nLog file: " + logPath));
        LinearLayout actions = row(activity, col);
        Button cont = null;
        // Offered only when a readable saved pick exists, since "Try again" reuses it.
        if (resumable && savedTree(activity) != null) {
            cont = button(activity, actions, "Try again", v -> run(activity, savedTree(activity), false));
        }
        Button pick = button(activity, actions, "Choose GRID folder", v -> pick(activity));
        button(activity, actions, "Close", v -> activity.finish());
        // Focus goes to "Try again" when it is offered, so the D-pad starts there.
        show(activity, col, cont == null ? pick : cont);
    }

    /** A problem screen with a list of entries; optionally offers to go on with the differing files. */
    private static void problemList(LauncherActivity activity, String headline, String intro, List<String> entries,
            boolean offerAnyway) {
        StringBuilder body = new StringBuilder(intro);
        // Caps the list shown on screen; the log gets every entry. Example: 20 entries show 12
        // lines plus "… and 8 more".
        final int SHOWN = 12;
        for (int i = 0, n = Math.min(entries.size(), SHOWN); i < n; i++) {
            body.append("\n  ").append(entries.get(i));
        }
        if (entries.size() > SHOWN) {
            body.append("\n  … and ").append(entries.size() - SHOWN).append(" more");
        }
        Log.w(TAG, "import: " + headline + " " + entries);
        LinearLayout col = column(activity, headline);
        text(activity, col, body.toString());
        LinearLayout actions = row(activity, col);
        Button pick = button(activity, actions, "Choose another folder", v -> pick(activity));
        if (offerAnyway) {
            // With no readable saved pick, run() gets null and opens the picker instead.
            button(activity, actions, "Use these files anyway", v -> run(activity, savedTree(activity), true));
        }
        button(activity, actions, "Close", v -> activity.finish());
        show(activity, col, pick);
    }

    // --- Folder pickup ------------------------------------------------

    private static void pick(LauncherActivity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Opens the picker in Documents on primary storage, where the welcome text tells the
        // player to copy the folder.
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Documents"));
        try {
            activity.startActivityForResult(i, PICK);
        } catch (RuntimeException e) {
            problem(activity, "This phone has no folder picker (ACTION_OPEN_DOCUMENT_TREE).", e, false);
        }
    }

    /** Handles the folder picker's result. */
    static void picked(LauncherActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK) {
            return;
        }
        // A cancelled picker may return no Intent at all.
        Uri tree = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || tree == null) {
            return; // cancelled picker keeps the current screen
        }
        // Persist whatever read permission the picker granted, so later launches could continue it.
        try {
            // Throws SecurityException when the grant is not persistable. The pick is still
            // stored, but savedTree() ignores it without a persisted read grant, so no "Continue"
            // is offered for it later.
            activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.w(TAG, "import: no persistable permission for " + tree, e);
        }
        prefs(activity).edit().putString(TREE, tree.toString()).apply();
        Log.i(TAG, "import: picked " + tree);
        run(activity, tree, false);
    }

    // --- Stored folder pick --------------------------------------------

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /** The last stored pick, only while its read permission still exists. */
    private static Uri savedTree(Activity a) {
        String stored = prefs(a).getString(TREE, null);
        if (stored == null) {
            return null;
        }
        Uri tree = Uri.parse(stored);
        for (UriPermission p : a.getContentResolver().getPersistedUriPermissions()) {
            // The persisted URI must equal the stored one exactly. Any other tree, or a grant
            // without read access, counts as no saved pick.
            if (p.getUri().equals(tree) && p.isReadPermission()) {
                return tree;
            }
        }
        return null;
    }

    // --- Import run (background thread) ------------------------------

    /** Starts the worker on {@code tree}; the multiple-entry guard makes a double tap a no-op. A null pick opens the picker. */
    private static void run(LauncherActivity activity, Uri tree, boolean acceptDifferingFiles) {
        if (tree == null) {
            pick(activity);
            return;
        }
        // Checking and setting worker under one lock makes a second tap, or a second activity,
        // return without starting another thread. If the settings asset fails, worker stays null,
        // so the player can try again.
        synchronized (ImportFlow.class) {
            if (worker != null) {
                return;
            }
            shown = activity;
            // Keeps the screen on for the long copy. It is set before the worker starts.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressScreen(activity, "Checking the GRID folder");

            byte[] settings;
            try {
                settings = readAsset(activity, GridImporter.ASSET_ROOT + "/" + GridImporter.SETTINGS);
            } catch (Exception e) {
                problem(activity, "Cannot read the settings template of this APK.", e, false);
                return;
            }
            // Built on the UI thread from the activity's resolver and handed to the worker.
            SafTree saf = new SafTree(activity.getContentResolver(), tree);
            worker = new Thread(() -> work(saf, settings, acceptDifferingFiles), "grid-import");
            worker.start();
        }
    }

    private static byte[] readAsset(Activity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read() returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Posts a UI step to the shown activity; dropped when none is shown or it is finishing. */
    private static void post(Step step) {
        // shown is copied under the lock because detach() and start() change it from the UI
        // thread. A step posted while no activity is shown is lost, and start() rebuilds the
        // screen from the worker and import state instead.
        LauncherActivity activity;
        synchronized (ImportFlow.class) {
            activity = shown;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing()) {
                    step.run(activity);
                }
            });
        }
    }

    /** The flow work, run on the worker thread; posts one UI step per phase change. */
    private static void work(SafTree saf, byte[] settings, boolean acceptDifferingFiles) {
        // nanoTime is used only for elapsed time in the log line.
        final long startedNs = System.nanoTime();
        try {
            GridImporter.Resolver src = GridImporter.locate(saf);
            if (src == null) {
                post(a -> problemList(a, "No GRID folder there",
                        "The picked folder has no grid.exe, and neither has any folder directly inside it. Pick the GRID folder "
                        + "you copied from your installation (the one with grid.exe).", Collections.emptyList(), false));
                return;
            }
            GridImporter.Check check = GridImporter.check(src, manifest);
            if (!check.ok()) {
                List<String> problems = new ArrayList<>();
                for (String s : check.missing) problems.add("missing: " + s);
                for (String s : check.wrongSize) problems.add("different size: " + s);
                post(a -> problemList(a, "Some game files are missing",
                        "The folder has grid.exe but lacks files the game needs, or has files of another size "
                        + "(another version, or a copy that did not finish). Copy the whole GRID folder again and pick it.",
                        problems, false));
                return;
            }
            GridImporter.Manifest toCopy = check.manifest;
            // Only the bytes still missing in dataDir count, so a continued import needs space
            // just for the rest.
            long toWrite = GridImporter.remainingBytes(dataDir, toCopy);
            long free = dataDir.getUsableSpace();
            // Example: 3 GiB still to write needs at least 3 GiB + 64 MiB free.
            if (free < toWrite + SPARE_BYTES) {
                post(a -> problemList(a, "Not enough free space",
                        "The import needs about " + megabytes(toWrite + SPARE_BYTES) + " more; " + megabytes(free)
                        + " are free. Free some space and choose the folder again.", Collections.emptyList(), false));
                return;
            }
            // Posted before copying starts, so the progress views exist when the first progress
            // post reaches the UI thread's queue behind it.
            post(a -> progressScreen(a, "Copying the game data"));
            long[] lastProgressNs = {0};
            List<String> differing = GridImporter.copy(src, toCopy, dataDir, acceptDifferingFiles, (done, total, name) -> {
                long now = System.nanoTime();
                // Always posts the final callback (done == total) so the bar ends full, and posts
                // others at most every 100 ms. The one-element array holds the last post time
                // because the lambda can only capture effectively final locals.
                if (done == total || now - lastProgressNs[0] > 100_000_000L) { // at most every 100 ms
                    lastProgressNs[0] = now;
                    post(a -> showProgress(done, total, name));
                }
            });
            // Returns before deriveTables and GridImporter.finish. "Use these files anyway" then
            // runs the whole import again with acceptDifferingFiles set.
            if (!differing.isEmpty()) {
                post(a -> problemList(a, "Some files differ from the expected version",
                        "These files have the right size but differ from the supported installation. Copy them again "
                        + "from your installation, or use them anyway (the game may then fail to start):", differing, true));
                return;
            }
            post(a -> progressScreen(a, "Checking grid.exe"));
            // Reads the copied files under dataDir/Grid, not the picked tree, so it can only run
            // after the copy. The returned string explains why the parameters could not be read, or
            // is null on success.
            String engineError = NativeCheck.deriveTables(new File(dataDir, GridImporter.GRID).getPath());
            if (engineError != null) {
                post(a -> problem(a, "The game's parameters could not be read from grid.exe: " + engineError,
                        null, false));
                return;
            }
            // Last step, after every check has passed.
            GridImporter.finish(dataDir, toCopy, settings);
            Log.i(TAG, "import: done in " + ((System.nanoTime() - startedNs) / 1_000_000) + " ms"
                    + (acceptDifferingFiles ? " (files with other contents accepted)" : ""));
            post(LauncherActivity::startGame);
        } catch (Throwable t) {
            // Errors as well as I/O failures end on a screen with detail.
            post(a -> problem(a, "The import failed.", t, true));
        } finally {
            // Runs on every path, including the early returns and the catch. The UI steps posted
            // just before can therefore run when worker is already null, and run() accepts a new
            // start from then on.
            synchronized (ImportFlow.class) {
                worker = null;
            }
        }
    }

    private static void showProgress(long done, long total, String name) {
        if (bar == null) {
            return; // no progress screen is shown
        }
        // An empty total shows a full bar instead of dividing by zero. Example: 350 MB done of 700
        // MB gives 500 of the bar's 1000 steps.
        bar.setProgress(total == 0 ? 1000 : (int) (done * 1000L / total));
        // Shifting truncates, unlike megabytes(). For example, 1.9 MiB shows as 1.
        status.setText(String.format(Locale.ROOT, "%d of %d MB\n%s", done >> 20, total >> 20, name));
    }

    // --- Input ----------------------------------------------------------

    static boolean key(LauncherActivity activity, KeyEvent event) {
        // Keys reach the flow only while it owns the shown activity. Otherwise the caller handles
        // them.
        if (shown != activity) {
            return false;
        }
        // A clicks the focused view; B is consumed while copying and closes the app otherwise.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
                // Acts on release only, but the press is also consumed so it gets no default
                // handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    View focused = activity.getCurrentFocus();
                    if (focused != null && focused.isClickable()) {
                        focused.performClick();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                // While an import runs, back() is true and B does nothing. Otherwise it closes the
                // app.
                if (event.getAction() == KeyEvent.ACTION_UP && !back(activity)) {
                    activity.finish();
                }
                return true;
            default:
                return false;
        }
    }

    /** Back is consumed while an import runs. */
    static boolean back(LauncherActivity activity) {
        return shown == activity && worker != null;
    }

    private interface Step {
        void run(LauncherActivity activity);
    }
}
