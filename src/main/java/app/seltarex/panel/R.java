package app.seltarex.panel;

public final class R {
  private R() {}

  public static final class bool {
    public static int quick_settings_tile=0x7f020000;

    private bool() {}
  }

  public static final class color {
    public static int ic_bg=0x7f030000;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_fg=0x7f050000;

    public static int ic_tile=0x7f050001;

    private drawable() {}
  }

  public static final class id {
    public static int bridge_app_icon=0x7f060028;

    public static int bridge_app_label=0x7f060029;

    public static int bridge_app_switch=0x7f06002a;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int bridge_access_button=0x7f0a0000;

    public static int bridge_access_granted=0x7f0a0001;

    public static int bridge_access_idle=0x7f0a0002;

    public static int bridge_access_missing=0x7f0a0003;

    public static int bridge_app_info_button=0x7f0a0004;

    public static int bridge_apps_all=0x7f0a0005;

    public static int bridge_apps_title=0x7f0a0006;

    public static int bridge_clipboard_help=0x7f0a0007;

    public static int bridge_clipboard_switch=0x7f0a0008;

    public static int bridge_confirm_more=0x7f0a0009;

    public static int bridge_confirm_title=0x7f0a000a;

    public static int bridge_last_failed=0x7f0a000b;

    public static int bridge_last_none=0x7f0a000c;

    public static int bridge_last_off=0x7f0a000d;

    public static int bridge_last_ok=0x7f0a000e;

    public static int bridge_media_help=0x7f0a000f;

    public static int bridge_media_switch=0x7f0a0010;

    public static int bridge_notification_channel=0x7f0a0011;

    public static int bridge_notification_title=0x7f0a0012;

    public static int bridge_notifications_help=0x7f0a0013;

    public static int bridge_notifications_switch=0x7f0a0014;

    public static int bridge_pair_again=0x7f0a0015;

    public static int bridge_restricted_help=0x7f0a0016;

    public static int bridge_send_nothing=0x7f0a0017;

    public static int bridge_send_off=0x7f0a0018;

    public static int bridge_send_to_mac=0x7f0a0019;

    public static int bridge_send_too_large=0x7f0a001a;

    public static int bridge_send_unknown=0x7f0a001b;

    public static int bridge_send_unreachable=0x7f0a001c;

    public static int bridge_sent=0x7f0a001d;

    public static int bridge_state_mac_off=0x7f0a001e;

    public static int bridge_state_off=0x7f0a001f;

    public static int bridge_state_running=0x7f0a0020;

    public static int bridge_state_stopped=0x7f0a0021;

    public static int bridge_state_unsupported=0x7f0a0022;

    public static int bridge_state_waiting=0x7f0a0023;

    public static int bridge_title=0x7f0a0024;

    public static int ok=0x7f0a0025;

    public static int pair_done=0x7f0a0026;

    public static int pair_failed_answer=0x7f0a0027;

    public static int pair_failed_certificate=0x7f0a0028;

    public static int pair_failed_code=0x7f0a0029;

    public static int pair_failed_title=0x7f0a002a;

    public static int pair_failed_unreachable=0x7f0a002b;

    public static int pair_message=0x7f0a002c;

    public static int pair_negative=0x7f0a002d;

    public static int pair_positive=0x7f0a002e;

    public static int pair_progress=0x7f0a002f;

    public static int pair_title=0x7f0a0030;

    public static int webview_failed=0x7f0a0032;

    private string() {}
  }

  public static final class style {
    public static int Theme_DeskPanel=0x7f0b0005;

    private style() {}
  }

  public static final class xml {
    public static int locales_config=0x7f0d0000;

    public static int network_security_config=0x7f0d0001;

    private xml() {}
  }
}
