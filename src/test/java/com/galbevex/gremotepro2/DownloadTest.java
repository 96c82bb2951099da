package com.galbevex.gremotepro2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The download jobs against the site's stand-in serving stubs/site (skins for 470x320 screens only) */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The directory served to the app on port 8765.
	 */
	static final File SITE = new File("stubs/site");
	HttpServer own;

	@Before
	public void site() throws Exception {
		// Downloads are written under external storage, which the app requires to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.startSite(SITE);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
		if (own != null)
			own.stop(0);
	}

	/** A site of the test's own in the site's place: the files under root, each answer waiting for a permit of gate */
	void site(File root, Semaphore gate, boolean withLength) throws Exception {
		Host.stop();
		own = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		own.createContext("/", x -> {
			gate.acquireUninterruptibly();
			byte[] body = Files.readAllBytes(new File(root, x.getRequestURI().getPath()).toPath());
			x.sendResponseHeaders(200, withLength ? body.length : 0); // 0: chunked, with no length
			x.getResponseBody().write(body);
			x.close();
		});
		own.start();
	}

	/** Lets the download that waits for gate end while the screen is paused, then resumes it */
	static void endWhilePaused(ActivityController<?> screen, Semaphore gate, File file, File served) throws Exception {
		screen.pause();
		gate.release();
		Host.await(file.getName(), () -> file.length() == served.length());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		screen.resume();
	}

	static File skins(String path) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins/" + path);
	}

	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Downloads the installer on DlServer and compares what it saved with what the site serves */
	static void downloadInstaller(DlServer s) throws Exception {
		// Deleted first, so a file left by an earlier run cannot pass the comparison.
		File saved = new File(Environment.getExternalStorageDirectory(), "GRemotePro_setup.exe");
		saved.delete();
		s.findViewById(R.id.id_about_download).performClick();
		String complete = s.getString(R.string.about_download_complete);
		Host.await("download complete", () -> complete.equals(dialogTitle()));
		assertArrayEquals(Files.readAllBytes(new File(SITE, "GRemotePro_android.exe").toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void dlServerSavesTheInstaller() throws Exception {
		DlServer s = Robolectric.buildActivity(DlServer.class).setup().get();
		downloadInstaller(s);

		// With no site, the same button must report the connection error.
		Host.stop();
		s.findViewById(R.id.id_about_download).performClick();
		String cantConnect = s.getString(R.string.about_cant_connect);
		Host.await("the error", () -> cantConnect.equals(dialogMessage()));

		// Nine permits are enough for every request of the download, so no answer waits.
		site(SITE, new Semaphore(9), false); // answers without a length
		downloadInstaller(s);
	}

	DlSkins listSkins() {
		DlSkins d = Robolectric.buildActivity(DlSkins.class).setup().get();
		String complete = d.getString(R.string.about_download_complete);
		// DlSkins toasts "download complete" once the list has arrived.
		Host.await("the skins list", () -> complete.equals(ShadowToast.getTextOfLatestToast()));
		return d;
	}

	/** Opens the preview of the list's first skin and downloads it */
	static ActivityController<SkinsPreview> download(DlSkins d) {
		d.getListView().performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		ActivityController<SkinsPreview> p = Robolectric.buildActivity(SkinsPreview.class, i).setup();
		p.get().findViewById(R.id.id_skin_apply).performClick();
		return p;
	}

	static void awaitInstalled(SkinsPreview p) {
		String error = p.getString(R.string.error_string);
		// Waits for the preview to close or show an error. The result code then tells which
		// happened.
		Host.await("the skin", () -> p.isFinishing() || error.equals(dialogTitle()));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	@Test
	public void dlSkinsListsTheServedSkinsAndSkinsPreviewInstallsOne() throws Exception {
		DlSkins d = listSkins();
		assertEquals(1, d.getListAdapter().getCount());
		View row = d.getListAdapter().getView(0, null, d.getListView());
		assertEquals("Blank", ((TextView) row.findViewById(R.id.settings_item_text)).getText().toString());
		assertEquals(d.getString(R.string.skin_on_server), ((TextView) row.findViewById(R.id.settings_item_subtext)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.settings_item_icon)).getDrawable());

		awaitInstalled(download(d).get());
		assertTrue(skins("Blank/0.png").isFile());

		Skins s = Robolectric.buildActivity(Skins.class).setup().get();
		// The downloaded skin follows the built-in one, at index 1.
		assertEquals(2, s.getListAdapter().getCount());
		View skin = s.getListAdapter().getView(1, null, s.getListView());
		assertEquals("Blank", ((TextView) skin.findViewById(R.id.settings_item_text)).getText().toString());
	}

	@Test
	public void downloadsEndingWhilePausedGoOnOnResume() throws Exception {
		// No permits yet. The first release answers the list, and the second answers the preview
		// image.
		Semaphore gate = new Semaphore(0);
		site(SITE, gate, true);
		ActivityController<DlSkins> d = Robolectric.buildActivity(DlSkins.class).setup();
		File served = new File(SITE, "gremote/skins/470x320");
		endWhilePaused(d, gate, skins("list"), new File(served, "list"));
		gate.release(); // the preview image
		String complete = d.get().getString(R.string.about_download_complete);
		Host.await("the skins list", () -> complete.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, d.get().getListAdapter().getCount());

		ActivityController<SkinsPreview> p = download(d.get());
		// The served Blank.zip is saved as skin.zip in the skin's folder.
		endWhilePaused(p, gate, skins("Blank/skin.zip"), new File(served, "Blank.zip"));
		awaitInstalled(p.get());
	}

	@Test
	public void skinsPreviewExtractsFolders() throws Exception {
		// A zip holding a directory entry and a file inside it. Extraction must create panels/
		// before writing panels/1.png.
		File root = Files.createTempDirectory("site").toFile();
		File dir = new File(root, "gremote/skins/470x320");
		dir.mkdirs();
		for (String name : new String[] { "list", "Blank.jpg" })
			Files.copy(new File(SITE, "gremote/skins/470x320/" + name).toPath(), new File(dir, name).toPath());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Blank.zip")))) {
			zip.putNextEntry(new ZipEntry("panels/"));
			zip.putNextEntry(new ZipEntry("panels/1.png"));
			zip.write(1);
		}
		site(root, new Semaphore(9), true);
		awaitInstalled(download(listSkins()).get());
		assertTrue(skins("Blank/panels/1.png").isFile());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void dlSkinsWithoutListForTheResolutionSaysSo() {
		DlSkins d = Robolectric.buildActivity(DlSkins.class).setup().get();
		String none = d.getString(R.string.no_skins_available4this_res);
		Host.await("the error", () -> none.equals(dialogMessage()));
		assertEquals(0, d.getListAdapter().getCount());
	}
}
