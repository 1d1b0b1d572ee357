package net.dradelor.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int dradelor_wordmark = 2131165285;
        public static int tv_banner = 2131165304;
        public static int btn_wifi = 2131165276;
        public static int btn_ghost = 2131165271;
        public static int btn_banner_focus = 2131165266;
        public static int splash_gradient = 2131165300;
        public static int pill_step = 2131165299;
    }

    public static final class color {
        private color() {}
        public static int dradelor_bg = 2131034178;
        public static int dradelor_bg_2 = 2131034179;
        public static int dradelor_purple_200 = 2131034181;
        public static int dradelor_purple_500 = 2131034182;
        public static int dradelor_pink_500 = 2131034180;
        public static int dradelor_sky_300 = 2131034183;
        public static int dradelor_sky_400 = 2131034184;
        public static int dradelor_sky_500 = 2131034185;
        public static int dradelor_sky_600 = 2131034186;
        public static int banner_button_text = 2131034145;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int splash_tagline = 2131558453;
        public static int offline_title = 2131558441;
        public static int offline_subtitle = 2131558440;
        public static int offline_connect_button = 2131558439;
        public static int onboarding_step_badge = 2131558449;
        public static int onboarding_step_title = 2131558451;
        public static int onboarding_step_subtitle = 2131558450;
        public static int onboarding_step_1 = 2131558443;
        public static int onboarding_step_1_hint = 2131558444;
        public static int onboarding_step_2 = 2131558445;
        public static int onboarding_step_2_hint = 2131558446;
        public static int onboarding_step_3 = 2131558447;
        public static int onboarding_step_3_hint = 2131558448;
        public static int onboarding_footer = 2131558442;
        public static int home_prompt_title = 2131558438;
        public static int home_prompt_cta = 2131558436;
        public static int home_prompt_dismiss = 2131558437;
        public static int wizard_home_badge = 2131558455;
        public static int wizard_home_title = 2131558466;
        public static int wizard_home_subtitle = 2131558464;
        public static int wizard_home_bullet_1 = 2131558456;
        public static int wizard_home_bullet_1_hint = 2131558457;
        public static int wizard_home_bullet_2 = 2131558458;
        public static int wizard_home_bullet_2_hint = 2131558459;
        public static int wizard_home_bullet_3 = 2131558460;
        public static int wizard_home_bullet_3_hint = 2131558461;
        public static int wizard_home_success_hint = 2131558465;
        public static int wizard_home_cta = 2131558462;
        public static int wizard_home_skip = 2131558463;
    }

    public static final class id {
        private id() {}
        public static int web = 2131231037;
        public static int offlineOverlay = 2131230924;
        public static int openWifiButton = 2131230927;
        public static int logo = 2131230906;
        public static int tagline = 2131231010;
        public static int homeBanner = 2131230878;
        public static int homeBannerCta = 2131230879;
        public static int homeBannerDismiss = 2131230880;
        public static int homeOverlay = 2131230881;
        public static int homeWizardStatus = 2131230882;
        public static int setHomeButton = 2131230964;
        public static int skipHomeButton = 2131230972;
    }

    public static final class layout {
        private layout() {}
        public static int activity_web = 2131427357;
        public static int activity_splash = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755009;
        public static int file_provider_paths = 2131755008;
    }

    public static final class style {
        private style() {}
        public static int Theme_DradelorLauncher = 2131624202;
        public static int Theme_DradelorLauncher_Splash = 2131624203;
    }
}
