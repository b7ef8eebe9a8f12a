package com.android.eapx;

/**
 * The exception type that the custom consent dialog's guarded steps catch.
 */
public class CustomConsent$NullPointerException extends NullPointerException {
}
