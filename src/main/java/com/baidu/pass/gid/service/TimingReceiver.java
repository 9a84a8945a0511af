/*
 * Turns the frequency alarm and screen-on broadcasts into GIDService events. On each frequency
 * alarm it first schedules the next one from the stored interval, which makes the one-shot alarm
 * from GIDService repeat, and then raises TIME_FREQ. Screen-on raises SYSTEM_SCREEN_ON, and other
 * actions are ignored.
 */
package com.baidu.pass.gid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.base.utils.Logger;

import java.util.Calendar;

public class TimingReceiver extends BroadcastReceiver {
    public static final String TAG = "GidTimingReceiver";

    /**
     * 时间间隔
     */
    public static final String ACTION_HOURS_FREQUENCY = "com.baidu.pass.gid.ACTION_HOURS_FREQUENCY";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "TimingReceiver.onReceive()");
        String action = intent.getAction();
        if (null == action){
            Logger.info(TAG, "TimingReceiver.onReceive() action null");
            return;
        }
        if (ACTION_HOURS_FREQUENCY.equals(action)) {
            // The interval is read again on each firing, so a changed stored frequency applies
            // from the next alarm.
            int freqTime = GIDStorage.getInstance(context).getOptions().getFreqTime();
            GIDService.addAlarm(context, ACTION_HOURS_FREQUENCY, Calendar.HOUR, freqTime);

            // If this process has no service yet, getInstance builds it here, which also registers
            // another receiver and sets an alarm.
            GIDService.getInstance(context).notifyEvent(GIDEvent.TIME_FREQ);
        }else if (Intent.ACTION_SCREEN_ON.equals(action)){
            GIDService.getInstance(context).notifyEvent(GIDEvent.SYSTEM_SCREEN_ON);
        }

    }
}
