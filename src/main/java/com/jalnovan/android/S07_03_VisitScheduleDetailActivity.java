/*
 * Shows one visit schedule fetched from the server, with its customer contacts and accompanying
 * participants, and lets the user check in to it or move on to checking out of it.
 * LoadVisitScheduleDetailTask calls getVisitScheduleDetail and then getParticipantList on a
 * background thread, parks the results in the loaded* lists, and setVisitScheduleDetailUI binds
 * them on the main thread. RegisterCheckInTask writes the check-in state to SharedPreferences and
 * saves a resend record before posting to the server. It reports its outcome through the inherited
 * shouldConfirmResend, shouldCancelOperation and resendType fields, which onResendAccepted and
 * onResendCanceled read later. Check-out sends nothing from here: RegisterCheckOutTask only waits
 * for a location and opens the first check-out screen. The static nested adapters and tasks reach
 * the activity through weak references and read or write its fields directly.
 */
package com.jalnovan.android;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callers pass the schedule UUID in the Intent under EXTRA_KEY_SCHEDULE_UUID, and both load
 * requests send it as schedule_uuid. RESEND_TYPE_CHECKIN is compared against the inherited
 * resendType to tell a check-in resend dialog apart from others.
 */
public class S07_03_VisitScheduleDetailActivity extends BaseActivity {
    // Intentの受け渡しで利用するキー
    public static final String EXTRA_KEY_SCHEDULE_UUID = "com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID";

    // 再送処理の種類を選別するためのデータ
    // チェックインでの送信をあらわす
    private static final int RESEND_TYPE_CHECKIN = 1;

    // 状態保存時の保持データのキー
    private static final String SAVE_STATE_KEY_SCHEDULE_UUID = "SAVE_STATE_KEY_VISIT_SCHEDULE_DETAIL_SCHEDULE_UUID";

    private TextView reporterLabelTextView; // 報告者(名)
    private TextView reporterTextView;
    private TextView titleLabelTextView; // 件名(名)
    private TextView titleTextView;
    private TextView startLabelTextView; // 開始(名)
    private TextView startDateTimeTextView;
    private TextView endLabelTextView; // 終了(名)
    private TextView endDateTimeTextView;
    private TextView purposeLabelTextView; // 目的(名)
    private TextView purposeTextView;
    private TextView visitCompanyLabelTextView; // 訪問先企業(名)
    private TextView visitCompanyTextView;
    private TextView addressLabelTextView; // 住所(名)
    private TextView addressTextView;
    private TextView customerListLabelTextView; // 客先担当者(名)
    private ListView customerList; // 客先担当者リスト
    private TextView participantListLabelTextView; // 同行者(名)
    private ListView participantList; // 同行者リスト
    private TextView contentLabelTextView; // 内容(名)
    private TextView contentTextView;

    /**
     * Its label and enabled state are chosen once in initUI from the check-in and working state at
     * that moment; later changes to that state do not relabel it.
     */
    private Button checkButton; // チェックイン・チェックアウトして報告作成

    private CustomerListAdapter customerListAdapter;
    private ParticipantListAdapter participantListAdapter;

    /**
     * Holds the first element of the ws_get_schedule response data: its "schedule" entry carries
     * the schedule fields and its "type" entry the all-day flag. Each fetch first replaces it with
     * an empty map, so it is never null once a load has started.
     */
    private Map<String, ?> visitScheduleDetailData;
    /**
     * The adapters read these two fields through the activity; they stay null until
     * setVisitScheduleDetailUI hands over the lists fetched in the background.
     */
    private List<Map<String, ?>> customerListData;
    private List<Map<String, ?>> participantListData;
    // バックグラウンドで取得したリスト(setVisitScheduleDetailUIで上の2つに渡す)
    private List<Map<String, ?>> loadedCustomerListData;
    private List<Map<String, ?>> loadedParticipantListData;

    // 非同期通信・処理用
    private LoadVisitScheduleDetailTask loadVisitScheduleDetailTask;
    /**
     * Each task field keeps only the latest instance, so onDestroy can cancel whatever is still
     * running.
     */
    private RegisterCheckInTask registerCheckInTask;
    private RegisterCheckOutTask registerCheckOutTask;

    // 訪問予定の情報取得状態
    private boolean hasVisitScheduleLoaded = false;

    // 前画面に戻すかどうか
    private boolean shouldBackToPreviousActivity = false;

    // 編集可能かどうかのフラグ
    private boolean isEditable = false;

    // 終日の予定かどうか
    private boolean isAllDaySchedule = false;

    // 選択された予定の予定UUID
    private String selectedScheduleUUID;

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

        // AsyncTask runs onCancelled instead of onPostExecute after cancel, so a cancelled task
        // will not bind data, navigate or show dialogs on this destroyed screen.
        if (loadVisitScheduleDetailTask != null) {
            // 実行中のタスクは割り込みを許可して終了する
            loadVisitScheduleDetailTask.cancel(true);
        }

        if (registerCheckInTask != null) {
            // 実行中のタスクは割り込みを許可して終了する
            registerCheckInTask.cancel(true);
        }

        if (registerCheckOutTask != null) {
            // 実行中のタスクは割り込みを許可して終了する
            registerCheckOutTask.cancel(true);
        }
    }

    /**
     * Always reports RESULT_OK with no data, whether or not anything changed on this screen.
     */
    @Override
    public void onBackPressed() {
        // 呼び出し元に対して結果を設定する。
        setResult(RESULT_OK, null);

        // 現画面を閉じる
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 予定編集画面から戻った場合は再取得する
        if (requestCode == 21) {
            // 21 is the request code setActionBarRightButton uses for the edit screen. Clearing
            // the flag makes the next onResendFinished fetch the schedule again; a cancelled edit
            // keeps the data already shown.
            if (resultCode == RESULT_OK) {
                hasVisitScheduleLoaded = false;
            }
        }
    }

    /**
     * Only the UUID survives recreation; the detail and both lists do not, and a new instance
     * starts with hasVisitScheduleLoaded false, so onResendFinished fetches them again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // フィールドで値が変更されるものが対象
        super.onSaveInstanceState(outState);

        // 選択されていた予定UUID
        outState.putString(SAVE_STATE_KEY_SCHEDULE_UUID,
                selectedScheduleUUID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the UUID so the reload after recreation requests the same schedule.
        super.onRestoreInstanceState(savedInstanceState);

        // 選択されていた予定UUID
        selectedScheduleUUID = savedInstanceState.getString(SAVE_STATE_KEY_SCHEDULE_UUID);
    }

    /**
     * The only place in this class that starts loading. hasVisitScheduleLoaded turns true only at
     * the end of a complete setVisitScheduleDetailUI, so a failed or abandoned load leaves it
     * false and a later call tries again.
     */
    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // 訪問予定の情報取得状態
        if (!hasVisitScheduleLoaded) {
            // 詳細更新
            loadVisitScheduleDetailTask = new LoadVisitScheduleDetailTask(this);
            loadVisitScheduleDetailTask.execute();
        }
    }

    /**
     * Builds the views, binds both adapters while their lists are still null, and picks the check
     * button's mode; the schedule itself arrives later through LoadVisitScheduleDetailTask.
     */
    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_07_03_visit_schedule_detail);

        // 画面のビュー要素を取得する
        reporterLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_reporter_label);
        reporterTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_reporter);
        titleLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_title_label);
        titleTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_title);
        startLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_start_date_time_label);
        startDateTimeTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_start_date_time);
        endLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_end_date_time_label);
        endDateTimeTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_end_date_time);
        purposeLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_purpose_label);
        purposeTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_purpose);
        visitCompanyLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_visit_company_label);
        visitCompanyTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_visit_company);
        addressLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_address_label);
        addressTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_address);
        customerListLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_customer_persons_label);
        customerList = (ListView) findViewById(R.id.visit_schedule_detail_list_customer);
        participantListLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_participants_label);
        participantList = (ListView) findViewById(R.id.visit_schedule_detail_list_participant);
        contentLabelTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_content_label);
        contentTextView = (TextView) findViewById(R.id.visit_schedule_detail_text_content);
        checkButton = (Button) findViewById(R.id.visit_schedule_detail_button_check);

        /*** 各ビュー要素にモデルの値を適用する ***/

        // アクションバーのタイトルを設定する
        setActionBarTitle(CRMSystemPropertyUtil.getLabelName("lbl_schedule_detail"));

        // Intentから選択中の予定UUIDを取得
        selectedScheduleUUID = getIntent()
                .getStringExtra(EXTRA_KEY_SCHEDULE_UUID);

        // 客先担当者リスト
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);

        // 同行者リスト
        participantListAdapter = new ParticipantListAdapter(this);
        participantList.setAdapter(participantListAdapter);

        // ラベルの設定
        String checkInLabel = CRMSystemPropertyUtil
                .getLabelName("lbl_report_check_in");
        String checkOutLabel = CRMSystemPropertyUtil
                .getLabelName("lbl_report_check_out");

        // Three outcomes: not checked in gives an enabled check-in button; checked in to this
        // schedule gives an enabled check-out button; checked in to another schedule gives a
        // disabled check-in button, because SharedPreferences stores one check-in UUID.
        if (!CRMSystemPropertyUtil.isCheckedIn()) {
            // 未チェックインなのでチェックイン
            checkButton.setText(checkInLabel);
            checkButton.setContentDescription(checkInLabel);
            Util.setEnabled(checkButton, true);
        } else {
            // チェックイン済みの場合

            // SharedPreferencesから、チェックイン中の予定UUIDを取得
            String scheduleUUID = CRMSystemPropertyUtil.getCRMSharedPreference()
                    .getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");

            // equals is called on the stored value, which defaults to an empty string, so a
            // missing Intent extra leaves selectedScheduleUUID null without a null receiver; null
            // never matches.
            if (scheduleUUID.equals(selectedScheduleUUID)) {
                // チェックイン中の予定なのでチェックアウト
                checkButton.setText(checkOutLabel);
                checkButton.setContentDescription(checkOutLabel);
                Util.setEnabled(checkButton, true);
            } else {
                // 選択されたスケジュールがチェックイン中のスケジュールではないので【チェックイン】にして無効化
                checkButton.setText(checkInLabel);
                checkButton.setContentDescription(checkInLabel);
                Util.setEnabled(checkButton, false);
            }
        }

        // 勤務中かどうか
        if (!CRMSystemPropertyUtil.isWorking()) {
            // Applied after the branches above, so when the user is not working the button ends up
            // disabled in every case.
            Util.setEnabled(checkButton, false);
        }
    }

    /**
     * A tap goes through onBackPressed so the RESULT_OK result is set before finishing; a long
     * press opens the context menu registered on the same button.
     */
    @Override
    protected void setActionBarLeftButton() {
        // アクションバーの左ボタンを設定する
        ImageButton leftButton = (ImageButton) findViewById(R.id.common_action_bar_button_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 戻るボタンをクリックされた場合
                onBackPressed();
            }
        });

        // 長押しでコンテキストメニューを表示する
        registerForContextMenu(leftButton);
        leftButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // コンテキストメニューを開く
                S07_03_VisitScheduleDetailActivity.this.openContextMenu(v);
                return true;
            }
        });
    }

    /**
     * Runs again from setVisitScheduleDetailUI once Editable is known. Until then isEditable is
     * false, so the button has no icon and no listener before a schedule with Editable 1 has
     * loaded.
     */
    @Override
    protected void setActionBarRightButton() {
        // アクションバーの右ボタンを設定する
        Button rightButton = (Button) findViewById(R.id.common_action_bar_button_right);
        if (isEditable) {
            rightButton.setBackgroundResource(R.drawable.ic_edit);

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;

                    // 選択した予定が編集可能な場合
                    intent = new Intent(S07_03_VisitScheduleDetailActivity.this, S07_04_VisitScheduleEditActivity.class);

                    // 予定データをIntentに渡す
                    intent.putExtra("com.jalnovan.android.VisitScheduleEditActvity.IS_ALL_DAY", isAllDaySchedule);
                    // The edit screen receives the all-day flag, the participant list and the raw
                    // schedule map; the casts select putExtra's Serializable overload, and request
                    // code 21 ties the result back to onActivityResult.
                    intent.putExtra("com.jalnovan.android.VisitScheduleEditActvity.EXTRA_KEY_PARTICIPANTS", (Serializable) participantListData);
                    intent.putExtra("com.jalnovan.android.VisitScheduleEditActvity.SCHEDULE_DATA", (Serializable) visitScheduleDetailData.get("schedule"));
                    startActivityForResult(intent, 21);
                }
            });
        } else {
            // Clearing both background and listener also undoes an earlier call that had made this
            // an edit button.
            rightButton.setBackground(null);
            rightButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {
        super.onResendAccepted(dialog);

        // For a confirmed check-in resend this repeats what RegisterCheckInTask.onPostExecute does
        // after a direct success: keep the current location and start the check-out notification
        // service. Other resend types only get the dialog closed, the saved-operation alert and
        // the jump to the top.
        if (resendType == RESEND_TYPE_CHECKIN) {
            // 現在の位置を保持する
            setLastNotificationLocation(getCurrentLocation());
            // チェックアウト報告の通知サービスを開始する
            startCheckOutNotificationService();
        }

        // ダイアログの後処理
        dialog.dismiss();

        setAlertMessage(getString(R.string.alert_save_operation));
        showAlertMessage();

        // 画面を最上部に戻す
        goToTop();
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {
        super.onResendCanceled(dialog);

        // A declined check-in resend discards what sendCheckIn stored before sending, the queued
        // resend record and the SharedPreferences check-in state, so the user is no longer treated
        // as checked in.
        if (resendType == RESEND_TYPE_CHECKIN) {
            // 最後に実行した再送対象の処理を削除する
            removeLastResendOperation();
            // チェックイン状態をクリアする
            CRMSystemPropertyUtil.clearCheckInStatus();
        }

        // ダイアログの後処理
        dialog.dismiss();

        setAlertMessage(getString(R.string.alert_cancel_operation));
        showAlertMessage();
    }

    /**
     * Runs on every window focus change, so a list that gained rows after an earlier pass is
     * resized on the next one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 画面の描画完了時の処理

        // 客先担当者リスト
        // リストに表示する1項目の高さを取得
        if (customerList.getCount() > 0) {
            // The height becomes row count times the height of the first visible row, which takes
            // all rows to be one height; for example 4 contacts with 60-pixel rows give a
            // 240-pixel list that shows every row at once.
            int listHeight = customerList.getChildAt(customerList.getFirstVisiblePosition()).getHeight();
            // 高さを設定
            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) customerList.getLayoutParams();
            // 項目の個数　× 1項目あたりの高さ
            parameter.height = listHeight * customerList.getCount();
            customerList.setLayoutParams(parameter);
        }

        // 同行者リスト
        // リストに表示する1項目の高さを取得
        if (participantList.getCount() > 0) {
            int listHeight = participantList.getChildAt(participantList.getFirstVisiblePosition()).getHeight();
            // 高さを設定
            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) participantList.getLayoutParams();
            // 項目の個数　× 1項目あたりの高さ
            parameter.height = listHeight * participantList.getCount();
            participantList.setLayoutParams(parameter);
        }
    }

    public void onAddressTextClicked(View v) {
        Intent intent = new Intent(this, S07_01_VisitScheduleMapActivity.class);
        // Passes the whole detail map, including its "type" entry, not just the schedule entry, to
        // the map screen.
        intent.putExtra("com.jalnovan.android.VisitScheduleMapActiviy.EXTRA_KEY_NAVIGATION_SCHEDULE_DATA", (Serializable) visitScheduleDetailData);
        startActivity(intent);
    }

    public void onVisitCompanyTextClicked(View v) {
        Map<String, ?> schedule = (Map) visitScheduleDetailData.get("schedule");
        String customerCompanyName = Util.nullToBlank((String) schedule.get("CustomerCompanyName"));

        // Navigates only when the raw company name is non-blank after null becomes a blank; the
        // company and branch UUIDs are passed as stored, null included.
        if (customerCompanyName.length() > 0) {
            // 企業名が存在する場合
            Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", (String) schedule.get("CustomerCompanyUUID"));
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", (String) schedule.get("CustomerBranchUUID"));
            startActivity(intent);
        }
    }

    public void onCheckButtonClicked(View view) {
        // Taps before a schedule has loaded, or after a load that left the map empty, do nothing.
        if (visitScheduleDetailData == null || visitScheduleDetailData.get("schedule") == null) {
            return;
        }

        final Map<String, ?> schedule = (Map) visitScheduleDetailData.get("schedule");

        // The task chosen depends on the global check-in state at tap time, not on the label
        // initUI set.
        if (!CRMSystemPropertyUtil.isCheckedIn()) {
            // 未チェックイン状態の場合は、チェックインを行う
            // チェックインのアラート設定が有効の場合

            if (CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()) {
                // With the confirmation setting on, the check-in task starts only from the
                // dialog's OK button; the dialog cannot be cancelled by back or outside taps, and
                // Cancel just closes it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                // The alert_checkin_customer format receives company name, branch name and report
                // type name in that order, each blank when missing.
                String alertMessage = String
                        .format(getString(R.string.alert_checkin_customer),
                                Util.nullToBlank((String) schedule.get("CustomerCompanyName")),
                                Util.nullToBlank((String) schedule.get("CustomerBranchName")),
                                Util.nullToBlank((String) schedule.get("ReportTypeName")));
                alertDialogBuilder.setMessage(alertMessage);
                alertDialogBuilder.setPositiveButton(
                        getString(R.string.alert_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                                registerCheckInTask = new RegisterCheckInTask(S07_03_VisitScheduleDetailActivity.this);
                                registerCheckInTask.execute();
                            }
                        });
                alertDialogBuilder.setNegativeButton(
                        getString(R.string.alert_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            } else {
                registerCheckInTask = new RegisterCheckInTask(this);
                registerCheckInTask.execute();
            }
        } else {
            // 既にチェックイン状態の場合は、チェックアウトを行う
            // 選択されたスケジュールUUID
            String scheduleUUID = Util.nullToBlank((String) schedule.get("ScheduleUUID"));

            // チェックイン中のスケジュールUUIDをSharedPreferenceから取得
            String currentScheduleUUID = CRMSystemPropertyUtil
                    .getCRMSharedPreference().getString("SPKEY_CHECK_IN_SCHEDULE_UUID", "");

            // Checkout proceeds only for the schedule that was checked in; an empty stored UUID or
            // a different schedule makes the tap do nothing.
            if (currentScheduleUUID.length() > 0
                    && currentScheduleUUID.equals(scheduleUUID)) {
                // チェックアウトするスケジュールがチェックイン中の場合のみ処理する
                registerCheckOutTask = new RegisterCheckOutTask(this);
                registerCheckOutTask.execute();
            }
        }
    }

    /**
     * Maps getVisitScheduleDetail's code onto the task's flow: true keeps going, where 0 shows the
     * screen and 2, 4, 6, 7 and 10 show the alert and leave; false logs out, which covers 9 and
     * the maintenance code 12.
     */
    private boolean loadVisitScheduleDetail() {
        log("訪問予定詳細取得開始");

        // 訪問予定本体取得
        int resultCode = getVisitScheduleDetail();

        switch (resultCode) {
            case 0:
                return true;
            case 2:
            case 4:
            case 6:
            case 7:
            case 10:
                // 予定詳細の取得に失敗した場合は、画面を表示せず、前画面に戻る
                shouldBackToPreviousActivity = true;
                return true;
            default:
                // ユーザーをログアウトして処理終了
                return false;
        }
    }

    /**
     * Returns 0 or an error code for loadVisitScheduleDetail, and every error path sets the alert
     * or logout message shown later. The result fields are reset first, so a failed call leaves an
     * empty detail map and loaded customer list.
     */
    private int getVisitScheduleDetail() {
        // 詳細データ格納用
        visitScheduleDetailData = new HashMap<>();

        // 客先担当者リスト
        loadedCustomerListData = new ArrayList<>();

        // Checked before any request is built, so no connection is attempted without a network.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject
                .setWebServiceKey("ws_get_schedule");

        // パラメータを設定
        Map<String, String> requestData = new HashMap<>();
        requestData.put("schedule_uuid", selectedScheduleUUID);

        crmRegisterObject.setRequestParams(requestData);

        CRMJSONObject jsonResponse = connectServer(crmRegisterObject);

        // 503ステータスの場合、メンテナンス中エラーを表示
        if (jsonResponse.getHTTPStatusCode() == 503) {
            // A 503 sets the logout message rather than the alert and returns 12, which
            // loadVisitScheduleDetail maps to a logout.
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラーの場合、リトライ処理
        if (jsonResponse.getError() != null
                && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
            // Only timeouts are retried. With connection_retry_count at 3, a server that keeps
            // timing out sees the first call plus three retries, four calls in all, before code 4;
            // any other outcome of a retry ends the loop and is judged by the checks below.
            int retry = 0;

            while (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class)// タイムアウトエラーの場合
            {
                // リトライ回数が既定値に達した場合は処理を抜ける
                if (retry >= getResources().getInteger(
                        R.integer.connection_retry_count))
                    break;

                // リトライ数
                ++retry;

                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // サーバに通信
                jsonResponse = connectServer(crmRegisterObject);
            }

            // タイムアウトエラーの場合、エラーメッセージを表示
            if (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
                // 通信タイムアウトエラーを表示
                setAlertMessage(CRMSystemPropertyUtil
                        .getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
                return 4;
            }
        }

        // Data is stored before the error and status checks, so a response that has data and a
        // failing status still fills the map and customer list; the returned code, not the map,
        // decides what happens next.
        if (jsonResponse.getData() != null
                && jsonResponse.getData().size() > 0) {
            // データの格納
            visitScheduleDetailData = (Map) jsonResponse.getData().get(0);

            // 訪問予定詳細
            Map<String, ?> schedule = (Map) ((Map) jsonResponse.getData().get(0)).get("schedule");

            // 客先担当者のうち、空のデータは省く
            List<Map<String, ?>> customers = Util.nullToEmptyTypeList(
                    (List) schedule.get("Customers"));

            // Each schedule must carry a "schedule" map; customer entries that are null or empty
            // maps are skipped, so the adapter lists only filled-in contacts.
            for (Map<String, ?> customer : customers) {
                if (customer != null && customer.size() > 0) {
                    // 客先担当者リストに追加
                    loadedCustomerListData.add(customer);
                }
            }
        }

        // JSON変換エラーの場合、エラーメッセージを表示
        if (jsonResponse.getError() != null
                && (jsonResponse.getError().getClass() == JsonSyntaxException.class
                || jsonResponse.getError().getClass() == IllegalStateException.class)) {
            // JSONパースエラーメッセージ表示
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
            // JsonSyntaxException and IllegalStateException count as parse failures and give 6
            // with the schedule-data error; any other exception reaches the next check and gives 9
            // with the logout message.
            return 6;
        }

        // その他エラーの場合、ログアウト
        if (jsonResponse.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバの処理でエラーが発生した場合
        if (jsonResponse.getStatus() != 100) {
            // A status other than 100 shows the server's message: status 500 with code 1 gives 10,
            // which returns to the previous screen, and every other status gives 9, which logs
            // out.
            setAlertMessage(jsonResponse.getMsg());

            if (jsonResponse.getStatus() == 500
                    && jsonResponse.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // データが無い場合
        if (jsonResponse.getData() == null || jsonResponse.getData().size() == 0) {
            // エラーメッセージ表示
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
            // Reached only after a status of 100; for the schedule an empty data list still counts
            // as a failure.
            return 7;
        }

        return 0;
    }

    /**
     * Same mapping as loadVisitScheduleDetail except that 7, an empty participant list, counts as
     * success, so a schedule with no participants still shows.
     */
    private boolean loadParticipantList() {
        log("参加者リスト詳細取得開始");

        // 同行者リスト取得
        int resultCode = getParticipantList();

        switch (resultCode) {
            case 0:
            case 7:
                return true;
            case 2:
            case 4:
            case 6:
            case 10:
                // 同行者リストの取得に失敗した場合は、画面を表示せず、前画面に戻る
                shouldBackToPreviousActivity = true;
                return true;
            default:
                // ユーザーをログアウトして処理終了
                return false;
        }
    }

    /**
     * Mirrors getVisitScheduleDetail against ws_get_participant_list_for_schedule, but every
     * element of the response data is one participant, and an empty result returns 7 without
     * setting any alert.
     */
    private int getParticipantList() {
        // 同行者リスト
        loadedParticipantListData = new ArrayList<>();

        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_get_participant_list_for_schedule");

        // パラメータを設定
        Map<String, String> requestData = new HashMap<>();
        requestData.put("schedule_uuid", selectedScheduleUUID);

        crmRegisterObject.setRequestParams(requestData);

        CRMJSONObject jsonResponse = connectServer(crmRegisterObject);

        // 503ステータスの場合、メンテナンス中エラーを表示
        if (jsonResponse.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラーの場合、リトライ処理
        if (jsonResponse.getError() != null
                && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
            int retry = 0;

            while (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class)// タイムアウトエラーの場合
            {
                // リトライ回数が既定値に達した場合は処理を抜ける
                if (retry >= getResources().getInteger(
                        R.integer.connection_retry_count))
                    break;

                // リトライ数
                ++retry;

                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // サーバに通信
                jsonResponse = connectServer(crmRegisterObject);
            }

            // タイムアウトエラーの場合、エラーメッセージを表示
            if (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
                // 通信タイムアウトエラーを表示
                setAlertMessage(CRMSystemPropertyUtil
                        .getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
                return 4;
            }
        }

        // Null and empty participant maps are dropped before the adapter sees the list.
        if (jsonResponse.getData() != null && jsonResponse.getData().size() > 0) {
            // 同行者リストに追加
            for (Map<String, ?> participant : jsonResponse.getData()) {
                if (participant != null && participant.size() > 0) {
                    loadedParticipantListData.add(participant);
                }
            }
        }

        // JSON変換エラーの場合、エラーメッセージを表示
        if (jsonResponse.getError() != null
                && (jsonResponse.getError().getClass() == JsonSyntaxException.class
                || jsonResponse.getError().getClass() == IllegalStateException.class)) {
            // JSONパースエラーメッセージ表示
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
            return 6;
        }

        // その他エラーの場合、ログアウト
        if (jsonResponse.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバの処理でエラーが発生した場合
        if (jsonResponse.getStatus() != 100) {
            setAlertMessage(jsonResponse.getMsg());

            if (jsonResponse.getStatus() == 500
                    && jsonResponse.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // データが無い場合
        if (jsonResponse.getData() == null || jsonResponse.getData().size() == 0) {
            // 処理なし
            return 7;
        }

        return 0;
    }

    /**
     * Runs on the main thread after both fetches. Each failure here sets
     * shouldBackToPreviousActivity, which onPostExecute checks right after this call, so the
     * screen closes with the alert before any field is filled.
     */
    private void setVisitScheduleDetailUI() {
        // One of the fetches already chose to leave and the detail map may be empty, so nothing is
        // bound.
        if (shouldBackToPreviousActivity) {
            // 画面を表示しないので処理なし
            return;
        }

        // 予定データ
        Map<String, ?> schedule = (Map) visitScheduleDetailData.get("schedule");
        // 終日設定フラグ
        String scheduleAllDayFlag = (String) visitScheduleDetailData.get("type");

        // nullが渡された場合は、エラーメッセージを表示して復帰
        if (schedule == null || scheduleAllDayFlag == null) {
            // エラーメッセージ表示
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
            shouldBackToPreviousActivity = true;

            return;
        }

        // 終日の予定か通常の予定か
        if (scheduleAllDayFlag.equals(getString(R.string.schedule_all_day))) {
            // 終日の予定の場合
            isAllDaySchedule = true;
        } else {
            // 通常の予定
            if (scheduleAllDayFlag.equals(getString(R.string.schedule_date_time))) {
                isAllDaySchedule = false;
            } else {
                // 想定外の項目が入っていた場合、エラーメッセージを表示して復帰
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_detail_error_schedule_data));
                // The type value must equal one of the two string resources exactly; any other
                // value, a different letter case included, is treated as bad schedule data.
                shouldBackToPreviousActivity = true;

                return;
            }
        }

        // 編集可能かどうか
        int intEditable = Util.toNumber(schedule.get("Editable")).intValue();
        // Editable is read as a number and only 1 enables editing; the right button is rebuilt
        // right after so it matches.
        isEditable = (intEditable == 1);

        // アクションバー右ボタンのUIを設定
        setActionBarRightButton();

        // 各項目を設定
        String labelID;

        // 報告者
        labelID = "lbl_schedule_reporter";
        reporterLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        // The creator's first, middle and last names are combined by getUserName.
        reporterTextView.setText(CRMSystemPropertyUtil
                .getUserName(
                        (String) schedule.get("CreatedByFirstName"),
                        (String) schedule.get("CreatedByMiddleName"),
                        (String) schedule.get("CreatedByLastName")));

        // 件名
        labelID = "lbl_schedule_title";
        titleLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        titleTextView.setText(Util.nullToBlank((String) schedule.get("Title")));

        // 開始
        labelID = "lbl_schedule_start";
        startLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));

        // All-day schedules show the StartDay string as received; timed ones parse StartedAt,
        // convert it from UTC to the device's current zone and format it as date with short time.
        // The end date below follows the same rule with EndDay and FinishedAt.
        if (isAllDaySchedule) {
            // 終日の場合は年月日のみ
            startDateTimeTextView.setText((String) schedule.get("StartDay"));
        } else {
            Date startDate = CRMDateTimeUtil.convertFromUTC(
                    CRMDateTimeUtil.getDateTimeFromString((String) schedule.get("StartedAt")),
                    CRMDateTimeUtil.getCurrentTimeZoneString()
            );

            // 日時
            startDateTimeTextView.setText(CRMDateTimeUtil.getDateShortTimeString(startDate));
        }

        // 終了
        labelID = "lbl_schedule_end";
        endLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));

        if (isAllDaySchedule) {
            // 終日の場合は年月日のみ
            endDateTimeTextView.setText((String) schedule.get("EndDay"));
        } else {
            Date endDate = CRMDateTimeUtil.convertFromUTC(
                    CRMDateTimeUtil.getDateTimeFromString((String) schedule.get("FinishedAt")),
                    CRMDateTimeUtil.getCurrentTimeZoneString()
            );

            // 日時
            endDateTimeTextView.setText(CRMDateTimeUtil.getDateShortTimeString(endDate));
        }

        // 目的
        labelID = "lbl_schedule_purpose";
        purposeLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        purposeTextView.setText(Util.nullToBlank((String) schedule.get("ReportTypeName")));

        // 訪問先企業
        labelID = "lbl_schedule_visited";
        visitCompanyLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));

        // 企業名・部署名の取得
        String customerCompanyName = Util.nullToBlank((String) schedule.get("CustomerCompanyName"));
        String customerBranchName = Util.nullToBlank((String) schedule.get("CustomerBranchName"));

        // Company "A" with branch "B" gives "A (B)"; with no branch it stays "A". The click
        // handler checks the raw company name, not this text.
        if (customerBranchName.length() > 0) {
            // "企業名 (部署名)"の形式
            customerCompanyName = String.format(Locale.JAPANESE, "%s (%s)",
                    customerCompanyName, customerBranchName);
        }

        // アンダーラインを引く
        visitCompanyTextView.setText(Util.getUnderlinedText(customerCompanyName));

        // 住所
        labelID = "lbl_schedule_address";
        addressLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        // アンダーラインを引く
        addressTextView.setText(Util.getUnderlinedText((String) schedule.get("Address")));

        // 同行者
        labelID = "lbl_schedule_participant";
        participantListLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        // The adapters read participantListData and customerListData through the activity.
        // The lists fetched in the background are handed over and the adapters notified here.
        participantListData = loadedParticipantListData;
        participantListAdapter.notifyDataSetChanged();

        // 客先担当者
        labelID = "lbl_schedule_customer";
        customerListLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        customerListData = loadedCustomerListData;
        customerListAdapter.notifyDataSetChanged();

        // 内容
        labelID = "lbl_schedule_content";
        contentLabelTextView.setText(CRMSystemPropertyUtil.getLabelName(labelID));
        contentTextView.setText(Util.nullToBlank((String) schedule.get("Content")));

        // 訪問予定の取得済み
        hasVisitScheduleLoaded = true;
    }

    /**
     * Turns sendCheckIn's code into the flags RegisterCheckInTask.onPostExecute reads, and into
     * true to stay on the screen or false to log out.
     */
    private boolean uploadCheckIn() {
        log("チェックイン送信開始");

        int resultCode = sendCheckIn();

        switch (resultCode) {
            // On success the resend record that sendCheckIn saved is no longer needed.
            case 0:
                // 成功した場合は再送データを削除する
                removeLastResendOperation();
                return true;
            // Codes 3, no location at all, and 10, server status 500 with code 1, abandon the
            // check-in: the stored state and resend record are discarded and the alert set by
            // sendCheckIn is shown.
            case 3:
            case 10:
                // 送信せずに復帰する場合は、チェックイン状態と再送データをクリアする
                shouldCancelOperation = true;
                removeLastResendOperation();
                CRMSystemPropertyUtil.clearCheckInStatus();
                return true;
            // These codes keep both the saved state and the resend record so the user can be asked
            // to resend: 2 no network, 4 timeout after retries, 5 no address, 6 parse error, 7
            // empty data.
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                // 再送の確認を行う
                shouldConfirmResend = true;
                return true;
            // Maintenance logs out but leaves the check-in state and resend record in place.
            case 12:
                // メンテナンスのため強制ログアウトする
                return false;
            // Code 9, or any value not listed, discards the stored state and resend record and
            // logs out.
            default:
                // 再送データとチェックイン状態をクリアしてログアウトする
                removeLastResendOperation();
                CRMSystemPropertyUtil.clearCheckInStatus();
                return false;
        }
    }

    /**
     * Saves the request for resending and writes the check-in state before any network call, so
     * the state exists even when sending fails; only a successful response replaces the dummy
     * report UUID with the server's. Needs a loaded schedule whose ReportType is present.
     */
    private int sendCheckIn() {
        // 送信データ生成
        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_check_in_operation");

        //現在の予定
        Map<String, ?> schedule = (Map) visitScheduleDetailData.get("schedule");

        SharedPreferences.Editor editor = CRMSystemPropertyUtil
                .getCRMSharedPreference().edit();

        // 現在の位置
        Location currentLocation = getCurrentLocation();
        int locationError = 0;
        // Without a current location the last known one is used and location_inaccuracy_flag is
        // sent as 1; with neither, the request is still saved for resend and 3 is returned before
        // any check-in state is written.
        if (currentLocation == null) {
            locationError = 1;

            Location owner = getLastKnownLocation();

            if (owner == null) {
                setAlertMessage(getString(R.string.communication_error_location));
                saveResendOperation(registerObject);
                // 位置情報取得失敗
                return 3;
            }
            currentLocation = owner;
        }

        // 位置情報から住所を取得
        String currentAddress = CRMGMapManager
                .getCurrentAddress(currentLocation);

        // 操作日時
        Date registerDate = new Date();
        // 登録操作名
        String registerOperationName;
        // The operation name comes from the operation_type_start integer resource and is stored
        // with the request for display.
        registerOperationName = CRMSystemPropertyUtil.getOperationTypeName(
                getResources().getInteger(R.integer.operation_type_start));

        // 送信するパラメータを設定
        Map<String, String> requestData = new HashMap<>();
        // 操作日時（現在日時）
        requestData.put("operation_date",
                CRMDateTimeUtil.getDateTimeString(registerDate));
        // 場所の住所
        requestData.put("operation_address", Util.nullToBlank(currentAddress));
        // 位置の緯度
        requestData.put("operation_lat",
                Double.toString(currentLocation.getLatitude()));
        // 位置の経度
        requestData.put("operation_lng",
                Double.toString(currentLocation.getLongitude()));
        // 検索キーになる日時
        requestData.put("search_date", CRMDateTimeUtil
                .getDateTimeString(CRMDateTimeUtil
                        .convertFromUTC(registerDate,
                                CRMDateTimeUtil.getCurrentTimeZoneString())));
        // 日報区分
        requestData.put(
                "report_type",
                Integer.toString(((Number) schedule.get("ReportType"))
                        .intValue()));
        // 訪問先支店UUID
        requestData.put(
                "report_customer_branch_uuid",
                Util.nullToBlank((String) schedule.get("CustomerBranchUUID")));
        // 動的セッションチェック用パラメータ
        requestData.put(
                "operation_msec",
                Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
        // 位置情報エラーフラグ
        requestData.put("location_inaccuracy_flag",
                locationError != 0 ?
                        Integer.toString(1) :
                        Integer.toString(0));

        // 送信パラメータ生成
        registerObject.setRequestParams(requestData);
        // 操作日時
        registerObject.setRegisterUTCDate(registerDate);
        // タイムゾーン
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        // 登録操作名
        registerObject.setRegisterOperationName(registerOperationName);
        // 位置情報
        registerObject.setRegisterLocation(currentLocation);
        // 住所
        registerObject.setRegisterAddress(currentAddress);
        // 操作時のラベル:日報区分名
        registerObject.setRegisterActionName(Util.nullToBlank(
                (String) schedule.get("ReportTypeName")));
        // 操作時のラベル:企業
        registerObject.setRegisterCustomerCompanyName(Util.nullToBlank(
                (String) schedule.get("CustomerCompanyName")));
        // 操作時のラベル:支店
        registerObject.setRegisterCustomerBranchName(Util.nullToBlank(
                (String) schedule.get("CustomerBranchName")));

        // 再送用に送信データを保存する
        saveResendOperation(registerObject);

        // 送信前にチェックイン状態を保存し、レポートUUIDにはダミー値を設定する
        editor.putString("SPKEY_REPORT_UUID",
                "SPVAL_REPORT_UUID_DUMMY");
        // ReportType is unboxed through Number, so it may arrive as any numeric JSON type but must
        // not be missing.
        editor.putInt(
                "SPKEY_CHECK_IN_REPORT_TYPE_ID",
                ((Number) schedule.get("ReportType"))
                        .intValue());
        editor.putString(
                "SPKEY_CHECK_IN_REPORT_TYPE_NAME",
                Util.nullToBlank((String) schedule.get("ReportTypeName")));
        editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID",
                Util.nullToBlank((String) schedule.get("CustomerCompanyUUID")));
        editor.putString(
                "SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME",
                Util.nullToBlank((String) schedule.get("CustomerCompanyName")));
        editor.putString(
                "SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID",
                Util.nullToBlank((String) schedule.get("CustomerBranchUUID")));
        editor.putString(
                "SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME",
                Util.nullToBlank((String) schedule.get("CustomerBranchName")));
        editor.putString("SPKEY_CHECK_IN_ADDRESS",
                currentAddress);
        // チェックインした予定のUUID
        editor.putString("SPKEY_CHECK_IN_SCHEDULE_UUID",
                Util.nullToBlank((String) schedule.get("ScheduleUUID")));
        // apply updates the in-memory preferences at once and writes to disk later, so reads of
        // these keys see the check-in immediately. After this point a missing or empty address
        // returns 5, so the user is asked to resend rather than sending without an address.
        editor.apply();

        // 住所を取得できなかった場合
        if (currentAddress == null || currentAddress.length() == 0) {
            // 送信処理失敗
            return 5;
        }

        // Unlike the load methods, the network check comes after the state is saved, so an offline
        // check-in is kept for resend.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        // サーバにチェックインを送信
        CRMJSONObject jsonResponse = connectServer(registerObject);

        // 503ステータスの場合、メンテナンスエラーを表示
        if (jsonResponse.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラーの場合、リトライ処理
        if (jsonResponse.getError() != null
                && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
            // Same retry rule as the loads: the first call plus up to connection_retry_count
            // retries, then 4 if every call timed out.
            int retry = 0;

            while (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class)// タイムアウトエラーの場合
            {
                // リトライ回数が既定値に達した場合は処理を抜ける
                if (retry >= getResources().getInteger(
                        R.integer.connection_retry_count))
                    break;

                // リトライ数
                ++retry;

                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // サーバに通信
                jsonResponse = connectServer(registerObject);
            }

            // タイムアウトエラーの場合
            if (jsonResponse.getError() != null
                    && jsonResponse.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // JSON変換エラーの場合
        if (jsonResponse.getError() != null
                && (jsonResponse.getError().getClass() == JsonSyntaxException.class
                || jsonResponse.getError().getClass() == IllegalStateException.class)) {
            // Codes 4, 6 and 7 set no alert here; uploadCheckIn answers them with the resend
            // prompt instead.
            return 6;
        }

        // その他エラーの場合、ログアウト
        if (jsonResponse.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバの処理でエラーが発生した場合
        if (jsonResponse.getStatus() != 100) {
            setAlertMessage(jsonResponse.getMsg());

            if (jsonResponse.getStatus() == 500
                    && jsonResponse.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // データが無い場合
        if (jsonResponse.getData() == null || jsonResponse.getData().size() == 0) {
            return 7;
        }

        // 送信に成功したら、サーバー側で生成された報告UUIDを設定する
        editor.putString(
                "SPKEY_REPORT_UUID",
                (String) ((Map) jsonResponse.getData().get(0)).get("ReportUUID"));
        // The same ReportUUID goes under both the current and the last report key.
        editor.putString(
                "SPKEY_LAST_REPORT_UUID",
                (String) ((Map) jsonResponse.getData().get(0)).get("ReportUUID"));
        editor.apply();

        return 0;
    }

    /**
     * Reads customerListData straight from the activity, so the rows change only when
     * setVisitScheduleDetailUI swaps the field and calls notifyDataSetChanged.
     */
    private static class CustomerListAdapter extends BaseAdapter {
        private final WeakReference<S07_03_VisitScheduleDetailActivity> activity;

        public CustomerListAdapter(S07_03_VisitScheduleDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return Util.nullToEmptyTypeList(activity.get().customerListData).size();
        }

        /**
         * Positions at or past the end return null rather than throwing.
         */
        @Override
        public Object getItem(int position) {
            // 配列データが無い場合はnullを返却
            return Util.nullToEmptyTypeList(activity.get().customerListData).size() > position ?
                    activity.get().customerListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView offers no recycled view; a recycled row is
            // reused and only its text is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.get()).inflate(
                        R.layout.activity_common_customer_list_row_no_link,
                        activity.get().customerList, false);
            }

            // データ取得
            Map<String, ?> customerData = (Map) getItem(position);

            TextView customerNameTextView = (TextView) convertView.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer);

            // 客先担当者名を設定
            String customerName = CRMSystemPropertyUtil.getCustomerName(customerData);
            // getCustomerName builds the display name from the contact map.
            customerNameTextView.setText(customerName);

            return convertView;
        }
    }

    /**
     * Same pattern as CustomerListAdapter over participantListData, using the user row layout;
     * names are built by the same getCustomerName call.
     */
    private static class ParticipantListAdapter extends BaseAdapter {
        private final WeakReference<S07_03_VisitScheduleDetailActivity> activity;

        public ParticipantListAdapter(S07_03_VisitScheduleDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return Util.nullToEmptyTypeList(activity.get().participantListData).size();
        }

        @Override
        public Object getItem(int position) {
            // 配列データが無い場合はnullを返却
            return Util.nullToEmptyTypeList(activity.get().participantListData).size() > position ?
                    activity.get().participantListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.get()).inflate(
                        R.layout.activity_common_user_list_row_no_link,
                        activity.get().customerList, false);
            }

            // データ取得
            Map<String, ?> participantData = (Map) getItem(position);

            TextView participantNameTextView = (TextView) convertView.findViewById(R.id.activity_common_user_list_row_no_link_text_user_name);

            // 同行者名を設定
            String participantName = CRMSystemPropertyUtil.getCustomerName(participantData);

            participantNameTextView.setText(participantName);

            return convertView;
        }
    }

    /**
     * onPreExecute on the main thread resets the outcome flags and starts location updates,
     * doInBackground sends through uploadCheckIn, and onPostExecute picks between logout, the
     * resend prompt, the alert, or starting check-out notifications.
     */
    private static class RegisterCheckInTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S07_03_VisitScheduleDetailActivity> activity;

        public RegisterCheckInTask(S07_03_VisitScheduleDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            // Integer.MIN_VALUE never equals RESEND_TYPE_CHECKIN, so a resend dialog from an
            // earlier run cannot take the check-in branches. Location updates start before sending
            // so sendCheckIn's getCurrentLocation may already have a reading.
            activity.get().resendType = Integer.MIN_VALUE;

            // 位置情報の取得を開始する
            activity.get().startLocationService(100);

            // プログレスの表示開始
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!activity.get().uploadCheckIn()) {
                    return false;
                }
            } catch (Exception e) {
                // Any unexpected exception, such as a missing ReportType, becomes a logout with
                // the logout message.
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // 自動ログアウトの状態を判定する。
            if (!result) {
                // プログレスの表示終了
                activity.get().hideProgress();
                // false means logout, with whatever message the failing step set.
                activity.get().logoutWithAlertMessage();

                return;
            }

            // プログレスの表示終了
            activity.get().hideProgress();

            // 位置情報の更新を停止する
            activity.get().stopLocationService();

            // アラートの表示
            if (activity.get().shouldConfirmResend) {
                // 再送確認
                activity.get().resendType = RESEND_TYPE_CHECKIN;
                // The resend prompt takes precedence over the cancel alert, and only a plain
                // success reaches the notification start, the same step onResendAccepted takes
                // after a confirmed resend.
                activity.get().showResendAlertMessage();
            } else {
                if (activity.get().shouldCancelOperation) {
                    activity.get().showAlertMessage();
                } else {
                    // 現在の位置を保持する
                    activity.get().setLastNotificationLocation(activity.get().getCurrentLocation());
                    // チェックアウト報告の通知サービスを開始する
                    activity.get().startCheckOutNotificationService();

                    // 画面を最上部に戻す
                    activity.get().goToTop();
                }
            }
        }
    }

    /**
     * Checkout contacts no server here; it waits in the background for getCurrentLocation and
     * passes the schedule's report and customer fields to the first check-out screen.
     */
    private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Location> {
        private final WeakReference<S07_03_VisitScheduleDetailActivity> activity;

        public RegisterCheckOutTask(S07_03_VisitScheduleDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // プログレスの表示開始
            activity.get().showProgress(0);

            // 位置情報の取得を開始する
            activity.get().startLocationService(100);
        }

        /**
         * getCurrentLocation is called once and may return null if no reading has arrived yet.
         */
        @Override
        protected Location doInBackground(Void... params) {
            // 位置情報を取得
            return activity.get().getCurrentLocation();
        }

        @Override
        protected void onPostExecute(Location location) {
            // チェックアウト1画面に遷移
            Intent intent = new Intent(activity.get(), S02_07_CheckOut1Activity.class);

            //現在の予定
            Map<String, ?> schedule = (Map) activity.get().visitScheduleDetailData.get("schedule");

            // 日報区分ＩＤ
            intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", ((Number) schedule.get("ReportType")).intValue());

            // 日報区分名
            intent.putExtra(
                    "com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME",
                    Util.nullToBlank((String) schedule.get("ReportTypeName")));

            // 企業ＵＵＩＤ
            intent.putExtra(
                    "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID",
                    Util.nullToBlank((String) schedule.get("CustomerCompanyUUID")));
            // 企業名
            intent.putExtra(
                    "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME",
                    Util.nullToBlank((String) schedule.get("CustomerCompanyName")));

            // 部署ＵＵＩＤ
            intent.putExtra(
                    "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID",
                    Util.nullToBlank((String) schedule.get("CustomerBranchUUID")));
            // 部署名
            intent.putExtra(
                    "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME",
                    Util.nullToBlank((String) schedule.get("CustomerBranchName")));

            // 位置情報が必須の設定で位置情報が取得できなかった場合は遷移しない
            if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0
                    && location == null) {
                // With location type setting 0 and no location the screen stays, updates stop and
                // the alert is shown; with any other setting the location is attached even when
                // null.
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_location));
                activity.get().showAlertMessage();

                // チェックアウト画面に遷移しないので位置情報の取得を終了する
                activity.get().stopLocationService();
                // プログレスの表示終了
                activity.get().hideProgress();
                return;
            } else {
                intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION", location);
            }

            // プログレスの表示終了
            activity.get().hideProgress();

            activity.get().startActivity(intent);
        }
    }

    /**
     * Needs selectedScheduleUUID to be set before execute, since both requests send it.
     */
    private static class LoadVisitScheduleDetailTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S07_03_VisitScheduleDetailActivity> activity;

        public LoadVisitScheduleDetailTask(S07_03_VisitScheduleDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // プログレスの表示開始
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The || short-circuits: the participant request is skipped when the detail result
            // means logout, but still runs when the detail code only asks to go back.
            try {
                // 予定詳細・同行者リスト取得
                if (!activity.get().loadVisitScheduleDetail() || !activity.get().loadParticipantList()) {
                    // どちらかの通信に失敗したため、処理を終了する
                    return false;
                }
            } catch (Exception e) {
                // Unexpected exceptions become a logout with the logout alert.
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));

                return false;
            }

            return true;
        }

        /**
         * Binding comes before the back check because setVisitScheduleDetailUI can itself set
         * shouldBackToPreviousActivity for bad data.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // 自動ログアウトの状態を判定する。
            if (!result) {
                // プログレスの表示終了
                activity.get().hideProgress();
                // The screen is never bound on this path.
                activity.get().logoutWithAlertMessage();

                return;
            }

            // 予定データをUIに適用
            activity.get().setVisitScheduleDetailUI();

            // プログレスの表示終了
            activity.get().hideProgress();

            // トーストメッセージを表示する
            activity.get().showToastMessage();

            // Leaving shows the stored alert first when there is one and finishes only after OK,
            // since the dialog cannot be cancelled; with no message the activity finishes at once.
            if (activity.get().shouldBackToPreviousActivity) {
                // 前画面に戻る
                // アラートメッセージが設定されている場合、表示する
                if (activity.get().getAlertMessage() != null && activity.get().getAlertMessage().length() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.get());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(activity.get().getAlertMessage());

                    alertDialogBuilder.setPositiveButton(
                            R.string.alert_button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    // Activityを終了
                                    activity.get().finish();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Activityを終了
                    activity.get().finish();
                }
            }
        }
    }
}
