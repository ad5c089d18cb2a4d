package com.fenmevik.remote;

public final class R {
  public static final class layout {
    public static final int ab_btn_back = 0x7f0c0000;

    public static final int ab_btn_menu = 0x7f0c0001;

    public static final int ab_menu_container = 0x7f0c0002;

    public static final int ab_pnl_control = 0x7f0c0003;

    public static final int ab_pnl_default = 0x7f0c0004;

    public static final int ab_pnl_search = 0x7f0c0005;

    public static final int ab_pnl_select_browse = 0x7f0c0006;

    public static final int ab_title = 0x7f0c0007;

    public static final int abc_action_bar_title_item = 0x7f0c0008;

    public static final int abc_action_bar_up_container = 0x7f0c0009;

    public static final int abc_action_menu_item_layout = 0x7f0c000a;

    public static final int abc_action_menu_layout = 0x7f0c000b;

    public static final int abc_action_mode_bar = 0x7f0c000c;

    public static final int abc_action_mode_close_item_material = 0x7f0c000d;

    public static final int abc_activity_chooser_view = 0x7f0c000e;

    public static final int abc_activity_chooser_view_list_item = 0x7f0c000f;

    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0010;

    public static final int abc_alert_dialog_material = 0x7f0c0011;

    public static final int abc_alert_dialog_title_material = 0x7f0c0012;

    public static final int abc_cascading_menu_item_layout = 0x7f0c0013;

    public static final int abc_dialog_title_material = 0x7f0c0014;

    public static final int abc_expanded_menu_layout = 0x7f0c0015;

    public static final int abc_list_menu_item_checkbox = 0x7f0c0016;

    public static final int abc_list_menu_item_icon = 0x7f0c0017;

    public static final int abc_list_menu_item_layout = 0x7f0c0018;

    public static final int abc_list_menu_item_radio = 0x7f0c0019;

    public static final int abc_popup_menu_header_item_layout = 0x7f0c001a;

    public static final int abc_popup_menu_item_layout = 0x7f0c001b;

    public static final int abc_screen_content_include = 0x7f0c001c;

    public static final int abc_screen_simple = 0x7f0c001d;

    public static final int abc_screen_simple_overlay_action_mode = 0x7f0c001e;

    public static final int abc_screen_toolbar = 0x7f0c001f;

    public static final int abc_search_dropdown_item_icons_2line = 0x7f0c0020;

    public static final int abc_search_view = 0x7f0c0021;

    public static final int abc_select_dialog_material = 0x7f0c0022;

    public static final int abc_tooltip = 0x7f0c0023;

    public static final int act_add = 0x7f0c0024;

    public static final int act_base = 0x7f0c0025;

    public static final int act_control = 0x7f0c0026;

    public static final int act_input_code = 0x7f0c0027;

    public static final int act_install_guide = 0x7f0c0028;

    public static final int act_search = 0x7f0c0029;

    public static final int act_select_browse = 0x7f0c002a;

    public static final int act_splash = 0x7f0c002b;

    public static final int act_tutorial = 0x7f0c002c;

    public static final int activity_customad_view = 0x7f0c002d;

    public static final int activity_customad_webview = 0x7f0c002e;

    public static final int adfit_inapp_browser = 0x7f0c002f;

    public static final int adfit_interstitial_view = 0x7f0c0030;

    public static final int adfit_web_layout_controller = 0x7f0c0031;

    public static final int adfit_webview_layout = 0x7f0c0032;

    public static final int adfit_webview_titleview = 0x7f0c0033;

    public static final int adview = 0x7f0c0034;

    public static final int adx_dialog_gdpr = 0x7f0c0035;

    public static final int browser_actions_context_menu_page = 0x7f0c0036;

    public static final int browser_actions_context_menu_row = 0x7f0c0037;

    public static final int cauly_banner_view = 0x7f0c0038;

    public static final int cauly_banner_webview = 0x7f0c0039;

    public static final int custom_dialog = 0x7f0c003a;

    public static final int design_bottom_navigation_item = 0x7f0c003b;

    public static final int design_bottom_sheet_dialog = 0x7f0c003c;

    public static final int design_layout_snackbar = 0x7f0c003d;

    public static final int design_layout_snackbar_include = 0x7f0c003e;

    public static final int design_layout_tab_icon = 0x7f0c003f;

    public static final int design_layout_tab_text = 0x7f0c0040;

    public static final int design_menu_item_action_area = 0x7f0c0041;

    public static final int design_navigation_item = 0x7f0c0042;

    public static final int design_navigation_item_header = 0x7f0c0043;

    public static final int design_navigation_item_separator = 0x7f0c0044;

    public static final int design_navigation_item_subheader = 0x7f0c0045;

    public static final int design_navigation_menu = 0x7f0c0046;

    public static final int design_navigation_menu_item = 0x7f0c0047;

    public static final int design_text_input_end_icon = 0x7f0c0048;

    public static final int design_text_input_start_icon = 0x7f0c0049;

    public static final int dialog_custom_webview = 0x7f0c004a;

    public static final int dialog_customad_view = 0x7f0c004b;

    public static final int divider = 0x7f0c004c;

    public static final int divider_light = 0x7f0c004d;

    public static final int dlg_base = 0x7f0c004e;

    public static final int dlg_btn = 0x7f0c004f;

    public static final int dlg_btn_divider = 0x7f0c0050;

    public static final int dlg_input = 0x7f0c0051;

    public static final int dlg_item = 0x7f0c0052;

    public static final int dlg_item_check = 0x7f0c0053;

    public static final int dlg_item_single_choice = 0x7f0c0054;

    public static final int dlg_open_subtitle = 0x7f0c0055;

    public static final int dlg_speed_settings = 0x7f0c0056;

    public static final int dlg_subtitle_settings = 0x7f0c0057;

    public static final int dlg_subtitle_value = 0x7f0c0058;

    public static final int frg_browse = 0x7f0c0059;

    public static final int frg_connection_list = 0x7f0c005a;

    public static final int frg_control_audio = 0x7f0c005b;

    public static final int frg_control_player = 0x7f0c005c;

    public static final int frg_effect = 0x7f0c005d;

    public static final int frg_lyrics = 0x7f0c005e;

    public static final int frg_mouse_control = 0x7f0c005f;

    public static final int frg_mouse_guide = 0x7f0c0060;

    public static final int frg_player_control = 0x7f0c0061;

    public static final int frg_playlist = 0x7f0c0062;

    public static final int frg_playlist_pager = 0x7f0c0063;

    public static final int frg_progress = 0x7f0c0064;

    public static final int frg_settings = 0x7f0c0065;

    public static final int frg_snapshot = 0x7f0c0066;

    public static final int frg_snapshot_pager = 0x7f0c0067;

    public static final int global_progress = 0x7f0c0068;

    public static final int item_file = 0x7f0c0069;

    public static final int item_file_subtitle = 0x7f0c006a;

    public static final int item_lyrics = 0x7f0c006b;

    public static final int item_menu = 0x7f0c006c;

    public static final int item_pc = 0x7f0c006d;

    public static final int item_pc_empty_recent = 0x7f0c006e;

    public static final int item_pc_empty_search = 0x7f0c006f;

    public static final int item_pc_section = 0x7f0c0070;

    public static final int item_playlist = 0x7f0c0071;

    public static final int item_snapshot = 0x7f0c0072;

    public static final int mtrl_alert_dialog = 0x7f0c0073;

    public static final int mtrl_alert_dialog_actions = 0x7f0c0074;

    public static final int mtrl_alert_dialog_title = 0x7f0c0075;

    public static final int mtrl_alert_select_dialog_item = 0x7f0c0076;

    public static final int mtrl_alert_select_dialog_multichoice = 0x7f0c0077;

    public static final int mtrl_alert_select_dialog_singlechoice = 0x7f0c0078;

    public static final int mtrl_calendar_day = 0x7f0c0079;

    public static final int mtrl_calendar_day_of_week = 0x7f0c007a;

    public static final int mtrl_calendar_days_of_week = 0x7f0c007b;

    public static final int mtrl_calendar_horizontal = 0x7f0c007c;

    public static final int mtrl_calendar_month = 0x7f0c007d;

    public static final int mtrl_calendar_month_labeled = 0x7f0c007e;

    public static final int mtrl_calendar_month_navigation = 0x7f0c007f;

    public static final int mtrl_calendar_months = 0x7f0c0080;

    public static final int mtrl_calendar_vertical = 0x7f0c0081;

    public static final int mtrl_calendar_year = 0x7f0c0082;

    public static final int mtrl_layout_snackbar = 0x7f0c0083;

    public static final int mtrl_layout_snackbar_include = 0x7f0c0084;

    public static final int mtrl_picker_actions = 0x7f0c0085;

    public static final int mtrl_picker_dialog = 0x7f0c0086;

    public static final int mtrl_picker_fullscreen = 0x7f0c0087;

    public static final int mtrl_picker_header_dialog = 0x7f0c0088;

    public static final int mtrl_picker_header_fullscreen = 0x7f0c0089;

    public static final int mtrl_picker_header_selection_text = 0x7f0c008a;

    public static final int mtrl_picker_header_title_text = 0x7f0c008b;

    public static final int mtrl_picker_header_toggle = 0x7f0c008c;

    public static final int mtrl_picker_text_input_date = 0x7f0c008d;

    public static final int mtrl_picker_text_input_date_range = 0x7f0c008e;

    public static final int notification_action = 0x7f0c008f;

    public static final int notification_action_tombstone = 0x7f0c0090;

    public static final int notification_media_action = 0x7f0c0091;

    public static final int notification_media_cancel_action = 0x7f0c0092;

    public static final int notification_template_big_media = 0x7f0c0093;

    public static final int notification_template_big_media_custom = 0x7f0c0094;

    public static final int notification_template_big_media_narrow = 0x7f0c0095;

    public static final int notification_template_big_media_narrow_custom = 0x7f0c0096;

    public static final int notification_template_custom_big = 0x7f0c0097;

    public static final int notification_template_icon_group = 0x7f0c0098;

    public static final int notification_template_lines_media = 0x7f0c0099;

    public static final int notification_template_media = 0x7f0c009a;

    public static final int notification_template_media_custom = 0x7f0c009b;

    public static final int notification_template_part_chronometer = 0x7f0c009c;

    public static final int notification_template_part_time = 0x7f0c009d;

    public static final int pnl_adjuster = 0x7f0c009e;

    public static final int pnl_adjuster_styled = 0x7f0c009f;

    public static final int pnl_control = 0x7f0c00a0;

    public static final int pnl_empty = 0x7f0c00a1;

    public static final int pnl_expandable_layout = 0x7f0c00a2;

    public static final int pnl_install_guide = 0x7f0c00a3;

    public static final int pnl_launch_empty = 0x7f0c00a4;

    public static final int pnl_pc_timer = 0x7f0c00a5;

    public static final int pnl_recyclerview = 0x7f0c00a6;

    public static final int pnl_snapshot_empty = 0x7f0c00a7;

    public static final int pnl_snapshot_header = 0x7f0c00a8;

    public static final int pnl_time_popup = 0x7f0c00a9;

    public static final int pnl_tutorial = 0x7f0c00aa;

    public static final int select_dialog_item_material = 0x7f0c00ab;

    public static final int select_dialog_multichoice_material = 0x7f0c00ac;

    public static final int select_dialog_singlechoice_material = 0x7f0c00ad;

    public static final int support_simple_spinner_dropdown_item = 0x7f0c00ae;

    public static final int test_action_chip = 0x7f0c00af;

    public static final int test_chip_zero_corner_radius = 0x7f0c00b0;

    public static final int test_design_checkbox = 0x7f0c00b1;

    public static final int test_design_radiobutton = 0x7f0c00b2;

    public static final int test_reflow_chipgroup = 0x7f0c00b3;

    public static final int test_toolbar = 0x7f0c00b4;

    public static final int test_toolbar_custom_background = 0x7f0c00b5;

    public static final int test_toolbar_elevation = 0x7f0c00b6;

    public static final int test_toolbar_surface = 0x7f0c00b7;

    public static final int text_view_with_line_height_from_appearance = 0x7f0c00b8;

    public static final int text_view_with_line_height_from_layout = 0x7f0c00b9;

    public static final int text_view_with_line_height_from_style = 0x7f0c00ba;

    public static final int text_view_with_theme_line_height = 0x7f0c00bb;

    public static final int text_view_without_line_height = 0x7f0c00bc;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;
  }

  public static final class plurals {
    public static final int mtrl_badge_content_description = 0x7f0e0000;
  }

}
