// Stand-in for an internal of the Google Maps SDK v3 beta (not served): holds the data of a cache entry.
package com.google.android.libraries.maps.cs;

public abstract class zzd<T> {
    public abstract T zzb();
}
