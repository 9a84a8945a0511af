/*
 * Singleton that turns system and business signals into reporting work. Construction registers one
 * shared listener for a fixed set of events and starts the network engine. It also registers a
 * TimingReceiver for the frequency action and screen-on, schedules the first frequency alarm and
 * stores the current network type. Network changes and broadcasts arrive as events through the
 * inherited EventObservable. The listener queues each event on the TaskDispatcher, where system
 * and timer events may refresh config first and are reported only from the primary process, while
 * business events are always reported.
 */
package com.baidu.pass.gid.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.pass.gid.BaiduGIDManager;
import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.GidReporter;
import com.baidu.pass.gid.base.network.NetworkStateHelper;
import com.baidu.pass.gid.base.utils.SystemUtil;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.base.utils.EventTask;
import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.TaskDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class GIDService extends EventObservable {
    public static final String TAG = GIDService.class.getSimpleName();

    private Context context;

    /**
     * Created lazily under the class lock, so the context from the first caller is the one kept
     * for the life of the service.
     */
    private static GIDService instance;
    public static GIDService getInstance(Context context) {
        synchronized (GIDService.class) {
            if (null == instance) {
                instance = new GIDService(context);
            }
        }
        return instance;
    }

    private GIDService(Context context) {
        this.context = context;

        // Observers are registered before the network listener is attached, so events the listener
        // raises find a listener in place.
        registerEvents();

        NetworkEngineService.getInstance().init(context);
        NetworkEngineService.getInstance().start();
        NetworkEngineService.getInstance().addNetworkChangeListener(networkListener);

        // 系统事件接收
        IntentFilter filter = new IntentFilter();
        filter.addAction(TimingReceiver.ACTION_HOURS_FREQUENCY);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        TimingReceiver timingReceiver = new TimingReceiver();
        context.registerReceiver(timingReceiver, filter);

        // The interval is a count of Calendar.HOUR units read from stored options, and
        // TimingReceiver sets the alarm again each time it fires.
        int freqTime = GIDStorage.getInstance(context).getOptions().getFreqTime();
        addAlarm(context, TimingReceiver.ACTION_HOURS_FREQUENCY, Calendar.HOUR, freqTime);

        int networkType = NetworkStateHelper.getNetworkType(context);
        // Seeds the stored type so the first change callback has a previous value to compare.
        GIDStorage.getInstance(context).saveNetworkType(networkType);
    }

    private NetworkStateHelper.NetworkChangeListener networkListener = new NetworkStateHelper.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(int networkType) {
            // The previous type is read before it is overwritten, and a repeat of the same type
            // raises no event.
            int lastNetworkType= GIDStorage.getInstance(context).getNetworkType();
            GIDStorage.getInstance(context).saveNetworkType(networkType);
            Logger.debug(TAG,"lastNetworkType",lastNetworkType,"networkType",networkType);
            if(lastNetworkType==networkType){
                return;
            }
            // Type 1 raises SYSTEM_NETWORK_CHANGE_MOB_TO_WIFI and types 2 to 4 raise
            // SYSTEM_NETWORK_CHANGE_WIFI_TO_MOB. If the stored previous type was -1, either case
            // raises SYSTEM_NETWORK_CHANGE_TO_AVALIABLE instead, so previous -1 and new 3 gives
            // TO_AVALIABLE. Any other type only updates storage.
            switch(networkType) {
                case 2:
                case 3:
                case 4:
                    Event event = GIDEvent.SYSTEM_NETWORK_CHANGE_WIFI_TO_MOB;
                    if (lastNetworkType == -1) {
                        event = GIDEvent.SYSTEM_NETWORK_CHANGE_TO_AVALIABLE;
                    }
                    notifyObservers(null, event, (Object[]) null);
                    break;
                case 1:
                    event = GIDEvent.SYSTEM_NETWORK_CHANGE_MOB_TO_WIFI;
                    if (lastNetworkType == -1) {
                        event = GIDEvent.SYSTEM_NETWORK_CHANGE_TO_AVALIABLE;
                    }
                    notifyObservers(null, event, (Object[]) null);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Schedules a one-shot RTC wakeup broadcast of the action at now plus time units of timeUnit,
     * so Calendar.HOUR with 6 fires six hours ahead. The PendingIntent uses request code 0 and no
     * flags, so it matches the earlier one for the same action, and AlarmManager.set replaces that
     * earlier alarm.
     */
    public static PendingIntent addAlarm(Context context, String action, int timeUnit, int time) {
        Logger.info(TAG, "addAlarm()", action, timeUnit, time);
        Intent intent = new Intent(action);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(timeUnit, time);
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return sender;
    }

    /**
     * Every event goes to the same listener, and an event not listed here reaches no observer from
     * this class.
     */
    private void registerEvents(){
        this.addObserver(GIDEvent.BUSINESS_APP_PROCESS_START, eventListener);
        this.addObserver(GIDEvent.BUSINESS_ACCOUNT_LOGIN, eventListener);
        this.addObserver(GIDEvent.BUSINESS_ACCOUNT_REG, eventListener);
        this.addObserver(GIDEvent.BUSINESS_GET_GID, eventListener);
        this.addObserver(GIDEvent.BUSINESS_LOGOUT, eventListener);
        this.addObserver(GIDEvent.SYSTEM_SCREEN_ON, eventListener);
        this.addObserver(GIDEvent.SYSTEM_NETWORK_CHANGE_TO_AVALIABLE, eventListener);
        this.addObserver(GIDEvent.SYSTEM_NETWORK_CHANGE_MOB_TO_WIFI, eventListener);
        this.addObserver(GIDEvent.SYSTEM_NETWORK_CHANGE_WIFI_TO_MOB, eventListener);
        this.addObserver(GIDEvent.TIME_FREQ, eventListener);
    }

    EventObserver eventListener = new EventObserver() {
        @Override
        public void onEvent(Object sender, final Event event, Object... args) {
            // Handling runs on the TaskDispatcher, so notifyObservers returns without waiting for
            // the config fetch or the report.
            TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "onNotify()", event.getName());
                    // Only these system and timer events are filtered by process. Business events
                    // skip the check and are reported from whichever process raised them.
                    if (event == GIDEvent.BUSINESS_APP_PROCESS_START
                            || event == GIDEvent.SYSTEM_NETWORK_CHANGE_MOB_TO_WIFI
                            || event == GIDEvent.SYSTEM_NETWORK_CHANGE_TO_AVALIABLE
                            || event == GIDEvent.SYSTEM_NETWORK_CHANGE_WIFI_TO_MOB
                            || event == GIDEvent.SYSTEM_SCREEN_ON
                            || event == GIDEvent.TIME_FREQ) {

                        // 0 时更新config 功能
                        resetDailyIfNeeded(event);
                        if (!isPrimaryProcess(GIDService.this.context)) {
                            return;
                        }
                    }

                    Logger.debug(TAG, "report", event.getName(), "process", SystemUtil.getCurrentProcessName(GIDService.this.context));
                    (new GidReporter(BaiduGIDManager.getInstance().getConfig())).reportEvent(event);
                }
            }));
        }
    };

    /**
     * Only screen-on triggers the check. It compares today's day of month with the stored config
     * update day and fetches config when they differ, so a stored 14 and today's 15 triggers a
     * fetch.
     */
    private void resetDailyIfNeeded(Event event) {
        if (event != GIDEvent.SYSTEM_SCREEN_ON) {
            return;
        }
        Date date = new Date(System.currentTimeMillis());
        int curDate = date.getDate();
        if (curDate != GIDStorage.getInstance(context).getUpdateConfigDate()) {
            (new GidReporter(BaiduGIDManager.getInstance().getConfig())).fetchConfig();
        }
    }

    /**
     * Chooses one process to report system events. The current process qualifies when at most one
     * process is running, or when at most one init process is among the running ones. Otherwise
     * the comparison below decides.
     */
    private boolean isPrimaryProcess(Context context) {
        List<String> runningProcessList = SystemUtil.getRunningProcessNames(context);
        if (runningProcessList.size() <= 1) {
            Logger.debug(TAG, "runningProcessList.size() <= 1");
            return true;
        }
        Set<String> initProcessSet = SystemUtil.getInitProcessNames(context);
        Logger.debug(TAG, "initProcessSet size", initProcessSet.size());
        int initInRunningNum = 0;
        for (String initProName : initProcessSet) {
            if (runningProcessList.contains(initProName)) {
                ++initInRunningNum;
            }
        }

        //如果整机应用只有一个，则选此应用为主进程
        if (initInRunningNum <= 1) {
            Logger.debug(TAG, "initInRunningNum <= 1");
            return true;
        }
        String curProcess = SystemUtil.getCurrentProcessName(context);
        // only the first initialized process that is still running is compared
        for (String initProName :initProcessSet) {
            if (!runningProcessList.contains(initProName)) {
                continue;
            }
            if (curProcess.equals(initProName)) {
                Logger.debug(TAG, "curProcess.equals(initProName)");
                return true;
            }
            return false;
        }
        return false;
    }
}
