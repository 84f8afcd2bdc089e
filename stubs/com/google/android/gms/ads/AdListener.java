// Stand-in for the Google Mobile Ads listener: only the close event the app listens for.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
