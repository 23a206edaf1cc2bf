package ata.stingray.stargazer;

public final class R {
    public static final class raw {
        public static final int background1 = 0x7f060000;
        public static final int background3 = 0x7f060001;
        public static final int ferra_0 = 0x7f060003;
        public static final int ferra_1 = 0x7f060004;
        public static final int ferra_2 = 0x7f060005;
        public static final int garage = 0x7f060006;
        public static final int lamborghini_model = 0x7f060007;
        public static final int movingwheel_0 = 0x7f060008;
        public static final int skybox = 0x7f060009;
        public static final int undercar_0 = 0x7f06000a;
    }

	public static final class string {
        public static final int app_name = 0x7f0d000f;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0e0000;
	}
}
