package zenlavex.com.libeducaads;

public final class R {
    public static final class drawable {
        public static final int btn_close = 2130837589;
    }

    public static final class id {
        public static final int btnCloseAds = 2131427424;
        public static final int layout_root = 2131427423;
    }

    public static final class layout {
        public static final int custom_dialog_ads = 2130968604;
    }
}
