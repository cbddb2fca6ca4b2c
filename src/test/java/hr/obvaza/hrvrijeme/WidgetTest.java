/*
 * Robolectric tests of the home-screen widget: broadcasts sent to HrVrijemeWidgetProvider through
 * posalji, the alarms and service starts they cause, and what HrVrijemeUpdateWidgetService writes
 * into the widget and the notification. Each test starts with podaci called on a harness over a
 * temporary folder and with one widget created. osvjezi drives the whole path: it picks the manual
 * interval, sends an update, then runs the started service on its intent until the service stops
 * itself. noc moves the JVM default time zone, and stop() puts it back.
 */
package hr.obvaza.hrvrijeme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppHarness h;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Saved when the test object is built because noc replaces the JVM-wide default zone. stop()
	 * restores it so later tests see the real local time.
	 */
	private final TimeZone zona = TimeZone.getDefault();
	private int widgetId;

	@Before
	public void place() throws Exception {
		h = new AppHarness(tmp.getRoot()).podaci();
		widgetId = shadowOf(widgets).createWidget(HrVrijemeWidgetProvider.class, R.layout.widget);
		// Both lists are cleared so the assertions see only the alarms and service starts that the
		// test's own broadcasts cause.
		alarms.getScheduledAlarms().clear();
		shadowOf(app).clearStartedServices();
	}

	@After
	public void stop() {
		h.stop();
		TimeZone.setDefault(zona);
	}

	private void posalji(String akcija, boolean klik) {
		// The explicit component delivers the broadcast only to the provider. click_extra marks it
		// as a tap, which the night test shows starts the service at once.
		Intent i = new Intent(akcija).setComponent(new ComponentName(app, HrVrijemeWidgetProvider.class));
		if (klik) {
			i.putExtra("click_extra", true);
		}
		app.sendBroadcast(i);
		// Idling the main looper delivers the broadcast before posalji returns, so the caller can
		// check alarms straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local clock set to hour 3 of the day, the hours the night rule is about. */
	private static void noc() {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks the whole-hour offset that makes local time 3 o'clock. (3 - utc + 36) % 24 - 12
		// stays within -12..11, and the +36 keeps the dividend positive. For utc 20 the result is
		// 19 - 12 = 7, so GMT+07:00, and 20 + 7 = 27 gives hour 3. For utc 15 the result is
		// GMT-12:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (3 - utc + 36) % 24 - 12)));
	}

	/** The service started with the provider's manual-mode intent, run until it stops itself. */
	private HrVrijemeUpdateWidgetService osvjezi() throws InterruptedException {
		// With interval 0 the update broadcast starts the service itself, as
		// manualIntervalUpdatesOnceAndSetsNoAlarm shows, so getNextStartedService finds its
		// intent.
		prefs.edit().putString("settings_interval", "0").commit();
		posalji(AppWidgetManager.ACTION_APPWIDGET_UPDATE, false);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<HrVrijemeUpdateWidgetService> c = Robolectric.buildService(HrVrijemeUpdateWidgetService.class, intent);
		c.create().startCommand(0, 1);
		// Waits at most 200 rounds of 50 ms, about 10 s, idling the main looper each round so work
		// posted to it runs. The assertion below fails the test if stopSelf was never called.
		for (int i = 0; i < 200 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		return c.get();
	}

	private String tekst(int id) {
		return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	private int slika(int id) {
		View v = shadowOf(widgets).getViewFor(widgetId).findViewById(id);
		// An ImageView is judged by its drawable and any other view by its background. Either way
		// the result is the resource id that drawable was created from, so icons and colours
		// compare as R.drawable ids.
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void updateBroadcastSetsOneRepeatingAlarmFromThisHour() {
		posalji(AppWidgetManager.ACTION_APPWIDGET_UPDATE, false);
		posalji(AppWidgetManager.ACTION_APPWIDGET_UPDATE, false);
		// Two update broadcasts still leave one alarm, so a repeated update replaces the alarm
		// instead of adding one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar sat = Calendar.getInstance();
		sat.set(Calendar.MINUTE, 0);
		sat.set(Calendar.SECOND, 0);
		sat.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// With no interval stored, the first trigger is the start of the current hour (at 14:37:12
		// it is 14:00:00.000), repeating every 3 600 000 ms, one hour. Nothing is started
		// directly.
		assertEquals(sat.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(3600000, alarm.getIntervalMs());
		Intent servis = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(HrVrijemeUpdateWidgetService.class.getName(), servis.getComponent().getClassName());
		assertArrayEquals(new int[] { widgetId }, servis.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertNull(shadowOf(app).getNextStartedService());

		posalji(AppWidgetManager.ACTION_APPWIDGET_DISABLED, false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void manualIntervalUpdatesOnceAndSetsNoAlarm() {
		prefs.edit().putString("settings_interval", "0").commit();
		posalji(AppWidgetManager.ACTION_APPWIDGET_ENABLED, false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Intent servis = shadowOf(app).getNextStartedService();
		assertArrayEquals(new int[] { widgetId }, servis.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void withoutNightRefreshingTheAlarmWaitsForSixUnlessClicked() {
		noc();
		// At local hour 3, with night refreshing off and a 30-minute interval, the alarm is due at
		// 06:00 the same day instead of the current hour, still repeating every 1 800 000 ms.
		prefs.edit().putBoolean("settings_night_refreshing", false).putString("settings_interval", "1800000").commit();
		posalji(AppWidgetManager.ACTION_APPWIDGET_UPDATE, false);
		Calendar sest = Calendar.getInstance();
		sest.set(Calendar.HOUR_OF_DAY, 6);
		sest.set(Calendar.MINUTE, 0);
		sest.set(Calendar.SECOND, 0);
		sest.set(Calendar.MILLISECOND, 0);
		assertEquals(sest.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1800000, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertNull(shadowOf(app).getNextStartedService());

		// A tap overrides the night wait: the service starts at once, and the alarm count stays at
		// 1.
		posalji(AppWidgetManager.ACTION_APPWIDGET_UPDATE, true);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(HrVrijemeUpdateWidgetService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceFillsTheWidgetAndItsTapRefreshes() throws Exception {
		osvjezi();
		Calendar dan = Calendar.getInstance();
		// The expected term is the hour of now minus five minutes, so at 14:03 the widget must
		// show 13:00h and at 14:30 it must show 14:00h.
		dan.add(Calendar.MINUTE, -5);
		assertEquals("Zagreb Grič", tekst(R.id.tvWNaziv));
		assertEquals(dan.get(Calendar.HOUR_OF_DAY) + ":00h", tekst(R.id.tvWTermin));
		assertEquals("3 °C", tekst(R.id.tvWTemperatura));
		assertEquals("-2 / 5 °C", tekst(R.id.tvWDanasMinMax));
		assertEquals("-1 / 6 °C", tekst(R.id.tvWTminmaxSutra));
		assertEquals("0 / 7 °C", tekst(R.id.tvWTminmaxPrekosutra));
		assertEquals(R.drawable.ic_w4, slika(R.id.ivWStanjeSutra));
		assertEquals(R.drawable.ic_w26, slika(R.id.ivWStanjePrekosutra));
		assertEquals(XmlStanjeParser.opisVremenaUIconResourceId("pretežno oblačno"), slika(R.id.ivWTrenutno));
		assertEquals(R.drawable.widget_background, slika(R.id.llWMainBg));
		dan = Calendar.getInstance();
		dan.add(Calendar.DATE, 2);
		// Indexed by DAY_OF_WEEK - 1 because Calendar counts from SUNDAY = 1. On a Friday the day
		// after tomorrow gives index 0, Nedjelja.
		String[] dani = { "Nedjelja", "Ponedjeljak", "Utorak", "Srijeda", "Četvrtak", "Petak", "Subota" };
		assertEquals(dani[dan.get(Calendar.DAY_OF_WEEK) - 1], tekst(R.id.tvWDanPrekosutra));

		// Cleared so that the only started service left is the one the tap on llWMainBg causes.
		shadowOf(app).clearStartedServices();
		shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.llWMainBg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HrVrijemeUpdateWidgetService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void widgetColourFollowsTheSettingAndAFailedLoadKeepsTheLastData() throws Exception {
		prefs.edit().putString("settings_widget_color", "3").commit();
		osvjezi();
		assertEquals(R.drawable.widget_background_blue, slika(R.id.llWMainBg));
		// After the stop call, the next refresh must keep the widget at 3 °C and still leave
		// exactly one notification.
		h.stop();
		osvjezi();
		assertEquals("3 °C", tekst(R.id.tvWTemperatura));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void notificationShowsTemperatureAndItsTapFollowsTheSetting() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		osvjezi();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_temperature_3, n.getSmallIcon().getResId());
		// contentView holds RemoteViews, so applying it into a throwaway FrameLayout inflates
		// views whose texts can be read.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("Zagreb Grič", ((TextView) v.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("pretežno oblačno", ((TextView) v.findViewById(R.id.notification_text)).getText().toString());
		assertEquals(tekst(R.id.tvWTermin), ((TextView) v.findViewById(R.id.notification_time)).getText().toString());
		assertEquals(HrVrijemeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// With Grič at -4 the expected icon name carries n for the minus sign, ic_temperature_n4.
		h.sat(0, 0, new String[] { "Zagreb Grič", "-4", "90", "1030.0", "0", "NE", "9", "slab snijeg" });
		// Behaviour 1 turns the notification tap from opening the activity into an update
		// broadcast with click_extra true, the same tap form as in
		// withoutNightRefreshingTheAlarmWaitsForSixUnlessClicked.
		prefs.edit().putString("settings_statusbar_notifications_behavior", "1").commit();
		osvjezi();
		n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_temperature_n4, n.getSmallIcon().getResId());
		Intent klik = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, klik.getAction());
		assertTrue(klik.getBooleanExtra("click_extra", false));
	}
}
