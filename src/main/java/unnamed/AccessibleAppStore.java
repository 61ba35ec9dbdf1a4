package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The packages the user allowed "always" on the app lock screen, kept in a database on the device.
 * Each call opens the database and closes it again.
 */
public class AccessibleAppStore extends SQLiteOpenHelper {

    public static final String DB_NAME = "accessible_app.db";
    public static final String TABLE = "accessible_app";

    public AccessibleAppStore(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Packages in the order they were allowed.
    public ArrayList getAllowed() {
        ArrayList packages = new ArrayList();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "package" }, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            close();
        }
        return packages;
    }

    public void add(String packageName) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        close();
    }

    public void remove(String packageName) {
        getWritableDatabase().delete(TABLE, "package = ?", new String[] { packageName });
        close();
    }

    public void deleteAll() {
        getWritableDatabase().delete(TABLE, null, null);
        close();
    }

    // Restarts the row numbering once the table is empty.
    public void reset() {
        getWritableDatabase().delete("sqlite_sequence", "name = ?", new String[] { TABLE });
        close();
    }
}
