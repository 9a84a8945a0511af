/*
 * Listens for connectivity-change broadcasts and passes the network-state check to an injected
 * executor, so the check runs off the broadcast thread.
 */
package com.baidu.pass.gid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.pass.gid.base.network.NetworkStateHelper;

public class ConnectReceiver extends BroadcastReceiver {

    /**
     * NetworkEngineService implements this interface with a single background thread.
     */
    public interface TaskExecutor {
        void execute(Runnable runnable);
    }

    public TaskExecutor taskWorker;

    public ConnectReceiver(TaskExecutor taskWorker){
        this.taskWorker = taskWorker;
    }

    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            taskWorker.execute(new Runnable() {
                @Override
                public void run() {
                    // 处理网络状态变化
                    NetworkStateHelper.checkNetworkState(context);
                }
            });
        }

    }
}
