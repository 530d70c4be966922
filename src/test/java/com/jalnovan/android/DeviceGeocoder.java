package com.jalnovan.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: every Geocoder the app creates answers the one address set here (Robolectric's own
 * shadow keeps its answer per instance, and the app makes a new Geocoder for each lookup).
 * Use with {@code @Config(shadows = DeviceGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static volatile List<Address> addresses = new ArrayList<>();

    /** Sets the address line every lookup answers; null answers no address. */
    public static void answer(String line) {
        List<Address> list = new ArrayList<>();
        if (line != null) {
            Address address = new Address(Locale.JAPANESE);
            address.setAddressLine(0, line);
            address.setAddressLine(1, line);
            list.add(address);
        }
        addresses = list;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses);
    }
}
