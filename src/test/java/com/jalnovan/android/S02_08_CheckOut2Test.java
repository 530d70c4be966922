package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalnovan.android.common.CRMBusinessCardCaptureActivity;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_08_CheckOut2Test {
    private StubServer server;
    private DeviceMediaStore media;
    private ActivityController<S02_08_CheckOut2Activity> controller;
    private S02_08_CheckOut2Activity screen;
    private String report;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        media = DeviceMediaStore.install();
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Check-out 1 with the first person met and the given format, then Select: the second check-out screen, loaded. */
    private void openCheckOut2(int format) {
        S02_07_CheckOut1Activity first = S02_07_CheckOut1Test.checkInAndOpenCheckOut1(server);
        report = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null);
        ((Spinner) first.findViewById(R.id.check_out_1_spinner_format)).setSelection(format);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        ((android.widget.ListView) first.findViewById(R.id.check_out_1_list_customer)).getChildAt(1)
                .findViewById(R.id.check_out_1_customer_list_switch).performClick();
        first.onSelectButtonClicked(null);
        controller = Robolectric.buildActivity(S02_08_CheckOut2Activity.class, waitForNextStarted(first)).setup();
        screen = controller.get();
        waitUntil(() -> server.requests().stream().filter("ws_get_report_meta_info"::equals).count() == 2 && !progressShowing());
    }

    private CRMCustomItemBaseView row(int i) {
        return (CRMCustomItemBaseView) ((LinearLayout) screen.findViewById(R.id.check_out_2_layout_custom)).getChildAt(i);
    }

    private void checkOutAndWaitForTop() {
        screen.findViewById(R.id.check_out_2_button_check_out).performClick();
        Intent top = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
    }

    /** J39: comment, to-do and the format's custom items, the required one checked, then sent with the check-out. */
    @Test
    public void writesTheReportWithCustomItems() {
        openCheckOut2(1);
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.check_out_2_layout_custom)).getChildCount());
        assertEquals("訪問結果", row(0).getTitleLabel().getText().toString());
        assertEquals(View.VISIBLE, row(0).getRequiredLabel().getVisibility());
        ((EditText) screen.findViewById(R.id.check_out_2_edit_comment)).setText("見積を提示");
        ((EditText) screen.findViewById(R.id.check_out_2_edit_todo)).setText("来週電話");
        ((Spinner) row(1).getControlView().getChildAt(0)).setSelection(3);

        screen.findViewById(R.id.check_out_2_button_check_out).performClick();
        assertNotNull(S02_05_ReportDetailTest.alertSaying(screen.getString(R.string.check_out_error_custom_item_blank, "訪問結果")));
        assertFalse(server.requests().contains("ws_check_out_operation"));

        ((EditText) row(0).getControlView().getChildAt(0)).setText("好感触");
        checkOutAndWaitForTop();
        Map<String, Object> saved = server.store().report(report);
        assertEquals("見積を提示", saved.get("Comment"));
        assertEquals("来週電話", server.store().todoOfReport(report).get("ToDo"));
        assertEquals("好感触", ((Map<?, ?>) saved.get("CustomItem")).get("visit_result"));
        assertEquals(3L, ((Number) ((Map<?, ?>) saved.get("CustomItem")).get("next_action")).longValue());
        assertEquals(List.of("b3000000-0000-4000-8000-000000000001"), saved.get("Customers"));
        assertNull(CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null));
        assertEquals(report, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LAST_REPORT_UUID", null));
    }
}
