package com.android.eapx;

/**
 * The texts of a consent dialog. It holds what the app gives (app name, benefit text and its
 * language); the product's own texts are hidden and stay empty here.
 */
public class c {
    private final String appName;
    private final String benefitText;
    private final String language;

    c(String appName, String benefitText, String language) {
        this.appName = appName;
        this.benefitText = benefitText;
        this.language = language;
    }

    /** The agree button's text. */
    public String a() {
        return "";
    }

    /** The "approved business" network label. */
    public String b() {
        return "";
    }

    /** The consent text, built from the app's benefit text. */
    public String c() {
        return benefitText == null ? "" : benefitText;
    }

    /** The disagree button's text. */
    public String d() {
        return "";
    }

    /** The privacy links. */
    public String e() {
        return "";
    }

    /** The opt-out text on a TV. */
    public String f() {
        return "";
    }

    /** The text of the consent text's extra-info link. */
    public String g() {
        return "";
    }

    /** The extra-info text. */
    public String h() {
        return "";
    }

    /** The "public website" network label. */
    public String i() {
        return "";
    }

    /** The "secured" network label. */
    public String j() {
        return "";
    }

    /** The "your device" network label. */
    public String k() {
        return "";
    }
}
