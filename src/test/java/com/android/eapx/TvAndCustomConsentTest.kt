/*
 * Robolectric tests, run under television and large-screen resource qualifiers, for the TV form of
 * PeerConsentDialog and for CustomConsent. Both dialogs are opened with the show helper from the
 * peer consent tests and cleaned up with their reset. The tests check that the settings' colors,
 * images, tints and sizes land on the right views and drawable layers. On TV the buttons show a
 * focus background only while focused. The tests also check how each dialog window is sized and
 * dimmed. Window sizes are compared with the system display metrics, so expected values follow the
 * screen each qualifier gives.
 */
package com.android.eapx

import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TvAndCustomConsentTest {
    @After fun tearDown() = resetDialogFields()

    /**
     * A getter, so the metrics are read on each use and not once when the class is built.
     */
    private val screen get() = Resources.getSystem().displayMetrics

    /**
     * The expected tint: the setting's color in SRC_ATOP mode, compared by equality with the
     * view's filter.
     */
    private fun filter(color: String) = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)

    /**
     * The TV and custom body backgrounds differ; this helper is for the TV layer list, whose
     * layers are looked up by id.
     */
    private fun body(view: View) = view.find<View>(R.id.constrainLayoutContent).background as LayerDrawable

    @Config(qualifiers = "television")
    @Test fun tvDialogHasItsOwnLayoutTextsStylingAndWindow() {
        pd.m_benefit_text = "Ads that fit <b>you</b>"
        pd.m_opt_out_instructions_text = "Opt out in Settings."
        val dialog = PeerConsentDialog.newInstance(CustomConsentSettings().apply {
            agreeButtonBackgroundColor = "#112233"
            bodyBackgroundColor = "#334455"
            isBodyBackgroundShadow = true
            qrCodeColorFilter = "#AA00AA"
            qrCodeBackgroundColor = "#00AAAA"
            privacyMessageTextColor = "#123123"
            tvOptOutTextColor = "#321321"
        })
        val view = show(dialog)

        val consentText = view.find<TextView>(R.id.consentTextView).text
        assertEquals("Ads that fit you", consentText.toString())
        // Tags are stripped as on a phone, but the TV text is not Spanned, so it has no clickable
        // extra-info link.
        assertFalse(consentText is Spanned)
        // A leading space is put before the opt-out instructions.
        assertEquals(" Opt out in Settings.", view.text(R.id.optOutTextView))
        assertEquals(Color.parseColor("#321321"), view.find<TextView>(R.id.optOutTextView).currentTextColor)
        assertEquals(Color.parseColor("#123123"), view.find<TextView>(R.id.linksTextView).currentTextColor)
        // The same filter must reach both the QR code and its logo.
        assertEquals(filter("#AA00AA"), view.find<ImageView>(R.id.qrCodeImageview).colorFilter)
        assertEquals(filter("#AA00AA"), view.find<ImageView>(R.id.qrCodeLogo).colorFilter)
        assertEquals(Color.parseColor("#00AAAA"), (view.find<View>(R.id.qrCodeBackground).background as android.graphics.drawable.ColorDrawable).color)

        // Both focus backgrounds take the agree button's background color, including the one
        // behind the disagree button.
        assertEquals(Color.parseColor("#112233"), view.backgroundColor(R.id.btn_peer_focus_background))
        assertEquals(Color.parseColor("#112233"), view.backgroundColor(R.id.btn_not_peer_focus_background))
        val peer = view.find<Button>(R.id.btn_peer)
        val focus = view.find<View>(R.id.btn_peer_focus_background)
        // The focus listener is called directly: gaining focus shows the background and losing it
        // hides it again.
        peer.onFocusChangeListener.onFocusChange(peer, true)
        assertEquals(View.VISIBLE, focus.visibility)
        peer.onFocusChangeListener.onFocusChange(peer, false)
        assertEquals(View.INVISIBLE, focus.visibility)

        // The body color goes to the shadow_color layer; with the shadow setting on, the elevation
        // layer holds shadow_bg.
        assertEquals(Color.parseColor("#334455"), (body(view).findDrawableByLayerId(R.id.shadow_color) as GradientDrawable).color!!.defaultColor)
        assertEquals(R.drawable.shadow_bg, shadowOf(body(view).findDrawableByLayerId(R.id.elevation_image)).createdFromResId)
        val window = dialog.dialog.window!!.attributes
        // The TV window takes the full screen size and dims nothing behind it.
        assertEquals(screen.widthPixels to screen.heightPixels, window.width to window.height)
        assertEquals(0f, window.dimAmount)
    }

    /**
     * Here the shadow setting is left unset, so the elevation layer holds the transparent
     * drawable, and the body image fills shadow_background_image.
     */
    @Config(qualifiers = "television")
    @Test fun tvBodyImageGoesOnTheLayerList() {
        val view = show(PeerConsentDialog.newInstance(CustomConsentSettings().apply { bodyBackgroundImageResource = R.drawable.cskd_consent_icon }))
        assertEquals(R.drawable.cskd_consent_icon, shadowOf(body(view).findDrawableByLayerId(R.id.shadow_background_image)).createdFromResId)
        assertEquals(R.drawable.transparent, shadowOf(body(view).findDrawableByLayerId(R.id.elevation_image)).createdFromResId)
    }

    /**
     * These settings are shared by the custom consent tests; the window tests rely on width 0.8,
     * height 0.5 and dim 0.3.
     */
    private fun customSettings() = CustomConsentSettings().apply {
        headerImageResource = R.drawable.cskd_consent_icon
        headerBackgroundColor = "#010203"
        headerScaleType = ImageView.ScaleType.CENTER_CROP
        agreeButtonImageResource = R.drawable.shadow_bg
        disagreeButtonBackgroundColor = "#040506"
        agreeButtonTextColor = "#070809"
        disagreeButtonTextSize = 21f
        isHideAgreeButtonDefaultText = true
        bodyBackgroundColor = "#0A0B0C"
        consentTextColor = "#0D0E0F"
        consentTextLinksColor = "#101112"
        privacyMessageTextColor = "#131415"
        privacyMessageLinksColor = "#161718"
        dialogWidthPercent = 0.8f
        dialogHeightPercent = 0.5f
        screenDimAmount = 0.3f
    }

    /**
     * Without a large-screen qualifier the window fills the screen and ignores the percentages,
     * but the dim amount still applies.
     */
    @Test fun customConsentIsStyledFromItsSettingsAndFillsAPhone() {
        pd.m_agree_btn_text = "Sure"
        pd.m_disagree_btn_text = "No thanks"
        val dialog = CustomConsent.newInstance(customSettings())
        val view = show(dialog)

        val header = view.find<ImageView>(R.id.header)
        assertEquals(R.drawable.cskd_consent_icon, shadowOf(header.drawable).createdFromResId)
        assertEquals(Color.parseColor("#010203"), (header.background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(ImageView.ScaleType.CENTER_CROP, header.scaleType)
        val agree = view.find<Button>(R.id.btn_peer)
        val disagree = view.find<Button>(R.id.btn_not_peer)
        // An agree image replaces the button background, while the disagree color is applied as a
        // tint on the existing background.
        assertEquals(R.drawable.shadow_bg, shadowOf(agree.background).createdFromResId)
        assertEquals(filter("#040506"), disagree.background.colorFilter)
        assertEquals(Color.parseColor("#070809"), agree.currentTextColor)
        // The size is in sp and is checked in pixels, so 21 at a scaled density of 2 gives 42.
        assertEquals(21f * view.resources.displayMetrics.scaledDensity, disagree.textSize)
        // Hiding the default text empties the agree button even though its text was set to "Sure";
        // the disagree text stays.
        assertEquals("", agree.text.toString())
        assertEquals("No thanks", disagree.text.toString())
        assertEquals(Color.parseColor("#0A0B0C"), (view.find<View>(R.id.constrainLayoutContent).background as android.graphics.drawable.ColorDrawable).color)
        val consentText = view.find<TextView>(R.id.consentTextView)
        assertEquals(Color.parseColor("#0D0E0F") to Color.parseColor("#101112"), consentText.currentTextColor to consentText.linkTextColors.defaultColor)
        val links = view.find<TextView>(R.id.linksTextView)
        assertEquals(Color.parseColor("#131415") to Color.parseColor("#161718"), links.currentTextColor to links.linkTextColors.defaultColor)

        val window = dialog.dialog.window!!.attributes
        assertEquals(screen.widthPixels to screen.heightPixels, window.width to window.height)
        assertEquals(0.3f, window.dimAmount)
    }

    @Config(qualifiers = "large-port")
    @Test fun customConsentOnALargePortraitScreenSwapsThePercentages() {
        val window = CustomConsent.newInstance(customSettings()).also { show(it) }.dialog.window!!.attributes
        // In portrait the percentages swap, so a 800 x 1280 screen gives 400 x 1024; toInt drops
        // any fraction.
        assertEquals((screen.widthPixels * 0.5f).toInt() to (screen.heightPixels * 0.8f).toInt(), window.width to window.height)
    }

    @Config(qualifiers = "large-land")
    @Test fun customConsentOnALargeLandscapeScreenTakesThePercentages() {
        val window = CustomConsent.newInstance(customSettings()).also { show(it) }.dialog.window!!.attributes
        // In landscape width takes 0.8 and height 0.5, so a 1280 x 800 screen gives 1024 x 400.
        assertEquals((screen.widthPixels * 0.8f).toInt() to (screen.heightPixels * 0.5f).toInt(), window.width to window.height)
    }
}
