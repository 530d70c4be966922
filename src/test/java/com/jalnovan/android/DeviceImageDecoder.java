/*
 * Sends each native entry of ImageDecoder to Robolectric's decoder shadow, and on every creation
 * records the new decoder's width and height under its native pointer. nGetSampledSize answers
 * from that record and nClose removes it, so the record lives exactly as long as the decoder's
 * pointer is open. The descriptor entry turns the descriptor into a stream and takes the stream
 * entry's path. Decoding, padding, MIME type and colour space pass straight through.
 */
package com.jalnovan.android;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The device's image decoder for images opened through a file descriptor (content URIs of the media
 * store, thumbnails): Robolectric's own decoder shadow has no entry for this Android 15 signature, so
 * the bytes are read from the descriptor and decoded as a stream; every other entry is Robolectric's.
 * Registered in robolectric.properties.
 */
@Implements(ImageDecoder.class)
public class DeviceImageDecoder extends ShadowImageDecoder {
    /**
     * Maps a native pointer to {width, height}. It is a concurrent map so entries put at creation
     * and removed at close from different threads stay consistent.
     */
    private static final java.util.Map<Long, int[]> SIZES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Reads the decoder's private mNativePtr, mWidth and mHeight by reflection and stores the size
     * under the pointer; a null decoder is returned as it is, with nothing stored.
     */
    private static ImageDecoder remember(ImageDecoder decoder) {
        if (decoder != null) {
            long ptr = org.robolectric.util.ReflectionHelpers.getField(decoder, "mNativePtr");
            int width = org.robolectric.util.ReflectionHelpers.getField(decoder, "mWidth");
            int height = org.robolectric.util.ReflectionHelpers.getField(decoder, "mHeight");
            SIZES.put(ptr, new int[]{width, height});
        }
        return decoder;
    }

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        // The length argument is not passed on; a fresh 8192-byte array serves as the stream
        // entry's storage buffer.
        InputStream in = new FileInputStream(fd);
        return remember(ShadowImageDecoder.nCreate(in, new byte[8192], preferAnimation, src));
    }

    @Implementation
    protected static ImageDecoder nCreate(InputStream is, byte[] storage, boolean preferAnimation, ImageDecoder.Source src) {
        return remember(ShadowImageDecoder.nCreate(is, storage, preferAnimation, src));
    }

    @Implementation
    protected static ImageDecoder nCreate(byte[] data, int offset, int length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return remember(ShadowImageDecoder.nCreate(data, offset, length, preferAnimation, src));
    }

    @Implementation
    protected static ImageDecoder nCreate(ByteBuffer buffer, int position, int limit, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return remember(ShadowImageDecoder.nCreate(buffer, position, limit, preferAnimation, src));
    }

    @Implementation
    protected static Bitmap nDecodeBitmap(long nativePtr, ImageDecoder decoder, boolean doPostProcess, int width, int height,
            Rect cropRect, boolean mutable, int allocator, boolean unpremulRequired, boolean conserveMemory,
            boolean decodeAsAlphaMask, long desiredColorSpace, boolean extended) throws IOException {
        return ShadowImageDecoder.nDecodeBitmap(nativePtr, decoder, doPostProcess, width, height, cropRect, mutable, allocator,
                unpremulRequired, conserveMemory, decodeAsAlphaMask, desiredColorSpace, extended);
    }

    @Implementation
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        // An unknown pointer counts as 1×1, so any sample size of at least 1 gives 1×1.
        int[] size = SIZES.getOrDefault(nativePtr, new int[]{1, 1});
        // Rounds up: a 100×75 image at sampleSize 4 gives (100+3)/4 = 25 by (75+3)/4 = 19. A
        // sampleSize of 0 throws ArithmeticException.
        return new Size((size[0] + sampleSize - 1) / sampleSize, (size[1] + sampleSize - 1) / sampleSize);
    }

    @Implementation
    protected static void nGetPadding(long nativePtr, Rect outRect) {
        ShadowImageDecoder.nGetPadding(nativePtr, outRect);
    }

    @Implementation
    protected static void nClose(long nativePtr) {
        // Drops the size before the shadow closes the decoder, so the map keeps no sizes of closed
        // decoders.
        SIZES.remove(nativePtr);
        ShadowImageDecoder.nClose(nativePtr);
    }

    @Implementation
    protected static String nGetMimeType(long nativePtr) {
        return ShadowImageDecoder.nGetMimeType(nativePtr);
    }

    @Implementation
    protected static ColorSpace nGetColorSpace(long nativePtr) {
        return ShadowImageDecoder.nGetColorSpace(nativePtr);
    }
}
