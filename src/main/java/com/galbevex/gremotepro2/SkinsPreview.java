/*
 * Shows a full-screen preview of a skin and lets the user go back or apply it. The preview is
 * either a built-in image chosen by screen size or a bitmap decoded from a file path passed in the
 * intent extras. When the extras mark the skin as a download, Apply creates a folder under
 * external storage, starts a Downloader thread that fetches the zip, and shows a progress dialog.
 * The downloader reports through DownloaderHandler: size and position messages drive the progress
 * bar, errors show an alert, and success extracts the archive, deletes the zip and finishes with
 * RESULT_OK. While the activity is paused, the handler keeps only the latest message and replays
 * it on resume.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SkinsPreview extends Activity {

	String skinName;
	String isDownload;
	String dlSource;
	String dlDest;
	int dlFileNo;

	boolean isPaused = false;
	Message PausedMessage = null; // the last download message that came while paused
	/**
	 * Worker thread for the current download; null until Apply starts one.
	 */
	private Downloader mDownloader = null;
	/**
	 * Progress dialog for the current download; it is set to null after a successful extraction,
	 * so DownloadMessage only dismisses a dialog that is still set.
	 */
	ProgressDialog DownloadDialog = null;

	TextView BackButton;
	TextView ApplyButton;

	Handler DownloaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int param = msg.arg1;
			// Only the latest message is kept while paused, and earlier ones are overwritten;
			// Message.obtain copies it because the handler's message may be reused once
			// handleMessage returns.
			if (isPaused) {
				Log.d("GRemote", "Keeping the handler message until the activity resumes");
				PausedMessage = Message.obtain(msg);
				return;
			}
			switch (msg.what) {
			// A FileCorupted result takes the same path as Success, so extraction is attempted; an
			// IOException during extraction is shown as an alert.
			case Downloader.FDowloadRes.FileCorupted:
			case Downloader.FDowloadRes.Success:
				try {
					onDownloadSucces();
				} catch (IOException e) {
					Log.d("GRemote", "Zip problem: " + e.getMessage());
					DownloadMessage(getString(R.string.error_string),
							getString(R.string.cant_extract_skin_archive),
							android.R.drawable.ic_dialog_alert);
					e.printStackTrace();
				}
				break;
			case Downloader.FDowloadRes.ConnectError:
				DownloadMessage(getString(R.string.error_string),
						getString(R.string.about_cant_connect),
						android.R.drawable.ic_dialog_alert);
				break;
			case Downloader.FDowloadRes.WriteError:
				DownloadMessage(getString(R.string.error_string),
						getString(R.string.about_cant_write),
						android.R.drawable.ic_dialog_alert);
				break;
			// For FileSize, arg1 carries the total size and sets the bar's maximum; for FilePos,
			// it carries the current position and sets the progress.
			case Downloader.FDowloadRes.FileSize:
				DownloadDialog.setMax(param);
				break;
			case Downloader.FDowloadRes.FilePos:
				DownloadDialog.setProgress(param);
				break;
			case Downloader.FDowloadRes.OpenError:
				DownloadMessage(getString(R.string.error_string),
						getString(R.string.about_cant_open_file),
						android.R.drawable.ic_dialog_alert);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.skin);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The path, name and download flag are read unconditionally; source and destination are
		// read only for downloadable skins.
		Bundle arg = getIntent().getExtras();
		String skinPath = arg.getString("GRemoteProSkinPath");
		skinName = arg.getString("GRemoteProSkinName");
		isDownload = arg.getString("GRemoteProSkinDownload");

		// Decodes at native pixel size, with no density scaling or dithering.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inDither = false;

		// Skin layout with preview bitmap
		LinearLayout ll = (LinearLayout) findViewById(R.id.id_skin_preview);

		// The built-in skin picks a drawable by exact screen size in either orientation, e.g.
		// 480x854 or 854x480 selects droid0; any other size falls back to nexus0.
		if (skinName.equals("Default")) {
			if (skinName.equals("Default"))
				skinName = getString(R.string.default_skin);
			if ((dm.heightPixels == 854 && dm.widthPixels == 480)
					|| (dm.heightPixels == 480 && dm.widthPixels == 854))
				ll.setBackgroundResource(R.drawable.droid0);
			else if ((dm.heightPixels == 320 && dm.widthPixels == 240)
					|| (dm.heightPixels == 240 && dm.widthPixels == 320))
				ll.setBackgroundResource(R.drawable.small0);
			else if ((dm.heightPixels == 480 && dm.widthPixels == 320)
					|| (dm.heightPixels == 320 && dm.widthPixels == 480))
				ll.setBackgroundResource(R.drawable.magic0);
			else
				ll.setBackgroundResource(R.drawable.nexus0);
		} else {
			ll.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(skinPath, opt)));
			File f = new File(skinPath);
			// A missing file shows a non-cancelable alert that ends the activity with
			// RESULT_CANCELED, and return skips wiring the buttons.
			if (!f.exists()) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error_string))
						.setMessage(String.format(getString(R.string.cant_open_file), skinPath))
						.setCancelable(false)
						.setNeutralButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setResult(RESULT_CANCELED);
										finish();
									}
								}).show();
				return;
			}
		}

		TextView tv = (TextView) findViewById(R.id.id_skin_name);
		tv.setText(skinName);

		BackButton = (TextView) findViewById(R.id.id_skin_back);
		BackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ApplyButton = (TextView) findViewById(R.id.id_skin_apply);
		// Only the exact string "Yes" marks a download; any other value treats the skin as already
		// installed.
		if (isDownload.equals("Yes")) {
			ApplyButton.setText(getString(R.string.download_skin));
			dlSource = arg.getString("GRemoteProSkinSource");
			dlDest = arg.getString("GRemoteProSkinDest");
		}
		ApplyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (isDownload.equals("Yes")) { // Need to download this skin

					// dlDest is appended directly to the storage root, so it needs its own leading
					// separator.
					File f = new File(Environment.getExternalStorageDirectory()
							+ dlDest);
					boolean status;
					if (f.isDirectory())
						status = true;
					else
						status = f.mkdirs();
					// If the folder cannot be created, the activity finishes without setting a
					// result.
					if (!status) {
						// Show error
						Toast.makeText(SkinsPreview.this, R.string.about_cant_write,
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						DownloadDialog = new ProgressDialog(
								SkinsPreview.this);
						DownloadDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						DownloadDialog
								.setMessage(getString(R.string.about_downloading));
						DownloadDialog.setCancelable(true);

						DownloadDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									// Cancelling removes the whole destination folder, including
									// any partial zip, and stops the downloader before closing.
									public void onCancel(DialogInterface arg0) {
										DownloadDialog.dismiss();
										deleteDirectory(new File(Environment
												.getExternalStorageDirectory()
												+ dlDest));
										mDownloader.CancelDownload();
										Toast.makeText(SkinsPreview.this,
												R.string.about_download_canceled,
												Toast.LENGTH_SHORT).show();
										finish();
									}
								});

						DownloadDialog.show();

						dlFileNo = 0;

						// Start downloading thread
						mDownloader = new Downloader(
								dlSource + ".zip",
								dlDest + "/" + "skin.zip",
								DownloaderHandler);
						mDownloader.start();
					}
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	
	
    @Override
    public void onPause() {
    	// Set first, so handler messages that arrive during the pause are held.
    	isPaused = true;
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	isPaused = false;
        super.onResume();
        // Replays the held message by queueing it, so it is handled after onResume returns.
        if (PausedMessage != null) {
        	DownloaderHandler.sendMessage(PausedMessage);
        	PausedMessage = null;
        }
    }
    
	// Recursively deletes the given directory and its contents
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Dismisses the progress dialog if it is still set and shows an alert whose OK button only
	 * closes it; the activity stays open.
	 */
	private void DownloadMessage(String title, String msg, int icon) {
		if (DownloadDialog != null)
			DownloadDialog.dismiss();
		new AlertDialog.Builder(SkinsPreview.this).setTitle(title)
				.setMessage(msg).setIcon(icon)
				.setPositiveButton("OK", null).show();
	}
	
	/**
	 * Reads the archive entry by entry, buffering each entry in memory in 1024-byte chunks before
	 * writing it under the skin folder.
	 */
	private void onDownloadSucces() throws IOException {
		String zip_path = Environment.getExternalStorageDirectory()
				+ dlDest + "/skin.zip";
		File f = new File(zip_path);
		InputStream is = new FileInputStream(f);
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(is));
		try {
			// The canonical destination gets a trailing separator, so a sibling such as /skinsX
			// cannot pass the prefix test for /skins.
			String destDir = new File(Environment.getExternalStorageDirectory()
					+ dlDest).getCanonicalPath() + File.separator;
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}
				String filename = ze.getName();
				byte[] bytes = baos.toByteArray();
				File of = new File(
						Environment.getExternalStorageDirectory()
								+ dlDest + "/" + filename);
				// Skip entries that would be written outside the skin folder
				if (!of.getCanonicalPath().startsWith(destDir))
					continue;
				// A directory entry only creates its folder; a file entry also creates any missing
				// parent folders before it is written.
				if (ze.isDirectory()) {
					of.mkdirs();
					continue;
				}
				of.getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(of));
				try {
					os.write(bytes);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
		// This cleanup runs only after every entry is written; an IOException skips it, leaving
		// the zip in place for the handler's alert.
		DownloadDialog.dismiss();
		DownloadDialog = null;
		is.close();
		f.delete();
		setResult(RESULT_OK);
		finish();
	}
	
}
