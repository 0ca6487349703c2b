package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.util.RiskApp;

import java.util.Collection;
import java.util.Map;

public abstract class RiskSdk {
    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long allowPrivacyList) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> piList) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> extraHeaders);
}
