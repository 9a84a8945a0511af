package com.baidu.pass;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.pass.gid.BaiduGIDConfig;
import com.baidu.pass.gid.BaiduGIDManager;
import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.base.network.NetworkStateHelper;
import com.baidu.pass.gid.service.GIDService;
import com.baidu.pass.ndid.BaiduNDIDConfig;
import com.baidu.pass.ndid.BaiduNDIDManager;
import com.baidu.pass.ndid.CuidStore;
import com.baidu.pass.ndid.base.utils.EventTask;
import com.baidu.pass.ndid.base.utils.TaskDispatcher;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import passport.PassportServer;

/**
 * What the SDK tests share. The SDK keeps its state in singletons that outlive one Robolectric
 * test, so each test starts by dropping them, as a new process would.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application resetSdk() throws Exception {
        clear(BaiduNDIDManager.class, "instance", "config", "ndidReader");
        clear(BaiduGIDManager.class, "instance", "config");
        clear(GIDStorage.class, "instance", "cipherKey");
        clear(CuidStore.class, "instance");
        clear(GIDService.class, "instance");
        Field listeners = NetworkStateHelper.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        return RuntimeEnvironment.getApplication();
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The served options file, with the keys of the given JSON object put over its own. */
    public static String options(String extra) throws Exception {
        JSONObject options = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/android.json")), StandardCharsets.UTF_8));
        JSONObject changes = new JSONObject(extra);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            options.put(key, changes.get(key));
        }
        return options.toString();
    }

    /** Starts a stand-in server with those options and points the SDK at it. */
    public static PassportServer startServer(String extraOptions) throws Exception {
        PassportServer server = new PassportServer(0, options(extraOptions));
        System.setProperty("passport.host", server.url());
        return server;
    }

    /** Configures NDID, then GID, and waits until the served options are stored. */
    public static void configure(Application app) {
        // Stores live on across resetSdk: forget the last fetch, so that the wait sees this one.
        GIDStorage.getInstance(app).saveUpdateConfigDate(0);
        BaiduNDIDManager.setConfig(new BaiduNDIDConfig(app));
        BaiduGIDManager.setConfig(new BaiduGIDConfig(app, "pp_test", "7"));
        waitFor("options fetched", () -> GIDStorage.getInstance(app).getUpdateConfigDate() != 0);
    }

    /**
     * Waits until the SDK's dispatcher has run all that was handed to it, gives a request that it
     * started half a second to be answered, then lets the answer be handled: for checks that
     * nothing was sent, and before a test drops the SDK's stores.
     */
    public static void drain() throws Exception {
        runDispatcher();
        Thread.sleep(500);
        runDispatcher();
    }

    private static void runDispatcher() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.getInstance().submit(new EventTask(done::countDown));
        waitFor("the dispatcher", () -> done.getCount() == 0);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
