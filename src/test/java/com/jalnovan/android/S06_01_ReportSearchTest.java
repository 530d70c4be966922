/*
 * Robolectric tests of the report search form, the report map it starts, and the report list
 * reached from that map, all against a StubServer holding two of today's visits for user01.
 * openSearch builds the form and waits for its meta-info call and its loadDataTask. Tests set
 * criteria through picker dialogs and through results returned by hand. They then run a search and
 * open the map. Each map reload is tracked by counting ws_get_report_list calls together with
 * mapSettled. A last test removes the network's validated capability and checks that the form
 * shows the bad-reception alert without calling the server.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

/** Report search (S06_01), its map (S06_02) and list (S06_03). */
@RunWith(RobolectricTestRunner.class)
public class S06_01_ReportSearchTest {
    static final String USER01 = "a1000000-0000-4000-8000-000000000001";
    private StubServer server;
    private ActivityController<S06_01_ReportSearchActivity> controller;
    private S06_01_ReportSearchActivity screen;
    /**
     * Report id of the first visit, which the map's marker must open.
     */
    private String visitTokyo;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        visitTokyo = addVisitToday(server, USER01, "b2000000-0000-4000-8000-000000000001", 20, true);
        addVisitToday(server, USER01, "b2000000-0000-4000-8000-000000000003", 10, true);
        loginToTop();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    private void openSearch() {
        controller = Robolectric.buildActivity(S06_01_ReportSearchActivity.class, new Intent()).setup();
        screen = controller.get();
        // Both must hold: the meta-info request reached the server, and the form's load task has
        // ended.
        waitUntil(() -> calls(server, "ws_get_report_meta_info") >= 1 && loadEnded(screen));
    }

    /** The search screen's own load (labels, saved searches) has run to its end. */
    private static boolean loadEnded(S06_01_ReportSearchActivity screen) {
        // True once the form's named load task has run to its end, as reported by AppTestSupport.
        return taskFinished(screen, "loadDataTask");
    }

    /** The map's own state: its last reload has run to its end and the camera move of its zoom-to-fit is taken. */
    private static boolean mapSettled(S06_02_ReportMapActivity map) {
        // Reads a private field by reflection, so renaming hasAutoScrolled breaks this check only
        // at run time.
        return taskFinished(map, "reloadMarkersTask") && !org.robolectric.util.ReflectionHelpers.<Boolean>getField(map, "hasAutoScrolled");
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void setsSearchCriteria() {
        openSearch();
        waitForCalls(server, "ws_get_report_search_save_list", 1);
        // The start date defaults to today.
        assertEquals(today().format(stubserver.Store.DATE), text(screen, R.id.report_search_text_start_date));
        // "no selection" plus the three actions, and plus the one saved search
        assertEquals(4, ((Spinner) screen.findViewById(R.id.report_search_spinner_action)).getAdapter().getCount());
        // The refinement spinner fills later than the action spinner, so its two entries are
        // waited for.
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.report_search_spinner_refinement)).getAdapter().getCount() == 2);

        // the optional finish date: picked, then cleared
        String notSelected = text(screen, R.id.report_search_text_finish_date);
        screen.findViewById(R.id.report_search_text_finish_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming without moving the picker sets the finish date to today.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today().format(stubserver.Store.DATE), text(screen, R.id.report_search_text_finish_date));
        screen.findViewById(R.id.report_search_text_finish_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notSelected, text(screen, R.id.report_search_text_finish_date));

        // company, then branch, then a person of that branch
        screen.findViewById(R.id.report_search_button_set_customer_company).performClick();
        ShadowActivity.IntentForResult company = shadowOf(screen).getNextStartedActivityForResult();
        // Company, branch and person pickers are started with request codes 5, 6 and 15.
        assertEquals(5, company.requestCode);
        returnResult(controller, company.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社"));
        assertEquals("東京商事株式会社", text(screen, R.id.report_search_text_customer_company_name_set_label));
        // The person button stays disabled until a branch has been set.
        assertTrue(!screen.findViewById(R.id.report_search_button_set_customer).isEnabled());
        screen.findViewById(R.id.report_search_button_set_customer_branch).performClick();
        ShadowActivity.IntentForResult branch = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(6, branch.requestCode);
        String p = "com.jalnovan.android.CustomerBranchSettingActiviy.";
        returnResult(controller, branch.intent, Activity.RESULT_OK, new Intent()
                .putExtra(p + "SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra(p + "SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000001")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_NAME", "本社"));
        assertEquals("本社", text(screen, R.id.report_search_text_customer_branch_name_set_label));
        screen.findViewById(R.id.report_search_button_set_customer).performClick();
        ShadowActivity.IntentForResult person = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(15, person.requestCode);
        // The person picker receives the branch chosen just before.
        assertEquals("b2000000-0000-4000-8000-000000000001",
                person.intent.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID"));
    }

    @Test
    public void searchesAndOpensAReportFromTheMapAndTheList() {
        openSearch();
        screen.findViewById(R.id.report_search_button_search).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(S06_02_ReportMapActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(today().format(stubserver.Store.DATE), search.getStringExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_START_DATE"));
        // The -1 default tells a missing extra apart from the 0 the form sends when no action is
        // picked.
        assertEquals(0, search.getIntExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_REPORT_TYPE_ID", -1));

        // a fix in Tokyo brings the map there; after the pause it shows today's two reports and the current location
        int loads = calls(server, "ws_get_report_list");
        S06_02_ReportMapActivity map = open(S06_02_ReportMapActivity.class, search);
        GoogleMap gmap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.report_map_fragment_map)).getGoogleMap();
        // the fix comes once the map's own loads are over: the one after its resend, and the one its
        // reload timer starts after the first camera idle (the zoom of onMapReady)
        waitUntil(() -> calls(server, "ws_get_report_list") >= loads + 2 && mapSettled(map));
        deliverLocation(map, 35.6804, 139.7660);
        // Three markers: the two reports and the current location.
        waitUntil(() -> gmap.getMarkers().size() == 3 && calls(server, "ws_get_report_list") >= loads + 3 && mapSettled(map));
        // a pan to Osaka reloads and finds no report; the pan back to Tokyo reloads them again
        LatLng reports = gmap.getCameraPosition().target;
        gmap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.6937, 135.5023)));
        // Over Osaka only the location marker remains, after reload loads+4.
        waitUntil(() -> gmap.getMarkers().size() == 1 && calls(server, "ws_get_report_list") >= loads + 4 && mapSettled(map));
        gmap.moveCamera(CameraUpdateFactory.newLatLng(reports));
        waitUntil(() -> gmap.getMarkers().size() == 3 && calls(server, "ws_get_report_list") >= loads + 5 && mapSettled(map));
        // Found by latitude: the location marker at 35.6804 is 0.0008 away, beyond the 1e-4
        // tolerance, so it is not taken.
        com.google.android.libraries.maps.model.Marker tokyo = gmap.getMarkers().stream()
                .filter(m -> Math.abs(m.getPosition().latitude - 35.6812) < 1e-4).findFirst().get();
        gmap.performMarkerClick(tokyo);
        // Runs the main looper so the info window view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("東京商事株式会社 (本社)", ((TextView) gmap.getInfoWindowView().findViewById(R.id.map_info_window_report_company_name)).getText().toString());
        gmap.performInfoWindowClick(tokyo);
        Intent report = shadowOf(map).getNextStartedActivity();
        assertEquals(S02_05_ReportDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(visitTokyo, report.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));

        // the list of the same reports
        map.findViewById(R.id.common_action_bar_button_right).performClick();
        Intent listIntent = shadowOf(map).getNextStartedActivity();
        S06_03_ReportListActivity list = open(S06_03_ReportListActivity.class, listIntent);
        ListView rows = list.findViewById(R.id.report_list_report);
        // The list shows the same two reports as the map.
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent report2 = shadowOf(list).getNextStartedActivity();
        assertEquals(S02_05_ReportDetailActivity.class.getName(), report2.getComponent().getClassName());
        list.findViewById(R.id.common_action_bar_button_right).performClick();
        // The list's right button finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aFailedLoadShowsItsAlert() {
        // no validated network: the form cannot load its labels
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        controller = Robolectric.buildActivity(S06_01_ReportSearchActivity.class, new Intent()).setup();
        screen = controller.get();
        waitUntil(() -> loadEnded(screen));
        shadowOf(Looper.getMainLooper()).idle();
        // No meta-info call reached the server: the form stopped before sending it.
        assertEquals(0, calls(server, "ws_get_report_meta_info"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(screen.getString(R.string.communication_error_bad_reception),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
