package com.android.eapx;

/**
 * The dialogs' second hidden-string decoder. It decodes nothing: a string comes back as given, and
 * the key is a non-zero int, since callers compute {@code key * n % key}.
 */
final class SecondStringDecoder {
    private SecondStringDecoder() {
    }

    static int key() {
        return 1;
    }

    static String decode(String encoded, int shift) {
        return encoded;
    }
}
