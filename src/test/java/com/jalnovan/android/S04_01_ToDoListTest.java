/*
 * Robolectric tests of the to-do list screen against a StubServer. setUp adds a second, already
 * completed to-do for user01, logs in to Top, opens the list and waits for its first
 * ws_get_todo_list call. Each test then counts further calls of that service to know when a reload
 * has run: the done box, search and a confirmed change each cost one. The tests cover the done
 * filter, a local sort, the company filter, completing and un-completing through a confirmation
 * dialog, a refused un-complete, and logout during maintenance.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.loginToTop;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForCalls;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S04_01_ToDoListTest {
    /**
     * The to-do the store already holds at start, which the completing test reads back from the
     * store.
     */
    private static final String TODO1 = "d3000000-0000-4000-8000-000000000001";
    private StubServer server;
    private S04_01_ToDoListActivity screen;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // a second to-do of user01, already done, on the other company's report
        Map<String, Object> todo = new HashMap<>();
        todo.put("ToDoUUID", "d3000000-0000-4000-8000-000000000009");
        todo.put("ReportUUID", "d1000000-0000-4000-8000-000000000002");
        todo.put("UserUUID", "a1000000-0000-4000-8000-000000000001");
        todo.put("ToDo", "Send the quote");
        // Flag 1 marks it done, so it stays out of the list until the done box is checked.
        todo.put("CompletedFlag", 1);
        server.store().todos.add(todo);
        loginToTop();
        screen = open(S04_01_ToDoListActivity.class, new Intent());
        // Every test starts from this first load, so the call counts it waits for begin at 2.
        waitForCalls(server, "ws_get_todo_list", 1);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    private ListView list() {
        return screen.findViewById(R.id.todo_list_todo);
    }

    private View row(int i) {
        // A fresh row view from the adapter each time; the check boxes clicked below come from
        // such views.
        return list().getAdapter().getView(i, null, list());
    }

    private String todoText(int i) {
        return ((TextView) row(i).findViewById(R.id.todo_list_row_text_todo)).getText().toString();
    }

    @Test
    public void listsFiltersAndSortsToDos() {
        // At start only the not-done to-do is listed.
        AppTestSupport.waitForRows(list(), 1);
        assertEquals("カタログを送付する", todoText(0));

        // done box: the completed to-do joins the list, newest first
        ((CheckBox) screen.findViewById(R.id.todo_list_check_done)).performClick();
        // Checking the done box asks the server again (call 2) rather than filtering the rows
        // already held.
        waitForCalls(server, "ws_get_todo_list", 2);
        AppTestSupport.waitForRows(list(), 2);
        assertEquals("Send the quote", todoText(0));

        // oldest first: local sort
        ((Spinner) screen.findViewById(R.id.todo_list_spinner_sort)).setSelection(1);
        AppTestSupport.waitUntil(() -> "カタログを送付する".equals(todoText(0)));
        assertEquals("Send the quote", todoText(1));

        // company name filter
        ((EditText) screen.findViewById(R.id.todo_list_text_customer_company_name)).setText("東京商事");
        screen.findViewById(R.id.todo_list_button_search).performClick();
        // Search sends the company filter to the server as call 3, leaving the one to-do on that
        // company's report.
        waitForCalls(server, "ws_get_todo_list", 3);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("東京商事株式会社", ((TextView) row(0).findViewById(R.id.todo_list_row_text_customer_company_name)).getText().toString());
    }

    @Test
    public void marksAToDoDoneAfterConfirming() {
        CheckBox box = row(0).findViewById(R.id.todo_list_row_check_done);
        box.performClick();
        // Confirming the dialog sends the change; the list then reloads as call 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCalls(server, "ws_get_todo_list", 2);
        // The store's flag shows the server recorded the to-do as done.
        assertEquals(1, ((Number) server.store().todo(TODO1).get("CompletedFlag")).intValue());
        // the done to-do has left the not-done list
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void undoesADoneToDoAndRevertsTheBoxWhenTheServerRefuses() {
        ((CheckBox) screen.findViewById(R.id.todo_list_check_done)).performClick();
        waitForCalls(server, "ws_get_todo_list", 2);
        CheckBox box = row(0).findViewById(R.id.todo_list_row_check_done);
        assertTrue(box.isChecked());
        // Removing the done to-do from the store before confirming makes the server refuse the
        // un-complete.
        server.store().todos.removeIf(t -> t.get("ToDoUUID").equals("d3000000-0000-4000-8000-000000000009"));
        box.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCalls(server, "ws_complete_cancel_todo", 1);
        // 500/code 1: alert, the box goes back to done, no logout
        assertTrue(box.isChecked());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The refusal leaves the user on this screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void maintenanceLogsOut() {
        // With maintenance on, the next request sends the app back to the login screen.
        server.maintenance = true;
        screen.findViewById(R.id.todo_list_button_search).performClick();
        Intent next = waitForNextStarted(screen);
        assertEquals(S00_01_LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
