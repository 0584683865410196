package managers.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import managers.cast.engine.CastDevice432;
import managers.cast.engine.MediaInfo432;
import managers.cast.engine.RendererBackend;
import managers.cast.stream.PcmSource;
import managers.cast.stream.TinyHttpServer;
import managers.cast.stream.TuneStreamServer;

/**
 * DlnaBackend against the simulated renderer on 127.0.0.1: the manual-address probe, and the SOAP
 * it sends for connect, pause, seek, volume, play and disconnect, as the renderer receives it.
 */
public class DlnaBackendRendererTest {

    private final SimulatedRenderer renderer = new SimulatedRenderer();
    private final TuneStreamServer streamServer = new TuneStreamServer();
    private final DlnaBackend backend = new DlnaBackend(null);
    private final LinkedBlockingQueue<CastDevice432> found = new LinkedBlockingQueue<>();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private TinyHttpServer samsung;

    private final RendererBackend.DiscoveryListener discovery = new RendererBackend.DiscoveryListener() {
        @Override public void onDeviceFound(CastDevice432 device) { found.add(device); }

        @Override public void onDeviceLost(CastDevice432 device) { }
    };

    /** Endless 16-bit stereo silence. */
    private static final class Silence implements PcmSource {
        @Override public int read(byte[] buffer) {
            java.util.Arrays.fill(buffer, (byte) 0);
            return buffer.length;
        }

        @Override public void seekMs(long positionMs) { }

        @Override public void setPitchSemitones(float semitones) { }

        @Override public void close() { }

        @Override public int sampleRate() { return 44100; }

        @Override public int channels() { return 2; }
    }

    @After
    public void tearDown() {
        backend.stopDiscovery(discovery);
        streamServer.stop();
        renderer.stop();
        if (samsung != null) samsung.stop();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @Test
    public void connectSendsOurStreamAndPlay_controlsReachTheRenderer() throws Exception {
        renderer.start();
        final String address = new URL(renderer.descriptionUrl()).getAuthority();
        backend.manualLocationSource = () -> address;
        backend.pollIntervalMs = 100;
        backend.startDiscovery(discovery);
        CastDevice432 tv = found.poll(10, TimeUnit.SECONDS);
        assertNotNull("simulated renderer not found at " + address, tv);
        assertEquals("432 Simulated TV", tv.name);
        assertEquals(CastDevice432.DeviceType.TV, tv.type);
        assertEquals(CastDevice432.Protocol.DLNA, tv.protocol);
        assertEquals(InetAddress.getByName("127.0.0.1"), tv.address);

        streamServer.start(new Silence(), "audio/wav");
        MediaInfo432 media = new MediaInfo432("Song (432Hz)", "Artist", "Album", null, false, "/music/song.mp3");
        media.streamUrl = streamServer.regenerateFor(tv.address);
        media.sampleRate = 44100;
        media.channels = 2;
        media.durationMs = 180_000;
        backend.setStatusCallback(new RendererBackend.StatusCallback() {
            @Override public void onState(RendererBackend.RemoteState state, long posMs) { states.add(state + " " + posMs); }

            @Override public void onError(String message) { states.add("error " + message); }
        });

        backend.connect(tv, media);
        await("PLAYING", () -> states.stream().anyMatch(s -> s.startsWith("PLAYING")));
        assertEquals("Stop", renderer.actions().get(0));
        assertEquals("SetAVTransportURI", renderer.actions().get(1));
        assertEquals("Play", renderer.actions().get(2));
        assertEquals(media.streamUrl, renderer.argument("SetAVTransportURI", "CurrentURI"));
        String didl = renderer.argument("SetAVTransportURI", "CurrentURIMetaData");
        assertTrue(didl, didl.contains("<dc:title>Song (432Hz)</dc:title>"));
        assertTrue(didl, didl.contains("http-get:*:audio/wav:") && didl.contains("bitrate=\"176400\""));
        // The renderer fetches our URL like a TV: the WAV stream's header comes first.
        await("stream read", () -> renderer.streamBytes() > 0);
        assertEquals("RIFF", new String(renderer.streamHeader(), 0, 4, StandardCharsets.US_ASCII));

        backend.pause();
        await("PAUSED", () -> states.stream().anyMatch(s -> s.startsWith("PAUSED")));
        assertEquals("PAUSED_PLAYBACK", renderer.transportState());

        backend.seekMs(61_000);
        await("seeked position", () -> states.stream().anyMatch(s -> s.equals("PAUSED 61000")));
        assertEquals("0:01:01", renderer.argument("Seek", "Target"));

        backend.setVolume(0.3f);
        await("SetVolume", () -> renderer.actions().contains("SetVolume"));
        assertEquals("30", renderer.argument("SetVolume", "DesiredVolume"));

        states.clear();
        backend.play();
        await("PLAYING again", () -> states.stream().anyMatch(s -> s.startsWith("PLAYING")));

        int before = renderer.actions().size();
        backend.disconnect();
        await("Stop on disconnect", () -> renderer.actions().subList(before, renderer.actions().size()).contains("Stop"));
        assertEquals("STOPPED", renderer.transportState());
        assertTrue(states.contains("IDLE 0"));
    }

    @Test
    public void manualAddressWithoutRendererFindsNothing_samsungTvIsNamed() throws Exception {
        backend.manualLocationSource = () -> null;
        backend.startDiscovery(discovery);

        // Closed ports on loopback: no description anywhere, no Samsung answer.
        backend.probeManualLocation("127.0.0.2:1");
        assertNull(found.poll(200, TimeUnit.MILLISECONDS));
        assertNull(backend.getManualProbeSamsungInfo());

        samsung = new TinyHttpServer(InetAddress.getByName("127.0.0.1"), request -> "/api/v2/".equals(request.path)
                ? TinyHttpServer.Response.fixed(200, "application/json",
                        "{\"device\":{\"name\":\"[TV] Living Room\",\"modelName\":\"QE55Q80\"}}".getBytes(StandardCharsets.UTF_8))
                : TinyHttpServer.Response.fixed(404, "text/plain", new byte[0]));
        samsung.start();
        backend.samsungInfoPort = samsung.getPort();
        backend.probeManualLocation("127.0.0.1:1");
        assertNull(found.poll(200, TimeUnit.MILLISECONDS));
        SamsungTvInfo tv = backend.getManualProbeSamsungInfo();
        assertNotNull(tv);
        assertEquals("[TV] Living Room", tv.name);
        assertEquals("QE55Q80", tv.modelName);
    }
}
