/*
 * Robolectric tests of the history map and the history list it opens. setUp adds a far time zone
 * to the server's table and three of today's visits (two for user01, one for user02), logs in to
 * Top, and stores that zone in the app's preferences. It then builds the map and waits for its
 * first ws_get_report_list call. Tests change the day, open the list, pick another user through
 * the group and member screens, and open a report from a marker's balloon. Results are handed back
 * by hand with returnResult, and report-list calls are counted to know each reload has run.
 * tearDown removes the zone preference, since the app keeps it between runs.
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
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMUserGroupListActivity;
import com.jalnovan.android.common.CRMUserMemberListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * History map and list. The app's zone is one where the local date differs from the UTC date right now
 * (UTC-12 in the UTC morning, UTC+14 later), so the day shown and the day asked for can be told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class S05_02_HistoryMapTest {
    /**
     * The two users whose visits setUp adds; USER02 is also the user the group screens hand back.
     */
    static final String USER01 = "a1000000-0000-4000-8000-000000000001";
    static final String USER02 = "a1000000-0000-4000-8000-000000000002";
    private StubServer server;
    private ActivityController<S05_02_HistoryMapActivity> controller;
    private S05_02_HistoryMapActivity screen;
    private String zone;
    /**
     * Report id of user01's first visit, which both the list row and the balloon must open.
     */
    private String visit1;

    /** Adds the zone to the server's table (the app fetches it at Top) and returns its name. */
    static String farZone(StubServer server) {
        // Picks an offset whose local date differs from the UTC date: at 09:00 UTC, Etc/GMT+12
        // (UTC-12) shows 21:00 of the day before; at 15:00 UTC, Etc/GMT-14 (UTC+14) shows 05:00 of
        // the next day; at 10:59 UTC the local time is 22:59 of the day before.
        boolean morning = ZonedDateTime.now(ZoneOffset.UTC).getHour() < 11;
        String name = morning ? "Etc/GMT+12" : "Etc/GMT-14";
        Map<String, Object> tz = new HashMap<>();
        tz.put("TimeZone", name);
        // Etc names carry the reversed sign, so Etc/GMT+12 is -12 hours from UTC and Etc/GMT-14 is
        // +14.
        tz.put("UtcDiff", morning ? -12 : 14);
        tz.put("TimeZoneName", name);
        tz.put("TimeZoneNameJP", name);
        server.store().timeZones.add(tz);
        return name;
    }

    static String localToday(String zone) {
        // Formatted with the store's own date format so it can be compared with the dates the
        // screens show.
        return LocalDate.now(ZoneId.of(zone)).format(stubserver.Store.DATE);
    }

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        zone = farZone(server);
        visit1 = addVisitToday(server, USER01, "b2000000-0000-4000-8000-000000000001", 20, true);
        addVisitToday(server, USER01, "b2000000-0000-4000-8000-000000000003", 10, true);
        addVisitToday(server, USER02, "b2000000-0000-4000-8000-000000000002", 15, true);
        loginToTop();
        // Written before the map is built, so the map shows its dates in this zone.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_TIME_ZONE", zone).commit();
        controller = Robolectric.buildActivity(S05_02_HistoryMapActivity.class, new Intent()).setup();
        screen = controller.get();
        // The map's first load of the day's reports.
        waitForCalls(server, "ws_get_report_list", 1);
    }

    @After
    public void tearDown() {
        // the app keeps its settings between runs: back to the default zone
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().remove("SPKEY_TIME_ZONE").commit();
        AppTestSupport.stopAfterTasks(server);
    }

    private GoogleMap map() {
        // The map lives in a framework fragment, so it is found through getFragmentManager, not
        // the support manager.
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.history_map_fragment_map)).getGoogleMap();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDaysVisitsOnTheMapAndAsAList() {
        // The map shows the local date of the far zone, not the UTC date.
        assertEquals(localToday(zone), text(screen, R.id.history_map_text_date));
        // Only user01's two visits get markers, joined by one polyline.
        waitUntil(() -> map().getMarkers().size() == 2);
        assertEquals(1, map().getPolylines().size());

        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(screen).getNextStartedActivityForResult();
        // The list is started for a result with request code 18; its Back result is later handed
        // to the map against this intent.
        assertEquals(18, toList.requestCode);
        ActivityController<S05_01_HistoryListActivity> listController =
                Robolectric.buildActivity(S05_01_HistoryListActivity.class, toList.intent).setup();
        S05_01_HistoryListActivity list = listController.get();
        // The list's own load is call 2.
        waitForCalls(server, "ws_get_report_list", 2);
        assertEquals(localToday(zone), text(list, R.id.history_list_text_date));
        ListView rows = list.findViewById(R.id.history_list_history);
        waitForRows(rows, 2);

        // a row opens its report
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent report = shadowOf(list).getNextStartedActivity();
        assertEquals(S02_05_ReportDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(visit1, report.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));

        // the picker moves the list to yesterday, and the list keeps that day across recreation
        LocalDate y = LocalDate.now(ZoneId.of(zone)).minusDays(1);
        list.findViewById(R.id.history_list_text_date).performClick();
        // Runs the main looper so the date dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0 while LocalDate months count from 1, hence the minus one.
        picker.getDatePicker().updateDate(y.getYear(), y.getMonthValue() - 1, y.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCalls(server, "ws_get_report_list", 3);
        // No visit was added for yesterday, so the reload (call 3) leaves no rows.
        assertEquals(0, rows.getAdapter().getCount());
        // and another user, whom the group screens hand back, is kept too
        list.onSettingButtonClicked(null);
        returnResult(listController, shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_NAME", "鈴木 次郎")
                .putExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_UUID", USER02));
        // Call 4 reloads yesterday for the picked user.
        waitForCalls(server, "ws_get_report_list", 4);
        // Recreation builds a new list instance, whose load is call 5 and which must still show
        // yesterday and the picked user.
        listController.recreate();
        list = listController.get();
        waitForCalls(server, "ws_get_report_list", 5);
        String yesterday = y.format(stubserver.Store.DATE);
        assertEquals(yesterday, text(list, R.id.history_list_text_date));
        assertEquals("鈴木 次郎", text(list, R.id.history_list_text_user_name));
        assertEquals(0, ((ListView) list.findViewById(R.id.history_list_history)).getAdapter().getCount());

        // Back hands the day to the map
        list.onBackPressed();
        // The list's own result code and intent go back to the map against the intent that started
        // the list.
        returnResult(controller, toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the map reloads that day once its resend has run: its own flag, set when that load has ended
        waitUntil(() -> screenLoaded(screen, "hasHistoryLoaded"));
        assertEquals(yesterday, text(screen, R.id.history_map_text_date));
        // The map now shows yesterday, which has no visits, so it has no markers.
        assertEquals(0, map().getMarkers().size());
    }

    @Test
    public void changesTheDay() {
        // Previous moves to yesterday (call 2, no markers); next comes back to today (call 3, both
        // markers again).
        screen.findViewById(R.id.history_map_button_prev).performClick();
        waitForCalls(server, "ws_get_report_list", 2);
        assertEquals(0, map().getMarkers().size());
        screen.findViewById(R.id.history_map_button_next).performClick();
        waitForCalls(server, "ws_get_report_list", 3);
        assertEquals(localToday(zone), text(screen, R.id.history_map_text_date));
        waitUntil(() -> map().getMarkers().size() == 2);
    }

    @Test
    public void showsAnotherUsersHistory() {
        screen.findViewById(R.id.history_map_button_setting).performClick();
        ShadowActivity.IntentForResult toGroups = shadowOf(screen).getNextStartedActivityForResult();
        // The group screen is started with request code 1.
        assertEquals(1, toGroups.requestCode);
        ActivityController<CRMUserGroupListActivity> groupController =
                Robolectric.buildActivity(CRMUserGroupListActivity.class, toGroups.intent).setup();
        CRMUserGroupListActivity groups = groupController.get();
        waitForCalls(server, "ws_get_group_list", 1);
        ListView groupList = groups.findViewById(R.id.activity_common_user_group_list_group);
        waitForRows(groupList, 2);
        // Picks the second of the two groups, which starts the member screen for a result.
        groupList.performItemClick(groupList.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult toMembers = shadowOf(groups).getNextStartedActivityForResult();
        CRMUserMemberListActivity members = open(CRMUserMemberListActivity.class, toMembers.intent);
        ListView memberList = members.findViewById(R.id.activity_common_user_group_list_member);
        // The chosen group holds a single member.
        assertEquals(1, memberList.getAdapter().getCount());
        // each screen is left once its own start-up (version check, resend) has ended: a task of a screen
        // left running would hide the next screen's progress dialog and leave its own up
        waitUntil(() -> tasksEnded(members));
        memberList.performItemClick(memberList.getChildAt(0), 0, 0);
        returnResult(groupController, toMembers.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // The group screen finishes as soon as the member's result reaches it.
        assertTrue(groups.isFinishing());
        waitUntil(() -> tasksEnded(groups));
        // The map gets the group screen's result, and with it the picked user, then reloads as
        // call 2.
        returnResult(controller, toGroups.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        waitForCalls(server, "ws_get_report_list", 2);
        assertTrue(text(screen, R.id.history_map_text_user_name).length() > 0);
        // One marker: the picked user's single visit.
        waitUntil(() -> map().getMarkers().size() == 1);

        // Release: the right button of the group screen gives back no user
        screen.findViewById(R.id.history_map_button_setting).performClick();
        ShadowActivity.IntentForResult again = shadowOf(screen).getNextStartedActivityForResult();
        CRMUserGroupListActivity groups2 = open(CRMUserGroupListActivity.class, again.intent);
        waitUntil(() -> tasksEnded(groups2));
        groups2.findViewById(R.id.common_action_bar_button_right).performClick();
        // The map gets the empty result, reloads as call 3 and shows user01's two visits again.
        returnResult(controller, again.intent, shadowOf(groups2).getResultCode(), shadowOf(groups2).getResultIntent());
        waitForCalls(server, "ws_get_report_list", 3);
        waitUntil(() -> map().getMarkers().size() == 2);
    }

    @Test
    public void opensAVisitsReportFromTheBalloon() {
        // Clicking the first marker shows the balloon; clicking the balloon opens that visit's
        // report, which is visit1.
        map().performMarkerClick(map().getMarkers().get(0));
        View balloon = screen.findViewById(R.id.history_map_layout_report);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertTrue(((TextView) balloon.findViewById(R.id.common_history_list_text_action)).getText().length() > 0);
        balloon.performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(S02_05_ReportDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(visit1, report.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
    }
}
