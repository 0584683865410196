/*
 * Static HTTP helpers over HttpURLConnection that check connectivity first and return results as
 * string arrays whose first element is "success" or "error". createGETRequest and
 * createPOSTRequest read the body through getResponseResult for HTTP 200 and through
 * getResponseError otherwise. createJSONRequestWithHeaders reads the body itself and adds the
 * status code as a third element. createGETWithInputStreamRequest hands back the raw response
 * stream. isNetworkOffline runs before every request and answers true unless it finds a Wi-Fi or
 * cellular connection.
 */
package managers.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class NetworkHelper {
    public static String TAG = NetworkHelper.class.getName();

    /**
     * Sends the request with an optional JSON body written by createHttpConnection, returning
     * {"success", body} for HTTP 200 or {"error", details} otherwise. Offline gives {"error",
     * "Network Offline"}. Any other failure gives {"error", ""}, including a null connection from
     * createHttpConnection, which makes getResponseCode throw.
     */
    public static String[] createGETRequest(final Context context, String httpsURL, final String jsonQuery) {
        try {
            if (NetworkHelper.isNetworkOffline((context))) {
                Log.d(TAG, "No Network");
                return new String[]{"error", "Network Offline"};
            }
            Log.d(TAG, "requestURL: " + httpsURL);

            HttpURLConnection httpConn = createHttpConnection(httpsURL, jsonQuery, false);
            // getResponseCode waits for the server's answer before the status is checked.
            int status = httpConn.getResponseCode();
            Log.d(TAG, "status: " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                return getResponseResult(httpConn);
            } else {
                Log.d(TAG, "status: " + status);
                return getResponseError(httpConn);
            }
        } catch (Exception e) {
            return new String[]{"error", ""};
        }
    }

    /**
     * Returns the open response stream for HTTP 200, and the caller must read and close it; null
     * means offline, another status or a failure.
     */
    public static InputStream createGETWithInputStreamRequest(final Context context, String httpsURL) {
        try {
            if (NetworkHelper.isNetworkOffline((context))) {
                Log.d(TAG, "No Network");
                return null;
            }
            Log.d(TAG, "requestURL: " + httpsURL);

            HttpURLConnection httpConn = createHttpConnection(httpsURL, null, false);
            int status = httpConn.getResponseCode();
            Log.d(TAG, "status: " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                return httpConn.getInputStream();
            } else {
                Log.d(TAG, "status: " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null on any failure, so each caller has to cope with null. Writing a body already
     * opens the connection, and HttpURLConnection then ignores the later connect call.
     */
    private static HttpURLConnection createHttpConnection(String httpsURL, String jsonQuery, boolean addMethod) {
        HttpURLConnection con = null;
        try {
            URL myURL = new URL(httpsURL);
            con = (HttpURLConnection) myURL.openConnection();
            if (addMethod) {
                con.setRequestMethod("POST");
            }
            if (jsonQuery != null) {
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream os = new BufferedOutputStream(con.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(jsonQuery);
                writer.flush();
                writer.close();
                os.close();
            }
            con.connect();
        } catch (Exception e) {
            return null;
        }
        return con;
    }

    /**
     * formData is sent as the body; a null formData throws at getBytes and ends in the catch as
     * {"error", ""}. Results take the same two-element form as createGETRequest.
     */
    public static String[] createPOSTRequest(final Context context, final String httpsURL, final String formData) {
        HttpURLConnection httpConn = null;
        try {
            if (NetworkHelper.isNetworkOffline((context))) {
                Log.d(TAG, "createPOSTRequest No Network");
                return new String[]{"error", "Network Offline"};
            }
            Log.i(TAG, "createPOSTRequest dataJson: " + formData);
            URL myURL = new URL(httpsURL);
            httpConn = (HttpURLConnection) myURL.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
            // The JSON is sent as UTF-8 bytes, matching the charset the header declares.
            wr.write(formData.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();
            int status = httpConn.getResponseCode();
            // This second getResponseCode call returns the code already read, without another
            // request.
            Log.i(TAG, "createPOSTRequest STATUS: " + String.valueOf(httpConn.getResponseCode()));
            Log.i(TAG, "createPOSTRequest MSG: " + httpConn.getResponseMessage());
            if (status == HttpURLConnection.HTTP_OK) {
                String[] responseResult = getResponseResult(httpConn);
                httpConn.disconnect();
                return responseResult;
            } else {
                Log.d(TAG, "status: " + status);
                return getResponseError(httpConn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"error", ""};
        }
    }

    /**
     * Sends a request with the given method, headers and optional JSON body. Returns {status,
     * body, httpCode}: "success" for any 2xx, else "error" with the server's body as sent; the code
     * is "0" when no answer came (offline or a network failure).
     */
    public static String[] createJSONRequestWithHeaders(final Context context, String method, String httpsURL, String jsonBody, Map<String, String> headers) {
        HttpURLConnection httpConn = null;
        try {
            if (NetworkHelper.isNetworkOffline(context)) {
                Log.d(TAG, "createJSONRequestWithHeaders No Network");
                return new String[]{"error", "Network Offline", "0"};
            }
            Log.d(TAG, "createJSONRequestWithHeaders " + method + " " + httpsURL);
            httpConn = (HttpURLConnection) new URL(httpsURL).openConnection();
            httpConn.setRequestMethod(method);
            // Connecting and reading each give up after 15 seconds and end in the catch with code
            // "0".
            httpConn.setConnectTimeout(15000);
            httpConn.setReadTimeout(15000);
            httpConn.setRequestProperty("Accept", "application/json");
            // Caller headers are set after Accept, so an Accept entry in the map replaces the
            // default. A body then sets Content-Type after them, overriding any Content-Type in
            // the map.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    httpConn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (jsonBody != null) {
                httpConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpConn.setDoOutput(true);
                OutputStream os = httpConn.getOutputStream();
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int status = httpConn.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // A 2xx body comes from the input stream and any other from the error stream, which
            // can be null when the server sent no body; the body is then "".
            InputStream in = success ? httpConn.getInputStream() : httpConn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                // readLine drops line breaks, so a body "a\nb" is returned as "ab".
                while ((line = br.readLine()) != null)
                    sb.append(line);
                br.close();
            }
            return new String[]{success ? "success" : "error", sb.toString(), String.valueOf(status)};
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"error", "", "0"};
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
        }
    }

    /**
     * Parses the error body as JSON and returns its "status_error_details" value, or "" when that
     * field is absent. A body that is not JSON, or a missing error stream, ends in the catch with
     * {"error", ""}.
     */
    private static String[] getResponseError(HttpURLConnection httpConn) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader((httpConn.getErrorStream())));

            String output;
            StringBuilder sb = new StringBuilder();

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();
            String s = sb.toString();
            JSONObject responseObj = new JSONObject(s);
            Log.d(TAG, "Error - " + s);

            return new String[]{"error", responseObj.optString("status_error_details")};
        } catch (Exception e) {
            return new String[]{"error", ""};
        }
    }

    /**
     * Joins the body lines without separators. A 200 body containing "error code" anywhere is
     * still reported as {"error", ""}.
     */
    private static String[] getResponseResult(HttpURLConnection httpConn) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader((httpConn.getInputStream())));

            String output;
            StringBuilder sb = new StringBuilder();

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();
            String s = sb.toString();
            Log.d(TAG, "Result - " + s);
            if (s.contains("error code")) {
                return new String[]{"error", ""};
            }
            return new String[]{"success", s};
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"error", ""};
        }
    }

    /**
     * Starts from offline and returns false on the first sign of a connection. It checks the
     * active network's capabilities for a Wi-Fi or cellular transport, then a connected legacy
     * mobile network, then a connected legacy Wi-Fi network. An active network with only other
     * transports, such as ethernet, reaches the legacy checks and counts as offline unless they
     * find a connection.
     */
    public static boolean isNetworkOffline(final Context context) {
        boolean retVal = true; // Assume network is offline initially

        try {
            ConnectivityManager cm = null;
            // If getting the service through the application context throws, including when that
            // context is null, the given context is asked directly.
            try {
                cm = (ConnectivityManager)context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // Without a ConnectivityManager the device counts as offline.
            if (cm == null) return retVal;

            android.net.Network activeNetwork = cm.getActiveNetwork();
            android.net.NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(activeNetwork);

            if (capabilities != null) {
                boolean hasWifi = capabilities.hasTransport(
                        android.net.NetworkCapabilities.TRANSPORT_WIFI);
                boolean hasCellular = false;

                // Try to check cellular
                try {
                    hasCellular = capabilities.hasTransport(
                            android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
                } catch (Exception ignored) {
                }

                if (hasCellular || hasWifi) {
                    return false; // Has some network connection
                }
            }

            // Always check legacy API as a fallback
            android.net.NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.getState() == android.net.NetworkInfo.State.CONNECTED) {
                return false; // Mobile data connected
            }

            info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.getState() == android.net.NetworkInfo.State.CONNECTED) {
                return false; // WiFi connected
            }

        } catch (NullPointerException npe) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                android.net.NetworkInfo nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (nwInfo != null && nwInfo.getState() == android.net.NetworkInfo.State.CONNECTED) {
                    return false;
                }

                nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return !(nwInfo != null && nwInfo.getState() == android.net.NetworkInfo.State.CONNECTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        // Any other exception leaves the starting value, so every failure counts as offline.
        return retVal;
    }

}
