package com.dx.mobile.risk.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Strings show as their stored entries under the StringDecoder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkImplTest {
    private static final String STUB_TAG = "RiskNativeStub";
    private static final String APP_LIST_KEY = "Y2xpZW50Umlza0FwcExpc3Q=";
    private static final String SEP = "LA==";

    private Application app;
    private RiskSdkImpl sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RiskSdkImpl.initialized = false;
        sdk = (RiskSdkImpl) RiskSdkImpl.init(app);
    }

    @Test
    public void initRejectsNullContextLoadsLibrariesAndStarts() {
        RiskSdkImpl.initialized = false;
        RiskSdkImpl.initializing = false;
        sdk.handle = 0;
        try {
            RiskSdkImpl.init(null);
            fail();
        } catch (DXRiskErrorException e) {
            assertEquals("UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=", e.getMessage());
        }
        assertSame(sdk, RiskSdkImpl.init(null));
        assertEquals(0, sdk.handle);

        RiskSdkImpl.initialized = false;
        assertSame(sdk, RiskSdkImpl.init(app));
        assertSame(app, sdk.context);
        assertNotEquals(0, sdk.handle);
        assertTrue(RiskSdkImpl.initializing);
        // The optional first library is missing, so only its warning is logged.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Umlzaw==").get(1).type);
    }

    @Test
    public void getRiskAppCachesOnePerAppId() {
        RiskApp app1 = sdk.getRiskApp("app1");
        assertSame(app1, sdk.getRiskApp("app1"));
        assertEquals("app1", app1.appId);
        assertNotSame(app1, sdk.getRiskApp("app2"));
        try {
            sdk.getRiskApp("");
            fail();
        } catch (DXRiskErrorException e) {
            assertEquals("YXBwSWQgaXMgbnVsbC4=", e.getMessage());
        }
    }

    @Test
    public void reportEventChecksAndReachesNative() {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("S0VZX0RFTEFZX01TX1RJTUU=", "100");
        sdk.reportEvent("login", dimensions, 7);
        assertEquals("event handle=" + sdk.handle + " name=login dimensions=[S0VZX0RFTEFZX01TX1RJTUU=, 100] value=7", lastStubLog());

        try {
            sdk.reportEvent("", null, 1);
            fail();
        } catch (DXRiskErrorException expected) {
        }
        dimensions.put("S0VZX0RFTEFZX01TX1RJTUU=", "soon");
        try {
            sdk.reportEvent("login", dimensions, 1);
            fail();
        } catch (DXRiskErrorException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void updateAppListUploadsOnItsThread() throws Exception {
        sdk.updateAppList(Arrays.asList(pkg("b", "2"), pkg("a", "1")));
        assertEquals("a" + SEP + "b", NativeBridge.ef13fa9(sdk.handle, APP_LIST_KEY));
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(STUB_TAG).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("event handle=" + sdk.handle + " name=YXBwTGlzdA== dimensions=[b, 2, a, 1] value=2", lastStubLog());
    }

    @Test
    public void updateAppListReportsRiskPackagesWithoutUpload() throws Exception {
        sdk.updateAppList(Arrays.asList(pkg("x", "1"), pkg("Y29tLnRvcGpvaG53dS5tYWdpc2s=", "1"), pkg("x", "1")));
        assertEquals("Y29tLnRvcGpvaG53dS5tYWdpc2s=" + SEP + "x", NativeBridge.ef13fa9(sdk.handle, APP_LIST_KEY));
        assertEquals("risk type=8 code=32 message=Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk", lastStubLog());

        sdk.updateAppList(Collections.singletonList(pkg("Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==", "1")));
        assertEquals("risk type=8 code=33 message=Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=", lastStubLog());
        Thread.sleep(200);
        assertEquals(2, ShadowLog.getLogsForTag(STUB_TAG).size());

        sdk.appList = null;
        sdk.updateAppList(null);
        sdk.updateAppList(Collections.<PackageInfo>emptyList());
        assertNull(sdk.appList);
    }

    @Test
    public void intersectAppsWithLastSentList() {
        assertTrue(sdk.intersectApps("a").isEmpty());
        sdk.updateAppList(Arrays.asList(pkg("Y29tLnRvcGpvaG53dS5tYWdpc2s=", "1"), pkg("b", "1"), pkg("c", "1")));
        assertEquals(new HashSet<String>(Arrays.asList("b", "c")), sdk.intersectApps("b" + SEP + "c" + SEP + "d"));
        assertTrue(sdk.intersectApps("").isEmpty());
    }

    @Test
    public void setAllowPrivacyListSendsLocations() {
        sdk.setAllowPrivacyList(1);
        assertEquals("privacy allowPrivacyList=1", lastStubLog());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

        sdk.setAllowPrivacyList(2048);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(-2.25);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.5" + SEP + "-2.25", NativeBridge.ef13fa9(sdk.handle, "bG9jYXRpb24="));
    }

    @Test
    public void setExtraHeadersKeepsCopy() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("k", "v");
        sdk.setExtraHeaders(headers);
        headers.put("k2", "v2");
        assertEquals(Collections.singletonMap("k", "v"), RiskSdkImpl.extraHeaders);
        sdk.setExtraHeaders(null);
        assertNull(RiskSdkImpl.extraHeaders);
    }

    @Test
    public void handleInvocationExceptionIgnoresOnlyListenerAbstractMethodError() throws Throwable {
        Method onLocationChanged = LocationListener.class.getMethod("onLocationChanged", Location.class);
        assertNull(sdk.handleInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null, onLocationChanged, null));

        assertRethrows(new AbstractMethodError(), Object.class.getMethod("toString"));
        assertRethrows(new IllegalStateException(), onLocationChanged);
    }

    @Test
    public void handleInvocationExceptionGoesThroughFilter() throws Throwable {
        Method method = Object.class.getMethod("toString");
        final IllegalArgumentException replacement = new IllegalArgumentException();
        sdk.proxyExceptionFilter = (t, proxy, thisObject, m, args) -> replacement;
        try {
            sdk.handleInvocationException(new InvocationTargetException(new IllegalStateException()), null, null, method, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertSame(replacement, e);
        }

        sdk.proxyExceptionFilter = (t, proxy, thisObject, m, args) -> null;
        assertNull(sdk.handleInvocationException(new InvocationTargetException(new IllegalStateException()), null, null, method, null));

        sdk.proxyExceptionFilter = (t, proxy, thisObject, m, args) -> {
            throw new RuntimeException();
        };
        assertRethrows(new IllegalStateException(), method);
        sdk.proxyExceptionFilter = null;
    }

    private void assertRethrows(Throwable target, Method method) {
        try {
            sdk.handleInvocationException(new InvocationTargetException(target), null, null, method, null);
            fail();
        } catch (Throwable t) {
            assertSame(target, t);
        }
    }

    private static String lastStubLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(STUB_TAG);
        return logs.get(logs.size() - 1).msg;
    }

    private static PackageInfo pkg(String name, String version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.versionName = version;
        return pi;
    }
}
