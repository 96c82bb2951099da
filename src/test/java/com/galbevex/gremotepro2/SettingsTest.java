package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void eachRowOpensItsScreen() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		// Rows map one to one onto screens. The two ProfilesForm rows differ only in the
		// default-form extra: "No" deletes profiles and "Yes" chooses the default.
		Class<?>[] screens = { AddProfileForm.class, ProfilesForm.class, ProfilesForm.class, Skins.class,
				MiscOptions.class, DlServer.class, About.class };
		String[] defaultForm = { null, "No", "Yes", null, null, null, null };
		// An added or removed row fails here, before any click.
		assertEquals(screens.length, s.getListView().getCount());
		for (int k = 0; k < screens.length; k++) {
			s.getListView().performItemClick(null, k, k);
			Intent i = shadowOf(s).getNextStartedActivity();
			assertEquals(screens[k].getName(), i.getComponent().getClassName());
			assertEquals(defaultForm[k], i.getStringExtra("GRemoteProSelectDefaultForm"));
		}
	}
}
