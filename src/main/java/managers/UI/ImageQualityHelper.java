/*
 * Builds Glide RequestOptions that fix the decode size of cover images. Each public method reads
 * the target view's pixel size through getTargetSize and picks a device tier through
 * getDeviceTier, then lets overrideOptions scale that size and cap its sides. The overloads that
 * take an image source give the same sizing and add a cache signature through withStableSignature.
 * All methods are static and share no state.
 */
package managers.UI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public class ImageQualityHelper {
    /**
     * Full-screen fallback is on here, so an unmeasured view is sized from the display. For
     * example, on MID a 1080x2400 view stays at scale 1.0; it is portrait, so width is capped to
     * 1080 and height to 1920.
     */
    public static RequestOptions heroCoverOptions(Context context, ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size base = getTargetSize(context, target, true);
        float multiplier = tier == DeviceTier.HIGH ? 1.25f : tier == DeviceTier.MID ? 1.0f : 0.75f;
        int maxShortSide = tier == DeviceTier.HIGH ? 1600 : tier == DeviceTier.MID ? 1080 : 720;
        int maxLongSide = tier == DeviceTier.HIGH ? 2560 : tier == DeviceTier.MID ? 1920 : 1280;

        return overrideOptions(base, multiplier, maxShortSide, maxLongSide);
    }

    public static RequestOptions heroCoverOptions(Context context, ImageView target, Object imageSource) {
        return withStableSignature(heroCoverOptions(context, target), imageSource);
    }

    /**
     * No screen fallback here, so an unmeasured view falls back to a 256dp square. For example, a
     * 400x400 view on HIGH scales by 1.35 to 540x540, which is under the 1280 cap.
     */
    public static RequestOptions squareCoverOptions(Context context, ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size base = getTargetSize(context, target, false);
        float multiplier = tier == DeviceTier.HIGH ? 1.35f : tier == DeviceTier.MID ? 1.0f : 0.85f;
        int maxSide = tier == DeviceTier.HIGH ? 1280 : tier == DeviceTier.MID ? 900 : 600;

        return overrideOptions(base, multiplier, maxSide, maxSide);
    }

    public static RequestOptions squareCoverOptions(Context context, ImageView target, Object imageSource) {
        return withStableSignature(squareCoverOptions(context, target), imageSource);
    }

    public static RequestOptions headerCoverOptions(Context context, ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size base = getTargetSize(context, target, true);
        // LOW and MID share the 1.0 multiplier, so for them only the side caps differ.
        float multiplier = tier == DeviceTier.HIGH ? 1.25f : 1.0f;
        int maxShortSide = tier == DeviceTier.HIGH ? 1200 : tier == DeviceTier.MID ? 900 : 640;
        int maxLongSide = tier == DeviceTier.HIGH ? 1800 : tier == DeviceTier.MID ? 1280 : 960;

        return overrideOptions(base, multiplier, maxShortSide, maxLongSide);
    }

    public static RequestOptions headerCoverOptions(Context context, ImageView target, Object imageSource) {
        return withStableSignature(headerCoverOptions(context, target), imageSource);
    }

    /**
     * The device tier is not used here. For example, a 300x300 view scales by 1.0 and both sides
     * are capped to 128.
     */
    public static RequestOptions tinyCoverOptions(Context context, ImageView target) {
        Size base = getTargetSize(context, target, false);
        return overrideOptions(base, 1.0f, 128, 128);
    }

    public static RequestOptions tinyCoverOptions(Context context, ImageView target, Object imageSource) {
        return withStableSignature(tinyCoverOptions(context, target), imageSource);
    }

    private enum DeviceTier {
        LOW,
        MID,
        HIGH
    }

    private static class Size {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A null signature source returns the options unchanged.
     */
    private static RequestOptions withStableSignature(RequestOptions requestOptions, Object imageSource) {
        Object signatureSource = getStableSignature(imageSource);
        return signatureSource == null ? requestOptions : requestOptions.signature(new ObjectKey(signatureSource));
    }

    /**
     * Non-string sources, and paths of files that do not exist, come back as they are. An existing
     * local path becomes "path:length:lastModified", so a file rewritten at the same path gets a
     * new cache key.
     */
    private static Object getStableSignature(Object imageSource) {
        Object signatureSource = imageSource;
        if (signatureSource instanceof String) {
            String sourcePath = (String) signatureSource;
            // The prefix check also matches "https" URLs, and these are used as the key without
            // touching the file system.
            if (sourcePath.startsWith("http")) {
                return sourcePath;
            }
            File file = new File(sourcePath);
            if (file.exists()) {
                signatureSource = sourcePath + ":" + file.length() + ":" + file.lastModified();
            }
        }
        return signatureSource;
    }

    /**
     * The result is never below 1. The wider side gets the long-side cap and the narrower side the
     * short-side cap, and each side is clamped on its own.
     */
    private static RequestOptions overrideOptions(Size target, float multiplier, int maxShortSide, int maxLongSide) {
        int width = Math.max(1, Math.round(target.width * multiplier));
        int height = Math.max(1, Math.round(target.height * multiplier));

        // A square size takes this branch.
        if (width >= height) {
            width = Math.min(width, maxLongSide);
            height = Math.min(height, maxShortSide);
        } else {
            width = Math.min(width, maxShortSide);
            height = Math.min(height, maxLongSide);
        }

        return new RequestOptions().override(width, height);
    }

    /**
     * For example, memoryClass 256 without the large-heap flag makes largeMemoryClass 256. That
     * passes the LOW checks (256 > 128 and 256 > 192) but fails HIGH's 384, so the result is MID.
     */
    private static DeviceTier getDeviceTier(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return DeviceTier.LOW;
            }

            int memoryClass = activityManager.getMemoryClass();
            // With large heap off, both values are the same number, so HIGH needs large heap in
            // practice.
            int largeMemoryClass = isLargeHeapEnabled(context) ? activityManager.getLargeMemoryClass() : memoryClass;

            // The low-RAM flag alone forces LOW, whatever the memory classes are.
            if (activityManager.isLowRamDevice() || memoryClass <= 128 || largeMemoryClass <= 192) {
                return DeviceTier.LOW;
            }

            if (memoryClass >= 256 && largeMemoryClass >= 384) {
                return DeviceTier.HIGH;
            }

            return DeviceTier.MID;
        } catch (Exception ignored) {
            return DeviceTier.LOW;
        }
    }

    private static boolean isLargeHeapEnabled(Context context) {
        try {
            // Reads the large-heap bit from the app's manifest flags.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fallback order is: measured size, positive layout params, the display (only when
     * preferScreenFallback is set), then 256dp. For example, an unmeasured view at density 2.75
     * without screen fallback gets round(256*2.75)=704, so 704x704.
     */
    private static Size getTargetSize(Context context, ImageView target, boolean preferScreenFallback) {
        int width = getViewDimension(target, true);
        int height = getViewDimension(target, false);

        // Only the missing side is taken from the display; a known side is kept.
        if ((width <= 0 || height <= 0) && context != null && preferScreenFallback) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            width = width > 0 ? width : displayMetrics.widthPixels;
            height = height > 0 ? height : displayMetrics.heightPixels;
        }

        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int fallback = Math.round(256 * displayMetrics.density);
            width = width > 0 ? width : fallback;
            // A missing height copies the width, giving a square.
            height = height > 0 ? height : width;
        }

        // With a null context missing sides stay 0, and this clamp turns them into 1.
        return new Size(Math.max(1, width), Math.max(1, height));
    }

    private static int getViewDimension(ImageView target, boolean width) {
        if (target == null) {
            return 0;
        }

        // A laid-out view's real size wins over its layout params.
        int viewSize = width ? target.getWidth() : target.getHeight();
        if (viewSize > 0) {
            return viewSize;
        }

        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if (layoutParams == null) {
            return 0;
        }

        int layoutSize = width ? layoutParams.width : layoutParams.height;
        // MATCH_PARENT and WRAP_CONTENT are negative, so they read as unknown (0).
        return layoutSize > 0 ? layoutSize : 0;
    }
}
