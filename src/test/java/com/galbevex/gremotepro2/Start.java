package com.galbevex.gremotepro2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric hosts the app, opens its launcher activity and prints the screen.
 * Optional: -Dstart.profile=name,address adds a profile first; -Dstart.click=label,... clicks
 * the views or rows showing those texts in turn, following the screens they open;
 * -Dstart.type=text types into the focused view; -Dstart.widget=true places the music widget,
 * connects it to the default profile and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The host's part: Welcome binds MusicWidgetService, so the host hands over the real service's binder. */
	static void handServiceBinder() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent();
		i.setClassName(app.getPackageName(), MusicWidgetService.class.getName());
		MusicWidgetService service = Robolectric.setupService(MusicWidgetService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
				new ComponentName(app, MusicWidgetService.class), service.onBind(i));
	}

	static Activity launch() throws Exception {
		handServiceBinder();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is resolved from the manifest, so the run follows whatever
		// activity is declared there.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		// Runs the work that onCreate and onResume posted before anything is clicked or printed.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void print(View v, StringBuilder out) {
		// An invisible view hides its whole subtree. Empty texts add no line, and the rest come
		// one per line, depth first.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				print(((ViewGroup) v).getChildAt(k), out);
	}

	static View find(View v, String text) {
		// Text views match on their text, other views on their content description. Only an exact
		// match counts.
		CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		if (shown != null && shown.toString().equals(text))
			return v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			View found = find(((ViewGroup) v).getChildAt(k), text);
			// Inside a ListView the row itself is returned, not the matching text view, so click
			// can perform an item click on it.
			if (found != null)
				return v instanceof ListView ? ((ViewGroup) v).getChildAt(k) : found;
		}
		return null;
	}

	/** Clicks the view or list row showing the text and follows the screen it opens */
	static Activity click(Activity a, String text) throws Exception {
		View v = find(a.getWindow().getDecorView(), text);
		if (v.getParent() instanceof ListView) {
			ListView list = (ListView) v.getParent();
			// getPositionForView gives the adapter position of the row. The id argument is not
			// used to find it.
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else
			v.performClick();
		idle();
		// Only an activity the click started is followed. Otherwise the run stays on the same
		// screen.
		Intent next = shadowOf(a).getNextStartedActivity();
		if (next == null)
			return a;
		a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		idle();
		return a;
	}

	/** Gives the app's threads and the hosts three seconds */
	static void idle() throws InterruptedException {
		// 60 rounds of 50 ms give 3 s of looper time and 3 s of real time, so threads and sockets
		// outside the looper can also progress.
		for (int k = 0; k < 60; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void start() throws Exception {
		String profile = System.getProperty("start.profile", "");
		// Expects "name,address". Without a comma no profile is added, and parts after the second
		// are ignored.
		if (profile.contains(","))
			Host.addProfile(profile.split(",")[0], profile.split(",")[1], "", "");
		Activity a = launch();
		// An unset property splits into one empty label, which is skipped.
		for (String label : System.getProperty("start.click", "").split(","))
			if (label.length() > 0)
				a = click(a, label);
		if (System.getProperty("start.type") != null) {
			// Text goes in through an input connection, as a keyboard would send it. A focused
			// view is required.
			a.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo()).commitText(System.getProperty("start.type"), 1);
			idle();
		}
		if (Boolean.getBoolean("start.widget")) {
			// Drops services the launch started. Otherwise addWidget's check that the next started
			// service is UPDATE would see them first.
			shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
			WidgetTest w = new WidgetTest();
			w.addWidget();
			w.configure();
			w.press(R.id.widget_button1);
			idle();
			w.tick();
			System.out.println("== music widget ==\n" + w.text());
			w.service.DisconnectGComm();
		}
		StringBuilder out = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
		print(a.getWindow().getDecorView(), out);
		// Only a dialog whose context unwraps to the current activity and that is still showing
		// gets printed. Dialogs from earlier screens are skipped.
		Dialog d = ShadowDialog.getLatestDialog();
		Context c = d == null ? null : d.getContext();
		while (c instanceof ContextWrapper && c != a)
			c = ((ContextWrapper) c).getBaseContext();
		if (c == a && d.isShowing()) {
			out.append("== dialog ==\n");
			print(d.getWindow().getDecorView(), out);
		}
		System.out.print(out);
	}
}
