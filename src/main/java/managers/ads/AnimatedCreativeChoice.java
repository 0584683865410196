package managers.ads;

import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which manifest animation a creative slot may use on this device. Pure decision over
 * plain inputs so every branch is unit-testable without Android.
 */
public final class AnimatedCreativeChoice {

    /** Native repeat count for endless looping. */
    public static final int REPEAT_INFINITE = -1;

    /** Minimum API for animated WebP. */
    public static final int MIN_SDK_ANIMATED_WEBP = 28;

    /** Minimum API for animated AVIF. */
    public static final int MIN_SDK_ANIMATED_AVIF = 31;

    /** Which animated asset is usable, or still. */
    public enum Format { STILL, AVIF, WEBP }

    /**
     * Process-wide memory of animated file URLs that failed to decode, so later choices
     * skip them.
     */
    private static final Set<String> FAILED =
            Collections.synchronizedSet(new HashSet<>());

    private AnimatedCreativeChoice() {}

    /** AVIF preferred over WebP; still when animation is off or not supported. */
    public static Format choose(boolean animate, int sdk, boolean hasAvif, boolean hasWebp) {
        if (!animate) return Format.STILL;
        // The SDK checks keep each format to API levels that can decode it animated; a device with
        // AVIF but below API 31 can still get WEBP.
        if (hasAvif && sdk >= MIN_SDK_ANIMATED_AVIF) return Format.AVIF;
        if (hasWebp && sdk >= MIN_SDK_ANIMATED_WEBP) return Format.WEBP;
        return Format.STILL;
    }

    /**
     * Resolve the usable animated asset of the creative.
     * Null means the caller must bind the still creative.
     */
    public static RemoteCampaignManifest.AnimatedFile animatedFile(
            RemoteCampaignManifest.Creative creative, boolean animate, int sdk) {
        if (creative == null) return null;
        Format format = choose(animate, sdk,
                creative.animatedAvif != null && !FAILED.contains(creative.animatedAvif.url),
                creative.animatedWebp != null && !FAILED.contains(creative.animatedWebp.url));
        RemoteCampaignManifest.AnimatedFile file;
        switch (format) {
            // The chosen file is non-null, because choose() picks a format only when the matching
            // has-flag was true.
            case AVIF: file = creative.animatedAvif; break;
            case WEBP: file = creative.animatedWebp; break;
            default: return null;
        }
        // A URL that already failed to decode in this process is skipped.
        return FAILED.contains(file.url) ? null : file;
    }

    /** Remember a URL that failed to decode, so later choices stop reselecting it. */
    public static void rememberFailed(RemoteCampaignManifest.AnimatedFile file) {
        if (file != null) FAILED.add(file.url);
    }

    /** Clears the remembered failures. */
    static void forgetFailures() {
        FAILED.clear();
    }

    /**
     * Maps a play count to a native repeat count: 0 loops forever, 1..100 plays that many
     * times, anything else is null.
     */
    public static Integer repeatCount(int plays) {
        // Example: plays 1 gives 0 repeats (play once), plays 3 gives 2 repeats, and 0 loops
        // forever; negative values or values above 100 give null.
        return plays == 0 ? REPEAT_INFINITE : (plays >= 1 && plays <= 100 ? plays - 1 : null);
    }

    /** Applies the play count to an AnimatedImageDrawable; false when it cannot. */
    public static boolean applyPlays(Drawable drawable, int plays, int sdk) {
        Integer repeat = repeatCount(plays);
        return repeat != null
                && sdk >= Build.VERSION_CODES.P
                && Api28.setRepeatCount(drawable, repeat);
    }

    /**
     * Kept in its own nested class so the AnimatedImageDrawable reference is only touched after
     * the API 28 check.
     */
    private static final class Api28 {
        static boolean setRepeatCount(Drawable drawable, int repeats) {
            if (!(drawable instanceof AnimatedImageDrawable)) return false;
            ((AnimatedImageDrawable) drawable).setRepeatCount(repeats);
            return true;
        }
    }

}
