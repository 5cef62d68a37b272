package com.norbelix.app;

/** @noinspection ALL*/
@SuppressWarnings("all")
public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7F060022;
        public static int golden = 0x7F06005E;
        public static int purple_200 = 0x7F06023D;
        public static int purple_500 = 0x7F06023E;
        public static int purple_700 = 0x7F06023F;
        public static int teal_200 = 0x7F06024D;
        public static int teal_700 = 0x7F06024E;
        public static int white = 0x7F060254;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F080069;
        public static int ic_launcher_foreground = 0x7F08006A;

        private drawable() {}
    }

    public static final class id {
        public static int WebView = 0x7F09000E;

        private id() {}
    }

    public static final class layout {
        public static int activity_splash = 0x7F0C001C;
        public static int activity_webview = 0x7F0C001D;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_fc = 0x7F0E0000;
        public static int ic_fc_round = 0x7F0E0001;
        public static int ic_launcher = 0x7F0E0002;
        public static int ic_launcher_foreground = 0x7F0E0003;
        public static int ic_launcher_round = 0x7F0E0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F10001C;

        private string() {}
    }

    public static final class style {
        public static int Theme_NorbelixApp = 0x7F1101F4;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7F130000;
        public static int data_extraction_rules = 0x7F130001;

        private xml() {}
    }

}
