package com.briralor.android;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2130968579;
        public static int hint_back = 2130968630;
        public static int hint_select = 2130968633;
        public static int hint_confirm = 2130968631;
        public static int hint_section = 2130968632;
        public static int menu_start = 2130968677;
        public static int menu_graphics = 2130968675;
        public static int menu_controls = 2130968673;
        public static int menu_options = 2130968676;
        public static int menu_exit = 2130968674;
        public static int sec_launcher = 2130968697;
        public static int sec_game_data = 2130968694;
        public static int sec_graphics = 2130968696;
        public static int sec_gamepad = 2130968695;
        public static int sec_driver_cache = 2130968692;
        public static int sec_logs = 2130968698;
        public static int sec_engine = 2130968693;
        public static int sec_about = 2130968691;
        public static int cat_choose_game = 2130968603;
        public static int cat_game_imported = 2130968605;
        public static int cat_graphics = 2130968606;
        public static int cat_graphics_controls = 2130968607;
        public static int cat_tweaks = 2130968609;
        public static int cat_logs = 2130968608;
        public static int cat_about = 2130968602;
        public static int cat_exit = 2130968604;
        public static int btn_play = 2130968597;
        public static int btn_close = 2130968587;
        public static int btn_cancel = 2130968585;
        public static int btn_repo = 2130968599;
        public static int label_resolution = 2130968667;
        public static int label_framerate = 2130968659;
        public static int label_aa = 2130968656;
        public static int label_upscale = 2130968670;
        public static int label_preset = 2130968665;
        public static int label_winfg = 2130968672;
        public static int label_vulkan = 2130968671;
        public static int label_touch = 2130968669;
        public static int label_gamepad = 2130968660;
        public static int label_popup = 2130968664;
        public static int label_hud = 2130968661;
        public static int label_repo = 2130968666;
        public static int label_clear_cache = 2130968657;
        public static int label_language = 2130968662;
        public static int btn_copy_log = 2130968588;
        public static int btn_export_log = 2130968590;
        public static int setting_driver = 2130968701;
        public static int drv_auto = 2130968610;
        public static int drv_custom = 2130968611;
        public static int drv_system = 2130968616;
        public static int drv_turnip = 2130968617;
        public static int drv_import_failed = 2130968612;
        public static int drv_import_no_so = 2130968613;
        public static int drv_imported = 2130968614;
        public static int drv_removed = 2130968615;
        public static int btn_import_driver = 2130968591;
        public static int btn_remove_driver = 2130968598;
        public static int status_ready_to_play = 2130968729;
        public static int status_data_found = 2130968718;
        public static int status_no_data = 2130968726;
        public static int status_source_hub = 2130968730;
        public static int status_source_sdcard = 2130968732;
        public static int status_source_internal = 2130968731;
        public static int btn_import_folder = 2130968592;
        public static int btn_import_pack = 2130968593;
        public static int imp_extract_failed = 2130968639;
        public static int imp_extract_cancelled = 2130968638;
        public static int imp_low_space = 2130968641;
        public static int imp_low_space_extract = 2130968642;
        public static int btn_reset_pad = 2130968600;
        public static int btn_customize_pad = 2130968589;
        public static int help_text = 2130968629;
        public static int imp_pack_done = 2130968644;
        public static int imp_pack_incomplete = 2130968645;
        public static int imp_pack_no_exe = 2130968646;
        public static int imp_missing_files = 2130968643;
        public static int imp_failed = 2130968640;
        public static int imp_cancelled = 2130968636;
        public static int imp_done = 2130968637;
        public static int boot_jit_cached = 2130968580;
        public static int boot_jit_compiling = 2130968581;
        public static int boot_jit_init = 2130968582;
        public static int boot_jit_title = 2130968583;
        public static int boot_stuck_hint = 2130968584;
        public static int btn_clear_jit_cache = 2130968586;
        public static int status_jit_cache_cleared = 2130968719;
        public static int status_jit_cache_empty = 2130968720;
        public static int unofficial_port = 2130968739;
        public static int res_native = 2130968690;
        public static int setting_res = 2130968709;
        public static int setting_fps = 2130968702;
        public static int setting_aa = 2130968699;
        public static int aa_fxaa = 2130968576;
        public static int aa_smaa = 2130968577;
        public static int subtitle_lazy = 2130968734;
        public static int upscale_fsr1 = 2130968741;
        public static int upscale_sgsr1 = 2130968742;
        public static int setting_upscale = 2130968712;
        public static int setting_winfg = 2130968713;
        public static int title_rise_of_the = 2130968736;
        public static int label_dof = 2130968658;
        public static int setting_dof = 2130968700;
        public static int label_motion_blur = 2130968663;
        public static int setting_motion_blur = 2130968706;
        public static int preset_low = 2130968685;
        public static int preset_balanced = 2130968683;
        public static int preset_high = 2130968684;
        public static int setting_preset = 2130968708;
        public static int sharpen_low = 2130968717;
        public static int sharpen_default = 2130968715;
        public static int sharpen_high = 2130968716;
        public static int setting_sharpen = 2130968710;
        public static int title_tomb_raider = 2130968737;
        public static int label_sharpen = 2130968668;
        public static int pad_editor_title = 2130968680;
        public static int pad_editor_saved = 2130968679;
        public static int btn_pad_editor_done = 2130968595;
        public static int btn_pad_editor_cancel = 2130968594;
        public static int btn_pad_editor_reset = 2130968596;
        public static int imp_write_failed = 2130968647;
        public static int imp_zip_bad_method = 2130968650;
        public static int imp_zip_bad_entry = 2130968648;
        public static int imp_zip_bad_local = 2130968649;
        public static int imp_zip_bad_z64 = 2130968651;
        public static int imp_zip_cd_too_large = 2130968652;
        public static int imp_zip_eof = 2130968653;
        public static int imp_zip_no_cd = 2130968654;
        public static int imp_zip_too_small = 2130968655;
        public static int status_pack_unreadable = 2130968727;
        public static int status_pack_unreadable_err = 2130968728;
        public static int status_log_exported = 2130968725;
        public static int status_log_downloaded = 2130968722;
        public static int status_log_export_failed = 2130968724;
        public static int status_log_copied = 2130968721;
        public static int status_log_empty = 2130968723;
        public static int unofficial_port_sub = 2130968740;
        public static int hud_on = 2130968635;
        public static int hud_off = 2130968634;
        public static int setting_hud = 2130968704;
        public static int touch_on = 2130968738;
        public static int setting_touch = 2130968711;
        public static int fps_30 = 2130968620;
        public static int fps_60 = 2130968621;
        public static int fps_90 = 2130968622;
        public static int fps_120 = 2130968619;
        public static int setting_language = 2130968705;
        public static int enter_yes = 2130968618;
        public static int gamepad_none = 2130968626;
        public static int gamepad_connected = 2130968623;
        public static int gamepad_generic = 2130968625;
        public static int gamepad_plus_more = 2130968628;
        public static int subtitle_aot = 2130968733;
        public static int build_info = 2130968601;
        public static int not_ready = 2130968678;
        public static int setting_pad_popup = 2130968707;
        public static int progress_copying = 2130968687;
        public static int progress_extracting = 2130968688;
        public static int gamepad_disconnected = 2130968624;
        public static int preview_caption = 2130968686;
        public static int tap_to_start = 2130968735;
        public static int setting_gamepad = 2130968703;
        public static int settings_header = 2130968714;
        public static int ready_to_launch = 2130968689;
        public static int about_text = 2130968578;
        public static int pad_reset_done = 2130968682;
        public static int gamepad_none_hint = 2130968627;
        public static int pad_hints = 2130968681;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
        public static int ic_launcher_round = 2130903042;

        private mipmap() {}
    }

    public static final class drawable {
        public static int launcher_bg = 2130837504;
        public static int launcher_title = 2130837505;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {}
    }
}
