package com.evmeno.browser;

public final class R {
    private R() {}

    public static final class drawable {
        public static int hop_launcher = 0x7f040000;

        private drawable() {}
    }

    public static final class string {
        public static int about_publisher = 0x7f080000;
        public static int about_version = 0x7f080001;
        public static int address_bar_position = 0x7f080002;
        public static int app_name = 0x7f080004;
        public static int blocking_detail = 0x7f080005;
        public static int blocking_title = 0x7f080006;
        public static int bookmarks_add = 0x7f080007;
        public static int bookmarks_import_failed = 0x7f080008;
        public static int bookmarks_import_file = 0x7f080009;
        public static int bookmarks_import_format = 0x7f08000a;
        public static int bookmarks_import_large = 0x7f08000b;
        public static int bookmarks_remove = 0x7f08000c;
        public static int bookmarks_saved = 0x7f08000d;
        public static int bookmarks_title = 0x7f08000e;
        public static int browser_back = 0x7f08000f;
        public static int browser_downloads = 0x7f080010;
        public static int browser_find = 0x7f080011;
        public static int browser_forward = 0x7f080012;
        public static int browser_home = 0x7f080013;
        public static int browser_more = 0x7f080014;
        public static int browser_reload = 0x7f080015;
        public static int browser_site_info = 0x7f080016;
        public static int browser_stop = 0x7f080017;
        public static int browser_zoom_decrease = 0x7f080018;
        public static int browser_zoom_increase = 0x7f080019;
        public static int browser_zoom_reset = 0x7f08001a;
        public static int browser_zoom_title = 0x7f08001b;
        public static int clear_data_body = 0x7f080023;
        public static int common_cancel = 0x7f080026;
        public static int common_clear = 0x7f080027;
        public static int common_close = 0x7f080028;
        public static int common_delete = 0x7f080029;
        public static int common_done = 0x7f08002a;
        public static int common_save = 0x7f08002b;
        public static int download_confirm = 0x7f08002e;
        public static int download_empty = 0x7f08002f;
        public static int download_failed = 0x7f080030;
        public static int download_finished = 0x7f080031;
        public static int download_open_failed = 0x7f080032;
        public static int download_private_persistence = 0x7f080033;
        public static int download_risk = 0x7f080034;
        public static int download_risk_body = 0x7f080035;
        public static int download_started = 0x7f080036;
        public static int empty_bookmarks = 0x7f080038;
        public static int empty_history = 0x7f080039;
        public static int error_page = 0x7f08003a;
        public static int error_page_body = 0x7f08003b;
        public static int error_retry = 0x7f08003c;
        public static int feedback_help = 0x7f08003d;
        public static int feedback_send = 0x7f08003e;
        public static int feedback_unavailable = 0x7f08003f;
        public static int find_matches = 0x7f080040;
        public static int find_next = 0x7f080041;
        public static int find_previous = 0x7f080042;
        public static int history_earlier = 0x7f080043;
        public static int history_title = 0x7f080044;
        public static int history_today = 0x7f080045;
        public static int history_yesterday = 0x7f080046;
        public static int home_add = 0x7f080047;
        public static int home_favorite_add = 0x7f080048;
        public static int home_favorite_exists = 0x7f080049;
        public static int home_favorite_saved = 0x7f08004a;
        public static int home_favorites = 0x7f08004b;
        public static int home_favorites_empty = 0x7f08004c;
        public static int home_gradient = 0x7f08004d;
        public static int home_more_title = 0x7f08004e;
        public static int home_popular_ai = 0x7f08004f;
        public static int home_popular_anime = 0x7f080050;
        public static int home_popular_games = 0x7f080051;
        public static int home_popular_learn = 0x7f080052;
        public static int home_popular_music = 0x7f080053;
        public static int home_popular_news = 0x7f080054;
        public static int home_popular_shopping = 0x7f080055;
        public static int home_popular_social = 0x7f080056;
        public static int home_popular_tools = 0x7f080057;
        public static int home_popular_travel = 0x7f080058;
        public static int home_popular_video = 0x7f080059;
        public static int home_popular_work = 0x7f08005a;
        public static int home_site_name = 0x7f08005b;
        public static int home_site_search = 0x7f08005c;
        public static int home_site_url = 0x7f08005d;
        public static int home_title = 0x7f08005e;
        public static int http_continue = 0x7f08005f;
        public static int intent_invalid_url = 0x7f080062;
        public static int library_no_matches = 0x7f080063;
        public static int library_search = 0x7f080064;
        public static int mac_clear_data = 0x7f08009e;
        public static int mac_default = 0x7f08009f;
        public static int onboarding_bottom = 0x7f0800a2;
        public static int onboarding_default = 0x7f0800a3;
        public static int onboarding_default_detail = 0x7f0800a4;
        public static int onboarding_default_success = 0x7f0800a5;
        public static int onboarding_finish = 0x7f0800a6;
        public static int onboarding_import = 0x7f0800a7;
        public static int onboarding_import_bookmark_count = 0x7f0800a8;
        public static int onboarding_import_chrome = 0x7f0800a9;
        public static int onboarding_import_working = 0x7f0800aa;
        public static int onboarding_layout = 0x7f0800ab;
        public static int onboarding_next = 0x7f0800ac;
        public static int onboarding_progress = 0x7f0800ad;
        public static int onboarding_promise = 0x7f0800ae;
        public static int onboarding_reopen = 0x7f0800af;
        public static int onboarding_skip_step = 0x7f0800b0;
        public static int onboarding_start = 0x7f0800b1;
        public static int onboarding_top = 0x7f0800b2;
        public static int onboarding_welcome = 0x7f0800b3;
        public static int passwords_body = 0x7f0800b4;
        public static int passwords_title = 0x7f0800b5;
        public static int passwords_unavailable = 0x7f0800b6;
        public static int privacy_http_warning = 0x7f0800b7;
        public static int privacy_https = 0x7f0800b8;
        public static int privacy_policy = 0x7f0800b9;
        public static int privacy_unavailable = 0x7f0800ba;
        public static int private_unavailable = 0x7f0800bb;
        public static int reader_title = 0x7f0800be;
        public static int reader_unavailable = 0x7f0800bf;
        public static int search_address = 0x7f0800c0;
        public static int search_engine_title = 0x7f0800c1;
        public static int search_open = 0x7f0800c2;
        public static int search_placeholder = 0x7f0800c3;
        public static int security_certificate_body = 0x7f0800c4;
        public static int security_certificate_title = 0x7f0800c5;
        public static int security_connection_http = 0x7f0800c6;
        public static int security_connection_https = 0x7f0800c7;
        public static int settings_about = 0x7f0800c9;
        public static int settings_browsing = 0x7f0800ca;
        public static int settings_clear_confirm = 0x7f0800cb;
        public static int settings_data = 0x7f0800cc;
        public static int settings_licenses = 0x7f0800cd;
        public static int settings_title = 0x7f0800ce;
        public static int storage_failed = 0x7f0800d3;
        public static int tabs_close = 0x7f0800d6;
        public static int tabs_limit = 0x7f0800d7;
        public static int tabs_new = 0x7f0800d8;
        public static int tabs_new_private = 0x7f0800d9;
        public static int tabs_normal = 0x7f0800da;
        public static int tabs_private = 0x7f0800db;
        public static int tabs_private_body = 0x7f0800dc;
        public static int tabs_title = 0x7f0800dd;
        public static int video_pause = 0x7f0800e1;
        public static int video_pip = 0x7f0800e2;
        public static int video_pip_failed = 0x7f0800e3;
        public static int zoom_percent = 0x7f0800e4;

        private string() {}
    }

    public static final class style {
        public static int Theme_Hop = 0x7f09000a;

        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 0x7f0b0000;

        private xml() {}
    }
}
