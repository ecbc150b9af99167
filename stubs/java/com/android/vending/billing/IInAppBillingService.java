/*
 * Hand-written stand-in for the Play Store's billing AIDL interface, which no
 * registry serves: the three methods that Bridge calls, and a Stub for a
 * service in the same process, which asInterface hands back as it is.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported( int aApiVersion, String aPackageName, String aType ) throws RemoteException;

	Bundle getSkuDetails( int aApiVersion, String aPackageName, String aType, Bundle aSkus ) throws RemoteException;

	Bundle getBuyIntent( int aApiVersion, String aPackageName, String aSku, String aType, String aDeveloperPayload ) throws RemoteException;


	abstract class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface( this, DESCRIPTOR );
		}


		public static IInAppBillingService asInterface( IBinder aBinder ) {
			// A remote binder gives null here, whereas generated AIDL code wraps it in a Proxy.
			return aBinder == null ? null : (IInAppBillingService)aBinder.queryLocalInterface( DESCRIPTOR );
		}


		@Override
		public IBinder asBinder() {
			return this;
		}


		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	}
}
