/*
 * Search-criteria screen for reports. The user picks a required start date (today by default), an
 * optional finish date, a customer company, branch and person chosen on other screens, an action
 * type from a list read from a local file, and a saved refinement from a server list; the search
 * button passes all of these as intent extras to the report map screen. LoadDataTask, started from
 * onResendFinished, runs loadReportMetaInfo and then loadSearchRefinementList in the background,
 * and loaded/failed flags keep a finished fetch from repeating. On success the task fills the
 * field labels and the refinement spinner; on an abort status it logs out with an alert. Both
 * spinner adapters read the activity's list fields directly and expect a blank entry at position
 * 0.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDatePickerFragment;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 報告書検索画面.
 */
public class S06_01_ReportSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /** 開始日ラベルテキストビュー. */
    private TextView startDateLabelTextView;
    /** 終了日ラベルテキストビュー. */
    private TextView finishDateLabelTextView;
    /** 開始日テキストビュー. */
    private TextView startDateTextView;
    /** 終了日テキストビュー. */
    private TextView finishDateTextView;
    /** 顧客会社名ラベルテキストビュー. */
    private TextView customerCompanyNameLabelTextView;
    /** 顧客支店名ラベルテキストビュー. */
    private TextView customerBranchNameLabelTextView;
    /** 顧客名ラベルテキストビュー. */
    private TextView customerNameLabelTextView;
    /** 顧客会社設定テキストビュー. */
    private TextView customerCompanyNameTextView;
    /** 顧客支店設定テキストビュー. */
    private TextView customerBranchNameTextView;
    /** 顧客設定テキストビュー. */
    private TextView customerNameTextView;
    /** 顧客設定ボタン. */
    private ImageButton setCustomerImageButton;
    /** 動作ラベルテキストビュー. */
    private TextView actionLabelTextView;
    /** 動作選択スピナー. */
    private Spinner actionSpinner;
    /** 検索絞込み条件スピナー. */
    private Spinner searchRefinementSpinner;

    /** 動作選択スピナーアダプター. */
    private ActionSpinnerAdapter actionSpinnerAdapter;
    /** 検索絞込み条件スピナーアダプター. */
    private SearchRefinementSpinnerAdapter searchRefinementSpinnerAdapter;

    /** 報告書メタ情報ラベルマップ. */
    private Map<String, ?> reportMetaInfoLabel;
    /** 動作リスト表示用データ. */
    private List<Map<String, ?>> actionListData;
    /** 検索絞込み条件リスト表示用データ. */
    private List<Map<String, ?>> searchRefinementListData;

    /** 報告書メタ情報取得済みフラグ. 1回の取得でよい */
    private boolean hasReportMetaInfoLoaded = false;
    /** 報告書メタ情報取得失敗フラグ. */
    private boolean hasFailedToLoadReportMetaInfo = false;
    /** 検索絞込み条件取得済みフラグ. 1回の取得でよい */
    private boolean hasSearchRefinementLoaded = false;
    /** 検索絞込み条件取得失敗フラグ. */
    private boolean hasFailedToLoadSearchRefinement = false;
    /** 検索絞込み条件リスト未選択項目追加済みフラグ. */
    private boolean hasSearchRefinementBlankAdded = false;

    /** データロードタスク. */
    private LoadDataTask loadDataTask;

    /** 開始日選択日付. */
    private Date selectedStartDate;
    /** 終了日選択日付. */
    private Date selectedFinishDate;
    /** 開始日選択日付文字列. */
    private String selectedStartDateString;
    /** 終了日選択日付文字列. */
    private String selectedFinishDateString;
    /** 顧客会社選択UUID. */
    private String selectedCustomerCompanyUUID;
    /** 顧客会社選択名. */
    private String selectedCustomerCompanyName;
    /** 顧客支店選択UUID. */
    private String selectedCustomerBranchUUID;
    /** 顧客支店選択名. */
    private String selectedCustomerBranchName;
    /** 顧客選択UUID. */
    private String selectedCustomerUUID;
    /** 顧客選択名. */
    private String selectedCustomerName;
    /** 動作選択ID. */
    private int selectedReportTypeID;
    /** 検索絞込み条件選択UUID. */
    private String selectedSearchSaveUUID;

    /** 選択した日付のTextView. */
    private View selectedDateView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onActivityResult when returning from a customer screen, so the labels shown
        // here always reflect the UUIDs and names just stored there.
        updateUI();
    }

    /**
     * onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a fetch still running when the screen goes away; the task's callbacks dereference
        // the activity through a weak reference.
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
        }
    }

    /**
     * 他画面からの戻り時のコールバック.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 顧客会社画面からの復帰
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // Request code 5 matches onSetCustomerCompanyClicked; the extras are read only when
            // the result is RESULT_OK, so a cancelled picker leaves the previous selection intact.
            selectedCustomerCompanyUUID = data.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");
            // A new company invalidates any branch and person picked under the old one, so both
            // are cleared; updateUI then shows them as not selected and disables the person
            // button.
            selectedCustomerBranchUUID = null;
            selectedCustomerBranchName = null;
            selectedCustomerUUID = null;
            selectedCustomerName = null;
        }

        // 顧客会社支店画面からの復帰
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // Request code 6 matches onSetCustomerBranchClicked; the branch screen also returns
            // the company, which overwrites the stored one.
            selectedCustomerCompanyUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");
            selectedCustomerBranchUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
            selectedCustomerBranchName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME");
            // A new branch invalidates the previously chosen person, who may belong to another
            // branch.
            selectedCustomerUUID = null;
            selectedCustomerName = null;
        }

        // 顧客画面からの復帰
        if (requestCode == 15 && resultCode == RESULT_OK) {
            // Request code 15 matches onSetCustomerClicked; only the person fields change, and the
            // company and branch stay as they were.
            selectedCustomerUUID = data.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_UUID");
            selectedCustomerName = data.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_NAME");
        }
    }

    /**
     * 再送信完了時に呼ばれる.
     */
    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // Each call builds a new task, because an AsyncTask instance can be executed only once;
        // the field keeps the latest one so onDestroy can cancel it.
        loadDataTask = new LoadDataTask(this);
        loadDataTask.execute();

        shouldCancelBackgroundService = true;
    }

    /**
     * 画面UIを初期化する.
     */
    @Override
    protected void initUI() {
        super.initUI();

        // Today's date is both the initial search start and the text shown in the start date view.
        Date startDate = CRMDateTimeUtil.getCurrentDate();
        String startDateString = CRMDateTimeUtil.getDateString(startDate);

        // The layout has to be set before any findViewById call below, or every lookup would
        // return null.
        setContentView(R.layout.activity_06_01_report_search);

        startDateLabelTextView = (TextView) findViewById(R.id.report_search_text_start_date_label);
        startDateTextView = (TextView) findViewById(R.id.report_search_text_start_date);
        finishDateLabelTextView = (TextView) findViewById(R.id.report_search_text_finish_date_label);
        finishDateTextView = (TextView) findViewById(R.id.report_search_text_finish_date);
        customerCompanyNameLabelTextView = (TextView) findViewById(R.id.report_search_text_customer_company_name_label);
        customerCompanyNameTextView = (TextView) findViewById(R.id.report_search_text_customer_company_name_set_label);
        customerBranchNameLabelTextView = (TextView) findViewById(R.id.report_search_text_customer_branch_name_label);
        customerBranchNameTextView = (TextView) findViewById(R.id.report_search_text_customer_branch_name_set_label);
        customerNameLabelTextView = (TextView) findViewById(R.id.report_search_text_customer_name_label);
        customerNameTextView = (TextView) findViewById(R.id.report_search_text_customer_name_set_label);
        setCustomerImageButton = (ImageButton) findViewById(R.id.report_search_button_set_customer);
        actionLabelTextView = (TextView) findViewById(R.id.report_search_text_action_label);
        actionSpinner = (Spinner) findViewById(R.id.report_search_spinner_action);
        searchRefinementSpinner = (Spinner) findViewById(R.id.report_search_spinner_refinement);

        // アクションバータイトルを設定
        setActionBarTitle(getString(R.string.report_search_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));

        // 初期値とイベント設定
        selectedStartDate = startDate;
        // The Date drives the picker's default value, and the string is what onSearchClicked
        // sends; both are kept in step here and in datePickerCallBack.
        selectedStartDateString = startDateString;
        startDateTextView.setText(startDateString);
        startDateTextView.setOnClickListener(this);
        // No finish date at start: the Date is null, so the picker opens on today, and the empty
        // string is sent as the finish-date extra.
        selectedFinishDate = null;
        selectedFinishDateString = "";
        finishDateTextView.setText(getText(R.string.report_search_not_selected));
        finishDateTextView.setOnClickListener(this);
        customerCompanyNameTextView.setText(getText(R.string.report_search_label_not_selected));
        customerBranchNameTextView.setText(getText(R.string.report_search_label_not_selected));
        customerNameTextView.setText(getText(R.string.report_search_label_not_selected));
        // The person button stays disabled until both a company and a branch are selected;
        // updateUI re-evaluates this rule on every resume.
        Util.setEnabled(setCustomerImageButton, false);
        // The adapter is attached before its data exists; it reads actionListData on each call, so
        // filling the list and then calling notifyDataSetChanged is enough.
        actionSpinnerAdapter = new ActionSpinnerAdapter(this);
        actionSpinner.setAdapter(actionSpinnerAdapter);
        actionSpinner.setOnItemSelectedListener(this);
        // Builds actionListData with a blank entry at position 0 followed by the stored actions.
        createActionListData(); // 動作リストを復元
        actionSpinnerAdapter.notifyDataSetChanged();
        // 0 is the Id of the blank entry, so the initial state means no action filter; a Spinner
        // also reports its first selection through onItemSelected, which yields the same 0.
        selectedReportTypeID = 0;
        searchRefinementSpinnerAdapter = new SearchRefinementSpinnerAdapter(this);
        searchRefinementSpinner.setAdapter(searchRefinementSpinnerAdapter);
        searchRefinementSpinner.setOnItemSelectedListener(this);
        // Empty string is the SearchSaveUUID of the blank refinement entry that
        // setSearchRefinementUI puts first, meaning no saved refinement.
        selectedSearchSaveUUID = "";

        // メニュー設定
        DrawerLayout menu_layout = (DrawerLayout) findViewById(R.id.report_search_menu_layout);
        // The drawer menu is wired after setContentView, because the DrawerLayout comes from this
        // screen's layout.
        initMenu(menu_layout);

    }

    /**
     * 日付選択後に呼び出される.
     */
    @Override
    protected void datePickerCallBack(Date date) {
        // 選択した日付ボタンごとに処理する
        if (selectedDateView == startDateTextView) {
            // 開始日選択時
            selectedStartDate = date;
            // Start date picking is marked required in onClick, so this branch formats the
            // returned date without a null check.
            selectedStartDateString = CRMDateTimeUtil.getDateString(date);
            startDateTextView.setText(selectedStartDateString);
        } else if (selectedDateView == finishDateTextView) {
            // 終了日選択時
            selectedFinishDate = date;
            // The finish picker may return null when the user clears it; the stored string then
            // becomes empty, so the search omits the finish date, and the view shows the
            // not-selected text instead.
            selectedFinishDateString = date != null ? CRMDateTimeUtil.getDateString(date) : "";
            finishDateTextView.setText(date == null ? getString(R.string.report_search_not_selected) : selectedFinishDateString);
        }
    }

    /**
     * アクションバー左にメニューボタンを設定する.
     */
    @Override
    protected void setActionBarLeftButton() {
        setActionBarLeftMenuButton();
    }

    /**
     * ボタンがクリックされた時の処理.
     */
    @Override
    public void onClick(View view) {
        // Records which date view opened the picker; datePickerCallBack compares against it to
        // decide whether the returned date is the start or the finish.
        selectedDateView = view;

        if (view == startDateTextView) {
            // Reopening the picker starts from the last chosen date, or today when none is set
            // yet.
            Date date = selectedStartDate == null ? CRMDateTimeUtil.getCurrentDate() : selectedStartDate;
            CRMDatePickerFragment df = new CRMDatePickerFragment();
            df.setActivity(new WeakReference<>(this));
            // Required flag true: the start date cannot be cleared, which lets datePickerCallBack
            // format it directly.
            df.setRequiredFlag(true); // 必須設定
            df.setDefaultDate(date);
            df.show(getFragmentManager(), "");
        } else if (view == finishDateTextView) {
            // Same default rule as the start date: after the finish date is cleared, its Date is
            // null, so the picker opens on today.
            Date date = selectedFinishDate == null ? CRMDateTimeUtil.getCurrentDate() : selectedFinishDate;
            CRMDatePickerFragment df = new CRMDatePickerFragment();
            df.setActivity(new WeakReference<>(this));
            // Not required, so the picker can return null to clear the finish date;
            // datePickerCallBack handles that case.
            df.setRequiredFlag(false); // 未選択の場合クリア
            df.setDefaultDate(date);
            df.show(getFragmentManager(), "");
        }
    }

    /**
     * スピナーアイテム選択時の処理.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == searchRefinementSpinner) {
            // Position indexes searchRefinementListData directly, which includes the blank entry
            // at 0; choosing it sets the UUID to empty.
            selectedSearchSaveUUID = (String) searchRefinementListData.get(position).get("SearchSaveUUID");
        } else if (parent == actionSpinner) {
            // Id may come from the stored file or from the blank entry's int 0, so it goes through
            // Util.toNumber before intValue. For example, with three stored actions the spinner
            // has four rows, and position 2 gives the Id of the second stored action.
            selectedReportTypeID = Util.toNumber(actionListData.get(position).get("Id")).intValue();
        }
    }

    /**
     * スピナー未選択時の処理.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 顧客会社設定ボタンを押したときの処理.
     *
     * @param view クリックされたビュー
     */
    public void onSetCustomerCompanyClicked(View view) {
        // 顧客会社設定画面に遷移
        Intent intent = new Intent(this, S03_08_CustomerSettingActivity.class);

        // Request code 5 is the one onActivityResult checks for the company result.
        startActivityForResult(intent, 5);
    }

    /**
     * 顧客会社支店設定ボタンを押したときの処理.
     *
     * @param view クリックされたビュー
     */
    public void onSetCustomerBranchClicked(View view) {
        // 顧客支店設定画面に遷移
        Intent intent = new Intent(this, S03_10_CustomerBranchSettingActivity.class);
        // The branch screen receives the current company so it can show branches for it, and it
        // returns the company again with the branch.
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", selectedCustomerCompanyName);

        startActivityForResult(intent, 6);
    }

    /**
     * 顧客設定ボタンを押したときの処理.
     *
     * @param view クリックされたビュー
     */
    public void onSetCustomerClicked(View view) {
        // 顧客画面に遷移
        Intent intent = new Intent(this, S03_03_CustomerPersonsListActivity.class);
        // The person list gets the company and branch UUIDs; the button that leads here is enabled
        // only when both are non-empty.
        intent.putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
        intent.putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);

        startActivityForResult(intent, 15);
    }

    /**
     * 検索ボタンを押したときの処理.
     *
     * @param view クリックされたビュー
     */
    public void onSearchClicked(View view) {
        // 遷移
        Intent intent = new Intent(this, S06_02_ReportMapActivity.class);
        // Every string criterion goes through Util.nullToBlank, so fields never selected are sent
        // in the same form as ones cleared to empty.
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_COMPANY_UUID", Util.nullToBlank(selectedCustomerCompanyUUID));
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_BRANCH_UUID", Util.nullToBlank(selectedCustomerBranchUUID));
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_UUID", Util.nullToBlank(selectedCustomerUUID));
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_START_DATE", Util.nullToBlank(selectedStartDateString));
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_FINISH_DATE", Util.nullToBlank(selectedFinishDateString));
        // Sent as an int; 0 is the blank action entry, meaning no action filter.
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_REPORT_TYPE_ID", selectedReportTypeID);
        intent.putExtra("com.jalnovan.android.ReportMapActiviy.SEARCH_SAVE_UUID", Util.nullToBlank(selectedSearchSaveUUID));
        startActivity(intent);
    }

    // region データロード

    /**
     * 報告書メタ情報を取得する. ウェブサービスの呼び出しは必要時1回だけ行う
     *
     * @return 処理を中断する場合はfalse, そうでなければtrue
     */
    private boolean loadReportMetaInfo() {
        // Guarded by both flags, so after a success or a recorded failure later task runs skip the
        // web service. A timeout or no-network result sets neither flag, so the next run calls it
        // again.
        if (!hasReportMetaInfoLoaded && !hasFailedToLoadReportMetaInfo) {
            log("報告書メタ情報取得開始");

            // Status codes are listed on getReportMetaInfo; this method only sorts them into
            // continue, retry later, give up for good, or abort.
            int result = getReportMetaInfo();

            // 8 means success with a toast message shown to the user, and it counts as loaded,
            // just like 0.
            if (result == 0 || result == 8) {
                hasReportMetaInfoLoaded = true;
            } else if (result == 4 || result == 2) {
                // 接続不可・タイムアウト時は再取得できるようにする
                return true;
            } else if (result == 7 || result == 6 || result == 10) {
                // JSON, missing-data and data-error results are not retried on later runs, but
                // loading continues so the search can still be used without the labels.
                hasFailedToLoadReportMetaInfo = true;
                return true;
            } else {
                // Any other status, which here is 9 for an error or 12 for maintenance, aborts the
                // task; onPostExecute then logs out with the alert message set during the fetch.
                return false;
            }
        }
        return true;
    }

    /**
     * 報告書メタ情報をJSONから取得する.
     *
     * @return 取得結果ステータス (0:成功, 2:接続不可, 4:タイムアウト, 6:JSON不正, 7:データなし, 8:メッセージあり,
     *         9:エラー, 10:データ不正, 12:メンテナンス中)
     */
    private int getReportMetaInfo() {
        // Reset first, so an early return leaves an empty map and setReportMetaInfoUI keeps the
        // existing label texts.
        reportMetaInfoLabel = new HashMap<String, Object>();

        // ネットワークの接続状態をチェックする
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        // The meta info request sends an empty parameter map.
        CRMRegisterObject requestObject = new CRMRegisterObject();
        requestObject.setWebServiceKey("ws_get_report_meta_info");
        requestObject.setRequestParams(new HashMap<>());

        CRMJSONObject responseObject = connectServer(requestObject);
        // The label map is taken from each response before any status is checked, so a failed
        // response can still replace it.
        reportMetaInfoLabel = responseObject.getLabel();
        // HTTP 503 is checked before the timeout retry, so a maintenance reply returns 12 at once;
        // loadReportMetaInfo treats 12 as abort.
        if (responseObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        // The exact class is compared, not instanceof, so only SocketTimeoutException itself
        // triggers retries, not a subclass of it.
        if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
            int retryCount = 0;
            // Retries at most connection_retry_count more times. With a count of 3 and a server
            // that keeps timing out, there are four calls in total and then status 4; a call that
            // ends without a timeout stops the loop early.
            while (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class
                    && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount += 1;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                responseObject = connectServer(requestObject);
                reportMetaInfoLabel = responseObject.getLabel();
            }

            // リトライ終了後もタイムアウトならタイムアウトを返却
            if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
                // Status 4 leaves no flag set in loadReportMetaInfo, so the next run of the task
                // tries again.
                return 4;
            }
        }
        // JsonSyntaxException or IllegalStateException mean the response body could not be read as
        // expected; this gives status 6, which is recorded as a permanent failure.
        if (responseObject.getError() != null && (responseObject.getError().getClass() == JsonSyntaxException.class
                || responseObject.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_search_error_report_meta_info));
            return 6;
        } else if (responseObject.getError() != null) {
            // Any other transport error gives status 9, which aborts the task with the logout
            // alert.
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        } else if (responseObject.getStatus() != 100) {
            // Any status other than 100 is an error; the server's own message becomes the alert,
            // and only status 500 with code 1 is set apart as 10.
            setAlertMessage(responseObject.getMsg());
            // データ不正時
            if (responseObject.getStatus() == 500 && responseObject.getCode() == 1) {
                return 10;
            }
            return 9;
        } else if (responseObject.getCode() == 1) {
            // Status 100 with code 1 is a success that carries a notice, shown as a toast instead
            // of an alert.
            setToastMessage(responseObject.getMsg());
            return 8;
        }

        // ラベルが取得できない場合
        if (responseObject.getLabel() == null || responseObject.getLabel().size() == 0) {
            // A success without labels is status 7, so the screen keeps its default label texts
            // and fetching is not repeated.
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_search_error_report_meta_info));
            return 7;
        }

        return 0;
    }

    /**
     * 報告書メタ情報をUIに設定する.
     */
    private void setReportMetaInfoUI() {
        // Also covers a response without labels, since reportMetaInfoLabel is assigned from
        // getLabel on each response.
        if (reportMetaInfoLabel == null) {
            return;
        }
        // The empty map set at the start of getReportMetaInfo lands here after a network failure,
        // so the labels keep their layout texts.
        if (reportMetaInfoLabel.size() == 0) {
            return;
        }
        // A key missing from the map gives null, which Util.nullToBlank turns into the label text;
        // one missing key does not skip the rest.
        String lblReportStart = (String) reportMetaInfoLabel.get("LblReportStart");
        startDateLabelTextView.setText(Util.nullToBlank(lblReportStart));

        String lblReportEnd = (String) reportMetaInfoLabel.get("LblReportEnd");
        finishDateLabelTextView.setText(Util.nullToBlank(lblReportEnd));

        String lblCustomerCompanyName = (String) reportMetaInfoLabel.get("LblCustomerCompanyName");
        customerCompanyNameLabelTextView.setText(Util.nullToBlank(lblCustomerCompanyName));

        String lblCustomerBranchName = (String) reportMetaInfoLabel.get("LblCustomerBranchName");
        customerBranchNameLabelTextView.setText(Util.nullToBlank(lblCustomerBranchName));

        String lblReportCustomer = (String) reportMetaInfoLabel.get("LblReportCustomer");
        customerNameLabelTextView.setText(Util.nullToBlank(lblReportCustomer));

        String lblReportType = (String) reportMetaInfoLabel.get("LblReportType");
        actionLabelTextView.setText(Util.nullToBlank(lblReportType));
    }

    /**
     * 検索絞込み条件リストを取得する. ウェブサービスの呼び出しは必要時1回だけ行う
     *
     * @return 処理を中断する場合はfalse, そうでなければtrue
     */
    private boolean loadSearchRefinementList() {
        // Same flag guard as loadReportMetaInfo, but here a timeout or no network also sets the
        // failed flag, so the list is never requested again during this activity.
        if (!hasSearchRefinementLoaded && !hasFailedToLoadSearchRefinement) {
            log("カスタム項目検索絞り込みリスト取得開始");

            int result = getSearchRefinementList();

            // Statuses 0 and 8 keep whatever data the response carried in
            // searchRefinementListData.
            if (result == 0 || result == 8) {
                hasSearchRefinementLoaded = true;
            } else if (result == 4 || result == 2 || result == 6 || result == 10) {
                // After these failures the list is left empty, so setSearchRefinementUI offers
                // only the blank entry and the search still works.
                hasFailedToLoadSearchRefinement = true;
                return true;
            } else {
                // Status 9 or 12 aborts the task and leads to logout.
                return false;
            }
        }
        return true;
    }

    /**
     * 検索絞込み条件リストをJSONから取得する.
     *
     * @return 取得結果ステータス (0:成功, 2:接続不可, 4:タイムアウト, 6:JSON不正, 8:メッセージあり,
     *         9:エラー, 10:データ不正, 12:メンテナンス中)
     */
    private int getSearchRefinementList() {
        // The list and the blank-added flag are reset together, so the following
        // setSearchRefinementUI call inserts the blank entry once into the new data.
        searchRefinementListData = new ArrayList<Map<String, ?>>();
        hasSearchRefinementBlankAdded = false;
        // Clears any earlier choice so a UUID from an old list is never sent with the search.
        selectedSearchSaveUUID = "";

        // ネットワークの接続状態をチェックする
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject requestObject = new CRMRegisterObject();
        requestObject.setWebServiceKey("ws_get_report_search_save_list");
        requestObject.setRequestParams(new HashMap<>());

        CRMJSONObject responseObject = connectServer(requestObject);
        // Data is taken before the status checks and again on each retry; for example, if the
        // third retry returns data and no error, that data is what gets shown.
        if (responseObject.getData() != null) {
            searchRefinementListData = responseObject.getData();
        }
        // As in getReportMetaInfo, maintenance is reported before the timeout retry is tried.
        if (responseObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
            int retryCount = 0;
            // Same retry limit as the meta info fetch, read from the connection_retry_count
            // resource on each pass.
            while (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class
                    && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount += 1;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                responseObject = connectServer(requestObject);
                if (responseObject.getData() != null) {
                    searchRefinementListData = responseObject.getData();
                }
            }

            // リトライ終了後もタイムアウトならタイムアウトを返却
            if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }
        if (responseObject.getError() != null && (responseObject.getError().getClass() == JsonSyntaxException.class
                || responseObject.getError().getClass() == IllegalStateException.class)) {
            // Unlike the meta info fetch, a parse failure here sets no alert and is recorded only
            // as a failure, so the screen opens with the blank entry alone.
            return 6;
        } else if (responseObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        } else if (responseObject.getStatus() != 100) {
            setAlertMessage(responseObject.getMsg());
            // データ不正時
            if (responseObject.getStatus() == 500 && responseObject.getCode() == 1) {
                return 10;
            }
            return 9;
        } else if (responseObject.getCode() == 1) {
            setToastMessage(responseObject.getMsg());
            return 8;
        }

        return 0;
    }

    /**
     * 検索絞込み条件UIに設定する.
     */
    private void setSearchRefinementUI() {
        // Stops a second blank entry being added when the task's success path runs again without a
        // new fetch, because getSearchRefinementList is the only place that clears this flag.
        if (hasSearchRefinementBlankAdded) {
            return;
        }
        HashMap<String, Object> blankData = new HashMap<String, Object>();
        blankData.put("SearchSaveName", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
        blankData.put("SearchSaveUUID", "");
        ArrayList<Map<String, ?>> blanksearchRefinementListData = new ArrayList<Map<String, ?>>();
        blanksearchRefinementListData.add(blankData);

        // Util.nullToEmptyTypeList lets a null list count as empty. For example, two saved
        // refinements from the server become a three-row list with the blank row first.
        if (Util.nullToEmptyTypeList(searchRefinementListData).size() > 0) {
            blanksearchRefinementListData.addAll(searchRefinementListData);
        }
        // A new list is assigned instead of inserting into the server list, and the adapter picks
        // it up because it reads this field on each call.
        searchRefinementListData = blanksearchRefinementListData;
        hasSearchRefinementBlankAdded = true;
        // Must run on the main thread; it is called from onPostExecute.
        searchRefinementSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * 動作リストデータを生成する.
     */
    @SuppressWarnings("unchecked")
    private void createActionListData() {
        // 先頭に未選択の項目を置く
        List<Map<String, ?>> actionList = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("actionList.dat");
        // The blank entry carries the same keys as the stored entries the adapter and
        // onItemSelected read: Name for the row text and Id for the selection.
        HashMap<String, Object> blankData = new HashMap<String, Object>();
        blankData.put("Name", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
        // Id 0 is the default in initUI and is sent as the no-action value.
        blankData.put("Id", 0);
        blankData.put("Color", "");
        blankData.put("Sort_Order", 0);
        ArrayList<Map<String, ?>> blankActionList = new ArrayList<Map<String, ?>>();
        blankActionList.add(blankData);
        // When the file yields null, the list holds only the blank entry and the spinner offers
        // just that one choice.
        if (actionList != null) {
            blankActionList.addAll(actionList);
        }
        actionListData = blankActionList;
    }

    /**
     * UIを更新.
     */
    private void updateUI() {
        // A selection counts only when its UUID is non-empty after Util.nullToBlank; otherwise the
        // not-selected text is shown even if a name is stored.
        if (Util.nullToBlank(selectedCustomerCompanyUUID).length() > 0) {
            customerCompanyNameTextView.setText(selectedCustomerCompanyName);
        } else {
            customerCompanyNameTextView.setText(getText(R.string.report_search_label_not_selected));
        }

        if (Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {
            customerBranchNameTextView.setText(selectedCustomerBranchName);
        } else {
            customerBranchNameTextView.setText(getText(R.string.report_search_label_not_selected));
        }

        if (Util.nullToBlank(selectedCustomerUUID).length() > 0) {
            customerNameTextView.setText(selectedCustomerName);
        } else {
            customerNameTextView.setText(getText(R.string.report_search_label_not_selected));
        }

        // The person picker needs both company and branch UUIDs, matching the extras
        // onSetCustomerClicked sends.
        if (Util.nullToBlank(selectedCustomerCompanyUUID).length() > 0 && Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {
            Util.setEnabled(setCustomerImageButton, true);
        } else {
            Util.setEnabled(setCustomerImageButton, false);
        }
    }

    // endregion

    // region インナークラス

    /**
     * 非同期でデータ読み込みを行うタスク.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /** ウェークアクティビティ参照. */
        private final WeakReference<S06_01_ReportSearchActivity> activity;

        /**
         * コンストラクタ.
         *
         * @param activity このタスクの親アクティビティ
         */
        public LoadDataTask(S06_01_ReportSearchActivity activity) {
            // The weak reference lets the activity be collected while a fetch is still running.
            this.activity = new WeakReference<S06_01_ReportSearchActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; each path through onPostExecute calls
            // hideProgress to end it.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Meta info is loaded first; an abort there skips the refinement list fetch.
                if (!activity.get().loadReportMetaInfo()) { // 報告書メタ情報取得
                    return false;
                }
                // The fetch methods run on the background thread and only store data, messages and
                // flags; the views are changed later, in onPostExecute.
                if (!activity.get().loadSearchRefinementList()) { // 検索絞込み条件取得
                    return false;
                }

            } catch (Exception e) {
                // Any unexpected exception is turned into the logout alert and returns false, so
                // the task never ends without a result.
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSucceeded) {
            // On false the alert message set earlier is shown as part of the logout, and the
            // screen is not filled.
            if (!isSucceeded) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
            } else {
                // Labels are filled before the spinner is refreshed, and progress is hidden only
                // after both are done.
                activity.get().setReportMetaInfoUI(); // 報告書メタ情報UIに設定
                activity.get().setSearchRefinementUI(); // 検索絞込み条件UIに設定
                activity.get().hideProgress();
                // Toast and alert messages set during the background fetch are shown last, once
                // the UI is complete.
                activity.get().showToastMessage();
                activity.get().showAlertMessage();
            }
        }
    }

    /**
     * 動作選択スピナーアダプター.
     */

    private static class ActionSpinnerAdapter extends BaseAdapter {

        /** ウェークアクティビティ参照. */
        private final WeakReference<S06_01_ReportSearchActivity> activity;

        /**
         * コンストラクタ.
         *
         * @param activity ビューの親アクティビティ
         */
        public ActionSpinnerAdapter(S06_01_ReportSearchActivity activity) {
            this.activity = new WeakReference<S06_01_ReportSearchActivity>(activity);
        }

        @Override
        public int getCount() {
            // The count follows the current actionListData field, and a null list shows as an
            // empty spinner.
            return Util.nullToEmptyTypeList(activity.get().actionListData).size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from the activity's list by position in getView, and the selection is
            // handled in onItemSelected, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so it lines up with the index onItemSelected uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result = (TextView) convertView;
            // A recycled row is reused; a new one is inflated only when the spinner supplies none,
            // attached to no parent here.
            if (result == null) {
                result = (TextView) LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_spinner_row, activity.get().actionSpinner, false);
            }

            // Shows the Name value; the blank entry's Name is the no-selection label.
            result.setText((String) activity.get().actionListData.get(position).get("Name"));
            result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            return result;
        }
    }

    /**
     * 検索絞込み条件スピナーアダプター.
     */
    private static class SearchRefinementSpinnerAdapter extends BaseAdapter {

        /** ウェークアクティビティ参照. */
        private final WeakReference<S06_01_ReportSearchActivity> activity;

        /**
         * コンストラクタ.
         *
         * @param activity ビューの親アクティビティ
         */
        public SearchRefinementSpinnerAdapter(S06_01_ReportSearchActivity activity) {
            this.activity = new WeakReference<S06_01_ReportSearchActivity>(activity);
        }

        @Override
        public int getCount() {
            // Same count rule as the action adapter, taken from searchRefinementListData, which is
            // null until the first fetch.
            return Util.nullToEmptyTypeList(activity.get().searchRefinementListData).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result = (TextView) convertView;
            if (result == null) {
                result = (TextView) LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_spinner_row, activity.get().searchRefinementSpinner, false);
            }

            // Shows SearchSaveName; row 0 is the blank entry that setSearchRefinementUI added.
            result.setText((String) activity.get().searchRefinementListData.get(position).get("SearchSaveName"));
            result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            return result;
        }
    }
    // endregion
}
