package com.cisco.secureclient.zta;

public final class R {
  private R() {}

  public static final class color {
    public static final int background = 2131034141;

    public static final int backgroundAlt = 2131034142;

    public static final int backgroundAltVariant = 2131034143;

    public static final int blue_22 = 2131034148;

    public static final int blue_3 = 2131034149;

    public static final int blue_4 = 2131034150;

    public static final int brand_blue = 2131034151;

    public static final int brand_green = 2131034152;

    public static final int colorOnSecondaryVariant = 2131034171;

    public static final int foreground = 2131034216;

    public static final int foregroundAlt = 2131034217;

    public static final int ic_launcher_background = 2131034222;

    public static final int info = 2131034223;

    public static final int neutral_100 = 2131034878;

    public static final int neutral_15 = 2131034879;

    public static final int neutral_16 = 2131034880;

    public static final int neutral_5 = 2131034881;

    public static final int neutral_90 = 2131034882;

    public static final int neutral_98 = 2131034883;

    public static final int purple_200 = 2131034894;

    public static final int purple_500 = 2131034895;

    public static final int purple_700 = 2131034896;

    public static final int selector_color = 2131034903;

    public static final int teal_200 = 2131034910;

    public static final int teal_700 = 2131034911;

    public static final int white = 2131034914;

    private color() {}
  }

  public static final class dimen {
    public static final int bottom_nav_height = 2131099730;

    private dimen() {}
  }

  public static final class drawable {
    public static final int arrow_right = 2131165306;

    public static final int check = 2131165317;

    public static final int cog = 2131165318;

    public static final int cog_selector = 2131165319;

    public static final int error = 2131165325;

    public static final int filled_cog = 2131165326;

    public static final int filled_home = 2131165327;

    public static final int girl_on_phone = 2131165328;

    public static final int home = 2131165329;

    public static final int home_selector = 2131165330;

    public static final int ic_launcher_background = 2131165341;

    public static final int ic_launcher_foreground = 2131165342;

    public static final int ic_noti = 2131165350;

    public static final int info = 2131165353;

    public static final int list_checks = 2131165354;

    public static final int minus = 2131165376;

    public static final int notif_accepted = 2131165415;

    public static final int notif_failed = 2131165416;

    public static final int notif_status = 2131165417;

    public static final int refresh = 2131165431;

    public static final int secure_girl = 2131165432;

    public static final int send = 2131165433;

    public static final int sign_in = 2131165434;

    public static final int sign_in_error = 2131165435;

    public static final int status = 2131165436;

    public static final int unenroll = 2131165440;

    public static final int warning = 2131165441;

    private drawable() {}
  }

  public static final class font {
    public static final int inter_black = 2131230720;

    public static final int inter_bold = 2131230721;

    public static final int inter_extrabold = 2131230722;

    public static final int inter_extralight = 2131230723;

    public static final int inter_light = 2131230724;

    public static final int inter_medium = 2131230725;

    public static final int inter_regular = 2131230726;

    public static final int inter_semibold = 2131230727;

    public static final int inter_thin = 2131230728;

    public static final int sharpsans_bold = 2131230729;

    private font() {}
  }

  public static final class id {
    public static final int action_button = 2131296315;

    public static final int action_navigation_home_to_enrollment_fragment = 2131296325;

    public static final int action_navigation_settings_to_configuration_fragment = 2131296326;

    public static final int alert_card = 2131296332;

    public static final int b_maybe_later = 2131296350;

    public static final int b_start = 2131296351;

    public static final int b_zta = 2131296352;

    public static final int config_sync_card = 2131296394;

    public static final int configuration_card = 2131296395;

    public static final int container = 2131296398;

    public static final int drag_handle = 2131296439;

    public static final int email_recipient = 2131296449;

    public static final int email_time_text = 2131296450;

    public static final int enrollment_refresh = 2131296454;

    public static final int iv_alert_arrow = 2131296509;

    public static final int iv_alert_icon = 2131296510;

    public static final int iv_intro_pic = 2131296511;

    public static final int iv_status_pic = 2131296512;

    public static final int iv_zta_arrow = 2131296513;

    public static final int iv_zta_icon = 2131296514;

    public static final int list = 2131296525;

    public static final int ll_alert = 2131296528;

    public static final int ll_alert_text = 2131296529;

    public static final int log_cancel_button = 2131296531;

    public static final int log_send_button = 2131296532;

    public static final int log_user_input = 2131296533;

    public static final int main_app_bar = 2131296536;

    public static final int mcv_alert_item_card = 2131296562;

    public static final int mcv_intro_card = 2131296563;

    public static final int mcv_zta = 2131296564;

    public static final int mobile_navigation = 2131296568;

    public static final int ms_toggle = 2131296576;

    public static final int nav_host_fragment_activity_main = 2131296602;

    public static final int nav_view = 2131296604;

    public static final int navigation_configuration = 2131296611;

    public static final int navigation_enrollment = 2131296612;

    public static final int navigation_home = 2131296614;

    public static final int navigation_settings = 2131296615;

    public static final int nsv_enrollments = 2131296627;

    public static final int problem_desc = 2131296664;

    public static final int reproduce_steps = 2131296671;

    public static final int rv_alert_list = 2131296680;

    public static final int rv_configuration = 2131296681;

    public static final int rv_enrollment = 2131296682;

    public static final int rv_settings = 2131296683;

    public static final int start_client_sheet = 2131296740;

    public static final int ti_cmd = 2131296778;

    public static final int tl_certificate_stats = 2131296783;

    public static final int tl_config_sync_stats = 2131296784;

    public static final int tl_cumulative_stats = 2131296785;

    public static final int tl_general_stats = 2131296786;

    public static final int topAppBar = 2131296789;

    public static final int tv_alert_desc = 2131296803;

    public static final int tv_alert_title = 2131296804;

    public static final int tv_config_exclude_value = 2131296805;

    public static final int tv_config_include_value = 2131296806;

    public static final int tv_info_label = 2131296807;

    public static final int tv_info_value = 2131296808;

    public static final int tv_setting_desc = 2131296809;

    public static final int tv_setting_title = 2131296810;

    public static final int tv_zta_desc = 2131296811;

    public static final int tv_zta_title = 2131296812;

    public static final int unenroll_card = 2131296814;

    public static final int user_desc_header = 2131296819;

    public static final int v_zta_alert_rec = 2131296820;

    public static final int viewPager = 2131296823;

    public static final int zta_alert_card = 2131296841;

    public static final int ztna_activity_list = 2131296842;

    private id() {}
  }

  public static final class layout {
    public static final int activity_intro = 2131492892;

    public static final int activity_main = 2131492893;

    public static final int alert_item = 2131492894;

    public static final int configuration_exclude_item = 2131492897;

    public static final int configuration_include_item = 2131492898;

    public static final int enrollment_info_item = 2131492915;

    public static final int enrollment_item = 2131492916;

    public static final int fragment_configuration = 2131492917;

    public static final int fragment_configuration_list = 2131492918;

    public static final int fragment_enrollment = 2131492919;

    public static final int fragment_home = 2131492920;

    public static final int fragment_settings = 2131492921;

    public static final int intro_alert = 2131492924;

    public static final int intro_layout = 2131492925;

    public static final int modal_alert_bottom_sheet_content = 2131492945;

    public static final int setting_toggle_item = 2131492987;

    public static final int settings_item = 2131492988;

    public static final int user_desc_email_log = 2131492990;

    public static final int zta_card = 2131492991;

    public static final int zta_settings_card = 2131492992;

    public static final int ztna_activity = 2131492993;

    private layout() {}
  }

  public static final class menu {
    public static final int bottom_nav_menu = 2131623936;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689472;

    public static final int ic_launcher_foreground = 2131689473;

    public static final int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int mobile_navigation = 2131755008;

    private navigation() {}
  }

  public static final class string {
    public static final int accept_knox_eula_desc = 2131886107;

    public static final int accept_knox_eula_title = 2131886108;

    public static final int accept_license = 2131886109;

    public static final int active_tcp = 2131886110;

    public static final int active_udp = 2131886111;

    public static final int alert_card_button = 2131886112;

    public static final int alert_card_desc = 2131886113;

    public static final int alert_card_title = 2131886114;

    public static final int alert_desc = 2131886115;

    public static final int alert_notification_channel_desc = 2131886116;

    public static final int alert_notification_channel_name = 2131886117;

    public static final int alert_title = 2131886118;

    public static final int alerts = 2131886119;

    public static final int allow_description = 2131886120;

    public static final int allow_notifications = 2131886121;

    public static final int allowed_tcp = 2131886122;

    public static final int allowed_udp = 2131886123;

    public static final int app_name = 2131886125;

    public static final int auth_error_desc = 2131886127;

    public static final int auth_error_title = 2131886128;

    public static final int auth_tcp = 2131886129;

    public static final int auth_udp = 2131886130;

    public static final int blocked_tcp = 2131886131;

    public static final int blocked_udp = 2131886132;

    public static final int cancel = 2131886146;

    public static final int cert_expiration_time = 2131886147;

    public static final int cert_failed_attempts = 2131886148;

    public static final int cert_last_renewal = 2131886149;

    public static final int cert_reg_error_desc = 2131886150;

    public static final int cert_reg_error_title = 2131886151;

    public static final int cert_renewal_status = 2131886152;

    public static final int cert_state = 2131886153;

    public static final int cert_status = 2131886154;

    public static final int cert_urn_org_id = 2131886155;

    public static final int cert_urn_user_id = 2131886156;

    public static final int cert_urn_user_name = 2131886157;

    public static final int cert_urn_ztna_device_id = 2131886158;

    public static final int certificate = 2131886159;

    public static final int command = 2131886164;

    public static final int config_sync = 2131886165;

    public static final int config_sync_button = 2131886166;

    public static final int config_sync_desc = 2131886167;

    public static final int config_sync_error_desc = 2131886168;

    public static final int config_sync_error_title = 2131886169;

    public static final int config_sync_status = 2131886170;

    public static final int config_sync_success = 2131886171;

    public static final int config_sync_title = 2131886172;

    public static final int config_sync_unsuccessful = 2131886173;

    public static final int configuration_button = 2131886174;

    public static final int configuration_desc = 2131886175;

    public static final int configuration_title = 2131886176;

    public static final int cumulative_flow = 2131886178;

    public static final int dataplane_alert_desc = 2131886179;

    public static final int dataplane_alert_title = 2131886180;

    public static final int dataplane_auth_desc = 2131886181;

    public static final int dataplane_auth_title = 2131886182;

    public static final int dataplane_status_error_desc = 2131886183;

    public static final int dataplane_status_error_title = 2131886184;

    public static final int default_notification_channel_desc = 2131886185;

    public static final int default_notification_channel_name = 2131886186;

    public static final int deny_notification = 2131886187;

    public static final int device_configuration_error_desc = 2131886189;

    public static final int device_configuration_error_title = 2131886190;

    public static final int device_reg_error_desc = 2131886191;

    public static final int device_reg_error_title = 2131886192;

    public static final int enroll_button_text = 2131886193;

    public static final int enroll_description = 2131886194;

    public static final int enroll_failed_desc = 2131886195;

    public static final int enroll_title = 2131886196;

    public static final int enrolled_desc = 2131886197;

    public static final int enrolled_title = 2131886198;

    public static final int enrolling_desc = 2131886199;

    public static final int enrolling_title = 2131886200;

    public static final int enrollment_complete = 2131886201;

    public static final int enrollment_time = 2131886202;

    public static final int expired_alert_desc = 2131886205;

    public static final int explanation_for_special_use = 2131886206;

    public static final int foreground_notification_desc = 2131886213;

    public static final int general = 2131886214;

    public static final int go_to_settings = 2131886215;

    public static final int init_error_desc = 2131886218;

    public static final int init_error_title = 2131886219;

    public static final int initializing_desc = 2131886220;

    public static final int initializing_title = 2131886221;

    public static final int interceptor_error_desc = 2131886222;

    public static final int interceptor_error_title = 2131886223;

    public static final int interceptor_status = 2131886224;

    public static final int internal_error_desc = 2131886225;

    public static final int internal_error_title = 2131886226;

    public static final int intro_description = 2131886227;

    public static final int intro_title = 2131886228;

    public static final int ipc_error_desc = 2131886229;

    public static final int ipc_error_title = 2131886230;

    public static final int knox_unmanaged_interceptor_button = 2131886232;

    public static final int knox_unmanaged_interceptor_error_desc = 2131886233;

    public static final int knox_unmanaged_interceptor_error_title = 2131886234;

    public static final int last_config_sync_time = 2131886235;

    public static final int last_successful_sync = 2131886236;

    public static final int license_activation_error_desc = 2131886237;

    public static final int license_activation_error_title = 2131886238;

    public static final int logs_desc = 2131886239;

    public static final int logs_title = 2131886240;

    public static final int maybe_later = 2131886279;

    public static final int no_choice_error_desc = 2131886344;

    public static final int no_choice_error_title = 2131886345;

    public static final int not_set = 2131886346;

    public static final int notification_button_text = 2131886347;

    public static final int ok = 2131886348;

    public static final int orphaned_button_text = 2131886349;

    public static final int orphaned_desc = 2131886350;

    public static final int orphaned_title = 2131886351;

    public static final int posture_reg_error_desc = 2131886357;

    public static final int posture_reg_error_title = 2131886358;

    public static final int rejected_alert_desc = 2131886359;

    public static final int restriction_admin_email_desc = 2131886360;

    public static final int restriction_admin_email_title = 2131886361;

    public static final int restriction_device_id_desc = 2131886362;

    public static final int restriction_device_id_title = 2131886363;

    public static final int revoked_alert_desc = 2131886364;

    public static final int samsung_nwf = 2131886365;

    public static final int send = 2131886370;

    public static final int sending_email = 2131886371;

    public static final int server_cert_error_desc = 2131886372;

    public static final int server_cert_error_title = 2131886373;

    public static final int server_comm_error_desc = 2131886374;

    public static final int server_comm_error_title = 2131886375;

    public static final int server_connectivity = 2131886376;

    public static final int start = 2131886379;

    public static final int sync_failed_attempts = 2131886381;

    public static final int sync_interval = 2131886382;

    public static final int tcp_flows = 2131886383;

    public static final int time_of_occurrence = 2131886384;

    public static final int title_activity_intro = 2131886385;

    public static final int title_activity_main = 2131886386;

    public static final int title_configuration = 2131886387;

    public static final int title_enrollment = 2131886388;

    public static final int title_home = 2131886389;

    public static final int title_settings = 2131886390;

    public static final int udp_flows = 2131886391;

    public static final int unenroll_desc = 2131886392;

    public static final int unenroll_dialog = 2131886393;

    public static final int unenroll_title = 2131886394;

    public static final int unenrolled_button_text = 2131886395;

    public static final int unenrolled_desc = 2131886396;

    public static final int unenrolled_title = 2131886397;

    public static final int unknown_error_desc = 2131886398;

    public static final int unknown_error_title = 2131886399;

    public static final int user_desc_email_log_header = 2131886400;

    public static final int user_desc_email_log_problem_label = 2131886401;

    public static final int user_desc_email_log_recipient = 2131886402;

    public static final int user_desc_email_log_steps_label = 2131886403;

    public static final int user_desc_email_log_title = 2131886404;

    public static final int verbose_logging_enabled = 2131886405;

    public static final int vpn_disclosure = 2131886406;

    public static final int vpn_interceptor_button = 2131886407;

    public static final int vpn_interceptor_error_desc = 2131886408;

    public static final int vpn_interceptor_error_title = 2131886409;

    public static final int zta_disclosure_desc = 2131886410;

    public static final int zta_disclosure_title = 2131886411;

    public static final int zta_version = 2131886412;

    private string() {}
  }

  public static final class style {
    public static final int CSCTimePicker = 2131951903;

    public static final int ThemeOverlay_ZTA_BottomSheetDialog = 2131952360;

    public static final int Theme_ZTNA = 2131952245;

    public static final int TimePicker_Button = 2131952361;

    public static final int TimePicker_Chip = 2131952362;

    public static final int TimePicker_Clock = 2131952363;

    public static final int ZTAModalBottomSheetDialog = 2131952749;

    public static final int ZTA_BottomBar_Indicator = 2131952748;

    private style() {}
  }

  public static final class xml {
    public static final int data_extraction_rules = 2132082688;

    public static final int filepaths = 2132082689;

    public static final int restrictions = 2132082691;

    private xml() {}
  }
}
