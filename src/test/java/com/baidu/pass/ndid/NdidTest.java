/*
 * Robolectric tests of the NDID manager, which needs a config holding an Application before it
 * hands out an id. The id must stay the same across calls and through NdidReader. It is stored as
 * identical ciphertext in shared preferences, a file in the files dir and Settings.System, and it
 * can be recovered after two of those are cleared. When another app's package answers the NDID
 * intent action, that app's stored id is taken instead. The tests also check the cookie formats
 * and that the manifest declares the receiver and the content provider.
 */
package com.baidu.pass.ndid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.Settings;

import com.baidu.pass.SdkTestSupport;
import com.baidu.pass.gid.provider.BaiduGIDContentProvider;
import com.baidu.pass.ndid.base.utils.NdidCrypto;
import com.baidu.pass.ndid.receiver.BaiduNDIDReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdidTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.resetSdk();
    }

    @Test
    public void ndidIsStableAndKeptEncryptedInEveryStore() throws Exception {
        BaiduNDIDManager.setConfig(new BaiduNDIDConfig(app));
        String ndid = BaiduNDIDManager.getInstance().getNDID();
        assertFalse(ndid.isEmpty());
        // A second call returns the same value, and a separate NdidReader reads the same id back
        // from storage.
        assertEquals(ndid, BaiduNDIDManager.getInstance().getNDID());
        assertEquals(ndid, new NdidReader(app).getNdid());

        String prefs = app.getSharedPreferences("bd_pass_cuid_system", 0).getString("baidu_cuid", "");
        File internal = new File(app.getFilesDir(), ".libbaiducuid.so");
        // The preference value does not contain the id in plain text, yet it decrypts to text that
        // contains it.
        assertFalse(prefs.contains(ndid));
        assertTrue(NdidCrypto.decrypt(app, prefs).contains(ndid));
        // The internal file and the Settings.System entry hold byte for byte the same ciphertext
        // as the preference.
        assertEquals(prefs, new String(Files.readAllBytes(internal.toPath())));
        assertEquals(prefs, Settings.System.getString(app.getContentResolver(), "baidu_pass_cuid"));

        // With the preference cleared and the file deleted, the Settings.System copy is the only
        // one of the three checked stores left, and it still yields the same id.
        app.getSharedPreferences("bd_pass_cuid_system", 0).edit().clear().commit();
        assertTrue(internal.delete());
        assertEquals(ndid, new NdidReader(app).getNdid());
    }

    @Test
    public void ndidOfAnotherAppAnsweringTheActionIsTaken() throws Exception {
        File dataDir = Files.createTempDirectory("wallet").toFile();
        // Mirrors this app's layout inside the other app's data dir: a folder named like this
        // app's files dir, holding .libbaiducuid.so.
        File file = new File(dataDir, app.getFilesDir().getName() + "/.libbaiducuid.so");
        assertTrue(file.getParentFile().mkdirs());
        // The file holds JSON with cuid and create_time, encrypted the same way this app's own
        // stores are.
        Files.write(file.toPath(), NdidCrypto.encrypt(app, "{\"cuid\":\"OTHER_APP_NDID\",\"create_time\":1}").getBytes());
        ResolveInfo wallet = new ResolveInfo();
        wallet.activityInfo = new ActivityInfo();
        wallet.activityInfo.packageName = "com.baidu.wallet";
        wallet.activityInfo.applicationInfo = new ApplicationInfo();
        // The SDK locates the other app's file through the dataDir of the ResolveInfo registered
        // below for the NDID action.
        wallet.activityInfo.applicationInfo.dataDir = dataDir.getPath();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.baidu.pass.intent.action.NDID"), wallet);

        BaiduNDIDManager.setConfig(new BaiduNDIDConfig(app));
        // The id read from the other app is returned in place of a newly made one.
        assertEquals("OTHER_APP_NDID", BaiduNDIDManager.getInstance().getNDID());
    }

    @Test
    public void ndidNeedsAConfigWithAnApplication() {
        // Calling getNDID before any config is set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> BaiduNDIDManager.getInstance().getNDID());
        // A config built with a null Application is rejected with IllegalArgumentException when it
        // is set.
        assertThrows(IllegalArgumentException.class, () -> BaiduNDIDManager.setConfig(new BaiduNDIDConfig(null)));
        // The rejected config is not kept, so the corrected one takes effect.
        BaiduNDIDManager.setConfig(new BaiduNDIDConfig(app));
        assertFalse(BaiduNDIDManager.getInstance().getNDID().isEmpty());
    }

    @Test
    public void ndidCookiesCarryIdDomainAndThirtyYears() {
        BaiduNDIDManager.setConfig(new BaiduNDIDConfig(app));
        BaiduNDIDManager manager = BaiduNDIDManager.getInstance();
        String ndid = manager.getNDID();
        // The cookies expire 30 years from now, so only the year is checked, not the exact
        // instant.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 30;

        String cookie = manager.getNDIDCookie();
        // The default cookie is named NDID, with domain .baidu.com, path / and an expires date in
        // the form "Wdy, DD Mon YYYY HH:MM:SS GMT".
        assertTrue(cookie, cookie.matches("NDID=" + ndid + ";domain=\\.baidu\\.com;path=/;expires="
                + "\\w{3}, \\d{2} \\w{3} " + year + " \\d{2}:\\d{2}:\\d{2} GMT"));
        // The two-argument overload replaces the cookie name and the domain but keeps the same
        // layout.
        assertTrue(manager.getNDIDCookie("BDPP_NDID", ".example.com").startsWith("BDPP_NDID=" + ndid + ";domain=.example.com;"));

        // The Apache cookie carries the same name, value, domain and expiry year as the text form.
        BasicClientCookie basic = manager.getBasicNDIDCookie();
        assertEquals("NDID", basic.getName());
        assertEquals(ndid, basic.getValue());
        assertEquals(".baidu.com", basic.getDomain());
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(basic.getExpiryDate());
        assertEquals(year, expiry.get(Calendar.YEAR));
    }

    @Test
    public void manifestDeclaresReceiverAndProvider() {
        List<ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(new Intent("com.baidu.pass.intent.action.NDID"), 0);
        // Exactly one receiver answers the NDID action, and it is BaiduNDIDReceiver.
        assertEquals(1, receivers.size());
        assertEquals(BaiduNDIDReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // A non-null cursor shows that the content provider's URI resolves through the manifest.
        Cursor cursor = app.getContentResolver().query(BaiduGIDContentProvider.getContentUri(app),
                new String[]{"_id", "PROCESS_NAME"}, null, null, null);
        assertNotNull(cursor);
        cursor.close();
    }
}
