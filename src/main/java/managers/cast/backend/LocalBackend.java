package managers.cast.backend;

import java.util.concurrent.CopyOnWriteArrayList;

import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastDevice432.DeviceType;
import managers.cast.engine.CastDevice432.Protocol;
import managers.cast.engine.MediaInfo432;
import managers.cast.engine.RendererBackend;

/**
 * The {@link RendererBackend} for the built-in "This phone" target.
 *
 * <p>It synthesizes exactly one {@link CastDevice432} (id {@link #DEVICE_ID},
 * protocol {@link Protocol#LOCAL}, name "This phone") and publishes it on
 * {@link #startDiscovery(DiscoveryListener)}. Every other RendererBackend
 * method is a deliberate no-op here -- there is no remote device to connect()
 * to, play()/pause()/etc. to forward, or session to disconnect.
 *
 * <p>{@link #startDiscovery} runs on whatever thread calls it; {@link #listeners}
 * is a {@link java.util.concurrent.CopyOnWriteArrayList} so iteration off that
 * thread is safe.
 */
public class LocalBackend implements RendererBackend {

    /** Reserved device id for the phone itself. */
    public static final String DEVICE_ID = "this-phone";

    /**
     * A fixed device with no variable volume and no IP address. Its id is reserved, so it cannot
     * collide with a Cast route id.
     */
    private final CastDevice432 device = new CastDevice432(
            DEVICE_ID,
            "This phone",
            DeviceType.PHONE,
            Protocol.LOCAL,
            false,
            null);

    private final CopyOnWriteArrayList<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Protocol protocol() {
        return Protocol.LOCAL;
    }

    @Override
    public void startDiscovery(DiscoveryListener listener) {
        if (listener == null) {
            return;
        }

        // The device is reported again on every call, even when the listener was already
        // registered.
        listeners.addIfAbsent(listener);

        try {
            listener.onDeviceFound(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopDiscovery(DiscoveryListener listener) {
        // There is no discovery process to tear down, so only the listener is dropped.
        listeners.remove(listener);
    }

    // The rest are no-ops: local playback has no remote device to talk to.

    @Override
    public void connect(CastDevice432 device, MediaInfo432 media) {
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void seekMs(long ms) {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void setStatusCallback(StatusCallback callback) {
    }

    @Override
    public void disconnect() {
    }
}
