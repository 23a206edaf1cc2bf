/*
 * Application subclass that adds AppModule to the injection modules inherited from ApeApp. At
 * startup it fixes the default locale, starts crash reporting and installs a process-wide
 * AssetLoader. That loader answers stream and bitmap requests through the injected
 * StingrayAssetManager.
 */
package ata.stingray.app;

import android.graphics.Bitmap;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.stargazer.common.AssetLoader;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class App extends ApeApp{

    @Inject
    StingrayAssetManager apeAssetManager;

    @Override
    public List<Object> getModules() {
        List<Object> modules = super.getModules();
        // Appends to the list returned by the superclass, so AppModule's bindings join whatever
        // modules ApeApp already supplies.
        modules.add(new AppModule());
        return modules;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Force the locale to always use the English language
        Locale.setDefault(Locale.ENGLISH);

        Crashlytics.start(this);

        // The loader reads apeAssetManager at call time, not now, so injection only has to be done
        // before the first asset request. A missing asset is wrapped in IOException to fit the
        // loader's checked signature.
        AssetLoader.setAssetLoader(new AssetLoader() {
            @Override
            public InputStream assetToInputStream(String assetName) throws IOException {
                try {
                    return apeAssetManager.getInputStream(assetName);
                } catch (AssetNotFoundException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public Bitmap assetToBitmap(String assetName) throws IOException {
                try {
                    return apeAssetManager.getApeBitmap(assetName, false).getBitmap();
                } catch (AssetNotFoundException e) {
                    throw new IOException(e);
                }
            }
        });
    }

}
