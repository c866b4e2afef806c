package com.veldavio.commonlib;

public final class R {
    public static final class anim {
        public static final int pop_enter = 2131034129;
        public static final int pop_out = 2131034130;
    }
    public static final class attr {
        public static final int borderRadius = 2130771968;
        public static final int direction = 2130772267;
        public static final int riv_border_color = 2130772244;
        public static final int riv_border_width = 2130772243;
        public static final int riv_corner_radius = 2130772238;
        public static final int riv_corner_radius_bottom_left = 2130772241;
        public static final int riv_corner_radius_bottom_right = 2130772242;
        public static final int riv_corner_radius_top_left = 2130772239;
        public static final int riv_corner_radius_top_right = 2130772240;
        public static final int riv_mutate_background = 2130772245;
        public static final int riv_oval = 2130772246;
        public static final int riv_tile_mode = 2130772247;
        public static final int riv_tile_mode_x = 2130772248;
        public static final int riv_tile_mode_y = 2130772249;
        public static final int type = 2130772014;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837802;
        public static final int icon_image_close = 2130837875;
    }
    public static final class id {
        public static final int both = 2131492912;
        public static final int bottom = 2131492913;
        public static final int circle = 2131492879;
        public static final int clamp = 2131492909;
        public static final int image = 2131492920;
        public static final int indicator = 2131493427;
        public static final int ivClose = 2131493049;
        public static final int loading = 2131493069;
        public static final int mirror = 2131492910;
        public static final int pager = 2131493426;
        public static final int repeat = 2131492911;
        public static final int round = 2131492880;
        public static final int top = 2131492914;
    }
    public static final class layout {
        public static final int image_detail_fragment = 2130968744;
        public static final int image_detail_pager = 2130968745;
    }
    public static final class string {
        public static final int app_name = 2131099996;
        public static final int define_roundedimageview = 2131099997;
        public static final int library_roundedimageview_author = 2131100002;
        public static final int library_roundedimageview_authorWebsite = 2131100003;
        public static final int library_roundedimageview_isOpenSource = 2131100004;
        public static final int library_roundedimageview_libraryDescription = 2131100005;
        public static final int library_roundedimageview_libraryName = 2131100006;
        public static final int library_roundedimageview_libraryVersion = 2131100007;
        public static final int library_roundedimageview_libraryWebsite = 2131100008;
        public static final int library_roundedimageview_licenseId = 2131100009;
        public static final int library_roundedimageview_repositoryLink = 2131100010;
        public static final int viewpager_indicator = 2131100019;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296268;
        public static final int AppTheme = 2131296406;
        public static final int popwin_anim_style = 2131296614;
    }
    public static final class styleable {
        public static final int[] RoundImageView = { 2130771968, 2130772014 };
        public static final int RoundImageView_borderRadius = 0;
        public static final int RoundImageView_type = 1;
        public static final int[] RoundedImageView = { 16843037, 2130772238, 2130772239, 2130772240, 2130772241, 2130772242, 2130772243, 2130772244, 2130772245, 2130772246, 2130772247, 2130772248, 2130772249 };
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 7;
        public static final int RoundedImageView_riv_border_width = 6;
        public static final int RoundedImageView_riv_corner_radius = 1;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 2;
        public static final int RoundedImageView_riv_corner_radius_top_right = 3;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        public static final int[] SwipyRefreshLayout = { 2130772266, 2130772267 };
        public static final int SwipyRefreshLayout_direction = 1;
    }
}
