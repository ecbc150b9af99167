/*
 * Calls one Bridge device job per test and reads back what Robolectric's shadows captured, or what
 * the analytics classes logged under "GoogleAnalytics". The analytics test swaps the default
 * uncaught-exception handler before InitAnalytics and restores it in finally, because
 * InitAnalytics chains its reporter onto the current handler.
 */
package com.synovio.energon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

// Analytics, URL, wake lock, popup and device facts
public class DeviceJobsTest extends EnergonTestCase {
	@Test
	public void analyticsRecordsHitsAndUncaughtExceptions() {
		List<Throwable> lHandedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler lPrevious = Thread.getDefaultUncaughtExceptionHandler();
		// Set before InitAnalytics so the ExceptionReporter it installs keeps this lambda as its
		// previous handler; lHandedOn then shows the error is passed on after being recorded.
		Thread.setDefaultUncaughtExceptionHandler( ( aThread, aError ) -> lHandedOn.add( aError ) );
		try {
			mBridge.InitAnalytics( "UA-1", 30 );
			mBridge.AnalyticsTrackPage( "menu" );
			mBridge.AnalyticsTrackEvent( "game", "start", "level1", 3 );
			RuntimeException lError = new RuntimeException( "boom" );
			// Invokes the installed reporter directly, because a real throw would end the test
			// thread; the thread name "game" ends up in the hit.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException( new Thread( "game" ), lError );
			assertEquals( Arrays.asList( "dispatch period 30", "UA-1 view menu", "UA-1 event game start level1 3",
				"UA-1 exception game java.lang.RuntimeException: boom" ), log( "GoogleAnalytics" ) );
			assertEquals( Arrays.asList( lError ), lHandedOn );
		} finally {
			// Without this, the reporter holding this test's lambda would stay the process-wide
			// handler for later tests.
			Thread.setDefaultUncaughtExceptionHandler( lPrevious );
		}
	}


	@Test
	public void opensUrl() {
		mBridge.OpenUrl( "http://example.com/news" );
		// Robolectric records the intent instead of launching anything, and getNextStartedActivity
		// pops it.
		Intent lIntent = shadowOf( mActivity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, lIntent.getAction() );
		assertEquals( "http://example.com/news", lIntent.getDataString() );
	}


	@Test
	public void wakeLockOnAndOff() {
		mBridge.SetWakeLock( true );
		assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );
		mBridge.SetWakeLock( false );
		assertFalse( ShadowPowerManager.getLatestWakeLock().isHeld() );
	}


	@Test
	public void popupHasSecondButtonOnlyWhenNamed() {
		mBridge.MessagePopup( "Saved", "Your game is saved", "OK", "" );
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Saved", shadowOf( lDialog ).getTitle() );
		assertEquals( "Your game is saved", shadowOf( lDialog ).getMessage() );
		assertEquals( "OK", lDialog.getButton( AlertDialog.BUTTON_POSITIVE ).getText() );
		// An empty second label hides the negative button rather than showing a blank one.
		assertEquals( View.GONE, lDialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getVisibility() );

		mBridge.MessagePopup( "Quit", "Quit the game?", "Yes", "No" );
		lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( View.VISIBLE, lDialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getVisibility() );
	}


	@Test
	@Config(qualifiers = "fr-rFR")
	public void deviceFacts() {
		ShadowBuild.setVersionRelease( "15" );
		ShadowBuild.setManufacturer( "Acme" );
		ShadowBuild.setModel( "Phone 2" );
		assertEquals( "15", mBridge.GetOSVersion() );
		assertEquals( "Acme Phone 2", mBridge.GetDeviceModel() );
		// A model that already starts with the manufacturer is returned unchanged: "Acme Phone 2",
		// not "Acme Acme Phone 2".
		ShadowBuild.setModel( "Acme Phone 2" );
		assertEquals( "Acme Phone 2", mBridge.GetDeviceModel() );
		// Comes from the fr-rFR qualifier above, in Locale.toString form with an underscore.
		assertEquals( "fr_FR", mBridge.GetDeviceLocale() );
	}
}
