// Stand-in for an internal of the Google Maps SDK v3 beta (not served): a fetched response, as plain fields.
package com.google.android.libraries.maps.mm;

public final class zzl {
    private zzl() {
    }

    /** A response body. */
    public static final class zza {
        private final byte[] data;

        public zza(byte[] data) {
            this.data = data;
        }

        public byte[] zzc() {
            return data;
        }
    }

    public static final class zzb {
        private zzb() {
        }

        /** zza: flags, zzc: HTTP status, zzd: timestamp, zze: body, zzf: content type. */
        public static final class zzb_2 {
            public int zza;
            public int zzc;
            public long zzd;
            public zza zze;
            public String zzf;
        }
    }
}
