package com.selrifen.redeyeremoverhd;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int background = 2130837504;
        public static final int icon = 2130837505;
    }

    public static final class id {
        public static final int imageView = 2131099648;
        public static final int load = 2131099649;
        public static final int save = 2131099651;
        public static final int undo = 2131099650;
    }

    public static final class layout {
        public static final int main = 2130903040;
    }

    public static final class menu {
        public static final int main_menu = 2131034112;
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int icon_name = 2130968580;
        public static final int load = 2130968577;
        public static final int loading = 2130968585;
        public static final int no_create = 2130968586;
        public static final int no_fix = 2130968582;
        public static final int no_load = 2130968589;
        public static final int no_save = 2130968587;
        public static final int no_undo = 2130968584;
        public static final int save = 2130968579;
        public static final int saved = 2130968588;
        public static final int undo = 2130968578;
        public static final int undone = 2130968583;
        public static final int welcome = 2130968581;
    }
}
