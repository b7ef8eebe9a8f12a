/*
 * Builds a ConsentDialogResources from the app's name, benefit text and language; the activity
 * parameter is accepted but not read.
 */
package com.android.eapx;

import android.app.Activity;

/**
 * Makes the texts of a consent dialog.
 */
public final class ConsentDialogResourcesLoader {
    private ConsentDialogResourcesLoader() {
    }

    public static ConsentDialogResources load(Activity activity, String language, String benefitText, String appName) {
        return new ConsentDialogResources(appName, benefitText, language);
    }
}
