/*
 * Stand-in for Google Cast's MediaSeekOptions (com.google.android.gms.cast): the position to seek
 * to, in milliseconds.
 */
package com.google.android.gms.cast;

public final class MediaSeekOptions {

    long position;

    private MediaSeekOptions() {
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long positionMs) {
            options.position = positionMs;
            return this;
        }

        public MediaSeekOptions build() {
            return options;
        }
    }
}
