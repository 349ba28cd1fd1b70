/*
 * Builds one row per name in the game_names array, pairing it by index with a file under roms, and
 * gives the list to RecyclerAdapter with this activity as its click listener. Native ads are
 * appended to the same list as they arrive, always after the ROM rows. Row taps come back through
 * the four listener methods, which hand a valid zip to another app, delete a broken file and start
 * its download, delete a ROM, or open DownloadActivity.
 */
package bridavia.arcade.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ROM list: one row a game of res/values/arrays.xml, its file in roms on external storage, and the
 * native ads after the rows.
 */
public class MainActivity extends AppCompatActivity implements RecyclerAdapter.RomListener {
    /**
     * Holds Pojo rows first and UnifiedNativeAd objects after them, which is why its element type
     * is Object. Ads are only appended, so a game keeps its index, and each addition reaches the
     * adapter only through notifyItemInserted.
     */
    private final List<Object> mRecyclerViewItems = new ArrayList<>();
    RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String[] names = getResources().getStringArray(R.array.game_names);
        String[] files = getResources().getStringArray(R.array.game_files);
        File root = new File(Environment.getExternalStorageDirectory(), "roms");
        // names and files are parallel arrays matched by index, so files needs at least as many
        // entries as names or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < names.length; i++) {
            mRecyclerViewItems.add(new Pojo(names[i], new File(root, files[i])));
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerAdapter(this, mRecyclerViewItems, this);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is set because the ad callback calls adapter.notifyItemInserted,
        // which would hit a null adapter if an ad arrived first.
        loadNativeAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows read their file's state when bound, so a rebind shows ROMs downloaded or removed meanwhile.
        adapter.notifyDataSetChanged();
    }

    public void loadNativeAd() {
        MobileAds.initialize(this, getResources().getString(R.string.AdmobAppID));
        AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.admob_native_main))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        mRecyclerViewItems.add(unifiedNativeAd);
                        // The ad was just appended, so its position is the last index: with 3 ROM
                        // rows, the first ad goes to 3 and the second to 4.
                        adapter.notifyItemInserted(mRecyclerViewItems.size() - 1);
                    }
                })
                .build();
        // Asks for two ads, so a list of 3 games ends up with 5 items once both arrive.
        adLoader.loadAds(new AdRequest.Builder().build(), 2);
    }

    @Override
    public void onGameClick(String rom, int icon, File file) {
        // The emulator is another app: it gets the ROM as a content Uri it may read.
        Uri uri = FileProvider.getUriForFile(this, "bridavia.arcade.game.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void onItemClick(String rom, File file) {
        // The file is there but is no zip: it is downloaded again.
        file.delete();
        // The icon argument is 0 because onDownload does not read it.
        onDownload(rom, 0, file);
    }

    @Override
    public void deleteRom(File file) {
        file.delete();
        // Rebinding makes the row read its file again, so it now shows the ROM as missing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownload(String rom, int icon, File file) {
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("text", rom);
        // The extra named url holds the local target path, such as the path of roms/mslug.zip, not
        // a web address.
        intent.putExtra("url", file.getPath());
        startActivity(intent);
    }
}
