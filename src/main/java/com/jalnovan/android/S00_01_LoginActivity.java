/*
 * Runs the login screen: it restores the saved login ID, checks or reuses an existing server
 * session, and signs in with an ID and password or hands off to single sign-on. onStart reads
 * deep-link data and may plant a session cookie and set the static hasLoggedIn flag. onResume then
 * picks one path. It clears cookies after a logout, runs SessionDataTask when already logged in,
 * or runs LoginStatusTask to ask the server. The login button runs LoginTask, which chains
 * executeLogin, getCustomerRegistrationFlag and getBusinessCardOptionFlag on a background thread.
 * Those steps pass failure text to the UI thread through errorMessage, and success opens
 * S02_01_TopActivity.
 */
package com.jalnovan.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMCookieStore;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ログイン画面
 */
public class S00_01_LoginActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/** ログインIDの最大長 */
	private static final int MAX_LOGIN_ID_LENGTH = 255;

	/** ログインパスワードの最大長 */
	private static final int MAX_LOGIN_PASSWORD_LENGTH = 255;

	/** エラーメッセージ */
	public static final String EXTRA_KEY_ERROR_MESSAGE = "com.jalnovan.android.S00_01_LoginActivity.ERROR_MESSAGE";

	// メンバ変数
	/** ログインIDの入力View */
	private EditText loginIDEditText;

	/** ログインパスワードの入力View */
	private EditText loginPassEditText;

	/** ログインIDを保存のチェックボックス */
	private CheckBox saveIDCheckBox;

	/** ヘルプのボタン */
	private TextView helpTextView;

	/** プライバシーポリシーのボタン */
	private TextView privacyPolicy;

	/** エラーメッセージの表示View */
	private TextView errorMsgTextView;

	/** ログインタスク */
	private LoginTask loginTask;

	/** ログイン状態確認タスク */
	private LoginStatusTask loginStatusTask;

	/** ログインセッションデータ取得タスク */
	private SessionDataTask sessionDataTask;

	/** エラーメッセージ */
	private String errorMessage;

	/** 位置情報の権限要求から戻った直後かどうか */
	private boolean hasReturnedFromPermissionRequest;

	/**
	 * Adds nothing to the base creation; the view fields read by onResume are assigned in initUI,
	 * so initUI must have run before the first onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the later getIntent() calls in onStart and onResume
		// see the new deep link and error extra instead of the intent that first launched the
		// activity.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The host becomes the module and the first three path segments become the function and
		// two UUIDs; for example a path of "/f/u1/u2" gives "f", "u1" and "u2". All four are
		// static fields on BaseActivity, so they outlive this activity instance.
		Uri uri = getIntent().getData();
		if(uri != null) {
			// モジュール名を取得
			if(uri.getHost() != null) {
				BaseActivity.URLSchemeModule = uri.getHost();
				BaseActivity.hasOpenedByURLScheme = true;
			}

			// Each segment is assigned only when it exists; a shorter path or an intent without
			// data leaves the static field holding whatever an earlier link stored.
			List<String> pathSegments = uri.getPathSegments();
			if(pathSegments != null && pathSegments.size() > 0)
				BaseActivity.URLSchemeFunction = pathSegments.get(0);
			if(pathSegments != null && pathSegments.size() > 1)
				BaseActivity.URLSchemeUUID1 = pathSegments.get(1);
			if(pathSegments != null && pathSegments.size() > 2)
				BaseActivity.URLSchemeUUID2 = pathSegments.get(2);
		}


		log("=== URLSchemeModule:" + BaseActivity.URLSchemeModule);
		log("=== URLSchemeFunction:" + BaseActivity.URLSchemeFunction);
		log("=== URLSchemeUUID1:" + BaseActivity.URLSchemeUUID1);
		log("=== URLSchemeUUID2:" + BaseActivity.URLSchemeUUID2);

		// URLスキームから受け取ったセッションCookieをセット
		int serverId = CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_ROBOT_ID", Integer.MIN_VALUE);
		if(getString(R.string.url_scheme_function_home).equals(BaseActivity.URLSchemeModule) && serverId == 1) {
			try {
				// A CookieManager over CRMCookieStore is installed as the process-wide default
				// when none exists; otherwise the current cookies are cleared so only the session
				// from this link remains. The cast further down relies on the default handler
				// being a CookieManager.
				CookieHandler CH = CookieHandler.getDefault();
				if(CH == null) {
                    CookieManager tmpCookieManager = new CookieManager(new CRMCookieStore(this), null);
                    CookieHandler.setDefault(tmpCookieManager);
				}else{
					clearAllCookies();
				}

				// クエリーを取得
				String tmpQueryParams = uri.getQuery();
				// クエリーからgeocrmのパラメータを取り出す
				tmpQueryParams = tmpQueryParams.substring(tmpQueryParams.indexOf("=") + 1);
				String[] tmpAryParams = tmpQueryParams.split(";");
				String[] objCookie = null;
				// The first piece containing the literal wins and is trimmed. Splitting with limit
				// 2 keeps any further '=' inside the value, so " jalnovan_s=xyz" gives name
				// "jalnovan_s" and value "xyz".
				for(String tmpParam : tmpAryParams) {
					if(tmpParam.contains("jalnovan") == true) {
						objCookie = tmpParam.trim().split("=", 2);
						break;
					}
				}
				// When nothing matched, hasLoggedIn is left as it was. A match is stored against
				// the server's /home/index URI with path "/" and the server host as domain, and
				// hasLoggedIn makes onResume fetch session data instead of checking login status.
				if(objCookie != null) {
					String serverIP = CRMSystemPropertyUtil.getServerIP();
					URI tmpUrl = (new URI("https://" + serverIP + "/home/index"));
					HttpCookie targetCookie = new HttpCookie(objCookie[0], objCookie[1]);
					targetCookie.setPath("/");
					targetCookie.setVersion(0);
					targetCookie.setDomain(tmpUrl.getHost());
					((CookieManager) CookieHandler.getDefault()).getCookieStore().add(tmpUrl, targetCookie);
					// URLスキームからの画面遷移時
					BaseActivity.hasLoggedIn = true;
				}
			}catch(Exception err) {
				// 失敗時は未ログイン扱い
				BaseActivity.hasLoggedIn = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// アプリ終了中の場合は画面を閉じる
		if(isExitingApp) {
			isExitingApp = false;
			finish();
			return;
		}
		// 権限要求から戻った直後は再処理しない
		if(hasReturnedFromPermissionRequest) {
			hasReturnedFromPermissionRequest = false;
			return;
		}

		SharedPreferences crmSharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();

		// ログインID
		// 保存が有効の場合保存したログインIDを表示
		if(crmSharedPreference.getBoolean("SPKEY_LOGIN_ID_SAVE", false)) {
			loginIDEditText.setText(crmSharedPreference.getString("SPKEY_LOGIN_ID", ""));
			saveIDCheckBox.setChecked(true);
		} else {
			loginIDEditText.setText("");
			saveIDCheckBox.setChecked(false);
		}

		loginPassEditText.setText("");

		Util.setEnabled(loginIDEditText, true);
		Util.setEnabled(loginPassEditText, true);
		Util.setEnabled(saveIDCheckBox, true);

		// SSOログインの場合、入力項目を無効にする
		String SAMLParam = crmSharedPreference
				.getString("SPKEY_SAML_PARAM", "");
		// A non-blank stored SAML parameter means single sign-on. All inputs are blanked and
		// disabled, and onLoginButtonClicked then goes straight to executeSSOLogin.
		if(SAMLParam.trim().length() > 0) {
			loginIDEditText.setText("");
			loginPassEditText.setText("");
			saveIDCheckBox.setChecked(false);
			Util.setEnabled(loginIDEditText, false);
			Util.setEnabled(loginPassEditText, false);
			Util.setEnabled(saveIDCheckBox, false);
		}

		// エラーメッセージの表示
		String errorMsg = getIntent().getStringExtra(EXTRA_KEY_ERROR_MESSAGE);
		// An empty or absent extra leaves whatever text the error view already holds.
		if(errorMsg != null && errorMsg.length() > 0) {
			errorMsgTextView.setText(errorMsg);
		}

		//ログアウト時
		if(hasLoggedOut) {
			// ログアウトCookieを消す
			clearAllCookies();
			hasLoggedOut = false;
		} else if(hasLoggedIn) {
			// ログインセッションデータ取得
			executeSessionDataTask();
		} else {
			/* ログイン状態確認 */
			loginStatusTask = new LoginStatusTask(this);
			loginStatusTask.execute();
		}

		handleLocationPermission();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker thread, and AsyncTask skips onPostExecute for a
		// cancelled task, so no completion code touches this destroyed activity's views.
		super.onDestroy();
		// 非同期処理をキャンセル
		if(loginTask != null) {
			loginTask.cancel(true);
		}
		if(loginStatusTask != null) {
			loginStatusTask.cancel(true);
		}
		if(sessionDataTask != null) {
			sessionDataTask.cancel(true);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		// The layout must be set before the findViewById calls below, and those fields must exist
		// before onResume uses them.
		setContentView(R.layout.activity_00_01_login);

		/* 項目取得 */
		loginIDEditText = findViewById(R.id.login_text_id);
		loginPassEditText = findViewById(R.id.login_text_password);
		saveIDCheckBox = findViewById(R.id.login_check_save_id);
		helpTextView = findViewById(R.id.login_text_help);
		privacyPolicy = findViewById(R.id.login_text_privacy_policy);
		errorMsgTextView = findViewById(R.id.login_text_error_message);

		/* ヘルプ、プライバシーポリシーにアンダーライン設定 */
		helpTextView.setText(Util.getUnderlinedText(getString(R.string.login_help)));
		privacyPolicy.setText(Util.getUnderlinedText(getString(R.string.login_privacy_policy)));

		/* 初期化（クラッシュレポート機能設定）を実行*/
		int crashReportSetting = CRMSystemPropertyUtil.getCurrentCrashReportSetting();
		if(crashReportSetting == 1
				|| crashReportSetting == 0) {
			// クラッシュレポート機能のオンオフを取得済みの場合
			loadCrashReportFunction();
		} else {
			// クラッシュレポート機能のオンオフを取得していない場合
			confirmCrashReportSetting();
		}

		// バックグラウンドサービスをキャンセルする
		shouldCancelBackgroundService = true;

		// ActionBarを非表示にする
		if(getActionBar() != null) {
			getActionBar().hide();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request code 0 is used by every location request in this class. When the permission is
		// still denied and the system says a rationale should be shown, the dialog's OK button
		// asks again, which leads back to this callback. Cancel only dismisses the dialog. When
		// the rationale flag is false, for example after the user chose not to be asked again,
		// nothing more happens.
		if (requestCode == 0) { // GPS権限
			hasReturnedFromPermissionRequest = true;
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// 権限が拒否され、説明が必要な場合はダイアログを表示
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.alert_confirm_location_permission));
					builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(S00_01_LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
						}
					});
					builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
	}

	private void handleLocationPermission() {
		// The request is made when either the fine or the coarse permission is missing, yet only
		// ACCESS_FINE_LOCATION is requested; the answer arrives in onRequestPermissionsResult with
		// code 0.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// 説明が必要な場合はダイアログを表示してから権限を求める
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.alert_confirm_location_permission));
				builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(S00_01_LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
					}
				});
				builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			}
		}
	}

	/**
	 * ログインボタン押下時の処理
	 * @param v ログインボタンのView
	 */
	public void onLoginButtonClicked(View v) {

		// The single sign-on check comes before validation because in that mode the fields are
		// disabled and empty and would always fail validate().
		hideKeyboard();//キーボードを隠す

		// SSOログインの場合
		SharedPreferences crmSharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();
		String SAMLParam = crmSharedPreference
				.getString("SPKEY_SAML_PARAM", "");
		if(SAMLParam.trim().length() > 0) {
			executeSSOLogin();
			return;
		}

		// バリデーションチェック
		if(!validate()) return;

		// 送信キューファイルの有無を確認
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> reqList = (List<Map<String, Object>>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");

		//ログインID取得
		String loginID = crmSharedPreference.getString("SPKEY_LOGIN_ID",null);

		// ログインIDが変更される場合はユーザーに確認して送信キューデータを消しログインする
		if(!loginIDEditText.getText().toString().equals(loginID)
				&& ( (reqList != null && reqList.size() > 0)
					|| CRMSystemPropertyUtil.isCheckedIn() )) {
			// アラート表示
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false); // バックキー無効
			builder.setMessage(R.string.login_alert_delete_resend_operation);
			builder.setPositiveButton(R.string.alert_button_ok,
					new DialogInterface.OnClickListener() {
						// The queue and check-in state are removed before LoginTask starts, so the
						// previous ID's pending work is not sent under the new login. Choosing
						// Cancel leaves everything untouched and does not log in.
						public void onClick(DialogInterface dialog, int which) {
							// 送信キューファイル削除
							deleteFile("resendOperation.dat");
							// チェックイン状態をクリア
							CRMSystemPropertyUtil.clearCheckInStatus();
							// ログイン処理
							loginTask = new LoginTask(S00_01_LoginActivity.this);
							loginTask.execute();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.alert_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		} else {
			// 非同期ログイン処理
			loginTask = new LoginTask(this);
			loginTask.execute();
		}

	}

	/**
	 * 設定ボタン押下時の処理
	 * @param v 設定ボタンのView
	 */
	public void onSettingButtonClicked(View v) {
		Intent intent = new Intent(this, S00_01_SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * ヘルプクリック
	 * @param v ヘルプのView
	 */
	public void onHelpClicked(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_help_url)));
		startActivity(intent);
	}

	/**
	 * プライバシーポリシークリック
	 * @param v プライバシーポリシーのView
	 */
	public void onPrivacyPolicyClicked(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
		startActivity(intent);
	}

	/**
	 * ログイン画面でのバリデーションチェック
	 * @return バリデーションチェックの結果（true：エラーなし）
	 */
	private boolean validate() {
		// Values are trimmed before the checks, so an input of only spaces counts as empty and the
		// length limits apply to the trimmed text.
		String loginID = Util.nullToBlank(loginIDEditText.getText().toString()).trim();
		String loginPass = Util.nullToBlank(loginPassEditText.getText().toString()).trim();

		// Any earlier error is cleared even when this validation passes.
		errorMsgTextView.setText("");

		StringBuffer errorMsgBuff = new StringBuffer();

		// ログインIDとパスワード共に入力が必要
		if(loginID.length() == 0 || loginPass.length() == 0) {
			errorMsgBuff.append(getString(R.string.login_error_no_input));
			errorMsgBuff.append("\n");
		}

		// ログインIDとパスワードの文字数チェック
		if(loginID.length() > MAX_LOGIN_ID_LENGTH || loginPass.length() > MAX_LOGIN_PASSWORD_LENGTH) {
			errorMsgBuff.append(getString(R.string.login_error_excess_length));
			errorMsgBuff.append("\n");
		}

		// エラーメッセージを表示
		if(errorMsgBuff.length() > 0) {
			errorMsgTextView.setText(errorMsgBuff.toString());
			return false;
		}

		return true;
	}

	/** ログイン状態確認 */
	private int getLoginStatus() {
		try {
			// 通信状態を確認
			if(!CRMSystemPropertyUtil.isNetworkAvailable()){
				// 通信状態が悪いためメッセージを設定しリターン
				errorMessage = getString(R.string.communication_error_bad_reception);
				return 2;
			}

			// リクエストデータ作成
			CRMRegisterObject request = new CRMRegisterObject();
			request.setWebServiceKey("ws_login_check");
			HashMap paramMap = new HashMap();

			// 認証の必要なAPIを呼び出す
			request.setRequestParams(paramMap);

			// サーバー接続
			CRMJSONObject response = connectServer(request);
			if(response.getHTTPStatusCode() == 503){
				errorMessage = getString(R.string.communication_error_maintenance);
				return 12;
			}
			// タイムアウトが発生した場合、リトライする
			if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
				// There is one initial attempt plus up to connection_retry_count retries, stopping
				// at the first result that is not a timeout. With a count of 3, at most four
				// requests are sent. The exact getClass() test means subclasses of
				// SocketTimeoutException are not retried.
				int retryCnt = 0;

				// リトライ回数はリソースの設定値
				while(response.getError() != null
						&& response.getError().getClass() == SocketTimeoutException.class
						&& retryCnt < getResources().getInteger(R.integer.connection_retry_count) ) {
					retryCnt++;
					log(String.format(Locale.JAPANESE,"retry:%d",retryCnt));
					// サーバー接続
					response = connectServer(request);
				}

				// リトライ中も例外が発生した場合、リターン
				if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class	){
					return 4;
				}
			}

			// サーバーエラー
			if(response.getError() != null &&
					(response.getError().getClass() == JsonSyntaxException.class || response.getError().getClass() == IllegalStateException.class)) {
				return 9;
			}
			if(response.getError() != null) {
				return 9;
			}

			// ログイン状態確認成功
			if(response.getStatus() == 100 && (response.getData() == null || response.getData().size() == 0)) {
				hasLoggedIn = true;
			}
		} catch(Exception ex){
			log(ex.getMessage());
			return 9;
		}

		return 0;
	}

	/**
	 * ログイン処理の実行
	 * @return ログインの実行結果（エラーの場合エラーコードを返す）
	 */
	private int executeLogin() {
		try {
			// 通信状態を確認
			if(!CRMSystemPropertyUtil.isNetworkAvailable()){
				// 通信状態が悪いためメッセージを設定しリターン
				errorMessage = getString(R.string.communication_error_bad_reception);
				return 2;
			}

			// リクエストデータ作成
			CRMRegisterObject request = new CRMRegisterObject();
			request.setWebServiceKey("ws_login");
			HashMap paramMap = new HashMap();
			// Credentials are sent trimmed; the device model is always sent, and the app UUID only
			// when it is non-blank.
			paramMap.put("loginid", loginIDEditText.getText().toString().trim());
			paramMap.put("loginpasswd", loginPassEditText.getText().toString().trim());
			paramMap.put("device_type", Build.MODEL);

			String appUUID = CRMSystemPropertyUtil.getAppUUID();
			if(Util.nullToBlank(appUUID).length() > 0) {
				paramMap.put("application_uuid", appUUID);
			}

			request.setRequestParams(paramMap);

			// サーバー接続
			CRMJSONObject response = connectServer(request);
			if(response.getHTTPStatusCode() == 503){
				errorMessage = getString(R.string.communication_error_maintenance);
				return 12;
			}
			// タイムアウトが発生した場合、リトライする
			if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
				int retryCnt = 0;

				// リトライ回数はリソースの設定値
				while(response.getError() != null
						&& response.getError().getClass() == SocketTimeoutException.class
						&& retryCnt < getResources().getInteger(R.integer.connection_retry_count) ) {
					retryCnt++;
					log(String.format(Locale.JAPANESE,"retry:%d",retryCnt));
					// サーバー接続
					response = connectServer(request);
				}

				// リトライ中も例外が発生した場合、リターン
				if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class	){
					// サーバーエラーのメッセージを設定しリターン
					errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
					return 4;
				}
			}

			// サーバーエラー
			if(response.getError() != null &&
					(response.getError().getClass() == JsonSyntaxException.class || response.getError().getClass() == IllegalStateException.class)) {
				// サーバーエラーのメッセージを設定しリターン
				errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
				return 6;
			}
			// A well-formed reply with any status other than 100 is an authentication failure, and
			// the server's own message is shown unchanged.
			if(response.getError() == null && response.getStatus() != 100) {
				// 認証エラーのメッセージを設定しリターン
				errorMessage = response.getMsg();
				return 11;
			}

			// データ取得チェック
			if (response.getError() != null || response.getData() == null || response.getData().size() == 0) {
				// サーバーエラーのメッセージを設定しリターン
				errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
				return 9;
			}

			// データ取得
			String userUUID = (String)((Map) response.getData().get(0)).get("UserUUID");
			String userCompanyUUID = (String)((Map) response.getData().get(0)).get("UserCompanyUUID");

			// ログインユーザーの会社が異なる場合、書式情報ファイルを削除
			SharedPreferences crmSharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();
			String oldUserCompanyUUID = crmSharedPreference.getString("SPKEY_LOGIN_USER_COMPANY_UUID", "");
			// A stored company UUID defaults to "", so the first login, or a login to a different
			// company, deletes the cached format list.
			if(!oldUserCompanyUUID.equals(userCompanyUUID)){
				deleteFile("formatList.dat");
			}

			// ログインユーザー情報をプリファレンスに記録
			crmSharedPreference.edit().putString("SPKEY_LOGIN_USER_UUID", userUUID)
									  .putString("SPKEY_LOGIN_USER_COMPANY_UUID", userCompanyUUID)
									  .apply();
		} catch(Exception ex){
			log(ex.getMessage());
			// サーバーエラーのメッセージを設定しリターン
			errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
			return 9;
		}

		return 0;
	}

	/**
	 * SSOログイン処理
	 */
	private void executeSSOLogin() {
		// cookie内容を消去
		clearAllCookies();
		// ログインのページを開く
		Intent intent = new Intent(this, S00_01_SSOLoginActivity.class);
		startActivity(intent);
	}

	/**
	 * 顧客登録権限の取得
	 * @return 実行結果（エラーの場合エラーコードを返す）
	 */
	private int getCustomerRegistrationFlag() {
		// 通信状態を確認
		if(!CRMSystemPropertyUtil.isNetworkAvailable()){
			// 通信状態が悪いためメッセージを設定しリターン
			errorMessage = getString(R.string.communication_error_bad_reception);
			return 2;
		}

		// リクエストデータ作成
		CRMRegisterObject request = new CRMRegisterObject();
		request.setWebServiceKey("ws_get_app_customer_registration_permission");
		HashMap paramMap = new HashMap();

		request.setRequestParams(paramMap);

		// サーバー接続
		CRMJSONObject response = connectServer(request);
		if(response.getHTTPStatusCode() == 503){
			errorMessage = getString(R.string.communication_error_maintenance);
			return 12;
		}
		// タイムアウトが発生した場合、リトライする
		if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
			int retryCnt = 0;

			// リトライ回数はリソースの設定値
			while(response.getError() != null
					&& response.getError().getClass() == SocketTimeoutException.class
					&& retryCnt < getResources().getInteger(R.integer.connection_retry_count) ) {
				retryCnt++;
				log(String.format(Locale.JAPANESE,"retry:%d",retryCnt));
				// サーバー接続
				response = connectServer(request);
			}

			// リトライ中も例外が発生した場合、リターン
			if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class	){
				// 顧客登録権限フラグを0にする
				final SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
				preferences.edit().putInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0)
						.apply();
				return 0;
			}
		}

		// サーバーエラー
		if(response.getError() != null &&
				(response.getError().getClass() == JsonSyntaxException.class || response.getError().getClass() == IllegalStateException.class)) {
			// 顧客登録権限フラグを0にしてリターン
			CRMSystemPropertyUtil.getCRMSharedPreference().edit().putInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0).apply();
			return 0;
		}
		if(response.getError() != null || response.getStatus() != 100 || response.getData() == null || response.getData().size() == 0) {
			CRMSystemPropertyUtil.getCRMSharedPreference().edit().putInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0).apply();
			return 0;
		}

		// 登録権限取得
		Number rightIntegerObject = (Number) ((Map) response.getData().get(0)).get("AppCustomerRegistrationEnabledFlag");
		if(rightIntegerObject != null && rightIntegerObject.intValue() == 1){
			CRMSystemPropertyUtil.getCRMSharedPreference().edit().putInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 1).apply();
		}else{
			// 顧客登録権限フラグを0にする
			CRMSystemPropertyUtil.getCRMSharedPreference().edit().putInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0).apply();
		}

		return 0;
	}

	/**
	 * 名刺スキャンオプションフラグの取得
	 * @return 実行結果（エラーの場合エラーコードを返す）
	 */
	private int getBusinessCardOptionFlag() {

		// 通信状態を確認
		if(!CRMSystemPropertyUtil.isNetworkAvailable()){
			// 通信状態が悪いためメッセージを設定しリターン
			errorMessage = getString(R.string.communication_error_bad_reception);
			return 2;
		}

		// リクエストデータ作成
		CRMRegisterObject request = new CRMRegisterObject();
		request.setWebServiceKey("ws_get_business_card_option_flag");
		HashMap paramMap = new HashMap();
		request.setRequestParams(paramMap);

		// サーバー接続
		CRMJSONObject response = connectServer(request);
		if(response.getHTTPStatusCode() == 503){
			errorMessage = getString(R.string.communication_error_maintenance);
			return 12;
		}
		// タイムアウトが発生した場合、リトライする
		if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
			int retryCnt = 0;

			// リトライ回数はリソースの設定値
			while(response.getError() != null
					&& response.getError().getClass() == SocketTimeoutException.class
					&& retryCnt < getResources().getInteger(R.integer.connection_retry_count) ) {
				retryCnt++;
				log(String.format(Locale.JAPANESE,"retry:%d",retryCnt));
				// サーバー接続
				response = connectServer(request);
			}

			// リトライ中も例外が発生した場合、リターン
			if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class	){
				// 名刺スキャンオプションフラグを0にする
				final SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
				preferences.edit()
						.putInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0)
						.apply();
				return 0;
			}
		}

		// サーバーエラー
		if(response.getError() != null &&
				(response.getError().getClass() == JsonSyntaxException.class || response.getError().getClass() == IllegalStateException.class)) {
			// 名刺スキャンオプションフラグを0にしてリターン
			CRMSystemPropertyUtil.getCRMSharedPreference().edit()
					.putInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0).apply();
			return 0;
		}
		if(response.getError() != null || response.getStatus() != 100 || response.getData() == null || response.getData().size() == 0) {
			CRMSystemPropertyUtil.getCRMSharedPreference().edit()
					.putInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0).apply();
			return 0;
		}

		// オプションフラグ取得
		Number flagNumber = (Number) ((Map) response.getData().get(0)).get("BusinessCardOptionFlag");
		if(flagNumber != null && flagNumber.intValue() == 1){
			CRMSystemPropertyUtil.getCRMSharedPreference().edit()
					.putInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 1).apply();
		}else{
			CRMSystemPropertyUtil.getCRMSharedPreference().edit()
					.putInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0).apply();
		}

		return 0;
	}

	/**
	 * ログイン完了時の処理
	 */
	private void completeLogin(boolean result) {

		// On failure, a null errorMessage, as left by some failure codes, shows as an empty error
		// text.
		if(!result) {
			errorMsgTextView.setText(Util.nullToBlank(errorMessage));
			return;
		}

		// プリファレンスに記録
		SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
		// The ID is written in both branches; the checkbox only sets the save flag, and onResume
		// checks that flag before showing the stored ID.
		if(saveIDCheckBox.isChecked()) {
			editor.putBoolean("SPKEY_LOGIN_ID_SAVE", true);
			editor.putString("SPKEY_LOGIN_ID", loginIDEditText.getText().toString());
			editor.apply();
		} else {
			editor.putBoolean("SPKEY_LOGIN_ID_SAVE", false);
			editor.putString("SPKEY_LOGIN_ID", loginIDEditText.getText().toString());
			editor.apply();
		}

		// 設定ファイルを削除
		deleteFile("timeZoneList.dat");
		deleteFile("labelList.dat");

		// エラーメッセージのクリア
		errorMsgTextView.setText("");

		// 次画面へ
		Intent intent = new Intent(this, S02_01_TopActivity.class);
		// This activity is not finished, so returning from the top screen resumes it and runs
		// onResume's checks again.
		startActivity(intent);
	}

	/**
	 * ログインセッションデータ取得
	 */
	private void executeSessionDataTask() {
		// ログインセッションデータ取得
		sessionDataTask = new SessionDataTask(this);
		sessionDataTask.execute();
	}

	/** ログインセッションデータを取得する */
	private int getSessionData() {

		// 通信状態を確認
		if(!CRMSystemPropertyUtil.isNetworkAvailable()){
			// 通信状態が悪いためメッセージを設定しリターン
			errorMessage = getString(R.string.communication_error_bad_reception);
			return 2;
		}

		// リクエストデータ作成
		CRMRegisterObject request = new CRMRegisterObject();
		request.setWebServiceKey("ws_get_session_data");
		HashMap paramMap = new HashMap();
		request.setRequestParams(paramMap);

		// サーバー接続
		CRMJSONObject response = connectServer(request);
		if(response.getHTTPStatusCode() == 503){
			errorMessage = getString(R.string.communication_error_maintenance);
			return 12;
		}
		// タイムアウトが発生した場合、リトライする
		if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class) {
			int retryCnt = 0;

			// リトライ回数はリソースの設定値
			while(response.getError() != null
					&& response.getError().getClass() == SocketTimeoutException.class
					&& retryCnt < getResources().getInteger(R.integer.connection_retry_count) ) {
				retryCnt++;
				log(String.format(Locale.JAPANESE,"retry:%d",retryCnt));
				// サーバー接続
				response = connectServer(request);
			}

			// リトライ中も例外が発生した場合、リターン
			if(response.getError() != null && response.getError().getClass() == SocketTimeoutException.class	){
				// サーバーエラーのメッセージを設定しリターン
				errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
				return 4;
			}
		}

		// サーバーエラー
		if(response.getError() != null &&
				(response.getError().getClass() == JsonSyntaxException.class || response.getError().getClass() == IllegalStateException.class)) {
			// サーバーエラーのメッセージを設定しリターン
			errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
			return 6;
		}
		if(response.getError() == null && response.getStatus() != 100) {
			// 認証エラーのメッセージを設定しリターン
			errorMessage = response.getMsg();
			return 11;
		}
		// データ取得チェック
		if(response.getError() != null || response.getData() == null || response.getData().size() == 0) {
			// サーバーエラーのメッセージを設定しリターン
			errorMessage = String.format(getString(R.string.communication_error_server), getString(R.string.login_error_title));
			return 9;
		}

		// データ取得
		String userUUID = (String)((Map) response.getData().get(0)).get("UserUUID");
		String userCompanyUUID = (String)((Map) response.getData().get(0)).get("UserCompanyUUID");

		// ログインユーザー情報が異なる場合
		SharedPreferences crmSharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();
		String oldLoginUserUUID = crmSharedPreference.getString("SPKEY_LOGIN_USER_UUID", "");
		// A different user, or an unset stored UUID, drops the resend queue and check-in state.
		// For example, a new user in the same company loses the queue but keeps the format list.
		if(!oldLoginUserUUID.equals(userUUID)){
			// 送信キューファイルとチェックイン状態を削除
			deleteFile("resendOperation.dat");
			CRMSystemPropertyUtil.clearCheckInStatus();
		}

		String oldUserCompanyUUID = crmSharedPreference.getString("SPKEY_LOGIN_USER_COMPANY_UUID", "");
		// A different company drops the format list as well as the queue and check-in state, even
		// if the user check above already removed them.
		if(!oldUserCompanyUUID.equals(userCompanyUUID)){
			// 書式情報ファイル、送信キューファイルとチェックイン状態を削除
			deleteFile("formatList.dat");
			deleteFile("resendOperation.dat");
			CRMSystemPropertyUtil.clearCheckInStatus();
		}

		// ログインユーザー情報をプリファレンスに記録
		crmSharedPreference.edit().putString("SPKEY_LOGIN_USER_UUID", userUUID)
								  .putString("SPKEY_LOGIN_USER_COMPANY_UUID", userCompanyUUID)
								  .apply();

		return 0;
	}

	/** セッションデータ取得完了 */
	private void completeSessionDataTask(boolean result) {
		// Works like completeLogin without saving the login ID, because this path has no typed
		// credentials.
		if(!result) {
			errorMsgTextView.setText(Util.nullToBlank(errorMessage));
			return;
		}

		// 設定ファイルを削除
		deleteFile("timeZoneList.dat");
		deleteFile("labelList.dat");

		// エラーメッセージのクリア
		errorMsgTextView.setText("");

		// 次画面へ
		Intent intent = new Intent(this, S02_01_TopActivity.class);
		startActivity(intent);
	}

	/**
	 * クラッシュレポート機能のオンオフをユーザーに確認する。
	 * 1.アラートでOKを押された場合プリファレンスを更新しクラッシュレポートを有効にする。
	 * 2.アラートでキャンセルを押された場合プリファレンスを更新しクラッシュレポートを使用しない。
	 */
	private void confirmCrashReportSetting() {
		// アラート表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with the back key, so one of the two buttons always
		// stores 1 or 0. OK also starts crash reporting right away; Cancel only records the
		// choice.
		builder.setCancelable(false); // バックキー無効
		builder.setMessage(getString(R.string.alert_crash_report_setting));
		builder.setPositiveButton(R.string.alert_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// プリファレンスに記録
						SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
						editor.putInt("SPKEY_CRASH_REPORT", 1);
						editor.apply();
						loadCrashReportFunction();
					}
				});
		builder.setNegativeButton(R.string.alert_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// プリファレンスに記録
						SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
						editor.putInt("SPKEY_CRASH_REPORT", 0);
						editor.apply();
					}
				});

		builder.create().show();
	}

	private void loadCrashReportFunction() {
		// クラッシュレポート設定を取得
		int crashReportSetting = CRMSystemPropertyUtil.getCurrentCrashReportSetting();
		// Crashlytics is started through Fabric only when the setting is 1; a value of 0 leaves
		// crash reporting off.
		if(crashReportSetting == 1) {
			// クラッシュレポートを有効にする
			Fabric.with(this, new Crashlytics());
		}
	}

	/**
	 * セッションデータ取得タスク
	 */
    private static class SessionDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A WeakReference keeps the task from holding on to the activity. Every callback
         * dereferences it through get().
         */
        private final WeakReference<S00_01_LoginActivity> activity;

        public SessionDataTask(S00_01_LoginActivity activity) {
            this.activity = new WeakReference<S00_01_LoginActivity>(activity);
        }

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so errorMessage is cleared before the background
			// steps can set it.
			activity.get().errorMessage = null;

			// 非同期処理中表示
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int result;
			try {
				// Session data, customer registration and business card option are fetched in that
				// order, and the first non-zero code stops the chain. An exception also returns
				// false, which may leave errorMessage null.
				result = activity.get().getSessionData();
				if(result != 0) return false;

				result = activity.get().getCustomerRegistrationFlag();
				if(result != 0) return false;

				result = activity.get().getBusinessCardOptionFlag();
				if(result != 0) return false;
			} catch(Exception ex) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			activity.get().hideProgress();
			// Progress is hidden before completeSessionDataTask shows the error or opens the top
			// screen.
			activity.get().completeSessionDataTask(success);
		}
	}

	/**
	 * ログインの非同期処理
	 */
    private static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S00_01_LoginActivity> activity;

        public LoginTask(S00_01_LoginActivity activity) {
            this.activity = new WeakReference<S00_01_LoginActivity>(activity);
        }

		@Override
		protected void onPreExecute() {
			activity.get().errorMessage = null;

			// 非同期処理中表示
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int result;
			try {
				// 1.ログイン
				result = activity.get().executeLogin();
				if(result != 0) return false;

				// 2.顧客登録権限取得
				result = activity.get().getCustomerRegistrationFlag();
				if(result != 0) return false;

				// 3.名刺スキャンオプション取得
				result = activity.get().getBusinessCardOptionFlag();
				if(result != 0) return false;

			} catch(Exception ex) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// completeLogin runs before the progress is hidden, so the top screen may already be
			// starting when the progress indicator goes away.
			activity.get().completeLogin(success);
			activity.get().hideProgress();
		}
	}

	/**
	 * ログイン状態確認タスク
	 */
    private static class LoginStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S00_01_LoginActivity> activity;

        public LoginStatusTask(S00_01_LoginActivity activity) {
            this.activity = new WeakReference<S00_01_LoginActivity>(activity);
        }

        @Override
		protected void onPreExecute() {
			activity.get().errorMessage = null;
			// hasLoggedIn is reset before the check, so only the fresh server answer can set it
			// again.
			hasLoggedIn = false;

			// ログイン処理中表示
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int result;
			try {
				// ログイン状態確認
				result = activity.get().getLoginStatus();
				if(result != 0) return false;
			} catch(Exception ex) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			activity.get().hideProgress();
			// A failed check clears cookies and shows errorMessage. A check that succeeds without
			// a session also clears cookies but shows nothing.
			if(!success) {
				activity.get().clearAllCookies();
				// エラーメッセージの表示
				activity.get().errorMsgTextView.setText(Util.nullToBlank(activity.get().errorMessage));
				return;
			}
			// hasLoggedIn was set on the worker thread by getLoginStatus; when it is true, session
			// data is fetched before moving to the top screen.
			if(hasLoggedIn) {
				// ログインセッションデータ取得
				activity.get().executeSessionDataTask();
			} else {
				activity.get().clearAllCookies();
			}
		}
	}
}
