package com.baidu.pass.gid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.pass.gid.base.utils.SystemUtil;
import com.baidu.pass.gid.service.GIDService;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.BaiduNDIDManager;
import com.baidu.pass.ndid.base.utils.BaiduPassDomain;
import com.baidu.pass.ndid.base.utils.CookieFactory;
import com.baidu.pass.ndid.base.utils.EventTask;
import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.TaskDispatcher;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;

public final class BaiduGIDManager {


    public static String TAG = BaiduGIDManager.class.getSimpleName();
    /**
     * Gid版本号.
     */
    public static final String VERSION_NAME = "1.0.8";
    /**
     * 默认cookie Name.
     */
    public static final String KEY_GID_COOKIE_DEFAULT_NAME = "GID";
    /**
     * BDPP cookie Name.
     */
    public static final String KEY_GID_COOKIE_NAME_BDPP_GID = "BDPP_GID";
    /**
     * 默认cookie域名.
     */
    public static final String KEY_GID_COOKIE_DEFAULT_DOMAIN = ".passport.example";

    private static BaiduGIDManager instance;
    private static BaiduGIDConfig config;

    private BaiduGIDManager() {
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public synchronized static BaiduGIDManager getInstance() {
        if (instance == null) {
            instance = new BaiduGIDManager();
        }

        return instance;
    }

    /**
     * Only the first accepted config takes effect, and later calls are ignored even with a
     * different config. Validation runs first, so an invalid config, or one given before NDID is
     * configured, throws before it is kept or any service is started.
     */
    public synchronized static void setConfig(final BaiduGIDConfig newConfig) {
        if (config == null) {
            applyConfig(newConfig);
            GIDService.getInstance(config.getApplication());
            scheduleDelayedReport(config.getApplication());

            // This is posted to the main looper, so the stored gid data is cleared before the
            // config fetch and start event are queued on the dispatcher.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SystemUtil.clearGidData(config.getApplication());

                    TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {
                        @Override
                        public void run() {
                            new GidReporter(config).fetchConfig();
                            GIDService.getInstance(config.getApplication()).notifyEvent(GIDEvent.BUSINESS_APP_PROCESS_START, new Object[]{});
                        }
                    }));
                }
            });
        }
    }

    private static void applyConfig(final BaiduGIDConfig newConfig) {
        if (newConfig == null || TextUtils.isEmpty(newConfig.getAppId()) || TextUtils.isEmpty(newConfig.getTpl()) || newConfig.getApplication() == null) {
            throw new IllegalArgumentException("tpl, appId, application can not be null, please use " + BaiduGIDConfig.class.getSimpleName()
                    + "(Application application, String tpl, String appId)" + "to initialize them.");
        }

        // init NDID manager to make sure ndid service initialized ahead
        BaiduNDIDManager.getInstance().getConfiguration();
        config = newConfig;

        if (config.getEnvironment() == null) {
            config.setRuntimeEnvironment(BaiduPassDomain.DOMAIN_ONLINE);
        }

        Logger.setDebug(newConfig.isDebug());
    }

    /**
     * Throws until setConfig has stored a config.
     */
    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " have not been initialized");
        }
    }


    public BaiduGIDConfig getConfig() {
        checkInitialized();
        return config;
    }

    /**
     * 获取GID 值.
     * @return gid
     */
    public String getGID() {
        checkInitialized();

        TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                long lastReportTime = GIDStorage.getInstance(config.getApplication()).getLastReportTime();
                // The interval is stored in minutes, so the default 30 gives 30 * 60 * 1000 =
                // 1,800,000 ms. With no stored report time the value read is 0, so the first call
                // always reports.
                if (curTime - lastReportTime > GIDStorage.getInstance(config.getApplication()).getOptions().getGidRepInterval() * 60 * 1000) {
                    new GidReporter(config).reportEvent(GIDEvent.BUSINESS_GET_GID);
                }
            }
        }));

        // Returns the stored value without waiting for the background report, or "" when none is
        // stored.
        return GIDStorage.getInstance(config.getApplication()).getGid();
    }

    /**
     * 上报打点.
     *
     * @param event 上报事件.
     */
    public void check(final Event event) {
        checkInitialized();

        // Checked on the caller's thread so a null event fails at the call site, not inside the
        // dispatcher.
        if (event == null) {
            throw new IllegalArgumentException(Event.class.getSimpleName() + " can't be null");
        }

        TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {
            @Override
            public void run() {
                new GidReporter(config).reportEvent(event);
            }
        }));
    }

    /**
     * 获取GID cookie串（使用默认名称：KEY_GID_COOKIE_DEFAULT_NAME / 默认域名:KEY_GID_COOKIE_DEFAULT_DOMAIN）
     *
     * @return String
     */
    public String getGIDCookie() {
        return getGIDCookie(KEY_GID_COOKIE_DEFAULT_NAME, KEY_GID_COOKIE_DEFAULT_DOMAIN);
    }

    /**
     * 获取GID cookie串
     * @param name 指定cookie的名字
     * @param domain 指定cookie的域名
     * @return String 返回GID cookie串
     */
    public String getGIDCookie(String name, String domain) {
        String gidstr = getGID();
        // No gid yields "" rather than a cookie.
        if (TextUtils.isEmpty(gidstr)) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // gidstr is non-empty here, so the expiry is always 30 years from now.
        cal.add(Calendar.YEAR, TextUtils.isEmpty(gidstr) ? -30 : 30);

        return CookieFactory.createCookie(name, gidstr, domain, cal.getTime());
    }

    public BasicClientCookie getBasicGIDCookie() {
        String gidStr = getGID();
        // Returns null, not an empty cookie, when no gid is stored.
        if (TextUtils.isEmpty(gidStr)) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, TextUtils.isEmpty(gidStr) ? -30 : 30);

        return CookieFactory.createBasicCookie(KEY_GID_COOKIE_DEFAULT_NAME, gidStr, KEY_GID_COOKIE_DEFAULT_DOMAIN, cal.getTime());
    }

    /**
     * 获取GID cookie
     * @param name 指定cookie的名字
     * @param domain 指定cookie的域名
     * @return BasicClientCookie 返回GID cookie，GID为空时返回null
     */
    public BasicClientCookie getBasicGIDCookie(String name, String domain) {
        String gidStr = getGID();
        if (TextUtils.isEmpty(gidStr)) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, TextUtils.isEmpty(gidStr) ? -30 : 30);
        return CookieFactory.createBasicCookie(name, gidStr, domain, cal.getTime());
    }

    private static void scheduleDelayedReport(final Context context) {
        // Saves the process name 3000 ms after setup, on the dispatcher rather than on the main
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {
                    @Override
                    public void run() {
                        SystemUtil.saveCurrentProcessName(context);
                    }
                }));
            }
        }, 3000);
    }

}
