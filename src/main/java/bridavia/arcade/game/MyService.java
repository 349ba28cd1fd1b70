/*
 * Runs one download of the request held in DownloadActivity as a foreground service and mirrors
 * its state in a custom notification with id 727. onCreate builds the notification and enters the
 * foreground. onStartCommand reads the intent extras, enqueues the request on the shared
 * DownloadActivity.fetch instance and, once it is enqueued, adds a listener and an observer for
 * that request's id. Progress goes out as local "FileDownloaded" broadcasts and into the
 * notification views. A failed enqueue, an error, cancellation, removal, deletion or completion
 * ends the service through stopSelf, and onDestroy then clears and closes the shared Fetch
 * instance.
 */
package bridavia.arcade.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service implements FetchObserver<Download>{

    /**
     * Holds the custom notification views. startAppInForeground sets it, and the pause and resume
     * callbacks change its button label before posting notification again.
     */
    RemoteViews contentView ;
    public int counter = 0;
    private Timer timer;
    private TimerTask timerTask;
    Intent leftIntent;

    NotificationCompat.Builder  mBuilder;
    /**
     * notification and notificationManager are set by startAppInForeground or rebuildNotification.
     * The listener callbacks read them when they post or cancel id 727.
     */
    Notification notification; NotificationManager notificationManager;
    /**
     * Kept in a field so onDestroy can unregister it. It stays null if the enqueue never
     * succeeded.
     */
    FetchListener fetchListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground here, before onStartCommand, means notification, contentView
        // and notificationManager are set before any listener can fire.
        startAppInForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final String url = intent.getStringExtra("url");
        // Defaults to 0 when the extra is absent. This is the caller's own id, sent back in each
        // progress broadcast, and is not the Fetch download id.
        final int id = intent.getIntExtra("id",0);
        // The "MY_FILE_STRING" extra must be present, because new File(null) throws
        // NullPointerException before anything is enqueued.
        final File myFile = new File(intent.getStringExtra("MY_FILE_STRING"));
        // Used as the label in the notification text while progress is reported.
        final String fileName = intent.getStringExtra("fileName");


        // The request comes from DownloadActivity.request, not from the url extra. The success
        // lambda receives the enqueued request, and the listener filters events by its id.
        DownloadActivity.fetch.enqueue(DownloadActivity.request, updatedRequest -> {
            //Request successfully enqueued for download

            fetchListener = new FetchListener() {

                @Override
                public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
                }

                @Override
                public void onWaitingNetwork(@NotNull Download download) {

                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    // Every callback that acts compares ids first. With downloads 5 and 9 on the
                    // shared instance, a service that enqueued 9 ignores each event for 5.
                    if (download.getId() != updatedRequest.getId()) return;
                    // DownloadActivity shows "Downloading failed" for this broadcast.
                    Intent failIntent = new Intent("FileDownloaded");
                    // The "fail" extra marks this broadcast as an error rather than progress. No
                    // progress extras are sent with it.
                    failIntent.putExtra("fail", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failIntent);
                    // Cancels the progress notification, then stops the service, which leads to
                    // onDestroy.
                    notificationManager.cancel(727);
                    stopSelf();
                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    if (download.getId() != updatedRequest.getId()) return;
                    // Receivers must use the action "FileDownloaded" and the exact extra keys
                    // below.
                    Intent progressIntent = new Intent("FileDownloaded");

                    // 0 to 100 for the bar and the text, or -1 while the total size is unknown.
                    int progress  = download.getProgress();

                    // fileLength is the total size in bytes and current is the bytes received so
                    // far. Both are longs, so receivers must read them with getLongExtra.
                    progressIntent.putExtra("fileLength", download.getTotal());
                    progressIntent.putExtra("current", download.getDownloaded());
                    progressIntent.putExtra("progress", progress);
                    // The caller's id from the start intent, so a receiver can tell which start
                    // request this progress belongs to.
                    progressIntent.putExtra("id", id);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);

                    // notification.contentView is the same RemoteViews object as contentView, so
                    // changes made through either show on the next notify with id 727.
                    notification.contentView.setProgressBar(R.id.progress,100, progress,false);
                    // For fileName "dino.zip" and progress 42 this reads "dino.zip is Downloading
                    // 42%".
                    notification.contentView.setTextViewText(R.id.romPercentage,fileName+" is Downloading "+progress+"%");

                    // Posting again with the same id 727 replaces the shown notification instead
                    // of adding a second one.
                    notificationManager.notify(727,notification);

                }

                @Override
                public void onPaused(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    Toast.makeText(MyService.this, "Downloading Pauesd", Toast.LENGTH_LONG).show();
                    // Only the label changes. The button's PendingIntent still sends action "left"
                    // to DownloadService, and onResumed sets the label back to "Pause".
                    contentView.setTextViewText(R.id.pausebutton,"Resume");
                    notificationManager.notify(727,notification);
                }

                @Override
                public void onResumed(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    Toast.makeText(MyService.this, "Downloading Resumed", Toast.LENGTH_LONG).show();
                    contentView.setTextViewText(R.id.pausebutton,"Pause");
                    notificationManager.notify(727,notification);
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    // Cancellation, removal and deletion all end the same way: the notification is
                    // removed and the service stops.
                    notificationManager.cancel(727);
                    stopSelf();
                }

                @Override
                public void onRemoved(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    notificationManager.cancel(727);
                    stopSelf();
                }

                @Override
                public void onDeleted(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    notificationManager.cancel(727);
                    stopSelf();
                }

                @Override
                public void onCompleted(@NotNull Download download) {
                    if (download.getId() != updatedRequest.getId()) return;
                    // Unlike the other end states, completion stops the service without first
                    // cancelling id 727.
                    stopSelf();
                }

                @Override
                public void onAdded(@NotNull Download download) {

                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

                }
            };

            // This is registered on the shared instance, so it hears events from every download
            // there; each callback above skips those of other requests.
            DownloadActivity.fetch.addListener(fetchListener);
            // Registers this service as an observer of that download only, so onChanged shows a
            // toast for each reason reported for it.
            DownloadActivity.fetch.attachFetchObserversForDownload(updatedRequest.getId(), MyService.this);




        }, error -> {
            //An error occurred enqueuing the request.
            notificationManager.cancel(727);
            // After a failed enqueue no listener was created, so onDestroy skips removeListener
            // because fetchListener is still null.
            stopSelf();
        });

        // After the process is killed the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeAll clears every download on the shared instance, not only this service's request.
        // The listener is removed before close. Once closed, DownloadActivity.fetch cannot serve
        // another enqueue until it is replaced.
        DownloadActivity.fetch.removeAll();
        if (fetchListener != null) DownloadActivity.fetch.removeListener(fetchListener);
        DownloadActivity.fetch.close();
        stopTimerTask();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so this runs only as a started service.
        return null;
    }


    /**
     * Cancels the timer and clears the field, so a second call finds null and does nothing.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }



    /**
     * Builds the views and the notification, stores them in the shared fields and promotes the
     * service with startForeground under id 727.
     */
    private void startAppInForeground() {
        // The pause and cancel buttons start DownloadService with actions "left" and "right".
        // Request codes 0 and 1 keep their PendingIntents apart, and FLAG_CANCEL_CURRENT replaces
        // any earlier cancel PendingIntent instead of updating it.
        leftIntent = new Intent(this, DownloadService.class);
        leftIntent.setAction("left");
        Intent rightIntent = new Intent(this, DownloadService.class);
        rightIntent.setAction("right");
        // This local shadows the field, and the field stays null until it is copied in just before
        // startForeground.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // The builder is given "notify_001", but on API 26 and above setChannelId below switches
        // it to "channel_id".
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        contentView = new RemoteViews(getPackageName(), R.layout.my_notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setOnClickPendingIntent(R.id.pausebutton, PendingIntent.getService(this, 0, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.cancel_button00, PendingIntent.getService(getApplicationContext(), 1, rightIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        Notification foregroundNote = mBuilder.build();
        foregroundNote.flags = Notification.FLAG_AUTO_CANCEL;
        // setContent keeps a reference to contentView, so the texts set on it next still reach the
        // notification built afterwards.
        mBuilder.setContent(contentView);

        contentView.setTextViewText(R.id.romPercentage,"Rom is Downloading 0%");
        contentView.setTextViewText(R.id.pausebutton,"Pause");
        contentView.setTextViewText(R.id.romsize,"");
        contentView.setProgressBar(R.id.progress,100,0,false);




        // Notification channels exist only from API 26. Creating "channel_id" again on each start
        // does not make a duplicate channel, and its low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("channel_id");
        }



        notification = mBuilder.build();
        // The views are kept on the notification so listeners can edit them in place and re-post
        // notification.
        notification.contentView = contentView;
        this.notificationManager = notificationManager;

        // startForeground posts id 727 and marks the service as foreground. The notify call after
        // it posts the same object under the same id.
        startForeground(727,notification);
        notificationManager.notify(727, notification);


    }


    /**
     * Builds the same notification without calling startForeground. It replaces mBuilder,
     * contentView, notification and notificationManager, so later listener updates target the
     * new views.
     */
    private Notification rebuildNotification() {

        Intent leftIntent = new Intent(this, DownloadService.class);
        leftIntent.setAction("left");
        Intent rightIntent = new Intent(this, DownloadService.class);
        rightIntent.setAction("right");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        contentView = new RemoteViews(getPackageName(), R.layout.my_notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setOnClickPendingIntent(R.id.pausebutton, PendingIntent.getService(this, 0, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.cancel_button00, PendingIntent.getService(getApplicationContext(), 1, rightIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        Notification foregroundNote = mBuilder.build();
        foregroundNote.flags = Notification.FLAG_AUTO_CANCEL;
        mBuilder.setContent(contentView);

        contentView.setTextViewText(R.id.romPercentage,"Rom is Downloading 0%");
        contentView.setTextViewText(R.id.pausebutton,"Pause");
        contentView.setTextViewText(R.id.romsize,"");
        contentView.setProgressBar(R.id.progress,100,0,false);




        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("channel_id");
        }



        notification = mBuilder.build();
        notification.contentView = contentView;
        this.notificationManager = notificationManager;


        notificationManager.notify(727, notification);
        return notification;


    }


    @Override
    public void onChanged(Download download, @NotNull Reason reason) {
        // reason.name() is the enum constant's name, shown as a short toast for each change the
        // observer reports.
        Toast.makeText(this, reason.name(), Toast.LENGTH_SHORT).show();
    }

}
