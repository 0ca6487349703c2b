package com.dx.mobile.risk.util;

import android.content.Context;

public class SdkStarter {
    /**
     * Sets RiskSdkImpl.instance's context and native handle.
     */
    public static native void v(int version, Context context);
}
