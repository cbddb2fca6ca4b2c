/*
 * Drives HrVrijemeActivity, its menu screens and its settings under Robolectric, against the files
 * AppHarness writes into a fresh folder for each test. Each test starts the app through the
 * launcher intent, runs the main looper until the load dialog closes, then reads texts, drawable
 * ids and started intents from the views and shadows. Network loss is simulated by clearing the
 * active network, and load timing is controlled by pausing the AsyncTask executor. Expected
 * numbers come from the harness data, so day labels, min/max pairs and icons can be traced back to
 * the row they were written in.
 */
package hr.obvaza.hrvrijeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import hr.obvaza.hrvrijeme.model.Prognoza;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HrVrijemeActivityTest {

	/**
	 * A new folder per test, so files one test writes never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppHarness h;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the app reads, used to preset settings and to check saved
	 * choices.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void server() throws Exception {
		// Data is written before any test starts the activity, because a start may begin loading
		// at once.
		h = new AppHarness(tmp.getRoot()).podaci();
	}

	@After
	public void stop() {
		h.stop();
	}

	static String tekst(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int ikona(Activity a, int id) {
		// Compares the resource id the drawable was created from, not its pixels.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A Prognoza dated dana days from now, used only to build the expected date and day-name
	 * labels.
	 */
	private static Prognoza dan(int dana) {
		Prognoza p = new Prognoza();
		p.setDan(Calendar.getInstance());
		p.getDan().add(Calendar.DATE, dana);
		return p;
	}

	private void bezMreze() {
		// With no active network the app treats itself as offline, so the tests then expect toasts
		// instead of loads.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startShowsTabsPlacesAndLoadsCurrentConditions() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		TabHost tabs = a.findViewById(R.id.TabHost01);
		for (String tag : new String[] { "tag1", "tag2", "tag3" }) {
			assertNotNull(shadowOf(tabs).getSpecByTag(tag));
		}
		Spinner places = a.findViewById(R.id.spinnerPlaces);
		// 25 places in the spinner, with Zagreb Grič selected on a first start.
		assertEquals(25, places.getCount());
		assertEquals("Zagreb Grič", places.getSelectedItem());
		// A dialog right after start shows that the load began on its own.
		assertNotNull(ShadowDialog.getLatestDialog());

		AppHarness.cekaj();
		// Going five minutes back gives the hour the harness chose for its file: at 14:03 it is
		// 13, at 14:07 it is 14.
		Calendar sat = Calendar.getInstance();
		sat.add(Calendar.MINUTE, -5);
		assertEquals("Zagreb Grič", tekst(a, R.id.tvNazivMjesta));
		assertEquals(sat.get(Calendar.DATE) + "." + (sat.get(Calendar.MONTH) + 1) + "." + sat.get(Calendar.YEAR)
				+ ". " + sat.get(Calendar.HOUR_OF_DAY) + ":00h", tekst(a, R.id.tvTermin));
		// The data's "3*" is shown as 3 °C.
		assertEquals("3 °C", tekst(a, R.id.tvTemperaturaVrijednost));
		assertEquals("pretežno oblačno", tekst(a, R.id.tvOpisVrijednost));
		assertEquals("81%", tekst(a, R.id.tvVlagaVrijednost));
		assertEquals("1022.6 hPa", tekst(a, R.id.tvTlakVrijednost));
		assertEquals("N 2m/s", tekst(a, R.id.tvVjetarVrijednost));
		// The icon is checked against whatever the parser maps the description to, not against a
		// fixed id.
		assertEquals(XmlStanjeParser.opisVremenaUIconResourceId("pretežno oblačno"), ikona(a, R.id.ivStanje));
	}

	@Test
	public void turningTheScreenDuringALoadClosesTheOldScreensDialog() throws Exception {
		// The paused executor holds the load back, so the dialog is still showing when the
		// activity is recreated.
		PausedExecutorService ucitavanja = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(ucitavanja);
		ActivityController<HrVrijemeActivity> c = Robolectric.buildActivity(HrVrijemeActivity.class).setup();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// recreate destroys the old activity, and its dialog must be dismissed with it.
		c.recreate();
		assertFalse(pd.isShowing());
		// The held load, run only now, must still fill the recreated screen.
		ucitavanja.runAll();
		AppHarness.cekaj();
		assertEquals("3 °C", tekst(c.get(), R.id.tvTemperaturaVrijednost));
	}

	@Test
	public void loadFillsSevenDayForecast() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		AppHarness.cekaj();
		assertEquals("Zagreb - prognoza:", tekst(a, R.id.tvPrognozaTitle));
		// The first day is labelled Danas instead of its weekday name.
		assertEquals("Danas\n" + dan(0).dateToString(), tekst(a, R.id.tvDan1));
		assertEquals(dan(1).getHrNazivDanaUTjednu() + "\n" + dan(1).dateToString(), tekst(a, R.id.tvDan2));
		// Day 7 is seven-day row 6: min 6-2 = 4, max 6+5 = 11.
		assertEquals("4 / 11 °C", tekst(a, R.id.tvTempMinMax7));
		// Day 4 is index 3, whose symbol "26" is shown with ic_w26.
		assertEquals(R.drawable.ic_w26, ikona(a, R.id.ivStanje4));
		// The N1 wind cell on every row maps to ic_wind4.
		assertEquals(R.drawable.ic_wind4, ikona(a, R.id.ivVjetar7));
	}

	@Test
	public void threeDaySlotsOpenUnderTheirDayAndGiveItsMinMax() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		AppHarness.cekaj();
		// days 1-3 take min and max from their three slots, day 4 keeps the seven-day page's
		assertEquals("-2 / 7 °C", tekst(a, R.id.tvTempMinMax1));
		// Day 2 takes slot rows 3-5, giving 1 / 10.
		assertEquals("1 / 10 °C", tekst(a, R.id.tvTempMinMax2));
		// Day 3 takes slot rows 6-8, giving 4 / 13.
		assertEquals("4 / 13 °C", tekst(a, R.id.tvTempMinMax3));
		// Day 4 has no slots, so it keeps seven-day row 3: 3-2 = 1 and 3+5 = 8.
		assertEquals("1 / 8 °C", tekst(a, R.id.tvTempMinMax4));
		// Slot 1_3 on its own is row 2, giving 0 / 7.
		assertEquals("0 / 7 °C", tekst(a, R.id.tvTempMinMax1_3));
		// Symbol "08" is shown as ic_w8, with no leading zero.
		assertEquals(R.drawable.ic_w8, ikona(a, R.id.ivStanje1_1));
		// the third slot is the night: 04n has a night icon, 26n falls back to the day one
		assertEquals(R.drawable.ic_w4n, ikona(a, R.id.ivStanje1_3));
		assertEquals(R.drawable.ic_w26, ikona(a, R.id.ivStanje2_3));
		// The last three-day row also has N1 wind, so it shows ic_wind4.
		assertEquals(R.drawable.ic_wind4, ikona(a, R.id.ivVjetar3_3));

		// Each group is a day row followed by its three slot rows.
		int[][] redci = { { R.id.tableRow7, R.id.tableRow7_1, R.id.tableRow7_2, R.id.tableRow7_3 },
				{ R.id.tableRow8, R.id.tableRow8_1, R.id.tableRow8_2, R.id.tableRow8_3 },
				{ R.id.tableRow9, R.id.tableRow9_1, R.id.tableRow9_2, R.id.tableRow9_3 } };
		for (int[] r : redci) {
			// Two clicks per day: the first shows the slot rows, the second hides them again.
			for (int vidljivost : new int[] { View.VISIBLE, View.GONE }) {
				a.findViewById(r[0]).performClick();
				for (int i = 1; i < 4; i++) {
					assertEquals(vidljivost, a.findViewById(r[i]).getVisibility());
				}
			}
		}
	}

	@Test
	public void choosingAPlaceSavesItAndLoadsIt() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		AppHarness.cekaj();
		Spinner places = a.findViewById(R.id.spinnerPlaces);
		// Calls the listener directly, as a user's pick would; position 19 is Split.
		places.getOnItemSelectedListener().onItemSelected(places, null, 19, 19);
		AppHarness.cekaj();
		// The pick stores both the place code and the spinner position, so a later start can
		// reselect it.
		assertEquals(14445, prefs.getInt(HrVrijemeActivity.PREFS_ODABRANI_GRAD_KOD, 0));
		assertEquals(19, prefs.getInt(HrVrijemeActivity.PREFS_SPINNER_POZICIJA_ODABRANI_GRAD, 0));
		assertEquals("Split", tekst(a, R.id.tvNazivMjesta));
		assertEquals("11 °C", tekst(a, R.id.tvTemperaturaVrijednost));
		assertEquals("Split - prognoza:", tekst(a, R.id.tvPrognozaTitle));
	}

	@Test
	public void newStartShowsTheCachedPlaceWithoutLoading() throws Exception {
		// The first start loads and caches the place; stopping the server then makes any further
		// load fail.
		AppHarness.pokreni();
		AppHarness.cekaj();
		h.stop();
		// Clearing the dialog record lets the check below tell whether the second start opened a
		// new dialog.
		ShadowDialog.reset();
		HrVrijemeActivity a = AppHarness.pokreni();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Zagreb Grič", tekst(a, R.id.tvNazivMjesta));
		assertEquals("3 °C", tekst(a, R.id.tvTemperaturaVrijednost));
		assertEquals("-2 / 7 °C", tekst(a, R.id.tvTempMinMax1));
		// Slot 1_2 is row 1, giving -1 / 6, which shows the slots come back from the cache too.
		assertEquals("-1 / 6 °C", tekst(a, R.id.tvTempMinMax1_2));
		assertEquals(R.drawable.ic_w4n, ikona(a, R.id.ivStanje1_3));
	}

	@Test
	public void startLoadsOnlyWithAutomaticRefreshAndNetwork() throws Exception {
		prefs.edit().putBoolean("settings_automatic_refresh", false).commit();
		AppHarness.pokreni();
		// With automatic refresh off, a start neither loads nor shows a warning.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());

		prefs.edit().putBoolean("settings_automatic_refresh", true).commit();
		// With refresh on but no network, the start shows a toast and no dialog.
		bezMreze();
		AppHarness.pokreni();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Nemoguće je dohvatiti nove podatke - internet je nedostupan.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshMenuLoadsAgainOrSaysThereIsNoNetwork() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		AppHarness.cekaj();
		// New data for the same hour overwrites the current file, so the refresh must now read 5
		// °C.
		h.sat(0, 0, new String[] { "Zagreb Grič", "5", "70", "1020.0", "0", "S", "4", "vedro" });
		ShadowDialog.reset();
		shadowOf(a).clickMenuItem(R.id.menu_item_refresh);
		AppHarness.cekaj();
		assertEquals("5 °C", tekst(a, R.id.tvTemperaturaVrijednost));

		bezMreze();
		ShadowDialog.reset();
		shadowOf(a).clickMenuItem(R.id.menu_item_refresh);
		assertNull(ShadowDialog.getLatestDialog());
		// The manual-refresh message differs from the one shown at start: podatke instead of nove
		// podatke.
		assertEquals("Nemoguće je dohvatiti podatke - internet je nedostupan.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsPlaceTemperatureAndPressure() throws Exception {
		HrVrijemeActivity a = AppHarness.pokreni();
		AppHarness.cekaj();
		// The share button and the share menu item each start a chooser, and both are checked in
		// turn below.
		a.findViewById(R.id.ivShareButton).performClick();
		shadowOf(a).clickMenuItem(R.id.menu_item_share);
		for (int i = 0; i < 2; i++) {
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// The text is the app line, then name, temperature and pressure from the loaded data.
			assertEquals("HR Vrijeme - https://play.google.com/store/apps/details?id=hr.obvaza.hrvrijeme\n"
					+ "Zagreb Grič: 3 °C, 1022.6 hPa", send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void infoTabLoadsThePageAndOpensOtherLinksOutside() throws Exception {
		// Refresh off keeps a load and its dialog out of this test.
		prefs.edit().putBoolean("settings_automatic_refresh", false).commit();
		HrVrijemeActivity a = AppHarness.pokreni();
		TabHost tabs = a.findViewById(R.id.TabHost01);
		tabs.setCurrentTabByTag("tag3");
		// The place spinner is hidden on tag3 and shown again on tag1.
		assertEquals(View.GONE, a.findViewById(R.id.spinnerPlaces).getVisibility());
		tabs.setCurrentTabByTag("tag1");
		assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerPlaces).getVisibility());

		WebView web = a.findViewById(R.id.webviewTwitter);
		a.findViewById(R.id.btLoad).performClick();
		String url = "https://dl.dropbox.com/u/00000000/HRVrijeme/DHMZ.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Finishing the page shows the web view and hides the load button.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btLoad).getVisibility());

		// The page's own URL stays in the web view; any other link returns true and is opened with
		// ACTION_VIEW instead.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://meteo.hr/x"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://meteo.hr/x", view.getDataString());

		bezMreze();
		a.findViewById(R.id.btLoad).performClick();
		// Without a network, the load button only shows a toast.
		assertEquals("Nema mreže", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoAndSymbolScreensOpenFromTheMenu() throws Exception {
		prefs.edit().putBoolean("settings_automatic_refresh", false).commit();
		HrVrijemeActivity a = AppHarness.pokreni();
		shadowOf(a).clickMenuItem(R.id.menu_item_info);
		// The started intent builds the screen, as Android would launch it.
		Activity info = Robolectric.buildActivity(HrVrijemeInfo.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The content's first child is the layout root, whose children 0 and 2 are texts compared
		// with string resources.
		ViewGroup texts = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.info1), ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals(info.getString(R.string.version_info), ((TextView) texts.getChildAt(2)).getText().toString());

		shadowOf(a).clickMenuItem(R.id.menu_item_opis_simbola);
		Activity simboli = Robolectric.buildActivity(HrVrijemeOpisSimbola.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Two levels below the content are the symbol rows, and each row's left compound drawable
		// is its icon.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) simboli.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		TextView vedro = (TextView) rows.getChildAt(0);
		assertEquals("vedro", vedro.getText().toString());
		assertEquals(R.drawable.ic_w1, shadowOf(vedro.getCompoundDrawables()[0]).getCreatedFromResId());
		// 23 symbol rows, the first being vedro with ic_w1.
		assertEquals(23, rows.getChildCount());
	}

	@Test
	public void settingsShowChoicesAndRefreshTheWidgetOnIntervalOrColour() throws Exception {
		prefs.edit().putBoolean("settings_automatic_refresh", false).commit();
		HrVrijemeActivity a = AppHarness.pokreni();
		shadowOf(a).clickMenuItem(R.id.menu_item_settings);
		HrVrijemeSettingsActivity s = Robolectric.buildActivity(HrVrijemeSettingsActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListPreference interval = (ListPreference) s.findPreference("settings_interval");
		ListPreference klik = (ListPreference) s.findPreference("settings_statusbar_notifications_behavior");
		ListPreference boja = (ListPreference) s.findPreference("settings_widget_color");
		// The summaries show the defaults: one hour, open the app, black.
		assertEquals("Kako često se osvježuju podaci widgeta. Trenutno: 1 sat", interval.getSummary());
		assertEquals("Što se dogodi nakon klika na obavijest. Trenutno: Otvori aplikaciju", klik.getSummary());
		assertEquals("Boja pozadine widgeta. Trenutno: Crna", boja.getSummary());
		assertTrue(((CheckBoxPreference) s.findPreference("settings_night_refreshing")).isChecked());
		assertTrue(((CheckBoxPreference) s.findPreference("settings_automatic_refresh")).isEnabled());

		// Changing the click behaviour only updates its summary and sends no broadcast.
		klik.setValue("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Što se dogodi nakon klika na obavijest. Trenutno: Osvježi widget", klik.getSummary());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		// Interval and colour changes each send one widget update broadcast, two in all.
		interval.setValue("0");
		boja.setValue("3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kako često se osvježuju podaci widgeta. Trenutno: Ručno", interval.getSummary());
		assertEquals("Boja pozadine widgeta. Trenutno: Plava", boja.getSummary());
		// Every broadcast targets HrVrijemeWidgetProvider with ACTION_APPWIDGET_UPDATE.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, i.getAction());
			assertEquals(HrVrijemeWidgetProvider.class.getName(), i.getComponent().getClassName());
		}
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
