package by.peltelin.android.mivodor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int ic_launcher_background = 0x7f05005e;
        public static final int purple_200 = 0x7f050250;
        public static final int purple_500 = 0x7f050251;
        public static final int purple_700 = 0x7f050252;
        public static final int teal_200 = 0x7f05025f;
        public static final int teal_700 = 0x7f050260;
        public static final int white = 0x7f050263;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f070084;
        public static final int ic_launcher_foreground = 0x7f070085;
        public static final int ic_search = 0x7f07008d;
        public static final int ic_stat_name = 0x7f07008e;
        public static final int nfc_card_connected = 0x7f0700c7;
        public static final int nfc_wait_card = 0x7f0700c8;
    }

    public static final class id {
        private id() {}

        public static final int app_icon = 0x7f080050;
        public static final int app_name = 0x7f080051;
        public static final int app_package = 0x7f080052;
        public static final int apps_list_menu__search = 0x7f080053;
        public static final int enable_switch = 0x7f0800b1;
        public static final int frameLayout = 0x7f0800c8;
        public static final int main_fragment__app_version = 0x7f0800f5;
        public static final int main_fragment__app_version_label = 0x7f0800f6;
        public static final int main_fragment__lib_version = 0x7f0800f7;
        public static final int main_fragment__lib_version_label = 0x7f0800f8;
        public static final int main_fragment__nfc_status = 0x7f0800f9;
        public static final int main_fragment__nfc_status_label = 0x7f0800fa;
        public static final int main_fragment__proxy_address = 0x7f0800fb;
        public static final int main_fragment__proxy_address_label = 0x7f0800fc;
        public static final int main_fragment__proxy_status = 0x7f0800fd;
        public static final int main_fragment__proxy_status_label = 0x7f0800fe;
        public static final int menu_administration = 0x7f080116;
        public static final int menu_nfc_status = 0x7f080117;
        public static final int menu_settings = 0x7f080118;
        public static final int menu_start = 0x7f080119;
        public static final int menu_stop = 0x7f08011a;
        public static final int recycleView = 0x7f080169;
        public static final int settings = 0x7f08018b;
        public static final int swiperefresh = 0x7f0801b3;
        public static final int textView = 0x7f0801ca;
        public static final int webView = 0x7f0801f2;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_apps_list = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int activity_vpn_permissions = 0x7f0b001e;
        public static final int app_item = 0x7f0b001f;
        public static final int fragment_main = 0x7f0b0031;
        public static final int fragment_nfc = 0x7f0b0032;
        public static final int settings_activity = 0x7f0b007d;
    }

    public static final class menu {
        private menu() {}

        public static final int apps_list_menu = 0x7f0d0000;
        public static final int main_menu = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static final int activity_title__apps_vpn_black_list = 0x7f10001b;
        public static final int activity_title__apps_vpn_white_list = 0x7f10001c;
        public static final int activity_title__settings = 0x7f10001d;
        public static final int app_name = 0x7f10001f;
        public static final int apps_list_activity__info_msg = 0x7f100021;
        public static final int custom_url_schema = 0x7f10002d;
        public static final int main_fragment__app_version_label = 0x7f100042;
        public static final int main_fragment__lib_version_label = 0x7f100043;
        public static final int main_fragment__nfc_status_label = 0x7f100044;
        public static final int main_fragment__proxy_address_label = 0x7f100045;
        public static final int main_fragment__proxy_status_label = 0x7f100046;
        public static final int main_menu__administration_msg = 0x7f100047;
        public static final int main_menu__settings_msg = 0x7f100048;
        public static final int main_menu__start_msg = 0x7f100049;
        public static final int main_menu__stop_msg = 0x7f10004a;
        public static final int nfc_activity_default_message = 0x7f100097;
        public static final int notification_message = 0x7f100099;
        public static final int notification_title = 0x7f10009a;
        public static final int pref_category__proxy = 0x7f1000a0;
        public static final int pref_category__safe_area = 0x7f1000a1;
        public static final int pref_key__always_on = 0x7f1000a2;
        public static final int pref_key__first_boot_completed = 0x7f1000a3;
        public static final int pref_key__http_proxy_port = 0x7f1000a4;
        public static final int pref_key__protect_all = 0x7f1000a5;
        public static final int pref_key__proxy_address = 0x7f1000a6;
        public static final int pref_key__tcp_proxy_port = 0x7f1000a7;
        public static final int pref_key__vpn_address = 0x7f1000a8;
        public static final int pref_key__vpn_black_list = 0x7f1000a9;
        public static final int pref_key__vpn_route = 0x7f1000aa;
        public static final int pref_key__vpn_set_http_proxy = 0x7f1000ab;
        public static final int pref_key__vpn_white_list = 0x7f1000ac;
        public static final int pref_summary__always_on_off = 0x7f1000ad;
        public static final int pref_summary__always_on_on = 0x7f1000ae;
        public static final int pref_summary__protect_all_off = 0x7f1000af;
        public static final int pref_summary__protect_all_on = 0x7f1000b0;
        public static final int pref_summary__vpn_black_list = 0x7f1000b1;
        public static final int pref_summary__vpn_white_list = 0x7f1000b2;
        public static final int pref_title__always_on = 0x7f1000b3;
        public static final int pref_title__http_proxy_port = 0x7f1000b4;
        public static final int pref_title__protect_all = 0x7f1000b5;
        public static final int pref_title__proxy_address = 0x7f1000b6;
        public static final int pref_title__tcp_proxy_port = 0x7f1000b7;
        public static final int pref_title__vpn_black_list = 0x7f1000b8;
        public static final int pref_title__vpn_white_list = 0x7f1000b9;
        public static final int search = 0x7f1000bb;
        public static final int ticker_text = 0x7f1000bf;
        public static final int title_activity_settings = 0x7f1000c0;
    }

    public static final class style {
        private style() {}

        public static final int Theme_MivoDor = 0x7f11021a;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        public static final int root_preferences = 0x7f130002;
    }
}
