package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_05_ReportDetailTest {
    static final String USER1 = "a1000000-0000-4000-8000-000000000001";
    static final String REPORT1 = "d1000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the report as a history row of Top does and waits until it is drawn. */
    private S02_05_ReportDetailActivity openReport(String reportUUID) {
        Intent intent = new Intent().putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
        S02_05_ReportDetailActivity screen = open(S02_05_ReportDetailActivity.class, intent);
        waitUntil(() -> server.requests().contains("ws_get_customer_branch"));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** J30: the report with its times, places, purpose, persons, photo, comment and custom items. */
    @Test
    public void showsAReport() {
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        assertTrue(text(screen, R.id.report_detail_text_reporter).contains("太郎"));
        assertEquals("東京都千代田区丸の内1-9-1", text(screen, R.id.report_detail_text_check_in_address));
        assertTrue(text(screen, R.id.report_detail_text_check_in_date).startsWith("2024/05/01"));
        assertEquals("東京商事株式会社 (本社)", text(screen, R.id.report_detail_text_customer_company));
        assertEquals("訪問", text(screen, R.id.report_detail_text_action));
        assertEquals("新製品の紹介", text(screen, R.id.report_detail_text_comment));
        ListView persons = screen.findViewById(R.id.report_detail_list_customer);
        assertEquals(1, persons.getAdapter().getCount());
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.report_detail_image_photo_1)).getDrawable() != null);
        LinearLayout custom = screen.findViewById(R.id.report_detail_layout_custom);
        assertEquals(2, custom.getChildCount());
        CRMCustomItemBaseView second = (CRMCustomItemBaseView) custom.getChildAt(1);
        assertEquals("次回アクション", second.getTitleLabel().getText().toString());
        assertEquals("再訪問", ((TextView) second.getControlView().getChildAt(0)).getText().toString());
    }

    /** J31: a thumbnail opens the photo overlay; a business card opens the card preview. */
    @Test
    public void enlargesAPhotoAndPreviewsACard() {
        server.store().report(REPORT1).put("BusinessCards", new ArrayList<>(List.of(
                Map.of("FrontPictureUUID", "e1000000-0000-4000-8000-000000000002", "BackPictureUUID", ""))));
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        View preview = screen.findViewById(R.id.report_detail_layout_preview);
        assertEquals(View.INVISIBLE, preview.getVisibility());
        screen.findViewById(R.id.report_detail_image_photo_1).performClick();
        waitUntil(() -> preview.getVisibility() == View.VISIBLE);
        assertTrue(server.requests().contains("ws_get_picture"));

        screen.findViewById(R.id.report_detail_image_business_card_1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment card = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity");
        assertNotNull(card);
        ImageView front = card.getDialog().findViewById(R.id.customer_business_card_preview_front_image_View1);
        waitUntil(() -> front.getDrawable() != null);
        assertEquals(View.VISIBLE, front.getVisibility());
    }

    /** J32: the person met, the company and the start or end point on the map. */
    @Test
    public void opensThePersonTheCompanyAndThePointsOnTheMap() {
        // the visit ends somewhere else than it began
        Map<String, Object> end = server.store().operation("d2000000-0000-4000-8000-000000000002");
        end.put("Address", "東京都千代田区丸の内2-7-3");
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        ListView persons = screen.findViewById(R.id.report_detail_list_customer);
        persons.performItemClick(persons.getAdapter().getView(0, null, persons), 0, 0);
        Intent next = waitForNextStarted(screen);
        assertEquals(S03_04_CustomerPersonDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b3000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID"));

        screen.findViewById(R.id.report_detail_text_customer_company).performClick();
        next = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b2000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        screen.findViewById(R.id.report_detail_text_check_out_address).performClick();
        next = waitForNextStarted(screen);
        S02_04_MapActivity map = open(S02_04_MapActivity.class, next);
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_fragment_map)).getGoogleMap();
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        assertEquals("東京都千代田区丸の内2-7-3", ((TextView) googleMap.getInfoWindowView().findViewById(R.id.map_info_window_report_address)).getText().toString());
    }
}
