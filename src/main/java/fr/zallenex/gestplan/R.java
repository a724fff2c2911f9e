package fr.zallenex.gestplan;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent=0x7f060030;

    public static int colorPrimary=0x7f060031;

    public static int colorPrimaryDark=0x7f060032;

    public static int ic_launcher_background=0x7f06006e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f0800ac;

    public static int ic_launcher_foreground=0x7f0800ad;

    public static int splash=0x7f080101;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0c001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_foreground=0x7f0e0001;

    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001c;

    public static int custom_url_scheme=0x7f110041;

    public static int gcm_defaultSenderId=0x7f110050;

    public static int google_api_key=0x7f110054;

    public static int google_app_id=0x7f110055;

    public static int google_crash_reporting_api_key=0x7f110056;

    public static int google_storage_bucket=0x7f110057;

    public static int package_name=0x7f1100e7;

    public static int project_id=0x7f1100ed;

    public static int title_activity_main=0x7f1100f6;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000b;

    public static int AppTheme_NoActionBar=0x7f12000d;

    public static int AppTheme_NoActionBarLaunch=0x7f12000e;
  }

  public static final class xml {
    private xml() {}

    public static int config=0x7f140000;

    public static int file_paths=0x7f140001;
  }
}
