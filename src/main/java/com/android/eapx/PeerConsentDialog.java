/*
 * Builds and styles a consent dialog with an agree and a disagree button, choosing a television
 * layout or a mobile layout through util.isTelevision. newInstance stores a CustomConsentSettings
 * in the fragment arguments, and onCreate reads it back into customConsentSettings, which may be
 * null. init then binds the views, calls the base init, loads ConsentDialogResources and applies
 * text, fonts, colors, icons and backgrounds in a fixed order. When the settings or one of their
 * fields is null or empty, most styling steps keep the layout or resource default. Many steps
 * swallow exceptions, so one failed style does not stop the rest of the dialog from being set up.
 */
package com.android.eapx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;

/**
 * Holds one field per view of the inflated layout, filled by initViews, plus the settings and the
 * loaded texts. The styling methods read and change these fields, and also read static fields of
 * pd such as the button texts and the opt-out instructions.
 */
public class PeerConsentDialog extends pd {
    public static final String PEER_CONSENT_DIALOG_SETTINGS_KEY = "";
    TextView appIdTextView;
    TextView appNameTextView;
    TextView approvedTextView;
    /**
     * Separate image views behind the buttons; image resources and fallback color fills go here,
     * while image bytes go onto the Button itself.
     */
    ImageView btnNotPeerBackgroundImageview;
    ImageView btnPeerBackgroundImageview;
    Button buttonNotPeer;
    /**
     * Focus backgrounds are made visible only while their button has focus, through the listeners
     * that addFocusChangeListener registers on television.
     */
    ImageView buttonNotPeerFocusBg;
    Button buttonPeer;
    ImageView buttonPeerFocusBg;
    /**
     * Stays null until setConsentResources runs in init; every text step reads it, so none may run
     * before that call.
     */
    ConsentDialogResources consentDialogResources;
    View consentNetworkInclude;
    TextView consentTextView;
    ConstraintLayout constrainLayoutContent;
    /**
     * Read from the fragment arguments in onCreate. It may be null, and most styling methods check
     * for that before reading it.
     */
    CustomConsentSettings customConsentSettings;
    TextView deviceTextView;
    ImageButton imageButtonCloseExtraInfo;
    ImageView imageViewApproved;
    ImageView imageViewArrowsCenter;
    ImageView imageViewArrowsLeft;
    ImageView imageViewArrowsRight;
    ImageView imageViewConsentIcon;
    ImageView imageViewDevice;
    ImageView imageViewGlobe;
    ImageView imageViewShield;
    /**
     * Popup opened by the clickable link in the mobile consent text and hidden again by
     * imageButtonCloseExtraInfo.
     */
    ConstraintLayout layoutExtraInfo;
    TextView linksTextView;
    /**
     * Null-checked before every use, because the inflated layout may not contain this id.
     */
    TextView optOutTextView;
    TextView publicTextView;
    ImageView qrCodeBackground;
    ImageView qrCodeImageview;
    ImageView qrCodeLogo;
    ImageView screenBackgroundImageview;
    TextView sdkVersionTextView;
    TextView securedTextView;
    TextView textviewExtraInfo;

    /**
     * Puts the custom agree or disagree image resource onto a button's focus background. When only
     * image bytes are configured the resource is 0, and setBackgroundResource(0) clears the
     * background. highlightTvButtons runs later in init and sets these focus backgrounds again.
     */
    private void addButtonHighlightForTv(ImageView buttonFocusBackground, boolean isAgreeButton) {
        if (buttonFocusBackground == null) {
            return;
        }
        try {
            if (isAgreeButton) {
                setButtonBackground(buttonFocusBackground, this.customConsentSettings.getAgreeButtonImageResource());
            } else {
                setButtonBackground(buttonFocusBackground, this.customConsentSettings.getDisagreeButtonImageResource());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes each focus background visible while its button has focus and INVISIBLE otherwise, so
     * the layout keeps the space. It is registered only from highlightTvButtons, which means only
     * on television.
     */
    private void addFocusChangeListener() {
        try {
            this.buttonPeer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    try {
                        ImageView imageView = PeerConsentDialog.this.buttonPeerFocusBg;
                        if (imageView == null) {
                            return;
                        }
                        if (hasFocus) {
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            this.buttonNotPeer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    ImageView imageView = PeerConsentDialog.this.buttonNotPeerFocusBg;
                    if (imageView == null) {
                        return;
                    }
                    if (hasFocus) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every occurrence of a marker string from FirstStringDecoder before the text reaches
     * HtmlCompat. The consent text, privacy links and extra-info text all pass through here.
     */
    private String fixHtmlStringAfterDecode(String html) {
        int key = FirstStringDecoder.key();
        return html.replace(FirstStringDecoder.decode(53, key * 3 % key != 0 ? SecondStringDecoder.decode("", 63) : ""), "");
    }

    /**
     * Returns null when the bytes cannot be decoded, or when the call throws, for example on a
     * null array. Callers wrap the result in a BitmapDrawable without checking for null.
     */
    private Bitmap getBitmapFromImageBytes(byte[] imageBytes) {
        try {
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the custom disagree background color when one is set, otherwise the white resource.
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", so "#FF0000" gives
     * 0xFFFF0000. An unparsable string throws IllegalArgumentException, which is not caught here
     * and reaches the catch in setPeerButtonsStyle.
     */
    private int getButtonNotPeerBackgroundColor() {
        if (this.customConsentSettings != null && this.customConsentSettings.getDisagreeButtonBackgroundColor() != null && !this.customConsentSettings.getDisagreeButtonBackgroundColor().isEmpty()) {
            return Color.parseColor(this.customConsentSettings.getDisagreeButtonBackgroundColor());
        }
        return getActivity().getResources().getColor(R.color.white);
    }

    /**
     * The disagree text defaults to the peer-button blue on a white background, the reverse of the
     * agree button. Any failure returns 0, which as a color int is fully transparent.
     */
    private int getButtonNotPeerTextColor() {
        try {
            if (this.customConsentSettings != null && this.customConsentSettings.getDisagreeButtonTextColor() != null && !this.customConsentSettings.getDisagreeButtonTextColor().isEmpty()) {
                return Color.parseColor(this.customConsentSettings.getDisagreeButtonTextColor());
            }
            return getActivity().getResources().getColor(R.color.consentFormPeerButtonBlue);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The agree background defaults to the peer-button blue. highlightButton and the disagree
     * button's border both reuse this color.
     */
    private int getButtonPeerBackgroundColor() {
        if (this.customConsentSettings != null && this.customConsentSettings.getAgreeButtonBackgroundColor() != null && !this.customConsentSettings.getAgreeButtonBackgroundColor().isEmpty()) {
            return Color.parseColor(this.customConsentSettings.getAgreeButtonBackgroundColor());
        }
        return getActivity().getResources().getColor(R.color.consentFormPeerButtonBlue);
    }

    /**
     * The agree text defaults to white. On failure it returns 0, which is transparent.
     */
    private int getButtonPeerTextColor() {
        try {
            if (this.customConsentSettings != null && this.customConsentSettings.getAgreeButtonTextColor() != null && !this.customConsentSettings.getAgreeButtonTextColor().isEmpty()) {
                return Color.parseColor(this.customConsentSettings.getAgreeButtonTextColor());
            }
            return getActivity().getResources().getColor(R.color.white);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * When the typeface names a font family, the enum constant's toString() is used as the family
     * name. Otherwise a default family name comes from SecondStringDecoder.
     */
    private String getFontFamily(CustomTypeface customTypeface) {
        if (customTypeface != null && customTypeface.getFontFamily() != null) {
            CustomConsentSettings.CustomFontFamily fontFamily = customTypeface.getFontFamily();
            String familyName = fontFamily.toString();
            return familyName.replace("", "");
        }
        int key = SecondStringDecoder.key();
        return SecondStringDecoder.decode(key * 5 % key == 0 ? "" : SecondStringDecoder.decode("", 21), 114);
    }

    /**
     * Maps CustomTextStyle to the Typeface style constants. A null typeface, a null style or an
     * unmatched style all give Typeface.NORMAL.
     */
    private int getFontTypeface(CustomTypeface customTypeface) {
        if (customTypeface == null || customTypeface.getTextStyle() == null) {
            return Typeface.NORMAL;
        }
        if (customTypeface.getTextStyle() == CustomConsentSettings.CustomTextStyle.normal) {
            return Typeface.NORMAL;
        }
        if (customTypeface.getTextStyle() == CustomConsentSettings.CustomTextStyle.bold) {
            return Typeface.BOLD;
        }
        if (customTypeface.getTextStyle() == CustomConsentSettings.CustomTextStyle.italic) {
            return Typeface.ITALIC;
        }
        return customTypeface.getTextStyle() == CustomConsentSettings.CustomTextStyle.bold_italic ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
    }

    /**
     * An image resource id greater than 0 wins over image bytes, and bytes win over the default
     * color fill from highlightButton(ImageView).
     */
    private void highlightButton(ImageView imageView, int imageResource, byte[] imageBytes) {
        if (imageResource > 0) {
            setButtonBackground(imageView, imageResource);
        } else if (imageBytes != null) {
            setButtonBackground(imageView, getBitmapFromImageBytes(imageBytes));
        } else {
            highlightButton(imageView);
        }
    }

    /**
     * Runs on television only. With no settings, both focus backgrounds get the agree-button
     * background color. It runs after setPeerButtons in init, so its choice is the final focus
     * background.
     */
    private void highlightTvButtons() {
        if (util.isTelevision(getActivity())) {
            if (this.customConsentSettings == null) {
                highlightButton(this.buttonPeerFocusBg);
                highlightButton(this.buttonNotPeerFocusBg);
            } else {
                highlightButton(this.buttonPeerFocusBg, this.customConsentSettings.getAgreeButtonImageResource(), this.customConsentSettings.getAgreeButtonImageBytes());
                highlightButton(this.buttonNotPeerFocusBg, this.customConsentSettings.getDisagreeButtonImageResource(), this.customConsentSettings.getDisagreeButtonImageBytes());
            }
            addFocusChangeListener();
        }
    }

    /**
     * Must run before any other step, because they all read these fields. findViewById returns
     * null for an id absent from the inflated layout, and only some fields, such as
     * optOutTextView, sdkVersionTextView, appIdTextView and the focus backgrounds, are checked for
     * null.
     */
    private void initViews(View view) {
        this.layoutExtraInfo = view.findViewById(R.id.layoutExtraInfo);
        this.constrainLayoutContent = view.findViewById(R.id.constrainLayoutContent);
        this.screenBackgroundImageview = view.findViewById(R.id.screenBackgroundImageview);
        this.consentNetworkInclude = view.findViewById(R.id.consentNetwork);
        this.consentTextView = view.findViewById(R.id.consentTextView);
        this.linksTextView = view.findViewById(R.id.linksTextView);
        this.textviewExtraInfo = view.findViewById(R.id.textviewExtraInfo);
        this.appNameTextView = view.findViewById(R.id.app_name);
        this.buttonPeer = view.findViewById(R.id.btn_peer);
        this.btnPeerBackgroundImageview = view.findViewById(R.id.btnPeerBackgroundImageview);
        this.buttonNotPeer = view.findViewById(R.id.btn_not_peer);
        this.btnNotPeerBackgroundImageview = view.findViewById(R.id.btnNotPeerBackgroundImageview);
        this.buttonNotPeerFocusBg = view.findViewById(R.id.btn_not_peer_focus_background);
        this.buttonPeerFocusBg = view.findViewById(R.id.btn_peer_focus_background);
        this.imageButtonCloseExtraInfo = view.findViewById(R.id.imageButtonCloseExtraInfo);
        this.imageViewConsentIcon = view.findViewById(R.id.app_icon);
        this.imageViewApproved = view.findViewById(R.id.imageViewApproved);
        this.imageViewShield = view.findViewById(R.id.imageViewShield);
        this.imageViewDevice = view.findViewById(R.id.imageViewDevice);
        this.imageViewGlobe = view.findViewById(R.id.imageViewGlobe);
        this.imageViewArrowsLeft = view.findViewById(R.id.imageViewArrowsLeft);
        this.imageViewArrowsCenter = view.findViewById(R.id.imageViewArrowsCenter);
        this.imageViewArrowsRight = view.findViewById(R.id.imageViewArrowsRight);
        this.approvedTextView = view.findViewById(R.id.approvedBusinessTextview);
        this.securedTextView = view.findViewById(R.id.securedTextview);
        this.deviceTextView = view.findViewById(R.id.yourDeviceTextview);
        this.publicTextView = view.findViewById(R.id.publicWebsiteTextview);
        this.optOutTextView = view.findViewById(R.id.optOutTextView);
        this.sdkVersionTextView = view.findViewById(R.id.sdkVersionTextview);
        this.appIdTextView = view.findViewById(R.id.appIdTextview);
        this.qrCodeImageview = view.findViewById(R.id.qrCodeImageview);
        this.qrCodeLogo = view.findViewById(R.id.qrCodeLogo);
        this.qrCodeBackground = view.findViewById(R.id.qrCodeBackground);
    }

    /**
     * The argument key comes from SecondStringDecoder, while onCreate reads it back with a key
     * from FirstStringDecoder. Both must yield the same string for the settings to round-trip.
     * Returns null if anything throws.
     */
    public static PeerConsentDialog newInstance(CustomConsentSettings customConsentSettings) {
        try {
            PeerConsentDialog peerConsentDialog = new PeerConsentDialog();
            Bundle bundle = new Bundle();
            int key = SecondStringDecoder.key();
            bundle.putParcelable(SecondStringDecoder.decode(key * 4 % key == 0 ? "" : SecondStringDecoder.decode("", 63), 217), customConsentSettings);
            peerConsentDialog.setArguments(bundle);
            return peerConsentDialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * INVISIBLE hides the popup but keeps its layout space. Errors such as a missing view are
     * ignored.
     */
    private void removeExtraInfoPopup() {
        try {
            this.layoutExtraInfo.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the app-title typeface only when one is configured, leaving any font from
     * setConsentFont in place otherwise.
     */
    private void setAppNameFont() {
        try {
            if (this.customConsentSettings == null || this.customConsentSettings.getAppTitleTypeface() == null) {
                return;
            }
            setViewFont(this.appNameTextView, this.customConsentSettings.getAppTitleTypeface());
        } catch (Exception e) {
        }
    }

    /**
     * A custom title color wins; otherwise the appNameTextColor resource is used. An unparsable
     * color throws out to setAppNameTextStyle.
     */
    private void setAppNameTextColor() {
        if (this.customConsentSettings != null && this.customConsentSettings.getAppTitleTextColor() != null && !this.customConsentSettings.getAppTitleTextColor().isEmpty()) {
            this.appNameTextView.setTextColor(Color.parseColor(this.customConsentSettings.getAppTitleTextColor()));
        } else {
            this.appNameTextView.setTextColor(getActivity().getResources().getColor(R.color.appNameTextColor));
        }
    }

    /**
     * On mobile, the title is auto-sized between two dimension resources, converted to whole
     * pixels, in 1 px steps. On television the layout's fixed size is kept.
     */
    private void setAppNameTextSize() {
        if (util.isTelevision(getActivity())) {
            return;
        }
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.appNameTextView, (int) getActivity().getResources().getDimension(R.dimen.client_sdk_consent_title_min_size), (int) getActivity().getResources().getDimension(R.dimen.client_sdk_consent_title_max_size), 1, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * A bad title color throws inside setAppNameTextColor, and then setAppNameTextSize is skipped
     * as well.
     */
    private void setAppNameTextStyle() {
        try {
            setAppNameTextColor();
            setAppNameTextSize();
        } catch (Exception e) {
        }
    }

    /**
     * Overloaded by the Bitmap version further down. Both swallow errors such as a null view.
     */
    private void setButtonBackground(View view, int resourceId) {
        try {
            view.setBackgroundResource(resourceId);
        } catch (Exception e) {
        }
    }

    private void setButtonTextColor(Button button, int color) {
        try {
            button.setTextColor(color);
        } catch (Exception e) {
        }
    }

    /**
     * Applies one font to every text view. init calls it before the per-view font steps, so a
     * typeface set for a single part, such as the consent text or a button, overrides it. An
     * explicit Typeface wins over the family and style built by getFontFamily and getFontTypeface.
     */
    private void setConsentFont() {
        if (this.customConsentSettings != null && this.customConsentSettings.getCustomTypeface() != null) {
            CustomTypeface customTypeface = this.customConsentSettings.getCustomTypeface();
            if (customTypeface.getTypeface() != null) {
                setFontforAllViews(customTypeface.getTypeface());
            } else {
                String fontFamily = getFontFamily(customTypeface);
                setFontforAllViews(Typeface.create(fontFamily, getFontTypeface(customTypeface)));
            }
        }
    }

    /**
     * When pd.m_show_app_icon is false, the bundled consent icon is shown, optionally tinted;
     * otherwise setCustomConsentIcon picks the image.
     */
    private void setConsentIcon() {
        try {
            if (!pd.m_show_app_icon) {
                setDefaultConsentIcon();
            } else {
                setCustomConsentIcon();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the text source by device type, then applies color, font and auto-size in both
     * cases.
     */
    private void setConsentText() {
        if (util.isTelevision(getActivity())) {
            setTvConsentText();
        } else {
            setMobileConsentText();
        }
        setConsentTextColor();
        setConsentTextFont();
        setConsentTextSize();
    }

    /**
     * Leaves the layout color unless a custom one is set. A parse error is swallowed.
     */
    private void setConsentTextColor() {
        try {
            if (this.customConsentSettings != null && this.customConsentSettings.getConsentTextColor() != null && !this.customConsentSettings.getConsentTextColor().isEmpty()) {
                this.consentTextView.setTextColor(Color.parseColor(this.customConsentSettings.getConsentTextColor()));
            }
        } catch (Exception e) {
        }
    }

    private void setConsentTextFont() {
        try {
            if (this.customConsentSettings == null || this.customConsentSettings.getConsentTextTypeface() == null) {
                return;
            }
            setViewFont(this.consentTextView, this.customConsentSettings.getConsentTextTypeface());
        } catch (Exception e) {
        }
    }

    /**
     * Sets the color of link spans in the consent text. It is called after setText in both the
     * mobile and the television path.
     */
    private void setConsentTextLinksColor() {
        if (this.customConsentSettings == null || this.customConsentSettings.getConsentTextLinksColor() == null || this.customConsentSettings.getConsentTextLinksColor().isEmpty()) {
            return;
        }
        this.consentTextView.setLinkTextColor(Color.parseColor(this.customConsentSettings.getConsentTextLinksColor()));
    }

    /**
     * On mobile, the size runs between two dimension resources in pixels, in 2 px steps. On
     * television it runs from 6 sp to 18 sp in 1 sp steps.
     */
    private void setConsentTextSize() {
        if (!util.isTelevision(getActivity())) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.consentTextView, (int) getActivity().getResources().getDimension(R.dimen.client_sdk_consent_text_min_size), (int) getActivity().getResources().getDimension(R.dimen.client_sdk_consent_text_max_size), 2, TypedValue.COMPLEX_UNIT_PX);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.consentTextView, 6, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /**
     * Image bytes take precedence over a resource id greater than 0, and both over pd.m_app_icon.
     */
    private void setCustomConsentIcon() {
        try {
            if (pd.m_consent_image_bytes != null) {
                this.imageViewConsentIcon.setImageBitmap(getBitmapFromImageBytes(pd.m_consent_image_bytes));
            } else if (pd.m_consent_icon_resource_id > 0) {
                this.imageViewConsentIcon.setImageResource(pd.m_consent_icon_resource_id);
            } else {
                this.imageViewConsentIcon.setImageResource(pd.m_app_icon);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The bundled icon is always set first; a tint is added only when a top-icon color filter is
     * configured.
     */
    private void setDefaultConsentIcon() {
        try {
            this.imageViewConsentIcon.setImageResource(R.drawable.cskd_consent_icon);
            if (this.customConsentSettings == null || this.customConsentSettings.getTopIconColorFilter() == null || this.customConsentSettings.getTopIconColorFilter().isEmpty()) {
                return;
            }
            this.imageViewConsentIcon.setColorFilter(Color.parseColor(this.customConsentSettings.getTopIconColorFilter()));
        } catch (Exception e) {
        }
    }

    /**
     * The image runs before the elevation, because on television both edit layers of the same
     * LayerDrawable.
     */
    private void setDialogBackground() {
        try {
            setDialogBackgroundImage();
            setDialogBackgroundElevation();
        } catch (Exception e) {
        }
    }

    /**
     * Television only. It swaps the elevation_image layer between the shadow and the transparent
     * drawable, and does nothing unless the content background is a LayerDrawable.
     */
    private void setDialogBackgroundElevation() {
        if (this.customConsentSettings == null || !util.isTelevision(getActivity())) {
            return;
        }
        Drawable background = this.constrainLayoutContent.getBackground();
        if (background instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) background;
            if (this.customConsentSettings.isBodyBackgroundShadow()) {
                layerDrawable.setDrawableByLayerId(R.id.elevation_image, ContextCompat.getDrawable(getActivity(), R.drawable.shadow_bg));
            } else {
                layerDrawable.setDrawableByLayerId(R.id.elevation_image, ContextCompat.getDrawable(getActivity(), R.drawable.transparent));
            }
        }
    }

    private void setDialogBackgroundImage() {
        try {
            if (util.isTelevision(getActivity())) {
                setTvDialogBackground();
            } else {
                setMobileDialogBackground();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes the window to the full display from the system display metrics; multiplying by 1.0
     * leaves the values unchanged. It is called only from onStart on television.
     */
    private void setDialogSize() {
        try {
            getDialog().getWindow().setLayout((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.0d), (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 1.0d));
        } catch (Exception e) {
        }
    }

    /**
     * A dimAmount of 0 turns off dimming of whatever lies behind the dialog window.
     */
    private void setDimAmount() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.0f;
        window.setAttributes(attributes);
    }

    /**
     * Sets one typeface on the buttons and every text view. optOutTextView is checked because it
     * can be absent from the layout.
     */
    private void setFontforAllViews(Typeface typeface) {
        this.buttonPeer.setTypeface(typeface);
        this.buttonNotPeer.setTypeface(typeface);
        this.linksTextView.setTypeface(typeface);
        this.consentTextView.setTypeface(typeface);
        this.appNameTextView.setTypeface(typeface);
        this.approvedTextView.setTypeface(typeface);
        this.securedTextView.setTypeface(typeface);
        this.deviceTextView.setTypeface(typeface);
        this.publicTextView.setTypeface(typeface);
        TextView textView = this.optOutTextView;
        if (textView != null) {
            textView.setTypeface(typeface);
        }
        this.linksTextView.setTypeface(typeface);
    }

    /**
     * Appends the opt-out instructions, separated by a space, to the consent text. It then strips
     * the marker, parses the HTML and makes the first occurrence of the extra-info link text
     * clickable. For example, if that text begins at index 40 and is 10 characters long, the span
     * covers 40 to 50.
     */
    private void setMobileConsentText() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.consentDialogResources.getConsentText());
        if (pd.m_opt_out_instructions_text != null && !pd.m_opt_out_instructions_text.isEmpty()) {
            sb.append(" ");
            sb.append(pd.m_opt_out_instructions_text);
        }
        SpannableString spannableString = new SpannableString(HtmlCompat.fromHtml(fixHtmlStringAfterDecode(sb.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    PeerConsentDialog.this.showExtraInfoPopup();
                } catch (Exception e) {
                }
            }
        };
        // indexOf finds only the first match, so a repeated link phrase is clickable only once.
        String extraInfoLinkText = this.consentDialogResources.getExtraInfoLinkText();
        if (spannableString.toString().contains(extraInfoLinkText)) {
            spannableString.setSpan(clickableSpan, spannableString.toString().indexOf(extraInfoLinkText), spannableString.toString().indexOf(extraInfoLinkText) + extraInfoLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        this.consentTextView.setText(spannableString);
        setConsentTextLinksColor();
        // LinkMovementMethod is needed for the ClickableSpan and any HTML links to respond to
        // taps.
        this.consentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * No settings keeps the layout background. A resource id greater than 0 wins over image bytes,
     * and bytes win over a color; each option replaces the whole content background.
     */
    private void setMobileDialogBackground() {
        if (this.customConsentSettings == null) {
            return;
        }
        if (this.customConsentSettings.getBodyBackgroundImageResource() > 0) {
            this.constrainLayoutContent.setBackgroundResource(this.customConsentSettings.getBodyBackgroundImageResource());
            return;
        }
        if (this.customConsentSettings.getBodyBackgroundImageBytes() != null) {
            this.constrainLayoutContent.setBackground(new BitmapDrawable(getResources(), getBitmapFromImageBytes(this.customConsentSettings.getBodyBackgroundImageBytes())));
        } else if (this.customConsentSettings.getBodyBackgroundColor() != null && !this.customConsentSettings.getBodyBackgroundColor().isEmpty()) {
            this.constrainLayoutContent.setBackgroundColor(Color.parseColor(this.customConsentSettings.getBodyBackgroundColor()));
        }
    }

    /**
     * The network section is filled only when there are no settings or hideNetworkIcons is false.
     * Otherwise it is made INVISIBLE, which keeps its space in the layout.
     */
    private void setNetwork() {
        if (this.customConsentSettings == null || !this.customConsentSettings.isHideNetworkIcons()) {
            setNetworkText();
            setNetworkIcons();
            setNetworkFont();
            setNetworkTextColor();
            return;
        }
        this.consentNetworkInclude.setVisibility(View.INVISIBLE);
    }

    private void setNetworkFont() {
        if (this.customConsentSettings == null || this.customConsentSettings.getNetworkIconsTextTypeface() == null) {
            return;
        }
        setViewFont(this.approvedTextView, this.customConsentSettings.getNetworkIconsTextTypeface());
        setViewFont(this.securedTextView, this.customConsentSettings.getNetworkIconsTextTypeface());
        setViewFont(this.deviceTextView, this.customConsentSettings.getNetworkIconsTextTypeface());
        setViewFont(this.publicTextView, this.customConsentSettings.getNetworkIconsTextTypeface());
    }

    /**
     * One configured color tints all seven network icons, including the three arrow images.
     */
    private void setNetworkIcons() {
        if (this.customConsentSettings == null || this.customConsentSettings.getNetworkIconsColorFilter() == null || this.customConsentSettings.getNetworkIconsColorFilter().isEmpty()) {
            return;
        }
        int parseColor = Color.parseColor(this.customConsentSettings.getNetworkIconsColorFilter());
        this.imageViewApproved.setColorFilter(parseColor);
        this.imageViewShield.setColorFilter(parseColor);
        this.imageViewDevice.setColorFilter(parseColor);
        this.imageViewGlobe.setColorFilter(parseColor);
        this.imageViewArrowsLeft.setColorFilter(parseColor);
        this.imageViewArrowsCenter.setColorFilter(parseColor);
        this.imageViewArrowsRight.setColorFilter(parseColor);
    }

    /**
     * The four labels come from the loaded ConsentDialogResources and are set whatever the
     * settings say.
     */
    private void setNetworkText() {
        this.approvedTextView.setText(this.consentDialogResources.getApprovedBusinessText());
        this.securedTextView.setText(this.consentDialogResources.getSecuredText());
        this.deviceTextView.setText(this.consentDialogResources.getYourDeviceText());
        this.publicTextView.setText(this.consentDialogResources.getPublicWebsiteText());
    }

    /**
     * One configured color applies to all four network labels.
     */
    private void setNetworkTextColor() {
        if (this.customConsentSettings == null || this.customConsentSettings.getNetworkIconsTextColor() == null || this.customConsentSettings.getNetworkIconsTextColor().isEmpty()) {
            return;
        }
        int parseColor = Color.parseColor(this.customConsentSettings.getNetworkIconsTextColor());
        this.approvedTextView.setTextColor(parseColor);
        this.securedTextView.setTextColor(parseColor);
        this.deviceTextView.setTextColor(parseColor);
        this.publicTextView.setTextColor(parseColor);
    }

    /**
     * Uses pd.m_agree_btn_text when it is non-empty, otherwise a string resource through
     * get_string. A null pd field throws, and the error is swallowed.
     */
    private void setOptInText() {
        try {
            if (!pd.m_agree_btn_text.isEmpty()) {
                this.buttonPeer.setText(pd.m_agree_btn_text);
            } else {
                this.buttonPeer.setText(get_string(R.string.cskd_8b5809c2cdb3960e0674e2a7162e4761f805b170ab9e88028e4c9dbe939457df));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as setOptInText, for the disagree button. It has no catch of its own; set_btns_text
     * catches for it.
     */
    private void setOptOutText() {
        if (!pd.m_disagree_btn_text.isEmpty()) {
            this.buttonNotPeer.setText(pd.m_disagree_btn_text);
        } else {
            this.buttonNotPeer.setText(get_string(R.string.cskd_3c26d6b71892f0364519ddaab4da3087c5066ec2c31fe4f8dd5c858e683ae362));
        }
    }

    /**
     * Style, then text, then font. An exception in an earlier step skips the later ones.
     */
    private void setPeerButtons() {
        try {
            setPeerButtonsStyle();
            setPeerButtonsText();
            setPeerButtonsFont();
        } catch (Exception e) {
        }
    }

    /**
     * setViewFont returns early on a null typeface, so a button without its own typeface keeps the
     * font from setConsentFont.
     */
    private void setPeerButtonsFont() {
        if (this.customConsentSettings == null) {
            return;
        }
        setViewFont(this.buttonPeer, this.customConsentSettings.getAgreeButtonTypeface());
        setViewFont(this.buttonNotPeer, this.customConsentSettings.getDisagreeButtonTypeface());
    }

    private void setPeerButtonsStyle() {
        try {
            setAgreeButtonStyle();
            setDisagreeButtonStyle();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the button text with the localized ConsentDialogResources text when pd's text is
     * empty or equals the default resource string, ignoring case. A developer-supplied text is
     * kept.
     */
    private void setPeerButtonsText() {
        if (pd.m_agree_btn_text.isEmpty() || pd.m_agree_btn_text.equalsIgnoreCase(util.decodeResourceString(getString(R.string.cskd_8b5809c2cdb3960e0674e2a7162e4761f805b170ab9e88028e4c9dbe939457df)))) {
            this.buttonPeer.setText(this.consentDialogResources.getAgreeButtonText());
        }
        if (pd.m_disagree_btn_text.isEmpty() || pd.m_disagree_btn_text.equalsIgnoreCase(util.decodeResourceString(getString(R.string.cskd_3c26d6b71892f0364519ddaab4da3087c5066ec2c31fe4f8dd5c858e683ae362)))) {
            this.buttonNotPeer.setText(this.consentDialogResources.getDisagreeButtonText());
        }
    }

    /**
     * Color of link spans in the privacy text; used only on the mobile path.
     */
    private void setPrivacyLinksColor() {
        if (this.customConsentSettings == null || this.customConsentSettings.getPrivacyMessageLinksColor() == null || this.customConsentSettings.getPrivacyMessageLinksColor().isEmpty()) {
            return;
        }
        this.linksTextView.setLinkTextColor(Color.parseColor(this.customConsentSettings.getPrivacyMessageLinksColor()));
    }

    /**
     * Plain text color of the privacy text; shared by the mobile and the television path.
     */
    private void setPrivacyTextColor() {
        if (this.customConsentSettings == null || this.customConsentSettings.getPrivacyMessageTextColor() == null || this.customConsentSettings.getPrivacyMessageTextColor().isEmpty()) {
            return;
        }
        this.linksTextView.setTextColor(Color.parseColor(this.customConsentSettings.getPrivacyMessageTextColor()));
    }

    private void setPrivacyTextFont() {
        try {
            if (this.customConsentSettings == null || this.customConsentSettings.getPrivacyMessageTextTypeface() == null) {
                return;
            }
            setViewFont(this.linksTextView, this.customConsentSettings.getPrivacyMessageTextTypeface());
        } catch (Exception e) {
        }
    }

    /**
     * Television only. One filter color tints both the QR code and its logo, and the QR background
     * color is applied independently.
     */
    private void setQrStyle() {
        if (util.isTelevision(getActivity()) && this.customConsentSettings != null) {
            if (this.customConsentSettings.getQrCodeColorFilter() != null && !this.customConsentSettings.getQrCodeColorFilter().isEmpty()) {
                this.qrCodeImageview.setColorFilter(Color.parseColor(this.customConsentSettings.getQrCodeColorFilter()));
                this.qrCodeLogo.setColorFilter(Color.parseColor(this.customConsentSettings.getQrCodeColorFilter()));
            }
            if (this.customConsentSettings.getQrCodeBackgroundColor() == null || this.customConsentSettings.getQrCodeBackgroundColor().isEmpty()) {
                return;
            }
            this.qrCodeBackground.setBackgroundColor(Color.parseColor(this.customConsentSettings.getQrCodeBackgroundColor()));
        }
    }

    /**
     * Television only. A resource id greater than 0 wins over image bytes, and FIT_XY stretching
     * applies only to the resource case. The background color is set behind whichever image was
     * chosen, or alone.
     */
    private void setScreenBackground() {
        if (this.customConsentSettings == null || !util.isTelevision(getActivity())) {
            return;
        }
        if (this.customConsentSettings.getScreenBackgroundImageResource() > 0) {
            this.screenBackgroundImageview.setImageResource(this.customConsentSettings.getScreenBackgroundImageResource());
            if (this.customConsentSettings.isFillScreenBackground()) {
                this.screenBackgroundImageview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } else if (this.customConsentSettings.getScreenBackgroundImageBytes() != null) {
            this.screenBackgroundImageview.setImageDrawable(new BitmapDrawable(getResources(), getBitmapFromImageBytes(this.customConsentSettings.getScreenBackgroundImageBytes())));
        }
        if (this.customConsentSettings.getScreenBackgroundColor() == null || this.customConsentSettings.getScreenBackgroundColor().isEmpty()) {
            return;
        }
        this.screenBackgroundImageview.setBackgroundColor(Color.parseColor(this.customConsentSettings.getScreenBackgroundColor()));
    }

    /**
     * Removes two marker strings, parses the HTML and keeps only the plain characters, because
     * toString drops every span, so the television consent text has no clickable links. 610 / 139
     * is integer division and yields 4.
     */
    private void setTvConsentText() {
        String consentText = this.consentDialogResources.getConsentText();
        int firstKey = FirstStringDecoder.key();
        String firstMarker = FirstStringDecoder.decode(610 / 139, firstKey * 2 % firstKey == 0 ? "" : FirstStringDecoder.decode(109, ""));
        consentText = consentText.replace(firstMarker, "");
        int secondKey = FirstStringDecoder.key();
        String secondMarker = FirstStringDecoder.decode(5, secondKey * 5 % secondKey == 0 ? "" : SecondStringDecoder.decode("", 31));
        consentText = consentText.replace(secondMarker, "");
        this.consentTextView.setText(HtmlCompat.fromHtml(consentText, HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
        setConsentTextLinksColor();
    }

    /**
     * Same precedence as the mobile background, but it edits single layers of the LayerDrawable,
     * so the other layers, such as elevation_image, stay in place.
     */
    private void setTvDialogBackground() {
        if (this.customConsentSettings == null) {
            return;
        }
        if (this.customConsentSettings.getBodyBackgroundImageResource() > 0) {
            setTvDialogBackgroundResource(this.customConsentSettings.getBodyBackgroundImageResource());
        } else if (this.customConsentSettings.getBodyBackgroundImageBytes() != null) {
            setTvDialogBackgroundBitmap(new BitmapDrawable(getResources(), getBitmapFromImageBytes(this.customConsentSettings.getBodyBackgroundImageBytes())));
        } else if (this.customConsentSettings.getBodyBackgroundColor() != null && !this.customConsentSettings.getBodyBackgroundColor().isEmpty()) {
            setTvDialogBackgroundColor();
        }
    }

    /**
     * Does nothing unless the content background is a LayerDrawable. The bitmap replaces only the
     * shadow_background_image layer.
     */
    private void setTvDialogBackgroundBitmap(BitmapDrawable bitmapDrawable) {
        Drawable background = this.constrainLayoutContent.getBackground();
        if (background instanceof LayerDrawable) {
            ((LayerDrawable) background).setDrawableByLayerId(R.id.shadow_background_image, bitmapDrawable);
        }
    }

    /**
     * Recolors the shadow_color layer only when that layer is a GradientDrawable; any other
     * background is left as it is.
     */
    private void setTvDialogBackgroundColor() {
        Drawable background = this.constrainLayoutContent.getBackground();
        if (background instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) background;
            if (layerDrawable.findDrawableByLayerId(R.id.shadow_color) instanceof GradientDrawable) {
                ((GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shadow_color)).setColor(Color.parseColor(this.customConsentSettings.getBodyBackgroundColor()));
            }
        }
    }

    /**
     * Loads the drawable through ContextCompat and puts it into the shadow_background_image layer
     * of the LayerDrawable.
     */
    private void setTvDialogBackgroundResource(int resourceId) {
        Drawable background = this.constrainLayoutContent.getBackground();
        if (background instanceof LayerDrawable) {
            ((LayerDrawable) background).setDrawableByLayerId(R.id.shadow_background_image, ContextCompat.getDrawable(getActivity(), resourceId));
        }
    }

    /**
     * Shows the opt-out text in its own view when the layout has one, appending pd's instructions
     * after a space, as the mobile path does inside the consent text. Auto-size runs from 8 sp to
     * 14 sp in 1 sp steps.
     */
    private void setTvOptOutText() {
        if (this.optOutTextView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.consentDialogResources.getTvOptOutText());
        if (pd.m_opt_out_instructions_text != null && !pd.m_opt_out_instructions_text.isEmpty()) {
            sb.append(" ");
            sb.append(pd.m_opt_out_instructions_text);
        }
        this.optOutTextView.setText(sb.toString());
        if (this.customConsentSettings != null && this.customConsentSettings.getTvOptOutTextColor() != null && !this.customConsentSettings.getTvOptOutTextColor().isEmpty()) {
            this.optOutTextView.setTextColor(Color.parseColor(this.customConsentSettings.getTvOptOutTextColor()));
        }
        if (this.customConsentSettings != null && this.customConsentSettings.getTvOptOutTextTypeface() != null) {
            setViewFont(this.optOutTextView, this.customConsentSettings.getTvOptOutTextTypeface());
        }
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.optOutTextView, 8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Unlike the mobile path, no movement method or link color is set, so links here are not
     * tappable.
     */
    private void setTvPrivacyLinks() {
        String privacyLinks = fixHtmlStringAfterDecode(this.consentDialogResources.getPrivacyLinks());
        this.linksTextView.setText(HtmlCompat.fromHtml(privacyLinks, HtmlCompat.FROM_HTML_MODE_LEGACY));
        setPrivacyTextColor();
        setPrivacyTextFont();
    }

    /**
     * mutate() gives this view its own drawable state, so recoloring does not change other views
     * that share the same background resource. The stroke is 3 px wide. A background that is not a
     * GradientDrawable is left unchanged.
     */
    private void setViewBackgroundColors(View view, int backgroundColor, int strokeColor) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setStroke(3, strokeColor);
            gradientDrawable.setColor(backgroundColor);
        }
    }

    /**
     * A null typeface is ignored. An explicit Typeface wins over the family and style derived from
     * the settings.
     */
    private void setViewFont(TextView textView, CustomTypeface customTypeface) {
        if (customTypeface == null) {
            return;
        }
        try {
            if (customTypeface.getTypeface() != null) {
                textView.setTypeface(customTypeface.getTypeface());
            } else {
                textView.setTypeface(Typeface.create(getFontFamily(customTypeface), getFontTypeface(customTypeface)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses the extra-info HTML again on every open and then makes the popup visible. It is
     * triggered from the ClickableSpan in setMobileConsentText.
     */
    private void showExtraInfoPopup() {
        String extraInfo = fixHtmlStringAfterDecode(this.consentDialogResources.getExtraInfoText());
        this.textviewExtraInfo.setText(HtmlCompat.fromHtml(extraInfo, HtmlCompat.FROM_HTML_MODE_LEGACY));
        this.layoutExtraInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the SDK version label from FirstStringDecoder and the app id label with the package
     * name. Each is skipped when its view is missing, and the app id is also skipped for a null or
     * empty package name.
     */
    private void updateAppInfo() {
        try {
            String packageName = getActivity().getPackageName();
            TextView textView = this.sdkVersionTextView;
            if (textView != null) {
                int key = FirstStringDecoder.key();
                textView.setText(FirstStringDecoder.decode(-64, key * 5 % key != 0 ? SecondStringDecoder.decode("", 84) : ""));
            }
            if (this.appIdTextView == null || packageName == null || packageName.isEmpty()) {
                return;
            }
            this.appIdTextView.setText(packageName);
        } catch (Exception e) {
        }
    }

    /**
     * Connects the close button of the extra-info popup. A missing button is ignored.
     */
    private void wireButtons() {
        try {
            this.imageButtonCloseExtraInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PeerConsentDialog.this.removeExtraInfoPopup();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the television or the mobile layout, and 0 if device detection throws.
     */
    @Override
    protected int get_layout_id() {
        try {
            if (util.isTelevision(getActivity())) {
                return R.layout.cskd_peer_consent_dialog_tv;
            }
            return R.layout.cskd_peer_consent_dialog;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The order matters: views are bound first; resources load before any text step;
     * setConsentFont runs before the per-part fonts so they override it; setPeerButtons runs
     * before highlightTvButtons so the TV focus backgrounds end with the latter's choice; the
     * dialog background is set before the screen background and the QR style.
     */
    @Override
    protected void init(View view) {
        initViews(view);
        super.init(view);
        setConsentResources();
        wireButtons();
        setConsentFont();
        setConsentText();
        setPrivacyLinks();
        setPeerButtons();
        setConsentIcon();
        setNetwork();
        setAppNameTextStyle();
        highlightTvButtons();
        setTvOptOutText();
        updateAppInfo();
        setDialogBackground();
        setScreenBackground();
        setQrStyle();
    }

    /**
     * Expects arguments set by newInstance; getArguments() returns null for an instance created
     * another way, and this line would then throw.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int key = FirstStringDecoder.key();
        this.customConsentSettings = getArguments().getParcelable(FirstStringDecoder.decode(4, key * 5 % key == 0 ? "" : SecondStringDecoder.decode("", 55)));
    }

    /**
     * On television with a live dialog, it makes the window fill the screen, removes dimming and
     * gives the window a transparent background so the layout's own background and shadow layers
     * show.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!util.isTelevision(getActivity()) || getDialog() == null) {
            return;
        }
        setDialogSize();
        setDimAmount();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Mobile links are tappable and colored, while television links are plain, as described in the
     * two helpers.
     */
    protected void setPrivacyLinks() {
        if (!util.isTelevision(getActivity())) {
            setMobilePrivacyLinks();
        } else {
            setTvPrivacyLinks();
        }
    }

    /**
     * Sets the two button texts from pd's fields. setPeerButtonsText in init may later replace
     * default texts with localized ones.
     */
    @Override
    protected void set_btns_text(View view) {
        try {
            setOptInText();
            setOptOutText();
        } catch (Exception e) {
        }
    }

    /**
     * Delegates to set_btns_text and ignores any error.
     */
    @Override
    protected void set_dynamic_strings(View view) {
        try {
            set_btns_text(view);
        } catch (Exception e) {
        }
    }

    /**
     * Privacy links are set from init through setPrivacyLinks, so this hook does nothing.
     */
    @Override
    protected void set_links(View view) {
    }

    /**
     * Sets the agree text color, then the background. A resource id greater than 0 goes to the
     * separate background ImageView, image bytes go onto the Button itself, and otherwise the
     * ImageView's GradientDrawable is filled and stroked with the agree background color.
     */
    private void setAgreeButtonStyle() {
        setButtonTextColor(this.buttonPeer, getButtonPeerTextColor());
        if (this.customConsentSettings != null && this.customConsentSettings.getAgreeButtonImageResource() > 0) {
            setButtonBackground(this.btnPeerBackgroundImageview, this.customConsentSettings.getAgreeButtonImageResource());
            addButtonHighlightForTv(this.buttonPeerFocusBg, true);
        } else if (this.customConsentSettings != null && this.customConsentSettings.getAgreeButtonImageBytes() != null) {
            this.buttonPeer.setBackground(new BitmapDrawable(getResources(), getBitmapFromImageBytes(this.customConsentSettings.getAgreeButtonImageBytes())));
            addButtonHighlightForTv(this.buttonPeerFocusBg, true);
        } else {
            setViewBackgroundColors(this.btnPeerBackgroundImageview, getButtonPeerBackgroundColor(), getButtonPeerBackgroundColor());
        }
    }

    /**
     * Wraps the bitmap in a BitmapDrawable. A null bitmap gives a drawable with no image.
     */
    private void setButtonBackground(View view, Bitmap bitmap) {
        try {
            view.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (Exception e) {
        }
    }

    /**
     * Same precedence as the agree button. In the fallback, the fill uses the disagree background
     * color and the stroke uses the agree background color; with the defaults, that is a white
     * button with a blue border.
     */
    private void setDisagreeButtonStyle() {
        setButtonTextColor(this.buttonNotPeer, getButtonNotPeerTextColor());
        if (this.customConsentSettings != null && this.customConsentSettings.getDisagreeButtonImageResource() > 0) {
            setButtonBackground(this.btnNotPeerBackgroundImageview, this.customConsentSettings.getDisagreeButtonImageResource());
            addButtonHighlightForTv(this.buttonNotPeerFocusBg, false);
        } else if (this.customConsentSettings != null && this.customConsentSettings.getDisagreeButtonImageBytes() != null) {
            this.buttonNotPeer.setBackground(new BitmapDrawable(getResources(), getBitmapFromImageBytes(this.customConsentSettings.getDisagreeButtonImageBytes())));
            addButtonHighlightForTv(this.buttonNotPeerFocusBg, false);
        } else {
            setViewBackgroundColors(this.btnNotPeerBackgroundImageview, getButtonNotPeerBackgroundColor(), getButtonPeerBackgroundColor());
        }
    }

    /**
     * Loads the localized texts using the language, benefit text and app name from pd. The result
     * replaces consentDialogResources on every init.
     */
    private void setConsentResources() {
        this.consentDialogResources = ConsentDialogResourcesLoader.load(getActivity(), pd.m_benefit_text_language, pd.m_benefit_text, pd.m_app_name);
    }

    /**
     * Strips the marker, parses the HTML, applies link color, text color and font, and enables
     * LinkMovementMethod so the links respond to taps.
     */
    private void setMobilePrivacyLinks() {
        String fixedPrivacyLinks = fixHtmlStringAfterDecode(this.consentDialogResources.getPrivacyLinks());
        SpannableString spannableString = new SpannableString(HtmlCompat.fromHtml(fixedPrivacyLinks, HtmlCompat.FROM_HTML_MODE_LEGACY));
        this.linksTextView.setText(spannableString);
        setPrivacyLinksColor();
        setPrivacyTextColor();
        setPrivacyTextFont();
        this.linksTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Default highlight for both buttons: the agree background color is used for fill and stroke,
     * even on the disagree button's focus background.
     */
    private void highlightButton(ImageView imageView) {
        try {
            int buttonPeerBackgroundColor = getButtonPeerBackgroundColor();
            setViewBackgroundColors(imageView, buttonPeerBackgroundColor, buttonPeerBackgroundColor);
        } catch (Exception e) {
        }
    }
}
