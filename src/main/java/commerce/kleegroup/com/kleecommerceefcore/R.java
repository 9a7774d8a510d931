package commerce.kleegroup.com.kleecommerceefcore;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin = 2131099726;
        public static int activity_vertical_margin = 2131099727;
    }

    public static final class id {
        private id() {}
        public static int closePopup = 2131230799;
        public static int popupContainer = 2131230856;
        public static int popupWebview = 2131230857;
        public static int webViewG = 2131230947;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int alpha = 2131492864;
        public static int beta = 2131492865;
        public static int dev = 2131492866;
        public static int ic_launcher = 2131492867;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int project_id = 2131623999;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
}
