package cn.o.bus.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
