package managers.cast.engine;

/**
 * One way of reaching playback targets (the phone, Google Cast, DLNA). The engine drives one
 * backend per session; backends report discovery and remote state through the listeners below,
 * from any thread.
 */
public interface RendererBackend {

    enum RemoteState { IDLE, CONNECTING, BUFFERING, PLAYING, PAUSED, ENDED }

    interface DiscoveryListener {
        void onDeviceFound(CastDevice432 device);

        void onDeviceLost(CastDevice432 device);
    }

    interface StatusCallback {
        /** {@code posMs} is the position in the stream, -1 when unknown. */
        void onState(RemoteState state, long posMs);

        void onError(String message);
    }

    CastDevice432.Protocol protocol();

    void startDiscovery(DiscoveryListener listener);

    void stopDiscovery(DiscoveryListener listener);

    void connect(CastDevice432 device, MediaInfo432 media);

    void play();

    void pause();

    void stop();

    void seekMs(long ms);

    /** 0..1 */
    void setVolume(float volume);

    void setStatusCallback(StatusCallback callback);

    void disconnect();
}
