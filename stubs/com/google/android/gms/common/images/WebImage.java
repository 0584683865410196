/*
 * Stand-in for Play services' WebImage (com.google.android.gms.common.images): an image by URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
