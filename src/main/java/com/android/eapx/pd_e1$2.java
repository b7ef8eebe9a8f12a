package com.android.eapx;

/**
 * The dialogs' hidden-string decoder. It decodes nothing: a string comes back as given, and the key
 * is a non-zero int, since callers compute {@code key * n % key}.
 */
final class pd_e1$2 {
    private pd_e1$2() {
    }

    static int replace() {
        return 1;
    }

    static String replace(int shift, String encoded) {
        return encoded;
    }
}
