/*
 * A table of named int constants, each name labelled as a drawable and paired with a distinct
 * value, which other code reads by name instead of writing the raw number. The class holds only
 * static final fields and has no methods. Each value is one more than the one before it, and the
 * names run in character-code order, so position in the list and numeric value rise together.
 * There is no state to share and no call order to follow, because every field is fixed when the
 * class is compiled.
 */
package com.zennolix.memotto.drawable;

/**
 * The final modifier stops subclassing, and every member is static, so callers write
 * DrawableRes.name with no instance; the fields are plain ints, so no type check tells one of
 * these ids from any other int passed to the same parameter.
 */
public final class DrawableRes {
    /**
     * Each initializer is a constant expression, so Java treats every field as a compile-time
     * constant: referencing classes get the number copied into them and can use it as a switch
     * case label, and editing a value here only reaches callers once they are recompiled. This
     * first entry is the base of the run, and any later entry equals it plus its distance from
     * here; for example abc_vector_test sits 83 entries further down and so holds 2131230726 + 83
     * = 2131230809.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
    public static final int abc_action_bar_item_background_material = 2131230727;
    public static final int abc_btn_borderless_material = 2131230728;
    public static final int abc_btn_check_material = 2131230729;
    /**
     * Names that differ only in a numeric suffix, such as _000 and _015 here, are separate
     * constants with adjacent values 2131230730 and 2131230731; nothing in the code ties them
     * together or orders them beyond their place in the list.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
    public static final int abc_btn_colored_material = 2131230732;
    public static final int abc_btn_default_mtrl_shape = 2131230733;
    public static final int abc_btn_radio_material = 2131230734;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
    /**
     * The suffixes 00001 and 00012 are part of the names as written and carry no numeric meaning
     * in this class; the two fields simply take the next two values, 2131230737 and 2131230738.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
    public static final int abc_cab_background_internal_bg = 2131230739;
    public static final int abc_cab_background_top_material = 2131230740;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
    public static final int abc_control_background_material = 2131230742;
    public static final int abc_dialog_material_background = 2131230743;
    public static final int abc_edit_text_material = 2131230744;
    public static final int abc_ic_ab_back_material = 2131230745;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
    public static final int abc_ic_clear_material = 2131230747;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
    public static final int abc_ic_go_search_api_material = 2131230749;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
    public static final int abc_ic_menu_overflow_material = 2131230752;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
    public static final int abc_ic_search_api_material = 2131230756;
    public static final int abc_ic_star_black_16dp = 2131230757;
    public static final int abc_ic_star_black_36dp = 2131230758;
    public static final int abc_ic_star_black_48dp = 2131230759;
    public static final int abc_ic_star_half_black_16dp = 2131230760;
    public static final int abc_ic_star_half_black_36dp = 2131230761;
    public static final int abc_ic_star_half_black_48dp = 2131230762;
    public static final int abc_ic_voice_search_api_material = 2131230763;
    public static final int abc_item_background_holo_dark = 2131230764;
    public static final int abc_item_background_holo_light = 2131230765;
    public static final int abc_list_divider_material = 2131230766;
    public static final int abc_list_divider_mtrl_alpha = 2131230767;
    public static final int abc_list_focused_holo = 2131230768;
    public static final int abc_list_longpressed_holo = 2131230769;
    public static final int abc_list_pressed_holo_dark = 2131230770;
    public static final int abc_list_pressed_holo_light = 2131230771;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
    public static final int abc_list_selector_background_transition_holo_light = 2131230773;
    public static final int abc_list_selector_disabled_holo_dark = 2131230774;
    public static final int abc_list_selector_disabled_holo_light = 2131230775;
    public static final int abc_list_selector_holo_dark = 2131230776;
    public static final int abc_list_selector_holo_light = 2131230777;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
    public static final int abc_popup_background_mtrl_mult = 2131230779;
    public static final int abc_ratingbar_indicator_material = 2131230780;
    public static final int abc_ratingbar_material = 2131230781;
    public static final int abc_ratingbar_small_material = 2131230782;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
    public static final int abc_seekbar_thumb_material = 2131230788;
    public static final int abc_seekbar_tick_mark_material = 2131230789;
    public static final int abc_seekbar_track_material = 2131230790;
    public static final int abc_spinner_mtrl_am_alpha = 2131230791;
    public static final int abc_spinner_textfield_background_material = 2131230792;
    public static final int abc_switch_thumb_material = 2131230793;
    public static final int abc_switch_track_mtrl_alpha = 2131230794;
    public static final int abc_tab_indicator_material = 2131230795;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
    public static final int abc_text_cursor_material = 2131230797;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
    public static final int abc_textfield_default_mtrl_alpha = 2131230805;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_material = 2131230808;
    /**
     * This is the last name with the abc_ prefix, at 2131230809; the next entry continues at
     * 2131230810 with no gap, so prefix groups are not spaced apart numerically.
     */
    public static final int abc_vector_test = 2131230809;
    public static final int avd_hide_password = 2131230810;
    public static final int avd_show_password = 2131230811;
    public static final int bg_photo_overlay = 2131230812;
    public static final int bg_repeat_scale = 2131230813;
    public static final int bg_scale = 2131230814;
    public static final int bg_stroked_circle = 2131230815;
    public static final int btn_oval_transparent = 2131230816;
    /**
     * The button_ name sorts after btn_ because the third characters compare as 'u' after 't',
     * which keeps the list in character-code order even where similar words are spelled
     * differently.
     */
    public static final int button_text_color = 2131230817;
    public static final int calendar_next_arrow = 2131230818;
    public static final int calendar_prev_arrow = 2131230819;
    /**
     * Names with the cc_ prefix take 2131230820 through 2131230829, ten consecutive values, and
     * the next name, cell_bg, takes 2131230830.
     */
    public static final int cc_group_rect = 2131230820;
    public static final int cc_ic_dropbox = 2131230821;
    public static final int cc_ic_googleplay = 2131230822;
    public static final int cc_ic_languages = 2131230823;
    public static final int cc_ic_messagebar_close = 2131230824;
    public static final int cc_ic_password = 2131230825;
    public static final int cc_ic_selftimer = 2131230826;
    public static final int cc_ic_sync = 2131230827;
    public static final int cc_list_item_bg = 2131230828;
    public static final int cc_message_rect = 2131230829;
    public static final int cell_bg = 2131230830;
    public static final int cell_bg_dark = 2131230831;
    public static final int circle_selector = 2131230832;
    public static final int common_full_open_on_phone = 2131230833;
    /**
     * The common_google_signin_btn_ entries fill 2131230834 through 2131230851, eighteen values in
     * all: nine named icon and nine named text, each with its dark, light, focused, normal,
     * background and disabled variants.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230834;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230835;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230836;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230837;
    public static final int common_google_signin_btn_icon_disabled = 2131230838;
    public static final int common_google_signin_btn_icon_light = 2131230839;
    public static final int common_google_signin_btn_icon_light_focused = 2131230840;
    public static final int common_google_signin_btn_icon_light_normal = 2131230841;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230842;
    public static final int common_google_signin_btn_text_dark = 2131230843;
    public static final int common_google_signin_btn_text_dark_focused = 2131230844;
    public static final int common_google_signin_btn_text_dark_normal = 2131230845;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230846;
    public static final int common_google_signin_btn_text_disabled = 2131230847;
    public static final int common_google_signin_btn_text_light = 2131230848;
    public static final int common_google_signin_btn_text_light_focused = 2131230849;
    public static final int common_google_signin_btn_text_light_normal = 2131230850;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230851;
    public static final int design_bottom_navigation_item_background = 2131230852;
    public static final int design_fab_background = 2131230853;
    public static final int design_ic_visibility = 2131230854;
    public static final int design_ic_visibility_off = 2131230855;
    public static final int design_password_eye = 2131230856;
    public static final int design_snackbar_background = 2131230857;
    /**
     * Here disable_cell comes before disabled_cell_dark because '_' has a lower character code
     * than 'd'; any new name has to follow the same byte-wise rule to keep the order unbroken.
     */
    public static final int disable_cell = 2131230858;
    public static final int disabled_cell_dark = 2131230859;
    public static final int googleg_disabled_color_18 = 2131230860;
    public static final int googleg_standard_color_18 = 2131230861;
    /**
     * The ic_ prefix is the longest single run, taking 2131230862 through 2131230928, which is
     * sixty-seven consecutive values ending at ic_white_check.
     */
    public static final int ic_actionbar_camera = 2131230862;
    public static final int ic_actionbar_delete = 2131230863;
    public static final int ic_actionbar_done = 2131230864;
    public static final int ic_actionbar_gallery = 2131230865;
    public static final int ic_actionbar_place = 2131230866;
    public static final int ic_actionbar_places = 2131230867;
    public static final int ic_actionbar_refresh_fontlist = 2131230868;
    public static final int ic_actionbar_rotate_left = 2131230869;
    public static final int ic_actionbar_rotate_right = 2131230870;
    public static final int ic_actionbar_search = 2131230871;
    public static final int ic_arrow_down_24dp = 2131230872;
    public static final int ic_baseline_cloud_done = 2131230873;
    public static final int ic_baseline_cloud_upload = 2131230874;
    public static final int ic_button_add = 2131230875;
    public static final int ic_button_camera = 2131230876;
    public static final int ic_button_done = 2131230877;
    public static final int ic_button_edit = 2131230878;
    public static final int ic_button_next_page = 2131230879;
    public static final int ic_calendar = 2131230880;
    public static final int ic_empty = 2131230881;
    public static final int ic_export_import = 2131230882;
    public static final int ic_fontsize = 2131230883;
    public static final int ic_launcher = 2131230884;
    public static final int ic_location = 2131230885;
    public static final int ic_messagebar_close = 2131230886;
    public static final int ic_mini_picture = 2131230887;
    public static final int ic_mini_streamer = 2131230888;
    public static final int ic_mini_thermometer = 2131230889;
    /**
     * These three ic_mtrl_chip_ fields sort after ic_mini_ because 't' follows 'i', and they take
     * 2131230890 through 2131230892.
     */
    public static final int ic_mtrl_chip_checked_black = 2131230890;
    public static final int ic_mtrl_chip_checked_circle = 2131230891;
    public static final int ic_mtrl_chip_close_circle = 2131230892;
    public static final int ic_notification = 2131230893;
    public static final int ic_notification_locked = 2131230894;
    public static final int ic_notification_unlocked = 2131230895;
    public static final int ic_photo_broken = 2131230896;
    public static final int ic_photo_camera = 2131230897;
    public static final int ic_photo_loading = 2131230898;
    public static final int ic_picture = 2131230899;
    public static final int ic_set_logo = 2131230900;
    public static final int ic_smiley_bad = 2131230901;
    public static final int ic_smiley_good = 2131230902;
    public static final int ic_smiley_normal = 2131230903;
    public static final int ic_smiley_very_bad = 2131230904;
    public static final int ic_smiley_very_good = 2131230905;
    public static final int ic_target = 2131230906;
    public static final int ic_task = 2131230907;
    public static final int ic_thermometer = 2131230908;
    public static final int ic_thumbnail = 2131230909;
    public static final int ic_timeline = 2131230910;
    public static final int ic_typeface = 2131230911;
    public static final int ic_upload_file = 2131230912;
    /**
     * The ic_weather_ names are kept exactly as written. A base name with an _n suffix, such as
     * hare and hare_n, gets the lower value for the base name (2131230915 and 2131230916), because
     * a shorter prefix sorts first.
     */
    public static final int ic_weather_ame = 2131230913;
    public static final int ic_weather_chigiregumo = 2131230914;
    public static final int ic_weather_hare = 2131230915;
    public static final int ic_weather_hare_n = 2131230916;
    public static final int ic_weather_kaminari = 2131230917;
    public static final int ic_weather_kiri = 2131230918;
    public static final int ic_weather_kosame = 2131230919;
    public static final int ic_weather_kosame_n = 2131230920;
    public static final int ic_weather_kumori = 2131230921;
    public static final int ic_weather_nochi = 2131230922;
    public static final int ic_weather_none = 2131230923;
    public static final int ic_weather_tokidoki = 2131230924;
    public static final int ic_weather_usugumori = 2131230925;
    public static final int ic_weather_usugumori_n = 2131230926;
    public static final int ic_weather_yuki = 2131230927;
    public static final int ic_white_check = 2131230928;
    public static final int left_arrow = 2131230929;
    public static final int message_rect = 2131230930;
    public static final int mtrl_snackbar_background = 2131230931;
    public static final int mtrl_tabs_default_indicator = 2131230932;
    public static final int navigation_empty_icon = 2131230933;
    /**
     * The notification_ fields run from 2131230934 to 2131230944, eleven values. A shorter name
     * comes before a longer one that extends it, so notification_bg precedes notification_bg_low,
     * which precedes notification_bg_low_normal.
     */
    public static final int notification_action_background = 2131230934;
    public static final int notification_bg = 2131230935;
    public static final int notification_bg_low = 2131230936;
    public static final int notification_bg_low_normal = 2131230937;
    public static final int notification_bg_low_pressed = 2131230938;
    public static final int notification_bg_normal = 2131230939;
    public static final int notification_bg_normal_pressed = 2131230940;
    public static final int notification_icon_background = 2131230941;
    public static final int notification_template_icon_bg = 2131230942;
    public static final int notification_template_icon_low_bg = 2131230943;
    public static final int notification_tile_bg = 2131230944;
    public static final int notify_panel_notification_icon_bg = 2131230945;
    public static final int popup_dots = 2131230946;
    public static final int preference_list_divider_material = 2131230947;
    public static final int progress_bar_states = 2131230948;
    /**
     * The radio_ entries take 2131230949 through 2131230963, fifteen values: seven named checked
     * and eight named unchecked, where unchecked has one extra entry, middle_vertical, placed
     * between middle and right.
     */
    public static final int radio_checked = 2131230949;
    public static final int radio_checked_bottom = 2131230950;
    public static final int radio_checked_default = 2131230951;
    public static final int radio_checked_left = 2131230952;
    public static final int radio_checked_middle = 2131230953;
    public static final int radio_checked_right = 2131230954;
    public static final int radio_checked_top = 2131230955;
    public static final int radio_unchecked = 2131230956;
    public static final int radio_unchecked_bottom = 2131230957;
    public static final int radio_unchecked_default = 2131230958;
    public static final int radio_unchecked_left = 2131230959;
    public static final int radio_unchecked_middle = 2131230960;
    public static final int radio_unchecked_middle_vertical = 2131230961;
    public static final int radio_unchecked_right = 2131230962;
    public static final int radio_unchecked_top = 2131230963;
    public static final int red_border = 2131230964;
    public static final int red_border_dark = 2131230965;
    public static final int red_border_gray_bg = 2131230966;
    /**
     * The name is used exactly as it stands. Renaming any field breaks every caller that refers to
     * it by name at compile time, even though its value would stay the same.
     */
    public static final int remider_selector = 2131230967;
    public static final int right_arrow = 2131230968;
    public static final int tooltip_frame_dark = 2131230969;
    /**
     * This last entry holds 2131230970. Since 2131230970 − 2131230726 = 244, the class defines 245
     * constants with no gaps or repeats. Inserting a name in order while keeping this one-step run
     * would shift every later value by one, and callers compiled earlier would keep the old
     * numbers until they are recompiled.
     */
    public static final int tooltip_frame_light = 2131230970;
}
