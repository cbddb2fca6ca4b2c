/*
 * Loads a place's three-day forecast page with Jsoup and fills the nine slot entries of a new
 * Grad's prognozaAladin3 array, three slots per day in row order. Fetching and parsing are
 * separate public steps, and the cell parsing is shared with HtmlPrognozaParser. Any failure in
 * either step ends in a null result instead of an exception.
 */
package hr.obvaza.hrvrijeme;

import android.util.Log;

import hr.obvaza.hrvrijeme.model.Grad;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//trodnevna prognoza parser, tri termina po danu
public class HtmlPrognozaParserAladin3 {
	/**
	 * Returns null when the page cannot be fetched or its layout does not parse.
	 */
	public static Grad osvjeziPrognozu(int kodGrada) {
		// A failed fetch passes null on to parsePrognoza, whose catch turns the resulting
		// exception into a null result.
		Document d = dohvatiPrognozu(kodGrada);
		return parsePrognoza(d);
	}

	public static Document dohvatiPrognozu(int kodGrada) {
		// Zagreb-Maksimir is fetched as Zagreb Grič, as for the seven-day page.
		if (kodGrada == HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR) {
			kodGrada = HrVrijemeActivity.KOD_ZAGREB_GRIČ;
		}
		String url = "http://prognoza.hr/tri_print.php?id=tri&param=Hrvatska&code=" + kodGrada;

		Document doc = null;
		try {
			// Any network or HTTP error is logged and leaves doc null.
			doc = Jsoup.connect(url).get();
		} catch (Exception e) {
			Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu Aladin3 - Jsoup connect");
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Reads the second table on the page. Row 0 is a header, and rows 1 to 9 are the slots
	 * prijepodne, poslijepodne and noć of three days, with the seven-day page's cells.
	 */
	public static Grad parsePrognoza(Document d) {
		Grad g = null;
		try {
			Grad tmpGrad = new Grad();
			// The first table is skipped. On a page with fewer than two tables, get(1) throws and
			// the catch returns null.
			Elements trTags = d.getElementsByTag("table").get(1).getElementsByTag("tr");
			// Starting at 1 skips the header, so row i fills slot i-1; more than nine data rows
			// run past the array and make the whole parse return null.
			for (int i = 1; i < trTags.size(); i++) {
				Elements tdTags = trTags.get(i).getElementsByTag("td");
				// Cells past the fifth are ignored; a row with fewer cells leaves the rest of its
				// slot at the defaults.
				for (int j = 0; j < tdTags.size(); j++) {
					Element td = tdTags.get(j);
					switch (j) {
					case 0: // date
						tmpGrad.getPrognozaAladin3()[i-1].setDan(HtmlPrognozaParser.parseDatum1(td));
						break;
					case 1: // stanje
						tmpGrad.getPrognozaAladin3()[i-1].setStanje(HtmlPrognozaParser.parseStanje(td));
						break;
					case 2: // min temperatura
						tmpGrad.getPrognozaAladin3()[i-1].settMin(HtmlPrognozaParser.parseTemperatura(td));
						break;
					case 3: // max temperatura
						tmpGrad.getPrognozaAladin3()[i-1].settMax(HtmlPrognozaParser.parseTemperatura(td));
						break;
					case 4: // vjetar
						tmpGrad.getPrognozaAladin3()[i-1].setVjetar(HtmlPrognozaParser.parseVjetar(td));
						break;
					default:
						break;
					}
				}
			}
			// g is assigned only after every row has parsed, so a failure part way through returns
			// null rather than a half-filled Grad.
			g = tmpGrad;
		} catch (Exception e) {
			Log.e("hrVrijemeTag", "ERROR - parsePrognoza Aladin3");
			e.printStackTrace();
		}
		return g;
	}
}
