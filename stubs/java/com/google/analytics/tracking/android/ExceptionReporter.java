/*
 * Stand-in for Google Analytics v2's exception reporter: it records an uncaught
 * exception as a hit of the tracker, then hands it on to the previous handler.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	public ExceptionReporter( Tracker aTracker, GAServiceManager aServiceManager, Thread.UncaughtExceptionHandler aPrevious, Context aContext ) {
		mTracker = aTracker;
		mPrevious = aPrevious;
	}


	@Override
	public void uncaughtException( Thread aThread, Throwable aError ) {
		// The exception is only logged here; Google Analytics sends it as a fatal exception hit.
		mTracker.send( "exception " + aThread.getName() + " " + aError );
		if ( mPrevious != null ) {
			mPrevious.uncaughtException( aThread, aError );
		}
	}


	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mPrevious;
}
