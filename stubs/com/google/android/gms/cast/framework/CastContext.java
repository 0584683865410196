/*
 * Stand-in for Google Cast's CastContext (com.google.android.gms.cast.framework). Google Play
 * services are not here, so the shared instance cannot be had: getSharedInstance throws, as the
 * real one does without Play services, and the app reports Cast as unavailable.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class CastContext {

    public static CastContext getSharedInstance(Context context) {
        throw new IllegalStateException("Google Cast unavailable: no Google Play services");
    }

    public abstract SessionManager getSessionManager();
}
