package com.quadetia.android.layerwallpaper;

public final class R {
    public static final class array {
        public static final int interval_id = 0x7f080000;
        public static final int interval_value = 0x7f080001;
        public static final int power_mode_id = 0x7f080004;
        public static final int power_mode_value = 0x7f080005;
        public static final int time_choices_human_readable = 0x7f080008;
        public static final int time_choices_values = 0x7f080009;
        public static final int transition_choices_human_readable = 0x7f080006;
        public static final int transition_choices_values = 0x7f080007;
        public static final int update_id = 0x7f080002;
        public static final int update_value = 0x7f080003;
    }
    public static final class anim {
        public static final int grow_from_bottom = 0x7f040000;
        public static final int grow_from_bottomleft_to_topright = 0x7f040001;
        public static final int grow_from_bottomright_to_topleft = 0x7f040002;
        public static final int grow_from_top = 0x7f040003;
        public static final int grow_from_topleft_to_bottomright = 0x7f040004;
        public static final int grow_from_topright_to_bottomleft = 0x7f040005;
        public static final int rail = 0x7f040006;
        public static final int shrink_from_bottom = 0x7f040007;
        public static final int shrink_from_bottomleft_to_topright = 0x7f040008;
        public static final int shrink_from_bottomright_to_topleft = 0x7f040009;
        public static final int shrink_from_top = 0x7f04000a;
        public static final int shrink_from_topleft_to_bottomright = 0x7f04000b;
        public static final int shrink_from_topright_to_bottomleft = 0x7f04000c;
    }
    public static final class attr {
        public static final int imageHeight = 0x7f010001;
        public static final int imageReflectionRatio = 0x7f010004;
        public static final int imageWidth = 0x7f010000;
        public static final int reflectionGap = 0x7f010003;
        public static final int withReflection = 0x7f010002;
    }
    public static final class color {
        public static final int black = 0x7f060000;
        public static final int transparent = 0x7f060002;
        public static final int white = 0x7f060001;
    }
    public static final class drawable {
        public static final int button_bg = 0x7f020000;
        public static final int icon = 0x7f020001;
        public static final int setting_bg = 0x7f020002;
        public static final int title_bar_bg = 0x7f020003;
    }
    public static final class styleable {
        public static final int[] CoverFlow = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004 };
        public static final int CoverFlow_imageHeight = 1;
        public static final int CoverFlow_imageReflectionRatio = 4;
        public static final int CoverFlow_imageWidth = 0;
        public static final int CoverFlow_reflectionGap = 3;
        public static final int CoverFlow_withReflection = 2;
    }
    public static final class xml {
        public static final int layerwallpaper = 0x7f050000;
        public static final int settings = 0x7f050001;
        public static final int wallpaper_settings = 0x7f050002;
    }
    public static final class layout {
        public static final int blur_settings = 0x7f030000;
        public static final int main = 0x7f030001;
        public static final int seekbar = 0x7f030002;
        public static final int settings = 0x7f030003;
    }
    public static final class id {
        public static final int blur_image = 0x7f0a0003;
        public static final int button1 = 0x7f0a000f;
        public static final int button2 = 0x7f0a0012;
        public static final int button3 = 0x7f0a0015;
        public static final int coverflowReflect = 0x7f0a0018;
        public static final int gallery1 = 0x7f0a0004;
        public static final int gallery2 = 0x7f0a0008;
        public static final int gallery3 = 0x7f0a000a;
        public static final int image1 = 0x7f0a000e;
        public static final int image2 = 0x7f0a0011;
        public static final int image3 = 0x7f0a0014;
        public static final int imageView1 = 0x7f0a0005;
        public static final int imageView2 = 0x7f0a0009;
        public static final int imageView3 = 0x7f0a000b;
        public static final int image_layout = 0x7f0a0017;
        public static final int image_name_1 = 0x7f0a0010;
        public static final int image_name_2 = 0x7f0a0013;
        public static final int image_name_3 = 0x7f0a0016;
        public static final int listView1 = 0x7f0a000d;
        public static final int listpref = 0x7f0a001c;
        public static final int page_text_view = 0x7f0a0019;
        public static final int relativeLayout1 = 0x7f0a0006;
        public static final int relativeLayout2 = 0x7f0a0007;
        public static final int reset_button = 0x7f0a001b;
        public static final int round_seek_text = 0x7f0a0000;
        public static final int seekBar1 = 0x7f0a000c;
        public static final int seekBar_blur = 0x7f0a0002;
        public static final int seekBar_size = 0x7f0a0001;
        public static final int tap_to_change_view = 0x7f0a001a;
    }
    public static final class string {
        public static final int aperture_size = 0x7f07001f;
        public static final int app_name = 0x7f070000;
        public static final int author = 0x7f07002f;
        public static final int blur_dialog_cancel = 0x7f07001e;
        public static final int blur_dialog_ok = 0x7f07001d;
        public static final int blur_dialog_title = 0x7f07001c;
        public static final int blur_level = 0x7f07001b;
        public static final int blur_title = 0x7f07001a;
        public static final int cancel = 0x7f07000a;
        public static final int click_to_change_pref = 0x7f070045;
        public static final int click_to_change_pref_off = 0x7f070047;
        public static final int click_to_change_pref_on = 0x7f070046;
        public static final int color_mode = 0x7f070023;
        public static final int color_mode_summary = 0x7f070024;
        public static final int current_latitude_title = 0x7f070025;
        public static final int current_longitude_title = 0x7f070026;
        public static final int dialog_delete_cancel = 0x7f070018;
        public static final int dialog_delete_default_message = 0x7f070021;
        public static final int dialog_delete_default_title = 0x7f070020;
        public static final int dialog_delete_image_message = 0x7f070017;
        public static final int dialog_delete_image_title = 0x7f070016;
        public static final int dialog_delete_ok = 0x7f070019;
        public static final int external_storage_folder = 0x7f070041;
        public static final int external_storage_folder_summary = 0x7f070042;
        public static final int file_size_too_big = 0x7f070049;
        public static final int gps_name = 0x7f070010;
        public static final int gps_summary = 0x7f070011;
        public static final int hello = 0x7f07000d;
        public static final int help = 0x7f070031;
        public static final int help_summary = 0x7f070032;
        public static final int information = 0x7f070028;
        public static final int interval_summary = 0x7f070004;
        public static final int interval_title = 0x7f070003;
        public static final int location_unknown = 0x7f070027;
        public static final int mode_name = 0x7f070014;
        public static final int mode_summary = 0x7f070015;
        public static final int no_images_found = 0x7f070048;
        public static final int ok = 0x7f070009;
        public static final int quickaction_blur = 0x7f07002d;
        public static final int quickaction_default = 0x7f07002b;
        public static final int quickaction_delete = 0x7f07002a;
        public static final int quickaction_interval = 0x7f07002c;
        public static final int quickaction_replace = 0x7f070029;
        public static final int reset_in_progress = 0x7f070007;
        public static final int reset_to_default = 0x7f070006;
        public static final int rotate_pref = 0x7f070035;
        public static final int rotate_pref_off = 0x7f070037;
        public static final int rotate_pref_on = 0x7f070036;
        public static final int scrolling_pref = 0x7f07003e;
        public static final int scrolling_pref_off = 0x7f070040;
        public static final int scrolling_pref_on = 0x7f07003f;
        public static final int sd_card_not_available = 0x7f07000b;
        public static final int setimage = 0x7f07000e;
        public static final int setting_round_size = 0x7f07000f;
        public static final int setting_title = 0x7f070008;
        public static final int stretching_pref = 0x7f070038;
        public static final int stretching_pref_off = 0x7f07003a;
        public static final int stretching_pref_on = 0x7f070039;
        public static final int summary = 0x7f070002;
        public static final int tap_to_change = 0x7f070005;
        public static final int time_between_pictures = 0x7f070043;
        public static final int time_between_pictures_summary = 0x7f070044;
        public static final int toast_delete = 0x7f07002e;
        public static final int toast_delete_last = 0x7f070022;
        public static final int transition_pref = 0x7f070033;
        public static final int transition_pref_summary = 0x7f070034;
        public static final int trim_pref = 0x7f07003b;
        public static final int trim_pref_off = 0x7f07003d;
        public static final int trim_pref_on = 0x7f07003c;
        public static final int update_name = 0x7f070013;
        public static final int update_summary = 0x7f070012;
        public static final int wallpaper = 0x7f070001;
        public static final int wallpaper_desc = 0x7f07004a;
        public static final int wallpaper_is_loading = 0x7f07000c;
        public static final int wallpaper_settings = 0x7f070030;
    }
    public static final class style {
        public static final int Animations = 0x7f090000;
        public static final int Animations_PopDownMenu = 0x7f090001;
        public static final int Animations_PopDownMenu_Center = 0x7f090004;
        public static final int Animations_PopDownMenu_Left = 0x7f090002;
        public static final int Animations_PopDownMenu_Right = 0x7f090003;
        public static final int Animations_PopUpMenu = 0x7f090005;
        public static final int Animations_PopUpMenu_Center = 0x7f090008;
        public static final int Animations_PopUpMenu_Left = 0x7f090006;
        public static final int Animations_PopUpMenu_Right = 0x7f090007;
    }
}
