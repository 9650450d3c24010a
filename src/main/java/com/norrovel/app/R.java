package com.norrovel.app;

/** Application-level resource IDs wrapper. */
public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 2131099702;
        public static int launch_paper = 2131099703;

        private color() {
        }
    }

    public static final class drawable {
        public static int bright_note_icon = 2131230806;
        public static int icon_foreground = 2131230823;
        public static int launch_background = 2131230824;
        public static int launch_transparent = 2131230825;
        public static int wechat_donation = 2131230841;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppStartingTheme = 2131689477;
        public static int AppTheme = 2131689478;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;

        private xml() {
        }
    }
}
