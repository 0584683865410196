/*
 * Configures Glide once when it starts: logging is cut to errors, and URL loads are routed through
 * an OkHttp client built with default settings.
 */
package managers.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class MyGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        try {
            builder.setLogLevel(Log.ERROR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Replaces every registered loader from GlideUrl to InputStream, so HTTP loads go through
        // this client instead of the built-in one.
        try {
            // Load images through OkHttp with standard certificate validation
            registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(
                            new OkHttpClient()
                    )
            );
        } catch (Exception e) {
            // Failures are printed and swallowed, so Glide still starts with its other settings.
            e.printStackTrace();
        }
    }
}
