package org.zalnovo.grid;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Bridges Android controller input to the native side: key and axis events are forwarded,
 * tagged with the originating device id so two pads can be tracked independently.
 */
final class PadBridge implements InputManager.InputDeviceListener {

    private final Context context;
    private InputManager manager;
    /** deviceId -> mapped axes of every pad we announced to the native side; its keys are the
     *  live set. */
    private final SparseArray<Layout> pads = new SparseArray<>();

    PadBridge(Context context) {
        this.context = context;
    }

    /** A non-virtual device with a gamepad or joystick source. */
    static boolean isPad(InputDevice device) {
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        // Each source constant carries several bits, and all of them must be set.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** A pad is announced once it proves to be a controller: gamepad buttons, or a mapped
     *  analog X/Y pair. The source bits alone are not enough. */
    private static boolean announced(InputDevice device) {
        if (!isPad(device)) return false;
        // hasKeys returns one flag per queried key; index 0 is BUTTON_A.
        boolean buttons = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A)[0];
        boolean analog = device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
        return buttons || analog;
    }

    /**
     * Where a controller reports things. Two families are handled:
     *
     * - Devices with trigger axes (LTRIGGER/BRAKE, RTRIGGER/GAS): right stick on Z/RZ.
     * - Devices with RX/RY and no trigger axes: right stick on RX/RY, triggers on Z/RZ
     *   reported as -1..1 and rescaled to 0..1.
     */
    private static final class Layout {
        final int rightX;
        final int rightY;
        final int[] leftTrigger;
        final int[] rightTrigger;
        final boolean stickTriggers;

        Layout(InputDevice device) {
            // Any trigger axis at all selects the Z/RZ right stick, even when RX/RY are present.
            boolean hasTriggerAxes = has(device, MotionEvent.AXIS_LTRIGGER)
                    || has(device, MotionEvent.AXIS_BRAKE)
                    || has(device, MotionEvent.AXIS_RTRIGGER)
                    || has(device, MotionEvent.AXIS_GAS);
            boolean hasRightStick = has(device, MotionEvent.AXIS_RX) && has(device, MotionEvent.AXIS_RY);
            if (!hasTriggerAxes && hasRightStick) {
                rightX = MotionEvent.AXIS_RX;
                rightY = MotionEvent.AXIS_RY;
                leftTrigger = new int[] { MotionEvent.AXIS_Z };
                rightTrigger = new int[] { MotionEvent.AXIS_RZ };
                stickTriggers = true;
            } else {
                rightX = MotionEvent.AXIS_Z;
                rightY = MotionEvent.AXIS_RZ;
                leftTrigger = new int[] { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE };
                rightTrigger = new int[] { MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS };
                stickTriggers = false;
            }
        }

        float trigger(MotionEvent event, int[] axes) {
            float pull = 0.0f;
            // Both axes of a pair are read, so whichever one the pad reports counts.
            for (int axis : axes) {
                float value = event.getAxisValue(axis);
                // -1..1 becomes 0..1: resting at -1 gives 0, 0 gives 0.5, full at 1 gives 1.
                if (stickTriggers) value = (value + 1.0f) * 0.5f;
                // The strongest axis wins, and pull starts at 0, so negative readings never get
                // through.
                pull = Math.max(pull, value);
            }
            return pull;
        }

        private static boolean has(InputDevice device, int axis) {
            return device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK) != null;
        }
    }

    void start() {
        manager = context.getSystemService(InputManager.class);
        if (manager != null) {
            // Fires for devices connected and disconnected while the game runs.
            manager.registerInputDeviceListener(this, null);
            // Devices already attached when the game starts are not re-announced by the
            // listener, so enumerate them here.
            for (int id : manager.getInputDeviceIds()) {
                // Pads already known are found by layout() and not announced twice.
                onInputDeviceAdded(id);
            }
        }
    }

    /** The pad to rumble: the first announced one, or -1 when there is none. */
    int first() {
        // SparseArray keys are sorted, so "first" is the lowest device id, not the earliest
        // connected.
        return pads.size() > 0 ? pads.keyAt(0) : -1;
    }

    void stop() {
        if (manager != null) {
            manager.unregisterInputDeviceListener(this);
            manager = null;
        }
        // Release everything we announced.
        for (int i = 0; i < pads.size(); i++) {
            // Each announced pad gets a disconnect so the native side drops it; a later start
            // announces attached pads again.
            nativeDisconnected(pads.keyAt(i));
        }
        pads.clear();
    }

    /** The device's mapped axes, creating and announcing the device if it is not known yet. */
    private Layout layout(InputDevice device) {
        // Key and motion events also come through here, so a pad whose add callback was missed is
        // announced on its first input.
        Layout layout = pads.get(device.getId());
        if (layout == null) {
            layout = new Layout(device);
            pads.put(device.getId(), layout);
            Log.i("grid", "pad connected id=" + device.getId() + " name=" + device.getName());
            nativeConnected(device.getId(), device.getName(), device.getVendorId(), device.getProductId());
        }
        return layout;
    }

    @Override
    public void onInputDeviceAdded(int id) {
        InputDevice device = InputDevice.getDevice(id);
        if (announced(device)) layout(device);
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // Only announced ids get a disconnect; unknown ids are ignored.
        if (pads.get(id) != null) {
            pads.remove(id);
            nativeDisconnected(id);
        }
    }

    @Override
    public void onInputDeviceChanged(int id) {
        // Capabilities changed in place: re-announce so the mapping is rebuilt.
        onInputDeviceRemoved(id);
        onInputDeviceAdded(id);
    }

    /** Returns true when the event was a controller event and was consumed. */
    boolean key(KeyEvent event) {
        InputDevice device = event.getDevice();
        int code = event.getKeyCode();
        // Gamepad buttons, the dpad keys and Back, when they come from a pad.
        boolean gamepadKey = KeyEvent.isGamepadButton(code)
                || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_BACK;
        // Other keys, or pad keys from non-pad devices, fall through to systemKey and the default
        // handling.
        if (!gamepadKey || !isPad(device)) return false;
        layout(device);
        int action = event.getAction();
        // Key repeats are dropped; only the press and the release are forwarded.
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            nativeKey(device.getId(), code, true);
        } else if (action == KeyEvent.ACTION_UP) {
            nativeKey(device.getId(), code, false);
        }
        // Repeats and other actions are consumed too, not passed on.
        return true;
    }

    /** Back and Escape from any device, forwarded as system keys. dispatchKeyEvent tries `key`
     *  first, so Back on a recognized pad keeps its pad mapping; this catches the rest. */
    boolean systemKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE) return false;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            nativeSystemKey(code, true);
        } else if (action == KeyEvent.ACTION_UP) {
            nativeSystemKey(code, false);
        }
        // Consumed for every action, including dropped repeats.
        return true;
    }

    /** A predictive back gesture, forwarded as a whole Back click: press, then release. */
    void backInvoked() {
        // A gesture has no separate press and release, so both are sent at once.
        nativeSystemKey(KeyEvent.KEYCODE_BACK, true);
        nativeSystemKey(KeyEvent.KEYCODE_BACK, false);
    }

    /** Returns true when the event was a controller event and was consumed. */
    boolean motion(MotionEvent event) {
        boolean gamepad = (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        // Only moves are forwarded; other joystick actions fall through to the default handling.
        if (gamepad && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            InputDevice device = event.getDevice();
            // Virtual devices and devices without pad sources fall through.
            if (!isPad(device)) return false;
            Layout layout = layout(device);
            // AXIS_X/Y are the left stick; the rest follow the pad's own layout.
            nativeMotion(
                    device.getId(), // must match the id we registered at attach time
                    event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y),
                    event.getAxisValue(layout.rightX),
                    event.getAxisValue(layout.rightY),
                    layout.trigger(event, layout.leftTrigger),
                    layout.trigger(event, layout.rightTrigger),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            return true;
        }
        return false;
    }

    private static native void nativeConnected(int deviceId, String name, int vendorId, int productId);
    private static native void nativeDisconnected(int deviceId);
    private static native void nativeKey(int deviceId, int keyCode, boolean down);
    private static native void nativeSystemKey(int keyCode, boolean down);
    private static native void nativeMotion(
            int deviceId,
            float leftX, float leftY,
            float rightX, float rightY,
            float leftTrigger, float rightTrigger,
            float hatX, float hatY);
}
