/*
 * Stand-in for the system's ParcelFileDescriptor.detachFd, which Robolectric 4.18.1 lacks: its
 * version reaches for a libcore call that the JVM does not have. As on a device, it hands the raw
 * descriptor of the open file to a new owner (MainActivity.openLogFile's native side), and the
 * file stays open for that owner. robolectric.properties names it for every start here.
 */
package org.zalnovo.grid.host;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Held so that the detached files stay open for their descriptors' owners. */
    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();

    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.add(real);
        return fd;
    }
}
