/*
 * Stand-in for the ScanClip engine's native library imgenh (not available):
 * an empty placeholder, built as libimgenh.so by build.sh in this folder, so
 * that System.loadLibrary("imgenh") in ScanClipEngineNative's static block
 * succeeds in tests. It implements nothing; the JNI functions live in
 * scanclip_dist.c.
 */

/* Marks the built file as a stand-in; nothing calls it. */
const char scanclip_stub_imgenh[] = "stand-in for imgenh, not the ScanClip engine";
