/*
 * Reads the chosen font and two text sizes from AppPreferences once, at construction, and applies
 * them to TextViews on request. The typeface falls back to Typeface.DEFAULT for font id 0 or when
 * the font file is missing. NaN sizes leave a view's size unchanged.
 */
package com.zennolix.memotto.app.ui.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.FontManager;

import java.io.File;

public class FontStyle {
    Typeface typeface = null;

    /**
     * NaN means no size, and applyTextSize then leaves the view alone.
     */
    float textSizeNormal = Float.NaN;
    float textSizeLarge = Float.NaN;

    public FontStyle(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        typeface = loadTypeface(prefs, context);

        textSizeNormal = prefs.getEditFontSize();
        textSizeLarge = prefs.getListFontSize();
    }

    private Typeface loadTypeface(AppPreferences prefs, Context context) {
        int fontId = prefs.getFontId();
        // Id 0 means the built-in default font, so no font file is looked up.
        if (fontId == 0) {
            return Typeface.DEFAULT;
        }
        FontManager fontManager = new FontManager(context);
        File fontFile = fontManager.getFontFile(fontId);
        // A stored id whose file no longer exists falls back to the default instead of being
        // passed to createFromFile.
        if (fontFile.exists())
            return Typeface.createFromFile(fontFile);
        else
            return Typeface.DEFAULT;
    }

    public void setLargeTextSize(TextView tv) {
        applyTextSize(tv, textSizeLarge);
    }

    public void applyTypeface(TextView tv) {
        tv.setTypeface(typeface);
    }

    public void setNormalTextSize(TextView tv) {
        applyTextSize(tv, textSizeNormal);
    }

    private void applyTextSize(TextView tv, float size) {
        // Sizes are in points, not sp; for example, 12 gives 12pt regardless of the system font
        // scale.
        if (!Float.isNaN(size))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
    }
}
