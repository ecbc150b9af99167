/*
 * Exposes Android services to the native engine library: asset bitmaps, browser and store links,
 * sound playback, HTTP requests, analytics, Facebook login and feed posts, in-app purchases, a
 * wake lock, message popups and device info. Native code calls the public methods. Results that
 * arrive later return through the native callbacks declared near the end, fired from AsyncTask
 * workers, UI-thread runnables or media listeners. The owning activity supplies the context, the
 * Facebook session lifecycle and the bound billing service. Sounds live in an id-keyed player
 * table and store data in a product map; one call fills each and later calls read it.
 */
package com.synovio.energon.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface class between native code and java's jungle
 */
public class Bridge {
	public Bridge(EnergonNativeActivity aActivity) {
		mActivity = aActivity;
		mTaskDummy = new WebRequestTask("", "", "", 0 );
		mPlayers = new SparseArray<MediaPlayer>();
		PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
		// The wake lock is created only here and is driven by SetWakeLock. ON_AFTER_RELEASE keeps
		// the screen lit briefly after each release.
		mWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Energon" );
	}
	
	
	// Gets the current activity instance
	public Activity GetActivity() {
		return mActivity;
	}
	
	
	// Creates a bitmap from an asset file. Will return null if the file does not exist
	public Bitmap GetBitmap( String aPath ) {
		Bitmap lRet = null;
		
		// A missing asset throws IOException and yields null. decodeStream also returns null for
		// data it cannot decode.
		try {
			InputStream is = mActivity.getAssets().open(aPath);
			lRet = BitmapFactory.decodeStream(is);
			is.close();
		} catch ( IOException e ) {
			lRet = null;
		}
		
		return lRet;
	}
	
	
	// Open an URL in a browser window
	public void OpenUrl( String aUrl ) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
		mActivity.startActivity(browserIntent);
	}
	
	
	// Load a sound file from an asset or custom path
	public int LoadSoundFile( String aName, boolean aIsAsset ) {
		MediaPlayer lNewPlayer = new MediaPlayer();
		try {
			// Ids start at 1 and are taken before loading, so a failed load still uses up an id.
			// The value -1 is never a valid id, which lets it mark failure.
			final int id = ++mPlayerId;
			
			if ( aIsAsset ) {
				// An asset may sit inside the APK, so the player gets the shared file descriptor
				// plus this asset's offset and length rather than a path.
				AssetFileDescriptor descriptor = mActivity.getAssets().openFd(aName);
				lNewPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				lNewPlayer.setDataSource(aName);
			}
			
			// prepare is synchronous, so this call blocks until the sound is ready. Its failures
			// fall into the catch below.
			lNewPlayer.prepare();
			
			// The listener captures the id so native code learns which sound ended.
			lNewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
				public void onCompletion(MediaPlayer aPlayer) {
	            	SoundPlayComplete( id );
	            }
	        });
			
			mPlayers.put(id, lNewPlayer);
			return id;
		} catch (Exception e) {
			// On any failure the player is released, nothing is stored in mPlayers, and -1 is
			// returned.
			Log.i( "Energon", String.format( "Error Loading sound %s: %s", aName, e.getLocalizedMessage() ) );
			lNewPlayer.release();
		}
		return -1;
	}
	
	
	// Plays a loaded sound file
	public void PlaySound( int aId ) {
		MediaPlayer lPlayer = mPlayers.get(aId);
		if ( lPlayer != null ) {
			// A sound that is already playing is rewound and keeps going, so repeated calls
			// restart it instead of layering copies. A sound that is stopped or finished starts
			// again from position 0.
			if ( lPlayer.isPlaying() ) {
				lPlayer.seekTo(0);
			} else {
				lPlayer.start();
			}
		}
	}
	
	
	// Stops a loaded sound file playback
	public void StopSound( int aId ) {
		MediaPlayer lPlayer = mPlayers.get(aId);
		if ( lPlayer != null ) {
			// Only a playing sound is touched. Pausing and rewinding leaves the player ready for
			// PlaySound. SoundPlayComplete is fired by hand so native code sees the same end event
			// as a natural finish.
			if ( lPlayer.isPlaying() ) {
				lPlayer.pause();
				lPlayer.seekTo(0);
				SoundPlayComplete( aId );
			}
		}
	}
	
	
	// Unloads a loaded sound file
	public void UnloadSoundAsset( int aId ) {
		MediaPlayer lPlayer = mPlayers.get(aId);
		if ( lPlayer != null ) {
			if ( lPlayer.isPlaying() ) {
				lPlayer.stop();
			}
			// A released player cannot be reused, so it is also dropped from the table. Later
			// calls with this id then do nothing.
			lPlayer.release();
			mPlayers.remove(aId);
		}
	}

	
	// This method performs a web request. You can use this to save data to a web
	// service or get back data. 
	public void WebRequest( String aUrl, int aRequestId, String aMethod, String aBody ) {
		// Each call gets its own task. The answer arrives through WebRequestComplete tagged with
		// aRequestId, so native code can match it to its request.
		WebRequestTask lTask = new WebRequestTask(aUrl, aMethod, aBody, aRequestId );
		lTask.execute();
	}
	
	
	// Initializes the analytics system
	public void InitAnalytics( String aAccount, int aDispatchPeriod ) {
		// mAnalytics is set only here, so this must run before AnalyticsTrackPage or
		// AnalyticsTrackEvent.
		mAnalytics = GoogleAnalytics.getInstance(mActivity).getTracker(aAccount);
		
        GAServiceManager.getInstance().setDispatchPeriod(aDispatchPeriod);
        // The reporter wraps the previous default handler, so crashes go to analytics and are then
        // handled as before.
        Thread.UncaughtExceptionHandler myExcptionReporter = new ExceptionReporter(
                mAnalytics, GAServiceManager.getInstance(),
                Thread.getDefaultUncaughtExceptionHandler(), mActivity );
        Thread.setDefaultUncaughtExceptionHandler(myExcptionReporter);
	}
	
	
	// Tracks the view of a given page
	public void AnalyticsTrackPage( String aPage ) {
		mAnalytics.sendView(aPage);
	}
	
	
	// Track an user event
	public void AnalyticsTrackEvent( String aCategory, String aAction, String aLabel, int aValue ) {
		mAnalytics.sendEvent(aCategory, aAction, aLabel, (long)aValue);
	}
	
	
	// Performs a facebook login
	public void FacebookLogin() {
		Session lSession = Session.getActiveSession();
		// A login starts only when no session is open. Its outcome reaches native code through the
		// activity's session status callback, which calls NotifyFacebookLogin.
		if ( !lSession.isOpened() ) {
			// Opening a session shows UI, so it runs on the UI thread, and this method returns
			// before login finishes.
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Session.OpenRequest lRequest = new Session.OpenRequest(mActivity);
					lRequest.setPermissions(Arrays.asList("read_stream"));
					Session.getActiveSession().openForRead(lRequest);
				}
			});
		}
	}
	
	
	// Performs a facebook logout
	public void FacebookLogout() {
		Session lSession = Session.getActiveSession();
		// Closing also clears the stored token, so the next FacebookLogin prompts the user again.
		if ( lSession.isOpened() ) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
			});
		}
	}
	
	
	// Checks if the user is logged in to facebook
	public boolean FacebookIsLoggedIn() {
		return Session.getActiveSession().isOpened();
	}
	
	
	// Posts a thing in facebook
	public void FacebookPost( String aText, String aCaption, String aLinkTitle, String aLinkUrl, String aPictureUrl ) {
		Session lSession = Session.getActiveSession();
		
		// With no open session, NotifyFacebookDialog(false) is sent at once and no dialog is
		// shown.
		if ( !lSession.isOpened() ) {
			NotifyFacebookDialog( false );
			return;
		}
		
		// Maps the arguments onto the feed dialog fields: the link title goes in as name and aText
		// as description.
		Bundle params = new Bundle();
		params.putString("name", aLinkTitle);
		params.putString("caption", aCaption);
		params.putString("description", aText );
		params.putString("link", aLinkUrl);
		params.putString("picture", aPictureUrl );
		
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					WebDialog feedDialog = (
					new WebDialog.FeedDialogBuilder(mActivity, Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// Success needs both no error and a returned post_id. A cancel,
								// any other error or a missing post_id all report false.
								boolean success = false;
								if (error == null) {
									final String postId = values.getString("post_id");
									if ( postId != null ) success = true;
								} else if ( error instanceof FacebookOperationCanceledException ) {
									
								}
								
								NotifyFacebookDialog( success );
							}
						})
					.build();
					feedDialog.show();
				} catch (Exception e) {
					// A failure while building or showing the dialog also reports false, so native
					// code still gets an answer.
					NotifyFacebookDialog( false );
				}
			}
		});
	}
	
	
	void SetWakeLock( boolean aIsOn ) {
		// The wake lock is reference counted by default, so each true call needs a matching false
		// call before the screen may dim again.
		if ( aIsOn ) {
			mWakeLock.acquire();
		} else {
			mWakeLock.release();
		}
	}
	
	
	void MessagePopup( String aCaption, String aText, String aButton1, String aButton2 ) {
		// Final copies let the UI-thread runnable capture the arguments.
		final String caption = aCaption;
		final String text = aText;
		final String btn1 = aButton1;
		final String btn2 = aButton2;
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		        // Both buttons only dismiss the dialog; no choice is reported back to native code.
		        bld.setTitle(caption).setMessage(text).setPositiveButton(btn1, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		        // An empty second label gives a dialog with a single button.
		        if ( !btn2.isEmpty() ) {
		        	bld.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {
		            	}
		            });
		        }
		        AlertDialog dialog = bld.create();
		        dialog.show();
		    }
		});
	}


	public void FacebookOpenPage(String aId, String aAltName) {
		// Tries the Facebook app's profile URI first. If no activity handles it, startActivity
		// throws and the web page named by aAltName opens instead.
		try {
			Intent intFB = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + aId));
	        mActivity.startActivity(intFB);
		} catch ( Exception e ) {
			Intent intFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + aAltName));
	        mActivity.startActivity(intFB);
		}
    }
	
	
	// Loads the item descriptions from the store. The product
	// names need to be sent too
	public void StoreLoadProductDescriptions( String [] aProducts ) {
		AsyncTask<String[], Void, Boolean> lTask = new AsyncTask<String[], Void, Boolean>() {
			private ArrayList<String> mResponse;
			
			@Override
			protected Boolean doInBackground(String[] ... params) {
				try {
					// Uses billing API version 3. Any non-zero code means in-app billing is
					// unsupported, and the load reports an error.
					int lResponse = mActivity.mBillService.isBillingSupported(3, mActivity.getPackageName(), "inapp");
		            if ( lResponse != 0 ) {
		            	return false;
		            }

		            // Retrieve the product descriptions from Google
		            Bundle lQuerySkus = new Bundle();
		            ArrayList<String> skuList = new ArrayList<String> ();
		            for ( String s : params[0] ) {
		            	skuList.add(s);
		            }
		            lQuerySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		            Bundle skuDetails = mActivity.mBillService.getSkuDetails(3, 
		                   mActivity.getPackageName(), "inapp", lQuerySkus);
		            int response = skuDetails.getInt("RESPONSE_CODE");
		            if (response != 0) {
		                return false;
		            }
		            // Each entry is one product's JSON string. The entries are parsed later on the
		            // UI thread in onPostExecute.
		            mResponse = skuDetails.getStringArrayList("DETAILS_LIST");
				} catch (RemoteException e) {
					return false;
				}
		        return true;
			}
			
			@Override
			protected void onPostExecute( Boolean result ) {
				super.onPostExecute(result);
				
				if ( result ) {
					// Parse the json response
					for ( String thisResponse : mResponse ) {
						try {
							// The title is read from the description field and the price from the
							// store's formatted price string. One bad entry stops parsing and
							// reports 1, and entries already added stay in the map.
							JSONObject object = new JSONObject(thisResponse);
							StoreItem tmpItem = new StoreItem();
					    	String sku = object.getString("productId");
					    	tmpItem.mPrice = object.getString("price");
					    	tmpItem.mTitle = object.getString("description");
					    	mStoreItems.put(sku, tmpItem); 
						} catch ( JSONException jsone ) {
							NotifyStoreLoadProducts( 1 );
							return;
						}
					}
					
					// All done!
					NotifyStoreLoadProducts( 0 );
				} else {
					// Deal with an error
					NotifyStoreLoadProducts( 1 );
				}
			}
		};
		
		// The map is cleared before the task starts, so the getters return null until the new load
		// has finished.
		mStoreItems.clear();
		lTask.execute(aProducts);
	}
	
	
	// Gets the title for the product with the given product ID, null if the product is not found
	public String StoreGetProductTitle( String aProduct ) {
		// For example, after a load that returned product "gems" the call returns its title. For
		// an id that was never loaded it returns null.
		return mStoreItems.containsKey(aProduct) ? mStoreItems.get(aProduct).mTitle : null;
	}
	
	
	// Gets the formatted product price for the product with the given product ID, null if the product is not found
	public String StoreGetProductPrice( String aProduct ) {
		return mStoreItems.containsKey(aProduct) ? mStoreItems.get(aProduct).mPrice : null;
	}
	
	
	// Prompts the user to buy the item with the given product ID
	public void StoreBuyProduct( String aProduct ) {
		AsyncTask<String, Void, Integer> lTask = new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String ... params) {
				try {
					// The developer payload is empty. A RESPONSE_CODE of 0 means the purchase
					// screen can be shown.
					Bundle buyIntentBundle = mActivity.mBillService.getBuyIntent(3, mActivity.getPackageName(),params[0], "inapp", "");
					int lResult = buyIntentBundle.getInt("RESPONSE_CODE");
					if ( lResult != 0 ) {
						// Following the comments in onPostExecute: code 7 (already bought) becomes
						// 2 and ends as success 0, code 1 (canceled) becomes 3 and ends as 2, and
						// any other code becomes 1 and ends as an error.
						return lResult == 7 ? 2 : (lResult == 1 ? 3 : 1);
					}
					
					PendingIntent lPendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The request code lets the activity's onActivityResult pick out this
					// purchase's result.
					mActivity.startIntentSenderForResult(lPendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
				} catch (RemoteException e) {
					return 1;
				} catch (IntentSender.SendIntentException e) {
					return 1;
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute( Integer result ) {
				super.onPostExecute(result);
				
				// A result of 0 sends nothing here. The final answer comes from the activity's
				// onActivityResult once the purchase screen closes.
				if ( result == 2 ) {
					// Product already bought
					NotifyStoreBuyProduct(0);
				} else if ( result == 3 ) {
					// Canceled
					NotifyStoreBuyProduct(2);
				} else if ( result != 0 ) {
					// Some other error has occurred
					NotifyStoreBuyProduct(1);
				}
			}
		};
		lTask.execute(aProduct);
	}
	
	
	// Opens the application page on the market
	public void StoreOpenAppPage() {
		Uri uri = Uri.parse("market://details?id=" + mActivity.getApplicationContext().getPackageName());
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The store page opens only when some installed app handles market: URIs; otherwise
        // nothing happens.
        if (mActivity.getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) {
        	mActivity.startActivity(rateAppIntent);
        }
	}
	
	
	// Gets the operating system version
	public String GetOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	
	// Gets the device model
	public String GetDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String lRet = Build.MODEL;
		// This avoids a doubled maker name. With maker "Maker" and model "Maker Phone 2" the
		// result is "Maker Phone 2"; with model "Phone 2" it is "Maker Phone 2".
		if (lRet.startsWith(manufacturer)) {
			return lRet;
		} else {
			return manufacturer + " " + lRet;
		}
	}
	
	
	// Gets the device locale
	public String GetDeviceLocale() {
		// Locale.toString joins language and country with an underscore, for example en_US.
		return Locale.getDefault().toString();
	}


	// Notifies native code when the facebook post dialog finishes
	public native void NotifyFacebookDialog( boolean aSuccess );


	// Notifies native code when the facebook login process finishes
	public native void NotifyFacebookLogin( boolean aIsLoggedIn );


	// Notifies native code when the web request finishes
	public native void WebRequestComplete( String aResponse, int aRequestId, boolean aSuccess );
	
	
	// Notifies native code when a sound asset playback finishes
	public native void SoundPlayComplete( int aId );
	
	
	// Product store has finished loading product descriptions
	public native void NotifyStoreLoadProducts( int aResult /* 0 => success, 1 => error */ );
	
	
	// Product store has finished buying a product
	public native void NotifyStoreBuyProduct( int aResult /* 0 => success, 1 => error, 2 => canceled */ );
	
	
	// Member variables
	private Tracker mAnalytics;
	private WebRequestTask mTaskDummy;
	private EnergonNativeActivity mActivity;
	private SparseArray<MediaPlayer> mPlayers;
	private PowerManager.WakeLock mWakeLock;
    /**
     * Holds the last id handed out by LoadSoundFile; 0 means none yet.
     */
    private int mPlayerId = 0;

    
    // Class that manages the item list in the store
    private class StoreItem {
    	public String mTitle, mPrice;
    }
    /**
     * Keyed by productId. StoreLoadProductDescriptions fills it and the two getters read it.
     */
    HashMap<String, StoreItem> mStoreItems = new HashMap<String, StoreItem>();
	
    
    // Request code for the store purchase flow
	public static final int BILLING_REQUEST_CODE = 45431;
    
	
	// This class does the actual web request in a separate thread
	private class WebRequestTask extends AsyncTask<Void, Void, Void> {
		private String mUrl;
		private String mMethod;
		private String mBody;
		private int mRequestId;
		
		public WebRequestTask( String aUrl, String aMethod, String aBody, int aRequestId ) {
			mUrl = aUrl;
			mMethod = aMethod;
			mBody = aBody;
			mRequestId = aRequestId;
		}
		
		/**
		 * Runs on a worker thread, so WebRequestComplete is also called from that thread.
		 */
		protected Void doInBackground(Void... params) {
			try {
				URL lUrl = new URL(mUrl);
				HttpURLConnection urlConnection = (HttpURLConnection)lUrl.openConnection();
			    try {
			        urlConnection.setDoInput(true);
			        urlConnection.setRequestMethod(mMethod);
			        // A body is written only for methods other than GET, and only when it is
			        // non-empty.
			        if ( !"GET".equals(mMethod) && mBody != null && mBody.length() > 0 ) {
			        	urlConnection.setDoOutput(true);
			        	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));  
			            writer.write(mBody);  
			            writer.flush();
			        }
			        
			        // An HTTP status of 400 or more makes getInputStream throw, which leads to the
			        // failure callback.
			        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			        
			        final StringBuilder buf = new StringBuilder();
			        String aux = null;
			        while((aux = br.readLine())!=null) {
			            // Every line gets a trailing newline, so a body of "a\nb" comes back as
			            // "a\nb\n".
			            buf.append(aux + "\n");
			        }
			        WebRequestComplete( buf.toString(), mRequestId, true );
			    } finally {
			      // The connection is disconnected on every path, including after a failed read.
			      urlConnection.disconnect();
			    }
			} catch ( Exception ex ) {
				// Any failure, from a malformed URL to a read error, reports an empty response
				// with success false.
				Log.e( "Energon", "Web request exception: ", ex );
				WebRequestComplete( "", mRequestId, false );
			}
			
			return null;
		}
	}
	
	static
	{
		// The libraries load when the class is first initialized, before any native method can be
		// called.
		System.loadLibrary( "stlport_shared" );
		System.loadLibrary( "energon" );
	}
}
