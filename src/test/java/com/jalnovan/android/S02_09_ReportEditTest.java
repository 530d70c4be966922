package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMRegisterObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class S02_09_ReportEditTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        waitForNextStarted(login("user01", "pass01"));
        S03_01_CustomerListTest.storeWhatTopStores(server);
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The first custom item row's text field (訪問結果). */
    private static EditText firstCustomField(Activity screen) {
        LinearLayout custom = screen.findViewById(R.id.report_edit_layout_custom);
        return findEditText(custom.getChildAt(0));
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void editsAQueuedCheckOutWithoutSending() {
        CRMRegisterObject checkOut = S02_14_ResendReportListTest.queueOfflineVisit(server);
        S02_14_ResendReportListActivity list = open(S02_14_ResendReportListActivity.class, new Intent());
        waitUntil(() -> ((android.widget.ListView) list.findViewById(R.id.resend_report_list_report)).getAdapter().getCount() == 5);
        ((android.widget.ListView) list.findViewById(R.id.resend_report_list_report)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();

        S02_09_ReportEditActivity screen = open(S02_09_ReportEditActivity.class, intent);
        LinearLayout custom = screen.findViewById(R.id.report_edit_layout_custom);
        waitUntil(() -> custom.getChildCount() == 2);
        assertEquals("カタログ説明", ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).getText().toString());
        assertEquals("東京商事株式会社 (本社)", ((TextView) screen.findViewById(R.id.report_edit_text_customer_company)).getText().toString());
        assertEquals("好感触", firstCustomField(screen).getText().toString());

        ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).setText("カタログと価格表を説明");
        ((EditText) screen.findViewById(R.id.report_edit_edit_todo)).setText("見積を送る");
        firstCustomField(screen).setText("前向きに検討");
        int requests = server.requests().size();
        screen.findViewById(R.id.report_edit_button_check_out).performClick();
        waitUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(requests, server.requests().size());
        List<?> queue = (List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
        assertEquals(5, queue.size());
        Map<String, ?> params = ((CRMRegisterObject) queue.get(1)).getRequestParams();
        assertEquals(checkOut.getResendID(), ((CRMRegisterObject) queue.get(1)).getResendID());
        assertEquals("カタログと価格表を説明", params.get("report_comment"));
        assertEquals("見積を送る", params.get("report_todo"));
        assertEquals("前向きに検討", params.get("custom_visit_result"));
        assertEquals("2", String.valueOf(params.get("custom_next_action")));
    }
}
