// Stand-in for an internal of the Google Maps SDK v3 beta (not served): holds SVG bytes, which it does not render.
package com.google.android.libraries.maps.cs;

public final class zzf extends zzd<byte[]> {
    private final byte[] data;

    public zzf(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] zzb() {
        return data;
    }
}
