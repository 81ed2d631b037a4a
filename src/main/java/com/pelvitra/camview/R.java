package com.pelvitra.camview;

public final class R {
    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent_light = 0x7f010001;
        public static final int bar = 0x7f010002;
        public static final int bg = 0x7f010003;
        public static final int brand_grey = 0x7f010004;
        public static final int btn_text = 0x7f010005;
        public static final int btn_text_alert = 0x7f010006;
        public static final int icon_bg = 0x7f010007;
        public static final int menu_text = 0x7f010008;
        public static final int muted = 0x7f010009;
        public static final int row_text = 0x7f01000a;
        public static final int row_value = 0x7f01000b;
        public static final int text = 0x7f01000c;
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
        public static final int bar_overlay = 0x7f020001;
        public static final int btn_bg = 0x7f020002;
        public static final int btn_on_bg = 0x7f020003;
        public static final int dialog_bg = 0x7f020004;
        public static final int dialog_item_sel = 0x7f020005;
        public static final int gb_badge = 0x7f020006;
        public static final int hint_bg = 0x7f020007;
        public static final int ic_apps = 0x7f020008;
        public static final int ic_bell = 0x7f020009;
        public static final int ic_cam = 0x7f02000a;
        public static final int ic_check = 0x7f02000b;
        public static final int ic_cycle = 0x7f02000c;
        public static final int ic_display = 0x7f02000d;
        public static final int ic_eye = 0x7f02000e;
        public static final int ic_fullscreen = 0x7f02000f;
        public static final int ic_gauge = 0x7f020010;
        public static final int ic_gear = 0x7f020011;
        public static final int ic_globe = 0x7f020012;
        public static final int ic_grid = 0x7f020013;
        public static final int ic_heart = 0x7f020014;
        public static final int ic_home = 0x7f020015;
        public static final int ic_info = 0x7f020016;
        public static final int ic_list = 0x7f020017;
        public static final int ic_lock = 0x7f020018;
        public static final int ic_motion = 0x7f020019;
        public static final int ic_palette = 0x7f02001a;
        public static final int ic_person = 0x7f02001b;
        public static final int ic_phone = 0x7f02001c;
        public static final int ic_photo = 0x7f02001d;
        public static final int ic_power = 0x7f02001e;
        public static final int ic_rec = 0x7f02001f;
        public static final int ic_replay = 0x7f020020;
        public static final int ic_save = 0x7f020021;
        public static final int ic_search = 0x7f020022;
        public static final int ic_share = 0x7f020023;
        public static final int ic_shield = 0x7f020024;
        public static final int ic_speaker = 0x7f020025;
        public static final int ic_tv = 0x7f020026;
        public static final int menu_bg = 0x7f020027;
        public static final int menu_on_bg = 0x7f020028;
        public static final int osd_back = 0x7f020029;
        public static final int osd_bell = 0x7f02002a;
        public static final int osd_cam = 0x7f02002b;
        public static final int osd_camedit = 0x7f02002c;
        public static final int osd_edit = 0x7f02002d;
        public static final int osd_exit = 0x7f02002e;
        public static final int osd_gallery = 0x7f02002f;
        public static final int osd_hd = 0x7f020030;
        public static final int osd_hide = 0x7f020031;
        public static final int osd_more = 0x7f020032;
        public static final int osd_mute = 0x7f020033;
        public static final int osd_pin = 0x7f020034;
        public static final int osd_ptz = 0x7f020035;
        public static final int osd_r30 = 0x7f020036;
        public static final int osd_rec = 0x7f020037;
        public static final int osd_save = 0x7f020038;
        public static final int osd_set = 0x7f020039;
        public static final int osd_speed = 0x7f02003a;
        public static final int osd_vol = 0x7f02003b;
        public static final int osd_zoom = 0x7f02003c;
        public static final int row_bg = 0x7f02003d;
        public static final int set_row_bg = 0x7f02003e;
        public static final int tile_focus = 0x7f02003f;
        public static final int tip_alert = 0x7f020040;
        public static final int tip_camfull = 0x7f020041;
        public static final int tip_clip = 0x7f020042;
        public static final int tip_match = 0x7f020043;
        public static final int tip_mosaic = 0x7f020044;
        public static final int tm_row = 0x7f020045;
        public static final int tm_sel = 0x7f020046;
        public static final int tv_row_sel = 0x7f020047;
        public static final int wordmark_dark = 0x7f020048;
    }

    public static final class id {
        public static final int app_logo = 0x7f030000;
        public static final int app_title = 0x7f030001;
        public static final int brand_hint = 0x7f030002;
        public static final int btn_add = 0x7f030003;
        public static final int btn_alerts = 0x7f030004;
        public static final int btn_armed = 0x7f030005;
        public static final int btn_cancel = 0x7f030006;
        public static final int btn_delete = 0x7f030007;
        public static final int btn_events = 0x7f030008;
        public static final int btn_home = 0x7f030009;
        public static final int btn_layout = 0x7f03000a;
        public static final int btn_nav_apps = 0x7f03000b;
        public static final int btn_nav_rec = 0x7f03000c;
        public static final int btn_nav_search = 0x7f03000d;
        public static final int btn_nav_tv = 0x7f03000e;
        public static final int btn_next = 0x7f03000f;
        public static final int btn_prev = 0x7f030010;
        public static final int btn_quick = 0x7f030011;
        public static final int btn_rescan = 0x7f030012;
        public static final int btn_save = 0x7f030013;
        public static final int btn_scan = 0x7f030014;
        public static final int btn_settings = 0x7f030015;
        public static final int btn_test = 0x7f030016;
        public static final int btn_tour = 0x7f030017;
        public static final int btn_tv = 0x7f030018;
        public static final int btn_zone = 0x7f030019;
        public static final int empty = 0x7f03001a;
        public static final int f_brand = 0x7f03001b;
        public static final int f_channel = 0x7f03001c;
        public static final int f_count = 0x7f03001d;
        public static final int f_custom = 0x7f03001e;
        public static final int f_custom_sub = 0x7f03001f;
        public static final int f_host = 0x7f030020;
        public static final int f_http = 0x7f030021;
        public static final int f_name = 0x7f030022;
        public static final int f_pass = 0x7f030023;
        public static final int f_port = 0x7f030024;
        public static final int f_user = 0x7f030025;
        public static final int f_zone = 0x7f030026;
        public static final int flash = 0x7f030027;
        public static final int grid_host = 0x7f030028;
        public static final int group_count = 0x7f030029;
        public static final int group_custom = 0x7f03002a;
        public static final int group_standard = 0x7f03002b;
        public static final int menu_head = 0x7f03002c;
        public static final int menu_hint = 0x7f03002d;
        public static final int menu_scroll = 0x7f03002e;
        public static final int message = 0x7f03002f;
        public static final int page_label = 0x7f030030;
        public static final int page_row = 0x7f030031;
        public static final int preview_status = 0x7f030032;
        public static final int preview_video = 0x7f030033;
        public static final int root = 0x7f030034;
        public static final int root_col = 0x7f030035;
        public static final int scan_list = 0x7f030036;
        public static final int scan_progress = 0x7f030037;
        public static final int scan_status = 0x7f030038;
        public static final int status = 0x7f030039;
        public static final int tile_label = 0x7f03003a;
        public static final int tile_status = 0x7f03003b;
        public static final int tile_video = 0x7f03003c;
        public static final int title = 0x7f03003d;
        public static final int top_bar = 0x7f03003e;
        public static final int url_preview = 0x7f03003f;
        public static final int video = 0x7f030040;
    }

    public static final class layout {
        public static final int activity_edit = 0x7f040000;
        public static final int activity_main = 0x7f040001;
        public static final int activity_player = 0x7f040002;
        public static final int activity_scan = 0x7f040003;
        public static final int tile_camera = 0x7f040004;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_fg = 0x7f050001;
    }

    public static final class raw {
        public static final int dashboard = 0x7f060000;
        public static final int web = 0x7f060001;
    }

    public static final class string {
        public static final int add = 0x7f070000;
        public static final int add_title = 0x7f070001;
        public static final int app_name = 0x7f070002;
        public static final int edit_title = 0x7f070003;
        public static final int empty = 0x7f070004;
        public static final int layout_btn = 0x7f070005;
        public static final int page_label = 0x7f070006;
        public static final int scan = 0x7f070007;
        public static final int tour_off = 0x7f070008;
        public static final int tour_on = 0x7f070009;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int CamDialog = 0x7f080001;
        public static final int CamDialogButton = 0x7f080002;
        public static final int CamDialogItem = 0x7f080003;
        public static final int CamDialogTitle = 0x7f080004;
        public static final int Field = 0x7f080005;
        public static final int Label = 0x7f080006;
        public static final int MenuItem = 0x7f080007;
        public static final int TvButton = 0x7f080008;
    }

}
