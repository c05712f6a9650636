package xyz.evrivik.tv;

public final class BuildConfig {
    public static final String SERVER = "https://streaming.example";

    public static final String APPLICATION_ID = "xyz.evrivik.tv";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.3";
    public static final int VERSION_CODE = 4;
}
