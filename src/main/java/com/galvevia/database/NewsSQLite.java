/*
 * Stores news items in the news table of the local galvevia SQLite database and reads them back as
 * cursors. DatabaseHelper creates the table the first time the database is opened. The query
 * methods take a readable database from it and hand the open cursor to the caller. insertNews
 * closes the database after each write, and close releases the helper.
 */
package com.galvevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Accessor for the "news" table in the local "galvevia" database.
 */
public class NewsSQLite {

    protected static final int DATABASE_VERSION = 1;
    protected static final String DATABASE_NAME = "galvevia";
    protected static final String TB_NAME = "news";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_COVER = "cover";

    /**
     * Both queries project this order, so cursor column indexes run id 0, title 1, text 2, url 3,
     * date 4, cover 5.
     */
    public static final String[] columns = {COLUMN_ID,COLUMN_TITLE,COLUMN_TEXT,COLUMN_URL,COLUMN_DATE,COLUMN_COVER};

    private SQLiteOpenHelper openHelper;

    public NewsSQLite(Context context) {

        openHelper = new DatabaseHelper(context);
    }

    public Cursor getFourNews() {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        // The limit "0, 4" is offset 0, count 4; with id descending this yields the four rows with
        // the highest ids.
        return db.query(TB_NAME, columns, null, null,null, null, COLUMN_ID+" DESC", "0, 4");
    }

    public Cursor getNews(long id) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String whereArgs[] = {String.valueOf(id)};
        // id is the primary key, so the cursor holds at most one row.
        return db.query(TB_NAME, columns, COLUMN_ID+"= ?", whereArgs, null, null, COLUMN_ID+" DESC");
    }

    /**
     * The id arrives as text, but SQLite's integer affinity stores numeric text as an integer.
     * insert returns -1 on failure, such as an existing id or a null for a NOT NULL column.
     */
    public long insertNews(String id, String title,
                           String text, String cover,
                           String date, String url) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_TEXT, text);
        values.put(COLUMN_COVER, cover);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_URL, url);
        long rowId = db.insert(TB_NAME, null, values);
        // Closing here does not stop later calls: the next getReadableDatabase or
        // getWritableDatabase reopens it.
        db.close();
        return rowId;
    }

    public int getMaxNewsId() {
        int maxId = -1;
        try{
            SQLiteDatabase db = openHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT MAX(id) FROM news",  new String[]{});
            if(cursor != null && cursor.moveToFirst()){
                maxId = cursor.getInt(0);
            }
            if(cursor != null) cursor.close();
        }
        catch(Exception e){
            // Any error while opening or querying yields -1.
            maxId = -1;
        }
        return maxId;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder query = new StringBuilder();
            query.append("CREATE TABLE "+TB_NAME+" (");
            query.append(COLUMN_ID + " INTEGER PRIMARY KEY,");
            query.append(COLUMN_TITLE + " TEXT NOT NULL,");
            query.append(COLUMN_TEXT + " TEXT NOT NULL,");
            query.append(COLUMN_URL + " TEXT NOT NULL,");
            query.append(COLUMN_DATE + " TEXT NOT NULL,");
            query.append(COLUMN_COVER + " TEXT NOT NULL");
            query.append(");");
            db.execSQL(query.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void close() {
        openHelper.close();
    }
}
