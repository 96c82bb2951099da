package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * About shows the version, and its changelog dialog lists it and closes with OK.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsTheVersionAndOpensTheChangelog() {
		About a = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("GRemotePro v1.6.3.10", ((TextView) a.findViewById(R.id.id_lab_version)).getText().toString());
		a.findViewById(R.id.id_about_changelog).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof Changelog && d.isShowing());
		LinearLayout changes = (LinearLayout) d.findViewById(R.id.llChanges);
		// The third child of llChanges holds the current version number.
		assertEquals("1.6.3.10", ((TextView) changes.getChildAt(2)).getText().toString());
		d.findViewById(R.id.buttOK).performClick();
		assertTrue(!d.isShowing());
	}
}
