package com.android.eapx;

/**
 * The texts of a consent dialog. It holds what the app gives (app name, benefit text and its
 * language); the product's own texts are hidden and stay empty here.
 */
public class ConsentDialogResources {
    private final String appName;
    private final String benefitText;
    private final String language;

    ConsentDialogResources(String appName, String benefitText, String language) {
        this.appName = appName;
        this.benefitText = benefitText;
        this.language = language;
    }

    /** The agree button's text. */
    public String getAgreeButtonText() {
        return "";
    }

    /** The "approved business" network label. */
    public String getApprovedBusinessText() {
        return "";
    }

    /** The consent text, built from the app's benefit text. */
    public String getConsentText() {
        return benefitText == null ? "" : benefitText;
    }

    /** The disagree button's text. */
    public String getDisagreeButtonText() {
        return "";
    }

    /** The privacy links. */
    public String getPrivacyLinks() {
        return "";
    }

    /** The opt-out text on a TV. */
    public String getTvOptOutText() {
        return "";
    }

    /** The text of the consent text's extra-info link. */
    public String getExtraInfoLinkText() {
        return "";
    }

    /** The extra-info text. */
    public String getExtraInfoText() {
        return "";
    }

    /** The "public website" network label. */
    public String getPublicWebsiteText() {
        return "";
    }

    /** The "secured" network label. */
    public String getSecuredText() {
        return "";
    }

    /** The "your device" network label. */
    public String getYourDeviceText() {
        return "";
    }
}
