/*
 * Holds named integer constants that form one run of consecutive values, each one greater than the
 * constant above it. Most names ending in _entries are paired with a _values constant directly
 * after them, and pref_sync_interval_titles is paired with pref_sync_interval_values in the same
 * way. Other constants such as directions, moods, weathers, weathers2 and week_label stand alone.
 * A new or removed constant therefore breaks the unbroken sequence unless the values that follow
 * are renumbered to match.
 */
package com.zennolix.memotto.drawable;

public final class ArrayResources
{
    public static final int cc_pref_language_entries = 2130903040;

    public static final int cc_pref_language_values = 2130903041;

    public static final int cc_pref_locktimer_entries = 2130903042;

    public static final int cc_pref_locktimer_values = 2130903043;

    public static final int directions = 2130903044;
    public static final int month_label = 2130903045;
    public static final int month_label_en = 2130903046;
    public static final int month_label_ja = 2130903047;
    public static final int moods = 2130903048;
    public static final int pref_fontsize_entries = 2130903049;
    public static final int pref_fontsize_values = 2130903050;
    public static final int pref_month_label_entries = 2130903051;
    public static final int pref_month_label_values = 2130903052;
    public static final int pref_photo_diary_style_entries = 2130903053;
    public static final int pref_photo_diary_style_values = 2130903054;
    public static final int pref_pictsize_entries = 2130903055;
    public static final int pref_pictsize_values = 2130903056;
    public static final int pref_start_view_entries = 2130903057;
    public static final int pref_start_view_values = 2130903058;
    public static final int pref_sync_interval_titles = 2130903059;
    public static final int pref_sync_interval_values = 2130903060;
    public static final int pref_temperature_entries = 2130903061;
    public static final int pref_temperature_values = 2130903062;
    public static final int pref_timeline_style_entries = 2130903063;
    public static final int pref_timeline_style_values = 2130903064;
    public static final int range_entries = 2130903065;
    public static final int weathers = 2130903066;
    public static final int weathers2 = 2130903067;
    public static final int week_label = 2130903068;
}
