/*
 * Downloads the seven-day forecast print page for a city code with Jsoup and turns the second
 * table of that page into a Grad. Each row after the header fills forecast entry i-1 from its
 * first five cells: date, condition number, minimum, maximum and wind drawable. A failed download
 * gives a null Document, and parsePrognoza then returns null, because the resulting exception is
 * caught there. The cell parsers fall back to 0 for condition and temperature and to ic_w0 for
 * unknown wind. Exceptions they do not catch make the whole parse return null.
 */
package hr.obvaza.hrvrijeme;

import android.util.Log;

import hr.obvaza.hrvrijeme.model.Grad;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

//prognoza parser
public class HtmlPrognozaParser {
	/**
	 * A failed fetch passes null to parsePrognoza, which then returns null.
	 */
	public static Grad osvjeziPrognozu(int kodGrada) {
		Document d = dohvatiPrognozu(kodGrada);
	    return parsePrognoza(d);
	    
	}

	public static Document dohvatiPrognozu(int kodGrada) {
	    // url
		String url = "http://prognoza.hr/sedam_print.php?id=sedam&param=Hrvatska&code=";
	    // The city code is appended as a plain decimal number.
	    url += Integer.toString(kodGrada);
	    
	    // Zagreb-Maksimir never reaches the URL. It is fetched as Zagreb Grič.
	    if(kodGrada==HrVrijemeActivity.KOD_ZAGREB_MAKSIMIR){
	    	url = "http://prognoza.hr/sedam_print.php?id=sedam&param=Hrvatska&code=" + HrVrijemeActivity.KOD_ZAGREB_GRIČ;
	    }
	    
	    
	    Document doc = null;

	    try {
	        // Blocks the calling thread while the page is fetched and parsed. Any exception, such
	        // as a network error or HTTP error status, leaves doc null.
	        doc = Jsoup.connect(url).get();
	    } catch (Exception e) {
	        Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu - Jsoup connect");
	        e.printStackTrace();
	    }
	    return doc;
	}
	
	public static Grad parsePrognoza(Document d){
		Grad g = null;
		
		try {
		    Grad tmpGrad = new Grad();
		    // Get table with weekly forecast data
		    Elements tables = d.getElementsByTag("table");
		    // Uses the second table in the page. With fewer than two tables, get(1) throws, and
		    // the catch below makes the result null.
		    Elements trTags = tables.get(1).getElementsByTag("tr");
		    int i = 0;
		    int j;
		    // i counts every row, including the header, so data row i writes forecast entry i-1.
		    // More data rows than getPrognoza() has entries throws, and nothing is returned.
		    for (Element tr : trTags) {
		        if (i==0) {
		            //prva vrsta, pa ju treba preskociti...
		        } else {
		            // Prolazim kroz redke s danima
		            j = 0;
		            Elements tdTags = tr.getElementsByTag("td");
		            for (Element td : tdTags) {
		                // j is the cell index within the row; only cells 0 to 4 are read.
		                switch (j) {
		                case 0: // date
		                    tmpGrad.getPrognoza()[i-1].setDan(parseDatum1(td));
		                    break;
		                case 1: // stanje
		                	tmpGrad.getPrognoza()[i-1].setStanje(parseStanje(td));
		                    break;
		                case 2: // min temperatura
		                    tmpGrad.getPrognoza()[i-1].settMin(parseTemperatura(td));
		                    break;

		                case 3: // max temperatura
		                    tmpGrad.getPrognoza()[i-1].settMax(parseTemperatura(td));
		                    break;

		                case 4: // vjetar 
		                	tmpGrad.getPrognoza()[i-1].setVjetar(parseVjetar(td));
		                    break;

		                default:
		                    // ostale celije se ne koriste
		                    break;
		                }
		                j++;
		            }
		        }
		        i++;
		        
		    }// for tr redak s danima
		    
		    // Assigned only after every row has parsed, so a partly filled Grad is never returned.
		    g =  tmpGrad;
		} catch (Exception e) {
			Log.e("hrVrijemeTag", "ERROR - parsePrognoza");
		    e.printStackTrace();
		}
		return g;
	}
	
	/**
	 * The date is the third child node of the cell, with a trailing dot, e.g. "11.11.2010.". Text
	 * that does not match the format gives the current date.
	 */
	static Calendar parseDatum1(Element e) {
		
		// datum je treci cvor celije
        
		DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy.") ;
		
		TextNode datum = null;
		
		Calendar c = null;
		try {
			//" Dan: 11.11.2010."
			if(e.childNodes().size() > 2){
				// A third child node that is not a TextNode throws ClassCastException. That is not
				// caught here and propagates to parsePrognoza.
				datum = (TextNode) e.childNodes().get(2);
			}	
		    c = Calendar.getInstance();
		    // With fewer than three child nodes, datum is still null. The resulting
		    // NullPointerException is not a ParseException, so it escapes and fails the whole
		    // parse.
		    c.setTime(dfm.parse(datum.text()));

		} catch (ParseException pe) {
			Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu - parseDatum");
		    pe.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Reads the condition number from the first child's src. For example, "metsimboli/09n.gif"
	 * loses its prefix and suffix to give "09n", then every "n" is removed to give 9. Any failure
	 * returns 0.
	 */
	static int parseStanje(Element e) {
		int stanje = 0;
		String strSlicica = null;
		try {
			strSlicica = e.child(0).attr("src");
			// The letter n is removed wherever it occurs, not only as a suffix.
			strSlicica = strSlicica.replace("metsimboli/", "");
			strSlicica = strSlicica.replace(".gif", "");
			// 09n_n.gif
			if(strSlicica.contains("n"))
				strSlicica = strSlicica.replace("n", "");
			stanje = Integer.parseInt(strSlicica);
		} catch (Exception ex) {
			Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu - parseStanje");
		    ex.printStackTrace();
		}
		return stanje;
	}
	
	/**
	 * Maps the wind icon name in the first child's src to a local drawable id, not to a number.
	 * There are eight directions with strengths 1 to 3, plus C0, compared ignoring case.
	 */
	static int parseVjetar(Element e) {
		int stanje;
		String strSlicica = "";
		try {
		    // Slicica za vjetar ima u svom src imenu smjer i jacinu
			// vjetra
			strSlicica = e.child(0).attr("src");
			strSlicica = strSlicica.replace("metsimboli/", "");
			strSlicica = strSlicica.replace(".gif", "");
		} catch (Exception ex) {
			Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu - parseVjetar");
		    ex.printStackTrace();
		}
		// If reading src fails, strSlicica stays "" and falls through to ic_w0, as does any
		// unlisted code.
		if(strSlicica.equalsIgnoreCase("E1")){
			stanje =  R.drawable.ic_wind1;
		} else if(strSlicica.equalsIgnoreCase("E2")){
			stanje =  R.drawable.ic_wind2;
		} else if(strSlicica.equalsIgnoreCase("E3")){
			stanje =  R.drawable.ic_wind3;
		} else if(strSlicica.equalsIgnoreCase("N1")){
			stanje =  R.drawable.ic_wind4;
		} else if(strSlicica.equalsIgnoreCase("N2")){
			stanje =  R.drawable.ic_wind5;
			
		} else if(strSlicica.equalsIgnoreCase("N3")){
			stanje =  R.drawable.ic_wind6;
		} else if(strSlicica.equalsIgnoreCase("NE1")){
			stanje =  R.drawable.ic_wind7;
		} else if(strSlicica.equalsIgnoreCase("NE2")){
			stanje =  R.drawable.ic_wind8;
		} else if(strSlicica.equalsIgnoreCase("NE3")){
			stanje =  R.drawable.ic_wind9;
		} else if(strSlicica.equalsIgnoreCase("NW1")){
			stanje =  R.drawable.ic_wind10;
			
		} else if(strSlicica.equalsIgnoreCase("NW2")){
			stanje =  R.drawable.ic_wind11;
		} else if(strSlicica.equalsIgnoreCase("NW3")){
			stanje =  R.drawable.ic_wind12;
		} else if(strSlicica.equalsIgnoreCase("S1")){
			stanje =  R.drawable.ic_wind13;
		} else if(strSlicica.equalsIgnoreCase("S2")){
			stanje =  R.drawable.ic_wind14;
			
		} else if(strSlicica.equalsIgnoreCase("S3")){
			stanje =  R.drawable.ic_wind15;
		} else if(strSlicica.equalsIgnoreCase("SE1")){
			stanje =  R.drawable.ic_wind16;
		} else if(strSlicica.equalsIgnoreCase("SE2")){
			stanje =  R.drawable.ic_wind17;
		} else if(strSlicica.equalsIgnoreCase("SE3")){
			stanje =  R.drawable.ic_wind18;
			
		} else if(strSlicica.equalsIgnoreCase("SW1")){
			stanje =  R.drawable.ic_wind19;
		} else if(strSlicica.equalsIgnoreCase("SW2")){
			stanje =  R.drawable.ic_wind20;
		} else if(strSlicica.equalsIgnoreCase("SW3")){
			stanje =  R.drawable.ic_wind21;
		} else if(strSlicica.equalsIgnoreCase("W1")){
			stanje =  R.drawable.ic_wind22;
			
		} else if(strSlicica.equalsIgnoreCase("W2")){
			stanje =  R.drawable.ic_wind23;
		} else if(strSlicica.equalsIgnoreCase("W3")){
			stanje =  R.drawable.ic_wind24;
		} else if(strSlicica.equalsIgnoreCase("C0")){
			stanje =  R.drawable.ic_wind25;
		} else {
			stanje = R.drawable.ic_w0;
		}
		
		return stanje;
	}
	
	/**
	 * Reads the first child text node, e.g. "-1 °C", removes " °C" and trims it, giving -1.
	 * Unparsable text returns 0, which looks the same as a real zero.
	 */
	static int parseTemperatura(Element e) {
		int t = 0;
		
		//" t° min:" t° max:" = -1 °C 9 °C"
		TextNode temp = null;
		try {
			if(e.childNodes().size() > 0){
				temp = (TextNode) e.childNodes().get(0);	
			}
		    // Only NumberFormatException is caught. A cell without child nodes leaves temp null,
		    // and the NullPointerException fails the whole parse in parsePrognoza.
		    t = Integer.parseInt(temp.text().replace(" °C", "").trim());
		} catch (NumberFormatException ex) {
			Log.e("hrVrijemeTag", "ERROR - dohvatiPrognozu - parseTemperatura");
		    ex.printStackTrace();
		}
		return t;
	}
}
