/*
 * Tests for the person detail screen, run against a StubServer after logging in as user01 through
 * S03TestSupport. The local open starts the screen with a person UUID and blocks until the
 * screen's tasks have ended and either the person has loaded or an alert is up, so each test
 * begins from a settled screen. The tests check the shown fields, one custom item and the business
 * card image; visits grouped by month, with a report opened from a child row; the intents started
 * by company, address, phone, URL and mail taps; the not-found alert; and the move to login in
 * maintenance mode. Store data is changed before the screen opens, because the screen reads it
 * while loading.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_04_CustomerPersonDetailTest {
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

    /** The person screen as S03_02/S03_03 start it. */
    private S03_04_CustomerPersonDetailActivity open(String personUUID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S03_04_CustomerPersonDetailActivity.class);
        intent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", personUUID);
        S03_04_CustomerPersonDetailActivity screen = openFor(S03_04_CustomerPersonDetailActivity.class, intent, null);
        // the person and then the month summary have loaded (or the server's message is up), and the
        // screen's tasks have run their onPostExecute
        waitUntil(() -> AppTestSupport.tasksEnded(screen)
                && ((boolean) ReflectionHelpers.getField(screen, "hasCustomerPersonLoaded") || latestAlert() != null));
        return screen;
    }

    /**
     * Takes a View rather than an Activity so the same helper reads both the decor view and list
     * rows.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPersonFieldsCustomItemsAndCard() {
        S03_04_CustomerPersonDetailActivity screen = open(PERSON_SUZUKI);
        // The decor view is the root, so text() searches the whole window.
        View root = screen.getWindow().getDecorView();
        assertEquals("東京商事株式会社", text(root, R.id.customer_person_detail_text_customer_company));
        assertEquals("本社", text(root, R.id.customer_person_detail_text_customer_branch));
        assertEquals("購買部", text(root, R.id.customer_person_detail_text_department));
        assertEquals("090-1111-0001", text(root, R.id.customer_person_detail_text_mobile));
        assertTrue(text(root, R.id.customer_person_detail_text_name).contains("鈴木"));
        // Only the first child of the custom layout is checked. The first child of its control
        // view holds the value text.
        CRMCustomItemBaseView item = (CRMCustomItemBaseView) ((android.view.ViewGroup)
                screen.findViewById(R.id.customer_person_detail_layout_custom)).getChildAt(0);
        assertEquals("趣味", item.getTitleLabel().getText().toString());
        assertEquals("ゴルフ", ((TextView) item.getControlView().getChildAt(0)).getText().toString());
        ImageView card = screen.findViewById(R.id.customer_person_detail_business_card);
        // The card image arrives after the fields, so it is awaited on its own. The ws_get_picture
        // entry in the request log confirms it was fetched from the server.
        waitUntil(() -> card.getDrawable() != null);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(server.requests().contains("ws_get_picture"));
    }

    @Test
    public void browsesVisitsByMonthAndOpensReport() {
        // a second visit to the same branch in another month
        Map<String, Object> op = new LinkedHashMap<>(server.store().operation("d2000000-0000-4000-8000-000000000001"));
        op.put("OperationUUID", "d2000000-0000-4000-8000-0000000000a1");
        // A timestamp in a different month from the copied operation gives the history a second
        // month group.
        op.put("ExecutedAt", "2024/06/10 01:00:00");
        server.store().operations.add(op);
        Map<String, Object> rep = new LinkedHashMap<>(server.store().report("d1000000-0000-4000-8000-000000000001"));
        rep.put("ReportUUID", "d1000000-0000-4000-8000-0000000000a1");
        rep.put("StartOperationUUID", "d2000000-0000-4000-8000-0000000000a1");
        rep.put("EndOperationUUID", "");
        server.store().reports.add(rep);

        S03_04_CustomerPersonDetailActivity screen = open(PERSON_TAKAHASHI);
        ExpandableListView list = screen.findViewById(R.id.customer_person_detail_list_history);
        // Two groups are listed with the newest month first. Each label is the month followed by
        // the visit count in parentheses, so one visit gives "(1)".
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("2024-6 (1)", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)).getText().toString());
        assertEquals("2024-5 (1)", ((TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list)).getText().toString());

        // Flat position 1 is the second group header while every group is collapsed, so this click
        // expands group 1.
        list.performItemClick(null, 1, 1);
        waitUntil(() -> list.isGroupExpanded(1));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        // Once group 1 is expanded, flat position 2 is its first child. The click below opens that
        // child's report, which is the original one, not the copy.
        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("新製品の紹介", text(row, R.id.common_history_list_text_comment));

        list.performItemClick(null, 2, 2);
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("d1000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
    }

    @Test
    public void opensCompanyAddressMapAndContacts() {
        // The Url is set on the stored person before open, because the screen reads it at load
        // time.
        server.store().person(PERSON_SUZUKI).put("Url", "http://suzuki.example.jp");
        S03_04_CustomerPersonDetailActivity screen = open(PERSON_SUZUKI);

        screen.findViewById(R.id.customer_person_detail_text_customer_company).performClick();
        Intent company = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), company.getComponent().getClassName());
        assertEquals(COMPANY_TOKYO, company.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID"));
        assertEquals(BRANCH_TOKYO_HQ, company.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        // Coordinates are registered for the address before the tap, so the map intent carries Lat
        // 35.68. The Address extra is expected without the leading part of the geocoded string.
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1", 35.68, 139.76);
        screen.findViewById(R.id.customer_person_detail_text_address).performClick();
        Intent map = waitForNextStarted(screen);
        assertEquals(S02_04_MapActivity.class.getName(), map.getComponent().getClassName());
        HashMap<?, ?> customer = (HashMap<?, ?>) map.getSerializableExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP");
        assertEquals(35.68, (Double) customer.get("Lat"), 1e-6);
        assertEquals("千代田区丸の内1-9-1", customer.get("Address"));

        screen.findViewById(R.id.customer_person_detail_text_phone).performClick();
        // Phone, URL and mail taps are each read back with waitForNextStarted, in click order, as
        // tel:, ACTION_VIEW and mailto: intents.
        assertEquals("tel:03-1111-1001", waitForNextStarted(screen).getDataString());
        screen.findViewById(R.id.customer_person_detail_text_url).performClick();
        Intent web = waitForNextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://suzuki.example.jp", web.getDataString());
        screen.findViewById(R.id.customer_person_detail_text_email).performClick();
        assertEquals("mailto:suzuki@tokyo-shoji.example.jp", waitForNextStarted(screen).getDataString());
    }

    @Test
    public void unknownPersonShowsServerMessageAndStays() {
        // This UUID is not in the store. open returns once any alert is up; the wait then checks
        // for the server's exact message, and the null next activity shows the screen did not move
        // on.
        S03_04_CustomerPersonDetailActivity screen = open("b3000000-0000-4000-8000-0000000000ff");
        waitUntil(() -> alertsShown().contains("顧客が見つかりません。"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void maintenanceLogsOut() {
        // Maintenance is set before the screen opens. openFor is called directly instead of open,
        // because open would wait for a loaded flag or an alert, and here the screen goes to login
        // instead.
        server.maintenance = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S03_04_CustomerPersonDetailActivity.class);
        intent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", PERSON_SUZUKI);
        S03_04_CustomerPersonDetailActivity screen = openFor(S03_04_CustomerPersonDetailActivity.class, intent, null);
        Intent next = waitForNextStarted(screen);
        assertEquals(S00_01_LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("com.jalnovan.android.S00_01_LoginActivity.ERROR_MESSAGE"));
    }
}
