/*
 * Tests the list of unsent operations. queueOfflineVisit writes five entries to
 * resendOperation.dat: check-in, check-out, photo upload, business-card scan and business-card
 * upload. The last three carry the check-out's resend ID as their parent. The test opens the list
 * and checks the row texts. Tapping the check-in starts nothing, while tapping the check-out opens
 * the report editor with its comment, custom items and only the photo upload's file pair.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMRegisterBusinessCardObject;
import com.jalnovan.android.common.CRMRegisterObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_14_ResendReportListTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /**
     * Fills the fields every queued entry shares and returns the object typed as passed, so a
     * business-card subtype keeps its own setters.
     */
    private static <T extends CRMRegisterObject> T entry(T obj, String key, String operationName, Map<String, Object> params) {
        try {
            // obj is already built when entry runs, so this pause falls between one entry's
            // construction and the next. Successive resend IDs therefore differ by at least 3 ms.
            Thread.sleep(3);   // the resend ID is the construction time in ms
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Location location = new Location("fused");
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        obj.setWebServiceKey(key);
        obj.setRequestParams(params);
        // The register date is the current time. That is why the date row is only matched against
        // a pattern.
        obj.setRegisterUTCDate(new Date());
        obj.setRegisterTimeZone("Asia/Tokyo");
        obj.setRegisterOperationName(operationName);
        obj.setRegisterLocation(location);
        obj.setRegisterAddress("東京都千代田区丸の内1-9-1");
        obj.setRegisterCustomerCompanyName("東京商事株式会社");
        obj.setRegisterCustomerBranchName("本社");
        return obj;
    }

    /**
     * Builds one upload-file map. The id and orientation are the same for every file, and only
     * key, name, uri and type vary per call.
     */
    private static Map<String, Object> file(String key, String name, String uri, int type) {
        Map<String, Object> f = new HashMap<>();
        f.put("UPLOAD_FILE_KEY", key);
        f.put("UPLOAD_FILE_NAME", name);
        f.put("UPLOAD_FILE_ID", 42L);
        f.put("UPLOAD_FILE_URI", uri);
        f.put("UPLOAD_FILE_ORIENTATION", 0);
        f.put("UPLOAD_FILE_TYPE", type);
        return f;
    }

    /**
     * The unsent queue after an offline visit, as S02_01 and S02_08 store it: the check-in, the check-out
     * (comment, to-do, custom items, the format's labels), one photo pair and one business card (its scan
     * entry without files and its upload with the front image). Returns the check-out entry.
     */
    @SuppressWarnings("unchecked")
    static CRMRegisterObject queueOfflineVisit(StubServer server) {
        Map<String, Object> checkInParams = new HashMap<>();
        checkInParams.put("report_type", "1");
        checkInParams.put("report_customer_branch_uuid", "b2000000-0000-4000-8000-000000000001");
        CRMRegisterObject checkIn = entry(new CRMRegisterObject(), "ws_check_in_operation", "Check in", checkInParams);
        checkIn.setRegisterActionName("訪問");

        Map<String, Object> params = new HashMap<>();
        params.put("report_uuid", "SPVAL_REPORT_UUID_DUMMY");
        params.put("report_type", "1");
        params.put("report_comment", "カタログ説明");
        params.put("report_todo", "");
        // The array-style key carries a list of customer UUIDs rather than a single string.
        params.put("report_customer_uuid[]", new ArrayList<>(List.of("b3000000-0000-4000-8000-000000000001")));
        params.put("format_uuid", "f0000000-0000-4000-8000-000000000001");
        params.put("custom_visit_result", "好感触");
        params.put("custom_next_action", "2");
        CRMRegisterObject checkOut = entry(new CRMRegisterObject(), "ws_check_out_operation", "Check out", params);
        checkOut.setRegisterActionName("訪問");
        // the labels of the check-out's format (ws_get_report_meta_info), as parsed from JSON
        Map<String, Object> meta = new HashMap<>(server.store().metaLabels.get("report") instanceof Map
                ? (Map<String, Object>) server.store().metaLabels.get("report") : Map.of());
        meta.put("CustomItem", server.store().reportFormats.get(0).get("CustomItem"));
        // The round trip through Gson leaves the meta holding the map and number types Gson
        // produces, as parsed JSON would.
        checkOut.setRegisterReportMetaInfo(new Gson().fromJson(new Gson().toJson(meta), HashMap.class));
        HashMap<String, Object> suzuki = new HashMap<>();
        suzuki.put("CustomerUUID", "b3000000-0000-4000-8000-000000000001");
        suzuki.put("LastName", "鈴木");
        suzuki.put("FirstName", "一郎");
        checkOut.setRegisterCustomers(new ArrayList<>(List.of(suzuki)));

        Map<String, Object> photoParams = new HashMap<>();
        photoParams.put("report_uuid", "SPVAL_REPORT_UUID_DUMMY");
        CRMRegisterObject photo = entry(new CRMRegisterObject(), "ws_upload_report_picture", "Photo", photoParams);
        // The photo, scan and card entries point to the check-out through its resend ID.
        photo.setParentResendID(checkOut.getResendID());
        // One photo pair: a file with a uri and a second file with a null uri.
        photo.setUploadFiles(new ArrayList<>(List.of(file("picture[]", "42", "file:///sdcard/DCIM/42.jpg", 0),
                file("picture[]", "t_42", null, 1))));

        // The scan entry has an empty web service key and no upload files. It is linked by its
        // send ID, which the card upload's params repeat.
        CRMRegisterBusinessCardObject scan = entry(new CRMRegisterBusinessCardObject(), "", "Business card scan", new HashMap<>());
        scan.setParentResendID(checkOut.getResendID());
        scan.setSendID("DUMMY_SEND_ID");
        Map<String, Object> cardParams = new HashMap<>();
        cardParams.put("report_uuid", "SPVAL_REPORT_UUID_DUMMY");
        cardParams.put("send_id", "DUMMY_SEND_ID");
        cardParams.put("card_id", "DUMMY_CARD_ID");
        CRMRegisterObject card = entry(new CRMRegisterObject(), "ws_upload_business_card", "Business card", cardParams);
        card.setParentResendID(checkOut.getResendID());
        card.setUploadFiles(new ArrayList<>(List.of(file("front_pic", "front_pic.jpg", "file:///sdcard/DCIM/card.jpg", 2))));

        // List order is the stored order, and the list screen is expected to show rows in it:
        // check-in at 0, check-out at 1.
        CRMFileManager.archiveObjectToFilesDir(new ArrayList<>(List.of(checkIn, checkOut, photo, scan, card)), "resendOperation.dat");
        return checkOut;
    }

    private static String rowText(ListView list, int position, int id) {
        // Asking the adapter for a new view (no convertView) reads a row's text even if that row
        // is not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUnsentOperationsAndOpensTheQueuedCheckOut() {
        CRMRegisterObject checkOut = queueOfflineVisit(server);
        // long press on Top's resend button
        S02_14_ResendReportListActivity screen = open(S02_14_ResendReportListActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.resend_report_list_report);
        // One row for each of the five queued entries.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        // The row title is the operation name followed by the action name in parentheses.
        assertEquals("Check in (訪問)", rowText(list, 0, R.id.resend_report_list_row_text_opration_type_name));
        assertEquals("Check out (訪問)", rowText(list, 1, R.id.resend_report_list_row_text_opration_type_name));
        assertEquals("東京商事株式会社 (本社)", rowText(list, 1, R.id.resend_report_list_row_text_location));
        assertTrue(rowText(list, 1, R.id.resend_report_list_row_text_date).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}.*"));

        list.performItemClick(null, 0, 0);   // a check-in: nothing to edit
        assertNull(shadowOf(screen).getNextStartedActivity());
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S02_09_ReportEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is started for a result with request code 12. Its extras mark it as resend
        // data and carry the check-out's resend ID.
        assertEquals(12, edit.requestCode);
        assertTrue(edit.intent.getBooleanExtra("com.jalnovan.android.S02_09_ReportEditActivity.IS_RESEND_DATA", false));
        assertEquals(checkOut.getResendID(), edit.intent.getLongExtra("com.jalnovan.android.S02_09_ReportEditActivity.SELECTED_RESEND_ID", 0));
        Map<?, ?> report = (Map<?, ?>) edit.intent.getSerializableExtra("com.jalnovan.android.S02_09_ReportEditActivity.EDIT_REPORT_DATA");
        // The report map is rebuilt from the queued params: report_comment becomes Comment, and
        // custom_visit_result becomes CustomItem's visit_result.
        assertEquals("カタログ説明", report.get("Comment"));
        assertEquals("好感触", ((Map<?, ?>) report.get("CustomItem")).get("visit_result"));
        // the photo pairs: only the photo upload, not the business-card entries
        List<?> photos = (List<?>) edit.intent.getSerializableExtra("com.jalnovan.android.S02_09_ReportEditActivity.EDIT_PHOTO_DATA");
        // Exactly one photo pair holding two files. Neither business-card entry appears, although
        // both share the check-out as parent.
        assertEquals(1, photos.size());
        assertEquals(2, ((List<?>) photos.get(0)).size());
    }
}
