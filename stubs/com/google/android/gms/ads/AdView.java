// Stand-in for the Google Mobile Ads banner: no network and no ad, a grey box of the banner's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Ignored in this stub; the real AdView keeps the ID for its requests.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.widthDp * density));
		setMinimumHeight((int) (adSize.heightDp * density));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
