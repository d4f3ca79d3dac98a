/*
 * Static helpers for views and preferences. Several of them choose between an older and a newer
 * platform call by SDK level: removing a global layout listener, checking a two-state preference
 * and setting image alpha. The others resolve a theme attribute to a color and set text or
 * visibility while ignoring null views. No state is shared, and the two-argument
 * setTextWithVisibility delegates to the three-argument form with VISIBLE.
 */
package com.zennolix.libs0.p.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

public class CCViewUtils {

    public static int getThemeTypedColor(Context context, int attrid) {
        // The result of resolveAttribute is ignored, so an attribute missing from the theme
        // returns the untouched data field, 0. data holds a color only when the attribute resolves
        // to a color value.
        TypedValue color = new TypedValue();
        context.getTheme().resolveAttribute(attrid, color, true);
        return color.data;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void removeGlobalOnLayoutListener(ViewTreeObserver target, ViewTreeObserver.OnGlobalLayoutListener victim) {
        if (target == null) {
            return;
        }

        // The listener-removal method was renamed in API 16. Older devices only have the
        // deprecated spelling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            target.removeGlobalOnLayoutListener(victim);
        } else {
            target.removeOnGlobalLayoutListener(victim);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setChecked(Preference preference, boolean checked) {
        if (preference == null) {
            return;
        }
        // Before API 14 only CheckBoxPreference exists here, so the cast assumes that type. A
        // preference of any other type makes the cast throw ClassCastException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            pref.setChecked(checked);
        } else {
            TwoStatePreference pref = (TwoStatePreference) preference;
            pref.setChecked(checked);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setImageAlpha(ImageView imageView, int alpha) {
        // Both calls take alpha in the range 0 to 255. Unlike its neighbours, this method has no
        // null guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setAlpha(alpha);
        } else {
            imageView.setImageAlpha(alpha);
        }
    }

    public static void setTextWithVisibility(TextView textView, CharSequence text, int visibility) {
        if (textView == null) {
            return;
        }
        // Null or empty text hides the view and leaves its old text in place. The visibility
        // argument applies only when there is text to show.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(visibility);
            textView.setText(text);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
    }

    public static void setTextWithVisibility(TextView textView, CharSequence text) {
        setTextWithVisibility(textView, text, View.VISIBLE);
    }


}
