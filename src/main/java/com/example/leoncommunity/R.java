package com.example.leoncommunity;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060041;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f08007d;

    public static int ic_launcher_foreground = 0x7f08007e;

    public static int ic_stat_chat = 0x7f08007f;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int gcm_defaultSenderId = 0x7f0f0074;

    public static int google_api_key = 0x7f0f0078;

    public static int google_app_id = 0x7f0f0079;

    public static int google_crash_reporting_api_key = 0x7f0f007a;

    public static int google_storage_bucket = 0x7f0f007b;

    public static int project_id = 0x7f0f0083;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_LeonCommunity = 0x7f10010d;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;

    public static int network_security_config = 0x7f120003;

    public static int update_paths = 0x7f120004;

    private xml() {
    }
  }
}
