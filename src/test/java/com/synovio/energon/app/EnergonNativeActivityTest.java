/*
 * Checks the activity's life around the bridge: after setup it is resumed, is the bridge's
 * activity, uses mStore for billing and has opened a Facebook session; tearing it down saves state
 * and unbinds mServiceConn.
 */
package com.synovio.energon.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.facebook.Session;

import org.junit.Test;

public class EnergonNativeActivityTest extends EnergonTestCase {
	@Test
	public void startsWithBridgeFacebookAndBilling() {
		assertTrue( mActivity.isResumed() );
		assertSame( mActivity, mBridge.GetActivity() );
		assertSame( mStore, mActivity.mBillService );
		assertTrue( Session.getActiveSession() != null );

		Bundle lState = new Bundle();
		mController.pause().saveInstanceState( lState ).stop().destroy();
		assertFalse( lState.isEmpty() );
		assertTrue( shadowOf( mApp ).getUnboundServiceConnections().contains( mActivity.mServiceConn ) );
	}
}
