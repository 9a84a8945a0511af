package com.baidu.pass.gid;

import static com.baidu.pass.SdkTestSupport.configure;
import static com.baidu.pass.SdkTestSupport.drain;
import static com.baidu.pass.SdkTestSupport.startServer;
import static com.baidu.pass.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.baidu.pass.SdkTestSupport;
import com.baidu.pass.gid.base.utils.SystemUtil;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.ndid.BaiduNDIDManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import passport.PassportServer;

@RunWith(RobolectricTestRunner.class)
public class GidTest {

    private Application app;
    private PassportServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.resetSdk();
    }

    @After
    public void tearDown() throws Exception {
        drain();
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for a GID and checks that it is the one the server gives this device's NDID. */
    private String waitForGid() {
        waitFor("a GID", () -> !GIDStorage.getInstance(app).getGid().isEmpty());
        String gid = BaiduGIDManager.getInstance().getGID();
        assertEquals(PassportServer.gidOf(BaiduNDIDManager.getInstance().getNDID()), gid);
        return gid;
    }

    @Test
    public void setConfigChecksItsConfigAndFetchesOptions() throws Exception {
        assertThrows(IllegalStateException.class, () -> BaiduGIDManager.setConfig(new BaiduGIDConfig(app, "pp_test", "7")));
        assertThrows(IllegalArgumentException.class, () -> BaiduGIDManager.setConfig(new BaiduGIDConfig(app, "", "7")));
        assertThrows(IllegalArgumentException.class, () -> BaiduGIDManager.setConfig(new BaiduGIDConfig(app, "pp_test", "")));
        assertThrows(IllegalArgumentException.class, () -> BaiduGIDManager.setConfig(new BaiduGIDConfig(null, "pp_test", "7")));

        // None of the rejected configs is kept: the corrected one fetches options, and reports for a GID.
        server = startServer("{\"get_gid_rep_interval\": 45}");
        configure(app);
        assertEquals(45, GIDStorage.getInstance(app).getOptions().getGidRepInterval());
        BaiduGIDManager.getInstance().getGID();
        waitForGid();
    }

    @Test
    public void getGidReturnsTheServersGidOncePerInterval() throws Exception {
        server = startServer("{}");
        configure(app);
        BaiduGIDManager manager = BaiduGIDManager.getInstance();
        assertEquals("", manager.getGID());
        String gid = waitForGid();

        manager.getGID();
        manager.check(new Event("marker"));
        waitFor("the marker", () -> server.events().contains("marker"));
        assertEquals(1, Collections.frequency(server.events(), "pp_get_gid"));

        // Another device: new stores and another Android id give another NDID and GID.
        drain();
        SdkTestSupport.resetSdk();
        app.getSharedPreferences("bd_pass_cuid_system", 0).edit().clear().commit();
        app.getSharedPreferences("bdg_system", 0).edit().clear().commit();
        new File(app.getFilesDir(), ".libbaiducuid.so").delete();
        new File(Environment.getExternalStorageDirectory(), ".BD_SAPI_CACHE/.libbaiducuid.so").delete();
        Settings.System.putString(app.getContentResolver(), "baidu_pass_cuid", "");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        configure(app);
        assertEquals("", BaiduGIDManager.getInstance().getGID());
        assertNotEquals(gid, waitForGid());
    }

    @Test
    public void gidCookiesCarryTheGid() throws Exception {
        server = startServer("{}");
        configure(app);
        BaiduGIDManager manager = BaiduGIDManager.getInstance();
        assertEquals("", manager.getGIDCookie());
        assertNull(manager.getBasicGIDCookie());
        assertEquals("", manager.getGIDCookie("BDPP_GID", ".example.com"));
        assertNull(manager.getBasicGIDCookie("BDPP_GID", ".example.com"));

        String gid = waitForGid();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 30;
        assertTrue(manager.getGIDCookie(), manager.getGIDCookie().matches("GID=" + gid
                + ";domain=\\.passport\\.example;path=/;expires=\\w{3}, \\d{2} \\w{3} " + year + " \\d{2}:\\d{2}:\\d{2} GMT"));
        assertTrue(manager.getGIDCookie("BDPP_GID", ".example.com").startsWith("BDPP_GID=" + gid + ";domain=.example.com;path=/;"));
        for (BasicClientCookie cookie : new BasicClientCookie[]{manager.getBasicGIDCookie(),
                manager.getBasicGIDCookie("BDPP_GID", ".example.com")}) {
            assertEquals(gid, cookie.getValue());
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(cookie.getExpiryDate());
            assertEquals(year, expiry.get(Calendar.YEAR));
        }
        assertEquals("GID", manager.getBasicGIDCookie().getName());
        assertEquals(".passport.example", manager.getBasicGIDCookie().getDomain());
        assertEquals("BDPP_GID", manager.getBasicGIDCookie("BDPP_GID", ".example.com").getName());
        assertEquals(".example.com", manager.getBasicGIDCookie("BDPP_GID", ".example.com").getDomain());
    }

    @Test
    public void checkReportsTheEvent() throws Exception {
        assertThrows(IllegalStateException.class, () -> BaiduGIDManager.getInstance().getGID());
        assertThrows(IllegalStateException.class, () -> BaiduGIDManager.getInstance().check(new Event("user_login")));

        server = startServer("{}");
        configure(app);
        assertThrows(IllegalArgumentException.class, () -> BaiduGIDManager.getInstance().check(null));
        BaiduGIDManager.getInstance().check(new Event("user_login"));
        waitFor("user_login", () -> server.events().contains("user_login"));
    }

    @Test
    public void optionsCanStopReports() throws Exception {
        long loginId = new Event("user_login").getID();
        for (String options : new String[]{"{\"rep_gray\": -1}", "{\"forbid_report_ids\": [-1]}",
                "{\"forbid_report_events\": [" + (int) loginId + "]}"}) {
            SdkTestSupport.resetSdk();
            server = startServer(options);
            configure(app);
            BaiduGIDManager.getInstance().check(new Event("user_login"));
            drain();
            assertEquals(options, Collections.emptyList(), server.events());
            server.stop();
        }
    }

    @Test
    public void forbiddenItemsAreLeftOutOfTheReport() throws Exception {
        server = startServer("{\"forbid_report_ids\": [55]}");
        configure(app);
        BaiduGIDManager.getInstance().check(new Event("user_login"));
        waitFor("user_login", () -> server.events().contains("user_login"));
        assertFalse(server.pushes().get(0).items.containsKey(0x37));
        assertTrue(server.pushes().get(0).items.containsKey(0x36));
    }

    @Test
    public void urlPushSendsReportsElsewhere() throws Exception {
        PassportServer other = new PassportServer(0, SdkTestSupport.options("{}"));
        try {
            server = startServer("{\"url_push\": \"" + other.url() + "/v1/push\"}");
            configure(app);
            BaiduGIDManager.getInstance().check(new Event("user_login"));
            waitFor("user_login elsewhere", () -> other.events().contains("user_login"));
            assertFalse(server.events().contains("user_login"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void aServedKeySealsLaterReports() throws Exception {
        String newKey = "{\"key_id\": 2, \"private_key\": \"KEY_TWO_PLACEHOLDER\"}";
        server = startServer(newKey);
        configure(app);
        // The server drops key 2 again: the report doesn't decode, and no GID is stored.
        server.setOptions(SdkTestSupport.options("{}"));
        BaiduGIDManager.getInstance().check(new Event("user_login"));
        waitFor("the answer", () -> GIDStorage.getInstance(app).getLastReportTime() != 0);
        drain();
        assertEquals("", BaiduGIDManager.getInstance().getGID());
        assertTrue(server.events().isEmpty());

        server.setOptions(SdkTestSupport.options(newKey));
        BaiduGIDManager.getInstance().check(new Event("user_logout"));
        waitForGid();
        assertEquals(2, server.pushes().get(0).keyId);
        assertEquals("user_logout", server.events().get(0));
    }

    @Test
    public void theAccountsBdussIsReported() throws Exception {
        app.getSharedPreferences("sapi_system", 0).edit()
                .putString("current_account", "{\"bduss\": \"BDUSS_OF_TEST" + "0".repeat(300) + "\"}").commit();
        server = startServer("{}");
        configure(app);
        BaiduGIDManager.getInstance().check(new Event("user_login"));
        waitFor("user_login", () -> server.events().contains("user_login"));
        // An item holds at most 255 bytes: the rest is cut off, and the items after it still read.
        PassportServer.Push push = server.pushes().get(server.events().indexOf("user_login"));
        assertEquals("BDUSS_OF_TEST" + "0".repeat(242), push.text(0x38));
        assertEquals(BaiduNDIDManager.getInstance().getNDID(), push.text(PassportServer.ITEM_NDID));

        // The account library's encrypted entry comes first: Base64 text, zero-padded to whole
        // AES blocks, keyed by the app's package and signature.
        String key = SystemUtil.getMd5((app.getPackageName()
                + SystemUtil.getPackageSignature(app, app.getPackageName())).getBytes("UTF-8")).substring(0, 16);
        byte[] text = java.util.Base64.getEncoder().encode("{\"bduss\": \"ENCRYPTED_BDUSS\"}".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec(new StringBuilder(key).reverse().toString().getBytes()));
        byte[] sealed = cipher.doFinal(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
        app.getSharedPreferences("sapi_system", 0).edit()
                .putString("en_current_account", java.util.Base64.getEncoder().encodeToString(sealed)).commit();
        BaiduGIDManager.getInstance().check(new Event("user_logout"));
        waitFor("user_logout", () -> server.events().contains("user_logout"));
        assertEquals("ENCRYPTED_BDUSS", server.pushes().get(server.events().indexOf("user_logout")).text(0x38));
    }
}
