package managers.auto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import managers.data.database.LocalDataBase;

// Sirve arte a Android Auto mediante URIs content://: arte remoto https:// (descargado a caché),
// placeholders locales (radio/reproductor) renderizados a PNG y la imagen por defecto local.
// Ante error responde "no encontrado" sin tirar la app.
public class AutoArtProvider extends ContentProvider {

    /**
     * The URI builders and the provider share this authority; for example, package "a.b" gives
     * "a.b.autoart".
     */
    public static String authority(Context ctx) {
        return ctx.getPackageName() + ".autoart";
    }

    private static final String PATH_REMOTE = "remote";
    private static final String PATH_DEFAULT = "default";
    private static final String CACHE_DIR = "auto_art";
    private static final String TAG = "AutoArtProvider";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes: a download of exactly that size is kept, and one byte
     * more aborts it without caching.
     */
    private static final int MAX_DOWNLOAD_BYTES = 2 * 1024 * 1024;

    // Arte REMOTO: URL https:// codificada en el path (no exige red).
    public static String remoteArtUri(Context ctx, String url) {
        try {
            // Only https is accepted here, so an http icon must already be upgraded, for example
            // by AutoArtRules.usableRemoteArt. The whole URL is encoded so its slashes become %2F
            // and it stays a single path segment, which getPathSegments decodes again in openFile.
            if (ctx == null || url == null || !url.startsWith("https://")) return null;
            return "content://" + authority(ctx) + "/" + PATH_REMOTE + "/"
                            + URLEncoder.encode(url,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

//  Placeholder local (radio/reproductor) como content://. El archivo se renderiza en openFile().
    private static final String PATH_RES = "res";
    private static final String RES_RADIO = "radio_icon";
    private static final String RES_PLAYER = "player_icon";

    public static String resArtUri(Context ctx, String name) {
        // Only these two names are accepted, and openFile rejects any other name as well.
        if (ctx == null || !(RES_RADIO.equals(name) || RES_PLAYER.equals(name))) return null;
        return "content://" + authority(ctx) + "/" + PATH_RES + "/" + name;
    }

//  URI content:// de la imagen por defecto, o null si no hay imagen por defecto.
    public static String defaultArtUriOrNull(Context ctx) {
        try {
            // The URI does not carry the path. openFile reads it again, so if the file disappears
            // in between, opening fails with "no default image".
            String p = defaultImagePath(ctx);
            if (p == null) return null;
            return "content://" + authority(ctx) + "/" + PATH_DEFAULT;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

//  Ruta del archivo de la imagen por defecto, o null si no existe/no hay.
    private static String defaultImagePath(Context ctx) {
        try {
            // Prefers the service's shared database and falls back to a new instance on the
            // application context when the service has not set one.
            LocalDataBase localDb = MusicService.localDataBase;
            if (localDb == null && ctx != null) localDb = new LocalDataBase(ctx.getApplicationContext());
            if (localDb == null) return null;
            String pastImagePath = localDb.getString("default_image");
            if (pastImagePath == null || pastImagePath.trim().length() == 0) return null;
            File f = new File(pastImagePath);
            // A missing, non-regular or zero-length file is treated the same as no setting.
            return (f.isFile() && f.length() > 0) ? f.getPath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; every file is produced lazily on the first openFile for its
        // URI.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // One wildcard image type is reported for every URI, whatever the real format of the
        // served bytes.
        return "image/*";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        try {
            // The requested mode is ignored; every branch opens MODE_READ_ONLY.
            if (uri == null || uri.getPathSegments() == null || uri.getPathSegments().isEmpty())
                throw new FileNotFoundException("no path");
            java.util.List<String> seg = uri.getPathSegments();
            // The first segment selects the branch, checked as default, then res, then remote;
            // anything else falls through to "unknown path".
            String pathType = seg.get(0);
//          ── Imagen por defecto: archivo local ──
            if (PATH_DEFAULT.equals(pathType)) {
                String defaultImagePath = defaultImagePath(getContext());
                if (defaultImagePath == null) throw new FileNotFoundException("no default image");
                return ParcelFileDescriptor.open(new File(defaultImagePath), ParcelFileDescriptor.MODE_READ_ONLY);
            }
//          ── Placeholder local renderizado a caché ──
            if (PATH_RES.equals(pathType) && uri.getPathSegments().size() >= 2) {
                String name = uri.getPathSegments().get(1);
                // Zero marks a name outside the two known placeholders.
                int resId = RES_RADIO.equals(name) ? R.mipmap.radio_icon
                        : RES_PLAYER.equals(name) ? R.mipmap.player_icon : 0;
                if (resId == 0) throw new FileNotFoundException("unknown res " + name);
                File cached = new File(new File(getContext().getCacheDir(), CACHE_DIR), "res_" + name + ".png");
                // Renders only on a cache miss. The check is repeated afterwards because
                // renderResToCache logs its errors instead of throwing.
                if (!isUsableCacheFile(cached)) renderResToCache(resId, cached);
                if (!isUsableCacheFile(cached)) throw new FileNotFoundException("placeholder render failed: " + name);
                return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            if (!PATH_REMOTE.equals(pathType) || uri.getPathSegments().size() < 2)
                throw new FileNotFoundException("unknown path " + uri);
            String source = uri.getPathSegments().get(1);
            if (source == null || !source.startsWith("https://"))
                throw new FileNotFoundException("unsupported source");
//          URL remota https://: se descarga a caché si aún no está.
            File cache = cachedFileFor(source);
            // Two concurrent requests for the same URL may both download; each writes its own temp
            // file, and whichever rename completes leaves a full file.
            if (!isUsableCacheFile(cache)) download(source, cache);
            if (!isUsableCacheFile(cache)) throw new FileNotFoundException("art unavailable: " + source);
            return ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps any other exception so the caller only ever sees FileNotFoundException.
            throw new FileNotFoundException(e + "");
        }
    }

//  ¿Caché reutilizable? Existe, es archivo y tiene bytes > 0.
    private boolean isUsableCacheFile(File f) {
        return f != null && f.isFile() && f.length() > 0;
    }

//  Renderiza el placeholder local a PNG en caché (temp + rename); los errores se registran sin
//  propagarse para que openFile() responda "no encontrado" en vez de caerse.
    private void renderResToCache(int resId, File out) {
        // nanoTime plus the thread id keeps concurrent renders of the same placeholder from
        // writing the same temp file.
        File temp = new File(out.getPath() + "." + System.nanoTime()
                + "." + Thread.currentThread().getId() + ".tmp");
        try {
            File parent = out.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new java.io.IOException("cannot create " + parent);
            android.graphics.drawable.Drawable d = getContext().getDrawable(resId);
            // A null drawable writes nothing, so openFile's second check throws "placeholder
            // render failed".
            if (d == null) return;
            // A non-positive intrinsic size falls back to 256 px, so the bitmap is never created
            // with a zero or negative dimension.
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 256;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 256;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
            }
            bitmap.recycle();
            // Renames only a non-empty PNG. If the rename fails, the finally block deletes the
            // temp and the cache stays empty.
            if (temp.length() > 0 && !temp.renameTo(out))
                Log.w(TAG, "placeholder cache rename failed: " + out);
        } catch (Exception e) {
            Log.w(TAG, "placeholder render failed: " + e);
        } finally {
            try {
                // The temp file still exists here only when it was not renamed into place.
                if (temp.exists() && !temp.delete())
                    Log.w(TAG, "temp placeholder cleanup failed: " + temp);
            } catch (Exception ignored) {}
        }
    }

//  Archivo de caché para la URL, nombrado por su SHA-1 en hex.
    private File cachedFileFor(String source) throws Exception {
        File root = new File(getContext().getCacheDir(), CACHE_DIR);
        if (!root.exists() && !root.mkdirs()) throw new java.io.IOException("cannot create " + root);
        MessageDigest dg = MessageDigest.getInstance("SHA-1");
        // SHA-1 yields 20 bytes, which become a 40-character hex name, so the same URL always maps
        // to the same cache file.
        byte[] bytes = dg.digest(source.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte unsigned, for example -1 as "ff"; Locale.US keeps the digits
        // ASCII.
        for (byte b : bytes) sb.append(String.format(Locale.US,"%02x", b));
        return new File(root, sb.toString());
    }

//  Descarga a un temporal y lo renombra al archivo de caché solo con HTTP 200 y sin superar el
//  tope de tamaño; usa la verificación TLS del sistema.
    private void download(String source, File out) {
        File temp = new File(out.getPath() + "." + System.nanoTime()
                            + "." + Thread.currentThread().getId() + ".tmp");
        java.net.HttpURLConnection conn = null;
        try {
//          Descarga una URL https:// al archivo de caché.
            conn = (java.net.HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            // A non-200 status returns before the temp file is created, so nothing is cached and
            // openFile throws "art unavailable".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "art download " + conn.getResponseCode() + ": " + source);
                return;
            }
            try (InputStream stream = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp);) {
                byte[] buf = new byte[8192];
                int read;
                int total = 0;
                while ((read = stream.read(buf)) != -1) {
                    // The running total is checked before writing, so the temp never exceeds the
                    // cap. The early return closes both streams and skips the rename, and the
                    // finally block then deletes the partial file.
                    total += read;
                    if (total > MAX_DOWNLOAD_BYTES) {
                        Log.w(TAG, "art too large, aborting: " + source);
                        return;
                    }
                    // When the loop ends, the streams close before the rename below, so only a
                    // complete, flushed file becomes the cache entry.
                    output.write(buf, 0, read);
                }
            }
//          Renombrar el temporal a su nombre final en caché.
            if (temp.length() > 0 && !temp.renameTo(out))
                Log.w(TAG, "art cache rename failed: " + out);
        } catch (Exception e) {
            // Timeouts, I/O and URL errors are only logged; the caller detects the failure through
            // the missing cache file.
            Log.w(TAG, "art download failed: " + source + " - " + e);
        } finally {
            try {
                // Disconnects whatever the outcome and removes any temp file left by an abort, a
                // non-200 status or a failed rename.
                if (conn != null) conn.disconnect();
                if (temp.exists() && !temp.delete())
                    Log.w(TAG, "temp art cleanup failed: " + temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The provider exposes no table data; query, insert, delete and update return null or 0,
        // and only openFile serves content.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
