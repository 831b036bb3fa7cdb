package ru.valvotra.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.valvotra.vpn";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 57;

  public static final String VERSION_NAME = "1.0.57";

  public static final boolean ENABLE_MULTICHANNEL = true;

  public static final boolean ROAD_SERVICE = true;

  public static final String MANIFEST_PATH = "/m/manifest.json";

  public static final String MANIFEST_PUBKEY_K1 = "f7b0724790910e23eecaa8a7c7629fb7c9b3d6a0a2deef6f880410e011c4b820";

  public static final String MANIFEST_PUBKEY_K2 = "748066bce13aeef4f6bdeac70f893f975af50c6228d588a2e3255422347cf523";

  /**
   * Telegram handle used by the raffle/promos UI.
   */
  public static final String RAFFLE_TELEGRAM = "sample_channel";

  /**
   * Telegram handle of the support contact.
   */
  public static final String SUPPORT_TELEGRAM = "sample_support";
}
