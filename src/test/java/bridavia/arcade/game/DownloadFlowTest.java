/*
 * Runs DownloadActivity and MyService under Robolectric against a local RomServer that serves
 * stubs/www, and checks screenshots, the rewarded-ad gate, progress on screen and in notification
 * 727, the notification's pause, resume and cancel buttons, and that a finished ROM shows as
 * present in MainActivity. open starts the server once per test and builds the screen, tapDownload
 * clicks the button and waits for the recorded service start, and download feeds that intent to a
 * MyService that the test drives itself. Looping.until keeps the main looper turning while the
 * server and download threads work, and stopServer shuts the server after each test.
 */
package bridavia.arcade.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import stubs.server.RomServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File roms = new File(Environment.getExternalStorageDirectory(), "roms");
    private final File mslug = new File(roms, "mslug.zip");
    /**
     * The bytes the server hands out for mslug.zip, so that each finished download can be compared
     * byte for byte; if the file cannot be read, every test fails at construction with an
     * AssertionError.
     */
    private final byte[] served = read("stubs/www/roms/mslug.zip");
    private RomServer server;
    private DownloadActivity screen;

    @After
    public void stopServer() {
        // Every test calls open, so server is set here; a test that never did would fail here with
        // a NullPointerException.
        server.stop();
        server = null;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tests that must act while a download is still running pass a rate of 1000, and the others
     * pass 0.
     */
    private DownloadActivity open(String name, String rom, int rate) throws Exception {
        // Only the first open in a test starts the server, so a second open, as for sf2, reuses it
        // with the first rate.
        if (server == null) {
            server = RomServer.start(Path.of("stubs/www"), rate);
        }
        Intent intent = new Intent(app, DownloadActivity.class).putExtra("text", name)
                .putExtra("url", new File(roms, rom + ".zip").getPath());
        // Kept in screen because the helpers and assertions read views of the most recently opened
        // activity.
        return screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    /** Taps the download button, the rewarded ad plays to its end, and MyService is started. */
    private Intent tapDownload() throws Exception {
        screen.findViewById(R.id.dlButton).performClick();
        return serviceStarted();
    }

    private Intent serviceStarted() throws Exception {
        // Peeking first waits until a start is recorded, and getNextStartedService then consumes
        // it, so the next call waits for a new start.
        Looping.until(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<MyService> download(String name, String rom, int rate) throws Exception {
        open(name, rom, rate);
        // Robolectric only records service starts, so the test builds MyService itself with the
        // captured intent and runs create and one start command with start id 1.
        return Robolectric.buildService(MyService.class, tapDownload()).create().startCommand(0, 1);
    }

    private Notification notification() {
        // Returns null when no notification 727 is posted, which the failure and cancel tests rely
        // on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(727);
    }

    private String notificationText(int id) {
        // contentView is a RemoteViews, so it is inflated into a throwaway FrameLayout before its
        // TextViews can be read.
        View views = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    /** Taps a button of notification 727: DownloadService gets the intent of its PendingIntent. */
    private void tapNotification(int requestCode, String action) {
        Intent intent = new Intent(app, DownloadService.class).setAction(action);
        // FLAG_NO_CREATE returns only a PendingIntent already made with this request code and
        // action, so this finds the one the service attached to the button: code 0 with left for
        // pause and resume, code 1 with right for cancel.
        PendingIntent pending = PendingIntent.getService(app, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
        Robolectric.buildService(DownloadService.class, shadowOf(pending).getSavedIntent()).create().startCommand(0, 1);
    }

    /** Draws the image, as Ion loads it only then, and gives the colour at its centre. */
    private int drawn(ImageView image) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.layout(0, 0, 100, 100);
        image.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    @Test
    public void screenShowsTheNameAndTheServersScreenshots() throws Exception {
        open("Metal Slug", "mslug", 0);
        assertEquals("Metal Slug", screen.getSupportActionBar().getTitle().toString());
        ImageView image1 = screen.findViewById(R.id.image1);
        ImageView image2 = screen.findViewById(R.id.image2);
        // Expected width is that of the screenshot file on disk; both image views must end up
        // holding a drawable of that width.
        int shot = BitmapFactory.decodeFile("stubs/www/roms/img/mslug-1.png").getWidth();
        Looping.until(() -> {
            drawn(image1);
            drawn(image2);
            return image1.getDrawable().getIntrinsicWidth() == shot && image2.getDrawable().getIntrinsicWidth() == shot;
        });

        open("Street Fighter II", "sf2", 0);
        ImageView missing = screen.findViewById(R.id.image1);
        // The colour check counts only after a full second, so the image must still show the fixed
        // colour at its centre once the server has had time to answer for sf2.
        long answered = System.currentTimeMillis() + 1000;
        Looping.until(() -> System.currentTimeMillis() > answered && drawn(missing) == Color.parseColor("#8d6e63"));
    }

    @Test
    public void rewardedAdStartsTheDownloadService() throws Exception {
        open("Metal Slug", "mslug", 0);
        screen.findViewById(R.id.dlButton).performClick();
        // The loading dialog appears right after the tap and must be hidden again once the ad has
        // completed and the service has started.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("loading", shadowOf(loading).getMessage().toString());
        Intent service = serviceStarted();
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadingLayout).getVisibility());
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://roms.example:25461/roms/mslug.zip", service.getStringExtra("url"));
        assertEquals(mslug.toString(), service.getStringExtra("MY_FILE_STRING"));
        assertEquals("Metal Slug", service.getStringExtra("fileName"));

        // Reporting MyService as running makes the next tap give the already-downloading toast
        // instead of starting a second service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        screen.findViewById(R.id.dlButton).performClick();
        Looping.until(() -> ShadowToast.showedToast("File is already downloading"));

        screen.findViewById(R.id.dlButton).performClick();
        // The third tap's ad load is failed by hand with code 3, which must give the no-fill
        // toast.
        screen.onRewardedVideoAdFailedToLoad(3);
        assertTrue(ShadowToast.showedToast("No Fill, Try again after few sec"));
    }

    @Test
    public void progressReachesTheScreenAndTheNotification() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 0);
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertArrayEquals(served, Files.readAllBytes(mslug.toPath()));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        assertEquals("Rom is downloading 100%", ((TextView) screen.findViewById(R.id.romPercentage)).getText().toString());
        assertEquals("0/0MB", ((TextView) screen.findViewById(R.id.romSize)).getText().toString());
        assertEquals("Metal Slug is Downloading 100%", notificationText(R.id.romPercentage));

        // A second download, for sf2, must end in the failure toast with notification 727 removed.
        download("Street Fighter II", "sf2", 0);
        Looping.until(() -> ShadowToast.showedToast("Downloading failed"));
        assertNull(notification());
    }

    @Test
    public void otherDownloadsLeaveTheServicesOwnAlone() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 1000);
        // Waits for the first bytes so that the extra request overlaps the service's running
        // download.
        Looping.until(() -> mslug.length() > 0);
        // A request enqueued from outside on the shared static fetch must not make the service
        // report failure or spoil the mslug file.
        DownloadActivity.fetch.enqueue(new Request("http://roms.example:25461/roms/sf2.zip",
                Uri.fromFile(new File(roms, "sf2.zip"))), request -> { }, error -> { });
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowToast.showedToast("Downloading failed"));
        assertArrayEquals(served, Files.readAllBytes(mslug.toPath()));
    }

    @Test
    public void failedEnqueueStopsTheService() throws Exception {
        open("Metal Slug", "mslug", 0);
        Intent intent = tapDownload();
        // Enqueuing the activity's own request before the service starts makes the service's
        // enqueue fail, and the service must then stop itself and leave no notification.
        DownloadActivity.fetch.enqueue(DownloadActivity.request, request -> { }, error -> { });
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(notification());
    }

    @Test
    public void notificationPausesAndResumes() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 1000);
        Looping.until(() -> mslug.length() > 0);
        // The same button toggles: the first tap pauses and relabels it Resume, the second resumes
        // and relabels it Pause, and the file must still finish intact.
        tapNotification(0, "left");
        Looping.until(() -> ShadowToast.showedToast("Downloading Pauesd"));
        assertEquals("Resume", notificationText(R.id.pausebutton));
        tapNotification(0, "left");
        Looping.until(() -> ShadowToast.showedToast("Downloading Resumed"));
        assertEquals("Pause", notificationText(R.id.pausebutton));
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertArrayEquals(served, Files.readAllBytes(mslug.toPath()));
    }

    @Test
    public void notificationCancels() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 1000);
        Looping.until(() -> mslug.length() > 0);
        // Cancelling must stop the service, remove the notification and delete the partial file.
        tapNotification(1, "right");
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast("Downloading Cancled"));
        assertNull(notification());
        assertFalse(mslug.exists());
    }

    @Test
    public void observerShowsEachChangesReason() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 0);
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast("DOWNLOAD_STARTED"));
        assertTrue(ShadowToast.showedToast("DOWNLOAD_COMPLETED"));
    }

    @Test
    public void finishedRomStaysAndShowsAsPresent() throws Exception {
        ServiceController<MyService> service = download("Metal Slug", "mslug", 0);
        Looping.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Runs posts still pending on the main looper before the list is built, so nothing from
        // the service lands after the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(served, Files.readAllBytes(mslug.toPath()));
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        // Position 1 is the Metal Slug row, and black text marks a file that is present and valid.
        TextView name = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.file_name);
        assertEquals(Color.BLACK, name.getCurrentTextColor());
    }
}
