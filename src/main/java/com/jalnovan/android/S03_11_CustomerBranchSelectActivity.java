/*
 * Shows a list of customer branches for the user to pick, and returns the picked branch to the
 * calling screen as result extras. When a company UUID is passed in, the list is fetched for that
 * company. Otherwise it is fetched for a latitude/longitude box around the device's last known
 * position. In both cases rows are then filtered on the device by the optional branch name.
 * LoadCustomerBranchListTask builds loadedCustomerBranchListData off the UI thread and then
 * publishes it to customerBranchListData, which CustomerBranchListAdapter reads. A tap either
 * returns the row's UUID and name at once, or runs LoadCustomerBranchTask to fetch the full branch
 * record, which setCustomerBranch packs into the result before finishing.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 顧客支店選択画面
 */
public class S03_11_CustomerBranchSelectActivity extends
        BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Input extras read in initUI. The company UUID switches the list query to the per-company web
     * service. The branch name becomes a literal substring filter applied to the returned rows.
     */
    public final static String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_COMPANY_UUID";
    public final static String EXTRA_KEY_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_BRANCH_NAME";

    /**
     * Result extra keys. onItemClick writes only the branch UUID and name, while setCustomerBranch
     * writes all of them, so callers must read them with these same constants.
     */
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_NAME";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_URL = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_URL";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_EMAIL = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_EMAIL";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_TEL = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_TEL";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_FAX = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_FAX";
    public final static String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_IMPORTANCE_FLAG = "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_IMPORTANCE_FLAG";
    public final static String EXTRA_KEY_SELECTED_CUSTOM_ITEMS = "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOM_ITEMS";

    /**
     * Keys under which the two search inputs survive a state save; onRestoreInstanceState reads
     * them back into the same fields.
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SELECT_CUSTOMER_COMPANY_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SELECT_CUSTOMER_BRANCH_NAME";

    private ListView customerBranchList;                                        // 顧客支店リスト

    private CustomerBranchListAdapter customerBranchListAdapter;                // 顧客支店リストアダプタ

    /**
     * customerBranchListData is what the adapter shows and is only assigned in onPostExecute on
     * the UI thread. loadedCustomerBranchListData is rebuilt by the background fetch, so the list
     * never reads a half-filled list.
     */
    private List<Map<String, ?>> customerBranchListData;                        // 顧客支店リストデータ
    private List<Map<String, ?>> loadedCustomerBranchListData;                  // 取得した顧客支店リストデータ
    private List<CRMCustomItemObject> selectedCustomItems;                      // 選択中の顧客支店のカスタムアイテム

    private LoadCustomerBranchListTask loadCustomerBranchListTask;              // 顧客支店リストデータ取得
    private LoadCustomerBranchTask loadCustomerBranchTask;                      // 選択中の顧客支店のデータ取得

    /**
     * Set true only after a list fetch ends with a true result; onResendFinished checks it so that
     * a resend does not refetch a list that is already shown.
     */
    private boolean hasCustomerBranchLoaded;                                    // 顧客支店リストデータ取得済フラグ

    private String inputCustomerCompanyUUID;                                    // 顧客企業UUID(条件)
    private String inputCustomerBranchName;                                     // 顧客支店名(条件)

    /**
     * Filled from the tapped row in onItemClick and sent as the request parameters of the detail
     * fetch.
     */
    private String selectedCustomerCompanyUUID;                                 // 選択した顧客企業のUUID
    private String selectedCustomerBranchUUID;                                  // 選択した顧客支店のUUID
    /**
     * Reset to an empty map at the start of each detail fetch and then replaced by the first
     * returned row; setCustomerBranch treats an empty map as nothing to return.
     */
    private Map<String, ?> selectedCustomerBranchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a running task from reaching onPostExecute against a destroyed
        // activity, because AsyncTask calls onCancelled instead once cancel has been called.
        if (loadCustomerBranchListTask != null)  loadCustomerBranchListTask.cancel(true);
        if (loadCustomerBranchTask != null)      loadCustomerBranchTask.cancel(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, inputCustomerCompanyUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, inputCustomerBranchName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        inputCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        inputCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
    }

    @Override
    protected void onResendFinished() {
        super.onResendFinished();
        // 通信エラーで再送した場合で未取得の場合は取得
        if (!hasCustomerBranchLoaded) {
            // A new task object is created here because an AsyncTask instance can be executed only
            // once.
            loadCustomerBranchListTask = new LoadCustomerBranchListTask(this);
            loadCustomerBranchListTask.execute();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_03_11_customer_branch_select);

        customerBranchList = (ListView) findViewById(R.id.customer_branch_select_list_customer_branch);

        // The search conditions come from the launching intent and either may be null; later code
        // reads them through Util.nullToBlank.
        inputCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_UUID);
        inputCustomerBranchName = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME);

        setActionBarTitle(getString(R.string.customer_branch_select_title, CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));

        // With the empty view attached, the no-branches text shows while customerBranchListData is
        // null or empty, because getCount then returns 0.
        customerBranchList.setEmptyView(findViewById(R.id.customer_branch_select_text_no_customer_branch));
        customerBranchListAdapter = new CustomerBranchListAdapter(this);
        customerBranchList.setAdapter(customerBranchListAdapter);
        customerBranchList.setOnItemClickListener(this);
    }

    /**
     * getCallingActivity is non-null only when this screen was started for a result. The
     * class-name check picks out the add-customer-persons screen, which receives the row's UUID
     * and name at once with no server call.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 呼び出し元画面判断
        if (getCallingActivity() != null && S02_15_AddCustomerPersonsActivity.class.getName().equals(getCallingActivity().getClassName())) {
            // 顧客担当者追加画面から起動
            Intent intent = new Intent();
            // 顧客支店UUID
            intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID, (String) customerBranchListData.get(position).get("CustomerBranchUUID"));
            // 顧客支店名称
            intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME, (String) customerBranchListData.get(position).get("CustomerBranchName"));

            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // 選択した顧客支店のデータを取得するためのパラメータを設定
        selectedCustomerCompanyUUID = (String) customerBranchListData.get(position).get("CustomerCompanyUUID");
        selectedCustomerBranchUUID = (String) customerBranchListData.get(position).get("CustomerBranchUUID");

        // 選択中顧客支店のデータを取得
        loadCustomerBranchTask = new LoadCustomerBranchTask(this);
        // The detail fetch runs in the background, and the screen finishes in setCustomerBranch
        // only after that fetch returns a branch record.
        loadCustomerBranchTask.execute();
    }

    /**
     * 顧客支店リストデータ取得
     *
     * @return 取得結果
     */
    private boolean loadCustomerBranchList() {
        log("顧客支店支社リストデータ取得開始");
        // The statuses listed below keep the session: 0 success, 2 no network, 3 no location, 4
        // timeouts after retries, 6 unreadable response, 7 no data, 8 business error or too many
        // rows, and 10 server status 500 with code 1. Any other value, such as 9 or the 12
        // returned on HTTP 503, makes the task log the user out.
        int status = getCustomerBranchList();
        // ログアウト不要な結果
        if (status == 0
                || status == 7
                || status == 8
                || status == 2
                || status == 4
                || status == 6
                || status == 3
                || status == 10){
            return true;
        }
        return false;
    }

    /**
     * 顧客支店リストデータ取得
     * @return 取得結果
     */
    private int getCustomerBranchList() {
        // The result list is recreated on every call, so rows from an earlier fetch never mix with
        // the rows of this one.
        loadedCustomerBranchListData = new ArrayList<Map<String,?>>();

        // Returns 2 before any request is built when no network is available.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        CRMJSONObject responseObject = null;                            // レスポンスデータ
        Map<String, String> requestParams = new HashMap<String, String>();
        Location myLocation = null;

        // A non-blank company UUID selects the per-company service and sends only that UUID;
        // otherwise the search is by position around the device.
        if (Util.nullToBlank(inputCustomerCompanyUUID).length() > 0) {
            // 顧客企業UUIDを条件に設定する場合
            registerObject.setWebServiceKey("ws_get_customer_branch_list_4_c_company");
            requestParams.put("customer_company_uuid", Util.nullToBlank(inputCustomerCompanyUUID));
        } else {
            registerObject.setWebServiceKey("ws_get_customer_branch_list");

            // 最終取得位置情報
            myLocation = getLastKnownLocation();
            // Without a last known location the position search cannot be built, so the fetch ends
            // with status 3, which the caller still treats as no logout.
            if (myLocation == null) {
                setAlertMessage(getString(R.string.communication_error_location));
                return 3;
            }

            // 自分の位置情報より検索半径分加算した位置情報を最大値とする
            Float searchRadiusMax = Float.valueOf(getResources().getInteger(R.integer.customer_branch_select_search_radius));
            // The same radius is passed once positive and once negated. The two returned locations
            // supply the upper bounds sent as max_lat/max_lng and the lower bounds sent as
            // min_lat/min_lng.
            Location maxLocation = CRMGMapManager.getSearchLocation(myLocation, searchRadiusMax);

            // 自分の位置情報より検索半径分减算した位置情報を最小値とする
            Location minLocation = CRMGMapManager.getSearchLocation(myLocation, searchRadiusMax * -1f);

            requestParams.put("max_lat", String.valueOf(maxLocation.getLatitude()));
            requestParams.put("max_lng", String.valueOf(maxLocation.getLongitude()));
            requestParams.put("min_lat", String.valueOf(minLocation.getLatitude()));
            requestParams.put("min_lng", String.valueOf(minLocation.getLongitude()));
            // The limit asks for one row more than the configured maximum so that an overflow
            // shows up. With a maximum of 50 the limit is 51, and if 51 rows come back the size
            // check below sees 51 > 50 and warns.
            requestParams.put("limit", String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber() + 1));
        }

        registerObject.setRequestParams(requestParams);
        responseObject = connectServer(registerObject);

        // HTTP 503 stops the fetch at once with status 12 and a logout message, skipping retries;
        // the caller maps 12 to logout.
        if (responseObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // ソケットタイムアウトが発生した場合はリトライ
        if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
            // Only socket timeouts are retried, and each retry replaces responseObject. With
            // connection_retry_count set to 3, a request that keeps timing out is sent four times
            // before status 4 is returned.
            int count = 0;
            while (responseObject.getError() != null
                    && responseObject.getError().getClass() == SocketTimeoutException.class
                    && count < getResources().getInteger(R.integer.connection_retry_count)) {
                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                responseObject = connectServer(registerObject);
            }

            if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_branch_select_error_customer_branch_list));
                return 4;
            }
        }

        // 取得上限件数判定の為、取得件数を設定
        int maxRowNumber = getResources().getInteger(R.integer.max_response_row_number);
        // The per-company search is capped by the max_response_row_number resource. The position
        // search uses the same configured maximum that built the limit parameter, so an overflow
        // is judged against the requested limit minus one.
        if (Util.nullToBlank(inputCustomerCompanyUUID).length() == 0) {
            maxRowNumber = CRMSystemPropertyUtil.getCustomerMaxNumber();
        }

        // 顧客支店名による絞り込み
        List<Map<String, ?>> customerBranchList = Util.nullToEmptyTypeList(responseObject.getData());
        // Rows are filtered before any error or status check, so this loop also runs on failed
        // responses. Null or empty rows are skipped, and the loop stops once maxRowNumber rows
        // have been kept.
        for (Map<String, ?> customerBranchMap : customerBranchList) {
            if (customerBranchMap != null && customerBranchMap.size() > 0) {
                if (Util.nullToBlank(inputCustomerBranchName).length() > 0) {
                    // The entered branch name is matched literally with find(), so a partial name
                    // such as "East" keeps "Tokyo East".
                    Pattern pattern = Pattern.compile(inputCustomerBranchName, Pattern.LITERAL);
                    // A row without a branch name is matched against a blank string, where a
                    // non-blank literal pattern cannot be found, so that row is dropped.
                    Matcher matcher = pattern.matcher(Util.nullToBlank((String) customerBranchMap.get("CustomerBranchName")));
                    if (matcher.find()) {
                        loadedCustomerBranchListData.add(customerBranchMap);
                    }

                    // 取得上限件数以上はデータを追加しない
                    if (loadedCustomerBranchListData.size() >= maxRowNumber) {
                        break;
                    }
                } else {
                    loadedCustomerBranchListData.add(customerBranchMap);

                    // 検索対象件数が取得上限以上場合、処理を終了
                    if (loadedCustomerBranchListData.size() >= maxRowNumber) {
                        break;
                    }
                }
            }
        }

        // A JsonSyntaxException or IllegalStateException returns 6 with no alert set, so the
        // caller keeps the session and publishes whatever rows the loop kept.
        if (responseObject.getError() != null && (responseObject.getError().getClass() == JsonSyntaxException.class
                || responseObject.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }

        // Any error not handled above ends as status 9, which logs the user out.
        if (responseObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // ステータス判定
        if (responseObject.getStatus() != 100) {
            // A server status other than 100 shows the server message. Only status 500 with code 1
            // maps to 10, which keeps the session; every other value maps to 9.
            setAlertMessage(responseObject.getMsg());
            if (responseObject.getStatus() == 500 &&
                    responseObject.getCode() == 1) {
                return 10;
            }
            return 9;
        }

        // 業務エラー判定
        if (responseObject.getCode() == 1) {
            // Code 1 with status 100 is a business error shown as a toast. The rows kept above
            // still reach the list, because status 8 is not a logout.
            setToastMessage(responseObject.getMsg());
            return 8;
        }

        // 取得件数が上限件数を超えた場合
        if (responseObject.getData() != null && responseObject.getData().size() > maxRowNumber) {
            // The check uses the raw response size, not the filtered count, so a name filter that
            // keeps few rows still gets the warning when the server sent more than maxRowNumber.
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
                    getString(R.string.customer_branch_select_error_customer_branch_list), maxRowNumber));
            return 8;
        }

        // データが0件の場合
        if (responseObject.getData() == null
                || responseObject.getData().size() == 0) {
            // Empty data is a normal outcome (7), and the list is left empty so that the empty
            // view shows.
            return 7;
        }

        return 0;
    }

    /**
     * 支店支社データ取得
     *
     * @return 取得結果
     */
    private boolean loadCustomerBranch() {
        log("支店支社データ取得開始");
        // Same mapping as loadCustomerBranchList except for status 3, which getCustomerBranch
        // never returns; 9 and 12 lead to logout.
        int status = getCustomerBranch();
        // ログアウト不要な結果
        if (status == 0
                || status == 7
                || status == 8
                || status == 4
                || status == 2
                || status == 6
                || status == 10){
            return true;
        }
        return false;
    }

    /**
     * 支店支社データ取得
     * @return 取得結果
     */
    private int getCustomerBranch() {
        // Both results are reset first. When a fetch ends early, setCustomerBranch then sees an
        // empty map and returns without finishing the screen.
        selectedCustomerBranchData = new HashMap<String, Object>();
        selectedCustomItems = new ArrayList<CRMCustomItemObject>();

        // サーバとの接続状態をチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        CRMJSONObject responseObject = null;    // レスポンスデータ
        Map<String, String> requestParams = new HashMap<String, String>();

        registerObject.setWebServiceKey("ws_get_customer_branch");

        // Both UUIDs come from the tapped row and are set in onItemClick before this task starts.
        requestParams.put("customer_company_uuid", selectedCustomerCompanyUUID);
        requestParams.put("customer_branch_uuid", selectedCustomerBranchUUID);

        registerObject.setRequestParams(requestParams);
        responseObject = connectServer(registerObject);

        // As in the list fetch, HTTP 503 returns 12 at once, and the caller turns that into a
        // logout with the maintenance message.
        if (responseObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // 回線状態が悪い等でソケットタイムアウトが発生した場合
        if (responseObject.getError() != null && responseObject.getError().getClass() == SocketTimeoutException.class) {
            // Same retry rule as the list fetch: socket timeouts only, up to
            // connection_retry_count extra requests, then status 4 with an alert.
            int count = 0;
            while (responseObject.getError() != null &&
                    responseObject.getError().getClass() == SocketTimeoutException.class &&
                    count < getResources().getInteger(R.integer.connection_retry_count)) {
                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                responseObject = connectServer(registerObject);
            }

            if (responseObject.getError() != null &&
                    responseObject.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data));
                return 4;
            }
        }

        // 顧客支店の基本データを取得
        if (Util.nullToEmptyTypeList(responseObject.getData()).size() > 0) {
            // Only the first returned row is used as the branch record, even if more rows arrive.
            selectedCustomerBranchData = (Map<String, ?>) responseObject.getData().get(0);
        }
        // 顧客支店のカスタムアイテムを取得
        if (Util.nullToEmptyTypeList(responseObject.getCustomItems()).size() > 0) {
            // The first element of the custom item list is itself the list of items for this
            // branch, which is why it is cast to a List.
            selectedCustomItems = (List<CRMCustomItemObject>) responseObject.getCustomItems().get(0);
        }

        // 受信データ不正
        if (responseObject.getError() != null && (responseObject.getError().getClass() == JsonSyntaxException.class
                || responseObject.getError().getClass() == IllegalStateException.class)) {
            // Unlike the list fetch, a parse error here sets an alert before returning 6.
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data));
            return 6;
        }

        if (responseObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // ステータス判定
        if (responseObject.getStatus() != 100) {
            // Same rule as the list fetch: only status 500 with code 1 gives 10, which keeps the
            // session; any other non-100 status gives 9 and a logout.
            setAlertMessage(responseObject.getMsg());
            if (responseObject.getStatus() == 500 &&
                    responseObject.getCode() == 1) {
                return 10;
            }
            return 9;
        }

        // 業務エラー判定
        if (responseObject.getCode() == 1) {
            setToastMessage(responseObject.getMsg());
            return 8;
        }

        // データが0件の場合
        if (responseObject.getData() == null
                || responseObject.getData().size() == 0) {
            // Status 7 still counts as success. setCustomerBranch then returns early on the empty
            // map and leaves the user on the list.
            return 7;
        }

        return 0;
    }

    /**
     * 顧客支店リストデータ取得処理非同期タスク
     */
    private static class LoadCustomerBranchListTask extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * The task holds the activity weakly so that a running fetch does not keep a finished
         * activity in memory.
         */
        private final WeakReference<S03_11_CustomerBranchSelectActivity> activity;

        public LoadCustomerBranchListTask(final S03_11_CustomerBranchSelectActivity activity) {
            this.activity = new WeakReference<S03_11_CustomerBranchSelectActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator is shown on the UI thread before the network work starts, and
            // each branch of onPostExecute hides it again.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The server calls run on the background thread, and any exception is turned into
                // a false result with the common logout alert.
                if (!activity.get().loadCustomerBranchList()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
            } else {
                // On success the loaded list is published to the adapter first. The toast and
                // alert queued during the fetch, such as the overflow warning, are shown after
                // that.
                activity.get().hasCustomerBranchLoaded = true;
                activity.get().customerBranchListData = activity.get().loadedCustomerBranchListData;
                activity.get().customerBranchListAdapter.notifyDataSetChanged();
                activity.get().hideProgress();
                activity.get().showToastMessage();
                activity.get().showAlertMessage();
            }
        }
    }

    /**
     * 顧客支店リストアダプタ
     */
    private static class CustomerBranchListAdapter extends BaseAdapter {

        private final WeakReference<S03_11_CustomerBranchSelectActivity> activity;

        public CustomerBranchListAdapter(final S03_11_CustomerBranchSelectActivity activity) {
            this.activity = new WeakReference<S03_11_CustomerBranchSelectActivity>(activity);
        }

        // 必須メソッド
        @Override
        public int getCount() {
            // A null list counts as zero rows, which is the state before the first fetch finishes.
            return (activity.get().customerBranchListData != null) ? activity.get().customerBranchListData.size() : 0;
        }

        // 必須メソッド
        @Override
        public Object getItem(int position) {
            return (activity.get().customerBranchListData != null) ? activity.get().customerBranchListData.get(position) : null;
        }

        // 必須メソッド
        // 項目ごとのビュー生成メソッド
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // 行ビュー生成
            if (view == null) {
                // Rows are inflated only when no recycled view is passed in; recycled views are
                // refilled by the code below.
                LayoutInflater inflater = LayoutInflater.from(activity.get());
                view = inflater.inflate(R.layout.activity_03_11_customer_branch_select_list_row, activity.get().customerBranchList, false);
            }

            // 顧客支店情報取得
            Map<String, ?> customerBranch = (Map<String, ?>) getItem(position);

            // 顧客支店名称を設定
            String strCustomerCompanyName = Util.nullToBlank((String) customerBranch.get("CustomerCompanyName"));
            String strCustomerBranchName = Util.nullToBlank((String) customerBranch.get("CustomerBranchName"));
            String strBranchName = strCustomerBranchName;
            if (strCustomerCompanyName.length() > 0) {
                // With a company name the row reads as branch then company in brackets, for
                // example "Branch A (Company B)"; a blank company name leaves just the branch
                // name.
                strBranchName = String.format(Locale.JAPANESE, "%s (%s)",
                        strCustomerBranchName,
                        strCustomerCompanyName
                );
            }
            TextView customerBranchTextView = (TextView) view.findViewById(R.id.customer_branch_select_list_row_text_customer_branch_name);
            customerBranchTextView.setText(strBranchName);

            // 顧客支店所在地を設定
            // 顧客企業UUID指定時は取得データの住所項目名が異なる
            String strCustomerBranchAddressFieldName = "Address";
            // The per-company service returns the address under CustomerBranchAddress, while the
            // position search uses Address, so the key follows the same input test used when
            // fetching.
            if (Util.nullToBlank(activity.get().inputCustomerCompanyUUID).length() > 0)
                strCustomerBranchAddressFieldName = "CustomerBranchAddress";
            String strCustomerBranchAddress = Util.nullToBlank((String) customerBranch.get(strCustomerBranchAddressFieldName));
            TextView customerBranchAddressTextView = (TextView) view.findViewById(R.id.customer_branch_select_list_row_text_customer_branch_address);
            customerBranchAddressTextView.setText(strCustomerBranchAddress);

            return view;
        }

        // 必須メソッド
        @Override
        public long getItemId(int position) {
            // The position doubles as the id; onItemClick works from the position and ignores the
            // id.
            return position;
        }

    }

    /**
     * 顧客支店選択処理非同期タスク
     */
    private static class LoadCustomerBranchTask extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly for the same reason as in the list task.
         */
        private final WeakReference<S03_11_CustomerBranchSelectActivity> activity;

        public LoadCustomerBranchTask(final S03_11_CustomerBranchSelectActivity activity) {
            this.activity = new WeakReference<S03_11_CustomerBranchSelectActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!activity.get().loadCustomerBranch()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
            } else {
                // setCustomerBranch runs after the toast and alert calls, and it finishes the
                // screen only when a branch record came back.
                activity.get().hideProgress();
                activity.get().showToastMessage();
                activity.get().showAlertMessage();
                activity.get().setCustomerBranch();
            }
        }
    }

    /**
     * 顧客支店選択処理
     */
    private void setCustomerBranch() {
        // An empty map means the detail fetch returned no row or stopped early, so the screen
        // stays open for another pick.
        if (selectedCustomerBranchData == null || selectedCustomerBranchData.size() == 0)
            return;

        String strFlag = "0";
        // The flag arrives as a number and its int value is sent as a string: 1.0 becomes "1", and
        // a missing flag sends "0".
        Number intFlag = (Number) selectedCustomerBranchData.get("Important_Flag");
        if (intFlag != null) strFlag = Integer.valueOf(intFlag.intValue()).toString();

        // The other extras are copied straight from the record. Latitude and longitude go through
        // Util.toNumber with 0 as the fallback and are sent as floats.
        Intent intent = new Intent();
        // 顧客企業UUID
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID, (String) selectedCustomerBranchData.get("CustomerCompanyUUID"));
        // 顧客企業名称
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME, (String) selectedCustomerBranchData.get("CustomerCompanyName"));
        // 顧客支店UUID
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID, (String) selectedCustomerBranchData.get("CustomerBranchUUID"));
        // 顧客支店名称
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME, (String) selectedCustomerBranchData.get("CustomerBranchName"));
        // 顧客支店住所
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS, (String) selectedCustomerBranchData.get("Address"));
        // 顧客支店緯度
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT, Util.toNumber(selectedCustomerBranchData.get("Lat"), 0).floatValue());
        // 顧客支店経度
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG, Util.toNumber(selectedCustomerBranchData.get("Lng"), 0).floatValue());
        // 顧客支店URL
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_URL, (String) selectedCustomerBranchData.get("Url"));
        // 顧客支店メールアドレス
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_EMAIL, (String) selectedCustomerBranchData.get("MailAddress"));
        // 顧客支店電話番号
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_TEL, (String) selectedCustomerBranchData.get("Tel"));
        // 顧客支店FAX番号
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_FAX, (String) selectedCustomerBranchData.get("Fax"));
        // 顧客支店重要フラグ
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_IMPORTANCE_FLAG, strFlag);

        // 選択した顧客のカスタムアイテムを設定
        intent.putExtra(EXTRA_KEY_SELECTED_CUSTOM_ITEMS, (Serializable) selectedCustomItems);

        // RESULT_OK with these extras ends the selection, and the caller reads them with the
        // EXTRA_KEY_SELECTED constants.
        setResult(RESULT_OK, intent);
        finish();
    }
}
