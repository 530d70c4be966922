package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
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
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_02_GroupTest {
    static final String USER1 = "a1000000-0000-4000-8000-000000000001", USER2 = "a1000000-0000-4000-8000-000000000002";
    private StubServer server;
    private org.robolectric.android.controller.ActivityController<S02_02_GroupActivity> controller;
    private S02_02_GroupActivity group;
    private GoogleMap map;
    private ExpandableListView list;
    private String report1;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        report1 = addVisitToday(server, USER1, "b2000000-0000-4000-8000-000000000001", 60, true);
        addVisitToday(server, USER2, "b2000000-0000-4000-8000-000000000003", 30, true);
        loginToTop();
        controller = org.robolectric.Robolectric.buildActivity(S02_02_GroupActivity.class, new Intent()).setup();
        group = controller.get();
        map = ((MapFragment) group.getFragmentManager().findFragmentById(R.id.group_fragment_map)).getGoogleMap();
        list = group.findViewById(R.id.group_list_group);
        // the list is filled in the background: wait for the load's end (the list told of its data)
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2 && tasksEnded(group));
        // the map's first camera moves left a reload on the screen's timer: a task queued after it on that timer
        // tells that it has fired (with no group open it does nothing), so it cannot run into a group's reload
        java.util.concurrent.atomic.AtomicBoolean fired = new java.util.concurrent.atomic.AtomicBoolean();
        ((java.util.Timer) ReflectionHelpers.getField(group, "reloadMarkersTimer")).schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                fired.set(true);
            }
        }, group.getResources().getInteger(R.integer.group_customer_reload_timer_msec));
        waitUntil(fired::get);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Opens the first group: its four visit markers, then the branches in view, which the screen
     * loads by itself once the camera has settled on the visits (its reload timer). Returns once
     * that reload has ended, so that no reload clears the map under a later step.
     */
    private void expandFirstGroup() {
        list.expandGroup(0);
        // the visits drawn and the camera moved to them; the reload that move schedules is newer than any reload then
        Object[] earlier = new Object[1];
        waitUntil(() -> {
            earlier[0] = ReflectionHelpers.getField(group, "reloadMarkersTask");
            return taskFinished(group, "loadGroupMarkersTask");
        });
        waitUntil(() -> ReflectionHelpers.getField(group, "reloadMarkersTask") != earlier[0]
                && taskFinished(group, "reloadMarkersTask") && tasksEnded(group));
    }

    /** J25: the groups and their members; a group's visits today; one member's route. */
    @Test
    public void browsesGroupsVisitsAndAMembersRoute() {
        TextView row = (TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("営業1課", row.getText().toString());
        expandFirstGroup();
        int branches = map.getMarkers().size() - 4;   // the branches in view, drawn with the four visits
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(map.getPolylines().isEmpty());
        int member = ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)).getText().toString().contains("太郎") ? 0 : 1;
        list.performItemClick(new View(group), 1 + member, 0);
        assertEquals(2 + branches, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
    }

    /** J26: after the camera settles the branches in view are loaded; the layer buttons hide and show reports and customers. */
    @Test
    public void loadsBranchesInViewAndTogglesLayers() {
        expandFirstGroup();
        waitUntil(() -> server.requests().contains("ws_get_customer_branch_list") && map.getMarkers().size() > 4);
        int all = map.getMarkers().size();
        group.findViewById(R.id.group_button_display_report).performClick();
        assertEquals(all - 4, map.getMarkers().size());
        group.findViewById(R.id.group_button_display_customer).performClick();
        assertEquals(0, map.getMarkers().size());
        group.findViewById(R.id.group_button_display_report).performClick();
        assertEquals(4, map.getMarkers().size());
    }

    /** J27: a start/end report marker's info window opens the report; a branch marker's opens the customer. */
    @Test
    public void opensAReportOrACustomerFromAMarker() {
        expandFirstGroup();
        Marker report = map.getMarkers().get(map.getMarkers().size() - 4);   // the first visit (drawn after the branches)
        map.performMarkerClick(report);
        View window = map.getInfoWindowView();
        assertTrue(((TextView) window.findViewById(R.id.map_info_window_report_reporter_name)).getText().toString().contains("太郎"));
        map.performInfoWindowClick(report);
        Intent next = waitForNextStarted(group);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(report1, next.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));

        waitUntil(() -> map.getMarkers().size() > 4);
        Marker branch = map.getMarkers().get(0);
        map.performMarkerClick(branch);
        map.performInfoWindowClick(branch);
        next = waitForNextStarted(group);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID").isEmpty());
    }
}
