/*
 * Lets the user pick one customer company from a server list and hands the choice back to the
 * screen that started this one. initUI binds the ListView to an adapter that reads
 * customerListData straight from the activity. onResendFinished starts LoadCustomerListTask until
 * a load has succeeded. The task calls loadCustomerList in the background, which calls
 * getCustomerList to query the web service with the keyword in inputCustomerCompanyName and fill
 * the loaded lists. onPostExecute then swaps those lists into the displayed fields and refreshes
 * the adapter, or logs out on failure. A tap in onItemClick copies the row's values into a result
 * Intent shaped by the caller's class and finishes.
 */
package com.jalnovan.android;

import android.content.Intent;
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
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 03-09:顧客企業選択画面の処理<br>
 */
public class S03_09_CustomerSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * 選択された顧客企業UUID取得用インテント値キー
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID";

	/**
	 * 選択された顧客企業名取得用インテント値キー
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME";

	/**
	 * 選択された企業かなの取得
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME_KANA = "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME_KANA";

	/**
	 * 選択されたカスタム項目の取得
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOM_ITEMS = "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOM_ITEMS";

	/**
	 * 顧客企業名の取得
	 */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME";

	/**
	 * Copied from the tapped row in onItemClick just before they are put into the result Intent.
	 */
	private String selectedCustomerCompanyUUID;
	private String selectedCustomerCompanyName;
	private String selectedCustomerCompanyNameKana;

	/**
	 * Read from the intent in initUI and kept across recreation through the instance-state bundle.
	 * It is sent as the "keyword" request parameter after Util.nullToBlank, so a missing extra is
	 * sent through that helper rather than as null.
	 */
	private String inputCustomerCompanyName; // 顧客企業名キーワード
	private ListView customerList;
	private CustomerListAdapter customerListAdapter;

	/**
	 * Rows the adapter shows. Each map is read with the keys "CustomerCompanyUUID",
	 * "CustomerCompanyName" and "CustomerCompanyKana". It stays null until the first successful
	 * load, so getCount returns 0 and the empty view is shown.
	 */
	private List<Map<String, ?>> customerListData;
	/**
	 * Custom items paired by index with customerListData. It can be shorter than the row list when
	 * the server sends fewer custom-item lists than rows, so readers must check the index against
	 * its size.
	 */
	private List<List<CRMCustomItemObject>> customItemData;//custom

	/**
	 * Lists filled by the background load. onPostExecute assigns them to the list fields above.
	 */
	private List<Map<String, ?>> loadedCustomerListData;
	private List<List<CRMCustomItemObject>> loadedCustomItemData;

	/**
	 * Keeps its earlier value, or null, when the tapped position has no custom-item entry. It is
	 * sent as a Serializable extra only to the S03_08 caller.
	 */
	private List<CRMCustomItemObject> selectedCustomItems;//custom

	/**
	 * Held so onDestroy can cancel it. It is replaced each time onResendFinished starts a new
	 * load.
	 */
	private LoadCustomerListTask loadCustomerListTask;
	
	// onSaveInstanceStateメソッドで保存するキー情報
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CUSTOMER_SELECT_CUSTOMER_COMPANY_NAME";

	// リストデータ取得済みか
	private boolean hasCustomerLoaded;
	
	/* ****************************************************
	 * 「ライフサイクル処理」
	 * **************************************************** */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// 非同期処理の停止
		if (loadCustomerListTask != null) {
			// cancel(true) may interrupt the background thread. Under the AsyncTask contract,
			// onPostExecute does not run after cancellation, so the fields of a destroyed activity
			// are not updated.
			loadCustomerListTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Only the keyword is saved. After recreation the list fields and hasCustomerLoaded start
		// empty, so the list is blank until another task completes.
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, this.inputCustomerCompanyName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		this.inputCustomerCompanyName = inState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
	}

	@Override
	protected void onResendFinished(){
		super.onResendFinished();

		// 未ロード時のみ再ロードタスク実行
		if (!hasCustomerLoaded) {
			// hasCustomerLoaded is set only in onPostExecute after success. Every later call
			// starts a new task until one load succeeds, and after that the list is never fetched
			// again.
			loadCustomerListTask = new LoadCustomerListTask(this);
			loadCustomerListTask.execute();
		}
	}
	
	/* ****************************************************
	 * initUI
	 * **************************************************** */
	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_03_09_customer_select);

		// 「定数」の設定
		this.customerList = (ListView) findViewById(R.id.customer_select_list_company);
		// Keyword supplied by the caller under EXTRA_KEY_CUSTOMER_COMPANY_NAME. It is null when
		// the extra is absent.
		this.inputCustomerCompanyName = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME);

		// 「アクションバーのタイトル」の設定
		setActionBarTitle(getString(R.string.customer_select_title, CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));
		
		// 「入力フォーム」の設定
		this.customerList.setEmptyView(findViewById(R.id.customer_select_text_no_company));
		// The adapter reads the activity's fields through a weak reference. Refreshing the list
		// therefore needs only a new customerListData plus notifyDataSetChanged.
		this.customerListAdapter = new CustomerListAdapter(this);
		this.customerList.setAdapter(this.customerListAdapter);
		
		// 「リスナ」の設定
		// 顧客企業リストの項目がタップされた場合の処理
		this.customerList.setOnItemClickListener(this);
	}
	
	/* ****************************************************
	 * リスナ
	 * **************************************************** */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// 「顧客企業選択」を押した場合の処理

		// 選択された顧客企業の情報を取得
		this.selectedCustomerCompanyUUID = (String) this.customerListData.get(position).get("CustomerCompanyUUID");
		this.selectedCustomerCompanyName = (String) this.customerListData.get(position).get("CustomerCompanyName");
		this.selectedCustomerCompanyNameKana = (String) this.customerListData.get(position).get("CustomerCompanyKana");
		// Guards against customItemData being shorter than the row list. For example, with 3 rows
		// and 2 custom-item lists, tapping position 2 leaves selectedCustomItems unchanged.
		if(position < this.customItemData.size()){
			this.selectedCustomItems = this.customItemData.get(position);
		}

		// 顧客設定から呼び出された場合
		Intent intent = new Intent();
		// The extras depend on the caller's class. S03_08 gets the UUID, name, kana and custom
		// items. S03_10 and S02_15 get only the UUID and name. Any other caller, or a start
		// without startActivityForResult where getCallingActivity is null, gets an Intent with no
		// extras.
		if (getCallingActivity() != null
				&& S03_08_CustomerSettingActivity.class.getName().equals(getCallingActivity().getClassName())) {
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
					this.selectedCustomerCompanyUUID);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
					this.selectedCustomerCompanyName);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME_KANA,
					this.selectedCustomerCompanyNameKana);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOM_ITEMS,
					(Serializable)this.selectedCustomItems);
		}else if (getCallingActivity() != null
				&& S03_10_CustomerBranchSettingActivity.class.getName().equals(getCallingActivity().getClassName())) {
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
					this.selectedCustomerCompanyUUID);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
					this.selectedCustomerCompanyName);

		}else if (getCallingActivity() != null
				&& S02_15_AddCustomerPersonsActivity.class.getName().equals(getCallingActivity().getClassName())) {
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
					this.selectedCustomerCompanyUUID);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
					this.selectedCustomerCompanyName);

		}

		// RESULT_OK is returned on every path, including the one with no extras.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/* ****************************************************
	 * 非同期処理
	 * **************************************************** */
	/**
	 * 顧客企業リスト情報を取得するタスク
	 */
	private static class LoadCustomerListTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The task reaches the activity's fields and helpers only through this reference, from
		 * both the UI thread and the background thread.
		 */
		private final WeakReference<S03_09_CustomerSelectActivity> activity;

		public LoadCustomerListTask(S03_09_CustomerSelectActivity activity) {
			this.activity = new WeakReference<S03_09_CustomerSelectActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress indicator is up while
			// the request runs.
			this.activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs off the UI thread. getCustomerList fills new lists that onPostExecute assigns
				// to the list fields before the adapter is notified.
				return this.activity.get().loadCustomerList();
			} catch (Exception e) {
				// Any exception thrown during the load becomes false with the logout alert set,
				// which sends onPostExecute down the logout path.
				this.activity.get().log(e.getMessage());
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// false comes either from the catch above or from loadCustomerList rejecting a code
			// such as 9 or 12. The displayed list is left as it was.
			if (!result) {
				this.activity.get().hideProgress();
				this.activity.get().logoutWithAlertMessage();
				return;
			}

			// リスト取得済み
			this.activity.get().hasCustomerLoaded = true;

			// The swap happens here on the UI thread, so the adapter never reads a list while the
			// background thread is still adding to it.
			this.activity.get().customerListData = this.activity.get().loadedCustomerListData;
			this.activity.get().customItemData = this.activity.get().loadedCustomItemData;

			// AdapterのnotifyDataSetChanged で一覧を更新
			this.activity.get().customerListAdapter.notifyDataSetChanged();

			// Shows any toast or alert text that getCustomerList set, such as the excess-data
			// toast for code 8 or the timeout alert for code 4.
			this.activity.get().hideProgress();
			// トーストが設定されていた場合、ここでトーストを出力
			this.activity.get().showToastMessage();
			this.activity.get().showAlertMessage();
		}
	}

	/**
	 * 顧客企業リスト情報を取得
	 * @return true:成功、false:失敗
	 */
	private boolean loadCustomerList() {
		log("顧客企業リストデータ取得開始");

		// Only codes 0, 2, 3, 4, 6, 7, 8 and 10 count as success; any other code, such as 9 or 12,
		// makes the task log out. For example, no network gives 2, which is accepted, so an empty
		// list appears with the bad-reception alert.
		int errorType = getCustomerList();
		// 処理を継続できる結果の場合のみ成功とする
		boolean result = (errorType == 0
				|| errorType == 7
				|| errorType == 8
				|| errorType == 3
				|| errorType == 4
				|| errorType == 2
				|| errorType == 6
				|| errorType == 10);

		return result;
	}

	/**
	 * 顧客企業リスト情報を取得
	 * @return 各通信の結果データ
	 */
	private int getCustomerList() {

		// New lists are created on every call and assigned to the list fields in onPostExecute,
		// so a reload replaces the previous rows instead of appending to them.
		this.loadedCustomerListData = new ArrayList<Map<String, ?>>();
		// Both loaded lists are recreated on every call. An early return therefore leaves them
		// empty, and onPostExecute shows no rows.
		this.loadedCustomItemData = new ArrayList<List<CRMCustomItemObject>>();

		// 通信環境チェック
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			// Returns before any request is built.
			return 2;
		}

		// ServerのWebServiceに接続する
		CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
		// WebServiceKeyの設定
		crmRegisterObject.setWebServiceKey("ws_get_customer_company_list");

		Map<String, Object> requestParam = new HashMap<String, Object>();
		//対象顧客
		requestParam.put("keyword", Util.nullToBlank(this.inputCustomerCompanyName));

		// 中身をセット
		crmRegisterObject.setRequestParams(requestParam);

		// ServerのWebServiceに接続
		CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);

		// HttpResponseStatusが503の場合はメンテナンス中のメッセージを帰す
		if (crmJsonObject.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			// 12 is not accepted by loadCustomerList, so the task logs out. The maintenance text
			// is set with setLogoutMessage instead of setAlertMessage.
			return 12;
		}

		// TimeOutの場合リトライ
		if ((crmJsonObject.getError() != null)
				&& (crmJsonObject.getError().getClass() == SocketTimeoutException.class)) {
			// After the first timeout, up to connection_retry_count more requests follow, and the
			// loop stops as soon as a response is not a timeout. With a count of 3, at most 4
			// requests are sent. The error's class is compared exactly, so a subclass of
			// SocketTimeoutException is not treated as a timeout.
			int count = 0;
			while ((crmJsonObject.getError() != null)
					&& (crmJsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (count < getResources().getInteger(R.integer.connection_retry_count))) {
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count));
				//HTTPSサーバアクセス
				crmJsonObject = connectServer(crmRegisterObject);
			}
			// TimeOutが続いた場合
			if ((crmJsonObject.getError() != null)
					&& (crmJsonObject.getError().getClass() == SocketTimeoutException.class)) {
				// Accepted by loadCustomerList, so a lasting timeout only shows this alert.
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_select_error_customer_company_list));
				return 4;
			}
		}

		// カスタム項目を入れる
		int customItemIndex = 0;
		// The rows are built from the final response before the error and status checks, so they
		// are kept even when a later check returns 8 or 10.
		for (Map<String, ?> data : Util.nullToEmptyTypeList(crmJsonObject
				.getData())) {
			// Null or empty maps are skipped, but customItemIndex still advances, so custom items
			// stay matched to the server's row index. For example, server rows [A, {}, B] give
			// rows [A, B] with custom-item lists 0 and 2.
			if (data != null && data.size() > 0) {
				this.loadedCustomerListData.add(data);
				// A row gets a custom-item entry only if the server sent one at its index.
				if(customItemIndex < crmJsonObject.getCustomItems().size()){
					this.loadedCustomItemData.add(crmJsonObject.getCustomItems().get(customItemIndex));
				}
				// 件数が多い場合は break
				if (this.loadedCustomerListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
					// Rows stop at max_response_row_number. The overflow check further down then
					// compares the server's full count, empty maps included, against the same
					// limit.
					break;
				}
			}
			customItemIndex++;
		}

		// その他の通信エラーの場合
		if ((crmJsonObject.getError() != null)) {
			// json parse系のエラーの場合
			if ((crmJsonObject.getError().getClass() == JsonSyntaxException.class)
					|| (crmJsonObject.getError().getClass() == IllegalStateException.class)) {
				// Returns 6 with no alert, and the code is accepted. Any rows built above from the
				// response's data are still shown.
				return 6;
			} else {
				setAlertMessage(getString(R.string.communication_error_logout));
				// Returns 9 with the logout alert, which loadCustomerList rejects.
				return 9;
			}
		} else if (crmJsonObject.getStatus() != 100) {
			// API固有のエラーの場合
			setAlertMessage(crmJsonObject.getMsg());

			// API固有のエラーが「他端末ログイン」の場合は処理分岐
			if (crmJsonObject.getStatus() == 500
					&& crmJsonObject.getCode() == 1) {
				// Status 500 with code 1 returns 10, which is accepted. The server message appears
				// as an alert and the task does not log out.
				return 10;
			} else {
				return 9;
			}
		} else if (crmJsonObject.getCode() == 1) {
			// APIで解決可能なエラーの場合エラーメッセージを出力
			setToastMessage(crmJsonObject.getMsg());
			// A success status with code 1 returns 8, showing the server message as a toast.
			return 8;
		} else if (crmJsonObject.getData() != null
				&& crmJsonObject.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {
			// データ件数が 多すぎる場合
			String message = getString(R.string.customer_select_error_customer_company_list);
			// For example, with a limit of 100 and 150 server rows, 100 rows are shown along with
			// this toast naming the list and the limit.
			setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
					message,
					getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		} else if (crmJsonObject.getData() == null
				|| crmJsonObject.getData().size() == 0) {
			// 顧客企業が0件の場合
			return 7;
		}

		// The last code path: the response had no error, status 100, a code other than 1, and a
		// row count between 1 and the limit.
		return 0;
	}

	/* ****************************************************
	 * ListView Adapter
	 * **************************************************** */

	private static class CustomerListAdapter extends BaseAdapter {

		private final WeakReference<S03_09_CustomerSelectActivity> activity;

		public CustomerListAdapter(S03_09_CustomerSelectActivity activity) {
			this.activity = new WeakReference<S03_09_CustomerSelectActivity>(activity);
		}

		@Override
		public int getCount() {
			// Returns 0 until the first successful load assigns the list.
			return this.activity.get().customerListData != null ? this.activity.get().customerListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.activity.get().customerListData != null ? this.activity.get().customerListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				// Inflates with attachToRoot false so the ListView can add the row itself.
				// Recycled views skip this step.
				v = LayoutInflater.from(this.activity.get()).inflate(
						R.layout.activity_03_09_customer_select_list_row, this.activity.get().customerList,
						false);
			}

			// 該当のリスト情報をセットします。
			Map<String, ?> map = (Map<String, ?>) getItem(position);

			// ArrayListの各レコードの企業名のみ取得
			String customerCompanyName = Util.nullToBlank((String) map.get("CustomerCompanyName"));
			// Each row shows only the company name, with null shown as blank text.
			TextView customerCompanyName_text = (TextView) v.findViewById(R.id.customer_list_row_text_customer_company_name);
			customerCompanyName_text.setText(customerCompanyName);

			return v;
		}
	}
}
