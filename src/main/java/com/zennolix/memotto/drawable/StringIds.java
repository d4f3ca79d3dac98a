/*
 * Holds a flat table of named int constants and nothing else: no methods, no mutable state and no
 * code that runs. Each field is a public static final int set from a literal, so it is a
 * compile-time constant that other classes read by name and that the Java compiler copies into
 * their compiled code. The values are distinct and rise in the same order as the field names
 * sorted by character code, mostly one apart, running from 2131623936 to 2131624373.
 */
package com.zennolix.memotto.drawable;

/**
 * Final, so no subclass can add or hide fields, and every member is static, so callers use
 * StringIds.name without making an instance. Because each field is a constant variable, a class
 * that reads one holds the literal rather than a reference to this class, so a changed value takes
 * effect in a caller only after that caller is recompiled. The same property lets these fields
 * serve as switch case labels, which Java accepts only when the labels are distinct constant
 * expressions, as they are here.
 */
public final class StringIds {

    /**
     * Listed first but numbered by name order: sorted by character code "abc_" comes before
     * "about", so its value 2131623975 is one above abc_toolbar_collapse_description (2131623974)
     * and one below ad_unit_id_diary_banner (2131623976). Code that treats declaration order as
     * value order would be wrong for this field alone.
     */
    public static final int about = 2131623975;
    /**
     * Lowest value in the table. The 39 fields with the abc_ prefix hold the unbroken run
     * 2131623936 through 2131623974, each one above the previous. All values are positive and fit
     * in an int; the highest, 2131624373, sits 15859274 below Integer.MAX_VALUE, so adding more
     * than that to it would overflow to a negative number.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    /**
     * The twelve abc_font_family fields take consecutive values 2131623944 through 2131623955 in
     * name order. The underscore sorts before any lowercase letter, so body_1 comes before body_2
     * and display_1 comes before display_4.
     */
    public static final int abc_font_family_body_1_material = 2131623944;
    public static final int abc_font_family_body_2_material = 2131623945;
    public static final int abc_font_family_button_material = 2131623946;
    public static final int abc_font_family_caption_material = 2131623947;
    public static final int abc_font_family_display_1_material = 2131623948;
    public static final int abc_font_family_display_2_material = 2131623949;
    public static final int abc_font_family_display_3_material = 2131623950;
    public static final int abc_font_family_display_4_material = 2131623951;
    public static final int abc_font_family_headline_material = 2131623952;
    public static final int abc_font_family_menu_material = 2131623953;
    public static final int abc_font_family_subhead_material = 2131623954;
    public static final int abc_font_family_title_material = 2131623955;
    /**
     * The nine abc_menu_*_shortcut_label fields run from 2131623956 to 2131623964. The next field,
     * abc_prepend_shortcut_label, gets 2131623965 because "menu" sorts before "prepend", not
     * because of any link between the two.
     */
    public static final int abc_menu_alt_shortcut_label = 2131623956;
    public static final int abc_menu_ctrl_shortcut_label = 2131623957;
    public static final int abc_menu_delete_shortcut_label = 2131623958;
    public static final int abc_menu_enter_shortcut_label = 2131623959;
    public static final int abc_menu_function_shortcut_label = 2131623960;
    public static final int abc_menu_meta_shortcut_label = 2131623961;
    public static final int abc_menu_shift_shortcut_label = 2131623962;
    public static final int abc_menu_space_shortcut_label = 2131623963;
    public static final int abc_menu_sym_shortcut_label = 2131623964;
    public static final int abc_prepend_shortcut_label = 2131623965;
    public static final int abc_search_hint = 2131623966;
    public static final int abc_searchview_description_clear = 2131623967;
    public static final int abc_searchview_description_query = 2131623968;
    public static final int abc_searchview_description_search = 2131623969;
    public static final int abc_searchview_description_submit = 2131623970;
    public static final int abc_searchview_description_voice = 2131623971;
    public static final int abc_shareactionprovider_share_with = 2131623972;
    public static final int abc_shareactionprovider_share_with_application = 2131623973;
    public static final int abc_toolbar_collapse_description = 2131623974;
    /**
     * The three ad_unit_id fields continue straight after about with 2131623976 to 2131623978.
     * From here up to 2131624090 every value in that span belongs to exactly one field.
     */
    public static final int ad_unit_id_diary_banner = 2131623976;
    public static final int ad_unit_id_interstitial = 2131623977;
    public static final int ad_unit_id_main_banner = 2131623978;
    public static final int add = 2131623979;
    public static final int add_location = 2131623980;
    public static final int add_photo = 2131623981;
    /**
     * Sorted by character code, "and" follows "add", so androidx_startup takes 2131623982 right
     * after add_photo (2131623981).
     */
    public static final int androidx_startup = 2131623982;
    public static final int app_name = 2131623983;
    public static final int appbar_scrolling_view_behavior = 2131623984;
    public static final int bottom_sheet_behavior = 2131623985;
    /**
     * The nine button_ fields hold 2131623986 to 2131623994 in name order. That is why
     * button_in_device precedes button_migrate and button_use_download_folder comes last.
     */
    public static final int button_archive = 2131623986;
    public static final int button_convert = 2131623987;
    public static final int button_export = 2131623988;
    public static final int button_import = 2131623989;
    public static final int button_in_device = 2131623990;
    public static final int button_migrate = 2131623991;
    public static final int button_sd_card = 2131623992;
    public static final int button_to_dropbox = 2131623993;
    public static final int button_use_download_folder = 2131623994;
    public static final int calendar = 2131623995;
    /**
     * The cc_ prefix covers 63 fields with the unbroken run 2131623996 through 2131624058. Any
     * field added inside this block in name order would need a value that is not yet taken, and
     * the run leaves none free.
     */
    public static final int cc_button_asterisk = 2131623996;
    public static final int cc_button_login = 2131623997;
    public static final int cc_button_logout = 2131623998;
    /**
     * The ten digit fields sit one apart in digit order, so cc_button_num0 plus a digit d gives
     * cc_button_numd. For example, 2131623999 + 7 = 2131624006, which is the value of
     * cc_button_num7.
     */
    public static final int cc_button_num0 = 2131623999;
    public static final int cc_button_num1 = 2131624000;
    public static final int cc_button_num2 = 2131624001;
    public static final int cc_button_num3 = 2131624002;
    public static final int cc_button_num4 = 2131624003;
    public static final int cc_button_num5 = 2131624004;
    public static final int cc_button_num6 = 2131624005;
    public static final int cc_button_num7 = 2131624006;
    public static final int cc_button_num8 = 2131624007;
    public static final int cc_button_num9 = 2131624008;
    public static final int cc_button_paste = 2131624009;
    /**
     * cc_button_share (2131624010) comes before cc_button_sharp (2131624011) because 'e' sorts
     * before 'p'. It is not placed next to cc_sharing_*, whose values start at 2131624055.
     */
    public static final int cc_button_share = 2131624010;
    public static final int cc_button_sharp = 2131624011;
    public static final int cc_button_sync_now = 2131624012;
    public static final int cc_button_unlock = 2131624013;
    public static final int cc_continue = 2131624014;
    public static final int cc_copyright = 2131624015;
    public static final int cc_dlg_ttl_language = 2131624016;
    public static final int cc_dlg_ttl_locktimer = 2131624017;
    public static final int cc_empty = 2131624018;
    public static final int cc_header_password = 2131624019;
    public static final int cc_header_pref = 2131624020;
    public static final int cc_header_sync = 2131624021;
    public static final int cc_hint_input_password = 2131624022;
    public static final int cc_message_choose_password = 2131624023;
    public static final int cc_message_confirm_password = 2131624024;
    /**
     * The cc_message fields run from 2131624023 to 2131624039 in name order. The cc_message_sync
     * group takes the last ten of these, 2131624030 to 2131624039.
     */
    public static final int cc_message_dropbox_auth_error = 2131624025;
    public static final int cc_message_dropbox_display_name = 2131624026;
    public static final int cc_message_dropbox_display_name_loading = 2131624027;
    public static final int cc_message_dropbox_display_name_not_signed_in = 2131624028;
    public static final int cc_message_dropbox_usage = 2131624029;
    public static final int cc_message_sync_alert = 2131624030;
    public static final int cc_message_sync_dbx_not_supported = 2131624031;
    public static final int cc_message_sync_error = 2131624032;
    public static final int cc_message_sync_error_over_quota = 2131624033;
    public static final int cc_message_sync_finished = 2131624034;
    public static final int cc_message_sync_invalid_key = 2131624035;
    public static final int cc_message_sync_invalid_metainfo = 2131624036;
    public static final int cc_message_sync_invalid_repository_key = 2131624037;
    public static final int cc_message_sync_lock_exists = 2131624038;
    public static final int cc_message_sync_lock_failed = 2131624039;
    public static final int cc_next = 2131624040;
    public static final int cc_ok = 2131624041;
    public static final int cc_open_source_licenses = 2131624042;
    public static final int cc_pref_category_data_management = 2131624043;
    public static final int cc_pref_category_others = 2131624044;
    public static final int cc_pref_category_security = 2131624045;
    public static final int cc_pref_summary_language = 2131624046;
    public static final int cc_pref_summary_locktimer = 2131624047;
    public static final int cc_pref_summary_password = 2131624048;
    public static final int cc_pref_summary_sync = 2131624049;
    public static final int cc_pref_title_language = 2131624050;
    public static final int cc_pref_title_locktimer = 2131624051;
    public static final int cc_pref_title_password = 2131624052;
    public static final int cc_pref_title_sync = 2131624053;
    public static final int cc_purchase = 2131624054;
    public static final int cc_sharing_body = 2131624055;
    public static final int cc_sharing_key = 2131624056;
    public static final int cc_sharing_subject = 2131624057;
    public static final int cc_sharing_title = 2131624058;
    /**
     * The five changelog fields hold 2131624059 to 2131624063, with changelog_version_format at
     * 2131624064. character_counter follows at 2131624065 because "chan" sorts before "char".
     */
    public static final int changelog = 2131624059;
    public static final int changelog_full_title = 2131624060;
    public static final int changelog_ok_button = 2131624061;
    public static final int changelog_show_full = 2131624062;
    public static final int changelog_title = 2131624063;
    public static final int changelog_version_format = 2131624064;
    public static final int character_counter_content_description = 2131624065;
    public static final int character_counter_pattern = 2131624066;
    public static final int clear = 2131624067;
    /**
     * The 18 common_ fields take 2131624068 through 2131624085. The common_google_play_services
     * fields are followed by common_open_on_phone and the two sign-in fields, because "g" sorts
     * before "o" and "s".
     */
    public static final int common_google_play_services_enable_button = 2131624068;
    public static final int common_google_play_services_enable_text = 2131624069;
    public static final int common_google_play_services_enable_title = 2131624070;
    public static final int common_google_play_services_install_button = 2131624071;
    public static final int common_google_play_services_install_text = 2131624072;
    public static final int common_google_play_services_install_title = 2131624073;
    public static final int common_google_play_services_notification_channel_name = 2131624074;
    public static final int common_google_play_services_notification_ticker = 2131624075;
    public static final int common_google_play_services_unknown_issue = 2131624076;
    public static final int common_google_play_services_unsupported_text = 2131624077;
    public static final int common_google_play_services_update_button = 2131624078;
    public static final int common_google_play_services_update_text = 2131624079;
    public static final int common_google_play_services_update_title = 2131624080;
    public static final int common_google_play_services_updating_text = 2131624081;
    public static final int common_google_play_services_wear_update_text = 2131624082;
    public static final int common_open_on_phone = 2131624083;
    public static final int common_signin_button_text = 2131624084;
    public static final int common_signin_button_text_long = 2131624085;
    public static final int convert = 2131624086;
    public static final int convert_and_show_ads = 2131624087;
    public static final int convert_description = 2131624088;
    public static final int default_font_name = 2131624089;
    public static final int default_publisher_name = 2131624090;
    /**
     * No field holds 2131624091. The value before this one is default_publisher_name at
     * 2131624090, so a lookup from that integer back to a name finds nothing in this table.
     */
    public static final int define_ckChangeLog = 2131624092;
    public static final int delete = 2131624093;
    public static final int desc_migration_to_memotto_c = 2131624094;
    public static final int desc_new_app = 2131624095;
    public static final int desc_splash = 2131624096;
    public static final int descr_image = 2131624097;
    /**
     * The dlg_ prefix spans 31 fields from 2131624098 to 2131624128: the dlg_btn_, then dlg_msg_,
     * then dlg_ttl_ subgroups, in name order.
     */
    public static final int dlg_btn_delete = 2131624098;
    public static final int dlg_btn_discard = 2131624099;
    public static final int dlg_btn_permit = 2131624100;
    public static final int dlg_btn_save = 2131624101;
    public static final int dlg_msg_delete_photo = 2131624102;
    public static final int dlg_msg_desc_permission = 2131624103;
    public static final int dlg_msg_desc_permission_access_fine_location = 2131624104;
    public static final int dlg_msg_desc_permission_write_external_storage = 2131624105;
    public static final int dlg_msg_request_permission = 2131624106;
    public static final int dlg_msg_save_confirmation = 2131624107;
    public static final int dlg_msg_sdcard_access_permission = 2131624108;
    public static final int dlg_ttl_confirm_migration = 2131624109;
    public static final int dlg_ttl_confirm_show_migrated = 2131624110;
    public static final int dlg_ttl_confirm_show_previous = 2131624111;
    public static final int dlg_ttl_delete = 2131624112;
    public static final int dlg_ttl_delete_photo = 2131624113;
    public static final int dlg_ttl_desc_permission = 2131624114;
    public static final int dlg_ttl_fontsize = 2131624115;
    public static final int dlg_ttl_install_font = 2131624116;
    public static final int dlg_ttl_month_label = 2131624117;
    public static final int dlg_ttl_mood = 2131624118;
    public static final int dlg_ttl_photo_diary_style = 2131624119;
    public static final int dlg_ttl_pictsize = 2131624120;
    public static final int dlg_ttl_request_permission = 2131624121;
    public static final int dlg_ttl_save_confirmation = 2131624122;
    public static final int dlg_ttl_sdcard_access_permission = 2131624123;
    public static final int dlg_ttl_start_view = 2131624124;
    public static final int dlg_ttl_temperature = 2131624125;
    public static final int dlg_ttl_timeline_style = 2131624126;
    public static final int dlg_ttl_uninstall_font = 2131624127;
    public static final int dlg_ttl_weather = 2131624128;
    public static final int done = 2131624129;
    public static final int edit = 2131624130;
    /**
     * encrypt_with_password (2131624131) lies between edit and expand_button_title only by name
     * order. The hint_encrypt fields that share the word get 2131624164 and 2131624165.
     */
    public static final int encrypt_with_password = 2131624131;
    public static final int expand_button_title = 2131624132;
    public static final int export = 2131624133;
    public static final int fab_transformation_scrim_behavior = 2131624134;
    public static final int fab_transformation_sheet_behavior = 2131624135;
    /**
     * No field holds 2131624136, so the value jumps from fab_transformation_sheet_behavior
     * (2131624135) to 2131624137. The 18 fmt_ fields then run unbroken to 2131624154.
     */
    public static final int fmt_convert_target_item = 2131624137;
    public static final int fmt_day_of_month = 2131624138;
    public static final int fmt_diary_title = 2131624139;
    public static final int fmt_edit_diary_title = 2131624140;
    public static final int fmt_font_installed = 2131624141;
    public static final int fmt_font_not_installed = 2131624142;
    public static final int fmt_num_entries = 2131624143;
    public static final int fmt_percent = 2131624144;
    public static final int fmt_pressure = 2131624145;
    public static final int fmt_purchase = 2131624146;
    public static final int fmt_range_daily = 2131624147;
    public static final int fmt_range_monthly = 2131624148;
    public static final int fmt_speed = 2131624149;
    public static final int fmt_temp_celsius = 2131624150;
    /**
     * fmt_temp_celsius and fmt_temp_fahrenheit are one apart because 'c' sorts before 'f'. The
     * three fmt_year_month fields follow, with the bare name first since a name sorts before any
     * longer name that begins with it.
     */
    public static final int fmt_temp_fahrenheit = 2131624151;
    public static final int fmt_year_month = 2131624152;
    public static final int fmt_year_month_en = 2131624153;
    public static final int fmt_year_month_ja = 2131624154;
    public static final int gallery = 2131624155;
    /**
     * No field holds 2131624156, so go_store takes 2131624157, two above gallery (2131624155).
     */
    public static final int go_store = 2131624157;
    /**
     * No field holds 2131624158 through 2131624161, so hello_world sits five above go_store
     * (2131624157 + 5 = 2131624162). The numbering from here again steps by one until
     * pref_title_wakeup_on_sync.
     */
    public static final int hello_world = 2131624162;
    public static final int hide_bottom_view_on_scroll_behavior = 2131624163;
    public static final int hint_encrypt_code = 2131624164;
    public static final int hint_encrypt_password = 2131624165;
    public static final int hint_entry_text = 2131624166;
    public static final int hint_no_photo = 2131624167;
    public static final int i_am_here = 2131624168;
    /**
     * The ten library_ fields take 2131624169 through 2131624178. They are ordered by character
     * code, so isOpenSource comes before the libraryName and licenseId suffixes, and
     * repositoryLink comes last.
     */
    public static final int library_ckChangeLog_author = 2131624169;
    public static final int library_ckChangeLog_authorWebsite = 2131624170;
    public static final int library_ckChangeLog_isOpenSource = 2131624171;
    public static final int library_ckChangeLog_libraryDescription = 2131624172;
    public static final int library_ckChangeLog_libraryName = 2131624173;
    public static final int library_ckChangeLog_libraryVersion = 2131624174;
    public static final int library_ckChangeLog_libraryWebsite = 2131624175;
    public static final int library_ckChangeLog_licenseId = 2131624176;
    public static final int library_ckChangeLog_licenseVersion = 2131624177;
    public static final int library_ckChangeLog_repositoryLink = 2131624178;
    /**
     * The ten menu_ fields hold 2131624179 to 2131624188. menu_map and menu_maps are one apart
     * because a name sorts directly before any longer name that starts with it.
     */
    public static final int menu_camera = 2131624179;
    public static final int menu_delete = 2131624180;
    public static final int menu_gallery = 2131624181;
    public static final int menu_map = 2131624182;
    public static final int menu_maps = 2131624183;
    public static final int menu_refresh = 2131624184;
    public static final int menu_rotate_left = 2131624185;
    public static final int menu_rotate_right = 2131624186;
    public static final int menu_save = 2131624187;
    public static final int menu_search = 2131624188;
    /**
     * The 41 message_ fields run from 2131624189 to 2131624229. Inside the block,
     * message_export_finished comes before message_exported_file_not_found because '_' sorts below
     * 'e'.
     */
    public static final int message_archive = 2131624189;
    public static final int message_cannot_get_weather_info = 2131624190;
    public static final int message_cannot_photo_diary_grid = 2131624191;
    public static final int message_cannot_update_location = 2131624192;
    public static final int message_confirm_export = 2131624193;
    public static final int message_confirm_import = 2131624194;
    public static final int message_deleted = 2131624195;
    public static final int message_download_font_failed = 2131624196;
    public static final int message_download_fontlist_failed = 2131624197;
    public static final int message_export_and_import = 2131624198;
    public static final int message_export_finished = 2131624199;
    public static final int message_exported_file_not_found = 2131624200;
    public static final int message_exported_path = 2131624201;
    public static final int message_exported_path_not_supported = 2131624202;
    public static final int message_google_drive_usage = 2131624203;
    public static final int message_import_error = 2131624204;
    public static final int message_import_finished = 2131624205;
    public static final int message_install_font = 2131624206;
    public static final int message_install_font_failed = 2131624207;
    public static final int message_install_font_finished = 2131624208;
    public static final int message_migration_header = 2131624209;
    /**
     * The four message_migration_notice fields are consecutive, 2131624210 to 2131624213, in digit
     * order. message_migration_notice1 + 3 therefore equals message_migration_notice4.
     */
    public static final int message_migration_notice1 = 2131624210;
    public static final int message_migration_notice2 = 2131624211;
    public static final int message_migration_notice3 = 2131624212;
    public static final int message_migration_notice4 = 2131624213;
    public static final int message_need_location = 2131624214;
    public static final int message_processing_done = 2131624215;
    public static final int message_processing_now = 2131624216;
    public static final int message_processing_started = 2131624217;
    public static final int message_purchase_canceled = 2131624218;
    public static final int message_purchase_error = 2131624219;
    public static final int message_range = 2131624220;
    public static final int message_sdcard_not_found = 2131624221;
    public static final int message_sdcard_not_writable = 2131624222;
    public static final int message_subscription_not_supported = 2131624223;
    public static final int message_sync_alert = 2131624224;
    public static final int message_thanks_for_purchase = 2131624225;
    public static final int message_under_processing = 2131624226;
    public static final int message_uninstall_font = 2131624227;
    public static final int message_unzip_font_failed = 2131624228;
    public static final int message_use_download_folder = 2131624229;
    public static final int migrate_from_dropbox = 2131624230;
    /**
     * The msg_ prefix covers 34 fields from 2131624231 to 2131624264. "msg" sorts after "migrate"
     * because 's' follows 'i', so this block follows migrate_from_dropbox (2131624230).
     */
    public static final int msg_convert_progress_finished = 2131624231;
    public static final int msg_convert_progress_progress = 2131624232;
    public static final int msg_convert_progress_remaining = 2131624233;
    public static final int msg_convert_progress_started = 2131624234;
    public static final int msg_export_progress = 2131624235;
    public static final int msg_export_progress_finished = 2131624236;
    public static final int msg_export_progress_started = 2131624237;
    public static final int msg_failed_to_sign_in = 2131624238;
    public static final int msg_import_progress = 2131624239;
    public static final int msg_import_progress_finished = 2131624240;
    public static final int msg_import_progress_started = 2131624241;
    public static final int msg_migrate_err_please_login = 2131624242;
    public static final int msg_migration_progress = 2131624243;
    public static final int msg_migration_progress_finished = 2131624244;
    public static final int msg_migration_progress_started = 2131624245;
    public static final int msg_migration_remaining = 2131624246;
    public static final int msg_need_permission = 2131624247;
    public static final int msg_permit_google_drive_scope = 2131624248;
    public static final int msg_set_to_user_google_drive = 2131624249;
    /**
     * The ten msg_sync_err fields form the unbroken run 2131624250 to 2131624259.
     * msg_sync_err_not_connected directly precedes msg_sync_err_not_connected_via_wifi, since the
     * shorter name sorts first.
     */
    public static final int msg_sync_err_another_lock_found = 2131624250;
    public static final int msg_sync_err_auth_required = 2131624251;
    public static final int msg_sync_err_connection_failed = 2131624252;
    public static final int msg_sync_err_invalid_password = 2131624253;
    public static final int msg_sync_err_not_connected = 2131624254;
    public static final int msg_sync_err_not_connected_via_wifi = 2131624255;
    public static final int msg_sync_err_not_logged_in = 2131624256;
    public static final int msg_sync_err_password_not_specified = 2131624257;
    public static final int msg_sync_err_sync_failed_at_beginning = 2131624258;
    public static final int msg_sync_err_sync_failed_at_last = 2131624259;
    /**
     * The five msg_sync_progress fields take 2131624260 to 2131624264. connected comes first and
     * started comes last only because of alphabetical order.
     */
    public static final int msg_sync_progress_connected = 2131624260;
    public static final int msg_sync_progress_finished = 2131624261;
    public static final int msg_sync_progress_progress = 2131624262;
    public static final int msg_sync_progress_remaining = 2131624263;
    public static final int msg_sync_progress_started = 2131624264;
    public static final int mtrl_chip_close_icon_content_description = 2131624265;
    public static final int new_app = 2131624266;
    public static final int next_page = 2131624267;
    public static final int no_location = 2131624268;
    public static final int no_photo = 2131624269;
    /**
     * "notification" sorts before "notify" because 'i' comes before 'y'. So the two notification_
     * fields (2131624270, 2131624271) precede the five notify_ fields (2131624272 to 2131624276).
     */
    public static final int notification_channel_news = 2131624270;
    public static final int notification_group_app = 2131624271;
    public static final int notify_export_completed = 2131624272;
    public static final int notify_export_failed = 2131624273;
    public static final int notify_preparing_for_export = 2131624274;
    public static final int notify_progress_exporting = 2131624275;
    public static final int notify_start_exporting = 2131624276;
    public static final int password_toggle_content_description = 2131624277;
    /**
     * The four path_password fields hold 2131624278 to 2131624281. They follow
     * password_toggle_content_description (2131624277) because "pas" sorts before "pat".
     */
    public static final int path_password_eye = 2131624278;
    public static final int path_password_eye_mask_strike_through = 2131624279;
    public static final int path_password_eye_mask_visible = 2131624280;
    public static final int path_password_strike_through = 2131624281;
    public static final int popup_font_go_site = 2131624282;
    public static final int popup_font_install = 2131624283;
    public static final int popup_font_uninstall = 2131624284;
    /**
     * The pref_ prefix spans 49 fields from 2131624285 to 2131624333, ordered as category, header,
     * save, summary, timeline and then title, by character code.
     */
    public static final int pref_category_fonts = 2131624285;
    public static final int pref_category_timeline = 2131624286;
    public static final int pref_category_view_style = 2131624287;
    public static final int pref_header_data_sync = 2131624288;
    public static final int pref_save_password = 2131624289;
    public static final int pref_summary_archive = 2131624290;
    public static final int pref_summary_data_migration = 2131624291;
    public static final int pref_summary_export_and_import = 2131624292;
    public static final int pref_summary_fontsize = 2131624293;
    public static final int pref_summary_month_label = 2131624294;
    public static final int pref_summary_photo_diary_style = 2131624295;
    public static final int pref_summary_pictsize = 2131624296;
    public static final int pref_summary_reminders = 2131624297;
    public static final int pref_summary_save_password = 2131624298;
    public static final int pref_summary_select_font = 2131624299;
    public static final int pref_summary_start_view = 2131624300;
    public static final int pref_summary_switch_to_old_data = 2131624301;
    public static final int pref_summary_temperature = 2131624302;
    public static final int pref_summary_timeline_show_location = 2131624303;
    public static final int pref_summary_timeline_show_mood = 2131624304;
    public static final int pref_summary_timeline_show_save_button = 2131624305;
    public static final int pref_summary_timeline_show_scroll_button = 2131624306;
    public static final int pref_summary_timeline_show_time = 2131624307;
    public static final int pref_summary_timeline_style = 2131624308;
    public static final int pref_summary_use_img_cache = 2131624309;
    /**
     * The six pref_timeline fields (2131624310 to 2131624315) come after all pref_summary fields
     * and before pref_title_archive. "pref_ti" followed by 'm' sorts before "pref_ti" followed by
     * 't'.
     */
    public static final int pref_timeline_show_location = 2131624310;
    public static final int pref_timeline_show_mood = 2131624311;
    public static final int pref_timeline_show_save_button = 2131624312;
    public static final int pref_timeline_show_scroll_button = 2131624313;
    public static final int pref_timeline_show_time = 2131624314;
    public static final int pref_timeline_style = 2131624315;
    public static final int pref_title_archive = 2131624316;
    public static final int pref_title_data_migration = 2131624317;
    public static final int pref_title_data_sync = 2131624318;
    public static final int pref_title_export_and_import = 2131624319;
    public static final int pref_title_fontsize_edit = 2131624320;
    public static final int pref_title_fontsize_list = 2131624321;
    public static final int pref_title_month_label = 2131624322;
    public static final int pref_title_photo_diary_style = 2131624323;
    public static final int pref_title_pictsize = 2131624324;
    public static final int pref_title_reminders = 2131624325;
    public static final int pref_title_select_font = 2131624326;
    public static final int pref_title_start_view = 2131624327;
    public static final int pref_title_switch_to_old_data = 2131624328;
    public static final int pref_title_sync_interval = 2131624329;
    public static final int pref_title_sync_only_wifi_connected = 2131624330;
    public static final int pref_title_temperature = 2131624331;
    public static final int pref_title_use_img_cache = 2131624332;
    /**
     * Last value of the unbroken run that started at hello_world. 2131624333 - 2131624162 = 171,
     * which matches the 172 fields declared from hello_world down to here.
     */
    public static final int pref_title_wakeup_on_sync = 2131624333;
    /**
     * No field holds 2131624334, so purchase_desc1 sits two above pref_title_wakeup_on_sync, at
     * 2131624335. purchase_desc2 follows at 2131624336.
     */
    public static final int purchase_desc1 = 2131624335;
    public static final int purchase_desc2 = 2131624336;
    /**
     * Seven consecutive values, 2131624337 through 2131624343. They fall before search_menu_title
     * because a digit sorts below a lowercase letter.
     */
    public static final int s1 = 2131624337;
    public static final int s2 = 2131624338;
    public static final int s3 = 2131624339;
    public static final int s4 = 2131624340;
    public static final int s5 = 2131624341;
    public static final int s6 = 2131624342;
    public static final int s7 = 2131624343;
    public static final int search_menu_title = 2131624344;
    public static final int settings = 2131624345;
    public static final int sharing_body = 2131624346;
    public static final int sharing_subject = 2131624347;
    public static final int sharing_title = 2131624348;
    public static final int status_bar_notification_info_overflow = 2131624349;
    public static final int summary_collapsed_preference_list = 2131624350;
    /**
     * The three tab_ fields take 2131624351 to 2131624353. timeline, timeline_monthly and
     * timeline_yearly follow at 2131624354 to 2131624356.
     */
    public static final int tab_location = 2131624351;
    public static final int tab_note = 2131624352;
    public static final int tab_photos = 2131624353;
    public static final int timeline = 2131624354;
    public static final int timeline_monthly = 2131624355;
    public static final int timeline_yearly = 2131624356;
    public static final int title_activity_convert = 2131624357;
    public static final int title_activity_migration = 2131624358;
    public static final int toast_export_started = 2131624359;
    /**
     * The ten ttl_ fields hold 2131624360 through 2131624369. They come after toast_export_started
     * because "to" sorts before "tt".
     */
    public static final int ttl_convert_failed = 2131624360;
    public static final int ttl_converted = 2131624361;
    public static final int ttl_converting = 2131624362;
    public static final int ttl_export = 2131624363;
    public static final int ttl_import = 2131624364;
    public static final int ttl_migrating = 2131624365;
    public static final int ttl_migration = 2131624366;
    public static final int ttl_sync_failed = 2131624367;
    public static final int ttl_synced = 2131624368;
    public static final int ttl_syncing = 2131624369;
    public static final int update = 2131624370;
    public static final int v7_preference_off = 2131624371;
    public static final int v7_preference_on = 2131624372;
    /**
     * Highest value in the table. Across the 438 integers from 2131623936 to 2131624373, exactly
     * eight are held by no field: 2131624091, 2131624136, 2131624156, 2131624158 to 2131624161 and
     * 2131624334. That leaves the 430 values declared here, one per field.
     */
    public static final int worker_notification_channel_name = 2131624373;
}
