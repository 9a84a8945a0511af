/*
 * Process-wide holder for the connectivity receiver and the single background thread that runs its
 * work. init must come before start or stop, since both use the stored context and receiver;
 * GIDService calls init and then start from its constructor. Listeners are not stored here but
 * passed on to NetworkStateHelper.
 */
package com.baidu.pass.gid.service;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.baidu.pass.gid.base.network.NetworkStateHelper;
import com.baidu.pass.gid.base.utils.NetworkUtil;
import com.baidu.pass.ndid.base.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkEngineService implements ConnectReceiver.TaskExecutor {
    private static final String TAG = "NetworkEngineService";

    /**
     * With one thread, network checks run one at a time in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    /**
     * Holder idiom: class initialization creates the instance on the first getInstance call and
     * makes that creation thread-safe.
     */
    private static class Holder {
        public static NetworkEngineService INSTANCE = new NetworkEngineService();
    }

    public static NetworkEngineService getInstance() {
        return Holder.INSTANCE;
    }

    private NetworkEngineService() {
    }

    public void init(Context context) {
        this.context = context;
        // stop unregisters whichever receiver the latest init created.
        connectReceiver = new ConnectReceiver(this);
    }


    private ConnectReceiver connectReceiver;

    public void start() {
        Logger.info(TAG, "start()");
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectReceiver, intentFilter);
    }

    public void stop() {
        Logger.info(TAG, "stop()");
        context.unregisterReceiver(connectReceiver);
        NetworkUtil.getActiveNetworkInfo(context);

    }

    public void addNetworkChangeListener(NetworkStateHelper.NetworkChangeListener onChange) {
        NetworkStateHelper.registerListener(onChange);
    }

    @Override
    public void execute(Runnable runnable) {
        // An exception thrown by the runnable is held in the discarded Future and does not reach
        // the thread.
        executor.submit(runnable);
    }
}
