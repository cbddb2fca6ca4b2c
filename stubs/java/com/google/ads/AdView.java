// Stand-in for the AdMob SDK's com.google.ads.AdView, which can't be had here: a plain empty View
// that the main layout holds. loadAd shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
