package com.android.eapx;

/**
 * The dialogs' first hidden-string decoder. It decodes nothing: a string comes back as given, and the key
 * is a non-zero int, since callers compute {@code key * n % key}.
 */
final class FirstStringDecoder {
    private FirstStringDecoder() {
    }

    static int key() {
        return 1;
    }

    static String decode(int shift, String encoded) {
        return encoded;
    }
}
