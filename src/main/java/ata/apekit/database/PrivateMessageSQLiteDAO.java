/*
 * Caches private messages in the messages table through a helper-managed SQLite database. open
 * must run first, because it sets the db field that every write and query uses. Writes store one
 * row per message through replace. Reads page backwards through message ids for one user and turn
 * each row back into a PrivateMessage.
 */
package ata.apekit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ata.apekit.resources.privatemessage.PrivateMessage;
import ata.apekit.resources.privatemessage.PrivateMessages;
import ata.apekit.resources.privatemessage.PrivateMessagesHistory;

import java.sql.SQLException;
import java.util.LinkedList;

public class PrivateMessageSQLiteDAO {
    public static final String TAG = PrivateMessageSQLiteDAO.class
                                                             .getCanonicalName();

    /**
     * Set by open. Only clear checks whether it is still null.
     */
    private SQLiteDatabase db;
    private PrivateMessageSQLiteHelper dbHelper;

    public PrivateMessageSQLiteDAO(Context context) {
        dbHelper = new PrivateMessageSQLiteHelper(context);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it handed out, so open must be called again
        // before any further use of db.
        dbHelper.close();
    }

    public boolean writePrivateMessage(int userId, PrivateMessage privateMessage) {
        ContentValues values = new ContentValues();
        values.put(PrivateMessageMessageTable.COLUMN_USER_ID, userId);
        values.put(PrivateMessageMessageTable.COLUMN_MESSAGE_ID, privateMessage.id);
        values.put(PrivateMessageMessageTable.COLUMN_FROM_USER_ID, privateMessage.fromUserId);
        values.put(PrivateMessageMessageTable.COLUMN_TO_USER_ID, privateMessage.toUserId);
        values.put(PrivateMessageMessageTable.COLUMN_TIMESTAMP, privateMessage.timestamp);
        values.put(PrivateMessageMessageTable.COLUMN_TYPE, privateMessage.messageType);
        values.put(PrivateMessageMessageTable.COLUMN_MESSAGE, privateMessage.message);
        // replace removes any row with the same user id and message id before inserting, so
        // writing a message again updates it. It returns -1 on failure, which becomes false here.
        return db.replace(PrivateMessageMessageTable.TABLE_NAME, null, values) != -1;
    }

    public void writePrivateMessages(PrivateMessages messages) {
        for(PrivateMessage privateMessage : messages.messages) {
            // Each row is stored under messages.otherUserId. A failed row is logged and the loop
            // moves on to the next message.
            if(!writePrivateMessage(messages.otherUserId, privateMessage)) {
                Log.d(TAG, "Message failed to write: "+privateMessage.toString());
            }
        }
    }

    /**
     * Returns up to limit messages for userId whose ids are strictly below msgIdStart, newest
     * first. For example, with stored ids 5 to 12, msgIdStart 10 and limit 3, the result is 9, 8,
     * 7. Calling again with msgIdStart 7 gives 6 and 5. With no match the list stays empty,
     * because isAfterLast is already true.
     */
    public PrivateMessagesHistory getPrivateMessages(int userId, int msgIdStart, int limit) {
        PrivateMessagesHistory result = new PrivateMessagesHistory();
        result.otherUserId = userId;
        result.messages = new LinkedList<PrivateMessage>();
        Cursor cursor = db.query(PrivateMessageMessageTable.TABLE_NAME, null,
                PrivateMessageMessageTable.COLUMN_USER_ID+"=? AND "+
                PrivateMessageMessageTable.COLUMN_MESSAGE_ID+"<?", new String[] {
                Integer.toString(userId), Integer.toString(msgIdStart) }, null,
                null, PrivateMessageMessageTable.COLUMN_MESSAGE_ID+" DESC",
                Integer.toString(limit));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateMessage message = createMessage(cursor);
            result.messages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
    public int getLowestMessageId (int userId) {
        Cursor cursor = db.query(PrivateMessageMessageTable.TABLE_NAME,
                new String[] { "MIN("+PrivateMessageMessageTable.COLUMN_MESSAGE_ID+")" },
                PrivateMessageMessageTable.COLUMN_USER_ID+"=?",
                new String[] { Integer.toString(userId) }, null, null, null, null);
        // MIN over no matching rows still returns one row holding SQL NULL. The 0 fallback
        // therefore applies only when the query returns no row at all.
        int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }
    /**
     * To include the newest stored message in getPrivateMessages, pass one above this value as
     * msgIdStart, because that query is strictly below.
     */
    public int getHighestMessageId (int userId) {
        Cursor cursor = db.query(PrivateMessageMessageTable.TABLE_NAME,
                new String[] { "MAX("+PrivateMessageMessageTable.COLUMN_MESSAGE_ID+")" },
                PrivateMessageMessageTable.COLUMN_USER_ID+"=?",
                new String[] { Integer.toString(userId) }, null, null, null, null);
        int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * Columns are looked up by name, so their order does not matter. The user id column is not
     * copied into the message.
     */
    private PrivateMessage createMessage(Cursor cursor) {
        PrivateMessage result = new PrivateMessage();
        result.id = cursor.getInt(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_MESSAGE_ID));
        result.fromUserId = cursor.getInt(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_FROM_USER_ID));
        result.toUserId = cursor.getInt(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_TO_USER_ID));
        result.timestamp = cursor.getInt(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_TIMESTAMP));
        result.messageType = cursor.getInt(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_TYPE));
        result.message = cursor.getString(cursor.getColumnIndex(PrivateMessageMessageTable.COLUMN_MESSAGE));
        return result;
    }

    /**
     * Deletes every row for all users but keeps the table. Does nothing before open.
     */
    public void clear() {
        if(db != null) {
            db.delete(PrivateMessageMessageTable.TABLE_NAME, null, null);
        }
    }
}
