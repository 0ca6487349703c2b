package com.dx.mobile.risk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dx.mobile.risk.util.protect.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Passive location updates reach the SDK's own listener through a Proxy, whose exceptions go
 * through handleInvocationException.
 */
public class PrivacyHelper {
    private static final String ENCRYPTED_STRINGS = "bG9jYXRpb24=~LA==~";

    public static void enable(final RiskSdkImpl sdk) {
        final LocationListener target = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                NativeBridge.eda9fef(sdk.handle, StringDecoder.decode(ENCRYPTED_STRINGS, 0).toString(),
                        location.getLatitude() + StringDecoder.decode(ENCRYPTED_STRINGS, 13).toString() + location.getLongitude());
            }
        };
        final LocationListener proxy = (LocationListener) Proxy.newProxyInstance(PrivacyHelper.class.getClassLoader(),
                new Class<?>[]{LocationListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException ie) {
                            return handle(ie, proxy, method, args);
                        }
                    }

                    // handleInvocationException drops its own frame and this one, leaving invoke's.
                    private Object handle(InvocationTargetException ie, Object proxy, Method method, Object[] args) throws Throwable {
                        return sdk.handleInvocationException(ie, proxy, target, method, args);
                    }
                });
        final LocationManager lm = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, proxy, Looper.getMainLooper());
    }
}
