package com.motorola.dupaccount;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int button2=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int da_dialog_title=0x7f040001;
        public static final int da_dialog_content=0x7f040002;
        public static final int ar_dialog_title=0x7f040003;
        public static final int ar_dialog_content=0x7f040004;
        public static final int notification_title=0x7f040005;
        public static final int notification_content=0x7f040006;
    }
}
