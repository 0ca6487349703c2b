package com.dx.mobile.risk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.util.protect.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Strings are read by offset from ENCRYPTED_STRINGS through StringDecoder; each offset used below
 * picks one fixed entry.
 */
public final class RiskSdkImpl extends RiskSdk {
    private static final String ENCRYPTED_STRINGS = "djdfNV8wcl8zNDgxNjUwNA==~amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIERYUmlzay12N181XzByXzM0ODE2NTA0LCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfNV8wcl8zNDgxNjUwNA==~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~RFhSaXNrQ29tbS12N181XzByXzM0ODE2NTA0~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~RFhSaXNrLXY3XzVfMHJfMzQ4MTY1MDQ=~S0VZX0RFTEFZX01TX1RJTUU=~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";
    public long handle = 0;
    public Context context;
    public static RiskSdkImpl instance = new RiskSdkImpl();
    public static volatile boolean initializing = false;
    public static boolean initialized = false;
    public Map<String, RiskApp> riskApps = new HashMap<String, RiskApp>();
    public List<PackageInfo> appList;
    public static PackageInfo cachedPackageInfo;
    public static Map<String, String> extraHeaders;
    public ProxyExceptionFilter proxyExceptionFilter;

    public RiskSdkImpl() {
    }

    /**
     * The flag is set before any check, so only the first call validates and starts the SDK; every
     * later call returns instance at once, even if the first call threw.
     */
    public static RiskSdk init(Context context) {
        if (!initialized) {
            initialized = true;

            if (null == context) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 736).toString());
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 58).toString());
            }

            try {
                loadNativeLibs(context);
            } catch (LinkageError linkageError) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 193).toString(), linkageError);
            }

            startSdk(context);
        }

        return instance;
    }

    /**
     * Keys and values alternate in map iteration order, e.g. {a=1, b=2} gives [a, 1, b, 2] (length
     * 2 * size). A null map gives null; an empty map gives an empty array.
     */
    public static String[] flattenMap(Map<String, String> map) {
        if (null == map)
            return null;

        String[] flattenedMap = new String[map.size() * 2];

        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            flattenedMap[i++] = entry.getKey();
            flattenedMap[i++] = entry.getValue();
        }
        return flattenedMap;
    }

    /**
     * Only the value under the decoded delay key is checked, and it must parse as an int. A null
     * map or a missing key passes; a null or non-numeric value is wrapped in DXRiskErrorException.
     */
    public static void checkParams(Map<String, String> params) {
        String delayMsTimeKey = StringDecoder.decode(ENCRYPTED_STRINGS, 616).toString();

        if (null != params && params.containsKey(delayMsTimeKey)) {
            try {
                Integer.parseInt(params.get(delayMsTimeKey));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 646).toString(), e);
            }
        }
    }

    /**
     * Rejects both null and the zero-length string.
     */
    public static void checkNotEmpty(String appId) {
        if (!TextUtils.isEmpty(appId))
            return;

        throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 537).toString());
    }

    /**
     * Synchronized with the initializing flag, so the libraries are attempted at most once per
     * process. The flag is set before loading, so a failed load is not retried.
     */
    public static synchronized void loadNativeLibs(Context context) throws LinkageError {
        if (!initializing) {
            initializing = true;

            String logInfo = StringDecoder.decode(ENCRYPTED_STRINGS, 338).toString()
                    + StringDecoder.decode(ENCRYPTED_STRINGS, 296).toString()
                    + StringDecoder.decode(ENCRYPTED_STRINGS, 495).toString()
                    + StringDecoder.decode(ENCRYPTED_STRINGS, 0).toString();
            Log.i(StringDecoder.decode(ENCRYPTED_STRINGS, 99).toString(), logInfo);

            // The first library is optional; failing to load the second one is fatal.
            try {
                NativeLoader.loadLibrary(context, StringDecoder.decode(ENCRYPTED_STRINGS, 583).toString());
            } catch (LinkageError | Exception e) {
                Log.w(StringDecoder.decode(ENCRYPTED_STRINGS, 99).toString(), StringDecoder.decode(ENCRYPTED_STRINGS, 108).toString());
            }
            // A LinkageError here propagates out of init as DXRiskErrorException.
            try {
                NativeLoader.loadLibrary(context, StringDecoder.decode(ENCRYPTED_STRINGS, 500).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 230).toString(), e);
            }
        }
    }

    public static void startSdk(Context context) {
        SdkStarter.v(90, context);
    }

    /**
     * Returns the names present in both the native list and appList, split on the same decoded
     * separator. With items a, b, c on one side and b, c, d on the other, the result is {b, c}. If
     * either side is null or empty, an immutable empty set is returned.
     */
    public final Set<String> intersectApps(String appList) {
        String clientRiskAppList = StringDecoder.decode(ENCRYPTED_STRINGS, 558).toString();

        String riskAppList = NativeBridge.ef13fa9(handle, clientRiskAppList);
        if (!StringUtils.isEmpty(riskAppList) && !StringUtils.isEmpty(appList)) {
            Set<String> set = new HashSet<String>(Arrays.asList(riskAppList.split(StringDecoder.decode(ENCRYPTED_STRINGS, 641).toString())));
            Set<String> curset = new HashSet<String>(Arrays.asList(appList.split(StringDecoder.decode(ENCRYPTED_STRINGS, 641).toString())));

            set.retainAll(curset);
            return set;
        }

        return Collections.emptySet();
    }

    public Object handleInvocationException(final InvocationTargetException ie, final Object proxy, final Object thisObject, final Method method, final Object[] args) throws Throwable {
        Throwable exToThrow = ie.getTargetException();
        boolean isNeedFilter = false;

        try {
            // Frames 0 and 1 are this method and its caller. Dropping them leaves the chain that
            // led into the proxy, which the target exception's trace should end with.
            final StackTraceElement[] handlerStack = new Throwable().getStackTrace();
            final StackTraceElement[] listenerNativeStack = Arrays.copyOfRange(handlerStack, 2, handlerStack.length);
            final StackTraceElement[] listenerStack = exToThrow.getStackTrace();

            try {
                do {
                    // Matching is tried only if the exception trace is strictly longer than that
                    // chain and the chain has more than 3 frames.
                    if (listenerStack.length <= listenerNativeStack.length || listenerNativeStack.length <= 3) {
                        break;
                    }
                    isNeedFilter = true;
                    // Compare the stack elements in reverse order
                    for (int i = listenerNativeStack.length - 1; i >= 0; i--) {
                        final StackTraceElement frame1 = listenerNativeStack[i];
                        final StackTraceElement frame2 = listenerStack[listenerStack.length - listenerNativeStack.length + i];

                        // The outermost frame is compared without its line number.
                        if (i == 0) {
                            if (!frame1.getClassName().equals(frame2.getClassName())) {
                                isNeedFilter = false;
                                break;
                            }
                            if (!frame1.getFileName().equals(frame2.getFileName())) {
                                isNeedFilter = false;
                                break;
                            }
                            if (!frame1.getMethodName().equals(frame2.getMethodName())) {
                                isNeedFilter = false;
                                break;
                            }
                        } else if (!frame1.equals(frame2)) {
                            isNeedFilter = false;
                            break;
                        }
                    }
                } while (false);
            } catch (NullPointerException ignored) {
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }

            if (isNeedFilter) {
                // start is where the shared tail begins in listenerStack; start - 1 through start
                // + 2 are the four frames removed below.
                final int start = listenerStack.length - listenerNativeStack.length;
                if (start + 2 < listenerStack.length) {
                    if (start >= 1) {
                        if (StringDecoder.decode(ENCRYPTED_STRINGS, 287).toString().equals(listenerStack[start - 1].getMethodName())
                                && StringDecoder.decode(ENCRYPTED_STRINGS, 417).toString().equals(listenerStack[start - 1].getClassName())) {

                            if (StringDecoder.decode(ENCRYPTED_STRINGS, 287).toString().equals(listenerStack[start].getMethodName())) {
                                if (StringDecoder.decode(ENCRYPTED_STRINGS, 287).toString().equals(listenerStack[start + 1].getMethodName())
                                        && StringDecoder.decode(ENCRYPTED_STRINGS, 25).toString().equals(listenerStack[start + 1].getClassName())) {

                                    // Example: 20 frames with a 10-frame tail gives start 10.
                                    // Frames 9..12 are dropped, 0..8 and 13..19 are kept, and 16
                                    // frames remain.
                                    final StackTraceElement[] processedStack = new StackTraceElement[listenerStack.length - 4];
                                    System.arraycopy(listenerStack, 0, processedStack, 0, start - 1);
                                    System.arraycopy(listenerStack, start + 3, processedStack, start - 1, listenerStack.length - 3 - start);
                                    exToThrow.setStackTrace(processedStack);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }

        boolean ignore = false;
        // An AbstractMethodError raised through a LocationListener method is not rethrown, and the
        // call returns null.
        if (exToThrow instanceof AbstractMethodError) {
            Class<?> cls = method.getDeclaringClass();
            if (LocationListener.class.equals(cls)) {
                ignore = true;
            }
        }

        if (proxyExceptionFilter != null) {
            try {
                // The filter may replace the exception or return null to suppress it. If the
                // filter throws, the previous exception is kept.
                exToThrow = proxyExceptionFilter.filter(exToThrow, proxy, thisObject, method, args);
            } catch (Throwable ignored) {
            }
        }

        if (!ignore && exToThrow != null) {
            throw exToThrow;
        }

        return null;
    }

    public void reportEvent(String eventName, Map<String, String> dimensions, long value) throws DXRiskErrorException {
        RiskSdkImpl.checkNotEmpty(eventName);
        RiskSdkImpl.checkParams(dimensions);
        try {
            // Any Throwable from the native call, including a LinkageError, reaches the caller as
            // DXRiskErrorException.
            NativeBridge.e5ba099(this.handle, eventName, flattenMap(dimensions), value);
        } catch (Throwable exp) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS, 392).toString(), exp);
        }
    }

    @Override
    public synchronized RiskApp getRiskApp(final String appId) {
        // One RiskApp per appId is created lazily and cached; synchronization keeps concurrent
        // callers from creating two.
        RiskSdkImpl.checkNotEmpty(appId);
        RiskApp app = this.riskApps.get(appId);
        if (null == app) {
            app = new RiskApp(appId, this);
            this.riskApps.put(appId, app);
        }
        return app;
    }

    @Override
    public void setAllowPrivacyList(final long allowPrivacyList) throws DXRiskErrorException {
        try {
            // A LinkageError here is ignored, so this call does not depend on the native library
            // being loaded.
            NativeBridge.e63ee40(allowPrivacyList);
        } catch (LinkageError e) {}

        // Bit 2048 turns on PrivacyHelper, only on API 18 and above; every failure there is
        // swallowed.
        if ((allowPrivacyList & 2048) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    PrivacyHelper.enable(RiskSdkImpl.instance);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public void updateAppList(final Collection<PackageInfo> piList) throws DXRiskErrorException {
        // A null or empty collection returns without touching appList or the native side.
        if (piList == null || piList.isEmpty()) return;

        // TreeSet drops duplicate names and sorts them, so the same installed set always joins to
        // the same string.
        final Set<String> set = new TreeSet<String>();
        appList = new ArrayList<PackageInfo>(piList);
        for (final PackageInfo pi : piList) {
            set.add(pi.packageName);
        }

        final String riskListStr = StringUtils.join(StringDecoder.decode(ENCRYPTED_STRINGS, 641).toString(), set);
        // Only one of the three branches runs. The upload starts only when neither decoded package
        // name is present.
        if (set.contains(StringDecoder.decode(ENCRYPTED_STRINGS, 707).toString())) {
            NativeBridge.e513ceb(8, 32, StringDecoder.decode(ENCRYPTED_STRINGS, 351).toString());
        } else {
            if (set.contains(StringDecoder.decode(ENCRYPTED_STRINGS, 305).toString())) {
                NativeBridge.e513ceb(8, 33, StringDecoder.decode(ENCRYPTED_STRINGS, 450).toString());
            } else {
                final AppListUploader uploader = new AppListUploader(appList);
                new Thread(uploader).start();
            }
        }

        final String clientRiskAppList = StringDecoder.decode(ENCRYPTED_STRINGS, 558).toString();

        // The joined list is sent to the native side in every branch.
        NativeBridge.eda9fef(this.handle, clientRiskAppList, riskListStr);
    }

    @Override
    public void setExtraHeaders(Map<String, String> extraHeaders) {
        if (extraHeaders != null) {
            // The map is copied, so later changes by the caller are not seen. The field is static
            // and shared by every instance.
            RiskSdkImpl.extraHeaders = new HashMap<String, String>(extraHeaders);
        } else {
            RiskSdkImpl.extraHeaders = null;
        }
    }
}
