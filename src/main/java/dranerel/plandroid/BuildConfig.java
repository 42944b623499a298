package dranerel.plandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "dranerel.plandroid";
    public static final String BUILD_TYPE = "release";
    public static final Boolean DEBUG_MODE = false;
    public static final int VERSION_CODE = 236;
    public static final String VERSION_NAME = "17.7.5";
}
