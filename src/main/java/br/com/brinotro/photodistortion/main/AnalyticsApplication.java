package br.com.brinotro.photodistortion.main;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application; it holds the one analytics Tracker that the screens share.
 */
public class AnalyticsApplication extends Application {

	private Tracker mTracker;

	/**
	 * Made on the first call, then the same Tracker every time.
	 */
	synchronized public Tracker getDefaultTracker() {
		// The method is synchronized, so concurrent first calls still create only one Tracker.
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
