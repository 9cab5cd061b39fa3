package de.obtevo.tikwatch;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_stat_tikwatch = 0x7f040015;
    public static int splash = 0x7f040023;
    public static int launch_bg = 0x7f040016;
    public static int widget_bg = 0x7f040026;
    public static int widget_ring = 0x7f040028;
    public static int widget_dot = 0x7f040027;
    public static int widget_badge = 0x7f040025;
    public static int widget_avatar_ph = 0x7f040024;
    public static int widget_row_bg = 0x7f040029;
    private drawable() {}
  }
  public static final class color {
    public static int ic_launcher_background = 0x7f02000b;
    public static int tw_bar = 0x7f020010;
    private color() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    private mipmap() {}
  }
  public static final class style {
    public static int TikWatch = 0x7f0b0005;
    private style() {}
  }
  public static final class string {
    public static int app_name = 0x7f0a0000;
    public static int widget_description = 0x7f0a0015;
    public static int widget_small_description = 0x7f0a0016;
    private string() {}
  }
  public static final class xml {
    public static int widget_live_info = 0x7f0d0001;
    public static int widget_small_info = 0x7f0d0002;
    public static int data_extraction_rules = 0x7f0d0000;
    private xml() {}
  }
  public static final class layout {
    public static int widget_live = 0x7f070007;
    public static int widget_small = 0x7f070008;
    private layout() {}
  }
  public static final class id {
    public static int w_root = 0x7f050057;
    public static int w_header = 0x7f050051;
    public static int w_refresh = 0x7f050056;
    public static int w_time = 0x7f05005c;
    public static int w_row1 = 0x7f050058;
    public static int w_row2 = 0x7f050059;
    public static int w_row3 = 0x7f05005a;
    public static int w_row4 = 0x7f05005b;
    public static int w_av1 = 0x7f05004b;
    public static int w_av2 = 0x7f05004c;
    public static int w_av3 = 0x7f05004d;
    public static int w_av4 = 0x7f05004e;
    public static int w_viewers1 = 0x7f05005d;
    public static int w_viewers2 = 0x7f05005e;
    public static int w_viewers3 = 0x7f05005f;
    public static int w_viewers4 = 0x7f050060;
    public static int w_empty = 0x7f050050;
    public static int w_name1 = 0x7f050052;
    public static int w_name2 = 0x7f050053;
    public static int w_name3 = 0x7f050054;
    public static int w_name4 = 0x7f050055;
    public static int w_count = 0x7f05004f;
    public static int ws_root = 0x7f050065;
    public static int ws_count = 0x7f050064;
    public static int ws_sub = 0x7f050066;
    public static int ws_avatar = 0x7f050062;
    public static int ws_badge = 0x7f050063;
    private id() {}
  }
}
