// Stand-in for an internal of the Google Maps SDK v3 beta (not served): told when a cache entry is done.
package com.google.android.libraries.maps.cs;

public interface zzg {
    void zza(zza entry);
}
