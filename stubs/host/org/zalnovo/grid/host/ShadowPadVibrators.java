/*
 * Stand-in for a pad's own vibrators, what InputDevice.getVibratorManager() answers on a device.
 * Robolectric's input service lists no vibrators for a pad at all, so the manager could not be
 * made. Here a pad has the motors that the host gives it through Device.padVibrators (none
 * unless told, as a pad without motors answers), and what plays on each motor is kept for a
 * start or a test to read. robolectric.properties names it for every start here.
 */
package org.zalnovo.grid.host;

import android.hardware.input.InputDeviceVibratorManager;
import android.os.CombinedVibration;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.vibrator.StepSegment;
import android.util.SparseArray;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = InputDeviceVibratorManager.class, isInAndroidSdk = false)
public class ShadowPadVibrators {
    private int motors;
    /** Strength (1 to 255) by motor id, of what plays now. */
    private final Map<Integer, Integer> playing = new TreeMap<>();

    @Implementation
    protected void __constructor__(int deviceId) {}

    /** Gives the pad {@code count} motors, with ids from 0. */
    public void fit(int count) {
        motors = count;
    }

    @Implementation
    protected int[] getVibratorIds() {
        int[] ids = new int[motors];
        for (int i = 0; i < motors; i++) ids[i] = i;
        return ids;
    }

    @Implementation
    protected void vibrate(int uid, String opPkg, CombinedVibration effect, String reason,
            VibrationAttributes attributes) {
        // What a pad is handed is one effect per motor, each a step at one amplitude.
        playing.clear();
        SparseArray<VibrationEffect> effects = ((CombinedVibration.Stereo) effect).getEffects();
        for (int i = 0; i < effects.size(); i++) {
            StepSegment step = (StepSegment) ((VibrationEffect.Composed) effects.valueAt(i)).getSegments().get(0);
            playing.put(effects.keyAt(i), Math.round(step.getAmplitude() * 255));
        }
    }

    @Implementation
    protected void cancel() {
        playing.clear();
    }

    /** What plays on the pad, as {motor=strength, ...}; {} when it is still. */
    public String playing() {
        return playing.toString();
    }
}
