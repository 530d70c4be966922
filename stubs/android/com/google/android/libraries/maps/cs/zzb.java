// Stand-in for an internal of the Google Maps SDK v3 beta (not served): holds encoded image bytes and
// decodes them on request; null when they are not a decodable image.
package com.google.android.libraries.maps.cs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class zzb extends zzd<Bitmap> {
    private final byte[] data;

    public zzb(byte[] data) {
        this.data = data;
    }

    @Override
    public Bitmap zzb() {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
