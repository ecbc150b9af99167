/*
 * Stand-in for the Play Store's billing service, a host service that is not
 * rebuilt. It supports "inapp" at API 3 and keeps a catalogue that addProduct
 * fills. It answers unpaid: a buy gives owned (7), unknown item (4) or a
 * BUY_INTENT for its purchase screen, and nothing is paid for until a test
 * calls purchase.
 */
package com.synovio.energon.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public PlayStoreBillingService( Context aContext ) {
		mContext = aContext;
	}


	// Adds a product to the catalogue
	public void addProduct( String aSku, String aTitle, String aDescription, String aPrice ) throws JSONException {
		mProducts.put( aSku, new JSONObject().put( "productId", aSku ).put( "type", "inapp" )
			.put( "title", aTitle ).put( "description", aDescription ).put( "price", aPrice ) );
	}


	// The user pays for a product: it is owned from now on, and the returned
	// intent is what the purchase screen gives back
	public Intent purchase( String aSku ) throws JSONException {
		mOwned.add( aSku );
		// Carries only productId and purchaseState, with no INAPP_DATA_SIGNATURE extra; the Play
		// Store also gives a purchase token, an order id and a signature.
		JSONObject lData = new JSONObject().put( "productId", aSku ).put( "purchaseState", 0 );
		return new Intent().putExtra( "RESPONSE_CODE", 0 ).putExtra( "INAPP_PURCHASE_DATA", lData.toString() );
	}


	@Override
	public int isBillingSupported( int aApiVersion, String aPackageName, String aType ) {
		// Only "inapp" gives 0 here; the Play Store also supports "subs" at API 3.
		return aApiVersion >= 3 && "inapp".equals( aType ) ? 0 : 3;
	}


	@Override
	public Bundle getSkuDetails( int aApiVersion, String aPackageName, String aType, Bundle aSkus ) {
		Bundle lRet = new Bundle();
		ArrayList<String> lDetails = new ArrayList<String>();
		for ( String lSku : aSkus.getStringArrayList( "ITEM_ID_LIST" ) ) {
			if ( mProducts.containsKey( lSku ) ) {
				lDetails.add( mProducts.get( lSku ).toString() );
			}
		}
		lRet.putInt( "RESPONSE_CODE", isBillingSupported( aApiVersion, aPackageName, aType ) );
		lRet.putStringArrayList( "DETAILS_LIST", lDetails );
		return lRet;
	}


	@Override
	public Bundle getBuyIntent( int aApiVersion, String aPackageName, String aSku, String aType, String aDeveloperPayload ) {
		Bundle lRet = new Bundle();
		int lResponse = isBillingSupported( aApiVersion, aPackageName, aType );
		if ( lResponse == 0 ) {
			if ( !mProducts.containsKey( aSku ) ) {
				lResponse = 4;
			} else if ( mOwned.contains( aSku ) ) {
				lResponse = 7;
			} else {
				Intent lScreen = new Intent( ACTION_PURCHASE ).putExtra( "sku", aSku ).putExtra( "payload", aDeveloperPayload );
				lRet.putParcelable( "BUY_INTENT", PendingIntent.getActivity( mContext, 0, lScreen, PendingIntent.FLAG_IMMUTABLE ) );
			}
		}
		lRet.putInt( "RESPONSE_CODE", lResponse );
		return lRet;
	}


	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private final Context mContext;
	private final HashMap<String, JSONObject> mProducts = new HashMap<String, JSONObject>();
	private final HashSet<String> mOwned = new HashSet<String>();
}
