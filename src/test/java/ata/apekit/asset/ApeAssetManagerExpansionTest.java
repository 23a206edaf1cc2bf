/*
 * Writes a zip at the expansion file path for version 22 on mocked external storage, then checks
 * that ApeAssetManager, once given that version, reads an asset path from inside the zip.
 */
package ata.apekit.asset;

import android.app.Application;
import android.os.Environment;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApeAssetManagerExpansionTest {

    @Test
    public void assetsAreReadFromTheExpansionFileOnceItsVersionIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path follows Android's OBB naming, main.<version>.<package>.obb under
        // Android/obb/<package>; the 22 in it must match the version passed to setExpansionVersion
        // below.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app.getPackageName() + "/main.22." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("maps/city3.json"));
        // readLine below drops the trailing newline, so the assertion compares the JSON text
        // alone.
        zip.write("{\"city\":3}\n".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();

        ApeAssetManager assets = new ApeAssetManager(app, new Gson(), new OkHttpClient());
        // This must succeed before getInputStream can be expected to serve entries from the zip.
        assertTrue(assets.setExpansionVersion(22, 0));

        BufferedReader reader = new BufferedReader(new InputStreamReader(assets.getInputStream("maps/city3.json"), "UTF-8"));
        assertEquals("{\"city\":3}", reader.readLine());
        reader.close();
    }
}
