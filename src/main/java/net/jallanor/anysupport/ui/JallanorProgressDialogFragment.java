/*
 * Shows a title-less progress dialog from the jallanor_progress_bar layout, with a message and a
 * cancel button. The constructors fix the message, either the progress_message resource or a given
 * string, and whether the cancel button is hidden. setCancelListener supplies the button's action
 * and must run before onCreateDialog, which reads the listener once. The no-argument constructor
 * keeps an empty message and a visible cancel button.
 */
package net.jallanor.anysupport.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;

public class JallanorProgressDialogFragment extends DialogFragment {


    public View.OnClickListener cancelListener;
    public Context context;

    /**
     * When true, onCreateDialog hides both the cancel button and the message text.
     */
    public boolean hideCancel = false;
    public String message = "";

    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public JallanorProgressDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    /**
     * The context is used at once to load the default message, so it must not be null.
     */
    public JallanorProgressDialogFragment(Context context) {
        this.context = context;
        this.message = this.context.getResources().getString(R.string.progress_message);
    }

    public JallanorProgressDialogFragment(Context context, boolean hideCancel) {
        this.context = context;
        this.hideCancel = hideCancel;
        this.message = this.context.getResources().getString(R.string.progress_message);
    }

    public JallanorProgressDialogFragment(Context context, String msg) {
        this.context = context;
        this.message = msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.jallanor_progress_bar);

        Button button = (Button) dialog.findViewById(R.id.button_alert_cancel);

        // With hideCancel, the button is removed from the layout and no listener is attached.
        if (hideCancel) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(cancelListener);
        }

        TextView msgTV = (TextView) dialog.findViewById(R.id.progress_title);
        msgTV.setText(this.message);

        // The message view is hidden after its text is set, so with hideCancel neither the button
        // nor the message shows.
        if (hideCancel)
            msgTV.setVisibility(View.GONE);
        return dialog;
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }
}
