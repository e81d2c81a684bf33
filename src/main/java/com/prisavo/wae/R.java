package com.prisavo.wae;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int base_slide_remain = 2130837518;
        public static final int base_slide_right_in = 2130837519;
        public static final int base_slide_right_out = 2130837520;
        public static final int webview_start = 2130837538;

        private anim() {
        }
    }

    public static final class color {
        public static final int nomaden_bg = 2131034183;

        private color() {
        }
    }

    public static final class drawable {
        public static final int aimation_list = 2131165270;
        public static final int android_default_icon = 2131165273;
        public static final int app = 2131165274;
        public static final int app_default = 2131165275;
        public static final int bg = 2131165276;
        public static final int bgsel = 2131165277;
        public static final int colorsel = 2131165291;
        public static final int editsel = 2131165292;
        public static final int frame01 = 2131165372;
        public static final int frame02 = 2131165373;
        public static final int frame03 = 2131165374;
        public static final int frame04 = 2131165375;
        public static final int frame05 = 2131165376;
        public static final int frame06 = 2131165377;
        public static final int frame07 = 2131165378;
        public static final int frame08 = 2131165379;
        public static final int frame09 = 2131165380;
        public static final int frame10 = 2131165381;
        public static final int frame11 = 2131165382;
        public static final int frame12 = 2131165383;
        public static final int frame13 = 2131165384;
        public static final int frame14 = 2131165385;
        public static final int frame15 = 2131165386;
        public static final int frame16 = 2131165387;
        public static final int frame17 = 2131165388;
        public static final int frame18 = 2131165389;
        public static final int frame19 = 2131165390;
        public static final int frame20 = 2131165391;
        public static final int frame21 = 2131165392;
        public static final int frame22 = 2131165393;
        public static final int frame23 = 2131165394;
        public static final int frame24 = 2131165395;
        public static final int ic_launcher = 2131165403;
        public static final int logo = 2131165459;
        public static final int shadow_bottom_center = 2131165473;
        public static final int top = 2131165480;
        public static final int transparentdrawable = 2131165481;

        private drawable() {
        }
    }

    public static final class id {
        public static final int animationIV = 2131296329;
        public static final int htmldialog = 2131296458;
        public static final int inputedittext = 2131296468;

        private id() {
        }
    }

    public static final class layout {
        public static final int anima = 2131492892;
        public static final int htmldialog = 2131492928;
        public static final int prompt_input = 2131492980;

        private layout() {
        }
    }

    public static final class style {
        public static final int MyAlertDialogTheme = 2131689668;
        public static final int MyAlertDialogTitle = 2131689669;
        public static final int MyAlertTextAppearance = 2131689670;
        public static final int MyButtonBar = 2131689671;
        public static final int MyDialogButton = 2131689672;

        private style() {
        }
    }
}
