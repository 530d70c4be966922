/*
 * Shows one day's activity history as a list, filtered by a search date and an optional user, and
 * lets the user step a day back or forward, pick a date, pick a user, open a report, or hand the
 * search back to the calling screen. The search date is held as a UTC Date and converted to the
 * device time zone whenever it is shown or sent. Each date change starts a LoadHistoryListTask,
 * which calls getHistoryList on a background thread to fill loadedHistoryListData and return a
 * result code; onPostExecute on the UI thread then swaps that list into historyListData and
 * notifies HistoryListAdapter, which reads the field directly for every row. A user change only
 * clears hasHistoryLoaded, and onResendFinished reloads while that flag is false.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDatePickerFragment;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMUserGroupListActivity;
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
 * 履歴一覧画面
 */
public class S05_01_HistoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** 画面インスタンス状態保存キー */
	private static final String SAVE_STATE_KEY_SEARCH_DATE = "SAVE_STATE_KEY_HISTORY_LIST_SEARCH_DATE";
	/**
	 * The saved-state keys carry the search date, user UUID and user name across recreation;
	 * onSaveInstanceState writes them and onRestoreInstanceState reads them back.
	 */
	private static final String SAVE_STATE_KEY_SEARCH_USER_UUID = "SAVE_STATE_KEY_HISTORY_LIST_SEARCH_USER_UUID";
	private static final String SAVE_STATE_KEY_SEARCH_USER_NAME = "SAVE_STATE_KEY_HISTORY_LIST_SEARCH_USER_NAME";

	/** 選択日付保存用 */
	public static final String EXTRA_KEY_SEARCH_DATE ="com.jalnovan.android.HistoryListActiviy.SEARCH_DATE";

	/** 選択ユーザーUUID保存用 */
	public static final String EXTRA_KEY_SEARCH_USER_UUID = "com.jalnovan.android.HistoryListActiviy.SEARCH_USER_UUID";

	/** 選択ユーザー名保存用 */
	public static final String EXTRA_KEY_SEARCH_USER_NAME = "com.jalnovan.android.HistoryListActiviy.SEARCH_USER_NAME";

	/** 画面インスタンスUI項目 */
	private TextView dateTextView;
	private TextView userNameTextView;
	/**
	 * historyList is also passed as the inflation parent for rows in HistoryListAdapter.getView,
	 * and its empty view appears whenever the adapter reports zero rows.
	 */
	private ListView historyList;

	/** 画面インスタンスデータ */
	private List<Map<String, ?>> historyListData;		// 履歴データ
	/**
	 * Filled by getHistoryList on the background thread and swapped into historyListData in
	 * onPostExecute; a new list is made per load, so the list the adapter shows is never altered
	 * while a load runs.
	 */
	private List<Map<String, ?>> loadedHistoryListData;	// 取得タスクが作成し、onPostExecuteで反映する履歴データ
	/**
	 * Kept in UTC; convert with CRMDateTimeUtil.convertFromUTC before display or sending, and
	 * convertToUTC when a local date comes in from the picker.
	 */
	private Date selectedUTCDate;									// 選択日付
	private String selectedUserUUID;							// 選択ユーザーUUID
	private String selectedUserName;								// 選択ユーザー名
	/**
	 * Set true only after a successful load in onPostExecute and cleared when a new user is
	 * chosen; onResendFinished reloads only while it is false.
	 */
	private boolean hasHistoryLoaded = false;

	/** 画面インスタンスAdapter */
	private HistoryListAdapter historyListAdapter;

	/** 画面インスタンスAsyncTask */
	private LoadHistoryListTask loadHistoryListTask;	// 履歴データ取得用

	/**
	 * 画面生成時処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 親クラスの処理を呼び出す
		super.onCreate(savedInstanceState);
	}

	/**
	 * 画面再表示時処理
	 */
	@Override
	protected void onResume() {
		// 親クラスの処理を呼び出す
		super.onResume();
	}

	/**
	 * 画面停止時処理
	 */
	@Override
	protected void onStop() {
		// 親クラスの処理を呼び出す
		super.onStop();
	}

	/**
	 * 画面破棄(終了)時処理
	 */
	@Override
	protected void onDestroy() {
		// 親クラスの処理を呼び出す
		super.onDestroy();

		// AsyncTaskをキャンセルする
		if (loadHistoryListTask != null) {
			// Cancelling a pending load means AsyncTask does not deliver onPostExecute, so no list
			// or dialog work runs after the screen is destroyed.
			loadHistoryListTask.cancel(true);
		}
	}

	/**
	 * 該当Activity呼び出し後の結果受け取り
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 親クラスの処理を呼び出す
		super.onActivityResult(requestCode, resultCode, data);

		// 実行結果が「OK」の場合
		if (resultCode == RESULT_OK) {
			// ユーザー選択動作の戻りの場合
			if (requestCode == 1) {
				// 選択したユーザーを保持する
				selectedUserName= data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_NAME");
				// Request code 1 matches the one passed in onSettingButtonClicked; the extras are
				// read by literal key strings, so they must match the keys the user selection
				// screen puts in its result.
				selectedUserUUID= data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_UUID");

				// 検索ユーザー名項目の表示する
				if (Util.nullToBlank(selectedUserName).length() > 0) {
					// A non-empty name is shown; otherwise the not-selected label is, the same
					// rule as initUI and onRestoreInstanceState. The list is not reloaded here;
					// clearing hasHistoryLoaded below defers the reload to onResendFinished.
					userNameTextView.setText(selectedUserName);
				} else {
					userNameTextView.setText(getText(R.string.history_list_user_not_selected));
				}

				// 履歴データ再ロード対象とする
				hasHistoryLoaded = false;
			}
		}
	}

	/**
	 * 画面状態保存時処理
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 親クラスの処理を呼び出す
		super.onSaveInstanceState(outState);

		// 現在画面状態を退避する
		outState.putSerializable(SAVE_STATE_KEY_SEARCH_DATE, selectedUTCDate);
		outState.putString(SAVE_STATE_KEY_SEARCH_USER_UUID, selectedUserUUID);
		outState.putString(SAVE_STATE_KEY_SEARCH_USER_NAME, selectedUserName);
	}

	/**
	 * 画面状態復元時処理
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 親クラスの処理を呼び出す
		super.onRestoreInstanceState(savedInstanceState);

		// 現在画面状態を復元する
		selectedUTCDate = 	(Date)savedInstanceState.getSerializable(SAVE_STATE_KEY_SEARCH_DATE);
		// Restores the date first and redraws its label from it; this requires dateTextView and
		// userNameTextView to be bound already, and any search values set earlier are overwritten
		// by the saved ones.
		dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()))));
		selectedUserUUID = savedInstanceState.getString(SAVE_STATE_KEY_SEARCH_USER_UUID);
		selectedUserName = savedInstanceState.getString(SAVE_STATE_KEY_SEARCH_USER_NAME);
		userNameTextView.setText(Util.nullToBlank(selectedUserName).length() > 0 ? selectedUserName : getText(R.string.history_list_user_not_selected));
	}

	/**
	 * 再送処理後処理(自動ログイン実行後処理)
	 */
	@Override
	protected void onResendFinished() {
		// 親クラス処理を実行する
		super.onResendFinished();

		// 履歴データが取得されていない場合
		if(!hasHistoryLoaded){
			// 履歴データを再取得する
		loadHistoryListTask = new LoadHistoryListTask(this);
		// Runs after the base class finishes its resend or automatic login step. initUI starts no
		// load itself, so without a date action the list is first filled here, and a user change
		// is applied here too.
		loadHistoryListTask.execute();
	}
	}

	/**
	 * 表示初期化
	 */
	@Override
	protected void initUI() {

		// 親クラスの処理を呼び出す
		super.initUI();

		// レイアウトを各画面用のものに切り替える
		setContentView(R.layout.activity_05_01_history_list);

		// 画面項目を取得する
		dateTextView = (TextView) findViewById(R.id.history_list_text_date);
		userNameTextView = (TextView) findViewById(R.id.history_list_text_user_name);
		historyList= (ListView) findViewById(R.id.history_list_history);

		// 前画面で保持した選択情報を取得する
		selectedUTCDate = (Date)this.getIntent().getSerializableExtra(EXTRA_KEY_SEARCH_DATE);
		// The starting search comes from the launching intent under the EXTRA_KEY constants of
		// this class.
		selectedUserUUID = getIntent().getStringExtra(EXTRA_KEY_SEARCH_USER_UUID);
		selectedUserName = getIntent().getStringExtra(EXTRA_KEY_SEARCH_USER_NAME);

		// 選択日付をフォーマットする
		Date currentLocalDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
		// The UTC search date is shifted to the current time zone before formatting, so the label
		// shows the local calendar day.
		dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(currentLocalDate)));

		// 検索ユーザー名項目の表示する
		if (Util.nullToBlank(selectedUserName).length() > 0) {
			userNameTextView.setText(selectedUserName);
		} else {
			userNameTextView.setText(getText(R.string.history_list_user_not_selected));
		}

		// 記録がありませんの表示を設定する
		historyList.setEmptyView(findViewById(R.id.history_list_no_history));

		// Adapterを初期化する
		historyListAdapter = new HistoryListAdapter(this);

		// ListViewに対して adapterを設定する
		historyList.setAdapter(historyListAdapter);

		// ListViewに対してclick listenerを登録する
		historyList.setOnItemClickListener(this);

		// 画面メニューのActionBarとレイアウトを初期化する
		DrawerLayout mainLinearLayout = (DrawerLayout) findViewById(R.id.history_list_menu_layout);
		initMenu(mainLinearLayout);
	}

	/**
	 * アクションバー左ボタンをメニューボタンにする
	 */
	@Override
	protected void setActionBarLeftButton() {
		// メニューボタンを設定する
		setActionBarLeftMenuButton();
	}

	/**
	 * アクションバー右ボタンを地図表示ボタンにする
	 */
	@Override
	protected void setActionBarRightButton() {
		// アクションバーに「地図表示」ボタンを設定する
		Button rightButton = (Button)findViewById(R.id.common_action_bar_button_right);
		// The map button hands the current search back as this screen's result and closes the
		// screen instead of starting the map screen; the intent's class target only carries the
		// extras.
		rightButton.setBackgroundResource(R.drawable.ic_map);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent historyMapIntent = new Intent(S05_01_HistoryListActivity.this, S05_02_HistoryMapActivity.class);
				// These key strings belong to the map screen's extras, not to this class's
				// EXTRA_KEY constants; onBackPressed sends the same three values under the same
				// keys.
				historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_DATE", selectedUTCDate);
				historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_UUID", selectedUserUUID);
				historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_NAME", selectedUserName);
				setResult(RESULT_OK, historyMapIntent);
				finish();
			}
		});
	}

	/**
	 * 選択された日付を処理する
	 */
	@Override
	protected void datePickerCallBack(Date pickerValue) {
		// 選択日付をフォーマットする
		dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(pickerValue)));
		// The picker delivers a local date: it is shown as is and stored only after conversion to
		// UTC, the reverse of what initUI does.
		selectedUTCDate = CRMDateTimeUtil.convertToUTC(pickerValue, CRMDateTimeUtil.getCurrentTimeZoneString());

		// 履歴データを取得する
		loadHistoryListTask = new LoadHistoryListTask(this);
		// Every date change reloads at once, whatever hasHistoryLoaded holds.
		loadHistoryListTask.execute();
	}

	/**
	 * 「戻る」ボタン押下時処理
	 */
	@Override
	public void onBackPressed() {
		// 地図表示画面に切り替える
		Intent historyMapIntent = new Intent(this, S05_02_HistoryMapActivity.class);
		historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_DATE", this.selectedUTCDate);
		historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_UUID", this.selectedUserUUID);
		historyMapIntent.putExtra("com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_NAME", this.selectedUserName);
		// The result is set before super.onBackPressed so it is already in place if that call
		// finishes the screen.
		setResult(RESULT_OK, historyMapIntent);

		// 親クラスの処理を呼び出す
		super.onBackPressed();
	}

	/**
	 * 履歴選択押下時処理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id){
		// 選択されたレポートのレポートUUIDを取得する
		if (historyListData != null && historyListData.size() >= position) {
			// Each row map carries its report's UUID under ReportUUID, which the detail screen
			// receives as its REPORT_UUID extra.
			String reportUUID = Util.nullToBlank((String) historyListData.get(position).get("ReportUUID"));

			// 履歴詳細画面に切り替える
			Intent reportDetailIntent = new Intent(this, S02_05_ReportDetailActivity.class);
			reportDetailIntent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
			startActivity(reportDetailIntent);
		}
	}

	/**
	 * 日付クリック時処理
	 */
	public void onDateTextClicked(View v) {
		// 現在日付を取得する
		Date currentLocalDate = CRMDateTimeUtil.getCurrentDate();

		// 選択済みの対象日付を取得する
		Date nextScheduleStartDate = this.selectedUTCDate;
		// 選択済みの日付が存在する場合
		if (nextScheduleStartDate != null) {
			// ローカル日付に変換する
			currentLocalDate =  CRMDateTimeUtil.convertFromUTC(nextScheduleStartDate, CRMDateTimeUtil.getCurrentTimeZoneString());
		}

		// 日付選択用ダイアログを生成する
		//　日付選択時処理(datePickerCallBack)、入力必須に設定
		CRMDatePickerFragment nextScheduleStartDatePicker = new CRMDatePickerFragment();
		nextScheduleStartDatePicker.setActivity(new WeakReference<BaseActivity>(this));
		nextScheduleStartDatePicker.setRequiredFlag(true);
		// The picker holds this screen only weakly and requires a value; its default is today's
		// date from getCurrentDate when no search date is held, otherwise the held UTC date
		// shifted to local time.
		nextScheduleStartDatePicker.setDefaultDate(currentLocalDate);
		nextScheduleStartDatePicker.show(getFragmentManager(), "");
	}

	/**
	 * 前日ボタン押下時処理
	 */
	public void onPrevButtonClicked(View v) {
		// 検索日付を前日にする
		selectedUTCDate.setTime(selectedUTCDate.getTime() - 86400000L);

		// 選択日付をフォーマットする
		Date currentLocalDate =  CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
		// The held UTC instant was moved back by 86,400,000 ms, one 24-hour day (a stored time of
		// 172,800,000 becomes 86,400,000), by mutating the same Date object; it is then
		// redisplayed in local time.
		dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(currentLocalDate)));

		// 履歴データを取得する
		loadHistoryListTask = new LoadHistoryListTask(this);
		// Each step starts a fresh task and the field keeps only the newest one, which is the one
		// onDestroy cancels.
		loadHistoryListTask.execute();
	}

	/**
	 * 翌日ボタン押下時処理
	 */
	public void onNextButtonClicked(View v) {
		// 検索日付を翌日にする
		selectedUTCDate.setTime(selectedUTCDate.getTime() + 86400000L);

		// 選択日付をフォーマットする
		Date currentLocalDate =  CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
		// Mirror of onPrevButtonClicked: the UTC instant was moved forward by 86,400,000 ms before
		// this redisplay and reload.
		dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(currentLocalDate)));

		// 履歴データを取得する
		loadHistoryListTask = new LoadHistoryListTask(this);
		loadHistoryListTask.execute();
	}

	/**
	 * Select Userクリック時処理
	 */
	public void onSettingButtonClicked(View v) {
		// ユーザー選択画面に切り替える
		Intent userGroupIntent = new Intent(this, CRMUserGroupListActivity.class);
		// Request code 1 is what onActivityResult checks to recognise the user choice coming back.
		startActivityForResult(userGroupIntent, 1);
	}

	/**
	 * 履歴データ取得処理
	 */
	private boolean loadHistoryList() {

		// Runs on the background thread from LoadHistoryListTask.doInBackground and reduces
		// getHistoryList's result code to success or failure.
		log("履歴データ取得開始");

		// 履歴データ取得処理を実行する (webAPI実行）
		int getHistoryResult = getHistoryList();

		// 結果が正常の場合
		if (
			   getHistoryResult == 0
			|| getHistoryResult == 7
			|| getHistoryResult == 8
			|| getHistoryResult == 4
			|| getHistoryResult == 2
			|| getHistoryResult == 6
			|| getHistoryResult == 10
		) {
			// Codes 0 (rows), 7 (no rows), 8 (no-data or excess toast), 10 (status 500 with code
			// 1), 2 (no network), 4 (timeout after retries) and 6 (parse error) count as success,
			// so the list is redrawn and any toast or alert shown; codes 9 and 12 make
			// onPostExecute log out.
			return true;
		}

		// 処理結果を返却する
		return false;
	}

	/**
	 * 履歴データを取得する
	 * @return int 処理結果コード
	 */
	private int getHistoryList() {
		// On any early return this list stays empty, and for the success codes that empty list
		// replaces the one on screen.
		loadedHistoryListData = new ArrayList<Map<String, ?>>();

		// ネットワーク未接続の場合
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			// 接続エラーメッセージを格納する
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			// Code 2 sends no request; the empty list and the alert are shown through the success
			// path.
			return 2;
		}

		// 送信パラメータを生成する
		CRMRegisterObject httpRequest = new CRMRegisterObject();
		httpRequest.setWebServiceKey("ws_get_report_list");

		// 選択日付をフォーマットする
		String searchDate = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()));
		// The search date is sent as the local day shown. The app time zone is sent with it so
		// the server can place the day.
		Map<String, String> requestParameter = new HashMap<String, String>();
		requestParameter.put("target_day", Util.nullToBlank(searchDate));
		requestParameter.put("time_zone", Util.nullToBlank(CRMDateTimeUtil.getCurrentTimeZoneString()));
		requestParameter.put("user_uuid", Util.nullToBlank(selectedUserUUID));
		httpRequest.setRequestParams(requestParameter);

		// サーバー通信を実行する
		CRMJSONObject response = connectServer(httpRequest);

		// 503:メンテナンス中の場合
		if (response.getHTTPStatusCode()== 503) {
			// ログアウトメッセージを設定する
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			// 503 is checked before timeouts or data, and code 12 is outside loadHistoryList's
			// success set, so maintenance always ends in logout.
			return 12;
		}

		// タイムアウトの場合
		if (response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {

			// リトライする
			int connectionRetryCount = 0;
			// Only SocketTimeoutException triggers retries, matched by exact class. With
			// connection_retry_count at 3 the request goes out at most four times, once above and
			// three times here, stopping as soon as a response is not a timeout.
			while (
				   response.getError() != null
				&& response.getError().getClass() == SocketTimeoutException.class
				&& connectionRetryCount < getResources().getInteger(R.integer.connection_retry_count)
			) {
				connectionRetryCount += 1;
				log(String.format(Locale.JAPANESE, "retry:%d",connectionRetryCount));
				// The same request object, with the same parameters, is resent on each retry.
				response = connectServer(httpRequest);
			}

			// 依然としてタイムアウトの場合
			if (response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
				// データが取得できなかったエラーを設定して返却する
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.history_list_error_history_data));
				// Code 4 counts as success in loadHistoryList, so the screen shows an empty list
				// with this alert instead of logging out.
				return 4;
			}
		}

		// 履歴データが存在する範囲でデータを設定する
		for (Map<String, ?> responseDataRow : Util.nullToEmptyTypeList(response.getData())) {
			// Rows are copied before the error and status checks, so they stay in
			// loadedHistoryListData even when a later check returns 6, 8 or 10, and those codes
			// let them be shown. Null or empty row maps are skipped and do not count toward the
			// limit.
			if (responseDataRow != null && responseDataRow.size() > 0) {
				loadedHistoryListData.add(responseDataRow);
			}

			// 最大処理件数を超えた場合、レコードを取得しない
			if (loadedHistoryListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
				// The limit is checked after each row, so at most max_response_row_number rows are
				// kept; with a limit of 100 and 150 rows, the first 100 are kept and, if no
				// earlier check returns, the excess check below returns 8.
				break;
			}
		}

		// JSONデータ解析エラーの場合
		if (response.getError() != null
			&& (response.getError().getClass() == JsonSyntaxException.class
					|| response.getError().getClass() == IllegalStateException.class)
		) {
			// データが取得できなかったエラーを設定して返却する
			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.history_list_error_history_data));
			// Only an exact JsonSyntaxException or IllegalStateException gives code 6; since 6 is
			// a success code, rows read before the failure are still displayed with the alert.
			return 6;
		}

		// 通信異常の場合
		if (response.getError() != null) {
			// 通信異常ログアウトメッセージを設定して返却する
			setAlertMessage(getString(R.string.communication_error_logout));
			// Any other error class ends as code 9, which makes onPostExecute log out showing this
			// alert.
			return 9;
		}

		// ステータスコードがSuccess以外の場合
		if (response.getStatus() != 100) {
			// レスポンスから取得したエラーメッセを設定する
			setAlertMessage(response.getMsg());
			// Status 100 means success here; any other status shows the server's message, and only
			// status 500 with code 1 stays on screen as code 10, while the rest log out as 9.
			if (  response.getStatus() == 500
				&& response.getCode() == 1
				) {
				return 10;
			}

			// 予想外エラーは、ログアウトメッセージとして設定する
			return 9;
		}

		// 対象の履歴データが存在しない場合
		if (response.getCode() == 1) {

			// エラーメッセージを表示する
			setToastMessage(response.getMsg());
			// With status 100, code 1 means no matching history, so the server's message becomes a
			// toast rather than an alert.
			return 8;
		}

		// データが制限件数を超えた場合、取得しない
		if (response.getData() != null && response.getData().size() > getResources().getInteger(R.integer.max_response_row_number))
		{
			// データ取得過多エラーメッセージを設定する
			setToastMessage(String.format(
					getString(R.string.toast_warning_excess_data),
					getString(R.string.history_list_error_history_data),
					getResources().getInteger(R.integer.max_response_row_number))
			);
			// The excess check uses the raw response size, which can be larger than the kept rows;
			// the toast fills its placeholders with the history label and the row limit, and the
			// kept rows are still shown.
			return 8;
		}

		// データが登録されていない場合
		if (response.getData() == null || response.getData().size() == 0) {
			// データ取得０件の場合、トーストを表示しない
			return 7;
		}

		// 処理成功の戻り値を返却する
		return 0;
	}

	/**
	 * 履歴データ取得タスク
	 *
	 */
	private static class LoadHistoryListTask extends AsyncTask<Void,Void,Boolean> {

		// 実行画面
		private final WeakReference<S05_01_HistoryListActivity> activity;

		/**
		 * コンストラクタ
		 * @param activity 実行画面
		 */
		public LoadHistoryListTask(S05_01_HistoryListActivity activity)
		{
			// 継承元クラス初期化
			super();

			// 画面領域を設定する
			this.activity = new WeakReference<S05_01_HistoryListActivity>(activity);
		}

		/**
		 * 実行前処理
		 */
		@Override
		protected void onPreExecute() {
			// 実行中ダイアログを表示する
			this.activity.get().showProgress(0);
		}

		/**
		 * 業務処理実行
		 * @param params 未使用
		 * @return Boolean: バックグランドの処理結果
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			// 履歴データを取得する
			try {
				// Any exception from the load is logged and turned into the logout alert, ending
				// in the same failure path as codes 9 and 12.
				if (this.activity.get().loadHistoryList()) {
					// 成功を返却する
					return true;
				}
			}
			// Androidシステムエラー処理
			catch (Exception ex) {
				// 例外メッセージを出力する
				this.activity.get().log(ex.getMessage());

				// ログアウトメッセージを設定する
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
			}

			// 処理失敗を返却する
			return false;
		}

		/**
		 * 履歴一覧描画処理
		 * @param success バックグランドの処理結果
		 */
		@Override
		protected void onPostExecute(final Boolean success) {

			// 業務が失敗の場合、
			if (!success) {
				// 実行中ダイアログを非表示にする
				this.activity.get().hideProgress();

				// ログアウトを実行する
				this.activity.get().logoutWithAlertMessage();
				// On failure the displayed list is left as it was, and logoutWithAlertMessage uses
				// whichever message the load stored.
				return;
			}

			// 取得済に変更する
			this.activity.get().hasHistoryLoaded = true;

			// 履歴一覧を再描画する
			this.activity.get().historyListData = this.activity.get().loadedHistoryListData;
			// The adapter reads historyListData on every call, so swapping the reference before
			// notifyDataSetChanged is what makes the new rows appear.
			this.activity.get().historyListAdapter.notifyDataSetChanged();;

			// 実行中ダイアログを非表示にする
			this.activity.get().hideProgress();
			// Toast and alert are shown only after the progress dialog closes; which one has
			// content follows from the result code, for example code 8 sets a toast and code 4 an
			// alert.
			this.activity.get().showToastMessage();		// Toastメッセージ表示
			this.activity.get().showAlertMessage();	// アラートメッセージ表示
		}
	}

	/**
	 * 描画データアダプター
	 *
	 */
	private static class HistoryListAdapter extends BaseAdapter {

		// 実行画面
		private final WeakReference<S05_01_HistoryListActivity> activity;

		/**
		 * コンストラクタ
		 * @param activity 実行画面
		 */
		public HistoryListAdapter(S05_01_HistoryListActivity activity)
		{
			// 継承元クラス初期化
			super();

			// クラス情報を取得する
			this.activity = new WeakReference<S05_01_HistoryListActivity>(activity);
		}

		/**
		 * 履歴データ件数返却
		 * @return int 履歴データ件数
		 */
		@Override
		public int getCount() {
			// 描画用データが設定されていない場合、
			if (activity.get().historyListData == null) {
				// Zero rows before the first load lets the ListView show the empty view set in
				// initUI.
				return 0;
			}
			return activity.get().historyListData.size();
		}

		/**
		 * 該当履歴返却
		 * @return Object 該当履歴データ（マップ）
		 */
		@Override
		public Object getItem(int position) {
			// 描画用データが設定されていない場合、
			if (activity.get().historyListData == null) {
				return null;
			}
			// ListView asks only for positions below getCount, so no range check is made here.
			return activity.get().historyListData.get(position);
		}

		/**
		 * 該当履歴IDと連動する
		 * @return long 該当履歴データのインデックス番号
		 */
		@Override
		public long getItemId(int position) {
			// The row index doubles as its id, so the id passed to onItemClick equals the
			// position.
			return position;
		}

		/**
		 * 該当履歴Viewデータ返却
		 * @return View 履歴一覧画面の一行表示用View
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 履歴行が設定されていない場合、
			if (convertView == null) {
				// 履歴一覧行用共通ViewobjectをXMLから生成する
				convertView = LayoutInflater.from(activity.get()).inflate(
						R.layout.activity_common_history_list_row,
						activity.get().historyList, false);
			}

			// 該当履歴データを取得する
			Map<String, ?> part = (Map<String, ?>)getItem(position);

			// 開始日時をフォーマットする
			Date localStartTime = CRMDateTimeUtil.convertFromUTC(
					CRMDateTimeUtil.getDateTimeFromString( (String)part.get("StartedAt")),
					(String)part.get("StartedAtTZ")
			);

			// 終了日時をフォーマットする
			Date localEndTime = CRMDateTimeUtil.convertFromUTC(
					CRMDateTimeUtil.getDateTimeFromString( (String)part.get("FinishedAt")),
					(String)part.get("FinishedAtTZ")
			);

			// 開始終了日時を生成する
			((TextView) convertView.findViewById(R.id.common_history_list_text_date))
				.setText(String.format(
					Locale.JAPANESE,
					"%s %s 〜 %s %s",
					Util.nullToBlank(CRMDateTimeUtil.getDateString(localStartTime)),
					Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(localStartTime)),
					Util.nullToBlank(CRMDateTimeUtil.getDateString(localEndTime)),
					Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(localEndTime))
				));

	        // タイトルを生成する
			((TextView) convertView.findViewById(R.id.common_history_list_text_action))
			.setText(Util.nullToBlank((String) part.get("ReportTypeName")));

			// 活動アイコンを表示する
			String actionIconName = String.format(
				Locale.JAPANESE,
				"common_icon_%d",
				Util.toNumber(part.get("ColorId")).intValue()
			);
			((ImageView) convertView.findViewById(R.id.common_history_list_image_action)).setBackgroundResource(
				activity.get().getResources().getIdentifier(
					actionIconName,
					"drawable",
					activity.get().getPackageName()
				)
			);

			// 画像
			ImageView imageFlagImageView = (ImageView) convertView.findViewById(R.id.common_history_list_image_photo);
			// Rows are recycled, so each flag icon is set in both branches; INVISIBLE keeps the
			// icon's space so rows stay aligned. The photo icon shows only when ImageFlag converts
			// to 1.
			if (Util.toNumber(part.get("ImageFlag")).intValue() == 1) {
				imageFlagImageView.setVisibility(View.VISIBLE);
			} else {
				imageFlagImageView.setVisibility(View.INVISIBLE);
			}

			// ＴＯＤＯ
			ImageView todoFlagImageView = (ImageView) convertView.findViewById(R.id.common_history_list_image_todo);
			if (Util.nullToBlank((String) part.get("ToDoUUID")).length() > 1) {
				todoFlagImageView.setVisibility(View.VISIBLE);
			} else {
				todoFlagImageView.setVisibility(View.INVISIBLE);
			}

	        // エントリ者名を表示する
			((TextView) convertView.findViewById(R.id.common_history_list_text_name))
			.setText(CRMSystemPropertyUtil.getReporterName(part));

	        // コメントを表示する
			TextView commentView = (TextView) convertView.findViewById(R.id.common_history_list_text_comment);
			// Whether the comment has text decides both its content and the height of its view.
			String comment = (String)part.get("Comment");

			// コメントがNOT NULLの場合
			if (comment != null && comment.length() != 0) {
				commentView.setText(comment);
				// Height is reset in both branches because a recycled row may arrive collapsed
				// from an earlier row that had no comment.
				commentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				commentView.setText("");
				// Height 0 collapses the comment view for rows without text, so no blank gap is
				// left under the row.
				commentView.getLayoutParams().height = 0;
			}

		    // 緑色背景を表示する
			convertView.setBackgroundColor(
					ContextCompat.getColor(
						activity.get().getApplicationContext(),
						R.color.background_green
					)
			);

			// Every row gets the same green background, set on each call so a recycled view never
			// keeps a different one.
			return convertView;
		}
	}

}
