package com.belmedor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968583;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int bad_ticket = 2131230722;
        public static int bt_fail = 2131230723;
        public static int bt_none = 2131230724;
        public static int bt_off = 2131230725;
        public static int bt_selected = 2131230726;
        public static int busy = 2131230727;
        public static int download_fail = 2131230739;
        public static int hint_ip = 2131230741;
        public static int hint_port = 2131230742;
        public static int menu_printer = 2131230801;
        public static int menu_reload = 2131230802;
        public static int mode_bt = 2131230803;
        public static int mode_wifi = 2131230804;
        public static int need_bt = 2131230806;
        public static int need_wifi = 2131230807;
        public static int perm_bt = 2131230811;
        public static int printer_title = 2131230812;
        public static int save = 2131230815;
        public static int saved = 2131230816;
        public static int scan = 2131230817;
        public static int scanning = 2131230818;
        public static int sent = 2131230820;
        public static int tcp_fail = 2131230824;
        public static int test = 2131230826;
        public static int test_ok = 2131230827;
        private string() {}
    }

    public static final class style {
        public static int Theme_Sousdey = 2131296264;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131427328;
        private xml() {}
    }
}
