package com.pelvinix.music_pitcher;

/** Build flavour flags (written by hand: the Maven build has no flavours). This is the radio build, without ads. */
public final class BuildConfig {
    public static final boolean RADIO = true;
    public static final boolean ADS = false;
    public static final boolean ALT = false;
}
