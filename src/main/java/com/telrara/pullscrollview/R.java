package com.telrara.pullscrollview;

public final class R {

    public static final class attr {
        public static final int header = 2130772224;
        public static final int headerHeight = 2130772225;
        public static final int headerVisibleHeight = 2130772226;
    }

    public static final class color {
        public static final int transparent = 2131230795;
        public static final int white = 2131230794;
    }

    public static final class drawable {
        public static final int add = 2130837566;
        public static final int arrow_up = 2130837577;
        public static final int avatar_default = 2130837578;
        public static final int button_bg_normal = 2130837597;
        public static final int button_bg_pressed = 2130837598;
        public static final int card_avatar_bar = 2130837600;
        public static final int card_whole = 2130837601;
        public static final int ic_launcher = 2130837673;
        public static final int scrollview_header = 2130837754;
        public static final int selector_btn = 2130837763;
    }

    public static final class id {
        public static final int attention_user = 2131492976;
        public static final int background_img = 2131492973;
        public static final int pulldown_scrollview_btn = 2131492971;
        public static final int scroll_view = 2131492974;
        public static final int scroll_view_head = 2131492975;
        public static final int stretch_scrollview_btn = 2131492972;
        public static final int table_layout = 2131492983;
        public static final int user_avatar = 2131492979;
        public static final int user_book = 2131492978;
        public static final int user_des = 2131492982;
        public static final int user_divider_layout = 2131492981;
        public static final int user_name = 2131492980;
        public static final int user_post = 2131492977;
    }

    public static final class layout {
        public static final int act_main = 2130903064;
        public static final int act_pull_down = 2130903065;
        public static final int act_stretch = 2130903066;
    }

    public static final class string {
        public static final int action_settings = 2131099686;
        public static final int add_attention = 2131099689;
        public static final int app_name = 2131099648;
        public static final int pulldown_scrollview = 2131099687;
        public static final int stretch_scrollview = 2131099688;
        public static final int user_book = 2131099691;
        public static final int user_des = 2131099693;
        public static final int user_name = 2131099692;
        public static final int user_post = 2131099690;
        public static final int user_recommend_tip = 2131099694;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }

    public static final class styleable {
        public static final int[] PullScrollView = { 2130772224, 2130772225, 2130772226 };
        public static final int PullScrollView_header = 0;
        public static final int PullScrollView_headerHeight = 1;
        public static final int PullScrollView_headerVisibleHeight = 2;
    }
}
