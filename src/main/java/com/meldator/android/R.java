package com.meldator.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int akz_bildirim_simge = 0x7f08005c;
    }

    public static final class string {
        private string() {}
        public static int akz_bildirim_kanal_etkinlik = 0x7f0f001b;
        public static int akz_bildirim_kanal_hatirlatma = 0x7f0f001c;
    }
}
