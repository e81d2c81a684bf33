package com.talmefen.ott.v2017.mkilautv;

public final class R {

    public static final class drawable {
        public static final int klogo = 2131165427;
        public static final int leotvpro = 2131165428;
        public static final int leotvxtream = 2131165429;
        public static final int smarttvbanner = 2131165475;
        public static final int xtream2 = 2131165482;
        public static final int xtream2banner = 2131165483;

        private drawable() {
        }
    }

    public static final class string {
        public static final int capp_name = 2131623965;

        private string() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131820544;

        private xml() {
        }
    }

    private R() {
    }
}
