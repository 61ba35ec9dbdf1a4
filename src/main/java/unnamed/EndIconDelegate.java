/*
 * Base class for the end-icon behaviour of a TextInputLayout. Subclasses supply the icon, its
 * click listener, its checkable state and the password handling, and they react to text changes.
 * refreshIconState then copies the delegate's checked state onto the layout's end icon view and
 * asks the layout to update the icon's drawable state.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The behaviour behind a text field's end icon (Material keeps its own delegate and end layout
 * package-private, so this one works on the public {@link TextInputLayout}).
 */
public abstract class EndIconDelegate {

    public final TextInputLayout textInputLayout;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    public abstract void onTextChanged(CharSequence s, int start, int before, int count);

    public abstract int getIconContentDescription();

    public abstract int getIconRes();

    public abstract View.OnClickListener getOnIconClickListener();

    public abstract boolean isIconCheckable();

    public abstract boolean isIconChecked();

    public abstract void setEditText(EditText editText);

    public abstract void applyPasswordTransformIfNeeded();

    public abstract void forcePasswordTransform();

    /** Shows the delegate's state on the layout's end icon: checked while isIconChecked() holds. */
    public final void refreshIconState() {
        // A delegate built with a null layout has nothing to refresh.
        if (textInputLayout == null) {
            return;
        }
        // The end icon is found inside the layout by Material's view id.
        View endIcon = textInputLayout.findViewById(com.google.android.material.R.id.text_input_end_icon);
        // The checked state is copied only when the view is a CheckableImageButton and the
        // delegate says its icon is checkable.
        if (endIcon instanceof CheckableImageButton && isIconCheckable()) {
            ((CheckableImageButton) endIcon).setChecked(isIconChecked());
        }
        // Runs in every case, so the drawable state is updated even when nothing was checked.
        textInputLayout.refreshEndIconDrawableState();
    }
}
