// Stand-in for the Google Maps SDK v3 beta (not served): a framework Fragment showing an empty FrameLayout
// whose GoogleMap keeps its state in memory.
package com.google.android.libraries.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.destroy();
        }
        super.onDestroy();
    }

    // The callback runs on the main looper's next turn, as the SDK delivers it asynchronously.
    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap googleMap = getGoogleMap();
        googleMap.post(() -> callback.onMapReady(googleMap));
    }

    /** The fragment's map, the same instance handed to OnMapReadyCallback. */
    public GoogleMap getGoogleMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
