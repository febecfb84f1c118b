package com.pelnelin.chmshelf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
