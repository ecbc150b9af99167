/*
 * Prints whether the activity came up and what it holds, asserting nothing, then destroys the
 * activity itself, so the base class's @After only clears the Facebook session.
 */
package com.synovio.energon.app;

import org.junit.Test;

/**
 * The start: runs EnergonNativeActivity in Robolectric, as the program is
 * started, and says what came up. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends EnergonTestCase {
	@Test
	public void run() {
		System.out.println( "EnergonNativeActivity resumed: " + mActivity.isResumed() );
		System.out.println( "Bridge: " + mActivity.GetBridge() + ", activity " + mBridge.GetActivity() );
		System.out.println( "Billing service: " + mActivity.mBillService );
		mController.pause().stop().destroy();
		System.out.println( "EnergonNativeActivity destroyed: " + mActivity.isDestroyed() );
	}
}
