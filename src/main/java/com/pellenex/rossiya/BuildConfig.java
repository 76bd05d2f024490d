package com.pellenex.rossiya;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
