package com.dx.mobile.risk.util;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.util.protect.com.security.shell._sre_.StringDecoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the app list as one event: each packageName with its versionName as the dimensions, the
 * number of packages as the value. It runs on its own thread, so a failure is swallowed.
 */
public class AppListUploader implements Runnable {
    private static final String ENCRYPTED_STRINGS = "YXBwTGlzdA==~";
    private final List<PackageInfo> packages;

    public AppListUploader(List<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void run() {
        try {
            final Map<String, String> dimensions = new LinkedHashMap<String, String>();
            for (final PackageInfo pi : packages) {
                dimensions.put(pi.packageName, pi.versionName);
            }
            RiskSdkImpl.instance.reportEvent(StringDecoder.decode(ENCRYPTED_STRINGS, 0).toString(), dimensions, packages.size());
        } catch (Throwable ignored) {
        }
    }
}
