package org.zalnovo.grid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.List;

/**
 * Ends the old game process, then starts the launcher again in a fresh task.
 */
public class RelaunchActivity extends Activity {
    /**
     * Marks a launcher start that follows a relaunch; the launcher then does not restart again.
     */
    static final String EXTRA_RELAUNCHED = "relaunched";
    static final String EXTRA_PID = "pid";

    /** How long to wait for the old process to leave the process list. */
    private static final long KILL_WAIT_MS = 3000;

    /** True once a game process got this far; the launcher restarts such a process before
     *  offering a second start. Never cleared: it lasts until the process dies. */
    static volatile boolean gameStartedInThisProcess;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A plain black view while the old process is ended.
        View filler = new View(this);
        filler.setBackgroundColor(Color.BLACK);
        setContentView(filler);

        // 0 when absent; used only in the diagnostics log.
        final int pid = getIntent().getIntExtra(EXTRA_PID, 0);
        // Off the UI thread, since ending the process can wait up to about 3 s.
        new Thread(() -> {
            endGameProcess(pid);
            runOnUiThread(() -> {
                startActivity(new Intent(this, LauncherActivity.class)
                        .putExtra(EXTRA_RELAUNCHED, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
                // No transition, so the black filler hands straight to the launcher.
                overridePendingTransition(0, 0);
            });
        }, "grid-relaunch").start();
    }

    /** Kills the old game process and waits until it is gone or the wait runs out. */
    private void endGameProcess(int askerPid) {
        int pid = gameProcess();
        // Diagnostics: whether the caller's /proc entry can be seen.
        Log.i("grid", "relaunch: game process " + pid + " (caller " + askerPid
                + ", /proc visible=" + (askerPid > 0 && new File("/proc/" + askerPid).exists()) + ")");
        // No other process of this app is listed, so there is nothing to end.
        if (pid == 0) return;
        Log.w("grid", "relaunch: ending old process " + pid);
        android.os.Process.killProcess(pid);
        long endAt = SystemClock.uptimeMillis() + KILL_WAIT_MS;
        // Polls every 50 ms, at most about 60 times in the 3000 ms wait.
        while (pid != 0 && SystemClock.uptimeMillis() < endAt) {
            SystemClock.sleep(50);
            pid = gameProcess();
        }
        if (pid != 0) {
            Log.e("grid", "relaunch: process " + pid
                    + " is still listed " + KILL_WAIT_MS + " ms after ending it; starting anyway");
        } else {
            Log.i("grid", "relaunch: old process gone "
                    + (SystemClock.uptimeMillis() - (endAt - KILL_WAIT_MS)) + " ms after ending it");
        }
    }

    /** The pid of another process of this app with the same process name; 0 when there is none. */
    private int gameProcess() {
        ActivityManager am = getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return 0;
        String name = getApplicationInfo().processName;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // This process is skipped; a match must share the app's process name.
            if (p.pid != android.os.Process.myPid() && name.equals(p.processName)) return p.pid;
        }
        return 0;
    }
}
