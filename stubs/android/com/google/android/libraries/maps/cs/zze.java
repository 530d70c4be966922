// Stand-in for an internal of the Google Maps SDK v3 beta (not served): holds an already decoded bitmap.
package com.google.android.libraries.maps.cs;

import android.graphics.Bitmap;

public final class zze extends zzd<Bitmap> {
    private final Bitmap bitmap;

    public zze(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap zzb() {
        return bitmap;
    }
}
