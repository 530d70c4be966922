/*
 * Runs the settings screen. It fills each control from the shared preferences held by
 * CRMSystemPropertyUtil and writes edits back when a spinner item is picked, a checkbox is
 * clicked, a text field loses focus or gets an editor action, or the screen is closed. The time
 * zone list and the app UUID come from the server through two AsyncTasks, which run blocking
 * request methods that return numeric status codes. A successful time zone download is archived to
 * "timeZoneList.dat" and then read back into timeZoneListData, which the spinner adapter reads
 * through a weak reference to the activity.
 */
package com.jalnovan.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMTimeZone;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class S00_01_SettingActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Sorted copy of the archived time zone map. It stays null until setTimeZoneUI succeeds, and
     * while it is null the adapter reports zero items.
     */
    private List<CRMTimeZone> timeZoneListData;
    private TextView versionTextView;
    private Spinner timeZoneSpinner;
    private TimeZoneSpinnerAdapter timeZoneSpinnerAdapter;
    private Spinner serverSpinner;
    private EditText SAMLEditText;
    private TextView customerMaxNumberEditLabel;
    private EditText customerMaxNumberEditText;
    private EditText connectionTimeoutEditText;
    private TextView appUUIDTitleText;
    private TextView appUUIDText;
    private Button getAppUUIDButton;
    private CheckBox crashReportCheckBox;
    private CheckBox robotIdCheckBox;
    private TextView licenseText;
    /**
     * The four server arrays are parallel: onItemSelected reads all of them with the same spinner
     * position, so they must have the same length and order.
     */
    private String[] serverNameENList;
    private String[] serverNameJPList;
    private String[] serverIPList;//接続先サーバーIPのリスト
    private String[] businessCardServerIPList;
    private PopupWindow licenseWindow;
    private LoadTimeZoneTask loadTimeZoneTask;
    private LoadAppUUIDTask loadAppUUIDTask;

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
        // Cancelling the tasks stops AsyncTask from calling onPostExecute afterwards, which would
        // otherwise touch this destroyed activity through activity.get().
        super.onDestroy();

        //進行中のタスクを停止
        if (loadTimeZoneTask != null) {
            loadTimeZoneTask.cancel(true);
        }
        if (loadAppUUIDTask != null) {
            loadAppUUIDTask.cancel(true);
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.activity_00_01_setting);

        versionTextView = (TextView) findViewById(R.id.setting_text_version);
        timeZoneSpinner = (Spinner) findViewById(R.id.setting_spinner_time_zone);
        serverSpinner = (Spinner) findViewById(R.id.setting_spinner_server);
        SAMLEditText = (EditText) findViewById(R.id.setting_edit_text_saml);
        robotIdCheckBox = (CheckBox) findViewById(R.id.setting_checkbox_robot_id);
        customerMaxNumberEditLabel = (TextView) findViewById(R.id.setting_text_customer_max_number_label);
        customerMaxNumberEditText = (EditText) findViewById(R.id.setting_edit_text_customer_max_number);
        connectionTimeoutEditText = (EditText) findViewById(R.id.setting_edit_text_connection_timeout_unit);
        appUUIDTitleText = (TextView) findViewById(R.id.setting_text_app_uuid_title);
        appUUIDText = (TextView) findViewById(R.id.setting_text_app_uuid);
        getAppUUIDButton = (Button) findViewById(R.id.setting_button_get_app_uuid);
        crashReportCheckBox = (CheckBox) findViewById(R.id.setting_checkbox_crash_report);
        licenseText = (TextView) findViewById(R.id.setting_text_license);

        // Full-screen popup for the license text, shown by onLicenseTextClicked and closed by the
        // back key in onBackPressed.
        licenseWindow = new PopupWindow(this);
        View licenseLayout = LayoutInflater.from(this).inflate(R.layout.activity_00_01_setting_license, new LinearLayout(this));
        licenseWindow.setContentView(licenseLayout);
        licenseWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        licenseWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        String version = CRMSystemPropertyUtil.getCurrentVersion();
        // nullToBlank keeps the format argument from being null when no version is available.
        versionTextView.setText(getString(R.string.setting_text_version, Util.nullToBlank(version)));

        timeZoneSpinnerAdapter = new TimeZoneSpinnerAdapter(S00_01_SettingActivity.this);
        timeZoneSpinner.setAdapter(timeZoneSpinnerAdapter);
        timeZoneSpinner.setOnItemSelectedListener(this);

        // The server request only runs when no cached list can be read. Otherwise the spinner is
        // built straight from the archived file.
        if (CRMFileManager.unarchiveObjectFromFilesDir("timeZoneList.dat") == null) {
            loadTimeZoneTask = new LoadTimeZoneTask(S00_01_SettingActivity.this);
            loadTimeZoneTask.execute();
        } else {
            setTimeZoneUI();
        }

        serverNameENList = getResources().getStringArray(R.array.server_info_name);
        serverNameJPList = getResources().getStringArray(R.array.server_info_name_jp);
        String[] serverNameList;
        // The names are in the display language, but onItemSelected always saves both the English
        // and the Japanese name for the chosen index.
        if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
            serverNameList = serverNameJPList;
        } else {
            serverNameList = serverNameENList;
        }
        serverIPList = getResources().getStringArray(R.array.server_info_ip);
        businessCardServerIPList = getResources().getStringArray(R.array.server_info_business_card_ip);

        ArrayAdapter<String> serverAdapter = new ArrayAdapter<>(this, R.layout.activity_common_setting_spinner_row, serverNameList);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(this);

        String currentServerIP = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_SERVER_IP", null);
        // Selects the row whose IP matches the saved one. If nothing matches, or no IP is saved,
        // the spinner keeps its default row.
        for (int i = 0; i < serverIPList.length; i++) {
            if (serverIPList[i].equals(currentServerIP)) {
                serverSpinner.setSelection(i);
                break;
            }
        }

        //SAMLパラメータの取得
        String savedSamlParam = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_SAML_PARAM", null);
        SAMLEditText.setText(savedSamlParam);
        SAMLEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // The trimmed SAML text is saved whenever the field loses focus.
                    checkSAMLParam();
                }
            }
        });

        //ロボットIDチェックボックス
        int checkedRobotId = CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_ROBOT_ID", Integer.MIN_VALUE);
        // Integer.MIN_VALUE stands for "never set", so only a stored 1 checks the box and any
        // other value leaves it unchecked.
        if (checkedRobotId == 1) {
            robotIdCheckBox.setChecked(true);
        }

        //顧客最大表示件数ラベル
        String customerMaxNumberLabelText = CRMSystemPropertyUtil.getLabelName("lbl_customer_branch_maximum_display_number");
        // The server-supplied label wins whenever it is non-blank; the local string is the
        // fallback. The range text is appended in both cases.
        if (Util.nullToBlank(customerMaxNumberLabelText).length() != 0) {
            Log.d("サーバーより取得した顧客最大表示件数ラベル", customerMaxNumberLabelText);
            customerMaxNumberEditLabel.setText(customerMaxNumberLabelText + getString(R.string.range_customer_max_number));
        } else {
            customerMaxNumberEditLabel.setText(getString(R.string.setting_text_customer_max_number) + getString(R.string.range_customer_max_number));
        }

        //顧客最大表示件数
        customerMaxNumberEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber()));
        customerMaxNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning true consumes the editor action, so the value is checked and saved
                // here.
                checkCustomerMaxNumber();
                return true;
            }
        });
        customerMaxNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    checkCustomerMaxNumber();
                }
            }
        });

        //サーバータイムアウト秒
        int timeOutMilliSec = CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds();
        // The timeout is stored in milliseconds but edited in whole seconds. For example, 30000 is
        // shown as "30".
        connectionTimeoutEditText.setText(String.valueOf(timeOutMilliSec / 1000));
        connectionTimeoutEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                checkConnectionTimeout();
                return true;
            }
        });
        connectionTimeoutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    checkConnectionTimeout();
                }
            }
        });

        //App_UUIDラベル
        String appUUIDLabelText = CRMSystemPropertyUtil.getLabelName("lbl_application_uuid");
        // The same pattern applies here: a non-blank server label, otherwise the local resource
        // string.
        if (Util.nullToBlank(appUUIDLabelText).length() > 0) {
            appUUIDTitleText.setText(appUUIDLabelText);
        } else {
            appUUIDTitleText.setText(R.string.setting_text_app_uuid_title);
        }
        //App_UUID取得ボタンラベル
        String acquisitionLabelText = CRMSystemPropertyUtil.getLabelName("lbl_cmn_acquisition");
        if (Util.nullToBlank(acquisitionLabelText).length() > 0) {
            getAppUUIDButton.setText(acquisitionLabelText);
        } else {
            getAppUUIDButton.setText(R.string.setting_button_get_app_uuid);
        }
        //App_UUID
        final String appUUID = CRMSystemPropertyUtil.getAppUUID();
        // Without a UUID only the button to fetch one is shown. With a UUID only the text is
        // shown, and tapping it copies the UUID (onAppUUIDTextClicked).
        if (Util.nullToBlank(appUUID).length() == 0) {
            getAppUUIDButton.setVisibility(View.VISIBLE);
            appUUIDText.setVisibility(View.GONE);
        } else {
            getAppUUIDButton.setVisibility(View.GONE);
            appUUIDText.setVisibility(View.VISIBLE);
            // The fitting call is posted to the view's message queue, so it runs after initUI
            // returns rather than during setup.
            appUUIDText.post(new Runnable() {
                @Override
                public void run() {
                    Util.setFitLabelText(appUUID, appUUIDText);
                }
            });
        }

        //クラッシュレポートチェックボックス
        int crashReport = CRMSystemPropertyUtil.getCurrentCrashReportSetting();
        if (crashReport == 1) {
            crashReportCheckBox.setChecked(true);
        }

        //ライセンス情報
        licenseText.setText(Util.getUnderlinedText(getString(R.string.setting_text_license)));

        shouldCancelBackgroundService = true;
    }

    @Override
    public void onBackPressed() {
        // An open license popup takes the back key first; a second press leaves the screen.
        if (licenseWindow.isShowing()) {
            licenseWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any other spinner is the server spinner, whose index picks one entry from each of the
        // four parallel arrays.
        if (parent == timeZoneSpinner) {
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            // The position indexes timeZoneListData, which is the same sorted list the adapter
            // shows, so the row and the saved key match.
            editor.putString("SPKEY_TIME_ZONE", timeZoneListData.get(position).getTimeZone());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            editor.putString("SPKEY_SERVER_IP", serverIPList[position]);
            editor.putString("SPKEY_BUSINESS_CARD_SERVER_IP", businessCardServerIPList[position]);
            editor.putString("SPKEY_SERVER_NAME", serverNameENList[position]);
            editor.putString("SPKEY_SERVER_NAME_JP", serverNameJPList[position]);
            editor.apply();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onClearSavedDataButtonClicked(View view){
        // Removes the archived resend queue from the app's files directory and clears the check-in
        // state.
        deleteFile("resendOperation.dat");
        CRMSystemPropertyUtil.clearCheckInStatus();
    }
    public void onReloadTimeZoneButtonClicked(View view){
        // Always goes to the server, even when a cached list exists, and overwrites the archive on
        // success.
        loadTimeZoneTask = new LoadTimeZoneTask(S00_01_SettingActivity.this);
        loadTimeZoneTask.execute();
    }

    public void onGetAppUUIDButtonClicked(View view) {
        loadAppUUIDTask = new LoadAppUUIDTask(S00_01_SettingActivity.this);
        loadAppUUIDTask.execute();
    }

    public void onAppUUIDTextClicked(View view) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The title label is used as the clip's description, and the visible UUID text is the
        // copied content.
        ClipData clipData = ClipData.newPlainText(appUUIDTitleText.getText(), appUUIDText.getText());
        clipboardManager.setPrimaryClip(clipData);
        setToastMessage(getString(R.string.setting_toast_copy_app_uuid));
        showToastMessage();
    }

    public void onRobotIdCheckBoxClicked(View view) {
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
        boolean isSelected = ((CheckBox) view).isChecked();
        if (isSelected) {
            // Stored as 1 or 0 because initUI checks the box only for 1.
            editor.putInt("SPKEY_ROBOT_ID", 1);
        } else {
            editor.putInt("SPKEY_ROBOT_ID", 0);
        }
        editor.apply();
    }

    public void onCrashReportCheckBoxClicked(View view) {
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
        boolean isSelected = ((CheckBox) view).isChecked();
        if (isSelected) {
            editor.putInt("SPKEY_CRASH_REPORT", 1);
        } else {
            editor.putInt("SPKEY_CRASH_REPORT", 0);
        }
        editor.apply();
    }

    public void onLicenseTextClicked(View view) {
        // Anchored to the activity's root content view and centered, covering the screen because
        // of the MATCH_PARENT size set in initUI.
        licenseWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    public void onCloseButtonClicked(View view) {
        // An invalid maximum blocks closing, and checkCustomerMaxNumber has already shown an alert
        // and restored the saved value. The timeout and SAML values are saved unconditionally,
        // because the timeout is clamped rather than rejected.
        if (!checkCustomerMaxNumber()) {
            return;
        }
        checkConnectionTimeout();
        checkSAMLParam();

        finish();
    }

    /**
     * Validates the maximum display count and saves it only when it lies within the
     * min_customer_max_number to max_customer_max_number resources. Each rejection shows a
     * server-provided message (or the local fallback), resets the field to the stored value and
     * returns false.
     */
    public boolean checkCustomerMaxNumber() {
        String errorMsg = "";
        String customerMaxFirstValue = customerMaxNumberEditText.getText().toString();
        if (customerMaxFirstValue.equals("") || customerMaxNumberEditText.length() == 0) {
            String customerMaxNumberErrorLabelText = CRMSystemPropertyUtil.getLabelName("lbl_error_message_input_customer_branch_maximum_display_number");
            if (customerMaxNumberErrorLabelText.equals("") || customerMaxNumberErrorLabelText.length() == 0) {
                Log.d("エラーメッセージ取得", "ローカルメッセージ");
                errorMsg = getString(R.string.setting_error_input_customer_max_number);
            } else {
                errorMsg = customerMaxNumberErrorLabelText;
            }
            setAlertMessage(errorMsg);
            showAlertMessage();

            customerMaxNumberEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber()));
            hideKeyboard();
            return false;

        } else if (customerMaxNumberEditText.length() >= 5) {
            String customerMaxNumberErrorLabelText = CRMSystemPropertyUtil.getLabelName("lbl_error_message_input_customer_branch_maximum_display_number_less_than_1000_cases");
            if (customerMaxNumberErrorLabelText.equals("") || customerMaxNumberErrorLabelText.length() == 0) {
                Log.d("エラーメッセージ取得", "ローカルメッセージ");
                errorMsg = getString(R.string.setting_error_upper_customer_max_number);
            } else {
                errorMsg = customerMaxNumberErrorLabelText;
            }
            setAlertMessage(errorMsg);
            showAlertMessage();

            customerMaxNumberEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber()));
            hideKeyboard();
            return false;

        } else {
            int customerMaxNumber = Integer.parseInt(customerMaxNumberEditText.getText().toString());
            int minCustomerMaxDefaultMessage = getResources().getInteger(R.integer.min_customer_max_number);
            int maxCustomerMaxDefaultMessage = getResources().getInteger(R.integer.max_customer_max_number);
            if (customerMaxNumber < minCustomerMaxDefaultMessage) {

                // This is the lower-bound case. A server label for it replaces the local string
                // when non-blank.
                String customerMaxNumberErrorLabelText = CRMSystemPropertyUtil.getLabelName("lbl_error_message_input_customer_branch_maximum_display_number_more_than_10_cases");
                if (customerMaxNumberErrorLabelText.equals("") || customerMaxNumberErrorLabelText.length() == 0) {
                    Log.d("エラーメッセージ取得", "ローカルメッセージ");
                    errorMsg = getString(R.string.setting_error_lower_customer_max_number);
                } else {
                    errorMsg = customerMaxNumberErrorLabelText;
                }
                setAlertMessage(errorMsg);
                showAlertMessage();
                customerMaxNumberEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber()));
                hideKeyboard();
                return false;

            } else if (customerMaxNumber > maxCustomerMaxDefaultMessage) {
                String customerMaxNumberErrorLabelText = CRMSystemPropertyUtil.getLabelName("lbl_error_message_input_customer_branch_maximum_display_number_less_than_1000_cases");
                if (customerMaxNumberErrorLabelText.equals("") || customerMaxNumberErrorLabelText.length() == 0) {
                    Log.d("エラーメッセージ取得", "ローカルメッセージ");
                    errorMsg = getString(R.string.setting_error_upper_customer_max_number);
                } else {
                    errorMsg = customerMaxNumberErrorLabelText;
                }
                setAlertMessage(errorMsg);
                showAlertMessage();

                customerMaxNumberEditText.setText(String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber()));
                hideKeyboard();
                return false;

            } else {
                SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
                // Only this branch persists a value, so the stored count always lies within the
                // resource bounds.
                editor.putInt("SPKEY_CUSOMER_MAX_NUMBER", customerMaxNumber);
                editor.apply();
                hideKeyboard();
                return true;
            }
        }
    }

    /**
     * Converts the seconds typed by the user to milliseconds, clamps the result to the min/max
     * resources, and then always saves it. For example, "5" becomes 5000. If 5000 is below the
     * minimum, the minimum is stored and the field shows minimum/1000.
     */
    public void checkConnectionTimeout() {
        int timeoutMiliSeconds;
        if (Util.nullToBlank(connectionTimeoutEditText.getText().toString()).length() <= 0) {
            // An empty field is treated as 0 seconds, which the lower clamp then raises whenever
            // the minimum is positive.
            timeoutMiliSeconds = 0 * 1000;
        } else {
            timeoutMiliSeconds = Integer.parseInt(connectionTimeoutEditText.getText().toString()) * 1000;
        }
        int minSeconds = getResources().getInteger(R.integer.min_server_timeout_miliseconds);
        int maxSeconds = getResources().getInteger(R.integer.max_server_timeout_miliseconds);
        if (timeoutMiliSeconds < minSeconds) {
            timeoutMiliSeconds = minSeconds;
            // The field is rewritten only when clamping changed the value, so it shows what was
            // actually stored.
            connectionTimeoutEditText.setText(String.valueOf(timeoutMiliSeconds / 1000));
        } else if (timeoutMiliSeconds > maxSeconds) {
            timeoutMiliSeconds = maxSeconds;
            connectionTimeoutEditText.setText(String.valueOf(timeoutMiliSeconds / 1000));
        }
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
        editor.putInt("SPKEY_TIME_OUT_MSEC", timeoutMiliSeconds);
        editor.apply();

        hideKeyboard();
    }

    public void checkSAMLParam() {
        // Leading and trailing whitespace is trimmed before saving, so the stored parameter can
        // differ from the visible text.
        String saml = SAMLEditText.getText().toString().trim();
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
        editor.putString("SPKEY_SAML_PARAM", saml);
        editor.apply();

        hideKeyboard();
    }

    /**
     * Only status 0 counts as success. Every other code has already set an alert or logout message
     * for the task to show.
     */
    private boolean loadTimeZoneList() {
        log("タイムゾーンリスト取得開始");
        int status = getTimeZoneList();
        return (status == 0);
    }

    /**
     * Blocking request run from LoadTimeZoneTask.doInBackground. The return codes are: 0 for
     * success, 2 for no network, 12 for HTTP 503, 4 for timeouts after retries, 6 for a JSON parse
     * failure, 9 for a server status other than 100 or another error, and 7 for empty data.
     */
    private int getTimeZoneList() {
        //ネットワークチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        //登録用データオブジェクト作成
        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_time_zone_list");
        Map<String, Object> parameters = new HashMap<>();
        registerObject.setRequestParams(parameters);

        //サーバ接続
        CRMJSONObject json = connectServer(registerObject);
        if (json.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        //タイムアウトエラー発生
        int connectTryCount = 0;
        if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
            while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class &&
                    connectTryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                connectTryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", connectTryCount));
                json = connectServer(registerObject);
            }
            if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        //Gsonエラー発生
        if (json.getError() != null &&
                (json.getError().getClass() == JsonSyntaxException.class || json.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        //サーバーエラー発生
        if (json.getError() == null && json.getStatus() != 100) {
            setAlertMessage(json.getMsg());
            return 9;
        }

        // The empty-data check comes before the generic error check. A remaining error that also
        // has no data therefore returns 7, not 9.
        if (json.getData() == null || json.getData().size() == 0) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        //エラー発生
        if (json.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        //タイムゾーンデータの取得
        HashMap<String, CRMTimeZone> timeZoneList = new HashMap<>();
        List<Map<String, ?>> data = Util.nullToEmptyTypeList(json.getData());
        for (Map<String, ?> map : data) {
            CRMTimeZone timeZone = new CRMTimeZone();

            String timeZoneString = (String) map.get("TimeZone");
            timeZone.setTimeZone(timeZoneString);
            // A missing or non-numeric UtcDiff falls back to 0.0.
            float utcDiff = Util.toNumber(map.get("UtcDiff"), 0.0f).floatValue();
            timeZone.setUTCDiff(utcDiff);
            String timeZoneName = (String) map.get("TimeZoneName");
            timeZone.setTimeZoneName(timeZoneName);
            String timeZoneNameJP = (String) map.get("TimeZoneNameJP");
            timeZone.setTimeZoneNameJP(timeZoneNameJP);

            timeZoneList.put(timeZone.getTimeZone(), timeZone);
        }

        CRMFileManager.archiveObjectToFilesDir(timeZoneList, "timeZoneList.dat");
        String time_zone = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_TIME_ZONE", "");
        // A default time zone is saved only when none is stored yet, so an existing user choice is
        // kept.
        if (time_zone.length() == 0) {
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            editor.putString("SPKEY_TIME_ZONE", getString(R.string.default_time_zone));
            editor.apply();
        }
        return 0;
    }

    /**
     * Rebuilds timeZoneListData from the archive, sorts it by UTC offset in ascending order (for
     * example -5.0, 0.0, 9.0) and reselects the saved zone. It must run on the UI thread after the
     * archive is written. A missing archive leaves the spinner unchanged.
     */
    private void setTimeZoneUI() {
        Map<String, CRMTimeZone> timeZoneList = (Map<String, CRMTimeZone>) CRMFileManager.unarchiveObjectFromFilesDir("timeZoneList.dat");
        if (timeZoneList == null) {
            return;
        }

        timeZoneListData = new ArrayList<>();
        for (String key : timeZoneList.keySet()) {
            timeZoneListData.add(timeZoneList.get(key));
        }
        Collections.sort(timeZoneListData, new Comparator<CRMTimeZone>() {
            @Override
            public int compare(CRMTimeZone lhs, CRMTimeZone rhs) {
                return Float.compare(lhs.getUTCDiff(), rhs.getUTCDiff());
            }
        });

        // The adapter reads timeZoneListData directly, so it must be notified after the list is
        // replaced.
        timeZoneSpinnerAdapter.notifyDataSetChanged();

        String time_zone = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_TIME_ZONE", null);
        for (int i = 0; i < timeZoneListData.size(); i++) {
            // setSelection triggers onItemSelected, which writes the same key back to preferences.
            if (timeZoneListData.get(i).getTimeZone().equals(time_zone)) {
                timeZoneSpinner.setSelection(i);
                break;
            }
        }
    }

    private boolean loadAppUUID() {
        log("App UUID取得開始");
        int status = getAppUUID();
        return (status == 0);
    }

    /**
     * Uses the same status codes and checks, in the same order, as getTimeZoneList, but calls the
     * UUID creation service.
     */
    private int getAppUUID() {
        //ネットワークチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        //登録用データオブジェクト作成
        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_create_application_uuid");
        Map<String, Object> parameters = new HashMap<>();
        registerObject.setRequestParams(parameters);

        //サーバ接続
        CRMJSONObject json = connectServer(registerObject);
        if (json.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        //タイムアウトエラー発生
        int connectTryCount = 0;
        if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
            while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class &&
                    connectTryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                connectTryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", connectTryCount));
                json = connectServer(registerObject);
            }
            if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        //Gsonエラー発生
        if (json.getError() != null &&
                (json.getError().getClass() == JsonSyntaxException.class || json.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        //サーバーエラー発生
        if (json.getError() == null && json.getStatus() != 100) {
            setAlertMessage(json.getMsg());
            return 9;
        }

        if (json.getData() == null || json.getData().size() == 0) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        //エラー発生
        if (json.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        //UUIDの取得
        String uuid = (String) ((Map) json.getData().get(0)).get("Application_Uuid");
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_APP_UUID", uuid).apply();

        return 0;
    }

    private void setAppUUIDUI() {
        final String appUUID = CRMSystemPropertyUtil.getAppUUID();
        // The text fitting waits 500 ms and runs after the visibility change below, so the text
        // view is VISIBLE when it is measured.
        appUUIDText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.setFitLabelText(appUUID, appUUIDText);
            }
        }, 500);
        appUUIDText.setVisibility(View.VISIBLE);
        getAppUUIDButton.setVisibility(View.GONE);
    }

    /**
     * Shows timeZoneListData in the time zone spinner. It holds the activity only weakly so the
     * adapter does not keep it alive.
     */
    private static class TimeZoneSpinnerAdapter extends BaseAdapter {
        private final WeakReference<S00_01_SettingActivity> activity;

        public TimeZoneSpinnerAdapter(S00_01_SettingActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public Object getItem(int position) {
            return activity.get().timeZoneListData != null ? activity.get().timeZoneListData.get(position) : null;
        }

        @Override
        public int getCount() {
            return activity.get().timeZoneListData != null ? activity.get().timeZoneListData.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                // A row is inflated only when no recycled view is passed in; recycled views are
                // reused as they are.
                textView = (TextView) LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_setting_spinner_row, activity.get().timeZoneSpinner, false);
            }

            CRMTimeZone timeZone = (CRMTimeZone) getItem(position);
            String timeZoneName;
            if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
                timeZoneName = timeZone.getTimeZoneNameJP();
            } else {
                timeZoneName = timeZone.getTimeZoneName();
            }
            // Locale.JAPANESE fixes a dot as the decimal separator. For example, an offset of 9.0
            // with name X renders as "9.0: X".
            textView.setText(String.format(Locale.JAPANESE, "%.1f: %s", timeZone.getUTCDiff(), timeZoneName));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            return textView;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the ID, since the list has no stable IDs of its own.
            return position;
        }
    }

    /**
     * Shows a progress indicator, downloads and archives the time zone list off the UI thread,
     * then either refreshes the spinner or runs the logout-with-alert path.
     */
    private static class LoadTimeZoneTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S00_01_SettingActivity> activity;

        public LoadTimeZoneTask(S00_01_SettingActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A false result means an alert message was already set by getTimeZoneList.
                // Exceptions are turned into the generic logout alert so onPostExecute still gets
                // a result.
                if (!activity.get().loadTimeZoneList()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Every failure, including a lack of network, ends in logoutWithAlertMessage with the
            // alert set during the request.
            if (!result) {//ログオフ
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // The spinner is refreshed only after the archive was written in doInBackground, so
            // setTimeZoneUI reads the new list.
            activity.get().setTimeZoneUI();

            activity.get().hideProgress();
        }
    }

    /**
     * Same flow as LoadTimeZoneTask, but it requests a new app UUID and, on success, swaps the
     * fetch button for the UUID text.
     */
    private static class LoadAppUUIDTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S00_01_SettingActivity> activity;

        public LoadAppUUIDTask(S00_01_SettingActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (!activity.get().loadAppUUID()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {//ログオフ
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // The UUID was saved to preferences in doInBackground. Here it is read back and the
            // text view replaces the button.
            activity.get().setAppUUIDUI();

            activity.get().hideProgress();
        }
    }
}
