package com.prilevio.notralo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int notralo_app_icon = 2130968596;
        public static int notralo_logo = 2130968597;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int back = 2131296259;
        public static int clear_local_data = 2131296267;
        public static int clear_local_data_explanation = 2131296268;
        public static int copy_request_id = 2131296271;
        public static int privacy_explanation = 2131296341;
        public static int privacy_requests = 2131296342;
        public static int refresh = 2131296345;
        public static int safety_support = 2131296346;
        public static int submit_request = 2131296353;
        public static int support_guidance = 2131296354;

        private string() {}
    }

    public static final class style {
        public static int Theme_Notralo = 2131361801;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492866;

        private xml() {}
    }
}
