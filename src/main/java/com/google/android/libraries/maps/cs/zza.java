/*
 * A lock-guarded record for one fetched resource, compared and hashed only by the key object
 * passed at construction. A response handler fills it from a status code, flag bits and content
 * type. It keeps the raw bytes, a typed holder built from them, a numeric state, a long copied
 * from the response, a dirty flag, a timestamp and one-shot listeners. States seen here are 1
 * (reset or failed), 3 (image), 4 (binary), 5 (html) and 6 (svg).
 */
package com.google.android.libraries.maps.cs;

import android.graphics.Bitmap;

import com.google.android.libraries.maps.ij.zzab;
import com.google.android.libraries.maps.mm.zzl;

import java.util.ArrayList;
import java.util.Locale;

public final class zza {
    public byte[] zzd;
    public zzd<?> zze;
    public long zzf;
    /**
     * Sole basis of equals and hashCode; the no-argument constructor gives each instance a fresh
     * Object, so such entries equal only themselves.
     */
    private final Object zzj;
    public Bitmap[] zza = null;
    public int zzb = 0;
    public boolean zzc = false;
    private boolean zzh = false;
    private final ArrayList<zzg> zzg = new ArrayList<>();
    private long zzi = -1;

    public zza() {
        this.zzj = new Object();
    }

    public zza(Object obj) {
        this.zzj = obj;
    }

    /**
     * True for every state except 0, 1 and 2, so states 3 to 6 set below all count.
     */
    public final synchronized boolean zza() {
        return (this.zzb == 0 || this.zzb == 1 || this.zzb == 2) ? false : true;
    }

    public final synchronized int zzb() {
        return this.zzb;
    }

    public final synchronized void zza(int state) {
        this.zzb = state;
    }

    public final synchronized boolean zzc() {
        return this.zzh;
    }

    public final synchronized void zza(boolean dirty) {
        this.zzh = dirty;
    }

    public final synchronized void zza(Bitmap[] bitmaps) {
        this.zza = bitmaps;
    }

    /**
     * Back to state 1 with bytes and holder dropped; zze calls this when its holder yields null.
     */
    public final synchronized void zzd() {
        this.zzb = 1;
        this.zzd = null;
        this.zze = null;
    }

    /**
     * Only state 3 with a holder gives a result, so an svg entry in state 6 returns null here; a
     * null from the holder resets the entry, and later calls return null until it is refilled.
     */
    public final synchronized Bitmap zze() {
        if (this.zzb == 3 && this.zze != null) {
            Bitmap bitmap = (Bitmap) this.zze.zzb();
            if (bitmap == null) {
                zzd();
            }
            return bitmap;
        }
        return null;
    }

    public final synchronized void zza(long timestamp) {
        this.zzi = timestamp;
    }

    public final synchronized long zzf() {
        return this.zzi;
    }

    public final synchronized void zza(zzg listener) {
        if (listener != null) {
            this.zzg.add(listener);
        }
    }

    /**
     * Unlike the response path, this leaves zzd and zzf untouched.
     */
    public final synchronized void zza(Bitmap bitmap) {
        this.zzh = false;
        this.zzb = 3;
        this.zze = new zze(bitmap);
    }

    public final boolean zza(zzl.zzb.zzb_2 response) {
        synchronized (this) {
            this.zzh = false;
            // Needs status 200 and bit 16 of zza; a 304 keeps the current state, and any other
            // failure resets it to 1, but both return false.
            if (response.zzc != 200 || (response.zza & 16) == 0) {
                if (response.zzc != 304) {
                    this.zzb = 1;
                }
                return false;
            }
            // Locale.US lowercasing lets "Image/SVG+XML" match; svg must be tested first because
            // it also starts with "image/".
            String lowerCase = response.zzf.toLowerCase(Locale.US);
            // Copied before the type check, so even an unrecognised type updates zzf.
            this.zzf = response.zzd;
            if (lowerCase.startsWith("image/svg")) {
                this.zzd = response.zze.zzc();
                this.zzb = 6;
                this.zze = new zzf(this.zzd);
            } else if (lowerCase.startsWith("image/")) {
                this.zzd = response.zze.zzc();
                this.zzb = 3;
                this.zze = new zzb(this.zzd);
            } else if (lowerCase.equals("application/binary") || lowerCase.equals("application/octet-stream") || lowerCase.equals("application/zip") || lowerCase.equals("application/vnd.google.octet-stream-compressible")) {
                this.zzd = response.zze.zzc();
                this.zzb = 4;
            } else if (lowerCase.equals("text/html")) {
                this.zzd = response.zze.zzc();
                this.zzb = 5;
            } else {
                // Earlier bytes and holder stay in place; only the state changes, making the
                // result false.
                this.zzb = 1;
            }
            final int i = this.zzb;
            return i != 1;
        }
    }

    /**
     * Listeners run once each, in registration order, while the lock is held, and the list is then
     * emptied.
     */
    public final synchronized void zzg() {
        for (int i = 0; i < this.zzg.size(); i++) {
            this.zzg.get(i).zza(this);
        }
        this.zzg.clear();
    }

    @Override
    public final int hashCode() {
        return this.zzj.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof zza) {
            zza other = (zza) obj;
            // Two entries built with equal keys compare equal even if their contents differ.
            return zzab.zza(this.zzj, other.zzj);
        }
        return false;
    }
}
