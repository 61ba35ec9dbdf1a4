package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static net.jallanor.anysupport.ui.UiTestSupport.idle;
import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.sentToService;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupport.ui.fragment.DialerFragment;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SupportConfig;

@RunWith(RobolectricTestRunner.class)
public class DialerKeypadTest {
    static final int[] KEYS = {R.id.button_number_00, R.id.button_number_01, R.id.button_number_02,
            R.id.button_number_03, R.id.button_number_04, R.id.button_number_05, R.id.button_number_06,
            R.id.button_number_07, R.id.button_number_08, R.id.button_number_09};

    @After
    public void reset() {
        SupportConfig.getInstance().fourDigitDialer = false;
    }

    static void type(DialerFragment d, String digits) {
        for (char c : digits.toCharArray()) {
            click(d, KEYS[c - '0']);
        }
    }

    static String noNumberShown(MainActivity a) {
        TextView msg = a.dialerFragment.customDialog.requireDialog().findViewById(R.id.dialog_single_button_message);
        return msg.getText().toString();
    }

    @Test
    public void keypadFillsCodeAndConnects() {
        MainActivity a = launch(null);
        show(a, FragmentType.FRAGMENT_DIALER);
        DialerFragment d = a.dialerFragment;
        EditText code = d.numberInput;

        type(d, "12");
        code.setSelection(0);
        type(d, "9");
        assertEquals("digits go in at the caret", "912", code.getText().toString());
        code.setSelection(3);
        type(d, "4");
        assertEquals("912 4", code.getText().toString());
        click(d, R.id.button_number_backspace);
        click(d, R.id.button_number_backspace);
        assertEquals("912", code.getText().toString());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        assertEquals("hardware digit key", "912 5", code.getText().toString());
        click(d, R.id.button_clear);
        assertEquals("", code.getText().toString());

        type(d, "12");
        click(d, R.id.button_number_ok);
        assertEquals(a.getString(R.string.dialog_msg_no_number), noNumberShown(a));
        assertFalse(sentToService(4, 12));

        click(d, R.id.button_clear);
        type(d, "12345678");
        assertEquals("seven digits fit, an eighth does not", "123 4567", code.getText().toString());
        click(d, R.id.button_number_ok);
        assertTrue("connect request with the code", sentToService(4, 1234567));
        assertNotNull("connecting dialog", d.progressDialog.getDialog());
    }

    @Test
    public void fourDigitModeCapsAndSendsFourDigits() {
        MainActivity a = launch(null);
        SupportConfig.getInstance().fourDigitDialer = true;
        show(a, FragmentType.FRAGMENT_DIALER);
        DialerFragment d = a.dialerFragment;

        type(d, "123");
        click(d, R.id.button_number_ok);
        assertEquals(a.getString(R.string.dialog_msg_no_number), noNumberShown(a));
        a.dialerFragment.customDialog.requireDialog().findViewById(R.id.dialog_single_button).performClick();
        idle();

        type(d, "45");
        assertEquals("1234", d.numberInput.getText().toString());
        click(d, R.id.button_number_ok);
        assertTrue(sentToService(4, 1234));
    }
}
