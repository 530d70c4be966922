/*
 * Robolectric test that reaches the business-card history screen from a person's detail screen and
 * checks its list and preview. setUp starts a fresh StubServer and logs in; the test first adds a
 * second, newer card of the same person to the server's store. It then opens the detail screen,
 * waits for its load, taps the card, and opens the intent the detail screen started. Once the list
 * task has finished with two rows, it checks newest-first order, names and dates, waits for a
 * thumbnail, and taps it to show the preview dialog.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_12_CustomerBusinessCardHistoryTest {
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

    @Test
    public void listsPersonsCardsAndPreviewsOne() {
        // a newer card of the same person, front and back
        Map<String, Object> card = new LinkedHashMap<>(server.store().businessCards.get(0));
        card.put("FrontPictureUUID", "e1000000-0000-4000-8000-000000000001");
        card.put("BackPictureUUID", "e1000000-0000-4000-8000-000000000002");
        card.put("Created_At", "2024/06/01 03:00:00");
        card.put("BCCustomerFirstName", "壱郎");
        // Added before any screen opens, so the history list loads both cards.
        server.store().businessCards.add(card);

        // person detail → tap on the card
        Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), S03_04_CustomerPersonDetailActivity.class);
        detailIntent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", PERSON_SUZUKI);
        S03_04_CustomerPersonDetailActivity detail = openFor(S03_04_CustomerPersonDetailActivity.class, detailIntent, null);
        // The card view is only clicked once the detail screen's load flag is set, so the tap has
        // a loaded person behind it.
        waitUntil(() -> AppTestSupport.screenLoaded(detail, "hasCustomerPersonLoaded"));
        detail.findViewById(R.id.customer_person_detail_business_card).performClick();
        S03_12_CustomerBusinessCardHistoryActivity screen =
                openFor(S03_12_CustomerBusinessCardHistoryActivity.class, waitForNextStarted(detail), null);

        ListView list = screen.findViewById(R.id.customer_business_card_history_list);
        // the screen's list task has run to its end (it fills the rows on its thread, then redraws)
        waitUntil(() -> cardsLoaded(screen) && list.getAdapter().getCount() == 2);
        // Row 0 must be the added card, since its creation time is the later one: the list runs
        // newest first.
        View newest = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) newest.findViewById(R.id.customer_business_card_history_row_text_name)).getText().toString().contains("壱郎"));
        assertEquals("2024/06/01 03:00:00",
                ((TextView) newest.findViewById(R.id.customer_business_card_history_row_text_date)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("2024/05/01 02:00:00",
                ((TextView) older.findViewById(R.id.customer_business_card_history_row_text_date)).getText().toString());
        ImageView thumbnail = older.findViewById(R.id.customer_business_card_history_row_business_card);
        // The thumbnail image arrives after the row is built, so the click waits until it has a
        // drawable.
        waitUntil(() -> thumbnail.getDrawable() != null);

        thumbnail.performClick();
        // The preview is a dialog fragment added under this tag; adding it is not immediate, so
        // the lookup is waited for.
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity") != null);
        DialogFragment preview = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity");
        assertTrue(preview.getDialog().isShowing());
    }

    /**
     * True once the screen's named list task has run to its end, as reported by AppTestSupport.
     */
    private static boolean cardsLoaded(S03_12_CustomerBusinessCardHistoryActivity screen) {
        return AppTestSupport.taskFinished(screen, "businessesCardListTask");
    }
}
