package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinsTest {

	static String row(Skins s, int k, int id) {
		View v = s.getListAdapter().getView(k, null, s.getListView());
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * A mounted card with one skin folder, Dark, holding a 320x480 0.png. That size is what the
	 * list describes as HVGA.
	 */
	static void darkSkin() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins/Dark");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "0.png"));
		// A folder with no 0.png. The count of 2 below shows it is not listed.
		new File(dir.getParentFile(), "NoPicture").mkdirs();
	}

	@Test
	public void listsSkinFoldersAndAppliesOneInThePreview() throws Exception {
		darkSkin();
		Skins s = Robolectric.buildActivity(Skins.class).setup().get();
		// Row 0 is always the built-in skin, so the first folder skin is row 1.
		assertEquals(2, s.getListAdapter().getCount());
		assertEquals("Dark", row(s, 1, R.id.settings_item_text));
		assertEquals("For HVGA devices", row(s, 1, R.id.settings_item_subtext));

		s.getListView().performItemClick(null, 1, 1);
		Intent preview = shadowOf(s).getNextStartedActivity();
		SkinsPreview p = Robolectric.buildActivity(SkinsPreview.class, preview).setup().get();
		assertEquals("Dark", ((TextView) p.findViewById(R.id.id_skin_name)).getText().toString());
		p.findViewById(R.id.id_skin_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Robolectric does not route the preview's result back on its own, so the test hands it to
		// the list.
		shadowOf(s).receiveResult(preview, Activity.RESULT_OK, null);
		assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(s).getString("DefaultSkinName", null));
	}

	@Test
	public void thePreviewResultIsSavedAfterTheListIsRecreated() throws Exception {
		darkSkin();
		ActivityController<Skins> s = Robolectric.buildActivity(Skins.class).setup();
		s.get().getListView().performItemClick(null, 1, 1);
		Intent preview = shadowOf(s.get()).getNextStartedActivity();
		// The result arrives at a new list instance, so the skin picked before recreation has to
		// survive it.
		s.recreate();
		shadowOf(s.get()).receiveResult(preview, Activity.RESULT_OK, null);
		assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(s.get()).getString("DefaultSkinName", null));
	}

	@Test
	public void unmountedStorageListsOnlyTheBuiltInSkin() {
		// With removed storage the label says so and only the built-in row remains.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Skins s = Robolectric.buildActivity(Skins.class).setup().get();
		assertEquals(s.getString(R.string.sd_card_not_mounted), ((TextView) s.findViewById(R.id.SkinLabel)).getText().toString());
		assertEquals(1, s.getListAdapter().getCount());
		assertEquals(s.getString(R.string.default_skin), row(s, 0, R.id.settings_item_text));
	}
}
