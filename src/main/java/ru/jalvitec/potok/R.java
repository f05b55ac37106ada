package ru.jalvitec.potok;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int dawn_deep = 0x7f020000;
    public static int icon_bg = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }
}
