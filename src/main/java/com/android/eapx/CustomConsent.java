package com.android.eapx;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Consent dialog built on PeerConsentDialog that applies a CustomConsentSettings object to its
 * inflated layout. Each colour, size, image or text step takes effect only when its setting is
 * present (non-null and non-empty strings, positive numbers); otherwise the layout's defaults
 * stay. The settings travel as a Parcelable in the fragment arguments. They are read back in
 * onCreate, applied to the views in init, and applied to the window size and dim in onStart.
 */
public class CustomConsent extends PeerConsentDialog {
    public static final String CUSTOM_PEER_CONSENT_DIALOG_SETTINGS_KEY = "";
    ImageView header;
    TextView consentTextView;
    Button btnPeer, btnNotPeer;
    TextView linksTextView;
    ConstraintLayout constrainLayoutContent;
    FrameLayout mainLayout;
    ConstraintLayout dialogConstraintLayout;
    /**
     * Set in onCreate. Every style method dereferences it, so a null here makes the style steps
     * throw NullPointerException, which init catches, stopping the remaining steps.
     */
    CustomConsentSettings customConsentSettings;

    /**
     * Fraction of the display height given to the window. On large screens or televisions it picks
     * one of the two percent settings by orientation; elsewhere it returns 1.0, the full height.
     * If getActivity() or the settings are null, the NullPointerException is swallowed and 0 is
     * returned, which setDialogSize turns into a zero height.
     */
    private float getHeightMultiplier() {
        try {
            if (util.isLargeScreen(getActivity()) || util.isTelevision(getActivity())) {
                return getActivity()
                        .getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT ?
                        customConsentSettings.getDialogWidthPercent() :
                        customConsentSettings.getDialogHeightPercent();
            } else {
                return 1.0f;
            }
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
        return 0;
    }

    /**
     * Width counterpart of getHeightMultiplier, reading the two settings in the opposite order for
     * each orientation. It has the same 1.0 default and returns 0 on NullPointerException.
     * Example: a 1080-pixel-wide phone gets 1080 * 1.0 = 1080 pixels.
     */
    private float getWidthMultiplier() {
        try {
            if (util.isLargeScreen(getActivity()) || util.isTelevision(getActivity())) {
                return getActivity()
                        .getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT ?
                        customConsentSettings.getDialogHeightPercent() :
                        customConsentSettings.getDialogWidthPercent();
            } else {
                return 1.0f;
            }
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
        return 0;
    }

    /**
     * Binds every view the style methods touch. An id absent from the inflated layout leaves its
     * field null, and the later style call on it throws.
     */
    private void initViews(View v) {
        mainLayout = v.findViewById(R.id.mainLayout);
        dialogConstraintLayout = v.findViewById(R.id.cskd_bg);
        constrainLayoutContent = v.findViewById(R.id.constrainLayoutContent);
        consentTextView = v.findViewById(R.id.consentTextView);
        header = v.findViewById(R.id.header);
        btnPeer = v.findViewById(R.id.btn_peer);
        btnNotPeer = v.findViewById(R.id.btn_not_peer);
        linksTextView = v.findViewById(R.id.linksTextView);

    }

    public static CustomConsent newInstance(CustomConsentSettings customConsentSettings) {

        CustomConsent dialog = new CustomConsent();
        Bundle b = new Bundle();
        // the settings key is decoded at runtime
        int seed = SecondStringDecoder.key();
        String s = SecondStringDecoder.decode(seed * 2 % seed != 0 ? FirstStringDecoder.decode(75, "") : "", 1989);
        // onCreate builds its key through a different decoder chain. Both chains must yield the
        // same string, or getParcelable there returns null and no styling is applied.
        b.putParcelable(s, customConsentSettings);
        dialog.setArguments(b);
        return dialog;
    }

    /**
     * SRC_ATOP tints only the drawable's existing pixels, so the button shape is kept and just its
     * colour changes. A null background is caught. A malformed colour string makes
     * Color.parseColor throw IllegalArgumentException, which is not caught here.
     */
    private void setButtonsBackgroundColor() {
        try {
            if (customConsentSettings.getAgreeButtonBackgroundColor() != null && !customConsentSettings.getAgreeButtonBackgroundColor().isEmpty())
                btnPeer.getBackground().setColorFilter
                        (Color.parseColor(customConsentSettings.getAgreeButtonBackgroundColor()),
                                PorterDuff.Mode.SRC_ATOP);
            if (customConsentSettings.getDisagreeButtonBackgroundColor() != null && !customConsentSettings.getDisagreeButtonBackgroundColor().isEmpty())
                btnNotPeer.getBackground().setColorFilter
                        (Color.parseColor(customConsentSettings.getDisagreeButtonBackgroundColor()),
                                PorterDuff.Mode.SRC_ATOP);
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    /**
     * Ids of 0 or less mean no custom image, since 0 is never a valid resource id.
     */
    private void setButtonsImages() {
        try {
            if (customConsentSettings.getAgreeButtonImageResource() > 0)
                btnPeer.setBackgroundResource(customConsentSettings.getAgreeButtonImageResource());
            if (customConsentSettings.getDisagreeButtonImageResource() > 0)
                btnNotPeer.setBackgroundResource(customConsentSettings.getDisagreeButtonImageResource());
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    /**
     * Unlike its neighbours, this has no try block. A NullPointerException goes up to init's catch
     * and skips every later style step.
     */
    private void setButtonsTextColor() {
        if (customConsentSettings.getAgreeButtonTextColor() != null && !customConsentSettings.getAgreeButtonTextColor().isEmpty())
            btnPeer.setTextColor(Color.parseColor(customConsentSettings.getAgreeButtonTextColor()));
        if (customConsentSettings.getDisagreeButtonTextColor() != null && !customConsentSettings.getDisagreeButtonTextColor().isEmpty())
            btnNotPeer.setTextColor(Color.parseColor(customConsentSettings.getDisagreeButtonTextColor()));
    }

    /**
     * setTextSize takes scaled pixels (sp), the TextView default unit. Zero or negative sizes keep
     * the layout's size.
     */
    private void setButtonsTextSize() {
        if (customConsentSettings.getAgreeButtonTextSize() > 0.0f)
            btnPeer.setTextSize(customConsentSettings.getAgreeButtonTextSize());

        if (customConsentSettings.getDisagreeButtonTextSize() > 0)
            btnNotPeer.setTextSize(customConsentSettings.getDisagreeButtonTextSize());
    }

    private void setConsentBodyBackgroundColor() {
        if (customConsentSettings.getBodyBackgroundColor() != null && !customConsentSettings.getBodyBackgroundColor().isEmpty())
            constrainLayoutContent.setBackgroundColor(Color.parseColor(customConsentSettings.getBodyBackgroundColor()));
    }

    /**
     * Images must come before the background colour. setBackgroundResource replaces the drawable,
     * so tinting first would tint a drawable that is then discarded.
     */
    private void setConsentButtonsStyle() {
        setButtonsImages();
        setButtonsTextSize();
        setButtonsTextColor();
        setButtonsBackgroundColor();
    }

    /**
     * Only clears the default captions. Nothing here sets replacement text, so a hidden caption
     * leaves just the button's background visible.
     */
    private void setConsentButtonsText() {
        if (customConsentSettings.isHideAgreeButtonDefaultText())
            btnPeer.setText("");
        if (customConsentSettings.isHideDisagreeButtonDefaultText())
            btnNotPeer.setText("");
    }

    /**
     * The scale type is applied even when no header setting is given. ImageView.setScaleType
     * throws on a null value.
     */
    private void setConsentHeader() {
        if (customConsentSettings.getHeaderImageResource() > 0)
            header.setImageResource(customConsentSettings.getHeaderImageResource());

        if (customConsentSettings.getHeaderBackgroundColor() != null && !customConsentSettings.getHeaderBackgroundColor().isEmpty())
            header.setBackgroundColor(Color.parseColor(customConsentSettings.getHeaderBackgroundColor()));

        header.setScaleType(customConsentSettings.getHeaderScaleType());
    }

    private void setConsentScreenTextsStyle() {
        if (customConsentSettings.getConsentTextColor() != null && !customConsentSettings.getConsentTextColor().isEmpty())
            consentTextView.setTextColor(Color.parseColor(customConsentSettings.getConsentTextColor()));
    }

    /**
     * Window size is display pixels times the multiplier, truncated to int. Example: a 1920x1080
     * landscape television with a 0.5 percent setting gets 960 pixels. The metrics come from
     * Resources.getSystem(), so they describe the whole display rather than the activity's window.
     */
    private void setDialogSize() {
        try {
            float width = (float) Resources.getSystem().getDisplayMetrics().widthPixels * getWidthMultiplier();
            float height = (float) Resources.getSystem().getDisplayMetrics().heightPixels * getHeightMultiplier();
            getDialog().getWindow().setLayout((int) width, (int) height);
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    /**
     * dimAmount ranges from 0 (no dimming) to 1 (fully dark). The window picks up the changed
     * attributes only when setAttributes is called.
     */
    private void setDimAmount() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.dimAmount = customConsentSettings.getScreenDimAmount();
        getDialog().getWindow().setAttributes(params);
    }

    private void setPrivacyLinksColor() {
        if (customConsentSettings.getPrivacyMessageLinksColor() != null && !customConsentSettings.getPrivacyMessageLinksColor().isEmpty())
            linksTextView.setLinkTextColor(Color.parseColor(customConsentSettings.getPrivacyMessageLinksColor()));
    }

    /**
     * One catch covers both calls, so a NullPointerException in the text colour step also skips
     * the link colour step.
     */
    private void setPrivacyMessageTextColor() {
        try {
            setPrivacyTextColor();
            setPrivacyLinksColor();
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    private void setPrivacyTextColor() {
        if (customConsentSettings.getPrivacyMessageTextColor() != null && !customConsentSettings.getPrivacyMessageTextColor().isEmpty())
            linksTextView.setTextColor(Color.parseColor(customConsentSettings.getPrivacyMessageTextColor()));
    }

    private void setTextColorLink() {
        try {
            if (customConsentSettings.getConsentTextLinksColor() != null && !customConsentSettings.getConsentTextLinksColor().isEmpty())
                consentTextView.setLinkTextColor(Color.parseColor(customConsentSettings.getConsentTextLinksColor()));
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    /**
     * Runs after the views are bound and the parent's init has finished. Each step only overwrites
     * properties it has a setting for.
     */
    private void styleDialog() {
        setConsentBodyBackgroundColor();
        setConsentScreenTextsStyle();
        setConsentHeader();
        setConsentButtonsStyle();
        setConsentButtonsText();
        setTextColorLink();
        setPrivacyMessageTextColor();
    }

    @Override
    protected int get_layout_id() {
        return R.layout.cskd_custom_consent;
    }

    /**
     * Views are bound before the parent's init, and styling runs after it, so settings applied
     * here replace whatever earlier steps set on the same properties. A NullPointerException at
     * any point silently stops the remaining steps.
     */
    @Override
    protected void init(View v) {
        try {
            initViews(v);
            super.init(v);
            styleDialog();
        } catch (NullPointerException e) {
            //checking for null pointer exceptions just in case
        }
    }

    /**
     * getArguments() is non-null only when the fragment was built through newInstance or given
     * arguments some other way; otherwise the read below throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the settings key is decoded at runtime
        int seed = FirstStringDecoder.key();
        String s = FirstStringDecoder.decode(-61, seed * 2 % seed != 0 ? FirstStringDecoder.decode(61, "") : "");
        customConsentSettings = getArguments().getParcelable(s);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets only the layout's own backgrounds show, instead of
        // the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sizing and dimming happen here, after super.onStart, when the dialog's window exists.
     * getDialog() is null when the fragment is not shown as a dialog, and then both steps are
     * skipped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            setDialogSize();
            setDimAmount();
        }
    }

    /**
     * Delegates unchanged to the parent.
     */
    @Override
    protected void setPrivacyLinks() {
        super.setPrivacyLinks();
    }

    /**
     * Empty on purpose of the override: the parent's resize behaviour is replaced with nothing,
     * and window size comes only from setDialogSize in onStart.
     */
    @Override
    protected void resize() {

    }
}
