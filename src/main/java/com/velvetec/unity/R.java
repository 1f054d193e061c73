package com.velvetec.unity;

/** Wrapper class for Android resource IDs. */
public final class R {
  private R() {}

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class attr {
    private attr() {}

    public static final int buttonSize = 0x7f010001;

    public static final int circleCrop = 0x7f010002;

    public static final int colorScheme = 0x7f010003;

    public static final int imageAspectRatio = 0x7f01000f;

    public static final int imageAspectRatioAdjust = 0x7f010010;

    public static final int scopeUris = 0x7f010018;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class color {
    private color() {}

    public static final int common_google_signin_btn_text_dark = 0x7f020000;

    public static final int common_google_signin_btn_text_dark_default = 0x7f020001;

    public static final int common_google_signin_btn_text_dark_disabled = 0x7f020002;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f020003;

    public static final int common_google_signin_btn_text_dark_pressed = 0x7f020004;

    public static final int common_google_signin_btn_text_light = 0x7f020005;

    public static final int common_google_signin_btn_text_light_default = 0x7f020006;

    public static final int common_google_signin_btn_text_light_disabled = 0x7f020007;

    public static final int common_google_signin_btn_text_light_focused = 0x7f020008;

    public static final int common_google_signin_btn_text_light_pressed = 0x7f020009;

    public static final int common_google_signin_btn_tint = 0x7f02000a;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class drawable {
    private drawable() {}

    public static final int common_full_open_on_phone = 0x7f040001;

    public static final int common_google_signin_btn_icon_dark = 0x7f040002;

    public static final int common_google_signin_btn_icon_dark_focused = 0x7f040003;

    public static final int common_google_signin_btn_icon_dark_normal = 0x7f040004;

    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f040005;

    public static final int common_google_signin_btn_icon_disabled = 0x7f040006;

    public static final int common_google_signin_btn_icon_light = 0x7f040007;

    public static final int common_google_signin_btn_icon_light_focused = 0x7f040008;

    public static final int common_google_signin_btn_icon_light_normal = 0x7f040009;

    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f04000a;

    public static final int common_google_signin_btn_text_dark = 0x7f04000b;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f04000c;

    public static final int common_google_signin_btn_text_dark_normal = 0x7f04000d;

    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f04000e;

    public static final int common_google_signin_btn_text_disabled = 0x7f04000f;

    public static final int common_google_signin_btn_text_light = 0x7f040010;

    public static final int common_google_signin_btn_text_light_focused = 0x7f040011;

    public static final int common_google_signin_btn_text_light_normal = 0x7f040012;

    public static final int common_google_signin_btn_text_light_normal_background = 0x7f040013;

    public static final int googleg_disabled_color_18 = 0x7f040014;

    public static final int googleg_standard_color_18 = 0x7f040015;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class id {
    private id() {}

    public static final int adjust_height = 0x7f05002b;

    public static final int adjust_width = 0x7f05002c;

    public static final int auto = 0x7f050030;

    public static final int center = 0x7f050044;

    public static final int dark = 0x7f050051;

    public static final int icon_only = 0x7f05005a;

    public static final int light = 0x7f05005e;

    public static final int none = 0x7f050065;

    public static final int normal = 0x7f050066;

    public static final int standard = 0x7f050084;

    public static final int text = 0x7f05008e;

    public static final int text2 = 0x7f05008f;

    public static final int wide = 0x7f050094;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 0x7f060000;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0a0005;

    public static final int common_google_play_services_enable_button = 0x7f0a0006;

    public static final int common_google_play_services_enable_text = 0x7f0a0007;

    public static final int common_google_play_services_enable_title = 0x7f0a0008;

    public static final int common_google_play_services_install_button = 0x7f0a0009;

    public static final int common_google_play_services_install_text = 0x7f0a000a;

    public static final int common_google_play_services_install_title = 0x7f0a000b;

    public static final int common_google_play_services_notification_ticker = 0x7f0a000d;

    public static final int common_google_play_services_unknown_issue = 0x7f0a000e;

    public static final int common_google_play_services_unsupported_text = 0x7f0a000f;

    public static final int common_google_play_services_update_button = 0x7f0a0010;

    public static final int common_google_play_services_update_text = 0x7f0a0011;

    public static final int common_google_play_services_update_title = 0x7f0a0012;

    public static final int common_google_play_services_updating_text = 0x7f0a0013;

    public static final int common_google_play_services_wear_update_text = 0x7f0a0014;

    public static final int common_open_on_phone = 0x7f0a0015;

    public static final int common_signin_button_text = 0x7f0a0016;

    public static final int common_signin_button_text_long = 0x7f0a0017;

    public static final int fcm_fallback_notification_channel_label = 0x7f0a0019;
  }

  /** The resource ID values of the com.velvetec.unity package. */
  public static final class styleable {
    private styleable() {}

    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int[] LoadingImageView = {0x7f010002, 0x7f01000f, 0x7f010010};

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;

    public static final int[] SignInButton = {0x7f010001, 0x7f010003, 0x7f010018};
  }
}
