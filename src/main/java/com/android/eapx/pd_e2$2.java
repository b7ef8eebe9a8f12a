package com.android.eapx;

/**
 * The dialogs' second hidden-string decoder. It decodes nothing: a string comes back as given, and
 * the key is a non-zero int, since callers compute {@code key * n % key}.
 */
final class pd_e2$2 {
    private pd_e2$2() {
    }

    static int startsWith() {
        return 1;
    }

    static String startsWith(String encoded, int shift) {
        return encoded;
    }
}
