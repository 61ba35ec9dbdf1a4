/*
 * Robolectric tests of TransferManager acting on the agent's file requests. Each request opens
 * DialogActivity with a file-transfer dialog; the test confirms or cancels it, then checks the
 * reply to agent 2 and the files under getBaseDir(). The manager is built on the engine's sender,
 * registered as the registry's transfer listener and stored in the SupportConfig singleton;
 * tearDown stops transfers and the engine and clears that reference. File contents travel Base64
 * encoded in both directions. When a request carries several items, the first uses the plain key
 * and the others use that key plus an index.
 */
package unnamed;

import static unnamed.TransferManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.jallanor.anysupport.ui.AnySupportFiletransferDialogFragment;
import net.jallanor.anysupport.ui.DialogActivity;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agent's file requests: consent dialog, file work in the files dir, answer to the agent. */
@RunWith(RobolectricTestRunner.class)
public class TransferRequestTest {
    private static final int AGENT = 2;
    private Application app;
    private ChatTestSupport engine;
    private TransferManager transfers;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new ChatTestSupport(app);
        transfers = new TransferManager(app, engine.sender, new ChatSession(engine.sender, app, new Handler(Looper.getMainLooper())));
        engine.registry.setTransferListener(transfers);
        SupportConfig.getInstance().transferManager = transfers;
        // Every path in these tests is relative to this directory; the last test expects a path
        // that climbs out of it to fail.
        dir = transfers.getBaseDir();
    }

    @After
    public void tearDown() {
        transfers.stopAll();
        engine.stop();
        SupportConfig.getInstance().transferManager = null;
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoded data on one line, with no line breaks inside the message
        // field.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String read(File f) throws Exception {
        // Reads back with the manager's own readFile, the counterpart of the writeFile the tests
        // use to prepare files.
        return new String(TransferManager.readFile(f), StandardCharsets.UTF_8);
    }

    /** The consent dialog the request opened, shown. */
    private AnySupportFiletransferDialogFragment dialog(int dialogType) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dialogType, intent.getIntExtra("dialogType", -1));
        // Also checks that the intent names the agent that sent the request.
        assertEquals(AGENT, intent.getIntExtra("agentID", -1));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the fragment the activity holds once setup and idling are done; clicking its
        // buttons stands for the user's answer.
        return activity.filetransferDialog;
    }

    private NativeCommand answer(int code) throws Exception {
        NativeCommand reply = engine.next(code);
        assertEquals(AGENT, reply.getAgentId());
        return reply;
    }

    private int result(int code) throws Exception {
        // 9 is only a default for a missing KEY_RESULT, so a reply without a result fails the
        // comparison with the expected constant instead of matching by chance.
        return answer(code).getInt(KEY_RESULT, 9);
    }

    @Test
    public void agentSendsFileAcceptWritesIt() throws Exception {
        // KEY_COUNT 1 announces one item; its name and Base64 content use the keys without an
        // index.
        engine.agentSends(REQ_SEND_FILE, AGENT, KEY_COUNT, 1,
                KEY_ITEM_NAME, "manual.txt", KEY_ITEM_DATA, b64("step 1"));
        dialog(3).confirmButton.performClick();
        NativeCommand reply = answer(REPLY_SEND_FILE);
        assertEquals(RESULT_DONE, reply.getInt(KEY_RESULT, 9));
        assertEquals(1, reply.getInt(KEY_COUNT, 0));
        assertEquals("step 1", read(new File(dir, "manual.txt")));
    }

    @Test
    public void agentSendsFoldersAllCheckedWritesEvery() throws Exception {
        // Two folder names sit at KEY_ITEM_NAME and KEY_ITEM_NAME + 1. Their two files are path
        // and data pairs at KEY_ENTRY_PATH/KEY_ENTRY_DATA and the same keys + 1, and each path
        // starts with its folder's name.
        engine.agentSends(REQ_SEND_FOLDER, AGENT, KEY_COUNT, 2,
                KEY_ITEM_NAME, "docs", KEY_ITEM_NAME + 1, "pics",
                KEY_ENTRY_COUNT, 2,
                KEY_ENTRY_PATH, "docs/a/readme.txt", KEY_ENTRY_DATA, b64("r"),
                KEY_ENTRY_PATH + 1, "pics/p.txt", KEY_ENTRY_DATA + 1, b64("p"));
        AnySupportFiletransferDialogFragment dialog = dialog(4);
        CheckBox all = dialog.requireDialog().findViewById(R.id.check_transfer);
        assertEquals(View.VISIBLE, all.getVisibility());
        // With two folders the apply-to-all check box must be visible and must show the count, 2,
        // in its text.
        assertEquals("Apply to all 2 folders", all.getText().toString());
        all.setChecked(true);
        dialog.confirmButton.performClick();
        NativeCommand reply = answer(REPLY_SEND_FOLDER);
        // The reply counts both folders and both entries. The nested docs/a path shows that
        // missing parent directories are expected to be created.
        assertEquals(2, reply.getInt(KEY_COUNT, 0));
        assertEquals(2, reply.getInt(KEY_ENTRY_COUNT, 0));
        assertEquals("r", read(new File(dir, "docs/a/readme.txt")));
        assertEquals("p", read(new File(dir, "pics/p.txt")));
    }

    @Test
    public void agentSendsFileRefusedWritesNothing() throws Exception {
        // No KEY_COUNT is sent here, unlike the first test; the cancel must still be answered.
        engine.agentSends(REQ_SEND_FILE, AGENT,
                KEY_ITEM_NAME, "virus.apk", KEY_ITEM_DATA, b64("x"));
        dialog(3).cancelButton.performClick();
        assertEquals(RESULT_REFUSED, result(REPLY_SEND_FILE));
        // Refusing writes nothing to disk.
        assertFalse(new File(dir, "virus.apk").exists());
    }

    @Test
    public void agentFetchesFileOnlyWhenAccepted() throws Exception {
        // The file and its log parent directory are created first, using the manager's own writer.
        TransferManager.writeFile(new File(dir, "log/crash.txt"), "trace".getBytes(StandardCharsets.UTF_8));
        engine.agentSends(REQ_RECEIVE_FILE, AGENT, KEY_ITEM_NAME, "log/crash.txt");
        dialog(5).confirmButton.performClick();
        NativeCommand reply = answer(REPLY_RECEIVE_FILE);
        assertEquals("log/crash.txt", reply.getString(KEY_ITEM_NAME));
        // The content comes back Base64 encoded; DEFAULT decoding also accepts the unwrapped form.
        assertArrayEquals("trace".getBytes(StandardCharsets.UTF_8), Base64.decode(reply.getString(KEY_ITEM_DATA), Base64.DEFAULT));

        // The same request again, refused this time: the reply carries RESULT_REFUSED and has no
        // KEY_ITEM_DATA at all.
        engine.agentSends(REQ_RECEIVE_FILE, AGENT, KEY_ITEM_NAME, "log/crash.txt");
        dialog(5).cancelButton.performClick();
        reply = answer(REPLY_RECEIVE_FILE);
        assertEquals(RESULT_REFUSED, reply.getInt(KEY_RESULT, 9));
        assertNull(reply.getString(KEY_ITEM_DATA));
    }

    @Test
    public void createDeleteRenameFollowTheAnswer() throws Exception {
        engine.agentSends(REQ_CREATE_FOLDER, AGENT, KEY_NAME, "backup");
        AnySupportFiletransferDialogFragment dialog = dialog(7);
        TextView message = dialog.requireDialog().findViewById(R.id.text_dialog_message);
        // The dialog's message must name the folder that will be created.
        assertTrue(message.getText().toString().contains("backup"));
        dialog.confirmButton.performClick();
        assertEquals(RESULT_DONE, result(REPLY_CREATE_FOLDER));
        assertTrue(new File(dir, "backup").isDirectory());

        File old = new File(dir, "backup/old.txt");
        TransferManager.writeFile(old, new byte[]{1});
        // KEY_NEW_NAME is a bare name; the test expects the renamed file to stay in the old file's
        // folder, as backup/new.txt.
        engine.agentSends(REQ_RENAME, AGENT, KEY_NAME, "backup/old.txt", KEY_NEW_NAME, "new.txt");
        dialog(10).confirmButton.performClick();
        assertEquals(RESULT_DONE, result(REPLY_RENAME));
        assertTrue(new File(dir, "backup/new.txt").isFile());

        engine.agentSends(REQ_DELETE_FILE, AGENT, KEY_NAME, "backup/new.txt");
        dialog(8).cancelButton.performClick();
        // A refused delete is answered with RESULT_REFUSED, and the file stays in place.
        assertEquals(RESULT_REFUSED, result(REPLY_DELETE_FILE));
        assertTrue(new File(dir, "backup/new.txt").isFile());

        engine.agentSends(REQ_DELETE_FOLDER, AGENT, KEY_NAME, "backup");
        dialog(9).confirmButton.performClick();
        // backup still holds new.txt, so the test expects a confirmed folder delete to remove the
        // contents along with the folder.
        assertEquals(RESULT_DONE, result(REPLY_DELETE_FOLDER));
        assertFalse(new File(dir, "backup").exists());
    }

    @Test
    public void pathsOutsideTheFilesDirFail() throws Exception {
        // The spot "../outside.txt" points to: one level above the base directory.
        File outside = new File(dir.getParentFile(), "outside.txt");
        engine.agentSends(REQ_SEND_FILE, AGENT,
                KEY_ITEM_NAME, "../outside.txt", KEY_ITEM_DATA, b64("x"));
        dialog(3).confirmButton.performClick();
        // The user agrees, yet the result is expected to be RESULT_FAILED and nothing is written
        // above the base directory.
        assertEquals(RESULT_FAILED, result(REPLY_SEND_FILE));
        assertFalse(outside.exists());
    }
}
