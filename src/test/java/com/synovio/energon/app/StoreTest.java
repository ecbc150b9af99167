/*
 * Checks Bridge's store calls against mStore, whose catalogue holds only "coins" at the start of
 * each test. AsyncTasks run at once on the calling thread, and idle then delivers the notification
 * their result posts to the main looper. Some tests swap mActivity.mBillService for a subclass
 * that gives other answers.
 */
package com.synovio.energon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.synovio.energon.host.PlayStoreBillingService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Store: product descriptions, buying, market page
public class StoreTest extends EnergonTestCase {
	@Before
	public void fillCatalogue() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		mStore.addProduct( "coins", "Coins (Energon)", "A bag of coins", "0,99 €" );
	}


	@Test
	public void loadsProductDescriptions() {
		mBridge.StoreLoadProductDescriptions( new String[] { "coins", "gems" } );
		idle();
		assertEquals( Arrays.asList( "NotifyStoreLoadProducts 0" ), log( "Energon" ) );
		// The reported title is the product's description, "A bag of coins", not its title field
		// "Coins (Energon)".
		assertEquals( "A bag of coins", mBridge.StoreGetProductTitle( "coins" ) );
		assertEquals( "0,99 €", mBridge.StoreGetProductPrice( "coins" ) );
		// A SKU missing from the catalogue gives null.
		assertNull( mBridge.StoreGetProductTitle( "gems" ) );
		assertNull( mBridge.StoreGetProductPrice( "gems" ) );

		// When billing is unavailable, Bridge reports 1 and drops the details it loaded earlier,
		// as the last two checks show.
		mActivity.mBillService = new PlayStoreBillingService( mApp ) {
			@Override
			public int isBillingSupported( int aApiVersion, String aPackageName, String aType ) {
				return 3;
			}
		};
		mBridge.StoreLoadProductDescriptions( new String[] { "coins" } );
		idle();
		assertEquals( "NotifyStoreLoadProducts 1", log( "Energon" ).get( 1 ) );
		assertNull( mBridge.StoreGetProductTitle( "coins" ) );
	}


	@Test
	public void buysThroughThePurchaseScreen() throws Exception {
		mBridge.StoreBuyProduct( "coins" );
		idle();
		// callOnActivityResult below must use this same request code for Bridge to handle the
		// result.
		assertEquals( Bridge.BILLING_REQUEST_CODE, shadowOf( mActivity ).getLastIntentSenderRequest().requestCode );
		// The user pays on the purchase screen
		shadowOf( mActivity ).callOnActivityResult( Bridge.BILLING_REQUEST_CODE, Activity.RESULT_OK, mStore.purchase( "coins" ) );
		// The product is now owned, so mStore answers 7, which Bridge also reports as success 0.
		mBridge.StoreBuyProduct( "coins" );
		idle();
		assertEquals( Arrays.asList( "NotifyStoreBuyProduct 0", "NotifyStoreBuyProduct 0" ), log( "Energon" ) );
	}


	@Test
	public void buyErrorsAndCancels() {
		mBridge.StoreBuyProduct( "gems" );
		idle();
		shadowOf( mActivity ).callOnActivityResult( Bridge.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );
		shadowOf( mActivity ).callOnActivityResult( Bridge.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 6 ) );
		mActivity.mBillService = new PlayStoreBillingService( mApp ) {
			@Override
			public Bundle getBuyIntent( int aApiVersion, String aPackageName, String aSku, String aType, String aDeveloperPayload ) {
				Bundle lRet = new Bundle();
				lRet.putInt( "RESPONSE_CODE", 1 );
				return lRet;
			}
		};
		mBridge.StoreBuyProduct( "coins" );
		idle();
		// The codes map as follows: unknown item 4 gives 1, user cancel 1 gives 2, error 6 gives
		// 1, and 1 from getBuyIntent gives 2.
		assertEquals( Arrays.asList( "NotifyStoreBuyProduct 1", "NotifyStoreBuyProduct 2", "NotifyStoreBuyProduct 1", "NotifyStoreBuyProduct 2" ), log( "Energon" ) );
	}


	@Test
	public void opensMarketPageOnlyWhenSomethingShowsIt() {
		mBridge.StoreOpenAppPage();
		// Nothing resolves the market intent yet, so nothing starts.
		assertNull( shadowOf( mActivity ).getNextStartedActivity() );
		Intent lMarket = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.synovio.energon.app" ) );
		// Any ResolveInfo makes the intent resolvable.
		shadowOf( mActivity.getPackageManager() ).addResolveInfoForIntent( lMarket, new ResolveInfo() );
		mBridge.StoreOpenAppPage();
		assertEquals( lMarket.getData(), shadowOf( mActivity ).getNextStartedActivity().getData() );
	}
}
