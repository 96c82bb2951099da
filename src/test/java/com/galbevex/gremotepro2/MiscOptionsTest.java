package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MiscOptionsTest {

	/** Whether the row shows its check or radio mark set */
	static boolean checked(MiscOptions m, int row) {
		View v = m.getListAdapter().getView(row, null, m.getListView());
		// Reads the drawable resource the row's icon was created from; any icon other than the two
		// "on" drawables counts as unset.
		int res = shadowOf(((ImageView) v.findViewById(R.id.settings_item_more_icon)).getDrawable()).getCreatedFromResId();
		return res == R.drawable.radio_button_on || res == R.drawable.profiles_chk;
	}

	@Test
	public void togglesAreSavedOnLeavingAndBacklightRowsStayARadioPair() {
		ActivityController<MiscOptions> c = Robolectric.buildActivity(MiscOptions.class).setup();
		MiscOptions m = c.get();
		assertTrue(checked(m, 1));
		assertFalse(checked(m, 2));
		// Clicking row 2 moves the mark off row 1, so rows 1 and 2 act as one radio pair.
		m.getListView().performItemClick(null, 2, 2);
		assertFalse(checked(m, 1));
		assertTrue(checked(m, 2));
		// Two clicks on row 1 leave the pair as it was: row 2 is still the chosen one after
		// resume.
		m.getListView().performItemClick(null, 1, 1);
		m.getListView().performItemClick(null, 1, 1);
		m.getListView().performItemClick(null, 4, 4);
		m.getListView().performItemClick(null, 5, 5);
		m.getListView().performItemClick(null, 10, 10);
		// The options are written when the screen is left, so the preferences are read only after
		// pause.
		c.pause();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m);
		// Each default is the opposite of the expected value, so a key that was never written
		// fails its assertion.
		assertTrue(p.getBoolean("bkOn", false));
		assertFalse(p.getBoolean("fbVibra", true));
		assertTrue(p.getBoolean("fbSound", false));
		assertTrue(p.getBoolean("bkDisLock", false));
		assertTrue(p.getBoolean("bkWiFiPwrMan", false));
		assertFalse(p.getBoolean("bkWiFiPwrManWidget", true));
		c.resume();
		assertEquals(false, checked(m, 1));
		assertEquals(true, checked(m, 2));
	}
}
