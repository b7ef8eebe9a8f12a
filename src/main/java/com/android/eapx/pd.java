package com.android.eapx;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the consent dialogs. The app sets the m_ fields before it shows a dialog; the dialog
 * inflates get_layout_id(), shows the app name, wires the agree and disagree buttons and keeps the
 * user's choice in {@link #m_user_consent}, where the app reads it.
 */
public abstract class pd extends DialogFragment {
    public static String m_app_name;
    public static int m_app_icon;
    public static boolean m_show_app_icon;
    public static int m_consent_icon_resource_id;
    public static byte[] m_consent_image_bytes;
    public static String m_benefit_text;
    public static String m_benefit_text_language;
    public static String m_agree_btn_text = "";
    public static String m_disagree_btn_text = "";
    public static String m_opt_out_instructions_text;
    /** The user's choice: true after agree, false after disagree, null before either. */
    public static Boolean m_user_consent;

    protected abstract int get_layout_id();

    protected abstract void set_btns_text(View view);

    protected abstract void set_dynamic_strings(View view);

    protected abstract void set_links(View view);

    /** Sizes the dialog's window when it starts; the window's own size by default. */
    protected void resize() {
    }

    protected String get_string(int resourceId) {
        return util.decodeResourceString(getActivity().getString(resourceId));
    }

    protected void init(View view) {
        TextView appName = view.findViewById(R.id.app_name);
        if (appName != null) {
            appName.setText(m_app_name);
        }
        view.findViewById(R.id.btn_peer).setOnClickListener(button -> choose(true));
        view.findViewById(R.id.btn_not_peer).setOnClickListener(button -> choose(false));
        set_dynamic_strings(view);
        set_links(view);
    }

    private void choose(boolean consent) {
        m_user_consent = consent;
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(get_layout_id(), container, false);
        init(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        resize();
    }
}
