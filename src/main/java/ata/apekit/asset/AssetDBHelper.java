/*
 * Creates and opens the local SQLite database of asset metadata through SQLiteOpenHelper. On first
 * creation it builds a single table keyed by asset path.
 */
package ata.apekit.asset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ata.apekit.asset.AssetMetaContract.AssetMetaEntry;

public class AssetDBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Assets.db";

    private final Context context;

    public AssetDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The path is the primary key, so there is one row per asset, and the two timestamps are
        // REAL to hold the fractional seconds that AssetMeta keeps as doubles.
        String query = "CREATE TABLE " + AssetMetaEntry.TABLE_NAME + " ("
                + AssetMetaEntry.COLUMN_NAME_PATH + " TEXT PRIMARY KEY, "
                + AssetMetaEntry.COLUMN_NAME_LAST_MODIFIED + " REAL, "
                + AssetMetaEntry.COLUMN_NAME_EXPECTED_LAST_MODIFIED + " REAL"
                + ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
