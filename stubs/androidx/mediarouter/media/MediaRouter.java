/*
 * Stand-in for androidx.mediarouter's MediaRouter. No media-route providers are here, so the only
 * route is the phone's own (default) one: discovery finds no other route, the callbacks are kept
 * but never told of one, and selecting or unselecting a route connects nothing.
 */
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        routes.add(new RouteInfo("DEFAULT_ROUTE", "Phone"));
        selectedRoute = routes.get(0);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context);
        }
        return instance;
    }

    /**
     * The selector and flags are ignored and no discovery starts, unlike the library, where they
     * decide which routes are scanned for.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * A null route is taken as selected here, unlike the library, which throws
     * IllegalArgumentException for it.
     */
    public void selectRoute(RouteInfo route) {
        // no provider to connect the route
        selectedRoute = route;
    }

    public void unselect(int reason) {
        // the default route stays the only one
        selectedRoute = routes.get(0);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {

        public static final int PLAYBACK_VOLUME_VARIABLE = 1;
        public static final int DEVICE_TYPE_TV = 1;
        public static final int DEVICE_TYPE_SPEAKER = 2;

        private final String id;
        private final String name;
        private final List<String> categories = new ArrayList<>();
        private final Bundle extras = new Bundle();

        RouteInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public CharSequence getName() {
            return name;
        }

        public boolean isDefault() {
            return "DEFAULT_ROUTE".equals(id);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.categories) {
                if (categories.contains(category)) {
                    return true;
                }
            }
            return false;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Both this and getDeviceType are fixed at 0 for every route in this stub, whereas the
         * library reports each route's own value.
         */
        public int getVolumeHandling() {
            return 0;
        }

        public int getDeviceType() {
            return 0;
        }
    }
}
