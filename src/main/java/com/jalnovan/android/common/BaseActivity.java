/*
 * Base activity that the app's screens extend to share a custom action bar, an optional side
 * drawer, message and progress dialogs, permission prompts, location updates and the HTTP
 * exchanges with the main JSON server and a separate business card XML server. Each resume starts
 * LoadStoreVersionTask; unless the version check asks for an update, its onPostExecute starts
 * ResendDataTask, which loads the queue stored in resendOperation.dat, sends each entry through
 * resendOneOperation and then patches later entries or removes the sent one. Business card entries
 * follow a fixed sequence: a start request stores a cookie and send ID on the entry, analyze
 * requests upload each card, and a finish request closes the batch. Static fields such as
 * currentLocation, progressDialog and the login, logout and exit flags are shared by every screen
 * in the process. The location helpers call initLocationService first, so the shared client exists
 * before updates are requested.
 */
package com.jalnovan.android.common;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Size;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.jalnovan.android.R;
import com.jalnovan.android.S00_01_LoginActivity;
import com.jalnovan.android.S02_01_TopActivity;
import com.jalnovan.android.service.CheckOutNotificationService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * 基本Activityクラス
 */
public class BaseActivity extends FragmentActivity {
	// アプリケーション内での位置情報
	private static volatile Location currentLocation;
	// FusedLocationProviderClient
	// ロケーションサービスのインスタンスを使い回す
	private static WeakReference<FusedLocationProviderClient> fusedLocationProviderClient;
	// 画面が生きている間は使用中のインスタンスを保持する (弱参照のみでは使用中に回収されうる)
	private FusedLocationProviderClient locationClient;
	// サムネイルサイズ
	protected static final Size THUMBNAIL_MINI_SIZE = Size.parseSize("512*384");
	// JPEG圧縮品質
	private static final int JPEG_COMPRESSION_QUALITY = 80;
	// バイナリ転送処理用バッファサイズ(KB)
	private static final int BINARY_BUFFER_KB_SIZE = 10;
	// プログレスダイアログ
	private static WeakReference<AlertDialog> progressDialog;
	// プログレスダイアログ用レイアウト
	private View progressLayout;
	// URLスキーム
	protected static String URLSchemeModule;
	/**
	 * These fields are static, like URLSchemeModule, so a value set while one screen is active is
	 * seen by every other BaseActivity in the process.
	 */
	protected static String URLSchemeFunction;
	protected static String URLSchemeUUID1;
	protected static String URLSchemeUUID2;
	// 名刺読取機能画像ファイル名
	protected static final String FILE_NAME_BUSINESS_CARD_FRONT = "front_pic.jpg";
	/**
	 * sendAnalyzeBusinessCardRequest passes these names as the multipart filename: the front name
	 * for a card with no card ID yet and the back name once the card has one.
	 */
	protected static final String FILE_NAME_BUSINESS_CARD_BACK = "back_pic.jpg";
	// トランスポーテーションモード
	protected static final String TRANSPORTATION_MODE_DRIVING = "driving";
	protected static final String TRANSPORTATION_MODE_WALKING = "walking";
	// ログイン済みフラグ
	protected static boolean hasLoggedIn;
	// ログアウト済みフラグ
	protected static boolean hasLoggedOut;
	// アプリ終了済みフラグ
	protected static boolean isExitingApp;
	// URLスキームで起動したフラグ
	protected static boolean hasOpenedByURLScheme;
	// UIハンドラ
	private final UIHandler handler = new UIHandler(this);
	// 写真のストレージ権限が確認済みフラグ
	protected static boolean hasPhotoPermissionChecked;
	// カメラ権限が確認済みフラグ
	protected static boolean hasCameraPermissionChecked;
	// メニュー開閉フラグ
	private boolean isDrawerOpen;
	// アラートメッセージ
	private String alertMessage;
	// トーストメッセージ
	private String toastMessage;
	// ログアウトメッセージ
	private String logoutMessage;
	// 再送タスク
	private BaseActivity.ResendDataTask resendDataTask;
	// アプリ最新版チェックタスク
	private LoadStoreVersionTask loadStoreVersionTask;
	// メニューのカスタムViewとアクティビティを切り替えるトグル
	private ActionBarDrawerToggle drawerToggle;
	// メニューViewのルート要素
	private DrawerLayout drawerLayout;
	// 位置情報コールバック
	private LocationCallback locationCallback;
	// アプリバージョンチェックを実行しないフラグ
	protected boolean shouldSkipVersionCheck = false;
	// 未送信データの再送処理を実行しないフラグ
	protected boolean shouldCancelBackgroundService = false;
	// 未送信データ再送処理中に再送確認ダイアログを表示するフラグ
	protected boolean shouldConfirmResend = false;
	// 処理を中止するフラグ
	protected boolean shouldCancelOperation = false;
	// 再送種別
	protected int resendType = Integer.MIN_VALUE;

	/**
	 * initUI runs here on every creation, after the superclass has set up the window. A subclass
	 * that overrides initUI therefore has its version called from this point.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("**** onCreate called ****");
		this.initUI();
	}

	/**
	 * drawerToggle is only non-null after initMenu has run, so syncState only affects screens that
	 * set up a drawer.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		log("**** onPostCreate called ****");
		// メニューのトグルを同期
		if (this.drawerToggle != null) {
			this.drawerToggle.syncState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		log("**** onStart called ****");
	}

	/**
	 * isExitingApp is static and is set by exitApp. Once it is set, every later resume of any
	 * BaseActivity skips the version check, and no method of this class clears it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		log("**** onResume called ****");
		// アプリ終了済みの場合
		if (isExitingApp) {
			return;
		}
		// The task is skipped only when both flags are true. With only shouldSkipVersionCheck set,
		// the task still runs: doInBackground returns false at once, and the else branch of
		// onPostExecute starts resendData unless shouldCancelBackgroundService is set.
		if (!this.shouldSkipVersionCheck || !this.shouldCancelBackgroundService) {
			// アプリバージョンチェックタスクを実行
			this.execVersionCheck();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("**** onPause called ****");
	}

	@Override
	protected void onStop() {
		super.onStop();
		log("**** onStop called ****");
	}

	/**
	 * Only the tasks referenced by the fields are cancelled. A task that a second execVersionCheck
	 * or resendData call replaced in the field is not reached here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("**** onDestroy called ****");
		// タスクをキャンセル
		if (this.loadStoreVersionTask != null) {
			// cancel(true) asks the AsyncTask to interrupt its worker thread. A cancelled task
			// gets onCancelled instead of onPostExecute, so it starts no resend, shows no dialog
			// and does not hide the progress dialog itself.
			this.loadStoreVersionTask.cancel(true);
		}
		if (this.resendDataTask != null) {
			this.resendDataTask.cancel(true);
		}
		// メニューのリスナーを解除
		if (this.drawerLayout != null) {
			// This undoes the addDrawerListener in initMenu. drawerLayout stays null on screens
			// that never called initMenu.
			this.drawerLayout.removeDrawerListener(this.drawerToggle);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log("**** onActivityResult called ****");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		log("**** onSaveInstanceState called ****");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		log("**** onRestoreInstanceState called ****");
	}

	/**
	 * The menu opens when the left action bar button is long-pressed, because
	 * setActionBarLeftButton registers that button for context menus.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.activity_common_action_bar_home_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Back finishes only this activity. Top goes through goToTop, which may first show a
		// pending alert message. Any other item is passed to the superclass.
		switch (item.getItemId()) {
		case R.id.common_action_bar_menu_back:
			// 戻る
			this.finish();
			return true;
		case R.id.common_action_bar_menu_top:
			// トップへ
			this.goToTop();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The reference is only dropped at TRIM_MEMORY_COMPLETE. A dialog that is currently showing
	 * keeps its reference so that hideProgress can still dismiss it.
	 */
	@Override
	public void onTrimMemory(int level) {
		// 表示されていないプログレスダイアログの参照を破棄する
		if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			log("**** onTrimMemory(TRIM_MEMORY_COMPLETE) called ****");
			// Once the reference is cleared, the next showProgress call builds a fresh dialog and
			// layout.
			if (progressDialog != null && progressDialog.get() != null && !progressDialog.get().isShowing()) {
				progressDialog = null;
			}
		}
		super.onTrimMemory(level);
	}

	/**
	 * 基本UIの初期化
	 */
	protected void initUI() {
		// Nothing happens when the window has no action bar. Otherwise the custom bar layout is
		// installed first, because the title and button lookups below, and in
		// setActionBarRightButton and setActionBarLeftButton, find their views inside that layout.
		log("**** initUI called ****");
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setIcon(R.color.transparent);
			actionBar.setDisplayShowCustomEnabled(true);
			// The custom layout replaces the default home, up and title display, which the
			// preceding calls turn off.
			actionBar.setCustomView(R.layout.activity_common_action_bar);
			// 画面タイトルをアクティビティのラベルからセット
			TextView titleObj = findViewById(R.id.common_action_bar_text_title);
			try {
				// labelRes is 0 when the activity has no label resource, for example a literal
				// string label, and the layout's default title text is then kept. Any lookup
				// failure is swallowed and also leaves the default.
				int titleId = this.getPackageManager().getActivityInfo(this.getComponentName(), 0).labelRes;
				if (titleId > 0) {
					titleObj.setText(titleId);
				}
			} catch (Exception e) {
			}
			// ボタン初期化
			this.setActionBarRightButton();
			this.setActionBarLeftButton();
		}
	}

	/**
	 * ナビゲーションバー非表示
	 */
	protected void hideNavigationBar() {
		// With the sticky immersive flag, the navigation bar reappears briefly after a swipe from
		// the edge and then hides again without another call.
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * アプリ最新版チェック処理
	 */
	protected void execVersionCheck() {
		// Each call creates a new task, because an AsyncTask can only be executed once. The field
		// keeps only the latest task, which is the one onDestroy cancels.
		this.loadStoreVersionTask = new LoadStoreVersionTask(this);
		this.loadStoreVersionTask.execute();
	}

	/**
	 * 未送信データの再送処理
	 */
	protected void resendData() {
		// The same rule holds for the resend task: each call creates a new instance and the field
		// keeps only the latest.
		this.resendDataTask = new BaseActivity.ResendDataTask(this);
		this.resendDataTask.execute();
	}

	/**
	 * シングル再送処理実行
	 *
	 * @param operation(CRMRegisterObject)
	 * @param reportUuid(StringBuffer)
	 * @return 通信結果(int)
	 */
	@SuppressWarnings("unchecked")
	protected int resendOneOperation(CRMRegisterObject operation, StringBuffer reportUuid) {
		// 名刺の場合は別処理に分岐
		if (operation instanceof CRMRegisterBusinessCardObject) {
			// Result codes set by this method: 0 success, 2 network unavailable, 4 timeouts left
			// after all retries, 5 required IDs missing or address lookup failed, 6 JSON or state
			// parse error, 7 success status with empty data, 9 any other error or status, 10
			// status 500 with code 1, 12 HTTP 503. Business card batch entries are dispatched here
			// and return that path's codes instead.
			return this.resendBusinessCardOperation((CRMRegisterBusinessCardObject) operation);
		}
		// リクエストパラメータを取得
		Map<String, String> params = (Map<String, String>) operation.getRequestParams();
		// The web service key decides which checks below apply. The report, send and card IDs are
		// rejected when null, empty or equal to their DUMMY marker values, and such entries return
		// 5 without any network call.
		String wsKey = operation.getWebServiceKey();
		// report_uuidが設定されていない場合処理失敗と判断
		if ("ws_check_out_operation".equals(wsKey)
				&& (params.get("report_uuid") == null || params.get("report_uuid").length() == 0 || params.get("report_uuid").equals("SPVAL_REPORT_UUID_DUMMY"))) {
			// 再送失敗
			return 5;
		}
		// 写真再送処理中でreport_uuidが設定されていない場合処理失敗と判断
		if ("ws_upload_report_picture".equals(wsKey)
				&& (params.get("report_uuid") == null || params.get("report_uuid").length() == 0 || params.get("report_uuid").equals("SPVAL_REPORT_UUID_DUMMY"))) {
			// 再送失敗
			return 5;
		}
		// 名刺アップロード処理の再送で以下の場合は処理失敗と判断
		if ("ws_upload_business_card".equals(wsKey)
				&& (params.get("report_uuid") == null || params.get("report_uuid").length() == 0 || params.get("report_uuid").equals("SPVAL_REPORT_UUID_DUMMY")
						|| params.get("send_id") == null || params.get("send_id").length() == 0 || params.get("send_id").equals("DUMMY_SEND_ID")
						|| params.get("card_id") == null || params.get("card_id").length() == 0 || params.get("card_id").equals("DUMMY_CARD_ID"))) {
			// 再送失敗
			return 5;
		}
		// 名刺アップロード完了処理の再送で以下の場合は処理失敗と判断
		if ("ws_upload_business_card_complete".equals(wsKey) && (params.get("report_uuid") == null || params.get("report_uuid").length() == 0 || params.get("report_uuid").equals("SPVAL_REPORT_UUID_DUMMY"))) {
			// 再送失敗
			return 5;
		}
		// 住所が取得済みかを再確認
		String address = params.get("operation_address");
		// Only an empty string triggers the lookup. A null address means the entry has no
		// operation_address parameter, and it is left alone. If operation_lat or operation_lng is
		// missing or not numeric, Float.valueOf throws, and the exception leaves this method for
		// the caller's catch.
		if (address != null && address.length() == 0) {
			// NOTE: 未送信データに保存した緯度・経度から住所を算出し直す。
			// 緯度・経度を変換
			float latitude = Float.valueOf(params.get("operation_lat"));
			// The coordinates stored with the queued entry are converted back into a Location,
			// only so that getCurrentAddress can resolve an address from them.
			float longitude = Float.valueOf(params.get("operation_lng"));
			// 住所に変換
			Location location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			// When no address can be resolved, the method returns 5 and the entry stays in the
			// queue, so the lookup is tried again on the next resend run.
			String currentAddress = CRMGMapManager.getCurrentAddress(location);
			if (currentAddress == null || currentAddress.length() == 0) {
				// 住所に変換できない場合は再送失敗
				return 5;
			} else {
				// 算出した住所をセット
				params.put("operation_address", currentAddress);
				// チェックイン住所を更新
				SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
				// The stored check-in address is overwritten as well, so later screens see the
				// recomputed value. apply() writes the preferences asynchronously.
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("SPKEY_CHECK_IN_ADDRESS", currentAddress);
				// SharedPreferencesに登録
				edit.apply();
			}
		}
		// 再送フラグを付与
		params.put("retry_flag", String.valueOf(1));
		// retry_flag is added to the same map and written back, because connectServer builds the
		// request body from getRequestParams.
		operation.setRequestParams(params);
		// 通信可能かを確認
		boolean isNetworkAvailable = CRMSystemPropertyUtil.isNetworkAvailable();
		// The network check comes after the validation above, so an invalid entry still fails with
		// 5 even when the device is offline.
		if (!isNetworkAvailable) {
			// 通信不可
			return 2;
		}
		// 通信開始
		CRMJSONObject crmJSON = this.connectServer(operation);
		// サービスがメンテナンス中の場合、再送失敗
		if (crmJSON.getHTTPStatusCode() == 503) {
			// 503 is checked before the error, because connectServer records the status code
			// before reading the body fails. The maintenance text is appended to logoutMessage,
			// which logout() later hands to the login screen.
			this.setLogoutMessage(this.getString(R.string.communication_error_maintenance));
			return 12;
		}
		if (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class) {
			// タイムアウト時リトライ
			int count = 0;
			// The connection_retry_count resource is read again on each pass. If it is 3, an entry
			// can be sent up to four times. The loop stops at the first result that is not a
			// SocketTimeoutException, and that result goes through the checks below.
			while (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class
					&& count < this.getResources().getInteger(R.integer.connection_retry_count)) {
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count)); // NON-NLS
				crmJSON = this.connectServer(operation);
			}
			// Still a timeout after the last retry, so the method gives up with 4 and the entry
			// remains queued.
			if (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class) {
				return 4;
			}
		}
		// The error is matched by exact class, so a subclass of either exception is not caught
		// here and falls through to 9.
		if (crmJSON.getError() != null && (crmJSON.getError().getClass() == JsonSyntaxException.class || crmJSON.getError().getClass() == IllegalStateException.class)) {
			// JSONの解析に失敗した場合
			return 6;
		}
		if (crmJSON.getError() != null) {
			// 例外が発生した場合
			return 9;
		}
		// This status comes from the parsed response body, separate from the HTTP status code.
		// Only 100 counts as success.
		if (crmJSON.getStatus() != 100) {
			// The combination of status 500 and code 1 is the only one given its own result, 10.
			// Every other non-100 status returns 9.
			if (crmJSON.getStatus() == 500 && crmJSON.getCode() == 1) {
				//セッション切れの場合、再送失敗
				return 10;
			}
			return 9;
		}
		// A success status with at least one data row counts as success. For a check-in, the first
		// row's ReportUUID is copied into the caller's buffer, which ResendDataTask then uses to
		// update dependent entries.
		if (crmJSON.getData() != null && crmJSON.getData().size() != 0) {
			if ("ws_check_in_operation".equals(wsKey)) {
				// チェックイン情報のreportUUIDを取得
				Map<?, ?> data = (Map<?, ?>) crmJSON.getData().get(0);
				// The buffer is cleared first because ResendDataTask passes the same StringBuffer
				// for every entry, so a previous UUID must not remain in front of the new one.
				reportUuid.setLength(0);
				reportUuid.append(data.get("ReportUUID"));
			}
			// 名刺アップロード処理の再送で使用した画像データを削除
			if ("ws_upload_business_card".equals(wsKey)) {
				// The local card images are deleted only after a successful upload, so an entry
				// that failed still has its images for the next attempt.
				this.deleteBusinessCardImages(operation);
			}
			// 再送成功
			return 0;
		}
		// 応答データがない場合、以下の処理以外は再送失敗
		if (!"ws_link_person_in_charge".equals(wsKey) && !"ws_unlink_person_in_charge".equals(wsKey)
				&& !"ws_upload_business_card_complete".equals(wsKey)) {
			// An empty data list counts as success only for the link, unlink and upload-complete
			// services. Every other service returns 7 and stays queued.
			return 7;
		}
		// 再送成功
		return 0;
	}

	/**
	 * シングル名刺読み取り登録の再送処理実行
	 *
	 * @param operation(CRMRegisterObject)
	 * @return 通信結果(int)
	 */
	protected int resendBusinessCardOperation(CRMRegisterBusinessCardObject operation) {
		// 用途別にパラメータを分解
		@SuppressWarnings("unchecked")
		Map<String, String> startMap = (Map<String, String>) operation.getSendScanLotDataParams();
		// report_uuidが設定されていない場合再送できないので処理失敗と判断
		String reportUuid = startMap.get("service_division_id");
		// In the business card path the report UUID travels as service_division_id.
		// updateResendData writes the new UUID into this key after a check-in is resent.
		if (reportUuid == null || reportUuid.length() == 0 || reportUuid.equals("SPVAL_REPORT_UUID_DUMMY")) {
			// 再送失敗
			return 5;
		}
		// 読み取り開始リクエスト（クッキー値・送信IDを取得）
		int resultCode = this.sendStartAnalyzingBusinessCardsRequest(operation);
		if (resultCode != 0) {
			// 処理失敗
			return resultCode;
		}

		// 保存された名刺イメージ数分だけ繰り返す
		List<CRMBusinessCardUtil.BusinessCardImage> cards = operation.getBusinessCardImages();
		// Each saved card needs two requests. The first call sees no card ID, so it uploads the
		// front image and stores the card ID from the response. The second call then finds that ID
		// and sends the back-side request.
		for (CRMBusinessCardUtil.BusinessCardImage card : cards) {
			// 表面の読み取り処理
			resultCode = sendAnalyzeBusinessCardRequest(operation, card);
			if (resultCode != 0) {
				// 処理失敗
				return resultCode;
			}
			// 裏面の読み取り処理
			resultCode = sendAnalyzeBusinessCardRequest(operation, card);
			// This call takes the back-side branch, because the front request just set the card ID
			// on the image.
			if (resultCode != 0) {
				// 処理失敗
				return resultCode;
			}
		}
		// 処理終了
		resultCode = sendFinishAnalyzingBusinessCardsRequest(operation);
		// The finish request is sent only after every card has gone through both calls, and its
		// code is the method's result.
		return resultCode;
	}

	/**
	 * 名刺読み取り処理開始リクエスト
	 *
	 * @param operation(CRMRegisterBusinessCardObject)
	 * @return 通信結果(int)
	 */
	@SuppressWarnings("unchecked")
	protected int sendStartAnalyzingBusinessCardsRequest(CRMRegisterBusinessCardObject operation) {
		// 通信可能かを確認
		boolean isNetworkAvailable = CRMSystemPropertyUtil.isNetworkAvailable();
		// The card server requests use 2 for no network, like the JSON path, but return 15 for
		// most failures where the JSON path uses 6 or 9.
		if (!isNetworkAvailable) {
			// 通信不可
			return 2;
		}
		// 通信開始
		CRMBusinessCardXMLObject crmXML = this.connectBusinessCardServer(operation, operation.getSendScanLotDataParams(), "bcws_send_scan_lot_data");
		// サービスがメンテナンス中の場合、再送失敗
		if (crmXML.getHTTPStatusCode() == 503) {
			// The 503 check comes first, as in resendOneOperation, and it also appends the
			// maintenance text to logoutMessage.
			this.setLogoutMessage(this.getString(R.string.communication_error_maintenance));
			return 12;
		}
		if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
			// タイムアウト時リトライ
			int count = 0;
			// This retry loop has the same bound and stop rule as resendOneOperation's loop, and
			// it resends the scan-lot parameters each time.
			while (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class
					&& count < this.getResources().getInteger(R.integer.connection_retry_count)) {
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count)); // NON-NLS
				crmXML = this.connectBusinessCardServer(operation, operation.getSendScanLotDataParams(), "bcws_send_scan_lot_data");
			}
			if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
				return 4;
			}
		}
		// Any error that is not a timeout, including XML parse failures, is reported as 15.
		if (crmXML.getError() != null) {
			// 例外が発生した場合
			return 15;
		}
		// クッキーを取得(セットされていない場合再送失敗)
		if (crmXML.getSessionKey() == null || crmXML.getSessionValue() == null) {
			// Without both the cookie key and value, the later requests could not carry the
			// session, so the sequence stops here.
			return 15;
		}
		// クッキーを保存
		operation.setCookieKey(crmXML.getSessionKey());
		// Both values are kept on the operation because connectBusinessCardServer and
		// connectBusinessCardServerForFileUpload build their cookie header from these fields, not
		// from the process-wide CookieHandler.
		operation.setCookieValue(crmXML.getSessionValue());
		// 送信IDを取得
		if (crmXML.getSendID() == null || crmXML.getSendID().length() == 0) {
			// A missing or empty send ID also ends the sequence with 15, before anything is
			// stored.
			return 15;
		}
		// 送信IDを保存
		operation.setSendID(crmXML.getSendID());
		// The send ID is now on the operation, where the analyze and finish requests read it.
		return 0;
	}

	/**
	 * 名刺読み取り解析リクエスト
	 *
	 * @param operation(CRMRegisterBusinessCardObject)
	 * @return 通信結果(int)
	 */
	@SuppressWarnings("unchecked")
	protected int sendAnalyzeBusinessCardRequest(CRMRegisterBusinessCardObject operation, CRMBusinessCardUtil.BusinessCardImage image) {
		// カードIDの有無でリクエストの種別・パラメータを確定する
		String serviceName;
		String fileName;
		Map<String, Object> params;
		// The card ID chooses the request. Without one, this is a front upload with card_file1 and
		// the reply must contain a card ID. With one, this is a back request that repeats the card
		// ID and attaches card_file2 only when a back image exists.
		String cardID = image.getCardID();
		try {
			if (cardID == null || cardID.length() == 0) {
				// 名刺イメージ(表面)を取得する
				Bitmap cardImageFront;
				// MediaStore.Images.Media.getBitmap is used below API 28 and ImageDecoder from API
				// 28 on. Both decode the full image through the content resolver and throw
				// IOException when the URI cannot be read.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					cardImageFront = MediaStore.Images.Media.getBitmap(this.getContentResolver(), image.getFrontPictureUri());
				} else {
					cardImageFront = ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), image.getFrontPictureUri()));
				}
				// 送信パラメータを設定
				params = (Map<String, Object>) operation.getSendCardDataParams();
				// The map comes from the operation and is reused for every card, so send_id is
				// written again on each call with the value from the start request.
				params.put("send_id", operation.getSendID());
				params.put("card_file1", cardImageFront);
				// 表面送信の場合
				serviceName = "bcws_send_card_data";
				fileName = FILE_NAME_BUSINESS_CARD_FRONT;
			} else {
				// 送信パラメータを設定
				params = (Map<String, Object>) operation.getSendBackCardDataParams();
				// The back-side map is also reused across cards. card_id is overwritten each time,
				// and card_file2 is cleared next.
				params.put("send_id", operation.getSendID());
				params.put("card_id", cardID);
				// 前の名刺の裏面画像を残さない
				params.remove("card_file2");
				// 裏面画像がある場合のみ送信する
				if (image.getBackPictureUri() != null) {
					Bitmap cardImageBack;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						cardImageBack = MediaStore.Images.Media.getBitmap(this.getContentResolver(), image.getBackPictureUri());
					} else {
						cardImageBack = ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), image.getBackPictureUri()));
					}
					params.put("card_file2", cardImageBack);
				}
				serviceName = "bcws_send_back_card_data";
				fileName = FILE_NAME_BUSINESS_CARD_BACK;
			}
			// 通信可能かを確認
			boolean isNetworkAvailable = CRMSystemPropertyUtil.isNetworkAvailable();
			// Decoding happens before the network check, so an unreadable image fails with 5 even
			// when the device is offline.
			if (!isNetworkAvailable) {
				// 通信不可
				return 2;
			}
			// 通信開始
			CRMBusinessCardXMLObject crmXML = this.connectBusinessCardServerForFileUpload(operation, params, serviceName, fileName);
			// サービスがメンテナンス中の場合、再送失敗
			if (crmXML.getHTTPStatusCode() == 503) {
				// The 503 check and the retry loop below follow the same rules as the other card
				// requests.
				this.setLogoutMessage(this.getString(R.string.communication_error_maintenance));
				return 12;
			}
			if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
				// タイムアウト時リトライ
				int count = 0;
				// Each retry uploads the same parameter map and bitmap again, with a new multipart
				// boundary.
				while (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class
						&& count < this.getResources().getInteger(R.integer.connection_retry_count)) {
					count++;
					log(String.format(Locale.JAPANESE, "retry:%d", count)); // NON-NLS
					crmXML = this.connectBusinessCardServerForFileUpload(operation, params, serviceName, fileName);
				}
				if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
					return 4;
				}
			}
			// Any error that is not a timeout ends the card with 15. resendBusinessCardOperation
			// then stops before the finish request.
			if (crmXML.getError() != null) {
				// 例外が発生した場合
				return 15;
			}
			// 裏面送信の場合、ここで処理終了
			if (cardID != null && cardID.length() != 0) {
				return 0;
			}
			// cardIDが取得できることを確認
			if (crmXML.getCardID() == null || crmXML.getCardID().length() == 0) {
				return 15;
			}
			// The card ID is stored on the image object. The following back-side call and
			// updateBusinessCardResendData both read it from there.
			image.setCardID(crmXML.getCardID());
		} catch (IOException e) {
			// Only image decoding throws IOException here, because the connection helpers catch
			// their own exceptions and record them on the result.
			log("*** 名刺画像取得失敗:" + e.getLocalizedMessage());
			return 5;
		}
		return 0;
	}

	/**
	 * 名刺読み取り解析終了リクエスト
	 *
	 * @param operation(CRMRegisterBusinessCardObject)
	 * @return 通信結果(int)
	 */
	@SuppressWarnings("unchecked")
	protected int sendFinishAnalyzingBusinessCardsRequest(CRMRegisterBusinessCardObject operation) {
		// 通信可能かを確認
		boolean isNetworkAvailable = CRMSystemPropertyUtil.isNetworkAvailable();
		// This request closes the batch opened by sendStartAnalyzingBusinessCardsRequest. The send
		// ID written into the end parameters ties it to that batch.
		if (!isNetworkAvailable) {
			// 通信不可
			return 2;
		}
		// 通信開始
		Map<String, String> params = (Map<String, String>) operation.getSendEndParams();
		// 送信IDを設定
		params.put("send_id", operation.getSendID());
		// The same params map is used for every retry, so the send_id written above stays in
		// place.
		CRMBusinessCardXMLObject crmXML = this.connectBusinessCardServer(operation, params, "bcws_send_end");
		// サービスがメンテナンス中の場合、再送失敗
		if (crmXML.getHTTPStatusCode() == 503) {
			this.setLogoutMessage(this.getString(R.string.communication_error_maintenance));
			return 12;
		}
		if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
			// タイムアウト時リトライ
			int count = 0;
			while (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class
					&& count < this.getResources().getInteger(R.integer.connection_retry_count)) {
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count)); // NON-NLS
				crmXML = this.connectBusinessCardServer(operation, params, "bcws_send_end");
			}
			if (crmXML.getError() != null && crmXML.getError().getClass() == SocketTimeoutException.class) {
				return 4;
			}
		}
		if (crmXML.getError() != null) {
			// 例外が発生した場合
			return 15;
		}
		// 正常に終了できたことを確認
		if (crmXML.getFinishCode() != CRMBusinessCardXMLObject.FinishCode.FINISH_SUCCESS) {
			return 15;
		}
		return 0;
	}

	/**
	 * 再送リストへの保存
	 *
	 * @param operation(CRMRegisterObject)
	 * @return 保存成功フラグ(boolean)
	 */
	@SuppressWarnings("unchecked")
	protected boolean saveResendOperation(CRMRegisterObject operation) {
		// The whole list is read, changed and written back on every call. New entries go to the
		// end, and list order is the order in which ResendDataTask sends them.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		// A missing or unreadable file starts a new list, so the first save creates the queue.
		if (operationList == null) {
			operationList = new ArrayList<>();
		}
		operationList.add(operation);
		// The result is whatever archiveObjectToFilesDir reports. A failed write means the entry
		// is not queued.
		return CRMFileManager.archiveObjectToFilesDir((Serializable) operationList, "resendOperation.dat");
	}

	/**
	 * 再送リストの最後部から削除
	 *
	 * @return 削除成功フラグ(boolean)
	 */
	@SuppressWarnings("unchecked")
	protected boolean removeLastResendOperation() {
		// Only the newest entry is removed. An empty list is written back as it is, and when
		// unarchiving returned null, that null is what gets passed to archiveObjectToFilesDir.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList != null && operationList.size() != 0) {
			operationList.remove(operationList.size() - 1);
		}
		// The list is cast to Serializable before archiving, so its runtime type must be
		// serializable.
		return CRMFileManager.archiveObjectToFilesDir((Serializable) operationList, "resendOperation.dat");
	}

	/**
	 * 再送データの名刺関連画像を削除する。
	 *
	 * @param operation(CRMRegisterObject)
	 */
	protected void deleteBusinessCardImages(CRMRegisterObject operation) {
		// 名刺処理の場合は別処理に分岐
		if (operation instanceof CRMRegisterBusinessCardObject) {
			// Overload selection happens at compile time, so a card batch typed as
			// CRMRegisterObject reaches this method. This check forwards it to the overload that
			// walks its card images.
			this.deleteBusinessCardImages((CRMRegisterBusinessCardObject) operation);
			return;
		}
		// 添付ファイルの名刺写真を削除
		@SuppressWarnings("unchecked")
		List<? extends Map<String, ?>> uploadFiles = operation.getUploadFiles();
		// For other entries, only the attached upload files are examined. An entry without
		// attachments leaves nothing to delete.
		if (uploadFiles == null) {
			return;
		}
		for (Map<String, ?> uploadFile : uploadFiles) {
			String uri = (String) uploadFile.get("UPLOAD_FILE_URI");
			// UPLOAD_FILE_TYPE is unboxed to int, so every upload entry must carry that key.
			int type = (Integer) uploadFile.get("UPLOAD_FILE_TYPE");

			// 名刺写真(2)以外は削除しない
			if (type != 2 || uri == null) {
				continue;
			}
			// Only type 2 entries with a URI reach this point. The stored string is parsed back
			// into the content URI the image was saved under.
			Uri deleteUri = Uri.parse(uri);
			this.deleteBusinessCardImage(deleteUri);
		}
	}

	/**
	 * 名刺読み取り登録データの名刺画像を削除する。
	 *
	 * @param operation(CRMRegisterObject)
	 */
	protected void deleteBusinessCardImages(CRMRegisterBusinessCardObject operation) {
		// Both sides of every card are passed on. deleteBusinessCardImage skips null URIs, so
		// cards without a back image are fine.
		for (CRMBusinessCardUtil.BusinessCardImage image : operation.getBusinessCardImages()) {
			this.deleteBusinessCardImage(image.getFrontPictureUri());
			this.deleteBusinessCardImage(image.getBackPictureUri());
		}
	}

	/**
	 * 指定のURIの画像を削除する
	 *
	 * @param uri
	 */
	protected void deleteBusinessCardImage(Uri uri) {
		if (uri != null) {
			log("*** 名刺データ削除:" + uri);
			// The number of deleted rows returned by the resolver is not checked, so an image that
			// is already gone causes no error.
			getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * 再送リストから指定のデータを削除
	 *
	 * @param resendID(long)
	 * @return 削除成功フラグ(boolean)
	 */
	@SuppressWarnings("unchecked")
	protected boolean removeResendOperation(long resendID) {
		// An empty or missing queue returns true without writing the file.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList == null || operationList.size() == 0) {
			return true;
		}
		Iterator<CRMRegisterObject> iterator = operationList.iterator();
		while (iterator.hasNext()) {
			CRMRegisterObject operation = iterator.next();
			// Only the first entry with a matching resend ID is removed, because of the break.
			if (operation.getResendID() == resendID) {
				iterator.remove();
				break;
			}
		}
		// The file is rewritten even when no entry matched, and the list then goes back unchanged.
		return CRMFileManager.archiveObjectToFilesDir((Serializable) operationList, "resendOperation.dat");
	}

	/**
	 * 再送リストの指定のデータを置き換え
	 *
	 * @param resendID(long)
	 * @param newOperation(CRMRegisterObject)
	 * @return 保存成功フラグ(boolean)
	 */
	@SuppressWarnings("unchecked")
	protected boolean replaceResendOperation(long resendID, CRMRegisterObject newOperation) {
		// As with removal, a missing or empty queue returns true without writing anything.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList == null || operationList.size() == 0) {
			return true;
		}
		ListIterator<CRMRegisterObject> iterator = operationList.listIterator();
		while (iterator.hasNext()) {
			CRMRegisterObject operation = iterator.next();
			if (operation.getResendID() == resendID) {
				// set() replaces the entry at its position, so the queue order stays the same.
				// Only the first match is replaced.
				iterator.set(newOperation);
				break;
			}
		}
		return CRMFileManager.archiveObjectToFilesDir((Serializable) operationList, "resendOperation.dat");
	}

	/**
	 * 再送リストの最後部データを返却
	 *
	 * @return operation(CRMRegisterObject)
	 */
	@SuppressWarnings("unchecked")
	protected CRMRegisterObject getLastResendOperation() {
		// The file is read on every call, so the result reflects changes made through the other
		// queue methods.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList == null || operationList.size() == 0) {
			return null;
		}
		return operationList.get(operationList.size() - 1);
	}

	/**
	 * 再送リストから指定のデータを取得
	 *
	 * @param resendID(long)
	 * @return operation(CRMRegisterObject)
	 */
	@SuppressWarnings("unchecked")
	protected CRMRegisterObject getResendOperation(long resendID) {
		// The list is searched in queue order and the first entry with the ID is returned, or null
		// when none has it.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList == null || operationList.size() == 0) {
			return null;
		}
		for (CRMRegisterObject operation : operationList) {
			if (operation.getResendID() == resendID) {
				return operation;
			}
		}
		return null;
	}

	/**
	 * 再送リスト確認
	 *
	 * @return 再送リスト数(int)
	 */
	@SuppressWarnings("unchecked")
	protected int getResendOperationCount() {
		// A missing file counts as an empty queue.
		List<CRMRegisterObject> operationList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
		if (operationList == null) {
			return 0;
		}
		return operationList.size();
	}

	/**
	 * 再送アラートメッセージの表示
	 */
	protected void showResendAlertMessage() {
		// 再送メッセージの表示
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must choose. Both buttons only call the
		// hooks onResendAccepted and onResendCanceled, which do nothing unless a subclass
		// overrides them.
		alert.setCancelable(false);
		alert.setMessage(this.getString(R.string.alert_resend_confirm));
		alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendAccepted(dialog);
			}
		});
		alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendCanceled(dialog);
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * 再送アラートメッセージの表示(写真再送)
	 */
	protected void showResendPhotoAlertMessage(final int position) {
		// 再送メッセージの表示
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		// The position is zero-based and shown one-based: position 0 puts 1 into the message
		// format.
		alert.setMessage(String.format(this.getString(R.string.alert_resend_photo_confirm), position + 1));
		alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendAccepted(dialog);
			}
		});
		alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendCanceled(dialog);
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * 再送アラートメッセージの表示(名刺再送)
	 */
	protected void showResendBusinessCardAlertMessage(final int position) {
		// 再送メッセージの表示
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		// The same one-based numbering is used as in the photo dialog, with the business card
		// message.
		alert.setMessage(String.format(this.getString(R.string.alert_resend_business_card_confirm), position + 1));
		alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendAccepted(dialog);
			}
		});
		alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 実装先のメソッドを実行
				onResendCanceled(dialog);
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * 再送OK押下時の処理
	 *
	 * @param dialog(DialogInterface)ダイアログ
	 */
	protected void onResendAccepted(DialogInterface dialog) {
		// 継承先でオーバーライドする
	}

	/**
	 * 再送NG押下時の処理
	 *
	 * @param dialog(DialogInterface)ダイアログ
	 */
	protected void onResendCanceled(DialogInterface dialog) {
		// 継承先でオーバーライドする
	}

	/**
	 * 再送処理終了後の処理呼び出し
	 */
	protected void onResendFinished() {
		// 継承先でオーバーライドする
	}

	/**
	 * 通信処理を行う。通信結果のJSONオブジェクトを返却
	 *
	 * @param operation(CRMRegisterObject)
	 * @return jsonobj(CRMJSONObject)
	 */
	protected CRMJSONObject connectServer(CRMRegisterObject operation) {
		// 添付ファイルがある場合は通常通信ではなくファイルアップロード通信を実行する。
		if (operation.getUploadFiles() != null && operation.getUploadFiles().size() > 0) {
			// Any non-empty list of upload files switches to the multipart upload, so the
			// form-encoded body below is only built for entries without attachments.
			return this.connectServerForFileUpload(operation);
		}
		CRMJSONObject jsonobj = new CRMJSONObject();
		HttpURLConnection urlConnection = null;
		OutputStreamWriter outstream = null;
		StringBuffer responseBuffer;
		BufferedReader reader = null;
		StringBuffer sb;
		try {
			// クッキーストアのハンドラをセット
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager(new CRMCookieStore(this), null));
			}
			// サーバのURLを作成
			URL url = CRMSystemPropertyUtil.createServerURL(operation.getWebServiceKey());
			// 作成したURLで開く
			urlConnection = (HttpURLConnection) url.openConnection();
			// タイムアウトを設定
			urlConnection.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			// Both the connect and the read timeout use the current setting. A request can
			// therefore wait up to that long to connect and up to that long again between reads.
			urlConnection.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			// HTTPメソッドをPOSTに設定
			urlConnection.setRequestMethod("POST");
			// キャッシュをOFFに設定
			urlConnection.setUseCaches(false);
			// 送信方法をセット
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// 言語コードをセット
			urlConnection.setRequestProperty("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
			// The same language value goes into the custom language header and the standard
			// Accept-Language header.
			urlConnection.setRequestProperty("Accept-Language", CRMSystemPropertyUtil.getLanguage().toString());
			// タイムゾーンをセット
			urlConnection.setRequestProperty("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
			// ユーザーエージェントを設定
			urlConnection.setRequestProperty("User-Agent", CRMSystemPropertyUtil.getUserAgent());
			// パラメータのセット
			sb = new StringBuffer();
			// The body is built as key=value& for every entry and keeps its trailing ampersand. A
			// null value gives "key=&", and an ArrayList repeats the key, so {a="1", b=[x, y]}
			// gives "a=1&b=x&b=y&". Key order follows the map's iteration order.
			for (String key : operation.getRequestParams().keySet()) {
				if (operation.getRequestParams().get(key) == null) {
					// A null value is sent as an empty field, not left out.
					sb.append(key).append("=").append("&");
				} else if (operation.getRequestParams().get(key).getClass() == ArrayList.class) {
					for (Object value : (ArrayList<?>) operation.getRequestParams().get(key)) {
						sb.append(key).append("=").append(value).append("&");
					}
				} else {
					sb.append(key).append("=").append(operation.getRequestParams().get(key)).append("&");
				}
			}
			// log() is empty in this class, so these lines only produce output when a subclass
			// overrides it.
			log("---------------- exec service ----------------"); // NON-NLS
			log(operation.getWebServiceKey());
			log(sb.toString());
			log("---------------- exec service end ----------------"); // NON-NLS
			// 通信開始
			urlConnection.connect();
			// OutputStreamを取得
			outstream = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
			// HTTPリクエストボディにパラメータを書き出す。
			outstream.write(sb.toString());
			// Reading the response code after the flush completes the exchange. The code is stored
			// before the body is read, because getInputStream throws for error statuses and the
			// callers check for 503 before they look at the error.
			outstream.flush();
			// HTTPステータスコードを書き込む
			jsonobj.setHTTPStatusCode(urlConnection.getResponseCode());
			// 通信結果をJSONデータに変換
			// エンコーディングを設定
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
			decoder.onMalformedInput(CodingErrorAction.REPLACE);
			decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			// BufferedReaderで受信
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), decoder));
			// 受信結果をStringBufferに格納
			responseBuffer = new StringBuffer();
			String line;
			// Readerから読んだ行を一行ずつ追加
			while ((line = reader.readLine()) != null) {
				responseBuffer.append(line);
			}
			// JSONの解析
			jsonobj.parse(responseBuffer.toString());
		} catch (SocketTimeoutException e) {
			// タイムアウトの場合に例外を設定
			jsonobj.setError(e);
		} catch (Exception e) {
			// 例外の場合は、そのまま例外を設定
			jsonobj.setError(e);
		} finally {
			// Close処理
			try {
				// A failure while closing is also recorded and replaces any error stored earlier.
				if (reader != null) {
					reader.close();
				}
				if (outstream != null) {
					outstream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				// Exceptions never leave this method. Callers inspect getError and
				// getHTTPStatusCode on the returned object.
				jsonobj.setError(e);
			}
		}
		log(jsonobj.toString());
		return jsonobj;
	}

	/**
	 * ファイルアップロードを伴う場合の通信処理を行う。通信結果のJSONオブジェクトを返却
	 *
	 * @param operation(CRMRegisterObject)
	 * @return result(CRMJSONObject)
	 */
	@SuppressWarnings("unchecked")
	protected CRMJSONObject connectServerForFileUpload(CRMRegisterObject operation) {
		// マルチパート境界文字列を生成
		String boundary = "" + CRMSystemPropertyUtil.getOperationMsec() + CRMSystemPropertyUtil.getOperationMsec();
		CRMJSONObject result = new CRMJSONObject();
		HttpURLConnection urlConnection = null;
		DataOutputStream outstream = null;
		StringBuffer responseBuffer;
		BufferedReader reader = null;
		try {
			// クッキーストアのハンドラをセット
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager(new CRMCookieStore(this), null));
			}
			// サーバのURLを作成
			URL url = CRMSystemPropertyUtil.createServerURL(operation.getWebServiceKey());
			// 作成したURLで開く
			urlConnection = (HttpURLConnection) url.openConnection();
			// タイムアウトを設定
			urlConnection.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			urlConnection.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			// HTTPメソッドをPOSTに設定
			urlConnection.setRequestMethod("POST");
			// キャッシュをOFFに設定
			urlConnection.setUseCaches(false);
			// 送信方法をセット
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// 言語コードをセット
			urlConnection.setRequestProperty("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
			// タイムゾーンをセット
			urlConnection.setRequestProperty("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
			// ユーザーエージェントを設定
			urlConnection.setRequestProperty("User-Agent", CRMSystemPropertyUtil.getUserAgent());
			// マルチパートリクエスト本体を開始
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// The boundary declared in this header must match the one written between the parts
			// below.
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// 通信開始
			urlConnection.connect();
			// ファイル送信ストリームを取得
			outstream = new DataOutputStream(urlConnection.getOutputStream());
			// パラメータのセット
			StringBuffer sb = new StringBuffer();
			// パラメータのデータ部分を生成(添付ファイル以外のパラメータ)
			Map<String, String> paramMap = (Map<String, String>) operation.getRequestParams();
			// Each text parameter becomes its own part: "--boundary", a Content-Disposition line
			// with the name, a blank line, the value and CRLF. A value that is not a String makes
			// the cast throw, and the catch records it as the error.
			if (paramMap != null) {
				for (String key : paramMap.keySet()) {
					sb.append("--").append(boundary).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n\r\n");
					// The values are read through getRequestParams again, the same map as
					// paramMap.
					sb.append((String) operation.getRequestParams().get(key)).append("\r\n");
				}
			}
			log("---------------- sending parameters start ----------------"); // NON-NLS
			log(operation.getWebServiceKey());
			log(sb.toString());
			log("---------------- sending parameters end ----------------"); // NON-NLS
			// The text parts are encoded as UTF-8 bytes, unlike the file headers below, which go
			// through writeBytes.
			outstream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			// 添付ファイルの各パラメータを出力
			for (Map<String, ?> uploadParam : Util.nullToEmptyTypeList(operation.getUploadFiles())) {
				String fileKey = (String) uploadParam.get("UPLOAD_FILE_KEY");
				String fileName = (String) uploadParam.get("UPLOAD_FILE_NAME");
				// ファイル送信ストリームにセット
				sb = new StringBuffer();
				sb.append("--").append(boundary).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"").append(fileName)
						.append("\"").append("\r\n");
				sb.append("Content-Type: image/jpeg").append("\r\n\r\n");// JPEG固定である事に注意
				// writeBytes keeps only the low eight bits of each char, so the file key and file
				// name must be ASCII to arrive intact.
				outstream.writeBytes(sb.toString());
				// 写真データからbitmapを取得
				Bitmap photo = this.getBitmapFromPhotoData(uploadParam);
				// 送信処理
				photo.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_QUALITY, outstream);
				// データ終了の境界
				outstream.writeBytes("\r\n");
			}
			// マルチパートの終了
			sb = new StringBuffer();
			// The closing delimiter is the boundary with two trailing hyphens, which ends the
			// multipart body.
			sb.append("--").append(boundary).append("--").append("\r\n");
			outstream.writeBytes(sb.toString());
			// 書き出す
			outstream.flush();
			// HTTPステータスコードを書き込む
			result.setHTTPStatusCode(urlConnection.getResponseCode());
			// 通信結果をJSONデータに変換
			// エンコーディングを設定
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
			decoder.onMalformedInput(CodingErrorAction.REPLACE);
			decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			// BufferedReaderで受信
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), decoder));
			// 受信結果をStringBufferに格納
			responseBuffer = new StringBuffer();
			String line;
			// Readerから読んだ行を一行ずつ追加
			while ((line = reader.readLine()) != null) {
				responseBuffer.append(line);
			}
			// JSONの解析
			result.parse(responseBuffer.toString());
			// The response is only logged on the success path. Error results are returned without
			// logging.
			log(result.toString());
		} catch (SocketTimeoutException e) {
			// タイムアウトの場合に例外を設定
			result.setError(e);
		} catch (IOException e) {
			// IOException is handled the same way as any other exception: it is stored on the
			// result for the caller.
			result.setError(e);
		} catch (Exception e) {
			// 例外の場合は、そのまま例外を設定
			result.setError(e);
		} finally {
			// Close処理
			try {
				if (reader != null) {
					reader.close();
				}
				if (outstream != null) {
					outstream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				result.setError(e);
			}
		}
		// 結果を返す
		return result;
	}

	/**
	 * 名刺読取サーバとの通信処理を行う。通信結果のXMLオブジェクトを返却
	 *
	 * @param operation(CRMRegisterObject)
	 * @return XMLobj(CRMBusinessCardXMLObject)
	 */
	protected CRMBusinessCardXMLObject connectBusinessCardServer(CRMRegisterBusinessCardObject operation, Map<String, ?> params, String serviceName) {
		// Unlike connectServer, this method does not install a cookie handler. The session is
		// carried by the header built from the operation's cookie fields.
		CRMBusinessCardXMLObject XMLobj = new CRMBusinessCardXMLObject();
		HttpURLConnection urlConnection = null;
		OutputStreamWriter outstream = null;
		try {
			// サーバのURLを作成
			URL url = CRMSystemPropertyUtil.createBusinessCardServerURL(serviceName);
			// 作成したURLで開く
			urlConnection = (HttpURLConnection) url.openConnection();
			// タイムアウトを設定
			urlConnection.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			urlConnection.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			// HTTPメソッドをPOSTに設定
			urlConnection.setRequestMethod("POST");
			// キャッシュをOFFに設定
			urlConnection.setUseCaches(false);
			// 送信方法をセット
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// クッキーヘッダをセット
			if (operation.getCookieKey() != null && operation.getCookieValue() != null
					&& !operation.getCookieKey().equals("DUMMY_COOKIE_KEY") && !operation.getCookieValue().equals("DUMMY_COOKIE_VALUE")) {
				// The header is only added when both values are present and neither equals its
				// DUMMY marker value.
				urlConnection.setRequestProperty("Set-Cookie", operation.getCookieKey() + "=" + operation.getCookieValue());
			}
			// 言語コードをセット
			urlConnection.setRequestProperty("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
			urlConnection.setRequestProperty("Accept-Language", CRMSystemPropertyUtil.getLanguage().toString());
			// タイムゾーンをセット
			urlConnection.setRequestProperty("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
			// ユーザーエージェントを設定
			urlConnection.setRequestProperty("User-Agent", CRMSystemPropertyUtil.getUserAgent());
			// パラメータのセット
			StringBuffer sb = new StringBuffer();
			// This builds the same form-encoded format as connectServer, from the given params map
			// rather than the operation's request parameters.
			for (String key : params.keySet()) {
				if (params.get(key) == null) {
					sb.append(key).append("=").append("&");
				} else if (params.get(key).getClass() == ArrayList.class) {
					for (Object value : (ArrayList<?>) params.get(key)) {
						sb.append(key).append("=").append(value).append("&");
					}
				} else {
					sb.append(key).append("=").append(params.get(key)).append("&");
				}
			}
			log("---------------- exec service ----------------"); // NON-NLS
			log(serviceName);
			log(sb.toString());
			log("---------------- exec service end ----------------"); // NON-NLS
			// 通信開始
			urlConnection.connect();
			// OutputStreamを取得
			outstream = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
			// HTTPリクエストボディにパラメータを書き出す。
			outstream.write(sb.toString());
			outstream.flush();
			// HTTPステータスコードを書き込む
			XMLobj.setHTTPStatusCode(urlConnection.getResponseCode());
			// 応答XMLの解析
			XMLobj.parse(urlConnection.getInputStream());
		} catch (SocketTimeoutException e) {
			// タイムアウトの場合に例外を設定
			XMLobj.setError(e);
		} catch (Exception e) {
			// 例外の場合は、そのまま例外を設定
			XMLobj.setError(e);
		} finally {
			// Close処理
			try {
				if (outstream != null) {
					outstream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				XMLobj.setError(e);
			}
		}
		log(XMLobj.toString());
		return XMLobj;
	}

	/**
	 * 名刺読取サーバへの画像データアップロードを行う。通信結果のXMLオブジェクトを返却
	 *
	 * @param operation(CRMRegisterBusinessCardObject)
	 * @return XMLobj(CRMBusinessCardXMLObject)
	 */
	protected CRMBusinessCardXMLObject connectBusinessCardServerForFileUpload(CRMRegisterBusinessCardObject operation, Map<String, ?> params,
			String serviceName, String fileName) {
		// マルチパート境界文字列を生成
		String boundary = "" + CRMSystemPropertyUtil.getOperationMsec() + CRMSystemPropertyUtil.getOperationMsec();
		CRMBusinessCardXMLObject XMLobj = new CRMBusinessCardXMLObject();
		HttpURLConnection urlConnection = null;
		DataOutputStream outstream = null;
		// 書き出すパラメータを生成
		StringBuffer sb;
		try {
			// サーバのURLを作成
			URL url = CRMSystemPropertyUtil.createBusinessCardServerURL(serviceName);
			// 作成したURLで開く
			urlConnection = (HttpURLConnection) url.openConnection();
			// タイムアウトを設定
			urlConnection.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			urlConnection.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			// HTTPメソッドをPOSTに設定
			urlConnection.setRequestMethod("POST");
			// キャッシュをOFFに設定
			urlConnection.setUseCaches(false);
			// 送信方法をセット
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// クッキーヘッダをセット
			if (operation.getCookieKey() != null && operation.getCookieValue() != null) {
				// Unlike connectBusinessCardServer, only null values are excluded here, so the
				// DUMMY marker values would be sent as they are.
				urlConnection.setRequestProperty("Set-Cookie", operation.getCookieKey() + "=" + operation.getCookieValue());
			}
			// 言語コードをセット
			urlConnection.setRequestProperty("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
			urlConnection.setRequestProperty("Accept-Language", CRMSystemPropertyUtil.getLanguage().toString());
			// タイムゾーンをセット
			urlConnection.setRequestProperty("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
			// ユーザーエージェントを設定
			urlConnection.setRequestProperty("User-Agent", CRMSystemPropertyUtil.getUserAgent());
			// マルチパートリクエスト本体を開始
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// 通信開始
			urlConnection.connect();
			// ファイル送信ストリームを取得
			outstream = new DataOutputStream(urlConnection.getOutputStream());
			// パラメータのデータ部分を生成(画像以外のパラメータ)
			sb = new StringBuffer();
			// The parameters are written in two passes. All non-Bitmap values go first as text
			// parts, then one Bitmap as the file part. For {send_id, card_id, card_file2} that
			// gives two text parts, then card_file2.
			if (params != null) {
				for (String key : params.keySet()) {
					// 画像以外をパラメータとして送信
					if (!(params.get(key) instanceof Bitmap)) {
						sb.append("--").append(boundary).append("\r\n");
						sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n\r\n");
						sb.append((String) params.get(key)).append("\r\n");
					}
				}
			}
			log("---------------- exec service ----------------"); // NON-NLS
			log(serviceName);
			log(sb.toString());
			log("---------------- exec service end ----------------"); // NON-NLS
			// 送信処理
			outstream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			// 最初の画像パラメータのみ送信する
			if (params != null) {
				// The loop stops after the first Bitmap, so any later Bitmap in the map is not
				// sent.
				for (String uploadParam : params.keySet()) {
					// 画像の場合、画像データを送信
					if (params.get(uploadParam) instanceof Bitmap) {
						// ファイル送信ストリームにセット
						sb = new StringBuffer();
						sb.append("--").append(boundary).append("\r\n");
						// The part's name is the map key, but its filename is the argument, which
						// is the front or back constant chosen by sendAnalyzeBusinessCardRequest.
						sb.append("Content-Disposition: form-data; name=\"").append(uploadParam).append("\"; filename=\"").append(fileName)
								.append("\"").append("\r\n");
						sb.append("Content-Type: image/jpeg").append("\r\n\r\n");// JPEG固定である事に注意
						outstream.writeBytes(sb.toString());
						// 送信処理
						((Bitmap) params.get(uploadParam)).compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_QUALITY, outstream);
						// データ終了の境界
						outstream.writeBytes("\r\n");
						// After the single image part, the loop ends and the closing boundary
						// follows.
						break;
					}
				}
			}
			// マルチパートの終了
			sb = new StringBuffer();
			sb.append("--").append(boundary).append("--").append("\r\n");
			outstream.writeBytes(sb.toString());
			// 送信処理
			outstream.flush();
			// HTTPステータスコードを書き込む
			XMLobj.setHTTPStatusCode(urlConnection.getResponseCode());
			// 応答XMLの解析
			XMLobj.parse(urlConnection.getInputStream());
		} catch (SocketTimeoutException e) {
			// タイムアウトの場合に例外を設定
			XMLobj.setError(e);
		} catch (Exception e) {
			// 例外の場合は、そのまま例外を設定
			XMLobj.setError(e);
		} finally {
			// Close処理
			try {
				if (outstream != null) {
					outstream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				XMLobj.setError(e);
			}
		}
		log(XMLobj.toString());
		return XMLobj;
	}

	/**
	 * バイナリデータ通信処理を行う。受信したバイナリデータを返却
	 *
	 * @param operation リクエストパラメータ
	 * @return 受信したバイナリデータ(失敗時はnull)
	 */
	@SuppressWarnings("unchecked")
	protected byte[] connectServerForBinaryData(CRMRegisterObject operation) {
		// Returns the raw response body, or null after any exception, including error statuses
		// that make getInputStream throw. No status code is kept, so callers cannot tell a 503
		// from other failures.
		int redSize;
		byte[] b;
		HttpURLConnection con = null;
		OutputStreamWriter outstream = null;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		BufferedInputStream buffer = null;
		try {
			// クッキーストアのハンドラをセット
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager(new CRMCookieStore(this), null));
			}
			URL url = CRMSystemPropertyUtil.createServerURL(operation.getWebServiceKey());
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			con.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			// 言語コードをセット
			con.setRequestProperty("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
			// タイムゾーンをセット
			con.setRequestProperty("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
			// ユーザーエージェントを設定
			con.setRequestProperty("User-Agent", CRMSystemPropertyUtil.getUserAgent());
			// リクエストボディ
			StringBuffer sb = new StringBuffer();
			// Unlike connectServer, a null parameter value makes getClass throw, and the method
			// then returns null. Null list elements and string values are sent as blanks through
			// nullToBlank.
			for (String key : operation.getRequestParams().keySet()) {
				if (operation.getRequestParams().get(key).getClass() == ArrayList.class) {
					for (String value : (ArrayList<String>) operation.getRequestParams().get(key)) {
						sb.append(key).append("=").append(Util.nullToBlank(value)).append("&");
					}
				} else {
					sb.append(key).append("=").append(Util.nullToBlank((String) operation.getRequestParams().get(key))).append("&");
				}
			}
			con.connect();
			outstream = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
			// HTTPリクエストボディを書き出す
			outstream.write(sb.toString());
			outstream.flush();
			// Both the read buffer and the BufferedInputStream use 1024 × 10 = 10240 bytes.
			byte[] tmp = new byte[1024 * BINARY_BUFFER_KB_SIZE];
			buffer = new BufferedInputStream(con.getInputStream(), 1024 * BINARY_BUFFER_KB_SIZE);
			while (true) {
				// Reading stops at end of stream. Each chunk is copied into bOut using the count
				// just read, so a short last read adds no stale bytes.
				if ((redSize = buffer.read(tmp)) == -1) {
					break;
				}
				bOut.write(tmp, 0, redSize);
			}
			b = bOut.toByteArray();
			return b;
		} catch (Exception e) {
			// The finally block still runs after this return and closes the streams and the
			// connection.
			return null;
		} finally {
			//入出力のストリームを閉じる
			try {
				// Failures while closing are ignored, so they cannot replace the byte array or the
				// null already being returned.
				if (bOut != null) {
					bOut.close();
				}
				if (buffer != null) {
					buffer.close();
				}
				if (outstream != null) {
					outstream.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 写真ストレージ権限を確認
	 *
	 * @param resultHandler 権限確認後のハンドラー
	 */
	protected void handlePhotoPermission(RequestPhotoPermissionResult resultHandler) {
		// 権限が与えられていない場合、権限ダイアログを表示する
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Both storage permissions are granted, so the callback runs synchronously. The static
			// flag is also set, which makes any later denial on any screen go straight to
			// onNoPermission without asking again.
			hasPhotoPermissionChecked = true;
			// 権限が与えられている場合、成功処理を呼び出す
			resultHandler.onPermissionGranted();
		} else {
			// 確認済みの場合、権限の要求を行わない
			if (hasPhotoPermissionChecked) {
				// 権限なしの処理を呼び出す
				resultHandler.onNoPermission();
			} else {
				// When a request is shown, neither callback is called here. The system reports the
				// result to onRequestPermissionsResult with request code 1.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// 許可が必要な理由を説明した後に許可を求める
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.alert_confirm_read_external_storage_permission));
					builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 権限ダイアログを表示
							ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});
					builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the explanation counts as denial. The flag is not set on
							// this path, so a later call will explain again.
							dialog.dismiss();
							// 権限なしの処理を呼び出す
							resultHandler.onNoPermission();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// 権限ダイアログを表示
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			}
		}
	}

	/**
	 * 写真データ取得
	 *
	 * @param photoData(Map<String, ?>): 写真データ
	 * @return bitmap(Bitmap): 写真Bitmap
	 */
	protected Bitmap getBitmapFromPhotoData(Map<String, ?> photoData) {
		// The type, ID and orientation are read through Util.toNumber and the URI through
		// nullToBlank. The orientation is in degrees and is passed straight to postRotate. Any
		// failure while loading is caught below and makes the method return null.
		int uploadType = Util.toNumber(photoData.get("UPLOAD_FILE_TYPE")).intValue();
		long uploadId = Util.toNumber(photoData.get("UPLOAD_FILE_ID")).longValue();
		// For type 1 the URI is parsed but not used. The thumbnail is looked up by UPLOAD_FILE_ID
		// instead.
		Uri uploadUri = Uri.parse(Util.nullToBlank((String) photoData.get("UPLOAD_FILE_URI")));
		int orientation = Util.toNumber(photoData.get("UPLOAD_FILE_ORIENTATION")).intValue();
		Bitmap bitmap = null;
		try {
			// 0: カメラで撮影した写真
			// 1: ギャラリーから取得した写真
			// 2: 名刺写真
			if (uploadType == 0) {
				// 写真本体を取得
				Bitmap cameraBitmap;
				// Camera photos are decoded at full size first, and the version split matches the
				// card image decoding.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					cameraBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uploadUri);
				} else {
					cameraBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), uploadUri));
				}
				// 写真をリサイズ・回転するかを判定
				Matrix matrix;
				Bitmap resizedBitmap;
				// Resize type 1 keeps the original size and type 0 scales it. With type 1 and no
				// rotation, the decoded bitmap is returned itself and no copy is made.
				int resizeType = CRMSystemPropertyUtil.getCurrentPhotoResizeType();
				if (resizeType == 1 && orientation == 0) {
					// リサイズ・回転しない場合、コピーは不要
					resizedBitmap = cameraBitmap;
				} else {
					// 取得した写真のコピーが必要
					matrix = new Matrix();
					// The long edge is scaled to 800 px: 4000×3000 gives scale 0.2 and 800×600.
					// Smaller photos are enlarged, so 600×400 gives scale 1.333 and about 800×533.
					if (resizeType == 0) {
						// 長辺を800pxに縮小
						float scale = 800 / (float) (cameraBitmap.getHeight() > cameraBitmap.getWidth() ? cameraBitmap.getHeight() : cameraBitmap.getWidth());
						matrix.postScale(scale, scale);
					}
					if (orientation != 0) {
						matrix.postRotate(orientation);
					}
					// Filtering is off, so the scaled copy uses nearest-neighbour sampling. For a
					// resize type other than 0 or 1, the matrix may stay the identity and this
					// just makes a copy.
					resizedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, false);
				}
				// コピーを作成した場合
				if (cameraBitmap != resizedBitmap) {
					// 元画像を解放
					cameraBitmap.recycle();
				}
				// When a copy was made, the original has been recycled above and only the copy is
				// returned.
				bitmap = resizedBitmap;
			} else if (uploadType == 1) {
				// サムネイルを取得
				Bitmap thumbBitmap;
				// Gallery photos are sent as thumbnails, not full images. Below API 29 the
				// MINI_KIND thumbnail is looked up by MediaStore ID, and from API 29 loadThumbnail
				// is asked for THUMBNAIL_MINI_SIZE.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					// MINI_KIND(512x384)
					thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(), uploadId, MediaStore.Images.Thumbnails.MINI_KIND, null);
				} else {
					// On API 29 and later, UPLOAD_FILE_ID must be a row ID in the external images
					// table, because it is appended to that content URI.
					Uri photoThumbnailUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uploadId);
					thumbBitmap = this.getContentResolver().loadThumbnail(photoThumbnailUri, THUMBNAIL_MINI_SIZE, null);
				}
				Bitmap resizedBitmap;
				Matrix matrix;
				//　写真が回転されている場合
				if (orientation != 0) {
					// 取得したサムネイルのコピーが必要
					matrix = new Matrix();
					// Thumbnails are only rotated, never rescaled, so their size stays what the
					// media store returned.
					matrix.postRotate(orientation);
					resizedBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight(), matrix, false);
				} else {
					// 回転しない場合、コピーは不要
					resizedBitmap = thumbBitmap;
				}
				// コピーを作成した場合
				if (thumbBitmap != resizedBitmap) {
					// The thumbnail is recycled only when the rotation made a new bitmap, so the
					// bitmap returned is never recycled.
					thumbBitmap.recycle();
				}
				bitmap = resizedBitmap;
			} else if (uploadType == 2) {
				// 写真本体をそのまま取得
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					// Business card photos are sent at their decoded size, without scaling or
					// rotation.
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uploadUri);
				} else {
					bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), uploadUri));
				}
			}
		} catch (Exception ignored) {
		}
		// Returns null for an unknown upload type or after any exception while loading.
		return bitmap;
	}

	/**
	 * カメラ権限を確認
	 *
	 * @param resultHandler 権限確認後のハンドラー
	 */
	protected void handleCameraPermission(RequestCameraPermissionResult resultHandler) {
		// This mirrors handlePhotoPermission for the camera, with its own static flag and request
		// code 2.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// 確認済みの場合、権限の要求を行わない
			if (hasCameraPermissionChecked) {
				// 権限なしの処理を呼び出す
				resultHandler.onNoPermission();
			} else {
				// If the user cancels this explanation, onNoPermission runs. After OK, the outcome
				// arrives only through onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					// 許可が必要な理由を説明した後に許可を求める
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.alert_confirm_camera_permission));
					builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 権限ダイアログを表示
							ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
						}
					});
					builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 権限なしの処理を呼び出す
							resultHandler.onNoPermission();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// 権限ダイアログを表示
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
				}
			}
		} else {
			// After a grant has been seen once, the flag stays set for the life of the process, so
			// a later revocation is reported through onNoPermission without a new request.
			hasCameraPermissionChecked = true;
			// 権限が与えられている場合、成功処理を呼び出す
			resultHandler.onPermissionGranted();
		}
	}

	/**
	 * 位置情報サービス初期化処理<br>
	 * 位置情報の使用が許可されていない場合、位置情報の設定画面への遷移を促す。
	 *
	 * @return 位置情報サービス初期化結果 (許可されていない場合null)
	 */
	private Boolean initLocationService() {
		// 位置情報サービスを生成
		if (fusedLocationProviderClient == null || (locationClient = fusedLocationProviderClient.get()) == null) {
			// The client is shared only weakly, so it is created again whenever the earlier instance
			// has been collected; the screen that uses it holds it strongly (locationClient).
			fusedLocationProviderClient = new WeakReference<>(locationClient = LocationServices.getFusedLocationProviderClient(this));
		}
		// 位置情報の使用が許可されているかを確認
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// OK
			return true;
		} else {
			// 利用が許可されていない場合
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Returns Boolean.TRUE or null, never FALSE, and callers test for null. The client is
			// created before the permission check, so it exists even when permission is missing
			// and this dialog is shown.
			alert.setMessage(R.string.alert_location_setting);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// 位置情報サービスの設定画面を表示
					try {
						// Failures to open the settings screen, for example when no activity
						// handles the action, are ignored, and the dialog simply closes.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					} catch (Exception e) {
					}
				}
			});
			alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			return null;
		}
	}

	/**
	 * 位置情報サービス開始(繰り返し)処理
	 *
	 * @param locationPriority 位置情報取得モード({@code LocationRequest.PRIORITY_HIGH_ACCURACY})
	 * @return 位置情報サービス開始結果 (boolean)
	 */
	protected boolean startLocationService(int locationPriority) {
		// Repeating updates are requested only after initLocationService has confirmed permission.
		// The previous currentLocation is cleared first, so getCurrentLocation waits for a fresh
		// fix.
		log("**** startLocationService ****");
		// 位置情報サービスを生成
		Boolean result = this.initLocationService();
		// A null result means permission is missing and the settings dialog is already showing, so
		// no request is made.
		if (result == null) {
			// 位置情報の使用が許可されていない場合はfalseを返却
			log("位置情報サービス起動失敗"); // NON-NLS
			return false;
		}
		// 位置情報を破棄
		currentLocation = null;
		// 精度設定
		int maxAccuracyPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
		// 更新間隔設定
		int minTime;
		int minAccuracy;
		// The priority passed in is used unless the best-accuracy setting is on.
		int locationMode = locationPriority;
		// 最高精度の設定が有効な場合、高精度モードにする
		if (CRMSystemPropertyUtil.getCurrentLocationBestAccuracySetting()) {
			// When the best-accuracy setting is on, the argument is ignored and high accuracy is
			// always used.
			locationMode = maxAccuracyPriority;
		}
		// モードに応じて更新間隔を変える
		if (locationMode == maxAccuracyPriority) {
			// 高精度モード
			minTime = this.getResources().getInteger(R.integer.location_standard_interval_miliseconds);
			minAccuracy = this.getResources().getInteger(R.integer.location_standard_interval_meter);
		} else {
			// その他のモード
			minTime = this.getResources().getInteger(R.integer.location_scls_interval_miliseconds);
			minAccuracy = this.getResources().getInteger(R.integer.location_scls_interval_meter);
		}
		// The fastest interval is fixed at 50000 ms, that is 50 seconds, whatever interval the
		// resources give. Updates are also limited by the smallest displacement in metres.
		LocationRequest mLocationRequest = new LocationRequest();
		// 精度設定(Fused)
		mLocationRequest.setPriority(locationMode);
		// 更新間隔設定(Fused)
		mLocationRequest.setInterval(minTime);
		// 最短更新間隔設定(Fused)
		// NOTE: 50sec固定
		mLocationRequest.setFastestInterval(50000);
		// 最小移動距離の設定
		mLocationRequest.setSmallestDisplacement(minAccuracy);

		// コールバック
		this.locationCallback = this.createLocationCallback();
		// Each start replaces locationCallback, and stopLocationService removes only the callback
		// stored there.
		try {
			// The client is read from the shared weak reference. The locationClient field set in
			// initLocationService keeps it reachable, so get() returns it here.
			fusedLocationProviderClient.get().requestLocationUpdates(mLocationRequest, locationCallback, null);
		} catch (SecurityException ignored) {
			return false;
		}
		log("位置情報サービス有効：" + minTime + "msec/"); // NON-NLS
		return true;
	}

	/**
	 * 位置情報サービス開始(1回)処理<br>
	 * 高精度で1回だけ取得する。
	 *
	 * @return 位置情報サービス開始結果 (boolean)
	 */
	protected boolean requestSingleLocationUpdate() {
		// 位置情報サービスを生成
		Boolean result = this.initLocationService();
		// Always uses high accuracy, whatever the best-accuracy setting, because only a single fix
		// is wanted.
		if (result == null) {
			// 位置情報の使用が許可されていない場合はfalseを返却
			log("位置情報サービス起動失敗"); // NON-NLS
			return false;
		}
		// 位置情報を破棄
		currentLocation = null;
		// 更新間隔設定
		int minTime = this.getResources().getInteger(R.integer.location_standard_interval_miliseconds);
		// With setNumUpdates(1), the service delivers one result to the callback and then ends the
		// request by itself.
		int minAccuracy = this.getResources().getInteger(R.integer.location_standard_interval_meter);
		LocationRequest mLocationRequest = new LocationRequest();
		// 精度設定(Fused)
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// 更新間隔設定(Fused)
		mLocationRequest.setInterval(minTime);
		// 最短更新間隔設定(Fused)
		// NOTE: 50sec固定
		mLocationRequest.setFastestInterval(50000);
		// 最小移動距離の設定
		mLocationRequest.setSmallestDisplacement(minAccuracy);
		// 更新回数は1回まで
		mLocationRequest.setNumUpdates(1);

		// コールバック
		this.locationCallback = this.createLocationCallback();
		// A SecurityException, for example when permission was withdrawn between the check and
		// this call, makes the method return false.
		try {
			fusedLocationProviderClient.get().requestLocationUpdates(mLocationRequest, locationCallback, null);
		} catch (SecurityException ignored) {
			return false;
		}
		log("シングル位置情報サービス有効：" + minTime + "msec/"); // NON-NLS
		return true;
	}

	/**
	 * 位置情報取得時のコールバックを生成
	 */
	protected LocationCallback createLocationCallback() {
		// Subclasses can return their own callback. The base callback only stores each fix in the
		// static currentLocation and logs it.
		return new BaseLocationCallback(this);
	}

	/**
	 * 位置情報サービス終了処理
	 */
	protected void stopLocationService() {
		// Nothing can be removed when the shared client was never created or has already been
		// collected.
		if (fusedLocationProviderClient == null
				|| fusedLocationProviderClient.get() == null) {
			return;
		}
		// 位置情報の更新を停止
		if (locationCallback != null) {
			// Removal completes asynchronously. The listener is registered with this activity, so
			// it is dropped if the activity stops before the task finishes.
			fusedLocationProviderClient.get()
					.removeLocationUpdates(locationCallback)
					.addOnCompleteListener(this, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							log("Finish Location Service.");
						}
					});
			log("位置情報サービス終了");
		}
	}

	/**
	 * 現在の位置情報を取得する<br>
	 * 位置情報が取得されるまで一定時間待機する
	 *
	 * @return Location(位置情報:null可能性有)
	 */
	protected Location getCurrentLocation() {
		// Without a client no update can arrive, so the method returns null at once instead of
		// waiting.
		if (fusedLocationProviderClient == null
				|| fusedLocationProviderClient.get() == null) {
			return null;
		}
		// 待受け時間(MSEC)
		long startTime = (new Date()).getTime();
		// The wait limit comes from a resource, in milliseconds, measured from the wall clock at
		// entry.
		long maxTime = this.getResources().getInteger(R.integer.location_update_waiting_miliseconds);
		// 待受け
		while (currentLocation == null && ((new Date()).getTime() - startTime) < maxTime) {
		}
		// The empty loop keeps the calling thread busy, re-reading the volatile field until a
		// callback sets it or the limit passes. It returns null when no fix arrived in time.
		return currentLocation;
	}

	/**
	 * 最後に取得した位置情報を返却する
	 *
	 * @return Location(位置情報:null可能性有)
	 */
	protected Location getLastKnownLocation() {
		return currentLocation;
	}

	/**
	 * トップ画面へ遷移
	 */
	protected void goToTop() {
		// A pending alert is shown first, and navigation only happens after OK. The message is
		// cleared right after the dialog is shown, so it is not shown twice.
		if (this.alertMessage != null && this.alertMessage.length() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setMessage(this.alertMessage);
			alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(BaseActivity.this, S02_01_TopActivity.class);
					// CLEAR_TOP finishes the activities above an existing top screen in the task,
					// instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			// The message is cleared while the dialog is still showing, so a later
			// showAlertMessage call will not show it again.
			this.alertMessage = null;
		} else {
			Intent intent = new Intent(this, S02_01_TopActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * ログアウト処理<br>
	 */
	protected void logout() {
		// Both flags are static, so every screen sees the logged-out state at once. logoutMessage,
		// which may be null, is passed to the login screen as the error extra.
		hasLoggedIn = false;
		hasLoggedOut = true;
		// Intentのインスタンス化
		Intent i = new Intent(this, S00_01_LoginActivity.class);
		//バックグランドで起動中のアクティビティをクリア
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// エラーメッセージの受け渡し
		i.putExtra("com.jalnovan.android.S00_01_LoginActivity.ERROR_MESSAGE", logoutMessage);

		// Intentの呼び出し
		startActivity(i);
	}

	/**
	 * アラートメッセージ付きログアウト処理
	 */
	protected void logoutWithAlertMessage() {
		// When there is an alert message, the logout waits until OK is pressed. Otherwise it
		// happens immediately.
		if (this.alertMessage != null && this.alertMessage.length() != 0) {
			// ログアウトメッセージの表示
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(this.alertMessage);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The alert message was cleared when the dialog was shown, so only
					// logoutMessage travels to the login screen.
					logout();
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			// アラートメッセージを消去
			this.alertMessage = null;
		} else {
			logout();
		}
	}

	/**
	 * アプリを終了する<br>
	 * 終了フラグを立ててログイン画面に遷移する。
	 */
	protected void exitApp() {
		// Setting the static flag makes every BaseActivity skip its version check in onResume from
		// now on.
		isExitingApp = true;
		// Intentのインスタンス化
		Intent i = new Intent(this, S00_01_LoginActivity.class);
		//バックグランドで起動中のアクティビティをクリア
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * クッキーの削除を行う<br>
	 * * CookieStoreに保存されるCookieを削除
	 * * WebViewのCookieを削除
	 */
	protected void clearAllCookies() {
		// The cast relies on the default handler being a CookieManager, which is the type
		// connectServer installs.
		if (CookieHandler.getDefault() != null) {
			// クッキーを全削除
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		}
		// WebView cookies live in a separate store, so they are removed here too. flush() writes
		// the removal to storage.
		android.webkit.CookieManager.getInstance().removeAllCookies(null);
		android.webkit.CookieManager.getInstance().flush();
	}


	/**
	 * アクションバー左ボタンのセット<br>
	 */
	protected void setActionBarLeftButton() {
		// A tap goes back, like the system back button. A long press opens the context menu with
		// back and top.
		ImageButton left = findViewById(R.id.common_action_bar_button_left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// Registering for context menus also gives the view the system's long-press handler. The
		// explicit listener below replaces it, opens the menu itself and returns true to consume
		// the press.
		this.registerForContextMenu(left);
		left.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openContextMenu(view);
				return true;
			}
		});
	}

	/**
	 * アクションバー左ボタンのセット(左メニューが有効の場合)<br>
	 */
	protected void setActionBarLeftMenuButton() {
		// The icon and tap action are replaced to open and close the drawer. The long-press
		// listener set in setActionBarLeftButton, which initUI installs, stays in place.
		ImageButton left = findViewById(R.id.common_action_bar_button_left);
		left.setImageResource(R.drawable.ic_menu);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isDrawerOpen is only updated by the toggle from initMenu, so a tap toggles
				// correctly only after initMenu has run.
				if (!isDrawerOpen) {
					showMenu();
				} else {
					hideMenu();
				}
			}
		});
	}

	/**
	 * アクションバー右ボタンのセット<br>
	 */
	protected void setActionBarRightButton() {
		// 右ボタン無効化
		Button right = findViewById(R.id.common_action_bar_button_right);
		// The button is only made non-clickable. Subclasses override this method to give it a use.
		right.setClickable(false);
	}

	// 左メニュー関連

	/**
	 * 左メニュー初期化
	 *
	 * @param layout レイアウト
	 */
	protected void initMenu(DrawerLayout layout) {
		// A null layout leaves drawerToggle and drawerLayout unset, so onPostCreate and onDestroy
		// skip their drawer steps and showMenu and hideMenu do nothing.
		if (layout == null) {
			// レイアウトがない場合、何もしない
			return;
		}
		// カスタムViewとアクティビティを切り替えるトグル生成
		this.drawerToggle = new ActionBarDrawerToggle(this, layout, R.string.menu_desc_open, R.string.menu_desc_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				isDrawerOpen = false;
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				isDrawerOpen = true;
			}
		};
		// This must run before onPostCreate for syncState to see the toggle. The listener added
		// here is removed again in onDestroy.
		drawerLayout = layout;
		drawerLayout.addDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.menu_shadow, GravityCompat.START);
	}

	/**
	 * アクションバータイトルのセット<br>
	 *
	 * @param title String タイトル
	 */
	protected void setActionBarTitle(String title) {
		// Screens whose action bar lacks the title view are skipped, so nothing fails when there
		// is no custom bar.
		TextView textView = findViewById(R.id.common_action_bar_text_title);
		if (textView != null) {
			textView.setText(title);
		}
	}


	/**
	 * メニュー表示<br>
	 */
	protected void showMenu() {
		// The drawer is assumed to be the layout's second child, index 1, with the main content at
		// index 0.
		if (drawerLayout != null) {
			drawerLayout.openDrawer(drawerLayout.getChildAt(1));
		}
	}


	/**
	 * メニュー非表示<br>
	 * メニューを閉じる
	 */
	protected void hideMenu() {
		// The drawer at the same child index 1 is closed as in showMenu.
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerLayout.getChildAt(1));
		}
	}

	// アラートメッセージ関連

	/**
	 * アラートメッセージ設定<br>
	 *
	 * @param message String メッセージ
	 */
	protected void setAlertMessage(String message) {
		// Distinct messages are joined with newlines. "A" then "B" gives "A\nB", and adding "A"
		// again leaves it unchanged, because any message already contained as a substring is
		// skipped.
		if (this.alertMessage != null && this.alertMessage.length() != 0) {
			if (!this.alertMessage.contains(message)) {
				// The Japanese locale only affects formatting. Two %s fields with a newline give
				// the same result in any locale.
				this.alertMessage = String.format(Locale.JAPANESE, "%s\n%s", this.alertMessage, message); // NON-NLS
			}
		} else {
			this.alertMessage = message;
		}
	}

	/**
	 * アラートメッセージ取得<br>
	 *
	 * @return String アラートメッセージ
	 */
	protected String getAlertMessage() {
		return this.alertMessage;
	}

	/**
	 * アラートメッセージ表示<br>
	 */
	protected void showAlertMessage() {
		// An empty or null message shows nothing.
		if (this.alertMessage != null && this.alertMessage.length() != 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setMessage(this.alertMessage);
			alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			// The message is cleared once the dialog is shown, so later messages start a new text.
			this.alertMessage = null;
		}
	}

	/**
	 * アラートメッセージ表示(OKで終了)<br>
	 *
	 * @param messageId(int)メッセージID
	 */
	protected void showAlertMessageToFinish(int messageId) {
		// The dialog cannot be cancelled, and OK finishes this screen.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage(this.getString(messageId));
		alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	// トーストメッセージ関連

	/**
	 * トーストメッセージ設定<br>
	 *
	 * @param message String メッセージ
	 */
	protected void setToastMessage(String message) {
		// Toast messages are joined with the same substring duplicate check as alert messages.
		if (this.toastMessage != null && this.toastMessage.length() != 0) {
			if (!this.toastMessage.contains(message)) {
				this.toastMessage = String.format(Locale.JAPANESE, "%s\n%s", this.toastMessage, message); // NON-NLS
			}
		} else {
			this.toastMessage = message;
		}
	}

	/**
	 * トーストメッセージ取得<br>
	 *
	 * @return String トーストメッセージ
	 */
	protected String getToastMessage() {
		return this.toastMessage;
	}

	/**
	 * トーストメッセージ表示<br>
	 */
	protected void showToastMessage() {
		// The text is shown in the centre for the long duration and then cleared, so the next
		// message starts fresh.
		if (this.toastMessage != null && this.toastMessage.length() != 0) {
			Toast toast = Toast.makeText(this, this.toastMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			this.toastMessage = null;
		}
	}

	// ログアウトメッセージ関連

	/**
	 * ログアウトメッセージ設定<br>
	 *
	 * @param message String メッセージ
	 */
	protected void setLogoutMessage(String message) {
		// Unlike the alert and toast setters, there is no duplicate check, and any non-null
		// previous value, even an empty one, is joined. Two 503 responses in one run give "M\nM".
		if (this.logoutMessage != null) {
			this.logoutMessage = String.format(Locale.JAPANESE, "%s\n%s", this.logoutMessage, message); // NON-NLS
		} else {
			this.logoutMessage = message;
		}
	}

	/**
	 * メッセージを初期化<br>
	 * アラート、トースト、ログアウトメッセージを消去する
	 */
	protected void clearMessages() {
		// All three accumulators are reset together, so nothing from an earlier operation is shown
		// or passed to the login screen later.
		this.alertMessage = null;
		this.toastMessage = null;
		this.logoutMessage = null;
	}

	//プログレス関連

	/**
	 * プログレスダイアログの表示
	 *
	 * @param messageType 表示するプログレス用ダイアログのタイプ
	 */
	protected void showProgress(int messageType) {
		// ダイアログが未生成もしくは別のActivityで生成された場合
		if (progressDialog == null || progressDialog.get() == null || progressDialog.get().getOwnerActivity() != this) {
			// One progress dialog is shared statically across screens. It is rebuilt only when it
			// is missing, has been collected or belongs to another activity, because a dialog must
			// be shown in its own activity's window.
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.progressLayout = inflater.inflate(R.layout.progress, null);
			// 新たに生成
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setView(this.progressLayout);
			// The dialog's owner is recorded so that a later call from a different screen can tell
			// the dialog is not its own.
			progressDialog = new WeakReference<>(alert.create());
			progressDialog.get().setOwnerActivity(this);
			progressDialog.get().setCancelable(false);
		}
		// プログレスダイアログ内のメッセージ設定
		int messageId;
		// Types 0 to 4 select the loading, writing, deleting, version check and unsent report
		// texts. Any other value returns without changing or showing the dialog.
		switch (messageType) {
			case 0:
				messageId = R.string.progress_loading;
				break;
			case 1:
				messageId = R.string.progress_writing;
				break;
			case 2:
				messageId = R.string.progress_deleting;
				break;
			case 3:
				messageId = R.string.progress_checking_version;
				break;
			case 4:
				messageId = R.string.progress_writing_unsent_report;
				break;
			// An unknown type returns here, before the dialog is shown.
			default:
				return;
		}
		((TextView) progressLayout.findViewById(R.id.progress_message)).setText(messageId);
		// The message is set on this activity's progressLayout, which is the view inside the
		// dialog when this activity created it.
		progressDialog.get().show();
	}

	/**
	 * プログレスダイアログの非表示
	 */
	protected void hideProgress() {
		// The shared dialog is dismissed whichever screen showed it.
		if (progressDialog != null && progressDialog.get() != null) {
			progressDialog.get().dismiss();
		}
	}

	/**
	 * プログレスバーを指定数進行
	 */
	protected void updateProgress(int progressNumber) {
		// Only a determinate progress bar inside the current dialog is advanced. Indeterminate
		// bars and a missing dialog are ignored.
		if (progressDialog != null && progressDialog.get() != null) {
			ProgressBar progressBar = progressDialog.get().findViewById(R.id.progress_bar);
			// Indeterminate bars have no position, so the increment is skipped for them.
			if (progressBar != null && !progressBar.isIndeterminate()) {
				progressBar.incrementProgressBy(progressNumber);
			}
		}
	}

	/**
	 * プログレスバーの1ステップ進行
	 */
	protected void updateProgress() {
		// Advances the bar by a single step through updateProgress(int).
		updateProgress(1);
	}

	/**
	 * 通知を表示<br>
	 *
	 * @param contentTitle String コンテントタイトル
	 * @param contentText  String コンテントテキスト
	 */
	protected void showNotification(String contentTitle, String contentText) {
		// NotificationManagerを取得
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 通知チャネルを生成
		NotificationChannel mChannel = new NotificationChannel(
				"NC_BaseActivity",
				contentTitle,
				NotificationManager.IMPORTANCE_DEFAULT);
		// Every call uses the same channel ID. Registering an existing channel again updates its
		// name and description, so they follow the latest title and text.
		mChannel.setDescription(contentText);
		mChannel.enableLights(true);
		// 通知チャネルを登録する
		manager.createNotificationChannel(mChannel);
		// 通知をタップした際に表示するログイン画面のIntentを生成
		Intent notificationIntent = new Intent(this, S00_01_LoginActivity.class);
		// The login screen opens in a new task that clears the old one, so tapping the
		// notification does not return to an earlier screen stack.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		// The channel ID ties the notification to the channel just registered.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannel.getId());
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setTicker(contentText);
		builder.setContentTitle(contentTitle);
		// The notification is posted with ID 0, so each new notification replaces the previous one
		// instead of stacking.
		builder.setContentText(contentText);
		// 通知した時刻をセット
		builder.setWhen(System.currentTimeMillis());
		// 通知をタップするとAutoCancelされるようにする
		builder.setAutoCancel(true);
		// 通知をタップした際のIntentをセット
		builder.setContentIntent(contentIntent);
		// 通知
		manager.notify(0, builder.build());
	}

	/**
	 * チェックアウト通知用の座標を保存
	 *
	 * @param location Location(保存する位置)
	 */
	protected void setLastNotificationLocation(Location location) {
		// A null location, or one at exactly 0,0, is treated as having no fix, and the stored
		// point is left unchanged.
		if (location == null
				|| (location.getLatitude() == 0 && location.getLongitude() == 0)) {
			return;
		}
		SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
		SharedPreferences.Editor edit = sp.edit();
		// The coordinates are stored as floats, so about seven significant digits survive:
		// 35.6812362 becomes roughly 35.681236.
		edit.putFloat("SPKEY_CHECK_OUT_NOTIFICATION_LAT", (float) location.getLatitude());
		edit.putFloat("SPKEY_CHECK_OUT_NOTIFICATION_LNG", (float) location.getLongitude());
		// SharedPreferencesに登録
		edit.apply();
	}

	/**
	 * キーボードを隠す
	 */
	protected void hideKeyboard() {
		// When no view has focus, getCurrentFocus returns null and the exception is swallowed, so
		// the call does nothing.
		try {
			// キーボードを隠す
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ignored) {
		}
	}

	/**
	 * UIハンドラを呼び出し
	 *
	 * @param msgNum int ハンドラに渡すメッセージ番号
	 * @param param  Handlerに渡すオブジェクト
	 */
	protected void callUIHandler(int msgNum, Object param) {
		// Message.obtain takes a message from the shared pool, and what and obj carry the caller's
		// number and payload to handleMessage.
		Message mesg = Message.obtain();
		mesg.what = msgNum;
		mesg.obj = param;
		// The handler is bound to the thread that created the activity, so handleMessage runs on
		// that thread even when this is called from a background task.
		this.handler.sendMessage(mesg);
	}

	/**
	 * DatePickerFragment用コールバック
	 *
	 * @param target Date 指定する日付
	 */
	protected void datePickerCallBack(Date target) {
		// 実装先で使用する場合にオーバーライドする。
	}

	/**
	 * UIハンドラからのメッセージをハンドリングする
	 *
	 * @param msg Message メッセージ
	 */
	protected void handleMessage(Message msg) {
	}

	/**
	 * デバッグ用ログ出力<br>
	 *
	 * @param message String メッセージ
	 */
	protected void log(String message) {
	}

	/**
	 * デバッグ用TOASTメッセージ出力<br>
	 */
	protected void showToastDebugMessage(String message) {
	}

	/**
	 * 経路の受け取り<br>
	 *
	 * @param routeList List<LatLng> 経路のリスト
	 */
	protected void onDirectionsFound(List<LatLng> routeList) {
		// 継承先でオーバーライドする
	}

	/**
	 * チェックアウト通知サービスを開始する<br>
	 */
	protected void startCheckOutNotificationService() {
		// The current check-out notification distance setting is passed under
		// EXTRA_KEY_NOTIFICATION_INTERVAL.
		Intent intent = new Intent(this, CheckOutNotificationService.class);
		intent.putExtra(CheckOutNotificationService.EXTRA_KEY_NOTIFICATION_INTERVAL, CRMSystemPropertyUtil.getCurrentCheckOutNotificationDistance());
		startService(intent);
	}

	/**
	 * チェックアウト通知サービスを停止する。<br>
	 */
	protected void stopCheckOutNotificationService() {
		// The service is stopped by component, so this works from any screen without a reference
		// to the instance.
		stopService(new Intent(this, CheckOutNotificationService.class));
	}

	/**
	 * 写真ストレージ権限確認結果のハンドラー
	 */
	public interface RequestPhotoPermissionResult {
		/**
		 * Called either synchronously from handlePhotoPermission or from the explanation dialog's
		 * cancel button, in both cases on the UI thread.
		 */
		void onPermissionGranted();

		void onNoPermission();
	}

	/**
	 * カメラ権限確認結果のハンドラー
	 */
	protected interface RequestCameraPermissionResult {
		/**
		 * Called the same way as the photo handler, from handleCameraPermission or from its cancel
		 * button.
		 */
		void onPermissionGranted();

		void onNoPermission();
	}

	/**
	 * UIハンドラの定義
	 */
	private static class UIHandler extends Handler {
		// 対象のアクティビティ
		private final WeakReference<BaseActivity> activity;

		/**
		 * コンストラクタ
		 *
		 * @param activity ハンドラの対象アクティビティ
		 */
		public UIHandler(BaseActivity activity) {
			// A weak reference is used so that messages still queued do not keep a finished
			// activity in memory.
			this.activity = new WeakReference<>(activity);
		}

		/**
		 * メッセージハンドリング
		 *
		 * @param msg Message メッセージ
		 */
		@Override
		public void handleMessage(Message msg) {
			// Activityのハンドラを呼び出す。
			this.activity.get().handleMessage(msg);
		}
	}

	/**
	 * 位置情報取得コールバック
	 */
	public static class BaseLocationCallback extends LocationCallback {
		// 対象アクティビティ
		protected final WeakReference<BaseActivity> activity;

		/**
		 * コンストラクタ
		 */
		public BaseLocationCallback(BaseActivity activity) {
			// The activity is held weakly, so a registered callback does not keep a finished
			// screen in memory.
			this.activity = new WeakReference<>(activity);
		}

		/**
		 * 位置情報取得<br>
		 * 取得した位置情報をBaseActivityのcurrentLocationにセットする
		 *
		 * @param locationResult ({@link LocationResult})
		 */
		@Override
		public void onLocationResult(LocationResult locationResult) {
			// The fix goes into the static volatile field, so every BaseActivity and any thread
			// waiting in getCurrentLocation sees it. Only the newest location in the batch is
			// kept.
			super.onLocationResult(locationResult);
			// 直近の位置情報取得
			Location lastLocation = locationResult.getLastLocation();
			// 静的変数にセット
			currentLocation = lastLocation;
			this.activity.get().log("位置情報更新：" + lastLocation.getProvider()
					+ "/" + lastLocation.getLongitude()
					+ "/" + lastLocation.getLatitude());
		}
	}

	// 未送信データ再送タスク
	private static class ResendDataTask extends AsyncTask<Void, Void, Boolean> {
		// アクティビティ
		private final WeakReference<BaseActivity> activity;
		// 通信結果
		private boolean isCompleted;

		/**
		 * コンストラクタ
		 *
		 * @param activity 対象アクティビティ
		 */
		public ResendDataTask(BaseActivity activity) {
			// isCompleted becomes true once at least one entry has been resent, and it decides
			// whether onPostExecute posts a notification.
			this.isCompleted = false;
			this.activity = new WeakReference<>(activity);
		}

		/**
		 * 非同期処理開始前処理
		 */
		@Override
		protected void onPreExecute() {
			// Type 4 selects the unsent report text. The dialog stays up until onPostExecute hides
			// it.
			activity.get().showProgress(4);
		}

		/**
		 * バックグラウンド処理
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Void... params) {
			// 再送リストを確認
			List<CRMRegisterObject> resendList = (List<CRMRegisterObject>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
			// An empty or missing queue returns false, so no notification is posted, but
			// onResendFinished still runs.
			if (resendList == null || resendList.size() == 0) {
				// 再送リストなしの場合、処理終了(再送不要)
				return false;
			} else {
				// 再送リストありの場合
				activity.get().log("未送信データ再送処理開始"); // NON-NLS
				// The list is loaded once and walked in queue order. Successful entries are
				// removed only from the file, so the in-memory list keeps its size. UUID and card
				// ID updates change the same objects that later iterations send.
				ListIterator<CRMRegisterObject> resendIterator = resendList.listIterator();
				// One buffer serves every entry. resendOneOperation clears and refills it only for
				// check-in responses.
				StringBuffer newReportUuid = new StringBuffer();
				while (resendIterator.hasNext()) {
					try {
						// シングル再送処理
						CRMRegisterObject operation = resendIterator.next();
						// Any result other than 0 or 12 leaves the entry in the file, so the next
						// run tries it again.
						int result = activity.get().resendOneOperation(operation, newReportUuid);
						if (result == 0) {
							// The new iterator starts just after the current entry, so the card ID
							// update only sees later entries.
							ListIterator<CRMRegisterObject> iterator = resendList.listIterator(resendIterator.nextIndex());
							// 再送成功の場合
							if (newReportUuid.toString().length() > 0) {
								// 後続の再送データを更新
								this.updateResendData(iterator, resendList, newReportUuid.toString());
							}
							// A successful card batch passes its send ID and card IDs to the
							// upload entries queued after it.
							if (operation instanceof CRMRegisterBusinessCardObject) {
								this.updateBusinessCardResendData(iterator, (CRMRegisterBusinessCardObject) operation);
							}
							// The entry is removed from the stored queue by its resend ID after
							// the dependent entries have been rewritten.
							activity.get().removeResendOperation(operation.getResendID());
							isCompleted = true;
						} else if (result == 12) {
							// 再送失敗時、メンテナンス中の場合
							activity.get().hideProgress();
							// The loop is not stopped after this branch, so the remaining entries
							// are still attempted.
							activity.get().logoutWithAlertMessage();
						}
					} catch (Exception e) {
					}
				}
			}
			return this.isCompleted;
		}

		/**
		 * バックグラウンド処理後の処理
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A notification is only posted when at least one entry was sent. Then the progress
			// dialog is hidden and the onResendFinished hook runs.
			if (result) {
				// 通知を配信
				activity.get().showNotification(activity.get().getString(R.string.notification_resend_title), activity.get().getString(R.string.notification_resend_text));
			}
			// The dialog is hidden whatever the result, before the hook runs.
			activity.get().hideProgress();
			// 再送終了後の処理
			activity.get().onResendFinished();
		}

		/**
		 * 後続の再送データの訪問レポートUUID更新処理<br>
		 *
		 * @param iterator   シングル再送のIterator
		 * @param resendList すべての再送リスト
		 */
		@SuppressWarnings("unchecked")
		private void updateResendData(ListIterator<CRMRegisterObject> iterator, List<CRMRegisterObject> resendList, String newReportUuid) {
			// Only the first check-out after the resent check-in gets the new UUID, because of the
			// break. Its photo and card entries are then found across the whole list by parent ID.
			// With [check-in #1, photo #2 parent 3, check-out #3], resending #1 updates #3 and #2.
			boolean hasUpdated = false;
			// 新しく取得した訪問レポートUUIDを後続データに上書き
			while (iterator.hasNext()) {
				CRMRegisterObject operation = iterator.next();
				// Entries of other services are passed over until a check-out is found.
				if (!"ws_check_out_operation".equals(operation.getWebServiceKey())) {
					continue;
				}
				hasUpdated = true;
				// チェックアウトの再送データを発見
				Map<String, String> params = (Map<String, String>) operation.getRequestParams();
				params.put("report_uuid", newReportUuid); // NON-NLS
				// 再送リストを更新
				activity.get().replaceResendOperation(operation.getResendID(), operation);
				// 紐づく再送データの訪問レポートUUIDを更新
				for (CRMRegisterObject resendOperation : resendList) {
					// Children are matched by their parent resend ID, so they may sit before or
					// after the check-out in the queue. Each match is rewritten in the stored file
					// at once.
					if ("ws_upload_report_picture".equals(resendOperation.getWebServiceKey()) && operation.getResendID() == resendOperation.getParentResendID()) {
						// 写真の再送データを発見→訪問レポートUUIDを更新
						params = (Map<String, String>) resendOperation.getRequestParams();
						params.put("report_uuid", newReportUuid); // NON-NLS
						// 再送リストを更新
						activity.get().replaceResendOperation(resendOperation.getResendID(), resendOperation);
					} else if (resendOperation instanceof CRMRegisterBusinessCardObject && operation.getResendID() == resendOperation.getParentResendID()) {
						// 名刺読み取り登録の再送データを発見→訪問レポートUUIDを更新
						((Map<String, String>) ((CRMRegisterBusinessCardObject) resendOperation).getSendScanLotDataParams()).put("service_division_id", newReportUuid);
						// 再送リストを更新
						activity.get().replaceResendOperation(resendOperation.getResendID(), resendOperation);
					} else if ("ws_upload_business_card".equals(resendOperation.getWebServiceKey()) && operation.getResendID() == resendOperation.getParentResendID()) {
						// 名刺アップロードの再送データを発見→訪問レポートUUIDを更新
						params = (Map<String, String>) resendOperation.getRequestParams();
						params.put("report_uuid", newReportUuid); // NON-NLS
						// 再送リストを更新
						activity.get().replaceResendOperation(resendOperation.getResendID(), resendOperation);
					} else if ("ws_upload_business_card_complete".equals(resendOperation.getWebServiceKey()) && operation.getResendID() == resendOperation.getParentResendID()) {
						// 名刺アップロード完了の再送データを発見→訪問レポートUUIDを更新
						params = (Map<String, String>) resendOperation.getRequestParams();
						params.put("report_uuid", newReportUuid); // NON-NLS
						// 再送リストを更新
						activity.get().replaceResendOperation(resendOperation.getResendID(), resendOperation);
					}
				}
				// Only one check-out is updated. Later check-outs belong to other visits.
				break;
			}
			// チェックアウトの再送データが見つからなかった場合、SP上の訪問レポートUUIDを更新
			if (!hasUpdated) {
				// SPに保存
				SharedPreferences sp = CRMSystemPropertyUtil.getCRMSharedPreference();
				// When no later check-out is queued, the visit's check-out is still to come on the
				// device, so the UUID is stored as both the current and the last report UUID.
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("SPKEY_REPORT_UUID", newReportUuid);
				edit.putString("SPKEY_LAST_REPORT_UUID", newReportUuid);
				// SharedPreferencesに登録
				edit.apply();
			}
		}

		/**
		 * 名刺アップロード再送データの更新処理<br>
		 * 名刺読み取り結果の送信ID・カードIDを紐づく再送データに反映する
		 *
		 * @param iterator  シングル名刺再送のIterator
		 * @param operation 名刺読み取り登録の再送データ
		 */
		@SuppressWarnings("unchecked")
		private void updateBusinessCardResendData(ListIterator<CRMRegisterObject> iterator, CRMRegisterBusinessCardObject operation) {
			// Upload entries that share the batch's parent ID receive the card IDs in order: the
			// first match gets card 0, the next card 1, and so on. The batch and its uploads must
			// be queued in the same card order.
			int position = 0;
			while (iterator.hasNext()) {
				CRMRegisterObject resendOperation = iterator.next();
				// 紐づく名刺アップロードの再送データを発見
				if ("ws_upload_business_card".equals(resendOperation.getWebServiceKey()) && resendOperation.getParentResendID() == operation.getParentResendID()) {
					// sendIDとcardIDを上書き
					Map<String, Object> params = (Map<String, Object>) resendOperation.getRequestParams();
					params.put("send_id", operation.getSendID());
					// The card ID comes from the image object, where
					// sendAnalyzeBusinessCardRequest stored it during this resend.
					params.put("card_id", operation.getBusinessCardImages().get(position).getCardID());
					activity.get().replaceResendOperation(resendOperation.getResendID(), resendOperation);
					position = position + 1;
				}
			}
		}
	}

	/**
	 * アプリ最新版チェックタスク
	 */
	private static class LoadStoreVersionTask extends AsyncTask<Void, Void, Boolean> {
		// アクティビティ
		private final WeakReference<BaseActivity> activity;
		// サーバから取得した最新バージョン
		private String version;

		/**
		 * コンストラクタ
		 *
		 * @param activity 対象アクティビティ
		 */
		public LoadStoreVersionTask(BaseActivity activity) {
			// The activity is held weakly, as in ResendDataTask, so the task does not keep a
			// destroyed screen in memory.
			this.activity = new WeakReference<>(activity);
		}

		/**
		 * 非同期処理開始前処理
		 */
		@Override
		protected void onPreExecute() {
			// The version is cleared so that a failed fetch cannot leave a value from an earlier
			// run in this instance.
			this.activity.get().showProgress(3);
			// 前回取得したバージョンを破棄
			this.version = null;
		}

		/**
		 * バックグラウンド処理
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// A skipped check returns false, so onPostExecute takes the branch that starts the
			// resend unless shouldCancelBackgroundService is set.
			if (this.activity.get().shouldSkipVersionCheck) {
				return false;
			}
			// 処理結果
			boolean result;
			// アプリ最新版を取得
			try {
				// Only code 0 from getVersion counts as success. Any other code, or an exception,
				// makes doInBackground return false.
				int resultCode = getVersion();
				if (resultCode != 0) {
					// 処理中断
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		/**
		 * バックグラウンド処理後の処理
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// プログレスバーを非表示
			this.activity.get().hideProgress();
			// アプリのバージョンを比較
			if (result && Util.nullToBlank(this.version).length() > 0) {
				// The comparison only runs for a successful, non-empty version. Any exception
				// inside it, such as a non-numeric part in checkVersion, falls to the catch below,
				// which starts the resend.
				try {
					// アプリバージョン取得
					String currentVersion = CRMSystemPropertyUtil.getCurrentVersion();
					// An older installed version shows an update dialog that cannot be cancelled.
					// Neither button starts the resend: OK opens the store and Cancel exits the
					// app.
					if (!checkVersion(currentVersion, this.version)) {
						// アプリを最新版に更新するためのメッセージを表示
						AlertDialog.Builder alert = new AlertDialog.Builder(this.activity.get());
						alert.setCancelable(false);
						alert.setMessage(this.activity.get().getString(R.string.alert_version_up_confirm));
						alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// パッケージ名の取得
								String packageName = activity.get().getPackageName();
								try {
									//Google Playのアプリ詳細ページを表示する
									activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
								} catch (Exception e) {
									// When no app can handle the market scheme, the store's web
									// page for the same package is opened instead.
									activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
								}
							}
						});
						alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// exitApp sets the static exit flag and returns to the login
								// screen, so later resumes skip the version check.
								activity.get().exitApp();
							}
						});
						AlertDialog dialog = alert.create();
						dialog.show();
					} else if (!this.activity.get().shouldCancelBackgroundService) {
						// アプリが最新版の場合、再送を実行開始
						this.activity.get().resendData();
					}
				} catch (Exception e) {
					// 例外時は再送を実行
					if (!this.activity.get().shouldCancelBackgroundService) {
						// A failed comparison is treated like an up-to-date app, so queued data is
						// still resent.
						this.activity.get().resendData();
					}
				}
			} else {
				// バージョンが取得できなかった場合
				if (!this.activity.get().shouldCancelBackgroundService) {
					// 送信キャンセルがONの場合以外再送を実行
					this.activity.get().resendData();
				}
			}
		}

		/**
		 * 最新版を取得
		 *
		 * @return 通信結果(int)
		 */
		protected int getVersion() {
			// Uses the same result codes as resendOneOperation. Only 0 leaves the version set, and
			// any exception becomes 9.
			try {
				// 通信可能かを確認
				boolean isNetworkAvailable = CRMSystemPropertyUtil.isNetworkAvailable();
				if (!isNetworkAvailable) {
					// 通信不可
					return 2;
				}
				CRMJSONObject crmJSON;
				// 通信を実行
				CRMRegisterObject operation = new CRMRegisterObject();
				operation.setWebServiceKey("ws_get_version");
				// An empty parameter map gives an empty form body.
				operation.setRequestParams(new HashMap<>());
				crmJSON = this.activity.get().connectServer(operation);
				// サービスがメンテナンス中の場合
				if (crmJSON.getHTTPStatusCode() == 503) {
					// Unlike the resend path, a 503 here sets no logout message and returns 12
					// straight away.
					return 12;
				} else if (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class) {
					// タイムアウト時リトライ
					int count = 0;
					while (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class
							&& count < this.activity.get().getResources().getInteger(R.integer.connection_retry_count)) {
						count++;
						this.activity.get().log(String.format(Locale.JAPANESE, "retry:%d", count)); // NON-NLS
						crmJSON = this.activity.get().connectServer(operation);
					}
					if (crmJSON.getError() != null && crmJSON.getError().getClass() == SocketTimeoutException.class) {
						return 4;
					}
				}
				if (crmJSON.getError() != null && (crmJSON.getError().getClass() == JsonSyntaxException.class || crmJSON.getError().getClass() == IllegalStateException.class)) {
					// JSONの解析に失敗
					return 6;
				}
				if (crmJSON.getError() != null) {
					// 何らかの例外が発生した場合、エラー
					return 9;
				}
				// A reply with no data rows is reported as 9, like an exception.
				if (crmJSON.getData() == null || crmJSON.getData().size() == 0) {
					// 応答が無い場合、エラー
					return 9;
				}
				// バージョンを取得
				Map<?, ?> versionData = (Map<?, ?>) crmJSON.getData().get(0);
				// The version is the Mobile field of the first row. A value that is not a String
				// makes the cast throw, and the catch returns 9.
				this.version = (String) versionData.get("Mobile"); // NON-NLS
				return 0;
			} catch (Exception e) {
				// その他の例外が発生
				this.activity.get().log(e.getMessage());
				return 9;
			}
		}

		/**
		 * 現在のバージョンが最新版以上かを判定する
		 *
		 * @param currentVersion 現在インストールされているアプリのバージョン
		 * @param latestVersion  最新のバージョン
		 * @return 最新のバージョンか判定(boolean)
		 */
		protected boolean checkVersion(String currentVersion, String latestVersion) {
			// 現在のアプリバージョン
			currentVersion = currentVersion + ".0.0.0";
			// Appending ".0.0.0" makes sure there are at least four parts, because split with
			// limit 0 drops trailing empty strings, and only the first four parts are used.
			String[] flagments1 = currentVersion.split("\\.", 0);
			// サーバから取得したバージョン
			latestVersion = latestVersion + ".0.0.0";
			String[] flagments2 = latestVersion.split("\\.", 0);
			// Each part is padded to at least two digits and the parts are joined: "1.2" gives
			// "1.2.0.0.0" and then "01020000". This only orders correctly for parts from 0 to 99,
			// because a three-digit part lengthens the string and shifts the other parts.
			String result1 = String.format(Locale.getDefault(), "%02d%02d%02d%02d", Integer.valueOf(flagments1[0]), Integer.valueOf(flagments1[1]), Integer.valueOf(flagments1[2]), Integer.valueOf(flagments1[3]));
			String result2 = String.format(Locale.getDefault(), "%02d%02d%02d%02d", Integer.valueOf(flagments2[0]), Integer.valueOf(flagments2[1]), Integer.valueOf(flagments2[2]), Integer.valueOf(flagments2[3]));
			// Comparing as integers drops the leading zero. "1.2" is 1020000 and "1.10.3" is
			// 1100300, so 1.2 counts as older and the update prompt is shown. The maximum,
			// 99999999, fits in an int.
			return Integer.valueOf(result1) >= Integer.valueOf(result2);
		}
	}

}
