/*
 * Holds SDK settings that BaiduNDIDManager.setConfig reads once: the Application, the runtime
 * domain and a debug flag that is forwarded to Logger.
 */
package com.baidu.pass.ndid;

import android.app.Application;

import com.baidu.pass.ndid.base.utils.BaiduPassDomain;

public class BaiduNDIDConfig {
    private Application application;
    /**
     * Stays null until set. BaiduNDIDManager.initConfig then fills in the online domain.
     */
    private BaiduPassDomain environment;
    /**
     * Public, so it can be written directly as well as through debug(boolean).
     */
    public boolean debug;

    /**
     * 构造函数
     *
     * @param application
     */
    public BaiduNDIDConfig(Application application) {
        this.application = application;
    }

    /**
     * 设置运行环境
     *
     * @param environment
     */
    public void setRuntimeEnvironment(BaiduPassDomain environment) {
        this.environment = environment;
    }

    /**
     * 设置是否输出调试日志
     *
     * @param debug
     */
    public void debug(boolean debug) {
        this.debug = debug;
    }

    /**
     * 返回是否输出调试日志
     *
     * @return
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 返回运行环境
     *
     * @return
     */
    public BaiduPassDomain getEnvironment() {
        return environment;
    }

    /**
     * 返回Application
     *
     * @return
     */
    public Application getApplication() {
        return application;
    }
}
