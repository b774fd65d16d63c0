package com.github.valbezo;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int bg_channel = 2131755040;
        public static int bg_install_ready = 2131755041;
        public static int bg_playing = 2131755042;
        public static int bg_ready = 2131755043;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755085;
        public static int google_app_id = 2131755086;
        public static int google_crash_reporting_api_key = 2131755087;
        public static int google_storage_bucket = 2131755088;
        public static int project_id = 2131755204;
        public static int push_channel = 2131755205;
        public static int upd_android_said = 2131755213;
        public static int upd_apk_downloading = 2131755214;
        public static int upd_apk_failed = 2131755215;
        public static int upd_apk_install_failed = 2131755216;
        public static int upd_apk_installing = 2131755217;
        public static int upd_apk_installing_detail = 2131755218;
        public static int upd_apk_later = 2131755219;
        public static int upd_apk_message = 2131755220;
        public static int upd_apk_no_space = 2131755221;
        public static int upd_apk_permission = 2131755222;
        public static int upd_apk_refused = 2131755223;
        public static int upd_apk_refused_reason = 2131755224;
        public static int upd_apk_required = 2131755225;
        public static int upd_apk_title = 2131755226;
        public static int upd_apk_update = 2131755227;
        public static int upd_blocker_hint = 2131755228;
        public static int upd_blocker_open = 2131755229;
        public static int upd_blocker_steps = 2131755230;
        public static int upd_blocker_title = 2131755231;
        public static int upd_checking = 2131755232;
        public static int upd_continue = 2131755233;
        public static int upd_download_details = 2131755234;
        public static int upd_downloading = 2131755235;
        public static int upd_exit = 2131755236;
        public static int upd_failed = 2131755237;
        public static int upd_help = 2131755238;
        public static int upd_metered = 2131755239;
        public static int upd_metered_title = 2131755240;
        public static int upd_no_space = 2131755241;
        public static int upd_notif_channel = 2131755242;
        public static int upd_notif_text = 2131755243;
        public static int upd_notif_title = 2131755244;
        public static int upd_offline = 2131755245;
        public static int upd_offline_first = 2131755246;
        public static int upd_play_anyway = 2131755247;
        public static int upd_ready = 2131755248;
        public static int upd_retry = 2131755249;
        public static int upd_storage_open = 2131755250;
        public static int upd_verifying = 2131755251;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_OTibion = 2131821241;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class id {
        public static int copyButton = 2131230854;
        public static int editText = 2131230897;
        public static int inputPreviewText = 2131230955;
        public static int keyboardPreviewContainer = 2131230962;
        public static int pasteButton = 2131231083;

        private id() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034218;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int caminhos_apk = 2131951616;

        private xml() {
        }
    }
}
