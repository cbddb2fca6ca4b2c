/*
 * Shows current weather and forecasts for one chosen place and keeps a copy of the last result in
 * default shared preferences. onCreate binds all views, draws the cached copy through
 * readPrefsGrad and prikaziGrad, and then, if automatic refresh is enabled, the stored stamp is at
 * least 75 minutes old and a network is connected, starts UcitajAktualnePodatke. That task fetches
 * current conditions and two forecasts on a background thread, merges them, and on the UI thread
 * draws them, persists them with writePrefsGrad and broadcasts a widget update. Picking a place in
 * the spinner stores its code and position and starts the same task. The fields odabraniGrad,
 * trazeniGrad and pdUcitavanje are the state shared between the UI callbacks and the task.
 */
package hr.obvaza.hrvrijeme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import hr.obvaza.hrvrijeme.model.Grad;
import hr.obvaza.hrvrijeme.model.Prognoza;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HrVrijemeActivity extends Activity {

	public static final String DEBUG_TAG = "hrVrijemeTag";
	
	/**
	 * Integer codes per place, passed unchanged to the parsers. Of these, only KOD_ZAGREB_GRIČ is
	 * used in this class, as the fallback code in onCreate when none was saved.
	 */
	public static final int KOD_BILOGORA = 14256;
	public static final int KOD_BJELOVAR = 14253;
	public static final int KOD_DARUVAR = 14258;
	public static final int KOD_KARLOVAC = 14232;
	public static final int KOD_KNIN = 14442;
	public static final int KOD_KRAPINA = 14234;
	public static final int KOD_KRIZEVCI = 14248;
	public static final int KOD_OSIJEK = 14279;
	public static final int KOD_PAZIN = 14308;
	public static final int KOD_PLOCE = 14462;
	public static final int KOD_RIJEKA = 14317;
	public static final int KOD_SIBENIK = 14438;
	public static final int KOD_SLAVONSKI_BROD = 14370;
	public static final int KOD_SISAK = 14244;
	public static final int KOD_VARAZDIN = 14246;
	public static final int KOD_ZADAR = 14428;
	public static final int KOD_ZAGREB_GRIČ = 14240;
	public static final int KOD_ZAGREB_MAKSIMIR = 55555;
	public static final int KOD_GOSPIC = 14330;
	public static final int KOD_OGULIN = 14328;
	public static final int KOD_KRK_MALINSKA = 14006;
	public static final int KOD_DUBROVNIK = 14472;
	public static final int KOD_MAKARSKA = 14454;
	public static final int KOD_GRADISTE_ZUPANJA = 14382;
	public static final int KOD_SPLIT = 14445;
	
	public static final int WIDGET_COLOR_BLACK = 0;
	public static final int WIDGET_COLOR_RED = 1;
	public static final int WIDGET_COLOR_GREEN = 2;
	public static final int WIDGET_COLOR_BLUE = 3;
	public static final int WIDGET_COLOR_WHITE = 4;

	/**
	 * Holds the selected place's code. The spinner listener writes it and onCreate reads it into
	 * odabraniGrad.
	 */
	public static final String PREFS_ODABRANI_GRAD_KOD = "odabrani_grad";

	/**
	 * Keys for the current conditions of the last loaded place. writePrefsGrad writes them and
	 * readPrefsGrad reads them back, so both must use the same key and type for each value.
	 */
	public static final String PREFS_OPIS = "opis_odabrani_grad";
	public static final String PREFS_TEMPERATURA = "temperatura_odabrani_grad";
	public static final String PREFS_VLAGA = "vlaga_odabrani_grad";
	public static final String PREFS_TLAK = "tlak_odabrani_grad";
	public static final String PREFS_TLAK_TREND = "tlak_trend_odabrani_grad";

	public static final String PREFS_ODABRANI_GRAD_NAZIV = "naziv_odabrani_grad";
	public static final String PREFS_TERMIN = "termin_odabrani_grad";
	public static final String PREFS_VJETAR_SMJER = "vjetar_smjer_odabrani_grad";
	public static final String PREFS_VJETAR_BRZINA = "vjetar_brzina_odabrani_grad";
	public static final String PREFS_SPINNER_POZICIJA_ODABRANI_GRAD = "spinner_odabrani_grad";
	public static final String PREFS_TRENUTNO_IKONA = "trenutno_ikona_odabrani_grad";

	/**
	 * Prefixes for the seven-entry forecast, with the entry index appended to form the key. For
	 * example, PREFS_PROGNOZA_TMIN + 3 gives the key "prognoza_tmin3".
	 */
	public static final String PREFS_PROGNOZA_DAN = "prognoza_dan";
	public static final String PREFS_PROGNOZA_STANJE = "prognoza_stanje";
	public static final String PREFS_PROGNOZA_TMIN = "prognoza_tmin";
	public static final String PREFS_PROGNOZA_TMAX = "prognoza_tmax";
	public static final String PREFS_PROGNOZA_VJETAR_IKONA = "prognoza_vjetar_ikona";

	/**
	 * Prefixes for the nine-entry forecast, suffixed with indices 0 to 8 in the same way as the
	 * seven-entry keys.
	 */
	public static final String PREFS_PROGNOZA_ALADIN_DAN = "prognoza_aladin_dan";
	public static final String PREFS_PROGNOZA_ALADIN_STANJE = "prognoza_aladin_stanje";
	public static final String PREFS_PROGNOZA_ALADIN_TMIN = "prognoza_aladin_tmin";
	public static final String PREFS_PROGNOZA_ALADIN_TMAX = "prognoza_aladin_tmax";
	public static final String PREFS_PROGNOZA_ALADIN_VJETAR_IKONA = "prognoza_aladin_vjetar_ikona";

	/**
	 * onCreate sizes these arrays to 7 or 9 so that index i lines up with entry i of getPrognoza()
	 * or getPrognozaAladin3() in prikaziGrad.
	 */
	private ImageView[] ivStanje;
	private ImageView[] ivStanjeAladin;
	private ImageView[] ivVjetar;
	private ImageView[] ivVjetarAladin;
	private ImageView ivStanjeTrenutno;
	private ImageView ivShareButton;

	private Spinner spinner;
	private Button btLoad;
	private ProgressBar pbLoading;

	private TableRow trDanas;
	private TableRow trSutra;
	private TableRow trPrekosutra;

	private TextView tvTermin;
	private TextView tvNaziv;
	private TextView tvTemperatura;
	private TextView tvVlaga;
	private TextView tvVjetar;
	private TextView tvOpis;
	private TextView tvTlak;

	private TextView tvPrognozaTitle;
	private TextView[] tvDan;
	private TextView[] tvTempMinMax;
	private TextView[] tvTempMinMaxAladin;

	/**
	 * Last result to display. onCreate sets it to an empty Grad so that prikaziGrad's non-null
	 * guard lets the cached copy be drawn. Each finished load replaces it, with null when the load
	 * failed.
	 */
	private Grad trazeniGrad;

	/**
	 * Code handed to all three parsers. It is written on the UI thread and read inside
	 * doInBackground, so a load uses whatever value it holds when the background work starts.
	 */
	private int odabraniGrad;

	private SharedPreferences prefs;

	private WebView wvTwiter;

	private AdView adView;

	/** The latest load's dialog; closed with the screen if the load outlives it. */
	private ProgressDialog pdUcitavanje;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before any findViewById call below; otherwise every lookup
		// returns null.
		setContentView(R.layout.main);
		
		// Create the adView
	    adView = (AdView)this.findViewById(R.id.adView);
	    adView.loadAd(new AdRequest());
	    
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		odabraniGrad = prefs.getInt(PREFS_ODABRANI_GRAD_KOD, KOD_ZAGREB_GRIČ);

		spinner = (Spinner) findViewById(R.id.spinnerPlaces);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.places_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Restores the saved spinner position, or position 23 when none was saved. The listener is
		// attached only afterwards.
		spinner.setSelection(prefs.getInt(PREFS_SPINNER_POZICIJA_ODABRANI_GRAD,
				23), true);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		// setup tabs
		TabHost tabs = (TabHost) findViewById(R.id.TabHost01);
		// The third tab holds the web view rather than place data, so the place spinner is hidden
		// while that tab is shown.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals("tag3")) {
					spinner.setVisibility(View.GONE);
				} else {
					spinner.setVisibility(View.VISIBLE);
				}
			}
		});
		// A TabHost found with findViewById needs setup() before addTab; otherwise adding a tab
		// throws.
		tabs.setup();

		TabHost.TabSpec spec1 = tabs.newTabSpec("tag1");
		spec1.setContent(R.id.svTrenutno);
		spec1.setIndicator("Trenutno", getResources().getDrawable(R.drawable.ic_tab_trenutno));
		tabs.addTab(spec1);

		TabHost.TabSpec spec21 = tabs.newTabSpec("tag2");
		spec21.setContent(R.id.svPrognoza);
		spec21.setIndicator("Prognoza", getResources().getDrawable(R.drawable.ic_tab_prognoza));
		tabs.addTab(spec21);

		TabHost.TabSpec spec31 = tabs.newTabSpec("tag3");
		spec31.setContent(R.id.llTwitter);
		spec31.setIndicator("Info", getResources().getDrawable(R.drawable.ic_tab_twitter));
		tabs.addTab(spec31);
		
		ivShareButton = (ImageView) findViewById(R.id.ivShareButton);
		ivShareButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share();				
			}
		});
		
		wvTwiter = (WebView) findViewById(R.id.webviewTwitter);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		btLoad = (Button) findViewById(R.id.btLoad);
		tvNaziv = (TextView) findViewById(R.id.tvNazivMjesta);
		tvTermin = (TextView) findViewById(R.id.tvTermin);
		tvTemperatura = (TextView) findViewById(R.id.tvTemperaturaVrijednost);
		tvOpis = (TextView) findViewById(R.id.tvOpisVrijednost);
		tvVlaga = (TextView) findViewById(R.id.tvVlagaVrijednost);
		tvTlak = (TextView) findViewById(R.id.tvTlakVrijednost);
		tvVjetar = (TextView) findViewById(R.id.tvVjetarVrijednost);
		ivStanjeTrenutno = (ImageView) findViewById(R.id.ivStanje);

		tvPrognozaTitle = (TextView) findViewById(R.id.tvPrognozaTitle);
		// Seven day labels, one for each entry of the seven-entry forecast.
		tvDan = new TextView[7];
		tvDan[0] = (TextView) findViewById(R.id.tvDan1);
		tvDan[1] = (TextView) findViewById(R.id.tvDan2);
		tvDan[2] = (TextView) findViewById(R.id.tvDan3);
		tvDan[3] = (TextView) findViewById(R.id.tvDan4);
		tvDan[4] = (TextView) findViewById(R.id.tvDan5);
		tvDan[5] = (TextView) findViewById(R.id.tvDan6);
		tvDan[6] = (TextView) findViewById(R.id.tvDan7);

		tvTempMinMax = new TextView[7];
		tvTempMinMax[0] = (TextView) findViewById(R.id.tvTempMinMax1);
		tvTempMinMax[1] = (TextView) findViewById(R.id.tvTempMinMax2);
		tvTempMinMax[2] = (TextView) findViewById(R.id.tvTempMinMax3);
		tvTempMinMax[3] = (TextView) findViewById(R.id.tvTempMinMax4);
		tvTempMinMax[4] = (TextView) findViewById(R.id.tvTempMinMax5);
		tvTempMinMax[5] = (TextView) findViewById(R.id.tvTempMinMax6);
		tvTempMinMax[6] = (TextView) findViewById(R.id.tvTempMinMax7);

		// Nine cells in three rows of three, stored row-major as index = row*3 + slot. For
		// example, tvTempMinMax2_3 is row 1, slot 2, which gives index 5.
		tvTempMinMaxAladin = new TextView[9];
		tvTempMinMaxAladin[0] = (TextView) findViewById(R.id.tvTempMinMax1_1);
		tvTempMinMaxAladin[1] = (TextView) findViewById(R.id.tvTempMinMax1_2);
		tvTempMinMaxAladin[2] = (TextView) findViewById(R.id.tvTempMinMax1_3);
		tvTempMinMaxAladin[3] = (TextView) findViewById(R.id.tvTempMinMax2_1);
		tvTempMinMaxAladin[4] = (TextView) findViewById(R.id.tvTempMinMax2_2);
		tvTempMinMaxAladin[5] = (TextView) findViewById(R.id.tvTempMinMax2_3);
		tvTempMinMaxAladin[6] = (TextView) findViewById(R.id.tvTempMinMax3_1);
		tvTempMinMaxAladin[7] = (TextView) findViewById(R.id.tvTempMinMax3_2);
		tvTempMinMaxAladin[8] = (TextView) findViewById(R.id.tvTempMinMax3_3);

		ivStanje = new ImageView[7];
		ivStanje[0] = (ImageView) findViewById(R.id.ivStanje1);
		ivStanje[1] = (ImageView) findViewById(R.id.ivStanje2);
		ivStanje[2] = (ImageView) findViewById(R.id.ivStanje3);
		ivStanje[3] = (ImageView) findViewById(R.id.ivStanje4);
		ivStanje[4] = (ImageView) findViewById(R.id.ivStanje5);
		ivStanje[5] = (ImageView) findViewById(R.id.ivStanje6);
		ivStanje[6] = (ImageView) findViewById(R.id.ivStanje7);

		ivStanjeAladin = new ImageView[9];
		ivStanjeAladin[0] = (ImageView) findViewById(R.id.ivStanje1_1);
		ivStanjeAladin[1] = (ImageView) findViewById(R.id.ivStanje1_2);
		ivStanjeAladin[2] = (ImageView) findViewById(R.id.ivStanje1_3);
		ivStanjeAladin[3] = (ImageView) findViewById(R.id.ivStanje2_1);
		ivStanjeAladin[4] = (ImageView) findViewById(R.id.ivStanje2_2);
		ivStanjeAladin[5] = (ImageView) findViewById(R.id.ivStanje2_3);
		ivStanjeAladin[6] = (ImageView) findViewById(R.id.ivStanje3_1);
		ivStanjeAladin[7] = (ImageView) findViewById(R.id.ivStanje3_2);
		ivStanjeAladin[8] = (ImageView) findViewById(R.id.ivStanje3_3);

		ivVjetar = new ImageView[7];
		ivVjetar[0] = (ImageView) findViewById(R.id.ivVjetar1);
		ivVjetar[1] = (ImageView) findViewById(R.id.ivVjetar2);
		ivVjetar[2] = (ImageView) findViewById(R.id.ivVjetar3);
		ivVjetar[3] = (ImageView) findViewById(R.id.ivVjetar4);
		ivVjetar[4] = (ImageView) findViewById(R.id.ivVjetar5);
		ivVjetar[5] = (ImageView) findViewById(R.id.ivVjetar6);
		ivVjetar[6] = (ImageView) findViewById(R.id.ivVjetar7);

		ivVjetarAladin = new ImageView[9];
		ivVjetarAladin[0] = (ImageView) findViewById(R.id.ivVjetar1_1);
		ivVjetarAladin[1] = (ImageView) findViewById(R.id.ivVjetar1_2);
		ivVjetarAladin[2] = (ImageView) findViewById(R.id.ivVjetar1_3);
		ivVjetarAladin[3] = (ImageView) findViewById(R.id.ivVjetar2_1);
		ivVjetarAladin[4] = (ImageView) findViewById(R.id.ivVjetar2_2);
		ivVjetarAladin[5] = (ImageView) findViewById(R.id.ivVjetar2_3);
		ivVjetarAladin[6] = (ImageView) findViewById(R.id.ivVjetar3_1);
		ivVjetarAladin[7] = (ImageView) findViewById(R.id.ivVjetar3_2);
		ivVjetarAladin[8] = (ImageView) findViewById(R.id.ivVjetar3_3);

		// Tapping one of these three day rows shows or hides its three detail rows, which are
		// filled from the nine-entry forecast.
		trDanas = (TableRow) findViewById(R.id.tableRow7);
		trSutra = (TableRow) findViewById(R.id.tableRow8);
		trPrekosutra = (TableRow) findViewById(R.id.tableRow9);

		// The web view stays invisible until onPageFinished reveals it, so a partly loaded page is
		// never shown.
		wvTwiter.setVisibility(WebView.INVISIBLE);
		wvTwiter.getSettings().setJavaScriptEnabled(true);
		wvTwiter.getSettings().setPluginsEnabled(true);
		wvTwiter.getSettings().setDomStorageEnabled(true);

		wvTwiter.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the web view load addresses that start with this prefix
				// itself. Any other address goes to an external ACTION_VIEW activity, and
				// returning true stops the web view from loading it. If no activity can take the
				// address, the exception is only logged.
				if (url.startsWith("https://dl.dropbox")) {
					return false;
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						Log.e(DEBUG_TAG, e.getMessage());
						e.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the progress bar and the load button and shows the page once loading
				// completes.
				pbLoading.setVisibility(View.GONE);
				btLoad.setVisibility(View.GONE);
				wvTwiter.setVisibility(WebView.VISIBLE);
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onLoadResource (WebView view, String url) {
				// Runs for every resource the page requests, so the progress bar reappears
				// whenever further resources load.
				pbLoading.setVisibility(View.VISIBLE);				
				super.onLoadResource(view, url);
			}

		});

		wvTwiter.setScrollbarFadingEnabled(true);
		wvTwiter.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		btLoad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The page load starts only while a network is connected; otherwise the user gets
				// a toast and nothing is loaded.
				if (isNetworkAvailable()) {
					wvTwiter.loadUrl("https://dl.dropbox.com/u/00000000/HRVrijeme/DHMZ.html");
				} else {
					Toast.makeText(getApplicationContext(), "Nema mreže",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		trDanas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TableRow trDanas1 = (TableRow) findViewById(R.id.tableRow7_1);
				TableRow trDanas2 = (TableRow) findViewById(R.id.tableRow7_2);
				TableRow trDanas3 = (TableRow) findViewById(R.id.tableRow7_3);
				// The visibility of the first detail row decides the state for all three, so the
				// three rows are always shown or hidden together.
				if (trDanas1.getVisibility() == TableRow.GONE) {
					trDanas1.setVisibility(TableRow.VISIBLE);
					trDanas2.setVisibility(TableRow.VISIBLE);
					trDanas3.setVisibility(TableRow.VISIBLE);
				} else {
					trDanas1.setVisibility(TableRow.GONE);
					trDanas2.setVisibility(TableRow.GONE);
					trDanas3.setVisibility(TableRow.GONE);
				}
			}
		});

		trSutra.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TableRow trSutra1 = (TableRow) findViewById(R.id.tableRow8_1);
				TableRow trSutra2 = (TableRow) findViewById(R.id.tableRow8_2);
				TableRow trSutra3 = (TableRow) findViewById(R.id.tableRow8_3);
				if (trSutra1.getVisibility() == TableRow.GONE) {
					trSutra1.setVisibility(TableRow.VISIBLE);
					trSutra2.setVisibility(TableRow.VISIBLE);
					trSutra3.setVisibility(TableRow.VISIBLE);
				} else {
					trSutra1.setVisibility(TableRow.GONE);
					trSutra2.setVisibility(TableRow.GONE);
					trSutra3.setVisibility(TableRow.GONE);
				}
			}
		});

		trPrekosutra.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TableRow trPreksutra1 = (TableRow) findViewById(R.id.tableRow9_1);
				TableRow trPreksutra2 = (TableRow) findViewById(R.id.tableRow9_2);
				TableRow trPreksutra3 = (TableRow) findViewById(R.id.tableRow9_3);
				if (trPreksutra1.getVisibility() == TableRow.GONE) {
					trPreksutra1.setVisibility(TableRow.VISIBLE);
					trPreksutra2.setVisibility(TableRow.VISIBLE);
					trPreksutra3.setVisibility(TableRow.VISIBLE);
				} else {
					trPreksutra1.setVisibility(TableRow.GONE);
					trPreksutra2.setVisibility(TableRow.GONE);
					trPreksutra3.setVisibility(TableRow.GONE);
				}
			}
		});

		// This must be non-null before prikaziGrad runs, because that method draws only when the
		// field is set.
		trazeniGrad = new Grad();

		// Cached values are drawn first, so the screen has content while a refresh, if one is
		// needed, runs in the background.
		prikaziGrad(readPrefsGrad());

		// A refresh starts only when isRefreshNeeded says so. Without a connection the user gets a
		// toast and the cached data stays on screen.
		if (isRefreshNeeded()) {
			if (isNetworkAvailable()) {
				new UcitajAktualnePodatke().execute();
			} else {
				Toast
						.makeText(
								this,
								"Nemogu\u0107e je dohvatiti nove podatke - internet je nedostupan.",
								Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing from a load that outlives the activity, so it is not left
		// attached to a destroyed window.
		if (pdUcitavanje != null) {
			pdUcitavanje.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.appmenu, menu);
		return true;
	}
	
	/**
	 * Builds a plain-text message from what is currently displayed (place, temperature and
	 * pressure) after a fixed app line, and offers it through the system chooser.
	 */
	public void share(){
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    String shareMessage = "HR Vrijeme - https://play.google.com/store/apps/details?id=hr.obvaza.hrvrijeme\n";	    
	    if (tvNaziv.getText() != null && tvTemperatura.getText() != null) {
	    	shareMessage += tvNaziv.getText() + ": " + tvTemperatura.getText() + ", " + tvTlak.getText();
	    }			    
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);		    
	    startActivity(Intent.createChooser(shareIntent, "Podijeli preko:"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_item_settings:
			startActivity(new Intent(this, HrVrijemeSettingsActivity.class));
			return true;

		case R.id.menu_item_refresh:
			if (isNetworkAvailable()) {
				new UcitajAktualnePodatke().execute();
			} else {
				Toast
						.makeText(
								this,
								"Nemogu\u0107e je dohvatiti podatke - internet je nedostupan.",
								Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.menu_item_info:
			startActivity(new Intent(this, HrVrijemeInfo.class));
			return true;

		case R.id.menu_item_opis_simbola:
			startActivity(new Intent(this, HrVrijemeOpisSimbola.class));
			return true;
			
		case R.id.menu_item_share:
			share();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check
		// if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves g under the PREFS_ keys and returns true once committed. If g is null, or a forecast
	 * array is shorter than 7 or 9, the exception is caught before commit, nothing is stored, and
	 * the method returns false.
	 */
	private boolean writePrefsGrad(Grad g) {
		try {
			SharedPreferences wPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Builds the stamp as day.month.year-hour without zero padding. Calendar.MONTH counts
			// from 0, so 1 is added: day 5 of month index 2 at hour 9 gives "5.3.<year>-9".
			// readPrefsGrad and isRefreshNeeded parse this layout back.
			String termin = "";
			termin += g.getZadnjeOsvjezavanje().get(Calendar.DATE) + ".";
			termin += (g.getZadnjeOsvjezavanje().get(Calendar.MONTH) + 1) + ".";
			termin += g.getZadnjeOsvjezavanje().get(Calendar.YEAR) + "-";
			termin += g.getZadnjeOsvjezavanje().get(Calendar.HOUR_OF_DAY);

			SharedPreferences.Editor prefsEditor = wPrefs.edit();

			prefsEditor.putString(PREFS_ODABRANI_GRAD_NAZIV, g.getNaziv());
			prefsEditor.putString(PREFS_TERMIN, termin);
			prefsEditor.putString(PREFS_VJETAR_SMJER, g.getVjetarSmjer());
			prefsEditor.putInt(PREFS_VJETAR_BRZINA, g.getVjetarBrzina());
			prefsEditor.putInt(PREFS_TEMPERATURA, g.getTemperatura());
			prefsEditor.putString(PREFS_OPIS, g.getVrijeme());
			prefsEditor.putInt(PREFS_VLAGA, g.getVlaga());
			prefsEditor.putFloat(PREFS_TLAK, (float) g.getTlak());
			prefsEditor.putFloat(PREFS_TLAK_TREND, (float) g.getTlakTend());
			// Stores the icon resource id derived from the description, so a reader can show the
			// icon without parsing the description again.
			prefsEditor.putInt(
					PREFS_TRENUTNO_IKONA,
					XmlStanjeParser.opisVremenaUIconResourceId(g
							.getVrijeme()));
			
			for (int i = 0; i < 7; i++) {
				String terminPrognoza = "";
				// Forecast days are stored as day.month.year. with a trailing dot, matching the
				// "dd.MM.yyyy." pattern that readPrefsGrad parses.
				terminPrognoza += g.getPrognoza()[i].getDan().get(Calendar.DATE)
						+ ".";
				terminPrognoza += (g.getPrognoza()[i].getDan().get(
						Calendar.MONTH) + 1)
						+ ".";
				terminPrognoza += g.getPrognoza()[i].getDan()
						.get(Calendar.YEAR)
						+ ".";

				prefsEditor.putString(PREFS_PROGNOZA_DAN + i, terminPrognoza);
				prefsEditor.putInt(PREFS_PROGNOZA_STANJE + i, g
						.getPrognoza()[i].getStanje());
				prefsEditor.putInt(PREFS_PROGNOZA_TMIN + i, g.getPrognoza()[i]
						.gettMin());
				prefsEditor.putInt(PREFS_PROGNOZA_TMAX + i, g.getPrognoza()[i]
						.gettMax());
				prefsEditor.putInt(PREFS_PROGNOZA_VJETAR_IKONA + i, g
						.getPrognoza()[i].getVjetar());
			}

			for (int i = 0; i < 9; i++) {
				String terminPrognoza = "";
				terminPrognoza += g.getPrognozaAladin3()[i].getDan().get(
						Calendar.DATE)
						+ ".";
				terminPrognoza += (g.getPrognozaAladin3()[i].getDan().get(
						Calendar.MONTH) + 1)
						+ ".";
				terminPrognoza += g.getPrognozaAladin3()[i].getDan().get(
						Calendar.YEAR)
						+ ".";

				prefsEditor.putString(PREFS_PROGNOZA_ALADIN_DAN + i,
						terminPrognoza);
				prefsEditor.putInt(PREFS_PROGNOZA_ALADIN_STANJE + i, g
						.getPrognozaAladin3()[i].getStanje());
				prefsEditor.putInt(PREFS_PROGNOZA_ALADIN_TMIN + i, g
						.getPrognozaAladin3()[i].gettMin());
				prefsEditor.putInt(PREFS_PROGNOZA_ALADIN_TMAX + i, g
						.getPrognozaAladin3()[i].gettMax());
				prefsEditor.putInt(PREFS_PROGNOZA_ALADIN_VJETAR_IKONA + i, g
						.getPrognozaAladin3()[i].getVjetar());
			}

			// commit writes synchronously, so the values are on disk before this method returns to
			// onPostExecute.
			prefsEditor.commit();

			return true;
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "ERROR - writePrefsGrad");			
			e.printStackTrace();			
		}
		return false;
	}

	/**
	 * Rebuilds a Grad from preferences, using defaults for missing keys. The forecast arrays are
	 * attached only after both loops finish, so on any exception the partly filled Grad is
	 * returned without the stored forecasts.
	 */
	private Grad readPrefsGrad() {
		Grad g = new Grad();
		Prognoza[] p = new Prognoza[7];
		Prognoza[] pAladin = new Prognoza[9];

		for (int i = 0; i < 7; i++) {
			p[i] = new Prognoza();
		}

		for (int i = 0; i < 9; i++) {
			pAladin[i] = new Prognoza();
		}

		try {
			SharedPreferences rPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Uses the same layout that writePrefsGrad produces for the refresh stamp.
			DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy-HH");
			Calendar termin = Calendar.getInstance();
			termin.setTime(dfm.parse(rPrefs.getString(PREFS_TERMIN,
					"01.01.2000-00")));

			// Rounding to two decimals removes float noise. For example, 1013.2f read back is
			// slightly above 1013.2; times 100 it rounds to 101320, and divided by 100d it gives
			// 1013.2.
			double tlak = Math.round(rPrefs.getFloat(PREFS_TLAK,
					0.00f) * 100f) / 100d;
			double tlakTend = Math.round(rPrefs.getFloat(
					PREFS_TLAK_TREND, 0.00f) * 100f) / 100d;

			g.setNaziv(rPrefs.getString(PREFS_ODABRANI_GRAD_NAZIV, "-"));
			g.setZadnjeOsvjezavanje(termin);
			g.setVjetarSmjer(rPrefs.getString(PREFS_VJETAR_SMJER, "-"));
			g.setVjetarBrzina(rPrefs.getInt(PREFS_VJETAR_BRZINA, 0));
			g.setTemperatura(rPrefs.getInt(PREFS_TEMPERATURA, 0 ));
			g.setVrijeme(rPrefs.getString(PREFS_OPIS, "-"));
			g.setVlaga(rPrefs.getInt(PREFS_VLAGA, 0));
			g.setTlak(tlak);
			g.setTlakTend(tlakTend);
			g.setIkona(rPrefs.getInt(PREFS_TRENUTNO_IKONA, R.drawable.ic_w0));

			DateFormat dfm1 = new SimpleDateFormat("dd.MM.yyyy.");
			Calendar dan = Calendar.getInstance();

			for (int i = 0; i < 7; i++) {
				dan.setTime(dfm1.parse(rPrefs.getString(PREFS_PROGNOZA_DAN + i, "01.01.2000.")));
				// The single Calendar dan is reused on each pass. Without the clone, every entry
				// would share one object and show the date parsed last.
				Calendar d = (Calendar) dan.clone();

				p[i].setDan(d);
				p[i].setStanje(rPrefs.getInt(PREFS_PROGNOZA_STANJE + i, 0));
				p[i].settMin(rPrefs.getInt(PREFS_PROGNOZA_TMIN + i, 0));
				p[i].settMax(rPrefs.getInt(PREFS_PROGNOZA_TMAX + i, 0));
				p[i].setVjetar(rPrefs.getInt(PREFS_PROGNOZA_VJETAR_IKONA + i, 0));
			}

			for (int i = 0; i < 9; i++) {
				dan.setTime(dfm1.parse(rPrefs.getString(PREFS_PROGNOZA_ALADIN_DAN + i, "01.01.2000.")));
				Calendar d = (Calendar) dan.clone();

				pAladin[i].setDan(d);
				pAladin[i].setStanje(rPrefs.getInt(PREFS_PROGNOZA_ALADIN_STANJE + i, 0));
				pAladin[i].settMin(rPrefs.getInt(PREFS_PROGNOZA_ALADIN_TMIN + i, 0));
				pAladin[i].settMax(rPrefs.getInt(PREFS_PROGNOZA_ALADIN_TMAX + i,0));
				pAladin[i].setVjetar(rPrefs.getInt(PREFS_PROGNOZA_ALADIN_VJETAR_IKONA + i, 0));
			}

			g.setPrognoza(p);
			g.setPrognozaAladin3(pAladin);
			return g;

		} catch (Exception e) {
			Log.e(DEBUG_TAG, "ERROR - readPrefsGrad");			
			e.printStackTrace();
		}
		return g;
	}

	/**
	 * Fills every view from g. The guard tests the trazeniGrad field, not g. If g lacks data, for
	 * example because its forecast arrays were never set, the exception is logged and the views
	 * filled before it keep their new text.
	 */
	private void prikaziGrad(Grad g) {
		try {
			if (trazeniGrad != null) {
				String termin = "";
				// Shows the stamp as day.month.year. followed by hour:00h. For example, hour 14 on
				// day 5 of month index 2 gives "5.3.<year>. 14:00h".
				termin += g.getZadnjeOsvjezavanje().get(Calendar.DATE) + ".";
				termin += (g.getZadnjeOsvjezavanje().get(Calendar.MONTH) + 1) + ".";
				termin += g.getZadnjeOsvjezavanje().get(Calendar.YEAR) + ". ";
				termin += g.getZadnjeOsvjezavanje().get(Calendar.HOUR_OF_DAY) +":00h";
				String vjetar = g.getVjetarSmjer() + " "
						+ g.getVjetarBrzina() + "m/s";

				tvNaziv.setText(g.getNaziv());
				tvTermin.setText(termin);
				tvTemperatura.setText(g.getTemperatura() + " \u00b0C");
				tvOpis.setText(g.getVrijeme());
				tvVlaga.setText(g.getVlaga() + "%");
				tvVjetar.setText(vjetar);
				tvTlak.setText(g.getTlak() + " hPa");

				ivStanjeTrenutno.setImageResource(XmlStanjeParser
						.opisVremenaUIconResourceId(g.getVrijeme()));

				String naziv = g.getNaziv();
				// Both Zagreb names collapse to "Zagreb" in the forecast title only; tvNaziv keeps
				// the full name.
				if (naziv.equalsIgnoreCase("Zagreb Grič")
						|| naziv.equalsIgnoreCase("Zagreb-Maksimir")) {
					naziv = "Zagreb";
				}

				tvPrognozaTitle.setText(naziv + " - prognoza:");

				// Entry 0 is labeled as today. Entries 1 to 6 get a weekday name from Prognoza.
				tvDan[0].setText("Danas\n" + g.getPrognoza()[0].dateToString());
				for (int i = 1; i < 7; i++) {
					tvDan[i].setText(g.getPrognoza()[i].getHrNazivDanaUTjednu()
							+ "\n" + g.getPrognoza()[i].dateToString());
				}

				for (int i = 0; i < 7; i++) {
					tvTempMinMax[i].setText(g.getPrognoza()[i].tempMinMaxToString());
					ivStanje[i].setImageResource(g.getPrognoza()[i].getIconResourceId());
					ivVjetar[i].setImageResource(g.getPrognoza()[i].getVjetar());
				}

				for (int i = 0; i < 9; i++) {
					// The last slot of each row (indices 2, 5 and 8, where (i+1)%3 is 0) gets the
					// night icon; the others get the day icon.
					if ((i + 1) % 3 == 0) {
						ivStanjeAladin[i].setImageResource(g.getPrognozaAladin3()[i].getIconResourceIdNight());
					} else {
						ivStanjeAladin[i].setImageResource(g.getPrognozaAladin3()[i].getIconResourceId());
					}

					ivVjetarAladin[i].setImageResource(g.getPrognozaAladin3()[i].getVjetar());
					tvTempMinMaxAladin[i].setText(g.getPrognozaAladin3()[i].tempMinMaxToString());
				}
			}
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "ERROR - onPostExecute - Prikaz podataka aplikacija");			
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the min and max of the first three seven-entry forecast days with the extremes of
	 * the matching three nine-entry slots (0-2, 3-5 and 6-8). On any exception the stack trace is
	 * printed and g is returned with whatever was set so far.
	 */
	public Grad setECMWFMinMaxToAladinMinMax(Grad g) {

		try {

			// The sentinels start outside any expected temperature, so the first slot always
			// replaces them.
			int max = -1000;
			int min = 1000;
			int tmpMax;
			int tmpMin;

			// For example, slot maxima 12, 18 and 9 give day 0 a max of 18, and slot minima 8, 10
			// and 4 give it a min of 4.
			for (int i = 0; i < 3; i++) {
				tmpMax = g.getPrognozaAladin3()[i].gettMax();
				tmpMin = g.getPrognozaAladin3()[i].gettMin();
				if (tmpMax > max) {
					max = tmpMax;
				}
				if (tmpMin < min) {
					min = tmpMin;
				}
			}

			g.getPrognoza()[0].settMax(max);
			g.getPrognoza()[0].settMin(min);

			max = -1000;
			min = 1000;

			for (int i = 3; i < 6; i++) {
				tmpMax = g.getPrognozaAladin3()[i].gettMax();
				tmpMin = g.getPrognozaAladin3()[i].gettMin();
				if (tmpMax > max) {
					max = tmpMax;
				}
				if (tmpMin < min) {
					min = tmpMin;
				}
			}

			g.getPrognoza()[1].settMax(max);
			g.getPrognoza()[1].settMin(min);

			max = -1000;
			min = 1000;

			for (int i = 6; i < 9; i++) {
				tmpMax = g.getPrognozaAladin3()[i].gettMax();
				tmpMin = g.getPrognozaAladin3()[i].gettMin();
				if (tmpMax > max) {
					max = tmpMax;
				}
				if (tmpMin < min) {
					min = tmpMin;
				}
			}

			g.getPrognoza()[2].settMax(max);
			g.getPrognoza()[2].settMin(min);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return g;
	}
	
	private class UcitajAktualnePodatke extends AsyncTask<Void, Void, Grad> {
		/**
		 * The dialog is built when the task object is created. Every creation site in this class
		 * runs on the UI thread.
		 */
		ProgressDialog pd = new ProgressDialog(HrVrijemeActivity.this);

		@Override
		protected void onPreExecute() {
			pd.setMessage("Dohvaćam podatke...");
			pd.setCancelable(false);
			pd.show();
			// Recording the dialog in the activity field lets onDestroy close it if the activity
			// ends before onPostExecute.
			pdUcitavanje = pd;
		}

		@Override
		protected Grad doInBackground(Void...voids) {
			try {

				boolean gp = false;
				boolean gpa = false;

				Grad grad = null;
				Grad gradPrognoza = null;
				Grad gradPrognozaAladin3 = null;

				// The three fetches run one after another on the background thread. Only the first
				// provides the Grad that is returned; the other two are used only for their
				// forecast arrays.
				grad = XmlStanjeParser.osvjezi(odabraniGrad);
				gradPrognoza = HtmlPrognozaParser.osvjeziPrognozu(odabraniGrad);
				gradPrognozaAladin3 = HtmlPrognozaParserAladin3
						.osvjeziPrognozu(odabraniGrad);

				if (gradPrognoza == null) {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(HrVrijemeActivity.this,
									"Greška kod dohvaćanja sedmodnevne prognoze!",
									Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// Copies only the forecast array into the current-conditions Grad. If the
					// first fetch returned null, this throws, the catch logs the error and the
					// task returns null.
					grad.setPrognoza(gradPrognoza.getPrognoza());
					gp = true;
				}

				if (gradPrognozaAladin3 == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(HrVrijemeActivity.this,
									"Greška kod dohvaćanja trodnevne prognoze!",
									Toast.LENGTH_LONG).show();
						}
					});

				} else {
					grad.setPrognozaAladin3(gradPrognozaAladin3
							.getPrognozaAladin3());
					gpa = true;
				}
				
				// The merge runs only when both forecasts arrived, because it reads from both
				// arrays.
				if (gpa && gp) {
					grad = setECMWFMinMaxToAladinMinMax(grad);
				}
				
				return grad;
				
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "ERROR - doInBackground");			
				e.printStackTrace();				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Grad grad) {			
			// A null result clears trazeniGrad, so prikaziGrad then draws nothing and the previous
			// values stay on screen.
			trazeniGrad = grad;
			prikaziGrad(trazeniGrad);
			
			// The Handler is created on the UI thread, so the ad reload runs there 30000 ms (30
			// seconds) after the load finishes.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			     public void run() {
			    	 adView.loadAd(new AdRequest());
			     }
			}, 30000);
			
			// The dialog is not cancelable, so it stays up until this point, unless the screen
			// was destroyed first and closed it.
			if (pd.isShowing()) {
				pd.dismiss();
			}

			// The result is saved after it is drawn, and the widget broadcast follows the
			// synchronous commit. A null result fails inside writePrefsGrad and leaves the stored
			// copy unchanged.
			writePrefsGrad(trazeniGrad);			
			refreshWidget();
		}
	}
	
	public void refreshWidget(){
		// Sends an explicit broadcast with the standard update action straight to the widget
		// provider class.
		Intent i = new Intent(getApplicationContext(), HrVrijemeWidgetProvider.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		sendBroadcast(i);
	}

	/**
	 * Returns false whenever the automatic refresh setting is off. Otherwise it returns true once
	 * 75 minutes have passed since the stored stamp. If the stamp fails to parse, termin keeps the
	 * current time, elapsed is near zero and no refresh is reported.
	 */
	private boolean isRefreshNeeded() {
		Calendar termin = Calendar.getInstance();
		Date now = new Date();
		SharedPreferences rPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean automatic_refresh = rPrefs.getBoolean(
				"settings_automatic_refresh", true);
		if (!automatic_refresh) {
			return false;
		}

		try {
			DateFormat dfm = new SimpleDateFormat("dd.MM.yyyy-HH");

			termin.setTime(dfm.parse(rPrefs.getString(PREFS_TERMIN,
					"01.01.2000-00")));

		} catch (ParseException e) {
			Log.e(DEBUG_TAG, "ERROR - onPostExecute - isRefreshNeeded");			
			e.printStackTrace();
		}

		// 1000 * 60 * 75 equals 4,500,000 ms. The stamp keeps only the hour, so with stamp hour 14
		// and the time now 15:20, elapsed is 80 minutes and a refresh is due.
		long minRefreshInterval = 1000 * 60 * 75; // 75 minuta

		long elapsed = now.getTime() - termin.getTimeInMillis();
		return (elapsed >= minRefreshInterval);
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Converts the spinner position to a place code. The code and the position are both
			// saved, so the next onCreate restores the same code and the same spinner row.
			odabraniGrad = XmlStanjeParser.pozicijaUKod(pos);

			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(PREFS_ODABRANI_GRAD_KOD, XmlStanjeParser.pozicijaUKod(pos));
			prefsEditor.putInt(PREFS_SPINNER_POZICIJA_ODABRANI_GRAD, pos);
			prefsEditor.commit();

			// Starts a load immediately. Unlike the menu refresh and the start-up refresh, there
			// is no network check first.
			new UcitajAktualnePodatke().execute();
		}

		@Override
		public void onNothingSelected(AdapterView parent) {

		}
	}
}
