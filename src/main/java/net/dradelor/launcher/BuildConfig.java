package net.dradelor.launcher;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "net.dradelor.launcher";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.5.3";

    public static final String BACKEND_URL = "https://backend.example";
    public static final String TV_URL = "https://backend.example/tv";
}
