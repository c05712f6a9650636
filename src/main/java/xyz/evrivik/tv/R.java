package xyz.evrivik.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int FptvTheme = 0x7f0d0020;
    }

    public static final class drawable {
        private drawable() {}

        /** Launcher banner. */
        public static int banner = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}

        /** App launcher icon. */
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        /** FileProvider path table. */
        public static int file_paths = 0x7f0f0000;
    }
}
