/*
 * Robolectric tests for XmlStanjeParser and the two forecast parsers. Each test gets a fresh
 * temporary folder handed to a new AppHarness and ends with its stop call. A test either calls sat
 * or podaci on the harness and then an osvjezi method with a place code, or hands a Jsoup document
 * built by AppHarness.stranica straight to parsePrognoza.
 */
package hr.obvaza.hrvrijeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hr.obvaza.hrvrijeme.model.Grad;

import java.util.Calendar;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppHarness h;

	@Before
	public void server() throws Exception {
		h = new AppHarness(tmp.getRoot());
	}

	@After
	public void stop() {
		h.stop();
	}

	/**
	 * Builds an eight-field row in the order the Split row of
	 * starredValuesCountAndDashedOnesStayUnset checks: name, temperature, a dash where that test
	 * reads humidity, pressure 1010.0, tendency 0 and wind direction W. Only the name and
	 * temperature vary.
	 */
	private static String[] grad(String naziv, String temp) {
		return new String[] { naziv, temp, "-", "1010.0", "0", "W", "3", "kiša" };
	}

	@Test
	public void osvjeziWalksBackToTheNewestFileForThePlace() throws Exception {
		h.sat(3, 0, grad("Zagreb Grič", "7"));
		Grad g = XmlStanjeParser.osvjezi(HrVrijemeActivity.KOD_ZAGREB_GRIČ);
		Calendar sat = Calendar.getInstance();
		sat.add(Calendar.MINUTE, -5);
		// Expects the hour of now minus 3 h 5 min, so at 14:03 the hour must be 10 and at 14:30 it
		// must be 11.
		sat.add(Calendar.HOUR_OF_DAY, -3);
		assertEquals("Zagreb Grič", g.getNaziv());
		assertEquals(7, g.getTemperatura());
		assertEquals(sat.get(Calendar.HOUR_OF_DAY), g.getZadnjeOsvjezavanje().get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void osvjeziPassesOverStaleFilesButTakesKrkForMalinska() throws Exception {
		h.sat(0, 2, grad("Zagreb Grič", "9"), grad("Krk", "12"));
		h.sat(1, 0, grad("Zagreb Grič", "4"), grad("Malinska", "11"));
		// Grič is in both sets of rows, and the expected 4 comes from the set given with first
		// argument 1, not the 9 given with 0.
		assertEquals(4, XmlStanjeParser.osvjezi(HrVrijemeActivity.KOD_ZAGREB_GRIČ).getTemperatura());
		// The Krk/Malinska code must give the row named Krk, with 12 from the first set, even
		// though the second set holds a Malinska row. No row is named Osijek, so that code gives
		// null.
		Grad krk = XmlStanjeParser.osvjezi(HrVrijemeActivity.KOD_KRK_MALINSKA);
		assertEquals("Krk", krk.getNaziv());
		assertEquals(12, krk.getTemperatura());
		assertNull(XmlStanjeParser.osvjezi(HrVrijemeActivity.KOD_OSIJEK));
	}

	@Test
	public void starredValuesCountAndDashedOnesStayUnset() throws Exception {
		// A trailing star is dropped before parsing (12* gives 12, 1015.5* gives 1015.5), while a
		// dash leaves humidity and tendency at 0.
		h.sat(0, 0, AppHarness.ZAGREB, new String[] { "Split", "12*", "-", "1015.5*", "-", "SW", "5", "slaba kiša" });
		Grad g = XmlStanjeParser.osvjezi(HrVrijemeActivity.KOD_SPLIT);
		assertEquals(12, g.getTemperatura());
		assertEquals(0, g.getVlaga());
		assertEquals(1015.5, g.getTlak(), 0);
		assertEquals(0, g.getTlakTend(), 0);
		assertEquals("SW", g.getVjetarSmjer());
	}

	@Test
	public void pagesOfAnotherLayoutGiveNoForecast() throws Exception {
		String[] osam = { "01", "01", "01", "01", "01", "01", "01", "01" };
		String[] deset = { "01", "01", "01", "01", "01", "01", "01", "01", "01", "01" };
		// A parser gives null for a page whose table has another shape: a one-cell table, eight
		// days for the seven-day parser (seven parse in the next test), or ten entries built with
		// 3 for the Aladin3 parser.
		assertNull(HtmlPrognozaParser.parsePrognoza(Jsoup.parse("<table><tr><td>x</td></tr></table>")));
		assertNull(HtmlPrognozaParser.parsePrognoza(Jsoup.parse(AppHarness.stranica(osam, 1))));
		assertNull(HtmlPrognozaParserAladin3.parsePrognoza(Jsoup.parse(AppHarness.stranica(deset, 3))));
		// no page at all
		assertNull(HtmlPrognozaParser.osvjeziPrognozu(HrVrijemeActivity.KOD_SPLIT));
		assertNull(HtmlPrognozaParserAladin3.osvjeziPrognozu(HrVrijemeActivity.KOD_SPLIT));
	}

	@Test
	public void unknownWindImageGivesTheEmptyIcon() {
		String[] sedam = { "01", "02", "03", "04", "05", "06", "07" };
		// An unknown wind image name falls back to ic_w0 instead of failing, and the states still
		// parse, the seventh from 07 to 7.
		Grad g = HtmlPrognozaParser.parsePrognoza(Jsoup.parse(AppHarness.stranica(sedam, 1).replace("N1.gif", "X9.gif")));
		assertEquals(R.drawable.ic_w0, g.getPrognoza()[0].getVjetar());
		assertEquals(7, g.getPrognoza()[6].getStanje());
	}

	@Test
	public void maksimirForecastsAreFetchedAsGric() throws Exception {
		h.podaci();
		Grad sedam = HtmlPrognozaParser.osvjeziPrognozu(HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR);
		Grad tri = HtmlPrognozaParserAladin3.osvjeziPrognozu(HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR);
		assertEquals(8, sedam.getPrognoza()[0].getStanje());
		assertEquals(4, tri.getPrognozaAladin3()[2].getStanje());
	}
}
