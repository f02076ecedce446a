package de.norrolio.OBELISKtop3;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs       = 0x7f010000;
        public static int load_local_libs    = 0x7f010001;
        public static int qt_libs            = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_name           = 0x7f050000;
        public static int banner_background  = 0x7f050001;
        public static int icon               = 0x7f050002;
        public static int splash_screen      = 0x7f05000f;
        public static int norrolio_logo        = 0x7f050010;
    }

    public static final class string {
        private string() {}

        public static int bundle_local_qt_libs         = 0x7f090000;
        public static int fatal_error_msg              = 0x7f090001;
        public static int static_init_classes          = 0x7f090002;
        public static int system_libs_prefix           = 0x7f090004;
        public static int unsupported_android_version  = 0x7f090005;
        public static int use_local_qt_libs            = 0x7f090006;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths     = 0x7f0c0000;
    }
}
