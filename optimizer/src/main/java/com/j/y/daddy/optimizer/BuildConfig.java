package com.j.y.daddy.optimizer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
