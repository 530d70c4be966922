/*
 * A check-out screen. It takes the chosen customer company, branch, report type and creation
 * location from the launching Intent, then a LoadDataTask runs three server requests in turn:
 * report meta labels, report formats and the branch's customer list. When they finish,
 * onPostExecute fills a header (date, visited company, purpose), a format spinner and a list of
 * customer toggles whose first row means "no customer". Each load keeps a loaded/failed flag pair,
 * and later loads read earlier failure flags, so the order of the three calls matters.
 * customerListData and selectedCustomers are shared by the list adapter, the toggle click handler
 * and the add-customer-persons round trip, and the final selection is forwarded to
 * S02_08_CheckOut2Activity.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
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

/**
 * Serves as the click listener for every toggle in the customer list, each tagged with its row
 * position, and as the selection listener for the format spinner.
 */
public class S02_07_CheckOut1Activity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Keys for the extras read in initUI. A missing report type id falls back to Integer.MIN_VALUE
	 * there, and missing strings stay null.
	 */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID";
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME";
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID";
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME";
	public static final String EXTRA_KEY_REPORT_TYPE_ID = "com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID";
	public static final String EXTRA_KEY_REPORT_TYPE_NAME = "com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME";
	public static final String EXTRA_KEY_REPORT_CREATION_LOCATION = "com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION";

	// SavedInstanceState
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CHECK_OUT_1_CUSTOMER_COMPANY_UUID";
	/**
	 * Only the Intent-derived selections and the location are kept across recreation. Loaded
	 * lists, the selected customers and the chosen format are not saved here.
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CHECK_OUT_1_CUSTOMER_COMPANY_NAME";
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_CHECK_OUT_1_CUSTOMER_BRANCH_UUID";
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_CHECK_OUT_1_CUSTOMER_BRANCH_NAME";
	private static final String SAVE_STATE_KEY_REPORT_TYPE_ID = "SAVE_STATE_KEY_CHECK_OUT_1_REPORT_TYPE_ID";
	private static final String SAVE_STATE_KEY_REPORT_TYPE_NAME = "SAVE_STATE_KEY_CHECK_OUT_1_REPORT_TYPE_NAME";
	private static final String SAVE_STATE_KEY_REPORT_CREATION_LOCATION = "SAVE_STATE_KEY_CHECK_OUT_1_REPORT_CREATION_LOCATION";

	/**
	 * Taken from the Intent or the saved state and forwarded unchanged to the next screen.
	 */
	private Location reportCreationLocation;
	/**
	 * Set when the header is filled, so it is the moment the data finished loading. It is shown in
	 * the current time zone and passed on as a Date.
	 */
	private Date reportCreationUTCDate;

	private String selectedCustomerCompanyUUID;
	private String selectedCustomerCompanyName;
	private String selectedCustomerBranchUUID;
	private String selectedCustomerBranchName;
	private int selectedReportTypeID;
	private String selectedReportTypeName;
	/**
	 * An empty string means no format is chosen. It starts that way and changes only when the
	 * spinner reports a selection.
	 */
	private String selectedFormatUUID;
	/**
	 * Hex colour code from the first row of the customer response, applied to rows whose
	 * InChargeFlag is 1.
	 */
	private String myCustomerColor;

	/**
	 * Rows keyed by FormatUUID and FormatName. The spinner adapter reads this list directly, so
	 * spinner position equals list index.
	 */
	private List<Map<String, ?>> formatListData;
	/**
	 * Customers shown after the "no customer" row, so list row n maps to index n-1 here. Null
	 * means only the "no customer" row is shown.
	 */
	private List<Map<String, ?>> customerListData;
	/**
	 * Customers the user has toggled on, matched against rows by CustomerUUID. An empty list is
	 * what makes the "no customer" row checked.
	 */
	private List<Map<String, ?>> selectedCustomers;
	/**
	 * Filled on the background thread and handed to customerListData only in onPostExecute, on the
	 * UI thread, so the list adapter never sees a half-built list.
	 */
	private List<Map<String, ?>> loadedCustomerListData;

	/**
	 * Label texts from the server. When this is null or empty, each header label falls back to
	 * CRMSystemPropertyUtil.getLabelName.
	 */
	private Map<String, ?> reportMetaInfoLabel;

	/**
	 * A load runs only while both of its flags are false. A set "failed" flag stops later loads
	 * from running and, for meta info or formats, sends the user back to the top screen.
	 */
	private boolean hasCustomerListLoaded = false;
	private boolean hasFailedToLoadCustomerList = false;
	private boolean hasReportMetaInfoLoaded = false;
	private boolean hasFailedToLoadReportMetaInfo = false;
	private boolean hasFormatListLoaded = false;
	private boolean hasFailedToLoadFormatList = false;

	/**
	 * Kept so onDestroy can cancel it.
	 */
	private LoadDataTask loadDataTask;

	private TextView dateLabelTextView;
	private TextView dateTextView;
	private TextView customerCompanyLabelTextView;
	private TextView customerCompanyTextView;
	private TextView actionLabelTextView;
	private TextView actionTextView;
	private TextView customerLabelTextView;
	private ListView customerList;
	private TextView formatLabelTextView;
	private Spinner formatSpinner;

	private FormatSpinnerAdapter formatSpinnerAdapter;
	private CustomerListAdapter customerListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// チェックアウト通知サービスを停止
		stopCheckOutNotificationService();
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
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the UI updates
		// never run against a destroyed activity.
		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 14 is the set-my-customer screen opened from the action bar. Clearing both
		// customer flags lets the next onResendFinished start a new task. The meta and format
		// flags stay set to loaded, so that task repeats only the customer request and picks up
		// the new colour and in-charge flags.
		if (requestCode == 14 && resultCode == RESULT_OK) {
			shouldCancelBackgroundService = false;
			hasCustomerListLoaded = false;
			hasFailedToLoadCustomerList = false;
		}else if(requestCode == 22 && resultCode == RESULT_OK){
			//顧客選択データを保持
			customerListData = (List<Map<String, ?>>) data.getSerializableExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.CUSTOMER_LIST_DATA");
			selectedCustomers = (List<Map<String, ?>>) data.getSerializableExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.SELECTED_CUSTMORS");
			// Rebinding recomputes every toggle from the new selectedCustomers by UUID.
			customerListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each value is written under its own key so onRestoreInstanceState can read it back.
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID,
				selectedCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME,
				selectedCustomerCompanyName);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID,
				selectedCustomerBranchUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME,
				selectedCustomerBranchName);
		outState.putInt(SAVE_STATE_KEY_REPORT_TYPE_ID, selectedReportTypeID);
		outState.putString(SAVE_STATE_KEY_REPORT_TYPE_NAME,
				selectedReportTypeName);
		outState.putParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION,
				reportCreationLocation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Bundle.getInt returns 0 if the key is absent, not the Integer.MIN_VALUE default used for
		// the Intent.
		super.onRestoreInstanceState(savedInstanceState);

		selectedCustomerCompanyUUID = savedInstanceState
				.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		selectedCustomerCompanyName = savedInstanceState
				.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
		selectedCustomerBranchUUID = savedInstanceState
				.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
		selectedCustomerBranchName = savedInstanceState
				.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
		selectedReportTypeID = savedInstanceState
				.getInt(SAVE_STATE_KEY_REPORT_TYPE_ID);
		selectedReportTypeName = savedInstanceState
				.getString(SAVE_STATE_KEY_REPORT_TYPE_NAME);
		reportCreationLocation = savedInstanceState
				.getParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();
		// Starts loading only while the customer list is neither loaded nor failed. For example,
		// right after a request-14 result both flags are false, so a fresh task runs. Once loaded,
		// or after a timeout there, no new task starts.
		if (hasCustomerListLoaded == false
				&& hasFailedToLoadCustomerList == false) {
			loadDataTask = new LoadDataTask(this);
			loadDataTask.execute();
			shouldCancelBackgroundService = true;
		}
	}

	@Override
	protected void setActionBarRightButton() {
		// アクションバー右ボタン
		Button actionBarRightButton = (Button) findViewById(R.id.common_action_bar_button_right);
		actionBarRightButton.setBackgroundResource(R.drawable.ic_set_my_customer);
		actionBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(S02_07_CheckOut1Activity.this, S02_13_SetMyCustomerActivity.class);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_NAME", selectedCustomerCompanyName);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_NAME", selectedCustomerBranchName);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.MY_CUSTOMER_COLOR", myCustomerColor);
				intent.putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.REPORT_META_INFO", (Serializable) reportMetaInfoLabel);
				startActivityForResult(intent, 14);
			}
		});
	}

	@Override
	protected void initUI() {
		super.initUI();
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_02_07_check_out_1);

		// 各項目
		dateLabelTextView = (TextView) findViewById(R.id.check_out_1_text_date_label);
		dateTextView = (TextView) findViewById(R.id.check_out_1_text_date);
		customerCompanyLabelTextView = (TextView) findViewById(R.id.check_out_1_text_customer_company_label);
		customerCompanyTextView = (TextView) findViewById(R.id.check_out_1_text_customer_company);
		actionLabelTextView = (TextView) findViewById(R.id.check_out_1_text_action_label);
		actionTextView = (TextView) findViewById(R.id.check_out_1_text_action);
		customerLabelTextView = (TextView) findViewById(R.id.check_out_1_text_select_customer);
		customerList = (ListView) findViewById(R.id.check_out_1_list_customer);
		formatLabelTextView = (TextView) findViewById(R.id.check_out_1_text_select_format);
		formatSpinner = (Spinner) findViewById(R.id.check_out_1_spinner_format);

		// アクションバータイトル
		setActionBarTitle(getString(R.string.check_out_title,
				CRMSystemPropertyUtil.getLabelName("lbl_report_check_out")));

		// Intent取得
		selectedCustomerCompanyUUID = getIntent().getStringExtra(
				EXTRA_KEY_CUSTOMER_COMPANY_UUID);
		selectedCustomerCompanyName = getIntent().getStringExtra(
				EXTRA_KEY_CUSTOMER_COMPANY_NAME);
		selectedCustomerBranchUUID = getIntent().getStringExtra(
				EXTRA_KEY_CUSTOMER_BRANCH_UUID);
		selectedCustomerBranchName = getIntent().getStringExtra(
				EXTRA_KEY_CUSTOMER_BRANCH_NAME);
		// Integer.MIN_VALUE marks a missing report type, since 0 could be a real id.
		selectedReportTypeID = getIntent().getIntExtra(
				EXTRA_KEY_REPORT_TYPE_ID, Integer.MIN_VALUE);
		selectedReportTypeName = getIntent().getStringExtra(
				EXTRA_KEY_REPORT_TYPE_NAME);

		reportCreationLocation = getIntent().getParcelableExtra(
				EXTRA_KEY_REPORT_CREATION_LOCATION);

		// 対応顧客選択
		customerLabelTextView.setText(getString(R.string.check_out_text_select_customer,
				CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
		// Bound before any data exists, so the list first shows only the "no customer" row,
		// checked because selectedCustomers is empty.
		customerListAdapter = new CustomerListAdapter(this);
		customerList.setAdapter(customerListAdapter);
		selectedCustomers = new ArrayList<Map<String, ?>>();

		// 報告形式選択
		formatLabelTextView.setText(getString(R.string.check_out_text_select_format,
				CRMSystemPropertyUtil
                        .getLabelName("lbl_setting_custom_item_format")));
		// The format adapter reports zero rows until setFormatListUI fills formatListData.
		formatSpinnerAdapter = new FormatSpinnerAdapter(this);
		formatSpinner.setAdapter(formatSpinnerAdapter);
		formatSpinner.setOnItemSelectedListener(this);

		// 選択された報告形式
		selectedFormatUUID = "";
	}

	@Override
	public void onClick(View view) {

		// The tag is the adapter position set in getView. Position 0 is the "no customer" row, and
		// any other position p is customerListData index p-1.
		int position = (Integer) view.getTag();
		if (position == 0) {// 顧客なし

			ToggleButton noneCustomerButton = (ToggleButton) view;
			// Checking "no customer" clears every chosen customer. Tapping it while it is already
			// checked re-checks it in the else branch, so it can only be turned off by choosing a
			// customer.
			if (noneCustomerButton.isChecked()) {
				int firstVisibleItemPosition = customerList
						.getFirstVisiblePosition();
				int lastVisibleItemPosition = customerList
						.getLastVisiblePosition();

				// 表示中の顧客ボタンのチェックを解除する
				for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {
					ToggleButton customerButton = (ToggleButton) customerList
							.getChildAt(i + 1).findViewById(
									R.id.check_out_1_customer_list_switch);// 0は顧客なしボタンなので無視
					customerButton.setChecked(false);
				}

				// 選択されたリストをクリーンする
				if (selectedCustomers != null) {
					// Only rows on screen exist as child views. Off-screen rows take the cleared
					// state from selectedCustomers when getView rebinds them.
					selectedCustomers.clear();
				}
			} else {// 顧客なしは常にチェック状態になる
				noneCustomerButton.setChecked(true);
			}

		} else {// 顧客選択

			ToggleButton toggleButton = (ToggleButton) view;
			if (toggleButton.isChecked()) {
				// 選択されたリストに追加する
				selectedCustomers.add(customerListData.get(position - 1));// 顧客なしの分を徐く

				int firstVisibleItemPosition = customerList
						.getFirstVisiblePosition();
				// 顧客なしをチェックを解除する
				if (firstVisibleItemPosition == 0) {
					ToggleButton notSelectedButton = (ToggleButton) customerList
							.getChildAt(0)
							.findViewById(R.id.check_out_1_customer_list_switch);
					notSelectedButton.setChecked(false);
				}

			} else {
				// Removes only the first selected entry with the same CustomerUUID. If the tapped
				// customer's UUID is blank, the loop stops at once and nothing is removed.
				Map<String, ?> customer = customerListData.get(position - 1);
				// リストから該当する顧客を削除する
				for (ListIterator<Map<String, ?>> iterator = Util
						.nullToEmptyTypeList(selectedCustomers).listIterator(); iterator
						.hasNext();) {
					String customerUUID = Util.nullToBlank((String) customer
							.get("CustomerUUID"));
					if (customerUUID.length() <= 0) {
						break;
					}
					if (customerUUID
							.equals(((Map<?, ?>) iterator.next()).get("CustomerUUID"))) {
						iterator.remove();
						break;
					}
				}

				// もし選択された顧客がなしになったら、顧客なしを選択する
				if (selectedCustomers.size() == 0
						&& customerList.getFirstVisiblePosition() == 0) {
					ToggleButton noneCustomerButton = (ToggleButton) customerList
							.getChildAt(0).findViewById(
									R.id.check_out_1_customer_list_switch);
					noneCustomerButton.setChecked(true);
				}
			}

		}
	}

    /**
     * 利用者を選択ボタン押下
     * @param view
     */
    public void onAddCustomerPersonsClicked(View view){
        // Sends the labels, the full customer list and the current selection. The returned pair
        // replaces both in onActivityResult under request code 22.
        Intent intent = new Intent(this, S02_15_AddCustomerPersonsActivity.class);
        intent.putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.REPORT_META_INFO", (Serializable)reportMetaInfoLabel);
		intent.putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.CUSTOMER_LIST_DATA", (Serializable)customerListData);
        intent.putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.SELECTED_CUSTMORS", (Serializable)selectedCustomers);
        startActivityForResult(intent, 22);
    }

	/**
	 * Forwards everything the next step needs. The report time goes both as the displayed text and
	 * as the Date captured in setReportMetaInfoUI. An empty customer list means "no customer", and
	 * an empty FORMAT_UUID means no format.
	 */
	public void onSelectButtonClicked(View view) {
		Intent intent = new Intent(this, S02_08_CheckOut2Activity.class);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_DATE_TIME",
				dateTextView.getText().toString());
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_COMPANY_NAME",
				selectedCustomerCompanyName);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_BRANCH_NAME",
				selectedCustomerBranchName);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_TYPE_ID",
				selectedReportTypeID);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_TYPE_NAME",
				selectedReportTypeName);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.FORMAT_UUID", selectedFormatUUID);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_META_INFO",
				(Serializable) reportMetaInfoLabel);
		intent.putExtra("com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_LIST",
				(Serializable) selectedCustomers);
		intent.putExtra(
				"com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_CREATION_LOCATION",
				reportCreationLocation);
		intent.putExtra(
				"com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_CREATION_UTC_DATE",
				reportCreationUTCDate);
		startActivity(intent);
	}

	/* OnItemSelectedListener */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner and formatListData share indexes, so a pick of the leading no-selection row
		// gives "".
		selectedFormatUUID = (String) formatListData.get(position).get(
				"FormatUUID");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/* リクエスト用のメソッド */
	private boolean loadReportMetaInfo() {
		// Returns false only for statuses 9 and 12, or any other unlisted code, which aborts the
		// task and logs the user out. Statuses 2 and 4 return true but leave both flags false, so
		// a later task would request again.
		if (hasReportMetaInfoLoaded == false
				&& hasFailedToLoadReportMetaInfo == false) {
			log("報告メタ情報取得開始");
			int status = getReportMetaInfo();
			// Status 8 still counts as loaded. Its message is only shown as a toast.
			if (status == 0 || status == 8) {// 成功 / メッセージあり
				hasReportMetaInfoLoaded = true;
			} else if (status == 4
					|| status == 2) {// タイムアウト / ネットワークなし
				return true;
			} else if (status == 7 || status == 6
					|| status == 10) {// データなし / JSONエラー / ステータス500
				// These three end in "failed", and onPostExecute then sends the user to the top
				// screen instead of showing this one.
				hasFailedToLoadReportMetaInfo = true;
				return true;
			} else {
                return false;
			}
		}
		return true;
	}

	/**
	 * Status codes: 2 means no network, 12 means HTTP 503, 4 means still timing out after retries,
	 * 6 means a JSON parse error, 9 means another error or a non-100 status, 10 means status 500
	 * with code 1, 8 means status 100 with code 1 and a message, 7 means an empty label map, and 0
	 * means success.
	 */
	private int getReportMetaInfo() {
		// Reset first so every early return leaves an empty map, which makes the header use
		// fallback labels.
		reportMetaInfoLabel = new HashMap<String, Object>();

		// ネットワーク接続状態確認
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		// 値をセット
		CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_report_meta_info");
		registerObject.setRequestParams(new HashMap<String, Object>());

		CRMJSONObject json = connectServer(registerObject);

		// Maintenance (503) is checked before the timeout retry, so it is never retried.
		if (json.getHTTPStatusCode() == 503) {// 503メンテ中エラー

			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;

		} else if (json.getError() != null
				&& json.getError().getClass() == SocketTimeoutException.class) {// 通信エラー

			// Retries only while the error's class is exactly SocketTimeoutException, because
			// getClass equality does not match subclasses. With a retry count of 3, up to four
			// requests are made in total.
			int retry = 0;
			while (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class
					&& retry < getResources().getInteger(
							R.integer.connection_retry_count)) {
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				json = connectServer(registerObject);
			}
			if (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class) {
				return 4;
			}
		}

		// ラベル値設定
		reportMetaInfoLabel = json.getLabel();

		if (json.getError() != null
				&& (json.getError().getClass() == JsonSyntaxException.class || json
						.getError().getClass() == IllegalStateException.class)) {// JSONエラー

			setAlertMessage(CRMSystemPropertyUtil
					.getCommonErrorMessage(R.string.check_out_error_report_meta_info));
			return 6;

		} else if (json.getError() != null) {// その他の通信エラー

			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		if (json.getStatus() == 100) {// 成功時

			if (json.getCode() == 1) {

				setToastMessage(json.getMsg());
				return 8;
			}

			// A successful response with no labels is treated as "no data" (7), which is a failure
			// rather than a logout.
			if (json.getLabel() == null || json.getLabel().size() == 0) {

				setAlertMessage(CRMSystemPropertyUtil
						.getCommonErrorMessage(R.string.check_out_error_report_meta_info));
				return 7;
			}

		} else {// 100以外の場合

			setAlertMessage(json.getMsg());

			// Only status 500 with code 1 is a soft failure (10). Any other non-100 status ends in
			// logout through 9.
			if (json.getStatus() == 500 && json.getCode() == 1) {
				return 10;
			}

			return 9;
		}

		return 0;
	}

	private void setReportMetaInfoUI() {
		// Each label comes from the server map when it has entries, otherwise from the local label
		// name, so the header has text even when meta info failed to arrive.
		dateLabelTextView
				.setText(Util.nullToBlank((reportMetaInfoLabel != null && reportMetaInfoLabel
						.size() > 0) ? (String) reportMetaInfoLabel
						.get("LblReportTime") : CRMSystemPropertyUtil
						.getLabelName("lbl_report_time")));
		// Converted for display with the device's current time zone string, while the raw Date
		// goes to the next screen.
		reportCreationUTCDate = new Date();
		dateTextView.setText(CRMDateTimeUtil
				.getDateTimeString(CRMDateTimeUtil.convertFromUTC(
						reportCreationUTCDate,
						CRMDateTimeUtil.getCurrentTimeZoneString())));
		customerCompanyLabelTextView
				.setText(Util.nullToBlank((reportMetaInfoLabel != null && reportMetaInfoLabel
						.size() > 0) ? (String) reportMetaInfoLabel
						.get("LblReportVisited") : CRMSystemPropertyUtil
						.getLabelName("lbl_report_visited")));

		// The display depends on which names are present. With a company and a branch it shows
		// "Company (Branch)", with only a company it shows the company name, and with no company
		// it shows the address stored under SPKEY_CHECK_IN_ADDRESS.
		String companyName = Util.nullToBlank(selectedCustomerCompanyName);
		if (companyName.length() > 0) {
			String divisionName = selectedCustomerBranchName;
			divisionName = Util.nullToBlank(divisionName);
			if (divisionName.length() > 0) {
				customerCompanyTextView.setText(String.format(Locale.JAPANESE, "%s (%s)", companyName, selectedCustomerBranchName));
			} else {
				customerCompanyTextView.setText(companyName);
			}
		} else {
			customerCompanyTextView.setText(CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_ADDRESS",""));
		}
		actionLabelTextView
				.setText(Util.nullToBlank((reportMetaInfoLabel != null && reportMetaInfoLabel
						.size() > 0) ? (String) reportMetaInfoLabel
						.get("LblReportPurpose") : CRMSystemPropertyUtil
						.getLabelName("lbl_report_purpose")));
		actionTextView.setText(Util.nullToBlank(selectedReportTypeName));
	}

	private boolean loadFormatList() {
		if (hasFormatListLoaded == false
				&& hasFailedToLoadFormatList == false) {
			// Skipped once meta info has failed. It returns true so the chain still reaches
			// onPostExecute, which goes to the top screen.
			if(hasFailedToLoadReportMetaInfo) return true;
			log("フォーマットリスト取得開始");
			int status = getFormatList();
			if (status == 0 || status == 8) {// 成功 / メッセージあり
				hasFormatListLoaded = true;
			} else if (status == 4
					|| status == 2) {// タイムアウト / ネットワークなし
				return true;
			} else if (status == 7 || status == 6
					|| status == 10) {// データなし / JSONエラー / ステータス500
				hasFailedToLoadFormatList = true;
				return true;
			} else {
                return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same status codes as getReportMetaInfo, except that an empty list is not an error
	 * and returns 0.
	 */
	private int getFormatList() {
		formatListData = new ArrayList<Map<String, ?>>();

		// ネットワーク接続状態確認
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		// 値をセット
		CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_report_format_list");
		registerObject.setRequestParams(new HashMap<String, Object>());

		CRMJSONObject json = connectServer(registerObject);
		if (json.getHTTPStatusCode() == 503) {// 503メンテ中エラー

			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;

		} else if (json.getError() != null
				&& json.getError().getClass() == SocketTimeoutException.class) {// 通信エラー

			int retry = 0;
			while (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class
					&& retry < getResources().getInteger(
							R.integer.connection_retry_count)) {
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				json = connectServer(registerObject);
			}
			if (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class) {
				return 4;
			}
		}

		// データ設定
		if (json.getData() != null) {
			// Set before the error checks, so a response that carries rows and an error still
			// leaves those rows in place.
			formatListData = json.getData();
		}

		if (json.getError() != null
				&& (json.getError().getClass() == JsonSyntaxException.class || json
						.getError().getClass() == IllegalStateException.class)) {// JSONエラー

			setAlertMessage(CRMSystemPropertyUtil
					.getCommonErrorMessage(R.string.check_out_error_format_list));
			return 6;

		} else if (json.getError() != null) {// その他の通信エラー

			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		if (json.getStatus() == 100) {// 成功時

			if (json.getCode() == 1) {

				setToastMessage(json.getMsg());
				return 8;
			}

		} else {// 100以外の場合

			setAlertMessage(json.getMsg());

			if (json.getStatus() == 500 && json.getCode() == 1) {
				return 10;
			} else {
				return 9;
			}
		}

		return 0;
	}

	/**
	 * Builds a new list with a "no selection" entry (FormatUUID "") first, unless the first server
	 * row already has an empty UUID. For example, server rows [A, B] become [none, A, B]. An empty
	 * server result becomes [none] plus the locally stored format list.
	 */
	private void setFormatListUI() {
		List<Map<String, ?>> newformatListData = new ArrayList<Map<String, ?>>();
		if(formatListData != null && formatListData.size() > 0 && !formatListData.get(0).get("FormatUUID").equals("")){
			Map<String, Object> nullData= new HashMap<String, Object>();
			nullData.put("FormatName", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
			nullData.put("FormatUUID", "");
			newformatListData.add(nullData);
		}
		if(Util.nullToEmptyTypeList(formatListData).size()>0){
			newformatListData.addAll(formatListData);
		}else{
			//取得予定のフォーマットデータが0件のときはフォーマット未選択＋マスタから取得したフォーマットデータ
			Map<String, Object> nullData= new HashMap<String, Object>();
			nullData.put("FormatName", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
			nullData.put("FormatUUID", "");
			newformatListData.add(nullData);
			newformatListData.addAll(Util.nullToEmptyTypeList(CRMSystemPropertyUtil.getReportFormatList()));
		}
		formatListData = newformatListData;
		// The spinner reads formatListData through its adapter, so notifying after the swap shows
		// the new rows.
		formatSpinnerAdapter.notifyDataSetChanged();
	}

	private boolean loadCustomerList() {
		// A new list is built on every call and shown in onPostExecute, so a reload after returning
		// from the set-my-customer screen starts empty.
		loadedCustomerListData = new ArrayList<Map<String, ?>>();
		// Without a company UUID there is nothing to ask for. The list is marked failed, no
		// request is sent, and only the "no customer" row is shown. This path does not send the
		// user to the top screen.
		if (selectedCustomerCompanyUUID == null
				|| selectedCustomerCompanyUUID.length() == 0) {
			hasFailedToLoadCustomerList = true;
			return true;
		}

		// There is no "already loaded" check here. The customer request runs on every task unless
		// meta info or formats failed, which is what lets a request-14 result reload it.
		if (hasFailedToLoadReportMetaInfo == false
				&& hasFailedToLoadFormatList == false) {
			log("顧客リスト取得開始");
			int status = getCustomerList();
			if (status == 0 || status == 8) {// 成功 / メッセージあり
				hasCustomerListLoaded = true;
			} else if (status == 4
					|| status == 2) {// タイムアウト / ネットワークなし
				// Unlike the other two loads, a timeout or missing network marks the customer list
				// as failed, so onResendFinished will not start another task.
				hasFailedToLoadCustomerList = true;
				return true;
			} else if (status == 7 || status == 6
					|| status == 10) {// データなし / JSONエラー / ステータス500
				hasFailedToLoadCustomerList = true;
				return true;
			} else {
                return false;
			}
		}
		return true;
	}

	/**
	 * Sends the company and branch UUIDs. The first data row carries the in-charge Color and a
	 * Customers list. Non-empty customer maps are copied until max_response_row_number is reached.
	 * For example, with a maximum of 100 and 150 customers returned, 100 rows are kept and status
	 * 8 shows an excess-data toast.
	 */
	@SuppressWarnings("unchecked")
	private int getCustomerList() {
		// ネットワーク接続状態確認
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		// 値をセット
		CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_customer_branch");
		Map<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("customer_company_uuid", selectedCustomerCompanyUUID);
		requestParams.put("customer_branch_uuid", selectedCustomerBranchUUID);
		registerObject.setRequestParams(requestParams);

		CRMJSONObject json = connectServer(registerObject);

		if (json.getHTTPStatusCode() == 503) {// 503メンテ中エラー

			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;

		} else if (json.getError() != null
				&& json.getError().getClass() == SocketTimeoutException.class) {// 通信エラー

			int retry = 0;
			while (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class
					&& retry < getResources().getInteger(
							R.integer.connection_retry_count)) {
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				json = connectServer(registerObject);
			}
			// Unlike the other two requests, a final timeout here also shows the customer-list
			// error message.
			if (json.getError() != null
					&& json.getError().getClass() == SocketTimeoutException.class) {

				// 通信エラー
				setAlertMessage(CRMSystemPropertyUtil
						.getCommonErrorMessage(R.string.check_out_error_customer_person_list));
				return 4;
			}
		}

		// データ設定
		if (json.getData() != null && json.getData().size() > 0) {
			myCustomerColor = (String) json.getData().get(0).get("Color");
			for (Map<String, ?> customer : Util.nullToEmptyTypeList((List<Map<String, ?>>) json
					.getData().get(0).get("Customers"))) {
				if (customer != null && customer.size() > 0) {
					loadedCustomerListData.add(customer);
					if (loadedCustomerListData.size() >= getResources().getInteger(
							R.integer.max_response_row_number)) {
						break;
					}
				}
			}
		}

		if (json.getError() != null
				&& (json.getError().getClass() == JsonSyntaxException.class || json
						.getError().getClass() == IllegalStateException.class)) {// JSONエラー

			setAlertMessage(CRMSystemPropertyUtil
					.getCommonErrorMessage(R.string.check_out_error_customer_person_list));
			return 6;

		} else if (json.getError() != null) {// その他の通信エラー

			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		if (json.getStatus() == 100) {// 成功時

			if (json.getCode() == 1) {

				setToastMessage(json.getMsg());
				return 8;
			}

			// 実際　の取得件数情報
			if (json.getData() != null
					&& json.getData().size() > 0
					&& Util.nullToEmptyTypeList(
							(List<Map<String, ?>>) json.getData().get(0)
									.get("Customers")).size() > getResources()
							.getInteger(R.integer.max_response_row_number)) {
				setToastMessage(String.format(
						getString(R.string.toast_warning_excess_data),
						getString(R.string.check_out_error_customer_person_list),
						getResources().getInteger(
								R.integer.max_response_row_number)));
				return 8;
			}
			// An empty data array after status 100 counts as "no data" (7), so the list is marked
			// failed.
			if (json.getData() == null || json.getData().size() == 0) {
				return 7;
			}

		} else {// 100以外の場合

			setAlertMessage(json.getMsg());

			if (json.getStatus() == 500 && json.getCode() == 1) {
				return 10;
			} else {
				return 9;
			}
		}

		return 0;
	}

	/**
	 * Holds the activity weakly so a running task does not keep it alive. The loads run in order
	 * and stop at the first false result.
	 */
	private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		private final WeakReference<S02_07_CheckOut1Activity> activity;

		public LoadDataTask(S02_07_CheckOut1Activity activity) {
			this.activity = new WeakReference<S02_07_CheckOut1Activity>(
					activity);
		}

		@Override
		protected void onPreExecute() {
			// The progress indicator shown here is hidden on every path in onPostExecute.
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				// Order matters: loadFormatList reads the meta failure flag, and loadCustomerList
				// reads both earlier failure flags.
				if (activity.get().loadReportMetaInfo() == false){
					return false;
				}
				if (activity.get().loadFormatList() == false){
					return false;
				}
				if (activity.get().loadCustomerList() == false){
					return false;
				}

			} catch (Exception e) {
				// Any exception from the loads is logged and handled like a server error, so
				// onPostExecute logs the user out.
				activity.get().log(e.getMessage());

				// 例外
				activity.get().setAlertMessage(
						activity.get().getString(R.string.communication_error_logout));

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (success) {

				// A failed meta or format load sends the user to the top screen. A failed customer
				// load does not, and the screen opens with only the "no customer" row.
				if (activity.get().hasFailedToLoadReportMetaInfo
						|| activity.get().hasFailedToLoadFormatList) {

					activity.get().hideProgress();
					activity.get().goToTop();

				} else {

					activity.get().setReportMetaInfoUI();
					activity.get().setFormatListUI();
					// The background result is swapped in here, on the UI thread, before the
					// adapter is notified.
					activity.get().customerListData = activity.get().loadedCustomerListData;
					activity.get().customerListAdapter.notifyDataSetChanged();

					activity.get().hideProgress();
					// Shows any toast message set by a status-8 response during the loads.
					activity.get().showToastMessage();
				}

			} else {// タイムアウト or 非同期でサーバーエラー

				activity.get().hideProgress();
				// A false result means status 9, 12 or an exception, and the alert set at that
				// point is shown as the user is logged out.
				activity.get().logoutWithAlertMessage();
			}
		}
	}

	/**
	 * Reads formatListData from the activity on every call. getItem returns null, so
	 * onItemSelected looks rows up in the list by position.
	 */
	private static class FormatSpinnerAdapter extends BaseAdapter {

		private final WeakReference<S02_07_CheckOut1Activity> activity;

		public FormatSpinnerAdapter(S02_07_CheckOut1Activity activity) {
			this.activity = new WeakReference<S02_07_CheckOut1Activity>(
					activity);
		}

		@Override
		public int getCount() {
			return Util.nullToEmptyTypeList(activity.get().formatListData)
					.size();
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

			// A recycled view is cast straight to TextView, so the row layout's root must be a
			// TextView.
			TextView textView = (TextView) convertView;

			if (textView == null) {
				textView = (TextView) LayoutInflater.from(activity.get())
						.inflate(R.layout.activity_02_07_check_out_1_format_spinner,
								activity.get().formatSpinner, false);
			}

			// 値をセット
			textView.setText((String) activity.get().formatListData
					.get(position).get("FormatName"));
			// Layout params are set explicitly so each row fills the dropdown width.
			textView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			return textView;
		}
	}

	private static class CustomerListAdapter extends BaseAdapter {

		private final WeakReference<S02_07_CheckOut1Activity> activity;

		public CustomerListAdapter(S02_07_CheckOut1Activity activity) {
			this.activity = new WeakReference<S02_07_CheckOut1Activity>(
					activity);
		}

		@Override
		public int getCount() {
			// Always one more row than there are customers. For example, 3 customers give 4 rows,
			// and no data gives 1.
			return activity.get().customerListData != null ? activity.get().customerListData
					.size() + 1 : 1;// 0件の場合は顧客なしのみ表示
		}

		@Override
		public Object getItem(int position) {
			// 0番目：顧客なし
			return position != 0 ? (activity.get().customerListData != null ? activity.get().customerListData
					.get(position - 1) : null)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(activity.get()).inflate(
						R.layout.activity_02_07_check_out_1_customer_list_row,
						activity.get().customerList, false);
			}

			Map<String, ?> customer = (Map<String, ?>) getItem(position);

			// 値をセット
			ToggleButton selectedCustomerButton = (ToggleButton) convertView
					.findViewById(R.id.check_out_1_customer_list_switch);
			// Each customer toggle is recomputed from selectedCustomers on every bind, so a
			// recycled row never keeps another customer's state. Selected entries with blank UUIDs
			// never match.
			if (position != 0) {// 顧客選択済　※0は顧客なし

				selectedCustomerButton.setChecked(false);
				for (Map<String, ?> selectedCustomer : Util.nullToEmptyTypeList(activity.get().selectedCustomers)) {
					String uuid = Util.nullToBlank((String) selectedCustomer.get("CustomerUUID"));
					if(uuid.length() <= 0){
						continue;
					}
					if (uuid.equals(customer.get("CustomerUUID"))) {
						selectedCustomerButton.setChecked(true);
						break;
					}
				}

			} else if (activity.get().customerListData == null
					|| activity.get().customerListData.size() == 0
					|| activity.get().selectedCustomers == null
					|| activity.get().selectedCustomers.size() == 0) {

				selectedCustomerButton.setChecked(true);

			} else {
				selectedCustomerButton.setChecked(false);
			}
			// The position tag and the listener route every toggle tap to the activity's onClick.
			selectedCustomerButton.setTag(position);
			selectedCustomerButton.setOnClickListener(activity.get());

			TextView textView = (TextView) convertView
					.findViewById(R.id.check_out_1_customer_list_text_customer);
			if (position == 0) {// 顧客なし
				textView.setText(R.string.check_out_text_customer_not_selected);
			} else {
				// The 0 flag is the legacy HTML mode. The text is built by
				// CRMSystemPropertyUtil.getCustomerNameWithTitle from the customer map.
				textView.setText(Html.fromHtml(CRMSystemPropertyUtil.getCustomerNameWithTitle(customer, false, true, true), 0));
				// Reset to white first because a recycled row may still carry the in-charge colour
				// from another customer.
				textView.setTextColor(Color.WHITE);
				if (Util.toNumber(customer.get("InChargeFlag")).intValue() == 1) {
					textView.setTextColor(Util
							.getColorFromHexCode(activity.get().myCustomerColor));
				}
			}

			return convertView;
		}
	}
}
