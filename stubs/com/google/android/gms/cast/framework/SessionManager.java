/*
 * Stand-in for Google Cast's SessionManager (com.google.android.gms.cast.framework). Only
 * CastContext hands one out, and it cannot be had here; this gives the members the app calls.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionManager {

    public abstract <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass);

    public abstract <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass);

    public abstract CastSession getCurrentCastSession();

    public abstract void endCurrentSession(boolean stopCasting);
}
