package view.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.JdkTls;
import com.pelvinix.music_pitcher.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import managers.store.StoreAvailability;
import managers.store.StoreGate;

/** The store screen against a manifest and status file served over HTTPS on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private HttpsServer server;
    private JdkTls jdkTls;
    /**
     * Both defaults are static and shared by the whole JVM, so they are saved here for stopServer
     * to restore before later tests.
     */
    private SSLSocketFactory defaultFactory;
    private String defaultUrl;

    @Before
    public void serveStore() throws Exception {
        // A throw-away certificate for 127.0.0.1, made by the JDK's keytool.
        jdkTls = new JdkTls("-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        // This one context gives the server its TLS and, further down, supplies the socket factory
        // for every HttpsURLConnection opened during the test.
        SSLContext tls = jdkTls.context;

        // Port 0 lets the system pick a free port, which is read back when base is built; a
        // backlog of 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/ads/production";
        // The manifest lists two products: p1 at 80 USD with a 25 percent discount and partner
        // fields, and p2 at 12 USD with neither; statusUrl and both image URLs point back at this
        // server.
        serve("/ads/production/manifests/store-android-radio.json", "{\"version\":\"7\",\"enabled\":true,"
                + "\"statusUrl\":\"" + base + "/status.json\",\"categories\":[\"Audio\"],\"partner\":["
                + "{\"id\":\"p1\",\"name\":\"Studio Headphones\",\"partnerName\":\"Sound Shop\",\"category\":\"Audio\","
                + "\"image\":{\"src\":\"" + base + "/p1.png\"},\"clickUrl\":\"https://shop.example/p1\","
                + "\"price\":80,\"currency\":\"USD\",\"discountPercent\":25},"
                + "{\"id\":\"p2\",\"name\":\"Tuning Fork 432\",\"image\":{\"src\":\"" + base + "/p2.png\"},"
                + "\"clickUrl\":\"https://shop.example/p2\",\"price\":12,\"currency\":\"USD\"}]}");
        serve("/ads/production/status.json",
                "{\"schemaVersion\":1,\"enabled\":true,\"revision\":\"7\",\"updatedAt\":\"2024-05-01T00:00:00Z\"}");
        server.start();

        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        defaultUrl = StoreAvailability.adsManifestUrl;
        StoreAvailability.adsManifestUrl = base + "/manifests/android-radio.json";
    }

    /**
     * Every request to the path, whatever its method, gets status 200 with the fixed JSON body;
     * HttpServer also routes sub-paths of a context to the same handler.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count; a length of 0 here
            // would switch the response to chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        StoreAvailability.adsManifestUrl = defaultUrl;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
        jdkTls.close();
    }

    @Test
    public void opensByIntentAndShowsTheServedProductsInTheGrid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The menu entry is shown only after a check confirmed the store, as here.
        AtomicReference<StoreAvailability.Result> checked = new AtomicReference<>();
        StoreAvailability.check(app, false, checked::set);
        waitFor(() -> checked.get() != null);
        assertEquals(StoreGate.Decision.SHOW, checked.get().decision);

        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class,
                new Intent(app, StoreActivity.class)).setup().get();
        // The screen checks again on open; wait for that answer too.
        waitFor(() -> StoreAvailability.lastResult() != checked.get());
        RecyclerView grid = activity.findViewById(R.id.store_list);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotNull(find(grid, "Studio Headphones"));
        assertNotNull(find(grid, "Tuning Fork 432"));
        // On sale the list price is struck and the reduced price follows it.
        Spanned price = (Spanned) find(grid, "$80.00  $60.00  -25%").getText();
        StrikethroughSpan struck = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
        assertEquals("$80.00", price.subSequence(price.getSpanStart(struck), price.getSpanEnd(struck)).toString());
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about 10 seconds in all, and idles the Robolectric
     * main looper on each pass so that callbacks posted to it can run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer from the local store server", done.getAsBoolean());
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the given string.
     * isShown needs the view and every ancestor to be visible, so hidden rows never match. Returns
     * null when nothing matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
