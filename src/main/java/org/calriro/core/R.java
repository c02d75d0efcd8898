package org.calriro.core;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_monochrome = 0x7f020001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f040000;
        public static int full_backup_rules = 0x7f040001;
    }
}
