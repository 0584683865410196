package managers.cast;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import managers.UI.ImagesHelper;
import managers.cast.engine.CastEngine;

import objects.Constants;
import objects.Song;

/**
 * Real {@link CastEngine.ArtProvider}: returns the track's album art as a small downscaled JPEG
 * for Cast receiver display.
 *
 * <p>Uses {@link ImagesHelper#getSongBitmap} to obtain the bitmap.</p>
 *
 * <p>Art is capped at 512px and encoded as JPEG. This class never throws — any art failure
 * yields {@code null}.</p>
 */
public class CastArtFactory implements CastEngine.ArtProvider {

    private static final int MAX_DIMENSION_PX = 512;
    private static final int JPEG_QUALITY = 85;

    private final Context appContext;

    public CastArtFactory(Context context) {
        // The application context is kept so this factory does not hold an activity alive.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public byte[] artJpegFor(String sourcePathOrUrl) {
        try {
            if (sourcePathOrUrl == null) return null;

            Song song = Constants.selectedSongToPlay;
            // Reuse the selected song only when its path matches exactly; otherwise art comes from
            // a Song built from the path alone.
            if (song == null || !sourcePathOrUrl.equals(song.getPath())) {
                // The cast queue may reference a different path than the currently selected
                // song — resolve a lightweight Song for art lookup.
                song = new Song(sourcePathOrUrl);
            }

            Bitmap src = ImagesHelper.getSongBitmap(appContext, song, true);
            if (src == null || src.isRecycled()) return null;

            Bitmap scaled = scaleDown(src);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            // Recycle only the scaled copy; the source bitmap came from the helper and may be
            // shared.
            if (scaled != src) scaled.recycle();
            byte[] bytes = out.toByteArray();
            // An empty encode is reported as no art rather than an empty array.
            return bytes.length > 0 ? bytes : null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap src) {
        try {
            final int w = src.getWidth();
            final int h = src.getHeight();
            final int max = Math.max(w, h);
            // Bitmaps already within the cap are returned unchanged, so the caller must not
            // recycle the result when it is the source.
            if (max <= MAX_DIMENSION_PX || max <= 0) return src;
            final float ratio = (float) MAX_DIMENSION_PX / (float) max;
            // Example: a 2000x1000 image gives a ratio of 0.256 and becomes 512x256; the minimum
            // of 1 keeps very thin images from rounding to zero.
            final int nw = Math.max(1, Math.round(w * ratio));
            final int nh = Math.max(1, Math.round(h * ratio));
            return Bitmap.createScaledBitmap(src, nw, nh, true);
        } catch (Throwable t) {
            t.printStackTrace();
            return src;
        }
    }
}
