/*
 * Robolectric tests of the visit schedule map screen, run against a StubServer that setUp seeds
 * with the timed and the all-day schedule, both moved to today. Each test counts
 * ws_get_schedule_list calls from a base read just before the map opens, so every first load,
 * reload or date change appears as the next count. waitForCalls and waitUntil block until the
 * screen's background work has caught up. Results between screens are passed by hand with
 * returnResult, which feeds a started activity's result code and intent back into the map's
 * controller. The navigation test also starts a second server to answer route requests.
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S07_01_VisitScheduleMapTest {
    /**
     * Schedule ids in the stub store; the list, detail and edit tests reuse both constants.
     */
    static final String TIMED = "d4000000-0000-4000-8000-000000000001";
    static final String ALL_DAY = "d4000000-0000-4000-8000-000000000002";
    private StubServer server;
    private ActivityController<S07_01_VisitScheduleMapActivity> controller;
    private S07_01_VisitScheduleMapActivity screen;
    /**
     * Count of ws_get_schedule_list calls made before the map opens; tests wait for base + n so
     * that any earlier calls do not count.
     */
    private int base;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Both schedules sit on today, so the map, which opens on today, has two markers to draw.
        moveSchedule(server, TIMED, today());
        moveSchedule(server, ALL_DAY, today());
        loginToTop();
        // Read before buildActivity, so the map's first load is call base + 1.
        base = calls(server, "ws_get_schedule_list");
        // setup() takes the activity through create, start and resume, which starts that first
        // load.
        controller = Robolectric.buildActivity(S07_01_VisitScheduleMapActivity.class, new Intent()).setup();
        screen = controller.get();
        waitForCalls(server, "ws_get_schedule_list", base + 1);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    /**
     * Looks the MapFragment up by id on every call rather than keeping the map in a field.
     */
    private GoogleMap map() {
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.visit_schedule_map_fragment_map)).getGoogleMap();
    }

    private String date() {
        return ((TextView) screen.findViewById(R.id.visit_schedule_map_text_date)).getText().toString();
    }

    @Test
    public void showsTheDaysSchedulesOnTheMapAndAsAList() {
        // The header shows today and, once the first load has been drawn, the two schedules appear
        // as two markers.
        assertEquals(today().format(stubserver.Store.DATE), date());
        waitUntil(() -> map().getMarkers().size() == 2);

        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        // Under Robolectric the click only records the intent; open then builds the list from it,
        // and the list's own load is call base + 2.
        Intent listIntent = shadowOf(screen).getNextStartedActivity();
        S07_02_VisitScheduleListActivity list = open(S07_02_VisitScheduleListActivity.class, listIntent);
        waitForCalls(server, "ws_get_schedule_list", base + 2);
        ListView rows = list.findViewById(R.id.visit_schedule_list_schedule);
        // getView(0, ...) builds row 0 straight from the adapter, so the check does not depend on
        // the ListView having laid out its children.
        waitForRows(rows, 2);
        // all-day first
        assertEquals("丸の内工業 納品立会い", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.common_schedule_list_text_title)).getText().toString());

        // the list moves a day on, Back hands that day to the map, which reloads it
        list.findViewById(R.id.visit_schedule_list_button_next).performClick();
        waitForCalls(server, "ws_get_schedule_list", base + 3);
        // Nothing is stored for tomorrow, so the list's load at base + 3 leaves it empty.
        assertEquals(0, rows.getAdapter().getCount());
        list.onBackPressed();
        // Gives the list's result to the map as the answer to listIntent; the map takes the day
        // from it and reloads, which is call base + 4.
        returnResult(controller, listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitForCalls(server, "ws_get_schedule_list", base + 4);
        // The map now shows tomorrow: its header follows the list's day and no markers remain.
        assertEquals(today().plusDays(1).format(stubserver.Store.DATE), date());
        assertEquals(0, map().getMarkers().size());
    }

    @Test
    public void changesTheDay() {
        // Going back a day triggers call base + 2, and yesterday is empty because setUp moved both
        // schedules to today.
        screen.findViewById(R.id.visit_schedule_map_button_prev).performClick();
        waitForCalls(server, "ws_get_schedule_list", base + 2);
        assertEquals(today().minusDays(1).format(stubserver.Store.DATE), date());
        assertEquals(0, map().getMarkers().size());

        // the picker brings it back to today
        screen.findViewById(R.id.visit_schedule_map_text_date).performClick();
        // Runs pending main-looper work so that the date dialog is showing before ShadowDialog is
        // asked for the latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate t = today();
        // DatePicker months are zero-based, hence getMonthValue() - 1: March, value 3, is passed
        // as 2.
        picker.getDatePicker().updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the picker starts call base + 3 for the picked day, which brings both markers
        // back.
        waitForCalls(server, "ws_get_schedule_list", base + 3);
        assertEquals(t.format(stubserver.Store.DATE), date());
        waitUntil(() -> map().getMarkers().size() == 2);
    }

    @Test
    public void opensAScheduleFromItsInfoWindow() {
        GoogleMap map = map();
        // markers follow the list: all-day first
        map.performMarkerClick(map.getMarkers().get(1));
        // Marker index 1 is the timed schedule, so the info window shows its title.
        assertEquals("東京商事 定例訪問", ((TextView) map.getInfoWindowView()
                .findViewById(R.id.map_info_window_schedule_title)).getText().toString());
        map.performInfoWindowClick(map.getMarkers().get(1));
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // 20 is the request code the map uses for the detail screen, and the extra carries the
        // tapped schedule's id.
        assertEquals(20, next.requestCode);
        assertEquals(TIMED, next.intent.getStringExtra("com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID"));
        // the detail screen's Back answers OK: the map reloads
        returnResult(controller, next.intent, Activity.RESULT_OK, null);
        // Feeding RESULT_OK back for that request makes the map load again, the second call after
        // base.
        waitForCalls(server, "ws_get_schedule_list", base + 2);
    }

    @Test
    public void showsAnAllDayDayWestOfUtc() {
        // The app's zone is set to New York and day is taken as today in that zone; the all-day
        // schedule goes on that day and the timed one three days earlier, so exactly one marker
        // should show.
        com.jalnovan.android.common.CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_TIME_ZONE", "America/New_York").commit();
        LocalDate day = LocalDate.now(java.time.ZoneId.of("America/New_York"));
        moveSchedule(server, ALL_DAY, day);
        moveSchedule(server, TIMED, day.minusDays(3));
        // A second map screen is built after the zone change; its load is the second after base,
        // since the screen from setUp made the first.
        screen = Robolectric.buildActivity(S07_01_VisitScheduleMapActivity.class, new Intent()).setup().get();
        waitForCalls(server, "ws_get_schedule_list", base + 2);
        GoogleMap map = map();
        waitUntil(() -> map.getMarkers().size() == 1);
        map.performMarkerClick(map.getMarkers().get(0));
        // The all-day marker's info window must give the New York day itself as the start date.
        assertEquals(day.format(stubserver.Store.DATE), ((TextView) map.getInfoWindowView()
                .findViewById(R.id.map_info_window_schedule_start_date)).getText().toString());
    }

    @Test
    public void navigatesToTheSchedulesAddress() throws Exception {
        // A second server on port 8080 answers the route requests under /directions/json; the
        // finally block stops it even when an assertion fails, so the port is free for later
        // tests.
        StubServer directions = StubServer.start(8080);
        try {
            // The detail screen is opened directly for the timed schedule, and tapping its address
            // starts the map with the intent read below.
            Intent detailIntent = new Intent().putExtra("com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID", TIMED);
            S07_03_VisitScheduleDetailActivity detail = open(S07_03_VisitScheduleDetailActivity.class, detailIntent);
            waitForCalls(server, "ws_get_participant_list_for_schedule", 1);
            detail.findViewById(R.id.visit_schedule_detail_text_address).performClick();
            Intent navIntent = shadowOf(detail).getNextStartedActivity();
            S07_01_VisitScheduleMapActivity nav = open(S07_01_VisitScheduleMapActivity.class, navIntent);
            // the fix comes once the map is ready and the screen has drawn the schedule after its resend
            // (that drawing clears the map: a route drawn before it would be lost)
            waitUntil(() -> navigationReady(nav));
            GoogleMap navMap = ((MapFragment) nav.getFragmentManager().findFragmentById(R.id.visit_schedule_map_fragment_map)).getGoogleMap();
            // A map started from an address shows its navigation panel.
            assertEquals(android.view.View.VISIBLE, nav.findViewById(R.id.visit_schedule_map_layout_navigation).getVisibility());

            // each fix asks for a walking route from here to the schedule
            deliverLocation(nav, 35.6896, 139.7006);
            // the screen holds the route it drew last: a new one means that route's answer has been handled
            waitUntil(() -> calls(directions, "/directions/json") == 1 && route(nav) != null);
            // The walking route is drawn as a single polyline.
            assertEquals(1, navMap.getPolylines().size());
            Object walking = route(nav);
            nav.findViewById(R.id.visit_schedule_map_button_navigation_driving).performClick();
            // Driving asks for a second route; the identity check shows a new line was drawn, and
            // the count staying at 1 shows the old line is gone.
            waitUntil(() -> calls(directions, "/directions/json") == 2 && route(nav) != walking);
            assertEquals(1, navMap.getPolylines().size());

            // the maps app, from here to the schedule
            nav.findViewById(R.id.visit_schedule_map_button_launch_map_app).performClick();
            Intent maps = shadowOf(nav).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, maps.getAction());
            // The maps app gets an ACTION_VIEW URI whose destination begins with the schedule's
            // latitude.
            assertTrue(maps.getData().toString().contains("daddr=35.681"));
        } finally {
            directions.stop();
        }
    }

    /** The navigation map is ready (onMapReady has run) and the resend, after which it draws the schedule, has ended. */
    private static boolean navigationReady(S07_01_VisitScheduleMapActivity nav) {
        // Reads the activity's private map field by reflection, so renaming that field breaks this
        // check.
        return org.robolectric.util.ReflectionHelpers.getField(nav, "map") != null
                && AppTestSupport.taskFinished(nav, "resendDataTask") && AppTestSupport.tasksEnded(nav);
    }

    /** The route line the screen drew last (null before the first). */
    private static Object route(S07_01_VisitScheduleMapActivity nav) {
        // Reads the private polyline field by reflection; callers compare its value by identity to
        // tell that a new route has been drawn.
        return org.robolectric.util.ReflectionHelpers.getField(nav, "polyline");
    }
}
