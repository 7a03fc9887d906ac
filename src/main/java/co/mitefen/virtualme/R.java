package co.mitefen.virtualme;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_adaptive = 0x7f04001b;
        public static int ic_notification = 0x7f04001c;
        public static int launch_bg = 0x7f04001d;
        public static int splash = 0x7f04002b;
    }

    public static final class string {
        private string() {}

        public static int appName = 0x7f0a0001;
        public static int default_web_client_id = 0x7f0a001b;
        public static int gcm_defaultSenderId = 0x7f0a001d;
        public static int google_api_key = 0x7f0a001e;
        public static int google_app_id = 0x7f0a001f;
        public static int google_crash_reporting_api_key = 0x7f0a0020;
        public static int google_storage_bucket = 0x7f0a0021;
        public static int project_id = 0x7f0a0022;
    }

    public static final class color {
        private color() {}

        public static int navigationBar = 0x7f02000f;
        public static int splashBackground = 0x7f020012;
        public static int statusBar = 0x7f020013;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int VM = 0x7f0b0005;
        public static int VM_Call = 0x7f0b0006;
    }
}
