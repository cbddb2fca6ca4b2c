/*
 * Runs one widget refresh per start command. It first shows a progress bar on every widget id. An
 * AsyncTask then loads current conditions and the seven-day forecast in the background. Its
 * onPostExecute, on the main thread, either redraws each widget and posts the notification, or
 * only hides the progress bar. The background colour and the notification click behaviour are read
 * from default shared preferences at the moment of drawing. Each start ends with stopSelf on its
 * own startId, so a newer start that is still loading keeps the service running.
 */
package hr.obvaza.hrvrijeme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import hr.obvaza.hrvrijeme.model.Grad;
import hr.obvaza.hrvrijeme.model.Prognoza;

import java.util.Calendar;

/**
 * Started with EXTRA_APPWIDGET_IDS by HrVrijemeWidgetProvider and its alarm. Off the main thread
 * it loads current conditions and the seven-day forecast for the saved place, fills every widget,
 * posts the status-bar notification and stops itself. A failed load leaves the widgets' last data.
 */
public class HrVrijemeUpdateWidgetService extends Service {

	/**
	 * Channel id passed both to createNotificationChannel and to Notification.Builder, so the two
	 * must stay equal.
	 */
	private static final String KANAL_OBAVIJESTI = "hrvrijeme";
	/**
	 * A fixed id, so each notify replaces the earlier status-bar notification instead of adding a
	 * second one.
	 */
	private static final int ID_OBAVIJESTI = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Progress is shown before the background load begins, so the widgets react as soon as the
		// refresh starts.
		prikaziNapredak(allWidgetIds, View.VISIBLE);
		new UcitajPodatke(allWidgetIds, startId).execute();
		// START_NOT_STICKY: if the process is killed mid-load, the service is not restarted, and
		// the next alarm or click starts a fresh refresh.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * partiallyUpdateAppWidget changes only the progress bar's visibility and keeps the rest of
	 * each widget's last views, which is how a failed load leaves the old data on screen.
	 */
	private void prikaziNapredak(int[] widgetIds, int vidljivost) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		for (int widgetId : widgetIds) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
			views.setViewVisibility(R.id.pbWProgressReal, vidljivost);
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
		}
	}

	private void prikaziGrad(int[] widgetIds, Grad g) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int pozadina;
		// The colour preference is stored as a string; the default "0", or any number that matches
		// no WIDGET_COLOR_ constant, gives the plain background.
		switch (Integer.parseInt(prefs.getString("settings_widget_color", "0"))) {
		case HrVrijemeActivity.WIDGET_COLOR_RED:
			pozadina = R.drawable.widget_background_red;
			break;
		case HrVrijemeActivity.WIDGET_COLOR_GREEN:
			pozadina = R.drawable.widget_background_green;
			break;
		case HrVrijemeActivity.WIDGET_COLOR_BLUE:
			pozadina = R.drawable.widget_background_blue;
			break;
		case HrVrijemeActivity.WIDGET_COLOR_WHITE:
			pozadina = R.drawable.widget_background_white;
			break;
		default:
			pozadina = R.drawable.widget_background;
		}
		// Only entries 0 to 2 are read: today's min/max, then name, icon and min/max for the next
		// two days.
		Prognoza[] p = g.getPrognoza();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		for (int widgetId : widgetIds) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
			// Set through setInt because the background resource has no direct RemoteViews setter;
			// the chosen colour is applied again on every full update.
			views.setInt(R.id.llWMainBg, "setBackgroundResource", pozadina);
			// A full updateAppWidget replaces the whole view set, so the progress bar has to be
			// hidden here as well.
			views.setViewVisibility(R.id.pbWProgressReal, View.GONE);
			views.setTextViewText(R.id.tvWNaziv, g.getNaziv());
			views.setTextViewText(R.id.tvWTermin, termin(g));
			views.setTextViewText(R.id.tvWTemperatura, g.getTemperatura() + " \u00b0C");
			views.setImageViewResource(R.id.ivWTrenutno, XmlStanjeParser.opisVremenaUIconResourceId(g.getVrijeme()));
			views.setTextViewText(R.id.tvWDanasMinMax, p[0].tempMinMaxToString());
			views.setTextViewText(R.id.tvWDanSutra, p[1].getHrNazivDanaUTjednu());
			views.setImageViewResource(R.id.ivWStanjeSutra, p[1].getIconResourceId());
			views.setTextViewText(R.id.tvWTminmaxSutra, p[1].tempMinMaxToString());
			views.setTextViewText(R.id.tvWDanPrekosutra, p[2].getHrNazivDanaUTjednu());
			views.setImageViewResource(R.id.ivWStanjePrekosutra, p[2].getIconResourceId());
			views.setTextViewText(R.id.tvWTminmaxPrekosutra, p[2].tempMinMaxToString());
			// Tapping the widget background sends the click broadcast, which starts this refresh
			// again.
			views.setOnClickPendingIntent(R.id.llWMainBg, osvjeziWidget());
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * The small icon is the current temperature; outside the range of the ic_temperature_
	 * drawables it is the app icon.
	 */
	private void objaviObavijest(Grad g) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		PendingIntent klik;
		// Value "1" makes a tap on the notification refresh the widget; any other value, including
		// the default "0", opens HrVrijemeActivity.
		if (prefs.getString("settings_statusbar_notifications_behavior", "0").equals("1")) {
			klik = osvjeziWidget();
		} else {
			klik = PendingIntent.getActivity(this, 0, new Intent(this, HrVrijemeActivity.class), 0);
		}
		int t = g.getTemperatura();
		// Below zero the name takes an n prefix: -3 looks up ic_temperature_n3, while 12 looks up
		// ic_temperature_12. A name with no drawable gives ic_hrvrijeme.
		int ikona = Prognoza.ikona(t < 0 ? "ic_temperature_n" + (-t) : "ic_temperature_" + t, R.drawable.ic_hrvrijeme);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notification);
		views.setImageViewResource(R.id.notification_image, XmlStanjeParser.opisVremenaUIconResourceId(g.getVrijeme()));
		views.setTextViewText(R.id.notification_title, g.getNaziv());
		views.setTextViewText(R.id.notification_text, g.getVrijeme());
		views.setTextViewText(R.id.notification_time, termin(g));

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Called on every post; creating a channel whose id already exists does not add a second
		// channel.
		nm.createNotificationChannel(new NotificationChannel(KANAL_OBAVIJESTI,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification obavijest = new Notification.Builder(this, KANAL_OBAVIJESTI)
				.setSmallIcon(ikona)
				.setCustomContentView(views)
				.setContentIntent(klik)
				.build();
		nm.notify(ID_OBAVIJESTI, obavijest);
	}

	/** The same broadcast as a widget click, which the provider reads through click_extra. */
	private PendingIntent osvjeziWidget() {
		Intent intent = new Intent(this, HrVrijemeWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("click_extra", true);
		// Request code 0 with FLAG_UPDATE_CURRENT means the widget and the notification share one
		// PendingIntent whose extras are replaced, rather than getting one per call.
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static String termin(Grad g) {
		// Only the hour is shown: an observation at 14:xx gives "14:00h".
		return g.getZadnjeOsvjezavanje().get(Calendar.HOUR_OF_DAY) + ":00h";
	}

	/**
	 * One load per start command; it carries the widget ids and the startId through to
	 * onPostExecute.
	 */
	private class UcitajPodatke extends AsyncTask<Void, Void, Grad> {
		private final int[] widgetIds;
		private final int startId;

		UcitajPodatke(int[] widgetIds, int startId) {
			this.widgetIds = widgetIds;
			this.startId = startId;
		}

		@Override
		protected Grad doInBackground(Void... voids) {
			// The place code is the one the activity saves; when none is saved, Zagreb Grič is
			// loaded.
			int kod = PreferenceManager.getDefaultSharedPreferences(HrVrijemeUpdateWidgetService.this)
					.getInt(HrVrijemeActivity.PREFS_ODABRANI_GRAD_KOD, HrVrijemeActivity.KOD_ZAGREB_GRIČ);
			Grad grad = XmlStanjeParser.osvjezi(kod);
			Grad gradPrognoza = HtmlPrognozaParser.osvjeziPrognozu(kod);
			// Both pages must load. If either fails, nothing partial is drawn, and null tells
			// onPostExecute to only hide the progress bar.
			if (grad == null || gradPrognoza == null) {
				return null;
			}
			// Conditions and the seven-day forecast come from separate parsers, so the forecast
			// array is moved onto the conditions object.
			grad.setPrognoza(gradPrognoza.getPrognoza());
			return grad;
		}

		@Override
		protected void onPostExecute(Grad grad) {
			// Errors while drawing are logged and swallowed, so stopSelf below always runs.
			try {
				if (grad == null) {
					prikaziNapredak(widgetIds, View.GONE);
				} else {
					prikaziGrad(widgetIds, grad);
					objaviObavijest(grad);
				}
			} catch (Exception e) {
				Log.e(HrVrijemeActivity.DEBUG_TAG, "ERROR - widget update");
				e.printStackTrace();
			}
			// stopSelf(startId) stops the service only if no newer start has arrived, so
			// overlapping refreshes each finish their work.
			stopSelf(startId);
		}
	}
}
