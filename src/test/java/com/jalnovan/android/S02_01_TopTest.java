package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_01_TopTest {
    static final String USER01 = "a1000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        address("1-9-1 Marunouchi, Chiyoda, Tokyo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An operation of user01 made minutesAgo minutes ago (the server's data). */
    private void operation(int type, int minutesAgo) {
        Map<String, Object> op = new HashMap<>();
        op.put("OperationUUID", "test-op-" + type + "-" + minutesAgo);
        op.put("UserUUID", USER01);
        op.put("OperationType", type);
        op.put("ReportUUID", "");
        op.put("ExecutedAt", LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).format(Store.DATE_TIME));
        op.put("ExecutedAtTZ", "Asia/Tokyo");
        op.put("Address", "Tokyo");
        op.put("Lat", 35.68);
        op.put("Lng", 139.76);
        op.put("Canceled", 0);
        server.store().operations.add(op);
    }

    private S02_01_TopActivity loginToTop() {
        S02_01_TopActivity top = open(S02_01_TopActivity.class, waitForNextStarted(login("user01", "pass01")));
        waitUntil(() -> server.requests().toString().contains("ws_get_report_type_list"));
        return top;
    }

    @Test
    public void topShowsTodaysDashboard() {
        operation(1, 60);
        operation(5, 30);
        S02_01_TopActivity top = loginToTop();
        ListView history = top.findViewById(R.id.top_list_history);
        waitUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        assertEquals(10, ((SeekBar) top.findViewById(R.id.top_seekbar_working)).getProgress());
        fix(top, 35.6810, 139.7670);
        ListView customers = top.findViewById(R.id.top_list_customer);
        waitUntil(() -> server.requests().contains("ws_get_customer_branch_list") && customers.getAdapter().getCount() > 0);
        // nearest first: 東京商事 本社 (about 24 m), then 丸の内工業 本社
        assertEquals("東京商事株式会社", ((Map<?, ?>) customers.getAdapter().getItem(0)).get("CustomerCompanyName"));
        assertEquals("丸の内工業株式会社", ((Map<?, ?>) customers.getAdapter().getItem(1)).get("CustomerCompanyName"));
        assertNotNull(((ImageView) top.findViewById(R.id.top_clock_minute_1)).getDrawable());
    }
}
