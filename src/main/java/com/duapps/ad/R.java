package com.duapps.ad;

public final class R {
    
    public static final class attr {
        public static final int ArcColor = 2130772141;
        public static final int ArcLevel = 2130772142;
        public static final int angle = 2130772259;
        public static final int auto_start = 2130772253;
        public static final int base_alpha = 2130772254;
        public static final int dropoff = 2130772260;
        public static final int duration = 2130772255;
        public static final int fixed_height = 2130772262;
        public static final int fixed_width = 2130772261;
        public static final int intensity = 2130772263;
        public static final int relative_height = 2130772265;
        public static final int relative_width = 2130772264;
        public static final int repeat_count = 2130772256;
        public static final int repeat_delay = 2130772257;
        public static final int repeat_mode = 2130772258;
        public static final int shape = 2130772266;
        public static final int tilt = 2130772267;
    }

    public static final class color {
        public static final int banner_desc_text_color = 2131427340;
        public static final int banner_press_blue_color = 2131427341;
        public static final int banner_press_green_color = 2131427342;
        public static final int default_style_color_black = 2131427373;
        public static final int default_style_color_blue = 2131427374;
        public static final int default_style_color_white = 2131427375;
        public static final int duapps_ad_offer_wall2_bg_color = 2131427395;
        public static final int duapps_ad_offer_wall2_item_btn_text_color = 2131427396;
        public static final int duapps_ad_offer_wall2_item_desc_text_color = 2131427397;
        public static final int duapps_ad_offer_wall2_item_divider_color = 2131427398;
        public static final int duapps_ad_offer_wall2_item_title_text_color = 2131427399;
        public static final int duapps_ad_offer_wall2_topic_text_color = 2131427400;
        public static final int duapps_ad_offer_wall_bg_color = 2131427401;
        public static final int duapps_ad_offer_wall_loading_tip_text_color = 2131427402;
        public static final int interstitial_content_translucent_bg = 2131427411;
        public static final int interstitial_port_screen_bg = 2131427412;
        public static final int interstitial_text_color_black = 2131427413;
        public static final int interstitial_text_color_grey = 2131427414;
        public static final int interstitial_text_color_white = 2131427415;
        public static final int interstitial_translucent_bg = 2131427416;
    }

    public static final class dimen {
        public static final int banner_ad_btn_height = 2131296357;
        public static final int banner_ad_btn_maring_right = 2131296358;
        public static final int banner_ad_btn_maring_top_bottom = 2131296359;
        public static final int banner_ad_btn_text_size = 2131296360;
        public static final int banner_ad_btn_width = 2131296361;
        public static final int banner_ad_close_margin_bottom = 2131296362;
        public static final int banner_ad_close_margin_right = 2131296363;
        public static final int banner_ad_close_margin_top = 2131296364;
        public static final int banner_ad_desc_margin_bottom = 2131296365;
        public static final int banner_ad_desc_margin_top = 2131296366;
        public static final int banner_ad_desc_text_size = 2131296367;
        public static final int banner_ad_has_close_height = 2131296368;
        public static final int banner_ad_height = 2131296369;
        public static final int banner_ad_icon_margin_left_right = 2131296370;
        public static final int banner_ad_icon_margin_top_bottom = 2131296371;
        public static final int banner_ad_icon_width_height = 2131296372;
        public static final int banner_ad_layout_title_desc_margin_right = 2131296373;
        public static final int banner_ad_loading_desc_margin_top = 2131296374;
        public static final int banner_ad_loading_height = 2131296375;
        public static final int banner_ad_loading_icon_margin_top = 2131296376;
        public static final int banner_ad_loading_margin_bottom = 2131296377;
        public static final int banner_ad_loading_padding_left_right = 2131296378;
        public static final int banner_ad_loading_text_size = 2131296379;
        public static final int banner_ad_loading_width = 2131296380;
        public static final int banner_ad_title_margin_top = 2131296381;
        public static final int banner_ad_title_text_size = 2131296382;

        public static final int duapps_ad_offer_wall2_header_height = 2131296419;
        public static final int duapps_ad_offer_wall2_item_btn_text_size = 2131296420;
        public static final int duapps_ad_offer_wall2_item_desc_text_size = 2131296421;
        public static final int duapps_ad_offer_wall2_item_title_text_size = 2131296422;
        public static final int duapps_ad_offer_wall2_tab_height = 2131296423;
        public static final int duapps_ad_offer_wall2_tab_text_size = 2131296424;
        public static final int duapps_ad_offer_wall2_title_text_size = 2131296425;
        public static final int duapps_ad_offer_wall2_topic_4_item_icon_margin = 2131296426;
        public static final int duapps_ad_offer_wall2_topic_4_item_margin = 2131296427;
        public static final int duapps_ad_offer_wall2_topic_4_item_title_height = 2131296428;
        public static final int duapps_ad_offer_wall2_topic_4_padding = 2131296429;
        public static final int duapps_ad_offer_wall2_topic_6_item_icon_margin = 2131296430;
        public static final int duapps_ad_offer_wall2_topic_6_item_margin = 2131296431;
        public static final int duapps_ad_offer_wall2_topic_6_item_title_height = 2131296432;
        public static final int duapps_ad_offer_wall2_topic_6_padding = 2131296433;
        public static final int duapps_ad_offer_wall2_topic_banner_height = 2131296434;
        public static final int duapps_ad_offer_wall2_topic_banner_img_height = 2131296435;
        public static final int duapps_ad_offer_wall2_topic_banner_padding = 2131296436;
        public static final int duapps_ad_offer_wall2_topic_list_item_icon_margin = 2131296437;
        public static final int duapps_ad_offer_wall2_topic_list_item_icon_size = 2131296438;
        public static final int duapps_ad_offer_wall2_topic_list_item_margin = 2131296439;
        public static final int duapps_ad_offer_wall2_topic_list_padding = 2131296440;
        public static final int duapps_ad_offer_wall2_topic_text_size = 2131296441;
        public static final int duapps_ad_offer_wall_item_des_line_spacing_extra = 2131296442;
        public static final int duapps_ad_offer_wall_item_icon_height = 2131296443;
        public static final int duapps_ad_offer_wall_item_icon_width = 2131296444;
        public static final int duapps_ad_offer_wall_loading_height = 2131296445;
        public static final int duapps_ad_offer_wall_loading_pb_size = 2131296446;
        public static final int duapps_ad_offer_wall_loading_tip_margin_bottom = 2131296447;
        public static final int duapps_ad_offer_wall_loading_tip_margin_top = 2131296448;
        public static final int duapps_ad_offer_wall_loading_tip_text_size = 2131296449;
        public static final int duapps_ad_offer_wall_more_footer_right_margin = 2131296450;
        public static final int duapps_ad_offer_wall_more_footer_text_size = 2131296451;

        public static final int interstitial_action_height_big = 2131296257;
        public static final int interstitial_action_height_normal = 2131296258;
        public static final int interstitial_screen_land_btn_padding = 2131296259;
        public static final int interstitial_screen_land_content_padding = 2131296260;
        public static final int interstitial_screen_land_icon_margin = 2131296261;
        public static final int interstitial_text_size_btn = 2131296262;
        public static final int interstitial_text_size_desc = 2131296263;
        public static final int interstitial_text_size_title = 2131296264;

        public static final int interstitial_close_size = 2131296459;
        public static final int interstitial_land_media_content_height = 2131296460;
        public static final int interstitial_normal_card_x_line_length = 2131296461;
        public static final int interstitial_normal_land_card_btn_margin = 2131296462;
        public static final int interstitial_normal_land_card_btn_max_width = 2131296463;
        public static final int interstitial_normal_land_card_content_height = 2131296464;
        public static final int interstitial_normal_land_card_land_margin = 2131296465;
        public static final int interstitial_normal_land_card_land_margin_negative = 2131296466;
        public static final int interstitial_normal_land_card_min_width = 2131296467;
        public static final int interstitial_normal_land_card_port_margin = 2131296468;
        public static final int interstitial_normal_land_card_x_line_margin_top = 2131296469;
        public static final int interstitial_normal_land_card_x_margin_top = 2131296470;
        public static final int interstitial_normal_port_card_content_margin = 2131296471;
        public static final int interstitial_normal_port_card_icon_size = 2131296472;
        public static final int interstitial_normal_port_card_margin = 2131296473;
        public static final int interstitial_normal_port_card_padding = 2131296474;
        public static final int interstitial_normal_port_card_x_line_margin_end = 2131296475;
        public static final int interstitial_normal_port_card_x_margin_end = 2131296476;
        public static final int interstitial_screen_land_btn_max_width = 2131296477;
        public static final int interstitial_screen_land_close_margin = 2131296478;
        public static final int interstitial_screen_land_content_height = 2131296479;
        public static final int interstitial_screen_land_icon_size = 2131296480;
        public static final int interstitial_screen_port_close_margin = 2131296481;
        public static final int interstitial_screen_port_content_margin = 2131296482;
        public static final int interstitial_screen_port_icon_size = 2131296483;
        public static final int interstitial_screen_port_star_margin = 2131296484;
        public static final int interstitial_screen_port_star_size = 2131296485;
    }

    public static final class drawable {
        public static final int ad = 2130837587;
        public static final int ad_icon_bg = 2130837592;
        public static final int ad_image_bg = 2130837593;
        public static final int banner_ad_bg = 2130837600;
        public static final int banner_ad_bg_selector = 2130837601;
        public static final int banner_ad_btn_bg = 2130837602;
        public static final int banner_ad_close = 2130837603;
        public static final int banner_ad_green_bg = 2130837604;
        public static final int banner_ad_green_bg_selector = 2130837605;
        public static final int banner_ad_loading_bg = 2130837606;

        public static final int close_dark = 2130837643;
        public static final int close_light = 2130837644;

        public static final int duapps_ad_offer_wall_back_dark = 2130837673;
        public static final int duapps_ad_offer_wall_back_light = 2130837674;
        public static final int duapps_ad_offer_wall_banner_indicator_bg_normal = 2130837675;
        public static final int duapps_ad_offer_wall_banner_indicator_bg_selected = 2130837676;
        public static final int duapps_ad_offer_wall_indeterminate_loading = 2130837677;
        public static final int duapps_ad_offer_wall_indeterminate_loading_footer = 2130837678;
        public static final int duapps_ad_offer_wall_item_ad_righ_badge = 2130837679;
        public static final int duapps_ad_offer_wall_item_bg = 2130837680;
        public static final int duapps_ad_offer_wall_loading_retry = 2130837681;

        public static final int interstitial_ad_callaction_bg = 2130837943;
        public static final int interstitial_ad_callaction_normal_bg = 2130837944;
        public static final int interstitial_ad_callaction_pressed_bg = 2130837945;
        public static final int interstitial_ad_callaction_rect_bg = 2130837946;
        public static final int interstitial_ad_callaction_rect_normal_bg = 2130837947;
        public static final int interstitial_ad_callaction_rect_pressed_bg = 2130837948;
        public static final int interstitial_ad_container_bg = 2130837949;
        public static final int interstitial_ad_icon_bg = 2130837950;
        public static final int interstitial_ad_image_bg = 2130837951;
        public static final int item_bg_normal = 2130837952;
        public static final int item_bg_pressed = 2130837953;

        public static final int shadow = 2130838017;
        public static final int star_empty = 2130838020;
        public static final int star_full = 2130838021;
        public static final int star_half = 2130838022;
    }

    public static final class id {
        public static final int banner_loading = 2131689703;
        public static final int banner_loading_desc = 2131689701;
        public static final int banner_loading_icon = 2131689699;
        public static final int banner_loading_title = 2131689700;
        public static final int view_bootom = 2131689702;
        public static final int viewpager = 2131689698;
        public static final int duapps_ad_offer_wall_lv = 2131689704;
        public static final int duapps_ad_offer_wall_loading = 2131689705;
        public static final int duapps_ad_offer_wall_loading_iv = 2131689706;
        public static final int duapps_ad_offer_wall_loading_tip_tv = 2131689707;
        public static final int duapps_ad_offer_wall_header_container = 2131689708;
        public static final int duapps_ad_offer_wall_header_back_iv = 2131689709;
        public static final int duapps_ad_offer_wall_header_title_tv = 2131689710;
        public static final int pager_sliding_tab = 2131689711;
        public static final int tab_view_pager = 2131689712;
        public static final int duapps_ad_offer_wall_more_footer_pb = 2131689713;
        public static final int duapps_ad_offer_wall_more_footer_tip = 2131689714;
        public static final int item1 = 2131689715;
        public static final int item1_iv = 2131689716;
        public static final int item1_tv = 2131689717;
        public static final int item1_btn = 2131689718;
        public static final int item2 = 2131689719;
        public static final int item2_iv = 2131689720;
        public static final int item2_tv = 2131689721;
        public static final int item2_btn = 2131689722;
        public static final int item3 = 2131689723;
        public static final int item3_iv = 2131689724;
        public static final int item3_tv = 2131689725;
        public static final int item3_btn = 2131689726;
        public static final int item4 = 2131689727;
        public static final int item4_iv = 2131689728;
        public static final int item4_tv = 2131689729;
        public static final int item4_btn = 2131689730;
        public static final int item5 = 2131689731;
        public static final int item5_iv = 2131689732;
        public static final int item5_tv = 2131689733;
        public static final int item5_btn = 2131689734;
        public static final int item6 = 2131689735;
        public static final int item6_iv = 2131689736;
        public static final int item6_tv = 2131689737;
        public static final int item6_btn = 2131689738;

        public static final int banner_rl = 2131689688;
        public static final int banner_blur = 2131689689;
        public static final int banner_icon = 2131689690;
        public static final int banner_title = 2131689691;
        public static final int banner_desc = 2131689692;
        public static final int banner_desc_ts = 2131689693;
        public static final int banner_shimmer = 2131689694;
        public static final int banner_btn = 2131689695;
        public static final int banner_close_top_iv = 2131689696;
        public static final int banner_close_bottom_iv = 2131689697;

        public static final int btn = 2131689743;
        public static final int banner_fb_adchoices_view = 2131689741;
        public static final int banner_img = 2131689739;
        public static final int desc = 2131689742;
        public static final int media_view = 2131689740;

        public static final int ad_corner_image = 2131689836;
        public static final int button = 2131689837;
        public static final int container = 2131689834;
        public static final int close = 2131689839;
        public static final int media_layout = 2131689835;
        public static final int ad_corner_default = 2131689848;
        public static final int blur_bg = 2131689840;
        public static final int content_layout = 2131689841;
        public static final int star_layout = 2131689842;
        public static final int star1 = 2131689843;
        public static final int star2 = 2131689844;
        public static final int star3 = 2131689845;
        public static final int star4 = 2131689846;
        public static final int star5 = 2131689847;
        public static final int x_line = 2131689838;

        public static final int cw_0 = 2131689554;
        public static final int cw_180 = 2131689555;
        public static final int cw_270 = 2131689556;
        public static final int cw_90 = 2131689557;
        public static final int restart = 2131689552;
        public static final int reverse = 2131689553;
        public static final int linear = 2131689558;
        public static final int radial = 2131689559;

        public static final int indicator = 2131689651;
        public static final int title = 2131689584;
        public static final int icon = 2131689583;
        public static final int image = 2131689580;
    }

    public static final class anim {
        public static final int banner_enter_bottom = 2131034122;
        public static final int banner_leave_top = 2131034123;
        public static final int duapps_ad_offer_wall_indeterminate_rotate = 2131034130;
    }

    public static final class layout {
        public static final int duapps_ad_banner_layout = 2130968649;
        public static final int duapps_ad_banner_item = 2130968648;
        public static final int duapps_ad_banner_loading_layout = 2130968650;

        public static final int duapps_ad_offer_wall_apps_layout = 2130968651;
        public static final int duapps_ad_offer_wall_fragment_header_container = 2130968652;
        public static final int duapps_ad_offer_wall_games_layout = 2130968653;
        public static final int duapps_ad_offer_wall_layout2 = 2130968654;
        public static final int duapps_ad_offer_wall_load_more_footer = 2130968655;
        public static final int duapps_ad_offer_wall_recommend_layout = 2130968656;
        public static final int duapps_ad_offer_wall_slidetab_text = 2130968657;
        public static final int duapps_ad_offer_wall_topic_4 = 2130968658;
        public static final int duapps_ad_offer_wall_topic_6 = 2130968659;
        public static final int duapps_ad_offer_wall_topic_banner = 2130968660;
        public static final int duapps_ad_offer_wall_topic_banner_indicator = 2130968661;
        public static final int duapps_ad_offer_wall_topic_banner_item = 2130968662;
        public static final int duapps_ad_offer_wall_topic_list_item = 2130968663;
        public static final int duapps_ad_offer_wall_topic_list_title = 2130968664;

        public static final int interstitial_normal = 2130968683;
        public static final int interstitial_screen = 2130968684;
    }

    public static final class string {
        public static final int duapps_ad_loading_switch_google_play_des = 2131230989;

        public static final int duapps_ad_offer_wall_footer_end = 2131230990;
        public static final int duapps_ad_offer_wall_footer_loading = 2131230991;
        public static final int duapps_ad_offer_wall_loading = 2131230992;
        public static final int duapps_ad_offer_wall_pull_refresh = 2131230993;
        public static final int duapps_ad_offer_wall_retry = 2131230994;
        public static final int duapps_ad_offer_wall_tab_apps = 2131230995;
        public static final int duapps_ad_offer_wall_tab_games = 2131230996;
        public static final int duapps_ad_offer_wall_tab_recommend = 2131230997;
        public static final int duapps_ad_offer_wall_tab_topic_popular = 2131230998;
        public static final int duapps_ad_offer_wall_tab_topic_recommendation = 2131230999;
        public static final int duapps_ad_offer_wall_tab_topic_trending = 2131231000;
        public static final int duapps_ad_offer_wall_title_v2 = 2131231001;
    }

    public static final class styleable {
        public static final int[] Arc = new int[]{
                2130772141, 2130772142
        };
        public static final int Arc_ArcColor = 0;
        public static final int Arc_ArcLevel = 1;
        public static final int[] ShimmerLJYFrameLayout = new int[]{
                2130772253, 2130772254, 2130772255, 2130772256,
                2130772257, 2130772258, 2130772259, 2130772260, 2130772261,
                2130772262, 2130772263, 2130772264, 2130772265, 2130772266,
                2130772267
        };
        public static final int ShimmerLJYFrameLayout_angle = 6;
        public static final int ShimmerLJYFrameLayout_auto_start = 0;
        public static final int ShimmerLJYFrameLayout_base_alpha = 1;
        public static final int ShimmerLJYFrameLayout_dropoff = 7;
        public static final int ShimmerLJYFrameLayout_duration = 2;
        public static final int ShimmerLJYFrameLayout_fixed_height = 9;
        public static final int ShimmerLJYFrameLayout_fixed_width = 8;
        public static final int ShimmerLJYFrameLayout_intensity = 10;
        public static final int ShimmerLJYFrameLayout_relative_height = 12;
        public static final int ShimmerLJYFrameLayout_relative_width = 11;
        public static final int ShimmerLJYFrameLayout_repeat_count = 3;
        public static final int ShimmerLJYFrameLayout_repeat_delay = 4;
        public static final int ShimmerLJYFrameLayout_repeat_mode = 5;
        public static final int ShimmerLJYFrameLayout_shape = 13;
        public static final int ShimmerLJYFrameLayout_tilt = 14;
    }
}
