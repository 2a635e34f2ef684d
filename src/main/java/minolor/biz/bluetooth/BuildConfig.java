package minolor.biz.bluetooth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
