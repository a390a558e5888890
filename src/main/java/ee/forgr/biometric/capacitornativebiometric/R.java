package ee.forgr.biometric.capacitornativebiometric;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static int fab_margin = 2131165332;
    }

    public static final class id {
        private id() {}

        public static int FirstFragment = 2131361797;
        public static int SecondFragment = 2131361806;
        public static int action_FirstFragment_to_SecondFragment = 2131361857;
        public static int action_SecondFragment_to_FirstFragment = 2131361858;
        public static int nav_graph = 2131362173;
        public static int webview = 2131362432;
    }

    public static final class layout {
        private layout() {}

        public static int activity_auth_acitivy = 2131558428;
        public static int bridge_layout_main = 2131558432;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int first_fragment_label = 2131951699;
        public static int hello_first_fragment = 2131951703;
        public static int hello_second_fragment = 2131951704;
        public static int my_string = 2131951813;
        public static int next = 2131951818;
        public static int previous = 2131951826;
        public static int second_fragment_label = 2131951831;
        public static int title_activity_auth_activity = 2131951835;
    }

    public static final class style {
        private style() {}

        public static int AppTheme_AppBarOverlay = 2132017164;
        public static int AppTheme_PopupOverlay = 2132017168;
        public static int AppTheme_Transparent = 2132017169;
    }
}
