/*
 * Android broadcast receiver that accepts broadcasts but takes no action on any received intent.
 */
package com.baidu.pass.ndid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收器
 */
public class BaiduNDIDReceiver extends BroadcastReceiver {

    /**
     * Neither argument is read, so any intent, including one with no action, has no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 收到广播后不做任何处理
    }
}
