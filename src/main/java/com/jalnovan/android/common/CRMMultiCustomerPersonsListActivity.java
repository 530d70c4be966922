/*
 * Shows the customers of one branch as a checkbox list and lets the user pick several of them.
 * initUI reads the parent view ID, branch UUID and prior selection from the launching intent and
 * binds the adapter; onResendFinished then starts LoadCustomerListTask unless a list was already
 * loaded. The task calls getCustomerList on a background thread. That method queries
 * ws_get_customer_list, retries timeouts and turns the outcome into a numeric code, which
 * loadCustomerList reduces to continue or log out. Checkbox clicks edit selectedCustomerList,
 * matched by CustomerUUID, and the set button returns that list with the parent view ID as a
 * RESULT_OK result.
 */
package com.jalnovan.android.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.R;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 顧客担当者リスト選択画面（マルチ版）Activityクラス
 *
 */
public class CRMMultiCustomerPersonsListActivity extends BaseActivity {
    
    // ExtraKey（Intenに格納時）
    public static final String EXTRA_KEY_PARENT_VIEW_ID = "com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.PARENT_VIEW_ID";
    /**
     * The parent view ID and selected-list keys are also written into the result intent, so the
     * caller reads the result with the same keys it used to launch the screen.
     */
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.CUSTOMER_BRANCH_UUID";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_LIST = "com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.SELECTED_CUSTOMER_LIST";
    
    // SaveStateKey（Bundleに格納時）
    private static final String SAVE_STATE_KEY_PARENT_VIEW_ID = "SAVE_STATE_KEY_MULTI_CUSTOMER_PERSONS_LIST_PARENT_VIEW_ID";
    /**
     * Bundle keys for the three values that survive recreation of this Activity.
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_MULTI_CUSTOMER_PERSONS_LIST_CUSTOMER_BRANCH_UUID";
    private static final String SAVE_STATE_KEY_SELECTED_CUSTOMER_LIST = "SAVE_STATE_KEY_MULTI_CUSTOMER_PERSONS_LIST_SELECTED_CUSTOMER_LIST";
    
    // レイアウト整理用
    private ListView customerList; // 顧客リスト
    
    // 呼び出し元Activity用変数
    private int parentViewID; // 呼び出し元のView ID
    /**
     * May be null; it is sent to the service as blank through nullToBlank.
     */
    private String selectedCustomerBranchUUID; // 選択されている拠点UUID
    
    // 再描画フラグ
    private boolean hasCustomerLoaded;
    
    // リストデータ用変数
    private List<Map<String, ?>> customerListData;
    /**
     * The background thread fills this list. onPostExecute then hands the finished list to
     * customerListData on the UI thread, so the adapter does not read a list that is still being
     * filled.
     */
    private List<Map<String, ?>> loadedCustomerListData; // 取得スレッドで作成した顧客リスト（UIスレッドで反映）
    private LoadCustomerListTask loadCustomerListTask;
    private CustomerListAdapter customerListAdapter;
    
    // 複数選択されている顧客用変数
    private Button setButton;
    /**
     * Holds full row maps from the response. Entries are identified by their CustomerUUID value,
     * not by map equality.
     */
    private List<Map<String, ?>> selectedCustomerList; // ※選択顧客は配列
    
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) can interrupt the background thread, so a running request is asked to stop
        // once the screen is destroyed.
        if(loadCustomerListTask != null){
            loadCustomerListTask.cancel(true);
        }
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_KEY_PARENT_VIEW_ID, parentViewID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
        // Only these three values are saved. The list data and hasCustomerLoaded are not, so a
        // recreated instance fetches the list again.
        outState.putSerializable(SAVE_STATE_KEY_SELECTED_CUSTOMER_LIST, (Serializable) selectedCustomerList);
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        parentViewID = savedInstanceState.getInt(SAVE_STATE_KEY_PARENT_VIEW_ID);
        selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        // Restores the same three values written in onSaveInstanceState.
        selectedCustomerList = (List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_SELECTED_CUSTOMER_LIST);
    }
    
    /* (非 Javadoc)
     * @see com.jalnovan.android.common.BaseActivity#onResendFinished()
     */
    @Override
    protected void onResendFinished(){
        super.onResendFinished();
        // 再描画でなければデータを取得してリスト展開
        if(!hasCustomerLoaded){
            // A fresh task is created on every call, because an AsyncTask instance can be executed
            // only once.
            loadCustomerListTask = new LoadCustomerListTask(this);
            loadCustomerListTask.execute();
        }
    }
    
    /* (非 Javadoc)
     * @see com.jalnovan.android.common.BaseActivity#initUI()
     */
    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.activity_common_customer_persons_list);
        customerList = (ListView) findViewById(R.id.activity_common_customer_persons_list_customer);
        setButton = (Button) findViewById(R.id.activity_common_customer_persons_list_button_set);
        // Falls back to 0 when the caller supplies no view ID.
        parentViewID = getIntent().getIntExtra(EXTRA_KEY_PARENT_VIEW_ID, 0);
    	selectedCustomerBranchUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_UUID);
        // This list is edited in place by checkbox clicks and returned as is by
        // onSetButtonClicked.
        selectedCustomerList = (List<Map<String, ?>>)getIntent().getSerializableExtra(EXTRA_KEY_SELECTED_CUSTOMER_LIST);
        setActionBarTitle(getString(R.string.common_activity_action_bar_title_select,CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        // The empty view shows while the adapter count is 0, which includes the time before the
        // first load finishes.
        customerList.setEmptyView(findViewById(R.id.activity_common_customer_persons_list_text_no_customer));
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);
        setButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_setting"));
    }
    
    /**
     * 選択ボタンタップ時のイベントリスナー
     * @param view View
     */
    public void onSetButtonClicked(View view){
        // Reusing the launching intent as the result sends its other extras back too. The parent
        // view ID lets the caller tell which of its views asked for the selection.
        Intent result = getIntent();
        result.putExtra(EXTRA_KEY_PARENT_VIEW_ID, parentViewID);
        result.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_LIST, (Serializable)selectedCustomerList);
        this.setResult(RESULT_OK,result);
        finish();
    }
    /**
     * 顧客のリストを取得する
     * @return boolean 成功の場合、true 失敗の場合、false
     */
    private boolean loadCustomerList(){
        log("顧客担当者リストデータ取得開始");
        
        //顧客リストを取得
        int errorCode = getCustomerList();
        // Codes 0 (rows found), 2 (no network), 4 (timeout after retries), 6 (unreadable
        // response), 7 (no rows), 8 (over the limit) and 10 (missing parameter) keep the screen
        // open. Codes 9, 12 and any other value return false, and onPostExecute then logs out.
        if(errorCode == 0 || errorCode == 7
                || errorCode == 8 || errorCode == 4
                || errorCode == 2 || errorCode == 6
                || errorCode == 10){
            //正常、又は、正常処理続行可能なエラーの場合
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 顧客データリストを取得する
     * @return エラーコード
     */
    private int getCustomerList(){
        //顧客リスト初期化
        loadedCustomerListData = new ArrayList<Map<String, ?>>();
        
        //通信状態のチェック
        if(!CRMSystemPropertyUtil.isNetworkAvailable()){
            //帯域外の場合、以降の処理を行わない
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            // Returns before any request is sent. Code 2 counts as success, so the queued alert is
            // shown by onPostExecute and the list stays empty.
            return 2;
        }
        
        CRMRegisterObject obj = new CRMRegisterObject();
        obj.setWebServiceKey("ws_get_customer_list");
        Map<String, String> params = new HashMap<String, String>();
        params.put("customer_branch_uuid", Util.nullToBlank(selectedCustomerBranchUUID));
        obj.setRequestParams(params);
        // connectServer runs synchronously here, on the task's background thread.
        CRMJSONObject response = connectServer(obj);
        /*---- 以降、サービスレスポンス無しのエラー処理 ----*/
        
        //メンテナンスエラーの場合
        if(response.getHTTPStatusCode() == 503){
            //サーバーメンテナンスメッセージを表示し、Activityを終了
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            // HTTP 503 is checked before any error handling or retry, so maintenance wins over a
            // timeout.
            return 12;
        }
        
        //SocketTimeoutExceptionの場合、ConnectionRetryCount回のリトライを行う
        if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class){
            // Example with connection_retry_count 3: the first call times out, and up to three
            // more calls follow. If the third retry still times out, 4 is returned; if any retry
            // succeeds, the loop stops and that response is used. Errors are matched by exact
            // class, so subclasses of SocketTimeoutException are not retried.
            int retry = 0;
            while(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class
                    && retry < getResources().getInteger(R.integer.connection_retry_count)){
                //リトライ回数をインクリメント
                retry ++;
                log(String.format(Locale.JAPANESE, "retry:%d", retry));
                //獲得するまでリトライ
                response = connectServer(obj);
            }
            
            if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class){
                //リトライが最大数を超えた場合
                //レスポンスのタイムアウトエラーが発生した場合
                return 4;
            }
        }
        
        // Rows are copied from the last response, after any retry. Empty or null rows are skipped,
        // and copying stops once max_response_row_number rows are kept.
        if(response.getData() != null && response.getData().size() > 0){
            List<Map<String, ?>> data = Util.nullToEmptyTypeList(response.getData());
            for(Map<String, ?> item : data){
                if(item != null && item.size() > 0){
                    loadedCustomerListData.add(item);
                    // The cap is checked after each add, so with max_response_row_number 100
                    // exactly 100 rows are kept.
                    if (loadedCustomerListData.size() >= getResources().getInteger(R.integer.max_response_row_number)){
                        break;
                    }
                }
            }
        }
        
        //JsonSyntaxExceptionの場合
        //IllegalStateExceptionの場合
        if(response.getError() != null && (response.getError().getClass() == JsonSyntaxException.class
                || response.getError().getClass() == IllegalStateException.class)){
            // Rows copied above stay in loadedCustomerListData. Because 6 counts as success, those
            // rows are still displayed.
            return 6;
        }
        
        //例外が存在する場合は、ログアウト
        if(response.getError() != null){
            //例外エラーの場合、Alertを表示してログアウト
            setAlertMessage(getString(R.string.communication_error_logout));
            // Any other exception class reaches here and leads to logout.
            return 9;
        }
        
        //ステータスが正常値以外の場合は、ログアウト
        if(response.getStatus() != CRMJSONObject.JSON_STATUS_SUCCESS){
            //サーバーから戻ってきたメッセージを表示
            setAlertMessage(response.getMsg());
            // Status 500 with code 1 gives 10, which shows the alert but keeps the screen. Every
            // other non-100 status, including 300, gives 9 and a logout.
            if(response.getStatus() == CRMJSONObject.JSON_STATUS_ERROR_SERVICE){
                //サービスパラメータエラーがある場合（パラメータ不足）
                if(response.getCode() == CRMJSONObject.JSON_CODE_ERROR_SERVICE_PARAMS){
                    return 10;
                }
            }
            return 9;
        }
        
        /*---- 以降、レスポンス取得成功後のエラー処理 ----*/
        
        //ステータスが正常値の場合でも、コードが範囲超過エラーの場合
        if(response.getCode() == CRMJSONObject.JSON_CODE_SUCCESS_EXCESS){
            //サービスで設定されたメッセージが存在するため、それを表示
            setToastMessage(response.getMsg());
            return 8;
        }
        
        //担当者数が上限件数を超えている場合の処理
        if(response.getData() != null && response.getData().size() > getResources().getInteger(R.integer.max_response_row_number)){
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.common_activity_error_customer_list), getResources().getInteger(R.integer.max_response_row_number)));
            return 8;
        }
        
        //担当者がレスポンスデータに存在する場合
        if(response.getData() != null && response.getData().size() != 0){
            // If the rows were all empty maps, 0 is still returned even though the kept list is
            // empty.
            return 0;
        }
        //担当者数が0件の場合
        return  7;
    }
    
    /**
     * 顧客のリスト取得Task
     *
     */
    private static class LoadCustomerListTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * A weak reference keeps a pending task from holding the Activity in memory.
         */
        private final WeakReference<CRMMultiCustomerPersonsListActivity> activity;
        
        public LoadCustomerListTask(CRMMultiCustomerPersonsListActivity activity){
            this.activity = new WeakReference<CRMMultiCustomerPersonsListActivity>(activity);
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // Any exception from the load counts as failure and queues the logout alert.
                return activity.get().loadCustomerList();
            }catch(Exception ex){
                activity.get().log(ex.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // false comes from codes 9 or 12, any other unlisted code, or an exception. The
            // progress indicator is hidden before the logout.
            if(!result){
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }
            
            // Later onResendFinished calls on this instance skip reloading because of this flag.
            activity.get().hasCustomerLoaded = true;
            //顧客リストの表示
            activity.get().customerListData = activity.get().loadedCustomerListData;
            activity.get().customerListAdapter.notifyDataSetChanged();
            
            activity.get().hideProgress();
            // Toast and alert messages queued on the background thread by getCustomerList are
            // shown here on the UI thread.
            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }
    
    /**
     * 顧客リスト表示用Adapter
     *
     */
    private static class CustomerListAdapter extends BaseAdapter{
        private final WeakReference<CRMMultiCustomerPersonsListActivity> activity; 
        
        public CustomerListAdapter(CRMMultiCustomerPersonsListActivity activity){
            this.activity = new WeakReference<CRMMultiCustomerPersonsListActivity>(activity);
        }
        
        public int getCount() {
            // Stays 0 until the first successful load hands over its list.
            return activity.get().customerListData != null ? activity.get().customerListData.size() : 0;
        }

        public Object getItem(int position) {
            return activity.get().customerListData != null ? activity.get().customerListData.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Inflated with attachToRoot false, because the ListView attaches the row itself.
                convertView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_customer_list_row_checkbox, activity.get().customerList, false);
            }
            
            Map<String, ?> customer = (Map<String, ?>) getItem(position);
            
            final String customerUUID = Util.nullToBlank((String) customer.get("CustomerUUID"));
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.activity_common_customer_list_row_checkbox);
            // Reset first because rows are recycled; the checked state is rebuilt from
            // selectedCustomerList on every bind.
            checkBox.setChecked(false);
            for(Map<String, ?> selected : activity.get().selectedCustomerList){
                if(customerUUID.equals(selected.get("CustomerUUID"))){
                    checkBox.setChecked(true);
                    break;
                }
            }
            // A new listener is set on each bind so the captured customer and UUID match the row
            // currently shown.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the state after the click. An add is skipped if
                    // the UUID is already selected, so the list gets no duplicates.
                    if(((CheckBox)v).isChecked()){
                        for(Map<String, ?> selected : activity.get().selectedCustomerList){
                            if(customerUUID.equals(selected.get("CustomerUUID"))){
                                return;
                            }
                        }
                        activity.get().selectedCustomerList.add(customer);
                    }else{
                        for(Map<String, ?> selected : activity.get().selectedCustomerList){
                            if(customerUUID.equals(selected.get("CustomerUUID"))){
                                // Only the first matching entry is removed, and the loop stops at
                                // once, so the list is not iterated further after the change.
                                activity.get().selectedCustomerList.remove(selected);
                                break;
                            }
                        }
                    }
                }
            });
            
            TextView userName = (TextView) convertView.findViewById(R.id.activity_common_customer_list_row_checkbox_text_user_name);
            // The name with its title is built by CRMSystemPropertyUtil and rendered as HTML in
            // legacy mode.
            userName.setText(Html.fromHtml(CRMSystemPropertyUtil.getCustomerNameWithTitle(customer, false, true, true),Html.FROM_HTML_MODE_LEGACY));
            
            return convertView;
        }
    }
}
