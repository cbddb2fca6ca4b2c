/*
 * Plain data holder for one place, filled by the parsers and read by the widget service and the
 * activity. Setters store references exactly as given, so setPrognoza and setPrognozaAladin3 share
 * the caller's array instead of copying it. Apart from the forecast arrays, the time of the last
 * observation is the only field that is not primitive or text.
 */
package hr.obvaza.hrvrijeme.model;

import java.util.Calendar;

/**
 * One place's current conditions with its seven-day forecast and its three-day forecast of three
 * slots a day. A new Grad already holds empty forecast entries, which the parsers fill in place.
 */
public class Grad {

	/**
	 * String fields start as "-" so that a screen shows a dash, not null, before the parser sets
	 * them.
	 */
	private String naziv = "-";
	/**
	 * No default: it stays null until set, and anything that reads its hour needs it set first.
	 */
	private Calendar zadnjeOsvjezavanje;
	private String vjetarSmjer = "-";
	private int vjetarBrzina;
	private int temperatura;
	private String vrijeme = "-";
	private int vlaga;
	private double tlak;
	private double tlakTend;
	private int ikona;
	/**
	 * Seven days, index 0 being the first day on the page; the widget reads entries 0 to 2.
	 */
	private Prognoza[] prognoza = new Prognoza[7];
	/**
	 * Nine entries, three days of three slots each, filled in the page's row order.
	 */
	private Prognoza[] prognozaAladin3 = new Prognoza[9];

	public Grad() {
		// Each entry is its own Prognoza, so setting one day or slot never changes another.
		for (int i = 0; i < prognoza.length; i++) {
			prognoza[i] = new Prognoza();
		}
		for (int i = 0; i < prognozaAladin3.length; i++) {
			prognozaAladin3[i] = new Prognoza();
		}
	}

	public String getNaziv() {
		return naziv;
	}

	public void setNaziv(String naziv) {
		this.naziv = naziv;
	}

	public Calendar getZadnjeOsvjezavanje() {
		return zadnjeOsvjezavanje;
	}

	public void setZadnjeOsvjezavanje(Calendar zadnjeOsvjezavanje) {
		this.zadnjeOsvjezavanje = zadnjeOsvjezavanje;
	}

	public String getVjetarSmjer() {
		return vjetarSmjer;
	}

	public void setVjetarSmjer(String vjetarSmjer) {
		this.vjetarSmjer = vjetarSmjer;
	}

	public int getVjetarBrzina() {
		return vjetarBrzina;
	}

	public void setVjetarBrzina(int vjetarBrzina) {
		this.vjetarBrzina = vjetarBrzina;
	}

	public int getTemperatura() {
		return temperatura;
	}

	public void setTemperatura(int temperatura) {
		this.temperatura = temperatura;
	}

	public String getVrijeme() {
		return vrijeme;
	}

	public void setVrijeme(String vrijeme) {
		this.vrijeme = vrijeme;
	}

	public int getVlaga() {
		return vlaga;
	}

	public void setVlaga(int vlaga) {
		this.vlaga = vlaga;
	}

	public double getTlak() {
		return tlak;
	}

	public void setTlak(double tlak) {
		this.tlak = tlak;
	}

	public double getTlakTend() {
		return tlakTend;
	}

	public void setTlakTend(double tlakTend) {
		this.tlakTend = tlakTend;
	}

	public void setIkona(int ikona) {
		this.ikona = ikona;
	}

	public Prognoza[] getPrognoza() {
		return prognoza;
	}

	public void setPrognoza(Prognoza[] prognoza) {
		// Replaces the array reference: the constructor's blank entries are dropped, and the
		// length is whatever the caller passed.
		this.prognoza = prognoza;
	}

	public Prognoza[] getPrognozaAladin3() {
		return prognozaAladin3;
	}

	public void setPrognozaAladin3(Prognoza[] prognozaAladin3) {
		this.prognozaAladin3 = prognozaAladin3;
	}
}
