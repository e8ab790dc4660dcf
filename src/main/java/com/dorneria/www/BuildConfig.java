package com.dorneria.www;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
