/*
 * Builds a title-less dialog with a transparent background from the jallanor_dialog_warning_button
 * layout, which has an OK button and a detail button. Callers fill a Builder with each button's
 * text and click listener. build() copies those values into a new fragment through the Builder's
 * static getters. When the dialog is created, setupDialog puts the stored texts and listeners onto
 * the two buttons, so every value must be in place before the fragment is shown. A fragment that
 * the system makes through the no-argument constructor carries no texts or listeners.
 */
package net.jallanor.anysupport.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;

public class AnySupportWarningDialogFragment extends DialogFragment {

    public String message;
    public String okText;
    public View.OnClickListener okListener;
    public String detailText;
    public View.OnClickListener detailListener;
    /**
     * Both buttons are looked up again each time setupDialog runs, and they stay null until then.
     */
    public Button okButton, detailButton;



    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public AnySupportWarningDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a first creation and non-null when the system recreates
        // the fragment, and the helper receives it after the standard creation has run.
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    /**
     * Copies the builder's values at construction, so later changes to the builder's fields do not
     * reach a fragment that is already built.
     */
    public AnySupportWarningDialogFragment(AnySupportWarningDialogFragment.Builder builder) {
        this.okText = AnySupportWarningDialogFragment.Builder.getOkText(builder);
        this.detailText = AnySupportWarningDialogFragment.Builder.getDetailText(builder);
        this.message = AnySupportWarningDialogFragment.Builder.getMessage(builder);
        this.okListener = AnySupportWarningDialogFragment.Builder.getOkListener(builder);
        this.detailListener = AnySupportWarningDialogFragment.Builder.getDetailListener(builder);
    }

    private void setupDialog(Dialog dialog) {

        dialog.setContentView(R.layout.jallanor_dialog_warning_button);
        // The message field is set from a string resource every time setupDialog runs, whatever
        // the builder put there.
        message = getString(R.string.msg_content_voice_phishing);

        okButton = (Button) dialog.findViewById(R.id.button_ok);
        // A null text leaves the button with the label that the layout defines.
        if (okButton != null && okText != null) {
            okButton.setText(okText);
        }
        // A null listener leaves a click on the button with no action.
        okButton.setOnClickListener(okListener);

        detailButton = (Button) dialog.findViewById(R.id.button_detail);
        if (detailButton != null && detailText != null) {
            detailButton.setText(detailText);
        }
        detailButton.setOnClickListener(detailListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs after the window feature and flags are set, because requestFeature must be called
        // before setContentView adds content.
        setupDialog(dialog);
        dialog.show();

        return dialog;
    }

    /**
     * Fields start as null, so a button that is never configured keeps its layout text and gets a
     * null listener. The setters return the builder, so calls can be chained, e.g. new
     * Builder().setOkButton(a, l1).setDetailButton(b, l2).build().
     */
    public static class Builder {

        public String okText = null;
        public String detailText = null;
        public String message = null;
        public View.OnClickListener okListener = null;
        public View.OnClickListener detailListener = null;

        /**
         * The fragment's constructor uses these static getters to read one builder's values.
         */
        public static String getOkText(AnySupportWarningDialogFragment.Builder builder) {
            return builder.okText;
        }

        public static String getDetailText(AnySupportWarningDialogFragment.Builder builder) {
            return builder.detailText;
        }

        public static String getMessage(AnySupportWarningDialogFragment.Builder builder) {
            return builder.message;
        }

        public static View.OnClickListener getOkListener(AnySupportWarningDialogFragment.Builder builder) {
            return builder.okListener;
        }

        public static View.OnClickListener getDetailListener(AnySupportWarningDialogFragment.Builder builder) {
            return builder.detailListener;
        }

        /**
         * Sets the text and the listener together, and calling it again overwrites both.
         */
        public AnySupportWarningDialogFragment.Builder setOkButton(String text,View.OnClickListener listener) {
            okText = text;
            okListener = listener;
            return this;
        }

        public AnySupportWarningDialogFragment.Builder setDetailButton(String text,View.OnClickListener listener) {
            detailText = text;
            detailListener = listener;
            return this;
        }

        public AnySupportWarningDialogFragment build() {
            return new AnySupportWarningDialogFragment(this);
        }
    }
}
