package app.rio.player;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int icon = 0x7f050051;
        public static int launch_background = 0x7f050052;
        public static int rio_banner = 0x7f05005f;
        public static int rio_logo = 0x7f050060;
        public static int tv_dialog_button = 0x7f050061;
        public static int tv_dialog_focus = 0x7f050062;
        public static int tv_dialog_list = 0x7f050063;
        public static int tv_dialog_panel = 0x7f050064;
    }

    public static final class color {
        private color() {}
        public static int tv_dialog_text = 0x7f03000e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
        public static int TvAppTheme = 0x7f0c002b;
        public static int TvDialogButton = 0x7f0c002c;
        public static int TvDialogTheme = 0x7f0c002d;
    }

    public static final class id {
        private id() {}
        public static int velo_mobile_seek = 0x7f070092;
    }

    public static final class layout {
        private layout() {}
        public static int velo_mobile_seek = 0x7f09001a;
        public static int velo_vod_controls = 0x7f09001b;
        public static int velo_vod_video = 0x7f09001c;
    }

    public static final class string {
        private string() {}
        public static int rio_seek_description = 0x7f0b0034;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0e0000;
        public static int update_paths = 0x7f0e0001;
    }
}
