package biz.mitalin.relaxino;

/**
 * Automatically regenerated with each build
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int heartblueglass = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
    }
    public static final class id {
        public static final int BTlabel1 = 0x7f07000f;
        public static final int beatTextView = 0x7f070008;
        public static final int close = 0x7f07000b;
        public static final int label = 0x7f07000d;
        public static final int menu_settings = 0x7f070010;
        public static final int open = 0x7f07000a;
        public static final int rateSeekBar = 0x7f070004;
        public static final int sentRateTextView = 0x7f070006;
        public static final int tableLayout = 0x7f070000;
        public static final int tableRow = 0x7f070001;
        public static final int tableRow0 = 0x7f070003;
        public static final int tableRow1 = 0x7f070005;
        public static final int tableRow2 = 0x7f070007;
        public static final int tableRow3 = 0x7f070009;
        public static final int tableRow4 = 0x7f07000c;
        public static final int tableRow5 = 0x7f07000e;
        public static final int targetTextView = 0x7f070002;
    }
    public static final class layout {
        public static final int relaxino1 = 0x7f030000;
    }
    public static final class menu {
        public static final int activity_main = 0x7f060000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int menu_settings = 0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
}
