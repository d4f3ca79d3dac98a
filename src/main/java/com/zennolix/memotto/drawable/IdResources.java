/*
 * Gives fixed names to integer identifiers, so that other code can refer to each one by name
 * instead of writing the raw number. Every value shown begins with 0x7f09 and differs only in its
 * low 16 bits. The fields are declared in an order that does not match their numeric order, so
 * neighbouring lines often hold distant values and distant lines hold neighbouring ones. The class
 * has no methods and no mutable state; callers only read its fields.
 */
package com.zennolix.memotto.drawable;

/**
 * Declared final, so it cannot be subclassed, and every member is static, so no instance is needed
 * to read a value. Each field is a static final int with a constant initializer, which makes it a
 * compile-time constant: the Java compiler copies the number into every class that uses it. As a
 * result, a changed value takes effect in those classes only after they are recompiled as well.
 */
public final class IdResources {
    /**
     * Although it is declared first, segmented holds 0x7f090156, which falls between seekbar_value
     * (0x7f090155) and select_dialog_listview (0x7f090157) further down. A field's position in the
     * file has no bearing on its value. Within this class the high half is always 0x7f09, while
     * LayoutResources uses 0x7f0d and XmlResources uses 0x7f11, so no value here equals a value
     * from those two classes.
     */
    public static final int segmented = 0x7f090156;
    /**
     * account_name (0x29) comes directly after the last accessibility custom action value (0x28)
     * and directly before action0 (0x2a), so it sits numerically between two groups that are
     * declared after it.
     */
    public static final int account_name = 0x7f090029;
    public static final int action_camera = 0x7f090032;
    public static final int action_delete = 0x7f090035;
    public static final int action_font_go_site = 0x7f090037;
    public static final int action_font_install = 0x7f090038;
    public static final int action_font_uninstall = 0x7f090039;
    public static final int action_gallery = 0x7f09003a;
    /**
     * action_map (0x3c) and action_maps (0x3d) are separate values whose names differ by a single
     * trailing letter. Because both are plain ints, using one where the other was meant still
     * compiles and fails only at run time.
     */
    public static final int action_map = 0x7f09003c;
    public static final int action_maps = 0x7f09003d;
    public static final int action_refresh = 0x7f090043;
    public static final int action_save = 0x7f090044;
    /**
     * The 32 custom action values cover 0x09 through 0x28 without a gap (0x28 - 0x09 + 1 = 32).
     * They rise in the order the names sort as text, not in the order of their numeric suffixes:
     * _0 is 0x09, _1 is 0x0a, _10 is 0x0b, and so on through _19 at 0x14, then _2 at 0x15. As a
     * result, accessibility_custom_action_0 + 2 gives 0x0b, which is _10 and not _2, so each value
     * must be looked up by name.
     */
    public static final int accessibility_custom_action_0 = 0x7f090009;
    public static final int accessibility_custom_action_1 = 0x7f09000a;
    public static final int accessibility_custom_action_10 = 0x7f09000b;
    public static final int accessibility_custom_action_11 = 0x7f09000c;
    public static final int accessibility_custom_action_12 = 0x7f09000d;
    public static final int accessibility_custom_action_13 = 0x7f09000e;
    public static final int accessibility_custom_action_14 = 0x7f09000f;
    public static final int accessibility_custom_action_15 = 0x7f090010;
    public static final int accessibility_custom_action_16 = 0x7f090011;
    public static final int accessibility_custom_action_17 = 0x7f090012;
    public static final int accessibility_custom_action_18 = 0x7f090013;
    public static final int accessibility_custom_action_19 = 0x7f090014;
    public static final int accessibility_custom_action_2 = 0x7f090015;
    public static final int accessibility_custom_action_20 = 0x7f090016;
    public static final int accessibility_custom_action_21 = 0x7f090017;
    public static final int accessibility_custom_action_22 = 0x7f090018;
    public static final int accessibility_custom_action_23 = 0x7f090019;
    public static final int accessibility_custom_action_24 = 0x7f09001a;
    public static final int accessibility_custom_action_25 = 0x7f09001b;
    public static final int accessibility_custom_action_26 = 0x7f09001c;
    public static final int accessibility_custom_action_27 = 0x7f09001d;
    public static final int accessibility_custom_action_28 = 0x7f09001e;
    public static final int accessibility_custom_action_29 = 0x7f09001f;
    public static final int accessibility_custom_action_3 = 0x7f090020;
    public static final int accessibility_custom_action_30 = 0x7f090021;
    public static final int accessibility_custom_action_31 = 0x7f090022;
    public static final int accessibility_custom_action_4 = 0x7f090023;
    public static final int accessibility_custom_action_5 = 0x7f090024;
    public static final int accessibility_custom_action_6 = 0x7f090025;
    public static final int accessibility_custom_action_7 = 0x7f090026;
    public static final int accessibility_custom_action_8 = 0x7f090027;
    public static final int accessibility_custom_action_9 = 0x7f090028;
    /**
     * accessibility_action_clickable_span is 0x08, one below custom_action_0. This follows the
     * same text ordering, in which "action" sorts before "custom".
     */
    public static final int accessibility_action_clickable_span = 0x7f090008;
    /**
     * action0 (0x2a) and action_bar (0x2b) hold adjacent but distinct values. The digit suffix
     * without an underscore gives action0 its own value and does not make it part of the action_
     * group.
     */
    public static final int action0 = 0x7f09002a;
    public static final int action_bar = 0x7f09002b;
    public static final int action_bar_activity_content = 0x7f09002c;
    public static final int action_bar_container = 0x7f09002d;
    public static final int action_bar_root = 0x7f09002e;
    public static final int action_bar_spinner = 0x7f09002f;
    public static final int action_bar_subtitle = 0x7f090030;
    public static final int action_bar_title = 0x7f090031;
    public static final int action_container = 0x7f090033;
    public static final int action_context_bar = 0x7f090034;
    public static final int action_divider = 0x7f090036;
    public static final int action_image = 0x7f09003b;
    public static final int action_menu_divider = 0x7f09003e;
    public static final int action_menu_presenter = 0x7f09003f;
    public static final int action_mode_bar = 0x7f090040;
    public static final int action_mode_bar_stub = 0x7f090041;
    public static final int action_mode_close_button = 0x7f090042;
    public static final int action_text = 0x7f090045;
    public static final int actions = 0x7f090046;
    public static final int activity_chooser_view_content = 0x7f090047;
    public static final int ad_holder = 0x7f090049;
    public static final int add = 0x7f09004a;
    public static final int adjust_height = 0x7f09004e;
    public static final int adjust_width = 0x7f09004f;
    public static final int alertTitle = 0x7f090050;
    public static final int app_info = 0x7f090053;
    public static final int async = 0x7f090055;
    public static final int auto = 0x7f090057;
    public static final int blocking = 0x7f09005b;
    public static final int bottom = 0x7f09005d;
    public static final int browser_actions_header_text = 0x7f09005e;
    public static final int browser_actions_menu_item_icon = 0x7f09005f;
    public static final int browser_actions_menu_item_text = 0x7f090060;
    public static final int browser_actions_menu_items = 0x7f090061;
    public static final int browser_actions_menu_view = 0x7f090062;
    /**
     * button1 (0x68) comes just after btn_sync (0x67), which is declared much later. The 1 in the
     * name does not mark the start of a numbered series.
     */
    public static final int button1 = 0x7f090068;
    public static final int buttonPanel = 0x7f090069;
    public static final int calendar_gridview = 0x7f09006c;
    public static final int calendar_left_arrow = 0x7f09006d;
    public static final int calendar_month_year_textview = 0x7f09006e;
    public static final int calendar_right_arrow = 0x7f09006f;
    public static final int calendar_title_view = 0x7f090070;
    public static final int calendar_tv = 0x7f090071;
    public static final int cancel_action = 0x7f090073;
    public static final int card_view = 0x7f090074;
    public static final int center = 0x7f090076;
    /**
     * checkBox1 (0x7b) and checkbox (0x7c) differ only by letter case and a digit, yet they are
     * different values. Like every Java identifier, the names are case-sensitive, so a typo in the
     * case of a letter picks the other constant.
     */
    public static final int checkBox1 = 0x7f09007b;
    public static final int checkbox = 0x7f09007c;
    public static final int chronometer = 0x7f09007d;
    public static final int content = 0x7f090084;
    public static final int contentPanel = 0x7f090085;
    public static final int coordinator = 0x7f090089;
    public static final int custom = 0x7f09008a;
    public static final int customPanel = 0x7f09008b;
    public static final int date_frame = 0x7f09008e;
    public static final int date_tv = 0x7f09008f;
    public static final int days = 0x7f090092;
    public static final int decor_content_parent = 0x7f090093;
    public static final int default_activity_button = 0x7f090094;
    public static final int design_bottom_sheet = 0x7f090098;
    public static final int design_menu_item_action_area = 0x7f090099;
    public static final int design_menu_item_action_area_stub = 0x7f09009a;
    public static final int design_menu_item_text = 0x7f09009b;
    public static final int design_navigation_view = 0x7f09009c;
    public static final int dialog_button = 0x7f09009e;
    /**
     * dark (0x8c) is declared after dialog_button (0x9e) even though its value is smaller. It lies
     * between custom_panel's 0x8b and date's 0x8d.
     */
    public static final int dark = 0x7f09008c;
    public static final int editText1 = 0x7f0900a8;
    public static final int edit_query = 0x7f0900a9;
    public static final int end = 0x7f0900ac;
    public static final int end_padder = 0x7f0900ad;
    public static final int expand_activities_button = 0x7f0900b1;
    public static final int expanded_menu = 0x7f0900b2;
    public static final int export_import = 0x7f0900b4;
    public static final int fill = 0x7f0900b6;
    public static final int filled = 0x7f0900b9;
    public static final int fixed = 0x7f0900ba;
    /**
     * footer1 (0xbe) and footer2 (0xbf) are declared before footer (0xbd), yet footer holds the
     * lowest of the three. footerN therefore equals footer + N only for N of 1 or 2.
     */
    public static final int footer1 = 0x7f0900be;
    public static final int footer2 = 0x7f0900bf;
    public static final int footer = 0x7f0900bd;
    public static final int footer_bar = 0x7f0900c0;
    public static final int forever = 0x7f0900c1;
    public static final int ghost_view = 0x7f0900c4;
    public static final int gone = 0x7f0900c6;
    public static final int group_divider = 0x7f0900c7;
    public static final int header_bar = 0x7f0900ca;
    public static final int home = 0x7f0900cc;
    public static final int hybrid = 0x7f0900ce;
    public static final int icon_frame = 0x7f0900d0;
    public static final int icon_group = 0x7f0900d1;
    public static final int icon_only = 0x7f0900d2;
    public static final int info = 0x7f0900d6;
    public static final int italic = 0x7f0900db;
    public static final int interval = 0x7f0900d9;
    public static final int invisible = 0x7f0900da;
    public static final int item_touch_helper_previous_elevation = 0x7f0900dd;
    public static final int labeled = 0x7f0900df;
    public static final int largeLabel = 0x7f0900e0;
    public static final int left = 0x7f0900e1;
    public static final int light = 0x7f0900e5;
    /**
     * line1 (0xe6) and line3 (0xe7) hold consecutive values, so the gap between their suffixes
     * does not match the gap between their values.
     */
    public static final int line1 = 0x7f0900e6;
    public static final int line3 = 0x7f0900e7;
    public static final int listMode = 0x7f0900e9;
    public static final int list_item = 0x7f0900eb;
    public static final int masked = 0x7f0900ee;
    public static final int mtrl_child_content_container = 0x7f0900f7;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0900f8;
    public static final int media_actions = 0x7f0900ef;
    public static final int months_infinite_pager = 0x7f0900f5;
    public static final int mini = 0x7f0900f4;
    public static final int multiply = 0x7f0900f9;
    public static final int navigation_header_container = 0x7f0900fa;
    /**
     * normal (0x100) is declared before none (0xff), so these two lines run in reverse numeric
     * order.
     */
    public static final int normal = 0x7f090100;
    public static final int none = 0x7f0900ff;
    public static final int notice1 = 0x7f090101;
    public static final int notice2 = 0x7f090102;
    public static final int notice3 = 0x7f090103;
    public static final int notice4 = 0x7f090104;
    public static final int notification_background = 0x7f090105;
    public static final int notification_main_column = 0x7f090106;
    public static final int notification_main_column_container = 0x7f090107;
    /**
     * The weekday values form the contiguous block 0x112 to 0x118 in alphabetical order: friday,
     * monday, saturday, sunday (declared far below), thursday, tuesday, wednesday. Adding a day
     * offset to one of them gives the wrong day. For example, on_monday + 1 is 0x114, which is
     * on_saturday, not on_tuesday.
     */
    public static final int on_friday = 0x7f090112;
    public static final int on_monday = 0x7f090113;
    public static final int on_tuesday = 0x7f090117;
    public static final int on_thursday = 0x7f090116;
    public static final int on_wednesday = 0x7f090118;
    public static final int on_saturday = 0x7f090114;
    public static final int open_source_label = 0x7f090119;
    public static final int outline = 0x7f09011a;
    public static final int packed = 0x7f09011b;
    public static final int parallax = 0x7f09011e;
    public static final int parent = 0x7f09011f;
    public static final int parentPanel = 0x7f090120;
    public static final int parent_matrix = 0x7f090121;
    public static final int pin = 0x7f09012c;
    public static final int radio = 0x7f090131;
    public static final int progress_circular = 0x7f09012e;
    public static final int progress_horizontal = 0x7f09012f;
    /**
     * radioButton1 (0x132) is one above radio (0x131) on the line before it, while recycler_view
     * follows at 0x133.
     */
    public static final int radioButton1 = 0x7f090132;
    public static final int recycler_view = 0x7f090133;
    public static final int reminders_fragment = 0x7f090135;
    public static final int right = 0x7f090138;
    public static final int screen = 0x7f090141;
    public static final int scrollIndicatorDown = 0x7f090143;
    public static final int scrollIndicatorUp = 0x7f090144;
    public static final int scrollView = 0x7f090145;
    public static final int scrollable = 0x7f090147;
    public static final int search_badge = 0x7f090149;
    public static final int search_bar = 0x7f09014a;
    public static final int search_button = 0x7f09014b;
    public static final int search_close_btn = 0x7f09014c;
    public static final int search_edit_frame = 0x7f09014d;
    public static final int search_go_btn = 0x7f09014e;
    public static final int search_mag_icon = 0x7f09014f;
    public static final int search_plate = 0x7f090150;
    public static final int search_src_text = 0x7f090151;
    public static final int search_voice_btn = 0x7f090153;
    public static final int seekbar = 0x7f090154;
    public static final int seekbar_value = 0x7f090155;
    public static final int select_dialog_listview = 0x7f090157;
    public static final int selected = 0x7f090158;
    public static final int shortcut = 0x7f09015b;
    public static final int smallLabel = 0x7f09015f;
    public static final int snackbar_action = 0x7f090160;
    public static final int snackbar_text = 0x7f090161;
    public static final int spacer = 0x7f090165;
    public static final int split_action_bar = 0x7f090168;
    public static final int src_atop = 0x7f09016b;
    public static final int src_in = 0x7f09016c;
    public static final int src_over = 0x7f09016d;
    public static final int start = 0x7f09016f;
    public static final int status_bar_latest_event_content = 0x7f090170;
    public static final int submenuarrow = 0x7f090172;
    public static final int submit_area = 0x7f090173;
    public static final int tabMode = 0x7f090176;
    public static final int text = 0x7f09018d;
    public static final int text2 = 0x7f09018e;
    public static final int textSpacerNoButtons = 0x7f09018f;
    public static final int textSpacerNoTitle = 0x7f090190;
    /**
     * textView (0x192) and textView1 (0x193) are adjacent values. Since the next name would be
     * spelled textView2, a further number cannot be worked out from these two.
     */
    public static final int textView = 0x7f090192;
    public static final int textView1 = 0x7f090193;
    /**
     * title (0x19e) is larger than time (0x19a), timeline (0x19b), timeline_monthly (0x19c) and
     * timeline_yearly (0x19d). The last two are declared much further down, so the five values
     * form one run although their lines are scattered.
     */
    public static final int title = 0x7f09019e;
    public static final int titleDividerNoCustom = 0x7f09019f;
    public static final int time = 0x7f09019a;
    public static final int timeline = 0x7f09019b;
    public static final int toolbar = 0x7f0901a1;
    public static final int top = 0x7f0901a2;
    public static final int topPanel = 0x7f0901a3;
    public static final int transition_current_scene = 0x7f0901a5;
    public static final int transition_layout_save = 0x7f0901a6;
    /**
     * unlabeled (0x1ac) is declared before uniform (0x1ab), so this pair is another case of
     * reverse numeric order.
     */
    public static final int unlabeled = 0x7f0901ac;
    public static final int uniform = 0x7f0901ab;
    public static final int unlock = 0x7f0901ad;
    public static final int up = 0x7f0901ae;
    public static final int version = 0x7f0901b2;
    public static final int view_account = 0x7f0901b3;
    public static final int view_offset_helper = 0x7f0901b4;
    public static final int visible = 0x7f0901b5;
    public static final int weekday_gridview = 0x7f0901bc;
    public static final int wide = 0x7f0901bd;
    public static final int wrap = 0x7f0901c0;
    public static final int wrap_content = 0x7f0901c1;
    /**
     * From this point, related names are no longer grouped together. item_row (0xdc) belongs
     * numerically between italic (0xdb) and item_touch_helper_previous_elevation (0xdd).
     */
    public static final int item_row = 0x7f0900dc;
    public static final int label = 0x7f0900de;
    public static final int spinner1 = 0x7f090167;
    /**
     * The five btn_ values run without a gap from btn_export (0x63) through btn_import (0x64),
     * btn_paste (0x65) and btn_share (0x66) to btn_sync (0x67), in alphabetical order, while the
     * lines here declare them as paste, import, export, share, sync.
     */
    public static final int btn_paste = 0x7f090065;
    public static final int btn_import = 0x7f090064;
    public static final int btn_export = 0x7f090063;
    public static final int btn_share = 0x7f090066;
    public static final int btn_sync = 0x7f090067;
    public static final int exported_path = 0x7f0900b5;
    public static final int settings = 0x7f090159;
    public static final int mood = 0x7f0900f6;
    public static final int passcode = 0x7f090122;
    public static final int convert = 0x7f090088;
    public static final int clear = 0x7f09007e;
    public static final int input_password = 0x7f0900d7;
    public static final int detail_container = 0x7f09009d;
    public static final int image = 0x7f0900d4;
    public static final int diary_pager = 0x7f09009f;
    public static final int license = 0x7f0900e4;
    public static final int use_download_folder = 0x7f0901b1;
    public static final int changelog = 0x7f09007a;
    public static final int update = 0x7f0901af;
    public static final int warning = 0x7f0901b6;
    public static final int pager = 0x7f09011c;
    public static final int thumbnail_bar = 0x7f090198;
    public static final int cal_container = 0x7f09006a;
    public static final int fonts_fragment = 0x7f0900bc;
    public static final int installed = 0x7f0900d8;
    public static final int list_container = 0x7f0900ea;
    public static final int font_name = 0x7f0900bb;
    public static final int description = 0x7f090097;
    public static final int list = 0x7f0900e8;
    public static final int target = 0x7f09018a;
    public static final int add_note = 0x7f09004b;
    public static final int cancel = 0x7f090072;
    public static final int done = 0x7f0900a5;
    public static final int export = 0x7f0900b3;
    public static final int add_photo = 0x7f09004c;
    public static final int refresh = 0x7f090134;
    public static final int gallery = 0x7f0900c2;
    public static final int drawer_layout = 0x7f0900a6;
    public static final int weather_main = 0x7f0901ba;
    public static final int rotate_left = 0x7f09013b;
    public static final int rotate_right = 0x7f09013c;
    public static final int left_drawer_list = 0x7f0900e3;
    public static final int left_drawer = 0x7f0900e2;
    public static final int password = 0x7f090123;
    public static final int timeline_yearly = 0x7f09019d;
    public static final int repository_key = 0x7f090137;
    public static final int date = 0x7f09008d;
    /**
     * weather1 (0x1b7), weather2 (0x1b8) and weather3 (0x1b9) are consecutive, so weatherN =
     * weather1 + N - 1 for N from 1 to 3. weather_main (0x1ba) comes right after them. The
     * declarations here give them in the order 2, 1, then 3.
     */
    public static final int weather2 = 0x7f0901b8;
    public static final int weather1 = 0x7f0901b7;
    public static final int temperature = 0x7f09018b;
    public static final int adView = 0x7f090048;
    public static final int weather3 = 0x7f0901b9;
    public static final int icon = 0x7f0900cf;
    public static final int no_photo = 0x7f0900fe;
    public static final int new_app = 0x7f0900fc;
    public static final int pager_tab_strip = 0x7f09011d;
    public static final int header = 0x7f0900c9;
    public static final int body = 0x7f09005c;
    public static final int message = 0x7f0900f0;
    public static final int migrate = 0x7f0900f2;
    public static final int migrate_from_dropbox = 0x7f0900f3;
    public static final int location = 0x7f0900ec;
    public static final int timeline_monthly = 0x7f09019c;
    public static final int photo = 0x7f090125;
    public static final int hint_text = 0x7f0900cb;
    public static final int map = 0x7f0900ed;
    public static final int photo_holder = 0x7f09012b;
    public static final int transition_position = 0x7f0901a7;
    public static final int transition_transform = 0x7f0901a9;
    public static final int transition_scene_layoutid_cache = 0x7f0901a8;
    public static final int day_of_month = 0x7f090090;
    public static final int day_of_week = 0x7f090091;
    /**
     * photo (0x125) and photo1 to photo4 (0x126 to 0x129) form a run, so photoN = photo + N for N
     * from 1 to 4. photo_frame (0x12a) and photo_holder (0x12b) follow immediately after.
     */
    public static final int photo1 = 0x7f090126;
    public static final int photo2 = 0x7f090127;
    public static final int photo3 = 0x7f090128;
    public static final int photo4 = 0x7f090129;
    public static final int photo_frame = 0x7f09012a;
    public static final int wind = 0x7f0901be;
    public static final int sdcard = 0x7f090148;
    /**
     * num0 to num9 occupy 0x108 to 0x111 in digit order, because single digits sort the same way
     * as text and as numbers. numK = num0 + K therefore holds for every K from 0 to 9; for
     * example, num9 = 0x108 + 9 = 0x111. backspace, declared next, is far away at 0x58.
     */
    public static final int num0 = 0x7f090108;
    public static final int num1 = 0x7f090109;
    public static final int num2 = 0x7f09010a;
    public static final int num3 = 0x7f09010b;
    public static final int num4 = 0x7f09010c;
    public static final int num5 = 0x7f09010d;
    public static final int num6 = 0x7f09010e;
    public static final int num7 = 0x7f09010f;
    public static final int num8 = 0x7f090110;
    public static final int num9 = 0x7f090111;
    /**
     * backspace (0x58) lies just after auto (0x57) and has no numeric link to the num constants
     * above it.
     */
    public static final int backspace = 0x7f090058;
    public static final int about = 0x7f090006;
    public static final int accent = 0x7f090007;
    public static final int address = 0x7f09004d;
    public static final int asterisk = 0x7f090054;
    public static final int auth_button = 0x7f090056;
    public static final int calendar = 0x7f09006b;
    public static final int cc_message_layout = 0x7f090075;
    public static final int command_bar = 0x7f090082;
    public static final int container = 0x7f090083;
    public static final int content_body = 0x7f090086;
    public static final int context_button = 0x7f090087;
    /**
     * desc_migration_to_memotto_c (0x95), desc_new_app (0x96) and description (0x97) are
     * consecutive values with similar names. Choosing the wrong one still compiles.
     */
    public static final int desc_migration_to_memotto_c = 0x7f090095;
    public static final int desc_new_app = 0x7f090096;
    public static final int display_name = 0x7f0900a3;
    public static final int divider = 0x7f0900a4;
    public static final int edit = 0x7f0900a7;
    public static final int encrypt = 0x7f0900aa;
    public static final int encrypt_code = 0x7f0900ab;
    public static final int gallery_grid = 0x7f0900c3;
    public static final int go_store = 0x7f0900c5;
    public static final int inDevice = 0x7f0900d5;
    public static final int next_page = 0x7f0900fd;
    /**
     * on_sunday (0x115) belongs to the weekday block near the top, between on_saturday (0x114) and
     * on_thursday (0x116).
     */
    public static final int on_sunday = 0x7f090115;
    public static final int percent = 0x7f090124;
    public static final int progress_bar = 0x7f09012d;
    public static final int publisher_name = 0x7f090130;
    public static final int repeat_by = 0x7f090136;
    public static final int right_icon = 0x7f090139;
    public static final int right_side = 0x7f09013a;
    public static final int satellite = 0x7f09013d;
    public static final int save_image_matrix = 0x7f09013e;
    public static final int save_non_transition_alpha = 0x7f09013f;
    public static final int save_scale_type = 0x7f090140;
    public static final int scroll_view = 0x7f090146;
    public static final int search_view = 0x7f090152;
    public static final int sharp = 0x7f09015a;
    public static final int sound_on = 0x7f090164;
    public static final int spinner = 0x7f090166;
    public static final int spread = 0x7f090169;
    public static final int spread_inside = 0x7f09016a;
    public static final int standard = 0x7f09016e;
    public static final int stretch = 0x7f090171;
    public static final int summary = 0x7f090174;
    public static final int switchWidget = 0x7f090175;
    /**
     * The 19 tag_ constants from tag_accessibility_actions (0x177) to
     * tag_window_insets_animation_callback (0x189) form one unbroken run (0x189 - 0x177 + 1 = 19),
     * in the same order as these lines. This includes tag_font_id, tag_font_installed,
     * tag_font_site, tag_map_toggle and tag_photo_id.
     */
    public static final int tag_accessibility_actions = 0x7f090177;
    public static final int tag_accessibility_clickable_spans = 0x7f090178;
    public static final int tag_accessibility_heading = 0x7f090179;
    public static final int tag_accessibility_pane_title = 0x7f09017a;
    public static final int tag_bitmap = 0x7f09017b;
    public static final int tag_font_id = 0x7f09017c;
    public static final int tag_font_installed = 0x7f09017d;
    public static final int tag_font_site = 0x7f09017e;
    public static final int tag_map_toggle = 0x7f09017f;
    public static final int tag_on_apply_window_listener = 0x7f090180;
    public static final int tag_on_receive_content_listener = 0x7f090181;
    public static final int tag_on_receive_content_mime_types = 0x7f090182;
    public static final int tag_photo_id = 0x7f090183;
    public static final int tag_screen_reader_focusable = 0x7f090184;
    public static final int tag_state_description = 0x7f090185;
    public static final int tag_transition_group = 0x7f090186;
    public static final int tag_unhandled_key_event_manager = 0x7f090187;
    public static final int tag_unhandled_key_listeners = 0x7f090188;
    public static final int tag_window_insets_animation_callback = 0x7f090189;
    public static final int terrain = 0x7f09018c;
    public static final int text_input_password_toggle = 0x7f090194;
    public static final int textinput_counter = 0x7f090195;
    public static final int textinput_error = 0x7f090196;
    public static final int textinput_helper_text = 0x7f090197;
    public static final int thumbnail_line = 0x7f090199;
    public static final int title_template = 0x7f0901a0;
    public static final int touch_outside = 0x7f0901a4;
    public static final int turn_on = 0x7f0901aa;
    /**
     * Although week is declared last, it holds 0x1bb, between weather_main (0x1ba) and
     * weekday_gridview (0x1bc), so the end of the file is not the top of the numeric range.
     */
    public static final int week = 0x7f0901bb;
}
