/*
 * Hosts the native engine as a NativeActivity and wires Android lifecycle events to the Bridge,
 * the Facebook UI lifecycle helper and the Play billing service. onCreate builds the Bridge and
 * registers a session callback that reports login state to native code. It also binds the billing
 * service when the app holds the billing permission, and onDestroy unbinds under the same check.
 * The purchase screen the Bridge starts returns here, where onActivityResult turns its outcome
 * into NotifyStoreBuyProduct codes.
 */
package com.synovio.energon.app;

import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * The base entry point for Energon applications. 
 */
public class EnergonNativeActivity extends NativeActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBridge = new Bridge(this);
		
		// Facebook login support
		final Bridge lBridge = mBridge;
		mUiLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
			@Override
			public void call(Session aSession, SessionState aState, Exception aException) {
				// A token refresh also counts as logged in. Other states, such as opening, send
				// nothing.
				if ( aState == SessionState.OPENED || aState == SessionState.OPENED_TOKEN_UPDATED ) {
					lBridge.NotifyFacebookLogin( true );
				} else if ( aState == SessionState.CLOSED || aState == SessionState.CLOSED_LOGIN_FAILED ) {
					lBridge.NotifyFacebookLogin( false );
				}
			}
		});
		// The helper needs every lifecycle call, which the overrides below forward to it.
		mUiLifecycleHelper.onCreate(savedInstanceState);
		
		// In-app purchases support
		// Try to pair with the play store
		PackageManager pkgManager = getPackageManager();
        int permissionResult = pkgManager.checkPermission("com.android.vending.BILLING", getPackageName());
        if ( permissionResult == PackageManager.PERMISSION_GRANTED ) {
        	// The application holds the billing permission
        	Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        	intent.setPackage("com.android.vending");
        	// Binding is asynchronous, so mBillService stays null until onServiceConnected runs.
        	bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
	}
	
	
	// Returns a reference to the intermediary Bridge class
	public Bridge GetBridge() {
		return mBridge;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mUiLifecycleHelper.onResume();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		mUiLifecycleHelper.onPause();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Store purchase pop-up
	    if ( requestCode == Bridge.BILLING_REQUEST_CODE ) {
	    	// Defaults to 0 when the extra is absent.
	    	int lResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
	    	if ( resultCode == RESULT_OK ) {
	    		try {
	    			mBridge.NotifyStoreBuyProduct(0);
	    		} catch ( Exception e ) {
	    			mBridge.NotifyStoreBuyProduct(1);
	    		}
	    	} else {
	    		// Response code 1 marks a user cancel and is reported as 2. Any other non-OK
	    		// result is an error.
	    		if ( lResponseCode == 1 ) {
	    			mBridge.NotifyStoreBuyProduct(2);
	    		} else {
	    			mBridge.NotifyStoreBuyProduct(1);
	    		}
	    	}
	    }
	    
	    // Every result, purchases included, is also passed on so that Facebook login results reach
	    // the session.
	    mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    mUiLifecycleHelper.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUiLifecycleHelper.onDestroy();
		
		PackageManager pkgManager = getPackageManager();
        // Repeats onCreate's permission check to decide whether there is a binding to undo.
        int permissionResult = pkgManager.checkPermission("com.android.vending.BILLING", getPackageName());
        if ( permissionResult == PackageManager.PERMISSION_GRANTED ) {
        	// The service was bound in onCreate
        	unbindService(mServiceConn);
        }
	}
	
	
	// Member variables
	private Bridge mBridge;
	public IInAppBillingService mBillService;
	UiLifecycleHelper mUiLifecycleHelper;
	
	
	// Services connection interface for store purchases
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       // Stays null after a disconnect until the service connects again.
	       mBillService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mBillService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
}
