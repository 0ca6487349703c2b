package com.dx.mobile.risk.util;

public class NativeBridge {
    public static native String ef13fa9(long handle, String key);

    public static native void eda9fef(long handle, String key, String value);

    public static native void e5ba099(long handle, String name, String[] dimensions, long value);

    public static native void e63ee40(long allowPrivacyList);

    public static native void e513ceb(int type, int code, String message);
}
