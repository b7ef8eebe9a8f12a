package com.android.eapx;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the consent dialogs ask of the device.
 */
public final class util {
    private util() {
    }

    /** Whether the device is in television UI mode. */
    public static boolean isTelevision(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Whether the screen is large or extra large. */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The hidden-string decoder applied to string resources. It decodes nothing: the string comes back as given. */
    public static String decodeResourceString(String encoded) {
        return encoded;
    }
}
