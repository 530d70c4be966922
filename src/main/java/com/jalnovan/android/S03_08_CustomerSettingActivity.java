/*
 * Lets the user register a new customer company or pick an existing one, and returns the company's
 * UUID and name to the caller through setResult. initUI binds the views and reads the requested
 * input type. Each onResume then works out the effective input type from the caller, any selected
 * UUID and the requested type, and refreshes the fields. Company metadata is loaded by
 * LoadDataTask after onResendFinished, and registration runs in RegisterCustomerCompanyTask. The
 * selected-company fields are shared state: onActivityResult, onRestoreInstanceState and a
 * successful registration write them, while updateUI and the register button read them.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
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
 * 
 * 顧客登録画面
 * 
 * <pre>
 * 顧客の新規登録を行う
 * 既存の顧客を選択する
 * </pre>
 * 
 */
public class S03_08_CustomerSettingActivity extends CustomBaseActivity {

	/**
	 * 顧客企業メタ情報取得済みフラグ
	 */
	private boolean hasCustomerCompanyMetaInfoLoaded = false;

	/**
	 * 顧客企業メタ情報取得失敗フラグ
	 */
	private boolean hasFailedToLoadCustomerCompanyMetaInfo = false;

	/**
	 * 選択された顧客企業UUID
	 */
	private String selectedCustomerCompanyUUID;

	/**
	 * 選択された顧客企業名
	 */
	private String selectedCustomerCompanyName;

	/**
	 * 選択された顧客企業名カナ
	 */
	private String selectedCustomerCompanyNameKana;

	/**
	 * 既存の顧客企業選択の際使用するカスタムアイテム
	 * 既存の顧客企業選択後、その結果を設定される
	 */
	private List<CRMCustomItemObject> selectedCustomerCompanyCustomItems;

	/**
	 * 選択された入力タイプ
	 * <ul>
	 * <li>1・・・既存の顧客企業を設定</li>
	 * <li>2・・・顧客企業を新規登録</li>
	 * </ul>
	 */
	private int selectedInputType;

	/**
	 * 現在有効な入力タイプ
	 */
	private int inputType;

	/**
	 * データロードタスク
	 */
	private LoadDataTask loadDataTask;

	/**
	 * 顧客企業情報登録タスク
	 */
	private RegisterCustomerCompanyTask registerCustomerCompanyTask;

	/**
	 * 顧客企業情報登録・設定
	 */
	private ImageButton registerButton;

	/**
	 * 顧客企業名欄
	 */
	private EditText customerCompanyNameEditText;

	/**
	 * 顧客企業名覧ラベル
	 */
	private TextView customerCompanyNameLabelTextView;

	/**
	 * 顧客企業名カナレイアウト
	 */
	private LinearLayout customerCompanyNameKanaLayout;

	/**
	 * 顧客企業名カナ欄
	 */
	private EditText customerCompanyNameKanaEditText;

	/**
	 * 顧客企業名カナ欄ラベル
	 */
	private TextView customerCompanyNameKanaLabelTextView;

	/**
	 * カスタムアイテムレイアウト領域
	 */
	private LinearLayout customItemLayout;

	/**
	 * 顧客企業メタ情報のラベル
	 */
	private Map<String, ?> customerCompanyMetaInfoLabel;

	/**
	 * 顧客企業メタ情報のカスタムアイテム
	 */
	private List<List<CRMCustomItemObject>> customerCompanyMetaInfoCustomItems;

	/**
	 * 既存の顧客企業を設定する入力タイプ
	 */
	public static final int INPUT_TYPE_SETTING = 1;

	/**
	 * 顧客企業新規登録タイプ
	 */
	public static final int INPUT_TYPE_REGISTER = 2;

	/**
	 * 選択された顧客企業の名前を保持するインテント拡張子
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME";

	/**
	 * 選択された顧客企業のUUIDを保持するインテント拡張子
	 */
	public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID";

	/**
	 * 選択された入力タイプを保持するインテント拡張子
	 */
	public static final String EXTRA_KEY_INPUT_TYPE = "com.jalnovan.android.CustomerSettingActiviy.INPUT_TYPE";

	/**
	 * 顧客企業名入力テキストの最大文字数
	 */
	public static final int CUSTOMER_COMPANY_NAME_MAX_LENGTH = 100;

	/**
	 * 顧客企業名カナ入力テキストの最大文字数
	 */
	public static final int CUSTOMER_COMPANY_NAME_KANA_MAX_LENGTH = 100;

	/**
	 * 保存情報・入力タイプキー
	 */
	private static final String SAVE_STATE_KEY_INPUT_TYPE = "SAVE_STATE_KEY_CUSTOMER_SETTING_INPUT_TYPE";

	/**
	 * 保存情報・顧客企業UUIDキー
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_SETTING_CUSTOMER_COMPANY_UUID";

	/**
	 * 保存情報・顧客企業名キー
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CUSTOMER_SETTING_CUSTOMER_COMPANY_NAME";

	/**
	 * 保存情報・顧客企業カナ名キー
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME_KANA = "SAVE_STATE_KEY_CUSTOMER_SETTING_CUSTOMER_COMPANY_NAME_KANA";

	/**
	 * 保存情報・カスタムアイテムキー
	 */
	private static final String SAVE_STATE_KEY_CUSTOM_ITEM = "SAVE_STATE_KEY_CUSTOMER_SETTING_CUSTOM_ITEM";

	/**
	 * {@inheritDoc}
	 * 
	 * 初期化処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 描画直前で呼ばれる
	 */
	@Override
	protected void onResume() {
		// Android calls onActivityResult and onRestoreInstanceState before onResume, so a company
		// just picked or restored already counts toward the input type chosen here and is shown by
		// updateUI.
		super.onResume();

		// 選択された入力タイプ設定
		setCurrentInputType();

		// UI状態更新
		updateUI();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 画面破壊処理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling with interruption stops a pending network call, and a cancelled AsyncTask
		// never runs onPostExecute, so neither task touches this activity's views after it is
		// destroyed.
		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
		if (registerCustomerCompanyTask != null) {
			registerCustomerCompanyTask.cancel(true);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * アクティビティ結果を処理する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 16 is the one passed to startActivityForResult by the search button below.
		// A cancelled or failed search leaves the previous selection untouched.
		super.onActivityResult(requestCode, resultCode, intent);

		// 顧客企業選択画面から選択した場合
		if (requestCode == 16 && resultCode == RESULT_OK) {

			// These four values become the locked, display-only contents shown by updateUI on the
			// following onResume. They also make setCurrentInputType pick the setting mode
			// whenever the UUID is non-blank.
			this.selectedCustomerCompanyUUID = intent.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
			this.selectedCustomerCompanyName = intent.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME");
			this.selectedCustomerCompanyNameKana = intent.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME_KANA");
			this.selectedCustomerCompanyCustomItems = (List<CRMCustomItemObject>) intent.getSerializableExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOM_ITEMS");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list stored here is the one received through getSerializableExtra, so it can be put
		// back into the Bundle as a Serializable. A null list or a null string is stored as null.
		outState.putInt(SAVE_STATE_KEY_INPUT_TYPE, this.selectedInputType);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, this.selectedCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, this.selectedCustomerCompanyName);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME_KANA, this.selectedCustomerCompanyNameKana);
		outState.putSerializable(SAVE_STATE_KEY_CUSTOM_ITEM, (Serializable) this.selectedCustomerCompanyCustomItems);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A missing key restores 0 for the input type, which matches neither mode constant, so
		// setCurrentInputType falls through to register unless another rule applies.
		this.selectedInputType = savedInstanceState.getInt(SAVE_STATE_KEY_INPUT_TYPE);
		this.selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		this.selectedCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
		this.selectedCustomerCompanyNameKana = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME_KANA);
		this.selectedCustomerCompanyCustomItems = (List<CRMCustomItemObject>) savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOM_ITEM);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 再送信完了後の処理
	 */
	@Override
	protected void onResendFinished() {
		super.onResendFinished();

		// The metadata load starts only once the base activity reports that resending has
		// finished. The task object is kept so that onDestroy can cancel it.
		loadDataTask = new LoadDataTask(this);
		loadDataTask.execute();

		// バックグラウンドサービスのキャンセル指定
		shouldCancelBackgroundService = true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 画面初期化
	 */
	@Override
	protected void initUI() {
		super.initUI();

		// The layout must be set before the findViewById calls below, otherwise every lookup would
		// return null.
		setContentView(R.layout.activity_03_08_customer_setting);

		this.customerCompanyNameLabelTextView = (TextView) findViewById(R.id.customer_setting_text_customer_company_name_label);
		this.customerCompanyNameEditText = (EditText) findViewById(R.id.customer_setting_edit_customer_company_name);

		// 顧客企業名カナ欄
		this.customerCompanyNameKanaLayout = (LinearLayout) findViewById(R.id.customer_setting_layout_customer_company_name_kana);
		this.customerCompanyNameKanaLabelTextView = (TextView) findViewById(R.id.customer_setting_text_customer_company_name_kana_label);
		this.customerCompanyNameKanaEditText = (EditText) findViewById(R.id.customer_setting_edit_customer_company_name_kana);

		this.customItemLayout = (LinearLayout) findViewById(R.id.customer_setting_layout_custom);

		this.registerButton = (ImageButton) this.findViewById(R.id.customer_setting_button_register);

		// When the extra is missing, Integer.MIN_VALUE is used, which equals neither
		// INPUT_TYPE_SETTING nor INPUT_TYPE_REGISTER. setCurrentInputType treats that value the
		// same as register.
		final Intent intent = getIntent();

		// 選択された入力タイプ設定
		this.selectedInputType = intent.getIntExtra(S03_08_CustomerSettingActivity.EXTRA_KEY_INPUT_TYPE, Integer.MIN_VALUE);

		// タイトル設定
		setActionBarTitle(getString(R.string.customer_setting_title, CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 顧客企業選択ボタンイベント処理
	 */
	@Override
	protected void setActionBarRightButton() {
		// 顧客企業検索ボタンの設定
		final Button button = (Button) findViewById(R.id.common_action_bar_button_right);
		// The right-hand action bar button is reused as the search button for existing companies.
		button.setBackgroundResource(R.drawable.ic_search);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Search needs a name fragment, so an empty field shows the same error as validate
				// and does not navigate.
				if (S03_08_CustomerSettingActivity.this.customerCompanyNameEditText.getText().length() == 0) {
					S03_08_CustomerSettingActivity.this.setAlertMessage(S03_08_CustomerSettingActivity.this.getText(R.string.customer_setting_error_customer_company_name).toString());
					S03_08_CustomerSettingActivity.this.showAlertMessage();
					return;
				}

				// 既存の顧客企業選択画面に遷移し顧客企業を選択する
				final Intent intent = new Intent(S03_08_CustomerSettingActivity.this, S03_09_CustomerSelectActivity.class);
				// The typed name is passed on as the search term. Using request code 16 routes the
				// answer back to onActivityResult above.
				intent.putExtra("com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME", S03_08_CustomerSettingActivity.this.customerCompanyNameEditText.getText().toString());
				startActivityForResult(intent, 16);
			}
		});
	}

	/**
	 * 顧客企業情報登録・設定ボタンイベント
	 * 
	 * @param v
	 *            イベント発行ビュー
	 */
	public void onRegisterClicked(View v) {

		// 画面入力値チェック
		if (!validate()) {
			return;
		}

		// In register mode nothing returns to the caller here;
		// RegisterCustomerCompanyTask.onPostExecute does that once the server has assigned a UUID.
		if (this.inputType == INPUT_TYPE_REGISTER) {
			this.registerCustomerCompanyTask = new RegisterCustomerCompanyTask(this);
			this.registerCustomerCompanyTask.execute();
		} else if (this.inputType == INPUT_TYPE_SETTING) {
			// 既存の顧客企業が選択されていない場合は返却しない
			if (Util.nullToBlank(this.selectedCustomerCompanyUUID).length() == 0) {
				this.setAlertMessage(getString(R.string.customer_setting_error_customer_company_name));
				this.showAlertMessage();
				return;
			}
			// 登録は不要
			// 顧客企業名を呼び出し元に返却し
			// finish
			final Intent intent = new Intent();
			// Only the UUID and name go back to the caller. The kana and custom items stay in this
			// activity.
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID, S03_08_CustomerSettingActivity.this.selectedCustomerCompanyUUID);
			intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME, S03_08_CustomerSettingActivity.this.selectedCustomerCompanyName);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	/**
	 * 顧客企業メタ情報取得
	 * 
	 * @return 結果・・・true,false
	 */
	private boolean loadCustomerCompanyMetaInfo() {

		// The two flags make the fetch happen at most once with a usable outcome. After a
		// transient result such as 2 (no network) or 4 (timeouts used up), both flags stay false,
		// so a later call fetches again.
		if (hasCustomerCompanyMetaInfoLoaded == false && hasFailedToLoadCustomerCompanyMetaInfo == false) {

			log("\u9867\u5ba2\u4f01\u696d\u30e1\u30bf\u60c5\u5831\u53d6\u5f97\u958b\u59cb");
			// Results map to the task's outcome as follows: 0 and 8 mark the data loaded; 6, 7 and
			// 10 mark the load failed but keep the screen open; 2 and 4 keep the screen open and
			// change nothing. Anything else, such as 9 or 12, returns false, and LoadDataTask logs
			// out.
			int result = getCustomerCompanyMetaInfo();
			switch (result) {
			case 0:
			case 8:
				hasCustomerCompanyMetaInfoLoaded = true;
				return true;
			case 4:
			case 2:
				return true;
			case 7:
			case 6:
			case 10:
				hasFailedToLoadCustomerCompanyMetaInfo = true;
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * 顧客企業メタ情報取得
	 * 
	 * @return 結果コード・・・0:成功, その他・・・失敗
	 */
	private int getCustomerCompanyMetaInfo() {

		// Both containers are reset before any early return. After a no-network result,
		// setCustomerCompanyMetaInfoUI sees an empty label map and leaves the default labels as
		// they are.
		this.customerCompanyMetaInfoLabel = new HashMap();
		this.customerCompanyMetaInfoCustomItems = new ArrayList();

		// 電波状況が悪い場合
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			this.setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		final CRMRegisterObject metaInfoRequest = new CRMRegisterObject();
		metaInfoRequest.setWebServiceKey("ws_get_customer_company_meta_info");
		final Map<String, String> params = new HashMap<String, String>();
		metaInfoRequest.setRequestParams(params);

		// The request carries an empty parameter map, so only the web service key picks the data.
		// The label and custom item results are copied even when the response carries an error, so
		// they reflect the latest attempt.
		CRMJSONObject metaInfoResponse = connectServer(metaInfoRequest);

		this.customerCompanyMetaInfoLabel = metaInfoResponse.getLabel();
		this.customerCompanyMetaInfoCustomItems = metaInfoResponse.getCustomItems();

		// HTTPエラーの場合
		if (metaInfoResponse.getHTTPStatusCode() == 503) {
			// A 503 is checked before the timeout handling. Maintenance therefore ends the load at
			// once, with a logout message and no retry.
			this.setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}

		// 通信タイムアウトだった場合は設定回数まで再送する
		if (metaInfoResponse.getError() != null && metaInfoResponse.getError().getClass() == SocketTimeoutException.class) {
			// The retry count comes from resources. With a count of 3, for example, the server is
			// tried at most four times in total, and each retry overwrites the label and items.
			int retry = 0;
			while ((metaInfoResponse.getError() != null && metaInfoResponse.getError().getClass() == SocketTimeoutException.class) && retry < getResources().getInteger(R.integer.connection_retry_count)) {
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				metaInfoResponse = connectServer(metaInfoRequest);
				this.customerCompanyMetaInfoLabel = metaInfoResponse.getLabel();
				this.customerCompanyMetaInfoCustomItems = metaInfoResponse.getCustomItems();
			}
			// Timeouts have been tried the full number of times, so the load ends here with code
			// 4.
			if (metaInfoResponse.getError() != null && metaInfoResponse.getError().getClass() == SocketTimeoutException.class) {
				// 再送しても失敗したのでエラーで処理を抜ける
				return 4;
			}
		}

		// Errors are compared by exact class, so a subclass of these exceptions does not match. It
		// falls to the next branch, which yields 9 and a logout.
		if (metaInfoResponse.getError() != null && (metaInfoResponse.getError().getClass() == JsonSyntaxException.class || metaInfoResponse.getError().getClass() == IllegalStateException.class)) {
			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_setting_error_customer_company_meta_info));
			return 6;
		} else if (metaInfoResponse.getError() != null) {
			setAlertMessage(this.getString(R.string.communication_error_logout));
			return 9;
		} else {
			// Status 100 is the success status in this check. Any other status shows the server's
			// own message, and a status of 500 with code 1 is told apart as 10 so that the screen
			// stays open.
			if (metaInfoResponse.getStatus() != 100) {
				setAlertMessage(metaInfoResponse.getMsg());
				if (metaInfoResponse.getStatus() == 500 && metaInfoResponse.getCode() == 1) {
					return 10;
				} else {
					return 9;
				}
			} else {
				// A success status with code 1 still counts as loaded, but its message is shown as
				// a toast. An empty label map is then treated as unusable data with code 7.
				if (metaInfoResponse.getCode() == 1) {
					setToastMessage(metaInfoResponse.getMsg());
					return 8;
				} else if (metaInfoResponse.getLabel() == null || metaInfoResponse.getLabel().size() == 0) {
					setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_setting_error_customer_company_meta_info));
					return 7;
				}
			}
		}

		return 0;
	}

	/**
	 * 顧客企業メタUI情報設定
	 */
	private void setCustomerCompanyMetaInfoUI() {

		// Nothing is changed when the labels are absent, so the layout's default labels and
		// visible kana row stay as they are.
		if (this.customerCompanyMetaInfoLabel == null || this.customerCompanyMetaInfoLabel.size() == 0) {
			return;
		}

		this.customerCompanyNameLabelTextView.setText(Util.nullToBlank(String.class.cast(this.customerCompanyMetaInfoLabel.get("LblCustomerCompanyName"))));

		final String lblCustomerCompanyKana = String.class.cast(this.customerCompanyMetaInfoLabel.get("LblCustomerCompanyKana"));

		// A blank kana label hides the whole kana row, label and input together. The kana field
		// then stays empty, and sendCustomerCompany sends an empty string for it.
		if (Util.nullToBlank(lblCustomerCompanyKana).length() > 0) {
			this.customerCompanyNameKanaLabelTextView.setText(lblCustomerCompanyKana);
		} else {
			// ラベルがない場合、ラベルと入力欄のレイアウトを非表示にする
			this.customerCompanyNameKanaLayout.setVisibility(View.GONE);
		}

		// カスタムアイテム設定
		if (Util.nullToEmptyTypeList(this.customerCompanyMetaInfoCustomItems).size() == 0) {
			return;
		}

		// Only the first inner list of the custom item groups is turned into input rows. Any
		// further groups are ignored.
		final List<CRMCustomItemObject> customItems = this.customerCompanyMetaInfoCustomItems.get(0);

		for (final CRMCustomItemObject customItem : customItems) {
			// Each row is inflated without attaching it, then filled through the base activity's
			// setCustomInputItem, then added. That order lets validateCustomItem and
			// createCustomItemServerParams find the rows later under customItemLayout.
			final CRMCustomItemBaseView customItemView = (CRMCustomItemBaseView) LayoutInflater.from(this).inflate(R.layout.custom_item_search_row, this.customItemLayout, false);
			setCustomInputItem(customItemView, customItem);
			this.customItemLayout.addView(customItemView);
		}
	}

	/**
	 * データロードタスク
	 * 
	 */
	private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * 所有Activity
		 */
		private final WeakReference<S03_08_CustomerSettingActivity> activity;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            所有Activity
		 */
		public LoadDataTask(S03_08_CustomerSettingActivity activity) {
			// The activity is held weakly so that a running task does not keep a finished activity
			// from being garbage-collected.
			this.activity = new WeakReference<S03_08_CustomerSettingActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * 初期化・進捗画面表示処理
		 */
		@Override
		protected void onPreExecute() {
			this.activity.get().showProgress(0);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * データ取得処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Returns false only when loadCustomerCompanyMetaInfo returns false. Any exception
				// thrown during the network work is logged, given the logout message, and treated
				// the same way.
				if (!this.activity.get().loadCustomerCompanyMetaInfo()) {
					return false;
				}
			} catch (final Exception e) {
				this.activity.get().log(e.getMessage());
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
				return false;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * 処理結果UI反映処理
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			// False leads to a forced logout with whatever alert message was set during the load.
			if (!success) {
				// ログアウト処理
				this.activity.get().hideProgress();
				this.activity.get().logoutWithAlertMessage();
			} else {
				// UI設定
				this.activity.get().setCustomerCompanyMetaInfoUI();

				this.activity.get().hideProgress();

				this.activity.get().showAlertMessage();

				this.activity.get().showToastMessage();
			}
		}
	}

	/**
	 * 画面入力値チェック
	 * 
	 * @return チェック結果・・・true,false
	 */
	private boolean validate() {
		// 顧客企業名の入力チェック
		if (this.customerCompanyNameEditText.getText().toString().length() == 0) {
			this.setAlertMessage(getString(R.string.customer_setting_error_customer_company_name));
			this.showAlertMessage();
			return false;
		}

		// 顧客企業の新規登録の場合
		if (this.inputType == INPUT_TYPE_REGISTER) {
			// 顧客企業名の文字列長さチェック
			if (this.customerCompanyNameEditText.getText().toString().length() > CUSTOMER_COMPANY_NAME_MAX_LENGTH) {
				this.setAlertMessage(getString(R.string.customer_setting_error_excess_customer_company_name, CUSTOMER_COMPANY_NAME_MAX_LENGTH));
				this.showAlertMessage();
				return false;
			}

			// 顧客企業名カナの文字列長さチェック
			if (this.customerCompanyNameKanaEditText.getText().toString().length() > CUSTOMER_COMPANY_NAME_KANA_MAX_LENGTH) {
				this.setAlertMessage(getString(R.string.customer_setting_error_excess_customer_company_name_kana, CUSTOMER_COMPANY_NAME_KANA_MAX_LENGTH));
				this.showAlertMessage();
				return false;
			}

			// 顧客企業カスタムアイテム入力チェック
			if (!this.validateCustomItem(this.customItemLayout)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 現在の入力タイプを設定する
	 */
	private void setCurrentInputType() {
		// スケジュール登録画面から遷移した場合
		// 既存の顧客企業を設定するケースのみ
		if (this.getCallingActivity() != null && S07_04_VisitScheduleEditActivity.class.getName().equals(this.getCallingActivity().getClassName())) {
			this.inputType = INPUT_TYPE_SETTING;
		}
		// 報告一覧画面から遷移した場合
		// 既存の顧客企業を設定するケースのみ
		else if (this.getCallingActivity() != null && S06_01_ReportSearchActivity.class.getName().equals(this.getCallingActivity().getClassName())) {
			this.inputType = INPUT_TYPE_SETTING;
		}
		// 顧客選択画面から遷移した場合
		// このとき既存顧客企業UUIDは設定されているはず
		else if (Util.nullToBlank(this.selectedCustomerCompanyUUID).length() > 0) {
			this.inputType = INPUT_TYPE_SETTING;
		}
		// 入力タイプが既存の顧客企業の場合
		else if (this.selectedInputType == INPUT_TYPE_SETTING) {
			this.inputType = INPUT_TYPE_SETTING;
		} else {
			this.inputType = INPUT_TYPE_REGISTER;
		}
	}

	/**
	 * UI状態更新
	 */
	private void updateUI() {
		// 入力タイプに応じたボタン画像設定
		if (this.inputType == INPUT_TYPE_REGISTER) {
			// The button shows a register or a set image depending on the mode chosen by
			// setCurrentInputType just before.
			this.registerButton.setImageResource(R.drawable.common_button_register);
		} else if (this.inputType == INPUT_TYPE_SETTING) {
			this.registerButton.setImageResource(R.drawable.common_button_set);
		}

		// 既存の顧客企業が選択されている場合は入力不可にする
		if (this.selectedCustomerCompanyUUID != null) {
			this.customerCompanyNameEditText.setText(this.selectedCustomerCompanyName);
			this.customerCompanyNameEditText.setEnabled(false);
		} else {
			this.customerCompanyNameEditText.setEnabled(true);
		}

		if (this.selectedCustomerCompanyUUID != null) {
			this.customerCompanyNameKanaEditText.setText(this.selectedCustomerCompanyNameKana);
			this.customerCompanyNameKanaEditText.setEnabled(false);
		} else {
			this.customerCompanyNameKanaEditText.setEnabled(true);
		}

		// 選択された顧客企業のカスタムアイテムを表示専用で設定する
		if (this.selectedCustomerCompanyCustomItems != null && this.selectedCustomerCompanyCustomItems.size() > 0) {
			// Display-only rows for the chosen company replace all rows, including the input rows
			// built from metadata. An empty or null list leaves the existing rows as they are.
			this.customItemLayout.removeAllViews();
			for (final CRMCustomItemObject customItem : this.selectedCustomerCompanyCustomItems) {
				final CRMCustomItemBaseView customItemView = (CRMCustomItemBaseView) LayoutInflater.from(this).inflate(R.layout.custom_item_search_row, this.customItemLayout, false);
				setCustomInputItem(customItemView, customItem, false);
				this.customItemLayout.addView(customItemView);
			}
		}
	}

	/**
	 * 顧客企業情報登録タスク
	 * 
	 */
	private static class RegisterCustomerCompanyTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * 所有Activity
		 */
		private final WeakReference<S03_08_CustomerSettingActivity> activity;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            所有Activity
		 */
		public RegisterCustomerCompanyTask(S03_08_CustomerSettingActivity activity) {
			// Held weakly for the same reason as in LoadDataTask.
			this.activity = new WeakReference<S03_08_CustomerSettingActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * 初期化・進捗画面表示処理
		 */
		@Override
		protected void onPreExecute() {
			this.activity.get().showProgress(1);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * 送信処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// registerCustomerCompany returns false only for result codes that should end the
				// session. Exceptions are logged with a blank fallback for a null message, and
				// also lead to logout, with the registration logout message.
				if (!this.activity.get().registerCustomerCompany()) {
					return false;
				}
			} catch (final Exception e) {
				this.activity.get().log(Util.nullToBlank(e.getMessage()));
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.customer_setting_error_register_logout));
				return false;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * 処理結果UI反映処理
		 */
		@Override
		protected void onPostExecute(Boolean success) {

			// 登録に失敗した場合
			if (!success) {
				// On failure the progress is hidden before logging out with the stored alert.
				this.activity.get().hideProgress();
				this.activity.get().logoutWithAlertMessage();
			} else {
				this.activity.get().hideProgress();
				// A recoverable error leaves the generic registration error as the alert, which is
				// shown here, and the UUID stays blank, so the screen stays open. After success
				// sendCustomerCompany has already stored the UUID and name, so the result goes
				// straight back to the caller.
				this.activity.get().showAlertMessage();

				final boolean isSetCustomerCompanyItem = Util.nullToBlank(this.activity.get().selectedCustomerCompanyUUID).length() > 0;

				if (isSetCustomerCompanyItem) {
					final Intent intent = new Intent();
					intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID, this.activity.get().selectedCustomerCompanyUUID);
					intent.putExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME, this.activity.get().selectedCustomerCompanyName);
					this.activity.get().setResult(RESULT_OK, intent);
					this.activity.get().finish();
				}
			}
		}
	}

	/**
	 * 顧客企業情報登録
	 * 
	 * @return 結果・・・true,false
	 */
	private boolean registerCustomerCompany() {

		log("\u9867\u5ba2\u4f01\u696d\u60c5\u5831\u9001\u4fe1\u958b\u59cb");

		// Codes 2, 4, 6, 7 and 10 still return true, so the user stays on the screen with the
		// generic registration error. For example, 4 from used-up timeouts replaces any earlier
		// alert with that message. Other non-zero codes such as 9 and 12 return false and cause a
		// logout.
		int ret = sendCustomerCompany();
		if (ret == 0) {
			return true;
		} else if (ret == 10 || ret == 2 || ret == 4 || ret == 6
				|| ret == 7) {
			this.setAlertMessage(getString(R.string.customer_setting_error_register));
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 顧客企業情報送信
	 * 
	 * @return 成功・・・0, その他・・・失敗
	 */
	private int sendCustomerCompany() {

		final CRMRegisterObject registerRequest = new CRMRegisterObject();

		registerRequest.setWebServiceKey("ws_register_customer_company");

		final Map<String, String> params = new HashMap<String, String>();
		// The parameters are built before the network check, from the current field text and the
		// custom item rows. Custom item parameters are merged last, so a custom key equal to one
		// of the two name keys would replace that value.
		params.put("customer_company_name", Util.nullToBlank(this.customerCompanyNameEditText.getText().toString()));
		params.put("customer_company_name_kana", Util.nullToBlank(this.customerCompanyNameKanaEditText.getText().toString()));
		// カスタムアイテムを追加する
		params.putAll(createCustomItemServerParams(customItemLayout));

		registerRequest.setRequestParams(params);

		// 電波状況が悪い場合
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {

			// No alert is set here. registerCustomerCompany sets the generic registration error
			// for code 2.
			return 2;
		}

		// Each retry below resends the same request object with the same parameters.
		CRMJSONObject registerResponse = connectServer(registerRequest);

		// HTTPエラーの場合
		if (registerResponse.getHTTPStatusCode() == 503) {
			// As in the metadata load, maintenance is checked before timeouts and ends with a
			// logout message and code 12.
			this.setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}

		// 通信タイムアウトだった場合は設定回数まで再送する
		if (registerResponse.getError() != null && registerResponse.getError().getClass() == SocketTimeoutException.class) {
			int retry = 0;
			while ((registerResponse.getError() != null && registerResponse.getError().getClass() == SocketTimeoutException.class) && retry < getResources().getInteger(R.integer.connection_retry_count)) {
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				registerResponse = connectServer(registerRequest);
			}
			if (registerResponse.getError() != null && registerResponse.getError().getClass() == SocketTimeoutException.class) {
				// 再送しても失敗したのでエラーで処理を抜ける
				return 4;
			}
		}

		// Unlike the metadata load, parse errors and other errors set no message here. Code 6 gets
		// the generic registration alert later, while 9 logs out with whatever alert is already
		// stored.
		if (registerResponse.getError() != null && (registerResponse.getError().getClass() == JsonSyntaxException.class || registerResponse.getError().getClass() == IllegalStateException.class)) {
			return 6;
		} else if (registerResponse.getError() != null) {
			return 9;
		} else {
			// A non-success status shows the server message. That message survives only for 9,
			// because registerCustomerCompany overwrites it for 10.
			if (registerResponse.getStatus() != 100) {
				this.setAlertMessage(registerResponse.getMsg());
				if (registerResponse.getStatus() == 500 && registerResponse.getCode() == 1) {
					return 10;
				} else {
					return 9;
				}
			} else {

				// A success status without data counts as code 7, because no UUID can be read from
				// it.
				if (registerResponse.getData() == null || registerResponse.getData().size() == 0) {
					return 7;
				}

				// 登録した顧客企業UUIDを取得する
				final Map result = (Map) registerResponse.getData().get(0);
				this.selectedCustomerCompanyUUID = String.class.cast(result.get("CustomerCompanyUUID"));
				this.selectedCustomerCompanyName = this.customerCompanyNameEditText.getText().toString();
			}
		}
		return 0;
	}
}
