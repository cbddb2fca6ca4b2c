// Stand-in for the AdMob SDK's com.google.ads.AdRequest: an empty request that AdView.loadAd takes.
package com.google.ads;

public class AdRequest {
}
