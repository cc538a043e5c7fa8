package com.privozo.ineo.release;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int ineo_dark_blue = 0x7f050060;

    public static int ineo_dark_blue_hint = 0x7f050061;

    public static int loginBack = 0x7f050062;

    public static int onet = 0x7f05039e;

    public static int onet2 = 0x7f05039f;

    public static int orange = 0x7f0503a0;

    public static int purple_200 = 0x7f0503a9;

    public static int purple_500 = 0x7f0503aa;

    public static int purple_700 = 0x7f0503ab;

    public static int red = 0x7f0503ac;

    public static int teal_200 = 0x7f0503b9;

    public static int teal_700 = 0x7f0503ba;

    public static int transparent = 0x7f0503bd;

    public static int white = 0x7f0503c0;

    public static int yellow = 0x7f0503c1;

    private color() {}
  }

  public static final class drawable {
    public static int alerte = 0x7f070078;

    public static int ano = 0x7f070079;

    public static int ano_detection = 0x7f07007a;

    public static int empty = 0x7f07008a;

    public static int full = 0x7f07008b;

    public static int ic_launcher_background = 0x7f070098;

    public static int ic_launcher_foreground = 0x7f070099;

    public static int important_button_background = 0x7f0700a3;

    public static int login_background = 0x7f0700a4;

    public static int no_text = 0x7f0700e1;

    public static int normal = 0x7f0700e2;

    public static int pass = 0x7f0700f0;

    public static int person = 0x7f0700f1;

    public static int pre_alerte = 0x7f0700f2;

    private drawable() {}
  }

  public static final class id {
    public static int getUser = 0x7f0800d3;

    public static int loginLayout = 0x7f080102;

    public static int password = 0x7f080170;

    public static int passwordLayout = 0x7f080171;

    public static int rootView = 0x7f080188;

    public static int selectDeviceList = 0x7f08019f;

    public static int server_status_banner = 0x7f0801a3;

    public static int station_label = 0x7f0801c6;

    public static int station_state = 0x7f0801c7;

    public static int title = 0x7f0801ee;

    public static int username = 0x7f080206;

    public static int version = 0x7f080207;

    public static int zone_label = 0x7f08021d;

    private id() {}
  }

  public static final class layout {
    public static int dashboard = 0x7f0b001d;

    public static int list_device = 0x7f0b002f;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int app_version = 0x7f10001d;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f100031;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f100032;

    public static int gcm_defaultSenderId = 0x7f10003c;

    public static int google_api_key = 0x7f10003d;

    public static int google_app_id = 0x7f10003e;

    public static int google_crash_reporting_api_key = 0x7f10003f;

    public static int google_storage_bucket = 0x7f100040;

    public static int project_id = 0x7f1000f2;

    private string() {}
  }

  public static final class style {
    public static int Theme_Onet = 0x7f1102bb;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int network_security_config = 0x7f130006;

    private xml() {}
  }
}
