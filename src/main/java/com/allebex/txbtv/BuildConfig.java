package com.allebex.txbtv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
