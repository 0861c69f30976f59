/*
 * Keeps notifications in one SQLite table keyed by their text id and hands them back as
 * NotificationItem objects. Writes build rows through values, and reads rebuild items through
 * read, both following the column order of COLUMNS, so the two must change together.
 * insertNotification first tries an update that leaves the read column alone and inserts only when
 * no row matched. That is how a fresh copy from the server keeps the user's read state, while
 * updateNotification is the one write that also sets read.
 */
package ir.galverex.bazarkhodro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.galverex.bazarkhodro.model.NotificationItem;

import java.util.ArrayList;

/**
 * The stored notifications. The read flag is the app's own: inserting an item that is already
 * stored refreshes its text and keeps the flag, only updateNotification changes it.
 */
public class DbStore extends SQLiteOpenHelper
{
    private static final String TABLE = "notifications";
    /**
     * read takes values by position, so this order is what cursor indexes 0 to 5 mean; adding or
     * moving a column here means changing read too.
     */
    private static final String[] COLUMNS = {"id", "title", "date", "subtitle", "content", "read"};

    public DbStore(Context context)
    {
        // Database file version 1; SQLiteOpenHelper calls onCreate only when the file does not
        // exist yet.
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // read defaults to 0, so a row inserted without that column starts unread.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT, subtitle TEXT, content TEXT, read INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** Newest first. */
    public ArrayList<NotificationItem> getNotifications()
    {
        ArrayList<NotificationItem> items = new ArrayList<>();
        // date is TEXT, so ordering compares strings; items with the same date fall back to rowid,
        // the most recently inserted first.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "date DESC, rowid DESC");
        try
        {
            while (cursor.moveToNext())
                items.add(read(cursor));
        }
        finally
        {
            cursor.close();
        }
        return items;
    }

    /** Null when no item has that id. */
    public NotificationItem getNotification(String id)
    {
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[]{id}, null, null, null);
        try
        {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public void insertNotification(NotificationItem item)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The update omits read, so an existing row keeps its stored flag; it affects 0 rows only
        // when the id is new, and only then does the insert run with the item's own flag.
        if (db.update(TABLE, values(item, false), "id = ?", new String[]{item.getId()}) == 0)
            db.insert(TABLE, null, values(item, true));
    }

    public void updateNotification(NotificationItem item)
    {
        getWritableDatabase().update(TABLE, values(item, true), "id = ?", new String[]{item.getId()});
    }

    public void deleteNotification(String id)
    {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    public int getCount()
    {
        // queryNumEntries returns a long, narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    private static ContentValues values(NotificationItem item, boolean withReadFlag)
    {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("date", item.getDate());
        values.put("subtitle", item.getSubtitle());
        values.put("content", item.getContent());
        // Leaving read out is what makes an update keep the stored value.
        if (withReadFlag)
            values.put("read", item.isRead() ? 1 : 0);
        return values;
    }

    private static NotificationItem read(Cursor cursor)
    {
        NotificationItem item = new NotificationItem(cursor.getString(0));
        item.setTitle(cursor.getString(1));
        item.setDate(cursor.getString(2));
        item.setSubtitle(cursor.getString(3));
        item.setContent(cursor.getString(4));
        // Stored as 1 or 0; any non-zero value reads as read.
        item.setRead(cursor.getInt(5) != 0);
        return item;
    }
}
