/*
 * Holds integer identifiers for drawable resources as public static final int fields, which
 * callers read by name. The class has no methods and no other state. Most fields get their value
 * from a literal at the declaration. Exactly two, ic_32_caldav_sync_white and
 * ic_32_opentasks_white, are blank finals that the static block assigns during class
 * initialization. Every value begins 0x7f08, and the values rise strictly in the same order as the
 * field names sort alphabetically, so no two fields share a value.
 */
package org.dmfs.caldav.lib;

/**
 * Drawable resource ids.
 */
public final class DrawableIds
{
    /**
     * A static final int with a literal initializer is a compile-time constant, so javac copies
     * 0x7f080009 into every class that reads it. If this literal changes, those classes see the
     * new value only after they are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080009;

    public static final int abc_action_bar_item_background_material = 0x7f08000a;

    public static final int abc_btn_borderless_material = 0x7f08000b;

    public static final int abc_btn_check_material = 0x7f08000c;

    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000d;

    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000e;

    public static final int abc_btn_colored_material = 0x7f08000f;

    public static final int abc_btn_default_mtrl_shape = 0x7f080010;

    public static final int abc_btn_radio_material = 0x7f080011;

    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;

    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;

    public static final int abc_cab_background_internal_bg = 0x7f080016;

    public static final int abc_cab_background_top_material = 0x7f080017;

    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;

    public static final int abc_control_background_material = 0x7f080019;

    /**
     * The fields are plain ints, so the compiler does not check that a value from this class is
     * passed only where a drawable id is expected. Any int-typed parameter accepts it.
     */
    public static final int abc_dialog_material_background = 0x7f08001a;

    public static final int abc_edit_text_material = 0x7f08001b;

    public static final int abc_ic_ab_back_material = 0x7f08001c;

    public static final int abc_ic_ab_back_mtrl_am_alpha = 0x7f08001d;

    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001e;

    public static final int abc_ic_clear_material = 0x7f08001f;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080020;

    public static final int abc_ic_go_search_api_material = 0x7f080021;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080022;

    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080023;

    public static final int abc_ic_menu_overflow_material = 0x7f080024;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080025;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080026;

    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080027;

    public static final int abc_ic_search_api_material = 0x7f080028;

    public static final int abc_ic_star_black_16dp = 0x7f080029;

    public static final int abc_ic_star_black_36dp = 0x7f08002a;

    public static final int abc_ic_star_black_48dp = 0x7f08002b;

    public static final int abc_ic_star_half_black_16dp = 0x7f08002c;

    public static final int abc_ic_star_half_black_36dp = 0x7f08002d;

    public static final int abc_ic_star_half_black_48dp = 0x7f08002e;

    public static final int abc_ic_voice_search_api_material = 0x7f08002f;

    public static final int abc_item_background_holo_dark = 0x7f080030;

    public static final int abc_item_background_holo_light = 0x7f080031;

    public static final int abc_list_divider_material = 0x7f080032;

    public static final int abc_list_divider_mtrl_alpha = 0x7f080033;

    public static final int abc_list_focused_holo = 0x7f080034;

    public static final int abc_list_longpressed_holo = 0x7f080035;

    public static final int abc_list_pressed_holo_dark = 0x7f080036;

    public static final int abc_list_pressed_holo_light = 0x7f080037;

    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080038;

    public static final int abc_list_selector_background_transition_holo_light = 0x7f080039;

    public static final int abc_list_selector_disabled_holo_dark = 0x7f08003a;

    public static final int abc_list_selector_disabled_holo_light = 0x7f08003b;

    public static final int abc_list_selector_holo_dark = 0x7f08003c;

    public static final int abc_list_selector_holo_light = 0x7f08003d;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003e;

    public static final int abc_popup_background_mtrl_mult = 0x7f08003f;

    public static final int abc_ratingbar_indicator_material = 0x7f080040;

    public static final int abc_ratingbar_material = 0x7f080041;

    public static final int abc_ratingbar_small_material = 0x7f080042;

    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080043;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080044;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080045;

    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080046;

    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080047;

    public static final int abc_seekbar_thumb_material = 0x7f080048;

    public static final int abc_seekbar_tick_mark_material = 0x7f080049;

    public static final int abc_seekbar_track_material = 0x7f08004a;

    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004b;

    public static final int abc_spinner_textfield_background_material = 0x7f08004c;

    public static final int abc_switch_thumb_material = 0x7f08004d;

    public static final int abc_switch_track_mtrl_alpha = 0x7f08004e;

    public static final int abc_tab_indicator_material = 0x7f08004f;

    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080050;

    public static final int abc_text_cursor_material = 0x7f080051;

    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080052;

    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080053;

    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080054;

    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080055;

    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080056;

    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080057;

    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080058;

    public static final int abc_textfield_default_mtrl_alpha = 0x7f080059;

    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005a;

    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005b;

    public static final int abc_textfield_search_material = 0x7f08005c;

    public static final int abc_vector_test = 0x7f08005d;

    /**
     * Fields that read as pairs, such as avd_hide_password (0x7f08005f) and avd_show_password
     * (0x7f080060), are separate constants. Nothing in this class links one to the other.
     */
    public static final int avd_hide_password = 0x7f08005f;

    public static final int avd_show_password = 0x7f080060;

    public static final int bg_card_dark = 0x7f080064;

    /**
     * The nineteen common_ fields run contiguously from 0x7f080066 here to 0x7f080078 at
     * common_google_signin_btn_text_light_normal_background. Each step adds one, in name order.
     */
    public static final int common_full_open_on_phone = 0x7f080066;

    public static final int common_google_signin_btn_icon_dark = 0x7f080067;

    public static final int common_google_signin_btn_icon_dark_focused = 0x7f080068;

    public static final int common_google_signin_btn_icon_dark_normal = 0x7f080069;

    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08006a;

    public static final int common_google_signin_btn_icon_disabled = 0x7f08006b;

    public static final int common_google_signin_btn_icon_light = 0x7f08006c;

    public static final int common_google_signin_btn_icon_light_focused = 0x7f08006d;

    public static final int common_google_signin_btn_icon_light_normal = 0x7f08006e;

    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f08006f;

    public static final int common_google_signin_btn_text_dark = 0x7f080070;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f080071;

    public static final int common_google_signin_btn_text_dark_normal = 0x7f080072;

    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f080073;

    public static final int common_google_signin_btn_text_disabled = 0x7f080074;

    public static final int common_google_signin_btn_text_light = 0x7f080075;

    public static final int common_google_signin_btn_text_light_focused = 0x7f080076;

    public static final int common_google_signin_btn_text_light_normal = 0x7f080077;

    public static final int common_google_signin_btn_text_light_normal_background = 0x7f080078;

    /**
     * content_remove holds 0x7f08007d, above the last common_ value of 0x7f080078. Sorting by name
     * therefore still matches sorting by value.
     */
    public static final int content_remove = 0x7f08007d;

    public static final int design_bottom_navigation_item_background = 0x7f080080;

    public static final int design_fab_background = 0x7f080081;

    public static final int design_ic_visibility = 0x7f080082;

    public static final int design_ic_visibility_off = 0x7f080083;

    public static final int design_password_eye = 0x7f080084;

    public static final int design_snackbar_background = 0x7f080085;

    public static final int dialog_button_background = 0x7f080086;

    public static final int dmfs_colorpicker_dialog_background = 0x7f080087;

    /**
     * The eight eye fields take 0x7f080088 through 0x7f08008f in this order: eye, eye_black,
     * eye_black_25, eye_black_75, eye_gray, eye_white, eye_white_25, eye_white_75.
     */
    public static final int eye = 0x7f080088;

    public static final int eye_black = 0x7f080089;

    public static final int eye_black_25 = 0x7f08008a;

    public static final int eye_black_75 = 0x7f08008b;

    public static final int eye_gray = 0x7f08008c;

    public static final int eye_white = 0x7f08008d;

    public static final int eye_white_25 = 0x7f08008e;

    public static final int eye_white_75 = 0x7f08008f;

    /**
     * The unprefixed names from here to huebar follow the same ordering, from 0x7f080090 up to
     * 0x7f080096.
     */
    public static final int fastmail = 0x7f080090;

    public static final int fruux = 0x7f080091;

    public static final int gmx = 0x7f080092;

    public static final int googleg_disabled_color_18 = 0x7f080093;

    public static final int googleg_standard_color_18 = 0x7f080094;

    public static final int gradient1 = 0x7f080095;

    public static final int huebar = 0x7f080096;

    /**
     * The ic_24_ values are not contiguous. This one is 0x7f080098 and the next field holds
     * 0x7f08009a, so no value can be derived from its neighbour by adding one.
     */
    public static final int ic_24_account_add_white = 0x7f080098;

    public static final int ic_24_account_circle_white = 0x7f08009a;

    public static final int ic_24_account_remove_white = 0x7f08009c;

    public static final int ic_24_arrow_back_white = 0x7f08009d;

    public static final int ic_24_cancel_white = 0x7f08009f;

    public static final int ic_24_contacts_import_white = 0x7f0800a0;

    public static final int ic_24_debug_white = 0x7f0800a2;

    public static final int ic_24_device_debug_white = 0x7f0800a3;

    public static final int ic_24_edit_white50 = 0x7f0800a5;

    public static final int ic_24_info_hollow_white = 0x7f0800a8;

    public static final int ic_24_minus_white = 0x7f0800a9;

    public static final int ic_24_palette_black50 = 0x7f0800ab;

    public static final int ic_24_plus_white = 0x7f0800ad;

    public static final int ic_24_settings_black50 = 0x7f0800af;

    public static final int ic_24_settings_white = 0x7f0800b0;

    public static final int ic_24_sync_black50 = 0x7f0800b1;

    public static final int ic_24_sync_disabled_white = 0x7f0800b2;

    public static final int ic_24_sync_white = 0x7f0800b3;

    public static final int ic_24_today_white = 0x7f0800b5;

    /**
     * This is 0x7f0800b8. The two blank finals that follow get 0x7f0800b9 and 0x7f0800ba in the
     * static block, so they continue the run.
     */
    public static final int ic_24_visibility_black50 = 0x7f0800b8;

    /**
     * There is no initializer here, so Java requires the static block to assign this field exactly
     * once. Because it is not a compile-time constant, it cannot be a case label in a switch or an
     * annotation element value. Another class that reads it gets the value at run time, which
     * first triggers initialization of this class.
     */
    public static final int ic_32_caldav_sync_white;

    /**
     * This is a blank final like the field above, with the same limits: it is not inlined into
     * readers, and it cannot appear in a switch case or an annotation.
     */
    public static final int ic_32_opentasks_white;

    /**
     * The value 0x7f0800bc sits above the two values set in the static block. The ascending order
     * therefore holds across the blank finals as well.
     */
    public static final int ic_action_collapse_dark = 0x7f0800bc;

    public static final int ic_action_expand_dark = 0x7f0800be;

    /**
     * The three ic_mtrl_chip_ fields take 0x7f0800d6 through 0x7f0800d8 contiguously.
     */
    public static final int ic_mtrl_chip_checked_black = 0x7f0800d6;

    public static final int ic_mtrl_chip_checked_circle = 0x7f0800d7;

    public static final int ic_mtrl_chip_close_circle = 0x7f0800d8;

    /**
     * The nine ic_show_ fields take 0x7f0800dd through 0x7f0800e5, one apart, in name order.
     */
    public static final int ic_show_dots = 0x7f0800dd;

    public static final int ic_show_dots_dark = 0x7f0800de;

    public static final int ic_show_dots_light = 0x7f0800df;

    public static final int ic_show_password_indicator = 0x7f0800e0;

    public static final int ic_show_password_indicator_dark = 0x7f0800e1;

    public static final int ic_show_password_indicator_light = 0x7f0800e2;

    public static final int ic_show_plaintext = 0x7f0800e3;

    public static final int ic_show_plaintext_dark = 0x7f0800e4;

    public static final int ic_show_plaintext_light = 0x7f0800e5;

    /**
     * icon is 0x7f0800f1. It sorts after every ic_ name because the underscore character comes
     * before the letter o.
     */
    public static final int icon = 0x7f0800f1;

    /**
     * mail_de (0x7f0800ff) comes before mailbox_org (0x7f080100) for the same reason: the
     * underscore sorts before b.
     */
    public static final int mail_de = 0x7f0800ff;

    public static final int mailbox_org = 0x7f080100;

    public static final int mailcom = 0x7f080101;

    public static final int memotoo = 0x7f080102;

    /**
     * miniicon is 0x7f080103. The fields from here through mtrl_tabs_default_indicator then go up
     * by one each, to 0x7f080106.
     */
    public static final int miniicon = 0x7f080103;

    public static final int more_button_dark = 0x7f080104;

    public static final int mtrl_snackbar_background = 0x7f080105;

    public static final int mtrl_tabs_default_indicator = 0x7f080106;

    public static final int navigation_empty_icon = 0x7f080108;

    /**
     * The twelve notification and notify fields take 0x7f080109 through 0x7f080114 with no gap.
     */
    public static final int notification_action_background = 0x7f080109;

    public static final int notification_bg = 0x7f08010a;

    public static final int notification_bg_low = 0x7f08010b;

    public static final int notification_bg_low_normal = 0x7f08010c;

    public static final int notification_bg_low_pressed = 0x7f08010d;

    public static final int notification_bg_normal = 0x7f08010e;

    public static final int notification_bg_normal_pressed = 0x7f08010f;

    public static final int notification_icon_background = 0x7f080110;

    public static final int notification_template_icon_bg = 0x7f080111;

    public static final int notification_template_icon_low_bg = 0x7f080112;

    public static final int notification_tile_bg = 0x7f080113;

    public static final int notify_panel_notification_icon_bg = 0x7f080114;

    /**
     * This is the only org_dmfs_ field, at 0x7f080118.
     */
    public static final int org_dmfs_colorshape_checkbox_white_shape_selector = 0x7f080118;

    /**
     * password_ic_show_dots (0x7f08011c) and ic_show_dots (0x7f0800dd) hold different values. Code
     * that uses one name in place of the other therefore gets a different id.
     */
    public static final int password_ic_show_dots = 0x7f08011c;

    public static final int password_ic_show_plaintext = 0x7f08011d;

    public static final int posteo = 0x7f08011e;

    public static final int rect_shape_corners = 0x7f080120;

    public static final int rect_shape_corners_white_insert = 0x7f080121;

    public static final int sarenet = 0x7f080122;

    /**
     * shape_filled_circle (0x7f080126) and social_person (0x7f080127) are adjacent values.
     */
    public static final int shape_filled_circle = 0x7f080126;

    public static final int social_person = 0x7f080127;

    public static final int tooltip_frame_dark = 0x7f080135;

    public static final int tooltip_frame_light = 0x7f080136;

    /**
     * w_k (0x7f080139) and web_de (0x7f08013a) hold the two largest values in the class. They keep
     * the name order because the underscore sorts before e.
     */
    public static final int w_k = 0x7f080139;

    public static final int web_de = 0x7f08013a;

    // assigned at class initialization, so these are not compile-time constants
    static
    {
        // 0x7f0800b9 lands directly after ic_24_visibility_black50 (0x7f0800b8). This keeps the
        // value order even though the assignment happens here rather than at the declaration.
        ic_32_caldav_sync_white = 0x7f0800b9;
        // 0x7f0800ba is one above the previous assignment and below ic_action_collapse_dark
        // (0x7f0800bc). Assigning this blank final a second time, or leaving it unassigned, fails
        // to compile.
        ic_32_opentasks_white = 0x7f0800ba;
    }

}
