package org.zalnovo.grid;

/** Native helper implemented in grid_android. */
final class NativeCheck {
    static { System.loadLibrary("grid_android"); }
    /**
     * Never instantiated; only the static native method is used.
     */
    private NativeCheck() {}
    static native String deriveTables(String folder);
}
