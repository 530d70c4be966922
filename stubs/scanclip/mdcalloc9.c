/*
 * Stand-in for the ScanClip engine's native library mdcalloc9 (not available):
 * an empty placeholder, built as libmdcalloc9.so by build.sh in this folder, so
 * that System.loadLibrary("mdcalloc9") in ScanClipEngineNative's static block
 * succeeds in tests. It implements nothing; the JNI functions live in
 * scanclip_dist.c.
 */

/* Marks the built file as a stand-in; nothing calls it. */
const char scanclip_stub_mdcalloc9[] = "stand-in for mdcalloc9, not the ScanClip engine";
