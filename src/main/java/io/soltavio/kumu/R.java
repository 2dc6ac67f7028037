package io.soltavio.kumu;

public final class R {
  private R() {
  }
  public static final class color {
    public static int ic_launcher_background = 0x7f050047;
    public static int kumu_bg = 0x7f050048;
    public static int kumu_focus = 0x7f050049;
    public static int kumu_ink = 0x7f05004a;
    public static int kumu_ink_muted = 0x7f05004b;
    public static int kumu_line = 0x7f05004c;
    public static int kumu_missed = 0x7f05004d;
    public static int kumu_missed_soft = 0x7f05004e;
    public static int kumu_moon = 0x7f05004f;
    public static int kumu_moon_soft = 0x7f050050;
    public static int kumu_night = 0x7f050051;
    public static int kumu_on_moon = 0x7f050052;
    public static int kumu_on_sunrise = 0x7f050053;
    public static int kumu_sunrise = 0x7f050054;
    public static int kumu_sunrise_fill = 0x7f050055;
    public static int kumu_sunrise_soft = 0x7f050056;
    public static int kumu_surface = 0x7f050057;
    public static int kumu_surface_raised = 0x7f050058;
    public static int kumu_woke = 0x7f050059;
    public static int kumu_woke_soft = 0x7f05005a;
    private color() {
    }
  }
  public static final class drawable {
    public static int ic_launcher_background = 0x7f070075;
    public static int ic_launcher_foreground = 0x7f070076;
    public static int ic_launcher_monochrome = 0x7f070077;
    public static int ic_stat_kumu = 0x7f07007b;
    public static int ic_tile_kumu = 0x7f07007c;
    public static int splash = 0x7f07008b;
    public static int widget_bg = 0x7f07008f;
    private drawable() {
    }
  }
  public static final class id {
    public static int list_empty = 0x7f080077;
    public static int list_title = 0x7f080079;
    public static int name1 = 0x7f08007d;
    public static int name2 = 0x7f08007e;
    public static int name3 = 0x7f08007f;
    public static int name4 = 0x7f080080;
    public static int name5 = 0x7f080081;
    public static int next_name = 0x7f080083;
    public static int next_time = 0x7f080084;
    public static int next_title = 0x7f080085;
    public static int next_when = 0x7f080086;
    public static int row1 = 0x7f080096;
    public static int row2 = 0x7f080097;
    public static int row3 = 0x7f080098;
    public static int row4 = 0x7f080099;
    public static int row5 = 0x7f08009a;
    public static int time1 = 0x7f0800cd;
    public static int time1_off = 0x7f0800ce;
    public static int time2 = 0x7f0800cf;
    public static int time2_off = 0x7f0800d0;
    public static int time3 = 0x7f0800d1;
    public static int time3_off = 0x7f0800d2;
    public static int time4 = 0x7f0800d3;
    public static int time4_off = 0x7f0800d4;
    public static int time5 = 0x7f0800d5;
    public static int time5_off = 0x7f0800d6;
    public static int when1 = 0x7f0800e7;
    public static int when1_off = 0x7f0800e8;
    public static int when2 = 0x7f0800e9;
    public static int when2_off = 0x7f0800ea;
    public static int when3 = 0x7f0800eb;
    public static int when3_off = 0x7f0800ec;
    public static int when4 = 0x7f0800ed;
    public static int when4_off = 0x7f0800ee;
    public static int when5 = 0x7f0800ef;
    public static int when5_off = 0x7f0800f0;
    public static int widget_root = 0x7f0800f2;
    private id() {
    }
  }
  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int widget_list = 0x7f0b0030;
    public static int widget_next = 0x7f0b0031;
    private layout() {
    }
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
    private mipmap() {
    }
  }
  public static final class raw {
    public static int kumu_bells = 0x7f0d0002;
    public static int kumu_call = 0x7f0d0003;
    public static int kumu_dawn = 0x7f0d0004;
    public static int kumu_pulse = 0x7f0d0005;
    public static int kumu_soft = 0x7f0d0006;
    private raw() {
    }
  }
  public static final class string {
    public static int alarm_kicker = 0x7f0e001b;
    public static int app_name = 0x7f0e001f;
    public static int channel_next_alarm = 0x7f0e0027;
    public static int channel_reminders = 0x7f0e0028;
    public static int channel_ring = 0x7f0e0029;
    public static int channel_ring_active = 0x7f0e002a;
    public static int custom_url_scheme = 0x7f0e003e;
    public static int default_web_client_id = 0x7f0e003f;
    public static int gcm_defaultSenderId = 0x7f0e0044;
    public static int google_api_key = 0x7f0e0045;
    public static int google_app_id = 0x7f0e0046;
    public static int google_crash_reporting_api_key = 0x7f0e0047;
    public static int google_storage_bucket = 0x7f0e0048;
    public static int hold_to_stop = 0x7f0e0049;
    public static int keep_holding = 0x7f0e004a;
    public static int next_alarm_title = 0x7f0e004b;
    public static int no_touch_note = 0x7f0e004c;
    public static int package_name = 0x7f0e004e;
    public static int page_kicker = 0x7f0e004f;
    public static int page_title = 0x7f0e0050;
    public static int project_id = 0x7f0e0051;
    public static int reminder_title = 0x7f0e0052;
    public static int reply_call = 0x7f0e0053;
    public static int reply_coming = 0x7f0e0054;
    public static int reply_five = 0x7f0e0055;
    public static int snooze = 0x7f0e0057;
    public static int stop = 0x7f0e0059;
    public static int sunrise_left = 0x7f0e005a;
    public static int tile_back_on = 0x7f0e005b;
    public static int tile_day_off = 0x7f0e005c;
    public static int tile_from = 0x7f0e005d;
    public static int tile_idle = 0x7f0e005e;
    public static int tile_next = 0x7f0e005f;
    public static int tile_paused = 0x7f0e0060;
    public static int tile_planned = 0x7f0e0061;
    public static int title_activity_main = 0x7f0e0062;
    public static int widget_list_description = 0x7f0e0063;
    public static int widget_list_title = 0x7f0e0064;
    public static int widget_next_description = 0x7f0e0065;
    public static int widget_next_title = 0x7f0e0066;
    public static int widget_none = 0x7f0e0067;
    public static int widget_off = 0x7f0e0068;
    public static int widget_today = 0x7f0e0069;
    public static int widget_tomorrow = 0x7f0e006a;
    private string() {
    }
  }
  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    private style() {
    }
  }
  public static final class xml {
    public static int backup_rules = 0x7f110000;
    public static int config = 0x7f110001;
    public static int data_extraction_rules = 0x7f110002;
    public static int file_paths = 0x7f110003;
    public static int locales_config = 0x7f110005;
    public static int widget_list_info = 0x7f110006;
    public static int widget_next_info = 0x7f110007;
    private xml() {
    }
  }
}
