/*
 * Forecast entry, together with the helpers that turn it into display text and drawable ids. Icons
 * are found by building an R.drawable field name from the symbol number and looking that field up
 * by reflection, with a fallback id when no such drawable exists.
 */
package hr.obvaza.hrvrijeme.model;

import hr.obvaza.hrvrijeme.R;

import java.util.Calendar;

/**
 * One forecast entry: a day (or one slot of it), the weather symbol number from the forecast
 * page, min and max temperature and the wind icon.
 */
public class Prognoza {

	/**
	 * Croatian day names, read by getHrNazivDanaUTjednu with the day of week as index.
	 */
	private static final String[] NAZIVI_DANA = { "Nedjelja", "Ponedjeljak", "Utorak",
			"Srijeda", "Četvrtak", "Petak", "Subota" };

	/**
	 * Null until setDan is called; the date and day-name helpers need it set.
	 */
	private Calendar dan;
	private int stanje;
	private int tMin;
	private int tMax;
	private int vjetar;

	public Calendar getDan() {
		return dan;
	}

	public void setDan(Calendar dan) {
		this.dan = dan;
	}

	public int getStanje() {
		return stanje;
	}

	public void setStanje(int stanje) {
		this.stanje = stanje;
	}

	public int gettMin() {
		return tMin;
	}

	public void settMin(int tMin) {
		this.tMin = tMin;
	}

	public int gettMax() {
		return tMax;
	}

	public void settMax(int tMax) {
		this.tMax = tMax;
	}

	public int getVjetar() {
		return vjetar;
	}

	public void setVjetar(int vjetar) {
		this.vjetar = vjetar;
	}

	/** The day as "5.3.". */
	public String dateToString() {
		// Calendar.MONTH counts from 0, so March, stored as 2, prints as 3.
		return dan.get(Calendar.DATE) + "." + (dan.get(Calendar.MONTH) + 1) + ".";
	}

	public String getHrNazivDanaUTjednu() {
		// Calendar.SUNDAY is 1, so the names start from Sunday.
		return NAZIVI_DANA[dan.get(Calendar.DAY_OF_WEEK) - 1];
	}

	public String tempMinMaxToString() {
		// tMin 4 and tMax 11 print as "4 / 11 °C".
		return tMin + " / " + tMax + " \u00b0C";
	}

	/** R.drawable.ic_w<stanje>, or ic_w0 for a symbol that has no icon. */
	public int getIconResourceId() {
		// stanje 26 gives the field ic_w26; as an int it has no leading zero, so 4 gives ic_w4.
		return ikona("ic_w" + stanje, R.drawable.ic_w0);
	}

	/** R.drawable.ic_w<stanje>n where there is a night icon, else the day icon. */
	public int getIconResourceIdNight() {
		// The fallback is worked out first, so a missing night icon gives the day icon, or ic_w0
		// if that is missing too.
		return ikona("ic_w" + stanje + "n", getIconResourceId());
	}

	/** The R.drawable id named naziv, or zamjena where R.drawable has none. */
	public static int ikona(String naziv, int zamjena) {
		try {
			// getInt(null) works because R.drawable fields are static; any failed lookup, such as
			// a name with no field, returns zamjena.
			return R.drawable.class.getField(naziv).getInt(null);
		} catch (Exception e) {
			return zamjena;
		}
	}
}
