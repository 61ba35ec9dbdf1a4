/*
 * Shows a title-less dialog with a message and one, two or three buttons, configured through the
 * nested CustomDialogBuilder. The builder counts its button setter calls in layoutStyle. The
 * builder constructor copies that count, the texts and the listeners into the fragment. setupViews
 * picks the layout from the count and wires each button. The buttons are kept in fields so
 * clickCancel can later fire the cancel listener as if tapped.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;

public class AnySupportCustomDialogFragment extends DialogFragment {

    public String message = null;
    public String primaryText= null;
    public String neutralText= null;
    public String cancelText= null;

    /**
     * 1 selects the single-button layout, 2 the double and 3 the three-button one; any other
     * value, 0 included, leaves the dialog without content.
     */
    public int layoutStyle = 0;

    public View.OnClickListener primaryClickListener = null;
    public View.OnClickListener neutralClickListener = null;
    public View.OnClickListener cancelClickListener = null;

    /**
     * Assigned in setupViews and null until then, or for buttons the chosen layout does not have.
     */
    public Button primaryButton = null;
    public Button neutralButton = null;
    public Button cancelButton = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = new Dialog(getActivity());

        // These window calls run before setupViews sets content, as requestFeature must precede
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setupViews(dialog);
        dialog.show();
        return dialog;
    }


    public final void setupViews(Dialog dialog) {
        switch (layoutStyle) {
            case 1:
                // setContentView replaces any content, and the findViewById calls below only find
                // views from this layout.
                dialog.setContentView(R.layout.jallanor_dialog_single_button);

                ((TextView)dialog.findViewById(R.id.dialog_single_button_message)).setText(message);

                primaryButton = (Button)dialog.findViewById(R.id.dialog_single_button);
                // A null text keeps the label defined in the layout.
                if (primaryButton != null && primaryText != null) {
                    primaryButton.setText(primaryText);
                }

                primaryButton.setOnClickListener(primaryClickListener);
                break;

            case 2:
                dialog.setContentView(R.layout.jallanor_dialog_double_button);

                ((TextView)dialog.findViewById(R.id.dialog_double_button_message)).setText(message);

                primaryButton = (Button)dialog.findViewById(R.id.button_ok);
                cancelButton = (Button)dialog.findViewById(R.id.button_cancel);

                if (primaryButton != null && primaryText != null) {
                    primaryButton.setText(primaryText);
                }
                // Each listener is attached even when null, and a null listener means clicks on
                // that button do nothing.
                primaryButton.setOnClickListener(primaryClickListener);

                if (cancelButton != null && cancelText != null) {
                    cancelButton.setText(cancelText);
                }
                cancelButton.setOnClickListener(cancelClickListener);

                break;

            case 3:
                dialog.setContentView(R.layout.jallanor_dialog_three_button);

                ((TextView)dialog.findViewById(R.id.dialog_double_button_message)).setText(message);

                // The three-button layout looks up its message by the double-button message id.
                primaryButton = (Button)dialog.findViewById(R.id.button_ok);
                neutralButton = (Button)dialog.findViewById(R.id.button_neutral);
                cancelButton = (Button)dialog.findViewById(R.id.button_cancel);

                if (primaryButton != null && primaryText != null) {
                    primaryButton.setText(primaryText);
                }
                primaryButton.setOnClickListener(primaryClickListener);

                if (neutralButton != null && neutralText != null) {
                    neutralButton.setText(neutralText);
                }
                neutralButton.setOnClickListener(neutralClickListener);

                if (cancelButton != null && cancelText != null) {
                    cancelButton.setText(cancelText);
                }
                cancelButton.setOnClickListener(cancelClickListener);

                break;
        }
    }


    /**
     * performClick runs the cancel listener as if tapped; before setupViews, and in the
     * single-button layout, cancelButton is null, so nothing happens.
     */
    public void clickCancel() {
        if (cancelButton != null) {
            cancelButton.performClick();
        }
    }

    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public AnySupportCustomDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance comes through the no-argument constructor with every field at its
        // default, layoutStyle 0 included.
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    /**
     * Copies the builder's values at construction, so later builder calls do not change this
     * fragment.
     */
    public AnySupportCustomDialogFragment(CustomDialogBuilder builder) {
        layoutStyle = CustomDialogBuilder.getLayoutStyle(builder);

        primaryText = CustomDialogBuilder.getPrimaryText(builder);
        neutralText = CustomDialogBuilder.getNeutralText(builder);
        cancelText = CustomDialogBuilder.getCancelText(builder);

        message = CustomDialogBuilder.getMessage(builder);
        primaryClickListener = CustomDialogBuilder.getPrimaryClickListener(builder);
        neutralClickListener = CustomDialogBuilder.getNeutralClickListener(builder);
        cancelClickListener = CustomDialogBuilder.getCancelClickListener(builder);
    }

    /**
     * Setters return the builder so calls can be chained before build.
     */
    public static class CustomDialogBuilder {
        public String message = null;
        public String primaryText = null;
        public String neutralText = null;
        public String cancelText = null;

        public View.OnClickListener primaryClickListener = null;
        public View.OnClickListener neutralClickListener = null;
        public View.OnClickListener cancelClickListener = null;

        public int layoutStyle = 0;



        public CustomDialogBuilder setPrimaryButton(String primaryText, View.OnClickListener primaryClickListener) {
            this.primaryText = primaryText;
            this.primaryClickListener = primaryClickListener;

            // Every button setter adds one to layoutStyle. For example, setPrimaryButton then
            // setCancelButton gives 2, the double layout. setPrimaryButton then
            // setPrimaryClickListener also gives 2, with one primary button.
            layoutStyle ++;

            return this;
        }

        public CustomDialogBuilder setPrimaryClickListener(View.OnClickListener listener) {
            this.primaryClickListener = listener;
            // Counts as a button even though it sets no text.
            layoutStyle ++;
            return this;
        }

        public CustomDialogBuilder setNeutralButton(String neutralText, View.OnClickListener neutralClickListener) {
            this.neutralText = neutralText;
            this.neutralClickListener = neutralClickListener;

            layoutStyle ++;
            return this;
        }

        /**
         * Does not change layoutStyle, so a message alone leaves the count at 0.
         */
        public CustomDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }


        public CustomDialogBuilder setCancelButton(String cancelText, View.OnClickListener cancelClickListener) {
            this.cancelText = cancelText;
            this.cancelClickListener = cancelClickListener;

            layoutStyle ++;

            return this;
        }

        public CustomDialogBuilder setCancelClickListener(View.OnClickListener listener) {
            this.cancelClickListener = listener;

            // Counted like setCancelButton, so calling both adds 2.
            layoutStyle ++;

            return this;
        }

        /**
         * The static getters each read one builder field for the fragment constructor.
         */
        public static int getLayoutStyle(CustomDialogBuilder builder) {
            return builder.layoutStyle;
        }

        public static String getPrimaryText(CustomDialogBuilder builder) {
            return builder.primaryText;
        }

        public static String getNeutralText(CustomDialogBuilder builder) {
            return builder.neutralText;
        }

        public static String getCancelText(CustomDialogBuilder builder) {
            return builder.cancelText;
        }

        public static String getMessage(CustomDialogBuilder builder) {
            return builder.message;
        }

        public static View.OnClickListener getPrimaryClickListener(CustomDialogBuilder builder) {
            return builder.primaryClickListener;
        }

        public static View.OnClickListener getNeutralClickListener(CustomDialogBuilder builder) {
            return builder.neutralClickListener;
        }

        public static View.OnClickListener getCancelClickListener(CustomDialogBuilder builder) {
            return builder.cancelClickListener;
        }

        /**
         * Each call makes a new fragment from the builder's current values.
         */
        public AnySupportCustomDialogFragment build() {
            return new AnySupportCustomDialogFragment(this);
        }
    }

}
