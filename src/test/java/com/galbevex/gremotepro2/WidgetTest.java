package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	/**
	 * Built directly, not by the system. deliver passes it every intent started for it.
	 */
	MusicWidgetService service = Robolectric.setupService(MusicWidgetService.class);
	int startId;
	int widget;

	/**
	 * Disconnects and stops the host so no connection or server carries over into the next test.
	 */
	@After
	public void stop() throws Exception {
		service.DisconnectGComm();
		Host.stop();
	}

	/** The system's part: each intent started for the service reaches the one service */
	void deliver() {
		// Start ids count up across the test, as the system gives them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			service.onStart(i, ++startId);
	}

	/** The home screen's part: a widget bound to its provider info */
	void addWidget() {
		addWidget(MusicWidget.class, R.layout.music_widget_layout);
	}

	void addWidget(Class<? extends MusicWidget> provider, int layout) {
		widget = shadowOf(widgets).createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.initialLayout = layout;
		shadowOf(widgets).putWidgetInfo(widget, info);
		// Sent as the home screen would. The provider answers by starting the service with UPDATE,
		// which is checked before delivery.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MusicWidgetService.UPDATE, shadowOf(app).peekNextStartedService().getAction());
		deliver();
	}

	void configure() {
		Intent cfg = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MusicWidgetConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		ActivityController<MusicWidgetConfigure> c = Robolectric.buildActivity(MusicWidgetConfigure.class, cfg).setup();
		// The configure activity asks ProfilesForm for a profile. The form's result is handed back
		// as the system would.
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		ProfilesForm f = Robolectric.buildActivity(ProfilesForm.class, pick).setup().get();
		// Done is pressed without clicking a row.
		f.findViewById(R.id.id_profiles_done).performClick();
		shadowOf(c.get()).receiveResult(pick, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		deliver();
	}

	String text() {
		return text(R.id.widget_textview);
	}

	String text(int id) {
		return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(id)).getText().toString();
	}

	void press(int button) {
		shadowOf(widgets).getViewFor(widget).findViewById(button).performClick();
		deliver();
	}

	/** The alarm's UPDATE, as the system fires it */
	void tick() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The update alarm repeats every 1000 ms. tick fires it once instead of waiting for it.
		assertEquals(1000, alarm.getIntervalMs());
		alarm.operation.send();
		deliver();
	}

	void awaitState(byte state) {
		// The state changes on the service's own threads, so it is polled, not read once.
		Host.await("widget state " + state, () -> service.WidgetState == state);
	}

	@Test
	public void playsWhatTheServerPlays() throws Exception {
		Host.startServer();
		Host.addProfile("Office", "127.0.0.1", "", "");
		addWidget();
		configure();
		assertEquals(app.getString(R.string.title_not_connected), text());

		press(R.id.widget_button1); // CONNECT
		awaitState(MusicWidgetService.tWidgetState.WS_PLAYING);
		// Checks the server's log for the login.
		assertTrue(Host.said("client 127.0.0.1 logged in"));
		tick();
		assertTrue(text(), text().contains("First Song"));

		press(R.id.widget_button5); // STOP
		awaitState(MusicWidgetService.tWidgetState.WS_STOPPED);
		tick();
		assertEquals(app.getString(R.string.widget_stopped_text), text());
		press(R.id.widget_button3); // PLAY
		awaitState(MusicWidgetService.tWidgetState.WS_PLAYING);
		press(R.id.widget_button4); // NEXT
		// Waits for both the server's log and the service's track, so the next tick shows the new
		// title.
		Host.awaitSaid("sent title: 2. Stand-in Band - Second Song");
		Host.await("next title", () -> service.WinampTrack.contains("Second Song"));
		tick();
		assertTrue(text(), text().contains("Second Song"));

		// a ringing call pauses the player, going idle resumes it
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		awaitState(MusicWidgetService.tWidgetState.WS_PAUSED);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitState(MusicWidgetService.tWidgetState.WS_PLAYING);
	}

	@Test
	public void bigWidgetShowsTheTrackTimesAndSetsTheVolume() throws Exception {
		Host.startServer();
		Host.addProfile("Office", "127.0.0.1", "", "");
		addWidget(MusicWidgetBig.class, R.layout.music_widget_layout_big);
		configure();
		press(R.id.widget_button1); // CONNECT
		awaitState(MusicWidgetService.tWidgetState.WS_PLAYING);
		// 185 s is shown as "3:05" (3 * 60 + 5). The big layout puts the length in its own view,
		// not in the title text.
		Host.await("the track length", () -> service.WinampTrackLen == 185);
		tick();
		assertEquals("3:05", text(R.id.widget_track_len));
		assertTrue(text(), text().contains("Stand-in Band - First") && !text().contains("3:05"));
		press(R.id.widget_button7); // VOLUP
		// Starting from 50, the volume goes to 55 and back to 50 in steps of 5.
		Host.awaitSaid("frame 2 key down: volume +5 -> 55");
		press(R.id.widget_button6); // VOLDOWN
		Host.awaitSaid("frame 2 key down: volume -5 -> 50");
	}

	@Test
	public void connectsWhenTheServerComesUpLater() throws Exception {
		Host.addProfile("Office", "127.0.0.1", "", "");
		addWidget();
		configure();
		press(R.id.widget_button1); // CONNECT, with no server yet: the first try fails
		// Gives the first attempt time to fail before the server exists, so a later attempt has to
		// connect.
		Thread.sleep(1000);
		Host.startServer();
		awaitState(MusicWidgetService.tWidgetState.WS_PLAYING);
	}

	@Test
	public void wrongPasswordDisconnects() throws Exception {
		Host.startServer("--password", "secret");
		Host.addProfile("Office", "127.0.0.1", "guess", "");
		addWidget();
		configure();
		press(R.id.widget_button1); // CONNECT
		Host.awaitSaid("wrong password");
		String wrong = app.getString(R.string.wrong_password);
		Host.await("the toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		// After the wrong password, the next update shows the widget as not connected.
		tick();
		assertEquals(MusicWidgetService.tWidgetState.WS_DISCONNECTED, service.WidgetState);
		assertEquals(app.getString(R.string.title_not_connected), text());
	}

	@Test
	public void connectWithoutProfileSaysSo() {
		addWidget();
		press(R.id.widget_button1);
		// With no profile configured, the toast appears at once on the press, so no waiting is
		// needed.
		assertEquals(app.getString(R.string.no_profiles_selected), ShadowToast.getTextOfLatestToast());
	}
}
