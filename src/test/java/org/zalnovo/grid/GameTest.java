/*
 * Tests MainActivity against the native side. Native calls are read back, a line each, from the
 * file named by GRID_NATIVE_LOG, and calls() returns only what was appended since the previous
 * look. Covered are the pad announcements and keep-screen-on at start, the routing of keys, Back,
 * Escape and stick motion, rumble on pad motors or the phone, and the display mode and performance
 * requests. Also covered are the log file with the fatal error screen whose Close ends a process,
 * and the launcher's relaunch of a process that already ran the game. Pads are added to
 * Robolectric's InputManager before the game screen is built, so they are present when it starts.
 */
package org.zalnovo.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.GameManager;
import android.app.GameState;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;
import org.zalnovo.grid.host.Device;
import org.zalnovo.grid.host.ShadowGameService;
import org.zalnovo.grid.host.ShadowPadVibrators;

/** Jobs 8 to 11: the game screen, the native side's calls, the error screen and the relaunch. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** Where the native library's stand-in writes the calls it gets (the build sets GRID_NATIVE_LOG). */
    private static final File CALLS = new File(System.getenv("GRID_NATIVE_LOG"));

    /**
     * The device storage root, under which the log folder Download/GRID-Reassembly is checked.
     */
    private File storage;
    /**
     * Byte offset into CALLS up to which the calls have already been read.
     */
    private long seen;

    @Before
    public void device() {
        storage = Device.storage();
        RelaunchActivity.gameStartedInThisProcess = false;
        MainActivity.alive = false;
        // Starting at the current length skips any lines that earlier tests left in the shared
        // file.
        seen = CALLS.length();
    }

    /** The native calls since the last look, a line each. */
    private String calls() throws Exception {
        // Reads from seen to the file's end, then moves seen to that end so each line is returned
        // once.
        try (RandomAccessFile in = new RandomAccessFile(CALLS, "r")) {
            byte[] bytes = new byte[(int) (in.length() - seen)];
            in.seek(seen);
            in.readFully(bytes);
            seen = in.length();
            return new String(bytes, "UTF-8");
        }
    }

    /**
     * Robolectric's setup() takes the activity through create, start and resume, so the game
     * screen is running when this returns.
     */
    private static MainActivity game() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each listed axis gets a -1 to 1 joystick range. The vendor and product ids show up as
     * "045e:028e" in the pad announcements.
     */
    private static InputDevice.Builder pad(int id, int sources, int... axes) {
        InputDevice.Builder pad = new InputDevice.Builder().setId(id).setName("Pad " + id)
                .setVendorId(0x45e).setProductId(0x28e).setSources(sources);
        for (int axis : axes) pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        return pad;
    }

    /** Robolectric names an event's device only when told, as the system does from its id. */
    private static <T extends InputEvent> T from(T event) {
        // Without this, the event carries only a device id, and code asking for its InputDevice
        // gets nothing.
        shadowOf(event).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    private static KeyEvent key(int action, int code, int repeat, int device) {
        long now = SystemClock.uptimeMillis();
        // The event is stamped now, comes from the given device id with gamepad source, and
        // carries the given repeat count.
        return from(new KeyEvent(now, now, action, code, repeat, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * axisValues alternates axis id and value, so (AXIS_X, 0.5f) sets X to 0.5; the ids travel as
     * floats and are cast back.
     */
    private static MotionEvent stick(int device, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        long now = SystemClock.uptimeMillis();
        // One pointer with ACTION_MOVE and joystick source, as a stick or trigger change arrives.
        return from(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Test
    public void gameScreenStartsWithThePadsAnnouncedAndTheScreenKeptOn() throws Exception {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Pad 5 is a gamepad that has a button A key.
        shadowOf(input).addInputDevice(pad(5, InputDevice.SOURCE_GAMEPAD).build());
        shadowOf(input).addInputDeviceKeys(5, new int[] {KeyEvent.KEYCODE_BUTTON_A});
        // Pad 6 is a joystick with X and Y axes, while pad 7 is a joystick with no axes; only 5
        // and 6 are announced at start.
        shadowOf(input).addInputDevice(pad(6, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, MotionEvent.AXIS_Y).build());
        shadowOf(input).addInputDevice(pad(7, InputDevice.SOURCE_JOYSTICK).build());

        MainActivity game = game();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(RelaunchActivity.gameStartedInThisProcess);
        // Each announcement gives the id, the name and vendor:product as four-digit hex.
        assertEquals("pad connected 5 Pad 5 045e:028e\npad connected 6 Pad 6 045e:028e\n", calls());
        // A back gesture reaches the native side as a Back press.
        game.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        Device.settle(() -> true);
        // The back gesture arrives as key code 4, KEYCODE_BACK, first down and then up.
        assertEquals("system key 4 down\nsystem key 4 up\n", calls());
    }

    @Test
    public void padKeysBackEscapeAndSticksGoToTheNativeSide() throws Exception {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Pad 5 has both stick pairs and the trigger axes; pad 6 below has no LTRIGGER or
        // RTRIGGER.
        shadowOf(input).addInputDevice(pad(5, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY).build());
        shadowOf(input).addInputDevice(pad(6, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY).build());
        MainActivity game = game();
        // Drains the start-up announcements so the next comparison sees only input.
        calls();

        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 5)));
        // A repeat of the held A button is consumed but not forwarded: the output has one "down"
        // line, with 96 as KEYCODE_BUTTON_A.
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 5)));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 5)));
        assertEquals("pad key 5 96 down\npad key 5 96 up\n", calls());

        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        // Back goes as code 4 and Escape as code 111, each as its own down or up line.
        assertEquals("system key 4 down\nsystem key 4 up\nsystem key 111 down\n", calls());

        // Trigger axes: the right stick on Z/RZ, the stronger of each trigger pair.
        assertTrue(game.dispatchGenericMotionEvent(stick(5, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f,
                MotionEvent.AXIS_Z, 0.25f, MotionEvent.AXIS_RZ, -0.25f, MotionEvent.AXIS_RX, 0.9f,
                MotionEvent.AXIS_LTRIGGER, 0.75f, MotionEvent.AXIS_RTRIGGER, 0.1f, MotionEvent.AXIS_GAS, 0.3f,
                MotionEvent.AXIS_HAT_X, 1f)));
        // RX/RY only: the right stick there, Z/RZ as triggers from -1..1 to 0..1.
        assertTrue(game.dispatchGenericMotionEvent(stick(6, MotionEvent.AXIS_RX, 0.2f, MotionEvent.AXIS_RY, -0.2f,
                MotionEvent.AXIS_Z, -1f, MotionEvent.AXIS_RZ, 0.5f)));
        // Trace: pad 5's right stick is Z/RZ 0.25/-0.25 and RX 0.9 is unused. The right trigger is
        // 0.300 because GAS 0.3 beats RTRIGGER 0.1. Pad 6 has no X/Y, so its left stick is 0. Its
        // right stick is RX/RY, and its triggers map Z -1 to 0 and RZ 0.5 to (0.5+1)/2 = 0.75.
        assertEquals("pad motion 5 left 0.500 -0.500 right 0.250 -0.250 triggers 0.750 0.300 hat 1 0\n"
                + "pad motion 6 left 0.000 0.000 right 0.200 -0.200 triggers 0.000 0.750 hat 0 0\n", calls());
    }

    @Test
    public void dataReadyWithNothingBundled() {
        // Under the plain runner no bundle is packaged, so the data counts as ready without any
        // copy.
        assertTrue(game().dataReady());
    }

    @Test
    public void logFileAndFatalErrorScreen() throws Exception {
        MainActivity game = game();
        // openLogFile returns a file descriptor, and resolving /proc/self/fd/<fd> on Linux gives
        // the real file behind it.
        int fd = game.openLogFile();
        File log = Paths.get("/proc/self/fd/" + fd).toRealPath().toFile();
        // Both sides are canonical so that links in the storage path do not make equal folders
        // differ.
        assertEquals(new File(storage, "Download/GRID-Reassembly").getCanonicalFile(), log.getParentFile());
        assertTrue(log.getName(), log.getName().startsWith("log-"));

        game.showFatal("grid.exe is damaged");
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        // The error screen receives this process's id, which its Close button ends.
        assertEquals(Process.myPid(), shown.getIntExtra(ErrorActivity.EXTRA_PID, 0));
        Activity error = Robolectric.buildActivity(ErrorActivity.class, shown).setup().get();
        String screen = Device.text(error);
        assertTrue(screen, screen.contains("grid.exe is damaged"));
        // The screen gives the log's path relative to the storage root.
        assertTrue(screen, screen.contains("Log file: Download/GRID-Reassembly/" + log.getName()));

        Device.button(error, "Close").performClick();
        assertTrue(error.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void errorScreenCloseEndsTheNamedProcess() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra(ErrorActivity.EXTRA_MESSAGE, "stopped").putExtra(ErrorActivity.EXTRA_PID, 4242);
        Activity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertTrue(Device.text(error).contains("No log file could be written"));
        Device.button(error, "Close").performClick();
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void rumbleOnThePhoneWithNoPad() {
        MainActivity game = game();
        Vibrator phone = game.getSystemService(VibratorManager.class).getDefaultVibrator();
        ShadowVibrator vibrator = shadowOf(phone);
        // A non-zero rumble with no pad attached starts the phone's default vibrator, and 0, 0
        // stops it.
        game.rumble(200, 50);
        assertTrue(vibrator.isVibrating());
        game.rumble(0, 0);
        assertFalse(vibrator.isVibrating());
        // Without amplitude control a weak rumble is left out.
        game.rumble(60, 0);
        assertFalse(vibrator.isVibrating());
        vibrator.setHasAmplitudeControl(true);
        // With amplitude control reported, the same weak 60 strength now vibrates.
        game.rumble(60, 0);
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void rumbleOnThePadsMotors() {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(pad(21, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_GAS).build());
        MainActivity game = game();
        // fit(n) sets how many motors pad 21 reports, and playing() lists motor index to strength.
        ShadowPadVibrators motors = Device.padVibrators(21);
        motors.fit(2);
        game.rumble(255, 40);
        // With two motors, the first strength goes to motor 0 and the second to motor 1.
        assertEquals("{0=255, 1=40}", motors.playing());
        game.rumble(0, 90);
        // A zero strength leaves that motor out, so only motor 1 plays 90.
        assertEquals("{1=90}", motors.playing());
        game.rumble(0, 0);
        assertEquals("{}", motors.playing());
        // One motor plays the stronger of the two.
        motors.fit(1);
        game.rumble(60, 200);
        // Worked case: the one motor plays max(60, 200) = 200.
        assertEquals("{0=200}", motors.playing());
        game.rumble(0, 0);
        // A pad without motors plays nothing, and the phone stays still.
        motors.fit(0);
        game.rumble(255, 40);
        assertEquals("{}", motors.playing());
        // With a pad present, the phone is not used as a fallback even when the pad has no motors.
        assertFalse(shadowOf(game.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());
    }

    @Test
    public void displayModeAndSustainedPerformance() {
        MainActivity game = game();
        Display.Mode current = game.getDisplay().getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Three modes share the current size at 60, 90 and 120 Hz, and a fourth has a width one
        // pixel larger at 100 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 60f),
                new Display.Mode(2, width, height, 90f), new Display.Mode(3, width, height, 120f),
                new Display.Mode(4, width + 1, height, 100f));
        // For a 100 Hz request mode 2 at 90 Hz is chosen. The exact 100 Hz mode is passed over
        // because its size differs, and the report lists every supported rate in order.
        assertEquals("mode_id=2 hz=90.0 size=" + width + "x" + height + " current_id=" + current.getModeId()
                + " supported=60,90,120,100", game.preferDisplayMode(100f));
        ShadowGameService games = Shadow.extract(game.getSystemService(GameManager.class));
        games.gameMode = GameManager.GAME_MODE_PERFORMANCE;
        // GAME_MODE_PERFORMANCE shows as game_mode=2, and the report also states the game state it
        // requests.
        assertEquals("supported=false game_mode=2 game_state=gameplay", game.sustainedPerformance());
        Device.settle(() -> true);
        // After settling, the game state is interruptible gameplay and not loading.
        assertEquals(GameState.MODE_GAMEPLAY_INTERRUPTIBLE, games.gameState.getMode());
        assertFalse(games.gameState.isLoading());
        WindowManager.LayoutParams attributes = game.getWindow().getAttributes();
        assertEquals(2, attributes.preferredDisplayModeId);
        // The window carries both the chosen mode id 2 and the sustained-performance flag.
        assertTrue((attributes.privateFlags & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0);
    }

    @Test
    public void launcherRelaunchesAProcessThatRanTheGame() throws Exception {
        // A grid.exe in the data folder is enough for the launcher to treat the data as present.
        ImportFlowTest.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Grid/grid.exe"),
                new byte[1]);
        // The game screen is kept running so the launcher is started while it is alive.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // While the game runs, a launcher start brings it forward.
        ImportFlowTest.assertGameStarted(ImportFlowTest.launch());
        // Destroying the game leaves the flag set when it started, so the process still counts as
        // having run it.
        running.destroy();

        Activity launcher = ImportFlowTest.launch();
        // The launcher now hands off to RelaunchActivity instead of starting the game.
        Intent relaunch = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RelaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Activity relauncher = Robolectric.buildActivity(RelaunchActivity.class, relaunch).setup().get();
        // The relauncher finishes itself once it has started the launcher again.
        assertTrue(Device.settle(relauncher::isFinishing));
        Intent again = shadowOf(relauncher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        // The new launcher intent carries the relaunched extra and FLAG_ACTIVITY_NEW_TASK.
        assertTrue(again.getBooleanExtra(RelaunchActivity.EXTRA_RELAUNCHED, false));
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Still in the old process: the game starts anyway.
        ImportFlowTest.assertGameStarted(Robolectric.buildActivity(LauncherActivity.class, again).setup().get());
    }
}
