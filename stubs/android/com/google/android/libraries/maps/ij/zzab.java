// Stand-in for an internal of the Google Maps SDK v3 beta (not served): null-safe equality.
package com.google.android.libraries.maps.ij;

import java.util.Objects;

public final class zzab {
    private zzab() {
    }

    public static boolean zza(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
