/*
 * Stand-in for the BASS ALAC add-on (com.un4seen.bass.BASSALAC). The BASS stand-in already opens
 * any existing file, so this opens files the same way.
 */
package com.un4seen.bass;

public class BASSALAC {

    public static int BASS_ALAC_StreamCreateFile(String file, long offset, long length, int flags) {
        return BASS.BASS_StreamCreateFile(file, offset, length, flags);
    }
}
