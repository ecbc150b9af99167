/*
 * Stand-in for Google Analytics v2's tracker: it records each hit in the log
 * (tag "GoogleAnalytics") as "<account> <kind> <values>" instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	Tracker( String aAccount ) {
		mAccount = aAccount;
	}


	public void sendView( String aPage ) {
		send( "view " + aPage );
	}


	public void sendEvent( String aCategory, String aAction, String aLabel, Long aValue ) {
		send( "event " + aCategory + " " + aAction + " " + aLabel + " " + aValue );
	}


	// Records a hit
	void send( String aHit ) {
		// The hit is logged at once; Google Analytics queues hits and sends them later.
		Log.i( "GoogleAnalytics", mAccount + " " + aHit );
	}


	private final String mAccount;
}
