/*
 * Shows the info screen: when created, the activity sets the info layout as its content and keeps
 * no state or behaviour of its own.
 */
package hr.obvaza.hrvrijeme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Static screen with no logic of its own; it only shows the info layout.
 */
public class HrVrijemeInfo extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.info);
	}

}
