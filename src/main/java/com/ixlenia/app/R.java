package com.ixlenia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int cch_background = 2131099700;
        public static int ic_launcher_background = 2131099763;
        public static int vv_accent = 2131100613;
        public static int vv_badge_bg = 2131100614;
        public static int vv_bg = 2131100615;
        public static int vv_bg_end = 2131100616;
        public static int vv_bg_start = 2131100617;
        public static int vv_c_amber = 2131100618;
        public static int vv_c_blue = 2131100619;
        public static int vv_c_coral = 2131100620;
        public static int vv_c_cyan = 2131100621;
        public static int vv_c_green = 2131100622;
        public static int vv_c_slate = 2131100623;
        public static int vv_c_teal = 2131100624;
        public static int vv_divider = 2131100625;
        public static int vv_down = 2131100626;
        public static int vv_down_bg = 2131100627;
        public static int vv_muted = 2131100628;
        public static int vv_stroke = 2131100629;
        public static int vv_surface = 2131100630;
        public static int vv_text = 2131100631;
        public static int vv_text2 = 2131100632;
        public static int vv_tile = 2131100633;
        public static int vv_track = 2131100634;
        public static int vv_up = 2131100635;
        public static int vv_up_bg = 2131100636;

        private color() {}
    }

    public static final class dimen {
        public static int vv_radius = 2131166227;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int ic_stat_vv = 2131230903;
        public static int splash = 2131230979;
        public static int vv_badge = 2131230983;
        public static int vv_bg = 2131230984;
        public static int vv_chip_down = 2131230985;
        public static int vv_chip_down_bg = 2131230986;
        public static int vv_chip_up = 2131230987;
        public static int vv_chip_up_bg = 2131230988;
        public static int vv_daybox = 2131230989;
        public static int vv_daybox_today = 2131230990;
        public static int vv_donut_sample = 2131230991;
        public static int vv_dot = 2131230992;
        public static int vv_flag_bg = 2131230993;
        public static int vv_gauge_sample1 = 2131230994;
        public static int vv_gauge_sample2 = 2131230995;
        public static int vv_ic_bell = 2131230996;
        public static int vv_ic_calc = 2131230997;
        public static int vv_ic_calendar = 2131230998;
        public static int vv_ic_clip = 2131230999;
        public static int vv_ic_exchange = 2131231000;
        public static int vv_ic_history = 2131231001;
        public static int vv_ic_plus = 2131231002;
        public static int vv_ic_repeat = 2131231003;
        public static int vv_ic_trend = 2131231004;
        public static int vv_ic_wallet = 2131231005;
        public static int vv_icon_tile = 2131231006;
        public static int vv_logo = 2131231007;
        public static int vv_logo_ring = 2131231008;
        public static int vv_mini_down_sample = 2131231009;
        public static int vv_mini_up_sample = 2131231010;
        public static int vv_pill = 2131231011;
        public static int vv_sc_calc = 2131231012;
        public static int vv_sc_exchange = 2131231013;
        public static int vv_sc_tile_amber = 2131231014;
        public static int vv_sc_tile_blue = 2131231015;
        public static int vv_sc_tile_coral = 2131231016;
        public static int vv_sc_tile_cyan = 2131231017;
        public static int vv_sc_tile_green = 2131231018;
        public static int vv_sc_tile_teal = 2131231019;
        public static int vv_sc_trend = 2131231020;
        public static int vv_sc_wallet = 2131231021;
        public static int vv_spark_sample = 2131231022;
        public static int vv_spark_white_down_sample = 2131231023;
        public static int vv_spark_white_sample = 2131231024;
        public static int vv_tile = 2131231025;
        public static int vv_tile_blue = 2131231026;
        public static int vv_tile_cyan = 2131231027;
        public static int vv_tile_gold = 2131231028;
        public static int vv_tile_green = 2131231029;
        public static int vv_tile_orange = 2131231030;
        public static int vv_tile_red = 2131231031;
        public static int vv_tile_slate = 2131231032;
        public static int vv_tile_teal = 2131231033;
        public static int vv_widget_bg = 2131231034;

        private drawable() {}
    }

    public static final class font {
        public static int vv_display = 2131296256;
        public static int vv_medium = 2131296257;
        public static int vv_semibold = 2131296258;

        private font() {}
    }

    public static final class id {
        public static int a_add = 2131361809;
        public static int a_date = 2131361810;
        public static int a_day = 2131361811;
        public static int a_divider = 2131361812;
        public static int a_empty = 2131361813;
        public static int a_empty_text = 2131361814;
        public static int a_list = 2131361815;
        public static int a_month = 2131361816;
        public static int a_title = 2131361817;
        public static int a_wd = 2131361818;
        public static int al_badge = 2131361882;
        public static int al_empty = 2131361883;
        public static int al_empty_text = 2131361884;
        public static int al_gap = 2131361885;
        public static int al_gauge = 2131361886;
        public static int al_header = 2131361887;
        public static int al_icon = 2131361888;
        public static int al_list = 2131361889;
        public static int al_logo = 2131361890;
        public static int al_root = 2131361891;
        public static int al_sub = 2131361892;
        public static int al_title = 2131361893;
        public static int ar_box = 2131361904;
        public static int ar_clip = 2131361905;
        public static int ar_day = 2131361906;
        public static int ar_repeat = 2131361907;
        public static int ar_root = 2131361908;
        public static int ar_title = 2131361909;
        public static int ar_wd = 2131361910;
        public static int ar_when = 2131361911;
        public static int c_avatar = 2131361942;
        public static int c_badge = 2131361943;
        public static int c_chg = 2131361944;
        public static int c_foot = 2131361945;
        public static int c_logo = 2131361946;
        public static int c_name = 2131361947;
        public static int c_period = 2131361948;
        public static int c_price = 2131361949;
        public static int c_spark = 2131361950;
        public static int c_stats = 2131361951;
        public static int c_sym = 2131361952;
        public static int c_time = 2131361953;
        public static int p_chg = 2131362220;
        public static int p_foot = 2131362221;
        public static int p_inverse = 2131362222;
        public static int p_period = 2131362223;
        public static int p_rate = 2131362224;
        public static int p_spark = 2131362225;
        public static int p_time = 2131362226;
        public static int p_title = 2131362227;
        public static int row_badge = 2131362258;
        public static int row_change = 2131362259;
        public static int row_flag = 2131362260;
        public static int row_icon = 2131362261;
        public static int row_label = 2131362263;
        public static int row_root = 2131362264;
        public static int row_spark = 2131362265;
        public static int row_sub = 2131362266;
        public static int row_value = 2131362267;
        public static int s1 = 2131362269;
        public static int s1_icon = 2131362270;
        public static int s1_label = 2131362271;
        public static int s2 = 2131362272;
        public static int s2_icon = 2131362273;
        public static int s2_label = 2131362274;
        public static int s3 = 2131362275;
        public static int s3_icon = 2131362276;
        public static int s3_label = 2131362277;
        public static int s4 = 2131362278;
        public static int s4_icon = 2131362279;
        public static int s4_label = 2131362280;
        public static int vv_empty = 2131362416;
        public static int vv_list = 2131362417;
        public static int vv_root = 2131362418;
        public static int vv_time = 2131362419;
        public static int vv_title = 2131362420;
        public static int w_chg = 2131362421;
        public static int w_delta = 2131362422;
        public static int w_donut = 2131362423;
        public static int w_empty = 2131362424;
        public static int w_empty_text = 2131362425;
        public static int w_label = 2131362426;
        public static int w_list = 2131362427;
        public static int w_time = 2131362428;
        public static int w_title = 2131362429;
        public static int w_total = 2131362430;
        public static int w_value = 2131362431;
        public static int wr_badge = 2131362438;
        public static int wr_dot = 2131362439;
        public static int wr_icon = 2131362440;
        public static int wr_label = 2131362441;
        public static int wr_root = 2131362442;
        public static int wr_share = 2131362443;
        public static int wr_value = 2131362444;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558431;
        public static int vv_agenda = 2131558521;
        public static int vv_agenda_row = 2131558522;
        public static int vv_alert_row = 2131558523;
        public static int vv_alerts = 2131558524;
        public static int vv_crypto = 2131558525;
        public static int vv_crypto_small = 2131558526;
        public static int vv_pair = 2131558527;
        public static int vv_pair_small = 2131558528;
        public static int vv_preview_agenda = 2131558529;
        public static int vv_preview_alerts = 2131558530;
        public static int vv_preview_crypto = 2131558531;
        public static int vv_preview_pair = 2131558532;
        public static int vv_preview_rates = 2131558533;
        public static int vv_preview_wallet = 2131558534;
        public static int vv_row = 2131558535;
        public static int vv_shortcuts = 2131558536;
        public static int vv_wallet = 2131558537;
        public static int vv_wallet_row = 2131558538;
        public static int vv_widget = 2131558539;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
        public static int ic_launcher_round = 2131689476;

        private mipmap() {}
    }

    public static final class raw {
        public static int vv_font_licenses = 2131886082;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int custom_url_scheme = 2131951682;
        public static int package_name = 2131951820;
        public static int title_activity_main = 2131951836;
        public static int vv_ag_empty = 2131951837;
        public static int vv_al_empty = 2131951838;
        public static int vv_al_hit = 2131951839;
        public static int vv_al_now = 2131951840;
        public static int vv_alert_channel = 2131951841;
        public static int vv_days30 = 2131951842;
        public static int vv_days7 = 2131951843;
        public static int vv_market_channel = 2131951844;
        public static int vv_p_ag1 = 2131951845;
        public static int vv_p_ag2 = 2131951846;
        public static int vv_p_total = 2131951847;
        public static int vv_s_calc = 2131951848;
        public static int vv_s_crypto = 2131951849;
        public static int vv_s_currency = 2131951850;
        public static int vv_s_wallet = 2131951851;
        public static int vv_w_agenda_desc = 2131951852;
        public static int vv_w_agenda_label = 2131951853;
        public static int vv_w_alerts_desc = 2131951854;
        public static int vv_w_alerts_label = 2131951855;
        public static int vv_w_crypto_desc = 2131951856;
        public static int vv_w_crypto_label = 2131951857;
        public static int vv_w_pair_desc = 2131951858;
        public static int vv_w_pair_label = 2131951859;
        public static int vv_w_shortcuts_desc = 2131951860;
        public static int vv_w_shortcuts_label = 2131951861;
        public static int vv_w_wallet_desc = 2131951862;
        public static int vv_w_wallet_label = 2131951863;
        public static int vv_widget_description = 2131951864;
        public static int vv_widget_empty = 2131951865;
        public static int vv_widget_label = 2131951866;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2132017163;
        public static int AppTheme_NoActionBar = 2132017165;
        public static int AppTheme_NoActionBarBase = 2132017166;
        public static int AppTheme_NoActionBarLaunch = 2132017167;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132148225;
        public static int file_paths = 2132148226;
        public static int vv_shortcuts = 2132148234;
        public static int vv_w_agenda_info = 2132148235;
        public static int vv_w_alerts_info = 2132148236;
        public static int vv_w_crypto_info = 2132148237;
        public static int vv_w_pair_info = 2132148238;
        public static int vv_w_shortcuts_info = 2132148239;
        public static int vv_w_wallet_info = 2132148240;
        public static int vv_widget_info = 2132148241;

        private xml() {}
    }
}
