/*
 * Stand-in for Google Analytics v2's service manager. Nothing is sent from
 * here, so the dispatch period is only recorded in the log (tag "GoogleAnalytics").
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	public static GAServiceManager getInstance() {
		return sInstance;
	}


	public void setDispatchPeriod( int aSeconds ) {
		// The period is only logged; Google Analytics dispatches queued hits this often.
		Log.i( "GoogleAnalytics", "dispatch period " + aSeconds );
	}


	private static final GAServiceManager sInstance = new GAServiceManager();
}
