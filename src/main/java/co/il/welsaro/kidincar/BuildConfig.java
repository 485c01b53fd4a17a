package co.il.welsaro.kidincar;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
