/*
 * Loads album art from URLs, content URIs, files or bundled resources, shrinks it to bounded
 * memory sizes, crops or tiles it into squares, and derives ambient UI colors from it.
 * getSongBitmap tries its sources in a fixed priority order and passes whichever succeeds through
 * rescaleBitmap; getBitmap and loadImageFromStorage share calculateInSampleSize for a two-pass
 * decode. decideLayoutColorsAccordingToSong takes the thumbnail of Constants.selectedSongToPlay
 * and hands it to decideColorsFromArt. That method reads the adaptive_colors flag from
 * MusicService.localDataBase and may overwrite the shared color fields in Constants. All methods
 * are static, and failures are logged and turned into null or a fallback image rather than thrown.
 */
package managers.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import managers.background.ThreadPoolManager;
import managers.callbacks.OnAmbientColorChange;

import objects.Constants;
import objects.Song;

public class ImagesHelper {

    private static String TAG = ImagesHelper.class.getCanonicalName();


    /**
     * Scales only the alpha channel and keeps RGB as is, rounding to the nearest integer; for
     * example, factor 0.5 on an opaque color gives alpha Math.round(127.5) = 128.
     */
    public static int adjustAlpha(float factor, int color) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
    /**
     * Returns the largest power of two that still keeps both decoded dimensions at or above the
     * requested size. The options must already hold outWidth and outHeight from a bounds-only
     * decode. Example: a 2000x2000 image with a 256 request has halves of 1000; 1000/1 and 1000/2
     * both pass, 1000/4 = 250 fails, so the result is 4 and the decode is 500x500. An image
     * already within the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Clears Glide's memory cache on the calling thread and posts the disk-cache wipe to the
     * thread pool, because Glide requires clearDiskCache to run off the main thread. Each step has
     * its own catch, so a failure in one does not skip the other.
     */
    public static void clearGlideMemory(final Context context)
    {
        try {
            Glide.get(context).clearMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try
        {
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(context).clearDiskCache();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Tiles up to four covers into a 2x2 grid on a black background. Null or recycled entries
     * leave their tile black. Returns null for a null or empty list, or when no entry is usable.
     * Because the bitmap is RGB_565 it has no alpha, so transparent art shows the black fill.
     */
    public static Bitmap combineAlbumArt(ArrayList<Bitmap> albumArt) {
        if (albumArt == null || albumArt.isEmpty()) return null;

        Bitmap firstValidBitmap = null;
        for (Bitmap bitmap : albumArt) {
            if (bitmap != null && !bitmap.isRecycled()) {
                firstValidBitmap = bitmap;
                break;
            }
        }

        if (firstValidBitmap == null) return null;


        // The tile size comes only from the first usable bitmap's width, capped at 256; a first
        // width of 300 gives 256 tiles and a 512x512 result. Every cover is stretched into that
        // square, since drawBitmap gets a null source rect.
        int targetSize = Math.min(firstValidBitmap.getWidth(), 256); // MAX_SIZE
        Bitmap combinedBitmap = null;

        try {
            combinedBitmap = Bitmap.createBitmap(
                    targetSize * 2,  // 2 columns
                    targetSize * 2,  // 2 rows
                    Bitmap.Config.RGB_565  // Use RGB_565 to save memory
            );

            Canvas canvas = new Canvas(combinedBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);

            // Clear to black background
            canvas.drawColor(Color.BLACK);

            // Entries past the fourth are ignored, and the slot index still counts skipped
            // entries, so a null at index 1 leaves the top-right tile empty.
            int numAlbums = Math.min(albumArt.size(), 4);

            for (int i = 0; i < numAlbums; i++) {
                Bitmap albumBitmap = albumArt.get(i);
                if (albumBitmap == null || albumBitmap.isRecycled()) continue;


                // Maps the index to a grid cell: 0 goes top-left, 1 top-right (x = size), 2
                // bottom-left (y = size), 3 bottom-right.
                int x = (i % 2) * targetSize;
                int y = (i / 2) * targetSize;

                RectF destRect = new RectF(x, y, x + targetSize, y + targetSize);

                canvas.drawBitmap(albumBitmap, null, destRect, paint);
            }

            return combinedBitmap;

        } catch (OutOfMemoryError | Exception e) {
            Log.e(TAG, "Error combining album art: " + e.getMessage());
            // Frees the partly drawn result so a failed combine does not hold a half-built bitmap;
            // callers then get null.
            if (combinedBitmap != null && !combinedBitmap.isRecycled()) {
                combinedBitmap.recycle();
            }
            return null;
        }
    }
    /**
     * Builds a palette of at most six colors asynchronously, so the listener and the Constants
     * updates happen after this method returns. A null bitmap throws at the logging line and is
     * caught by the outer handler, so nothing is reported.
     */
    public static void decideColorsFromArt(final Context context, final OnAmbientColorChange onAmbientColorChange,  Bitmap bitmap) {
        try {

            Log.d(TAG, "decideRadioColorsFromArt: " + bitmap.getByteCount() );
            Palette.from(bitmap)
                    .maximumColorCount(6)
                    .generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            try {
                                // The dominant swatch serves as the background and the source of
                                // the text color; the vibrant swatch falls back to it. When there
                                // is no dominant swatch, nothing is changed or reported.
                                Palette.Swatch darkVibrant = palette.getDominantSwatch();
                                Palette.Swatch vibrant = palette.getVibrantSwatch();
                                if (vibrant == null)
                                    vibrant = darkVibrant;
                                if (darkVibrant != null) {
                                    int backColor = darkVibrant.getRgb();
                                    int primaryColor = vibrant.getRgb();
                                    int fontColor = darkVibrant.getTitleTextColor();
                                    Log.d(TAG, "onPaletteLoaded backgroundColor:" + backColor);
                                    Log.d(TAG, "onPaletteLoaded primaryTextColor:" + primaryColor);
                                    Log.d(TAG, "onPaletteLoaded secondaryTextColor: " + fontColor);
                                    // A zero value (transparent black) is replaced by the current
                                    // shared Constants colors, so the prior theme carries over for
                                    // that slot.
                                    if (backColor == 0)
                                        backColor = Constants.primaryBottomColor;
                                    if (primaryColor == 0)
                                        primaryColor = Constants.primaryColor;
                                    if (fontColor == 0)
                                        fontColor = Constants.primaryWidgetColor;
                                    // When the background counts as light, all three colors are
                                    // darkened together so their contrast stays the same. For
                                    // example, white blended halfway toward black gives
                                    // 0xFF7F7F7F, because blendARGB truncates 127.5 to 127.
                                    if (decideIfTooLight(backColor)) {
                                        backColor = ColorUtils.blendARGB(backColor, Color.BLACK, 0.5f);
                                        primaryColor = ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.5f);
                                        fontColor = ColorUtils.blendARGB(fontColor, Color.BLACK, 0.5f);
                                    }
                                    // Only when the user setting is on does the palette overwrite
                                    // the shared colors. backColor goes into primaryColor, the
                                    // vibrant color into primaryBottomColor, and a copy of the
                                    // vibrant color darkened a quarter toward black into
                                    // primaryWidgetColor.
                                    if (MusicService.localDataBase.getBoolean("adaptive_colors")) {
                                        Constants.primaryColor = backColor;
                                        Constants.primaryBottomColor = primaryColor;
                                        Constants.primaryWidgetColor = ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.25f);
                                    }
                                    // The listener is called whether or not the shared colors were
                                    // overwritten, in the order background, primary, secondary.
                                    if (onAmbientColorChange != null) {
                                        onAmbientColorChange.onBackColorChange(backColor);
                                        onAmbientColorChange.onPrimaryColorChange(primaryColor);
                                        onAmbientColorChange.onSecondaryColorChange(fontColor);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses Rec. 601 luma weights, inverted so 0 means white and 1 means black; alpha is ignored.
     * Pure red gives 1 - 0.299 = 0.701, so it counts as dark.
     */
    public static boolean decideIfDark(int color) {
        try {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            double luminance = 1 - (r * 0.299 + g * 0.587 + b * 0.114) / 255;
            return luminance > 0.5;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The mirror of decideIfDark, with the same formula and a strict threshold on the other side.
     * Mid grey 128 gives about 0.498 and is too light, while 127 gives about 0.502 and is dark. A
     * value of exactly 0.5 makes both methods return false.
     */
    public static boolean decideIfTooLight(int color) {
        try {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            double luminance = 1 - (r * 0.299 + g * 0.587 + b * 0.114) / 255;
            return luminance < 0.5;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when no song is selected. Any exception, including a null thumbnail or a
     * cleared weak reference, is swallowed without logging. The final log runs before the palette
     * callback has fired.
     */
    public static void decideLayoutColorsAccordingToSong(final WeakReference<Main> context, final OnAmbientColorChange listener) {

        Log.d(TAG, "decideLayoutColorsAccordingToSong");
        try {

            if (Constants.selectedSongToPlay == null) {
                return;
            }
            Bitmap bitmap = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(context.get());
            decideColorsFromArt(context.get(), listener, bitmap);

            Log.d(TAG, "decided Layout Colors According To Song: " + bitmap.getByteCount());

        } catch (Exception ex) {
        }
    }
    /**
     * Decodes an image from a content URI in RGB_565. With downSample set, the result is always
     * exactly 256x256, and non-square art is stretched rather than cropped. Returns null for a
     * null resolver or URI, a stream that cannot be opened, a failed decode or any error. The
     * finally block closes whichever stream is open at the end.
     */
    public static final Bitmap getBitmap(ContentResolver cr, Uri url, boolean downSample) {
        InputStream input = null;
        Bitmap bitmap = null;

        if (null == url || null == cr) {
            return null;
        }

        try {
            Log.d(TAG, "getBitmap " + url.getPath());
            input = cr.openInputStream(url);

            if (input == null) {
                return null;
            }

            if (downSample) {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass reads through the stream, so the stream is closed and
                // reopened before the real decode.
                BitmapFactory.decodeStream(input, null, options);

                // Close input stream and reopen for actual decoding
                input.close();
                input = cr.openInputStream(url);

                if (input == null) {
                    return null;
                }

                // Calculate inSampleSize to downsample image
                int targetSize = 256;
                // Example: a 1200x800 image has halves of 600x400. Sample 1 passes, sample 2 fails
                // because 400/2 = 200 < 256, so the decode is 1200/2 x 800/2 = 600x400. That is
                // then scaled to 256x256.
                options.inSampleSize = calculateInSampleSize(options, targetSize, targetSize);
                options.inJustDecodeBounds = false;

                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inTempStorage = new byte[16 * 1024];

                // Decode the downsampled image
                bitmap = BitmapFactory.decodeStream(input, null, options);

                // Further resize to exact size if needed
                if (bitmap != null) {
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
                    // createScaledBitmap can hand back the same instance when the size already
                    // matches, so the source is recycled only when a new bitmap was made.
                    if (!bitmap.isRecycled() && bitmap != resized) {
                        bitmap.recycle();
                    }
                    bitmap = resized;
                    Log.d(TAG, "getBitmap (Resized) - " + bitmap.getByteCount() + " bytes");
                }
            } else {

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inTempStorage = new byte[16 * 1024]; // 16KB buffer

                bitmap = BitmapFactory.decodeStream(input, null, options);
                if (bitmap != null ) {
                    Log.d(TAG, "getBitmap - " + bitmap.getByteCount() + " bytes");
                }
            }

            return bitmap;

        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Out of memory loading bitmap from URI: " + url);
            // Asks for a collection after running out of memory and returns null, so the caller
            // falls through to its next source.
            System.gc();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error loading bitmap from URI: " + url, e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }
    }
    /**
     * Tries the sources in order: an http link through Glide, the content URI, a file path, the
     * stored default image path, then the bundled radio banner. It returns the first usable
     * bitmap, passed through rescaleBitmap. Each source has its own catch, so a failure only moves
     * on to the next one. The Glide step blocks the calling thread until the download finishes, so
     * this must not run on the main thread.
     */
    public static Bitmap getSongBitmap(final Context context, final Song song, boolean rescale) {
        if (song == null || context == null) return null;

        Log.d(TAG, "getSongBitmap: " + song.getPath());
        Bitmap originalBitmap = null;

        try {
            // Try loading in order of priority
            // 1. Album Art Link (if it's an HTTP link)
            if (song.getAlbumArtLink() != null && song.getAlbumArtLink().contains("http")) {
                try {
                    // Requests 512 px when the caller will rescale, and 1024 px otherwise;
                    // centerCrop makes the result square already.
                    int size = rescale ? 512 : 1024;
                    originalBitmap = Glide.with(context)
                            .asBitmap()
                            .load(song.getAlbumArtLink())
                            .override(size, size)
                            .centerCrop()
                            .error(R.drawable.ic_radio_432)
                            .submit()
                            .get();

                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from HTTP: " + originalBitmap.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, originalBitmap);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load HTTP album art: " + song.getAlbumArtLink(), e);
                    // A failed download clears the link on this song and on the selected song, so
                    // later calls skip the network step for it.
                    song.setAlbumArtLink(null);
                    if (Constants.selectedSongToPlay != null)
                        Constants.selectedSongToPlay.setAlbumArtLink(null);
                }
            }

            // 2. Album Art URI
            if (originalBitmap == null && song.getCleanAlbumArtUri() != null) {
                try {
                    // The URI path always downsamples, so art from this source reaches
                    // rescaleBitmap at 256x256.
                    originalBitmap = getBitmap(context.getContentResolver(), song.getAlbumArtUri(), true);
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from URI: " + originalBitmap.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, originalBitmap);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load album art from URI", e);
                }
            }

            // 3. Album Art from storage
            if (originalBitmap == null && song.getCleanAlbumArt() != null) {
                try {
                    originalBitmap = loadImageFromStorage(song.getCleanAlbumArt());
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from storage: " + originalBitmap.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, originalBitmap);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load album art from storage", e);
                }
            }

            // 4. Try default image from preferences
            if (originalBitmap == null) {
                try {
                    // The default image is a file path saved in the app's local settings; an empty
                    // value skips this step.
                    String defaultImage = MusicService.localDataBase.getString("default_image");
                    if (defaultImage != null && defaultImage.length() > 0) {
                        originalBitmap = loadImageFromStorage(defaultImage);
                        if (originalBitmap != null && !originalBitmap.isRecycled()) {
                            Log.d(TAG, "getSongBitmap from default image: " + originalBitmap.getByteCount() + " bytes");
                            return rescaleBitmap(rescale, originalBitmap);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load default image", e);
                }
            }

            // 5. Fallback to app default drawable; a leftover recycled bitmap means no art
            if (originalBitmap != null) return null;

            try {
                Log.d(TAG, "No album art found, using default - " + song.getTitle());
                BitmapDrawable radioDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.radio_banner);
                if (radioDrawable != null) {
                    Bitmap fallbackBitmap = radioDrawable.getBitmap();
                    if (fallbackBitmap != null && !fallbackBitmap.isRecycled()) {
                        // Copies the drawable's bitmap so the caller owns a separate instance that
                        // it can recycle without affecting the resource-held one.
                        originalBitmap = fallbackBitmap.copy(fallbackBitmap.getConfig(), false);
                        // Clears the link so that the next request for this song does not retry
                        // the network step after falling back.
                        song.setAlbumArtLink(null);
                        if (Constants.selectedSongToPlay != null)
                            Constants.selectedSongToPlay.setAlbumArtLink(null);
                        Log.d(TAG, "getSongBitmap from default drawable: " + originalBitmap.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, originalBitmap);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load default image", e);
                return null;
            }

        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Out of memory in getSongBitmap for: " + song.getTitle());
            System.gc();

            // Try to recover with scaled down default
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }

            try {
                BitmapDrawable smallDefault = (BitmapDrawable) context.getResources().getDrawable(R.drawable.radio_banner);
                if (smallDefault != null) {
                    return Bitmap.createScaledBitmap(smallDefault.getBitmap(), 64, 64, true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Even fallback failed", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "General error in getSongBitmap", e);
        }

        return null;
    }

    /**
     * Decodes a file path in RGB_565, sampled so that each side stays near or above 1024, then
     * halves it once more if it still exceeds 4 MB. Returns null for an empty path, unreadable
     * bounds (width or height of zero or less), or any error.
     */
    public static Bitmap loadImageFromStorage(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        try {
            // First, just get the bounds
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Log.w(TAG, "Invalid image dimensions for: " + path);
                return null;
            }

            // Calculate sample size to load a smaller version
            int maxDimension = 1024;

            // Example: a 4000x3000 photo gets sample 2 and decodes to 2000x1500. At 2 bytes per
            // pixel that is 6,000,000 bytes, over 4,194,304, so it is halved to 1000x750, which is
            // 1.5 MB.
            options.inSampleSize = calculateInSampleSize(options, maxDimension, maxDimension);
            options.inJustDecodeBounds = false;

            // Use RGB_565 to save memory (no alpha channel needed)
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true; // Improve quality when sampling
            options.inTempStorage = new byte[16 * 1024]; // 16KB buffer

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            if (bitmap != null) {
                Log.d(TAG, "loadImageFromStorage: " + bitmap.getByteCount() + " bytes, "
                        + bitmap.getWidth() + "x" + bitmap.getHeight());

                // Additional safety check - if bitmap is still too large, downsample more
                if (bitmap.getByteCount() > 4 * 1024 * 1024) { // 4MB max
                    Log.w(TAG, "Bitmap too large, scaling down: " + path);
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                            bitmap.getWidth() / 2,
                            bitmap.getHeight() / 2,
                            true);
                    // The full-size decode is recycled once the scaled copy exists; only one
                    // halving is done, even if the result is still large.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                }
            }

            return bitmap;

        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Out of memory loading image: " + path);
            System.gc(); // Request garbage collection
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error loading image from storage: " + path, e);
            return null;
        }
    }

    /**
     * When rescale is set, halves the bitmap while it exceeds 2 MB, up to three times and never
     * below 128 px per side. It then always centre-crops to a square. The caller's original is
     * never recycled here; only intermediates this method made are freed. The result may be the
     * original itself when it is already square and small enough.
     */
    public static Bitmap rescaleBitmap(boolean rescale, Bitmap originalBitmap) {
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            return null;
        }

        Bitmap processedBitmap = originalBitmap;
        int maxMemory = 2 * 1024 * 1024; // 2MB max
        int iterations = 0;
        int maxIterations = 3; // Prevent infinite loop

        try {
            // Example: a 1024x1024 ARGB_8888 bitmap from Glide uses 4 MB, so it halves to 512x512
            // (1 MB) and stops. A 2000x1500 RGB_565 bitmap (6 MB) halves to 1000x750 (1.5 MB).
            while (rescale && processedBitmap.getByteCount() > maxMemory && iterations < maxIterations) {
                int newWidth = Math.max(processedBitmap.getWidth() / 2, 128);
                int newHeight = Math.max(processedBitmap.getHeight() / 2, 128);

                Bitmap scaled = Bitmap.createScaledBitmap(processedBitmap, newWidth, newHeight, true);

                if (processedBitmap != originalBitmap && !processedBitmap.isRecycled()) {
                    processedBitmap.recycle();
                }

                processedBitmap = scaled;
                iterations++;
                Log.d(TAG, "Song Art Down Sample iteration " + iterations + ", size: " + processedBitmap.getByteCount() + " bytes");
            }

            // Make square
            int width = processedBitmap.getWidth();
            int height = processedBitmap.getHeight();

            if (width != height) {
                int size = Math.min(width, height);
                // The offset is half of the excess on the longer side, which centres the crop; for
                // example, 1000x750 gives a size of 750 and an xOffset of (1000 - 750) / 2 = 125.
                int xOffset = Math.max(0, Math.min((width - size) / 2, width - size));
                int yOffset = Math.max(0, Math.min((height - size) / 2, height - size));

                if (size > 0) {
                    Bitmap squared = Bitmap.createBitmap(processedBitmap, xOffset, yOffset, size, size);

                    // The previous intermediate is recycled only if this method made it and
                    // createBitmap returned a new instance.
                    if (processedBitmap != originalBitmap && processedBitmap != squared && !processedBitmap.isRecycled()) {
                        processedBitmap.recycle();
                    }

                    processedBitmap = squared;

                    Log.d(TAG, "Final bitmap: " + processedBitmap.getWidth() + "x" + processedBitmap.getHeight() +
                            ", " + processedBitmap.getByteCount() + " bytes");
                } else {
                    Log.e(TAG, "Invalid crop size calculated");
                    return processedBitmap;
                }
            }

        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Out of memory in rescaleBitmap");
            System.gc();

            // Clean up processed bitmap if different from original
            if (processedBitmap != originalBitmap && !processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }

            // Return scaled down version of original
            try {
                return Bitmap.createScaledBitmap(originalBitmap, 64, 64, true);
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in rescaleBitmap", e);
            if (processedBitmap != originalBitmap && !processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }
            return originalBitmap;
        }

        return processedBitmap;
    }
    /**
     * Clears any pending Glide load on the view first, so an earlier, slower request cannot
     * overwrite this one. getAlbumArtForDisplay supplies whatever model Glide loads, and the
     * player icon appears when loading fails.
     */
    public static void setOneTimeMetaAlbumCover(final Context context, final Song song, final ImageView imageView) {
        try {
            Object image = song.getAlbumArtForDisplay(false);
            Log.d(TAG, "Metadata image: " + image);
            Glide.with(context).clear(imageView);
            Glide.with(context).load(song.getAlbumArtForDisplay(false))
                    .error(R.mipmap.player_icon_small_color)
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the current time as the cache signature, so each call gets a fresh cache key and the
     * file at the same path is read again. This means a changed image is not served stale from
     * Glide's cache.
     */
    public static void setOneTimeMetaAlbumCoverFromPath(final Context context, final String path, final ImageView imageView) {
        try {
            Log.i(TAG, "setOneTimeMetaAlbumCoverFromPath - " + path);
            Glide.with(context).clear(imageView);
            Glide.with(context).load(path)
                    .fitCenter()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .error(R.mipmap.player_icon_small_color)
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
