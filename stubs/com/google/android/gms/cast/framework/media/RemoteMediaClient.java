/*
 * Stand-in for Google Cast's RemoteMediaClient (com.google.android.gms.cast.framework.media), the
 * transport of a Cast session. No session exists here, so none is made; this gives the members
 * the app calls.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public abstract class RemoteMediaClient {

    /**
     * Only onStatusUpdated is here; the Cast SDK's Callback has more no-op hooks, such as
     * onMetadataUpdated.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }

    public abstract void registerCallback(Callback callback);

    public abstract void unregisterCallback(Callback callback);

    public abstract boolean addProgressListener(ProgressListener listener, long periodMs);

    public abstract void removeProgressListener(ProgressListener listener);

    public abstract long getApproximateStreamPosition();

    public abstract int getPlayerState();

    public abstract int getIdleReason();

    public abstract PendingResult<MediaChannelResult> load(MediaLoadRequestData request);

    public abstract PendingResult<MediaChannelResult> play();

    public abstract PendingResult<MediaChannelResult> pause();

    public abstract PendingResult<MediaChannelResult> stop();

    public abstract PendingResult<MediaChannelResult> seek(MediaSeekOptions options);
}
