/*
 * Drives the password-visibility end icon of a Material TextInputLayout. Clicking the icon
 * switches the EditText between PasswordTransformationMethod and no transformation, and the icon's
 * checked state shows whether the text is visible. A change of text, field or visibility calls
 * refreshIconState to keep the icon in step. The icon defaults to the Material eye drawable unless
 * a non-zero resource is passed in.
 */
package unnamed;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class PasswordToggleEndIconDelegate extends EndIconDelegate
{

	public EditText editText;
	public int iconRes;
	/**
	 * Built once in the constructor and returned by getOnIconClickListener, so the icon always
	 * gets the same listener.
	 */
	public final View.OnClickListener toggleClickListener;

	public PasswordToggleEndIconDelegate(TextInputLayout textInputLayout, int delegateRes)
    {
        super(textInputLayout);
		iconRes = com.google.android.material.R.drawable.design_password_eye;
        toggleClickListener = view -> togglePasswordVisibility(view);
        if(delegateRes != 0)
            iconRes = delegateRes;
    }

    // Switches between hidden and shown password text, keeping the cursor position.
    private void togglePasswordVisibility(View view)
    {
        // Clicks that come before setEditText has supplied a field do nothing.
        if(editText == null)
            return;
        int selectionEnd = editText.getSelectionEnd();
        if(isPasswordTransformed())
            editText.setTransformationMethod(null);
        else
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // getSelectionEnd returns -1 when there is no selection, and then the cursor is left
        // alone.
        if(selectionEnd >= 0)
            editText.setSelection(selectionEnd);
        refreshIconState();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        refreshIconState();
    }

    @Override
    public int getIconContentDescription()
    {
        return com.google.android.material.R.string.password_toggle_content_description;
    }

    @Override
    public int getIconRes()
    {
        return iconRes;
    }

    @Override
    public View.OnClickListener getOnIconClickListener()
    {
        return toggleClickListener;
    }

    @Override
    public boolean isIconCheckable()
    {
        return true;
    }

    @Override
    public boolean isIconChecked()
    {
        // Checked means the password is visible; with no EditText it reports true, since nothing
        // is transformed.
        return !isPasswordTransformed();
    }

    @Override
    public void setEditText(EditText editText)
    {
        this.editText = editText;
        refreshIconState();
    }

    @Override
    public void applyPasswordTransformIfNeeded()
    {
        // Applies the mask only when isPasswordInput accepts the field, so a null field is left
        // alone.
        if(isPasswordInput(editText))
        {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void forcePasswordTransform()
    {
        EditText editText = this.editText;
        if(editText != null)
        {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * True only when getInputType() equals one of the four password variation constants exactly;
     * null gives false.
     */
    public static boolean isPasswordInput(EditText editTextView)
    {
        if(editTextView != null)
        {
            int inputType = editTextView.getInputType();
            if(inputType == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    || inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || inputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                return true;
        }
        return false;
    }

    public final boolean isPasswordTransformed()
    {
        EditText editText = this.editText;
        if(editText != null)
        {
            if(editText.getTransformationMethod() instanceof PasswordTransformationMethod)
                return true;
        }
        return false;
    }
	
}
