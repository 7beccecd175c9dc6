package com.zalnorex.qobuz2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
