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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The download jobs against the site's stand-in serving stubs/site (skins for 470x320 screens only) */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final File SITE = new File("stubs/site");

	@Before
	public void site() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.startSite(SITE);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void dlServerSavesTheInstaller() throws Exception {
		DlServer s = Robolectric.buildActivity(DlServer.class).setup().get();
		s.findViewById(R.id.id_about_download).performClick();
		String complete = s.getString(R.string.about_download_complete);
		Host.await("download complete", () -> complete.equals(dialogTitle()));
		assertArrayEquals(Files.readAllBytes(new File(SITE, "GRemotePro_android.exe").toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "GRemotePro_setup.exe").toPath()));

		Host.stop();
		s.findViewById(R.id.id_about_download).performClick();
		String cantConnect = s.getString(R.string.about_cant_connect);
		Host.await("the error", () -> cantConnect.equals(dialogMessage()));
	}

	DlSkins listSkins() {
		DlSkins d = Robolectric.buildActivity(DlSkins.class).setup().get();
		String complete = d.getString(R.string.about_download_complete);
		Host.await("the skins list", () -> complete.equals(ShadowToast.getTextOfLatestToast()));
		return d;
	}

	@Test
	public void dlSkinsListsTheServedSkinsAndSkinsPreviewInstallsOne() throws Exception {
		DlSkins d = listSkins();
		assertEquals(1, d.getListAdapter().getCount());
		View row = d.getListAdapter().getView(0, null, d.getListView());
		assertEquals("Blank", ((TextView) row.findViewById(R.id.settings_item_text)).getText().toString());
		assertEquals(d.getString(R.string.skin_on_server), ((TextView) row.findViewById(R.id.settings_item_subtext)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.settings_item_icon)).getDrawable());

		d.getListView().performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		SkinsPreview p = Robolectric.buildActivity(SkinsPreview.class, i).setup().get();
		p.findViewById(R.id.id_skin_apply).performClick();
		Host.await("the skin", () -> p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins/Blank/0.png").isFile());

		Skins s = Robolectric.buildActivity(Skins.class).setup().get();
		assertEquals(2, s.getListAdapter().getCount());
		View skin = s.getListAdapter().getView(1, null, s.getListView());
		assertEquals("Blank", ((TextView) skin.findViewById(R.id.settings_item_text)).getText().toString());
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
