package com.dx.mobile.risk.util;

import android.content.Context;

public class NativeLoader {
    /**
     * A missing library surfaces as the UnsatisfiedLinkError that loadNativeLibs handles.
     */
    public static void loadLibrary(Context context, String name) throws LinkageError {
        System.loadLibrary(name);
    }
}
