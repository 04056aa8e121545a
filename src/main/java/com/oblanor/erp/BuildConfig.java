package com.oblanor.erp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
