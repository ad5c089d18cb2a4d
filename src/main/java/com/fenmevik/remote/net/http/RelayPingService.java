/*
 * Service that, while started, runs a timer every five minutes to check whether the connection
 * manager is still running. When it is not, the task cancels itself and the service stops.
 * Commands arrive as intent actions from the static start and stop helpers, both of which go
 * through startService. A repeated start cancels the earlier timer first, so only one timer runs.
 */
package com.fenmevik.remote.net.http;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.connection.ConnectionManager;

import java.util.Timer;
import java.util.TimerTask;

public class RelayPingService extends Service {

    private Timer timer;
    
    public static void start(Context context)
    {
        Intent intent = new Intent(context, RelayPingService.class);
        intent.setAction("start");
        context.startService(intent);
    }
    
    public static void stop(Context context)
    {
        Intent intent = new Intent(context, RelayPingService.class);
        intent.setAction("stop");
        context.startService(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A null intent carries no command, so the timer is left as it is.
        if (intent == null)
        {
            return super.onStartCommand(intent, flags, startId);
        }

        String cmd = intent.getAction();
        if ("start".equals(cmd))
        {
            Logger.log("RelayPingService", "start ping service");
            
            if (timer != null) {
                timer.cancel();
            }
            
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.log("RelayPingService", "ping~!!!");
                    if (!ConnectionManager.getInstance().isRunning())
                    {
                        cancel();
                        // onDestroy cancels the timer, ending its thread
                        stopSelf();
                    }
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }
        else if ("stop".equals(cmd))
        {
        	Logger.log("RelayPingService", "stop ping service");
        	
            // Stop only cancels and drops the timer, and the service itself is not stopped here.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
