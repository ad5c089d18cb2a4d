/*
 * Runs recent-PC reads and writes against AppPreferences on a worker thread of its own, one task
 * at a time in the order posted, and reports to the callback Handler: message 0 after loadAll,
 * with the list as obj or with no obj when nothing is stored, and message 1 after add, with the
 * added PC as obj.
 */
package com.fenmevik.remote.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenmevik.remote.data.PCItem;

import java.util.ArrayList;

public class RecentDeviceStore extends HandlerThread {
    private AppPreferences store;
    private Handler callback;
    private Handler workerHandler;

    public RecentDeviceStore(Handler callback) {
        super("RecentHandler", 1);
        store = AppPreferences.getInstance();
        this.callback = callback;
        // start must come before getLooper, which waits for the started thread's looper; the
        // worker handler then queues every task onto that one thread.
        start();
        workerHandler = new Handler(getLooper());
    }

    public void loadAll() {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                // A null callback skips the load entirely; in add the save still happens and only
                // the message is skipped.
                if (callback != null) {
                    ArrayList<PCItem> recents = store.getRecentDevices();
                    if (recents != null && recents.size() != 0) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = recents;
                        callback.sendMessage(msg);
                    } else {
                        callback.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    public void add(final PCItem recent) {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                store.saveRecentDevice(recent, false);
                if (callback != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = recent;
                    callback.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Unlike add, neither update nor removal sends a message.
     */
    public void update(final PCItem recent) {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                store.saveRecentDevice(recent, true);
            }
        });
    }

    public void remove(final PCItem item) {
        workerHandler.post(new Runnable() {
            @Override public void run() {
                store.removeRecentDevice(item);
            }
        });
    }
}
