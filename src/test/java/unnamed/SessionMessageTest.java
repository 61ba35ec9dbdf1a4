/*
 * Tests NativeCommand's byte encoding: a round trip keeps the command, agent id, string and int
 * fields, and malformed input is refused with a RuntimeException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionMessageTest {
    @Test
    public void commandSurvivesTheWireWithQuotesAndUnicode() {
        NativeCommand c = new NativeCommand(-1);
        c.setAgentId(3);
        // The text holds quotes, a backslash, a newline and non-ASCII characters, all of which
        // must survive encoding.
        c.putString(2, "{\"app_name\":\"메모 \\ \n\"}");
        c.putInt(4, -7);
        NativeCommand back = NativeCommand.fromBytes(c.toBytes());
        assertEquals(-1, back.getCommand());
        assertEquals(3, back.getAgentId());
        assertEquals("{\"app_name\":\"메모 \\ \n\"}", back.getString(2));
        assertEquals(-7, back.getInt(4, 0));
        // Field 5 was never set, so getInt returns the given default and getString returns null.
        assertEquals(9, back.getInt(5, 9));
        assertNull(back.getString(5));
    }

    @Test
    public void brokenMessagesAreRefused() {
        // In order: empty input, no cmd key, an unterminated string, and trailing text after the
        // object.
        for (String bad : new String[] {"", "{\"agent\":1,\"f\":{}}", "{\"cmd\":1,\"f\":{\"2\":\"x}}", "{\"cmd\":1}x"}) {
            try {
                NativeCommand.fromBytes(bad.getBytes(StandardCharsets.UTF_8));
                fail(bad);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }
}
