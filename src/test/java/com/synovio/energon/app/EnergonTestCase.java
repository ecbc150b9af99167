/*
 * Base of the app tests: @Before binds mStore and brings EnergonNativeActivity to resumed, and
 * @After tears it down and clears the Facebook session; subclasses use the protected fields, log
 * and idle in between.
 */
package com.synovio.energon.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.facebook.Session;
import com.synovio.energon.host.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts EnergonNativeActivity as the program starts: the Play Store billing
 * stand-in is bound, and the activity is created and resumed
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EnergonTestCase {
	@Before
	public void startActivity() {
		mApp = RuntimeEnvironment.getApplication();
		mStore = new PlayStoreBillingService( mApp );
		// Any bind to this component now yields mStore in-process; it must be set before setup,
		// because the activity binds during setup.
		shadowOf( mApp ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending", "InAppBillingService" ), mStore );
		mController = Robolectric.buildActivity( EnergonNativeActivity.class ).setup();
		mActivity = mController.get();
		mBridge = mActivity.GetBridge();
	}


	@After
	public void finishActivity() {
		// Tests such as Start destroy the activity themselves, so it is torn down here only while
		// still alive.
		if ( !mActivity.isDestroyed() ) {
			mController.pause().stop().destroy();
		}
		// The Facebook SDK keeps its session and token cache across tests
		Session.getActiveSession().closeAndClearTokenInformation();
		// Nulling the static session makes the next test's activity open a fresh one.
		Session.setActiveSession( null );
	}


	// What was logged under the given tag so far; "Energon" is what reached the native engine
	protected List<String> log( String aTag ) {
		List<String> lRet = new ArrayList<String>();
		// ShadowLog is cleared between tests, so the list holds only this test's lines, oldest
		// first.
		for ( ShadowLog.LogItem lItem : ShadowLog.getLogsForTag( aTag ) ) {
			lRet.add( lItem.msg );
		}
		return lRet;
	}


	// Runs what was posted to the UI thread
	protected void idle() {
		// Runs only the tasks already due; it does not move the clock, so timed work needs
		// idleFor.
		shadowOf( Looper.getMainLooper() ).idle();
	}


	protected Application mApp;
	protected PlayStoreBillingService mStore;
	protected ActivityController<EnergonNativeActivity> mController;
	protected EnergonNativeActivity mActivity;
	protected Bridge mBridge;
}
