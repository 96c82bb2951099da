package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilesFormTest {
	/**
	 * Profile ids in the order they are added. List rows follow that order: Office is row 0,
	 * Laptop row 1 and Any row 2.
	 */
	long office, laptop, auto;

	@Before
	public void profiles() {
		office = Host.addProfile("Office", "10.0.0.7", "", "");
		laptop = Host.addProfile("Laptop", "00:11:22:33:44:55", "secret", "");
		auto = Host.addProfile("Any", "auto", "", "");
	}

	static ProfilesForm open(Intent i) {
		return Robolectric.buildActivity(ProfilesForm.class, i).setup().get();
	}

	static Intent with(String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), ProfilesForm.class).putExtra(key, value);
	}

	/** "name:isdefault" of each stored profile */
	static String stored() {
		ProfileProvider db = new ProfileProvider(RuntimeEnvironment.getApplication());
		Cursor c = db.open().getProfiles();
		String res = "";
		// Column 1 of a profile row is its name and column 4 its default flag, stored as YES or
		// NO.
		while (c.moveToNext())
			res += c.getString(1) + ":" + c.getString(4) + " ";
		db.close();
		return res.trim();
	}

	@Test
	public void deletesTheCheckedProfilesAndKeepsADefault() {
		// "No" opens the form for deleting the checked profiles.
		ProfilesForm f = open(with("GRemoteProSelectDefaultForm", "No"));
		// An odd number of clicks leaves a row checked: row 0 once and row 2 three times, so
		// Office and Any are deleted. Laptop, the only one left, becomes the default.
		f.getListView().performItemClick(null, 0, 0);
		f.getListView().performItemClick(null, 2, 2);
		f.getListView().performItemClick(null, 2, 2);
		f.getListView().performItemClick(null, 2, 2);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals("Laptop:YES", stored());
	}

	@Test
	public void selectsANewDefault() {
		// "Yes" opens the form for choosing the default. Every other profile is set to NO.
		ProfilesForm f = open(with("GRemoteProSelectDefaultForm", "Yes"));
		f.getListView().performItemClick(null, 2, 2);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals("Office:NO Laptop:NO Any:YES", stored());
	}

	@Test
	public void withoutExtrasReturnsAShortcutToMainWindow() {
		// With none of the form's extras, Done returns a launcher shortcut for the clicked profile
		// instead of changing the stored profiles.
		ProfilesForm f = open(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		f.getListView().performItemClick(null, 1, 1);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		Intent result = shadowOf(f).getResultIntent();
		assertEquals("Laptop", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is passed by resource name, not by id.
		assertEquals(f.getResources().getResourceName(R.drawable.shortcut_bt), icon.resourceName);
		Intent main = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainWindow.class.getName(), main.getComponent().getClassName());
		assertEquals("00:11:22:33:44:55", main.getStringExtra("GRemoteProIP"));
		assertEquals("secret", main.getStringExtra("GRemoteProPassword"));
		assertEquals(laptop, main.getLongExtra("GRemoteProProfileId", -1));
	}

	@Test
	public void widgetModeStoresTheWidgetProfile() {
		// Widget mode with no preselected profile (-1). Done stores the chosen profile's id and
		// the widget id 7 in the default preferences.
		ProfilesForm f = open(with("GRemoteProSelectWidgetComp", "Yes")
				.putExtra("GRemoteProSelectWidgetProfileId", -1).putExtra("GRemoteProWidgetId", 7));
		f.getListView().performItemClick(null, 1, 1);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(laptop, PreferenceManager.getDefaultSharedPreferences(f).getInt("WidgetProfileId", -1));
		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(f).getInt("GRemoteProWidgetId", -1));
	}
}
