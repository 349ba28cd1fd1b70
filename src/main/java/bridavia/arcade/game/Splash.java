/*
 * Runs the launch sequence. A remote JSON config is fetched with Ion, and either a non-cancelable
 * message dialog is shown or storage permission is requested at once. When TedPermission reports
 * WRITE_EXTERNAL_STORAGE granted, a "roms" folder is made in external storage, the bundled
 * dino.zip is copied into it, neogeo.zip follows if it is not there yet, and MainActivity is
 * started. A denial finishes the activity, and the dialog's cancel button leads into the same
 * permission request.
 */
package bridavia.arcade.game;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Splash extends AppCompatActivity implements PermissionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which throws otherwise. The action
        // bar it adds is then hidden.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);



        String url = "https://config.example/roms/java/v1/2024.json";
        Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        if(e == null) {
                            // Only a failed request falls back to requestStoragePermission. A
                            // successful response must hold all five keys, because get returns
                            // null for a missing one.
                            boolean popupEnabled = result.get("popup_enabled").getAsBoolean();
                            String textContent = result.get("text_content").getAsString();
                            boolean downloadButtonEnabled = result.get("download_button_enabled").getAsBoolean();
                            boolean cancelButtonEnabled = result.get("cancel_button_enabled").getAsBoolean();
                            String downloadButtonUrl = result.get("download_button_url").getAsString();
                            Log.v("checkpopup", popupEnabled +"::"+result);
                            // When popup_enabled is true, the dialog is shown and the permission
                            // request waits for its cancel button. When it is false, the request
                            // starts at once.
                            if(popupEnabled) {
                                updateDialog(textContent, downloadButtonEnabled, cancelButtonEnabled, downloadButtonUrl);
                            }else {
                                requestStoragePermission();
                            }
                        } else {
                            requestStoragePermission();
                        }
                    }
                });
    }

    @Override
    public void onPermissionGranted() {
        createDirectory();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // A denial closes this activity without starting MainActivity.
        finish();
    }

    private void requestStoragePermission(){
        // TedPermission shows the rationale and reports back to this activity through
        // onPermissionGranted or onPermissionDenied.
        TedPermission.create()
                .setPermissionListener(this)
                .setRationaleTitle("Storage Permission")
                .setRationaleMessage("This app needs\u00a0storage\u00a0permission to save game configuration and initial Roms files in your local storage\u00a0,\nPlease confirm")
                .setDeniedMessage("If you reject permission,you can not use this app\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    private void createDirectory(){
        File root = new File(Environment.getExternalStorageDirectory(), "roms");
        // Whichever branch runs while the folder exists or is newly made, dino.zip is rewritten
        // from R.raw.dino. Only a failed mkdir stops here, with a toast.
        if (root.exists()) {
            if(isFilePresent("dino.zip") && isFilePresent("neogeo.zip")) {
                copyFiletoExternalStorage(R.raw.dino, "dino.zip");
            }else {
                copyFiletoExternalStorage(R.raw.dino, "dino.zip");
            }
        } else if (root.mkdir()) {
            copyFiletoExternalStorage(R.raw.dino, "dino.zip");
        } else {
            Toast.makeText(this, "Classic directory failed", Toast.LENGTH_SHORT).show();
        }



    }
    private void copyFiletoExternalStorage(int resourceId, String resourceName){
        // Writes straight into the "roms" folder under external storage, so that folder must
        // already exist, which createDirectory ensures.
        String pathSDCard = Environment.getExternalStorageDirectory() + "/roms/" + resourceName;

        try{
            // If the target cannot be opened, the catches below log and show a toast, and
            // MainActivity is not started.
            FileOutputStream out =  new FileOutputStream(pathSDCard);
            InputStream in = getResources().openRawResource(resourceId);
            // Copies in 1 KB chunks until read returns -1 at the end of the resource.
            byte[] buff = new byte[1024];
            int read = 0;

            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                // This finally block runs before the catches below. So after a failed read the
                // chain still moves on to the next copy or to MainActivity before the failure
                // toast appears.
                in.close();
                out.close();

                // once neogeo.zip is in place the main screen opens, otherwise it is copied next
                if(isFilePresent("neogeo.zip")) {
                    // The recursion goes at most one level deep, because the neogeo.zip copy
                    // creates that file and its own finally block then reaches this branch.
                    startActivity(new Intent(this, MainActivity.class));
                }else {
                    copyFiletoExternalStorage(R.raw.neogeo, "neogeo.zip");
                }
            }
        }catch (FileNotFoundException fnfe1){
            fnfe1.printStackTrace();
            Toast.makeText(this, "Copying " + resourceName + " failed", Toast.LENGTH_SHORT).show();
        }
        catch (IOException e){
            e.printStackTrace();
            Toast.makeText(this, "Copying " + resourceName + " failed", Toast.LENGTH_SHORT).show();
        }

    }

    public boolean isFilePresent(String fileName) {
        // Checks only that the file exists, so an empty or partly written file counts as present.
        File file = new File(Environment.getExternalStorageDirectory(), "roms/"+fileName);
        return file.exists();
    }
    /**
     * The dialog cannot be closed by back or an outside tap. With showCancel false, nothing in it
     * leads on to the permission request.
     */
    private void updateDialog(String text, boolean showDown, boolean showCancel, String download_url){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.update_app_popup);
        AutoLinkTextView linkText = dialog.findViewById(R.id.text);
        linkText.addAutoLinkMode(AutoLinkMode.MODE_URL);
        linkText.setAutoLinkText(text);
        TextView downloadButton = dialog.findViewById(R.id.download_now);
        if(showDown){
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download button leaves the dialog open and lets the user pick an app for
                // download_url.
                Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
                startActivity(Intent.createChooser(httpIntent, "Choose browser"));
            }
        });
        TextView cancelButton = dialog.findViewById(R.id.cancel);
        if(showCancel){
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestStoragePermission();
            }
        });


        linkText.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // Links tapped in the text open the same way, after surrounding whitespace is
                // trimmed.
                Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(matchedText.trim()));
                startActivity(Intent.createChooser(httpIntent, "Choose browser"));
            }
        });


        dialog.show();
    }

}
