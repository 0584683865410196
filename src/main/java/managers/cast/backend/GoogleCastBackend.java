/*
 * Connects the app's renderer interface to Google Cast: it finds Cast routes through MediaRouter,
 * turns them into CastDevice432 records for discovery listeners, and drives one CastSession that
 * loads and controls a single audio stream. startDiscovery registers the router callback and
 * replays known routes into publishRoute, which filters them, maps them with toDevice and mapType,
 * and records route id to device so removals can be reported. connect stores the pending media and
 * then either reuses a connected session on the chosen route or selects that route;
 * sessionListener hands each started or resumed session to attachAndLoad, which hooks status
 * listeners and issues the load. Player status flows back through rmcCallback and progressListener
 * into reportState and reportError, which feed the single StatusCallback. Transport, volume and
 * teardown calls are posted to the main looper and act on activeSession, doing nothing when there
 * is none.
 */
package managers.cast.backend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.pelvinix.music_pitcher.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.net.Inet4Address;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastDevice432.DeviceType;
import managers.cast.engine.CastDevice432.Protocol;
import managers.cast.engine.MediaInfo432;
import managers.cast.engine.RendererBackend;

/**
 * CAST backend built on the Google Cast SDK (Google Play services).
 *
 * <p>Discovery goes through the androidx {@link MediaRouter} with a Cast
 * {@link MediaRouteSelector}; sessions, loading and transport controls go
 * through CastContext, SessionManager and RemoteMediaClient.
 *
 * <p>{@link CastContext#getSharedInstance(Context)} is only touched when a
 * session is connected or ended, so merely constructing this backend (the
 * {@link #protocol()} getter never touches the SDK) is safe.
 *
 * <p>Work is posted to the main thread; failures are logged and swallowed.
 */
public class GoogleCastBackend implements RendererBackend {

    private static final String TAG = GoogleCastBackend.class.getName();

    /**
     * The application context is taken in the constructor, so MediaRouter and CastContext lookups
     * do not depend on a shorter-lived caller context.
     */
    private final Context context;
    /**
     * Router, session, load and transport work is posted here, so it runs on the main looper
     * whatever thread the public methods are called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Copy-on-write so publish/iteration carries no contention. */
    private final CopyOnWriteArrayList<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    /** routeId - published device, so onRouteRemoved can report loss. */
    private final Map<String, CastDevice432> published = new HashMap<>();

    /** Built lazily on first use. */
    private MediaRouteSelector selector;

    /**
     * Keeps routerCallback from being registered twice; it is set and cleared only inside
     * runnables posted to mainHandler.
     */
    private volatile boolean callbackAdded;

    /**
     * This is the single receiver of states and errors. reportState and reportError read it once
     * into a local, so a concurrent replacement cannot slip a null between the check and the call.
     */
    private volatile StatusCallback statusCallback;

    /** Requested, not-yet-loaded state held while the session starts. */
    private volatile MediaInfo432 pendingMedia;
    /**
     * Holds the route id of the latest connect request; it is cleared together with pendingMedia
     * when the session is ended.
     */
    private volatile String pendingRouteId;

    /** Set true once disconnect()/stop() is requested so SESSION_ENDED is not an error. */
    private volatile boolean userInitiatedStop;

    /**
     * Holds the session that attachAndLoad last attached. Transport calls, setVolume and both
     * status listeners read it and return early when it is null; onSessionEnded and
     * endSessionQuietly clear it.
     */
    private volatile CastSession activeSession;

    /**
     * connect resets this, and it turns true the first time application metadata is seen. Only
     * after that does null metadata count as the receiver app ending, so a session whose app has
     * not launched yet is not torn down.
     */
    private volatile boolean sawReceiverApp;

    /**
     * Route added and route changed both go through publishRoute, which overwrites the map entry
     * and announces the device again. A listener can therefore get onDeviceFound several times for
     * the same id.
     */
    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            publishRoute(route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            publishRoute(route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            try {
                // remove returns null for routes that were never published, such as the default
                // route, non-Cast routes or routes toDevice rejected. Those routes produce no
                // onDeviceLost.
                CastDevice432 gone = published.remove(route.getId());

                if (gone != null) {
                    for (DiscoveryListener listener : listeners) {
                        // Each listener is guarded separately, so one that throws does not keep
                        // the rest from hearing about the loss.
                        try {
                            listener.onDeviceLost(gone);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Turns session lifecycle events into reports. Both a fresh start and a resume lead to loading
     * pendingMedia on that session.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attachAndLoad(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            attachAndLoad(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            reportError("Cast session start failed (" + error + ")");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            reportError("Cast session resume failed (" + error + ")");
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The session is cleared before reporting, so any listener or transport call triggered
            // by the report sees no session.
            activeSession = null;
            // userInitiatedStop is set by stop() and disconnect() and reset by connect(). An end
            // that follows either of them is a normal ENDED; any other end becomes an error
            // carrying the SDK's code.
            if (userInitiatedStop) {
                reportState(RemoteState.ENDED, -1);
            } else {
                reportError("Cast session ended unexpectedly (code " + error + ")");
            }
        }

        @Override
        public void onSessionStarting(CastSession session) {
            // A position of -1 marks a report with no stream position; every state reported
            // outside the media client uses it.
            reportState(RemoteState.CONNECTING, -1);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            // There is no separate suspended state, so a suspended session is shown as BUFFERING
            // until it resumes or ends.
            reportState(RemoteState.BUFFERING, -1);
        }

        // These intermediate events carry no report; the matching ended or resumed callbacks do
        // the reporting.
        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }
    };

    /** Generation counter so a stale load callback from a torn-down attempt is ignored. */
    final AtomicInteger loadGeneration = new AtomicInteger();

    /**
     * Maps each media status update to a RemoteState plus the approximate position. Player states
     * not listed in the switch are ignored.
     */
    private final RemoteMediaClient.Callback rmcCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            try {
                // The volatile field is read once so a concurrent clear cannot null it between the
                // check and its use.
                CastSession session = activeSession;

                if (session == null) {
                    return;
                }

                // Receiver-app kill-switch detection: getApplicationMetadata() is
                // non-null for healthy launches; once we have seen it once and it
                // later returns null while the session still reports connected,
                // the receiver app itself has ended.
                try {
                    if (session.getApplicationMetadata() != null) {
                        sawReceiverApp = true;
                    } else if (sawReceiverApp && session.isConnected()) {
                        Log.d(TAG, "receiver app gone while session connected - ending");
                        // The session is ended before the error is reported, and the method
                        // returns early. This way no PLAYING or PAUSED state from the dying
                        // session follows the error.
                        endSessionQuietly();
                        reportError("Receiver app ended on the device");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RemoteMediaClient client = session.getRemoteMediaClient();

                if (client == null) {
                    return;
                }

                long position;
                try {
                    // If the estimate throws, the position becomes -1 and the state is still
                    // reported.
                    position = client.getApproximateStreamPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                    position = -1;
                }

                switch (client.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        reportState(RemoteState.PLAYING, position);
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        reportState(RemoteState.PAUSED, position);
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                        reportState(RemoteState.BUFFERING, position);
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        // The idle reason decides the outcome: ERROR is reported as an error,
                        // FINISHED as ENDED with the position, and any other reason as IDLE.
                        int idleReason = client.getIdleReason();
                        if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                            reportError("Receiver playback error");
                        } else if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            reportState(RemoteState.ENDED, position);
                        } else {
                            reportState(RemoteState.IDLE, position);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered in attachAndLoad with a 500 ms interval, it supplies regular position updates for
     * the playing, paused and buffering states. Idle and ended states are left to rmcCallback.
     */
    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            try {
                CastSession session = activeSession;

                if (session == null) {
                    return;
                }

                RemoteMediaClient client = session.getRemoteMediaClient();

                if (client == null) {
                    return;
                }

                switch (client.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        reportState(RemoteState.PLAYING, progressMs);
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        reportState(RemoteState.PAUSED, progressMs);
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                        reportState(RemoteState.BUFFERING, progressMs);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public GoogleCastBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public CastDevice432.Protocol protocol() {
        return CastDevice432.Protocol.CAST;
    }

    /**
     * The listener is added at once on the caller's thread, and the router work is posted. Every
     * call replays the known routes, so listeners that are already registered also get
     * onDeviceFound again.
     */
    @Override
    public void startDiscovery(final DiscoveryListener listener) {
        if (listener == null) {
            return;
        }

        listeners.addIfAbsent(listener);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaRouter router = MediaRouter.getInstance(context);

                    if (!callbackAdded) {
                        callbackAdded = true;
                        // CALLBACK_FLAG_REQUEST_DISCOVERY (4)
                        router.addCallback(getSelector(), routerCallback, 4);
                    }

                    // addCallback does not replay already-known routes, so seed
                    // the picker from the current set.
                    List<MediaRouter.RouteInfo> known = router.getRoutes();

                    // getRoutes returns every route, including the default route and non-Cast
                    // routes; publishRoute drops those, so the whole list can be passed in.
                    for (MediaRouter.RouteInfo route : known) {
                        publishRoute(route);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The router callback is removed only when the last listener leaves. The published map is
     * kept, and a later startDiscovery seeds it again.
     */
    @Override
    public void stopDiscovery(DiscoveryListener listener) {
        listeners.remove(listener);

        if (listeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callbackAdded) {
                            callbackAdded = false;
                            MediaRouter.getInstance(context).removeCallback(routerCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * One selector instance serves both addCallback and matchesSelector, so discovery and
     * filtering accept the same routes: those that support the default media receiver application.
     */
    private MediaRouteSelector getSelector() {
        if (selector == null) {
            selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
        }

        return selector;
    }

    /**
     * Skips null routes, the default route, routes that do not match the selector, and routes
     * toDevice cannot convert. The device is stored before listeners hear of it, so a quick
     * removal can still find it.
     */
    private void publishRoute(MediaRouter.RouteInfo route) {
        try {
            if (route == null || route.isDefault() || !route.matchesSelector(getSelector())) {
                return;
            }

            CastDevice432 device = toDevice(route);

            if (device == null) {
                return;
            }

            published.put(route.getId(), device);

            for (DiscoveryListener listener : listeners) {
                try {
                    listener.onDeviceFound(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Cast SDK device from the route extras. If that read fails, the IP address stays
     * null and mapType falls back to the route's own type, so the route is still published.
     */
    private CastDevice432 toDevice(MediaRouter.RouteInfo route) {
        try {
            CastDevice gmsDevice = null;

            try {
                gmsDevice = CastDevice.getFromBundle(route.getExtras());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Inet4Address ipAddress = null;

            try {
                if (gmsDevice != null) {
                    ipAddress = gmsDevice.getIpAddress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            DeviceType type = mapType(route, gmsDevice);

            // Only routes with variable volume handling report true; fixed-volume routes report
            // false.
            boolean variableVolume = route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE;

            // A route without a name gets the fallback name from resources instead of a null.
            String name = route.getName() != null ? route.getName().toString() : context.getString(R.string.cast_device_fallback_name);

            return new CastDevice432(route.getId(), name, type, Protocol.CAST, variableVolume, ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks run in order: group first, then the route's TV or speaker type, then the Cast
     * video-out capability, and otherwise DISPLAY. For example, a route whose id contains "-group"
     * but whose type is TV maps to GROUP, because the group check runs first.
     */
    private DeviceType mapType(MediaRouter.RouteInfo route, CastDevice gmsDevice) {
        try {
            String routeId = route.getId();

            // 1000 is the MediaRouter group device type
            if (route.getDeviceType() == 1000 || routeId != null && routeId.contains("-group")) {
                return DeviceType.GROUP;
            }

            switch (route.getDeviceType()) {
                case MediaRouter.RouteInfo.DEVICE_TYPE_TV:
                    return DeviceType.TV;
                case MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER:
                    return DeviceType.SPEAKER;
                default:
                    break;
            }

            if (gmsDevice != null && gmsDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                return DeviceType.TV;
            }

            return DeviceType.DISPLAY;
        } catch (Throwable e) {
            e.printStackTrace();
            return DeviceType.DISPLAY;
        }
    }

    @Override
    public void connect(final CastDevice432 device, final MediaInfo432 media) {
        // The flag is cleared on the caller's thread before the post, so a stop() or disconnect()
        // issued after this call still counts as user-initiated.
        userInitiatedStop = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // pendingMedia is stored before the route is selected, because
                    // onSessionStarted reads it through attachAndLoad.
                    pendingMedia = media;
                    pendingRouteId = device.id;
                    sawReceiverApp = false;

                    // A null result means CastContext could not be obtained, which is reported as
                    // Cast being unavailable.
                    SessionManager sessionManager = getSessionManager();

                    if (sessionManager == null) {
                        reportError("Google Cast unavailable");
                        return;
                    }

                    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);

                    CastSession existing = sessionManager.getCurrentCastSession();

                    // An already connected session on device's selected route is reused and
                    // loaded directly, without selecting the route again.
                    if (existing != null && existing.isConnected()
                            && device.id.equals(MediaRouter.getInstance(context).getSelectedRoute().getId())) {
                        attachAndLoad(existing);
                        return;
                    }

                    // Select the chosen route; MediaRouter then starts the
                    // CastSession which onSessionStarted() picks up.
                    MediaRouter router = MediaRouter.getInstance(context);

                    // CastDevice432 carries only the route id, so the live RouteInfo is found by
                    // matching ids. If none matches, the device is reported as gone.
                    for (MediaRouter.RouteInfo route : router.getRoutes()) {
                        if (route.getId().equals(device.id)) {
                            router.selectRoute(route);
                            return;
                        }
                    }

                    reportError("Cast device no longer available");
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error message includes the exception's string form.
                    reportError("Cast connect failed: " + e);
                }
            }
        });
    }

    /**
     * Throwable is caught, so a failure to create CastContext returns null instead of propagating.
     * This and the check in connect are the only places CastContext is reached.
     */
    private SessionManager getSessionManager() {
        try {
            CastContext castContext = CastContext.getSharedInstance(context);

            return castContext.getSessionManager();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private void attachAndLoad(CastSession session) {
        try {
            // activeSession is set before the checks below, so even after a "no media" error the
            // transport calls target this session.
            activeSession = session;

            MediaInfo432 media = pendingMedia;

            if (media == null || media.streamUrl == null) {
                reportError("no media to load");
                return;
            }

            RemoteMediaClient client = session.getRemoteMediaClient();

            if (client == null) {
                reportError("no remote media client");
                return;
            }

            // The callback is unregistered before it is registered, so attaching the same client
            // again, for example on reuse or resume, does not register it twice.
            client.unregisterCallback(rmcCallback);
            client.registerCallback(rmcCallback);
            client.addProgressListener(progressListener, 500);

            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

            // Null fields are skipped, and a failure while building metadata is logged without
            // stopping the load.
            try {
                if (media.title != null) {
                    metadata.putString(MediaMetadata.KEY_TITLE, media.title);
                }
                if (media.artist != null) {
                    metadata.putString(MediaMetadata.KEY_ARTIST, media.artist);
                }
                if (media.album != null) {
                    metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, media.album);
                }
                if (media.artUrl != null) {
                    metadata.addImage(new WebImage(Uri.parse(media.artUrl)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The content type is fixed to audio/wav, and live media gets the live stream type.
            MediaInfo.Builder infoBuilder = new MediaInfo.Builder(media.streamUrl)
                    .setContentType("audio/wav")
                    .setStreamType(media.isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata);

            // The stream begins at the start offset, so its duration is the
            // part of the track that remains after it.
            if (!media.isLive && media.durationMs > 0) {
                // For example, durationMs 180000 with startOffsetMs 30000 gives 150000. A negative
                // offset counts as 0, giving 180000. An offset of at least the duration gives 0 or
                // less, so no duration is set.
                long streamDuration = media.durationMs - Math.max(0, media.startOffsetMs);

                if (streamDuration > 0) {
                    infoBuilder.setStreamDuration(streamDuration);
                }
            }

            MediaInfo info = infoBuilder.build();

            MediaLoadRequestData requestData = new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(Boolean.TRUE)
                    .build();

            PendingResult<RemoteMediaClient.MediaChannelResult> pending = client.load(requestData);

            // Each load gets a new generation number. If load A gets 3 and load B then gets 4, A's
            // late result sees 3 != 4 and is ignored.
            pending.setResultCallback(newLoadResultCallback(loadGeneration.incrementAndGet()));
        } catch (Exception e) {
            e.printStackTrace();
            reportError("Cast load failed: " + e);
        }
    }

    /**
     * Package-private, so callers in this package can build one for a given generation. Success
     * reports nothing, because playing states come from rmcCallback.
     */
    ResultCallback<RemoteMediaClient.MediaChannelResult> newLoadResultCallback(final int generation) {
        return new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult result) {
                try {
                    if (generation != loadGeneration.get()) {
                        return;
                    }

                    Status status = result.getStatus();

                    // A null status, a success or a cancellation produces no report; only other
                    // failures are reported.
                    if (status != null && !status.isSuccess() && !status.isCanceled()) {
                        reportError("Cast load failed: " + status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Posted to the main looper; it does nothing when no session or client is attached.
     */
    @Override
    public void play() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteMediaClient client = currentClient();

                    if (client != null) {
                        client.play();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void pause() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteMediaClient client = currentClient();

                    if (client != null) {
                        client.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stop() {
        // The flag is set before the post, so a session end that follows is reported as ENDED.
        // stop() halts the receiver's media but leaves the session open.
        userInitiatedStop = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteMediaClient client = currentClient();

                    if (client != null) {
                        client.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The position in milliseconds goes unchanged to the receiver's seek, as an absolute position
     * within the loaded stream.
     */
    @Override
    public void seekMs(final long ms) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteMediaClient client = currentClient();

                    if (client != null) {
                        MediaSeekOptions options = new MediaSeekOptions.Builder().setPosition(ms).build();

                        client.seek(options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the session's device volume, not a stream volume; the float is widened unchanged to the
     * double the session takes.
     */
    @Override
    public void setVolume(final float volume) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CastSession session = activeSession;

                    if (session != null) {
                        session.setVolume(volume);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces any earlier callback; passing null stops all state and error reports.
     */
    @Override
    public void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    @Override
    public void disconnect() {
        // The flag is set on the caller's thread before teardown is posted.
        userInitiatedStop = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endSessionQuietly();
            }
        });
    }

    /**
     * Best-effort force-end of the Cast app/session: unhook callbacks, drop the
     * pending state, end the current SessionManager session, and unselect the
     * route. Any failure is swallowed.
     */
    private void endSessionQuietly() {
        try {
            CastSession session = activeSession;

            // The session and pending state are cleared first, so status listeners that fire
            // during teardown find no session and return.
            activeSession = null;
            pendingMedia = null;
            pendingRouteId = null;

            if (session != null) {
                try {
                    RemoteMediaClient client = session.getRemoteMediaClient();

                    if (client != null) {
                        client.unregisterCallback(rmcCallback);
                        client.removeProgressListener(progressListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            SessionManager sessionManager = getSessionManager();

            // sessionListener is removed before the session ends, so this backend does not receive
            // the end callback that endCurrentSession triggers. Each step is guarded separately,
            // so one failure does not skip the rest.
            if (sessionManager != null) {
                try {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Passing true asks the receiver application to stop as well as ending the
                    // session.
                    sessionManager.endCurrentSession(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Unselecting sends the router back to its default route, so a later connect
                // selects the Cast route again.
                MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active session or the lookup throws, which turns the transport
     * methods into no-ops.
     */
    private RemoteMediaClient currentClient() {
        try {
            CastSession session = activeSession;

            return session != null ? session.getRemoteMediaClient() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exceptions from the callback are logged and swallowed, so a faulty receiver cannot break the
     * SDK callback that called in.
     */
    private void reportState(RemoteState state, long positionMs) {
        StatusCallback callback = statusCallback;

        if (callback != null) {
            try {
                callback.onState(state, positionMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like reportState, it reads the callback once and swallows its exceptions, and it drops the
     * message when no callback is set.
     */
    private void reportError(String message) {
        StatusCallback callback = statusCallback;

        if (callback != null) {
            try {
                callback.onError(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
