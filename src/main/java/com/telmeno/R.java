package com.telmeno;

public final class R
{
  public static final class string
  {
    public static final int common_google_play_services_enable_button = 2131624042;
    public static final int common_google_play_services_enable_text = 2131624043;
    public static final int common_google_play_services_enable_title = 2131624044;
    public static final int common_google_play_services_install_button = 2131624045;
    public static final int common_google_play_services_install_text = 2131624046;
    public static final int common_google_play_services_install_title = 2131624047;
    public static final int common_google_play_services_notification_ticker = 2131624049;
    public static final int common_google_play_services_unknown_issue = 2131624050;
    public static final int common_google_play_services_unsupported_text = 2131624051;
    public static final int common_google_play_services_update_button = 2131624052;
    public static final int common_google_play_services_update_text = 2131624053;
    public static final int common_google_play_services_update_title = 2131624054;
    public static final int common_google_play_services_updating_text = 2131624055;
    public static final int common_google_play_services_wear_update_text = 2131624056;
    public static final int common_open_on_phone = 2131624057;
    public static final int common_signin_button_text = 2131624058;
    public static final int common_signin_button_text_long = 2131624059;
    public static final int nao_cloud_maps_update_failed = 2131624340;
    public static final int nao_cloud_maps_update_success = 2131624341;
    public static final int nao_cloud_pdb_update_failed = 2131624342;
    public static final int nao_cloud_pdb_update_success = 2131624343;
    public static final int nao_service_sync_device_not_online = 2131624350;
    public static final int nao_service_sync_generate_pdb_on_progress = 2131624351;
    public static final int nao_service_sync_login_on_progress = 2131624352;
    public static final int nao_service_sync_update_pdb_on_progress = 2131624353;
    public static final int nao_service_sync_upload_error = 2131624354;
    public static final int nao_service_sync_upload_on_progress = 2131624355;
    public static final int preference_file_key = 2131624448;
  }

  public static final class styleable
  {
    public static final int[] LoadingImageView = { 2130968680, 2130968800, 2130968801 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] SignInButton = { 2130968657, 2130968699, 2130968961 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131361800;
  }

  public static final class id
  {
    public static final int adjust_height = 2131296290;
    public static final int adjust_width = 2131296291;
    public static final int auto = 2131296297;
    public static final int dark = 2131296446;
    public static final int icon_only = 2131296638;
    public static final int light = 2131296716;
    public static final int none = 2131296770;
    public static final int standard = 2131296934;
    public static final int wide = 2131297153;
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2131230937;
    public static final int common_google_signin_btn_icon_dark = 2131230938;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230939;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230940;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230941;
    public static final int common_google_signin_btn_icon_disabled = 2131230942;
    public static final int common_google_signin_btn_icon_light = 2131230943;
    public static final int common_google_signin_btn_icon_light_focused = 2131230944;
    public static final int common_google_signin_btn_icon_light_normal = 2131230945;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230946;
    public static final int common_google_signin_btn_text_dark = 2131230947;
    public static final int common_google_signin_btn_text_dark_focused = 2131230948;
    public static final int common_google_signin_btn_text_dark_normal = 2131230949;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230950;
    public static final int common_google_signin_btn_text_disabled = 2131230951;
    public static final int common_google_signin_btn_text_light = 2131230952;
    public static final int common_google_signin_btn_text_light_focused = 2131230953;
    public static final int common_google_signin_btn_text_light_normal = 2131230954;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230955;
    public static final int googleg_disabled_color_18 = 2131230976;
    public static final int googleg_standard_color_18 = 2131230977;
  }

  public static final class color
  {
    public static final int common_google_signin_btn_text_dark = 2131099738;
    public static final int common_google_signin_btn_text_dark_default = 2131099739;
    public static final int common_google_signin_btn_text_dark_disabled = 2131099740;
    public static final int common_google_signin_btn_text_dark_focused = 2131099741;
    public static final int common_google_signin_btn_text_dark_pressed = 2131099742;
    public static final int common_google_signin_btn_text_light = 2131099743;
    public static final int common_google_signin_btn_text_light_default = 2131099744;
    public static final int common_google_signin_btn_text_light_disabled = 2131099745;
    public static final int common_google_signin_btn_text_light_focused = 2131099746;
    public static final int common_google_signin_btn_text_light_pressed = 2131099747;
    public static final int common_google_signin_btn_tint = 2131099748;
  }

  public static final class attr
  {
    public static final int buttonSize = 2130968657;
    public static final int circleCrop = 2130968680;
    public static final int colorScheme = 2130968699;
    public static final int imageAspectRatio = 2130968800;
    public static final int imageAspectRatioAdjust = 2130968801;
    public static final int scopeUris = 2130968961;
  }
}
