/*
 * Writes a roms directory holding a valid one-entry dino.zip before each test, builds MainActivity
 * and lays its list out large enough that every row has a view holder. Rows follow the resource
 * arrays: 0 is Cadillacs and Dinosaurs on dino.zip, 1 is Metal Slug on mslug.zip, 2 is The King of
 * Fighters 98 on kof98.zip, and the two ads come after them. The tests check row colours and
 * delete icons, and the intents recorded when rows or icons are tapped.
 */
package bridavia.arcade.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File roms = new File(Environment.getExternalStorageDirectory(), "roms");
    private final File dino = new File(roms, "dino.zip");
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        roms.mkdirs();
        // A real zip with one entry, so row 0 counts as a valid ROM with black text and a delete
        // icon.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dino))) {
            zip.putNextEntry(new ZipEntry("rom.bin"));
            zip.write(1);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        layOut();
    }

    private void layOut() {
        // Idling first runs the ad callbacks posted to the main looper, and the exact 480 by 4000
        // measure then gives all 5 items a view holder, since findViewHolderForAdapterPosition
        // returns null for items that were not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private View row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Intent clickRow(int position) {
        row(position, R.id.card_view).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back here.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void presentAndMissingRomRows() {
        assertEquals("Cadillacs and Dinosaurs", ((TextView) row(0, R.id.file_name)).getText().toString());
        assertEquals(Color.BLACK, ((TextView) row(0, R.id.file_name)).getCurrentTextColor());
        assertNotNull(((ImageView) row(0, R.id.file_icon)).getDrawable());
        assertEquals(View.VISIBLE, row(0, R.id.delete_icon).getVisibility());

        // mslug.zip does not exist here, so row 1 shows red text and no delete icon.
        assertEquals(Color.RED, ((TextView) row(1, R.id.file_name)).getCurrentTextColor());
        assertNotNull(((ImageView) row(1, R.id.file_icon)).getDrawable());
        assertEquals(View.GONE, row(1, R.id.delete_icon).getVisibility());
    }

    @Test
    public void tapOnValidZipHandsItToTheEmulator() {
        Intent intent = clickRow(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/zip", intent.getType());
        assertEquals("bridavia.arcade.game.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("dino.zip"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void tapOnBrokenFileDeletesItAndOffersTheDownload() throws Exception {
        File mslug = new File(roms, "mslug.zip");
        // Content that is not a zip makes row 1 a broken file rather than a missing one.
        Files.write(mslug.toPath(), "not a zip".getBytes());
        layOut();
        Intent intent = clickRow(1);
        assertFalse(mslug.exists());
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Metal Slug", intent.getStringExtra("text"));
        assertEquals(mslug.getPath(), intent.getStringExtra("url"));
    }

    @Test
    public void deleteButtonRemovesTheRom() {
        row(0, R.id.delete_icon).performClick();
        // Lays out again so that the rows rebound by deleteRom show row 0 as missing.
        layOut();
        assertFalse(dino.exists());
        assertEquals(Color.RED, ((TextView) row(0, R.id.file_name)).getCurrentTextColor());
        assertEquals(View.GONE, row(0, R.id.delete_icon).getVisibility());
    }

    @Test
    public void tapOnMissingRomOpensTheDownload() {
        Intent intent = clickRow(2);
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("The King of Fighters 98", intent.getStringExtra("text"));
        assertEquals(new File(roms, "kof98.zip").getPath(), intent.getStringExtra("url"));
    }

    @Test
    public void nativeAdsFollowTheRomRows() {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // 3 ROM rows plus the 2 ads requested give 5 items, with view type 0 for ROM rows and 1
        // for ads.
        assertEquals(5, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(2));
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(4));
        assertNotNull(row(3, R.id.my_template));
    }
}
