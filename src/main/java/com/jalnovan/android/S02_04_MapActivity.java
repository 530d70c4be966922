/*
 * Shows a Google map in one of two modes, chosen from the launching intent: report points drawn as
 * colored markers joined by a red polyline, or a single customer building marker with a route from
 * the device's last known location. initUI reads the intent extras and asks for the map
 * asynchronously. onMapReady then sets gestures and camera, places the markers and registers the
 * click and load listeners. In customer mode, each location result and each tap on the walking or
 * driving button calls setCustomerMarkers again, which requests directions through CRMGMapManager;
 * onDirectionsFound then replaces the drawn polyline with the new route. The marker data fields
 * are shared by the activity, its info window adapter and its location callback, and they are kept
 * across recreation in the instance state bundle.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.libraries.maps.CameraUpdate;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polyline;
import com.google.android.libraries.maps.model.PolylineOptions;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Map activity
 */

public class S02_04_MapActivity extends BaseActivity
        implements GoogleMap.OnMarkerClickListener
        , GoogleMap.OnInfoWindowClickListener
        , GoogleMap.OnMapLoadedCallback
        , OnMapReadyCallback {

    /**
     * Intent extra keys a caller uses to supply the report rows, report captions, customer data,
     * customer captions and the report zoom flag; initUI reads all five.
     */
    public static final String EXTRA_KEY_REPORT_LIST = "com.jalnovan.android.S02_04_MapActivity.REPORT_LIST";
    public static final String EXTRA_KEY_REPORT_LABEL = "com.jalnovan.android.S02_04_MapActivity.REPORT_LABEL";
    public static final String EXTRA_KEY_CUSTOMER_MAP = "com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP";
    public static final String EXTRA_KEY_CUSTOMER_LABEL = "com.jalnovan.android.S02_04_MapActivity.CUSTOMER_LABEL";
    public static final String EXTRA_KEY_REPORT_ZOOM_FLAG = "com.jalnovan.android.S02_04_MapActivity.REPORT_ZOOM_FLAG";
    /**
     * Bundle keys under which onSaveInstanceState stores the same five values, so
     * onRestoreInstanceState can put them back after the activity is recreated.
     */
    private static final String SAVE_STATE_KEY_REPORT_LIST = "SAVE_STATE_KEY_MAP_REPORT_LIST";
    private static final String SAVE_STATE_KEY_REPORT_LABEL = "SAVE_STATE_KEY_MAP_REPORT_LABEL";
    private static final String SAVE_STATE_KEY_CUSTOMER_MAP = "SAVE_STATE_KEY_MAP_CUSTOMER_MAP";
    private static final String SAVE_STATE_KEY_CUSTOMER_LABEL = "SAVE_STATE_KEY_MAP_CUSTOMER_LABEL";
    private static final String SAVE_STATE_KEY_REPORT_ZOOM_FLAG = "SAVE_STATE_KEY_REPORT_ZOOM_FLAG";
    /**
     * Zoom level applied once in onMapReady before the camera is centered; the later newLatLng
     * camera moves keep this zoom.
     */
    private static final float MAP_DEFAULT_ZOOM = 14f;
    /**
     * Used by both the report path in setReportMarkers and the route in onDirectionsFound, so the
     * two lines look the same.
     */
    private static final int MAP_POLYLINE_COLOR = Color.RED;
    private static final float MAP_POLYLINE_WIDTH = 10;

    /**
     * Distance in dp that onMarkerClick moves the camera centre above a tapped report marker, so
     * its info window has room.
     */
    private static final int MAP_REPORT_MARKER_PADDING_DP = 20;

    private MapFragment mapFragment;

    private FrameLayout navigationLayout;

    private ImageButton walkingButton;
    private ImageButton drivingButton;

    private ImageButton launchMapAppButton;

    /**
     * Marker for the last known device location. updateCurrentLocationMarker removes it before
     * adding a new one, so only one is shown at a time.
     */
    private Marker currentLocationMarker;
    /**
     * Markers kept in the same order as reportMarkerData once setReportMarkers has pruned empty
     * rows, so indexOf on a marker gives the index of its data row.
     */
    private List<Marker> reportMarkerList;
    /**
     * Holds at most one building marker. A non-empty list tells setCustomerMarkers that the marker
     * is already placed and the map must not be cleared again.
     */
    private List<Marker> customerMarkerList;
    /**
     * The polyline currently drawn, either the report path or the latest route; onDirectionsFound
     * removes it before drawing a replacement.
     */
    private Polyline polyline;

    private GoogleMap map;

    /**
     * Report rows from the intent or saved state, each a map with keys such as Lat, Lng, Color,
     * OperationType and ReportUUID; when non-null, onMapReady uses report mode.
     */
    private List<Map<String, ?>> reportMarkerData;
    /**
     * Caption texts for the report info window, keyed by names such as LblReportStart; when null,
     * the adapter uses an empty map and the captions are blank.
     */
    private Map<String, ?> reportMarkerLabel;

    /**
     * One customer row with Lat, Lng, Color, names, UUIDs and Address; when non-null it enables
     * the navigation buttons and the customer info window.
     */
    private Map<String, ?> customerMarkerData;
    private Map<String, ?> customerMarkerLabel;

    /**
     * Travel mode passed to CRMGMapManager.getDirections: null in report mode, otherwise "walking"
     * or "driving" as set by the navigation buttons.
     */
    private String transportationMode;

    /**
     * When true and no customer is shown, each location result refits the zoom over the report
     * markers.
     */
    private boolean shouldZoomToReport = false;

    /**
     * Set by onMapLoaded once the map content has finished loading.
     */
    private boolean hasMapLoaded = false;

    /**
     * Event handler
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Resumes a location update request according to whether a customer or report is displayed on the map.
        if(this.customerMarkerData != null){
            // Customer mode and report mode pass different arguments to the base location service.
            // Only customerMarkerData is tested, so an intent carrying both data sets takes the
            // customer argument here, while onMapReady draws the reports.
            startLocationService(100);
        } else {
            startLocationService(102);
        }
    }

    @Override
    protected void onPause() {

        // Updates stop here and restart in onResume, so location callbacks only arrive while the
        // activity is in the foreground.
        super.onPause();

        // Stop location service
        stopLocationService();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        // Each field was read with getSerializable or getSerializableExtra, so these casts hold; a
        // null field is stored as null and comes back as null.
        outState.putSerializable(SAVE_STATE_KEY_REPORT_LIST, (Serializable)reportMarkerData);
        outState.putSerializable(SAVE_STATE_KEY_REPORT_LABEL, (Serializable)reportMarkerLabel);
        outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_MAP, (Serializable)customerMarkerData);
        outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL, (Serializable)customerMarkerLabel);
        outState.putBoolean(SAVE_STATE_KEY_REPORT_ZOOM_FLAG,shouldZoomToReport);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onStart, so these saved values replace any that were read from
        // the intent earlier.
        reportMarkerData = (List<Map<String, ?>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_LIST);
        reportMarkerLabel = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_LABEL);
        customerMarkerData = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_MAP);
        customerMarkerLabel = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL);
        // An absent flag restores as false, the same default initUI uses.
        shouldZoomToReport = savedInstanceState.getBoolean(SAVE_STATE_KEY_REPORT_ZOOM_FLAG,false);
    }

    @Override
    protected void onResendFinished() {

        super.onResendFinished();

    }

    /**
     * Draws a route as a new polyline; setCustomerMarkers asks for routes by passing this activity
     * to CRMGMapManager.getDirections.
     */
    @Override
    protected void onDirectionsFound(List<LatLng> routeList) {

        // Procedure during a map operation
        if(this.map == null){
            // A route that arrives before onMapReady has stored the map is dropped.
            return;
        }

        // Generate polyline options
        PolylineOptions polylineOptions = new PolylineOptions();

        // Check polyline coordinates
        List<LatLng> latLngList = Util.nullToEmptyTypeList(routeList);

        // An empty list returns before anything is removed, so the polyline drawn before stays on
        // the map.
        if(latLngList.size() == 0){
            return;
        }

        // Delete a polyline displayed on a map
        if(this.polyline != null){
            // Removing first keeps only one route on screen, replacing the route drawn for an
            // earlier position or travel mode.
            this.polyline.remove();
        }

        polylineOptions.addAll(latLngList);
        polylineOptions.color(MAP_POLYLINE_COLOR);
        polylineOptions.width(MAP_POLYLINE_WIDTH);
        // Geodesic segments follow the curve of the earth rather than straight screen lines.
        polylineOptions.geodesic(true);

        this.polyline = this.map.addPolyline(polylineOptions);
    }

    /**
     * Initialize UI
     */
    @Override
    protected void initUI() {

        super.initUI();

        setContentView(R.layout.activity_02_04_map);

        // The map fragment is declared in the layout just set, so it exists once setContentView
        // returns.
        this.mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map_fragment_map);

        this.navigationLayout = (FrameLayout)findViewById(R.id.map_layout_navigation);

        this.walkingButton = (ImageButton)findViewById(R.id.map_button_navigation_walking);

        this.drivingButton = (ImageButton)findViewById(R.id.map_button_navigation_driving);

        this.launchMapAppButton = (ImageButton)findViewById(R.id.map_button_launch_map_app);

        // Absent extras give null; these casts are unchecked, so each row is only known to be a
        // map when it is read.
        this.reportMarkerData = (List<Map<String, ?>>)getIntent().getSerializableExtra(EXTRA_KEY_REPORT_LIST);
        this.reportMarkerLabel = (Map<String, ?>)getIntent().getSerializableExtra(EXTRA_KEY_REPORT_LABEL);

        this.customerMarkerData = (Map<String, ?>)getIntent().getSerializableExtra(EXTRA_KEY_CUSTOMER_MAP);
        this.customerMarkerLabel = (Map<String, ?>)getIntent().getSerializableExtra(EXTRA_KEY_CUSTOMER_LABEL);
        this.shouldZoomToReport = getIntent().getBooleanExtra(EXTRA_KEY_REPORT_ZOOM_FLAG,false);

        // onMapReady runs later, after the intent extras are already stored in the fields above.
        this.mapFragment.getMapAsync(this);

        // Without customer data the walking and driving buttons are hidden, but INVISIBLE keeps
        // their space in the layout.
        if(this.customerMarkerData == null){

            this.transportationMode = null;

            this.navigationLayout.setVisibility(View.INVISIBLE);

        } else {

            // Walking is the starting mode, and the button images are set to match it.
            this.transportationMode = "walking";

            this.walkingButton.setImageResource(R.drawable.common_map_button_walking_on);
            this.drivingButton.setImageResource(R.drawable.common_map_button_driving_off);

            this.navigationLayout.setVisibility(View.VISIBLE);
        }

        // The launch button only appears when both customer data and customer captions exist; its
        // click handler reads customerMarkerData directly.
        if((this.customerMarkerData != null) && (this.customerMarkerLabel != null)){

            this.launchMapAppButton.setVisibility(View.VISIBLE);

        }

        TextView textViewTitle = (TextView)findViewById(R.id.common_action_bar_text_title);

        // The title reads as the current date string followed by the weekday string in
        // parentheses.
        textViewTitle.setText(String.format(
                Locale.JAPANESE,
                "%s (%s)",
                CRMDateTimeUtil.getCurrentDateString(),
                CRMDateTimeUtil.getCurrentDayOfTheWeekString()));
    }

    /**
     * Set the event handler for the right-hand button of the action bar
     */
    @Override
    protected void setActionBarRightButton() {

        // The right-hand action bar button shows a toast and recenters on the last known location;
        // if there is no fix yet, the camera does not move.
        Button rightButton = (Button)findViewById(R.id.common_action_bar_button_right);

        rightButton.setBackgroundResource(R.drawable.ic_current_location);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setToastMessage(getString(R.string.map_text_current_location));
                showToastMessage();

                moveToCurrentLocation();
            }
        });
    }

    /**
     * Create a location callback
     *
     * @return {@link LocationCallback}
     */
    @Override
    public LocationCallback createLocationCallback() {

        // Gives the base location service this screen's callback, which redraws markers, camera
        // and zoom on each location result.
        return new S02_04_MapActivity_LocationCallback(this);
    }

    /**
     * Event handler - Ready to draw a map
     *
     * @param googleMap {@link GoogleMap}
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        // Gestures are set up only after a map has been received.
        if (this.map != null) {

            // Set map UI
            UiSettings uiSettings = this.map.getUiSettings();

            // Only scrolling and pinch zoom stay on; with rotation and tilt off, the map stays
            // north-up and flat.
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);

            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);

            uiSettings.setCompassEnabled(false);
            uiSettings.setIndoorLevelPickerEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

            // Zoom is set before centering because newLatLng changes only the target and keeps the
            // zoom level.
            CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            this.map.moveCamera(defaultZoom);

            // Set the map position to the last event.
            Location lastLocation = getLastKnownLocation();

            if (lastLocation != null) {

                // Centers on the last fix; without one the camera keeps its default position and
                // no current location marker is drawn yet.
                CameraUpdate moveCamera = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
                this.map.moveCamera(moveCamera);

                // Update and display the current position.
                updateCurrentLocationMarker();
            }

            this.map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

            // Report rows take precedence when both data sets are present. In customer mode,
            // setCustomerMarkers clears the whole map on its first call, which removes the current
            // location marker added just above, so updateCurrentLocationMarker runs again
            // afterwards.
            if(this.reportMarkerData != null){

                setReportMarkers();

            } else if(this.customerMarkerData != null){

                // Display customer data.
                setCustomerMarkers();

                // Update and display the current position.
                updateCurrentLocationMarker();
            }

            // Listeners are registered after the markers are placed, so the first click already
            // finds reportMarkerList filled.
            this.map.setOnMarkerClickListener(this);
            this.map.setOnInfoWindowClickListener(this);
            this.map.setOnMapLoadedCallback(this);
        }
    }

    /**
     * Called once the visible map content has loaded; it only records that in hasMapLoaded.
     */
    @Override
    public void onMapLoaded() {

        // Process executed when the map content has finished loading.
        this.hasMapLoaded = true;
    }

    /**
     * Event handler - Click on the information window
     *
     * @param marker {@link Marker}
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        // In report mode, the marker's position in reportMarkerList is also its row index in
        // reportMarkerData, because setReportMarkers keeps the two lists aligned.
        if((this.reportMarkerData != null) && (this.reportMarkerList != null)) {

            int positionIndex = this.reportMarkerList.indexOf(marker);
            int operationType = Util.toNumber(this.reportMarkerData.get(positionIndex).get("OperationType")).intValue();

            // Only start and end operation rows open the report detail; a tap on any other
            // report's window does nothing.
            if((operationType == getResources().getInteger(R.integer.operation_type_start))
                    || (operationType == getResources().getInteger(R.integer.operation_type_end))){

                // Start S02_05_ReportDetailActivity
                String reportUUID = (String)this.reportMarkerData.get(positionIndex).get("ReportUUID");

                // The detail screen receives the report UUID under a fixed key string.
                Intent intent = new Intent(this, S02_05_ReportDetailActivity.class);

                intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
                startActivity(intent);
            }

        } else if(this.customerMarkerData != null){

            // Start S03_02_CustomerDetailActivity
            Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);

            // Missing customer UUIDs are sent as blank strings, so the detail screen gets both
            // extras in every case.
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", Util.nullToBlank((String)this.customerMarkerData.get("CustomerCompanyUUID")));
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", Util.nullToBlank((String)this.customerMarkerData.get("CustomerBranchUUID")));

            startActivity(intent);
        }
    }

    /**
     * Event handler - Click on a marker
     *
     * @param marker {@link Marker}
     * @return The result is consumed, or if not, false is returned.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // Markers are compared by id. Returning true consumes the click, so the current location
        // marker opens no info window and the camera stays where it is.
        if(this.currentLocationMarker != null && this.currentLocationMarker.getId().equals(marker.getId())){
            // Procedure when the user's current location is clicked
            return true;

        } else if(this.reportMarkerList != null && this.reportMarkerList.contains(marker)) {

            // Procedure when a report marker is clicked

            // Display the information window.
            marker.showInfoWindow();

            // Get the location where the map screen was clicked.
            Point tapPoint = this.map.getProjection().toScreenLocation(marker.getPosition());

            // Move the center coordinates to a coordinate 20dp higher than the clicked location.
            int markerPaddingPixcel = CRMSystemPropertyUtil.getPixcelFromDP(MAP_REPORT_MARKER_PADDING_DP);

            // Screen y grows downward, so subtracting moves the point up: a marker at y=800 with
            // 40 px of padding gives 760, and centering on 760 leaves the marker 40 px below
            // centre with its window above it.
            tapPoint.y = tapPoint.y - markerPaddingPixcel;

            // Get the corresponding Latlng.
            LatLng tapLatLng = this.map.getProjection().fromScreenLocation(tapPoint);

            // Animate the camera to the set Latlng.
            CameraUpdate cameraPosition = CameraUpdateFactory.newLatLng(tapLatLng);

            // The point is converted back to a map coordinate with the current projection before
            // the camera is animated there.
            this.map.animateCamera(cameraPosition);

            // Click the marker && displays the information window on the selected marker.
            return true;

        } else {
            // Returning false lets the map do its default, which opens the marker's info window
            // and centers on it; the customer marker takes this path.
            return false;
        }
    }

    /**
     * Event handler - Tap on the "Walk" button
     *
     * @param view
     */
    public void onWalkingButtonClicked(View view) {

        // The buttons do nothing until onMapReady has stored the map.
        if(this.map == null){
            return;
        }

        // The new mode is read by setCustomerMarkers, which requests a fresh walking route; the
        // building marker is not added again because customerMarkerList is already filled.
        this.transportationMode = "walking";

        // Change the background.
        this.walkingButton.setImageResource(R.drawable.common_map_button_walking_on);
        // Then the current location marker is refreshed, and the zoom is refit over the customer
        // marker and the last fix.
        this.drivingButton.setImageResource(R.drawable.common_map_button_driving_off);

        // Display customer points
        setCustomerMarkers();

        // Update the current position
        updateCurrentLocationMarker();

        // Adjust map zoom
        CRMGMapManager.adjustMapZoomForMarkers(this.customerMarkerList, getLastKnownLocation(), this.map);
    }

    /**
     * Event handler - Tap on the "Car" button
     *
     * @param view
     */
    public void onDrivingButtonClicked(View view) {

        // Same sequence as the walking handler, with "driving" as the mode passed to the
        // directions request.
        if(this.map == null) {
            return;
        }

        this.transportationMode = "driving";

        // Change the background.
        this.walkingButton.setImageResource(R.drawable.common_map_button_walking_off);
        this.drivingButton.setImageResource(R.drawable.common_map_button_driving_on);

        // Display customer points
        setCustomerMarkers();

        // Update the current location
        updateCurrentLocationMarker();

        // Adjust map zoom
        CRMGMapManager.adjustMapZoomForMarkers(this.customerMarkerList, getLastKnownLocation(), this.map);
    }

    /**
     * Event handler - Tap on the "Launch map app" button
     *
     * @param view
     */
    public void onLaunchMapAppButtonClicked(View view){

        // Launch the Google Map Application
        Float customerLat = Util.toNumber(this.customerMarkerData.get("Lat"), 0f).floatValue();
        // Coordinates fall back to the 0f default passed to Util.toNumber, and are narrowed to
        // float before LatLng widens them back to double.
        Float customerLng = Util.toNumber(this.customerMarkerData.get("Lng"), 0f).floatValue();

        // Hands the customer position to CRMGMapManager.openMapApp, which receives this activity
        // for the launch.
        CRMGMapManager.openMapApp(new LatLng(customerLat, customerLng), this);
    }

    /**
     * Display the report location
     */
    private void setReportMarkers() {

        // Called from onMapReady; it does nothing without a map or with no rows.
        if(this.map == null){
            return;
        }

        if((this.reportMarkerData == null) || (this.reportMarkerData.size() == 0)){
            return;
        }

        // A new list on every call, filled in step with the surviving rows below.
        this.reportMarkerList = new ArrayList<>();

        ListIterator<Map<String, ?>> iterator = this.reportMarkerData.listIterator();

        // Set the polyline
        PolylineOptions polylineOptions = new PolylineOptions();

        while(iterator.hasNext()){

            Map<String, ?> reportData = iterator.next();

            if(reportData == null || reportData.size() == 0){

                // Removing through the iterator deletes the row from reportMarkerData itself, so
                // data and markers stay index-aligned: rows [A, empty, B] become data [A, B] and
                // markers [mA, mB]. The pruned list is also the one later saved to the bundle.
                iterator.remove();
                continue;

            } else {

                // A missing Lat or Lng falls back to the 0f default passed to Util.toNumber.
                Float lat = Util.toNumber(reportData.get("Lat"), 0f).floatValue();
                Float lng = Util.toNumber(reportData.get("Lng"), 0f).floatValue();

                LatLng location = new LatLng(lat, lng);

                String markerColor = (String)reportData.get("Color");
                // The marker icon is chosen from the row's Color value, with common_marker_0041ff
                // passed as the default resource.
                int resourceID = CRMGMapManager.getMarkerResourceID(markerColor, R.drawable.common_marker_0041ff);

                MarkerOptions options = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(resourceID));

                // Add a point
                polylineOptions.add(location);

                // Add a marker & keep it for comparison with the information window
                this.reportMarkerList.add(this.map.addMarker(options));
            }
        }

        // The path joins the report points in list order.
        polylineOptions.color(MAP_POLYLINE_COLOR);
        polylineOptions.width(MAP_POLYLINE_WIDTH);
        polylineOptions.geodesic(true);

        // Kept in the field, so a later onDirectionsFound would remove this path before drawing a
        // route.
        this.polyline = this.map.addPolyline(polylineOptions);
    }

    /**
     * Set customer location coordinates on the map
     */
    private void setCustomerMarkers() {

        if(this.map == null){
            return;
        }

        // Without customer data, nothing is drawn and no route is requested.
        if((this.customerMarkerData == null) || (this.customerMarkerData.size() == 0)){
            return;
        }

        LatLng location = new LatLng(Util.toNumber(this.customerMarkerData.get("Lat"), 0f).floatValue(), Util.toNumber(this.customerMarkerData.get("Lng"), 0f).floatValue());

        // Add markers
        if((this.customerMarkerList == null) || (this.customerMarkerList.size() == 0)) {

            // clear removes every marker and polyline, including the current location marker and
            // any earlier route. It runs only while customerMarkerList is null or empty, so later
            // calls keep the building marker.
            this.map.clear();

            this.customerMarkerList = new ArrayList<>();

            String markerColor = (String)this.customerMarkerData.get("Color");
            // The building icon is chosen from the row's Color value, with common_building_default
            // passed as the default resource.
            int resourceID = CRMGMapManager.getBuildingMarkerResourceID(markerColor, R.drawable.common_building_default);

            MarkerOptions options = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(resourceID));

            this.customerMarkerList.add(this.map.addMarker(options));
        }

        // Set the path
        Location start = getLastKnownLocation();

        // With no fix, no route is requested; the next location result calls this method again.
        if(start != null){

            LatLng origin = new LatLng(start.getLatitude(), start.getLongitude());
            LatLng dest = location;

            // Every call requests a route, so each location update and each mode change asks for
            // directions again using the current transportationMode.
            CRMGMapManager.getDirections(origin, dest, this.transportationMode, this);
        }
    }

    /**
     * Move map to the current location
     */
    private void moveToCurrentLocation() {

        // Move the map position based on the most recent event results.
        Location location = getLastKnownLocation();

        // Without a fix, the camera and marker are left as they are.
        if(location == null){
            return;
        }

        // Procedure during a map operation
        if(this.map == null){
            return;
        }

        CameraUpdate moveCamera = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude()));
        // Animated, unlike the instant move in onMapReady, because this runs on user taps and
        // location updates.
        this.map.animateCamera(moveCamera);

        // Update and display the current position.
        updateCurrentLocationMarker();
    }

    /**
     * Update the user's current location marker
     */
    private void updateCurrentLocationMarker(){

        // Uses the same last known location that the camera code reads.
        Location location = getLastKnownLocation();

        if(location == null){
            return;
        }

        // Procedure during a map operation
        if(this.map == null){
            return;
        }

        // Delete an already-set marker.
        if(this.currentLocationMarker != null){
            // Removing a marker that map.clear has already taken away leaves the map unchanged, so
            // this is done whenever the field is set.
            this.currentLocationMarker.remove();
        }

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(location.getLatitude(),location.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.common_marker_current_location));

        // The new marker replaces the field, so the next call removes this one.
        this.currentLocationMarker = this.map.addMarker(options);
    }

    /**
     * Set the information window item
     */
    private static class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * A weak reference lets the activity be collected even while the map still holds this
         * adapter.
         */
        private final WeakReference<S02_04_MapActivity> activity;

        public MapInfoWindowAdapter(S02_04_MapActivity aActivity){

            this.activity = new WeakReference<>(aActivity);
        }

        /**
         * A non-null view here replaces the whole info window; when this returns null, the map
         * asks getInfoContents and then falls back to its default window.
         */
        @Override
        public View getInfoWindow(Marker marker) {

            View dataView = null;

            // Customer data is checked first, so in customer mode every marker that opens a window
            // gets the customer layout.
            if((this.activity.get().customerMarkerData != null) && (this.activity.get().customerMarkerData.size() > 0)){

                // Inflating against a throwaway LinearLayout with attachToRoot false resolves the
                // root layout params without adding the view anywhere.
                dataView = LayoutInflater.from(this.activity.get()).inflate(R.layout.activity_common_map_info_window_customer, new LinearLayout(this.activity.get()), false);

                Map<String, ?> customersMap = this.activity.get().customerMarkerData;
                // Without the label extra the captions are blank.
                Map<String, ?> label = (this.activity.get().customerMarkerLabel != null)? this.activity.get().customerMarkerLabel : new HashMap<String, Object>();

                TextView customerCompanyNameLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_company_name_label);
                // The company and branch captions come from system property labels, not from
                // customerMarkerLabel.
                customerCompanyNameLabelTextView.setText(Util.nullToBlank(CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));

                TextView customerCompanyNameTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_company_name);
                customerCompanyNameTextView.setText(Util.nullToBlank((String)customersMap.get("CustomerCompanyName")));

                TextView customerBranchNameLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_branch_name_label);
                customerBranchNameLabelTextView.setText(Util.nullToBlank(CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer_branch")));

                TextView customerBranchNameTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_branch_name);
                customerBranchNameTextView.setText(Util.nullToBlank((String)customersMap.get("CustomerBranchName")));

                TextView customerAddressLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_address_label);
                String customerBranchLabel = Util.nullToBlank((String)label.get("LblCustomerBranchAddress"));
                String customerCompanyLabel = Util.nullToBlank((String)label.get("LblCustomerAddress"));
                // A blank branch address caption falls back to the company caption: a blank branch
                // caption with a company caption of "Address" shows "Address".
                String addressLabel = Util.nullToBlank((Util.nullToBlank(customerBranchLabel).length() == 0)? customerCompanyLabel : customerBranchLabel);
                customerAddressLabelTextView.setText(Util.nullToBlank(addressLabel));

                TextView customerAddressTextView = (TextView)dataView.findViewById(R.id.map_info_window_customer_address);
                customerAddressTextView.setText(Util.nullToBlank((String)customersMap.get("Address")));

            } else if((this.activity.get().reportMarkerData != null) && (this.activity.get().reportMarkerList.contains(marker))){

                dataView = LayoutInflater.from(this.activity.get()).inflate(R.layout.activity_common_map_info_window_report, new LinearLayout(this.activity.get()), false);

                Map<String, ?> reportsMap = this.activity.get().reportMarkerData.get(this.activity.get().reportMarkerList.indexOf(marker));
                Map<String, ?> label = (this.activity.get().reportMarkerLabel != null)? this.activity.get().reportMarkerLabel : new HashMap<String, Object>();

                TextView reportReporterNameTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_reporter_name);
                reportReporterNameTextView.setText(CRMSystemPropertyUtil.getReporterName(reportsMap));

                TextView reportStartDateLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_start_date_label);
                String startDateLabel = Util.nullToBlank((String)label.get("LblReportStart"));
                reportStartDateLabelTextView.setText(startDateLabel);

                TextView reportStartDateTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_start_date);
                String executionStartTimezoneString = (String)reportsMap.get("StartOperationExecutedAtTZ");
                executionStartTimezoneString = Util.nullToBlank(executionStartTimezoneString);
                // The stored time string is parsed, converted from UTC using the row's time zone
                // string, and formatted; the field then shows the date followed by that zone
                // string.
                String startDateString = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String)reportsMap.get("StartOperationExecutedAt"))), executionStartTimezoneString));
                startDateString = Util.nullToBlank(startDateString);
                reportStartDateTextView.setText(String.format(Locale.JAPANESE, "%s %s", startDateString, executionStartTimezoneString));

                TextView reportEndDateLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_end_date_label);
                String endDateLabel = Util.nullToBlank((String)label.get("LblReportEnd"));
                reportEndDateLabelTextView.setText(endDateLabel);

                TextView reportEndDateTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_end_date);
                String executionEndTimezoneString = (String)reportsMap.get("EndOperationExecutedAtTZ");
                executionEndTimezoneString = Util.nullToBlank(executionEndTimezoneString);
                // End time goes through the same parse, convert and format chain, using the end
                // zone string.
                String endDateString = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String)reportsMap.get("EndOperationExecutedAt"))), executionEndTimezoneString));
                endDateString = Util.nullToBlank(endDateString);
                reportEndDateTextView.setText(String.format(Locale.JAPANESE, "%s %s", endDateString, executionEndTimezoneString));

                TextView reportCompanyNameLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_company_name_label);
                String companyNameLabel = Util.nullToBlank((String)label.get("LblReportVisited"));
                reportCompanyNameLabelTextView.setText(companyNameLabel);

                TextView reportCompanyNameTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_company_name);
                String reportedCompanyName = Util.nullToBlank((String)reportsMap.get("CustomerCompanyName"));
                String reportedBranchName = Util.nullToBlank((String)reportsMap.get("CustomerBranchName"));
                // A branch name is added in parentheses when present, such as "Acme (North)";
                // otherwise only the company name is shown.
                String companyName = (reportedBranchName.length() > 0)?String.format(Locale.JAPANESE, "%s (%s)", reportedCompanyName, reportedBranchName) : reportedCompanyName;
                reportCompanyNameTextView.setText(companyName);

                TextView reportAddressLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_address_label);
                String addressLabel = Util.nullToBlank((String)label.get("LblReportAddress"));
                reportAddressLabelTextView.setText(addressLabel);

                TextView reportAddressTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_address);
                String reportedAddress = Util.nullToBlank((String)reportsMap.get("ReportAddress"));
                reportAddressTextView.setText(reportedAddress);

                TextView reportActionLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_action_label);
                String actionLabel = Util.nullToBlank((String)label.get("LblReportPurpose"));
                reportActionLabelTextView.setText(actionLabel);

                TextView reportActionTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_action);
                String reportTypeName = Util.nullToBlank((String)reportsMap.get("ReportTypeName"));
                String reportOperationTypeName = Util.nullToBlank((String)reportsMap.get("OperationTypeName"));
                // Report type and operation type names are joined with no separator.
                String action = reportTypeName + reportOperationTypeName;
                reportActionTextView.setText(action);

                TextView reportPhotoLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_photo_label);
                String photoLabel = Util.nullToBlank((String)label.get("LblReportPicture"));
                reportPhotoLabelTextView.setText(photoLabel);

                TextView reportPhotoTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_photo);
                Number imageFlag = Util.toNumber(reportsMap.get("ImageFlag"));
                // Only a flag of 1 shows the attached text; any other value shows none.
                if(imageFlag.intValue() == 1){
                    reportPhotoTextView.setText(R.string.info_window_report_photo_attached);
                } else {
                    reportPhotoTextView.setText(R.string.info_window_report_photo_none);
                }

                TextView reportCommentLabelTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_comment_label);
                String commentLabel = Util.nullToBlank((String)label.get("LblReportComment"));
                reportCommentLabelTextView.setText(commentLabel);

                TextView reportCommentTextView = (TextView)dataView.findViewById(R.id.map_info_window_report_comment);
                String comment = Util.nullToBlank((String)reportsMap.get("Comment"));
                reportCommentTextView.setText(comment);
            }

            // Null when no branch matched, and the map then uses its default window.
            return dataView;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Only consulted when getInfoWindow returns null; returning null here leaves the
            // default window.
            return null;
        }
    }

    /**
     * Business-specific implementation of the location change callback
     */
    protected static class S02_04_MapActivity_LocationCallback extends BaseLocationCallback {

        /**
         * Weak, like the adapter's reference, so a pending location callback does not keep the
         * activity alive.
         */
        private WeakReference<S02_04_MapActivity> activity;

        public S02_04_MapActivity_LocationCallback(S02_04_MapActivity aClass) {

            // The base callback also receives the activity.
            super(aClass);

            this.activity = new WeakReference<S02_04_MapActivity>(aClass);
        }

        @Override
        public void onLocationResult(LocationResult locationResult){

            // The base class handles the result first; the redraw below reads the last known
            // location through getLastKnownLocation.
            super.onLocationResult(locationResult);

            // In customer mode, each new position asks for a fresh route from that position.
            if(this.activity.get().customerMarkerData != null) {

                // Display customer points
                this.activity.get().setCustomerMarkers();
            }

            // Update the current location
            this.activity.get().updateCurrentLocationMarker();

            // Move map position
            this.activity.get().moveToCurrentLocation();

            // Adjust map zoom
            if(this.activity.get().customerMarkerData != null) {

                // The zoom is refit over the customer marker and the last fix after the camera has
                // moved, so both stay in view.
                CRMGMapManager.adjustMapZoomForMarkers(this.activity.get().customerMarkerList, this.activity.get().getLastKnownLocation(), this.activity.get().map);

            }else if(this.activity.get().shouldZoomToReport){

                // Report markers are refit only when the caller set the zoom flag; otherwise the
                // zoom stays where the user left it.
                CRMGMapManager.adjustMapZoomForMarkers(this.activity.get().reportMarkerList, this.activity.get().getLastKnownLocation(), this.activity.get().map);

            }
        }
    }
}
