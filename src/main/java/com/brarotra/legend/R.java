package com.brarotra.legend;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int about=0x7f030006;
        public static final int action_settings=0x7f030001;
        public static final int app_name=0x7f030000;
        public static final int google_app_id=0x7f030009;
        public static final int hello_world=0x7f030002;
        public static final int pay=0x7f030007;
        public static final int payWithOutAmount=0x7f030008;
        public static final int query=0x7f030003;
        public static final int select_action=0x7f030004;
        public static final int version=0x7f030005;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f040000;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int epl_notify=0x7f020002;
    }
}
