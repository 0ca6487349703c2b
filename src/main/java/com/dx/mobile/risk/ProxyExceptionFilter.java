package com.dx.mobile.risk;

import java.lang.reflect.Method;

public interface ProxyExceptionFilter {
    /**
     * Returns the exception to throw in place of the given one, or null to suppress it.
     */
    Throwable filter(Throwable throwable, Object proxy, Object thisObject, Method method, Object[] args);
}
