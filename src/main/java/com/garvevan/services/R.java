package com.garvevan.services;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c001e;

        private string() {}
    }

    public static final class color {
        public static int purple_200 = 0x7f04004b;
        public static int purple_500 = 0x7f04004c;
        public static int purple_700 = 0x7f04004d;
        public static int teal_200 = 0x7f04005b;
        public static int teal_700 = 0x7f04005c;
        public static int black = 0x7f040020;
        public static int white = 0x7f040061;
        public static int s7sh_startup_background = 0x7f040050;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0002;
        public static int data_extraction_rules = 0x7f0f0000;
        public static int identity_file_paths = 0x7f0f0001;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        public static int s7sh_launcher = 0x7f0b0002;
        public static int s7sh_launcher_round = 0x7f0b0003;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060067;
        public static int ic_launcher_foreground = 0x7f060068;
        public static int s7sh_icon_background = 0x7f06007a;
        public static int s7sh_icon_foreground = 0x7f06007b;
        public static int s7sh_logo = 0x7f06007e;
        public static int s7sh_logo_full = 0x7f06007f;
        public static int s7sh_launcher_monochrome = 0x7f06007d;
        public static int s7sh_launcher_foreground = 0x7f06007c;
        public static int s7sh_system_splash_blank = 0x7f060080;
        public static int s7sh_icon_art = 0x7f060079;
        public static int ic_whatsapp = 0x7f06006a;
        public static int ic_instagram = 0x7f060066;
        public static int ic_telegram = 0x7f060069;
        public static int ic_youtube = 0x7f06006b;
        public static int ic_facebook = 0x7f060065;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_SyriaServices = 0x7f0d010d;

        private style() {}
    }
}
