package com.lanvitec.pricechecker;

public final class R {
    public static final class color {
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;

        private color() {
        }
    }

    public static final class drawable {
        public static int default_logo = 2130968578;
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int settings_placeholder = 2130968600;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int log_page = 2131296256;
        public static int settings_page = 2131296257;
        public static int test_page = 2131296258;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PriceChecker = 2131427338;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int device_admin_receiver = 2131558402;

        private xml() {
        }
    }

    private R() {
    }
}
