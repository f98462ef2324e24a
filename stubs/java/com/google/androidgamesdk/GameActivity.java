/*
 * Stand-in for the Android Game Development Kit's GameActivity, which no registry reachable here
 * serves. The real class hosts a native engine on a surface; this one is a plain Activity with
 * nothing beyond what MainActivity uses, so the app's own code runs on it.
 */
package com.google.androidgamesdk;

import android.app.Activity;

public class GameActivity extends Activity {
}
