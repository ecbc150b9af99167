/*
 * Stand-in for Google Analytics v2, which no registry serves: the members that
 * Bridge calls. Hits are recorded in the log (tag "GoogleAnalytics") instead of
 * being sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	// Gets the analytics instance
	public static GoogleAnalytics getInstance( Context aContext ) {
		return sInstance;
	}


	// Gets the tracker that records the hits of the given account
	public Tracker getTracker( String aAccount ) {
		// A new Tracker is made on each call; Google Analytics returns the same one per account.
		return new Tracker( aAccount );
	}


	private static final GoogleAnalytics sInstance = new GoogleAnalytics();
}
