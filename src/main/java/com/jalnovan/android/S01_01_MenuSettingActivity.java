/*
 * Shows and saves the menu settings: check-in alert, check-out notification distance, check-out
 * data location, best-accuracy location and customer range, each written to the shared preferences
 * from CRMSystemPropertyUtil when the user changes it. initUI fills each control from the current
 * CRMSystemPropertyUtil values, then wires the listeners that write the changes back. The
 * save-formats button starts LoadReportFormatTask, which runs loadFormatList off the UI thread.
 * loadFormatList calls getFormatList, and getFormatList calls getReportMetaInfo once per format
 * before archiving the list to formatList.dat. The clear button deletes that same file name.
 */
package com.jalnovan.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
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
 * メニュー設定画面
 */
public class S01_01_MenuSettingActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
	/** チェックイン確認画面出力指定 */
	private CheckBox checkInAlertCheckBox;
	/** チェックアウト通知受信距離を入力するテキストビュー */
	private EditText checkOutNotificationDistanceEditText;
	/** チェックアウトデータ登録位置：新規作成時 */
	private RadioButton checkOutDataLocationOnCreationRadioButton;
	/** チェックアウトデータ登録位置：登録時 */
	private RadioButton checkOutDataLocationOnSubmissionRadioButton;
	/** 位置情報に最高精度を使用するかのチェックボックス */
	private CheckBox locationBestAccuracyCheckBox;
	/** 対面限界範囲指定スピナー */
	private Spinner customerRangeSpinner;
	/** スピナーリスト要素 */
	private String[] customerRanges;
	/** スピナーリストのタイトル要素 */
	private String[] customerRangeTitles;
    /** レポートフォーマットリスト取得スレッド */
    private LoadReportFormatTask loadReportFormatTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Cancelling with interruption means AsyncTask will not call onPostExecute afterwards, so
        // the task does not show alerts on an activity that is going away.
        if(loadReportFormatTask != null){
            loadReportFormatTask.cancel(true);
        }
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		setContentView(R.layout.activity_01_01_menu_setting);
		
		checkInAlertCheckBox = (CheckBox)findViewById(R.id.menu_setting_checkbox_check_in_alert);
		checkOutNotificationDistanceEditText = (EditText)findViewById(R.id.menu_setting_edit_text_check_out_notification_unit);
		checkOutDataLocationOnCreationRadioButton = (RadioButton)findViewById(R.id.menu_setting_radio_check_out_data_location_on_creation);
		checkOutDataLocationOnSubmissionRadioButton = (RadioButton)findViewById(R.id.menu_setting_radio_check_out_data_location_on_submission);
		locationBestAccuracyCheckBox = (CheckBox)findViewById(R.id.menu_setting_checkbox_location_best_accuracy);
		customerRangeSpinner = (Spinner)findViewById(R.id.menu_setting_spinner_customer_ranges);

		// 現在値を設定する
		if(CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()){
			checkInAlertCheckBox.setChecked(true);
		}
		checkOutNotificationDistanceEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCurrentCheckOutNotificationDistance()));
		checkOutNotificationDistanceEditText.setOnEditorActionListener(this);
		// Type 0 selects the creation radio and any other value selects the submission radio, the
		// same 0/1 mapping that onCheckOutDateLocationRadioClicked writes.
		if(CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0){
			checkOutDataLocationOnCreationRadioButton.setChecked(true);
		}
		else{
			checkOutDataLocationOnSubmissionRadioButton.setChecked(true);
		}
		if(CRMSystemPropertyUtil.getCurrentLocationBestAccuracySetting()){
			locationBestAccuracyCheckBox.setChecked(true);
		}

		customerRanges = getResources().getStringArray(R.array.customer_ranges);
        // Titles are built one-for-one with customerRanges, so a spinner position indexes both
        // arrays; onItemSelected relies on this to read the raw value.
        customerRangeTitles = new String[customerRanges.length];
		for(int i = 0; i < customerRanges.length; i++){
			customerRangeTitles[i] = String.format(Locale.JAPAN, getString(R.string.menu_setting_text_customer_range_row), customerRanges[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.activity_common_setting_spinner_row, customerRangeTitles);
		customerRangeSpinner.setAdapter(adapter);
		customerRangeSpinner.setOnItemSelectedListener(this);
		float rangeValue = CRMSystemPropertyUtil.getCurrentCustomerRange();
		int i = 0;
		// Finds the entry whose parsed float equals the stored range; for example, with entries
		// "1" and "3" and a stored 3.0, the loop stops at i = 1.
		for(; i < customerRanges.length; i++){
			if(Float.parseFloat(customerRanges[i]) == rangeValue){
				break;
			}
		}
		// 一致する範囲がない場合は選択しない
		if(i >= customerRanges.length){
			return;
		}
		customerRangeSpinner.setSelection(i);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent == customerRangeSpinner){
			SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
			SharedPreferences.Editor editor = pref.edit();
			// Stores the raw array value, not the formatted title, so it can be parsed back to a
			// float here and in initUI.
			editor.putFloat("SPKEY_CUSTOMER_RANGE", Float.parseFloat(customerRanges[position]));
			editor.apply();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(v.getId() == R.id.menu_setting_edit_text_check_out_notification_unit){
			// Only the Done action commits; other actions fall through to return false so default
			// editor handling still happens.
			if(actionId == EditorInfo.IME_ACTION_DONE){
				int distance;
				try{
					// Empty text, non-digits or a value outside int range throw here; the field is
					// then reset to the stored distance and nothing is written.
					distance = Integer.parseInt(checkOutNotificationDistanceEditText.getText().toString());
				}
				catch(NumberFormatException e){
					checkOutNotificationDistanceEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCurrentCheckOutNotificationDistance()));
					return true;
				}
				SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE", distance);
				editor.apply();
				// The keyboard is hidden only after a valid save; on a parse failure it stays open
				// so the user can retry.
				hideKeyboard();
				return true;
			}
		}
		return false;
	}

	public void onConfirmCheckinCheckBoxClicked(View v){
		SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("SPKEY_CHECK_IN_ALERT", ((CheckBox)v).isChecked());
		editor.apply();
	}

	public void onCheckOutDateLocationRadioClicked(View v){
		SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
		SharedPreferences.Editor editor = pref.edit();
		// The creation radio writes 0; any other view that calls this handler writes 1.
		if(v.getId() == R.id.menu_setting_radio_check_out_data_location_on_creation){
			editor.putInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", 0);
		}
		else{
			editor.putInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", 1);
		}
		editor.apply();
	}

	public void onLocationBestAccuracyCheckBoxClicked(View v){
		SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("SPKEY_LOCATION_BEST_ACCURACY", ((CheckBox)v).isChecked());
		editor.apply();
	}

	public void onSaveReportFormatsButtonClicked(View v){
        // Each click creates and starts a new task, and onDestroy cancels only the one held in
        // this field.
        loadReportFormatTask = new LoadReportFormatTask(this);
        loadReportFormatTask.execute();
	}

	public void onClearReportFormatsButtonClicked(View v){
        // Removes the cached list that loadFormatList looks for, so the next save request goes
        // back to the server.
        deleteFile("formatList.dat");
        setAlertMessage(getString(R.string.menu_setting_clear_format_list));
        showAlertMessage();
	}
	
	public void onCloseButtonClicked(View v){
		finish();
	}

    /** レポートフォーマットを取得する際にバックグラウンドで行う処理 */
    private static class LoadReportFormatTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak reference, so the background task does not keep a finished activity in memory.
         */
        private final WeakReference<S01_01_MenuSettingActivity> activity;
        public LoadReportFormatTask(S01_01_MenuSettingActivity activity){
            this.activity = new WeakReference<>(activity);
        }
        /** バックグラウンド処理前の処理         */
        @Override
        protected void onPreExecute(){
            activity.get().showProgress(0);
        }

        /** バックグラウンド処理         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on the worker thread; a false result or any exception, including a
                // ClassCastException from a non-String FormatUUID, becomes a failure alert.
                if(!activity.get().loadFormatList()){
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                return false;
            }
            return true;
        }

        /** バックグラウンド処理後の処理         */
        @Override
        protected void onPostExecute(Boolean success){
            // The progress indicator shown in onPreExecute is hidden before either alert appears.
            activity.get().hideProgress();
            if(success){
                activity.get().setAlertMessage(activity.get().getString(R.string.menu_setting_success_format_list));
                activity.get().showAlertMessage();
            }
            else{
                activity.get().setAlertMessage(activity.get().getString(R.string.menu_setting_error_format_list));
                activity.get().showAlertMessage();
            }
        }
    }
	
	/**
	 * フォーマットリストを取得して、ファイルに保存する<p>
     * ファイルがすでに存在する場合は何もしない。
	 * @return 成功すれば true、エラーがあれば false
	 */
	private boolean loadFormatList(){
        // Returns true without a network request whenever a cached object is already present, so
        // the save button then reports success without refreshing.
        Object obj = CRMFileManager.unarchiveObjectFromFilesDir("formatList.dat");
        if(obj != null) return true;
        log("フォーマットリスト取得開始");
		// Every non-zero status from getFormatList collapses to false here, so the specific code
		// is not passed on to the user.
		if(getFormatList() != 0) return false;
		return true;
	}
	
	/**
	 * フォーマットリストを取得して、ファイルに保存する
	 * @return フォーマットリストの保存処理ステータス（成功時は 0）
	 */
	private int getFormatList(){
		// Status codes: 0 saved, 2 no network, 4 timeouts after all retries, 6 JSON or state
		// error, 7 empty data, 9 any other error or server status other than 100, 12 HTTP 503.
		List<Map<String, ?>> result;
		Map<String, Object> param;
		if(!CRMSystemPropertyUtil.isNetworkAvailable()){
			return 2;
		}
		CRMRegisterObject obj = new CRMRegisterObject();
		obj.setWebServiceKey("ws_get_report_format_list");
		param = new HashMap<>();
		obj.setRequestParams(param);
		CRMJSONObject returnObject = connectServer(obj);
		// HTTP 503 also sets the logout message for the maintenance case; only the first response
		// is tested for it.
		if(returnObject.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE){
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}
		else if(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class){
			int retryCount = 0;
			// Retries only when the error's class is exactly SocketTimeoutException; with a retry
			// count of 3 that makes at most 4 calls in total.
			while(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class
					&& retryCount < getResources().getInteger(R.integer.connection_retry_count)){
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				returnObject = connectServer(obj);
			}
			if(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class){
				return 4;
			}
		}
		// Class equality is exact here too, so subclasses of these exceptions fall through to the
		// generic code 9.
		if(returnObject.getError() != null 
			&& (returnObject.getError().getClass() == JsonSyntaxException.class ||
					returnObject.getError().getClass() == IllegalStateException.class)){
			return 6;
		}
		if(returnObject.getError() != null){
			return 9;
		}
		if(returnObject.getStatus() != 100){
			return 9;
		}
		// A response with status 100 but no rows is reported as 7, not as success, and nothing is
		// written to the file.
		if(returnObject.getData() == null || returnObject.getData().size() == 0){
			// サーバからレスポンスが返ってきているが空だった場合
			return 7;
		}
		result = new ArrayList<>();
		// Each row is copied so that the added "label" entry does not change the response's own
		// map; the label lookups run one after another, one request per format.
		for(Map<String, ?> each : returnObject.getData()){
			Map<String, Object> temp = new HashMap<>(each);
			temp.put("label", getReportMetaInfo((String)each.get("FormatUUID")));
			result.add(temp);
		}
		// The list is written only after every label has been collected.
		CRMFileManager.archiveObjectToFilesDir((Serializable)result, "formatList.dat");
		return 0;
	}

	/**
	 * レポートのメタ情報（ラベル）を取得する
	 * @param uuid フォーマットUUID
	 * @return ラベル情報。取得できなければ空のマップ
	 */
	private  Map<String, ?> getReportMetaInfo(String uuid){
		Map<String, Object> param;
		// Uses the same retry and error checks as getFormatList, but every failure becomes an
		// empty map, so a missing label does not fail the whole list.
		if(Util.nullToBlank(uuid).length() == 0) return new HashMap<>();
		if(!CRMSystemPropertyUtil.isNetworkAvailable()){
			return new HashMap<>();
		}
		CRMRegisterObject obj = new CRMRegisterObject();
		obj.setWebServiceKey("ws_get_report_meta_info");
		param = new HashMap<>();
		param.put("format_uuid", uuid);
		obj.setRequestParams(param);
		CRMJSONObject returnObject = connectServer(obj);
		// Unlike getFormatList, a 503 here sets no logout message.
		if(returnObject.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE){
			return new HashMap<>();
		}
		else if(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class){
			int retryCount = 0;
			while(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class
					&& retryCount < getResources().getInteger(R.integer.connection_retry_count)){
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				returnObject = connectServer(obj);
			}
			if(returnObject.getError() != null && returnObject.getError().getClass() == SocketTimeoutException.class){
				return new HashMap<>();
			}
		}
		if(returnObject.getError() != null &&
				(returnObject.getError().getClass() == JsonSyntaxException.class ||
						returnObject.getError().getClass() == IllegalStateException.class)){
			return new HashMap<>();
		}
		if(returnObject.getError() != null){
			return new HashMap<>();
		}
		if(returnObject.getStatus() != 100){
			return new HashMap<>();
		}
		// An empty or missing label map from the server is returned as a new empty map.
		if(returnObject.getLabel() == null || returnObject.getLabel().size() == 0){
			// サーバからレスポンスが返ってきているが空だった場合
			return new HashMap<>();
		}
        return returnObject.getLabel();
	}

}
