package com.baidu.pass.gid;

import android.app.Application;

import com.baidu.pass.ndid.base.utils.BaiduPassDomain;

/**
 * All three constructor values must be non-empty or setConfig rejects the config. A null
 * environment is replaced with DOMAIN_ONLINE when the config is applied.
 */
public class BaiduGIDConfig {


    private Application application;
    private String tpl;
    private String appId;
    private BaiduPassDomain environment;
    private boolean debugMode;


    public BaiduGIDConfig(Application application, String tpl, String appId) {
        this.application = application;
        this.tpl = tpl;
        this.appId = appId;
    }

    public void setRuntimeEnvironment(BaiduPassDomain environment) {
        this.environment = environment;
    }

    public void debug(boolean debug) {
        this.debugMode = debug;
    }

    public String getTpl() {
        return tpl;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isDebug() {
        return debugMode;
    }

    public BaiduPassDomain getEnvironment() {
        return environment;
    }

    public Application getApplication() {
        return application;
    }
}
