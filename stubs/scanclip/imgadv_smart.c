/*
 * Stand-in for the ScanClip engine's native library imgadv_smart (not available):
 * an empty placeholder, built as libimgadv_smart.so by build.sh in this folder, so
 * that System.loadLibrary("imgadv_smart") in ScanClipEngineNative's static block
 * succeeds in tests. It implements nothing; the JNI functions live in
 * scanclip_dist.c.
 */

/* Marks the built file as a stand-in; nothing calls it. */
const char scanclip_stub_imgadv_smart[] = "stand-in for imgadv_smart, not the ScanClip engine";
