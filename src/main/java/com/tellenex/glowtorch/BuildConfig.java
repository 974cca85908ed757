package com.tellenex.glowtorch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
