package com.dx.mobile.risk.util;

import android.content.pm.PackageInfo;

import java.util.List;

public class AppListConfig {
    public static List<PackageInfo> packageList;
}
