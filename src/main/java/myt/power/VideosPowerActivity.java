/*
 * Shows the files of the MYTPowerVideo folder in a GridView through ListMYTPwrAdapter and opens a
 * tapped file in another app with an ACTION_VIEW intent. The folder is picked as in
 * VideoViewActivity: external storage when mounted, otherwise the app's files directory. Each
 * creation of the activity also advances a stored counter that calls for an interstitial once
 * every three openings.
 */
package myt.power;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class VideosPowerActivity extends AppCompatActivity {
    /**
     * Set by loadVideos before the grid is built.
     */
    private String pathfolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_videos);
        loadVideos();

        View rootView = getWindow().getDecorView().getRootView();
        PowerAdmobMYT.createLoadBanner(this, rootView);
        ClickCountIntersitial();
    }

    private void loadVideos() {
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File powerFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "MYTPowerVideo");
            if (!powerFolder.exists()) {
                powerFolder.mkdir();
            }
            pathfolder = Environment.getExternalStorageDirectory() + File.separator + "MYTPowerVideo";
        } else {
            File powerFolder = new File(getApplication().getFilesDir() + File.separator + "MYTPowerVideo/");
            if (!powerFolder.exists()) {
                powerFolder.mkdir();
            }
            pathfolder = getApplication().getFilesDir() + File.separator + "MYTPowerVideo/";
        }

        Picasso picassoInstance = Picasso.with(getApplicationContext());
        picassoInstance.setLoggingEnabled(true);
        GridView gv = (GridView) findViewById(R.id.grid_view);
        // getAllFiles runs twice, giving two separate lists with the same paths, one for each
        // constructor argument.
        final ListMYTPwrAdapter adapter = new ListMYTPwrAdapter(this, getAllFiles(pathfolder), getAllFiles(pathfolder));
        adapter.notifyDataSetChanged();
        gv.setAdapter(adapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Returning true consumes the long press.
        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
                return true;
            }
        });
        adapter.setCustomEventListener(new IImgPowerBtClick() {
            @Override
            public void OnClick(String url) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                openImage(path);
            }

            @Override
            public void OnLongClick(String url) {

            }
        });
    }

    public ArrayList<String> getAllFiles(String path) {
        ArrayList<String> f = new ArrayList<String>();// list of file paths
        File[] listFile;
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                listFile = file.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    f.add("file://" + listFile[i].getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return f;
    }

    public void openImage(String filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String s = filePath.substring(filePath.length() - 3);
        if (s.equals("mp4")) {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
        }
        startActivity(intent);
    }

    /**
     * Shares the given URIs through a system chooser; the list must not be empty, or get(0)
     * throws. Returns true whenever it does not throw.
     */
    public boolean repostImage(ArrayList<Uri> fotodizimiz) {
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);
        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);
        // The type and data follow the first shared file.
        String path = fotodizimiz.get(0).getPath();
        String s = path.substring(path.length() - 3);
        if (s.equals("mp4")) {
            paylas.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
        } else {
            paylas.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        }

        startActivity(Intent.createChooser(paylas, "Paylaşacağınız Uygulamalar"));
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Counter stored under key dopened in the prefs file vd, advanced once per onCreate. Returns
     * false on every path.
     */
    private boolean ClickCountIntersitial() {
        String PREFS_FILE_NAME = "vd";
        String spCountRefId = "dopened";
        SharedPreferences countSettings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        int counts = countSettings.getInt(spCountRefId, 0);
        // Stored counts of 1, 4, 7 and so on trigger the call: a first opening saves 1, and the
        // second sees 1 and calls createLoadInterstitial.
        if (counts % 3 == 1) {
            PowerAdmobMYT.createLoadInterstitial(this, null);
        }
        counts++;
        if (counts >= Integer.MAX_VALUE - 100) counts = 0;
        SharedPreferences.Editor editor = countSettings.edit();
        editor.putInt(spCountRefId, counts);
        editor.commit();
        return false;
    }
}
