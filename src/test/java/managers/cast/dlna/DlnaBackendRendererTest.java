/*
 * Runs DlnaBackend against a simulated renderer and small HTTP servers on loopback. The first test
 * finds the renderer through a manual address, streams endless silence through TuneStreamServer
 * and connects. It then drives pause, seek, volume and play, checking both the states the status
 * callback reports and the actions and arguments the renderer received. The second test probes a
 * closed port where only a TV info server answers. await polls each condition, since results
 * arrive asynchronously.
 */
package managers.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
 * DlnaBackend against the simulated renderer on 127.0.0.1: the controls the cast sheet does not
 * offer (pause, seek, volume, play again) as the renderer receives them, and the Samsung answer
 * of a manual address without a renderer.
 */
public class DlnaBackendRendererTest {

    private final SimulatedRenderer renderer = new SimulatedRenderer();
    private final TuneStreamServer streamServer = new TuneStreamServer();
    private final DlnaBackend backend = new DlnaBackend(null);
    private final LinkedBlockingQueue<CastDevice432> found = new LinkedBlockingQueue<>();
    /**
     * Each entry is a state name and a position in ms, or "error" and a message. The list is
     * copy-on-write because callbacks may come from other threads while the test reads it.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private TinyHttpServer samsung;

    private final RendererBackend.DiscoveryListener discovery = new RendererBackend.DiscoveryListener() {
        @Override public void onDeviceFound(CastDevice432 device) { found.add(device); }

        @Override public void onDeviceLost(CastDevice432 device) { }
    };

    /** Endless 16-bit stereo silence. */
    private static final class Silence implements PcmSource {
        /**
         * Fills the buffer with zeros and reports it fully read, so the stream never ends.
         */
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
        // Disconnect and stop discovery before stopping the servers they talk to; the TV info
        // server exists only in the second test.
        backend.disconnect();
        backend.stopDiscovery(discovery);
        streamServer.stop();
        renderer.stop();
        if (samsung != null) samsung.stop();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, checked every 20 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @Test
    public void pauseSeekVolumeAndPlayReachTheRenderer() throws Exception {
        renderer.start();
        // The renderer's description URL gives host:port, which discovery receives as the manual
        // address.
        final String address = new URL(renderer.descriptionUrl()).getAuthority();
        backend.manualLocationSource = () -> address;
        backend.pollIntervalMs = 100;
        backend.startDiscovery(discovery);
        CastDevice432 tv = found.poll(10, TimeUnit.SECONDS);
        assertNotNull("simulated renderer not found at " + address, tv);
        streamServer.start(new Silence(), "audio/wav");
        MediaInfo432 media = new MediaInfo432("Song (432Hz)", "Artist", "Album", null, false, "/music/song.mp3");
        // The stream URL is generated for the renderer's address.
        media.streamUrl = streamServer.regenerateFor(tv.address);
        media.durationMs = 180_000;
        backend.setStatusCallback(new RendererBackend.StatusCallback() {
            @Override public void onState(RendererBackend.RemoteState state, long posMs) { states.add(state + " " + posMs); }

            @Override public void onError(String message) { states.add("error " + message); }
        });
        backend.connect(tv, media);
        await("PLAYING", () -> states.stream().anyMatch(s -> s.startsWith("PLAYING")));

        backend.pause();
        await("PAUSED", () -> states.stream().anyMatch(s -> s.startsWith("PAUSED")));
        assertEquals("PAUSED_PLAYBACK", renderer.transportState());

        backend.seekMs(61_000);
        // 61 000 ms is 0 h 1 min 1 s, sent as the Seek target 0:01:01; the state stays PAUSED at
        // the new position.
        await("seeked position", () -> states.stream().anyMatch(s -> s.equals("PAUSED 61000")));
        assertEquals("0:01:01", renderer.argument("Seek", "Target"));

        backend.setVolume(0.3f);
        await("SetVolume", () -> renderer.actions().contains("SetVolume"));
        // Volume 0.3 reaches the renderer as 30 on a 0–100 scale.
        assertEquals("30", renderer.argument("SetVolume", "DesiredVolume"));

        // Cleared so that the PLAYING seen before the pause cannot satisfy the next wait.
        states.clear();
        backend.play();
        await("PLAYING again", () -> states.stream().anyMatch(s -> s.startsWith("PLAYING")));
        assertEquals("PLAYING", renderer.transportState());
    }

    @Test
    public void samsungTvAtAManualAddressWithoutRendererIsNamed() throws Exception {
        backend.manualLocationSource = () -> null;
        backend.startDiscovery(discovery);
        // Answers only /api/v2/, with a device name and model in JSON, and returns 404 for every
        // other path.
        samsung = new TinyHttpServer(InetAddress.getByName("127.0.0.1"), request -> "/api/v2/".equals(request.path)
                ? TinyHttpServer.Response.fixed(200, "application/json",
                        "{\"device\":{\"name\":\"[TV] Living Room\",\"modelName\":\"QE55Q80\"}}".getBytes(StandardCharsets.UTF_8))
                : TinyHttpServer.Response.fixed(404, "text/plain", new byte[0]));
        samsung.start();
        backend.samsungInfoPort = samsung.getPort();

        // Port 1 is closed on loopback: no description anywhere, only the Samsung answer.
        backend.probeManualLocation("127.0.0.1:1");
        // No device is reported within 200 ms, yet the probe still keeps the name and model from
        // the JSON.
        assertNull(found.poll(200, TimeUnit.MILLISECONDS));
        SamsungTvInfo tv = backend.getManualProbeSamsungInfo();
        assertNotNull(tv);
        assertEquals("[TV] Living Room", tv.name);
        assertEquals("QE55Q80", tv.modelName);
    }
}
