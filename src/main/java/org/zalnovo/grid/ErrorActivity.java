/*
 * Builds a full-screen error screen in code from three intent extras: a message, the crash log
 * location and a process id. The body text is selectable and scrolls, and the Close button ends
 * the task and kills both the named process and this one.
 */
package org.zalnovo.grid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a failure message and the crash log location; closing it kills the
 * process named in the intent and this one.
 */
public class ErrorActivity extends Activity {
  static final String EXTRA_MESSAGE = "message";
  static final String EXTRA_LOG = "log";
  static final String EXTRA_PID = "pid";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    final String message = intent.getStringExtra(EXTRA_MESSAGE);
    final String log = intent.getStringExtra(EXTRA_LOG);
    // A missing extra gives 0, which the Close handler treats as no other process to kill.
    final int pid = intent.getIntExtra(EXTRA_PID, 0);

    // Converts 24 dp to pixels; at density 2.0 this is 48 px, and half of it pads the body above
    // and below.
    final int pad = (int) (24 * getResources().getDisplayMetrics().density);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);
    root.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(this);
    title.setText("DRIG stopped");
    title.setTextColor(Color.rgb(255, 120, 90));
    title.setTextSize(22);
    root.addView(title);

    TextView body = new TextView(this);
    body.setTextColor(Color.WHITE);
    body.setTextIsSelectable(true); // the report is copyable without a file manager
    body.setPadding(0, pad / 2, 0, pad / 2);
    // Null extras fall back to placeholder text, so the screen always explains whether a log file
    // exists.
    String text = (message == null ? "(no message)" : message) + "\n\n"
        + (log == null
              ? "No log file could be written (see logcat, tag grid)."
              : "Log file: " + log + " (open it with Files / File Manager)")
        + "\n\nIf the message names a missing game file, this APK carries no game "
          + "data: install the bundled APK or push the data (docs/ANDROID.md).";
    body.setText(text);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(body);
    // Full width; zero height with weight 1 gives the scroll view all leftover height, so Close
    // stays on screen however long the text is.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    Button close = new Button(this);
    close.setText("Close");
    close.setGravity(Gravity.CENTER);
    close.setOnClickListener(view -> {
      // Kill the other process named by the intent, then remove the task and end this one.
      if (pid > 0 && pid != Process.myPid()) Process.killProcess(pid);
      finishAndRemoveTask();
      // Killing its own process after finishAndRemoveTask ends the app outright instead of leaving
      // the process alive with no task.
      Process.killProcess(Process.myPid());
    });
    root.addView(close);
    setContentView(root);
  }
}
