package com.lanrenix.framecode;

/** 
 *  Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class color {
        public static final int clr_bg_gray=0x7f060010;
        public static final int clr_black=0x7f060001;
        public static final int clr_blue=0x7f060005;
        public static final int clr_dark_blue=0x7f060002;
        public static final int clr_gray=0x7f06000c;
        public static final int clr_green=0x7f060006;
        public static final int clr_huise=0x7f060008;
        public static final int clr_light_gray=0x7f060011;
        public static final int clr_light_gray_bus=0x7f060012;
        public static final int clr_light_yellow=0x7f06000d;
        public static final int clr_orange=0x7f06000f;
        public static final int clr_red=0x7f060003;
        public static final int clr_seperator_line=0x7f06000b;
        public static final int clr_white=0x7f060000;
        public static final int clr_yellow=0x7f060007;
        public static final int clr_zonghuang=0x7f060009;
        public static final int clr_zonghuang_2=0x7f06000a;
        public static final int ocn_default_highlink_color=0x7f06000e;
        public static final int text_link_color=0x7f060004;
    }
    public static final class dimen {
        public static final int badge_image_large_length=0x7f070016;
        public static final int badge_image_length=0x7f070015;
        public static final int big_padding_length=0x7f070008;
        public static final int dialog_width=0x7f07001d;
        public static final int huge_padding_length=0x7f070009;
        public static final int hugeplus_padding_length=0x7f07000a;
        public static final int jiepang_feetprint_badge=0x7f070011;
        public static final int jiepang_feetprint_bar=0x7f070012;
        public static final int large_padding_length=0x7f070007;
        public static final int little_padding_length=0x7f070003;
        public static final int navigate_button_height=0x7f07000b;
        public static final int no_result_padding_length=0x7f07000c;
        public static final int normal_padding_11_length=0x7f070005;
        public static final int normal_padding_15_length=0x7f070006;
        public static final int normal_padding_length=0x7f070004;
        public static final int ocn_cityname_textsize=0x7f07002a;
        public static final int ocn_clickable_row_textsize=0x7f070020;
        public static final int ocn_content_textsize=0x7f070023;
        public static final int ocn_count_textsize=0x7f070029;
        public static final int ocn_forward_post_body_textsize=0x7f07002c;
        public static final int ocn_forward_textsize=0x7f070026;
        public static final int ocn_from_textsize=0x7f07002b;
        public static final int ocn_hard_textsize=0x7f070028;
        public static final int ocn_phone_addr_textsize=0x7f070027;
        public static final int ocn_secondary_textsize=0x7f07001f;
        public static final int ocn_shopname_textsize=0x7f070022;
        public static final int ocn_site_link_textsize=0x7f070024;
        public static final int ocn_time_textsize=0x7f070025;
        public static final int ocn_title_textsize=0x7f07001e;
        public static final int ocn_username_textsize=0x7f070021;
        public static final int profile_image_large_length=0x7f070017;
        public static final int profile_image_length=0x7f07000f;
        public static final int profile_score_height=0x7f07000e;
        public static final int profile_title_height=0x7f070018;
        public static final int sample_image_length=0x7f070010;
        public static final int small_padding_length=0x7f070002;
        public static final int special_user_avatar=0x7f070019;
        public static final int special_user_mayor_avatar=0x7f07001a;
        public static final int thumbnail_image_length=0x7f070013;
        public static final int tiny1_padding_length=0x7f070001;
        public static final int tiny_padding_length=0x7f070000;
        public static final int title_height=0x7f07000d;
        public static final int user_image_length=0x7f070014;
        public static final int venue_title_height=0x7f07001b;
        public static final int width_dimen=0x7f07001c;
    }
    public static final class drawable {
        public static final int btn_back=0x7f02000b;
        public static final int btn_back_press=0x7f02000d;
        public static final int ic_launcher=0x7f02008b;
        public static final int index_tog_bg=0x7f020091;
        public static final int line=0x7f020092;
    }
    public static final class id {
        public static final int btn_top_left=0x7f0b004a;
        public static final int btn_top_right=0x7f0b004d;
        public static final int ll_splash=0x7f0b0076;
        public static final int title_text=0x7f0b007b;
        public static final int tv01=0x7f0b0003;
        public static final int tv_hello=0x7f0b0040;
    }
    public static final class layout {
        public static final int framemain=0x7f03000a;
        public static final int list_view_control=0x7f030011;
        public static final int lv_item=0x7f030012;
        public static final int splash=0x7f030022;
        public static final int title_bar=0x7f030026;
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int hello=0x7f080000;
        public static final int loading=0x7f080002;
        public static final int str_cannot_getloc_now=0x7f080003;
    }
    public static final class style {
        public static final int main_tab_bottom=0x7f090000;
    }
}
