/*
 * Turns diary values and calendar fields into display strings, color values and drawable ids, and
 * returns them to the caller. The constructor reads the app preferences and the system date and
 * time settings once, then caches two date formats, the temperature unit and the month style in
 * fields. Every later call reuses these cached values, so a changed system or app setting only
 * shows up in a new instance. Labels come from string arrays and format strings in the resources
 * of the stored context, and icons are chosen from integer codes, with a fallback icon for unknown
 * codes.
 */
package com.zennolix.memotto.core.content;

import com.zennolix.memotto.R;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import com.zennolix.memotto.drawable.ArrayResources;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.core.model.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * データ型のモデル値を画面表示用の文字列や識別子に変換する。<br>
 * ロケールやユーザー設定に従った書式で整形し、
 * 呼び出し元にフォーマット済みの値を返す。
 */
public class DisplayFormatter {
    /**
     * コンテキスト。
     */
    Context context;

    /**
     * 日時書式。
     */
    SimpleDateFormat dateFormat;

    /**
     * 時刻書式。
     */
    SimpleDateFormat timeFormat;

    /**
     * 温度表記の単位。
     */
    String temperatureUnit;

    /**
     * 月ラベルのスタイル (1: 英語, 2: 日本語, その他: 標準)。
     */
    int monthStyle;

    /**
     * コンストラクター。
     *
     * @param context コンテキスト
     */
    public DisplayFormatter(Context context) {
        this.context = context;
        AppPreferences prefs = new AppPreferences(context);
        // The time format and the combined date-time format both use the system 12/24-hour
        // setting, so they always agree on how the hour is shown.
        timeFormat = createTimeFormat(context, prefs);
        dateFormat = createDateFormat(context, prefs);
        // Cached once here; formatTemperature and formatWeatherSummary compare it with "F" on
        // every call.
        temperatureUnit = prefs.getTemperatureUnit();
        monthStyle = prefs.getMonthLabelStyle();
    }

    /**
     * システム設定から日付書式パターンを読み込む。
     * @param context コンテキスト
     * @return パターン文字列
     */
    private String loadDatePattern(Context context) {
        // The system date pattern can be unset, and then the fixed ISO-style pattern is used
        // instead.
        String pattern = Settings.System.getString(context.getContentResolver(),
                Settings.System.DATE_FORMAT);
        if (pattern == null) {
            pattern = "yyyy-MM-dd";
        }
        return pattern;
    }

    /**
     * システム設定から時刻書式パターンを読み込む。
     * @param context コンテキスト
     * @return パターン文字列
     */
    private String loadTimePattern(Context context) {
        String pattern = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        // Only the exact value "24" selects 24-hour time. Null or any other value gives 12-hour
        // time with a marker, so 13:05 shows as "1:05 PM" in an English locale and as "13:05" in
        // 24-hour mode.
        if ("24".equals(pattern)) {
            pattern = "H:mm";
        } else {
            pattern = "h:mm a";
        }
        return pattern;
    }

    /**
     * カレンダーの曜日を曜日ラベルに変換する。
     *
     * @param calendar 日時フィールド
     * @return 曜日ラベル
     */
    public String weekdayLabel(Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int index;
        // Calendar.SUNDAY through SATURDAY are 1 through 7, and this maps them to array indexes 0
        // through 6. The week_label array must therefore start with Sunday and hold at least seven
        // entries. An unexpected value falls back to index 6, which is the Saturday slot.
        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            index = 0;
            break;
        case Calendar.MONDAY:
            index = 1;
            break;
        case Calendar.TUESDAY:
            index = 2;
            break;
        case Calendar.WEDNESDAY:
            index = 3;
            break;
        case Calendar.THURSDAY:
            index = 4;
            break;
        case Calendar.FRIDAY:
            index = 5;
            break;
        case Calendar.SATURDAY:
            index = 6;
            break;
        default:
            index = 6;
            break;
        }

        String[] array = context.getResources().getStringArray(ArrayResources.week_label);
        return array[index];
    }

    /**
     * 年月をフォーマット済み文字列に変換する。
     * @param c カレンダー
     * @return 年月
     */
    public String monthYearLabel(Calendar c) {
        Resources ress = context.getResources();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int formatId;
        String[] monthArray;
        // Style 1 uses the English format and month names, style 2 the Japanese ones, and any
        // other stored value uses the default pair. Each format string is paired with its own
        // month array, so the two must change together.
        switch (monthStyle) {
        case 1:
            formatId = StringIds.fmt_year_month_en;
            monthArray = ress.getStringArray(ArrayResources.month_label_en);
            break;
        case 2:
            formatId = StringIds.fmt_year_month_ja;
            monthArray = ress.getStringArray(ArrayResources.month_label_ja);
            break;
        default:
            formatId = StringIds.fmt_year_month;
            monthArray = ress.getStringArray(ArrayResources.month_label);
            break;
        }
        // Calendar.MONTH is zero-based, so January reads monthArray[0]. The format receives the
        // year first and the month label second, for example 2024 and the label for index 2
        // (March).
        String monthYear = ress.getString(formatId, year, monthArray[month]);
        return monthYear;
    }

    /**
     * 日時書式を作成する。
     */
    private SimpleDateFormat createDateFormat(Context context, AppPreferences prefs) {
        String datePattern = loadDatePattern(context);
        String timePattern = loadTimePattern(context);
        // The date and time patterns are joined with one space, for example "yyyy-MM-dd" and
        // "H:mm" give "yyyy-MM-dd H:mm". Both are parsed in the locale from the app preferences.
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern + " " + timePattern, prefs.getLocale());
        return dateFormat;
    }
    /**
     * 時刻書式を作成する。
     */
    private SimpleDateFormat createTimeFormat(Context context, AppPreferences prefs) {
        String timePattern = loadTimePattern(context);
        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, prefs.getLocale());
        return timeFormat;
    }

    /**
     * 時刻の書式を取得する。
     * @return 時刻の書式
     */
    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * 天気の推移 (のち・ときどき) のアイコンリソース ID を取得する。
     */
    public int getWeather2Icon(DiaryEntry r) {
        int iconId;
        // Code 1 and code 2 each have their own icon. Every other code, including 0, shows the
        // empty weather icon.
        switch (r.getWeather2()) {
        case 1:
            iconId = DrawableRes.ic_weather_nochi;
            break;
        case 2:
            iconId = DrawableRes.ic_weather_tokidoki;
            break;
        default:
            iconId = DrawableRes.ic_weather_none;
        }
        return iconId;
    }

    /**
     * 日時の書式を取得する。
     * @return 日時の書式
     */
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * 月ラベルを取得する。
     */
    public String monthLabel(Calendar c) {
        int month = c.get(Calendar.MONTH);
        // Always uses the default month_label array and ignores monthStyle, unlike monthYearLabel.
        String[] array = context.getResources().getStringArray(ArrayResources.month_label);
        return array[month];
    }

    /**
     * 月を表す色を取得する。
     */
    public int monthColor(Calendar c, boolean conflict) {
        int month = c.get(Calendar.MONTH);
        return monthColor(month, conflict);
    }
    /**
     * 月を表す色を取得する。
     */
    public int monthColor(int month, boolean conflict) {
        int colorId;
        // A conflict overrides the month and always gives the conflict color.
        if (conflict) {
            colorId = R.color.conflict;
        }
        else {
            // The cases use Calendar's zero-based month constants (JANUARY is 0). The shared
            // DECEMBER/default branch also catches out-of-range values, so 12 or -1 get the
            // December color.
            switch (month) {
                case Calendar.JANUARY:
                    colorId = R.color.january;
                    break;
                case Calendar.FEBRUARY:
                    colorId = R.color.february;
                    break;
                case Calendar.MARCH:
                    colorId = R.color.march;
                    break;
                case Calendar.APRIL:
                    colorId = R.color.april;
                    break;
                case Calendar.MAY:
                    colorId = R.color.may;
                    break;
                case Calendar.JUNE:
                    colorId = R.color.june;
                    break;
                case Calendar.JULY:
                    colorId = R.color.july;
                    break;
                case Calendar.AUGUST:
                    colorId = R.color.august;
                    break;
                case Calendar.SEPTEMBER:
                    colorId = R.color.september;
                    break;
                case Calendar.OCTOBER:
                    colorId = R.color.october;
                    break;
                case Calendar.NOVEMBER:
                    colorId = R.color.november;
                    break;
                case Calendar.DECEMBER:
                default:
                    colorId = R.color.december;
                    break;
            }
        }
        Resources resources = context.getResources();
        // The result is the resolved color value, not the resource id chosen above.
        return resources.getColor(colorId);
    }

    /**
     * 記録の天気1と時刻から天気のアイコン ID を取得する。
     * @param rec 記録
     * @return アイコン ID
     */
    public int getWeather1Icon(DiaryEntry rec) {
        return getWeatherIcon(rec.getWeather1(), rec.getTime());
    }

    /**
     * 風向を取得する。
     * @param deg 風向(度)
     * @return 風向
     */
    private String windDirection(double deg) {
        // The circle is split into 16 sectors of 22.5 degrees, and half a sector is added so that
        // each label is centered on its heading. For 30 degrees, (30 + 11.25) / 22.5 = 1.83
        // truncates to 1. For 350 degrees the result is 16, and the modulo folds it back to 0, so
        // it shares the label of 0 degrees. The directions array needs at least 16 entries.
        double dx = 22.5;
        int i;
        i = (int) ((deg + dx / 2) / dx);
        int ix = (i + 16) % 16;
        String[] directions = context.getResources().getStringArray(ArrayResources.directions);
        return directions[ix];
    }

    /**
     * 記録の天気3と時刻から天気のアイコン ID を取得する。
     * @param rec 記録
     * @return アイコン ID
     */
    public int getWeather3Icon(DiaryEntry rec) {
        return getWeatherIcon(rec.getWeather3(), rec.getTime());
    }
    /**
     * データベースの値から気分のアイコン ID を取得する。
     * @param rec 記録
     * @return アイコン ID
     */
    public int getSmileyIcon(DiaryEntry rec) {
        int resId;
        // Mood codes run from 1 (very good) to 5 (very bad). Code 3 and any unknown value show the
        // normal face.
        switch (rec.getMood()) {
        case 5:
            resId = DrawableRes.ic_smiley_very_bad;
            break;
        case 4:
            resId = DrawableRes.ic_smiley_bad;
            break;
        case 2:
            resId = DrawableRes.ic_smiley_good;
            break;
        case 1:
            resId = DrawableRes.ic_smiley_very_good;
            break;
        case 3:
        default:
            resId = DrawableRes.ic_smiley_normal;
            break;
        }
        return resId;
    }

    /**
     * 天気の値と時刻 (夜間は 18 時から 6 時) からアイコンを選ぶ。
     * @param weather 天気の値
     * @param time 時刻
     * @return アイコン resId
     */
    private int getWeatherIcon(int weather, long time) {
        // The hour is taken in the device's default time zone. Night covers 18:00 through 05:59,
        // so 05:59 counts as night and 06:00 as day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        boolean isNight = hour < 6 || hour >= 18;
        // Only codes 1, 3 and 8 have a separate night icon. The other codes show the same icon at
        // any hour, and 0 or any unknown code shows the empty icon.
        switch (weather) {
            case 1:
                if (isNight) {
                    return DrawableRes.ic_weather_hare_n;
                }
                else {
                    return DrawableRes.ic_weather_hare;
                }
            case 2:
                return DrawableRes.ic_weather_kumori;
            case 3:
                if (isNight) {
                    return DrawableRes.ic_weather_kosame_n;
                } else {
                    return DrawableRes.ic_weather_kosame;
                }
            case 4:
                return DrawableRes.ic_weather_ame;
            case 5:
                return DrawableRes.ic_weather_kaminari;
            case 6:
                return DrawableRes.ic_weather_kiri;
            case 7:
                return DrawableRes.ic_weather_yuki;
            case 8:
                if (isNight) {
                    return DrawableRes.ic_weather_usugumori_n;
                } else {
                    return DrawableRes.ic_weather_usugumori;
                }
            case 9:
                return DrawableRes.ic_weather_chigiregumo;
            case 0:
            default:
                return DrawableRes.ic_weather_none;
        }
    }

    /**
     * データベースの値から温度(気温)の表記を取得する。
     * @param temp 温度
     * @return 表記
     */
    public String formatTemperature(double temp) {
        // NaN marks a missing temperature and gives null rather than a formatted string.
        if (Double.isNaN(temp)) {
            return null;
        }
        double t;
        int formatId = StringIds.fmt_temp_celsius;
        // Values are held in Celsius. Only a unit of exactly "F" converts them, for example 20
        // becomes 20 * 9 / 5 + 32 = 68. formatWeatherSummary repeats this rule, so any change must
        // be made in both places.
        if (temperatureUnit.equals("F")) {
            formatId = StringIds.fmt_temp_fahrenheit;
            t = temp * 9 / 5 + 32;
        }
        else {
            t = temp;
        }
        String s = context.getString(formatId, t);
        return s;
    }

    /**
     * データベースの値から天気の概要表記を取得する。<br>
     * @param temp 温度
     * @param hd 湿度
     * @param pressure 気圧
     * @return 表記
     */
    public String formatWeatherSummary(double temp, double hd, double pressure) {
        // Each value that is present is appended in the order temperature, humidity, pressure. The
        // " / " separator is added only when something is already in the buffer, so no string
        // starts with it. For a NaN temperature with humidity 60 and pressure 1013 the result is
        // the humidity text, " / ", then the pressure text. If all three are NaN the method
        // returns null.
        StringBuilder buf = new StringBuilder();
        if (!Double.isNaN(temp)) {
            int formatId = StringIds.fmt_temp_celsius;
            double t;
            if (temperatureUnit.equals("F")) {
                formatId = StringIds.fmt_temp_fahrenheit;
                t = temp * 9 / 5 + 32;
            }
            else {
                t = temp;
            }
            String s = context.getString(formatId, t);
            buf.append(s);
        }
        if (!Double.isNaN(hd)) {
            if (buf.length() > 0) {
                buf.append(" / ");
            }
            String s = context.getString(StringIds.fmt_percent, hd);
            buf.append(s);
        }
        if (!Double.isNaN(pressure)) {
            if (buf.length() > 0) {
                buf.append(" / ");
            }
            String s = context.getString(StringIds.fmt_pressure, pressure);
            buf.append(s);
        }
        if (buf.length() == 0) {
            return null;
        }
        return buf.toString();
    }

    /**
     * データベースの値から風の表記を取得する。<br>
     * @param deg 風向(度)
     * @param speed 速さ
     * @return 表記
     */
    public String formatWind(double deg, double speed) {
        // Direction and speed are joined by one space only when both are present. Either one alone
        // is returned by itself, and null is returned when both are NaN.
        StringBuilder buf = new StringBuilder();
        if (!Double.isNaN(deg)) {
            buf.append(windDirection(deg));
        }
        if (!Double.isNaN(speed)) {
            if (buf.length() > 0) {
                buf.append(" ");
            }
            String s = context.getString(StringIds.fmt_speed, speed);
            buf.append(s);
        }
        if (buf.length() == 0) {
            return null;
        }
        return buf.toString();
    }

    /**
     * 日をフォーマット済み文字列に変換する。
     * @param c カレンダー
     * @return 日
     */
    public String formatDayOfMonth(Calendar c) {
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        return formatDayOfMonth(dayOfMonth);
    }
    /**
     * 日をフォーマット済み文字列に変換する。
     * @param dayOfMonth 日
     * @return 日
     */
    public String formatDayOfMonth(int dayOfMonth) {
        Resources ress = context.getResources();
        // The day number goes straight into the fmt_day_of_month format string, with no locale
        // handling beyond what that string itself contains.
        return ress.getString(StringIds.fmt_day_of_month, dayOfMonth);
    }

}
