/*
 * Checks asset bitmaps, sounds and web requests. Sound timing runs on the paused main looper,
 * which play advances. Web requests go to a local server that echoes the method and body, and
 * their reports are polled from the "Energon" log because they arrive from other threads.
 */
package com.synovio.energon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

// Asset images, sounds and web requests
public class MediaAndWebTest extends EnergonTestCase {
	@Test
	public void bitmapFromAssetOrNull() {
		Bitmap lImage = mBridge.GetBitmap( "image.png" );
		assertEquals( 3, lImage.getWidth() );
		assertEquals( 2, lImage.getHeight() );
		assertNull( mBridge.GetBitmap( "missing.png" ) );
	}


	@Test
	public void soundsLoadPlayRewindStopAndUnload() throws Exception {
		// The device's decoder: each sound lasts half a second
		ShadowMediaPlayer.setMediaInfoProvider( aSource -> new ShadowMediaPlayer.MediaInfo( 500, 0 ) );
		int lAsset = mBridge.LoadSoundFile( "sound.wav", true );
		int lFile = mBridge.LoadSoundFile( File.createTempFile( "sound", ".wav" ).getPath(), false );
		// Handles count from 1 in load order, for assets and file paths alike.
		assertEquals( Arrays.asList( 1, 2 ), Arrays.asList( lAsset, lFile ) );

		mBridge.PlaySound( lAsset );
		play( 300 );
		mBridge.PlaySound( lAsset );
		play( 300 );
		// The second PlaySound at 300 ms restarts sound 1, so it ends at 800 ms instead of 500:
		// nothing by 600, one completion by 900.
		assertEquals( Arrays.asList(), log( "Energon" ) );
		play( 300 );
		assertEquals( Arrays.asList( "SoundPlayComplete 1" ), log( "Energon" ) );

		mBridge.PlaySound( lFile );
		play( 100 );
		mBridge.StopSound( lFile );
		mBridge.UnloadSoundAsset( lAsset );
		mBridge.PlaySound( lAsset );
		play( 600 );
		// Only SoundPlayComplete 2 is added, from stopping sound 2; the unloaded handle 1 plays
		// and reports nothing.
		assertEquals( Arrays.asList( "SoundPlayComplete 1", "SoundPlayComplete 2" ), log( "Energon" ) );
		assertEquals( -1, mBridge.LoadSoundFile( "missing.wav", true ) );
	}


	@Test
	public void webRequestsReportResponseOrFailure() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress gives back below.
		HttpServer lServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		lServer.createContext( "/", aExchange -> {
			byte[] lBody = ( aExchange.getRequestMethod() + " " + new String( aExchange.getRequestBody().readAllBytes() ) ).getBytes();
			aExchange.sendResponseHeaders( 200, lBody.length );
			aExchange.getResponseBody().write( lBody );
			aExchange.close();
		} );
		lServer.start();
		try {
			String lUrl = "http://localhost:" + lServer.getAddress().getPort() + "/score";
			mBridge.WebRequest( lUrl, 1, "GET", "" );
			mBridge.WebRequest( lUrl, 2, "POST", "points=30" );
			mBridge.WebRequest( "no url", 3, "GET", "" );
			List<String> lReported = log( "Energon" );
			// Polls every 100 ms, at most 100 times (10 s), until all three requests have
			// reported.
			for ( int lWait = 0; lReported.stream().filter( aLine -> aLine.startsWith( "WebRequestComplete" ) ).count() < 3 && lWait < 100; lWait++ ) {
				Thread.sleep( 100 );
				lReported = log( "Energon" );
			}
			// The server sends "GET " with no newline, yet the report ends the body with one.
			assertTrue( lReported.contains( "WebRequestComplete 1 true GET \n" ) );
			assertTrue( lReported.contains( "WebRequestComplete 2 true POST points=30\n" ) );
			// An unparseable URL reports false with empty text.
			assertTrue( lReported.contains( "WebRequestComplete 3 false " ) );
		} finally {
			lServer.stop( 0 );
		}
	}


	// Plays the sounds on for the given time
	private void play( long aMillis ) {
		// Advances the clock and runs whatever falls due, including MediaPlayer completions.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( aMillis ) );
	}
}
