/*
 * Holds one process-wide theme resource id from setTheme, and applyTheme gives it to each activity
 * unless it is 0, which means unset.
 */
package app.helper;

import android.app.Activity;

public class ThemeManager {

    private static int theme;

    public static void setTheme(int themeId) {
        theme = themeId;
    }

    public static void applyTheme(Activity activity) {
        if (theme != 0)
            activity.setTheme(theme);
    }
}
