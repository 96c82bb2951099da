/*
 * Lists downloadable skins for the device's screen size: it fetches a list file, then each skin's
 * preview image in turn, and shows a row for every preview found in the external-storage cache.
 * onCreate picks the resolution folder with GetDisplayName, ensures the cache directory exists and
 * starts the list download. DownloaderHandler hands each successful or corrupted result to
 * onDownloadSucces, which advances DownloadState and starts the next Downloader. RefreshList
 * rebuilds the rows from SkinsOnServer and the cached images, and tapping a row opens SkinsPreview
 * with the paths for that skin. Messages arriving while paused are held and replayed on resume.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DlSkins extends ListActivity
{
    TextView BackButton;
    TextView SaveButton;

    /**
     * Rows shown by the adapter; only RefreshList fills it, and only with skins whose cached
     * preview can be read.
     */
    ArrayList<SkinsItem> SkinsList;

    /**
     * Request code for the preview screen; the result is not inspected, and returning from that
     * screen runs onResume, which refreshes the list.
     */
    private static final int REQ_CODE_SKIN_PREVIEW = 1;

    private Downloader mDownloader = null;
    ProgressDialog DownloadDialog = null;
    boolean isPaused;
    Message PausedMessage = null; // the last download message that came while paused

    /**
     * Step of the download chain: List while the list file is fetched, PreviewImages while
     * previews are fetched; only onDownloadSucces moves it forward.
     */
    byte DownloadState = FDownloadState.List;

    /**
     * Skin names in list-file order, filled by readList.
     */
    ArrayList<String> SkinsOnServer = new ArrayList<String>();
    /**
     * Index of the next preview to fetch; RefreshList also uses this same field as its loop
     * counter.
     */
    int SkinsPos;

    /**
     * Path relative to the external storage root: Downloader receives paths built from it
     * directly, while local reads and checks prefix getExternalStorageDirectory().
     */
    String DestDir = "/Android/data/com.galbevex.gremotepro2/skins/";
    /**
     * Resolution folder name from GetDisplayName, used in every server path this screen builds.
     */
    String DisplayName = "";
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skins);
        registerForContextMenu(this.getListView());

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id)
            {
                parent.setSelection(pos);
                // Returning false leaves the long click unconsumed, so the context menu registered
                // on this list still opens, now with the pressed row selected.
                return false;
            }
        });

        // Back button
        BackButton = (TextView) findViewById(R.id.id_skins_back);
        BackButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        TextView label = (TextView) findViewById(R.id.SkinLabel);
        label.setText(getString(R.string.skins_list_on_server));

        // Initialise skins list
        SkinsList = new ArrayList<SkinsItem>();
        SkinsList.clear();
        // The adapter starts empty; RefreshList replaces it once previews are cached.
        setListAdapter(new SkinsAdapter(this, SkinsList));

        // Get Skins display name
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        DisplayName = GetDisplayName(dm.heightPixels, dm.widthPixels);

        // Make sure that cache dir exists
        File f = new File(Environment.getExternalStorageDirectory() + DestDir + "/cache");
        boolean dirIsReady;
        // An existing directory is used as is; otherwise mkdirs creates it with any missing
        // parents. If that fails the screen closes, and the else branch is what keeps the download
        // from starting, since finish does not return from onCreate.
        if (f.isDirectory())
            dirIsReady = true;
        else
            dirIsReady = f.mkdirs();
        if (!dirIsReady)
        {
            Toast.makeText(this, R.string.about_cant_write, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            // Show download progress dialog
            DownloadDialog = new ProgressDialog(DlSkins.this);
            DownloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            DownloadDialog.setMessage(getString(R.string.about_downloading));
            DownloadDialog.setCancelable(true);
            // Cancelling stops whichever Downloader is current, list or preview, and closes the
            // whole screen.
            DownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    DownloadDialog.dismiss();
                    mDownloader.CancelDownload();
                    Toast.makeText(DlSkins.this, R.string.about_download_canceled, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            DownloadDialog.show();

            // Start download thread
            mDownloader = new Downloader("http://downloads.example/gremote/skins/" + DisplayName + "/list",
                    DestDir + "/list", DownloaderHandler);
            // The list file is fetched first; its success message starts the preview chain in
            // onDownloadSucces.
            mDownloader.start();
        }
    }

    /**
     * Returns nice skins dir name depending on screen resolution - values like: WVGA, VGA, QVGA,
     * etc.
     * 
     * @param height
     * @param width
     * @return
     */
    public String GetDisplayName(int height, int width)
    {
        // Orientation is ignored by taking the shorter side as h and the longer as w; for example
        // height 800 and width 480 give h 480, w 800 and "WVGA", while 1280 by 720 in either order
        // falls through to "1280x720".
        int h = height <= width ? height : width;
        int w = height <= width ? width : height;
        if (h == 320 && w == 480)
            return "HVGA";
        if (h == 480 && w == 640)
            return "VGA";
        if (h == 480 && w == 800)
            return "WVGA";
        if (h == 240 && w == 320)
            return "QVGA";
        if (h == 240 && w == 400)
            return "WQVGA";
        if (h == 320 && w == 320)
            return "SQVGA";
        return String.format("%dx%d", w, h);
    }

    @Override
    public void onResume()
    {
        isPaused = false;
        // Runs on every resume: on the first one, right after onCreate, SkinsOnServer is still
        // empty; on returning from SkinsPreview it updates the downloaded-file counts in the
        // subtitles.
        RefreshList();
        super.onResume();
        if (PausedMessage != null)
        {
            DownloaderHandler.sendMessage(PausedMessage);
            PausedMessage = null;
        }
    }

    @Override
    public void onPause()
    {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
        if (position >= 0)
        {
            String name = SkinsList.get(position).text;
            String pngFile = Environment.getExternalStorageDirectory() + DestDir + "/cache/"
                    + name + ".jpg";

            // The preview path in the cache, skin name, download flag, server source and
            // destination folder all travel to SkinsPreview as extras.
            Intent i = new Intent(this, SkinsPreview.class);
            i.putExtra("GRemoteProSkinPath", pngFile);
            i.putExtra("GRemoteProSkinName", name);
            i.putExtra("GRemoteProSkinDownload", "Yes");
            i.putExtra("GRemoteProSkinSource", "http://downloads.example/gremote/skins/" + DisplayName + "/" + name);
            i.putExtra("GRemoteProSkinDest", DestDir + name);
            startActivityForResult(i, REQ_CODE_SKIN_PREVIEW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Download handler
    Handler DownloaderHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int param = msg.arg1;

            // Only the latest message that arrives while paused is kept, copied with
            // Message.obtain because the original is recycled after dispatch.
            if (isPaused)
                PausedMessage = Message.obtain(msg);
            else
                switch (msg.what)
                {
                    case Downloader.FDowloadRes.ConnectError: // Connection error
                        DownloadMessage(getString(R.string.error_string),
                                getString(R.string.about_cant_connect), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.OpenError: // Can't open file
                        DownloadMessage(getString(R.string.error_string),
                                getString(R.string.about_cant_open_file), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.WriteError: // Nothing available for this resolution
                        DownloadMessage(getString(R.string.error_string),
                                getString(R.string.no_skins_available4this_res), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.FileSize: // Set maximum progress
                        DownloadDialog.setMax(param);
                        break;
                    case Downloader.FDowloadRes.FilePos: // Set current progress
                        DownloadDialog.setProgress(param);
                        break;
                    case Downloader.FDowloadRes.Success: // Download finished
                    // A corrupted file counts as finished, so the preview chain moves on to the
                    // next skin instead of stopping.
                    case Downloader.FDowloadRes.FileCorupted:
                        onDownloadSucces();
                        break;
                    default:
                        break;
                }
        }
    };

    private void DownloadMessage(String title, String msg, int icon)
    {
        if (DownloadDialog != null)
            DownloadDialog.dismiss();
        new AlertDialog.Builder(DlSkins.this).setTitle(title).setMessage(msg).setIcon(icon).setPositiveButton("OK", null).show();
    }

    /**
     * Replaces SkinsOnServer with the file's lines in order, one skin name per line; a blank line
     * becomes an empty name. An IOException while opening or reading propagates to
     * onDownloadSucces.
     */
    private void readList(String filePath) throws IOException
    {
        SkinsOnServer.clear();
        String line;
        BufferedReader reader;

        reader = new BufferedReader(new FileReader(filePath));
        line = reader.readLine();
        while (line != null)
        {
            SkinsOnServer.add(line);
            line = reader.readLine();
        }
        reader.close();
    }

    /**
     * Defaults to the on-server text; if the skin's directory exists and holds more than one file,
     * the downloaded text is formatted with the file count, so 3 files give that string with 3. A
     * directory with zero or one file still reads as on server.
     */
    private String getSkinInfo(String dir)
    {
        String info = getString(R.string.skin_on_server);
        File d = new File(dir);
        if (d.isDirectory())
        {
            File files[] = d.listFiles();
            if (files.length > 1)
                info = String.format(getString(R.string.skin_already_downloaded), files.length);
        }
        return info;
    }

    /**
     * Rebuilds from scratch: a row is added only when its cached preview exists, is a regular file
     * and is readable, and createFromPath can still return null, leaving the row without a
     * preview. Because the loop runs on the shared SkinsPos field, afterwards SkinsPos equals the
     * number of server names, the value onDownloadSucces treats as all previews fetched.
     */
    private void RefreshList()
    {
        String info;
        Drawable drawable;

        // Initialise skins list
        SkinsList.clear();

        Log.d("GRemote", "Adding " + SkinsOnServer.size() + " skins");
        for (SkinsPos = 0; SkinsPos < SkinsOnServer.size(); SkinsPos++)
        {
            File png = new File(Environment.getExternalStorageDirectory() + DestDir + "/cache/"
                    + SkinsOnServer.get(SkinsPos) + ".jpg");
            info = getSkinInfo(Environment.getExternalStorageDirectory() + DestDir + "/"
                    + SkinsOnServer.get(SkinsPos));
            if (png.exists() && png.isFile() && png.canRead())
            {
                drawable = Drawable.createFromPath(png.getAbsolutePath());
                SkinsList.add(new SkinsItem(SkinsOnServer.get(SkinsPos), info, drawable));
                setListAdapter(new SkinsAdapter(this, SkinsList));
            }
        }
    }

    /**
     * Drives the download chain. With two names: the list success reads the file, sets SkinsPos to
     * 0 and falls through, starting preview 0 and setting SkinsPos to 1; the next success starts
     * preview 1 and sets it to 2; the third finds 2 not below 2, so it refreshes the list, hides
     * the dialog and shows a toast. An empty list goes straight to that last step.
     */
    private void onDownloadSucces()
    {
        switch (DownloadState)
        {
            case FDownloadState.List:
                try
                {
                    readList(Environment.getExternalStorageDirectory() + DestDir + "/list");
                    SkinsPos = 0; // Index for Skins array
                } catch (IOException e)
                {
                    Log.d("GRemote", "Cant skin list read file");
                    DownloadMessage(getString(R.string.error_string),
                            getString(R.string.about_cant_open_file), android.R.drawable.ic_dialog_alert);
                    // On a read error the state stays List and no further download starts.
                    break;
                }
                // There is no break here on purpose: the case falls through so the first preview
                // download starts in this same call.
                DownloadState = FDownloadState.PreviewImages;
            case FDownloadState.PreviewImages:
                if(SkinsPos < SkinsOnServer.size()) {
                    mDownloader = new Downloader("http://downloads.example/gremote/skins/"
                            + DisplayName + "/" + SkinsOnServer.get(SkinsPos) + ".jpg",
                            DestDir + "/cache/" + SkinsOnServer.get(SkinsPos) + ".jpg", DownloaderHandler);
                    mDownloader.start();
                    // The spinner text names the skin whose preview is now downloading.
                    if (DownloadDialog != null)
                        DownloadDialog.setMessage(getString(R.string.about_downloading) + "\n"
                                + SkinsOnServer.get(SkinsPos));
                    SkinsPos++;
                }
                else {
                    RefreshList();
                    // Hide download dialog
                    if (DownloadDialog != null)
                        DownloadDialog.dismiss();                
                    Toast.makeText(this, R.string.about_download_complete, Toast.LENGTH_SHORT).show();
                }
                
                break;
            default:
                break;
        }
    }
    
    // ######################### ADAPTERS ###########################

    // ------------- skins adapter -------------
    class SkinsAdapter extends ArrayAdapter<SkinsItem>
    {
        Activity context;
        ArrayList<SkinsItem> list;

        SkinsAdapter(Activity context, ArrayList<SkinsItem> list)
        {
            super(context, R.layout.settings_item, list);
            this.context = context;
            this.list = list;
        }

        /**
         * Each call inflates a fresh row from the settings item layout and fills in the name and
         * description. The preview image is set only when present, and the trailing more icon is
         * set on every row.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();

            View row = inflater.inflate(R.layout.settings_item, null);

            // Add text
            TextView text = (TextView) row.findViewById(R.id.settings_item_text);
            text.setText(list.get(position).text);

            // Add subtext
            TextView subtext = (TextView) row.findViewById(R.id.settings_item_subtext);
            subtext.setText(list.get(position).subtext);

            // Add icon
            ImageView icon = (ImageView) row.findViewById(R.id.settings_item_icon);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (list.get(position).icon != null)
                icon.setImageDrawable(list.get(position).icon);

            // Add more icon
            ImageView icon_more = (ImageView) row.findViewById(R.id.settings_item_more_icon);
            icon_more.setImageResource(R.drawable.settings_more);

            return (row);
        }
    }

    // -------------- Skin item for list ---------------
    private class SkinsItem
    {
        String text; // Skin name
        String subtext; // Skin description
        Drawable icon; // Preview image

        SkinsItem(String Text, String Subtext, Drawable Icon)
        {
            text = Text;
            subtext = Subtext;
            icon = Icon;
        }
    }

    /**
     * Values stored in DownloadState; onDownloadSucces acts on List and PreviewImages and ignores
     * any other value.
     */
    public class FDownloadState {
        public static final byte List = 0;
        public static final byte PreviewImages = 1;
        
        public static final byte Done = 99;
    }
}
