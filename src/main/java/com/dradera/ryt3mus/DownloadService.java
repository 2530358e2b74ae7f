/*
 * Runs downloads as a foreground service, started by intents that carry a DownloadItem and an
 * action code. onStartCommand reads the item and its options, then either starts a DownloadTask on
 * a three-thread pool or cancels one, looked up by key. Codes come in pairs: the first uses the
 * bare item id as key, the second the id plus a string-resource suffix. The task map and executor
 * are static and created in onCreate, so pauseAll can reach running tasks from outside. Each
 * cancel removes the map entry, calls stopSelf with the task's start id, and drops the
 * notification once the map is empty.
 */
package com.dradera.ryt3mus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ironsource.sdk.mediation.R;
import com.liulishuo.okdownload.OkDownload;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {

    public static Map<Integer, Target> targets = new HashMap<>();
    private static ThreadPoolExecutor executor;
    /**
     * One item can have two entries at once, one under its bare id and one under its id plus the
     * suffix.
     */
    private static Map<String, DownloadTask> tasks;

    /**
     * Besides removing the map entry, this cancels the OkDownload transfer by the task's download
     * id, removes the task from the executor queue if it has not started yet, and stops and
     * releases it.
     */
    private void cancelConvertTask(DownloadItem item, int action) {
        if (item == null) {
            return;
        }

        // For an id of 42, code 9 looks up "42", and code 10 looks up "42" followed by the suffix
        // string.
        DownloadTask task = tasks.get(item.id + (action == 9 ? Constants.emptyString : StringResources.get(this, 2131952108)));
        if (task != null) {
            tasks.remove(item.id + (action == 9 ? Constants.emptyString : StringResources.get(this, 2131952108)));
            OkDownload.with().downloadDispatcher().cancel(task.downloadId);
            executor.remove(task);
            task.stopTask();
            task.releaseResources();
            // stopSelf(startId) stops the service only if this is the most recent start id, so
            // later commands keep it alive.
            stopSelf(task.startId);
        }

        stopIfNoTasks();
    }

    /**
     * Id 1 is the same notification id passed to startForeground; the service itself keeps running
     * until a stopSelf call matches the last start id.
     */
    private void stopIfNoTasks() {
        if(tasks.size() == 0) {
            stopForeground(true);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
            mNotificationManager.cancel(1);
        }
    }

    private void createChannel() {
        // Notification channels exist only from API 26. Repeated calls with the same channel id
        // do not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = StringResources.get(this, 2131952474);
            String description = StringResources.get(this, 2131951839);

            NotificationChannel mChannel = new NotificationChannel(StringResources.get(this, 2131951766), name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    private Notification buildNotification() {
        int pendingFlags = Utils.pendingIntentFlags(0);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), pendingFlags);

        // The channel id must match the one registered in createChannel for the notification to
        // post on API 26 and later.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, StringResources.get(this, 2131951766));
        notification.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(StringResources.get(this, R.string.app_name))
                .setContentText(StringResources.get(this, 2131951929))
                .setContentIntent(contentIntent);
        return notification.build();
    }

    /**
     * Being static, this needs no service reference; tasks is null before the first onCreate,
     * which the null check covers. The values are iterated in place, so pause() must not modify
     * the map.
     */
    static void pauseAll() {
        Map<String, DownloadTask> runningTasks = tasks;
        if (runningTasks != null && runningTasks.size() > 0) {
            for (DownloadTask task : tasks.values()) {
                task.pause();
            }
        }
    }

    /**
     * While a task sits in the map under its key, a repeated start for that key is ignored. action
     * == 1 selects both the bare key and the boolean passed to DownloadTask. prepare() runs on the
     * calling thread before the task is queued.
     */
    private void startDownload(DownloadItem item, int action, int startId) {
        DownloadTask task = tasks.get(item.id + (action == 1 ? Constants.emptyString : StringResources.get(this, 2131952108)));
        if (task == null) {
            task = new DownloadTask(item, action == 1, this, startId);
            tasks.put(item.id + (action == 1 ? Constants.emptyString : StringResources.get(this, 2131952108)), task);
            task.prepare();
            executor.execute(task);
        }
    }

    /**
     * Codes 5 and 6 select the bare and suffixed key. Only the map entry and the start id are
     * released here; the executor and the task are left alone.
     */
    void cancelMp3Task(DownloadItem item, int action) {
        if (item == null) {
            return;
        }

        DownloadTask task = tasks.get(item.id + (action == 5 ? Constants.emptyString : StringResources.get(this, 2131952108)));
        if (task != null) {
            tasks.remove(item.id + (action == 5 ? Constants.emptyString : StringResources.get(this, 2131952108)));
            stopSelf(task.startId);
        }

        stopIfNoTasks();
    }

    /**
     * executor.remove succeeds only for a task still waiting in the queue; a task that is already
     * running continues.
     */
    void cancelVideoTask(DownloadItem item, int action) {
        if (item == null) {
            return;
        }

        DownloadTask task = tasks.get(item.id + (action == 7 ? Constants.emptyString : StringResources.get(this, 2131952108)));
        if (task != null) {
            tasks.remove(item.id + (action == 7 ? Constants.emptyString : StringResources.get(this, 2131952108)));
            executor.remove(task);
            stopSelf(task.startId);
        }

        stopIfNoTasks();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The channel is created before startForeground, as API 26 and later require. Exceptions are
     * caught so the executor and map are still created; without them every later command would
     * fail on null.
     */
    @Override
    public void onCreate() {
        createChannel();
        try {
            startForeground(1, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Core and maximum size are both 3 with an unbounded queue, so at most three tasks run at
        // once and the rest wait; the one-second keep-alive does not apply to core threads by
        // default.
        executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, queue);
        tasks = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already handed over still run; the threads end after them.
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent fastAddIntent, int flags, int startId) {
        // A null intent goes straight to the default Service handling, without entering the
        // foreground.
        if(fastAddIntent==null) {
            return super.onStartCommand(null, flags, startId);
        }

        // Repeated on every command so the service is in the foreground whenever it handles one;
        // failures are only logged.
        try {
            createChannel();
            startForeground(1, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadItem item = (DownloadItem) fastAddIntent.getSerializableExtra(StringResources.get(this, 2131951995));
        if (item == null) {
            // Nothing is started; the notification is dropped if no tasks remain.
            stopIfNoTasks();
            return START_NOT_STICKY;
        }

        // The fallback values, 0 for the action (which hits the default case), -1 and 1, match the
        // DownloadItem field defaults.
        int action = fastAddIntent.getIntExtra(StringResources.get(this, 2131951958), 0);
        int forcedConverter = fastAddIntent.getIntExtra(StringResources.get(this, 2131952535), -1);
        int forcedQuality = fastAddIntent.getIntExtra(StringResources.get(this, 2131952363), 1);
        // These values are set on the item before the switch, so cancel commands write them too.
        item.forcedConverter = forcedConverter;
        item.forcedQuality = forcedQuality;
        switch (action) {
            case 1:
            case 2:
                startDownload(item, action, startId);
                // START_REDELIVER_INTENT makes the system resend this intent if the process dies
                // before stopSelf is called for this start id, which runs the start path again.
                return START_REDELIVER_INTENT;
            case 7:
            case 8:
                cancelVideoTask(item, action);
                return START_NOT_STICKY;
            case 9:
            case 10:
                cancelConvertTask(item, action);
                return START_NOT_STICKY;
            case 5:
            case 6:
                cancelMp3Task(item, action);
                return START_NOT_STICKY;
            default:
                return START_NOT_STICKY;
        }
    }
}
