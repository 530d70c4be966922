/*
 * Stand-in for the ScanClip engine's native library scanclip_dist (not available):
 * the JNI side of jp.calvavo.library.scanclip.android.ScanClipEngineNative, built as
 * libscanclip_dist.so by build.sh in this folder.
 *
 * The real engine is licensed and cannot be had, so this stand-in holds no engine. It
 * implements only what the business-card capture screen reaches:
 *
 *   ScanClipFactory.getInstance() -> new ScanClipImpl() -> new ScanClipEngineNative()
 *   (the static block loads the five libraries), then ScanClipImpl.setLicenseKey(key)
 *   -> ScanClipEngineNative.setLicenseKey(key).
 *
 * setLicenseKey always refuses, whatever the key (null included), with
 * ScanClipErrorCodes.LICENSE_FORMAT_ERROR (-7003, "the licence key's format is invalid").
 * No key passes. ScanClipImpl then throws ScanClipException(-7003) before any image call,
 * and leaves its "initialized" flag false, so every later image operation of ScanClipImpl
 * stops in checkInitialized() with NEED_LICENSE_CHECK (103) without reaching native code.
 *
 * Every other native method of ScanClipEngineNative is deliberately left out: calling one
 * throws UnsatisfiedLinkError, which shows at once that a path now goes past the licence
 * check and needs a real implementation here.
 */

#include <jni.h>

/* Must equal ScanClipErrorCodes.LICENSE_FORMAT_ERROR. */
#define SCANCLIP_LICENSE_FORMAT_ERROR (-7003)

/* public native int setLicenseKey(String licenseKey); returns 0 on success, else an error code. */
JNIEXPORT jint JNICALL
Java_jp_calvavo_library_scanclip_android_ScanClipEngineNative_setLicenseKey(JNIEnv *env, jobject self,
                                                                           jstring licenseKey)
{
	(void)env;
	(void)self;
	(void)licenseKey; /* never read: there is no key this stand-in accepts */
	return SCANCLIP_LICENSE_FORMAT_ERROR;
}
