/*
 * Lets the user pick a customer company and then a branch through two selection screens, load that
 * branch's customers from the server, and toggle which of them to add to lists passed in by the
 * calling screen. Company search starts S03_09 with request 16 and branch selection starts S03_11
 * with request 17. onActivityResult stores each returned UUID and name, switches the visible
 * widgets, and, once a branch is set, starts LoadDataTask. The task runs getCustomerList off the
 * UI thread, and onPostExecute then publishes loadedCustomerListData as customerListData for
 * CustomerListAdapter. Adapter row 0 is a "no customer" entry, onClick keeps it consistent with
 * selectedCustomers, and onSelectButtonClicked returns the merged lists as the result.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/** 
 * 顧客追加（顧客検索）画面
 */
public class S02_15_AddCustomerPersonsActivity extends BaseActivity implements View.OnClickListener {
	/** INTENT：帳票メタ情報データマップ */
	public static final String EXTRA_KEY_REPORT_META_INFO = "com.jalnovan.android.S02_15_AddCustomerPersonsActivity.REPORT_META_INFO";
	/** INTENT：画面遷移で保持している表示中のトグルボタンリストマップ（戻る用） */
	public static final String EXTRA_KEY_CUSTOMER_LIST_DATA = "com.jalnovan.android.S02_15_AddCustomerPersonsActivity.CUSTOMER_LIST_DATA";
	/** INTENT：画面遷移で保持しているチェックされたトグルボタンリストマップ（戻る用） */
	public static final String EXTRA_KEY_SELECTED_CUSTMORS = "com.jalnovan.android.S02_15_AddCustomerPersonsActivity.SELECTED_CUSTMORS";

	/** 顧客情報TextView */
	private TextView customerCompanyTitleTextView;
	/** 顧客情報TextView */
	private EditText customerCompanyNameEditText;
	/** 顧客情報TextView */
	private TextView customerCompanyNameTextView;
	/** 顧客先検索ボタン */
	private ImageButton customerCompanySearchButton;
	/** 顧客先選択ボタン */
	private ImageButton customerCompanySetButton;
	/** 支店情報TextView */
	private TextView customerBranchTitleTextView;
	/** 支店情報TextView */
	private TextView customerBranchRequiredTextView;
	/** 支店情報TextView */
	private TextView customerBranchNameTextView;
	/** 支店選択ボタン */
	private ImageButton customerBranchSetButton;
	/** 顧客一覧TextView */
	private TextView customerLabelTextView;

	/** 顧客一覧ListView */
	private ListView customerList;
	/** 顧客追加ボタン */
	private ImageButton customerSelectButton;
	/** 非同期処理 */
	private LoadDataTask loadDataTask;

	/** 選択されていた顧客先名 */
	private String selectedCustomerCompanyName;
	/** 選択されていた顧客先UUID */
	private String selectedCustomerCompanyUUID;
	/** 選択されていた顧客支店名 */
	private String selectedCustomerBranchName;
	/** 選択されていた顧客支店UUID */
	private String selectedCustomerBranchUUID;
	/** 選択されていた顧客リスト（トグルボタンでチェックされた全ての顧客） */
	private List<Map<String, ?>> selectedCustomers;
	/** 戻るボタンを押された際に可視化されていたリスト */
	private List<Map<String, ?>> checkOutCustomerListData;
	/** 戻るボタンを押された際にチェックされていたリスト */
	private List<Map<String, ?>> checkOutSelectedCustomers;
	/** 帳票メタ情報データマップ */
	private Map<String, ?> selectedReportMetaInfo;

	/** 顧客リストadapter */
	private CustomerListAdapter customerListAdapter;
	/** 担当顧客表示色 */
	private String myCustomerColor;
	/** 顧客リストデータマップ */
	private List<Map<String, ?>> customerListData;
	// The list being loaded in the background; the adapter's list takes it over in onPostExecute.
	private List<Map<String, ?>> loadedCustomerListData;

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

	/**
	 * Cancelling with true interrupts doInBackground, and AsyncTask then skips onPostExecute, so a
	 * destroyed screen is not refreshed or logged out; only the most recently started task is held
	 * in loadDataTask.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadDataTask != null) {
			// 非同期処理のキャンセル
			loadDataTask.cancel(true);
		}
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 16 is the company search from onSearchCustomerCompanyClicked. On RESULT_OK the
		// typed-name field and search button give way to the chosen name and a reset button, and
		// the branch row appears with the "not selected" text, since a branch must be chosen
		// before any customers load; other results leave the screen unchanged.
		if (requestCode == 16 && resultCode == RESULT_OK) {
			// 遷移先から選択した顧客先を復元
			selectedCustomerCompanyUUID = intent
					.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
			selectedCustomerCompanyName = intent
					.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

			// 顧客先名（支店名）の表示を切り替え
			setActionBarTitle(getString(R.string.add_customer_persons_branch_title,
					CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));

			// 顧客先情報を表示
			customerCompanyNameEditText.setVisibility(View.GONE);
			customerCompanyNameTextView.setVisibility(View.VISIBLE);
			customerCompanyNameTextView.setText(Util.nullToBlank(selectedCustomerCompanyName));
			customerCompanySearchButton.setVisibility(View.GONE);
			customerCompanySetButton.setVisibility(View.VISIBLE);

			customerBranchTitleTextView.setVisibility(View.VISIBLE);
			customerBranchRequiredTextView.setVisibility(View.VISIBLE);
			customerBranchNameTextView.setVisibility(View.VISIBLE);
			customerBranchNameTextView.setText(R.string.add_customer_persons_text_branch_not_selected);
			customerBranchSetButton.setVisibility(View.VISIBLE);
		} else if (requestCode == 17 && resultCode == RESULT_OK) {
			// 遷移先から選択した営業先を復元
			selectedCustomerBranchUUID = intent
					.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
			selectedCustomerBranchName = intent
					.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_NAME");

			// 支店名を表示
			customerBranchNameTextView.setText(Util.nullToBlank(selectedCustomerBranchName));

			// 顧客リストの取得開始
			loadDataTask = new LoadDataTask(this);
			// The load starts only once a branch is stored because getCustomerList sends both the
			// company and the branch UUID; picking another branch starts a fresh task that
			// replaces the list and clears the selection.
			loadDataTask.execute();
			// The list and add button appear at once, before the load ends, so until onPostExecute
			// swaps in new data the adapter shows its current rows (only row 0 on the first load).
			customerList.setVisibility(View.VISIBLE);
			customerSelectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * UIの初期化
	 */
	@Override
	protected void initUI() {
		super.initUI();

		// レイアウトを設定＆パーツ設定
		setContentView(R.layout.activity_02_15_add_customer_persons);
		customerCompanyTitleTextView = (TextView) findViewById(R.id.add_customer_persons_text_customer_company_name_label);
		customerCompanyNameEditText = (EditText) findViewById(R.id.add_customer_persons_edit_customer_company_name);
		customerCompanyNameTextView = (TextView) findViewById(R.id.add_customer_persons_text_customer_company_name);
		customerCompanySearchButton = (ImageButton) findViewById(R.id.add_customer_persons_button_customer_company_search);
		customerCompanySetButton = (ImageButton) findViewById(R.id.add_customer_persons_button_customer_company_set);

		customerBranchTitleTextView = (TextView) findViewById(R.id.add_customer_persons_text_customer_branch_name_label);
		customerBranchRequiredTextView = (TextView) findViewById(R.id.add_customer_persons_text_customer_branch_required_label);
		customerBranchNameTextView = (TextView) findViewById(R.id.add_customer_persons_text_customer_branch_name);
		customerBranchSetButton = (ImageButton) findViewById(R.id.add_customer_persons_button_customer_branch_set);

		customerLabelTextView = (TextView) findViewById(R.id.add_customer_persons_text_select_customer);
		customerList = (ListView) findViewById(R.id.add_customer_persons_list_customer);
		customerSelectButton = (ImageButton) findViewById(R.id.add_customer_persons_button_select);

		// INTENTから引き継いだパラメータの読み込み
		selectedReportMetaInfo = (Map<String, ?>) getIntent().getSerializableExtra(EXTRA_KEY_REPORT_META_INFO);
		// The report meta map is read below without a null check, and onSelectButtonClicked copies
		// and appends to both lists, so the caller must supply all three extras, with mutable
		// lists that are later returned as the result.
		checkOutCustomerListData = (List<Map<String, ?>>) getIntent()
				.getSerializableExtra(EXTRA_KEY_CUSTOMER_LIST_DATA);
		checkOutSelectedCustomers = (List<Map<String, ?>>) getIntent().getSerializableExtra(
				EXTRA_KEY_SELECTED_CUSTMORS);

		// 顧客先名をアクションバーに表示
		setActionBarTitle(getString(R.string.add_customer_persons_company_title,
				CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));

		// 顧客先名を表示
		customerCompanyTitleTextView
				.setText(Util.nullToBlank((String) selectedReportMetaInfo.get("LblCustomerCompanyName")));
		// Both field labels come from the report meta map; a missing key shows as an empty label
		// through Util.nullToBlank.
		customerBranchTitleTextView
				.setText(Util.nullToBlank((String) selectedReportMetaInfo.get("LblCustomerBranchName")));
		customerLabelTextView.setText(getString(R.string.add_customer_persons_text_select_customer,
				CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));

		// 顧客リストの設定
		customerListAdapter = new CustomerListAdapter(this);
		// The adapter reads customerListData, selectedCustomers and myCustomerColor from this
		// activity each time it draws, so it keeps no data of its own.
		customerList.setAdapter(customerListAdapter);
	}

	/**
	 * 顧客先検索ボタンクリック時のイベント処理
	 * 
	 * @param view
	 */
	public void onSearchCustomerCompanyClicked(View view) {
		// 顧客先名が未入力の場合はエラー
		if (customerCompanyNameEditText.getText().toString().length() == 0) {
			// Only a zero-length name is rejected; text made of spaces passes and is sent to the
			// search screen.
			setAlertMessage(getString(R.string.add_customer_persons_error_customer_company_name));
			showAlertMessage();
			return;
		}

		// 顧客先選択画面へ遷移
		hideKeyboard();
		Intent intent = new Intent(this, S03_09_CustomerSelectActivity.class);
		intent.putExtra("com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME",
				customerCompanyNameEditText.getText().toString());
		// Request code 16 routes the chosen company into the first branch of onActivityResult.
		startActivityForResult(intent, 16);
	}

	/**
	 * 顧客先選択ボタンクリック時のイベント処理
	 * 
	 * @param view
	 */
	public void onSetCustomerCompanyClicked(View view) {
		// Returns the screen to its initial input state: the branch row, customer list and add
		// button are hidden, so a company must be searched and a branch chosen again before
		// another load.
		selectedCustomerCompanyUUID = null;
		selectedCustomerCompanyName = null;

		// 顧客先名の入力欄を表示
		setActionBarTitle(getString(R.string.add_customer_persons_company_title,
				CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));
		customerCompanyNameEditText.setVisibility(View.VISIBLE);
		customerCompanyNameEditText.setText("");
		customerCompanyNameTextView.setVisibility(View.GONE);
		customerCompanyNameTextView.setText("");
		customerCompanySearchButton.setVisibility(View.VISIBLE);
		customerCompanySetButton.setVisibility(View.GONE);

		// 支店情報を非表示
		customerBranchTitleTextView.setVisibility(View.GONE);
		customerBranchRequiredTextView.setVisibility(View.GONE);
		customerBranchNameTextView.setVisibility(View.GONE);
		customerBranchSetButton.setVisibility(View.GONE);

		customerList.setVisibility(View.GONE);
		customerSelectButton.setVisibility(View.GONE);
	}

	/**
	 * 顧客支店選択ボタンクリック時のイベント処理
	 * 
	 * @param view
	 */
	public void onSetCustomerbranchClicked(View view) {
		// 顧客支店選択画面へ遷移
		hideKeyboard();
		Intent intent = new Intent(this, S03_11_CustomerBranchSelectActivity.class);
		intent.putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_COMPANY_UUID",
				selectedCustomerCompanyUUID);
		// Request code 17 brings the branch back into onActivityResult, which starts the load; the
		// branch button is only shown after a company was chosen, so selectedCustomerCompanyUUID
		// is set by then.
		startActivityForResult(intent, 17);
	}

	/**
	 * 顧客を追加するの処理
	 * 
	 * @param view
	 */
	public void onSelectButtonClicked(View view) {
		// The copy is needed because the original list is cleared and refilled: with
		// checkOutCustomerListData [A, B] and selectedCustomers [C], the list becomes [C, A, B]
		// and checkOutSelectedCustomers gets C appended. Both lists change in place and are also
		// returned in the intent.
		ArrayList<Map<String, ?>> newList = new ArrayList<Map<String, ?>>(checkOutCustomerListData);
		// 選択されている顧客リストを設定
		checkOutCustomerListData.clear();
		checkOutCustomerListData.addAll(selectedCustomers);

		// 選択されたすべての顧客リストを設定
		checkOutCustomerListData.addAll(newList);
		checkOutSelectedCustomers.addAll(selectedCustomers);

		// インテントを設定
		Intent intent = new Intent();
		// 返すインテントに含むデータを設定
		intent.putExtra(EXTRA_KEY_CUSTOMER_LIST_DATA, (Serializable) checkOutCustomerListData);
		intent.putExtra(EXTRA_KEY_SELECTED_CUSTMORS, (Serializable) checkOutSelectedCustomers);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each toggle's tag is its adapter position set in getView: 0 is the "no customer" row,
		// and position p stands for customerListData.get(p - 1).
		if ((Integer) v.getTag() == 0) {

			ToggleButton tb = (ToggleButton) v;

			// Turning row 0 on switches off the visible customer toggles and clears the whole
			// selection, including rows scrolled out of view. Turning row 0 off is undone by
			// checking it again, so row 0 can only be cleared by selecting a customer.
			if (tb.isChecked()) {
				for (int count = customerList.getFirstVisiblePosition(); count < customerList
						.getLastVisiblePosition(); count++) {

					ToggleButton listViewToggleButton = (ToggleButton) customerList.getChildAt(count + 1).findViewById(
							R.id.add_costomer_persons_customer_list_switch);
					listViewToggleButton.setChecked(false);
				}
				if (selectedCustomers != null) {
					selectedCustomers.clear();
				}
			} else {
				tb.setChecked(true);
			}

		} else if ((Integer) v.getTag() != 0 && !((ToggleButton) v).isChecked()) {
			// 0番以外のSWが外されたら
			// 選択済みから削除
			Map<String, ?> customerListMap = customerListData.get((int) ((int) (Integer) v.getTag() - 1));

			// Removal matches by CustomerUUID and stops at the first match; a row with a blank
			// UUID matches nothing, so nothing is removed for it.
			for (ListIterator<Map<String, ?>> it = Util.nullToEmptyTypeList(selectedCustomers).listIterator(); it
					.hasNext();) {
				Map<String, ?> CustomerMap = it.next();

				String CustomerUUID = Util.nullToBlank((String) customerListMap.get("CustomerUUID"));
				if (CustomerUUID.length() > 0
						&& CustomerUUID.equals(CustomerMap.get("CustomerUUID"))) {

					it.remove();
					break;

				}
			}

			// Removing the last selected customer checks row 0 again. getChildAt(0) is row 0 only
			// while the first visible position is 0, so this is skipped when scrolled; getView
			// then sets row 0 from the empty selection when it is redrawn.
			if (selectedCustomers.size() == 0 && customerList.getFirstVisiblePosition() == 0) {
				ToggleButton listViewToggleButton = (ToggleButton) customerList.getChildAt(0).findViewById(
						R.id.add_costomer_persons_customer_list_switch);
				listViewToggleButton.setChecked(true);
			}

		} else if ((Integer) v.getTag() != 0 && ((ToggleButton) v).isChecked()) {
			// 0番以外のSWが押されたら
			// 選択済みに追加
			selectedCustomers.add(customerListData.get((int) ((int) (Integer) v.getTag() - 1)));

			// Selecting a customer unchecks row 0 if it is on screen; otherwise getView sets its
			// state from selectedCustomers as it comes back into view.
			if (customerList.getFirstVisiblePosition() == 0) {
				ToggleButton listViewToggleButton = (ToggleButton) customerList.getChildAt(0).findViewById(
						R.id.add_costomer_persons_customer_list_switch);
				listViewToggleButton.setChecked(false);
			}

		}
	}

	/**
	 * 顧客リストを取得
	 */
	private boolean loadCustomerList() {
		log("顧客リスト取得開始");
		// Codes 0, 2, 4, 6, 7, 8 and 10 count as success, so onPostExecute shows the list with any
		// toast or alert stored; 9, 12 and any other code return false and make onPostExecute log
		// out with the stored message.
		switch (getCustomerList()) {
		case 0:
			// 正常終了の場合
		case 8:
			// メッセージ表示またはデータ上限数を超えた場合
		case 4:
			// タイムアウトの場合
		case 2:
			// 通信できない場合
		case 7:
			// データが存在しない場合
		case 6:
			// データが不正な場合
		case 10:
			// ステータス500かつコード値1の場合
			return true;
		}
		return false;
	}

	/**
	 * 顧客リストデータを取得
	 * 
	 * @return 処理結果コード
	 */
	private int getCustomerList() {
		// Both lists are replaced on every load, so earlier selections are dropped when a branch
		// is chosen again. selectedCustomers stays null until the first load runs. The rows are
		// filled into a new list that the list view gets only on the UI thread (onPostExecute).
		List<Map<String, ?>> customerListData = loadedCustomerListData = new ArrayList<Map<String, ?>>();
		selectedCustomers = new ArrayList<Map<String, ?>>();

		// Without a network nothing is sent, but the freshly emptied list is still published, so
		// the screen shows only row 0 with the alert.
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
		crmRegisterObject.setWebServiceKey("ws_get_customer_branch");

		// 顧客先UUIDと顧客支店UUIDを要求データに設定
		Map<String, String> reqData = new HashMap<String, String>();
		reqData.put("customer_company_uuid", selectedCustomerCompanyUUID);
		reqData.put("customer_branch_uuid", selectedCustomerBranchUUID);
		crmRegisterObject.setRequestParams(reqData);

		// リクエストを投げる
		CRMJSONObject resultData = connectServer(crmRegisterObject);

		// A 503 reply means maintenance: a logout message is stored, and code 12 leads to logout.
		if (resultData.getHTTPStatusCode() == 503) {
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}

		// タイムアウトの場合、リトライ
		if (resultData.getError() != null && resultData.getError().getClass() == SocketTimeoutException.class) {

			// Only timeouts are retried. If connection_retry_count were 3, a request that keeps
			// timing out is sent four times in all and then ends with code 4; any other error or a
			// reply ends the loop early.
			int retryCount = 0;

			// リトライ回数上限まで繰り返す
			while (resultData.getError() != null
					&& resultData.getError().getClass() == SocketTimeoutException.class
					&& retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
				// リトライ
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				resultData = connectServer(crmRegisterObject);
			}
			if (resultData.getError() != null && resultData.getError().getClass() == SocketTimeoutException.class) {
				// データの取得に失敗した場合
				setAlertMessage(CRMSystemPropertyUtil
						.getCommonErrorMessage(R.string.add_customer_persons_error_customer_person_list));
				return 4;
			}
		}

		// Rows are read before the error and status checks below, so whatever the response carries
		// is kept even when a later check returns 6 or 8. The first data entry holds both the
		// in-charge colour and the Customers array.
		if (resultData.getData() != null && resultData.getData().size() > 0) {

			// 色取得
			myCustomerColor = (String) resultData.getData().get(0).get("Color");

			// リスト取得
			for (Iterator<Map<String, ?>> it = Util.nullToEmptyTypeList(
					(List<Map<String, ?>>) resultData.getData().get(0).get("Customers")).iterator(); it.hasNext();) {
				Map<String, ?> customerDataMap = it.next();
				if (customerDataMap != null && customerDataMap.size() > 0) {

					Boolean enableFlg = true;

					// 既に可視化されている顧客は除外する
					for (Map<String, ?> selectedCustomerListData : Util.nullToEmptyTypeList(checkOutCustomerListData)) {
						if (selectedCustomerListData != null && selectedCustomerListData.size() != 0
								&& customerDataMap.get("CustomerUUID").equals(
										Util.nullToBlank((String) selectedCustomerListData.get("CustomerUUID")))) {
							// 既に存在するデータの場合
							enableFlg = false;
							break;
						}
					}
					if (enableFlg) {
						customerListData.add(customerDataMap);
					}

					// The cap counts kept rows, so with max_response_row_number of 100 at most 100
					// new customers are listed, however many are filtered out.
					if (customerListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
						break;
					}

				}
			}

		}

		// Parse errors (JsonSyntaxException, IllegalStateException) give code 6, which keeps the
		// screen open with an alert; any other error gives code 9 and logout. Timeouts never reach
		// here because they returned 4 above.
		if ((resultData.getError() != null)
				&& ((resultData.getError().getClass() == JsonSyntaxException.class) || (resultData.getError()
						.getClass() == IllegalStateException.class))) {
			// サーバとの通信に失敗した場合
			setAlertMessage(CRMSystemPropertyUtil
					.getCommonErrorMessage(R.string.add_customer_persons_error_customer_person_list));
			return 6;
		} else if (resultData.getError() != null) {
			// サーバとの通信に失敗した場合
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		// Status 100 is success; within it, code 1 means the server sent a message that is shown
		// as a toast (code 8).
		if (resultData.getStatus() == 100) {
			// 成功

			// エラー判定
			// コード値が1の場合、メッセージを表示
			if (resultData.getCode() == 1) {
				setToastMessage(resultData.getMsg());
				return 8;
			}

			// The warning compares the raw Customers count with the cap, before filtering: 150
			// returned rows with a cap of 100 keep at most 100 and return code 8 with a toast.
			if (resultData.getData() != null
					&& resultData.getData().size() > 0
					&& Util.nullToEmptyTypeList(
							(List<Map<String, ?>>) resultData.getData().get(0).get("Customers")).size() > getResources()
							.getInteger(R.integer.max_response_row_number)) {
				setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
						getString(R.string.add_customer_persons_error_customer_person_list),
						getResources().getInteger(R.integer.max_response_row_number)));
				return 8;
			}

			// Returns 7 with no message when the reply has no data, leaving only row 0 in the
			// list.
			if (resultData.getData() == null || resultData.getData().size() == 0) {
				// データが存在しない場合の処理
				return 7;
			}

			// 正常終了
			return 0;
		} else {
			// エラーの場合
			setAlertMessage(resultData.getMsg());
			// Other statuses store the server message as an alert; only status 500 with code 1
			// (code 10) keeps the screen open, and every other one logs out through code 9.
			if (resultData.getStatus() == 500 && resultData.getCode() == 1) {
				return 10;
			}
			return 9;
		}
	}

	/**
	 * リストデータ取得処理
	 */
	private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Holds the activity weakly so a running task does not keep a finished screen in memory;
		 * every callback reads it through get().
		 */
		private final WeakReference<S02_15_AddCustomerPersonsActivity> activity;

		public LoadDataTask(S02_15_AddCustomerPersonsActivity activity) {
			this.activity = new WeakReference<S02_15_AddCustomerPersonsActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception during the load is logged and turned into the logout alert, so it
				// ends like a false result.
				if (!activity.get().loadCustomerList()) {
					// エラーの場合
					return false;
				}
			} catch (Exception e) {
				activity.get().log(e.getMessage());
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
				return false;
			}
			// 正常終了の場合
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				activity.get().hideProgress();
				activity.get().logoutWithAlertMessage();
				return;
			}
			// The loaded list reaches the adapter only here on the UI thread, right before
			// notifyDataSetChanged, so the adapter never reads a list the background thread is
			// still filling. Toast and alert messages stored during the load are shown after the
			// progress is hidden.
			activity.get().customerListData = activity.get().loadedCustomerListData;
			activity.get().customerListAdapter.notifyDataSetChanged();
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
		}
	}

	/**
	 * 顧客リストAdapter
	 * 
	 */
	private static class CustomerListAdapter extends BaseAdapter {
		private final WeakReference<S02_15_AddCustomerPersonsActivity> activity;

		/**
		 * constructor
		 */
		public CustomerListAdapter(S02_15_AddCustomerPersonsActivity activity) {
			this.activity = new WeakReference<S02_15_AddCustomerPersonsActivity>(activity);
		}

		@Override
		public int getCount() {
			// One row more than the data, for the "no customer" row, so a null or empty list still
			// gives a count of 1.
			return (activity.get().customerListData != null) ? activity.get().customerListData.size() + 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 has no data, so getView uses the null item only for non-zero positions.
			if (position == 0) {
				return null;
			}
			return (activity.get().customerListData != null) ? activity.get().customerListData.get(position - 1)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(activity.get());
				view = inflate.inflate(R.layout.activity_02_15_add_customer_persons_customer_list_row,
						activity.get().customerList,
						false);
			}

			// データ取得
			Map<String, ?> customerDataMap = (Map<String, ?>) getItem(position);

			// スイッチの状態をセット
			ToggleButton tb = (ToggleButton) view.findViewById(R.id.add_costomer_persons_customer_list_switch);
			// Row 0 is checked when there are no customers or nothing is selected, the same rule
			// onClick keeps when toggles change.
			if (position == 0) {
				if ((activity.get().customerListData == null || activity.get().customerListData.size() == 0)
						|| (activity.get().selectedCustomers == null || activity.get().selectedCustomers.size() == 0)) {
					// 顧客の指定がない場合=0番を選択
					tb.setChecked(true);
				} else {
					tb.setChecked(false);
				}
			} else {
				// Customer rows start unchecked because recycled views keep their old state, then
				// become checked if any selected customer has the same non-blank CustomerUUID.
				tb.setChecked(false);

				for (Map<String, ?> selectedCustomersMap : Util.nullToEmptyTypeList(activity.get().selectedCustomers)) {
					String CustomerUUID = Util.nullToBlank((String) selectedCustomersMap.get("CustomerUUID"));
					if (CustomerUUID.length() > 0
							&& CustomerUUID.equals(customerDataMap.get("CustomerUUID"))) {

						tb.setChecked(true);
						break;

					}
				}
			}
			// リスナー等設定
			tb.setTag(position);
			// The position tag and the activity as listener let onClick map the toggle back to its
			// row and update selectedCustomers.
			tb.setOnClickListener(activity.get());

			// 顧客名
			TextView textView = (TextView) view.findViewById(R.id.add_costomer_persons_customer_list_text_customer);
			if (position == 0) {
				// 顧客の指定がない場合の表示
				textView.setText(R.string.add_customer_persons_text_customer_not_selected);
			} else {

				// 顧客フルネーム取得
				String customerFullName = CRMSystemPropertyUtil.getCustomerNameWithTitle(customerDataMap, false,
						true, true);
				// The name is rendered as HTML. The colour is reset to white on every bind because
				// a recycled row may still carry the in-charge colour; rows with InChargeFlag 1
				// use the colour string from the last response.
				textView.setText(Html.fromHtml(customerFullName, Html.FROM_HTML_MODE_LEGACY)); // HTML表示有効にする
				textView.setTextColor(Color.WHITE); // 色初期化
				// 担当顧客を所定の色で表示
				if (Util.toNumber(customerDataMap.get("InChargeFlag")).intValue() == 1) {
					textView.setTextColor(Util.getColorFromHexCode(activity.get().myCustomerColor));
				}
			}

			return view;
		}
	}

}
