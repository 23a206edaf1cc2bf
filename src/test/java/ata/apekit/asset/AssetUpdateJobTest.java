package ata.apekit.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.SettingsRoutes;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An asset of asset_manifest.json that is outdated is downloaded from the game server and served. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class AssetUpdateJobTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void anOutdatedAssetIsDownloadedAtTheNextStartAndServed() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        String newer = "{\"power\": 500, \"weight\": 4000}";
        SettingsRoutes.of(host.server).publishAsset("stat_bars_max.json", newer.getBytes(StandardCharsets.UTF_8), 1500000060L);
        // The device learnt of the newer copy (its row now expects a later date than it holds).
        final SQLiteDatabase db = new AssetDBHelper(host.app).getWritableDatabase();
        db.execSQL("UPDATE asset_entry SET expected_last_modified = ? WHERE path = ?", new Object[]{1500000060L, "stat_bars_max.json"});

        // The next start of the app's process builds its asset manager anew, as ApeModule provides it.
        ApeAssetManager assets = new ApeAssetManager(host.app, new Gson(), new OkHttpClient());
        assertTrue(host.runUntil(() -> holds(db, 1500000060d), 30));
        assertTrue(host.server.log().contains("GET /stat_bars_max.json 200"));
        assertEquals(newer, assets.getText("stat_bars_max.json").trim());

        // A download asked for by path fetches that path.
        String newest = "{\"power\": 600, \"weight\": 4000}";
        SettingsRoutes.of(host.server).publishAsset("stat_bars_max.json", newest.getBytes(StandardCharsets.UTF_8), 1500000120L);
        assets.updater.performDownload("stat_bars_max.json");
        assertTrue(host.runUntil(() -> holds(db, 1500000120d), 30));
        assertEquals(newest, assets.getText("stat_bars_max.json").trim());
    }

    /** Whether the asset's row holds a copy of that modification time. */
    private static boolean holds(SQLiteDatabase db, double lastModified) {
        Cursor c = db.rawQuery("SELECT last_modified FROM asset_entry WHERE path = ?", new String[]{"stat_bars_max.json"});
        try {
            return c.moveToFirst() && c.getDouble(0) == lastModified;
        } finally {
            c.close();
        }
    }
}
