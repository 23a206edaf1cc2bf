/*
 * Sets the same User-Agent header on every request. The value is built once in the constructor
 * from the app's own package name and version code.
 */
package ata.apekit.requests;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ata.apekit.util.ApeLog;

import javax.inject.Inject;

import retrofit.RequestInterceptor;

public class UserAgentHeader implements RequestInterceptor {

    private String userAgent;

    @Inject public UserAgentHeader(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            // For package com.example.game with version code 12, this gives "ata
            // bundle_id=com.example.game version=12".
            userAgent = String.format("ata bundle_id=%s version=%d", pi.packageName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ApeLog.logException(e);
            // If the package manager cannot find the app's own package, this fixed string is sent
            // instead.
            userAgent = "unknown.android.client 0";
        }

    }

    @Override public void intercept(RequestFacade request) {
        request.addHeader("User-Agent", userAgent);
    }
}
