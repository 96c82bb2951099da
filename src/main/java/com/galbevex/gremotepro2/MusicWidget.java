package com.galbevex.gremotepro2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

/**
 * Widget provider: each update asks MusicWidgetService to run UPDATE for every widget id.
 */
public class MusicWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			try {
				makeControlPendingIntent(context, MusicWidgetService.UPDATE, appWidgetId).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/** Starts MusicWidgetService with the command for the widget; one PendingIntent per command and widget */
	static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
		Intent active = new Intent(context, MusicWidgetService.class);
		active.setAction(command);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data URI differs per widget and command. Without it, these intents would be equal
		// under Intent.filterEquals and share one PendingIntent, with FLAG_UPDATE_CURRENT
		// overwriting the widget id.
		active.setData(Uri.parse("gremote://widget/" + appWidgetId + "/" + command));
		return PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Repeats UPDATE for the widget every updateMs; -1 cancels it */
	static void setAlarm(Context context, int appWidgetId, int updateMs) {
		PendingIntent update = makeControlPendingIntent(context, MusicWidgetService.UPDATE, appWidgetId);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A value of 0 or more schedules the repeat, with the first run one interval from now; a
		// negative value cancels. ELAPSED_REALTIME alarms do not wake the device.
		if (updateMs >= 0)
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateMs, updateMs, update);
		else
			alarms.cancel(update);
	}
}
