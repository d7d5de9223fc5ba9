package com.alteto.jiucai;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
