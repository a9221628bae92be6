package com.dalredor;

public final class R {
  private R() {}

  public static final class anim {
    public static int screen_enter = 2130772012;
    public static int screen_exit = 2130772013;
    public static int screen_pop_enter = 2130772014;
    public static int screen_pop_exit = 2130772015;

    private anim() {}
  }

  public static final class color {
    public static int bottom_nav_icon_tint = 2131099681;
    public static int bottom_nav_text_tint = 2131099682;
    public static int fk_bg_bottom_nav = 2131099760;
    public static int fk_bg_primary = 2131099761;
    public static int fk_bg_surface = 2131099762;
    public static int fk_bg_surface_soft = 2131099763;
    public static int fk_brand = 2131099764;
    public static int fk_divider = 2131099765;
    public static int fk_text_muted = 2131099766;
    public static int fk_text_primary = 2131099767;
    public static int fk_text_secondary = 2131099768;

    private color() {}
  }

  public static final class drawable {
    public static int app_logo = 2131230839;
    public static int app_logo_compact = 2131230840;
    public static int badge_dark = 2131230843;
    public static int badge_orange = 2131230844;
    public static int bg_bottom_nav = 2131230845;
    public static int bg_downloads_action_circle = 2131230846;
    public static int bg_downloads_action_primary = 2131230847;
    public static int bg_downloads_action_secondary = 2131230848;
    public static int bg_downloads_empty_circle = 2131230849;
    public static int bg_downloads_file_tile = 2131230850;
    public static int bg_downloads_filter_wrap = 2131230851;
    public static int bg_downloads_hero_card = 2131230852;
    public static int bg_downloads_hero_outline = 2131230853;
    public static int bg_downloads_meta_item = 2131230854;
    public static int bg_downloads_poster = 2131230855;
    public static int bg_downloads_progress = 2131230856;
    public static int bg_downloads_progress_light = 2131230857;
    public static int bg_downloads_stat_divider = 2131230858;
    public static int bg_downloads_task_card = 2131230859;
    public static int bg_downloads_task_row = 2131230860;
    public static int bg_drawer_buy_button = 2131230861;
    public static int bg_drawer_menu_card = 2131230862;
    public static int bg_drawer_sub_item = 2131230863;
    public static int bg_header_icon_button = 2131230864;
    public static int bg_panel_header_back = 2131230865;
    public static int bg_watchlist_remove_button = 2131230866;
    public static int dalredor_logo_loader = 2131230978;
    public static int home_card_bg = 2131230981;
    public static int home_card_bottom_gradient = 2131230982;
    public static int home_card_focus = 2131230983;
    public static int home_card_focus_outer = 2131230984;
    public static int home_dot_bg = 2131230985;
    public static int home_glow_bottom = 2131230986;
    public static int home_glow_top = 2131230987;
    public static int home_hero_dark_backdrop = 2131230988;
    public static int home_hero_dot_active = 2131230989;
    public static int home_hero_dot_inactive = 2131230990;
    public static int home_hero_info_panel = 2131230991;
    public static int home_hero_top_shadow = 2131230992;
    public static int home_pill_bg = 2131230993;
    public static int home_text_bg = 2131230994;
    public static int ic_account = 2131230995;
    public static int ic_account_easy_login = 2131230996;
    public static int ic_account_email = 2131230997;
    public static int ic_account_forgot = 2131230998;
    public static int ic_account_mobile = 2131230999;
    public static int ic_account_password = 2131231000;
    public static int ic_account_username = 2131231001;
    public static int ic_arrow_down = 2131231003;
    public static int ic_arrow_right = 2131231004;
    public static int ic_awards_summary = 2131231005;
    public static int ic_back = 2131231006;
    public static int ic_back_arrow_left = 2131231007;
    public static int ic_bottom_account = 2131231008;
    public static int ic_bottom_archive = 2131231009;
    public static int ic_bottom_download = 2131231010;
    public static int ic_bottom_home = 2131231011;
    public static int ic_bottom_lists = 2131231012;
    public static int ic_categories = 2131231019;
    public static int ic_download_file_video = 2131231022;
    public static int ic_download_open_external = 2131231023;
    public static int ic_download_pause = 2131231024;
    public static int ic_download_resume = 2131231025;
    public static int ic_download_toggle = 2131231026;
    public static int ic_drawer_chevron_up = 2131231027;
    public static int ic_drawer_crown = 2131231028;
    public static int ic_drawer_menu = 2131231029;
    public static int ic_episode_seen = 2131231030;
    public static int ic_episode_unseen = 2131231031;
    public static int ic_favorite = 2131231032;
    public static int ic_gender_female = 2131231033;
    public static int ic_gender_male = 2131231034;
    public static int ic_history = 2131231035;
    public static int ic_history_play = 2131231036;
    public static int ic_home = 2131231037;
    public static int ic_home_more_minimal = 2131231038;
    public static int ic_imdb_logo = 2131231039;
    public static int ic_list_poster_placeholder = 2131231041;
    public static int ic_my_lists_add = 2131231049;
    public static int ic_my_lists_loading = 2131231050;
    public static int ic_panel_active_sessions = 2131231051;
    public static int ic_panel_bookmarked_lists = 2131231052;
    public static int ic_panel_buy_subscription = 2131231053;
    public static int ic_panel_edit_profile = 2131231054;
    public static int ic_panel_lists = 2131231055;
    public static int ic_panel_notification = 2131231056;
    public static int ic_panel_playset = 2131231057;
    public static int ic_panel_purchase_history = 2131231058;
    public static int ic_panel_requests = 2131231059;
    public static int ic_panel_support = 2131231060;
    public static int ic_password_eye_off = 2131231061;
    public static int ic_password_eye_on = 2131231062;
    public static int ic_player_backward = 2131231063;
    public static int ic_player_encoding = 2131231064;
    public static int ic_player_episodes = 2131231065;
    public static int ic_player_fullscreen = 2131231066;
    public static int ic_player_gesture_brightness = 2131231067;
    public static int ic_player_gesture_volume = 2131231068;
    public static int ic_player_lock = 2131231069;
    public static int ic_player_minimize = 2131231070;
    public static int ic_player_next = 2131231071;
    public static int ic_player_pause = 2131231072;
    public static int ic_player_play = 2131231073;
    public static int ic_player_quality = 2131231074;
    public static int ic_player_rewind_10 = 2131231075;
    public static int ic_player_speed = 2131231076;
    public static int ic_player_subtitles = 2131231077;
    public static int ic_player_unlock = 2131231078;
    public static int ic_purchase = 2131231079;
    public static int ic_search = 2131231080;
    public static int ic_search_filter = 2131231082;
    public static int ic_search_menu = 2131231083;
    public static int ic_send = 2131231084;
    public static int ic_single_action_download = 2131231085;
    public static int ic_single_action_episodes = 2131231086;
    public static int ic_single_action_online = 2131231087;
    public static int ic_single_action_trailer = 2131231088;
    public static int ic_single_awards_inline = 2131231089;
    public static int ic_single_comment_user = 2131231090;
    public static int ic_single_comments_sort = 2131231091;
    public static int ic_single_moreinfo_arrow = 2131231092;
    public static int ic_single_notif = 2131231093;
    public static int ic_single_play = 2131231094;
    public static int ic_single_share = 2131231095;
    public static int ic_single_view_more_arrow = 2131231096;
    public static int ic_social_instagram = 2131231097;
    public static int ic_social_telegram = 2131231098;
    public static int ic_thumb_down = 2131231099;
    public static int ic_thumb_up = 2131231100;
    public static int ic_top_download = 2131231101;
    public static int ic_top_menu = 2131231102;
    public static int ic_top_search = 2131231103;
    public static int ic_user = 2131231104;
    public static int ic_warning = 2131231105;
    public static int ic_watchlist_off = 2131231106;
    public static int ic_watchlist_on = 2131231107;
    public static int ic_watchlist_remove = 2131231108;
    public static int menu_bg = 2131231140;
    public static int menu_icon_bg = 2131231141;
    public static int menu_item_bg = 2131231142;
    public static int rn_edit_text_material = 2131231194;
    public static int single_hero_bottom_blend = 2131231195;
    public static int tv_banner = 2131231199;

    private drawable() {}
  }

  public static final class font {
    public static int iransansx_bold = 2131296256;
    public static int iransansx_medium = 2131296257;
    public static int iransansx_regular = 2131296258;
    public static int iranyekanx = 2131296259;
    public static int iranyekanx_bold = 2131296260;
    public static int iranyekanx_demibold = 2131296261;
    public static int iranyekanx_fanum = 2131296262;
    public static int iranyekanx_fanum_bold = 2131296263;
    public static int iranyekanx_fanum_medium = 2131296264;
    public static int iranyekanx_fanum_regular = 2131296265;
    public static int iranyekanx_medium = 2131296266;
    public static int iranyekanx_regular = 2131296267;

    private font() {}
  }

  public static final class id {
    public static int badge_episode = 2131361883;
    public static int badge_rating = 2131361884;
    public static int badge_season = 2131361885;
    public static int badge_stack = 2131361886;
    public static int bottom_nav = 2131361894;
    public static int btn_back = 2131361899;
    public static int btn_menu = 2131361900;
    public static int btn_search = 2131361901;
    public static int card_border = 2131361907;
    public static int card_bottom_grad = 2131361908;
    public static int card_clip = 2131361909;
    public static int card_frame = 2131361910;
    public static int card_image = 2131361911;
    public static int card_meta_left = 2131361912;
    public static int card_meta_right = 2131361913;
    public static int card_meta_row = 2131361914;
    public static int card_more = 2131361915;
    public static int card_outer = 2131361916;
    public static int card_overlay = 2131361917;
    public static int card_play = 2131361918;
    public static int card_root = 2131361919;
    public static int card_title = 2131361920;
    public static int card_watchlist_remove_icon = 2131361921;
    public static int card_watchlist_remove_wrap = 2131361922;
    public static int content_host = 2131361951;
    public static int download_header_bar = 2131361983;
    public static int download_loading = 2131361984;
    public static int download_title = 2131361985;
    public static int download_top_message = 2131361986;
    public static int downloads_empty = 2131361987;
    public static int downloads_empty_subtitle = 2131361988;
    public static int downloads_empty_title = 2131361989;
    public static int downloads_header_subtitle = 2131361990;
    public static int downloads_header_title = 2131361991;
    public static int downloads_rv = 2131361992;
    public static int downloads_stat_active_value = 2131361993;
    public static int downloads_stat_all_value = 2131361994;
    public static int downloads_stat_done_value = 2131361995;
    public static int downloads_stats_row = 2131361996;
    public static int drawer_chevron_categories = 2131362005;
    public static int drawer_chevron_movie_genres = 2131362006;
    public static int drawer_chevron_series_genres = 2131362007;
    public static int drawer_item_account = 2131362008;
    public static int drawer_item_archive = 2131362009;
    public static int drawer_item_box_office = 2131362010;
    public static int drawer_item_buy_subscription = 2131362011;
    public static int drawer_item_faq = 2131362012;
    public static int drawer_item_home = 2131362013;
    public static int drawer_item_lists = 2131362014;
    public static int drawer_item_lists_archive = 2131362015;
    public static int drawer_item_top250_movies = 2131362016;
    public static int drawer_item_top250_series = 2131362017;
    public static int drawer_link_cat_all = 2131362018;
    public static int drawer_link_cat_animations = 2131362019;
    public static int drawer_link_cat_documents = 2131362020;
    public static int drawer_link_cat_movies = 2131362021;
    public static int drawer_link_cat_series = 2131362022;
    public static int drawer_link_movie_action = 2131362023;
    public static int drawer_link_movie_comedy = 2131362024;
    public static int drawer_link_movie_drama = 2131362025;
    public static int drawer_link_movie_romance = 2131362026;
    public static int drawer_link_movie_thriller = 2131362027;
    public static int drawer_link_series_action = 2131362028;
    public static int drawer_link_series_comedy = 2131362029;
    public static int drawer_link_series_crime = 2131362030;
    public static int drawer_link_series_drama = 2131362031;
    public static int drawer_link_series_scifi = 2131362032;
    public static int drawer_logo = 2131362033;
    public static int drawer_sub_categories = 2131362034;
    public static int drawer_sub_movie_genres = 2131362035;
    public static int drawer_sub_series_genres = 2131362036;
    public static int drawer_version_text = 2131362037;
    public static int empty_text = 2131362048;
    public static int error_text = 2131362054;
    public static int filter_row = 2131362112;
    public static int fk_screen_motion_applied = 2131362122;
    public static int fk_timebar_scrubbing = 2131362123;
    public static int header_actions = 2131362138;
    public static int header_menu_slot = 2131362139;
    public static int header_title = 2131362140;
    public static int hero_bg = 2131362141;
    public static int hero_dots = 2131362142;
    public static int hero_info = 2131362143;
    public static int hero_list = 2131362144;
    public static int hero_meta_row = 2131362145;
    public static int hero_pill_1 = 2131362146;
    public static int hero_pill_2 = 2131362147;
    public static int hero_pill_3 = 2131362148;
    public static int hero_plot = 2131362149;
    public static int hero_shade = 2131362150;
    public static int hero_subtitle = 2131362151;
    public static int hero_title = 2131362152;
    public static int hero_title_row = 2131362153;
    public static int hero_year = 2131362154;
    public static int home_cinematic_compose = 2131362160;
    public static int home_error = 2131362161;
    public static int home_error_text = 2131362162;
    public static int home_fragment_container = 2131362163;
    public static int home_list = 2131362164;
    public static int home_progress = 2131362165;
    public static int home_retry_btn = 2131362166;
    public static int home_root = 2131362167;
    public static int home_status_text = 2131362168;
    public static int home_swipe_refresh = 2131362169;
    public static int home_text = 2131362170;
    public static int home_title_text = 2131362171;
    public static int links_container = 2131362202;
    public static int links_scroll = 2131362203;
    public static int main_content = 2131362207;
    public static int menu_icon = 2131362235;
    public static int menu_item_root = 2131362236;
    public static int menu_list = 2131362237;
    public static int menu_title = 2131362238;
    public static int progress = 2131362328;
    public static int progress_fill = 2131362330;
    public static int progress_track = 2131362332;
    public static int purchase_container = 2131362333;
    public static int retry_btn = 2131362338;
    public static int right_drawer = 2131362342;
    public static int root_drawer = 2131362345;
    public static int search_container = 2131362362;
    public static int section_list = 2131362369;
    public static int section_more = 2131362370;
    public static int section_title = 2131362371;
    public static int splash_container = 2131362393;
    public static int splash_logo = 2131362394;
    public static int splash_logo_host = 2131362395;
    public static int stage_text = 2131362405;
    public static int tab_account = 2131362421;
    public static int tab_account_icon = 2131362422;
    public static int tab_account_label = 2131362423;
    public static int tab_archive = 2131362424;
    public static int tab_archive_icon = 2131362425;
    public static int tab_archive_label = 2131362426;
    public static int tab_download = 2131362427;
    public static int tab_download_icon = 2131362428;
    public static int tab_download_label = 2131362429;
    public static int tab_home = 2131362430;
    public static int tab_home_icon = 2131362431;
    public static int tab_home_label = 2131362432;
    public static int tab_lists = 2131362433;
    public static int tab_lists_icon = 2131362434;
    public static int tab_lists_label = 2131362435;
    public static int tab_placeholder_text = 2131362436;
    public static int task_info_line = 2131362450;
    public static int task_pause_resume = 2131362451;
    public static int task_poster = 2131362452;
    public static int task_progress = 2131362453;
    public static int task_row_content = 2131362454;
    public static int task_title = 2131362455;
    public static int top_header = 2131362480;
    public static int version_text = 2131362495;

    private id() {}
  }

  public static final class layout {
    public static int activity_downloads = 2131558428;
    public static int activity_dalredor_downloader = 2131558429;
    public static int activity_main = 2131558430;
    public static int activity_purchase = 2131558431;
    public static int activity_search = 2131558432;
    public static int activity_splash = 2131558433;
    public static int fragment_dalredor_downloader = 2131558460;
    public static int fragment_home = 2131558461;
    public static int history_card_item = 2131558462;
    public static int home_card_item = 2131558463;
    public static int home_section_cinematic = 2131558464;
    public static int home_section_hero = 2131558465;
    public static int home_section_row = 2131558466;
    public static int home_section_text = 2131558467;
    public static int item_dalredor_download_task = 2131558470;
    public static int menu_item = 2131558490;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;

    private mipmap() {}
  }

  public static final class raw {
    public static int isrg_root_x1 = 2131820545;
    public static int isrg_root_x2 = 2131820546;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886108;
    public static int gcm_defaultSenderId = 2131886212;
    public static int google_api_key = 2131886213;
    public static int google_app_id = 2131886214;
    public static int google_crash_reporting_api_key = 2131886215;
    public static int google_storage_bucket = 2131886216;
    public static int project_id = 2131886393;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951627;
    public static int AppTheme_Base = 2131951628;
    public static int FkWindowAnimation = 2131951941;
    public static int ShapeAppearanceOverlay_DalreDorTV_Card = 2131952057;
    public static int TextAppearance_DalreDor_Body = 2131952127;
    public static int TextAppearance_DalreDor_Caption = 2131952128;
    public static int TextAppearance_DalreDor_Display = 2131952129;
    public static int TextAppearance_DalreDor_FaNum = 2131952130;
    public static int TextAppearance_DalreDor_Headline = 2131952131;
    public static int TextAppearance_DalreDor_Label = 2131952132;
    public static int TextAppearance_DalreDor_Title = 2131952133;
    public static int Widget_DalreDor_Button = 2131952492;
    public static int Widget_DalreDor_EditText = 2131952493;
    public static int Widget_DalreDor_TextView = 2131952494;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2132082688;
    public static int file_paths = 2132082689;
    public static int network_security_config = 2132082690;

    private xml() {}
  }
}
