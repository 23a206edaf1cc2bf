/*
 * Defines the SQLite table that caches private messages: the column names, a CREATE TABLE
 * statement, and static create and upgrade hooks that the helper calls. Rows are keyed on the pair
 * of user id and message id. The same message id can therefore appear once under each user id.
 * Writing the same pair again through replace overwrites the earlier row.
 */
package ata.apekit.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PrivateMessageMessageTable {    
    public static final String TABLE_NAME = "messages";
    public static final String TAG = PrivateMessageMessageTable.class.getCanonicalName();

    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_FROM_USER_ID = "from_id";
    public static final String COLUMN_TO_USER_ID = "to_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_MESSAGE = "message";

    // Database creation SQL statement
    public static final String TABLE_MESSAGES_CREATE =
            "CREATE TABLE "+TABLE_NAME+" ("+
                COLUMN_USER_ID+" INTEGER NOT NULL, "+
                COLUMN_MESSAGE_ID+" INTEGER NOT NULL, "+
                COLUMN_FROM_USER_ID+" INTEGER NOT NULL, "+
                COLUMN_TO_USER_ID+" INTEGER NOT NULL, "+
                COLUMN_TIMESTAMP+" INTEGER NOT NULL, "+
                COLUMN_TYPE+" INTEGER NOT NULL, "+
                COLUMN_MESSAGE+" TEXT NOT NULL, "+
                "PRIMARY KEY ("+COLUMN_USER_ID+", "+COLUMN_MESSAGE_ID+")"+
            ");";

    public static void onCreate(SQLiteDatabase database) {
        // Every column is NOT NULL, so a row missing any value, or holding null for one, is
        // rejected.
        database.execSQL(TABLE_MESSAGES_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.d(TAG, "Upgrading messages from version " 
                + oldVersion + " to version " + newVersion);
        Log.d(TAG, "messages has been wiped.");
        // Upgrading keeps no data. Any version change drops the table and rebuilds it empty
        // through onCreate.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
