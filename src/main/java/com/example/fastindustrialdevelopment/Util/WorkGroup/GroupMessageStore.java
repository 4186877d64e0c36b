/*
 * Keeps one group's chat messages in a SQLite database whose file and table are both named
 * "groups" followed by tableId, e.g. tableId 7 gives "groups7". Each row holds the text (NAME),
 * the source and the time, all required. open must come before any other call, because each one
 * uses the database it sets.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class GroupMessageStore {

    public static final String NAME = "name";
    public static final String _ID = "_id";
    private static final String DATABASE_TABLE = "groups";
    public static final String SOURCE = "msg_source";
    private static final String TIME = "time";
    /**
     * Selects both the database file and the table. GroupAdapter passes a groups row _id here, and
     * the forum service passes 1.
     */
    private final int tableId;

    SQLiteDatabase database;
    MessageStoreHelper helper;

    public GroupMessageStore(Context context, int tableId) {
        // Assigned before the helper is built, because the helper's constructor reads tableId to
        // name the database file.
        this.tableId=tableId;
        helper = new MessageStoreHelper(context);
    }

    public GroupMessageStore open() {
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        database.close();
    }

    public long insertMessage(String name,String source,String time) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME, name);
        initialValues.put(SOURCE, source);
        initialValues.put(TIME, time);

        return database.insert(DATABASE_TABLE+tableId, null, initialValues);
    }

    /**
     * Returns true when a row with that _id was removed.
     */
    public boolean deleteMessage(long rowId) {
        return database.delete(DATABASE_TABLE+tableId, _ID + "=" + rowId, null) > 0;
    }

    /**
     * Removes every row but keeps the table and the database file.
     */
    public void clearMessages() {
        database.execSQL("DELETE FROM " + DATABASE_TABLE+ tableId);
    }

    /**
     * Rows come back without ORDER BY, and the forum service treats the last row as the newest.
     */
    public Cursor queryMessages() {
        return database.query(DATABASE_TABLE+tableId, new String[] {_ID, NAME,
                        SOURCE, TIME}, null, null,
                null, null, null);
    }

    public class MessageStoreHelper extends SQLiteOpenHelper {

        Context context;

        public MessageStoreHelper(Context context) {
            super(context, DATABASE_TABLE+tableId,null, 1);
            this.context=context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql="create table "+DATABASE_TABLE+tableId+" ("+_ID+" integer primary key autoincrement, "+NAME+" text not null, " +
                    ""+SOURCE+" text not null, "+TIME+" text not null);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Toast.makeText(context,"Mise \u00e0 jour de la Base de donn\u00e9es version "+oldVersion+" vers "+newVersion,Toast.LENGTH_SHORT).show();
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE+tableId);
            onCreate(db);
        }

    }
}
