package com.android.eapx;

/**
 * The exception type that the consent dialog's guarded steps catch.
 */
public class PeerConsentDialog$Exception extends RuntimeException {
}
