/*
 * Runs as a started foreground service that copies batches of local snapshot files into the
 * download directory. startDownload sends a "download" Intent carrying the list, and
 * onStartCommand hands it to enqueueDownload and shows the foreground notification. Only one
 * DownloadTask runs at a time: batches that arrive meanwhile wait in pendingBatches. Each finished
 * task's onPostExecute calls startNextDownload, which starts the next batch or stops the service
 * when the queue is empty. The queue and the task field are touched only from onStartCommand and
 * onPostExecute, both on the main thread.
 */
package com.fenmevik.remote.control.snapshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StorageUtils;
import com.fenmevik.remote.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class SnapshotDownloadService extends Service {

    /**
     * Holds batches received while a task is running; startNextDownload takes them first in, first
     * out.
     */
    private Queue<ArrayList<Snapshot>> pendingBatches = new LinkedList<>();
    private NotificationManager notificationManager;

    /**
     * The task now copying a batch, or null between batches; enqueueDownload checks its status to
     * decide whether to queue.
     */
    private DownloadTask currentTask;

    /**
     * Called for each accepted batch. Reusing the same notification ID replaces the earlier
     * notification instead of adding another.
     */
    private void showForegroundNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification must name a channel, so the channel is created
            // first; the same value serves as both channel ID and notification ID.
            NotificationChannel nc = new NotificationChannel(String.valueOf(11),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            nc.setDescription(getString(R.string.notification_channel_desc));
            notificationManager.createNotificationChannel(nc);
            notification = new Notification.Builder(this, String.valueOf(11))
                    .setSmallIcon(R.drawable.stat_notify_snapshot)
                    .setColor(ResourcesCompat.getColor(getResources(), R.color.color_notification, null))
                    .setContentTitle(getString(R.string.notification_downloading))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, String.valueOf(11))
                    .setSmallIcon(R.drawable.stat_notify_snapshot)
                    .setColor(ResourcesCompat.getColor(getResources(), R.color.color_notification, null))
                    .setContentTitle(getString(R.string.notification_downloading))
                    .build();

        }

        startForeground(11, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent carries no batch, so nothing is queued and no notification is shown.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (!StringUtils.isEmpty(action)) {
            if (action.equals("download")) {
                ArrayList<Snapshot> snapshots = intent.getParcelableArrayListExtra("items");
                // A missing "items" extra is ignored, and the service is then not moved to the
                // foreground.
                if (snapshots != null) {
                    enqueueDownload(snapshots);
                    showForegroundNotification();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Entry point for callers: it packs the list under the "items" key with the "download" action
     * that onStartCommand expects.
     */
    public static void startDownload(Context context, ArrayList<Snapshot> snapshots) {
        Intent intent = new Intent(context, SnapshotDownloadService.class);
        intent.setAction("download");
        intent.putExtra("items", snapshots);
        context.startService(intent);
    }

    private void enqueueDownload(ArrayList<Snapshot> snapshots) {
        // While a task is still RUNNING, new batches are queued, so batches are copied one after
        // another rather than in parallel.
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            pendingBatches.add(snapshots);
        } else {
            currentTask = new DownloadTask(snapshots);
            currentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void startNextDownload() {
        Logger.log("SnapshotDownloadService", "download next");
        // Runs from the finished task's onPostExecute. currentTask is cleared first so that
        // enqueueDownload starts the polled batch at once instead of queueing it behind the
        // finished task.
        currentTask.cancel(true);
        currentTask = null;
        ArrayList<Snapshot> next = pendingBatches.poll();
        if (next != null) {
            enqueueDownload(next);
        } else {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        ArrayList<Snapshot> snapshots;

        DownloadTask(ArrayList<Snapshot> snapshots) {
            this.snapshots = snapshots;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Each source file is copied under its own name into this directory, replacing any
            // file of that name. An IOException deletes the partly written copy, marks the batch
            // as failed and moves on, so one bad file does not stop the rest.
            File dir = StorageUtils.getDownloadDir();
            boolean success = true;
            for (Snapshot snapshot : snapshots) {
                Logger.log("SnapshotDownloadService", "download : " + snapshot.path);
                File src = new File(snapshot.path);

                File dest = new File(dir, src.getName());
                try {
                    copyFile(src, dest);
                    // A successful copy is announced to the media scanner so the new file can be
                    // indexed.
                    if (dest.exists()) {
                        Uri uri = Uri.parse("file://" + dest.getPath());
                        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(uri);
                        sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (dest.exists()) {
                        dest.delete();
                    }
                    success = false;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The toast appears only when no file in the batch threw; the next batch starts either
            // way.
            if (success) {
                Toast.makeText(GRApplication.getInstance(), R.string.alert_pc_snapshot_saved, Toast.LENGTH_SHORT).show();
            }
            startNextDownload();
        }

        private void copyFile(File src, File dest) throws IOException {
            // A missing source returns without writing anything, so doInBackground does not count
            // it as a failure.
            if (!src.exists()) return;
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buf = new byte[8192];
                int length = 0;
                // read returns -1 at end of file, which ends the loop.
                while ((length = in.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }
            } finally {
                if (in != null) in.close();
                if (out != null) out.close();
            }
        }
    }
}
