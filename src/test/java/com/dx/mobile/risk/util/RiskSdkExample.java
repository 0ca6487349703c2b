package com.dx.mobile.risk.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job of the SDK once and prints what it returns: mvn -B test -Dtest=RiskSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkExample {
    @Test
    public void run() throws Throwable {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        RiskSdkImpl sdk = (RiskSdkImpl) RiskSdkImpl.init(app);
        System.out.println("init: handle " + sdk.handle + ", context " + sdk.context);
        System.out.println("getRiskApp: " + sdk.getRiskApp("demo").appId);

        sdk.reportEvent("login", Collections.singletonMap("page", "home"), 1);

        sdk.updateAppList(Arrays.asList(pkg("com.example.b", "2.0"), pkg("com.example.a", "1.0")));
        Thread.sleep(500);
        System.out.println("intersectApps: " + sdk.intersectApps("com.example.b"));

        sdk.setAllowPrivacyList(2048);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("location stored: " + NativeBridge.ef13fa9(sdk.handle, "bG9jYXRpb24="));

        sdk.setExtraHeaders(Collections.singletonMap("X-Demo", "1"));
        System.out.println("setExtraHeaders: " + RiskSdkImpl.extraHeaders);

        Object result = sdk.handleInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null,
                LocationListener.class.getMethod("onLocationChanged", Location.class), null);
        System.out.println("handleInvocationException: " + result);

        System.out.println("join: " + StringUtils.join(",", "a", "b", "c"));
        System.out.println("digestString: " + StringUtils.digestString("demo".getBytes()));
    }

    private static PackageInfo pkg(String name, String version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.versionName = version;
        return pi;
    }
}
