package com.android.eapx;

import android.graphics.Typeface;
import java.io.Serializable;

/**
 * A font for a part of a consent dialog: a {@link Typeface}, or else a font family with a text style.
 * The typeface itself is not kept when the settings are parcelled.
 */
public class CustomTypeface implements Serializable {
    private transient Typeface typeface;
    private CustomConsentSettings.CustomFontFamily fontFamily;
    private CustomConsentSettings.CustomTextStyle textStyle;

    public CustomTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public CustomTypeface(CustomConsentSettings.CustomFontFamily fontFamily, CustomConsentSettings.CustomTextStyle textStyle) {
        this.fontFamily = fontFamily;
        this.textStyle = textStyle;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public CustomConsentSettings.CustomFontFamily getFontFamily() {
        return fontFamily;
    }

    public CustomConsentSettings.CustomTextStyle getTextStyle() {
        return textStyle;
    }
}
