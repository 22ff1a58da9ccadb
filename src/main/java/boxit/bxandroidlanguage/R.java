package boxit.bxandroidlanguage;

/**
 * Android resource class
 */

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 0x7f020003;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f040011;
        public static final int notification_icon_bg_color = 0x7f040012;

        private color() {}
    }

    public static final class dimen {
        public static final int notification_action_icon_size = 0x7f05000f;
        public static final int notification_action_text_size = 0x7f050010;
        public static final int notification_big_circle_margin = 0x7f050011;
        public static final int notification_content_margin_start = 0x7f050012;
        public static final int notification_large_icon_height = 0x7f050013;
        public static final int notification_large_icon_width = 0x7f050014;
        public static final int notification_main_column_padding_top = 0x7f050015;
        public static final int notification_media_narrow_margin = 0x7f050016;
        public static final int notification_right_icon_size = 0x7f050017;
        public static final int notification_right_side_padding_top = 0x7f050018;
        public static final int notification_small_icon_background_padding = 0x7f050019;
        public static final int notification_small_icon_size_as_large = 0x7f05001a;
        public static final int notification_subtext_size = 0x7f05001b;
        public static final int notification_top_pad = 0x7f05001c;
        public static final int notification_top_pad_large_text = 0x7f05001d;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f06001a;
        public static final int notification_bg = 0x7f06001b;
        public static final int notification_bg_low = 0x7f06001c;
        public static final int notification_bg_low_normal = 0x7f06001d;
        public static final int notification_bg_low_pressed = 0x7f06001e;
        public static final int notification_bg_normal = 0x7f06001f;
        public static final int notification_bg_normal_pressed = 0x7f060020;
        public static final int notification_icon_background = 0x7f060021;
        public static final int notification_template_icon_bg = 0x7f060022;
        public static final int notification_template_icon_low_bg = 0x7f060023;
        public static final int notification_tile_bg = 0x7f060024;
        public static final int notify_panel_notification_icon_bg = 0x7f060025;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 0x7f070021;
        public static final int action_divider = 0x7f070022;
        public static final int action_image = 0x7f070023;
        public static final int action_text = 0x7f070024;
        public static final int actions = 0x7f070025;
        public static final int chronometer = 0x7f070030;
        public static final int icon = 0x7f070034;
        public static final int icon_group = 0x7f070035;
        public static final int info = 0x7f070037;
        public static final int line1 = 0x7f07003c;
        public static final int line3 = 0x7f07003d;
        public static final int none = 0x7f07003e;
        public static final int normal = 0x7f07003f;
        public static final int notification_background = 0x7f070040;
        public static final int notification_main_column = 0x7f070041;
        public static final int notification_main_column_container = 0x7f070042;
        public static final int right_icon = 0x7f070043;
        public static final int right_side = 0x7f070044;
        public static final int text = 0x7f070053;
        public static final int text2 = 0x7f070054;
        public static final int time = 0x7f070055;
        public static final int title = 0x7f070056;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f080001;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f090004;
        public static final int notification_action_tombstone = 0x7f090005;
        public static final int notification_template_custom_big = 0x7f090006;
        public static final int notification_template_icon_group = 0x7f090007;
        public static final int notification_template_part_chronometer = 0x7f090008;
        public static final int notification_template_part_time = 0x7f090009;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0c0042;

        private string() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;

        static {
            ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130837507, 2130837529};
        }

        private styleable() {}
    }
}
