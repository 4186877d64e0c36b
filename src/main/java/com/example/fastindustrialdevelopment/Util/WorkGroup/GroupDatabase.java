/*
 * Wraps a SQLite table with one row per group: name, description, group id and password, all
 * required, keyed by an autoincrement _id. open must be called before any other method, because
 * every query uses the database it sets. The helper creates the table on the first open, and the
 * database file and the table are both named "groups".
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class GroupDatabase {

    public static final String NAME = "name";
    public static final String _ID = "_id";

    private static final String DESCRIPTION = "description";
    public static final String GROUP_ID = "group_id";
    private static final String GROUP_PASSWORD = "group_password";
    private static final String DATABASE_TABLE = "groups";

    /**
     * Null until open is called.
     */
    SQLiteDatabase database;
    GroupDatabaseHelper helper;

    public GroupDatabase(Context context) {
        helper = new GroupDatabaseHelper(context);
    }

    public GroupDatabase open() {
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        database.close();
    }

    /**
     * Returns the new _id, or -1 when SQLite rejects the row, such as a null value in a not-null
     * column.
     */
    public long insertGroup(String name,String desc,String id, String password) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME, name);
        initialValues.put(DESCRIPTION, desc);
        initialValues.put(GROUP_ID, id);
        initialValues.put(GROUP_PASSWORD, password);

        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Returns true when at least one row was removed. A rowId of -1 matches nothing and returns
     * false.
     */
    public boolean deleteGroup(long rowId) {
        return database.delete(DATABASE_TABLE, _ID + "=" + rowId, null) > 0;
    }

    /**
     * Empties the table. Because of AUTOINCREMENT, SQLite keeps counting, so rows added later get
     * _ids above any removed ones.
     */
    public void clearGroups() {
        database.execSQL("DELETE FROM " + DATABASE_TABLE);
    }

    /**
     * No ORDER BY is given, so SQL leaves the row order unspecified. The caller closes the cursor.
     */
    public Cursor queryGroups() {
        return database.query(DATABASE_TABLE, new String[] {_ID, NAME,
                        DESCRIPTION, GROUP_ID ,GROUP_PASSWORD}, null, null,
                null, null, null);
    }

    public void updateDescription(long rowId, String desc) {
        ContentValues args = new ContentValues();
        args.put(DESCRIPTION, desc);
        database.update(DATABASE_TABLE, args, _ID + "=" + rowId, null);
    }

    public void updateName(long rowId, String name) {
        ContentValues args = new ContentValues();
        args.put(NAME, name);
        database.update(DATABASE_TABLE, args, _ID + "=" + rowId, null);
    }

    public class GroupDatabaseHelper extends SQLiteOpenHelper {

        Context context;

        public GroupDatabaseHelper(Context context) {
            // The database version is 1, and raising it triggers onUpgrade.
            super(context, DATABASE_TABLE,null, 1);
            this.context=context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql="create table "+DATABASE_TABLE+" ("+_ID+" integer primary key autoincrement, "+NAME+" text not null, " +
                    ""+DESCRIPTION+" text not null, "+GROUP_ID+" text not null, "+GROUP_PASSWORD+" text not null);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Toast.makeText(context,"Mise \u00e0 jour de la Base de donn\u00e9es version "+oldVersion+" vers "+newVersion,Toast.LENGTH_SHORT).show();
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }

    }
}
