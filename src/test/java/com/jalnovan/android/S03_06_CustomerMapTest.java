/*
 * Tests for the customer map screen, which shows the customers in the camera's view as markers,
 * reloads them after a pan, and colours them by a chosen setting with a legend. searchOnMap
 * reaches the map through mapAtTokyoStation for a given number of customers in view. markers,
 * markerAt, markerIcons and distinctPositions read the GoogleMap's markers, and takesPans reads
 * two private fields to tell when the screen will react to a camera move. Each pan is made only
 * after takesPans holds, and each wait after a pan checks takesPans again along with the markers,
 * so assertions do not run against a half-finished reload.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_06_CustomerMapTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        loginUser01();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private S03_06_CustomerMapActivity searchOnMap(int customersInView) {
        // The controller's get() returns the activity once the map search has placed the given
        // number of customers in view.
        return mapAtTokyoStation(server, customersInView).get();
    }

    private static List<Marker> markers(S03_06_CustomerMapActivity screen) {
        return googleMap(screen).getMarkers();
    }

    private static Marker markerAt(S03_06_CustomerMapActivity screen, double lat) {
        // Matches on latitude alone, within 1e-4 degrees, and returns the first match in
        // getMarkers order. The AssertionError names the latitude that was not found.
        for (Marker m : markers(screen)) if (Math.abs(m.getPosition().latitude - lat) < 1e-4) return m;
        throw new AssertionError("no marker at " + lat);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCustomersInViewOpensOneAndReloadsAfterPan() {
        S03_06_CustomerMapActivity screen = searchOnMap(2);
        GoogleMap map = googleMap(screen);
        Marker hq = markerAt(screen, 35.6812);
        // Each marker's icon carries a drawable resource id, so its colour is checked by comparing
        // ids.
        assertEquals(R.drawable.common_building_ff2800, hq.getIcon().getResourceId());

        // A marker click fills the info window view with that branch's company name and address. A
        // click on the info window opens the branch detail.
        map.performMarkerClick(markerAt(screen, 35.6795));
        View info = map.getInfoWindowView();
        assertEquals("丸の内工業株式会社", text(info, R.id.map_info_window_customer_company_name));
        assertEquals("東京都千代田区丸の内2-7-3", text(info, R.id.map_info_window_customer_address));
        map.performInfoWindowClick(markerAt(screen, 35.6795));
        Intent detail = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("b2000000-0000-4000-8000-000000000003",
                detail.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        // the user pans to Shinjuku (once the screen takes pans again): the map reloads the customers there
        waitUntil(() -> takesPans(screen));
        // The pan is made only after takesPans holds. A move made while hasAutoScrolled is still
        // set would be taken as the screen's own zoom-to-fit rather than a pan.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.6896, 139.6917)));
        // The reload is done when exactly one marker stands at the panned-to latitude.
        waitUntil(() -> takesPans(screen) && markers(screen).size() == 1 && Math.abs(markers(screen).get(0).getPosition().latitude - 35.6896) < 1e-4);

        // the fix for the current-location marker
        AppTestSupport.deliverLocation(screen, 35.69, 139.70);
        waitUntil(() -> markers(screen).size() == 2);
        assertEquals(R.drawable.common_marker_current_location, markerAt(screen, 35.69).getIcon().getResourceId());

        // a pan to Osaka reloads and finds no customer; the pan back to Shinjuku reloads them again
        LatLng shinjuku = map.getCameraPosition().target;
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.6937, 135.5023)));
        // An empty marker list here means the reload also removed the current-location marker.
        // Back at the saved point the test expects one marker, so that marker is not drawn again
        // without a new location.
        waitUntil(() -> takesPans(screen) && markers(screen).isEmpty());
        map.moveCamera(CameraUpdateFactory.newLatLng(shinjuku));
        waitUntil(() -> takesPans(screen) && markers(screen).size() == 1);
    }

    /**
     * The screen's own gates for a pan: the last load has ended (hasCustomerDataLoaded, its tasks through
     * onPostExecute) and the camera move of its own zoom-to-fit has been taken (hasAutoScrolled cleared).
     */
    private static boolean takesPans(S03_06_CustomerMapActivity screen) {
        // Both gates must hold: hasAutoScrolled must be false and the load flag must be set. The
        // generic getField unboxes the field as a Boolean.
        return !org.robolectric.util.ReflectionHelpers.<Boolean>getField(screen, "hasAutoScrolled")
                && AppTestSupport.screenLoaded(screen, "hasCustomerDataLoaded");
    }

    @Test
    public void coloursMarkersByASettingWithLegendAndSpreadsOverlapping() {
        // a second branch at the same point as Tokyo HQ, and a rank that differs from the branch colour
        Map<String, Object> twin = new LinkedHashMap<>(server.store().branch(BRANCH_TOKYO_HQ));
        twin.put("CustomerBranchUUID", "b2000000-0000-4000-8000-0000000000a1");
        twin.put("CustomerBranchName", "本社別館");
        twin.put("CustomItem", new LinkedHashMap<>(Map.of("rank", 2)));
        server.store().branches.add(twin);
        S03_06_CustomerMapActivity screen = searchOnMap(3);

        View colour = screen.findViewById(R.id.customer_map_button_color_conf);
        // The colour button is enabled only once loading is done. The handler is then called
        // directly, and the dialog it opens lists four settings.
        waitUntil(colour::isEnabled);
        screen.onColorConfButtonClicked(colour);
        ListView settings = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customer_map_color_conf_list);
        assertEquals(4, settings.getAdapter().getCount());
        settings.performItemClick(null, 1, 1);   // ランク別
        View legendButton = screen.findViewById(R.id.customer_map_button_color_info);
        // Enabling of the legend button and the select-list request are checked before the
        // markers, which must show the rank-based icon id for the added branch.
        waitUntil(legendButton::isEnabled);
        assertTrue(server.requests().contains("ws_get_customer_branch_custom_item_select_list"));
        waitUntil(() -> markers(screen).size() == 3 && markerIcons(screen).contains(R.drawable.common_building_faf500));

        screen.onColorInfoButtonClicked(legendButton);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.customer_map_layout_color_info).getVisibility());
        assertEquals("ランク別", text(screen.getWindow().getDecorView(), R.id.customer_map_color_info_title));
        ListView legend = screen.findViewById(R.id.customer_map_color_info_list);
        // The legend holds three rows for the rank setting.
        assertEquals(3, legend.getAdapter().getCount());
        assertEquals("B", text(legend.getAdapter().getView(1, null, legend), R.id.customer_map_color_info_list_row_info_name));

        // the spread toggle moves one of the two markers at the same point
        screen.onDisplaceButtonClicked(screen.findViewById(R.id.customer_map_button_displace));
        waitUntil(() -> markers(screen).size() == 3 && distinctPositions(screen) == 3);

        // a setting by last report type asks for the report types
        screen.onColorConfButtonClicked(colour);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customer_map_color_conf_list))
                .performItemClick(null, 3, 3);
        waitUntil(() -> server.requests().contains("ws_get_report_type_list") && legend.getAdapter().getCount() == 3
                && "最終訪問種別".equals(text(screen.getWindow().getDecorView(), R.id.customer_map_color_info_title)));
    }

    private static List<Integer> markerIcons(S03_06_CustomerMapActivity screen) {
        List<Integer> icons = new ArrayList<>();
        // Icon ids are collected in marker order, and may repeat.
        for (Marker m : markers(screen)) icons.add(m.getIcon().getResourceId());
        return icons;
    }

    private static int distinctPositions(S03_06_CustomerMapActivity screen) {
        List<String> seen = new ArrayList<>();
        for (Marker m : markers(screen)) {
            // A position is the exact text of both doubles, so two markers count as one position
            // only when both coordinates are exactly equal.
            String p = m.getPosition().latitude + "," + m.getPosition().longitude;
            if (!seen.contains(p)) seen.add(p);
        }
        return seen.size();
    }
}
