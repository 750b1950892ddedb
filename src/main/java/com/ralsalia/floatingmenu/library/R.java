package com.ralsalia.floatingmenu.library;

public final class R {
    public static final class drawable {
        public static final int button_action = 2130837621;
        public static final int button_action_dark = 2130837622;
        public static final int button_action_dark_selector = 2130837623;
        public static final int button_action_dark_touch = 2130837624;
        public static final int button_action_selector = 2130837625;
        public static final int button_action_touch = 2130837626;
        public static final int button_sub_action = 2130837627;
        public static final int button_sub_action_dark = 2130837628;
        public static final int button_sub_action_dark_selector = 2130837629;
        public static final int button_sub_action_dark_touch = 2130837630;
        public static final int button_sub_action_selector = 2130837631;
        public static final int button_sub_action_touch = 2130837632;
    }

    public static final class dimen {
        public static final int action_button_content_margin = 2131296307;
        public static final int action_button_margin = 2131296308;
        public static final int action_button_size = 2131296309;
        public static final int action_menu_radius = 2131296310;
        public static final int sub_action_button_content_margin = 2131296311;
        public static final int sub_action_button_size = 2131296312;
    }

}
