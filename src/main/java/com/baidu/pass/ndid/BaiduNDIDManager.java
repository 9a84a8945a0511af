/*
 * Entry point of the SDK. setConfig must succeed before any getter. Otherwise checkInitialized
 * throws IllegalStateException. getNDID lazily builds one shared NdidReader from the configured
 * Application and returns its identifier. The cookie methods wrap that identifier with a 30-year
 * expiry through CookieFactory, as a string or as a BasicClientCookie. Configuration and the
 * reader are static, so every instance shares them.
 */
package com.baidu.pass.ndid;

import android.text.TextUtils;

import com.baidu.pass.ndid.base.utils.BaiduPassDomain;
import com.baidu.pass.ndid.base.utils.CookieFactory;
import com.baidu.pass.ndid.base.utils.Logger;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * SDK管理类
 **/
public final class BaiduNDIDManager {

    public static final String VERSION_NAME = "1.0.8";

    private static String TAG = BaiduNDIDManager.class.getSimpleName();

    /**
     * Created lazily under the class lock. The class has no state of its own, since config and
     * reader are static.
     */
    private static BaiduNDIDManager instance;

    /**
     * Written once, by the first successful initConfig. Every getter reads it through
     * checkInitialized.
     */
    private static BaiduNDIDConfig config;

    /**
     * 获取Nadid
     */
    private static NdidReader ndidReader;

    public static final String KEY_NDID_COOKIE_DEFAULT_NAME = "NDID";
    public static final String KEY_NDID_COOKIE_NAME_BDPP_NDID = "BDPP_NDID";
    public static final String KEY_NDID_COOKIE_DEFAULT_DOMAIN = ".baidu.com";

    /**
     * 获取BaiduNDIDManager实例
     *
     * @return BaiduNDIDManager
     */
    public static synchronized BaiduNDIDManager getInstance() {
        if (instance == null) {
            instance = new BaiduNDIDManager();
        }
        return instance;
    }

    /**
     * 初始化配置，仅首次通过校验的调用生效
     *
     * @param config 初始化配置类
     */
    public static synchronized void setConfig(BaiduNDIDConfig config) {
        // Only the first accepted config takes effect; later calls are ignored, even with a
        // different config. A rejected config is not kept.
        if (BaiduNDIDManager.config == null) {
            initConfig(config);
        }
    }

    /**
     * 获取Config
     *
     * @return config
     */
    public BaiduNDIDConfig getConfiguration() {
        // Throws when setConfig has not yet accepted a config.
        checkInitialized();
        return config;
    }

    /**
     * 自定义配置初始化过程
     *
     * @param config
     */
    private static void initConfig(BaiduNDIDConfig config) {
        // Only the Application is checked, despite the message naming other fields.
        if (config == null || config.getApplication() == null) {
            throw new IllegalArgumentException("tpl, appId, application can not be null, please use " +
                    "setConfig(final BaiduNDIDConfig config)" +
                    "to initialize them.");
        }
        // Stored before the environment default is applied, so the default is written into the
        // caller's own config object.
        BaiduNDIDManager.config = config;

        // 初始化网络环境，默认为线上
        if (BaiduNDIDManager.config.getEnvironment() == null) {
            BaiduNDIDManager.config.setRuntimeEnvironment(BaiduPassDomain.DOMAIN_ONLINE);
        }

        // The debug flag is copied into Logger once. Changing config.debug later has no effect on
        // logging.
        Logger.setDebug(config.isDebug());
    }

    /**
     * 获取设备标识NDID
     *
     * @return string
     */
    public String getNDID() {
        // Checked outside the lock. The config can only go from null to set, so the check cannot
        // be undone.
        checkInitialized();
        // The class lock makes sure only one NdidReader is created. It also serialises getNdid,
        // whose cache and storage writes are not otherwise guarded.
        synchronized (BaiduNDIDManager.class) {
            if (ndidReader == null) {
                ndidReader = new NdidReader(config.getApplication());
            }
            return ndidReader.getNdid();
        }
    }

    /**
     * 获取设备标识NDID的Cookie
     *
     * @return string
     */
    public String getNDIDCookie() {
        // 返回字符串
        return getNDIDCookie(KEY_NDID_COOKIE_DEFAULT_NAME, KEY_NDID_COOKIE_DEFAULT_DOMAIN);
    }

    /**
     * 获取设备标识NDID的Cookie
     *
     * @param name
     * @param domain
     * @return
     */
    public String getNDIDCookie(String name, String domain) {
        // 获取ndid
        String ndid = getNDID();
        // getNDID returns "" when resolution fails, so no cookie is produced.
        if (TextUtils.isEmpty(ndid)) {
            return "";
        }
        // 获取时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The empty case returned above, so the expiry always lands 30 years after now.
        calendar.add(Calendar.YEAR, TextUtils.isEmpty(ndid) ? -30 : 30);
        // 返回字符串
        return CookieFactory.createCookie(name, ndid, domain, calendar.getTime());
    }

    /**
     * 获取设备标识NDID的Cookie
     *
     * @return BasicClientCookie
     */
    public BasicClientCookie getBasicNDIDCookie() {
        // Uses the "NDID" name and the default domain, like the string variant.
        return getBasicNDIDCookie(KEY_NDID_COOKIE_DEFAULT_NAME, KEY_NDID_COOKIE_DEFAULT_DOMAIN);
    }

    /**
     * 检查初始化流程
     */
    private void checkInitialized() {
        // 判断config是否为空
        if (config == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " have not been initialized");
        }
    }

    /**
     * 获取设备标识NDID的Cookie
     *
     * @param name
     * @param domain
     * @return
     */
    public BasicClientCookie getBasicNDIDCookie(String name, String domain) {
        String ndid = getNDID();
        // Unlike the string variant, an empty NDID yields null rather than "".
        if (TextUtils.isEmpty(ndid)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, TextUtils.isEmpty(ndid) ? -30 : 30);
        return CookieFactory.createBasicCookie(name, ndid, domain, calendar.getTime());
    }

}
