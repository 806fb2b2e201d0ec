package com.garromex.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;

    public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_background = 0x7f0b0001;

    public static int ic_launcher_foreground = 0x7f0b0002;

    public static int ic_launcher_round = 0x7f0b0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0003;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0d000d;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f0d000e;

    public static int gcm_defaultSenderId = 0x7f0d0024;

    public static int google_api_key = 0x7f0d0025;

    public static int google_app_id = 0x7f0d0026;

    public static int google_crash_reporting_api_key = 0x7f0d0027;

    public static int google_storage_bucket = 0x7f0d0028;

    public static int project_id = 0x7f0d0066;

    public static int items_pocket_items = 0x7f0d0067;

    public static int items_pocket_key_items = 0x7f0d0068;

    public static int items_pocket_pokeballs = 0x7f0d0069;

    public static int items_pocket_tms_hms = 0x7f0d006a;

    public static int items_pocket_berries = 0x7f0d006b;
  }

  public static final class style {
    private style() {}

    public static int Theme_GarroMex = 0x7f0e000b;

    public static int Theme_GarroMex_Launch = 0x7f0e000c;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;

    public static int update_paths = 0x7f100001;
  }
}
