package galnofen.android.mobileapptracking;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int circleCrop = 2130772035;
        public static final int imageAspectRatio = 2130772034;
        public static final int imageAspectRatioAdjust = 2130772033;
    }

    public static final class id {
        public static final int adjust_height = 2131492892;
        public static final int adjust_width = 2131492893;
        public static final int none = 2131492879;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361796;
    }

    public static final class string {
        public static final int accept = 2131099720;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099722;
        public static final int auth_google_play_services_client_google_display_name = 2131099723;
        public static final int common_google_play_services_unknown_issue = 2131099701;
        public static final int create_calendar_message = 2131099724;
        public static final int create_calendar_title = 2131099725;
        public static final int decline = 2131099726;
        public static final int store_picture_message = 2131099748;
        public static final int store_picture_title = 2131099749;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296514;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {2130771999, 2130772000, 2130772001};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130772033, 2130772034, 2130772035};
    }
}
