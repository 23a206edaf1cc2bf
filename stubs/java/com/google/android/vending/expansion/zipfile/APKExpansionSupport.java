// Replacement for the APK-expansion zip library's APKExpansionSupport: opens this app's main/patch expansion zips.
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<pkg>.obb and patch.<patchVersion>.<pkg>.obb from shared storage's
     * Android/obb/<pkg>, the patch's entries over the main file's (version 0: none). Null when
     * storage is not mounted or neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zip = null;
        int[] versions = {mainVersion, patchVersion};
        String[] kinds = {"main", "patch"};
        for (int i = 0; i < versions.length; i++) {
            File file = new File(obbDir, kinds[i] + "." + versions[i] + "." + packageName + ".obb");
            if (versions[i] <= 0 || !file.isFile()) {
                continue;
            }
            if (zip == null) {
                zip = new ZipResourceFile(file.getPath());
            } else {
                zip.addPatchFile(file.getPath());
            }
        }
        return zip;
    }
}
