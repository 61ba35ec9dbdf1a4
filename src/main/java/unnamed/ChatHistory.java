/*
 * Stores finished chats and reads them back for the history screen. saveChat writes the lines as a
 * JSON array to a uniquely named file under files/chat, then inserts a chat_list row with the
 * times and only the file's name. getChatList formats the rows, and getMessages and getFile go
 * from a row id back to its file. Every method is synchronized on the instance and closes the
 * helper before returning, so each call opens the database again. A row and its file are deleted
 * separately: deleteFiles needs the row to find the file, so it must run before deleteRecord.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saved chats. Each saved session is one row of the chat_list table (SQLite) with its start and
 * end time and the name of the file, under the app's files dir, that holds its lines as JSON.
 */
public class ChatHistory {
    public static final String DB_NAME = "chat_history.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE = "chat_list";
    /**
     * IF NOT EXISTS lets the statement run safely against a database that already has the table.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS chat_list ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "start_time INTEGER NOT NULL, "
            + "end_time INTEGER NOT NULL, "
            + "file_name TEXT NOT NULL)";
    /**
     * Folder name under Context.getFilesDir(); getDir resolves it on each call.
     */
    public static final String DIR = "chat";

    public Context context;
    public DbHelper helper;

    public static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ChatHistory(Context context) {
        // Uses the application context when there is one, so the helper does not hold an activity
        // that was passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.helper = new DbHelper(this.context);
    }

    public File getDir() {
        return new File(context.getFilesDir(), DIR);
    }

    /**
     * Writes the lines to a new file and adds its row. Returns the row id.
     */
    public synchronized long saveChat(long startTime, long endTime, List<ChatMessage> lines) throws IOException, JSONException {
        // Each line becomes an object with the keys type, time and text, the same keys getMessages
        // reads back.
        JSONArray array = new JSONArray();
        for (ChatMessage m : lines) {
            JSONObject o = new JSONObject();
            o.put("type", m.getType());
            o.put("time", m.getTime());
            o.put("text", m.getText());
            array.put(o);
        }
        File dir = getDir();
        // If a missing folder cannot be created, the save stops before any file or row is made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // createTempFile adds a random part between the prefix and the suffix, so two chats with
        // the same start time still get different files, as chat_<start>_<digits>.json.
        File file = File.createTempFile("chat_" + startTime + "_", ".json", dir);
        String fileName = file.getName();
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed even if the write fails; the exception then reaches the caller and
        // no row is added.
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("file_name", fileName);
        try {
            // insert returns the new _id, or -1 if the row could not be added; the file has
            // already been written by then.
            return helper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }

    /**
     * Newest first. Date "yyyy-MM-dd", time the start "HH:mm:ss", detail the duration "HH:mm:ss".
     */
    public synchronized ArrayList<ChatListItem> getChatList() {
        ArrayList<ChatListItem> list = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Ties on start_time are broken by _id, so of two chats with the same start the
        // later-saved one comes first.
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"_id", "start_time", "end_time"}, null, null, null, null, "start_time DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                Date start = new Date(c.getLong(1));
                // Duration in whole seconds, set to 0 if the end is before the start; 3,725,000 ms
                // gives 3725 s.
                long seconds = Math.max(0, (c.getLong(2) - c.getLong(1)) / 1000);
                String date = dateFormat.format(start);
                String time = timeFormat.format(start);
                // 3725 s formats as 01:02:05; hours are not wrapped, so 100 hours shows as
                // 100:00:00. Locale.US keeps the digits ASCII.
                String detail = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
                // The title joins the date and the start time with a space.
                list.add(new ChatListItem(c.getInt(0), date + " " + time, date, time, detail));
            }
        } finally {
            c.close();
            helper.close();
        }
        return list;
    }

    /**
     * The saved lines (ChatMessage) of one chat; empty if the row or its file is gone.
     */
    public synchronized ArrayList<ChatMessage> getMessages(int id) {
        ArrayList<ChatMessage> lines = new ArrayList<>();
        File file = getFile(id);
        // A missing row (null) and a file already removed by deleteFiles both give an empty list.
        if (file == null || !file.isFile()) {
            return lines;
        }
        try {
            byte[] data = TransferManager.readFile(file);
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                lines.add(new ChatMessage(o.getString("text"), o.getString("time"), o.getInt("type")));
            }
        } catch (IOException | JSONException e) {
            Logger.log("AnySupport", String.format("[Main] read chat <error : %s>", e.toString()));
        }
        return lines;
    }

    public synchronized File getFile(int id) {
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"file_name"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Only the name is stored, so the file is resolved against getDir when it is read; no
            // row gives null.
            return c.moveToFirst() ? new File(getDir(), c.getString(0)) : null;
        } finally {
            c.close();
            helper.close();
        }
    }

    /**
     * Rows are deleted first, then every file in the chat folder, including files with no row;
     * listFiles returns null when the folder does not exist.
     */
    public synchronized void deleteAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
        helper.close();
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Removes only the row; call deleteFiles first, because after this getFile can no longer find
     * the file.
     */
    public synchronized void deleteRecord(int id) {
        helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        helper.close();
    }

    /**
     * Deletes the chat's file; the row stays until deleteRecord.
     */
    public synchronized void deleteFiles(int id) {
        File file = getFile(id);
        if (file != null) {
            file.delete();
        }
    }
}
