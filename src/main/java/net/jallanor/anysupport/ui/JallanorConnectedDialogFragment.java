/*
 * Shows a title-less dialog with a transparent background from the screen_connected layout, whose
 * single OK button runs okListener. setOkListener must be called before the dialog is created,
 * since onCreateDialog reads the field only once. A fragment recreated through the no-argument
 * constructor has no listener.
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

public class JallanorConnectedDialogFragment extends DialogFragment {

    public View.OnClickListener okListener;

    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public JallanorConnectedDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the system recreates the fragment, and the
        // helper receives it after the standard creation.
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.screen_connected);

        Button okButton = (Button) dialog.findViewById(R.id.button_alert_ok);
        // A null okListener leaves the button with no action.
        okButton.setOnClickListener(okListener);
        dialog.show();
        return dialog;
    }

    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }
}
