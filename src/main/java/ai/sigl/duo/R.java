package ai.sigl.duo;

public final class R {
  private R() {}

  public static final class color {
    public static int sigl_icon_background = 0x7f05005c;
    private color() {}
  }

  public static final class drawable {
    public static int sigl_icon_foreground = 0x7f07007f;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    private mipmap() {}
  }
}
