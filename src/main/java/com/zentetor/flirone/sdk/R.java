package com.zentetor.flirone.sdk;

public final class R {
    public static final class dimen {
        public static final int measurement_font_size = 0x7f0c0065;
    }

    public static final class drawable {
        public static final int overlay_spotmeter = 0x7f020120;
    }

    public static final class string {
        public static final int app_name = 0x7f08003b;
        public static final int constrants_not_available = 0x7f080041;
        public static final int error_load_calib = 0x7f08005b;
        public static final int error_vis_cam = 0x7f08005c;
        public static final int flir_image_date_format = 0x7f08005d;
        public static final int flir_image_wrong_date = 0x7f08005e;
        public static final int measurement_label_avg = 0x7f080079;
        public static final int measurement_label_circle = 0x7f08007a;
        public static final int measurement_label_max = 0x7f08007b;
        public static final int measurement_label_min = 0x7f08007c;
        public static final int measurement_label_rect = 0x7f08007d;
        public static final int measurement_name_spot = 0x7f08007e;
        public static final int palette_name_arctic = 0x7f080097;
        public static final int palette_name_blackhot = 0x7f080098;
        public static final int palette_name_coldest = 0x7f080099;
        public static final int palette_name_contrast = 0x7f08009a;
        public static final int palette_name_grey = 0x7f08009b;
        public static final int palette_name_hottest = 0x7f08009c;
        public static final int palette_name_iron = 0x7f08009d;
        public static final int palette_name_lava = 0x7f08009e;
        public static final int palette_name_rainbow = 0x7f08009f;
        public static final int palette_name_wheel = 0x7f0800a0;
    }
}
