package com.belmetra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
