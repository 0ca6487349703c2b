package com.dx.mobile.risk.util;

public class RiskApp {
    public final String appId;
    public final RiskSdkImpl sdk;

    public RiskApp(String appId, RiskSdkImpl sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }
}
