/*
 * Offers a screen with a back button and a download button. Pressing download shows a horizontal
 * progress dialog and starts a Downloader thread that fetches a single file to a fixed destination
 * name, reporting back through DownloaderHandler. The handler maps each message's what code to a
 * progress update or a final alert, using arg1 as the size or the current position. Messages that
 * arrive while the activity is paused are held in PausedMessage and replayed by onResume, so the
 * dialogs are only touched while the screen is in front.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class DlServer extends Activity
{
    TextView BackButton;
    TextView ChangelogButton;
    Button DownalodButton;
    private Downloader mDownloader = null;
    ProgressDialog DownloadDialog = null;
    /**
     * Set by onPause and cleared by onResume; while it is true the handler stores messages instead
     * of acting on them.
     */
    boolean isPaused;
    Message PausedMessage = null; // the last download message that came while paused
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.download);

        BackButton = (TextView) findViewById(R.id.id_about_back);
        BackButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        DownalodButton = (Button) findViewById(R.id.id_about_download);
        DownalodButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Show download progress dialog
                DownloadDialog = new ProgressDialog(DlServer.this);
                DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                DownloadDialog.setMessage(getString(R.string.about_downloading));
                DownloadDialog.setCancelable(true);
                // Cancelling with the back key closes the dialog, stops the current Downloader and
                // confirms with a toast, but the activity itself stays open.
                DownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        DownloadDialog.dismiss();
                        mDownloader.CancelDownload();
                        Toast.makeText(DlServer.this, R.string.about_download_canceled, Toast.LENGTH_SHORT).show();
                    }
                });
                DownloadDialog.show();

                // Start download thread
                mDownloader = new Downloader("http://downloads.example/GRemotePro_android.exe",
                        "GRemotePro_setup.exe", DownloaderHandler);
                // A fresh Downloader is created on each click and replaces the field, so the
                // cancel listener acts on whichever one was started last; its messages go to
                // DownloaderHandler.
                mDownloader.start();
            }
        });
    }
    
    public void onPause()
    {
        isPaused = true;
        super.onPause();
    }
    
    public void onResume()
    {
        isPaused = false;
        super.onResume();
        // Replays the one message kept during the pause; sendMessage only queues it, so it is
        // handled after onResume returns rather than inline.
        if (PausedMessage != null)
        {
            DownloaderHandler.sendMessage(PausedMessage);
            PausedMessage = null;
        }
    }
    
    /**
     * Built without a Looper argument in a field initialiser, so it runs on the thread that
     * created the activity, which lets it update dialogs directly.
     */
    Handler DownloaderHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int param = msg.arg1;

            // Message.obtain copies the message because the original is recycled once
            // handleMessage returns. Each new message overwrites the previous copy, so only the
            // latest survives a pause; for example FilePos followed by Success keeps only Success.
            if (isPaused)
                PausedMessage = Message.obtain(msg);
            else
                switch (msg.what)
                {
                    case Downloader.FDowloadRes.ConnectError: // Connection error
                        DownloadMessage(getString(R.string.error_string), getString(R.string.about_cant_connect), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.WriteError: // Write error
                        DownloadMessage(getString(R.string.error_string), getString(R.string.about_cant_write), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.OpenError: // Can't open file
                        DownloadMessage(getString(R.string.error_string), getString(R.string.about_cant_open_file), android.R.drawable.ic_dialog_alert);
                        break;
                    case Downloader.FDowloadRes.FileSize: // Set maximum progress
                        DownloadDialog.setMax(param);
                        break;
                    case Downloader.FDowloadRes.FilePos: // Set current progress
                        DownloadDialog.setMessage(getString(R.string.about_downloading));
                        DownloadDialog.setProgress(param);
                        break;
                    case Downloader.FDowloadRes.Success: // Download finished
                    case Downloader.FDowloadRes.FileCorupted:
                        DownloadMessage(getString(R.string.about_download_complete), getString(R.string.about_please_connect_pda), android.R.drawable.ic_dialog_info);
                        try
                        {
                            // Success and a corrupted result both show the completion alert first;
                            // then OpenHttpConnection is called on a second page through a
                            // Downloader built with empty names and no handler, and an IOException
                            // there is only printed.
                            new Downloader("", "", null).OpenHttpConnection("http://downloads.example/index.php?option=com_content&view=article&id=58");
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
        }
    };
    
    /**
     * Closes the progress dialog if one was ever created, then shows a one-button alert whose OK
     * simply dismisses it; the activity stays open.
     */
    private void DownloadMessage(String title, String msg, int icon)
    {
        if (DownloadDialog != null)
            DownloadDialog.dismiss();
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(icon).setPositiveButton("OK", null).show();
    }
}
