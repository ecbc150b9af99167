/*
 * Host stand-in: Robolectric cannot run NativeActivity's loading of the native
 * code (its onCreate casts the class loader to BaseDexClassLoader). This shadow's
 * onCreate runs Activity.onCreate alone; Bridge loads the engine itself.
 */
package com.synovio.energon.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@Implementation
	protected void onCreate( Bundle aSavedInstanceState ) {
		// NativeActivity's own onCreate, which loads the native library and starts the native
		// side, never runs here.
		reflector( ActivityReflector.class, mActivity ).onCreate( aSavedInstanceState );
	}


	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate( Bundle aSavedInstanceState );
	}


	@RealObject
	private NativeActivity mActivity;
}
