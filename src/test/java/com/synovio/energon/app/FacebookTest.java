package com.synovio.energon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

// Facebook login, post and page, through the real SDK
public class FacebookTest extends EnergonTestCase {
	@Test
	public void logsInAndOut() {
		mBridge.FacebookLogin();
		// The user is not logged in, so FacebookLogin starts the SDK's LoginActivity.
		assertEquals( LoginActivity.class.getName(), shadowOf( mActivity ).getNextStartedActivity().getComponent().getClassName() );
		facebookAnswersLogin();
		assertTrue( mBridge.FacebookIsLoggedIn() );
		mBridge.FacebookLogin();
		// The user is already logged in, so the second FacebookLogin starts nothing.
		assertNull( shadowOf( mActivity ).getNextStartedActivity() );

		mBridge.FacebookLogout();
		// Lets the session callback posted to the main looper run before the state is read.
		idle();
		assertFalse( mBridge.FacebookIsLoggedIn() );
		// The first false is the helper's session closing when facebookAnswersLogin replaces it;
		// true is the token session opening; the last false is the logout.
		assertEquals( Arrays.asList( "NotifyFacebookLogin false", "NotifyFacebookLogin true", "NotifyFacebookLogin false" ), log( "Energon" ) );
	}


	@Test
	public void postsThroughFeedDialogOnlyWhenLoggedIn() {
		// The user is logged out, so this only yields NotifyFacebookDialog false, the first logged
		// line.
		mBridge.FacebookPost( "I won", "Level 3", "Energon", "http://energon.example/", "http://energon.example/a.png" );
		facebookAnswersLogin();
		WebView lView = post();
		String lUrl = shadowOf( lView ).getLastLoadedUrl();
		for ( String lParam : new String[] { "description=I%20won", "caption=Level%203", "name=Energon", "link=http", "picture=http" } ) {
			assertTrue( lUrl, lUrl.contains( lParam ) );
		}
		// A success redirect with a post_id reports NotifyFacebookDialog true; the cancel redirect
		// below reports false.
		shadowOf( lView ).getWebViewClient().shouldOverrideUrlLoading( lView, "fbconnect://success?post_id=7" );
		lView = post();
		shadowOf( lView ).getWebViewClient().shouldOverrideUrlLoading( lView, "fbconnect://cancel" );
		assertEquals( Arrays.asList( "NotifyFacebookDialog false", "NotifyFacebookLogin false", "NotifyFacebookLogin true",
			"NotifyFacebookDialog true", "NotifyFacebookDialog false" ), log( "Energon" ) );
	}


	@Test
	public void opensPageInAppOrOnTheWeb() {
		mBridge.FacebookOpenPage( "42", "energon" );
		// Robolectric starts any intent by default, so the app link built from page id "42" is
		// used.
		assertEquals( "fb://profile/42", shadowOf( mActivity ).getNextStartedActivity().getDataString() );

		// No app takes fb:// links; a browser takes the web page
		shadowOf( mApp ).checkActivities( true );
		ComponentName lBrowser = new ComponentName( "org.browser", "org.browser.Browser" );
		ShadowPackageManager lPackages = shadowOf( mApp.getPackageManager() );
		lPackages.addActivityIfNotPresent( lBrowser );
		IntentFilter lWeb = new IntentFilter( "android.intent.action.VIEW" );
		// Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter needs it to match.
		lWeb.addCategory( "android.intent.category.DEFAULT" );
		lWeb.addDataScheme( "http" );
		lPackages.addIntentFilterForActivity( lBrowser, lWeb );
		mBridge.FacebookOpenPage( "42", "energon" );
		assertEquals( "http://www.facebook.com/energon", shadowOf( mActivity ).getNextStartedActivity().getDataString() );
	}


	// Facebook's answer to its login screen: a session opens with a token. It
	// takes the place of the helper's session, which closes and reports false
	private void facebookAnswersLogin() {
		AccessToken lToken = AccessToken.createFromExistingAccessToken( "token", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList( "read_stream" ) );
		Session.openActiveSessionWithAccessToken( mActivity, lToken, null );
		idle();
	}


	// Posts, and gives the web view of the feed dialog that it shows
	private WebView post() {
		mBridge.FacebookPost( "I won", "Level 3", "Energon", "http://energon.example/", "http://energon.example/a.png" );
		idle();
		// The feed dialog keeps its WebView in a private field named webView, which is read here
		// by reflection.
		return ReflectionHelpers.getField( ShadowDialog.getLatestDialog(), "webView" );
	}
}
