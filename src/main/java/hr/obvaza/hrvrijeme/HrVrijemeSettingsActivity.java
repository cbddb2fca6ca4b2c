/*
 * Shows the preference screen built from R.xml.settings and keeps the summaries of three list
 * preferences showing their chosen entry. The summaries are set once on creation and again
 * whenever one of those values changes. A change to the refresh interval or the widget color also
 * sends an update broadcast to HrVrijemeWidgetProvider, so the widget is rescheduled or redrawn
 * with the new setting. The change listener is active only between onResume and onPause.
 */
package hr.obvaza.hrvrijeme;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class HrVrijemeSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings);
        getPreferenceScreen().getSharedPreferences();
        
        //postavi summary
        //refresh interval
        ListPreference lp = (ListPreference) findPreference("settings_interval");
        // getEntry is null when nothing is stored or the stored value matches none of the list's
        // values. In that case the summary from the XML is left as it is.
        if(lp!=null && lp.getEntry()!=null)
        	lp.setSummary("Kako često se osvježuju podaci widgeta. Trenutno: " + lp.getEntry());
        
        //ponašanje nakon klika
        lp = (ListPreference) findPreference("settings_statusbar_notifications_behavior");
        if(lp!=null && lp.getEntry()!=null)
        	lp.setSummary("Što se dogodi nakon klika na obavijest. Trenutno: " + lp.getEntry());
        
        //boja widgeta
        lp = (ListPreference) findPreference("settings_widget_color");
        if(lp!=null && lp.getEntry()!=null)
        	lp.setSummary("Boja pozadine widgeta. Trenutno: " + lp.getEntry());
        
	}

	/**
	 * Registering here and unregistering in onPause limits callbacks to while the screen is
	 * visible. Values changed elsewhere are picked up by the summary setup in onCreate.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    // Set up a listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Unregister the listener while paused
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // findPreference gives null for keys not on this screen. instanceof is then false, so
	    // those changes, like the night refreshing checkbox, are ignored here.
	    Preference pref = findPreference(key);
	    if (pref instanceof ListPreference) {
	        ListPreference lp = (ListPreference) pref;
	        if(lp.getKey().equals("settings_interval")) {
	        	pref.setSummary("Kako često se osvježuju podaci widgeta. Trenutno: " + lp.getEntry());
	        	// The widget provider re-reads settings_interval on update, so the new interval
	        	// replaces the scheduled alarm.
	        	refreshWidget();
	        } else if(lp.getKey().equals("settings_statusbar_notifications_behavior")) {
	        	// The notification behavior does not affect the widget, so no refresh is sent.
	        	pref.setSummary("Što se dogodi nakon klika na obavijest. Trenutno: " + lp.getEntry());
	        } else if(lp.getKey().equals("settings_widget_color")) {
	        	pref.setSummary("Boja pozadine widgeta. Trenutno: " + lp.getEntry());
	        	refreshWidget();
	        }
	    }
		
	}
	
	
	
	/**
	 * Sent to the provider component explicitly and without click_extra, so the provider treats it
	 * as a plain update with clicked left false.
	 */
	public void refreshWidget() {
		//refresh
		Intent i = new Intent(getApplicationContext(), HrVrijemeWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(i);
        
	}

}
