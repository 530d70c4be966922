package com.jalnovan.android;
import static com.jalnovan.android.AppTestSupport.*;
import android.content.Intent;
import android.location.Location;
import java.util.*;
import java.io.Serializable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
@RunWith(RobolectricTestRunner.class)
public class ScratchSmokeTest {
  StubServer server;
  @Before public void setUp() throws Exception { server = startServer(); waitForNextStarted(login("user01","pass01")); }
  @After public void tearDown() { server.stop(); }
  @Test public void group() { S02_02_GroupActivity a = open(S02_02_GroupActivity.class, new Intent()); waitUntil(() -> server.requests().toString().contains("group_list")); System.out.println(server.requests()); }
  @Test public void detail() { Intent i = new Intent(); i.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", "d1000000-0000-4000-8000-000000000001"); S02_05_ReportDetailActivity a = open(S02_05_ReportDetailActivity.class, i); waitUntil(() -> server.requests().toString().contains("get_customer_branch")); System.out.println(server.requests()); }
  @Test public void history() { Intent i = new Intent(); HashMap<String,Object> m = new HashMap<>(); m.put("CustomerCompanyName","X"); m.put("Address","A"); m.put("Lat",35.0); m.put("Lng",139.0);
    i.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_DATA", m); i.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_LABEL", new HashMap<String,Object>());
    i.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001"); i.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000001");
    open(S02_06_CustomerHistoryActivity.class, i); waitUntil(() -> server.requests().toString().contains("summary")); System.out.println(server.requests()); }
  @Test public void checkout1() { Intent i = new Intent(); String p = "com.jalnovan.android.S02_07_CheckOut1Activity.";
    i.putExtra(p+"REPORT_TYPE_ID", 1); i.putExtra(p+"REPORT_TYPE_NAME", "visit"); i.putExtra(p+"CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001"); i.putExtra(p+"CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000001"); i.putExtra(p+"CUSTOMER_COMPANY_NAME", "C"); i.putExtra(p+"CUSTOMER_BRANCH_NAME", "B"); i.putExtra(p+"REPORT_CREATION_LOCATION", new Location("x"));
    open(S02_07_CheckOut1Activity.class, i); waitUntil(() -> server.requests().toString().contains("format_list")); System.out.println(server.requests()); }
  @Test public void map() { Intent i = new Intent(); HashMap<String,Object> m = new HashMap<>(); m.put("CustomerCompanyName","X"); m.put("Address","A"); m.put("Lat",35.0); m.put("Lng",139.0); m.put("Color","FF2800");
    i.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP", m); i.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_LABEL", new HashMap<String,Object>());
    open(S02_04_MapActivity.class, i); System.out.println(server.requests()); }
}
