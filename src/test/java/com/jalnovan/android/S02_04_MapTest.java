/*
 * Exercises the map screen under Robolectric against a stub server, in its two modes: a list of
 * history rows passed as the REPORT_LIST extra, drawn as point markers joined by one polyline, and
 * a single customer passed as CUSTOMER_MAP, routed from a delivered location fix through a second
 * stub server that answers direction requests. Every test logs in during setUp, builds an intent
 * whose extra keys carry the prefix P, opens the screen, reaches its GoogleMap through the map
 * fragment, then clicks markers and info windows and checks what was shown or which intent was
 * started.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_04_MapTest {
    /**
     * Prefix shared by every extra key the map screen reads, so "REPORT_LIST" becomes the full key
     * by concatenation.
     */
    private static final String P = "com.jalnovan.android.S02_04_MapActivity.";
    private StubServer server;

    /**
     * Starts a fresh stub server and waits until the login screen has started its next screen, so
     * each test begins logged in.
     */
    @Before
    public void setUp() throws Exception {
        server = startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Both modes draw into the same fragment, so one lookup by R.id.map_fragment_map serves every
     * test.
     */
    private static GoogleMap mapOf(S02_04_MapActivity screen) {
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_fragment_map)).getGoogleMap();
    }

    /**
     * Copied out of Map.of, which cannot be changed, so the side-prefixed keys can be added and
     * the row is a HashMap that can travel in an ArrayList extra; the shared OperationType is
     * stored as a double while the side-prefixed one stays an int.
     */
    private static HashMap<String, Object> historyRow(String reportUUID, int type, String side, String address, double lat, double lng) {
        // a row of today's history as Top passes it on (Top's onMapButtonClicked)
        HashMap<String, Object> row = new HashMap<>(Map.of("ReportUUID", reportUUID, "OperationType", (double) type,
                "OperationName", side.equals("Start") ? "チェックイン" : "チェックアウト", "Address", address, "Lat", lat, "Lng", lng,
                "UserFirstName", "太郎", "UserLastName", "山田", "ReportTypeName", "訪問", "Color", "FF2800"));
        // The side picks the key family, e.g. side "End" with type 4 yields EndOperationType = 4,
        // EndOperationExecutedAt and EndOperationExecutedAtTZ; any side other than "Start" also
        // takes the second OperationName.
        row.put(side + "OperationType", type);
        row.put(side + "OperationExecutedAt", "2024/05/01 01:00:00");
        row.put(side + "OperationExecutedAtTZ", "Asia/Tokyo");
        row.put("ReportAddress", address);
        return row;
    }

    /** J28: today's points as markers joined by a red line; a point's window shows its address and opens the report. */
    @Test
    public void showsReportPointsAndRouteAndOpensAReport() {
        // Start and end rows of the same report r-1 at two different coordinates, which should
        // give two markers and a polyline of two points.
        ArrayList<Map<String, Object>> reports = new ArrayList<>(List.of(
                historyRow("r-1", 3, "Start", "東京都千代田区丸の内1-9-1", 35.6812, 139.7671),
                historyRow("r-1", 4, "End", "東京都千代田区丸の内2-7-3", 35.6795, 139.764)));
        // REPORT_LABEL supplies the caption for the address field; the next test leaves it out to
        // check the caption comes out blank.
        Intent intent = new Intent().putExtra(P + "REPORT_LIST", reports)
                .putExtra(P + "REPORT_LABEL", new HashMap<>(Map.of("LblReportAddress", "住所")));
        S02_04_MapActivity screen = open(S02_04_MapActivity.class, intent);
        GoogleMap map = mapOf(screen);
        assertEquals(2, map.getMarkers().size());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // Index 1 is expected to hold the end row's marker, since its window must show the second
        // address.
        Marker end = map.getMarkers().get(1);
        map.performMarkerClick(end);
        assertEquals("東京都千代田区丸の内2-7-3", ((TextView) map.getInfoWindowView().findViewById(R.id.map_info_window_report_address)).getText().toString());
        map.performInfoWindowClick(end);
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("r-1", next.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
    }

    /** Without the label extra a point's window still opens, its captions blank: a report's, then a customer's. */
    @Test
    public void opensAWindowWithoutLabels() {
        // Only REPORT_LIST is set, with one start row.
        Intent reports = new Intent().putExtra(P + "REPORT_LIST",
                new ArrayList<>(List.of(historyRow("r-1", 3, "Start", "東京都千代田区丸の内1-9-1", 35.6812, 139.7671))));
        GoogleMap map = mapOf(open(S02_04_MapActivity.class, reports));
        map.performMarkerClick(map.getMarkers().get(0));
        assertEquals("東京都千代田区丸の内1-9-1", ((TextView) map.getInfoWindowView().findViewById(R.id.map_info_window_report_address)).getText().toString());
        assertEquals("", ((TextView) map.getInfoWindowView().findViewById(R.id.map_info_window_report_address_label)).getText().toString());

        // A copy of the store's branch, so the extra does not share the store's map.
        Intent customer = new Intent().putExtra(P + "CUSTOMER_MAP", new HashMap<>(server.store().branch("b2000000-0000-4000-8000-000000000002")));
        map = mapOf(open(S02_04_MapActivity.class, customer));
        map.performMarkerClick(map.getMarkers().get(0));
        assertEquals("東京都新宿区西新宿2-8-1", ((TextView) map.getInfoWindowView().findViewById(R.id.map_info_window_customer_address)).getText().toString());
    }

    /** J29: a walking route from the fix to the customer, a driving one on demand, re-centre, the maps app and the customer's detail. */
    @Test
    public void routesToACustomerWalkingOrDrivingAndHandsOff() throws Exception {
        // A second stub bound to port 8080 receives the direction requests; the finally block
        // stops it so the port is free for later tests even when an assertion fails.
        StubServer directions = StubServer.start(8080);
        try {
            // The company name is added to a copy; the branch as stored lacks it.
            Map<String, Object> branch = new HashMap<>(server.store().branch("b2000000-0000-4000-8000-000000000002"));
            branch.put("CustomerCompanyName", "東京商事株式会社");
            Intent intent = new Intent().putExtra(P + "CUSTOMER_MAP", (HashMap<String, Object>) branch)
                    .putExtra(P + "CUSTOMER_LABEL", new HashMap<>(Map.of("LblCustomerBranchAddress", "住所")));
            S02_04_MapActivity screen = open(S02_04_MapActivity.class, intent);
            GoogleMap map = mapOf(screen);
            // The navigation bar shows only in customer mode.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.map_layout_navigation).getVisibility());
            // The first fix triggers the walking route, which arrives in the background, hence the
            // wait for exactly one polyline.
            deliverLocation(screen, 35.6812, 139.7671);
            waitUntil(() -> map.getPolylines().size() == 1);
            int walkingPoints = map.getPolylines().get(0).getPoints().size();
            assertEquals(2, map.getMarkers().size());

            // Driving makes a second direction request; the wait also requires one polyline with
            // more points than the walking one, so the old line must have been replaced, not kept
            // beside the new one.
            screen.findViewById(R.id.map_button_navigation_driving).performClick();
            waitUntil(() -> directions.requests().size() == 2 && map.getPolylines().size() == 1
                    && map.getPolylines().get(0).getPoints().size() > walkingPoints);

            // The re-centre button is only checked to raise some toast.
            screen.findViewById(R.id.common_action_bar_button_right).performClick();
            assertNotNull(ShadowToast.getLatestToast());

            // The fix's coordinates go into saddr with six decimals, so 35.6812 appears as
            // 35.681200.
            screen.findViewById(R.id.map_button_launch_map_app).performClick();
            Intent maps = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, maps.getAction());
            assertTrue(maps.getDataString().contains("saddr=35.681200,139.767100"));

            // Marker 0 is expected to be the customer, since its window shows the branch address
            // and opens the customer detail.
            Marker customer = map.getMarkers().get(0);
            map.performMarkerClick(customer);
            assertEquals("東京都新宿区西新宿2-8-1", ((TextView) map.getInfoWindowView().findViewById(R.id.map_info_window_customer_address)).getText().toString());
            map.performInfoWindowClick(customer);
            Intent detail = waitForNextStarted(screen);
            assertEquals(S03_02_CustomerDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("b2000000-0000-4000-8000-000000000002", detail.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));
        } finally {
            directions.stop();
        }
    }
}
