package com.taldalor.translator.demo;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int taldalor_auto_detect = 2130968598;
        public static int taldalor_bubble_icon = 2130968599;
        public static int taldalor_business = 2130968600;
        public static int taldalor_copy_result = 2130968601;
        public static int taldalor_flag_ar = 2130968602;
        public static int taldalor_flag_de = 2130968603;
        public static int taldalor_flag_en = 2130968604;
        public static int taldalor_flag_es = 2130968605;
        public static int taldalor_flag_fr = 2130968606;
        public static int taldalor_flag_it = 2130968607;
        public static int taldalor_flag_ja = 2130968608;
        public static int taldalor_flag_ko = 2130968609;
        public static int taldalor_flag_nl = 2130968610;
        public static int taldalor_flag_pt = 2130968611;
        public static int taldalor_flag_ru = 2130968612;
        public static int taldalor_flag_zh = 2130968613;
        public static int taldalor_header_icon = 2130968614;
        public static int taldalor_hero_banner = 2130968615;
        public static int taldalor_hero_cloud = 2130968616;
        public static int taldalor_hero_travel = 2130968617;
        public static int taldalor_hero_voice = 2130968618;
        public static int taldalor_live_translation = 2130968619;
        public static int taldalor_lock = 2130968620;
        public static int taldalor_nav_account = 2130968621;
        public static int taldalor_nav_history = 2130968622;
        public static int taldalor_nav_home = 2130968623;
        public static int taldalor_nav_session = 2130968624;
        public static int taldalor_nav_tools = 2130968625;
        public static int taldalor_scene_airport = 2130968626;
        public static int taldalor_scene_business = 2130968627;
        public static int taldalor_scene_emergency = 2130968628;
        public static int taldalor_scene_hotel = 2130968629;
        public static int taldalor_scene_restaurant = 2130968630;
        public static int taldalor_scene_shopping = 2130968631;
        public static int taldalor_scene_transport = 2130968632;
        public static int taldalor_splash_logo = 2130968633;
        public static int taldalor_splash_start = 2130968634;
        public static int taldalor_stop_voice = 2130968635;
        public static int taldalor_text_input = 2130968636;
        public static int taldalor_tool_check = 2130968637;
        public static int taldalor_tool_conversation = 2130968638;
        public static int taldalor_tool_help = 2130968639;
        public static int taldalor_tool_history = 2130968640;
        public static int taldalor_tool_photo = 2130968641;
        public static int taldalor_tool_phrasebook = 2130968642;
        public static int taldalor_tool_privacy = 2130968643;
        public static int taldalor_tool_replay = 2130968644;
        public static int taldalor_tool_usage = 2130968645;
        public static int taldalor_tool_voice = 2130968646;
        public static int taldalor_translate_voice = 2130968647;
        public static int taldalor_translation_result = 2130968648;
        public static int taldalor_tts_replay = 2130968649;
        public static int taldalor_unlock = 2130968650;
        public static int taldalor_voice_auto = 2130968651;
        public static int taldalor_voice_female = 2130968652;
        public static int taldalor_voice_male = 2130968653;
        public static int taldalor_voice_natural = 2130968654;
        public static int zr_wordmark = 2130968655;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        public static int taldalor_launcher = 2131230722;
        public static int taldalor_launcher_round = 2131230723;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296259;
        public static int app_name_full = 2131296260;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TALDALORTranslatorDemo = 2131361801;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
    }
}
