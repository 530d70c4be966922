/*
 * Lets the user enter customer search conditions and pick a saved search from a spinner, then
 * opens the customer map screen with those conditions. The saved searches are fetched on a worker
 * thread: onResendFinished starts LoadDataTask, whose doInBackground calls
 * loadSearchRefinementList and then getSearchRefinementList. onPostExecute then calls
 * setSearchRefinementUI, which publishes the rows to the spinner behind a leading no-selection
 * entry. onItemSelected keeps the chosen entry's UUID, and onSearchClicked sends it with the
 * trimmed names and both check box states. An add button in the action bar opens person
 * registration when the stored registration type allows it.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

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
 * 画面03_05 顧客検索画面
 */
public class S03_05_CustomerSearchActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

	/** EditText 顧客名 */
	private EditText customerCompanyNameEditText;
	/** TextView 顧客名ラベル */
	private TextView customerCompanyNameTextView;
	/** EditText サイト */
	private EditText customerBranchNameEditText;
	/** TextView サイトラベル */
	private TextView customerBranchNameTextView;
	/** CheckBox 優先顧客 */
	private CheckBox importantCheckBox;
	/** TextView 優先顧客ラベル */
	private TextView importantTextView;
	/** CheckBox 自分が担当の顧客 */
	private CheckBox myCustomerCheckBox;
	/** Spinner 検索指定 */
	private Spinner searchRefinementSpinner;
	/** 検索指定セレクトボックス用 ListAdapter */
	private SearchRefinementSpinnerAdapter searchRefinementSpinnerAdapter;
	/** 検索指定セレクトボックス用のデータ */
	private List<Map<String, ?>> searchRefinementListData;

	/** 選択した検索指定UUID */
	private String selectedSearchSaveUUID;

	/** バックグラウンドで取得した検索指定データ */
	private List<Map<String, ?>> loadedSearchRefinementListData;

	/** データ取得・読み込み完了時にtrue データ取得・読み込み中またはデータ取得・読み込み前にfalse */
	private boolean hasDataLoaded = false;

	/** データ取得・読み込み実行タスク */
	private LoadDataTask loadDataTask;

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

		// A cancelled AsyncTask does not run onPostExecute, so the spinner of a destroyed screen
		// is not updated.
		if (this.loadDataTask != null)
			this.loadDataTask.cancel(true);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();

		// データ取得
		if (!this.hasDataLoaded) {
			this.loadDataTask = new LoadDataTask(this);
			this.loadDataTask.execute();
		}
	}

	@Override
	protected void initUI() {
		super.initUI();

		// 画面表示設定
		setContentView(R.layout.activity_03_05_customer_search);

		// 顧客名TextView
		this.customerCompanyNameTextView = (TextView) findViewById(R.id.customer_search_text_customer_company_name_label);

		// 顧客名EditText
		this.customerCompanyNameEditText = (EditText) findViewById(R.id.customer_search_text_customer_company_name);

		// サイトTextView
		this.customerBranchNameTextView = (TextView) findViewById(R.id.customer_search_text_customer_branch_name_label);

		// サイトEditText
		this.customerBranchNameEditText = (EditText) findViewById(R.id.customer_search_text_customer_branch_name);

		// 優先顧客TextView
		this.importantTextView = (TextView) findViewById(R.id.customer_search_check_important_label);

		// 優先顧客CheckBox
		this.importantCheckBox = (CheckBox) findViewById(R.id.customer_search_check_important);

		// 自分が担当の顧客CheckBox
		this.myCustomerCheckBox = (CheckBox) findViewById(R.id.customer_search_check_my_customer);

		// 検索指定Spinner
		this.searchRefinementSpinner = (Spinner) findViewById(R.id.customer_search_spinner_refinement);

		// ヘッダ
		setActionBarTitle(getString(R.string.customer_search_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));

		// UI
		this.customerCompanyNameTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_customer_company_name"));
		this.customerBranchNameTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_customer_branch_name"));
		this.importantTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_customer_branch_important"));
		// Both check boxes start unchecked, so onSearchClicked sends false flags unless the user
		// ticks them.
		this.importantCheckBox.setChecked(false);
		this.myCustomerCheckBox.setChecked(false);

		// 検索指定セレクトボックス
		this.searchRefinementSpinnerAdapter = new SearchRefinementSpinnerAdapter(this);
		this.searchRefinementSpinner.setAdapter(this.searchRefinementSpinnerAdapter);
		// onItemSelected reads UUIDs by position from searchRefinementListData, where position 0
		// is the no-selection entry with a blank UUID. selectedSearchSaveUUID is also blanked just
		// below, so a search made before any choice carries no saved search.
		this.searchRefinementSpinner.setOnItemSelectedListener(this);

		// 選択した検索指定UUID
		this.selectedSearchSaveUUID = "";

		// メインメニュー
		initMenu((DrawerLayout) findViewById(R.id.customer_search_menu_layout));
	}

	@Override
	protected void setActionBarLeftButton() {
		setActionBarLeftMenuButton();
	}

	@Override
	protected void setActionBarRightButton() {
		// Only a stored registration type of 1 shows the add button; a missing preference counts
		// as 0, and the method then returns without touching the button.
		if (CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0) != 1) {
			// 追加設定不可
			return;
		}

		Button button = (Button) findViewById(R.id.common_action_bar_button_right);
		button.setBackgroundResource(R.drawable.ic_add);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 顧客担当者追加
				Intent intent = new Intent(S03_05_CustomerSearchActivity.this, S03_07_CustomerPersonRegistrationActivity.class);
				S03_05_CustomerSearchActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * The position indexes searchRefinementListData directly, because the adapter's getItem
	 * returns null; choosing position 0 stores the blank UUID of the no-selection entry.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View selectedCustomerView, int selectedCustomerListPosition, long id) {

		// 選択した検索指定のUUID
		this.selectedSearchSaveUUID = (String) this.searchRefinementListData.get(selectedCustomerListPosition).get("SearchSaveUUID");
	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {}

	/**
	 * Both names are trimmed, so input of only spaces is sent as a blank name. The keyboard is
	 * hidden before the map screen starts.
	 */
	public void onSearchClicked(View view) {

		hideKeyboard();

		Intent intent = new Intent(S03_05_CustomerSearchActivity.this, S03_06_CustomerMapActivity.class);
		intent.putExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_NAME", Util.nullToBlank(this.customerCompanyNameEditText.getText().toString()).trim());
		intent.putExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_BRANCH_NAME", Util.nullToBlank(this.customerBranchNameEditText.getText().toString()).trim());
		intent.putExtra("com.jalnovan.android.CustomerListActiviy.IMPORTANT_FLAG", this.importantCheckBox.isChecked());
		intent.putExtra("com.jalnovan.android.CustomerListActiviy.MY_CUSTOMER_FLAG", this.myCustomerCheckBox.isChecked());
		intent.putExtra("com.jalnovan.android.CustomerListActiviy.SEARCH_SAVED_UUID", this.selectedSearchSaveUUID);
		startActivity(intent);
	}

	/**
	 * 検索指定データ取得処理.
	 * UIスレッドで呼び出さないこと。メッセージ設定を行うので呼び出し後メッセージを出力すること。
	 *
	 * @return ログアウト不要な場合true ログアウトする場合false
	 */
	private boolean loadSearchRefinementList() {

		// Once the list has loaded, a later task run returns at once without fetching.
		if (this.hasDataLoaded) return true;

		log("カスタム項目検索絞り込みリスト取得開始");

		// Codes 0 and 8 mark the list as loaded. Codes 2, 4, 6 and 10 keep the screen without
		// marking it, so a later resend tries again, and 9, 12 or any other value makes the task
		// log out.
		switch (getSearchRefinementList()) {
		case 0: // 正常
		case 8: // メッセージあり
			this.hasDataLoaded = true;
			return true;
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
	 * 検索指定データ取得処理.
	 * UIスレッドで呼び出さないこと。メッセージ設定を行うので呼び出し後メッセージを出力すること。
	 *
	 * @return 処理結果のエラーコード
	 */
	private int getSearchRefinementList() {
		// The fetched list is cleared first. Every fetch therefore starts from an
		// empty list, and setSearchRefinementUI never adds a second no-selection entry.
		int resultCode = 0;

		// 表示用データ一時保管
		this.loadedSearchRefinementListData = new ArrayList<Map<String,?>>();

		// ネットワークに接続されていなければエラー
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		// サーバアクセス
		CRMJSONObject jsonObj = null;

		// 通信試行回数
		int tryCount = 0;

		CRMRegisterObject registObj = new CRMRegisterObject();
		// The saved-search list is requested with an empty parameter map; nothing from the form is
		// sent.
		registObj.setWebServiceKey("ws_get_customer_branch_search_list");
		HashMap<String, String> params = new HashMap<String, String>();

		registObj.setRequestParams(params);

		// 通信処理実行
		jsonObj = connectServer(registObj);
		// メンテナンス中
		if (jsonObj.getHTTPStatusCode() == 503) {
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			// 12 is not among loadSearchRefinementList's keep codes, so maintenance ends in
			// logout.
			return 12;
		}

		// タイムアウトの場合、リトライを行う
		if (jsonObj.getError() != null
				&& (jsonObj.getError().getClass() == SocketTimeoutException.class)) {
			// リトライ
			while (jsonObj.getError() != null
				&& (jsonObj.getError().getClass() == SocketTimeoutException.class)
				&& tryCount < getResources().getInteger(R.integer.connection_retry_count)) {

				// After a first timeout, a retry count of 3 allows at most 3 more calls, 4 in all.
				// A non-timeout result on any retry ends the loop.
				tryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", tryCount));

				// サーバアクセス・リトライ
				jsonObj = connectServer(registObj);
			}
			if (jsonObj.getError() != null && (jsonObj.getError().getClass() == SocketTimeoutException.class)) {
				// No alert is set for a final timeout. The loaded list is still the empty one made
				// above, so the spinner ends up with only the no-selection entry.
				return 4;
			}

		}
		// Rows are kept as returned by the final response, before the error and status checks,
		// with no skipping or row limit.
		if (jsonObj.getData() != null) {
			this.loadedSearchRefinementListData = jsonObj.getData();
		}
		// 解析エラーまたはその他の通信エラー
		if (jsonObj.getError() != null
			&& (jsonObj.getError().getClass() == JsonSyntaxException.class
				|| jsonObj.getError().getClass() == IllegalStateException.class)) {

			// Code 6 sets no message and keeps any rows taken from the data above, so those rows
			// still reach the spinner.
			return 6;
		} else if (jsonObj.getError() != null) {
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}

		// Any status other than 100 shows the server's message; status 500 with code 1 gives 10
		// and keeps the screen, and any other status gives 9 and logs out. Under status 100, code
		// 1 gives 8, with the server's message shown as a toast.
		if (jsonObj.getStatus() != 100) {
			setAlertMessage(jsonObj.getMsg());
			if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
				resultCode = 10;
			} else {
				resultCode = 9;
			}
		} else {
			if (jsonObj.getCode() == 1) {
				setToastMessage(jsonObj.getMsg());
				resultCode = 8;
			}
		}

		return resultCode;
	}

	/**
	 * 検索指定データ取得・読み込み実行タスク
	 */
	private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		/** S03_05_CustomerSearchActivity Activity */
		private final WeakReference<S03_05_CustomerSearchActivity> activity;

		/**
		 * Constructor.
		 * 検索指定データ取得・読み込み実行タスク
		 *
		 * @param activity 検索指定データ取得・読み込み実行 Activity
		 */
		public LoadDataTask(S03_05_CustomerSearchActivity activity) {
			this.activity = new WeakReference<S03_05_CustomerSearchActivity>(activity);
		}

		@Override
		protected void onPreExecute() {

			// The progress display is shown on the UI thread before the background fetch begins.
			this.activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// 検索指定データ取得
				if (!this.activity.get().loadSearchRefinementList())
					return false;

			} catch (Exception e) {
				this.activity.get().log(e.getMessage());
				// Any exception during the fetch is logged and replaced by the logout alert, and
				// returning false leads onPostExecute to log out.
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			// False comes from code 9, code 12 or an exception. Otherwise the spinner is rebuilt
			// before the progress is hidden and the alert and toast are shown.
			if (!isSuccess) {
				// プログレスバーを非表示
				this.activity.get().hideProgress();

				// アラートメッセージを表示
				this.activity.get().logoutWithAlertMessage();
				return;
			}

			// セレクトボックスデータを更新
			this.activity.get().setSearchRefinementUI();

			// プログレスバーを非表示
			this.activity.get().hideProgress();

			// アラートメッセージを表示
			this.activity.get().showAlertMessage();

			// トーストメッセージを表示
			this.activity.get().showToastMessage();
		}
	}

	/**
	 * 検索指定セレクトボックス用ListAdapter
	 */
	private static class SearchRefinementSpinnerAdapter extends BaseAdapter {

		/** S03_05_CustomerSearchActivity Activity */
		private final WeakReference<S03_05_CustomerSearchActivity> activity;

		/**
		 * Constructor.
		 * 検索指定セレクトボックス用ListAdapter
		 *
		 * @param p_activity 検索指定セレクトボックス用ListAdapter用 Activity
		 */
		public SearchRefinementSpinnerAdapter(S03_05_CustomerSearchActivity p_activity) {
			super();
			this.activity = new WeakReference<S03_05_CustomerSearchActivity>(p_activity);
		}

		@Override
		public int getCount() {
			// Once setSearchRefinementUI has run, the count includes the no-selection entry at
			// position 0.
			return Util.nullToEmptyTypeList(this.activity.get().searchRefinementListData).size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null for every position, so callers index searchRefinementListData
			// themselves.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as a TextView. Each call sets its text to the entry's
			// SearchSaveName and replaces its layout params with match-parent width and
			// wrap-content height.
			TextView view = (TextView) convertView;
			if (view == null) {
				// View生成
				view = (TextView) LayoutInflater.from(this.activity.get())
						.inflate(R.layout.activity_common_spinner_row, this.activity.get().searchRefinementSpinner, false);
			}

			// 表示情報設定
			view.setText((String) this.activity.get().searchRefinementListData.get(position).get("SearchSaveName"));
			// ListView高さ調整
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			return view;
		}
	}

	/**
	 * 検索指定データの先頭に未選択項目を追加してセレクトボックスを更新する
	 */
	private void setSearchRefinementUI() {

		// 無選択項目先頭設定
		HashMap<String, String> noSelectMap = new HashMap<String, String>();
		// The first entry has a blank SearchSaveUUID, which onSearchClicked passes on as no saved
		// search.
		noSelectMap.put("SearchSaveName", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
		noSelectMap.put("SearchSaveUUID", "");

		// A new list is built and swapped in, so the list held in loadedSearchRefinementListData
		// is left unchanged. If the server returns two saved searches, the spinner shows three
		// entries, with the no-selection label at position 0.
		List<Map<String, ?>> tmpList = new ArrayList<Map<String, ?>>();
		tmpList.add(noSelectMap);
		if (Util.nullToEmptyTypeList(this.loadedSearchRefinementListData).size() > 0) {
			tmpList.addAll(this.loadedSearchRefinementListData);
		}
		// After the swap, the stored UUID is blanked to match position 0 before the adapter is
		// told the data changed.
		this.searchRefinementListData = tmpList;

		// 選択した検索指定UUID
		this.selectedSearchSaveUUID = "";

		// セレクトボックスデータを更新
		this.searchRefinementSpinnerAdapter.notifyDataSetChanged();
	}
}
