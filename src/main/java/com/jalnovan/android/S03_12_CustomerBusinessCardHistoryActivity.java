/*
 * Shows one customer person's business-card history and opens a preview dialog when a card image
 * is tapped. initUI reads the person UUID from the intent and binds the ListView to an adapter
 * that reads businessesCardListData. Each onResendFinished starts BusinessesCardListTask, which
 * clears the shown list and runs loadBusinessesCardList in the background. That calls
 * getBusinessesCardList to request the cards for the UUID and build both row maps and a list of
 * front and back picture UUIDs in the same order. onPostExecute swaps in the new rows and
 * refreshes the adapter, or logs out on failure. Each row image carries its position as a tag, and
 * onClick uses it to open the S03_13 preview at that card.
 */
package com.jalnovan.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnovan.android.common.CRMBusinessCardPreviewInfo;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 顧客名刺履歴画面処理
 * 「接点活動の顧客ではなく顧客個人を示す。」
 */
public class S03_12_CustomerBusinessCardHistoryActivity extends CustomBaseActivity implements View.OnClickListener {

	/**
	 * 顧客個人UUID取得用インテント値キー
	 */
	public static final String EXTRA_KEY_CUSTOMER_PERSON_UUID = "com.jalnovan.android.S03_12_CustomerBusinessCardHistoryActivity.CUSTOMER_PERSON_UUID";

	private ListView businessCardList;

	/**
	 * Taken from EXTRA_KEY_CUSTOMER_PERSON_UUID in initUI and sent unchanged as "customer_uuid".
	 */
	private String selectedCustomerPersonUUID;

	private List<Map<String, ?>> businessesCardListData; //名刺リストデータ
	private List<Map<String, ?>> loadedBusinessesCardListData; //読み込みタスクが取得し、一覧へ未反映の名刺リストデータ
	/**
	 * Built directly during the background load, with one entry per kept row in row order. A row
	 * position is therefore also an index into this list.
	 */
	private ArrayList<CRMBusinessCardPreviewInfo> businessCardPreviewInfoList;
	private BusinessesCardListAdapter businessesCardListAdapter;

	/**
	 * Held so onDestroy can cancel it. Each onResendFinished replaces it.
	 */
	private BusinessesCardListTask businessesCardListTask;

	/*****************************************************
	 * 「ライフサイクル処理」
	 ****************************************************** */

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

		// 非同期処理の停止
		if (businessesCardListTask != null) {
			// cancel(true) may interrupt the request. Under the AsyncTask contract, onPostExecute
			// is skipped after cancellation.
			businessesCardListTask.cancel(true);
		}

	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();

		// 名刺リストの表示
		businessesCardListTask = new BusinessesCardListTask(this);
		// There is no already-loaded guard, so every call re-fetches the whole history.
		businessesCardListTask.execute();

	}

	/*****************************************************
	 * initUI
	 ****************************************************** */
	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_03_12_customer_business_card_history);

		// 「定数」の設定
		this.businessCardList = (ListView) findViewById(R.id.customer_business_card_history_list);

		// アクションバータイトルの設定
		setActionBarTitle(getString(R.string.customer_business_card_history_title));

		// リストの選択項目を取得
		this.selectedCustomerPersonUUID = getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_PERSON_UUID);

		// 「アダプタ」の設定
		this.businessesCardListAdapter = new BusinessesCardListAdapter(this);
		// The adapter reads the activity's fields through a weak reference, so swapping the list
		// and notifying it is enough to refresh the rows.
		this.businessCardList.setAdapter(businessesCardListAdapter);

	}

	/*****************************************************
	 * 名刺履歴リスナー(名刺ごとリスナー)
	 ****************************************************** */
	@Override
	public void onClick(View v) {
		// 「名刺プレビュー」に移動
		S03_13_CustomerBusinessCardPreviewActivity dialog = new S03_13_CustomerBusinessCardPreviewActivity();
		dialog.setBusinessCardPreviewInfoFlag(S03_13_CustomerBusinessCardPreviewActivity.BusinessCardPreviewInfoFlag.FLAG_UUID);
		dialog.setBusinessCardPreviewInfoList(businessCardPreviewInfoList);
		// The tag is the Integer row position set in getView. Because the preview list is in row
		// order, this index opens the tapped card, with the whole list passed so the dialog can
		// move between cards.
		dialog.setBusinessCardFirstIndex((Integer) v.getTag());
		dialog.show(getSupportFragmentManager(), S03_13_CustomerBusinessCardPreviewActivity.class.getSimpleName());

	}


	/*****************************************************
	 *  名刺リスト取得タスク(非同期)
	 ****************************************************** */

	private static class BusinessesCardListTask extends AsyncTask<Void, Void, Boolean> {

		// AsyncTaskから Activity を参照したい場合に利用する参照（WeakReference)フィールド
		private final WeakReference<S03_12_CustomerBusinessCardHistoryActivity> activity;

		public BusinessesCardListTask(S03_12_CustomerBusinessCardHistoryActivity activity) {
			this.activity = new WeakReference<S03_12_CustomerBusinessCardHistoryActivity>(activity);
		}

		@Override
		protected void onPreExecute() {

			// Cleared before the load, so getCount returns 0 until onPostExecute assigns the new
			// rows.
			this.activity.get().businessesCardListData = null;
			// 読み込み中ダイアログの表示
			this.activity.get().showProgress(0);

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// リスト読み込み
			try {
				return this.activity.get().loadBusinessesCardList();
			} catch (Exception e) {
				this.activity.get().log(e.getMessage());
				// Any exception thrown during the load becomes false with the logout alert, which
				// sends onPostExecute down the logout path.
				this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// 読み込み失敗時の処理 ログアウト
			if (!result) {
				// On failure the displayed list stays null, because onPreExecute cleared it.
				this.activity.get().hideProgress();
				this.activity.get().logoutWithAlertMessage();
				return;
			}

			// AdapterのnotifyDataSetChanged で一覧を更新
			this.activity.get().businessesCardListData = this.activity.get().loadedBusinessesCardListData;
			// Notified right after the swap on the UI thread, so the adapter sees only fully built
			// rows.
			this.activity.get().businessesCardListAdapter.notifyDataSetChanged();

			this.activity.get().hideProgress();
			// トーストが設定されていた場合、ここでトーストを出力
			this.activity.get().showToastMessage();
			this.activity.get().showAlertMessage();

		}

	}

	/*****************************************************
	 *  名刺リスト取得処理
	 ****************************************************** */
	private boolean loadBusinessesCardList() {

		// 処理を継続できる結果の場合のみ成功とする
		log("名刺履歴データ取得開始");
		// Only codes 0, 2, 4, 6, 7, 8 and 10 count as success; any other code, such as 9 or 12,
		// makes the task log out.
		int errorType = getBusinessesCardList();

		return (errorType == 0
				|| errorType == 7
				|| errorType == 8
				|| errorType == 4
				|| errorType == 2
				|| errorType == 6
				|| errorType == 10);

	}

	private int getBusinessesCardList() {

		this.loadedBusinessesCardListData = new ArrayList<Map<String, ?>>();
		// Both lists are recreated on every call, so rows and previews are replaced rather than
		// appended. An early return leaves them empty.
		this.businessCardPreviewInfoList = new ArrayList<CRMBusinessCardPreviewInfo>();

		// 通信環境チェック
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			// 2 is accepted, so the list shows empty with the bad-reception alert.
			return 2;
		}

		// ServerのWebServiceに接続する
		CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
		// WebServiceKeyの設定
		crmRegisterObject.setWebServiceKey("ws_get_business_card_list");

		Map<String, Object> requestParam = new HashMap<String, Object>();

		//対象顧客
		requestParam.put("customer_uuid", selectedCustomerPersonUUID);
		// The sort order "relation" is sent on every request.
		requestParam.put("order", "relation");

		// 中身をセット
		crmRegisterObject.setRequestParams(requestParam);

		// ServerのWebServiceに接続
		CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);

		// HttpResponseStatusが503の場合はメンテナンス中のメッセージを帰す
		if (crmJsonObject.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			// 12 is not accepted, so the task logs out with the maintenance text set through
			// setLogoutMessage.
			return 12;
		}

		// TimeOutの場合リトライ
		if ((crmJsonObject.getError() != null) && (crmJsonObject.getError().getClass() == SocketTimeoutException.class)) {

			// At most connection_retry_count extra requests follow the first timeout. The rows are
			// built below from the last response.
			int count = 0;
			// リトライ処理
			while ((crmJsonObject.getError() != null)
					&& (crmJsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (count < getResources().getInteger(R.integer.connection_retry_count))) {
				// The first timeout is followed by up to connection_retry_count more requests, and
				// the loop stops once a response is not a timeout. The class match is exact, so
				// subclasses of SocketTimeoutException do not count.
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count));
				//HTTPSサーバアクセス
				crmJsonObject = connectServer(crmRegisterObject);
			}
			// TimeOutの場合エラーメッセージセット
			if ((crmJsonObject.getError() != null)
					&& (crmJsonObject.getError().getClass() == SocketTimeoutException.class)) {
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.todo_list_error_todo_data)); // TODO 他端末ログイン以外のエラーが出力された時もTODOデータ取得時のエラーとする
				return 4;
			}
		}

		// 取得結果を分解しlistに格納 データ数の確認
		for (Map<String, ?> data : Util.nullToEmptyTypeList(crmJsonObject.getData())) {
			if (data != null && data.size() > 0) {
				// The row and its preview info are added together, which keeps both lists the same
				// length. Missing picture UUIDs are passed through Util.nullToBlank.
				this.loadedBusinessesCardListData.add(data);

				//名刺データ格納
				CRMBusinessCardPreviewInfo crmBusinessCardPreviewInfo = new CRMBusinessCardPreviewInfo();
				crmBusinessCardPreviewInfo.setFrontPictureUUID(Util.nullToBlank((String) data.get("FrontPictureUUID")));
				crmBusinessCardPreviewInfo.setBackPictureUUID(Util.nullToBlank((String) data.get("BackPictureUUID")));
				businessCardPreviewInfoList.add(crmBusinessCardPreviewInfo);

			} else {
				// Null or empty maps are skipped before the limit check, so they never count
				// toward the row limit.
				continue;
			}

			// 件数が多い場合は break
			if (this.loadedBusinessesCardListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
				// Stops once max_response_row_number rows are kept. The overflow branch below
				// compares the server's full count against the same limit.
				break;
			}
		}

		// その他の通信エラーの場合
		if ((crmJsonObject.getError() != null)) {

			// json変換系のエラーの場合
			if ((crmJsonObject.getError().getClass() == JsonSyntaxException.class)
					|| (crmJsonObject.getError().getClass() == IllegalStateException.class)) {

				// json変換エラー
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.todo_list_error_todo_data));
				// 6 is accepted, so any rows built above are still shown with this alert.
				return 6;
			} else {
				// 強制ログアウトとする
				setAlertMessage(getString(R.string.communication_error_logout));
				// 9 is rejected, so the task logs out with this alert.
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
				// その他のAPI固有のエラーの場合
				return 9;
			}
		} else if (crmJsonObject.getCode() == 1) {
			// APIで解決可能なエラーの場合エラーメッセージを出力
			setToastMessage(crmJsonObject.getMsg());
			// A success status with code 1 returns 8 and shows the server message as a toast.
			return 8;
		} else if (crmJsonObject.getData() != null
				&& crmJsonObject.getData().size() > (getResources().getInteger(R.integer.max_response_row_number))) {
			// データ件数が 多すぎる場合
			String message = getString(R.string.todo_list_error_todo_data);
			// For example, with a limit of 100 and 150 server rows, 100 rows are shown with this
			// toast.
			setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
					message,
					getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		} else if (crmJsonObject.getData() == null
				|| crmJsonObject.getData().size() == 0) {
			// 名刺履歴が0件の場合
			return 7;
		} else {
			// 名刺リスト取得終了(正常）
			return 0;
		}
	}

	/*****************************************************
	 *  名刺リストAdapter
	 ****************************************************** */
	private static class BusinessesCardListAdapter extends BaseAdapter {

		private final WeakReference<S03_12_CustomerBusinessCardHistoryActivity> activity;

		public BusinessesCardListAdapter(S03_12_CustomerBusinessCardHistoryActivity activity) {
			this.activity = new WeakReference<S03_12_CustomerBusinessCardHistoryActivity>(activity);
		}

		@Override
		public int getCount() {
			// リストが null の場合は表示しない
			return this.activity.get().businessesCardListData != null ? this.activity.get().businessesCardListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// getView is called only when getCount is above 0, so the null branch is not reached
			// while binding rows.
			return this.activity.get().businessesCardListData != null ? this.activity.get().businessesCardListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				// Inflates with attachToRoot false so the ListView attaches the row. A recycled
				// view is reused as is.
				v = LayoutInflater.from(this.activity.get()).inflate(
						R.layout.activity_03_12_customer_business_card_history_row, this.activity.get().businessCardList,
						false);
			}

			// 該当のリスト情報をセットします。
			@SuppressWarnings("unchecked")
			Map<String, ?> map = (Map<String, ?>) getItem(position);

			// 前面表側の名刺画像
			ImageView image = (ImageView) v.findViewById(R.id.customer_business_card_history_row_business_card);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.customer_business_card_history_row_progress);

			// ImageViewにセットしプログレスバーを設置
			String frontPictureUUID = Util.nullToBlank((String) map.get("FrontPictureUUID"));
			if (frontPictureUUID != null) {
				// A new CRMBusinessCardUtil is created on each bind and given this row's image
				// view, progress bar and front picture UUID to load the card image.
				CRMBusinessCardUtil crmBusinessCardUtil = new CRMBusinessCardUtil();
				crmBusinessCardUtil.getBusinessCardImage(this.activity.get(), image, progressBar, frontPictureUUID);
			}

			// 名刺ごとにクリックリスナーを設置
			image.setTag(Integer.valueOf(position));
			// The tag is reset on every bind, so a recycled view reports its current position. The
			// activity itself is the click listener.
			image.setOnClickListener(this.activity.get());

			TextView crm_name = (TextView) v.findViewById(R.id.customer_business_card_history_row_text_name);
			// The displayed name is built by getUserName from the first, middle and last name
			// fields.
			crm_name.setText(CRMSystemPropertyUtil.getUserName(
					(String) map.get("BCCustomerFirstName"),
					(String) map.get("BCCustomerMiddleName"),
					(String) map.get("BCCustomerLastName")));

			String date = Util.nullToBlank((String) map.get("Created_At"));
			TextView crm_date = (TextView) v.findViewById(R.id.customer_business_card_history_row_text_date);
			// Created_At is shown exactly as received, with no date formatting.
			crm_date.setText(Util.nullToBlank(date));

			return v;
		}

	}
}
