/*
 * Stand-in for Google Cast's CastSession (com.google.android.gms.cast.framework). Google Cast is
 * unavailable here, so no session is ever made; this only gives the type and the members the app
 * calls.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession {

    public abstract Object getApplicationMetadata();

    public abstract boolean isConnected();

    public abstract RemoteMediaClient getRemoteMediaClient();

    public abstract void setVolume(double volume);
}
