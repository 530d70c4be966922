package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The drawer menu (common/MenuFragment) as the user opens it from Top. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetAppFlags();
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    private static void tap(ListView menu, int row) {
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
    }

    /** J102 + J103: Menu button → the drawer with its rows → each row opens its section (Help: the help page; Home from another section: Top). */
    @Test
    public void menuRowsOpenTheirSections() {
        S02_01_TopActivity top = openTop(server);
        top.onMenuButtonClicked(null);
        DrawerLayout drawer = top.findViewById(R.id.top_menu_layout);
        for (int frame = 0; frame < 60; frame++) {   // the screen's drawing frames that run the slide-in
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(drawer.getChildAt(1)));
        ListView menu = top.findViewById(R.id.common_menu_list);
        assertEquals(9, menu.getAdapter().getCount());
        TextView home = menu.getAdapter().getView(0, null, menu).findViewById(R.id.common_menu_list_row_title);
        assertEquals(server.store().labels.get("lbl_cmn_home"), home.getText().toString());

        Class<?>[] targets = {null, S07_01_VisitScheduleMapActivity.class, S03_05_CustomerSearchActivity.class,
                S06_01_ReportSearchActivity.class, S05_02_HistoryMapActivity.class, S04_01_ToDoListActivity.class,
                S01_01_MenuSettingActivity.class};
        tap(menu, 0);   // Home on Top itself: nothing
        assertNull(shadowOf(top).getNextStartedActivity());
        for (int row = 1; row < targets.length; row++) {
            tap(menu, row);
            Intent next = shadowOf(top).getNextStartedActivity();
            assertEquals(targets[row].getName(), next.getComponent().getClassName());
        }
        tap(menu, 7);
        Intent help = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(top.getString(R.string.app_help_url), help.getDataString());

        // Home from another section's drawer goes back to Top
        S04_01_ToDoListActivity todo = open(S04_01_ToDoListActivity.class, new Intent(top, S04_01_ToDoListActivity.class));
        ListView todoMenu = todo.findViewById(R.id.common_menu_list);
        tap(todoMenu, 0);
        Intent back = shadowOf(todo).getNextStartedActivity();
        assertEquals(S02_01_TopActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** J107: Menu → Logout → the login screen (CLEAR_TOP); the login screen then clears the session instead of resuming it. */
    @Test
    public void logoutReturnsToLoginAndEndsTheSession() {
        S02_01_TopActivity top = openTop(server);
        top.onMenuButtonClicked(null);
        ListView menu = top.findViewById(R.id.common_menu_list);
        tap(menu, 8);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(S00_01_LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        int before = server.requests().size();
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class, next);
        // the login screen's own start (version check, resend, a session check if it made one) has ended
        waitUntil(() -> server.requests().lastIndexOf("ws_get_version") >= before && tasksEnded(login));
        assertFalse(server.requests().subList(before, server.requests().size()).contains("ws_login_check"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // the old session cookie is gone: a new start of the app stays at the login screen
        S00_01_LoginActivity again = open(S00_01_LoginActivity.class, new Intent());
        // its session check answered and handled (a valid session would go on to the session data and Top)
        waitUntil(() -> server.requests().lastIndexOf("ws_login_check") > before && sessionCheckDone(again) && tasksEnded(again));
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
