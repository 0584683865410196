package managers.cast.engine;

import java.net.InetAddress;

/**
 * One playback target as the cast sheet lists it: the phone itself, a Google Cast route or a
 * DLNA renderer. Immutable; rows and the engine match devices by {@link #key()}.
 */
public class CastDevice432 {

    public enum DeviceType { PHONE, TV, SPEAKER, DISPLAY, GROUP }

    public enum Protocol { LOCAL, CAST, DLNA, SIMULATED }

    public final String id;
    public final String name;
    public final DeviceType type;
    public final Protocol protocol;
    /** True when the device takes a volume level (DLNA RenderingControl, variable Cast route). */
    public final boolean volume;
    /** Network address of the device, null when unknown (the phone). */
    public final InetAddress address;

    public CastDevice432(String id, String name, DeviceType type, Protocol protocol, boolean volume,
                         InetAddress address) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.protocol = protocol;
        this.volume = volume;
        this.address = address;
    }

    /** Ids are only unique within one protocol, so the key carries both. */
    public String key() {
        return protocol + ":" + id;
    }
}
