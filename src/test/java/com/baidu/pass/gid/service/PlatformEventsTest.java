/*
 * Robolectric tests that drive the GID SDK through platform events and check the reports reaching
 * a local PassportServer. The events covered are screen-on broadcasts, the repeating alarm,
 * connectivity changes, the per-process record in the content provider and business events. Each
 * test gets a freshly reset SDK and a server whose options set time_freq to 5. Most checks poll
 * server.events() with waitFor, because reports go out on background threads and arrive
 * asynchronously. tearDown calls drain and then stops the server.
 */
package com.baidu.pass.gid.service;

import static com.baidu.pass.SdkTestSupport.configure;
import static com.baidu.pass.SdkTestSupport.drain;
import static com.baidu.pass.SdkTestSupport.startServer;
import static com.baidu.pass.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.baidu.pass.SdkTestSupport;
import com.baidu.pass.gid.BaiduGIDManager;
import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.provider.BaiduGIDContentProvider;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.gid.utils.GIDEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import passport.PassportServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformEventsTest {

    /**
     * One hour in milliseconds, used to check the trigger times of the scheduled alarms.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private PassportServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.resetSdk();
        // The time_freq of 5 is what theAlarmReportsAndArmsTheNextOne relies on when it expects
        // the rearmed alarm to fire 5 hours ahead.
        server = startServer("{\"time_freq\": 5}");
    }

    @After
    public void tearDown() throws Exception {
        drain();
        server.stop();
    }

    /**
     * Robolectric queues broadcast delivery on the main looper, so idling it runs the receivers
     * before this helper returns.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnIsReportedAndRefreshesStaleOptions() throws Exception {
        configure(app);
        // A stored update date of 0 makes the saved options look stale, so the screen-on handling
        // should fetch them again.
        GIDStorage.getInstance(app).saveUpdateConfigDate(0);
        // The options served from now on carry get_gid_rep_interval 50, which lets the test tell
        // the refetched options apart from the old ones.
        server.setOptions(SdkTestSupport.options("{\"get_gid_rep_interval\": 50}"));
        broadcast(Intent.ACTION_SCREEN_ON);
        waitFor("pp_screen_on", () -> server.events().contains("pp_screen_on"));
        waitFor("new options", () -> GIDStorage.getInstance(app).getOptions().getGidRepInterval() == 50);
        waitFor("the fetch date", () -> GIDStorage.getInstance(app).getUpdateConfigDate() != 0);
    }

    @Test
    public void theAlarmReportsAndArmsTheNextOne() {
        configure(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first alarm is armed by configure alone, one hour ahead; the delta of 60000 allows a
        // minute of drift.
        assertEquals(System.currentTimeMillis() + HOUR, first.triggerAtTime, 60000);

        alarms.fireAlarm(first);
        // Firing only queues the PendingIntent, so the looper is idled to let the receiver run and
        // rearm the alarm.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("pp_time_freq", () -> server.events().contains("pp_time_freq"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(TimingReceiver.ACTION_HOURS_FREQUENCY, shadowOf(next.operation).getSavedIntent().getAction());
        // The next alarm is 5 hours out, which matches the time_freq of 5 served in setUp rather
        // than the one hour of the first alarm.
        assertEquals(System.currentTimeMillis() + 5 * HOUR, next.triggerAtTime, 60000);
    }

    /**
     * Passing null leaves no active network, and the broadcast lets the SDK's connectivity
     * receiver see the new state.
     */
    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void networkChangesAreReported() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The mobile network is set before configure, so the SDK starts with LTE as its stored
        // type, which the test expects to read as 4.
        network(mobile);
        configure(app);
        GIDStorage storage = GIDStorage.getInstance(app);
        assertEquals(4, storage.getNetworkType());

        network(wifi);
        waitFor("pp_network_mob_to_wifi", () -> server.events().contains("pp_network_mob_to_wifi"));
        // This repeats the Wi-Fi state, and the list check at the end shows that it produces no
        // extra report.
        network(wifi);
        network(mobile);
        waitFor("pp_network_wifi_to_mob", () -> server.events().contains("pp_network_wifi_to_mob"));
        // With no active network the stored type becomes -1, and the next connection is then
        // reported as pp_network_to_available rather than as a type switch.
        network(null);
        waitFor("no network", () -> storage.getNetworkType() == -1);
        network(mobile);
        waitFor("pp_network_to_available", () -> server.events().contains("pp_network_to_available"));
        // drain runs before the events are read so that the final list sees every report.
        drain();

        List<String> changes = new ArrayList<>();
        for (String event : server.events()) {
            if (event.startsWith("pp_network")) {
                changes.add(event);
            }
        }
        // The exact list proves one report for each real change, in order, and none for the
        // repeated Wi-Fi broadcast.
        assertEquals(Arrays.asList("pp_network_mob_to_wifi", "pp_network_wifi_to_mob", "pp_network_to_available"), changes);
    }

    /**
     * Reads the PROCESS_NAME column, which is index 1 of the projection, from every row of the
     * SDK's content provider.
     */
    private List<String> recordedProcesses() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(BaiduGIDContentProvider.getContentUri(app),
                new String[]{"_id", "PROCESS_NAME"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(1));
            }
        }
        return names;
    }

    @Test
    public void theProcessIsRecordedOnce() throws Exception {
        configure(app);
        // The record is not written during configure itself; it appears only after the main looper
        // advances by 3 seconds.
        assertTrue(recordedProcesses().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the process record", () -> !recordedProcesses().isEmpty());

        // Resetting and configuring again in the same process must not add a second row, so the
        // list holds the package name exactly once.
        SdkTestSupport.resetSdk();
        configure(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        drain();
        assertEquals(Arrays.asList(app.getPackageName()), recordedProcesses());
    }

    /**
     * Makes the ActivityManager report two running processes: ownName with this pid, and otherName
     * with the next pid.
     */
    private void runningAs(String ownName, String otherName) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(ownName, Process.myPid(), null));
        processes.add(new ActivityManager.RunningAppProcessInfo(otherName, Process.myPid() + 1, null));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void onlyTheFirstRunningRecordedProcessReportsSystemEvents() throws Exception {
        // The first recorded process is no longer running, so the first running one reports.
        List<String> names = new ArrayList<>(new HashSet<>(Arrays.asList("com.baidu.pass", "com.baidu.pass:remote", "com.baidu.pass:gone")));
        // All three names are inserted in list order, but only first and second are later reported
        // as running, so names.get(0), the first recorded, has no running process.
        String first = names.get(1);
        String second = names.get(2);
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put("PROCESS_NAME", name);
            app.getContentResolver().insert(BaiduGIDContentProvider.getContentUri(app), values);
        }
        // Here the first running recorded process is the other one, so this process must stay
        // silent about the screen-on broadcast.
        runningAs(second, first);
        configure(app);

        broadcast(Intent.ACTION_SCREEN_ON);
        // The login event is reported whichever process sends it; waiting for it and draining
        // shows reports are flowing, so the missing pp_screen_on is meaningful.
        BaiduGIDManager.getInstance().check(new Event("user_login"));
        waitFor("user_login", () -> server.events().contains("user_login"));
        drain();
        assertFalse(server.events().contains("pp_screen_on"));

        // Now this process is the first running recorded one, so its screen-on broadcast is
        // reported.
        runningAs(first, second);
        broadcast(Intent.ACTION_SCREEN_ON);
        waitFor("pp_screen_on", () -> server.events().contains("pp_screen_on"));
    }

    @Test
    public void businessEventsAreReported() {
        configure(app);
        for (Event event : new Event[]{GIDEvent.BUSINESS_ACCOUNT_LOGIN, GIDEvent.BUSINESS_ACCOUNT_REG, GIDEvent.BUSINESS_LOGOUT}) {
            // Each business event is passed to notifyEvent and must reach the server under its own
            // name before the next one is sent.
            GIDService.getInstance(app).notifyEvent(event);
            waitFor(event.getName(), () -> server.events().contains(event.getName()));
        }
    }
}
