package org.zalnovo.grid;

import android.content.Context;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

/**
 * Controller vibration. A non-negative device id plays on that input device's own vibrators
 * (low strength on the first, high strength on the second); a negative id uses the phone's
 * default vibrator instead.
 */
final class Rumble {

    private static final long LENGTH_MS = 100L;

    // The pad (or -1 = phone vibrator, -2 = nothing) currently playing, so set(0,0) stops the right one.
    private int playing = -2;
    private final Context context;

    Rumble(Context context) {
        this.context = context;
    }

    void set(int lo, int hi, int deviceId) {
        // Switching to another device first stops the one still playing, so the old pad or the
        // phone does not keep buzzing after the target changes.
        if (deviceId != playing) stop();
        if (lo <= 0 && hi <= 0) {
            stop();
            return;
        }

        if (deviceId >= 0) {
            VibratorManager mgr = padVibrators(deviceId);
            if (mgr == null) return;
            int[] ids = mgr.getVibratorIds();
            CombinedVibration.ParallelCombination combo = CombinedVibration.startParallel();
            // A pad with one vibrator gets the stronger of the two values, so neither channel is
            // lost. For example, lo 60 and hi 200 plays 200.
            if (ids.length == 1) {
                int strength = Math.max(lo, hi);
                combo.addVibrator(ids[0], effect(strength, true));
            } else {
                // Only positive channels are added. At least one is positive here, because the
                // all-zero case returned above.
                if (lo > 0) combo.addVibrator(ids[0], effect(lo, true));
                if (hi > 0) combo.addVibrator(ids[1], effect(hi, true));
            }
            mgr.vibrate(combo.combine());
        } else {
            Vibrator vib = phone();
            if (vib == null) return;
            int strength = Math.max(lo, hi);
            if (vib.hasAmplitudeControl()) {
                vib.vibrate(effect(strength, true));
            } else if (strength >= 128) {
                vib.vibrate(effect(strength, false));
            } else {
                // Without amplitude control a weak rumble is dropped rather than played at full strength.
                vib.cancel();
                // The phone stays marked as playing, so a later stop or device switch cancels it
                // again.
                playing = -1;
                return;
            }
        }
        // Every negative id maps to -1, which keeps -2 meaning that nothing is playing.
        playing = deviceId < 0 ? -1 : deviceId;
    }

    private void stop() {
        if (playing >= 0) {
            VibratorManager mgr = padVibrators(playing);
            if (mgr != null) mgr.cancel();
        } else if (playing == -1) {
            Vibrator vib = phone();
            if (vib != null) vib.cancel();
        }
        playing = -2;
    }

    // Strength is clamped to 1..255 when the vibrator supports amplitudes.
    private static VibrationEffect effect(int strength, boolean amplitude) {
        // This is a 100 ms one-shot. With amplitude control, 300 becomes 255 and 0 becomes 1.
        return VibrationEffect.createOneShot(
                LENGTH_MS,
                amplitude ? Math.min(255, Math.max(1, strength)) : VibrationEffect.DEFAULT_AMPLITUDE);
    }

    private static VibratorManager padVibrators(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return null;
        VibratorManager mgr = device.getVibratorManager();
        // A pad with no vibrators counts as absent, so set() returns without playing anything.
        return mgr.getVibratorIds().length == 0 ? null : mgr;
    }

    private Vibrator phone() {
        VibratorManager mgr = context.getSystemService(VibratorManager.class);
        if (mgr == null) return null;
        Vibrator vib = mgr.getDefaultVibrator();
        // A phone without vibrator hardware is treated as having no vibrator.
        return vib.hasVibrator() ? vib : null;
    }
}
