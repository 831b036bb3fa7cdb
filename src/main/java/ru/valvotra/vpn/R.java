package ru.valvotra.vpn;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 0x7f030000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;

    private array() {}
  }

  public static final class color {
    public static int black = 0x7f060021;

    public static int brand_accent = 0x7f060022;

    public static int brand_dark = 0x7f060023;

    public static int splash_bg = 0x7f060309;

    public static int white = 0x7f060314;

    private color() {}
  }

  public static final class drawable {
    public static int card_mark = 0x7f080083;

    public static int ic_chevron_right = 0x7f0800e1;

    public static int ic_delete_24dp = 0x7f0800e4;

    public static int ic_stat_direct = 0x7f0800ee;

    public static int ic_stat_name = 0x7f0800ef;

    public static int ic_stat_proxy = 0x7f0800f0;

    public static int ic_stat_vpn = 0x7f0800f1;

    public static int ic_telegram_logo = 0x7f0800f2;

    public static int ic_zap = 0x7f0800f3;

    public static int sberpay_logo = 0x7f08013e;

    public static int sberpay_logo_ink = 0x7f08013f;

    public static int sberpay_logo_white = 0x7f080140;

    public static int sbp_logo = 0x7f080141;

    public static int sbp_logo_white = 0x7f080142;

    public static int splash_background = 0x7f080143;

    public static int tpay_logo = 0x7f080147;

    public static int tpay_logo_ink = 0x7f080148;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_round = 0x7f0f0003;

    private mipmap() {}
  }

  public static final class raw {
    public static int baked_manifest_envelope = 0x7f110000;

    public static int isrg_root_x1 = 0x7f110001;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001c;

    public static int app_tile_first_use = 0x7f12001d;

    public static int connection_test_available = 0x7f120032;

    public static int connection_test_error = 0x7f120033;

    public static int notification_action_stop_v2ray = 0x7f120116;

    public static int title_service_restart = 0x7f12012c;

    public static int toast_services_start = 0x7f12012d;

    public static int toast_services_stop = 0x7f12012e;

    public static int toast_warning_pref_proxysharing_short = 0x7f12012f;

    private string() {}
  }

  public static final class style {
    public static int Theme_ValvotraVPN = 0x7f13023c;

    public static int Theme_ValvotraVPN_Splash = 0x7f13023d;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_provider_paths = 0x7f150002;

    public static int network_security_config = 0x7f150003;

    private xml() {}
  }
}
