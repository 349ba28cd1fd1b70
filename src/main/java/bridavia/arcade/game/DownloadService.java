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
                        DownloadActivity.fetch.getDownloadsWithStatus(Status.DOWNLOADING, listF -> {
                            if (listF.size() > 0) {

                                int downloadID = listF.get(listF.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.pause(downloadID);
                            }
                        });

                        DownloadActivity.fetch.getDownloadsWithStatus(Status.PAUSED, listP -> {
                            if (listP.size() > 0) {
                                int downloadIDP = listP.get(listP.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.resume(downloadIDP);

                            }
                        });
                    }
                });
                break;
            case "right":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadActivity.fetch.getDownloadsWithStatus(Status.DOWNLOADING, listF -> {
                            if (listF.size() > 0) {
                                DownloadActivity.fetch.cancelAll();
                                int downloadID = listF.get(listF.size() - 1).getRequest().getId();
                                DownloadActivity.fetch.delete(downloadID);
                            } else {
                                DownloadActivity.fetch.cancelAll();
                            }
                        });
                        Toast.makeText(getBaseContext(), "Downloading Cancled", Toast.LENGTH_LONG).show();

                    }
                });
                break;
        }

    }

}
