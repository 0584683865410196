/*
 * Gives the app one static place to reach the Glide singleton: setup and teardown calls pass
 * straight through to Glide. Each with overload asks Glide for the request manager tied to the
 * given lifecycle owner and casts it to GlideRequests, so callers get GlideRequest builders. The
 * class keeps no state of its own; all shared state lives in the Glide singleton.
 */
package managers.glide;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry points that forward to {@link Glide}; the {@code with} methods return
 * {@link GlideRequests} so requests can be built with {@link GlideRequest}.
 */
@SuppressWarnings({
        "unused",
        "UnusedReturnValue",
        "UnusedImport",
        "NullableProblems",
        "deprecation",
        "unchecked",
        "sync"
})
public final class GlideApp {

    // Private so the class is used only through its static methods.
    private GlideApp() {
    }

    /**
     * @see com.bumptech.glide.Glide#enableHardwareBitmaps()
     */
    public static void enableHardwareBitmaps() {
        Glide.enableHardwareBitmaps();
    }

    /**
     * @see com.bumptech.glide.Glide#get(Context)
     */
    public static Glide get(Context context) {
        // Returns the process-wide Glide instance, building it on first use from the given
        // context.
        return Glide.get(context);
    }

    /**
     * @see com.bumptech.glide.Glide#getPhotoCacheDir(Context)
     */
    @Nullable
    public static File getPhotoCacheDir(Context context) {
        // Null when the cache directory cannot be found or created, so callers must check before
        // writing files.
        return Glide.getPhotoCacheDir(context);
    }

    /**
     * @see com.bumptech.glide.Glide#getPhotoCacheDir(Context, String)
     */
    @Nullable
    public static File getPhotoCacheDir(
            Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    /**
     * @see com.bumptech.glide.Glide#init(Context, GlideBuilder)
     */
    public static void init(Context context, GlideBuilder builder) {
        Glide.init(context, builder);
    }

    /**
     * @see com.bumptech.glide.Glide#init(Glide)
     */
    @Deprecated
    public static void init(Glide glide) {
        Glide.init(glide);
    }

    /**
     * @see com.bumptech.glide.Glide#isInitialized()
     */
    public static void isInitialized() {
        Glide.isInitialized();
    }

    /**
     * @see com.bumptech.glide.Glide#tearDown()
     */
    public static void tearDown() {
        // Drops the current Glide singleton, so a later get or with call builds a new one.
        Glide.tearDown();
    }

    /**
     * @see com.bumptech.glide.Glide#with(Activity)
     */
    @NonNull
    @Deprecated
    public static GlideRequests with(@NonNull Activity activity) {
        // Each with overload casts Glide's result to GlideRequests; if Glide handed out a plain
        // RequestManager instead, the cast would throw ClassCastException.
        return (GlideRequests) Glide.with(activity);
    }

    /**
     * @see com.bumptech.glide.Glide#with(android.app.Fragment)
     */
    @NonNull
    @Deprecated
    public static GlideRequests with(@NonNull android.app.Fragment fragment) {
        // Takes the platform android.app.Fragment, which the androidx Fragment overload below
        // replaces.
        return (GlideRequests) Glide.with(fragment);
    }

    /**
     * @see com.bumptech.glide.Glide#with(android.content.Context)
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    /**
     * @see com.bumptech.glide.Glide#with(View)
     */
    @NonNull
    public static GlideRequests with(@NonNull View view) {
        // Looks up the fragment or activity that holds the view, so requests follow that owner's
        // lifecycle.
        return (GlideRequests) Glide.with(view);
    }

    /**
     * @see com.bumptech.glide.Glide#with(androidx.fragment.app.Fragment)
     */
    @NonNull
    public static GlideRequests with(@NonNull androidx.fragment.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    /**
     * @see com.bumptech.glide.Glide#with(FragmentActivity)
     */
    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
