package com.synovio.energon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
	public void soundsPlayRewindStopAndUnload() throws Exception {
		// The device's decoder: each sound lasts half a second
		ShadowMediaPlayer.setMediaInfoProvider( aSource -> new ShadowMediaPlayer.MediaInfo( 500, 0 ) );
		int lAsset = mBridge.LoadSoundFile( "sound.wav", true );
		int lFile = mBridge.LoadSoundFile( File.createTempFile( "sound", ".wav" ).getPath(), false );
		assertEquals( Arrays.asList( 1, 2 ), Arrays.asList( lAsset, lFile ) );

		mBridge.PlaySound( lAsset );
		play( 300 );
		mBridge.PlaySound( lAsset );
		play( 300 );
		assertEquals( Arrays.asList(), log( "Energon" ) );
		play( 300 );
		assertEquals( Arrays.asList( "SoundPlayComplete 1" ), log( "Energon" ) );

		mBridge.PlaySound( lFile );
		play( 100 );
		mBridge.StopSound( lFile );
		mBridge.UnloadSoundAsset( lAsset );
		mBridge.PlaySound( lAsset );
		play( 600 );
		assertEquals( Arrays.asList( "SoundPlayComplete 1", "SoundPlayComplete 2" ), log( "Energon" ) );
	}


	@Test
	public void soundThatCannotLoadGivesMinusOne() {
		ShadowMediaPlayer.addException( DataSource.toDataSource( "/sounds/broken.wav" ), new IOException( "cannot decode" ) );
		assertEquals( -1, mBridge.LoadSoundFile( "/sounds/broken.wav", false ) );
		assertEquals( -1, mBridge.LoadSoundFile( "missing.wav", true ) );
	}


	@Test
	public void webRequestsReportResponseOrFailure() throws Exception {
		HttpServer lServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		lServer.createContext( "/", aExchange -> {
			byte[] lBody = ( aExchange.getRequestMethod() + " " + new String( aExchange.getRequestBody().readAllBytes() ) ).getBytes();
			aExchange.sendResponseHeaders( 200, lBody.length );
			aExchange.getResponseBody().write( lBody );
			aExchange.close();
		} );
		lServer.start();
		ServerSocket lClosed = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		lClosed.close();
		try {
			String lUrl = "http://localhost:" + lServer.getAddress().getPort() + "/score";
			mBridge.WebRequest( lUrl, 1, "GET", "" );
			mBridge.WebRequest( lUrl, 2, "POST", "points=30" );
			mBridge.WebRequest( "http://localhost:" + lClosed.getLocalPort() + "/", 3, "GET", "" );
			mBridge.WebRequest( "no url", 4, "GET", "" );
			List<String> lReported = log( "Energon" );
			for ( int lWait = 0; lReported.stream().filter( aLine -> aLine.startsWith( "WebRequestComplete" ) ).count() < 4 && lWait < 100; lWait++ ) {
				Thread.sleep( 100 );
				lReported = log( "Energon" );
			}
			assertTrue( lReported.contains( "WebRequestComplete 1 true GET \n" ) );
			assertTrue( lReported.contains( "WebRequestComplete 2 true POST points=30\n" ) );
			assertTrue( lReported.contains( "WebRequestComplete 3 false " ) );
			assertTrue( lReported.contains( "WebRequestComplete 4 false " ) );
		} finally {
			lServer.stop( 0 );
		}
	}


	// Plays the sounds on for the given time
	private void play( long aMillis ) {
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( aMillis ) );
	}
}
