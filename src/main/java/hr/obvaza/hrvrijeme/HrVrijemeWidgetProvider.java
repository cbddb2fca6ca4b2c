/*
 * Handles this widget's broadcasts and keeps one repeating alarm that starts
 * HrVrijemeUpdateWidgetService with the ids of every placed widget. Update and enable broadcasts
 * read settings_interval, in milliseconds, and settings_night_refreshing. They then either
 * reschedule the alarm or, for interval 0, start the service once and cancel the alarm. The
 * disable broadcast cancels the alarm. The clicked field carries the click_extra flag from
 * onReceive into the onUpdate call that onReceive makes on the same instance.
 */
package hr.obvaza.hrvrijeme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class HrVrijemeWidgetProvider extends AppWidgetProvider{
	//klik na widget
	private boolean clicked = false;
	
	/**
	 * clicked is reset first so that a value left by an earlier broadcast on this instance cannot
	 * force an immediate refresh.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// svaki broadcast resetira flag clicked=false
		clicked = false;
		
		Log.d("hrVrijemeTag", "akcija je :" + intent.getAction());
		// Check action just to be on the safe side.
	    if((intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
	    		|| intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))){
	    	Log.d("hrVrijemeTag", "On receive ACTION_APPWIDGET_UPDATE or ENABLED");
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        ComponentName thisWidget = new ComponentName(context, HrVrijemeWidgetProvider.class);
		    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		    //pokupi flag
		    if(intent.hasExtra("click_extra")) {
		    	// Taken only when the extra is present; otherwise clicked stays false.
		    	clicked = intent.getBooleanExtra("click_extra", false);	
		    	Log.d("hrVrijemeTag", "On receive ACTION_APPWIDGET_UPDATE - CLICK_EXTRA: " + clicked);
		    }
		    
            // onReceive is overridden without calling super, so the base class never dispatches to
            // onUpdate itself; it has to be called here.
            onUpdate(context, appWidgetManager, allWidgetIds);
	    } else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)){
	    	Log.w("hrVrijemeTag", "On receive ACTION_APPWIDGET_DISABLED");
	    	// The system sends DISABLED when the last instance of this widget is removed.
	    	onDisabled(context);
	    }//else if
	 }
	
	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager,
    		int[] appWidgetIds){
		Log.d("hrVrijemeTag", "onUpdate method called");
		
        ComponentName thisWidget = new ComponentName(context, HrVrijemeWidgetProvider.class);
        // The appWidgetIds argument is not used; the ids are looked up again so the service always
        // gets every placed widget.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        //preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // List preferences store strings; the default 3600000 ms is one hour. The value is parsed
        // as a double and cast to int.
        String stringUpdateInterval = prefs.getString("settings_interval", "3600000");
        int updateInterval = (int) Double.parseDouble(stringUpdateInterval);
        //update u noci? (ako je "ne" onda se ne osvjezuje u noci)
        boolean updateAtNight = prefs.getBoolean("settings_night_refreshing", true);
        
        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        //pocetak tekuceg sata
        Calendar TIME = Calendar.getInstance();
		TIME.set(Calendar.MINUTE, 0);
		TIME.set(Calendar.SECOND, 0);
		TIME.set(Calendar.MILLISECOND, 0);
		int hour = TIME.get(Calendar.HOUR_OF_DAY);
        if(updateInterval != 0){// 0 = rucno osvjezavanje
			// With night refreshing off, e.g. at 03:20, hour is 3, so only the first trigger is
			// moved to 06:00 today; later repeats keep the plain interval.
			if(!updateAtNight && hour < 6)
	        {
	        	//treba postaviti u 6:00
				TIME.set(Calendar.HOUR_OF_DAY, 6);
	        	
	        	//cancel current update intent
				m.cancel(this.createUpdateIntent(context, allWidgetIds));
				// FLAG_CANCEL_CURRENT in createUpdateIntent makes each call a fresh PendingIntent
				// that carries the current id array.
				m.setRepeating(AlarmManager.RTC_WAKEUP,
							   TIME.getTime().getTime(),
							   updateInterval,
							   this.createUpdateIntent(context, allWidgetIds));
	        	
				// nakon klika osvjezi odmah
				if(clicked){
	        		// In this branch the first alarm waits until 06:00, so a click starts the
	        		// service directly. The other branch needs no such call, because its past
	        		// start time makes the alarm fire immediately.
	        		startUpdateWidgetService(context, allWidgetIds);
	        	}
	        	
	        	
	        } else{
	  		  Log.d("hrVrijemeTag","set repeating normal, interval:" + updateInterval);
	  		m.cancel(this.createUpdateIntent(context, allWidgetIds));
	  		m.setRepeating(AlarmManager.RTC_WAKEUP,
	  				       TIME.getTime().getTime(),
	  				       updateInterval,
	  				       this.createUpdateIntent(context, allWidgetIds));
	        }
        } else{
  		  Log.d("hrVrijemeTag","set repeating ručno, interval:"+updateInterval);
  		  // Manual mode: each update broadcast refreshes once, and any periodic alarm is removed.
  		  startUpdateWidgetService(context, allWidgetIds);
  		  //cancel current update intent
		  m.cancel(this.createUpdateIntent(context, allWidgetIds));
  		  
        }//else
	}

	@Override
	public void onDisabled(Context context){
		Log.d("hrVrijemeTag","on Disabled");
        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Intent extras are not part of PendingIntent matching. This intent without ids therefore
        // identifies the same alarm that onUpdate schedules with request code 0.
        m.cancel(this.createUpdateIntent(context));
    }
	
	private void startUpdateWidgetService(Context context, int[] allWidgetIds) {
		  // Started explicitly with the ids of all widgets as an extra.
		  Intent intent = new Intent(context.getApplicationContext(), HrVrijemeUpdateWidgetService.class);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	      context.startService(intent);
	}
	
	/**
	 * Same component and request code 0 on every call, so all calls address the single alarm slot
	 * used by this provider.
	 */
	private PendingIntent createUpdateIntent(Context context, int[] allWidgetIds){
		Intent intent = new Intent(context, HrVrijemeUpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
   }
	
    private PendingIntent createUpdateIntent(Context context){
		Intent intent = new Intent(context, HrVrijemeUpdateWidgetService.class);
		
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
   }
	
	
}//class
