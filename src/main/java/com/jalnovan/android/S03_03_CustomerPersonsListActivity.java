/*
 * Shows the contact persons of one customer company or branch, fetched from the server on a worker
 * thread, and then either opens a person's detail screen or hands the choice back to the report
 * search screen. When BaseActivity reports that resending has finished, onResendFinished starts
 * LoadCustomerListTask. The task's doInBackground runs loadCustomerList, which turns the result
 * code of getCustomerList into either staying on the screen or logging out. getCustomerList fills
 * loadedCustomerListData, and only onPostExecute, on the UI thread, moves that list into
 * customerListData, the list the adapter reads. The company and branch UUIDs come from the
 * starting Intent and are also kept in the saved instance state.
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
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 画面03_03 顧客担当者一覧画面
 */
public class S03_03_CustomerPersonsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** 保存キー 顧客企業UUID */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSONS_LIST_CUSTOMER_COMPANY_UUID";
	/** 保存キー 顧客支店UUID */
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSONS_LIST_CUSTOMER_BRANCH_UUID";

	/** Extraキー 顧客担当者UUID */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_UUID = "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_UUID";
	/** Extraキー 顧客担当者名 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_NAME = "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_NAME";

	/** Extraキー 顧客企業UUID */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID";
	/** Extraキー 顧客支店UUID */
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID";

	/** 選択した顧客担当者の顧客企業UUID */
	private String selectedCustomerCompanyUUID;
	/** 選択した顧客担当者の顧客支店UUID */
	private String selectedCustomerBranchUUID;

	/** URLスキームからのアクセスの場合true */
	private boolean hasOpenedByURLSchemeLocal;

	/** 顧客担当者ListView */
	private ListView customerList;
	/** 顧客担当者用 ListAdapter */
	private CustomerListAdapter customerListAdapter;
	/** 顧客担当者ListViewで使用するデータ */
	private List<Map<String, ?>> customerListData;
	/** 読み込みタスクが取得し、ListViewへ未反映の顧客担当者データ */
	private List<Map<String, ?>> loadedCustomerListData;

	/** データ取得・読み込み完了時にtrue データ取得・読み込み中またはデータ取得・読み込み前にfalse */
	private boolean hasCustomerLoaded;

	/** 顧客担当者データ取得・読み込み実行タスク */
	private LoadCustomerListTask loadCustomerListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// URLスキームからのアクセスか判定
		this.hasOpenedByURLSchemeLocal = hasOpenedByURLScheme;
		// The inherited flag is copied into a local field and then reset, so the URL scheme case
		// is fixed once, at creation. The local value later chooses both the web service called in
		// getCustomerList and how rows are read from its response.
		hasOpenedByURLScheme = false;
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

		// cancel(true) may interrupt the background fetch, and a cancelled AsyncTask does not run
		// onPostExecute, so the task no longer writes this Activity's list or adapter.
		if (this.loadCustomerListTask != null)
			this.loadCustomerListTask.cancel(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the two UUIDs are saved. Neither the fetched list nor hasCustomerLoaded is written
		// to the bundle.
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, this.selectedCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, this.selectedCustomerBranchUUID);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		this.selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		this.selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();

		// 顧客担当者データ取得
		if (!this.hasCustomerLoaded) {
			// A fetch starts only until one has reached the success path of onPostExecute. That
			// path sets hasCustomerLoaded even for codes 2, 4, 6 and 10, so a bad connection or
			// timeout is not fetched again on later resends.
			this.loadCustomerListTask = new LoadCustomerListTask(this);
			this.loadCustomerListTask.execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The row map's CustomerUUID, passed through Util.nullToBlank, identifies the chosen
		// person; the position indexes customerListData directly.
		String customerUUID;
		if (this.hasOpenedByURLSchemeLocal) {
			customerUUID = Util.nullToBlank((String) this.customerListData.get(position).get("CustomerUUID"));
		} else {
			customerUUID = Util.nullToBlank((String) this.customerListData.get(position).get("CustomerUUID"));
		}

		// getCallingActivity is non-null only when this screen was started for a result. If that
		// caller is the report search screen, the person's UUID and display name go back as
		// RESULT_OK and this screen closes; otherwise the detail screen opens on top.
		if (getCallingActivity() != null && S06_01_ReportSearchActivity.class.getName().equals(getCallingActivity().getClassName())) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_UUID, customerUUID);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_NAME, CRMSystemPropertyUtil.getCustomerName(this.customerListData.get(position)));
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, S03_04_CustomerPersonDetailActivity.class);
			// The detail screen is given this literal key, which is not one of the constants
			// declared in this class.
			intent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", customerUUID);
			startActivity(intent);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();

		// 画面表示設定
		setContentView(R.layout.activity_03_03_customer_persons_list);

		// 顧客担当者ListView
		this.customerList = (ListView) findViewById(R.id.customer_persons_list_customer);

		// 呼び出し元画面から顧客企業UUIDと顧客支店UUIDを取得
		this.selectedCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_UUID);
		// Either extra may be absent; getCustomerList sends a missing UUID as a blank through
		// Util.nullToBlank.
		this.selectedCustomerBranchUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_UUID);

		// ヘッダ
		setActionBarTitle(getString(R.string.customer_persons_list_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));

		// データなし場合TextView
		this.customerList.setEmptyView(findViewById(R.id.customer_persons_list_text_no_customer));

		// 顧客担当者ListViewAdapter
		this.customerListAdapter = new CustomerListAdapter(this);
		// customerListData stays null until the first successful load, and getCount returns 0 for
		// null, so the list starts with the empty view showing.
		this.customerList.setAdapter(this.customerListAdapter);
		this.customerList.setOnItemClickListener(this);
	}

	/**
	 * 顧客担当者データ取得処理.
	 * UIスレッドで呼び出さないこと。メッセージ設定を行うので呼び出し後メッセージを出力すること。
	 *
	 * @return ログアウト不要な場合true ログアウトする場合false
	 */
	private boolean loadCustomerList() {
		log("顧客担当者リストデータ取得開始");
		// Codes 0, 2, 4, 6, 7, 8 and 10 keep the user on the screen with whatever message was set.
		// Codes 9, 12 and any other value make the task log out; for example, a 503 response
		// returns 12 and so ends in logout.
		switch (getCustomerList()) {
		case 0: // 正常
		case 7: // データなし
		case 8: // メッセージあり・件数超過
		case 4: // タイムアウト
		case 2: // 電波状況不良
		case 6: // 解析エラー
		case 10: // 認証エラー
			return true;
		default:
			return false;
		}
	}

	/**
	 * 顧客担当者データ取得処理.
	 * UIスレッドで呼び出さないこと。メッセージ設定を行うので呼び出し後メッセージを出力すること。
	 *
	 * @return 処理結果のエラーコード
	 */
	private int getCustomerList() {
		// 0 means success. The loaded list is replaced with a new empty list before any early
		// return, so an error leaves it empty.
		int resultCode = 0;
		// 顧客担当者表示用データ一時保管
		this.loadedCustomerListData = new ArrayList<Map<String,?>>();

		// ネットワークに接続されていなければエラー
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			// The loaded list was already replaced with an empty one, so code 2 leaves an empty
			// screen with the bad-reception alert.
			return 2;
		}

		// サーバアクセス
		CRMJSONObject jsonObj = null;
		// 通信試行回数
		int tryCount = 0;

		CRMRegisterObject registObj = new CRMRegisterObject();
		// From a URL scheme, only the branch UUID is sent, to ws_get_customer_list; otherwise
		// ws_get_customer_branch gets both the company and the branch UUID.
		if (this.hasOpenedByURLSchemeLocal) {
			registObj.setWebServiceKey("ws_get_customer_list");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("customer_branch_uuid", Util.nullToBlank(this.selectedCustomerBranchUUID));
			registObj.setRequestParams(params);
		} else {
			registObj.setWebServiceKey("ws_get_customer_branch");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("customer_company_uuid", Util.nullToBlank(this.selectedCustomerCompanyUUID));
			params.put("customer_branch_uuid", Util.nullToBlank(this.selectedCustomerBranchUUID));
			registObj.setRequestParams(params);
		}

		// 通信処理実行
		List<Map<String, ?>> tempListData;
		jsonObj = connectServer(registObj);
		// The row loop below sets this when a non-empty row arrives after max_response_row_number
		// rows are already kept.
		boolean isExcessData = false;
		// メンテナンス中
		if (jsonObj.getHTTPStatusCode() == 503) {
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}

		// タイムアウトの場合、リトライを行う
		if (jsonObj.getError() != null
				&& (jsonObj.getError().getClass() == SocketTimeoutException.class)) {
			// リトライ
			while (jsonObj.getError() != null
				&& (jsonObj.getError().getClass() == SocketTimeoutException.class)
				&& tryCount < getResources().getInteger(R.integer.connection_retry_count)) {

				// Retries run only after the first call timed out, and they stop after
				// connection_retry_count extra calls. With a count of 3 there are at most 4
				// requests in all, and any non-timeout result on a retry ends the loop early.
				tryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", tryCount));

				// サーバアクセス・リトライ
				jsonObj = connectServer(registObj);
			}
			// A timeout that outlasts the retries gives code 4, which keeps the screen open and
			// only shows this alert.
			if (jsonObj.getError() != null
				&& (jsonObj.getError().getClass() == SocketTimeoutException.class)) {
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_persons_error_customer_data));
				return 4;
			}

		}

		// Rows are read even when the response also carries an error, so rows collected here stay
		// in the loaded list if code 6 is returned below.
		if (jsonObj.getData() != null && jsonObj.getData().size() > 0) {
			// From a URL scheme, the response rows are the persons themselves; otherwise the first
			// row is a branch whose Customers entry holds the person list.
			tempListData = this.hasOpenedByURLSchemeLocal ? jsonObj.getData() : (List<Map<String,?>>) jsonObj.getData().get(0).get("Customers");
			for (Map<String, ?> listData : Util.nullToEmptyTypeList(tempListData)) {
				// Null and empty maps are skipped and do not count toward the limit. With a limit
				// of 100 and 150 non-empty rows, 100 are kept and the 101st sets isExcessData;
				// with exactly 100 rows the flag stays false.
				if (listData != null && listData.size() > 0) {
					if (this.loadedCustomerListData.size() < getResources().getInteger(R.integer.max_response_row_number)) {
						this.loadedCustomerListData.add(listData);
					} else {
						isExcessData = true;
						break;
					}
				}
			}
		}

		// 解析エラーまたはその他の通信エラー
		if (jsonObj.getError() != null
			&& (jsonObj.getError().getClass() == JsonSyntaxException.class
				|| jsonObj.getError().getClass() == IllegalStateException.class)) {

			// A parse error returns 6 without setting any message, and loadCustomerList still
			// keeps the screen open with the rows gathered above.
			return 6;
		} else if (jsonObj.getError() != null) {
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		// Any status other than 100 shows the server's message. Only status 500 with code 1 gives
		// 10, which keeps the screen; every other status gives 9, which logs out.
		if (jsonObj.getStatus() != 100) {
			setAlertMessage(jsonObj.getMsg());
			if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
				resultCode = 10;
			} else {
				resultCode = 9;
			}
		} else {
			// Under status 100, code 1 (a server message) takes priority over the excess-row
			// toast, and a response with no data rows gives 7. In the non-URL path these checks
			// look at the outer rows, so a branch row with an empty Customers list still returns
			// 0.
			if (jsonObj.getCode() == 1) {
				setToastMessage(jsonObj.getMsg());
				resultCode = 8;
			} else if (jsonObj.getData() != null && jsonObj.getData().size() > 0 && isExcessData) {
				setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.customer_persons_error_customer_data), getResources().getInteger(R.integer.max_response_row_number)));
				resultCode = 8;
			} else if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {
				resultCode = 7;
			}
		}

		return resultCode;
	}

	/**
	 * 顧客担当者データ取得・読み込み実行タスク
	 */
	private static class LoadCustomerListTask extends AsyncTask<Void, Void, Boolean> {

		/** S03_03_CustomerPersonsListActivity Activity */
		private final WeakReference<S03_03_CustomerPersonsListActivity> activity;

		/**
		 * Constructor.
		 * 顧客担当者データ取得・読み込み実行タスク
		 *
		 * @param activity 顧客担当者データ取得・読み込み実行 Activity
		 */
		public LoadCustomerListTask(S03_03_CustomerPersonsListActivity activity) {
			this.activity = new WeakReference<S03_03_CustomerPersonsListActivity>(activity);
		}

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the UI thread before doInBackground, so the progress display is
			// up before the network call starts.
			this.activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Any exception from the fetch is logged and replaced by the logout alert, and
			// returning false sends onPostExecute down the logout path.
			try {
				// 顧客担当者データ取得
				if (!this.activity.get().loadCustomerList())
					return false;
			} catch (Exception e) {
				this.activity.get().log(e.getMessage());
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			// False comes from a logout code or an exception; the progress display is hidden
			// before logging out.
			if (!isSuccess) {
				// プログレスバーを非表示
				this.activity.get().hideProgress();

				// アラートメッセージを表示
				this.activity.get().logoutWithAlertMessage();
				return;
			}

			// データ読み込み完了
			this.activity.get().hasCustomerLoaded = true;

			// リストを更新
			this.activity.get().customerListData = this.activity.get().loadedCustomerListData;
			// This assignment, on the UI thread, is what publishes the fetched rows: the adapter
			// reads only customerListData, never loadedCustomerListData.
			this.activity.get().customerListAdapter.notifyDataSetChanged();

			// プログレスバーを非表示
			this.activity.get().hideProgress();

			// トーストメッセージを表示
			this.activity.get().showToastMessage();

			// アラートメッセージを表示
			this.activity.get().showAlertMessage();
		}
	}

	/**
	 * 顧客担当者ListViewアダプタ.
	 */
	private static class CustomerListAdapter extends BaseAdapter {

		/** S03_03_CustomerPersonsListActivity Activity */
		private final WeakReference<S03_03_CustomerPersonsListActivity> activity;

		/**
		 * Constructor.
		 * 顧客担当者ListViewアダプタ
		 *
		 * @param p_activity 顧客担当者ListViewアダプタ用 Activity
		 */
		public CustomerListAdapter(S03_03_CustomerPersonsListActivity p_activity) {
			super();
			this.activity = new WeakReference<S03_03_CustomerPersonsListActivity>(p_activity);
		}

		@Override
		public int getCount() {
			return this.activity.get().customerListData != null ? this.activity.get().customerListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.activity.get().customerListData != null ? this.activity.get().customerListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, and onItemClick uses the position as the index into
			// customerListData.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View生成
			if (convertView == null) {
				// Rows are inflated against the ListView without being attached to it. A recycled
				// view is reused, and its name, department and job title are all set again, so no
				// text carries over from another person.
				convertView = LayoutInflater.from(this.activity.get())
						.inflate(R.layout.activity_03_03_customer_persons_list_row, this.activity.get().customerList, false);
			}

			// 表示情報設定
			@SuppressWarnings("unchecked")
			Map<String, String> customerData = (Map<String, String>) getItem(position);
			((TextView) convertView.findViewById(R.id.customer_persons_list_row_text_customer)).setText(CRMSystemPropertyUtil.getCustomerName(customerData));
			((TextView) convertView.findViewById(R.id.customer_persons_list_row_text_department)).setText(Util.nullToBlank(customerData.get("Department")));
			((TextView) convertView.findViewById(R.id.customer_persons_list_row_text_title)).setText(Util.nullToBlank(customerData.get("JobTitle")));

			return convertView;
		}
	}
}
