/*
 * Stand-in for the ScanClip engine's native library mdcimgio (not available):
 * an empty placeholder, built as libmdcimgio.so by build.sh in this folder, so
 * that System.loadLibrary("mdcimgio") in ScanClipEngineNative's static block
 * succeeds in tests. It implements nothing; the JNI functions live in
 * scanclip_dist.c.
 */

/* Marks the built file as a stand-in; nothing calls it. */
const char scanclip_stub_mdcimgio[] = "stand-in for mdcimgio, not the ScanClip engine";
