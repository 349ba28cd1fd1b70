/*
 * Shows a game's preview images and ads, and starts a ROM download only after the user earns a
 * rewarded video ad. onCreate reads the "text" and "url" extras and derives the base file name
 * that names both the preview images and the download. Tapping the download button shows the
 * rewarded ad, loading it first if needed; onRewarded sets a flag, and onRewardedVideoAdClosed
 * checks it before configuring Fetch and starting MyService. Progress and failure reach the screen
 * as local "FileDownloaded" broadcasts, received only between onStart and onStop. The static fetch
 * field set here is the instance DownloadService later reads.
 */
package bridavia.arcade.game;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.koushikdutta.ion.Ion;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.File;

public class DownloadActivity extends AppCompatActivity implements RewardedVideoAdListener {
    private AdView mAdView;
    private RewardedVideoAd mRewardedVideoAd;
    ImageView image1, image2, dlButton;
    /**
     * Base name of the ROM (file name up to its first dot), shared by the preview image URLs and
     * the download file name.
     */
    String beforeFirstDot;
    String name;
    ProgressBar mProgressBar;
    LinearLayout downloadingLayout;
    TextView romPercentage, romSize;
    String imageURL = "http://roms.example:25461/roms/img/";
    File file;
    /**
     * Static so DownloadService can reach the same Fetch instance; both stay null until a rewarded
     * download has started once.
     */
    public static Request request;
    public static Fetch fetch;
    String url;
    /**
     * Set by onRewarded and read when the ad closes, because closing alone does not mean the
     * reward was earned.
     */
    boolean reward = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        Drawable colorDrawable = getResources().getDrawable(R.drawable.green_gradient);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(colorDrawable);
        }
        setContentView(R.layout.activity_download);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        dlButton = findViewById(R.id.dlButton);
        romPercentage = findViewById(R.id.romPercentage);
        downloadingLayout = findViewById(R.id.downloadingLayout);
        mProgressBar = findViewById(R.id.progress);
        romSize = findViewById(R.id.romSize);
        name = getIntent().getStringExtra("text");
        // Wraps the title in a white font tag so it reads on the green gradient bar.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + name + "</font>"));
        url = getIntent().getStringExtra("url");
        // lastIndexOf returns -1 when there is no slash, so the +1 makes the whole URL the file
        // name.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        String[] filebeforefirstdot = filename.split("\\.");
        // Example: "…/pacman.v2.zip" gives "pacman.v2.zip", split on dots gives "pacman", so
        // images load "pacman-1.png" and "pacman-2.png".
        beforeFirstDot = filebeforefirstdot[0];
        // The same drawable stands in while loading and on error, so a missing image never leaves
        // the view blank.
        Ion.with(image1).placeholder(R.drawable.cadillac).error(R.drawable.cadillac)
                .load(imageURL + beforeFirstDot + "-1.png");
        Ion.with(image2).placeholder(R.drawable.cadillac).error(R.drawable.cadillac)
                .load(imageURL + beforeFirstDot + "-2.png");
        mAdView = findViewById(R.id.adViewDownload);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        loadNativeAd();


        dlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An already loaded ad is shown at once; otherwise a dialog covers the wait while
                // a load is requested.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    // onRewardedVideoAdLoaded and onRewardedVideoAdFailedToLoad check this dialog,
                    // which is how they tell the load came from this tap.
                    progressDialog = new ProgressDialog(DownloadActivity.this);
                    progressDialog.setMessage("loading");
                    progressDialog.show();
                    mRewardedVideoAd.loadAd(getResources().getString(R.string.admob_rewarded),
                            new AdRequest.Builder().build());
                }

            }
        });
    }

    public void loadNativeAd() {
        // Initializes the ads SDK with the app ID before building the native ad loader.
        MobileAds.initialize(this, getResources().getString(R.string.AdmobAppID));
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.admob_native_download))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Each loaded ad is put into the same template, so with two requested the
                        // later one replaces the earlier.
                        TemplateView template = findViewById(R.id.my_template_download);
                        template.setNativeAd(unifiedNativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                })
                .build();
        // Requests two native ads in one call.
        adLoader.loadAds(new AdRequest.Builder().build(), 2);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                downloadReceiver);
    }

    @Override
    protected void onStop() {
        unregisterDownloadReceiver();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registered before super and removed in onStop, so progress updates only reach a started
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadReceiver, new IntentFilter("FileDownloaded"));
        super.onStart();
    }

    public boolean checkServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("progress")) {

                int progress = intent.getIntExtra("progress", 0);
                long size = intent.getLongExtra("fileLength", 0);
                // Byte counts are divided by 1048576 (2^20) and truncated to whole megabytes, e.g.
                // 5767168 bytes shows as 5.
                int sizeDownloaded = (int) (intent.getLongExtra("current", 0) / 1048576);
                int sizeInMb = (int) (size / 1048576);
                romPercentage.setText("Rom is downloading " + progress + "%");
                if (!isFinishing() && mProgressBar != null) {
                    // Only positive progress moves the bar and size text; zero leaves them as they
                    // were.
                    if (progress > 0) {
                        mProgressBar.setProgress(progress);
                        romSize.setText(sizeDownloaded + "/" + sizeInMb + "MB");
                    }
                    // negative progress means unknown size: show an indeterminate loader
                    mProgressBar.setIndeterminate(progress < 0);

                }
            } else {
                if (intent.hasExtra("fail")) {
                    // The default true applies only if "fail" is present but not a boolean, since
                    // hasExtra was checked.
                    boolean fail = intent.getBooleanExtra("fail", true);
                    if (fail) {
                        Toast.makeText(DownloadActivity.this, "Downloading failed", Toast.LENGTH_LONG).show();
                        if (!isFinishing()) {
                            Toast.makeText(context, "!isFinnishing", Toast.LENGTH_SHORT).show();
                        }
                        // After a failure no further broadcasts are handled until onStart
                        // registers the receiver again.
                        unregisterDownloadReceiver();
                    }
                }
            }

        }

    };

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the ad only when the dialog from the button's fallback path is up, and dismisses
        // it first.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (reward) {
            // A running MyService blocks a second download; reward is only cleared in the other
            // branch, so it stays set here.
            if (checkServiceRunning(MyService.class)) {
                Toast.makeText(this, "File is already downloading", Toast.LENGTH_LONG).show();
            } else {
                reward = false;
                // Allows up to three concurrent downloads.
                FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(getApplicationContext())
                        .setDownloadConcurrentLimit(3)
                        .build();
                fetch =  Fetch.Impl.getInstance(fetchConfiguration);
                downloadingLayout.setVisibility(View.VISIBLE);
                String destination_path = Environment.getExternalStorageDirectory() + "/roms/";
                // The zip is saved as the base name plus ".zip" under a "roms" folder on external
                // storage.
                file = new File(destination_path, beforeFirstDot + ".zip");
                String downloadUrl = "http://roms.example:25461/roms/" + beforeFirstDot + ".zip";
                // The request is only stored in the static field; the service gets the URL and
                // target path as intent extras instead.
                request = new Request(downloadUrl, Uri.fromFile(file));
                request.setPriority(Priority.HIGH);
                request.setNetworkType(NetworkType.ALL);
                Intent intent = new Intent(this, MyService.class);
                intent.putExtra("url", downloadUrl);
                // The id extra is always 1.
                intent.putExtra("id", 1);
                intent.putExtra("MY_FILE_STRING", file.toString());
                intent.putExtra("fileName", name);
                startService(intent);

            }
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.v("rewardfailed", errorCode + "");
        // Only a load started by the button has a showing dialog, so only that case gets the retry
        // toast.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            Toast.makeText(this, "No Fill, Try again after few sec", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Called when the viewer earns the reward, before the ad closes; onRewardedVideoAdClosed
        // reads the flag.
        reward = true;
    }
}
