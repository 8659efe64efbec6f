package com.quabefen.SoundManagerv2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
