package com.raldaza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
