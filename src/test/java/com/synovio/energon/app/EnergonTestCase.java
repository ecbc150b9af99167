package com.synovio.energon.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.facebook.Session;
import com.synovio.energon.host.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.List;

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
		// The Facebook SDK keeps its session across tests
		Session.setActiveSession( null );
		mApp = RuntimeEnvironment.getApplication();
		mStore = new PlayStoreBillingService( mApp );
		shadowOf( mApp ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending", "InAppBillingService" ), mStore );
		mController = Robolectric.buildActivity( EnergonNativeActivity.class ).setup();
		mActivity = mController.get();
		mBridge = mActivity.GetBridge();
	}


	// What reached the native engine so far
	protected List<String> engine() {
		List<String> lRet = new ArrayList<String>();
		for ( ShadowLog.LogItem lItem : ShadowLog.getLogsForTag( "Energon" ) ) {
			lRet.add( lItem.msg );
		}
		return lRet;
	}


	protected Application mApp;
	protected PlayStoreBillingService mStore;
	protected ActivityController<EnergonNativeActivity> mController;
	protected EnergonNativeActivity mActivity;
	protected Bridge mBridge;
}
