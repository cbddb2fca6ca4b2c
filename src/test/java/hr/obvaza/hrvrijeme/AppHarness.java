/*
 * Writes the hourly observation XML and the forecast HTML pages into a folder served by
 * WeatherServer, then starts and waits on the app under Robolectric. podaci fills the folder for
 * the two places before a test starts the activity. Later writes replace files of the same name,
 * so a refresh reads the new data. pokreni and cekaj need no harness instance, because they work
 * on the Robolectric application and main looper.
 */
package hr.obvaza.hrvrijeme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WeatherServer;

/** The stand-in serving files a test writes, and the app started as Android starts it. */
final class AppHarness {

	/**
	 * Fields follow the order sat writes them in; "3*" is written unchanged, and the activity test
	 * expects it shown as 3 °C.
	 */
	static final String[] ZAGREB = { "Zagreb Grič", "3*", "81", "1022.6", "-1.5", "N", "2", "pretežno oblačno" };
	static final String[] SPLIT = { "Split", "11", "55", "1017.2", "-", "NE", "8", "vedro" };

	final File folder;
	private final WeatherServer server;

	AppHarness(File folder) throws IOException {
		this.folder = folder;
		server = new WeatherServer(folder);
	}

	void stop() {
		server.stop();
	}

	/** Both places' observations at the hour osvjezi starts from, and their forecast pages. */
	AppHarness podaci() throws IOException {
		// hoursBack 0 and daysOld 0 give the file for the hour osvjezi starts from, dated today.
		sat(0, 0, ZAGREB, SPLIT);
		// First seven symbols, one per day, then nine symbols, three slots for each of three days.
		stranice(14240, new String[] { "08", "04", "26", "26", "37", "03", "01" },
				new String[] { "08", "04", "04n", "04", "03", "26n", "26", "26", "04n" });
		stranice(14445, new String[] { "01", "02", "03", "27", "28", "02", "01" },
				new String[] { "01", "01", "01n", "02", "02", "03n", "03", "27", "28n" });
		return this;
	}

	/**
	 * The hourly file hoursBack hours before the hour osvjezi starts from, dated daysOld days
	 * earlier; each place is name, Temp, Vlaga, Tlak, TlakTend, VjetarSmjer, VjetarBrzina, Vrijeme.
	 */
	void sat(int hoursBack, int daysOld, String[]... gradovi) throws IOException {
		Calendar c = Calendar.getInstance();
		// Before five past the hour, the previous hour's file counts as current: with hoursBack 0,
		// at 14:03 the file is for 13, and at 14:07 it is for 14.
		c.add(Calendar.HOUR_OF_DAY, (c.get(Calendar.MINUTE) < 5 ? -1 : 0) - hoursBack);
		String sat = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
		// The day offset is applied after the hour is taken, so daysOld changes only the Datum,
		// never the file name.
		c.add(Calendar.DATE, -daysOld);
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Hrvatska>\n"
				+ "    <DatumTermin>\n        <Datum>" + new SimpleDateFormat("dd.MM.yyyy").format(c.getTime())
				+ "</Datum>\n        <Termin>" + sat + "</Termin>\n    </DatumTermin>\n");
		String[] oznake = { "Temp", "Vlaga", "Tlak", "TlakTend", "VjetarSmjer", "VjetarBrzina", "Vrijeme" };
		for (String[] g : gradovi) {
			s.append("    <Grad>\n        <GradIme>").append(g[0]).append("</GradIme>\n        <Podatci>\n");
			for (int i = 0; i < oznake.length; i++) {
				s.append("            <" + oznake[i] + ">" + g[i + 1] + "</" + oznake[i] + ">\n");
			}
			s.append("        </Podatci>\n    </Grad>\n");
		}
		// The file name carries only the hour, so a later call for the same hour overwrites the
		// earlier data.
		pisi("hrvatska_n_" + sat + ".xml", s + "</Hrvatska>\n");
	}

	/** Seven-day and three-day pages: min is the row index - 2, max the row index + 5, wind N1. */
	void stranice(int kod, String[] sedam, String[] tri) throws IOException {
		pisi("sedam_" + kod + ".html", stranica(sedam, 1));
		pisi("tri_" + kod + ".html", stranica(tri, 3));
	}

	/**
	 * i / poDanu picks the day: with three per day, rows 0-2 are today, 3-5 tomorrow and 6-8 the
	 * day after. Seven-day row 6 therefore reads 4 / 11 °C.
	 */
	static String stranica(String[] simboli, int poDanu) {
		// The first table is only filler, because the parsers read the second one, whose header
		// row they skip.
		StringBuilder s = new StringBuilder("<html><body><table><tr><td>Prognoza</td></tr></table>"
				+ "<table><tr><th>Dan</th><th>Vrijeme</th><th>min</th><th>max</th><th>Vjetar</th></tr>");
		for (int i = 0; i < simboli.length; i++) {
			Calendar dan = Calendar.getInstance();
			dan.add(Calendar.DATE, i / poDanu);
			s.append("<tr><td><b>Dan</b><br>" + new SimpleDateFormat("dd.MM.yyyy.").format(dan.getTime())
					+ "</td><td><img src=\"metsimboli/" + simboli[i] + ".gif\"></td><td>" + (i - 2)
					+ " °C</td><td>" + (i + 5) + " °C</td><td><img src=\"metsimboli/N1.gif\"></td></tr>");
		}
		return s + "</table></body></html>";
	}

	void pisi(String ime, String sadrzaj) throws IOException {
		// Written as UTF-8 so that Grič, pretežno and the °C sign arrive unchanged.
		Files.write(new File(folder, ime).toPath(), sadrzaj.getBytes(StandardCharsets.UTF_8));
	}

	/** HrVrijemeActivity started through the launcher intent, as Android starts it. */
	static HrVrijemeActivity pokreni() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the manifest's launcher intent, so the cast fails if the launcher activity is not
		// HrVrijemeActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return (HrVrijemeActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	/** Runs the main looper until the latest load's progress dialog is gone, 20 s at most. */
	static void cekaj() throws InterruptedException {
		// 200 rounds of 100 ms give the 20 s limit; on timeout it returns without error and leaves
		// the assertions that follow to fail.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// A null dialog means no load has shown one yet, so waiting continues; a dismissed
			// dialog means the load has ended.
			if (d != null && !d.isShowing()) {
				return;
			}
			Thread.sleep(100);
		}
	}
}
