/*
 * Shows a numeric keypad that builds an access code in a read-only text field, checks its length
 * and hands the number to the host activity to connect, then reports the outcome in dialogs. Taps
 * and hardware keys both go through appendDigit, deleteDigit, clearNumber and submitNumber, which
 * edit numberInput at its cursor. In the longer mode a space is inserted after the third digit,
 * and startCall strips it again before parsing. startCall opens a progress dialog before calling
 * callback.connect, and onConnectResult or onConnectError later dismiss it and either show a
 * message or navigate on. The host activity, cast to DialerCallback in onAttach, also receives
 * navigation requests from the side drawer and from back presses.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.JallanorProgressDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.Logger;
import unnamed.SupportConfig;

public class DialerFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared singleton settings. onViewCreated consumes accessCodeOverride from it, and
     * onActivityResult writes defaultAddonEnabled based on cryptUse.
     */
    public SupportConfig appState = SupportConfig.getInstance();

    /**
     * Kept so onConnectResult and onConnectError can dismiss the dialog that showConnectingDialog
     * opened; it is null until the first call.
     */
    public JallanorProgressDialogFragment progressDialog;
    /**
     * The dialog's own button listener dismisses the dialog through this field, so the field holds
     * the dialog most recently built by showDialog.
     */
    public AnySupportCustomDialogFragment customDialog;

    public final String tag = "AnySupport";
    /**
     * Set in onAttach to the host activity; every navigation, connect and cancel request goes
     * through it.
     */
    public DialerCallback callback;

    public final int dialerType = 1;
    /**
     * Assigned in onViewCreated; the methods that edit the number rely on it being set.
     */
    public EditText numberInput = null;
    public DrawerLayout drawerLayout;

    /**
     * Skipped when the fragment is not attached, so a message requested after it leaves the screen
     * is not shown.
     */
    private void showDialog(String msg) {
        if (isAdded() && !isDetached()) {
            customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                    .setMessage(msg)
                    .setPrimaryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismissAllowingStateLoss();
                        }
                    })
                    .build();
            // Not cancelable, so the message closes only through the primary button, which
            // dismisses it.
            customDialog.setCancelable(false);
            if ( getActivity() != null ) {
                customDialog.show(getActivity().getSupportFragmentManager(), "");
            }

        }
    }

    /**
     * Inserts at the cursor and moves the cursor past the new text. In four-digit mode input stops
     * at 4 characters; otherwise it stops at 8 characters counting the separator, that is 7
     * digits. Digits beyond the limit are dropped without notice.
     */
    public final void appendDigit(String digit) {
        if (ActivityHelper.isFourDigitDialer()) {
            if (numberInput.length() < 4) {
                int pos = numberInput.getSelectionStart();
                StringBuffer sb = new StringBuffer(
                        numberInput.getText().toString());
                sb.insert(pos, digit);
                numberInput.setText(sb.toString());
                numberInput.setSelection(pos + 1);
            }
        } else {
            if (numberInput.length() < 8) {
                int pos = numberInput.getSelectionStart();
                StringBuffer sb = new StringBuffer(
                        numberInput.getText().toString());
                // A space separates the first three digits from the rest
                if (numberInput.length() == 3) {
                    // Typing a fourth digit after "123" gives "123 4" with the cursor at 5, two
                    // past the old position. The check is on length, not on the cursor, so it also
                    // fires after deleteDigit has trimmed the text back to three characters.
                    sb.insert(pos, " " + digit);
                    numberInput.setText(sb.toString());
                    numberInput.setSelection(pos + 2);
                } else {
                    sb.insert(pos, digit);
                    numberInput.setText(sb.toString());
                    numberInput.setSelection(pos + 1);
                }
            }
        }
    }

    // Makes every foreground color span fully opaque
    public final CharSequence recolorSpans(CharSequence text) {
        if (text instanceof Spanned) {
            SpannableString r = new SpannableString(text);
            final int length = r.length();
            ForegroundColorSpan[] spans = r.getSpans(0, length, ForegroundColorSpan.class);
            for (ForegroundColorSpan span : spans) {
                // OR-ing sets the alpha byte to 0xFF and keeps the RGB part; for example
                // 0x80FF0000 becomes 0xFFFF0000, and a color that is already opaque stays the
                // same.
                int color = span.getForegroundColor() | 0xFF000000;
                // The replacement span reuses the old range and flags. spans is an array returned
                // before the loop starts, so adding and removing spans inside the loop does not
                // change what is iterated.
                r.setSpan(new ForegroundColorSpan(color), r.getSpanStart(span), r.getSpanEnd(span), r.getSpanFlags(span));
                r.removeSpan(span);
            }
            return r;
        } else {
            // Plain text carries no spans and is returned unchanged.
            return text;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_dialer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton numberButton00 =
                (MaterialButton) view.findViewById(R.id.button_number_00);
        MaterialButton numberButton01 =
                (MaterialButton) view.findViewById(R.id.button_number_01);
        MaterialButton numberButton02 =
                (MaterialButton) view.findViewById(R.id.button_number_02);
        MaterialButton numberButton03 =
                (MaterialButton) view.findViewById(R.id.button_number_03);
        MaterialButton numberButton04 =
                (MaterialButton) view.findViewById(R.id.button_number_04);
        MaterialButton numberButton05 =
                (MaterialButton) view.findViewById(R.id.button_number_05);
        MaterialButton numberButton06 =
                (MaterialButton) view.findViewById(R.id.button_number_06);
        MaterialButton numberButton07 =
                (MaterialButton) view.findViewById(R.id.button_number_07);
        MaterialButton numberButton08 =
                (MaterialButton) view.findViewById(R.id.button_number_08);
        MaterialButton numberButton09 =
                (MaterialButton) view.findViewById(R.id.button_number_09);
        MaterialButton numberButtonbackspace =
                (MaterialButton) view.findViewById(R.id.button_number_backspace);
        MaterialButton numberButtonok =
                (MaterialButton) view.findViewById(R.id.button_number_ok);
        View clearButton = view.findViewById(R.id.button_clear);
        Button menuButton = view.findViewById(R.id.btn_menu);

        numberInput = (EditText) view.findViewById(R.id.screen_dialer_editText_num);
        TextView guide = (TextView) view.findViewById(R.id.textView_dialer_guide);

        numberButton00.setOnClickListener(this);
        numberButton01.setOnClickListener(this);
        numberButton02.setOnClickListener(this);
        numberButton03.setOnClickListener(this);
        numberButton04.setOnClickListener(this);
        numberButton05.setOnClickListener(this);
        numberButton06.setOnClickListener(this);
        numberButton07.setOnClickListener(this);
        numberButton08.setOnClickListener(this);
        numberButton09.setOnClickListener(this);
        numberButtonbackspace.setOnClickListener(this);
        numberButtonok.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // The field takes no keyboard input and no focus, which leaves its text and cursor to the
        // keypad methods.
        numberInput.setInputType(InputType.TYPE_NULL);
        numberInput.setFocusable(false);
        numberInput.setFocusableInTouchMode(false);

        // A preset code is fed in one character at a time through appendDigit, so it gets the same
        // spacing and length limit. It is then cleared, so it is applied only once. numberInput
        // must already be assigned when this runs.
        if (!appState.accessCodeOverride.isEmpty()) {
            for (int i = 0; i < appState.accessCodeOverride.length(); i++) {
                appendDigit(String.valueOf(appState.accessCodeOverride.charAt(i)));
            }
            appState.accessCodeOverride = "";
        }
        // The colored spans in the guide text are made fully opaque before display.
        guide.setText(recolorSpans(getText(R.string.screen_dialer_guide)));

        // Drawer views may be absent from the layout, so each one is checked for null before use.
        NavigationView navView = view.findViewById(R.id.nav_view);
        if (navView != null) {
            navView.setVisibility(View.VISIBLE);
        }

        drawerLayout = view.findViewById(R.id.drawer_layout);
        LinearLayout drawerHelp = view.findViewById(R.id.menu_item_help);
        if (drawerHelp != null) {
            drawerHelp.setOnClickListener(this);
        }

        LinearLayout drawerVersion = view.findViewById(R.id.menu_item_version);
        if (drawerVersion != null) {
            drawerVersion.setOnClickListener(this);
        }

        LinearLayout drawerSetting = view.findViewById(R.id.menu_item_settings);
        if (drawerSetting != null) {
            drawerSetting.setOnClickListener(this);
        }
    }

    public void onBackPressed() {
        // When drawerLayout.isDrawerOpen(START) holds, the back press is consumed here and does not lead to
        // the intro screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        callback.navigateTo(MainActivity.FragmentType.FRAGMENT_INTRO);
    }

    @Override
    public void onClick(View v) {
        // Keypad buttons map to digits and to edit actions. Drawer entries navigate through
        // callback and then close the drawer. Unknown ids are ignored.
        switch (v.getId()) {
            case R.id.button_number_00:
                appendDigit("0");
                break;
            case R.id.button_number_01:
                appendDigit("1");
                break;
            case R.id.button_number_02:
                appendDigit("2");
                break;
            case R.id.button_number_03:
                appendDigit("3");
                break;
            case R.id.button_number_04:
                appendDigit("4");
                break;
            case R.id.button_number_05:
                appendDigit("5");
                break;
            case R.id.button_number_06:
                appendDigit("6");
                break;
            case R.id.button_number_07:
                appendDigit("7");
                break;
            case R.id.button_number_08:
                appendDigit("8");
                break;
            case R.id.button_number_09:
                appendDigit("9");
                break;
            case R.id.button_number_backspace:
                deleteDigit();
                break;
            case R.id.button_clear:
                clearNumber();
                break;
            case R.id.button_number_ok:
                submitNumber();
                break;
            case R.id.btn_menu:
                toggleDrawer();
                break;

            case R.id.menu_item_help: {
                // Opens the help URL in an app that handles ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no such app exists.
                Intent intentHelp = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
                startActivity(intentHelp);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
            break;
            case R.id.menu_item_version: {
                callback.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING_INFO);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
            break;
            case R.id.menu_item_settings: {
                callback.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Hardware-key counterpart of onClick: number keys append digits and DPAD_CENTER submits.
     * Every key code is logged, and any other key changes nothing.
     */
    public void handleKeyCode(int keycode) {
        Logger.d(tag, String.format("OnKeyDownEvent : %d", keycode));
        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                submitNumber();
                break;
            case KeyEvent.KEYCODE_0:
                appendDigit("0");
                break;
            case KeyEvent.KEYCODE_1:
                appendDigit("1");
                break;
            case KeyEvent.KEYCODE_2:
                appendDigit("2");
                break;
            case KeyEvent.KEYCODE_3:
                appendDigit("3");
                break;
            case KeyEvent.KEYCODE_4:
                appendDigit("4");
                break;
            case KeyEvent.KEYCODE_5:
                appendDigit("5");
                break;
            case KeyEvent.KEYCODE_6:
                appendDigit("6");
                break;
            case KeyEvent.KEYCODE_7:
                appendDigit("7");
                break;
            case KeyEvent.KEYCODE_8:
                appendDigit("8");
                break;
            case KeyEvent.KEYCODE_9:
                appendDigit("9");
                break;
        }
    }

    /**
     * Removes the character before the cursor and does nothing at position 0. It also removes the
     * separator: from "123 4", two presses leave "123", and the next digit adds the space again.
     */
    public void deleteDigit() {
        int pos = numberInput.getSelectionStart();
        if (pos > 0) {
            String text = numberInput.getText().toString();
            StringBuffer sb = new StringBuffer(text);
            sb.delete(pos - 1, pos);
            numberInput.setText(sb.toString());
            numberInput.setSelection(pos - 1);
        }
    }

    public void clearNumber() {
        // Empties the field, which leaves the cursor at 0, so the next digit starts a new code.
        numberInput.setText(null);
    }

    public void submitNumber() {
        String phoneNumber = numberInput.getText().toString();
        if (ActivityHelper.isFourDigitDialer()) {
            // In four-digit mode all four places must be filled.
            if (phoneNumber.equals("") || phoneNumber.length() < 4) {
                showDialog(getResources().getString(R.string.dialog_msg_no_number));
                return;
            }
        } else {
            // Five characters is the shortest spaced form, for example "123 4". Anything shorter,
            // including empty input, shows the no-number message and sends nothing.
            if (phoneNumber.equals("") || phoneNumber.length() < 5) {
                showDialog(getResources().getString(R.string.dialog_msg_no_number));
                return;
            }
        }

        startCall();
    }

    public final void showConnectingDialog() {

        // Back presses and outside taps do not close it, so the cancel button is the way out. That
        // button clears the input, dismisses the dialog and tells the host through onCancel.
        progressDialog = new JallanorProgressDialogFragment(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberInput.setText("");
                progressDialog.dismissAllowingStateLoss();
                callback.onCancel();
            }
        });
        if ( getActivity() != null ) {
            progressDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Only opens the drawer. When the drawer is already open the button does nothing; the drawer
     * is closed by a back press or by choosing an item.
     */
    public final void toggleDrawer() {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Callers must already have passed submitNumber's length check. substring(4) needs at least 4
     * characters, and Integer.parseInt throws NumberFormatException on anything that is not digits.
     */
    public void startCall() {
        String phoneNumberMidHyphen = numberInput.getText().toString();
        // Drop the separator at index 3
        String ph1 = phoneNumberMidHyphen.substring(0, 3);
        String ph2 = phoneNumberMidHyphen.substring(4,
                phoneNumberMidHyphen.length());
        String phoneNumberMidHyphenParsed;
        if (ActivityHelper.isFourDigitDialer()) {
            // Four-digit mode has no separator, so the whole text is parsed as it is and ph1 and
            // ph2 go unused.
            phoneNumberMidHyphenParsed = phoneNumberMidHyphen.substring(0,
                    phoneNumberMidHyphen.length());
        } else {
            // "123 4567" becomes "1234567". Integer.parseInt then drops leading zeros, so "012
            // 3456" is sent as 123456.
            phoneNumberMidHyphenParsed = ph1 + ph2;
        }

        // The progress dialog is opened and stored before connect so that the result handlers can
        // dismiss it.
        showConnectingDialog();
        callback.connect(Integer.parseInt(phoneNumberMidHyphenParsed));
    }

    /**
     * Only 0 leads to the connected screen and 1 shows the connection failure. Any other code is a
     * refusal or an error and goes to onConnectError, which shows its message.
     */
    public void onConnectResult(int result) {
        // Dismissed first for any result, so no outcome leaves the progress dialog showing.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        switch (result) {
            case 0: {
                callback.navigateTo(MainActivity.FragmentType.FRAGMENT_CONNECTED);
                break;
            }
            case 1: {
                showDialog(getResources().getString(R.string.dialog_msg_connection_fail));
                break;
            }
            default:
                onConnectError(result);
                break;
        }
    }

    /**
     * Clears the typed code for every error, so the user has to enter it again. Codes 1 and any
     * unlisted code show the connection failure, 2 shows the authentication failure and 4 the
     * permission failure, each after the progress dialog is dismissed. Code 0 only clears the
     * input and leaves the dialog as it is.
     */
    public void onConnectError(int error) {
        numberInput.setText("");
        switch (error) {
            case 0:
                break;
            case 1: {
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                showDialog(getResources().getString(R.string.dialog_msg_connection_fail));
                break;
            }
            case 2: {
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                showDialog(getResources().getString(R.string.dialog_msg_authentication_fail));
                break;
            }
            case 4: {
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                showDialog(getResources().getString(R.string.dialog_msg_authentication_permission_fail));
                break;
            }
            default:
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                showDialog(getResources().getString(R.string.dialog_msg_connection_fail));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 resumes a connection after the overlay permission screen; other codes
        // only reach super.
        switch (requestCode) {
            case 1:
                // The default addon is enabled only when overlay permission is granted and
                // cryptUse is set; in every other case it is turned off.
                if (Settings.canDrawOverlays(getActivity())) {
                    if (appState.cryptUse) {
                        appState.defaultAddonEnabled = true;
                        Logger.d(tag, "[Main] SYSTEM_ALERT_WINDOW Permission is allowd");
                    } else {
                        appState.defaultAddonEnabled = false;
                        Logger.d(tag, "[Main] SYSTEM_ALERT_WINDOW Permission is not allowd");
                    }
                } else {
                    appState.defaultAddonEnabled = false;
                    Logger.d(tag, "[Main] SYSTEM_ALERT_WINDOW Permission is not allowd");
                }

                try {
                    // Blocks the calling thread for 100 ms before connecting. An interrupt is only
                    // printed, and the call still goes ahead.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The call starts whether or not permission was granted, using the code that is
                // still in numberInput.
                startCall();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Whatever getActivity() returns must implement DialerCallback, otherwise this cast throws
        // ClassCastException.
        callback = (DialerCallback) getActivity();
    }

    /**
     * Implemented by the host activity. connect receives the access code as parsed by startCall,
     * navigateTo switches screens, and onCancel is called when the user cancels the connecting
     * dialog.
     */
    public interface DialerCallback {
        void connect(int accessCode);
        void navigateTo(MainActivity.FragmentType fragmentType);
        void onCancel();
    }
}
