package com.garrara.wallet.android;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int is_tablet = 0x7f020002;
  }

  public static final class color {
    private color() {}

    public static int hobc_bg = 0x7f030035;
    public static int hobc_danger = 0x7f030036;
    public static int hobc_gold = 0x7f030037;
    public static int hobc_gold_2 = 0x7f030038;
    public static int hobc_icon_bg = 0x7f030039;
    public static int hobc_muted = 0x7f03003a;
    public static int hobc_ok = 0x7f03003b;
    public static int hobc_panel = 0x7f03003c;
    public static int hobc_text = 0x7f03003d;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_button_nav = 0x7f05004f;
    public static int bg_button_nav_active = 0x7f050050;
    public static int bg_button_primary = 0x7f050051;
    public static int bg_button_secondary = 0x7f050052;
    public static int bg_card = 0x7f050053;
    public static int bg_input = 0x7f050054;
    public static int ic_launcher_background = 0x7f050063;
    public static int ic_launcher_foreground = 0x7f050064;
    public static int logo_medallion = 0x7f050065;
    public static int logo_round = 0x7f050066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_brand = 0x7f0e001c;
    public static int app_homepage = 0x7f0e001d;
    public static int app_ticker = 0x7f0e001e;
    public static int app_title = 0x7f0e001f;
    public static int cpu_miner_channel_name = 0x7f0e0028;
    public static int cpu_miner_status = 0x7f0e0029;
    public static int cpu_miner_stop_action = 0x7f0e002a;
    public static int cpu_miner_title = 0x7f0e002b;
    public static int node_service_channel_name = 0x7f0e0036;
    public static int node_service_running_text = 0x7f0e0037;
    public static int node_service_stop_action = 0x7f0e0038;
    public static int node_service_stopped_text = 0x7f0e0039;
    public static int node_service_title = 0x7f0e003a;
    public static int skeleton_status = 0x7f0e003c;
  }

  public static final class style {
    private style() {}

    public static int Theme_HobbyHashWallet = 0x7f0f010a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
    public static int network_security_config = 0x7f110001;
  }
}
