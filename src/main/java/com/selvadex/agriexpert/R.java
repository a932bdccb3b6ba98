package com.selvadex.agriexpert;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 0x7f07007a;

    public static int zelai_brand = 0x7f07008b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0e00a2;

    public static int NormalTheme = 0x7f0e00a3;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    public static int network_security_config = 0x7f100003;

    private xml() {}
  }
}
