/*
 * Shows a fixed-layout, title-less dialog with a message, confirm and cancel buttons and an
 * optional checkbox. It is configured through the nested FiletransferDialogBuilder, whose values
 * the builder constructor copies. onCreateDialog sets up the window and fills the layout through
 * setupViews, which wires the two listeners and either labels or hides the checkbox. Callers read
 * the checkbox with isCheckBoxChecked while the dialog exists and can fire the cancel listener
 * with clickCancel.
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
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;

public class AnySupportFiletransferDialogFragment extends DialogFragment {

    public String message = null;
    public String confirmText= null;
    public String cancelText= null;
    public String checkBoxText= null;

    /**
     * When false, setupViews hides the checkbox with GONE and checkBoxText is ignored.
     */
    public boolean showCheckBox = false;

    public View.OnClickListener confirmClickListener = null;
    public View.OnClickListener cancelClickListener = null;

    public Button confirmButton = null;
    public Button cancelButton = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity());

        // These window calls come before setupViews sets content, since requestFeature must
        // precede setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setupViews(dialog);
        dialog.show();
        return dialog;
    }


    private void setupViews(Dialog dialog) {
        dialog.setContentView(R.layout.jallanor_dialog_file_transfer);

        ((TextView)dialog.findViewById(R.id.text_dialog_message)).setText(message);
        confirmButton = (Button)dialog.findViewById(R.id.button_dialog_ok);
        cancelButton = (Button)dialog.findViewById(R.id.button_dialog_cancel);

        // A null text keeps the layout's label. The builder has no setter for confirmText or
        // cancelText, so they are non-null only when its public fields are written directly.
        if (confirmButton != null && confirmText != null) {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(confirmClickListener);

        if (cancelButton != null && cancelText != null) {
            cancelButton.setText(cancelText);
        }
        // A null listener leaves the button without a click action.
        cancelButton.setOnClickListener(cancelClickListener);

        CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.check_transfer);
        if (showCheckBox) {
            checkBox.setText(checkBoxText);
        } else {
            // GONE frees the checkbox's space in the layout instead of only hiding it.
            checkBox.setVisibility(View.GONE);
        }



    }

    public boolean isCheckBoxChecked() {
        // Looks the checkbox up in the live dialog each time; requireDialog throws
        // IllegalStateException when no dialog exists, as before onCreateDialog.
        return ((CheckBox)requireDialog().findViewById(R.id.check_transfer)).isChecked();
    }

    public void clickCancel() {
        // Null until setupViews runs; afterwards performClick runs the cancel listener as if
        // tapped.
        if (cancelButton != null) {
            cancelButton.performClick();
        }
    }

    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public AnySupportFiletransferDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance comes through the no-argument constructor with every field at its
        // default, showCheckBox false included.
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    /**
     * Copies the builder's values once, so later builder calls do not affect this fragment.
     */
    public AnySupportFiletransferDialogFragment(FiletransferDialogBuilder builder) {
        confirmText = FiletransferDialogBuilder.getConfirmText(builder);
        cancelText = FiletransferDialogBuilder.getCancelText(builder);

        message = FiletransferDialogBuilder.getMessage(builder);
        checkBoxText = FiletransferDialogBuilder.getCheckBoxText(builder);

        confirmClickListener = FiletransferDialogBuilder.getConfirmClickListener(builder);
        cancelClickListener = FiletransferDialogBuilder.getCancelClickListener(builder);
        showCheckBox = FiletransferDialogBuilder.isShowCheckBox(builder);
    }

    public static class FiletransferDialogBuilder {
        public String message;
        public String confirmText;
        public String checkBoxText;
        public String cancelText;

        public View.OnClickListener confirmClickListener;
        public View.OnClickListener cancelClickListener;

        /**
         * Defaults to false, so the checkbox stays hidden unless setCheckBox(true, ...) is called.
         */
        public boolean showCheckBox;


        public FiletransferDialogBuilder setConfirmClickListener(View.OnClickListener listener) {
            this.confirmClickListener = listener;
            return this;
        }

        /**
         * Sets visibility and label together; the label matters only when showCheckBox is true.
         */
        public FiletransferDialogBuilder setCheckBox(boolean showCheckBox, String checkText) {
            this.showCheckBox = showCheckBox;
            this.checkBoxText = checkText;
            return this;
        }

        public FiletransferDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public FiletransferDialogBuilder setCancelClickListener(View.OnClickListener listener) {
            this.cancelClickListener = listener;
            return this;
        }

        public static boolean isShowCheckBox(FiletransferDialogBuilder builder) {
            return builder.showCheckBox;
        }

        public static String getConfirmText(FiletransferDialogBuilder builder) {
            return builder.confirmText;
        }

        public static String getCancelText(FiletransferDialogBuilder builder) {
            return builder.cancelText;
        }

        public static String getMessage(FiletransferDialogBuilder builder) {
            return builder.message;
        }

        public static String getCheckBoxText(FiletransferDialogBuilder builder) {
            return builder.checkBoxText;
        }

        public static View.OnClickListener getConfirmClickListener(FiletransferDialogBuilder builder) {
            return builder.confirmClickListener;
        }

        public static View.OnClickListener getCancelClickListener(FiletransferDialogBuilder builder) {
            return builder.cancelClickListener;
        }

        /**
         * Each call makes a new fragment from the builder's current values.
         */
        public AnySupportFiletransferDialogFragment build() {
            return new AnySupportFiletransferDialogFragment(this);
        }
    }

}
