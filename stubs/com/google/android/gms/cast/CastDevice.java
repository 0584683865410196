/*
 * Stand-in for Google Cast's CastDevice (com.google.android.gms.cast). Google Cast is unavailable
 * here, so no route carries a Cast device and getFromBundle finds none.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.Inet4Address;

public abstract class CastDevice {

    public static final int CAPABILITY_VIDEO_OUT = 1;

    public static CastDevice getFromBundle(Bundle extras) {
        return null;
    }

    public abstract Inet4Address getIpAddress();

    public abstract boolean hasCapability(int capability);
}
