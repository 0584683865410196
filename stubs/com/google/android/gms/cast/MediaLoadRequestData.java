/*
 * Stand-in for Google Cast's MediaLoadRequestData (com.google.android.gms.cast): a load request,
 * built and kept.
 */
package com.google.android.gms.cast;

public final class MediaLoadRequestData {

    MediaInfo mediaInfo;
    /**
     * Null until set; the Cast SDK's builder defaults autoplay to true.
     */
    Boolean autoplay;

    private MediaLoadRequestData() {
    }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            data.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            data.autoplay = autoplay;
            return this;
        }

        public MediaLoadRequestData build() {
            return data;
        }
    }
}
