package com.example.scanwich;

/** Resource IDs. */
public final class R {
    private R() { }

    /** Color resources. */
    public static final class color {
        private color() { }
        public static int black = 2130968578;
        public static int purple_200 = 2130968598;
        public static int purple_500 = 2130968599;
        public static int purple_700 = 2130968600;
        public static int teal_200 = 2130968601;
        public static int teal_700 = 2130968602;
        public static int white = 2130968605;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 2131099677;
        public static int ic_launcher_foreground = 2131099678;
    }

    /** Mipmap resources. */
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
    }

    /** String resources. */
    public static final class string {
        private string() { }
        public static int app_name = 2131492865;
        public static int default_web_client_id = 2131492896;
        public static int gcm_defaultSenderId = 2131492901;
        public static int google_api_key = 2131492902;
        public static int google_app_id = 2131492903;
        public static int google_crash_reporting_api_key = 2131492904;
        public static int google_storage_bucket = 2131492905;
        public static int project_id = 2131492967;
    }

    /** Style resources. */
    public static final class style {
        private style() { }
        public static int Theme_Coloricam = 2131558410;
    }

    /** XML resources. */
    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
    }
}
