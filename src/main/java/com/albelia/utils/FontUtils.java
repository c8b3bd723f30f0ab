package com.albelia.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Constants;

import java.util.EnumMap;

public class FontUtils {

    public enum Font {
        PROXIMA_REGULAR, PROXIMA_BOLD, BUTTON_FONT
    }

    private static final EnumMap<Font, Typeface> sFonts = new EnumMap<>(Font.class);

    /**
     * The typeface of a font, loaded once from the assets folder "fonts/". BUTTON_FONT is the
     * bold file when Constants.IS_REGULAR_BOLD_BUTTON is set, else the regular one.
     */
    public static Typeface getFont(Context context, Font font) {
        Typeface typeface = sFonts.get(font);
        if (typeface == null) {
            String fileName = Constants.REGULAR_FONT;
            if (font == Font.PROXIMA_BOLD || (font == Font.BUTTON_FONT && Constants.IS_REGULAR_BOLD_BUTTON)) {
                fileName = Constants.BOLD_FONT;
            }
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            sFonts.put(font, typeface);
        }
        return typeface;
    }

    /**
     * Sets the font on every TextView inside the group, at any depth.
     */
    public static void setFontForChilds(ViewGroup group, Font font) {
        Typeface typeface = getFont(group.getContext(), font);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                setFontForChilds((ViewGroup) child, font);
            }
        }
    }
}
