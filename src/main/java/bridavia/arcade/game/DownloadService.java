/*
 * Handles the "left" and "right" actions by pausing/resuming or cancelling the download held in
 * DownloadActivity's static Fetch instance. Each intent runs on the worker thread, but its work is
 * posted to the main thread. Both actions query Fetch by status and act on the last download in
 * the list returned. It depends on DownloadActivity having already set fetch.
 */
package bridavia.arcade.game;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tonyodev.fetch2.Status;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            case "left":
                // toggle: pause the running download, resume a paused one
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Both queries run every time: the running download is paused and the last
                        // paused one is resumed.
                        DownloadActivity.fetch.getDownloadsWithStatus(Status.DOWNLOADING, downloading -> {
                            if (downloading.size() > 0) {

                                int downloadID = downloading.get(downloading.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.pause(downloadID);
                            }
                        });

                        DownloadActivity.fetch.getDownloadsWithStatus(Status.PAUSED, paused -> {
                            if (paused.size() > 0) {
                                int pausedDownloadID = paused.get(paused.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.resume(pausedDownloadID);

                            }
                        });
                    }
                });
                break;
            case "right":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadActivity.fetch.getDownloadsWithStatus(Status.DOWNLOADING, downloading -> {
                            if (downloading.size() > 0) {
                                // Every download is cancelled in both branches; when one was
                                // downloading, the last one listed is also deleted.
                                DownloadActivity.fetch.cancelAll();
                                int downloadID = downloading.get(downloading.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.delete(downloadID);
                            } else {
                                DownloadActivity.fetch.cancelAll();
                            }
                        });
                        // Shown from the same main-thread runnable, whatever the query finds.
                        Toast.makeText(getBaseContext(), "Downloading Cancled", Toast.LENGTH_LONG).show();

                    }
                });
                break;
        }

    }

}
