/*
 * Opens private_message.db at schema version 1 and hands table creation and upgrades to the static
 * hooks of PrivateMessageMessageTable. SQLiteOpenHelper calls onCreate when the file is new and
 * onUpgrade when the stored version is below DATABASE_VERSION.
 */
package ata.apekit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrivateMessageSQLiteHelper extends SQLiteOpenHelper {
    public static final String TAG = PrivateMessageSQLiteHelper.class.getCanonicalName();

    public static final String DATABASE_NAME = "private_message.db";
    public static final int DATABASE_VERSION = 1;

    public PrivateMessageSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        PrivateMessageMessageTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        PrivateMessageMessageTable.onUpgrade(database, oldVersion, newVersion);
    }
}
