package co.mitefen.virtualme;

/**
 * Configuración de ESTE APK.
 */
public final class BuildConfig {
  public static final String BASE_URL = "https://203.0.113.10";

  public static final String VERSION_NAME = "2.6";
  public static final int VERSION_CODE = 9;

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "co.mitefen.virtualme";

  /** ¿Está activo Firebase (push con timbre nativo)? */
  public static final boolean HAS_FIREBASE = true;
}
