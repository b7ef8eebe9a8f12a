/*
 * Robolectric tests that open PeerConsentDialog in a fresh activity and check that the texts
 * assigned on pd, and the colors and typeface of a CustomConsentSettings, reach the views. They
 * also check that the extra-info panel toggles and that the two buttons record a choice and
 * dismiss. Unset or empty settings must fall back to resource defaults. The top-level helpers here
 * are shared with the TV and custom consent tests in the same package. The fields on pd are static
 * and outlive a test, so each test resets them afterwards.
 */
package com.android.eapx

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens [dialog] in a new activity and returns its view. */
@Suppress("DEPRECATION")
fun show(dialog: pd, tag: String = "consent"): View {
    // setup drives the activity through create, start and resume so it can host a dialog.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Uses the platform fragment manager, which is deprecated, hence the suppression above.
    dialog.show(activity.fragmentManager, tag)
    // Runs the pending show transaction now, so the dialog's view exists before it is returned.
    activity.fragmentManager.executePendingTransactions()
    // Idling the main looper runs any work the dialog posted while opening.
    shadowOf(Looper.getMainLooper()).idle()
    // Fails the test right here if the dialog never created a view.
    return dialog.view!!
}

/**
 * Restores the values the other tests treat as unset; button texts go back to "" and not to null,
 * which is what the defaults test expects.
 */
fun resetDialogFields() {
    pd.m_app_name = null
    pd.m_benefit_text = null
    pd.m_agree_btn_text = ""
    pd.m_disagree_btn_text = ""
    pd.m_show_app_icon = false
    pd.m_app_icon = 0
    pd.m_opt_out_instructions_text = null
    pd.m_user_consent = null
}

/**
 * The !! makes a missing id fail at the lookup, not later in an assertion.
 */
fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
fun View.text(id: Int) = find<TextView>(id).text.toString()
/**
 * Reads the solid color of a GradientDrawable background; any other background type fails with a
 * ClassCastException.
 */
fun View.backgroundColor(id: Int) = (find<View>(id).background as GradientDrawable).color!!.defaultColor

@RunWith(RobolectricTestRunner::class)
class PeerConsentDialogTest {
    @After fun tearDown() = resetDialogFields()

    /**
     * Every color is different, so each assertion shows which setting reached which view.
     */
    private fun styled() = CustomConsentSettings().apply {
        agreeButtonBackgroundColor = "#112233"
        agreeButtonTextColor = "#FFEEDD"
        disagreeButtonBackgroundColor = "#445566"
        disagreeButtonTextColor = "#778899"
        appTitleTextColor = "#AA0000"
        consentTextColor = "#00AA00"
        customTypeface = CustomTypeface(CustomConsentSettings.CustomFontFamily.serif, CustomConsentSettings.CustomTextStyle.bold)
    }

    @Test fun opensWithTheAppsTextsAndTheSettingsStyle() {
        pd.m_app_name = "Demo App"
        pd.m_benefit_text = "Ads that fit <b>you</b>"
        pd.m_agree_btn_text = "Sure"
        pd.m_disagree_btn_text = "No thanks"
        val view = show(PeerConsentDialog.newInstance(styled()))

        assertEquals("Demo App", view.text(R.id.app_name))
        // The "<b>" tags of the benefit text are gone from the shown string, so the text is
        // rendered as HTML.
        assertEquals("Ads that fit you", view.text(R.id.consentTextView))
        assertEquals("Sure", view.text(R.id.btn_peer))
        assertEquals("No thanks", view.text(R.id.btn_not_peer))
        assertEquals(Color.parseColor("#112233"), view.backgroundColor(R.id.btnPeerBackgroundImageview))
        assertEquals(Color.parseColor("#445566"), view.backgroundColor(R.id.btnNotPeerBackgroundImageview))
        assertEquals(Color.parseColor("#FFEEDD"), view.find<Button>(R.id.btn_peer).currentTextColor)
        assertEquals(Color.parseColor("#778899"), view.find<Button>(R.id.btn_not_peer).currentTextColor)
        assertEquals(Color.parseColor("#AA0000"), view.find<TextView>(R.id.app_name).currentTextColor)
        assertEquals(Color.parseColor("#00AA00"), view.find<TextView>(R.id.consentTextView).currentTextColor)
        // Serif bold must yield a bold style; the font family itself is not checked.
        assertEquals(Typeface.BOLD, view.find<TextView>(R.id.consentTextView).typeface.style)
    }

    @Test fun extraInfoLinkOpensThePanelAndCloseHidesIt() {
        pd.m_benefit_text = "Ads that fit you"
        val view = show(PeerConsentDialog.newInstance(styled()))
        val consentText = view.find<TextView>(R.id.consentTextView)
        val panel = view.find<View>(R.id.layoutExtraInfo)
        assertEquals(View.INVISIBLE, panel.visibility)

        (consentText.text as Spanned).getSpans(0, consentText.text.length, ClickableSpan::class.java).single().onClick(consentText)
        assertEquals(View.VISIBLE, panel.visibility)
        view.find<View>(R.id.imageButtonCloseExtraInfo).performClick()
        assertEquals(View.INVISIBLE, panel.visibility)
    }

    /**
     * Each button gets a new dialog: btn_peer must record true and btn_not_peer false.
     */
    @Test fun agreeAndDisagreeKeepTheChoiceAndDismiss() {
        for ((button, choice) in listOf(R.id.btn_peer to true, R.id.btn_not_peer to false)) {
            val dialog = PeerConsentDialog.newInstance(styled())
            show(dialog).find<View>(button).performClick()
            // Idling lets the dismissal posted by the click finish before isAdded is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(choice, pd.m_user_consent)
            assertFalse(dialog.isAdded)
        }
    }

    /**
     * With nothing set, the agree button is blue with white text and the disagree button is white
     * with blue text.
     */
    @Test fun settingsWithNothingSetOpenWithTheDefaults() {
        val view = show(PeerConsentDialog.newInstance(CustomConsentSettings()))
        val blue = view.resources.getColor(R.color.consentFormPeerButtonBlue, null)
        val white = view.resources.getColor(R.color.white, null)
        assertEquals("", view.text(R.id.btn_peer))
        assertEquals(blue, view.backgroundColor(R.id.btnPeerBackgroundImageview))
        assertEquals(white, view.backgroundColor(R.id.btnNotPeerBackgroundImageview))
        assertEquals(white, view.find<Button>(R.id.btn_peer).currentTextColor)
        assertEquals(blue, view.find<Button>(R.id.btn_not_peer).currentTextColor)
        assertEquals(view.resources.getColor(R.color.appNameTextColor, null), view.find<TextView>(R.id.app_name).currentTextColor)
        // The default icon is used when no app icon is given.
        assertEquals(R.drawable.cskd_consent_icon, shadowOf(view.find<ImageView>(R.id.app_icon).drawable).createdFromResId)
        // Opening the dialog alone records no choice.
        assertNull(pd.m_user_consent)
    }

    @Test fun emptyColorSettingsKeepTheDefaults() {
        // Empty color strings must be treated as unset; Color.parseColor would throw on them.
        // networkIconsTextColor is set only to make sure opening does not fail.
        val view = show(PeerConsentDialog.newInstance(CustomConsentSettings().apply { appTitleTextColor = ""; networkIconsTextColor = "" }))
        assertEquals(view.resources.getColor(R.color.appNameTextColor, null), view.find<TextView>(R.id.app_name).currentTextColor)
    }

    @Test fun appIconReplacesTheDefaultIcon() {
        // Both fields are needed: the flag turns on the app icon and the id selects the drawable.
        pd.m_show_app_icon = true
        pd.m_app_icon = R.drawable.shadow_bg
        val view = show(PeerConsentDialog.newInstance(CustomConsentSettings()))
        assertEquals(R.drawable.shadow_bg, shadowOf(view.find<ImageView>(R.id.app_icon).drawable).createdFromResId)
    }
}
