/*
 * Stand-in for the GlideBitmapPool library (com.glidebitmappool.GlideBitmapPool), a pool of
 * reusable bitmaps. The app only empties and closes it and never puts a bitmap in, so the pool
 * holds nothing: clearMemory and shutDown have nothing to free.
 */
package com.glidebitmappool;

public class GlideBitmapPool {

    private GlideBitmapPool() {
    }

    public static void clearMemory() {
        // nothing is pooled
    }

    public static void shutDown() {
        // nothing is pooled
    }
}
