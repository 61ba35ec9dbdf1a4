/*
 * Handles the agent's file requests in two steps: onCommand stores each request in `pending` under
 * its code and opens DialogActivity, and the user's answer later arrives through one of the reply
 * methods. Those call answer, which removes the request from `pending`. A refusal is sent back at
 * once. An acceptance queues doWork on the single worker thread, which reads or writes under
 * getBaseDir and fills the reply. Every agent-supplied path passes through resolve, which rejects
 * anything outside the base dir. stopAll clears `pending` and replaces the worker.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jallanor.anysupport.ui.DialogActivity;

/**
 * The agent's file requests. Each request (agent -> app) opens DialogActivity with its dialogType
 * and is kept until the user answers through a reply method; the answer then does the file work,
 * on the manager's own thread, in the app's external files dir, and is reported to the agent
 * (reply code = request code + 40). A refused request is reported with result 0.
 */
public class TransferManager {
    // Agent -> app requests (200-239), with the dialogType each one opens.
    public static final int REQ_SEND_FILE = 200;       // dialogType 3: the agent sends files
    public static final int REQ_SEND_FOLDER = 201;     // dialogType 4: the agent sends folders
    public static final int REQ_RECEIVE_FILE = 202;    // dialogType 5: the agent fetches files
    public static final int REQ_RECEIVE_FOLDER = 203;  // dialogType 6: the agent fetches folders
    public static final int REQ_CREATE_FOLDER = 204;   // dialogType 7
    public static final int REQ_DELETE_FILE = 205;     // dialogType 8
    public static final int REQ_DELETE_FOLDER = 206;   // dialogType 9
    public static final int REQ_RENAME = 207;          // dialogType 10
    // App -> agent answers (240-247).
    public static final int REPLY_OFFSET = 40;
    /**
     * Each answer code is its request code plus REPLY_OFFSET; for example, 205 + 40 = 245.
     */
    public static final int REPLY_SEND_FILE = 240;
    public static final int REPLY_SEND_FOLDER = 241;
    public static final int REPLY_RECEIVE_FILE = 242;
    public static final int REPLY_RECEIVE_FOLDER = 243;
    public static final int REPLY_CREATE_FOLDER = 244;
    public static final int REPLY_DELETE_FILE = 245;
    public static final int REPLY_DELETE_FOLDER = 246;
    public static final int REPLY_RENAME = 247;

    // Field keys. Items (files or folders) are listed at KEY_ITEM_NAME + i with their content
    // (files only) at KEY_ITEM_DATA + i, Base64; a folder's files are the entries at
    // KEY_ENTRY_PATH + j (path under the files dir, first part the folder) and KEY_ENTRY_DATA + j.
    public static final int KEY_NAME = 1;          // create/delete/rename: the path
    public static final int KEY_NEW_NAME = 2;      // rename: the new name (beside the old one)
    public static final int KEY_COUNT = 3;         // items in the request / items done in the answer
    public static final int KEY_RESULT = 4;        // answer: 1 done, 0 refused, -1 failed
    public static final int KEY_ALL = 5;           // answer: "apply to all" checked (1/0)
    public static final int KEY_ENTRY_COUNT = 6;   // folders: entries listed
    public static final int KEY_ITEM_NAME = 1000;
    public static final int KEY_ITEM_DATA = 2000;
    public static final int KEY_ENTRY_PATH = 3000;
    public static final int KEY_ENTRY_DATA = 4000;
    /**
     * Caps both the item count and the entry count, so an index stays below 1000 and never runs
     * into the next key block; for example, KEY_ITEM_NAME + 999 = 1999, which is still below
     * KEY_ITEM_DATA.
     */
    public static final int MAX_ITEMS = 1000;

    public static final int RESULT_DONE = 1;
    public static final int RESULT_REFUSED = 0;
    public static final int RESULT_FAILED = -1;

    public Context context;
    public NativeSender sender;
    /** The open request of each kind, by request code. */
    public final Map<Integer, NativeCommand> pending = new HashMap<>();
    /**
     * One thread, so accepted jobs run one at a time in the order they were answered; stopAll
     * swaps in a new executor.
     */
    public ExecutorService worker = Executors.newSingleThreadExecutor();

    public TransferManager(Context context, NativeSender sender, ChatSession chatSession) {
        this.context = context;
        this.sender = sender;
    }

    public File getBaseDir() {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is used instead.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The file for a path the agent named, or null if it would lie outside the files dir.
     */
    public File resolve(File parent, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            // Both sides are canonicalised so that ".." and symbolic links are resolved before the
            // comparison.
            File base = getBaseDir().getCanonicalFile();
            File file = new File(parent, name).getCanonicalFile();
            // The base itself is rejected, and the separator is appended so that a sibling sharing
            // the prefix does not pass; for example, with base /x/files, the name "../files2/a"
            // becomes /x/files2/a, which does not start with "/x/files/", so null is returned.
            if (file.equals(base) || !file.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops the open requests and stops file work in progress.
     */
    public void stopAll() {
        synchronized (pending) {
            // Once cleared, any reply method called later finds no request, logs it and sends
            // nothing.
            pending.clear();
        }
        // shutdownNow drops queued jobs and interrupts the running one; the fresh executor lets
        // later answers still run.
        worker.shutdownNow();
        worker = Executors.newSingleThreadExecutor();
    }

    public void onCommand(NativeCommand command) {
        int code = command.getCommand();
        int dialogType;
        switch (code) {
            case REQ_SEND_FILE: dialogType = 3; break;
            case REQ_SEND_FOLDER: dialogType = 4; break;
            case REQ_RECEIVE_FILE: dialogType = 5; break;
            case REQ_RECEIVE_FOLDER: dialogType = 6; break;
            case REQ_CREATE_FOLDER: dialogType = 7; break;
            case REQ_DELETE_FILE: dialogType = 8; break;
            case REQ_DELETE_FOLDER: dialogType = 9; break;
            case REQ_RENAME: dialogType = 10; break;
            default:
                Logger.d("AnySupport", String.format("[Native->Main] unknown transfer command <%d>", code));
                return;
        }
        // Only one request per code is kept, so a second request of the same kind replaces the
        // first before the user answers it.
        synchronized (pending) {
            pending.put(code, command);
        }
        // Codes 200 to 203 carry an item list (count plus names at KEY_ITEM_NAME + i), and the
        // dialog shows the first name. The other codes carry a single path at KEY_NAME, so the
        // count shown is 1.
        boolean listsItems = code <= REQ_RECEIVE_FOLDER;
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialogType", dialogType);
        intent.putExtra("agentID", command.getAgentId());
        intent.putExtra("fileCount", listsItems ? command.getInt(KEY_COUNT, 1) : 1);
        intent.putExtra("fileName1", listsItems ? command.getString(KEY_ITEM_NAME) : command.getString(KEY_NAME));
        intent.putExtra("fileName2", command.getString(KEY_NEW_NAME));
        context.startActivity(intent);
    }

    /**
     * Removing the request means each request can be answered at most once.
     */
    public NativeCommand takePending(int code) {
        synchronized (pending) {
            return pending.remove(code);
        }
    }

    public void send(NativeCommand request, NativeCommand reply) {
        // The reply goes to the agent that sent the request.
        reply.setAgentId(request.getAgentId());
        sender.sendCommand(reply);
    }

    /**
     * Runs the answer's file work on the worker thread, or reports the refusal.
     */
    public void answer(final int code, boolean accept, final boolean all, final int count, final String name) {
        // The request is taken before anything else, so a duplicate answer for the same code only
        // logs.
        final NativeCommand request = takePending(code);
        if (request == null) {
            Logger.d("AnySupport", String.format("[Main] no open transfer request <%d>", code));
            return;
        }
        // A refusal does no file work and is sent on the caller's thread with a count of 0; `name`
        // is echoed only here, because accepted single-path jobs echo the request's own KEY_NAME.
        if (!accept) {
            NativeCommand reply = new NativeCommand(code + REPLY_OFFSET);
            reply.putInt(KEY_RESULT, RESULT_REFUSED);
            reply.putInt(KEY_ALL, all ? 1 : 0);
            reply.putInt(KEY_COUNT, 0);
            if (name != null) {
                reply.putString(KEY_NAME, name);
            }
            send(request, reply);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                NativeCommand reply = new NativeCommand(code + REPLY_OFFSET);
                reply.putInt(KEY_ALL, all ? 1 : 0);
                boolean ok;
                try {
                    // The count comes from the user's answer, not from the request, and is capped;
                    // for example, 5000 becomes 1000.
                    ok = doWork(code, request, Math.min(count, MAX_ITEMS), reply);
                } catch (Exception e) {
                    Logger.log("AnySupport", String.format("[Main] file transfer <error : %s>", e.toString()));
                    ok = false;
                }
                reply.putInt(KEY_RESULT, ok ? RESULT_DONE : RESULT_FAILED);
                send(request, reply);
            }
        });
    }

    /**
     * Returns true only when every listed item succeeded. Failed items are skipped, and `done`
     * packs the successes densely from index 0. For example, if items 0 and 2 succeed and item 1
     * fails, the reply holds names at 1000 and 1001 with a count of 2, and the result is -1.
     */
    public boolean doWork(int code, NativeCommand request, int count, NativeCommand reply) throws IOException {
        File base = getBaseDir();
        boolean ok = true;
        int done = 0;
        switch (code) {
            case REQ_SEND_FILE:
                for (int i = 0; i < count; i++) {
                    String name = request.getString(KEY_ITEM_NAME + i);
                    String data = request.getString(KEY_ITEM_DATA + i);
                    File file = resolve(base, name);
                    if (file == null || data == null) {
                        ok = false;
                        continue;
                    }
                    // writeFile replaces any existing file of that name.
                    writeFile(file, Base64.decode(data, Base64.DEFAULT));
                    reply.putString(KEY_ITEM_NAME + done++, name);
                }
                reply.putInt(KEY_COUNT, done);
                return ok;
            // The folders are created first. Entries are then written only if they fall inside one
            // of the accepted folders, and skipped entries do not change the result.
            case REQ_SEND_FOLDER: {
                List<File> folders = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String name = request.getString(KEY_ITEM_NAME + i);
                    File dir = resolve(base, name);
                    if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                        ok = false;
                        continue;
                    }
                    folders.add(dir);
                    reply.putString(KEY_ITEM_NAME + done++, name);
                }
                reply.putInt(KEY_COUNT, done);
                // The entry count is taken from the request itself and capped separately from
                // `count`.
                int entries = request.getInt(KEY_ENTRY_COUNT, 0);
                int written = 0;
                for (int j = 0; j < Math.min(entries, MAX_ITEMS); j++) {
                    String path = request.getString(KEY_ENTRY_PATH + j);
                    String data = request.getString(KEY_ENTRY_DATA + j);
                    File file = resolve(base, path);
                    // Both `file` and the folders come from resolve, so their canonical paths can
                    // be compared as strings.
                    if (file == null || data == null || !insideAny(file, folders)) {
                        continue;
                    }
                    writeFile(file, Base64.decode(data, Base64.DEFAULT));
                    reply.putString(KEY_ENTRY_PATH + written++, path);
                }
                reply.putInt(KEY_ENTRY_COUNT, written);
                return ok;
            }
            case REQ_RECEIVE_FILE:
                for (int i = 0; i < count; i++) {
                    String name = request.getString(KEY_ITEM_NAME + i);
                    File file = resolve(base, name);
                    if (file == null || !file.isFile()) {
                        ok = false;
                        continue;
                    }
                    reply.putString(KEY_ITEM_NAME + done, name);
                    // The whole file is read into memory and sent as a single Base64 string with
                    // no line breaks.
                    reply.putString(KEY_ITEM_DATA + done++, Base64.encodeToString(readFile(file), Base64.NO_WRAP));
                }
                reply.putInt(KEY_COUNT, done);
                return ok;
            case REQ_RECEIVE_FOLDER: {
                List<File> files = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String name = request.getString(KEY_ITEM_NAME + i);
                    File dir = resolve(base, name);
                    if (dir == null || !dir.isDirectory()) {
                        ok = false;
                        continue;
                    }
                    // Files from every accepted folder are gathered first; only the first
                    // MAX_ITEMS of them are sent, in listing order.
                    listFiles(dir, files);
                    reply.putString(KEY_ITEM_NAME + done++, name);
                }
                reply.putInt(KEY_COUNT, done);
                // The base is canonicalised here to match the canonical file paths, so the
                // substring strips it cleanly; for example, /x/files/docs/a.txt becomes
                // "docs/a.txt".
                String basePath = base.getCanonicalPath() + File.separator;
                int n = 0;
                for (File file : files) {
                    if (n >= MAX_ITEMS) break;
                    reply.putString(KEY_ENTRY_PATH + n, file.getCanonicalPath().substring(basePath.length()));
                    reply.putString(KEY_ENTRY_DATA + n++, Base64.encodeToString(readFile(file), Base64.NO_WRAP));
                }
                reply.putInt(KEY_ENTRY_COUNT, n);
                return ok;
            }
            case REQ_CREATE_FOLDER: {
                String name = request.getString(KEY_NAME);
                reply.putString(KEY_NAME, name);
                File dir = resolve(base, name);
                // An already existing directory counts as success.
                return dir != null && (dir.isDirectory() || dir.mkdirs());
            }
            case REQ_DELETE_FILE: {
                String name = request.getString(KEY_NAME);
                reply.putString(KEY_NAME, name);
                File file = resolve(base, name);
                // Only regular files are deleted here; a directory name fails the isFile check.
                return file != null && file.isFile() && file.delete();
            }
            case REQ_DELETE_FOLDER: {
                String name = request.getString(KEY_NAME);
                reply.putString(KEY_NAME, name);
                File dir = resolve(base, name);
                return dir != null && dir.isDirectory() && deleteTree(dir);
            }
            case REQ_RENAME: {
                String name = request.getString(KEY_NAME);
                String newName = request.getString(KEY_NEW_NAME);
                reply.putString(KEY_NAME, name);
                if (newName != null) {
                    reply.putString(KEY_NEW_NAME, newName);
                }
                File file = resolve(base, name);
                if (file == null || !file.exists()) {
                    return false;
                }
                // The new name is resolved against the old file's parent, so renaming "docs/a.txt"
                // to "b.txt" yields docs/b.txt. A null new name makes resolve return null, and an
                // existing target causes a refusal, so nothing is ever overwritten.
                File target = resolve(file.getParentFile(), newName);
                return target != null && !target.exists() && file.renameTo(target);
            }
            default:
                return false;
        }
    }

    /**
     * Matches only strict descendants of a folder; the folder itself does not match because a
     * separator is required after its path.
     */
    public static boolean insideAny(File file, List<File> dirs) {
        for (File dir : dirs) {
            if (file.getPath().startsWith(dir.getPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks depth-first and collects regular files only, so empty folders are not listed; a
     * directory that cannot be listed is skipped.
     */
    public static void listFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. The
     * children's results are ignored, so the return value reports only the top file, which stays
     * if anything under it remains.
     */
    public static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // Creates missing parent directories, for example when a folder entry lies deeper than its
        // folder.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static byte[] readFile(File file) throws IOException {
        // The buffer is sized to the length at the moment of the call. The loop repeats because
        // read may return fewer bytes than asked; if the file shrinks, the remaining bytes stay
        // zero.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * The list replies forward the user's "apply to all" choice and the count the user accepted.
     */
    public void replySendFile(boolean accept, boolean all, int count) {
        answer(REQ_SEND_FILE, accept, all, count, null);
    }

    public void replySendFolder(boolean accept, boolean all, int count) {
        answer(REQ_SEND_FOLDER, accept, all, count, null);
    }

    public void replyReceiveFile(boolean accept, boolean all, int count) {
        answer(REQ_RECEIVE_FILE, accept, all, count, null);
    }

    public void replyReceiveFolder(boolean accept, boolean all, int count) {
        answer(REQ_RECEIVE_FOLDER, accept, all, count, null);
    }

    /**
     * The single-path replies always pass a count of 1, and `all` is false.
     */
    public void replyDeleteFile(boolean accept, String name) {
        answer(REQ_DELETE_FILE, accept, false, 1, name);
    }

    public void replyDeleteFolder(boolean accept, String name) {
        answer(REQ_DELETE_FOLDER, accept, false, 1, name);
    }

    public void replyCreateFolder(boolean accept, String name) {
        answer(REQ_CREATE_FOLDER, accept, false, 1, name);
    }

    public void replyRename(boolean accept, String name) {
        answer(REQ_RENAME, accept, false, 1, name);
    }
}
