package ai.sigl.duo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ai.sigl.duo";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.16";
}
