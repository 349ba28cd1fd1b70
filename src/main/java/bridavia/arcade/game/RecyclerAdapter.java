/*
 * Binds a mixed list in which UnifiedNativeAd objects become ad rows and every other item is cast
 * to Pojo as a rom row. getItemViewType picks the row kind with an instanceof check,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. A rom row's look
 * and tap action depend on whether its file can be read. A readable file opens as a game when it
 * parses as a zip archive, or as a plain item otherwise, and an unreadable file is offered for
 * download, each through a RomListener callback.
 */
package bridavia.arcade.game;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipFile;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RomListener romListener;
    /**
     * Stored as passed, so the caller's later changes to this list show here once the adapter is
     * notified.
     */
    private final List<Object> mRecyclerViewItems;
    private static final int NATIVE_AD_VIEW_TYPE = 1;
    private static final int ITEM_VIEW_TYPE = 0;

    public RecyclerAdapter(Context context, List<Object> items, RomListener romListener) {
        this.context = context;
        this.romListener = romListener;
        mRecyclerViewItems = items;
    }

    /**
     * The adapter only calls these. deleteRom comes from the delete icon, and the other three come
     * from a card tap, chosen in onBindViewHolder.
     */
    public interface RomListener {
        void onItemClick(String rom, File file);
        void deleteRom(File file);
        void onDownload(String rom, int icon, File file);
        void onGameClick(String rom, int icon, File file);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than 1 gets the rom layout.
        switch (viewType) {
            case NATIVE_AD_VIEW_TYPE:
                View adView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_native, parent, false);
                return new NativeAdViewHolder(adView);
            case ITEM_VIEW_TYPE:
            // Fall through.
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filerlist,parent,false);
                return new RecyclerViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case NATIVE_AD_VIEW_TYPE:
                // Positions typed as ads must hold a UnifiedNativeAd and all other positions a
                // Pojo, or these casts throw ClassCastException.
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) mRecyclerViewItems.get(position);
                ((NativeAdViewHolder) holder).template.setNativeAd(nativeAd);
                break;
            case ITEM_VIEW_TYPE:
                final RecyclerViewHolder vh = (RecyclerViewHolder) holder;
                final Pojo rom =  (Pojo) mRecyclerViewItems.get(position);
                // A readable file gets a black name and a visible delete icon. Otherwise the name
                // turns red and the delete icon is hidden.
                if(rom.getFile().canRead()) {
                    vh.name.setTextColor(Color.BLACK);

                    String imgName = rom.getFile().getName();
                    // The regex drops the last extension. "dino.zip" gives "dino" and "a.b.zip"
                    // gives "a.b", while a name with no dot or ending in a dot stays as it is.
                    String name = imgName.replaceFirst("[.][^.]+$", "");

                    // The icon is the drawable whose name equals the stripped file name.
                    // getIdentifier returns 0 when there is none.
                    int imageId = context.getResources().getIdentifier( name, "drawable", context.getPackageName());
                    vh.icon.setImageResource(imageId);
                    vh.delete_icon.setVisibility(View.VISIBLE);
                } else {


                    String imgName = rom.getFile().getName();
                    String name = imgName.replaceFirst("[.][^.]+$", "");
                    int imageId = context.getResources().getIdentifier( name, "drawable", context.getPackageName());
                    vh.icon.setImageResource(imageId);
                    vh.name.setTextColor(Color.RED);
                    vh.delete_icon.setVisibility(View.GONE);
                }

                vh.name.setText(rom.getName());
                // Both click listeners keep the bound position and read the item at that position
                // again when clicked.
                vh.delete_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pojo rom = (Pojo) mRecyclerViewItems.get(position);
                        romListener.deleteRom(rom.getFile());
                    }
                });

                vh.card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pojo rom =  (Pojo) mRecyclerViewItems.get(position);
                        if(rom.getFile().canRead()) {
                            // A readable file goes to onGameClick only if it opens as a zip.
                            // Otherwise onItemClick gets the display name with its extension
                            // stripped, so "Dino.zip" becomes "Dino".
                            boolean isStoredCorrectly = isValid(rom.getFile());


                            if(isStoredCorrectly) {
                                String imgName = rom.getFile().getName();
                                String name = imgName.replaceFirst("[.][^.]+$", "");
                                int imageId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                                romListener.onGameClick(rom.getName(), imageId, rom.getFile());
                            }
                            else {
                                String name = rom.getName();
                                name = name.replaceFirst("[.][^.]+$", "");
                                romListener.onItemClick(name, rom.getFile());
                            }
                        } else {
                            String imgName = rom.getFile().getName();
                            int imageId = context.getResources().getIdentifier(imgName.replaceFirst("[.][^.]+$", ""), "drawable", context.getPackageName());
                            // Unreadable files are handed on for download, with the same icon
                            // lookup as above.
                            romListener.onDownload(rom.getName(), imageId, rom.getFile());
                        }
                    }
                });
                break;
        }
    }
    @Override
    public int getItemViewType(int position) {
        return  (mRecyclerViewItems.get(position) instanceof UnifiedNativeAd) ? NATIVE_AD_VIEW_TYPE :ITEM_VIEW_TYPE;
    }
    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView path ;
        TextView info ;
        ImageView icon;
        CardView card_view;
        FrameLayout delete_icon;
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.file_name);
            this.path = itemView.findViewById(R.id.path);
            this.info = itemView.findViewById(R.id.file_info);
            this.icon = itemView.findViewById(R.id.file_icon);
            this.card_view = itemView.findViewById(R.id.card_view);
            this.delete_icon = itemView.findViewById(R.id.delete_icon);
        }
    }


    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        TemplateView template;

        public NativeAdViewHolder(@NonNull View itemView) {
            super(itemView);
            template =  itemView.findViewById(R.id.my_template);
        }
    }





    /**
     * Returns true if the file opens as a zip. ZipException is an IOException, so a missing or
     * corrupt archive gives false. The archive is closed in finally, and any error from close is
     * ignored.
     */
    private boolean isValid(File file){
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(file);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                    zipfile = null;
                }
            } catch (IOException e) {
            }
        }
    }


}
