package com.jalnovan.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder backend: every Geocoder the app creates answers the addresses a test set
 * with AppTestSupport.address() or answer(), by location and by name (Robolectric's own shadow keeps
 * them per instance, and the app makes a new Geocoder for each lookup). Registered in
 * robolectric.properties.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static volatile List<Address> fromLocation = new ArrayList<>();

    public static void setFromLocation(List<Address> addresses) {
        fromLocation = new ArrayList<>(addresses);
    }

    /** Sets the address line every lookup answers; null answers no address. */
    public static void answer(String line) {
        List<Address> list = new ArrayList<>();
        if (line != null) {
            Address address = new Address(Locale.JAPANESE);
            address.setAddressLine(0, line);
            address.setAddressLine(1, line);
            list.add(address);
        }
        setFromLocation(list);
    }

    /** As answer(line), the place also at this point (what a lookup by name answers). */
    public static void answer(String line, double lat, double lng) {
        answer(line);
        for (Address address : fromLocation) {
            address.setLatitude(lat);
            address.setLongitude(lng);
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> list = fromLocation;
        return new ArrayList<>(list.subList(0, Math.min(maxResults, list.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return getFromLocation(0, 0, maxResults);
    }

    @Resetter
    public static void reset() {
        fromLocation = new ArrayList<>();
    }
}
