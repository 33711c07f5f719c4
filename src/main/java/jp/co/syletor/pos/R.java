package jp.co.syletor.pos;

public final class R {

    private R() {
    }

    public static final class color {

        public static int gold = 0x7f050033;
        public static int green = 0x7f050034;
        public static int white = 0x7f05005b;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_fg = 0x7f07005d;
        public static int ic_print = 0x7f07005e;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0d001c;
        public static int print_bad_key = 0x7f0d0024;
        public static int print_failed = 0x7f0d0025;
        public static int print_offline_prefix = 0x7f0d0026;
        public static int print_title = 0x7f0d0027;
        public static int print_waiting = 0x7f0d0028;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_PrimePOS = 0x7f0e010a;

        private style() {
        }
    }
}
