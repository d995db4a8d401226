package com.lordavex.drive;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_amni_drive = 2131165208;

    public static int ic_launcher_bg = 2131165215;

    public static int ic_launcher_fg = 2131165216;

    public static int ic_launcher_mono = 2131165217;
  }

  public static final class font {
    private font() {}

    public static int archivo_bold = 2131230720;

    public static int archivo_regular = 2131230721;

    public static int archivo_semibold = 2131230722;

    public static int source_serif_regular = 2131230723;

    public static int source_serif_semibold = 2131230724;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558401;

    public static int media_label = 2131558498;

    public static int mirror_touch_desc = 2131558499;

    public static int mirror_touch_label = 2131558500;

    public static int settings_title = 2131558508;
  }

  public static final class style {
    private style() {}

    public static int Theme_AmniDrive = 2131623949;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 2131755008;

    public static int file_paths = 2131755009;

    public static int mirror_touch = 2131755010;

    public static int usb_accessory_filter = 2131755011;
  }
}
