/*
 * Shows one day's visit schedules from the web service in a swipeable list. From it the user can
 * change the day, open a schedule's detail, check in to or out of a scheduled customer, or delete
 * a schedule. Date changes and returns from the detail screen run LoadVisitScheduleListTask: its
 * background call fills loadedScheduleList, and its main-thread completion publishes that list to
 * allScheduleList, which VisitScheduleListAdapter reads. Tapping a swiped-open button stores the
 * row in selectedCheckSchedule and starts a check-in, check-out or delete task, which reads that
 * field in the background. Each send method turns the server reply into an integer status, and its
 * upload method maps that status to stay or log out. The check-in schedule UUID kept in shared
 * preferences decides which row offers check-out and which row cannot be deleted.
 */
package com.jalnovan.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMApplication;
import com.jalnovan.android.common.CRMDatePickerFragment;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.ListItemOnTouchListener;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The adapter registers this activity as tap and swipe listener on every row's
 * ListItemOnTouchListener. Row gestures therefore arrive here with the row position and its view.
 */
@SuppressWarnings("Convert2Diamond")
public class S07_02_VisitScheduleListActivity extends BaseActivity
        implements ListItemOnTouchListener.OnListItemTapListener, ListItemOnTouchListener.OnListItemSwipeListener {

    // ---------- 定数 ---------- //
    public static final String EXTRA_KEY_SEARCH_DATE = "com.jalnovan.android.HistoryListActiviy.SEARCH_DATE";
    /**
     * Bundle key under which onSaveInstanceState stores selectedUTCDate and onRestoreInstanceState
     * reads it back, so the shown day survives recreation of the activity.
     */
    private static final String SAVE_STATE_KEY_SEARCH_DATE = "SAVE_STATE_KEY_HISTORY_LIST_SEARCH_DATE";
    /**
     * RegisterCheckInTask puts this value in resendType when a check-in send needs confirmation.
     * onResendAccepted and onResendCanceled act only on this value; any other resendType falls to
     * their empty default branch.
     */
    private static final int RESEND_TYPE_CHECKIN = 1;
    /**
     * Hex colours passed to Util.getColorFromHexCode in getView: the enabled colour when the check
     * button can act on the row, the disabled one otherwise.
     */
    private static final String CHECK_BUTTON_COLOR = "#1c5b7a";
    private static final String CHECK_BUTTON_DISABLED_COLOR = "#cccccc";
    /**
     * Delete button colours. getView uses the disabled one only for the row whose schedule UUID
     * equals the stored check-in schedule UUID, the same row execDeleteSchedule refuses to delete.
     */
    private static final String DELETE_BUTTON_COLOR = "#e62222";
    private static final String DELETE_BUTTON_DISABLED_COLOR = "#cccccc";

    // ---------- 非同期処理 ---------- //
    private LoadVisitScheduleListTask loadVisitScheduleListTask;
    /**
     * Each task field holds the instance started last, since every start overwrites it, so that
     * onDestroy can cancel it.
     */
    private RegisterCheckInTask registerCheckInTask;
    private RegisterCheckOutTask registerCheckOutTask;
    private DeleteScheduleTask deleteScheduleTask;
    // ---------- メンバ変数 ---------- //
    private boolean hasVisitScheduleLoaded = false;
    /**
     * The rows the adapter shows, and the list that tap, check and delete index by position. It is
     * replaced only on the main thread, in LoadVisitScheduleListTask.onPostExecute.
     */
    private List<Map<String, ?>> allScheduleList;
    /**
     * Filled by getVisitScheduleList on the background thread. It is copied to allScheduleList
     * only after a load that does not lead to logout, so the adapter's list is never the one being
     * built.
     */
    private List<Map<String, ?>> loadedScheduleList;
    /**
     * The row chosen for the current check-in, check-out or delete. It is set on the main thread
     * before the task starts, then read by sendCheckIn, RegisterCheckOutTask and
     * sendDeleteSchedule.
     */
    private Map<String, ?> selectedCheckSchedule;
    /**
     * The same rows as loadedScheduleList, split under the keys allday and datetime.
     */
    private Map<String, List<Map<String, ?>>> allSchedules;
    private ListView visitScheduleList;
    private VisitScheduleListAdapter visitScheduleListAdapter;
    /**
     * The searched day, held in UTC. Every display and request converts it to the current time
     * zone first, and the previous/next buttons shift this same object in place.
     */
    private Date selectedUTCDate;
    private TextView dateTextView;

    // ---------- Activity共通メソッド ---------- //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel each outstanding task with interruption once the screen is destroyed. The tasks
        // reach the activity only through weak references.
        if (loadVisitScheduleListTask != null) {
            loadVisitScheduleListTask.cancel(true);
        }

        if (registerCheckInTask != null) {
            registerCheckInTask.cancel(true);
        }

        if (registerCheckOutTask != null) {
            registerCheckOutTask.cancel(true);
        }

        if (deleteScheduleTask != null) {
            deleteScheduleTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the searched day so that the same date is restored, and can be loaded again, after
        // recreation.
        outState.putSerializable(
                SAVE_STATE_KEY_SEARCH_DATE,
                selectedUTCDate
        );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the day and render the label from it, so that the text shown matches the date
        // later used for loading.
        selectedUTCDate = (Date) savedInstanceState.getSerializable(SAVE_STATE_KEY_SEARCH_DATE);
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()))));
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {
        super.onResendAccepted(dialog);

        // Only a pending check-in is handled here. Accepting the resend treats the check-in as
        // started: it remembers the current location and starts the check-out notification
        // service, the same as the direct success path of RegisterCheckInTask.
        switch (resendType) {
            case RESEND_TYPE_CHECKIN:
                setLastNotificationLocation(getCurrentLocation());
                startCheckOutNotificationService();
                break;

            default:
        }

        dialog.dismiss();

        setAlertMessage(getString(R.string.alert_save_operation));
        showAlertMessage();

        // Leave this screen after an accepted resend, as RegisterCheckInTask does on success.
        goToTop();
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {
        super.onResendCanceled(dialog);

        // Declining a pending check-in drops the saved operation and clears the check-in state.
        // getView then offers check-in again on every row, and execDeleteSchedule no longer locks
        // any row.
        switch (resendType) {

            case RESEND_TYPE_CHECKIN:
                removeLastResendOperation();
                CRMSystemPropertyUtil.clearCheckInStatus();
                break;

            default:
        }


        dialog.dismiss();

        setAlertMessage(getString(R.string.alert_cancel_operation));
        showAlertMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 20 is the one onListItemTapped uses to open the schedule detail. A
        // RESULT_OK from that screen clears hasVisitScheduleLoaded, so the next onResendFinished
        // fetches the list again.
        switch (requestCode) {
            case 20:
                if (resultCode == RESULT_OK) {
                    hasVisitScheduleLoaded = false;
                }
                break;
        }
    }

    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // Load only when no current list exists. The flag is false before the first load, after a
        // RESULT_OK from the detail screen and after a successful delete; it becomes true after
        // each load that does not end in logout.
        if (!hasVisitScheduleLoaded) {
            loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
            loadVisitScheduleListTask.execute();
        }
    }

    // ---------- UI初期化 ---------- //
    @Override
    protected void initUI() {
        super.initUI();

        // The layout must be set before the findViewById calls below. The searched day comes from
        // the EXTRA_KEY_SEARCH_DATE intent extra, in UTC.
        setContentView(R.layout.activity_07_02_visit_schedule_list);

        dateTextView = (TextView) findViewById(R.id.visit_schedule_list_text_date);
        visitScheduleList = (ListView) findViewById(R.id.visit_schedule_list_schedule);

        // ---------- 選択日付を取得 ---------- //
        selectedUTCDate = (Date) getIntent().getSerializableExtra(EXTRA_KEY_SEARCH_DATE);

        setActionBarTitle(getString(
                R.string.visit_schedule_list_title,
                CRMSystemPropertyUtil.getLabelName("lbl_schedule_list")
        ));

        // Convert the UTC extra to the current time zone before formatting, so that the label
        // shows the local day.
        Date searchCurrentDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());

        // ---------- 日付表示 ---------- //
        String searchCurrentDateString = CRMDateTimeUtil.getDateString(searchCurrentDate);
        dateTextView.setText(Util.nullToBlank(searchCurrentDateString));

        // ---------- 訪問予定一覧 ---------- //
        visitScheduleList.setEmptyView(findViewById(R.id.visit_schedule_list_no_schedule));

        // The adapter reads allScheduleList on every call, so publishing a new list needs only
        // notifyDataSetChanged.
        visitScheduleListAdapter = new VisitScheduleListAdapter(this);
        visitScheduleList.setAdapter(visitScheduleListAdapter);

        initMenu((DrawerLayout) findViewById(R.id.visit_schedule_list_menu_layout));
    }

    @Override
    protected void setActionBarLeftButton() {
        setActionBarLeftMenuButton();
    }

    @Override
    protected void setActionBarRightButton() {

        int buttonImageId = R.drawable.ic_map;

        // ---------- 地図ボタン ---------- //
        Button mapButton = (Button) findViewById(R.id.common_action_bar_button_right);
        mapButton.setBackgroundResource(buttonImageId);
        // Return to the map screen with the day shown here. The result intent carries
        // selectedUTCDate under the map screen's search-date key, and this activity finishes.
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mapIntent = new Intent(S07_02_VisitScheduleListActivity.this, S07_01_VisitScheduleMapActivity.class);
                mapIntent.putExtra("com.jalnovan.android.VisitScheduleMapActiviy.SEARCH_DATE", selectedUTCDate);
                setResult(RESULT_OK, mapIntent);
                finish();
            }
        });
    }

    // ---------- CRMDatePickerFragment ---------- //
    @Override
    protected void datePickerCallBack(Date date) {
        // The picker hands back a local date. It is shown as is, converted to UTC for
        // selectedUTCDate, and then the list is fetched for it.
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));

        selectedUTCDate = CRMDateTimeUtil.convertToUTC(date, CRMDateTimeUtil.getCurrentTimeZoneString());
        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        loadVisitScheduleListTask.execute();
    }

    // ---------- 画面共通メソッド ---------- //
    @Override
    public void onBackPressed() {
        // Back behaves like the map button and returns the current day, so the map screen can
        // follow a date changed here. setResult runs before super.onBackPressed finishes the
        // activity.
        Intent mapIntent = new Intent(this, S07_01_VisitScheduleMapActivity.class);
        mapIntent.putExtra("com.jalnovan.android.VisitScheduleMapActiviy.SEARCH_DATE", selectedUTCDate);
        setResult(RESULT_OK, mapIntent);
        super.onBackPressed();
    }

    // ---------- ListItemOnTouchListener ---------- //
    @Override
    public void onListItemRightSwiped(int pos, View view) {
        // A right swipe either opens the delete button or closes an open check button. The content
        // layout's x offset decides which: 0 means closed, and a negative value means the check
        // button is showing.
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.common_schedule_list_content_layout);

        final double calculatedOffset = contentLayout.getX();

        if (calculatedOffset == 0) {

            // Before opening this row, slide every other visible row back to 0, so at most one row
            // shows a button. Child indexes are relative to the first visible position; for
            // example, positions 5 to 9 map to children 0 to 4.
            for (int visiblePos = visitScheduleList.getFirstVisiblePosition(); visiblePos <= visitScheduleList.getLastVisiblePosition(); visiblePos++) {
                View visibleView = visitScheduleList.getChildAt(visiblePos - visitScheduleList.getFirstVisiblePosition());
                if (view != visibleView) {
                    final LinearLayout layout = (LinearLayout) visibleView.findViewById(R.id.common_schedule_list_content_layout);
                    final View checkButton = visibleView.findViewById(R.id.common_schedule_list_check_button);
                    final View deleteButton = visibleView.findViewById(R.id.common_schedule_list_delete_button);

                    // Hide both buttons only after the row has slid back. Then clear the listener
                    // so it does not fire again on a later animation of the same view.
                    layout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            checkButton.setVisibility(View.INVISIBLE);
                            deleteButton.setVisibility(View.INVISIBLE);
                            layout.animate().setListener(null);
                        }
                    });
                }
            }

            View deleteButton = view.findViewById(R.id.common_schedule_list_delete_button);
            deleteButton.setVisibility(View.VISIBLE);
            // Shift the content right by the delete button's width to uncover it. The offset
            // becomes positive, which a later left swipe reads as delete open.
            contentLayout.animate().translationX(deleteButton.getWidth());
        }
        else if (calculatedOffset < 0) {
            final View checkButton = view.findViewById(R.id.common_schedule_list_check_button);
            final View deleteButton = view.findViewById(R.id.common_schedule_list_delete_button);

            contentLayout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    checkButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    contentLayout.animate().setListener(null);
                }
            });
        }
    }

    @Override
    public void onListItemLeftSwiped(int pos, View view) {
        // The mirror of onListItemRightSwiped. From offset 0 it opens the check button by moving
        // the content left by that button's width; from a positive offset, with delete showing, it
        // closes the row.
        final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.common_schedule_list_content_layout);

        final double calculatedOffset = contentLayout.getX();

        if (calculatedOffset == 0) {

            // Close every other visible row first, as the right swipe does.
            for (int visiblePos = visitScheduleList.getFirstVisiblePosition(); visiblePos <= visitScheduleList.getLastVisiblePosition(); visiblePos++) {
                View visibleView = visitScheduleList.getChildAt(visiblePos - visitScheduleList.getFirstVisiblePosition());
                if (view != visibleView) {
                    final LinearLayout layout = (LinearLayout) visibleView.findViewById(R.id.common_schedule_list_content_layout);
                    final View checkButton = visibleView.findViewById(R.id.common_schedule_list_check_button);
                    final View deleteButton = visibleView.findViewById(R.id.common_schedule_list_delete_button);

                    layout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            checkButton.setVisibility(View.INVISIBLE);
                            deleteButton.setVisibility(View.INVISIBLE);
                            layout.animate().setListener(null);
                        }
                    });
                }
            }

            View checkButton = view.findViewById(R.id.common_schedule_list_check_button);
            checkButton.setVisibility(View.VISIBLE);
            // A negative translation uncovers the check button, and a later right swipe sees an
            // offset below 0 and closes it.
            contentLayout.animate().translationX(-checkButton.getWidth());
        }
        else if (calculatedOffset > 0) {
            final View checkButton = view.findViewById(R.id.common_schedule_list_check_button);
            final View deleteButton = view.findViewById(R.id.common_schedule_list_delete_button);

            contentLayout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    checkButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    contentLayout.animate().setListener(null);
                }
            });
        }
    }

    @Override
    public void onListItemTapped(int pos, View view) {

        // Ignore taps before any list is loaded, and taps on a position the current list lacks;
        // for example, pos 3 when only 3 rows exist.
        if (allScheduleList == null || allScheduleList.size() <= pos) {
            return;
        }

        Map<String, ?> scheduleMap = allScheduleList.get(pos);
        String scheduleUUID = Util.nullToBlank((String) scheduleMap.get("ScheduleUUID"));

        Intent scheduleDetailIntent = new Intent(this, S07_03_VisitScheduleDetailActivity.class);
        scheduleDetailIntent.putExtra(
                "com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID",
                scheduleUUID
        );
        // Request code 20 ties the detail screen's result to onActivityResult, where RESULT_OK
        // marks the list for a fresh load.
        startActivityForResult(
                scheduleDetailIntent,
                20
        );
    }

    // ---------- UI操作 ---------- //
    public void onDateTextClicked(View view) {

        // ---------- 現在の日付 ---------- //
        Date currectDate = CRMDateTimeUtil.getCurrentDate();

        // ---------- 選択日付が存在する場合、選択日付を利用 ---------- //
        if (selectedUTCDate != null) {
            // The picker opens on the searched day in local time, and falls back to the current
            // date only when no day is set.
            currectDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        }

        // The fragment gets a weak reference to this activity, and the chosen date comes back
        // through datePickerCallBack.
        CRMDatePickerFragment datePickerFragment = new CRMDatePickerFragment();
        datePickerFragment.setActivity(new WeakReference<>(this));
        datePickerFragment.setRequiredFlag(true);
        datePickerFragment.setDefaultDate(currectDate);
        datePickerFragment.show(getFragmentManager(), "");
    }

    public void onPrevButtonClicked(View view) {

        // 86400000 ms is one day (24 × 60 × 60 × 1000). The Date is changed in place, so
        // selectedUTCDate itself moves back a day before the label and the list are refreshed.
        selectedUTCDate.setTime(selectedUTCDate.getTime() - 86400000L);
        Date searchDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(searchDate)));

        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        loadVisitScheduleListTask.execute();
    }

    public void onNextButtonClicked(View view) {

        // Same steps as onPrevButtonClicked, one day forward.
        selectedUTCDate.setTime(selectedUTCDate.getTime() + 86400000L);
        Date searchDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(searchDate)));

        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        loadVisitScheduleListTask.execute();
    }

    // ---------- チェックイン/アウト ---------- //
    private void execCheck(int pos) {

        // ---------- 業務中以外の場合何もしない ---------- //
        if (!CRMSystemPropertyUtil.isWorking()) {
            // Check-in and check-out act only while the user is working. getView also shows the
            // check button in the disabled colour in that case.
            return;
        }

        // ---------- 現在行の訪問先確認 ---------- //
        if (Util.nullToEmptyTypeList(allScheduleList).size() == 0
                || allScheduleList.size() <= pos) {
            // Drop a position the current list does not have, such as one from a row bound before
            // the list changed.
            return;
        }

        final Map<String, ?> info = allScheduleList.get(pos);

        // Not checked in, so any row may be checked in. The check-in alert setting decides whether
        // a confirmation dialog comes first.
        if (!CRMSystemPropertyUtil.isCheckedIn()) {

            // ---------- チェックイン ---------- //
            if (CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()) {

                // ---------- 予定顧客のチェックインショートカットダイアログ表示 ---------- //
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog closes only through its buttons. OK stores the row
                // and starts RegisterCheckInTask; Cancel changes nothing.
                builder.setCancelable(false);
                builder.setMessage(String.format(
                        getString(R.string.alert_checkin_customer),
                        Util.nullToBlank((String) info.get("CustomerCompanyName")),
                        Util.nullToBlank((String) info.get("CustomerBranchName")),
                        Util.nullToBlank((String) info.get("ReportTypeName"))
                ));
                builder.setPositiveButton(
                        getString(R.string.alert_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // ---------- 選択データ保存とチェックイン開始 ---------- //
                                selectedCheckSchedule = info;
                                // ---------- チェックインデータ送信 ---------- //
                                registerCheckInTask = new RegisterCheckInTask(S07_02_VisitScheduleListActivity.this);
                                registerCheckInTask.execute();
                            }
                        }
                );
                builder.setNegativeButton(
                        getString(R.string.alert_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                builder.create().show();
            } else {

                // ---------- 選択データ保存とチェックイン開始 ---------- //
                selectedCheckSchedule = info;
                // ---------- チェックインデータ送信 ---------- //
                registerCheckInTask = new RegisterCheckInTask(S07_02_VisitScheduleListActivity.this);
                registerCheckInTask.execute();
            }

        } else {

            // Checked in. Only the row whose ScheduleUUID equals the stored
            // SPKEY_CHECK_IN_SCHEDULE_UUID can check out; a tap on any other row does nothing. The
            // length test means an empty stored value never matches.
            String scheduleUUID = Util.nullToBlank((String) info.get("ScheduleUUID"));
            SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();

            String checkInScheduleUUID = sp.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");
            if (checkInScheduleUUID.length() > 0 && checkInScheduleUUID.equals(scheduleUUID)) {

                // ---------- チェックアウト ---------- //
                selectedCheckSchedule = info;
                // ---------- チェックアウトデータ送信 ---------- //
                registerCheckOutTask = new RegisterCheckOutTask(this);
                // RegisterCheckOutTask only gathers a location and opens the check-out screen; no
                // request is sent from this screen.
                registerCheckOutTask.execute();
            }
        }
    }

    private void execDeleteSchedule(int pos) {

        // ---------- 現在行の訪問先確認 ---------- //
        if (Util.nullToEmptyTypeList(allScheduleList).size() == 0
                || allScheduleList.size() <= pos) {
            return;
        }

        final Map<String, ?> info = allScheduleList.get(pos);

        // While checked in, the row of the checked-in schedule cannot be deleted. The attempt is
        // only logged, and getView shows that row's delete button in the disabled colour.
        if (CRMSystemPropertyUtil.isCheckedIn()) {
            String scheduleUUID = Util.nullToBlank((String) info.get("ScheduleUUID"));
            SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
            String checkInScheduleUUID = sp.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");

            if (checkInScheduleUUID.length() > 0 && checkInScheduleUUID.equals(scheduleUUID)) {
                log("訪問予定データの削除不可");
                return;
            }
        }

        // ---------- 予定削除確認ダイアログ表示 ---------- //
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // On OK the row goes to selectedCheckSchedule, the field the check flows also use, and
        // DeleteScheduleTask sends its UUID. Cancel leaves everything unchanged.
        builder.setCancelable(false);
        builder.setMessage(String.format(
                getString(R.string.visit_schedule_list_delete_schedule_data),
                Util.nullToBlank((String) info.get("CustomerCompanyName")),
                Util.nullToBlank((String) info.get("CustomerBranchName")),
                Util.nullToBlank((String) info.get("ReportTypeName"))
        ));
        builder.setPositiveButton(
                getString(R.string.alert_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        selectedCheckSchedule = info;
                        deleteScheduleTask = new DeleteScheduleTask(S07_02_VisitScheduleListActivity.this);
                        deleteScheduleTask.execute();
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.alert_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        builder.create().show();
    }

    // ---------- AsyncTask ---------- //
    private static class LoadVisitScheduleListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference, so a running task does not keep a destroyed activity reachable. Every
         * callback dereferences it again.
         */
        private final WeakReference<S07_02_VisitScheduleListActivity> activity;

        public LoadVisitScheduleListTask(S07_02_VisitScheduleListActivity _activity) {
            this.activity = new WeakReference<S07_02_VisitScheduleListActivity>(_activity);
        }


        @Override
        protected void onPreExecute() {
            // Progress style 0 is used here and for check-out; check-in and delete use 1.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;

            try {
                // Runs the network fetch off the main thread. Any exception becomes the logout
                // alert and a false result.
                ok = activity.get().loadVisitScheduleList();
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(
                        activity.get().getString(R.string.communication_error_logout)
                );
                ok = false;
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // False means loadVisitScheduleList met a status that requires logout, or an exception
            // was thrown.
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // ---------- 訪問予定一覧 ---------- //
            activity.get().hasVisitScheduleLoaded = true;
            // Publish the background result here on the main thread. For status 2 (no network) the
            // list was reset to empty, so the screen shows the empty view, not the previous day.
            activity.get().allScheduleList = activity.get().loadedScheduleList;
            activity.get().visitScheduleListAdapter.notifyDataSetChanged();

            activity.get().hideProgress();
            // getVisitScheduleList set the message text beforehand, for example the toast for
            // status 8 or the alert for status 4.
            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }

    private static class RegisterCheckInTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S07_02_VisitScheduleListActivity> activity;

        public RegisterCheckInTask(S07_02_VisitScheduleListActivity _activity) {
            activity = new WeakReference<S07_02_VisitScheduleListActivity>(_activity);
        }

        @Override
        protected void onPreExecute() {
            // Reset the flags uploadCheckIn sets, so an earlier attempt's outcome does not carry
            // over. Integer.MIN_VALUE matches no resend type, so the resend callbacks take their
            // default branch unless onPostExecute sets RESEND_TYPE_CHECKIN.
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;

            // Start location updates before the background send, because sendCheckIn reads
            // getCurrentLocation.
            activity.get().startLocationService(100);
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;

            try {
                ok = activity.get().uploadCheckIn();
            } catch (Exception e) {
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(
                        activity.get().getString(R.string.communication_error_logout)
                );
                ok = false;
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();
            activity.get().stopLocationService();

            // A send that did not require logout ends one of three ways. It may raise a resend
            // prompt, answered through onResendAccepted or onResendCanceled. It may show an alert
            // for a cancelled check-in. On success it remembers the location, starts the check-out
            // notification service and goes to the top screen.
            if (activity.get().shouldConfirmResend) {
                activity.get().resendType = RESEND_TYPE_CHECKIN;
                activity.get().showResendAlertMessage();
            } else if (activity.get().shouldCancelOperation) {
                // ---------- チェックイン失敗の場合、アラートメッセージを出す ---------- //
                activity.get().showAlertMessage();
            } else {
                activity.get().setLastNotificationLocation(activity.get().getCurrentLocation());
                activity.get().startCheckOutNotificationService();
                activity.get().goToTop();
            }
        }
    }

    /**
     * Collects the current location in the background. On the main thread it opens the check-out
     * screen, passing the selected row's report type and customer as intent extras.
     */
    private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Location> {
        private final WeakReference<S07_02_VisitScheduleListActivity> activity;

        public RegisterCheckOutTask(S07_02_VisitScheduleListActivity _activity) {
            this.activity = new WeakReference<S07_02_VisitScheduleListActivity>(_activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(0);

            activity.get().startLocationService(100);
        }

        @Override
        protected Location doInBackground(Void... params) {
            // May return null when no location has arrived yet; onPostExecute decides whether that
            // is acceptable.
            return activity.get().getCurrentLocation();
        }

        @Override
        protected void onPostExecute(Location result) {
            Intent checkOutIntent = new Intent(activity.get(), S02_07_CheckOut1Activity.class);

            Map<String, ?> info = activity.get().selectedCheckSchedule;

            // ReportType is read as a Number, so any numeric type from the parsed reply works; its
            // int value goes into the extra.
            int reportTypeId = ((Number) info.get("ReportType")).intValue();
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", reportTypeId);
            String reportTypeName = Util.nullToBlank((String) info.get("ReportTypeName"));
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME", reportTypeName);

            String customerCompanyUUID = Util.nullToBlank((String) info.get("CustomerCompanyUUID"));
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID", customerCompanyUUID);
            String customerCompanyName = Util.nullToBlank((String) info.get("CustomerCompanyName"));
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME", customerCompanyName);

            String customerBranchUUID = Util.nullToBlank((String) info.get("CustomerBranchUUID"));
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID", customerBranchUUID);
            String customerBranchName = Util.nullToBlank((String) info.get("CustomerBranchName"));
            checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME", customerBranchName);

            // With check-out location type 0 a location is mandatory: without one the user sees
            // the location alert and stays on this screen. For any other type the screen opens
            // even with a null location.
            if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0 && result == null) {

                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_location));
                activity.get().hideProgress();
                activity.get().showAlertMessage();
                activity.get().stopLocationService();

            } else {

                checkOutIntent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION", result);

                activity.get().hideProgress();
                activity.get().startActivity(checkOutIntent);
            }

        }
    }

    /**
     * Sends the delete for selectedCheckSchedule, then fetches the list again if the delete
     * succeeded.
     */
    private static class DeleteScheduleTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S07_02_VisitScheduleListActivity> activity;

        public DeleteScheduleTask(S07_02_VisitScheduleListActivity _activity) {
            this.activity = new WeakReference<S07_02_VisitScheduleListActivity>(_activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;

            try {
                // uploadDeleteSchedule clears hasVisitScheduleLoaded only on status 0.
                ok = activity.get().uploadDeleteSchedule();
            } catch (Exception e) {
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(
                        activity.get().getString(R.string.communication_error_logout)
                );
                ok = false;
            }

            return ok;
        }

        @SuppressWarnings({"all"})
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();
            // Shows the alert that uploadDeleteSchedule set for statuses 10, 2, 4, 6 and 7.
            activity.get().showAlertMessage();

            // After a successful delete the flag is false, so the list is fetched again. After a
            // failure that does not log out, the flag is still true and the list stays as it is.
            if (!activity.get().hasVisitScheduleLoaded) {
                activity.get().loadVisitScheduleListTask = new LoadVisitScheduleListTask(activity.get());
                activity.get().loadVisitScheduleListTask.execute();
            }
        }
    }

    // ---------- 内部アダプタクラス ---------- //
    @SuppressWarnings({"unused", "unchecked"})
    private static class VisitScheduleListAdapter extends BaseAdapter {
        private final WeakReference<S07_02_VisitScheduleListActivity> activity;

        public VisitScheduleListAdapter(S07_02_VisitScheduleListActivity _activity) {
            this.activity = new WeakReference<S07_02_VisitScheduleListActivity>(_activity);
        }

        @Override
        public int getCount() {
            // Read the activity's current list on every call, so a list swapped in by
            // onPostExecute takes effect after notifyDataSetChanged. A null list counts as 0 rows.
            return (activity.get().allScheduleList != null) ? activity.get().allScheduleList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (activity.get().allScheduleList != null) ? activity.get().allScheduleList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position is each row's only identity.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, so each bind below resets every piece of view
            // state: colours, texts, button visibility, tags and the swipe offset.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity.get());

                convertView = layoutInflater.inflate(R.layout.activity_common_schedule_list_row, activity.get().visitScheduleList, false);

            }

            // The row is the raw map from the server reply. Its icon is the drawable named
            // common_icon_ followed by the row's ColorId, found by name at bind time; for example,
            // ColorId 3 gives common_icon_3.
            Map<String, ?> scheduleMap = (Map<String, ?>) getItem(position);

            // ---------- 予定内容 ---------- //
            // ---------- 予定アイコン ---------- //
            String imageMasterName = String.format(Locale.JAPANESE, "common_icon_%d", Util.toNumber(scheduleMap.get("ColorId")).intValue());
            ((ImageView) convertView.findViewById(R.id.common_schedule_list_image_action))
                    .setBackgroundResource(activity.get().getResources().getIdentifier(imageMasterName, "drawable", activity.get().getPackageName()));

            // ---------- 予定日時 ---------- //
            String timeZoneName = CRMDateTimeUtil.getCurrentTimeZoneString();
            TextView scheduleDateTextView = (TextView) convertView.findViewById(R.id.common_schedule_list_text_date);
            // getVisitScheduleList adds is_all_day to every row. All-day rows show StartDay, or
            // StartDay 〜 EndDay when EndDay gives a different date. Timed rows show StartedAt 〜
            // FinishedAt, converted from UTC.
            if ((Boolean) scheduleMap.get("is_all_day")) {
                String dateString = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) scheduleMap.get("StartDay")), CRMApplication.getContext().getString(R.string.date_format)));
                String endDateString = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) scheduleMap.get("EndDay")), CRMApplication.getContext().getString(R.string.date_format)));
                if (Util.nullToBlank(endDateString).length() == 0 || Util.nullToBlank(dateString).equals(endDateString)) {
                    // 単日の場合
                    scheduleDateTextView.setText(dateString);
                } else {
                    // 期間の場合
                    scheduleDateTextView.setText(String.format(Locale.JAPANESE, "%s \u301c %s", dateString, endDateString));
                }
            } else {
                // 時間が設定されている場合
                Date startedAt = CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) scheduleMap.get("StartedAt"))), timeZoneName);
                String startedAtDateString = CRMDateTimeUtil.getDateString(startedAt);
                String dateStartedAtString = CRMDateTimeUtil.getDateShortTimeString(startedAt);

                Date finishedAt = CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) scheduleMap.get("FinishedAt"))), timeZoneName);
                // The finish shows only its time when it falls on the start's date, so a morning
                // visit names its date once. A visit ending after midnight shows the finish date
                // as well.
                String finishedAtDateString = startedAtDateString.equals(CRMDateTimeUtil.getDateString(finishedAt)) ? CRMDateTimeUtil.getShortTimeString(finishedAt) : CRMDateTimeUtil.getDateShortTimeString(finishedAt);
                scheduleDateTextView.setText(String.format(Locale.JAPANESE, "%s \u301c %s", dateStartedAtString, finishedAtDateString));
            }


            // ---------- 予定タイトル ---------- //
            ((TextView) convertView.findViewById(R.id.common_schedule_list_text_title)).setText(Util.nullToBlank((String) scheduleMap.get("Title")));

            // ---------- 予定顧客 ---------- //
            String customerCompanyName = Util.nullToBlank((String) scheduleMap.get("CustomerCompanyName"));
            String customerBranchName = Util.nullToBlank((String) scheduleMap.get("CustomerBranchName"));
            // Append the branch in parentheses only when present, giving "Company (Branch)";
            // otherwise show the company name alone.
            String customerName = customerBranchName.length() > 0 ? String.format(Locale.JAPANESE, "%s (%s)", customerCompanyName, customerBranchName) : customerCompanyName;
            ((TextView) convertView.findViewById(R.id.common_schedule_list_text_visit_place)).setText(customerName);

            // ---------- 予定削除ボタン ---------- //
            Button deleteButton = (Button) convertView.findViewById(R.id.common_schedule_list_delete_button);
            deleteButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_delete"));
            deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_delete_small, 0, 0);

            // Grey the delete button only for the schedule that is checked in. The colour does not
            // block the click; execDeleteSchedule does that.
            if (!CRMSystemPropertyUtil.isCheckedIn()) {
                deleteButton.setBackgroundColor(Util.getColorFromHexCode(DELETE_BUTTON_COLOR));
            } else {
                String scheduleUUID = Util.nullToBlank((String) scheduleMap.get("ScheduleUUID"));
                SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
                String checkInScheduleUUID = sp.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");

                if (checkInScheduleUUID.length() > 0 && checkInScheduleUUID.equals(scheduleUUID)) {
                    deleteButton.setBackgroundColor(Util.getColorFromHexCode(DELETE_BUTTON_DISABLED_COLOR));
                } else {
                    deleteButton.setBackgroundColor(Util.getColorFromHexCode(DELETE_BUTTON_COLOR));
                }
            }
            // Both buttons start hidden until a swipe reveals one. The tag holds this bind's
            // position, and the click handler passes it to execDeleteSchedule.
            deleteButton.setVisibility(View.INVISIBLE);
            deleteButton.setTag(position);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.get().execDeleteSchedule((Integer) deleteButton.getTag());
                }
            });

            Button checkButton = (Button) convertView.findViewById(R.id.common_schedule_list_check_button);

            // When not checked in, the button shows check-in, enabled only while working. When
            // checked in, the checked-in row shows check-out, enabled while working, and every
            // other row shows a disabled check-in. These states match what execCheck does for each
            // row.
            if (!CRMSystemPropertyUtil.isCheckedIn()) {

                checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_in"));

                // ---------- 背景色設定 ---------- //
                if (CRMSystemPropertyUtil.isWorking()) {
                    checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_COLOR));
                    checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small, 0, 0);
                } else {
                    checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
                    checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small_disabled, 0, 0);
                }
            } else {

                String scheduleUUID = Util.nullToBlank((String) scheduleMap.get("ScheduleUUID"));
                SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
                String checkInScheduleUUID = sp.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");

                if (checkInScheduleUUID.length() > 0 && checkInScheduleUUID.equals(scheduleUUID)) {

                    checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_out"));
                    // ---------- 背景色設定 ---------- //
                    if (CRMSystemPropertyUtil.isWorking()) {
                        checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_COLOR));
                        checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_out_small, 0, 0);
                    } else {
                        checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
                        checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_out_small_disabled, 0, 0);
                    }
                } else {

                    checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_in"));

                    // ---------- 背景色設定 ---------- //
                    checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
                    checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small_disabled, 0, 0);
                }
            }

            checkButton.setVisibility(View.INVISIBLE);
            checkButton.setTag(position);

            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ---------- チェックイン/チェックアウト ---------- //
                    activity.get().execCheck((Integer) checkButton.getTag());
                }
            });

            // A new touch listener per bind carries this row's current position, so tap and swipe
            // callbacks index the list correctly after recycling.
            ListItemOnTouchListener listItemOnTouchListener = new ListItemOnTouchListener(position, convertView);
            listItemOnTouchListener.setOnTapListener(activity.get());
            listItemOnTouchListener.setOnSwipeListener(activity.get());
            convertView.setOnTouchListener(listItemOnTouchListener);
            // Reset the swipe offset, so a recycled view does not appear open at its new position.
            convertView.findViewById(R.id.common_schedule_list_content_layout).setTranslationX(0);

            return convertView;
        }
    }

    // ---------- 内部メソッド ---------- //
    @SuppressWarnings("Duplicates")
    private boolean loadVisitScheduleList() {
        log("訪問予定リストデータ取得開始");

        // ---------- Webサービス接続して訪問予定リスト ---------- //
        int resultStatus = getVisitScheduleList();

        // Statuses 0, 7, 8, 4, 2, 6 and 10 keep the user on the screen with whatever message
        // getVisitScheduleList set. Any other status, which from getVisitScheduleList means 9 or
        // 12, returns false, and the task logs out.
        if (resultStatus == 0) {
            // ---------- 訪問予定リスト取得成功 ---------- //
        } else if (resultStatus == 7) {
            // ---------- 訪問予定なし ---------- //
        } else if (resultStatus == 8) {
            // ---------- トーストメッセージのみを出す ---------- //
        } else if (resultStatus == 4) {
            // ---------- 通信不調(アラートメッセージのみ) ---------- //
        } else if (resultStatus == 2) {
            // ---------- 通信不調(アラートメッセージのみ) ---------- //
        } else if (resultStatus == 6) {
            // ---------- 内部エラー(ログアウトなし) ---------- //
        } else if (resultStatus == 10) {
            // ---------- エラー(ログアウトなし) ---------- //
        } else {
            // ---------- その他のエラーはログアウト ---------- //
            return false;
        }

        return true;
    }

    private int getVisitScheduleList() {

        // Start each fetch from empty lists, so an early return such as status 2 publishes an
        // empty list, not the previous day's rows.
        loadedScheduleList = new ArrayList<Map<String, ?>>();
        allSchedules = new HashMap<String, List<Map<String, ?>>>();

        // ---------- ネットワークがない場合 ---------- //
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        // ---------- Webサービス接続 ---------- //
        CRMRegisterObject actionData = new CRMRegisterObject();
        actionData.setWebServiceKey("ws_get_schedule_list");

        String dateString = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()));

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("target_day", Util.nullToBlank(dateString));
        actionData.setRequestParams(requestParams);

        // A blocking network call; it runs only from LoadVisitScheduleListTask.doInBackground.
        CRMJSONObject rcvJson = connectServer(actionData);

        // ---------- タイムアウトの場合、リトライ ---------- //
        if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {
            // On a socket timeout the same request is repeated up to connection_retry_count more
            // times; with a count of 3, at most four requests are made. Only a timeout on the last
            // attempt gives status 4.
            int count = 0;

            while (rcvJson.getError() != null
                    && rcvJson.getError().getClass() == SocketTimeoutException.class
                    && count < getResources().getInteger(R.integer.connection_retry_count)) {
                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                rcvJson = connectServer(actionData);
            }


            if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_list_error_schedule_data));

                // ---------- アラートメッセージを出す ---------- //
                return 4;
            }
        }

        // ---------- 終日、時間で登録された予定を分けて表示 ---------- //
        Map<String, List<Map<String, ?>>> allSchedulesMap = new HashMap<>();
        List<Map<String, ?>> allSchdulesList = new ArrayList<>();
        List<Map<String, ?>> alldaySchedulesList = new ArrayList<>();
        List<Map<String, ?>> datetimeSchedulesList = new ArrayList<>();
        // The reply's data is read as a list whose first element maps allday and datetime to lists
        // of schedule maps. Each non-empty entry gets is_all_day for getView and is appended with
        // all-day rows first, so all-day rows always come before timed rows.
        if (Util.nullToEmptyTypeList(rcvJson.getData()).size() > 0
                && ((Map) Util.nullToEmptyTypeList(rcvJson.getData()).get(0)).get("allday") != null) {
            for (Map<String, ?> alldaySchedule : (List<Map<String, ?>>) ((Map) Util.nullToEmptyTypeList(rcvJson.getData()).get(0)).get("allday")) {
                if (alldaySchedule != null && alldaySchedule.size() > 0) {
                    ((HashMap) alldaySchedule).put("is_all_day", true);
                    allSchdulesList.add(alldaySchedule);
                    alldaySchedulesList.add(alldaySchedule);
                }
            }
        }
        if (Util.nullToEmptyTypeList(rcvJson.getData()).size() > 0 && ((Map) Util.nullToEmptyTypeList(rcvJson.getData()).get(0)).get("datetime") != null) {
            for (Map<String, ?> datetimeSchedule : (List<Map<String, ?>>) ((Map) Util.nullToEmptyTypeList(rcvJson.getData()).get(0)).get("datetime")) {
                if (datetimeSchedule != null && datetimeSchedule.size() > 0) {
                    ((HashMap) datetimeSchedule).put("is_all_day", false);
                    allSchdulesList.add(datetimeSchedule);
                    datetimeSchedulesList.add(datetimeSchedule);
                }
            }
        }
        allSchedulesMap.put("allday", alldaySchedulesList);
        allSchedulesMap.put("datetime", datetimeSchedulesList);
        allSchedules = allSchedulesMap;
        loadedScheduleList = allSchdulesList;

        // The rows are parsed before any status check, but only statuses loadVisitScheduleList
        // accepts lead to their publication. HTTP 503 counts as maintenance and gives status 12
        // with a logout message.
        if (rcvJson.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // ---------- JSON読み込みエラーの場合、リトライしない ---------- //
        if (rcvJson.getError() != null && (rcvJson.getError().getClass() == JsonSyntaxException.class
                || rcvJson.getError().getClass() == IllegalStateException.class)) {
            // A JSON syntax or state error is not retried; status 6 keeps the user logged in with
            // an alert.
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_list_error_schedule_data));

            // ---------- アラートメッセージを出す ---------- //
            return 6;
        }

        // ---------- アプリログアウト ---------- //
        if (rcvJson.getError() != null) {

            // ---------- 通信エラーはログアウト ---------- //
            setAlertMessage(getString(R.string.communication_error_logout));
            // Any other transport error gives 9, which leads to logout.
            return 9;
        }
        // ---------- ステータスが100以外の場合 ---------- //
        else if (rcvJson.getStatus() != 100) {
            // A status other than 100 shows the server's msg. Status 500 with code 1 is the only
            // such case that stays logged in (10).
            setAlertMessage(rcvJson.getMsg());

            if (rcvJson.getStatus() == 500
                    && rcvJson.getCode() == 1) {
                // ---------- エラー(ログアウトなし) ---------- //
                return 10;
            }

            // ---------- その他の場合ログアウト ---------- //
            return 9;
        }
        // ---------- msgにデータがある場合 ---------- //
        else if (rcvJson.getCode() == 1) {
            // ---------- トーストで表示のみ(ログアウトなし) ---------- //
            setToastMessage(rcvJson.getMsg());
            // Code 1 with status 100 shows msg as a toast only and still publishes the parsed
            // rows.
            return 8;
        }

        // ---------- 訪問予定データ取得 ---------- //
        if (rcvJson.getData() == null || rcvJson.getData().size() == 0) {
            // ---------- 訪問予定データなし ---------- //
            return 7;
        }

        // Status 0 needs at least one data element; a null or empty data list gives 7, which also
        // keeps the user on the screen.
        return 0;
    }

    private boolean uploadCheckIn() {

        log("チェックイン送信開始");

        // ---------- 訪問先チェックイン送信 ---------- //
        int resultStatus = sendCheckIn();

        // Maps sendCheckIn statuses to the flags RegisterCheckInTask reads. 0 clears the saved
        // operation. 3 and 10 cancel the check-in and clear its state. 5, 2, 4, 6 and 7 keep the
        // saved operation and ask about resending. 12 logs out and keeps the operation. Any other
        // status, such as 9, clears both the operation and the check-in state, then logs out.
        if (resultStatus == 0) {
            // ---------- チェックイン送信成功 ---------- //
            removeLastResendOperation();
            return true;
        } else if (resultStatus == 3) {
            // ---------- GPS取得エラー ---------- //
            shouldCancelOperation = true;
            // sendCheckIn writes check-in state to preferences before sending. A cancelled
            // check-in must clear it, or getView would keep offering check-out on that row.
            removeLastResendOperation();
            CRMSystemPropertyUtil.clearCheckInStatus();
            // ---------- 送信待ち状態を破棄してUIを解除 ---------- //
            return true;
        } else if (resultStatus == 10) {
            // ---------- エラー(ログアウトなし) ---------- //
            shouldCancelOperation = true;
            removeLastResendOperation();
            CRMSystemPropertyUtil.clearCheckInStatus();
            // ---------- 送信待ち状態を破棄してUIを解除 ---------- //
            return true;
        } else if (resultStatus == 5
                || resultStatus == 2
                || resultStatus == 4
                || resultStatus == 6
                || resultStatus == 7) {
            // ---------- 通信不調 ---------- //
            shouldConfirmResend = true;

            // The operation that sendCheckIn saved stays queued for the resend dialog.
            return true;
        } else if (resultStatus == 12) {
            // ---------- メンテ ---------- //
            return false;
        } else {
            removeLastResendOperation();
            CRMSystemPropertyUtil.clearCheckInStatus();
            return false;
        }
    }

    private int sendCheckIn() {

        // ---------- 送信データ作成 ---------- //
        CRMRegisterObject actionData = new CRMRegisterObject();
        actionData.setWebServiceKey("ws_check_in_operation");

        // One editor serves both writes below: the check-in state before the request, and the
        // report UUID after a successful reply.
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();

        boolean isInaccuracyLocationFlag = false;

        // ---------- GPS位置取得 ---------- //
        Location location = getCurrentLocation();
        // Without a current location, the last known one is used and reported with
        // location_inaccuracy_flag set to 1.
        if (location == null) {
            location = getLastKnownLocation();
            isInaccuracyLocationFlag = true;
        }

        if (location == null) {
            setAlertMessage(getString(R.string.communication_error_location));

            // With no location at all, the operation is saved before returning 3; uploadCheckIn
            // then removes it again and clears the check-in state.
            saveResendOperation(actionData);

            // ---------- 送信待ち状態に保存 ---------- //
            return 3;
        }

        // ---------- 現在地取得 ---------- //
        String address = CRMGMapManager.getCurrentAddress(location);

        // ---------- 現在時刻 ---------- //
        Date operationDate = new Date();

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put(
                "operation_date",
                CRMDateTimeUtil.getDateTimeString(operationDate)
        );
        requestParams.put(
                "operation_address",
                Util.nullToBlank(address)
        );
        requestParams.put(
                "operation_lat",
                Double.toString(location.getLatitude())
        );
        requestParams.put(
                "operation_lng",
                Double.toString(location.getLongitude())
        );
        // search_date is the operation time converted to the current time zone; operation_date
        // formats the Date as taken.
        requestParams.put(
                "search_date",
                CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(operationDate, CRMDateTimeUtil.getCurrentTimeZoneString())));
        requestParams.put(
                "report_type",
                Integer.toString(((Number) selectedCheckSchedule.get("ReportType")).intValue())
        );
        requestParams.put(
                "report_customer_branch_uuid",
                Util.nullToBlank((String) selectedCheckSchedule.get("CustomerBranchUUID"))
        );
        requestParams.put(
                "operation_msec",
                Long.toString(CRMSystemPropertyUtil.getOperationMsec())
        );
        requestParams.put(
                "location_inaccuracy_flag",
                (isInaccuracyLocationFlag) ? Integer.toString(1) : Integer.toString(0)
        );

        actionData.setRequestParams(requestParams);
        actionData.setRegisterUTCDate(operationDate);
        actionData.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        actionData.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_start)));
        actionData.setRegisterLocation(location);
        actionData.setRegisterAddress(address);
        actionData.setRegisterActionName(Util.nullToBlank((String) selectedCheckSchedule.get("ReportTypeName")));
        actionData.setRegisterCustomerCompanyName(Util.nullToBlank((String) selectedCheckSchedule.get("CustomerCompanyName")));
        actionData.setRegisterCustomerBranchName(Util.nullToBlank((String) selectedCheckSchedule.get("CustomerBranchName")));

        // ---------- 送信操作保存 ---------- //
        saveResendOperation(actionData);

        // ---------- 業務中データの保存 ---------- //
        editor.putString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");
        // Check-in state is stored before any network call. The row's schedule UUID is then in
        // place for execCheck, execDeleteSchedule and getView even when the send is only queued
        // for a resend.
        editor.putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", ((Number) selectedCheckSchedule.get("ReportType")).intValue());
        editor.putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", Util.nullToBlank((String) selectedCheckSchedule.get("ReportTypeName")));
        editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", Util.nullToBlank((String) selectedCheckSchedule.get("CustomerCompanyUUID")));
        editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME", Util.nullToBlank((String) selectedCheckSchedule.get("CustomerCompanyName")));
        editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", Util.nullToBlank((String) selectedCheckSchedule.get("CustomerBranchUUID")));
        editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME", Util.nullToBlank((String) selectedCheckSchedule.get("CustomerBranchName")));
        editor.putString("SPKEY_CHECK_IN_ADDRESS", address);
        editor.putString("SPKEY_CHECK_IN_SCHEDULE_UUID", Util.nullToBlank((String) selectedCheckSchedule.get("ScheduleUUID")));

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        // ---------- 現在地取得できない場合 ---------- //
        if (address == null || address.length() == 0) {

            // An empty or missing address gives 5 after the operation and state are saved, so
            // uploadCheckIn offers a resend and no request is sent.
            return 5;
        }

        // ---------- ネットワークがない場合 ---------- //
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            // With no network the result is status 2, which takes the same resend path.
            return 2;
        }

        // ---------- Webサービス接続 ---------- //
        CRMJSONObject rcvJson = connectServer(actionData);

        // Here the 503 check runs on the first reply, before any timeout retry.
        if (rcvJson.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // ---------- タイムアウトの場合、リトライ ---------- //
        if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {
            // Same retry rule as in getVisitScheduleList: at most connection_retry_count extra
            // requests, and 4 only if the last one also timed out.
            int count = 0;

            while (rcvJson.getError() != null
                    && rcvJson.getError().getClass() == SocketTimeoutException.class
                    && count < getResources().getInteger(R.integer.connection_retry_count)) {
                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                rcvJson = connectServer(actionData);
            }


            if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {

                // ---------- 送信待ち状態に保存(アラートメッセージを出す) ---------- //
                return 4;
            }
        }

        // ---------- JSON読み込みエラーの場合、リトライしない ---------- //
        if (rcvJson.getError() != null && (rcvJson.getError().getClass() == JsonSyntaxException.class
                || rcvJson.getError().getClass() == IllegalStateException.class)) {

            // ---------- 送信待ち状態に保存(アラートメッセージを出す) ---------- //
            return 6;
        }

        // ---------- アプリログアウト ---------- //
        if (rcvJson.getError() != null) {

            // ---------- 通信エラーはログアウト ---------- //
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // ---------- ステータスが100以外の場合 ---------- //
        else if (rcvJson.getStatus() != 100) {
            setAlertMessage(rcvJson.getMsg());

            if (rcvJson.getStatus() == 500
                    && rcvJson.getCode() == 1) {
                // ---------- エラー(ログアウトなし) ---------- //
                return 10;
            }

            // ---------- その他の場合ログアウト ---------- //
            return 9;
        }

        // ---------- 訪問日報データ取得 ---------- //
        if (rcvJson.getData() == null || rcvJson.getData().size() == 0) {
            // ---------- 訪問日報データなし ---------- //
            return 7;
        }

        // On success the ReportUUID of the first data element replaces the value written before
        // sending, stored both as the current and as the last report.
        editor.putString(
                "SPKEY_REPORT_UUID",
                (String) ((Map) rcvJson.getData().get(0)).get("ReportUUID")
        );
        editor.putString(
                "SPKEY_LAST_REPORT_UUID",
                (String) ((Map) rcvJson.getData().get(0)).get("ReportUUID")
        );

        editor.apply();

        return 0;
    }

    private boolean uploadDeleteSchedule() {

        log("訪問予定データ削除送信開始");

        // ---------- 訪問予定削除送信 ---------- //
        int resultStatus = sendDeleteSchedule();

        // Success clears hasVisitScheduleLoaded, so DeleteScheduleTask fetches the list again.
        // Statuses 10, 2, 4, 6 and 7 show the delete-failure alert and stay on the screen; others
        // (9, 12) log out.
        if (resultStatus == 0) {
            // ---------- 訪問予定削除送信成功 ---------- //

            hasVisitScheduleLoaded = false;

            return true;
            // ---------- 通信不調(アラートメッセージのみ) ---------- //
        } else if (resultStatus == 10
                || resultStatus == 2
                || resultStatus == 4
                || resultStatus == 6
                || resultStatus == 7) {

            // Replaces any message sendDeleteSchedule set, such as the server msg for status 10.
            setAlertMessage(getString(R.string.visit_schedule_list_error_delete_schedule_data));

            return true;
        } else {
            // ---------- その他のエラーはログアウト ---------- //
            return false;
        }
    }

    private int sendDeleteSchedule() {

        // ---------- 送信データ作成 ---------- //
        CRMRegisterObject actionData = new CRMRegisterObject();
        actionData.setWebServiceKey("ws_delete_schedule");

        // Only the schedule UUID of selectedCheckSchedule is sent. The operation is not saved for
        // resend, so a failed delete is only reported.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put(
                "schedule_uuid",
                Util.nullToBlank((String) selectedCheckSchedule.get("ScheduleUUID"))
        );

        actionData.setRequestParams(requestParams);

        // ---------- ネットワークがない場合 ---------- //
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            // Checked after the request is built and before any connection; gives status 2.
            return 2;
        }

        // ---------- Webサービス接続 ---------- //
        CRMJSONObject rcvJson = connectServer(actionData);

        if (rcvJson.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // ---------- タイムアウトの場合、リトライ ---------- //
        if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {
            // Same timeout retry rule as the other send methods.
            int count = 0;

            while (rcvJson.getError() != null
                    && rcvJson.getError().getClass() == SocketTimeoutException.class
                    && count < getResources().getInteger(R.integer.connection_retry_count)) {
                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                rcvJson = connectServer(actionData);
            }


            if (rcvJson.getError() != null && rcvJson.getError().getClass() == SocketTimeoutException.class) {

                // ---------- アラートメッセージを出す ---------- //
                return 4;
            }
        }

        // ---------- JSON読み込みエラーの場合、リトライしない ---------- //
        if (rcvJson.getError() != null && (rcvJson.getError().getClass() == JsonSyntaxException.class
                || rcvJson.getError().getClass() == IllegalStateException.class)) {

            // ---------- アラートメッセージを出す ---------- //
            return 6;
        }

        // ---------- アプリログアウト ---------- //
        if (rcvJson.getError() != null) {

            // ---------- 通信エラーはログアウト ---------- //
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // ---------- ステータスが100以外の場合 ---------- //
        else if (rcvJson.getStatus() != 100) {
            setAlertMessage(rcvJson.getMsg());

            if (rcvJson.getStatus() == 500
                    && rcvJson.getCode() == 1) {
                // ---------- エラー(ログアウトなし) ---------- //
                return 10;
            }

            // ---------- その他の場合ログアウト ---------- //
            return 9;
        }

        // ---------- 削除結果データ取得 ---------- //
        if (rcvJson.getData() == null || rcvJson.getData().size() == 0) {
            // ---------- 削除結果データなし ---------- //
            return 7;
        }

        // Status 0 only when the reply carried at least one data element; an empty data list
        // counts as 7, which uploadDeleteSchedule treats as a failure.
        return 0;
    }
}
