// Stand-in for the old ad SDK's AdView (ad services are not rebuilt here): it loads no ad and,
// like a banner with no ad loaded, is an empty view group that takes no room on screen.
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
