package com.android.eapx;

import android.app.Activity;

/**
 * Makes the texts of a consent dialog.
 */
public final class d {
    private d() {
    }

    public static c c(Activity activity, String language, String benefitText, String appName) {
        return new c(appName, benefitText, language);
    }
}
