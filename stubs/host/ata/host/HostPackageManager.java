// Host side: when another run on this machine holds the manifest's server port, points the app's server meta-data at a free one.
package ata.host;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Several runs of the app on one machine (tests of different work trees) would all want the stand-in
 * server on localhost:18023. The first time a run reads its meta-data, the port is chosen: 18023 when
 * it is free, otherwise a free one, and ata.apekit.BaseUrl / ForumUrl then name that port. The
 * choice holds until the test ends.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    private static final String[] URL_KEYS = {"ata.apekit.BaseUrl", "ata.apekit.ForumUrl"};
    private static int port;

    /** The port the server of this run is to take. */
    public static synchronized int port() {
        if (port == 0) {
            port = free(GameServer.PORT) ? GameServer.PORT : anyFreePort();
            if (port != GameServer.PORT) {
                System.out.println("[host] port " + GameServer.PORT + " is held by another run; the server takes " + port);
            }
        }
        return port;
    }

    @Resetter
    public static synchronized void reset() {
        port = 0;
    }

    private static boolean free(int p) {
        try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int anyFreePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            return GameServer.PORT;
        }
    }

    @Implementation
    @Override
    protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = super.getApplicationInfo(packageName, flags);
        Bundle meta = info.metaData;
        if (meta != null && Host.PACKAGE.equals(packageName)) {
            for (String key : URL_KEYS) {
                String url = meta.getString(key);
                if (url != null && url.contains("localhost:" + GameServer.PORT)) {
                    meta.putString(key, url.replace("localhost:" + GameServer.PORT, "localhost:" + port()));
                }
            }
        }
        return info;
    }
}
