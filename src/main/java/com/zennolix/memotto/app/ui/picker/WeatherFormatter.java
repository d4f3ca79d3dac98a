/*
 * Turns memo weather and mood codes and calendar values into labels, icons and colors for display.
 * The constructor reads the preferences once, so temperature unit, month label style and locale
 * stay fixed for the life of the instance. The date-time formats combine the system's date pattern
 * and 12/24-hour setting with the preferred locale. Label arrays and colors are looked up from
 * resources on each call, and the measurement formatters return null when every input is NaN.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import com.zennolix.memotto.drawable.ArrayResources;
import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.core.model.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeatherFormatter {
    Context context;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat timeFormat;
    /**
     * Only the exact value "F" switches output to Fahrenheit; any other value means Celsius.
     */
    String tempUnit;
    int monthLabelStyle;

    public WeatherFormatter(Context context) {
        this.context = context;

        AppPreferences prefs = new AppPreferences(context);
        timeFormat = createTimeFormat(context, prefs);
        dateTimeFormat = createDateTimeFormat(context, prefs);
        tempUnit = prefs.getTemperatureUnit();
        monthLabelStyle = prefs.getMonthLabelStyle();
    }

    private String getDatePattern(Context context) {
        String format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if (format == null) {
            // Falls back to an ISO-style pattern when the system has no date format set.
            format = "yyyy-MM-dd";
        }

        return format;
    }

    private String getTimePattern(Context context) {
        // Only the exact value "24" selects the 24-hour pattern; a missing setting gives "h:mm a".
        boolean b24h = "24".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));

        return b24h ? "H:mm" : "h:mm a";
    }

    public String getWeekdayLabel(Calendar cal) {

        int dayIndex = 0;
        // Maps Calendar's SUNDAY=1 to SATURDAY=7 onto array positions 0 to 6, so the week_label
        // array must hold at least seven entries starting with Sunday.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dayIndex = 0;
                break;
            case Calendar.MONDAY:
                dayIndex = 1;
                break;
            case Calendar.TUESDAY:
                dayIndex = 2;
                break;
            case Calendar.WEDNESDAY:
                dayIndex = 3;
                break;
            case Calendar.THURSDAY:
                dayIndex = 4;
                break;
            case Calendar.FRIDAY:
                dayIndex = 5;
                break;
            case Calendar.SATURDAY:
                dayIndex = 6;
                break;
        }
        String[] labels = context.getResources().getStringArray(ArrayResources.week_label);

        return labels[dayIndex];

    }

    public String formatYearMonth(Calendar cal) {
        Resources res = context.getResources();
        int lbl;
        String[] labels;
        // Style 1 and 2 choose the matching format string and month names; any other value uses
        // the default pair.
        switch (monthLabelStyle) {
            case 1:
                lbl = StringIds.fmt_year_month_en;
                labels = res.getStringArray(ArrayResources.month_label_en);
                break;
            case 2:
                lbl = StringIds.fmt_year_month_ja;
                labels = res.getStringArray(ArrayResources.month_label_ja);
                break;
            default:
                lbl = StringIds.fmt_year_month;
                labels = res.getStringArray(ArrayResources.month_label);
                break;
        }
        // Calendar.MONTH is zero-based, so January reads labels[0] and each month array needs
        // twelve entries; the format receives the year as an int and the month name as its two
        // arguments.
        return res.getString(lbl, cal.get(Calendar.YEAR), labels[cal.get(Calendar.MONTH)]);

    }

    private SimpleDateFormat createDateTimeFormat(Context context, AppPreferences prefs) {
        return new SimpleDateFormat(getDatePattern(context) + " " + getTimePattern(context), prefs.getLocale());
    }

    private SimpleDateFormat createTimeFormat(Context context, AppPreferences prefs) {
        return new SimpleDateFormat(getTimePattern(context), prefs.getLocale());
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public int getSecondaryWeatherIcon(Memo event) {
        switch (event.getWeatherSecondary()){
            case 1:
                return DrawableRes.ic_weather_nochi;
            case 2:
                return DrawableRes.ic_weather_tokidoki;
            default:
                return DrawableRes.ic_weather_none;
        }
    }

    public SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getMonthLabel(Calendar cal) {
        int monthIndex = cal.get(Calendar.MONTH);
        String[] labels = context.getResources().getStringArray(ArrayResources.month_label);
        return labels[monthIndex];
    }

    public int getMonthColor(Calendar cal, boolean is_conflict) {
        return getMonthColor(cal.get(Calendar.MONTH), is_conflict);

    }

    public int getMonthColor(int month_index, boolean is_conflict) {
        int color_id;
        // A conflict overrides the month color entirely.
        if (is_conflict) {
            color_id = R.color.conflict;
        } else {
            switch (month_index) {
                case 1:
                    color_id = R.color.february;
                    break;
                case 2:
                    color_id = R.color.march;
                    break;
                case 3:
                    color_id = R.color.april;
                    break;
                case 4:
                    color_id = R.color.may;
                    break;
                case 5:
                    color_id = R.color.june;
                    break;
                case 6:
                    color_id = R.color.july;
                    break;
                case 7:
                    color_id = R.color.august;
                    break;
                case 8:
                    color_id = R.color.september;
                    break;
                case 9:
                    color_id = R.color.october;
                    break;
                case 10:
                    color_id = R.color.november;
                    break;
                // Any index outside 0 to 10, including 11, gets the December color.
                default:
                    color_id = R.color.december;
                    break;
                case 0:
                    color_id = R.color.january;
                    break;
            }
        }
        return context.getResources().getColor(color_id);
    }

    public int getPrimaryWeatherIcon(Memo event) {
        return getWeatherIcon(event.getWeatherPrimary(), event.getTime());
    }

    private String getWindDirectionLabel(double degree) {

        // Splits the circle into 16 sectors of 22.5 degrees, offset by 11.25 so each label is
        // centered on its direction. For 100 degrees: (100 + 11.25) / 22.5 = 4.94, truncated to 4.
        // For 350 degrees: 361.25 / 22.5 = 16.05 gives 16, and (16 + 16) % 16 wraps it to 0.
        int index = (int) ((degree + 11.25) / 22.5);
        return context.getResources().getStringArray(ArrayResources.directions)[(16 + index) % 16];
    }

    public int getTertiaryWeatherIcon(Memo event) {
        return getWeatherIcon(event.getWeatherTertiary(), event.getTime());
    }

    public int getMoodIcon(Memo event) {
        switch (event.getMood()){
            case 1:
                return DrawableRes.ic_smiley_very_good;
            case 2:
                return DrawableRes.ic_smiley_good;
            case 3:
            // Code 3 and any unknown code share the normal icon.
            default:
                return DrawableRes.ic_smiley_normal;
            case 4:
                return DrawableRes.ic_smiley_bad;
            case 5:
                return DrawableRes.ic_smiley_very_bad;
        }
    }

    private int getWeatherIcon(int type, long timeMills) {
        Calendar ct = Calendar.getInstance();
        ct.setTimeInMillis(timeMills);

        int hour = ct.get(Calendar.HOUR_OF_DAY);
        // Night means local hour 0 to 5 or 18 to 23 in the device's default time zone; only types
        // 1, 3 and 8 have separate night icons.
        boolean night = !(hour >= 6 && hour < 18);

        switch (type) {
            case 1:
                return night ? DrawableRes.ic_weather_hare_n : DrawableRes.ic_weather_hare;
            case 2:
                return DrawableRes.ic_weather_kumori;
            case 3:
                return night ? DrawableRes.ic_weather_kosame_n : DrawableRes.ic_weather_kosame;
            case 4:
                return DrawableRes.ic_weather_ame;
            case 5:
                return DrawableRes.ic_weather_kaminari;
            case 6:
                return DrawableRes.ic_weather_kiri;
            case 7:
                return DrawableRes.ic_weather_yuki;
            case 8:
                return night ? DrawableRes.ic_weather_usugumori_n : DrawableRes.ic_weather_usugumori;
            case 9:
                return DrawableRes.ic_weather_chigiregumo;
            default: {
                return DrawableRes.ic_weather_none;
            }
        }

    }

    public String formatTemperature(double temp) {
        if (Double.isNaN(temp)) {
            return null;
        }

        int temp_int_id = StringIds.fmt_temp_celsius;

        if (tempUnit.equals("F")) {
            // The stored value is in Celsius; for example 20 becomes 20 * 9 / 5 + 32 = 68.
            temp = temp * 9 / 5 + 32;
            temp_int_id = StringIds.fmt_temp_fahrenheit;
        }

        return context.getString(temp_int_id, temp);
    }

    public String formatWeatherSummary(double temp, double humid, double press) {
        StringBuilder builder = new StringBuilder();
        // Each available value is appended, with " / " inserted only between parts. For temp NaN,
        // humidity 60 and pressure 1013, the result is the percent text, " / ", then the pressure
        // text.
        if (!Double.isNaN(temp)) {
            int temp_int_id = StringIds.fmt_temp_celsius;
            if (tempUnit.equals("F")) {
                temp = temp * 9 / 5 + 32;
                temp_int_id = StringIds.fmt_temp_fahrenheit;
            }
            builder.append(context.getString(temp_int_id, temp));
        }
        if (!Double.isNaN(humid)) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(context.getString(StringIds.fmt_percent, humid));
        }
        if (!Double.isNaN(press)) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(context.getString(StringIds.fmt_pressure, press));
        }

        // Returns null rather than an empty string when all three inputs are NaN.
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    public String formatWind(double wind_deg, double wind_speed) {
        StringBuilder builder = new StringBuilder();
        // Direction and speed are joined by a single space; either may be missing, and the result
        // is null if both are NaN.
        if (!Double.isNaN(wind_deg)) {
            builder.append(getWindDirectionLabel(wind_deg));
        }
        if (!Double.isNaN(wind_speed)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(context.getString(StringIds.fmt_speed, wind_speed));
        }

        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    public String formatDayOfMonth(int v) {
        return context.getResources().getString(StringIds.fmt_day_of_month, v);
    }

    public String formatDayOfMonth(Calendar cal) {
        return formatDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
    }
}
