/*
 * Holds an app's styling choices for a consent dialog as plain fields and carries them across a
 * Parcel, so the settings object can travel wherever the platform accepts a Parcelable.
 * writeToParcel and the Parcel constructor form one protocol: each handles the fields in the same
 * fixed order, strings first, then byte arrays, ints, floats, the serializable typefaces, the
 * header scale type by name and last the booleans as ints. CREATOR is the entry point the platform
 * uses to rebuild an instance, and it calls that constructor. Apart from these and
 * describeContents, the methods are getters and setters that store or return a field unchanged,
 * with no validation.
 */
package com.android.eapx;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * How an app styles its consent dialogs. Colours are strings that {@link android.graphics.Color#parseColor}
 * reads; what is left unset keeps the dialog's own look.
 */
public class CustomConsentSettings implements Parcelable {
    /** Font families for {@link CustomTypeface}; each names a family of the system's fonts. */
    public enum CustomFontFamily {
        /**
         * Constant names use underscores where the family string has a hyphen, so
         * sans_serif.name() is "sans_serif" while toString() gives "sans-serif".
         */
        sans_serif("sans-serif"), serif("serif"), monospace("monospace");

        /**
         * Java serialization writes an enum constant by its name(), not by this string, so
         * changing a string here changes what toString returns but not what a serialized
         * CustomTypeface holds.
         */
        private final String familyName;

        CustomFontFamily(String familyName) {
            this.familyName = familyName;
        }

        /**
         * Overridden so string concatenation and String.valueOf give the family string, e.g.
         * "monospace", rather than the constant name.
         */
        @Override
        public String toString() {
            return familyName;
        }
    }

    /**
     * Kept in a CustomTypeface next to a CustomFontFamily and, as an enum, serialized by constant
     * name, so renaming a constant stops data written under the old name from being read.
     */
    public enum CustomTextStyle {
        normal, bold, italic, bold_italic
    }

    /**
     * The platform looks this field up by its exact name when it unparcels the class, so it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<CustomConsentSettings> CREATOR = new Creator<CustomConsentSettings>() {
        @Override
        public CustomConsentSettings createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new CustomConsentSettings(in);
        }

        @Override
        public CustomConsentSettings[] newArray(int size) {
            // Returns an array of nulls of the asked length, which the platform fills when it
            // unparcels typed arrays of this class.
            return new CustomConsentSettings[size];
        }
    };

    /**
     * Colour strings, null when unset; Parcel's writeString and readString carry a null through
     * unchanged, so an unset colour stays unset in the copy.
     */
    private String agreeButtonBackgroundColor;
    private String agreeButtonTextColor;
    private String appTitleTextColor;
    private String bodyBackgroundColor;
    private String consentTextColor;
    private String consentTextLinksColor;
    private String disagreeButtonBackgroundColor;
    private String disagreeButtonTextColor;
    private String headerBackgroundColor;
    private String networkIconsColorFilter;
    private String networkIconsTextColor;
    private String privacyMessageLinksColor;
    private String privacyMessageTextColor;
    private String qrCodeBackgroundColor;
    private String qrCodeColorFilter;
    private String screenBackgroundColor;
    private String topIconColorFilter;
    private String tvOptOutTextColor;
    /**
     * Image data as raw bytes, null when unset. The arrays are stored and returned as the same
     * objects, so a caller that changes an array after setting it changes these settings too.
     */
    private byte[] agreeButtonImageBytes;
    private byte[] bodyBackgroundImageBytes;
    private byte[] disagreeButtonImageBytes;
    private byte[] screenBackgroundImageBytes;
    /**
     * Drawable resource IDs; 0 is the unset value, and Android never assigns 0 as a resource ID.
     */
    private int agreeButtonImageResource;
    private int bodyBackgroundImageResource;
    private int disagreeButtonImageResource;
    private int headerImageResource;
    private int screenBackgroundImageResource;
    /**
     * Default 0f, and a parcel carries that 0f for an unset size like any other value.
     */
    private float agreeButtonTextSize;
    private float disagreeButtonTextSize;
    /**
     * Field initializers give a new instance 1.0f, 1.0f and 0.6f; the Parcel constructor then
     * overwrites them with what was written, so an unparcelled copy has the sender's values, not
     * these.
     */
    private float dialogWidthPercent = 1.0f;
    private float dialogHeightPercent = 1.0f;
    private float screenDimAmount = 0.6f;
    /**
     * Null when unset. Parcelled with writeSerializable, which keeps fontFamily and textStyle but
     * drops the transient Typeface, so a CustomTypeface built from a Typeface comes back with all
     * three of its fields null.
     */
    private CustomTypeface agreeButtonTypeface;
    private CustomTypeface appTitleTypeface;
    private CustomTypeface consentTextTypeface;
    private CustomTypeface customTypeface;
    private CustomTypeface disagreeButtonTypeface;
    private CustomTypeface networkIconsTextTypeface;
    private CustomTypeface privacyMessageTextTypeface;
    private CustomTypeface tvOptOutTextTypeface;
    /**
     * The only object field with a non-null default; FIT_CENTER holds until setHeaderScaleType
     * changes it.
     */
    private ImageView.ScaleType headerScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * All false by default; each is parcelled as an int, 1 for true and 0 for false.
     */
    private boolean bodyBackgroundShadow;
    private boolean fillScreenBackground;
    private boolean hideAgreeButtonDefaultText;
    private boolean hideDisagreeButtonDefaultText;
    private boolean hideNetworkIcons;

    /**
     * Leaves every field at its default: nulls, zeros, false, and the float and scale-type
     * defaults above.
     */
    public CustomConsentSettings() {
    }

    /**
     * Reads in the order writeToParcel writes: 18 strings, 4 byte arrays, 5 ints, 5 floats, 8
     * typefaces, the scale-type name and 5 booleans. Parcel values carry no field names, so one
     * missing or extra read leaves every later read one value out of step; skipping
     * tvOptOutTextColor, for example, would make the next createByteArray read that string's data.
     */
    protected CustomConsentSettings(Parcel in) {
        agreeButtonBackgroundColor = in.readString();
        agreeButtonTextColor = in.readString();
        appTitleTextColor = in.readString();
        bodyBackgroundColor = in.readString();
        consentTextColor = in.readString();
        consentTextLinksColor = in.readString();
        disagreeButtonBackgroundColor = in.readString();
        disagreeButtonTextColor = in.readString();
        headerBackgroundColor = in.readString();
        networkIconsColorFilter = in.readString();
        networkIconsTextColor = in.readString();
        privacyMessageLinksColor = in.readString();
        privacyMessageTextColor = in.readString();
        qrCodeBackgroundColor = in.readString();
        qrCodeColorFilter = in.readString();
        screenBackgroundColor = in.readString();
        topIconColorFilter = in.readString();
        tvOptOutTextColor = in.readString();
        agreeButtonImageBytes = in.createByteArray();
        bodyBackgroundImageBytes = in.createByteArray();
        disagreeButtonImageBytes = in.createByteArray();
        screenBackgroundImageBytes = in.createByteArray();
        agreeButtonImageResource = in.readInt();
        bodyBackgroundImageResource = in.readInt();
        disagreeButtonImageResource = in.readInt();
        headerImageResource = in.readInt();
        screenBackgroundImageResource = in.readInt();
        agreeButtonTextSize = in.readFloat();
        disagreeButtonTextSize = in.readFloat();
        dialogWidthPercent = in.readFloat();
        dialogHeightPercent = in.readFloat();
        screenDimAmount = in.readFloat();
        // readSerializable returns Object, hence the cast; a typeface written as null reads back
        // as null and the cast passes it through.
        agreeButtonTypeface = (CustomTypeface) in.readSerializable();
        appTitleTypeface = (CustomTypeface) in.readSerializable();
        consentTextTypeface = (CustomTypeface) in.readSerializable();
        customTypeface = (CustomTypeface) in.readSerializable();
        disagreeButtonTypeface = (CustomTypeface) in.readSerializable();
        networkIconsTextTypeface = (CustomTypeface) in.readSerializable();
        privacyMessageTextTypeface = (CustomTypeface) in.readSerializable();
        tvOptOutTextTypeface = (CustomTypeface) in.readSerializable();
        // valueOf turns the name writeToParcel wrote back into the constant, e.g. "FIT_CENTER"
        // gives ImageView.ScaleType.FIT_CENTER; it throws IllegalArgumentException for a name the
        // enum does not have.
        headerScaleType = ImageView.ScaleType.valueOf(in.readString());
        // Any non-zero int reads as true, so the 1 that writeToParcel writes for true comes back
        // as true.
        bodyBackgroundShadow = in.readInt() != 0;
        fillScreenBackground = in.readInt() != 0;
        hideAgreeButtonDefaultText = in.readInt() != 0;
        hideDisagreeButtonDefaultText = in.readInt() != 0;
        hideNetworkIcons = in.readInt() != 0;
    }

    /**
     * flags is not consulted, so every call writes the same sequence. Any field added to the class
     * must be written here and read in the constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agreeButtonBackgroundColor);
        dest.writeString(agreeButtonTextColor);
        dest.writeString(appTitleTextColor);
        dest.writeString(bodyBackgroundColor);
        dest.writeString(consentTextColor);
        dest.writeString(consentTextLinksColor);
        dest.writeString(disagreeButtonBackgroundColor);
        dest.writeString(disagreeButtonTextColor);
        dest.writeString(headerBackgroundColor);
        dest.writeString(networkIconsColorFilter);
        dest.writeString(networkIconsTextColor);
        dest.writeString(privacyMessageLinksColor);
        dest.writeString(privacyMessageTextColor);
        dest.writeString(qrCodeBackgroundColor);
        dest.writeString(qrCodeColorFilter);
        dest.writeString(screenBackgroundColor);
        dest.writeString(topIconColorFilter);
        dest.writeString(tvOptOutTextColor);
        // writeByteArray writes the length and then the bytes, or a marker for null that
        // createByteArray on the reading side turns back into null.
        dest.writeByteArray(agreeButtonImageBytes);
        dest.writeByteArray(bodyBackgroundImageBytes);
        dest.writeByteArray(disagreeButtonImageBytes);
        dest.writeByteArray(screenBackgroundImageBytes);
        dest.writeInt(agreeButtonImageResource);
        dest.writeInt(bodyBackgroundImageResource);
        dest.writeInt(disagreeButtonImageResource);
        dest.writeInt(headerImageResource);
        dest.writeInt(screenBackgroundImageResource);
        dest.writeFloat(agreeButtonTextSize);
        dest.writeFloat(disagreeButtonTextSize);
        dest.writeFloat(dialogWidthPercent);
        dest.writeFloat(dialogHeightPercent);
        dest.writeFloat(screenDimAmount);
        // Each CustomTypeface goes through Java serialization; its transient Typeface is not
        // written.
        dest.writeSerializable(agreeButtonTypeface);
        dest.writeSerializable(appTitleTypeface);
        dest.writeSerializable(consentTextTypeface);
        dest.writeSerializable(customTypeface);
        dest.writeSerializable(disagreeButtonTypeface);
        dest.writeSerializable(networkIconsTextTypeface);
        dest.writeSerializable(privacyMessageTextTypeface);
        dest.writeSerializable(tvOptOutTextTypeface);
        // Written as the constant's name rather than its ordinal, so the reader finds it with
        // valueOf.
        dest.writeString(headerScaleType.name());
        dest.writeInt(bodyBackgroundShadow ? 1 : 0);
        dest.writeInt(fillScreenBackground ? 1 : 0);
        dest.writeInt(hideAgreeButtonDefaultText ? 1 : 0);
        dest.writeInt(hideDisagreeButtonDefaultText ? 1 : 0);
        dest.writeInt(hideNetworkIcons ? 1 : 0);
    }

    /**
     * 0 tells the platform the parcel holds no file descriptors; none of the fields is one.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Colour getters return the string exactly as set, or null if never set.
     */
    public String getAgreeButtonBackgroundColor() {
        return agreeButtonBackgroundColor;
    }

    /**
     * No parsing or check happens here, so a string that Color.parseColor cannot read is stored
     * and parcelled like any other.
     */
    public void setAgreeButtonBackgroundColor(String agreeButtonBackgroundColor) {
        this.agreeButtonBackgroundColor = agreeButtonBackgroundColor;
    }

    public String getAgreeButtonTextColor() {
        return agreeButtonTextColor;
    }

    public void setAgreeButtonTextColor(String agreeButtonTextColor) {
        this.agreeButtonTextColor = agreeButtonTextColor;
    }

    public String getAppTitleTextColor() {
        return appTitleTextColor;
    }

    public void setAppTitleTextColor(String appTitleTextColor) {
        this.appTitleTextColor = appTitleTextColor;
    }

    public String getBodyBackgroundColor() {
        return bodyBackgroundColor;
    }

    public void setBodyBackgroundColor(String bodyBackgroundColor) {
        this.bodyBackgroundColor = bodyBackgroundColor;
    }

    public String getConsentTextColor() {
        return consentTextColor;
    }

    public void setConsentTextColor(String consentTextColor) {
        this.consentTextColor = consentTextColor;
    }

    public String getConsentTextLinksColor() {
        return consentTextLinksColor;
    }

    public void setConsentTextLinksColor(String consentTextLinksColor) {
        this.consentTextLinksColor = consentTextLinksColor;
    }

    public String getDisagreeButtonBackgroundColor() {
        return disagreeButtonBackgroundColor;
    }

    public void setDisagreeButtonBackgroundColor(String disagreeButtonBackgroundColor) {
        this.disagreeButtonBackgroundColor = disagreeButtonBackgroundColor;
    }

    public String getDisagreeButtonTextColor() {
        return disagreeButtonTextColor;
    }

    public void setDisagreeButtonTextColor(String disagreeButtonTextColor) {
        this.disagreeButtonTextColor = disagreeButtonTextColor;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getNetworkIconsColorFilter() {
        return networkIconsColorFilter;
    }

    public void setNetworkIconsColorFilter(String networkIconsColorFilter) {
        this.networkIconsColorFilter = networkIconsColorFilter;
    }

    public String getNetworkIconsTextColor() {
        return networkIconsTextColor;
    }

    public void setNetworkIconsTextColor(String networkIconsTextColor) {
        this.networkIconsTextColor = networkIconsTextColor;
    }

    public String getPrivacyMessageLinksColor() {
        return privacyMessageLinksColor;
    }

    public void setPrivacyMessageLinksColor(String privacyMessageLinksColor) {
        this.privacyMessageLinksColor = privacyMessageLinksColor;
    }

    public String getPrivacyMessageTextColor() {
        return privacyMessageTextColor;
    }

    public void setPrivacyMessageTextColor(String privacyMessageTextColor) {
        this.privacyMessageTextColor = privacyMessageTextColor;
    }

    public String getQrCodeBackgroundColor() {
        return qrCodeBackgroundColor;
    }

    public void setQrCodeBackgroundColor(String qrCodeBackgroundColor) {
        this.qrCodeBackgroundColor = qrCodeBackgroundColor;
    }

    public String getQrCodeColorFilter() {
        return qrCodeColorFilter;
    }

    public void setQrCodeColorFilter(String qrCodeColorFilter) {
        this.qrCodeColorFilter = qrCodeColorFilter;
    }

    public String getScreenBackgroundColor() {
        return screenBackgroundColor;
    }

    public void setScreenBackgroundColor(String screenBackgroundColor) {
        this.screenBackgroundColor = screenBackgroundColor;
    }

    public String getTopIconColorFilter() {
        return topIconColorFilter;
    }

    public void setTopIconColorFilter(String topIconColorFilter) {
        this.topIconColorFilter = topIconColorFilter;
    }

    public String getTvOptOutTextColor() {
        return tvOptOutTextColor;
    }

    public void setTvOptOutTextColor(String tvOptOutTextColor) {
        this.tvOptOutTextColor = tvOptOutTextColor;
    }

    public byte[] getAgreeButtonImageBytes() {
        return agreeButtonImageBytes;
    }

    /**
     * Stores the caller's array as it is; passing null clears the image bytes.
     */
    public void setAgreeButtonImageBytes(byte[] agreeButtonImageBytes) {
        this.agreeButtonImageBytes = agreeButtonImageBytes;
    }

    public byte[] getBodyBackgroundImageBytes() {
        return bodyBackgroundImageBytes;
    }

    public void setBodyBackgroundImageBytes(byte[] bodyBackgroundImageBytes) {
        this.bodyBackgroundImageBytes = bodyBackgroundImageBytes;
    }

    public byte[] getDisagreeButtonImageBytes() {
        return disagreeButtonImageBytes;
    }

    public void setDisagreeButtonImageBytes(byte[] disagreeButtonImageBytes) {
        this.disagreeButtonImageBytes = disagreeButtonImageBytes;
    }

    public byte[] getScreenBackgroundImageBytes() {
        return screenBackgroundImageBytes;
    }

    public void setScreenBackgroundImageBytes(byte[] screenBackgroundImageBytes) {
        this.screenBackgroundImageBytes = screenBackgroundImageBytes;
    }

    /**
     * Returns 0 while no resource has been set.
     */
    public int getAgreeButtonImageResource() {
        return agreeButtonImageResource;
    }

    public void setAgreeButtonImageResource(int agreeButtonImageResource) {
        this.agreeButtonImageResource = agreeButtonImageResource;
    }

    public int getBodyBackgroundImageResource() {
        return bodyBackgroundImageResource;
    }

    public void setBodyBackgroundImageResource(int bodyBackgroundImageResource) {
        this.bodyBackgroundImageResource = bodyBackgroundImageResource;
    }

    public int getDisagreeButtonImageResource() {
        return disagreeButtonImageResource;
    }

    public void setDisagreeButtonImageResource(int disagreeButtonImageResource) {
        this.disagreeButtonImageResource = disagreeButtonImageResource;
    }

    public int getHeaderImageResource() {
        return headerImageResource;
    }

    public void setHeaderImageResource(int headerImageResource) {
        this.headerImageResource = headerImageResource;
    }

    public int getScreenBackgroundImageResource() {
        return screenBackgroundImageResource;
    }

    public void setScreenBackgroundImageResource(int screenBackgroundImageResource) {
        this.screenBackgroundImageResource = screenBackgroundImageResource;
    }

    public float getAgreeButtonTextSize() {
        return agreeButtonTextSize;
    }

    /**
     * Stores any float, zero or negative included; no range is enforced here.
     */
    public void setAgreeButtonTextSize(float agreeButtonTextSize) {
        this.agreeButtonTextSize = agreeButtonTextSize;
    }

    public float getDisagreeButtonTextSize() {
        return disagreeButtonTextSize;
    }

    public void setDisagreeButtonTextSize(float disagreeButtonTextSize) {
        this.disagreeButtonTextSize = disagreeButtonTextSize;
    }

    public float getDialogWidthPercent() {
        return dialogWidthPercent;
    }

    /**
     * Stores the value with no clamping; 1.5f or -1f, for example, are kept and parcelled
     * unchanged.
     */
    public void setDialogWidthPercent(float dialogWidthPercent) {
        this.dialogWidthPercent = dialogWidthPercent;
    }

    public float getDialogHeightPercent() {
        return dialogHeightPercent;
    }

    public void setDialogHeightPercent(float dialogHeightPercent) {
        this.dialogHeightPercent = dialogHeightPercent;
    }

    public float getScreenDimAmount() {
        return screenDimAmount;
    }

    /**
     * No range check; the 0.6f default holds until this is called.
     */
    public void setScreenDimAmount(float screenDimAmount) {
        this.screenDimAmount = screenDimAmount;
    }

    public CustomTypeface getAgreeButtonTypeface() {
        return agreeButtonTypeface;
    }

    /**
     * null is accepted and parcels as null, the same as a typeface never set.
     */
    public void setAgreeButtonTypeface(CustomTypeface agreeButtonTypeface) {
        this.agreeButtonTypeface = agreeButtonTypeface;
    }

    public CustomTypeface getAppTitleTypeface() {
        return appTitleTypeface;
    }

    public void setAppTitleTypeface(CustomTypeface appTitleTypeface) {
        this.appTitleTypeface = appTitleTypeface;
    }

    public CustomTypeface getConsentTextTypeface() {
        return consentTextTypeface;
    }

    public void setConsentTextTypeface(CustomTypeface consentTextTypeface) {
        this.consentTextTypeface = consentTextTypeface;
    }

    public CustomTypeface getCustomTypeface() {
        return customTypeface;
    }

    public void setCustomTypeface(CustomTypeface customTypeface) {
        this.customTypeface = customTypeface;
    }

    public CustomTypeface getDisagreeButtonTypeface() {
        return disagreeButtonTypeface;
    }

    public void setDisagreeButtonTypeface(CustomTypeface disagreeButtonTypeface) {
        this.disagreeButtonTypeface = disagreeButtonTypeface;
    }

    public CustomTypeface getNetworkIconsTextTypeface() {
        return networkIconsTextTypeface;
    }

    public void setNetworkIconsTextTypeface(CustomTypeface networkIconsTextTypeface) {
        this.networkIconsTextTypeface = networkIconsTextTypeface;
    }

    public CustomTypeface getPrivacyMessageTextTypeface() {
        return privacyMessageTextTypeface;
    }

    public void setPrivacyMessageTextTypeface(CustomTypeface privacyMessageTextTypeface) {
        this.privacyMessageTextTypeface = privacyMessageTextTypeface;
    }

    public CustomTypeface getTvOptOutTextTypeface() {
        return tvOptOutTextTypeface;
    }

    public void setTvOptOutTextTypeface(CustomTypeface tvOptOutTextTypeface) {
        this.tvOptOutTextTypeface = tvOptOutTextTypeface;
    }

    public ImageView.ScaleType getHeaderScaleType() {
        return headerScaleType;
    }

    /**
     * Accepts null, but writeToParcel calls name() on this field and would then throw
     * NullPointerException, so settings that get parcelled need a non-null scale type.
     */
    public void setHeaderScaleType(ImageView.ScaleType headerScaleType) {
        this.headerScaleType = headerScaleType;
    }

    public boolean isBodyBackgroundShadow() {
        return bodyBackgroundShadow;
    }

    /**
     * Boolean flags default to false, so each one stays off until its setter passes true.
     */
    public void setBodyBackgroundShadow(boolean bodyBackgroundShadow) {
        this.bodyBackgroundShadow = bodyBackgroundShadow;
    }

    public boolean isFillScreenBackground() {
        return fillScreenBackground;
    }

    public void setFillScreenBackground(boolean fillScreenBackground) {
        this.fillScreenBackground = fillScreenBackground;
    }

    public boolean isHideAgreeButtonDefaultText() {
        return hideAgreeButtonDefaultText;
    }

    public void setHideAgreeButtonDefaultText(boolean hideAgreeButtonDefaultText) {
        this.hideAgreeButtonDefaultText = hideAgreeButtonDefaultText;
    }

    public boolean isHideDisagreeButtonDefaultText() {
        return hideDisagreeButtonDefaultText;
    }

    public void setHideDisagreeButtonDefaultText(boolean hideDisagreeButtonDefaultText) {
        this.hideDisagreeButtonDefaultText = hideDisagreeButtonDefaultText;
    }

    public boolean isHideNetworkIcons() {
        return hideNetworkIcons;
    }

    /**
     * Like the other flags, parcelled as 1 or 0; it is the last value writeToParcel writes and the
     * last one the constructor reads.
     */
    public void setHideNetworkIcons(boolean hideNetworkIcons) {
        this.hideNetworkIcons = hideNetworkIcons;
    }
}
