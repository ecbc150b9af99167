/*
 * Stand-in for the native engine, libenergon.so, which is not rebuilt here.
 * It holds the six functions that Bridge declares as native, and each one
 * reports what it received through android.util.Log, tag "Energon", so that
 * runs and tests can read it. They may be called from any thread.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void Report( JNIEnv *aEnv, const char *aFormat, ... ) {
	va_list lArgs;
	va_start( lArgs, aFormat );
	int lLength = vsnprintf( NULL, 0, aFormat, lArgs );
	va_end( lArgs );
	char *lText = malloc( lLength + 1 );
	va_start( lArgs, aFormat );
	vsnprintf( lText, lLength + 1, aFormat, lArgs );
	va_end( lArgs );

	// The class loader of Bridge finds the Log class, on any thread
	jclass lLog = (*aEnv)->FindClass( aEnv, "android/util/Log" );
	jmethodID lInfo = (*aEnv)->GetStaticMethodID( aEnv, lLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I" );
	(*aEnv)->CallStaticIntMethod( aEnv, lLog, lInfo, (*aEnv)->NewStringUTF( aEnv, "Energon" ), (*aEnv)->NewStringUTF( aEnv, lText ) );
	free( lText );
}

static const char *Bool( jboolean aValue ) {
	return aValue ? "true" : "false";
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_NotifyFacebookDialog( JNIEnv *aEnv, jobject aThis, jboolean aSuccess ) {
	Report( aEnv, "NotifyFacebookDialog %s", Bool( aSuccess ) );
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_NotifyFacebookLogin( JNIEnv *aEnv, jobject aThis, jboolean aIsLoggedIn ) {
	Report( aEnv, "NotifyFacebookLogin %s", Bool( aIsLoggedIn ) );
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_WebRequestComplete( JNIEnv *aEnv, jobject aThis, jstring aResponse, jint aRequestId, jboolean aSuccess ) {
	const char *lResponse = (*aEnv)->GetStringUTFChars( aEnv, aResponse, NULL );
	Report( aEnv, "WebRequestComplete %d %s %s", aRequestId, Bool( aSuccess ), lResponse );
	(*aEnv)->ReleaseStringUTFChars( aEnv, aResponse, lResponse );
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_SoundPlayComplete( JNIEnv *aEnv, jobject aThis, jint aId ) {
	Report( aEnv, "SoundPlayComplete %d", aId );
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_NotifyStoreLoadProducts( JNIEnv *aEnv, jobject aThis, jint aResult ) {
	Report( aEnv, "NotifyStoreLoadProducts %d", aResult );
}

JNIEXPORT void JNICALL Java_com_synovio_energon_app_Bridge_NotifyStoreBuyProduct( JNIEnv *aEnv, jobject aThis, jint aResult ) {
	Report( aEnv, "NotifyStoreBuyProduct %d", aResult );
}
