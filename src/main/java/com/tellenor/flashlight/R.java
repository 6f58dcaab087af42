package com.tellenor.flashlight;

public final class R {
    public static final class array {
        public static final int imageValues=0x7f080002;
        public static final int listNames=0x7f080000;
        public static final int listValues=0x7f080001;
    }
    public static final class attr {
        public static final int entryImages=0x7f010000;
    }
    public static final class dimen {
        public static final int bottomButtonsMargin=0x7f05000e;
        public static final int bottomLayoutHeight=0x7f05000c;
        public static final int bottomLayoutMargin=0x7f05000d;
        public static final int brightLabelTextSize=0x7f050006;
        public static final int brightnessLabelTextLeftMargin=0x7f050007;
        public static final int circleMargins=0x7f050001;
        public static final int flashIconHeight=0x7f050002;
        public static final int flashLayoutMargins=0x7f050003;
        public static final int flashMargin=0x7f050004;
        public static final int percentTextSize=0x7f050005;
        public static final int seekbarMinMaxHeight=0x7f05000b;
        public static final int seekbarPadding=0x7f05000a;
        public static final int seekbar_thumb_size=0x7f050009;
        public static final int sideBrightIconsHeight=0x7f050008;
        public static final int topButtonsSize=0x7f050000;
    }
    public static final class drawable {
        public static final int brightness_circle=0x7f020000;
        public static final int brightness_circle_blue=0x7f020001;
        public static final int brightness_circle_green=0x7f020002;
        public static final int brightness_circle_red=0x7f020003;
        public static final int custom_seek_bar=0x7f020004;
        public static final int custom_thumb_state_default=0x7f020005;
        public static final int custom_thumb_state_pressed=0x7f020006;
        public static final int custom_thumb_state_selected=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int icon_android=0x7f020009;
        public static final int icon_android_blue=0x7f02000a;
        public static final int icon_android_green=0x7f02000b;
        public static final int icon_android_red=0x7f02000c;
        public static final int icon_apple=0x7f02000d;
        public static final int icon_apple_blue=0x7f02000e;
        public static final int icon_apple_green=0x7f02000f;
        public static final int icon_apple_red=0x7f020010;
        public static final int icon_brightness_max=0x7f020011;
        public static final int icon_brightness_max_blue=0x7f020012;
        public static final int icon_brightness_max_green=0x7f020013;
        public static final int icon_brightness_max_red=0x7f020014;
        public static final int icon_brightness_min=0x7f020015;
        public static final int icon_brightness_min_blue=0x7f020016;
        public static final int icon_brightness_min_green=0x7f020017;
        public static final int icon_brightness_min_red=0x7f020018;
        public static final int icon_color_blue=0x7f020019;
        public static final int icon_color_green=0x7f02001a;
        public static final int icon_color_pink=0x7f02001b;
        public static final int icon_color_red=0x7f02001c;
        public static final int icon_flash_off=0x7f02001d;
        public static final int icon_flash_off_blue=0x7f02001e;
        public static final int icon_flash_off_green=0x7f02001f;
        public static final int icon_flash_off_red=0x7f020020;
        public static final int icon_flash_on=0x7f020021;
        public static final int icon_flash_on_blue=0x7f020022;
        public static final int icon_flash_on_green=0x7f020023;
        public static final int icon_flash_on_red=0x7f020024;
        public static final int icon_screen_off=0x7f020025;
        public static final int icon_screen_off_blue=0x7f020026;
        public static final int icon_screen_off_green=0x7f020027;
        public static final int icon_screen_off_red=0x7f020028;
        public static final int icon_screen_on=0x7f020029;
        public static final int icon_screen_on_blue=0x7f02002a;
        public static final int icon_screen_on_green=0x7f02002b;
        public static final int icon_screen_on_red=0x7f02002c;
        public static final int icon_settings=0x7f02002d;
        public static final int icon_settings_blue=0x7f02002e;
        public static final int icon_settings_green=0x7f02002f;
        public static final int icon_settings_red=0x7f020030;
        public static final int seek_bar_background=0x7f020031;
        public static final int seek_bar_progress=0x7f020032;
        public static final int seek_bar_progress_fill=0x7f020033;
        public static final int seek_bar_thumb=0x7f020034;
        public static final int title=0x7f020035;
        public static final int title_blue=0x7f020036;
        public static final int title_green=0x7f020037;
        public static final int title_red=0x7f020038;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f09001d;
        public static final int bottomLayout=0x7f090012;
        public static final int brightnessCircle=0x7f090009;
        public static final int brightnessLabel=0x7f09000d;
        public static final int brightnessLayout=0x7f09000c;
        public static final int brightnessSeekBar=0x7f09000e;
        public static final int brightnessText=0x7f090008;
        public static final int button_dialog_left=0x7f090019;
        public static final int button_dialog_right=0x7f09001a;
        public static final int check=0x7f090001;
        public static final int circleLayout=0x7f090007;
        public static final int dialogTitle=0x7f09001c;
        public static final int dialog_text=0x7f090017;
        public static final int flashIcon=0x7f09000b;
        public static final int flashLayout=0x7f09000a;
        public static final int image=0x7f090000;
        public static final int imageButtonLeft=0x7f090004;
        public static final int imageButtonRight=0x7f090006;
        public static final int imageViewTitle=0x7f090005;
        public static final int mainLayout=0x7f090002;
        public static final int maxBrightBrightness=0x7f090011;
        public static final int minBrightImage=0x7f09000f;
        public static final int radDialogBanner=0x7f090018;
        public static final int radDialogIcon=0x7f090015;
        public static final int radDialogTitle=0x7f090016;
        public static final int rateDialogIcon=0x7f09001b;
        public static final int screenIcon=0x7f090013;
        public static final int seekBarBrightness=0x7f090010;
        public static final int settingsIcon=0x7f090014;
        public static final int titleLayout=0x7f090003;
        public static final int widget_button=0x7f09001e;
    }
    public static final class layout {
        public static final int listitem=0x7f030000;
        public static final int main_layout=0x7f030001;
        public static final int rad_dialog=0x7f030002;
        public static final int rate_dialog=0x7f030003;
        public static final int widget_button_layout=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int http_market_link=0x7f060002;
        public static final int market_link=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        public static final int[] ImageListPreference=new int[]{0x7f010000};
        public static final int ImageListPreference_entryImages=0;
    }
    public static final class xml {
        public static final int app_live_wallpaper=0x7f040000;
        public static final int app_widget_provider_info=0x7f040001;
        public static final int preferences=0x7f040002;
    }
}
