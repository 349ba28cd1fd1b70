/*
 * Drives Splash against a RomServer whose root is a temporary folder, shared by the whole class,
 * in which each test writes the JSON that controls the startup popup. Depending on that JSON,
 * Splash either shows a popup with linked text and optional download and cancel buttons, or goes
 * straight to the storage permission request through TedPermission. Granting the permission copies
 * the bundled dino and neogeo ROMs into roms and opens MainActivity, while denying it finishes
 * Splash without creating roms. The server is started lazily before the first test and stopped
 * once after the last.
 */
package bridavia.arcade.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.server.RomServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static final String TEXT = "New version: https://update.example/arcade";
    @ClassRule
    public static TemporaryFolder www = new TemporaryFolder();
    /**
     * Static because the folder and the server live for the whole class, while JUnit builds a new
     * instance for each test.
     */
    private static RomServer server;
    private final File roms = new File(Environment.getExternalStorageDirectory(), "roms");

    @Before
    public void startServer() throws Exception {
        // Started once Robolectric has put Conscrypt first, so that the server takes its TLS from it.
        if (server == null) {
            server = RomServer.start(www.getRoot().toPath(), 0);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Rewrites the config in the shared folder on each call. popup sets popup_enabled, and buttons
     * sets both button flags together.
     */
    private void config(boolean popup, boolean buttons) throws Exception {
        File file = new File(www.getRoot(), "roms/java/v1/2024.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{\"popup_enabled\":" + popup + ",\"text_content\":\"" + TEXT
                + "\",\"download_button_enabled\":" + buttons + ",\"cancel_button_enabled\":" + buttons
                + ",\"download_button_url\":\"https://update.example/arcade.apk\"}");
    }

    private Splash start() {
        // TedPermission's provider is registered again before each Splash is built.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "bridavia.arcade.game.tedpermissionprovider");
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private Intent started() throws Exception {
        Looping.until(() -> app().peekNextStartedActivity() != null);
        return app().getNextStartedActivity();
    }

    private Intent permissionAsked() throws Exception {
        Intent intent = started();
        // The permission request shows up as a started TedPermissionActivity.
        assertEquals(TedPermissionActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Dialog popup() throws Exception {
        Looping.until(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private void assertChooser(String url) throws Exception {
        Intent chooser = started();
        // The link and the download button both open a chooser that wraps an ACTION_VIEW of the
        // given address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void popupOffOrFailedRequestAsksForThePermission() throws Exception {
        config(false, true);
        start();
        permissionAsked();
        // Without the config file the request fails, and Splash must still go on to the permission
        // request.
        new File(www.getRoot(), "roms/java/v1/2024.json").delete();
        start();
        permissionAsked();
    }

    @Test
    public void popupLinksButtonsAndCancel() throws Exception {
        config(true, true);
        start();
        Dialog dialog = popup();
        TextView text = dialog.findViewById(R.id.text);
        assertEquals(TEXT, text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        // Tapping the first clickable span stands for the user tapping the address inside TEXT.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        assertChooser("https://update.example/arcade");
        dialog.findViewById(R.id.download_now).performClick();
        assertChooser("https://update.example/arcade.apk");
        dialog.findViewById(R.id.cancel).performClick();
        // Cancel dismisses the popup, and Splash then goes on to the permission request.
        assertFalse(dialog.isShowing());
        permissionAsked();
    }

    @Test
    public void popupHidesTheButtonsWhoseFlagIsOff() throws Exception {
        config(true, false);
        start();
        Dialog dialog = popup();
        assertEquals(View.GONE, dialog.findViewById(R.id.download_now).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void grantedPermissionCopiesTheBundledRomsAndOpensTheList() throws Exception {
        config(false, true);
        start();
        Intent ask = permissionAsked();
        // The permission is granted before TedPermissionActivity is built from the saved intent,
        // so that activity finds it granted and reports back to Splash.
        app().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(TedPermissionActivity.class, ask).setup();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // The copied files must match the raw resources byte for byte.
        assertArrayEquals(raw(R.raw.dino), Files.readAllBytes(new File(roms, "dino.zip").toPath()));
        assertArrayEquals(raw(R.raw.neogeo), Files.readAllBytes(new File(roms, "neogeo.zip").toPath()));
    }

    private byte[] raw(int id) throws Exception {
        return RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes();
    }

    @Test
    public void deniedPermissionFinishesTheSplash() throws Exception {
        config(false, true);
        Splash splash = start();
        Intent ask = permissionAsked();
        TedPermissionActivity permission = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        // The denied result is passed straight to the permission activity instead of coming from a
        // system dialog.
        permission.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The user closes TedPermission's dialog with the denied message.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Looping.until(splash::isFinishing);
        // Denial must leave no roms directory behind.
        assertFalse(roms.exists());
    }
}
