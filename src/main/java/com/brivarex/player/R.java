package com.brivarex.player;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_music = 0x7f050006;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int update_file_paths = 0x7f0c0000;
    }
}
