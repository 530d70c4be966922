/*
 * Shows the customers of one customer company, or of one branch when a branch UUID is passed, as a
 * list of toggles, and sends the user's changes to the customer-in-charge links to the server. A
 * load task fetches the list on a worker thread once onResendFinished runs, and hands it to the
 * adapter on the UI thread. Each toggle tap moves the row's map between a pending-add list and a
 * pending-remove list. The select button starts a task that sends the adds first, then the
 * removes. The remove step reads the add step's outcome from registerMyCustomerResult, so that
 * order matters. When a send fails for a temporary reason, the worker thread waits for the user's
 * answer to a resend dialog.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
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
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class S02_13_SetMyCustomerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys that initUI reads. The report meta info extra must hold a Serializable
     * Map, because initUI reads it with getSerializableExtra and casts it to a Map.
     */
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_UUID";
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_NAME";
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_UUID";
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_NAME";
    public static final String EXTRA_KEY_MY_CUSTOMER_COLOR = "com.jalnovan.android.S02_13_SetMyCustomerActivity.MY_CUSTOMER_COLOR";
    public static final String EXTRA_KEY_REPORT_META_INFO = "com.jalnovan.android.S02_13_SetMyCustomerActivity.REPORT_META_INFO";

    /**
     * Bundle keys for the selection values read from the intent. The pending add and remove lists
     * and the loaded rows are not saved under these keys.
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_SET_MY_CUSTOMER_CUSTOMER_COMPANY_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_SET_MY_CUSTOMER_CUSTOMER_COMPANY_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_SET_MY_CUSTOMER_CUSTOMER_BRANCH_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_SET_MY_CUSTOMER_CUSTOMER_BRANCH_NAME";
    private static final String SAVE_STATE_KEY_MY_CUSTOMER_COLOR = "SAVE_STATE_KEY_SET_MY_CUSTOMER_MY_CUSTOMER_COLOR";
    private static final String SAVE_STATE_KEY_REPORT_META_INFO = "SAVE_STATE_KEY_SET_MY_CUSTOMER_REPORT_META_INFO";

    /**
     * Message codes that the upload methods post from the worker thread through callUIHandler.
     * handleMessage turns each code into a resendType before it asks to show the resend dialog.
     */
    private static final int MESSAGE_RESEND_MY_CUSTOMER = 1;
    private static final int MESSAGE_RESEND_UNSELECTED_MY_CUSTOMER = 2;

    /**
     * Values for resendType. The resend dialog callbacks use them to tell whether the pending
     * request is the add request or the remove request.
     */
    private static final int RESEND_TYPE_REGISTER_MY_CUSTOMER = 1;
    private static final int RESEND_TYPE_REMOVE_MY_CUSTOMER = 2;

    /**
     * 選択された顧客の取得に使用する会社UUID.
     */
    private String selectedCustomerCompanyUUID;
    /**
     * 選択された顧客名称.
     */
    private String selectedCustomerCompanyName;
    /**
     * 選択された顧客の取得に使用する拠点UUID.
     */
    private String selectedCustomerBranchUUID;
    /**
     * 選択された拠点名称.
     */
    private String selectedCustomerBranchName;
    /**
     * 担当顧客の表示色.
     */
    private String selectedMyCustomerColor;
    /**
     * 報告メタ情報.
     */
    private Map<String, ?> selectedReportMetaInfo;

    /**
     * 顧客リストデータ.
     */
    private List<Map<String, ?>> customerListData;
    /**
     * Customer list built by the load task, handed to customerListData on the UI thread.
     */
    private List<Map<String, ?>> loadedCustomerListData;
    /**
     * 選択されている顧客リスト.
     */
    private List<Map<String, ?>> selectedCustomers;
    /**
     * 選択されていない顧客リスト.
     */
    private List<Map<String, ?>> unselectedCustomers;
    /**
     * 顧客リスト取得タスク.
     */
    private LoadCustomerListTask loadCustomerListTask;
    /**
     * 担当顧客登録タスク.
     */
    private RegisterMyCustomerTask registerMyCustomerTask;

    /**
     * 顧客リストView.
     */
    private ListView customerList;
    /**
     * 顧客リストアダプタ.
     */
    private CustomerListAdapter customerListAdapter;

    /**
     * 担当顧客登録処理の実行結果.
     */
    private int registerMyCustomerResult = Integer.MIN_VALUE;
    /**
     * 顧客リストが読み込まれているフラグ.
     */
    private boolean hasCustomerListLoaded = false;
    /**
     * 顧客リストの読み込みが失敗したフラグ.
     */
    private boolean hasFailedToLoadCustomerList = false;

    /**
     * Header labels. initUI fills them once from the intent extras and the system labels.
     */
    private TextView customerCompanyLabelTextView;
    private TextView customerCompanyTextView;
    private TextView customerLabelTextView;

    /**
     * 再送確認ダイアログの応答待ちフラグ.
     */
    private volatile boolean isConfirmingResend = false;

    @Override
    protected void initUI() {
        super.initUI();

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_02_13_set_my_customer);

        customerCompanyLabelTextView = findViewById(R.id.set_my_customer_text_customer_company_label);
        customerCompanyTextView = findViewById(R.id.set_my_customer_text_customer_company);
        customerLabelTextView = findViewById(R.id.set_my_customer_text_select_customer);

        customerList = findViewById(R.id.set_my_customer_list_customer);
        // The selection comes from the launching intent. A missing company UUID later makes
        // loadCustomerList mark the load as failed without sending any request.
        selectedCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_UUID);
        selectedCustomerCompanyName = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_UUID);
        selectedCustomerBranchName = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME);
        selectedMyCustomerColor = getIntent().getStringExtra(EXTRA_KEY_MY_CUSTOMER_COLOR);
        selectedReportMetaInfo = (Map<String, ?>) getIntent().getSerializableExtra(EXTRA_KEY_REPORT_META_INFO);

        setActionBarTitle(getString(R.string.set_my_customer_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        // The visited label comes from the report meta info's LblReportVisited entry when that map
        // is non-empty. Otherwise it uses the system label lbl_report_visited.
        customerCompanyLabelTextView.setText(Util.nullToBlank(selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String) selectedReportMetaInfo.get("LblReportVisited") : CRMSystemPropertyUtil.getLabelName("lbl_report_visited")));
        String customerCompanyName = Util.nullToBlank(selectedCustomerCompanyName);
        // The branch name is appended only when it is non-blank. For example, company "A" with
        // branch "B" is shown as "A (B)", and company "A" with no branch is shown as "A".
        if (Util.nullToBlank(selectedCustomerBranchName).length() > 0) {
            customerCompanyName = String.format(Locale.JAPANESE, "%s (%s)", customerCompanyName, selectedCustomerBranchName);
        }
        customerCompanyTextView.setText(customerCompanyName);
        customerLabelTextView.setText(getString(R.string.check_out_text_select_customer, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        // The adapter keeps no copy of the rows. It reads customerListData and the two pending
        // lists from the activity each time it draws, so the lists created just below are picked
        // up at draw time.
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);

        selectedCustomers = new ArrayList<>();
        unselectedCustomers = new ArrayList<>();
    }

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

        // cancel(true) interrupts a running worker thread. This wakes a wait loop in the upload
        // methods through InterruptedException, so the background work stops instead of sleeping
        // on after the activity is gone.
        if (loadCustomerListTask != null)
            loadCustomerListTask.cancel(true);
        if (registerMyCustomerTask != null)
            registerMyCustomerTask.cancel(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 画面回転前に選択情報を保存.
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, selectedCustomerCompanyName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, selectedCustomerBranchName);
        outState.putString(SAVE_STATE_KEY_MY_CUSTOMER_COLOR, selectedMyCustomerColor);
        // The map read from the intent is cast back to Serializable so that putSerializable
        // accepts it. This needs the caller to have passed a Serializable map.
        outState.putSerializable(SAVE_STATE_KEY_REPORT_META_INFO, (Serializable) selectedReportMetaInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 画面回転後に選択情報を復旧.
        selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        selectedCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        selectedCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        selectedMyCustomerColor = savedInstanceState.getString(SAVE_STATE_KEY_MY_CUSTOMER_COLOR);
        selectedReportMetaInfo = (Map<String, ?>) savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_META_INFO);
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {
        // Accepting the resend keeps the queued request for a later send.
        super.onResendAccepted(dialog);

        // 再送時に次のクエリを実行しないため,処理結果を"再送待ち"に設定.
        if (resendType == RESEND_TYPE_REGISTER_MY_CUSTOMER)
            registerMyCustomerResult = 1;
        dialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Making the dialog non-cancelable leaves its OK button as the only way out, and that
        // button is what releases the waiting worker thread.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.alert_save_operation));

        // OK.
        alertDialogBuilder.setPositiveButton(R.string.alert_button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing this flag ends the one-second sleep loop in uploadMyCustomer or
                        // uploadUnselectedMyCustomer, which then returns true.
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {
        super.onResendCanceled(dialog);

        if (resendType == RESEND_TYPE_REGISTER_MY_CUSTOMER) {
            // 再送時に次のクエリを実行しないため,処理結果を"失敗"に設定.
            registerMyCustomerResult = RESEND_TYPE_REMOVE_MY_CUSTOMER;
            // Removes the add request that sendMyCustomer queued with saveResendOperation, so it
            // is not sent again later.
            removeLastResendOperation();
        } else if (resendType == RESEND_TYPE_REMOVE_MY_CUSTOMER) {
            // Removes the remove request that sendUnselectedMyCustomer queued.
            removeLastResendOperation();
        }
        dialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // This dialog is also non-cancelable, so its OK button is the only way to clear
        // isConfirmingResend and free the worker.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.alert_cancel_operation));

        // OK.
        alertDialogBuilder.setPositiveButton(R.string.alert_button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // 顧客リストの更新.
        if (!hasCustomerListLoaded && !hasFailedToLoadCustomerList) {
            // The list is loaded at most once. After one load that succeeded, or one that was
            // marked as failed, later calls to onResendFinished start no new task.
            loadCustomerListTask = new LoadCustomerListTask(this);
            loadCustomerListTask.execute();
        }
    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        // Runs on the UI thread. It records which request is waiting before showing the resend
        // prompt, so that the accept and cancel callbacks can act on the right one.
        switch (message.what) {
            case MESSAGE_RESEND_MY_CUSTOMER:
                resendType = RESEND_TYPE_REGISTER_MY_CUSTOMER;
                showResendAlertMessage();
                break;
            case MESSAGE_RESEND_UNSELECTED_MY_CUSTOMER:
                resendType = RESEND_TYPE_REMOVE_MY_CUSTOMER;
                showResendAlertMessage();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The row position is stored in the toggle's tag by the adapter's getView. It indexes
        // customerListData as it stands when the row is tapped.
        int position = (int) v.getTag();
        String customerUuid = Util.nullToBlank((String) customerListData.get(position).get("CustomerUUID"));
        // チェックボックス変更時の処理.
        boolean isChecked = ((ToggleButton) v).isChecked();
        // チェックを入れた場合,追加処理対象リストに追加,削除処理対象リストから削除(もし含まれていたら).
        if (isChecked) {
            // When a row is checked, the first entry with the same non-blank UUID is taken out of
            // the pending-remove list before the row's map is added to the pending-add list. A row
            // with a blank UUID never matches, so it is only appended.
            for (ListIterator it = Util.nullToEmptyTypeList(unselectedCustomers).listIterator(); it.hasNext(); ) {
                Map<String, ?> item = (Map<String, ?>) it.next();
                if (customerUuid.length() > 0 && customerUuid.equals(item.get("CustomerUUID"))) {
                    it.remove();
                    break;
                }
            }
            // The map is added even when the server already flags the row as in charge. For
            // example, unchecking and then re-checking such a row leaves it in the pending-add
            // list.
            selectedCustomers.add(customerListData.get((int) v.getTag()));
            // チェックを外した場合,削除処理対象リストに追加,追加処理対象リストから削除(もし含まれていたら).
        } else {
            // This mirrors the checked branch. The first matching entry is removed from the
            // pending-add list, then the row is queued for removal.
            for (ListIterator it = Util.nullToEmptyTypeList(selectedCustomers).listIterator(); it.hasNext(); ) {
                Map<String, ?> item = (Map<String, ?>) it.next();
                if (customerUuid.length() > 0 && customerUuid.equals(item.get("CustomerUUID"))) {
                    it.remove();
                    break;
                }
            }
            unselectedCustomers.add(customerListData.get((int) v.getTag()));
        }
    }

    public void onSelectButtonClicked(View view) {
        // A new task is created on each tap. It sends the pending lists as they stand when the
        // task runs.
        registerMyCustomerTask = new RegisterMyCustomerTask(this);
        registerMyCustomerTask.execute();
    }

    /**
     * 顧客リストを取得する.
     *
     * @return 取得処理成否
     */
    private boolean loadCustomerList() {
        // 顧客会社UUIDが無ければ中断.
        if (selectedCustomerCompanyUUID == null || selectedCustomerCompanyUUID.length() == 0) {
            // With no company UUID, the load counts as failed but returns true. The screen
            // therefore stays open, and loadedCustomerListData is left as it was, which is null on
            // a first load.
            hasFailedToLoadCustomerList = true;
            return true;
        }

        log("顧客リスト取得開始");
        int result = getCustomerList();
        // 成功時は読み込み済み,ログアウト処理以外のエラー時は読み込み失敗とする.
        if (result == 0 || result == 8) {
            // Code 8 (server code 1, shown as a toast) is treated as loaded, the same as 0.
            hasCustomerListLoaded = true;
            return true;
        } else if (result == 4 || result == 2 || result == 7
                || result == 6 || result == 10) {
            // These codes stop any further load but keep the screen open. They cover no network,
            // repeated timeouts, a parse error, no data, and status 500 with code 1.
            hasFailedToLoadCustomerList = true;
            return true;
        }

        // Any other code, such as 9 or 12, returns false, and the task's onPostExecute then logs
        // out with the alert.
        return false;
    }

    /**
     * サーバーから顧客リストを取得する.
     *
     * @return 取得処理の結果コード
     */
    private int getCustomerList() {
        // A fresh list is built on every load, so it stays empty when the network is
        // unavailable. It is handed to the adapter on the UI thread.
        loadedCustomerListData = new ArrayList<>();

        // The network check runs after the fresh empty list is created, so an offline load hands
        // an empty list to the adapter.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_customer_branch");
        Map<String, Object> requestParams = new HashMap<>();
        // The branch UUID is sent even when it is null. The server receives both keys either way.
        requestParams.put("customer_company_uuid", selectedCustomerCompanyUUID);
        requestParams.put("customer_branch_uuid", selectedCustomerBranchUUID);
        registerObject.setRequestParams(requestParams);

        CRMJSONObject jsonObject = connectServer(registerObject);
        // A 503 response is checked before any other error and ends the load with code 12 and a
        // logout message.
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // タイムアウトの際、指定回数分再接続する.
            int retryCount = 0;
            // Retries only while the error stays a timeout. For example, with a retry count of 3,
            // at most 4 requests are made in total. Any other error stops the loop early and falls
            // through to the checks below.
            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                jsonObject = connectServer(registerObject);
            }
            // タイムアウトが続いた場合、エラーを表示し処理を終了する.
            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.set_my_customer_error_customer_person_list));
                return 4;
            }
        }
        // Rows are copied from the last response, after any retry, before the remaining status
        // checks, so the list can hold rows even when a failure code is returned.
        if (jsonObject.getData() != null && jsonObject.getData().size() > 0) {
            // Only the Customers list of the first Data element is read. Null or empty customer
            // maps are skipped.
            for (Map<String, ?> customer : Util.nullToEmptyTypeList((List<Map<String, ?>>) ((Map<String, ?>) jsonObject.getData().get(0)).get("Customers"))) {
                if (customer != null && customer.size() > 0) {
                    loadedCustomerListData.add(customer);
                }
            }
        }
        // A JSON syntax error or an IllegalStateException from parsing is reported as code 6.
        // loadCustomerList treats code 6 as a failed load, not as a logout.
        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.set_my_customer_error_customer_person_list));
            return 6;
        }
        // Any other transport error maps to 9, which leads to a logout.
        if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // WebAPIのステータス値をチェックする.
        if (jsonObject.getStatus() != 100) {
            // Any status other than 100 shows the server's message. Status 500 with code 1 becomes
            // 10, and every other status becomes 9.
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1)
                return 10;
            return 9;
        }
        // Code 1 under status 100 counts as a success that has a notice. The message is shown as a
        // toast after the load, not as an alert.
        if (jsonObject.getCode() == 1) {
            setToastMessage(jsonObject.getMsg());
            return 8;
        }
        // Dataが存在しない,または0の場合.
        if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
            // Code 7 is reached only when status is 100, code is not 1 and Data is empty.
            return 7;
        }

        return 0;
    }

    /**
     * 担当顧客登録/更新リクエストを送信する.
     *
     * @return 処理成否 (成功:true,失敗:false)
     */
    private boolean uploadMyCustomer() {
        // With nothing to add, no request is queued or sent, and the result is set to 0. This also
        // resets an earlier result of 1 or 2, so the remove step can proceed.
        if (Util.nullToEmptyTypeList(selectedCustomers).size() == 0) {
            registerMyCustomerResult = 0;
            return true;
        }

        log("担当顧客登録送信開始");
        // 担当顧客登録送信.
        int result = sendMyCustomer();
        // 成功.
        if (result == 0) {
            // On success the add request queued by sendMyCustomer is removed from the resend
            // queue.
            registerMyCustomerResult = 0;
            // 再送処理中のリクエストから対象クエリを削除する.
            removeLastResendOperation();
            return true;
            // 処理をキャンセル.
        } else if (result == 10) {
            // Result 2 makes the remove step skip. shouldCancelOperation makes onPostExecute show
            // the alert and keep the screen open instead of finishing.
            registerMyCustomerResult = 2;
            shouldCancelOperation = true;
            // 再送処理中のリクエストから対象クエリを削除する.
            removeLastResendOperation();
            return true;
            // 再送
        } else if (result == 5 || result == 2 || result == 4 || result == 6) {
            // 一時送信失敗,自動再送の確認ダイアログ表示.
            isConfirmingResend = true;
            // The resend prompt is posted to the UI thread. This worker thread then polls the flag
            // every second until one of the follow-up dialogs' OK buttons clears it.
            callUIHandler(MESSAGE_RESEND_MY_CUSTOMER, null);
            while (isConfirmingResend) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt, such as cancel(true) from onDestroy, ends the wait with a
                    // logout alert and false.
                    setAlertMessage(getString(R.string.communication_error_logout));
                    return false;
                }
            }
            // After the user answers, true is returned whether the resend was accepted or
            // cancelled. The callbacks have already set registerMyCustomerResult to 1 or 2.
            return true;
            // メンテナンス.
        } else if (result == 12) {
            // メンテナンス中はログアウトする.
            registerMyCustomerResult = 3;
            // On maintenance the queued add request is left in place and false is returned. The
            // task then logs out without running the remove step.
            return false;
        }
        // Any other code, such as 9, counts as a failed add. The queued request is dropped, and
        // false leads to a logout.
        registerMyCustomerResult = 2;
        // 再送処理中のリクエストから対象クエリを削除する.
        removeLastResendOperation();
        return false;
    }

    /**
     * 担当顧客登録/更新リクエストを送信する.
     *
     * @return 送信処理の成否
     */
    private int sendMyCustomer() {
        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_link_person_in_charge");

        List<String> customerUuid = new ArrayList<>();
        // A map without a CustomerUUID contributes a blank string, so the number of UUIDs sent
        // always equals the size of the pending-add list.
        for (Map<String, ?> customer : Util.nullToEmptyTypeList(selectedCustomers)) {
            customerUuid.add(Util.nullToBlank((String) customer.get("CustomerUUID")));
        }
        Map<String, Object> requestParams = new HashMap<>(selectedCustomers.size());
        requestParams.put("customer_uuid[]", customerUuid);
        registerObject.setRequestParams(requestParams);
        // Time, timezone, operation name and company and branch names are stored on the request
        // object together with the parameters.
        registerObject.setRegisterUTCDate(new Date());
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        registerObject.setRegisterOperationName(getString(R.string.operation_type_name_set_my_customer, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        registerObject.setRegisterCustomerCompanyName(selectedCustomerCompanyName);
        registerObject.setRegisterCustomerBranchName(selectedCustomerBranchName);

        // The request is queued before the network check, so an offline attempt (code 2) still
        // leaves it queued for the resend prompt.
        saveResendOperation(registerObject);

        // コネクション確認.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        CRMJSONObject jsonObject = connectServer(registerObject);
        // This branch returns 12 without removing the queued request. uploadMyCustomer then keeps
        // it and sets the result to 3.
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // タイムアウトの際、指定回数分再接続する.
            int retryCount = 0;
            // Same retry rule as the list load: up to the configured count of extra attempts, and
            // only while the error is a timeout.
            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                jsonObject = connectServer(registerObject);
            }
            // タイムアウトが続いた場合、処理を終了する.
            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                // Unlike the list load, a repeated timeout sets no alert here. Code 4 instead
                // leads uploadMyCustomer to the resend prompt.
                return 4;
            }
        }
        // A parse error is returned as 6, which the caller treats as a temporary failure that may
        // be resent.
        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }
        if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // WebAPIのステータス値をチェックする.
        if (jsonObject.getStatus() != 100) {
            // The status handling matches getCustomerList. Status 500 with code 1 becomes 10,
            // which the caller turns into a cancelled operation.
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1)
                return 10;
            return 9;
        }
        return 0;
    }

    /**
     * 担当顧客削除リクエストを送信する.
     *
     * @return 処理成否 (成功:true,失敗:false)
     */
    private boolean uploadUnselectedMyCustomer() {
        // With nothing to remove, no request is queued and true is returned.
        if (Util.nullToEmptyTypeList(unselectedCustomers).size() == 0) {
            return true;
        }

        // 登録処理にて失敗していれば,削除処理は行わない.
        if (registerMyCustomerResult == 2) {
            // When the add failed or its resend was cancelled, nothing is queued or sent for the
            // removal.
            return true;
        }
        log("担当顧客削除送信開始");
        // 担当顧客削除送信.
        int result = sendUnselectedMyCustomer();
        // 成功.
        if (result == 0) {
            // 再送処理中のリクエストから対象クエリを削除する.
            removeLastResendOperation();
            return true;
            // 登録処理が再送待ちのため未送信.
        } else if (result == 1) {
            // Code 1 means the add request is waiting to be resent. The remove request stays
            // queued, because removeLastResendOperation is not called here.
            return true;
            // 処理をキャンセル.
        } else if (result == 10) {
            // Cancels the operation without setting registerMyCustomerResult, because the add step
            // has already finished.
            shouldCancelOperation = true;
            // 再送処理中のリクエストから対象クエリを削除する.
            removeLastResendOperation();
            return true;
            // 再送
        } else if (result == 5 || result == 2 || result == 4 || result == 6) {
            // 一時送信失敗,自動再送の確認ダイアログ表示.
            isConfirmingResend = true;
            // The same blocking resend prompt as the add step, but tagged as a remove request so
            // the cancel callback drops the right entry.
            callUIHandler(MESSAGE_RESEND_UNSELECTED_MY_CUSTOMER, null);
            while (isConfirmingResend) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    setAlertMessage(getString(R.string.communication_error_logout));
                    return false;
                }
            }
            return true;
            // メンテナンス.
        } else if (result == 12) {
            // On maintenance the queued remove request is kept and false leads to a logout.
            return false;
        }
        // 再送処理中のリクエストから対象クエリを削除する.
        removeLastResendOperation();
        // Any other failure drops the queued remove request and returns false, which leads to a
        // logout.
        return false;
    }

    /**
     * 担当顧客削除リクエストを送信する.
     *
     * @return 送信処理の成否
     */
    private int sendUnselectedMyCustomer() {
        // The request mirrors sendMyCustomer but uses the unlink service and the pending-remove
        // list.
        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_unlink_person_in_charge");
        List<String> customerUUID = new ArrayList<>();
        for (Map<String, ?> customer : Util.nullToEmptyTypeList(unselectedCustomers))
            customerUUID.add(Util.nullToBlank((String) customer.get("CustomerUUID")));
        Map<String, Object> requestParams = new HashMap<>(unselectedCustomers.size());
        requestParams.put("customer_uuid[]", customerUUID);
        registerObject.setRequestParams(requestParams);
        registerObject.setRegisterUTCDate(new Date());
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        registerObject.setRegisterOperationName(getString(R.string.operation_type_name_set_my_customer, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        registerObject.setRegisterCustomerCompanyName(selectedCustomerCompanyName);
        registerObject.setRegisterCustomerBranchName(selectedCustomerBranchName);

        // The request is queued before the checks below. When the add step is waiting for a
        // resend, the removal is kept in the queue instead of being sent now.
        saveResendOperation(registerObject);

        // 登録処理が再送待ちの場合は送信しない.
        if (registerMyCustomerResult == 1) {
            // A result of 1 comes from onResendAccepted on the add request.
            return 1;
        }

        if (registerMyCustomerResult == 3) {
            // A result of 3 is set by uploadMyCustomer when the server was in maintenance.
            return 12;
        }

        // コネクション確認.
        if (!CRMSystemPropertyUtil.isNetworkAvailable())
            return 2;

        CRMJSONObject jsonObject = connectServer(registerObject);
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // タイムアウトの際、指定回数分再接続する.
            int retryCount = 0;
            // The retry rule and the result codes from here on match sendMyCustomer.
            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                jsonObject = connectServer(registerObject);
            }
            // タイムアウトが続いた場合、処理を終了する.
            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }
        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }
        if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // WebAPIのステータス値をチェックする.
        if (jsonObject.getStatus() != 100) {
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1)
                return 10;
            return 9;
        }
        return 0;
    }

    /**
     * 担当顧客登録/更新処理を実行するタスク.
     */
    private static class RegisterMyCustomerTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the running task from holding the activity. Every callback still
         * dereferences it directly.
         */
        private final WeakReference<S02_13_SetMyCustomerActivity> activity;

        public RegisterMyCustomerTask(S02_13_SetMyCustomerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Clears the flags shared with the base activity so that a previous run's cancel,
            // confirm or resend type does not affect this run.
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The add request must go first, because uploadUnselectedMyCustomer decides whether to
            // send by reading the add result.
            try {
                // 選択された顧客を端末から送信.
                if (!activity.get().uploadMyCustomer())
                    return false;
                // 未選択の顧客を端末から送信.
                if (!activity.get().uploadUnselectedMyCustomer())
                    return false;
            } catch (Exception e) {
                // Any unexpected exception ends the run with a logout alert and false.
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result always ends in a logout, after the progress indicator is hidden.
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();

            // Set when the server answered status 500 with code 1. The alert is shown and the
            // screen stays open.
            if (activity.get().shouldCancelOperation) {
                activity.get().showAlertMessage();
            } else {
                // Otherwise the caller receives RESULT_OK. This also happens after a resend was
                // accepted or cancelled, because the upload methods return true in those cases.
                activity.get().setResult(RESULT_OK);
                activity.get().finish();
            }
        }
    }

    /**
     * 顧客リスト更新処理を実行するタスク.
     */
    private static class LoadCustomerListTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S02_13_SetMyCustomerActivity> activity;

        public LoadCustomerListTask(S02_13_SetMyCustomerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // The load task uses a different progress mode from the register task, which uses 1.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A false result means a code that requires a logout. Failures that keep the
                // screen open return true.
                if (!activity.get().loadCustomerList()) {
                    return false;
                }
            } catch (Exception e) {
                // Exceptions on the worker thread set a logout alert, and onPostExecute then logs
                // out.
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
                return;
            }
            // The list built on the worker thread replaces customerListData here. The adapter
            // reads it directly, so the list view is refreshed here.
            activity.get().customerListData = activity.get().loadedCustomerListData;
            activity.get().customerListAdapter.notifyDataSetChanged();

            activity.get().hideProgress();
            // Alerts and toasts queued during the load on the worker thread are shown only after
            // the progress indicator is hidden.
            activity.get().showAlertMessage();
            activity.get().showToastMessage();
        }
    }

    /*
    -----------------------------------------------------------------------
    顧客リストアダプタ
    -----------------------------------------------------------------------
     */
    private static class CustomerListAdapter extends BaseAdapter {
        /**
         * The adapter reads the activity's fields on every call, so replacing customerListData and
         * then calling notifyDataSetChanged is enough to redraw.
         */
        private final WeakReference<S02_13_SetMyCustomerActivity> activity;

        public CustomerListAdapter(S02_13_SetMyCustomerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            // The count follows whatever list is current, including the null list left by a load
            // without a company UUID.
            return Util.nullToEmptyTypeList(activity.get().customerListData).size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null when no list is loaded. getView does not check for this, so it
            // relies on getCount being 0 in that case.
            return activity.get().customerListData != null ? activity.get().customerListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (convertView == null) {
                // Rows are recycled. Every bind below therefore resets the checked state, the tag
                // and the text color instead of relying on the inflated defaults.
                rowView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_02_13_set_my_customer_customer_list_row, activity.get().customerList, false);
            }

            Map<String, ?> customer = (Map<String, ?>) getItem(position);

            // チェックボックスの初期状態の設定.
            ToggleButton customerListSwitch = rowView.findViewById(R.id.set_my_customer_customer_list_switch);
            // The server's InChargeFlag gives the starting state. Local edits then override it,
            // first the pending-add list (checked) and then the pending-remove list (unchecked).
            customerListSwitch.setChecked(Util.toNumber(customer.get("InChargeFlag")).intValue() == 1);
            // 選択されている顧客リストに含まれていれば,チェック.
            for (Map<String, ?> customerItem : Util.nullToEmptyTypeList(activity.get().selectedCustomers)) {
                String customerUuid = Util.nullToBlank((String) customerItem.get("CustomerUUID"));
                if (customerUuid.length() > 0 && customerUuid.equals(customer.get("CustomerUUID"))) {
                    customerListSwitch.setChecked(true);
                    break;
                }
            }
            // 未選択の顧客リストに含まれていれば,チェックを外す.
            for (Map<String, ?> customerItem : Util.nullToEmptyTypeList(activity.get().unselectedCustomers)) {
                String customerUuid = Util.nullToBlank((String) customerItem.get("CustomerUUID"));
                if (customerUuid.length() > 0 && customerUuid.equals(customer.get("CustomerUUID"))) {
                    customerListSwitch.setChecked(false);
                    break;
                }
            }
            // The position tag is what onClick uses to find the row's map, so it must be reset on
            // every bind of a recycled row.
            customerListSwitch.setTag(position);
            customerListSwitch.setOnClickListener(activity.get());

            // 顧客名の表示.
            TextView customerTextView = rowView.findViewById(R.id.set_my_customer_customer_list_text_customer);
            // The customer name comes back as HTML from CRMSystemPropertyUtil, and the legacy HTML
            // mode is used to render it.
            customerTextView.setText(Html.fromHtml(CRMSystemPropertyUtil.getCustomerNameWithTitle(customer, false, true, true), Html.FROM_HTML_MODE_LEGACY));
            customerTextView.setTextColor(Color.WHITE);

            // The highlight color follows the server's InChargeFlag, not the local toggle, so a
            // row checked in this session keeps white text.
            if (Util.toNumber(customer.get("InChargeFlag")).intValue() == 1)
                customerTextView.setTextColor(Util.getColorFromHexCode(activity.get().selectedMyCustomerColor));

            return rowView;
        }
    }
}
