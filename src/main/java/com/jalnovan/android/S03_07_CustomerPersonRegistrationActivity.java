/*
 * Drives a form screen that either registers a new customer person or edits an existing one,
 * sending the typed fields and custom items to a server web service and optionally linking or
 * unlinking the logged-in user as the person in charge. The mode depends on the caller. When
 * S03_04_CustomerPersonDetailActivity starts it for a result, initUI reads the person's data from
 * the intent extras and updateUI fills the fields once; any other launch starts empty, and company
 * and branch are chosen on child screens whose results arrive in onActivityResult. LoadDataTask
 * fetches field labels and custom item definitions and then shows or hides input rows.
 * RegisterCustomerTask and UpdateCustomerTask run after validate passes; each send method turns
 * the server response into an integer result code, and boolean wrappers map those codes either to
 * continuing with an alert or to a forced logout in the task's onPostExecute.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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
 * 顧客登録(氏名)画面
 *
 */
public class S03_07_CustomerPersonRegistrationActivity extends CustomBaseActivity {

    /** 顧客名の（名）の最大文字数 */
    private static final int CUSTOMER_FIRST_NAME_MAX_LENGTH = 100;

    /** 顧客名の（姓）の最大文字数 */
    private static final int CUSTOMER_LAST_NAME_MAX_LENGTH = 100;

    /** 入力タイプ - 登録[顧客] */
    public static final int INPUT_TYPE_REGISTER = 1;

    /** 入力タイプ - 編集[顧客] */
    public static final int INPUT_TYPE_EDIT = 2;

    /** 画面遷移用Key - 顧客企業UUID */
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_COMPANY_UUID";

    /** 画面遷移用Key - 顧客事業所UUID */
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_BRANCH_UUID";

    /** 画面遷移用Key - 顧客UUID */
    public static final String EXTRA_KEY_CUSTOMER_PERSON_UUID = "com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_UUID";

    /** 画面遷移用Key - 顧客情報 */
    public static final String EXTRA_KEY_CUSTOMER_PERSON_DATA = "com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_DATA";

    /** 画面遷移用Key - 顧客カスタムアイテム情報 */
    public static final String EXTRA_KEY_CUSTOMER_PERSON_CUSTOM_ITEM = "com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_CUSTOM_ITEM";

    /* 画面状態保存用のKey */
    /** 選択した顧客会社のUUID */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_COMPANY_UUID";
    /** 選択した顧客支店のUUID */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_BRANCH_UUID";
    /** 選択した顧客のUUID */
    private static final String SAVE_STATE_KEY_CUSTOMER_PERSON_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_UUID";
    /** 選択した顧客情報 */
    private static final String SAVE_STATE_KEY_CUSTOMER_PERSON_DATA = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_PERSON_DATA";
    /** 選択した顧客カスタムアイテム情報 */
    private static final String SAVE_STATE_KEY_CUSTOMER_PERSON_CUSTOM_ITEM = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_PERSON_CUSTOM_ITEM";
    /** 選択した顧客会社名 */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_COMPANY_NAME";
    /** 選択した顧客支店名 */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_CUSTOMER_PERSON_REGISTRATION_CUSTOMER_BRANCH_NAME";

    /* UI */
    /** 顧客会社名ラベルTextView */
    private TextView customerCompanyNameLabelTextView;

    /** 顧客会社名設定TextView */
    private TextView customerCompanyNameTextView;

    /** 顧客会社名設定ボタン */
    private ImageButton customerCompanyNameSettingButton;

    /** 顧客事業所名ラベルTextView */
    private TextView customerBranchNameLabelTextView;

    /** 顧客事業所名設定TextView */
    private TextView customerBranchNameTextView;

    /** 顧客事業所名設定ボタン */
    private ImageButton customerBranchNameSettingButton;

    /** 顧客（姓）ラベルTextView */
    private TextView customerLastNameLabelTextView;

    /** 顧客（姓）EditText */
    private EditText customerLastNameEditText;

    /** 顧客（中間名）レイアウトLinearLayout */
    private LinearLayout customerMiddleNameLayout;

    /** 顧客（中間名）ラベルTextView */
    private TextView customerMiddleNameLabelTextView;

    /** 顧客（中間名）EditText */
    private EditText customerMiddleNameEditText;

    /** 顧客（名）ラベルTextView */
    private TextView customerFirstNameLabelTextView;

    /** 顧客（名）EditText */
    private EditText customerFirstNameEditText;

    /** メール入力LinearLayout */
    private LinearLayout customerEmailLayout;

    /** メールラベルTextView */
    private TextView customerEmailLabelTextView;

    /** メールEditText */
    private EditText customerEmailEditText;

    /** TEL1入力LinearLayout */
    private LinearLayout customerTEL1Layout;

    /** TEL1ラベルTextView */
    private TextView customerTEL1LabelTextView;

    /** TEL1EditText */
    private EditText customerTEL1EditText;

    /** TEL2入力LinearLayout */
    private LinearLayout customerTEL2Layout;

    /** TEL2ラベルTextView */
    private TextView customerTEL2LabelTextView;

    /** TEL2EditText */
    private EditText customerTEL2EditText;

    /** FAX入力LinearLayout */
    private LinearLayout customerFAXLayout;

    /** FAXラベルTextView */
    private TextView customerFAXLabelTextView;

    /** FAXEditText */
    private EditText customerFAXEditText;

    /** 携帯電話入力LinearLayout */
    private LinearLayout customerMobileLayout;

    /** 携帯電話ラベルTextView */
    private TextView customerMobileLabelTextView;

    /** 携帯電話EditText */
    private EditText customerMobileEditText;

    /** 部署入力LinearLayout */
    private LinearLayout customerDepartmentLayout;

    /** 部署ラベルTextView */
    private TextView customerDepartmentLabelTextView;

    /** 部署EditText */
    private EditText customerDepartmentEditText;

    /** 肩書/役職入力LinearLayout */
    private LinearLayout customerTitleLayout;

    /** 肩書/役職ラベルTextView */
    private TextView customerTitleLabelTextView;

    /** 肩書/役職EditText */
    private EditText customerTitleEditText;

    /** 郵便番号入力LinearLayout */
    private LinearLayout customerZipCodeLayout;

    /** 郵便番号ラベルTextView */
    private TextView customerZipCodeLabelTextView;

    /** 郵便番号EditText */
    private EditText customerZipCodeEditText;

    /** 地域/エリア入力LinearLayout */
    private LinearLayout customerRegionLayout;

    /** 地域/エリアラベルTextView */
    private TextView customerRegionLabelTextView;

    /** 地域/エリアEditText */
    private EditText customerRegionEditText;

    /** 住所（番地）入力LinearLayout */
    private LinearLayout customerAddressLayout;

    /** 住所（番地）ラベルTextView */
    private TextView customerAddressLabelTextView;

    /** 住所（番地）EditText */
    private EditText customerAddressEditText;

    /** 建物名など入力LinearLayout */
    private LinearLayout customerBuildingLayout;

    /** 建物名などラベルTextView */
    private TextView customerBuildingLabelTextView;

    /** 建物名などEditText */
    private EditText customerBuildingEditText;

    /** URL入力LinearLayout */
    private LinearLayout customerURLLayout;

    /** URLラベルTextView */
    private TextView customerURLLabelTextView;

    /** URLEditText */
    private EditText customerURLEditText;

    /** カスタム項目入力内容表示LinearLayout */
    private LinearLayout customItemLayout;

    /** 担当者紐付けラベルTextView */
    private TextView customerInChargeLabelTextView;

    /** 担当者紐付けCheckBox */
    private CheckBox customerInChargeCheckBox;

    /* 選択条件値 */
    /** 入力タイプ - 登録[顧客]/編集[顧客] */
    private int inputType;

    /** 現在選択されている顧客会社UUID */
    private String selectedCustomerCompanyUUID;

    /** 現在選択されている顧客会社名 */
    private String selectedCustomerCompanyName;

    /** 現在選択されている顧客支店UUID */
    private String selectedCustomerBranchUUID;

    /** 現在選択されている顧客支店名 */
    private String selectedCustomerBranchName;

    /** 現在選択されている顧客UUID */
    private String selectedCustomerPersonUUID;

    /** 選択された顧客情報 */
    private Map<String, ?> selectedCustomerData;

    /** 選択された顧客カスタムアイテム情報 */
    private List<CRMCustomItemObject> selectedCustomerCustomItems;

    /** 登録された顧客UUID */
    private String registeredCustomerPersonUUID;

    /* 顧客メタ情報取得状態 */
    /** 顧客メタ情報取得完了判定フラグ */
    private boolean hasCustomerMetaInfoLoaded = false;

    /** 顧客メタ情報取得失敗判定フラグ */
    private boolean hasFailedToLoadCustomerMetaInfo = false;

    /** 編集項目データ読み込み済フラグ */
    private boolean hasEditDataLoaded = false;

    /* 顧客メタ情報 */
    /** 顧客メタ情報のラベルMap */
    private Map<String, ?> customerMetaInfoLabel;

    /** 顧客カスタム項目リスト */
    private List<List<CRMCustomItemObject>> customerMetaInfoCustomItems;

    /* Task */
    /** 顧客メタ情報取得Task */
    private LoadDataTask loadDataTask;
    /** 顧客登録Task */
    private RegisterCustomerTask registerCustomerTask;
    /** 顧客編集Task */
    private UpdateCustomerTask updateCustomerTask;

    /* 顧客情報更新状態管理フラグ */
    private boolean hasFailedUpdateCustomer = false;

    /*****************************************************************************************
     * Android Life Cycle Methods
     *****************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No view lookup or intent reading is done here; those happen in initUI, and the register
        // or edit mode is worked out again on every onResume, so nothing in this method depends on
        // the launch intent.
        super.onCreate(savedInstanceState);
    }

    /**
     * Recomputes inputType before updateUI on every resume, because updateUI branches on it.
     * Android delivers onActivityResult before onResume, so a company or branch just picked on a
     * child screen is already in the selection fields when updateUI displays them in register
     * mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 現在の入力タイプをセット
        setCurrentInputType();

        // 画面を更新する
        updateUI();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Cancels whichever tasks were started, using cancel(true). Per AsyncTask this allows
     * interrupting the worker thread and makes the framework call onCancelled instead of
     * onPostExecute, so a cancelled task does not go on to hide progress or finish this destroyed
     * activity. Each field holds only the most recently started task of its kind, so an earlier
     * task replaced in the field is not cancelled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 処理途中のタスクがあればキャンセルする
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
        }
        if (registerCustomerTask != null) {
            registerCustomerTask.cancel(true);
        }
        if (updateCustomerTask != null) {
            updateCustomerTask.cancel(true);
        }
    }

    /**
     * Request codes 5 and 6 are the ones passed to startActivityForResult by
     * onSetCustomerCompanyClicked and onSetCustomerBranchClicked. Any result other than RESULT_OK,
     * such as the user backing out of the picker, leaves the current selection untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 顧客会社選択
        if (requestCode == 5
                && resultCode == RESULT_OK) {
            // The company picker reports its choice under its own extra keys. getStringExtra
            // yields null for a missing key, and validate and updateUI pass these values through
            // Util.nullToBlank before testing their length.
            this.selectedCustomerCompanyUUID = data
                    .getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            this.selectedCustomerCompanyName = data
                    .getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

            // 顧客支店情報はリセットする
            this.selectedCustomerBranchUUID = null;
            // The branch is cleared whenever a new company is picked, so a branch chosen under the
            // previous company is never submitted with the new one. validate then stops saving
            // until a branch is picked again, and updateUI shows the not-selected text for it in
            // register mode.
            this.selectedCustomerBranchName = null;
        }

        // 顧客支店選択
        if (requestCode == 6
                && resultCode == RESULT_OK) {
            // The branch picker returns the company as well as the branch. Both pairs are
            // overwritten together, so the company and branch later sent to the server always come
            // from the same picker result.
            this.selectedCustomerCompanyUUID = data
                    .getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            this.selectedCustomerCompanyName = data
                    .getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");
            this.selectedCustomerBranchUUID = data
                    .getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
            this.selectedCustomerBranchName = data
                    .getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME");
        }

    }

    /**
     * Saves only the selection state and the edit data. inputType is not saved because onResume
     * recomputes it from the calling activity, and hasEditDataLoaded and the meta-info flags are
     * not saved either. The casts to Serializable require the concrete map and list objects to
     * implement Serializable; a null field is stored as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID,
                selectedCustomerCompanyUUID);
        outState.putString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID,
                selectedCustomerBranchUUID);
        outState.putString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_UUID,
                selectedCustomerPersonUUID);
        outState.putString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME,
                selectedCustomerCompanyName);
        outState.putString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME,
                selectedCustomerBranchName);
        outState.putSerializable(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_DATA,
                (Serializable) selectedCustomerData);
        outState.putSerializable(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_CUSTOM_ITEM,
                (Serializable) selectedCustomerCustomItems);

    }

    /**
     * Mirrors onSaveInstanceState key for key, and the unchecked casts assume the same types that
     * were saved there. Android calls this after onStart and before onResume, so the restored
     * values are in place when onResume runs updateUI.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.selectedCustomerCompanyUUID = savedInstanceState
                .getString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        this.selectedCustomerBranchUUID = savedInstanceState
                .getString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        this.selectedCustomerPersonUUID = savedInstanceState
                .getString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_UUID);
        this.selectedCustomerCompanyName = savedInstanceState
                .getString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        this.selectedCustomerBranchName = savedInstanceState
                .getString(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        this.selectedCustomerData = (Map<String, ?>) savedInstanceState
                .getSerializable(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_DATA);
        this.selectedCustomerCustomItems = (List<CRMCustomItemObject>) savedInstanceState
                .getSerializable(S03_07_CustomerPersonRegistrationActivity.SAVE_STATE_KEY_CUSTOMER_PERSON_CUSTOM_ITEM);

    }

    /**
     * Meta-info loading is started only from this hook, once the base class reports its resend
     * step finished, rather than from onCreate. The new task replaces any reference held in
     * loadDataTask so onDestroy can cancel it. shouldCancelBackgroundService is a base-class field
     * set just after the task is started.
     */
    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // 再送処理完了後に顧客メタ情報取得を行う
        (loadDataTask = new LoadDataTask(S03_07_CustomerPersonRegistrationActivity.this)).execute();
        this.shouldCancelBackgroundService = true;

    }

    /*****************************************************************************************
     * Customized Methods
     *****************************************************************************************/
    @Override
    protected void initUI() {
        // The base setup runs before the content view is set. The findViewById calls below bind
        // the view fields that the rest of this class dereferences without null checks, so every
        // layout id here must exist in activity_03_07_customer_person_registration.
        super.initUI();

        /* 画面構成 */
        super.setContentView(R.layout.activity_03_07_customer_person_registration);

        // 顧客会社名ラベルTextViewを取得
        this.customerCompanyNameLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_company_name_label);

        // 顧客会社名設定TextViewを取得
        this.customerCompanyNameTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_company_name_set_label);

        // 顧客会社名設定ボタンを取得
        this.customerCompanyNameSettingButton = (ImageButton) findViewById(R.id.customer_person_registration_button_set_customer_company);

        // 顧客事業所名ラベルTextViewを取得
        this.customerBranchNameLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_branch_name_label);

        // 顧客事業所名設定TextViewを取得
        this.customerBranchNameTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_branch_name_set_label);

        // 顧客事業所名設定ボタンを取得
        this.customerBranchNameSettingButton = (ImageButton) findViewById(R.id.customer_person_registration_button_set_customer_branch);

        // 顧客（姓）ラベルTextViewを取得
        this.customerLastNameLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_last_name_label);

        // 顧客（姓）EditTextを取得
        this.customerLastNameEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_last_name);

        // 顧客（中間名）レイアウトLinearLayoutを取得
        this.customerMiddleNameLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_middle_name);

        // 顧客（中間名）ラベルTextViewを取得
        this.customerMiddleNameLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_middle_name_label);

        // 顧客（中間名）EditTextを取得
        this.customerMiddleNameEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_middle_name);

        // 顧客（名）ラベルTextViewを取得
        this.customerFirstNameLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_first_name_label);

        // 顧客（名）EditTextを取得
        this.customerFirstNameEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_first_name);

        // メール入力LinearLayoutを取得
        this.customerEmailLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_email);

        // メールラベルTextViewを取得
        this.customerEmailLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_email_label);

        // メールEditTextを取得
        this.customerEmailEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_email);

        // TEL1入力LinearLayoutを取得
        this.customerTEL1Layout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_tel1);

        // TEL1ラベルTextViewを取得
        this.customerTEL1LabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_tel1_label);

        // TEL1EditTextを取得
        this.customerTEL1EditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_tel1);

        // TEL2入力LinearLayoutを取得
        this.customerTEL2Layout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_tel2);

        // TEL2ラベルTextViewを取得
        this.customerTEL2LabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_tel2_label);

        // TEL2EditTextを取得
        this.customerTEL2EditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_tel2);

        // FAX入力LinearLayoutを取得
        this.customerFAXLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_fax);

        // FAXラベルTextViewを取得
        this.customerFAXLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_fax_label);

        // FAXEditTextを取得
        this.customerFAXEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_fax);

        // 携帯電話入力LinearLayoutを取得
        this.customerMobileLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_mobile);

        // 携帯電話ラベルTextViewを取得
        this.customerMobileLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_mobile_label);

        // 携帯電話EditTextを取得
        this.customerMobileEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_mobile);

        // 部署入力LinearLayoutを取得
        this.customerDepartmentLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_department);

        // 部署ラベルTextViewを取得
        this.customerDepartmentLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_department_label);

        // 部署EditTextを取得
        this.customerDepartmentEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_department);

        // 肩書/役職入力LinearLayoutを取得
        this.customerTitleLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_title);

        // 肩書/役職ラベルTextViewを取得
        this.customerTitleLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_title_label);

        // 肩書/役職EditTextを取得
        this.customerTitleEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_title);

        // 郵便番号入力LinearLayoutを取得
        this.customerZipCodeLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_zip_code);

        // 郵便番号ラベルTextViewを取得
        this.customerZipCodeLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_zip_code_label);

        // 郵便番号EditTextを取得
        this.customerZipCodeEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_zip_code);

        // 地域/エリア入力LinearLayoutを取得
        this.customerRegionLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_region);

        // 地域/エリアラベルTextViewを取得
        this.customerRegionLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_region_label);

        // 地域/エリアEditTextを取得
        this.customerRegionEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_region);

        // 住所（番地）入力LinearLayoutを取得
        this.customerAddressLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_address);

        // 住所（番地）ラベルTextViewを取得
        this.customerAddressLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_address_label);

        // 住所（番地）EditTextを取得
        this.customerAddressEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_address);

        // 建物名など入力LinearLayoutを取得
        this.customerBuildingLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_building);

        // 建物名などラベルTextViewを取得
        this.customerBuildingLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_building_label);

        // 建物名などEditTextを取得
        this.customerBuildingEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_building);

        // URL入力LinearLayoutを取得
        this.customerURLLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_customer_url);

        // URLラベルTextViewを取得
        this.customerURLLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_url_label);

        // URLEditTextを取得
        this.customerURLEditText = (EditText) findViewById(R.id.customer_person_registration_edit_customer_url);

        // カスタム項目入力内容表示LinearLayoutを取得
        this.customItemLayout = (LinearLayout) findViewById(R.id.customer_person_registration_layout_custom);

        // 担当者紐付けラベルTextViewを取得
        this.customerInChargeLabelTextView = (TextView) findViewById(R.id.customer_person_registration_text_customer_in_charge_label);

        // 担当者紐付けCheckBoxを取得
        this.customerInChargeCheckBox = (CheckBox) findViewById(R.id.customer_person_registration_check_customer_in_charge);

        // 編集の場合のみ呼び出し元からの値を取得
        if (this.getCallingActivity() != null) {
            // getCallingActivity is non-null only when this activity was started with
            // startActivityForResult. Edit data is therefore read only for a for-result launch
            // from S03_04_CustomerPersonDetailActivity; any other launch leaves the selection
            // fields as they are, and the screen works in register mode.
            String callingClassName = this.getCallingActivity().getClassName();
            if (S03_04_CustomerPersonDetailActivity.class.getName().equals(callingClassName)) {
                this.selectedCustomerCompanyUUID = this
                        .getIntent()
                        .getStringExtra(
                                S03_07_CustomerPersonRegistrationActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID);
                this.selectedCustomerBranchUUID = this
                        .getIntent()
                        .getStringExtra(
                                S03_07_CustomerPersonRegistrationActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID);
                this.selectedCustomerPersonUUID = this
                        .getIntent()
                        .getStringExtra(
                                S03_07_CustomerPersonRegistrationActivity.EXTRA_KEY_CUSTOMER_PERSON_UUID);
                // The person's data map and custom items arrive as Serializable extras. updateUI
                // later reads keys such as LastName, CustomerCompanyName and Users from this map,
                // and isUserInCharge reads Users, so in edit mode this extra has to be present.
                this.selectedCustomerData = (Map<String, ?>) this
                        .getIntent()
                        .getSerializableExtra(
                                S03_07_CustomerPersonRegistrationActivity.EXTRA_KEY_CUSTOMER_PERSON_DATA);
                this.selectedCustomerCustomItems = (List<CRMCustomItemObject>) this
                        .getIntent()
                        .getSerializableExtra(
                                S03_07_CustomerPersonRegistrationActivity.EXTRA_KEY_CUSTOMER_PERSON_CUSTOM_ITEM);
            }
        }

        /* ActionBarタイトル */
        if (this.getCallingActivity() != null
                && S03_04_CustomerPersonDetailActivity.class.getName().equals(
                this.getCallingActivity().getClassName())) {
            // Uses the same calling-activity test as setCurrentInputType to pick the edit or
            // register title; both strings are formatted with the customer label name from
            // CRMSystemPropertyUtil.
            this.setActionBarTitle(this.getString(
                    R.string.customer_person_registration_edit_title,
                    CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        } else {
            this.setActionBarTitle(this.getString(
                    R.string.customer_person_registration_title,
                    CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
        }

        /* データ */
        this.customerCompanyNameTextView.setText(this.getText(R.string.report_search_label_not_selected));
        // These defaults cover the screen until onResume's updateUI replaces them. The checkbox
        // starts checked, so in register mode linking the current user is the default, while edit
        // mode overwrites it with isUserInCharge on the first updateUI.
        this.customerBranchNameTextView.setText(this.getText(R.string.report_search_label_not_selected));
        this.customerInChargeCheckBox.setChecked(true);

    }

    /**
     * 「設定[顧客会社]」ボタン押下イベント
     *
     * @param view
     */
    public void onSetCustomerCompanyClicked(View view) {

        // 顧客会社選択[顧客]画面へ
        Intent intent = new Intent(S03_07_CustomerPersonRegistrationActivity.this,
                S03_08_CustomerSettingActivity.class);
        // Request code 5 has to match the company branch of onActivityResult, which reads the
        // selected company UUID and name from the result.
        this.startActivityForResult(intent, 5);

    }

    /**
     * 「設定[顧客事業所]」ボタン押下イベント
     *
     * @param view
     */
    public void onSetCustomerBranchClicked(View view) {

        // 顧客支店選択画面へ
        Intent intent = new Intent(S03_07_CustomerPersonRegistrationActivity.this,
                S03_10_CustomerBranchSettingActivity.class);
        // The current company UUID and name, possibly null when none is chosen, are passed to the
        // branch picker under its extra keys. Request code 6 pairs with the branch case in
        // onActivityResult, which takes both company and branch from the result.
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID",
                this.selectedCustomerCompanyUUID);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME",
                this.selectedCustomerCompanyName);
        this.startActivityForResult(intent, 6);

    }

    /**
     * [設定[顧客]]ボタン押下イベント
     *
     * @param view
     */
    public void onSetCustomerClicked(View view) {

        // Passes the current company and branch UUIDs, either of which may be null, to the person
        // list screen under its extra keys and starts it with request code 15.
        Intent intent = new Intent(
                S03_07_CustomerPersonRegistrationActivity.this,
                S03_03_CustomerPersonsListActivity.class);
        intent.putExtra(
                "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID",
                this.selectedCustomerCompanyUUID);
        intent.putExtra(
                "com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID",
                this.selectedCustomerBranchUUID);
        this.startActivityForResult(intent, 15);

    }

    /**
     * 「登録/更新」ボタン押下イベント
     *
     * @param view
     */
    public void onRegisterClicked(View view) {

        // 入力タイプごとに処理を行う
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_REGISTER) {

            // 登録タイプ

            // 入力内容のバリデーションを行って成功した場合のみ
            if (this.validate()) {
                // 顧客登録通信処理開始
                (registerCustomerTask = new RegisterCustomerTask(
                        S03_07_CustomerPersonRegistrationActivity.this)).execute();
            } else {
                // A failed validation ends the click here. validate has already shown its own
                // alert, and no task is started, so registerCustomerTask keeps whatever task it
                // held before.
                return;
            }

        } else if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {

            // 編集タイプ

            // 入力内容のバリデーションを行って成功した場合のみ
            if (this.validate()) {
                // 顧客更新通信処理開始
                (updateCustomerTask = new UpdateCustomerTask(
                        S03_07_CustomerPersonRegistrationActivity.this)).execute();
            } else {
                // Edit mode follows the same pattern but starts UpdateCustomerTask. inputType is
                // always one of the two constants because setCurrentInputType assigns one on every
                // onResume.
                return;
            }

        }

    }

    /**
     * 顧客メタ情報の使用準備を行う
     *
     * @return 成功した場合はtrue
     */
    private boolean loadCustomerMetaInfo() {

        /* 顧客メタ情報取得 */
        // 顧客メタ情報をすでに取得済みの場合は処理しない
        // 顧客メタ情報取得エラー後は処理しない
        if (this.hasCustomerMetaInfoLoaded == false
                && this.hasFailedToLoadCustomerMetaInfo == false) {
            // Runs on the worker thread inside LoadDataTask. The two flags let the fetch run until
            // it either loads or fails in a way marked final: codes 0 and 8 set
            // hasCustomerMetaInfoLoaded, codes 7, 6 and 10 set hasFailedToLoadCustomerMetaInfo,
            // and once either is set the method returns true without sending a request. Codes 4
            // and 2 set neither flag, so a later call tries again.
            this.log("顧客メタ情報取得開始");

            int resultCustomerMetaInfo = this.getCustomerMetaInfo();
            if (resultCustomerMetaInfo == 0
                    || resultCustomerMetaInfo == 8) {
                this.hasCustomerMetaInfoLoaded = true;
            } else if (resultCustomerMetaInfo == 4
                    || resultCustomerMetaInfo == 2) {
                // Timeout (4) and no network (2) still return true, so LoadDataTask renders the
                // form instead of logging out. getCustomerMetaInfo sets an alert for code 2 but
                // none for code 4.
                return true; // エラー時も後続処理には進む
            } else if (resultCustomerMetaInfo == 7
                    || resultCustomerMetaInfo == 6
                    || resultCustomerMetaInfo == 10) {
                this.hasFailedToLoadCustomerMetaInfo = true;
                return true;
            } else {
                // The remaining codes are 9, for other errors and non-100 statuses, and 12, for
                // HTTP 503. Both return false, which makes LoadDataTask hide the progress and call
                // logoutWithAlertMessage.
                return false;
            }
        }

        return true;

    }

    /**
     * 顧客メタ情報を取得する
     *
     * @return 取得結果
     */
    private int getCustomerMetaInfo() {

        /*
           顧客メタ情報の取得に失敗してもエラー時の処理ができるよう
           最低限の値を設定
        */
        this.customerMetaInfoLabel = new HashMap<String, Object>();
        // Both fields are reset to empty collections first. An early return, such as for missing
        // network, then leaves setCustomerMetaInfoUI with an empty label map, which it treats as
        // nothing to apply.
        this.customerMetaInfoCustomItems = new ArrayList<List<CRMCustomItemObject>>();

        /*
           ネットワーク接続が確立されていない場合は、メッセージを出力し、すぐに終了
        */
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            this.setAlertMessage(this
                    .getString(R.string.communication_error_bad_reception));
            // Returns before any request is built. Code 2 means no network here and in all three
            // send methods.
            return 2;
        }

        /*
           通信処理
        */

        // 引数を設定
        CRMRegisterObject crmObject = new CRMRegisterObject();
        // The meta-info service takes no parameters, so an empty request map is set.
        crmObject.setWebServiceKey("ws_get_customer_meta_info");
        Map<String, Object> request_params = new HashMap<String, Object>();
        crmObject.setRequestParams(request_params);

        // サーバへの接続処理を実行
        CRMJSONObject responseData = this.connectServer(crmObject);

        // サーバレスポンスからLabelマップとカスタム項目リストを取得
        this.customerMetaInfoLabel = responseData.getLabel();
        // Label and custom items are copied from this first response before any status or error
        // check. The retry loop below reassigns only responseData, not these two fields.
        this.customerMetaInfoCustomItems = responseData.getCustomItems();

        // 503エラーの際
        if (responseData.getHTTPStatusCode() == 503) {

            // メンテナンス対象メッセージを表示する
            this.setLogoutMessage(this
                    .getString(R.string.communication_error_maintenance));

            // メンテナンス時の処理を返す
            return 12;

        }

        // Socketタイムアウト時のリトライ処理
        if (responseData.getError() != null
                && responseData.getError().getClass() == SocketTimeoutException.class) {

            // リトライの結果、すべてSocketタイムアウトエラーであれば
            // そのまま、Socketタイムアウトエラーとする
            int retry_cnt = 0;
            // Retries only while the error is exactly SocketTimeoutException (getClass equality,
            // so subclasses do not match) and fewer than connection_retry_count retries have run.
            // With a configured count of 3 and every attempt timing out, the request goes out 4
            // times in total and the method returns 4. Any other outcome on a retry falls through
            // to the checks below, and the same crmObject is resent unchanged.
            while (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class
                    && retry_cnt < this
                    .getResources()
                    .getInteger(
                            R.integer.connection_retry_count)) {
                retry_cnt++;
                this.log(String.format(Locale.JAPANESE, "retry:%d", retry_cnt));
                responseData = this.connectServer(crmObject);
            }

            if (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }

        }

        // These two exception classes, matched by exact class, mark a response body that could not
        // be read in the expected shape. They become code 6 with the meta-info error message,
        // which loadCustomerMetaInfo treats as a final failure rather than a logout.
        if (responseData.getError() != null
                && (responseData.getError().getClass() == JsonSyntaxException.class
                || responseData.getError().getClass() == IllegalStateException.class)) {

            // サーバーからの予期せぬレスポンス
            this.setAlertMessage(CRMSystemPropertyUtil
                    .getCommonErrorMessage(R.string.customer_person_registration_error_customer_meta_info));
            return 6;
        }

        // Any other error, including one that replaced a timeout during the retries, yields 9,
        // which loadCustomerMetaInfo turns into a logout.
        if (responseData.getError() != null) {
            // その他エラーの場合
            this.setAlertMessage(this
                    .getString(R.string.communication_error_logout));
            return 9;
        }

        // Status 100 is the only value treated as success; any other status shows the server's own
        // message. Status 500 together with code 1 is singled out as code 10, which
        // loadCustomerMetaInfo marks as a final failure instead of logging out.
        if (responseData.getStatus() != 100) {
            // 通信エラーの場合はその内容を表示
            this.setAlertMessage(responseData.getMsg());

            // 500エラーかつ、code１の場合は権限エラーとして処理する
            if (responseData.getStatus() == 500
                    && responseData.getCode() == 1) {
                return 10;
            }

            return 9;

        }

        // code１の場合はメッセージ表示のみ
        if (responseData.getCode() == 1) {
            // With status 100 but code 1, the server message is queued as a toast and the load
            // still counts as done (code 8), so LoadDataTask shows the form and then the toast.
            this.setToastMessage(responseData.getMsg());
            return 8;
        }

        // Labelの構造に問題ないか確認する
        if (responseData.getLabel() == null || responseData.getLabel().size() == 0) {
            // A null or empty label map would leave every label blank, so it counts as a final
            // failure (code 7) with the meta-info alert. setCustomerMetaInfoUI skips null or empty
            // maps.
            this.setAlertMessage(CRMSystemPropertyUtil
                    .getCommonErrorMessage(R.string.customer_person_registration_error_customer_meta_info));
            return 7;
        }

        return 0;

    }

    /**
     * 顧客メタ情報を画面に設定する
     */
    private void setCustomerMetaInfoUI() {

        // 顧客メタ情報がない場合は処理しない
        if (this.customerMetaInfoLabel == null || this.customerMetaInfoLabel.size() == 0) {
            // Runs on the UI thread from LoadDataTask.onPostExecute. When the label map is null or
            // empty, the layout keeps the state that initUI and updateUI gave it, and no custom
            // item rows are added here.
            return;
        }

        // 画面上部の各Labelを設定
        this.customerCompanyNameLabelTextView
                .setText(Util.nullToBlank((String) this.customerMetaInfoLabel
                        .get("LblCustomerCompanyName")));
        this.customerBranchNameLabelTextView
                .setText(Util.nullToBlank((String) this.customerMetaInfoLabel
                        .get("LblCustomerBranchName")));

        // Company, branch, last name and first name rows always stay visible; a missing label for
        // them becomes blank text through Util.nullToBlank.
        this.customerLastNameLabelTextView.setText(Util
                .nullToBlank((String) this.customerMetaInfoLabel
                        .get("LblCustomerLastName")));

        // 中間名ラベルの値がnullや空文字の場合は中間名欄自体を表示しない
        String customerMiddleName = (String) this.customerMetaInfoLabel.get("LblCustomerMiddleName");
        // Optional rows follow one rule: a non-empty label from the server becomes the row's
        // label, and a null or empty label hides the whole row with GONE, so the server decides
        // which fields the form offers. A hidden row keeps its EditText, and sendCustomer and
        // sendUpdateCustomer still read and send its text.
        if (Util.nullToBlank(customerMiddleName).length() > 0) {
            this.customerMiddleNameLabelTextView
                    .setText(customerMiddleName);
        } else {
            this.customerMiddleNameLayout.setVisibility(View.GONE);
        }

        this.customerFirstNameLabelTextView
                .setText(Util.nullToBlank((String) this.customerMetaInfoLabel
                        .get("LblCustomerFirstName")));

        // メールの値がnullや空文字の場合はメール入力欄自体を表示しない
        String customerEmail = (String) this.customerMetaInfoLabel.get("LblCustomerEmail");
        if (Util.nullToBlank(customerEmail).length() > 0) {
            this.customerEmailLabelTextView.setText(customerEmail);
        } else {
            this.customerEmailLayout.setVisibility(View.GONE);
        }

        // TEL1の値がnullや空文字の場合はTEL1入力欄自体を表示しない
        String customerTEL1 = (String) this.customerMetaInfoLabel.get("LblCustomerPhone1");
        if (Util.nullToBlank(customerTEL1).length() > 0) {
            this.customerTEL1LabelTextView.setText(customerTEL1);
        } else {
            this.customerTEL1Layout.setVisibility(View.GONE);
        }

        // TEL2の値がnullや空文字の場合はTEL2入力欄自体を表示しない
        String customerTEL2 = (String) this.customerMetaInfoLabel.get("LblCustomerPhone2");
        if (Util.nullToBlank(customerTEL2).length() > 0) {
            this.customerTEL2LabelTextView.setText(customerTEL2);
        } else {
            this.customerTEL2Layout.setVisibility(View.GONE);
        }

        // FAXの値がnullや空文字の場合はFAX入力欄自体を表示しない
        String customerFAX = (String) this.customerMetaInfoLabel.get("LblCustomerFax");
        if (Util.nullToBlank(customerFAX).length() > 0) {
            this.customerFAXLabelTextView.setText(customerFAX);
        } else {
            this.customerFAXLayout.setVisibility(View.GONE);
        }

        // 携帯電話の値がnullや空文字の場合は携帯電話入力欄自体を表示しない
        String customerMobile = (String) this.customerMetaInfoLabel.get("LblCustomerCellphone");
        if (Util.nullToBlank(customerMobile).length() > 0) {
            this.customerMobileLabelTextView.setText(customerMobile);
        } else {
            this.customerMobileLayout.setVisibility(View.GONE);
        }

        // 部署の値がnullや空文字の場合は部署入力欄自体を表示しない
        String customerDepartment = (String) this.customerMetaInfoLabel.get("LblCustomerUnit");
        if (Util.nullToBlank(customerDepartment).length() > 0) {
            this.customerDepartmentLabelTextView.setText(customerDepartment);
        } else {
            this.customerDepartmentLayout.setVisibility(View.GONE);
        }

        // 肩書/役職の値がnullや空文字の場合は肩書/役職入力欄自体を表示しない
        String customerTitle = (String) this.customerMetaInfoLabel.get("LblCustomerPost");
        if (Util.nullToBlank(customerTitle).length() > 0) {
            this.customerTitleLabelTextView.setText(customerTitle);
        } else {
            this.customerTitleLayout.setVisibility(View.GONE);
        }

        // 郵便番号の値がnullや空文字の場合は郵便番号入力欄自体を表示しない
        String customerZipCode = (String) this.customerMetaInfoLabel.get("LblCustomerZipcode");
        if (Util.nullToBlank(customerZipCode).length() > 0) {
            this.customerZipCodeLabelTextView.setText(customerZipCode);
        } else {
            this.customerZipCodeLayout.setVisibility(View.GONE);
        }

        // 地域/エリアの値がnullや空文字の場合は地域/エリア入力欄自体を表示しない
        String customerRegion = (String) this.customerMetaInfoLabel.get("LblCustomerRegion");
        if (Util.nullToBlank(customerRegion).length() > 0) {
            this.customerRegionLabelTextView.setText(customerRegion);
        } else {
            this.customerRegionLayout.setVisibility(View.GONE);
        }

        // 住所（番地）の値がnullや空文字の場合は住所（番地）入力欄自体を表示しない
        String customerAddress = (String) this.customerMetaInfoLabel.get("LblCustomerAddress");
        if (Util.nullToBlank(customerAddress).length() > 0) {
            this.customerAddressLabelTextView.setText(customerAddress);
        } else {
            this.customerAddressLayout.setVisibility(View.GONE);
        }

        // 建物名などの値がnullや空文字の場合は建物名など入力欄自体を表示しない
        String customerBuilding = (String) this.customerMetaInfoLabel.get("LblCustomerBuildingEtc");
        if (Util.nullToBlank(customerBuilding).length() > 0) {
            this.customerBuildingLabelTextView.setText(customerBuilding);
        } else {
            this.customerBuildingLayout.setVisibility(View.GONE);
        }

        // URLの値がnullや空文字の場合はURL入力欄自体を表示しない
        String customerURL = (String) this.customerMetaInfoLabel.get("LblCustomerUrl");
        if (Util.nullToBlank(customerURL).length() > 0) {
            this.customerURLLabelTextView.setText(customerURL);
        } else {
            this.customerURLLayout.setVisibility(View.GONE);
        }

        // 担当者紐付けチェックボックスのラベルを設定
        this.customerInChargeLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_customer_my_charge"));

        // カスタム項目を動的に生成してレイアウトに追加する
        // カスタム項目情報がない場合は処理しない
        if (Util.nullToEmptyTypeList(this.customerMetaInfoCustomItems).size() != 0) {

            // 顧客画面の編集モード時にはカスタム項目情報は表示しない
            if (this.getCallingActivity() == null
                    || !S03_04_CustomerPersonDetailActivity.class.getName().equals(
                    this.getCallingActivity().getClassName())) {

                // 固定の顧客カスタム項目リストをループする
                for (CRMCustomItemObject fixedCustomItemObj : this.customerMetaInfoCustomItems.get(0)) {
                    // カスタム項目のViewを取得
                    CRMCustomItemBaseView customItemView = (CRMCustomItemBaseView) LayoutInflater
                            .from(S03_07_CustomerPersonRegistrationActivity.this).inflate(
                                    R.layout.custom_item_search_row, customItemLayout, false);

                    // カスタム項目を設定する
                    this.setCustomInputItem(customItemView, fixedCustomItemObj);

                    // カスタム項目入力内容表示のViewに追加する
                    this.customItemLayout.addView(customItemView);
                }

            }

        }

        // Custom item rows are built from the first inner list of customerMetaInfoCustomItems and
        // only outside edit mode; in edit mode updateUI builds the rows from
        // selectedCustomerCustomItems instead. The size check on the outer list keeps get(0) from
        // running on an empty list. Each row is inflated from custom_item_search_row with
        // customItemLayout as parent but not attached, then added to that layout, and validate and
        // the send methods read the rows back through customItemLayout.
        return;

    }

    /**
     * 顧客情報をインサートして、通信結果を返す
     *
     * @return 成功した場合はtrue
     */
    private boolean registerCustomer() {

        /* 顧客情報送信 */
        this.log("顧客情報送信開始");

        // Runs on the worker thread inside RegisterCustomerTask. true lets the task go on to
        // registerCustomerInCharge: either the send succeeded (0) or it failed with a code (10, 2,
        // 4, 6, 7) that gets the generic register alert. On those failures no UUID is stored, so
        // onPostExecute shows the alert and keeps the screen open. 9, 12 and any other code return
        // false and end in a logout.
        int resultRegister = this.sendCustomer();
        if (resultRegister == 0) {
            return true;
        } else if (resultRegister == 10
                || resultRegister == 2
                || resultRegister == 4
                || resultRegister == 6
                || resultRegister == 7) {
            // 登録に失敗した場合は、その明示的なメッセージを出力
            this.setAlertMessage(this
                    .getString(R.string.customer_person_registration_error_register));
            return true;
        }

        return false;

    }

    /**
     * サーバーに顧客情報を登録する
     * 成功時には、登録した顧客UUIDを保持する
     *
     * @return 結果コード
     */
    private int sendCustomer() {

        // 引数を設定
        CRMRegisterObject crmObject = new CRMRegisterObject();
        // The request is built before the network check, so every form field is read even when the
        // method then returns 2. Company and branch go through Util.nullToBlank, and each text
        // field is sent as typed, including rows hidden by setCustomerMetaInfoUI. The custom item
        // entries are added last with putAll, so a custom key equal to one of the fixed keys would
        // replace that entry.
        crmObject.setWebServiceKey("ws_register_customer");
        Map<String, Object> request_params = new HashMap<String, Object>();
        request_params.put("customer_company_uuid", Util.nullToBlank(this.selectedCustomerCompanyUUID));
        request_params.put("customer_branch_uuid", Util.nullToBlank(this.selectedCustomerBranchUUID));
        request_params.put("first_name", this.customerFirstNameEditText
                .getText().toString());
        request_params.put("middle_name", this.customerMiddleNameEditText
                .getText().toString());
        request_params.put("last_name", this.customerLastNameEditText
                .getText().toString());
        request_params.put("mail_address", this.customerEmailEditText
                .getText().toString());
        request_params.put("tel1", this.customerTEL1EditText.getText()
                .toString());
        request_params.put("tel2", this.customerTEL2EditText.getText()
                .toString());
        request_params.put("fax", this.customerFAXEditText.getText()
                .toString());
        request_params.put("mobile", this.customerMobileEditText.getText()
                .toString());
        request_params.put("department", this.customerDepartmentEditText
                .getText().toString());
        request_params.put("job_title", this.customerTitleEditText.getText()
                .toString());
        request_params.put("zip_code", this.customerZipCodeEditText.getText()
                .toString());
        request_params.put("area", this.customerRegionEditText.getText()
                .toString());
        request_params.put("address", this.customerAddressEditText.getText()
                .toString());
        request_params.put("building", this.customerBuildingEditText.getText()
                .toString());
        request_params.put("url", this.customerURLEditText.getText().toString());

        // カスタム項目送信データ追加
        request_params.putAll(this.createCustomItemServerParams(this.customItemLayout));

        crmObject.setRequestParams(request_params);

        /*
           ネットワーク接続が確立されていない場合は、すぐに終了
        */
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            // Unlike getCustomerMetaInfo, this sets no message; registerCustomer supplies the
            // register alert for code 2.
            return 2;
        }

        /*
           通信処理
        */
        // サーバへの接続処理を実行
        CRMJSONObject responseData = this.connectServer(crmObject);

        // 503エラーの際
        if (responseData.getHTTPStatusCode() == 503) {

            // メンテナンス対象メッセージを表示する
            this.setLogoutMessage(this
                    .getString(R.string.communication_error_maintenance));

            // メンテナンス時の処理を返す
            return 12;

        }

        // Socketタイムアウト時のリトライ処理
        if (responseData.getError() != null
                && responseData.getError().getClass() == SocketTimeoutException.class) {

            // リトライの結果、すべてSocketタイムアウトエラーであれば
            // そのまま、Socketタイムアウトエラーとする
            int retry_cnt = 0;
            // Same retry rule as getCustomerMetaInfo: only an exact SocketTimeoutException is
            // retried, up to connection_retry_count further sends of the same request object, and
            // a timeout on the last attempt gives code 4.
            while (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class
                    && retry_cnt < this
                    .getResources()
                    .getInteger(
                            R.integer.connection_retry_count)) {
                retry_cnt++;
                this.log(String.format(Locale.JAPANESE, "retry:%d", retry_cnt));
                responseData = this.connectServer(crmObject);
            }

            if (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }

        }

        // Parse errors (6) and other errors (9) set no message here. For 6, registerCustomer shows
        // its register alert and continues; for 9 it returns false and the task logs out.
        if (responseData.getError() != null
                && (responseData.getError().getClass() == JsonSyntaxException.class
                || responseData.getError().getClass() == IllegalStateException.class)) {

            // サーバーからの予期せぬレスポンス
            return 6;
        }

        if (responseData.getError() != null) {
            // その他エラーの場合
            return 9;
        }

        // A non-100 status shows the server's message; status 500 with code 1 becomes 10, and any
        // other failing status becomes 9.
        if (responseData.getStatus() != 100) {
            // 通信エラーの場合はその内容を表示
            this.setAlertMessage(responseData.getMsg());

            // 500エラーかつ、code１の場合は権限エラーとして処理する
            if (responseData.getStatus() == 500
                    && responseData.getCode() == 1) {
                return 10;
            }

            return 9;

        }

        // Dataの構造に問題ないか確認する
        if (responseData.getData() == null || responseData.getData().size() == 0) {
            // Status 100 without a data list gives code 7, so registeredCustomerPersonUUID is not
            // assigned and the screen stays open after the alert.
            return 7;
        }

        // 登録した顧客のUUIDを保持しておく
        this.registeredCustomerPersonUUID = (String) ((Map<?, ?>) responseData.getData()
                .get(0)).get("CustomerUUID");

        // The first data element is cast to a map, and its CustomerUUID entry is stored in
        // registeredCustomerPersonUUID. sendCustomerInCharge sends that UUID, and
        // RegisterCustomerTask finishes the screen only when it is non-empty.
        return 0;
    }

    /**
     * 担当者の紐付け処理を行って通信結果を返す
     *
     * @return 成功した場合はtrue
     */
    private boolean registerCustomerInCharge() {

        /* 紐付け処理 */
        // 担当者紐付けチェックボックスがオンの場合のみ処理する
        if (!this.customerInChargeCheckBox.isChecked()) {
            // In register mode linking depends on the checkbox: unchecked counts as success with
            // no request sent, and checked calls the link service with
            // registeredCustomerPersonUUID through sendCustomerInCharge.
            return true;
        }

        this.log("担当者紐付け処理開始");

        int resultRegister = this.sendCustomerInCharge();
        // Code 7 is missing from the list below because sendCustomerInCharge never returns it; 9,
        // 12 and any other code return false and end in a logout. A link failure reported with an
        // alert still leaves registeredCustomerPersonUUID set from the earlier step, so
        // RegisterCustomerTask shows the alert and then finishes the screen.
        if (resultRegister == 0) {
            return true;
        } else if (resultRegister == 10
                || resultRegister == 2
                || resultRegister == 4
                || resultRegister == 6) {
            // 登録に失敗した場合は、その明示的なメッセージを出力
            this.setAlertMessage(this
                    .getString(R.string.customer_person_registration_error_register));
            return true;
        }

        return false;

    }

    /**
     * サーバーの顧客情報を更新して通信結果を返す
     *
     * @return 成功した場合はtrue
     */
    private boolean updateCustomer() {

        /* 顧客情報送信 */
        this.log("顧客情報更新開始");

        // Maps codes like registerCustomer, but every failure also sets hasFailedUpdateCustomer.
        // UpdateCustomerTask resets that flag in onPreExecute and reads it in onPostExecute to
        // decide whether to close the screen. Codes 10, 2, 4, 6 and 7 return true, so the task
        // still goes on to updateCustomerInCharge; 12, 9 and any other code return false and end
        // in a logout.
        int resultUpdate = this.sendUpdateCustomer();
        if (resultUpdate == 0) {
            return true;
        } else if (resultUpdate == 10
                || resultUpdate == 2
                || resultUpdate == 4
                || resultUpdate == 6
                || resultUpdate == 7) {
            // 更新に失敗した場合は、その明示的なメッセージを出力
            this.setAlertMessage(this
                    .getString(R.string.customer_person_registration_error_update));
            this.hasFailedUpdateCustomer = true;
            return true;
        } else if (resultUpdate == 12) {
            // メンテナンスの場合も状態を合わせておく
            this.hasFailedUpdateCustomer = true;
            return false;
        }

        this.hasFailedUpdateCustomer = true;
        return false;

    }

    /**
     * サーバーの顧客情報を更新する
     *
     * @return 結果コード
     */
    private int sendUpdateCustomer() {

        // 引数を設定
        CRMRegisterObject crmObject = new CRMRegisterObject();
        // Built like sendCustomer, with customer_uuid taken from selectedCustomerPersonUUID to
        // name the person being edited. Company and branch are the values from the intent extras,
        // since updateUI hides both setting buttons in edit mode.
        crmObject.setWebServiceKey("ws_update_customer");
        Map<String, Object> request_params = new HashMap<String, Object>();
        request_params.put("customer_company_uuid", Util.nullToBlank(this.selectedCustomerCompanyUUID));
        request_params.put("customer_branch_uuid", Util.nullToBlank(this.selectedCustomerBranchUUID));
        request_params.put("customer_uuid", Util.nullToBlank(this.selectedCustomerPersonUUID));

        request_params.put("first_name", this.customerFirstNameEditText
                .getText().toString());
        request_params.put("middle_name", this.customerMiddleNameEditText
                .getText().toString());
        request_params.put("last_name", this.customerLastNameEditText
                .getText().toString());
        request_params.put("mail_address", this.customerEmailEditText
                .getText().toString());
        request_params.put("tel1", this.customerTEL1EditText.getText()
                .toString());
        request_params.put("tel2", this.customerTEL2EditText.getText()
                .toString());
        request_params.put("fax", this.customerFAXEditText.getText()
                .toString());
        request_params.put("mobile", this.customerMobileEditText.getText()
                .toString());
        request_params.put("department", this.customerDepartmentEditText
                .getText().toString());
        request_params.put("job_title", this.customerTitleEditText.getText()
                .toString());
        request_params.put("zip_code", this.customerZipCodeEditText.getText()
                .toString());
        request_params.put("area", this.customerRegionEditText.getText()
                .toString());
        request_params.put("address", this.customerAddressEditText.getText()
                .toString());
        request_params.put("building", this.customerBuildingEditText.getText()
                .toString());
        request_params.put("url", this.customerURLEditText.getText().toString());

        // カスタム項目送信データ追加
        request_params.putAll(this.createCustomItemServerParams(this.customItemLayout));

        crmObject.setRequestParams(request_params);

        /*
           ネットワーク接続が確立されていない場合は、すぐに終了
        */
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        /*
           通信処理
        */
        // サーバへの接続処理を実行
        CRMJSONObject responseData = this.connectServer(crmObject);

        // 503エラーの際
        if (responseData.getHTTPStatusCode() == 503) {

            // メンテナンス対象メッセージを表示する
            this.setLogoutMessage(this
                    .getString(R.string.communication_error_maintenance));

            // メンテナンス時の処理を返す
            return 12;

        }

        // Socketタイムアウト時のリトライ処理
        if (responseData.getError() != null
                && responseData.getError().getClass() == SocketTimeoutException.class) {

            // リトライの結果、すべてSocketタイムアウトエラーであれば
            // そのまま、Socketタイムアウトエラーとする
            int retry_cnt = 0;
            while (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class
                    && retry_cnt < this
                    .getResources()
                    .getInteger(
                            R.integer.connection_retry_count)) {
                retry_cnt++;
                this.log(String.format(Locale.JAPANESE, "retry:%d", retry_cnt));
                responseData = this.connectServer(crmObject);
            }

            if (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }

        }

        // Exact-class match as in the other send methods: the two parse-related exceptions give 6,
        // handled by updateCustomer with its update alert, and any other error gives 9 with no
        // message set here.
        if (responseData.getError() != null
                && (responseData.getError().getClass() == JsonSyntaxException.class
                || responseData.getError().getClass() == IllegalStateException.class
        )) {

            // サーバーからの予期せぬレスポンス
            return 6;
        }

        if (responseData.getError() != null) {
            // その他エラーの場合
            return 9;
        }

        // Same status handling as sendCustomer: the server message is shown, and status 500 with
        // code 1 gives 10, any other non-100 status 9.
        if (responseData.getStatus() != 100) {
            // 通信エラーの場合はその内容を表示
            this.setAlertMessage(responseData.getMsg());

            // 500エラーかつ、code１の場合は権限エラーとして処理する
            if (responseData.getStatus() == 500
                    && responseData.getCode() == 1) {
                return 10;
            }

            return 9;

        }

        // Dataの構造に問題ないか確認する
        if (responseData.getData() == null || responseData.getData().size() == 0) {
            return 7;
        }

        // 編集した顧客のUUIDを保持しておく
        this.registeredCustomerPersonUUID = (String) ((Map<?, ?>) responseData.getData()
                .get(0)).get("CustomerUUID");

        // On success the returned CustomerUUID is stored in registeredCustomerPersonUUID. Edit
        // mode does not depend on it: UpdateCustomerTask decides completion from
        // hasFailedUpdateCustomer, and sendCustomerInCharge uses selectedCustomerPersonUUID in
        // edit mode.
        return 0;
    }

    /**
     * 担当者の紐付け/解除処理を行って通信結果を返す
     *
     * @return 成功した場合はtrue
     */
    private boolean updateCustomerInCharge() {

        /* 紐付け/解除処理 */
        // 担当者紐付けチェックボックスの選択状態と選択顧客の担当者状態が
        // 同じ場合は処理をスキップ
        if (this.customerInChargeCheckBox.isChecked() == this.isUserInCharge()) {
            // Sends only when the checkbox differs from the current assignment found in
            // selectedCustomerData. Example: the login user appears in Users, so isUserInCharge is
            // true, and the box is unchecked, so sendCustomerInCharge picks the unlink service.
            // With the box checked and the user absent it picks link, and when the two states are
            // equal nothing is sent.
            return true;
        }

        this.log("担当者紐付け/解除処理開始");

        int resultRegister = this.sendCustomerInCharge();
        // Result handling matches updateCustomer, including setting hasFailedUpdateCustomer on
        // every failure so the screen stays open or logs out.
        if (resultRegister == 0) {
            return true;
        } else if (resultRegister == 10
                || resultRegister == 2
                || resultRegister == 4
                || resultRegister == 6) {
            // 更新に失敗した場合は、その明示的なメッセージを出力
            this.setAlertMessage(this
                    .getString(R.string.customer_person_registration_error_update));
            this.hasFailedUpdateCustomer = true;
            return true;
        } else if (resultRegister == 12) {
            // メンテナンスの場合も状態を合わせておく
            this.hasFailedUpdateCustomer = true;
            return false;
        }

        this.hasFailedUpdateCustomer = true;
        return false;

    }

    /**
     * サーバーへ担当者の紐付け/解除情報を送信する
     *
     * @return 結果コード
     */
    private int sendCustomerInCharge() {

        // 引数を設定
        CRMRegisterObject crmObject = new CRMRegisterObject();
        // Chooses the service and UUID by inputType. Register mode always links the person just
        // stored in registeredCustomerPersonUUID. Edit mode links or unlinks
        // selectedCustomerPersonUUID according to the checkbox, which updateCustomerInCharge has
        // already found to differ from the current state.
        String endpoint = null;
        String customerUUID = null;
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_REGISTER) {
            // 顧客登録時は登録した顧客UUIDを使用する
            endpoint = "ws_link_person_in_charge";
            customerUUID = this.registeredCustomerPersonUUID;
        } else if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            // 顧客編集時は選択した顧客UUIDを使用する
            endpoint = (this.customerInChargeCheckBox.isChecked() ? "ws_link_person_in_charge" : "ws_unlink_person_in_charge");
            customerUUID = this.selectedCustomerPersonUUID;
        }
        crmObject.setWebServiceKey(endpoint);

        List<String> customerUUIDsListValue = new ArrayList<String>();
        // The service takes an array parameter, sent under customer_uuid[] as a one-element list
        // holding the UUID passed through Util.nullToBlank.
        customerUUIDsListValue.add(Util.nullToBlank(customerUUID));
        Map<String, Object> request_params = new HashMap<String, Object>();
        request_params.put("customer_uuid[]", customerUUIDsListValue);
        crmObject.setRequestParams(request_params);

        /*
           ネットワーク接続が確立されていない場合は、すぐに終了
        */
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        /*
           通信処理
        */
        // サーバへの接続処理を実行
        CRMJSONObject responseData = this.connectServer(crmObject);

        // 503エラーの際
        if (responseData.getHTTPStatusCode() == 503) {

            // メンテナンス対象メッセージを表示する
            this.setLogoutMessage(this
                    .getString(R.string.communication_error_maintenance));

            // メンテナンス時の処理を返す
            return 12;

        }

        // Socketタイムアウト時のリトライ処理
        if (responseData.getError() != null
                && responseData.getError().getClass() == SocketTimeoutException.class) {

            // リトライの結果、すべてSocketタイムアウトエラーであれば
            // そのまま、Socketタイムアウトエラーとする
            int retry_cnt = 0;
            while (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class
                    && retry_cnt < this
                    .getResources()
                    .getInteger(
                            R.integer.connection_retry_count)) {
                retry_cnt++;
                this.log(String.format(Locale.JAPANESE, "retry:%d", retry_cnt));
                responseData = this.connectServer(crmObject);
            }

            if (responseData.getError() != null
                    && responseData.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }

        }

        if (responseData.getError() != null
                && (responseData.getError().getClass() == JsonSyntaxException.class
                || responseData.getError().getClass() == IllegalStateException.class)) {

            // サーバーからの予期せぬレスポンス
            return 6;
        }

        if (responseData.getError() != null) {
            // その他エラーの場合
            return 9;
        }

        if (responseData.getStatus() != 100) {
            // 通信エラーの場合はその内容を表示
            this.setAlertMessage(responseData.getMsg());

            // 500エラーかつ、code１の場合は権限エラーとして処理する
            if (responseData.getStatus() == 500
                    && responseData.getCode() == 1) {
                return 10;
            }

            return 9;

        }

        // No data check follows the status check: status 100 alone counts as success, which is why
        // this method never returns 7.
        return 0;
    }

    /**
     * 入力内容を検証する
     *
     * @return 入力内容に問題ないか
     */
    private boolean validate() {
        // Runs on the UI thread before either task starts. The checks run in a fixed order and
        // only the first failure is reported: company, branch, last name empty, last name too
        // long, first name empty, first name too long, then custom items. Example: a 101-character
        // last name with a blank first name reports only the last-name length error, formatted
        // with 100. Lengths come from String.length, so a character outside the Basic Multilingual
        // Plane counts as two.
        String errorMessage = null;

        // 顧客会社が未選択
        if (Util.nullToBlank(this.selectedCustomerCompanyUUID).length() == 0) {
            errorMessage = this
                    .getString(R.string.customer_person_registration_error_customer_company_name);
        }
        // 顧客事業所が未選択
        else if (Util.nullToBlank(this.selectedCustomerBranchUUID).length() == 0) {
            errorMessage = this
                    .getString(R.string.customer_person_registration_error_customer_branch_name);
        }
        // 顧客（姓）が未入力
        else if (this.customerLastNameEditText.getText().toString().length() == 0) {
            errorMessage = this
                    .getString(R.string.customer_person_registration_error_customer_last_name);
        }
        // 顧客（姓）の文字数超過
        else if (this.customerLastNameEditText.getText().toString().length() > S03_07_CustomerPersonRegistrationActivity.CUSTOMER_LAST_NAME_MAX_LENGTH) {
            errorMessage = this.getString(
                    R.string.customer_person_registration_error_excess_customer_last_name,
                    S03_07_CustomerPersonRegistrationActivity.CUSTOMER_LAST_NAME_MAX_LENGTH);
        }
        // 顧客（名）が未入力
        else if (this.customerFirstNameEditText.getText().toString().length() == 0) {
            errorMessage = this
                    .getString(R.string.customer_person_registration_error_customer_first_name);
        }
        // 顧客（名）の文字数超過
        else if (this.customerFirstNameEditText.getText().toString().length() > S03_07_CustomerPersonRegistrationActivity.CUSTOMER_FIRST_NAME_MAX_LENGTH) {
            errorMessage = this.getString(
                    R.string.customer_person_registration_error_excess_customer_first_name,
                    S03_07_CustomerPersonRegistrationActivity.CUSTOMER_FIRST_NAME_MAX_LENGTH);
        }
        // カスタム項目不正
        else if (!this.validateCustomItem(this.customItemLayout)) {
            // 各カスタム項目の不正メッセージはカスタム項目の検証で扱われるためここでは表示しない
            return false;
        }
        // A custom item failure has already returned above, since validateCustomItem reports its
        // own messages. Every other failure is shown at once with showAlertMessage, and no task is
        // started.
        if (errorMessage != null) {
            this.setAlertMessage(errorMessage);
            this.showAlertMessage();
            errorMessage = null;
            return false;
        }

        return true;

    }

    /**
     * 画面表示を更新する
     */
    private void updateUI() {

        // 編集の場合
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            // 顧客会社
            if (!this.hasEditDataLoaded) {
                // In edit mode the company and branch names come from selectedCustomerData, and
                // only on the first pass while hasEditDataLoaded is false; the picker fields are
                // not used because the setting buttons are hidden. In register mode the picked
                // name is shown whenever a UUID is present, and the not-selected text otherwise,
                // on every resume, so picker results appear as soon as the user returns.
                this.customerCompanyNameTextView
                        .setText(Util
                                .nullToBlank((String) this.selectedCustomerData
                                        .get("CustomerCompanyName")));
            }
        } else {
            // 登録の場合
            if (Util.nullToBlank(this.selectedCustomerCompanyUUID).length() > 0) {
                // 顧客会社UUIDがセットされている場合は選択した名称を表示
                this.customerCompanyNameTextView
                        .setText(this.selectedCustomerCompanyName);
            } else {
                // セットされていない場合は未選択とする
                this.customerCompanyNameTextView
                        .setText(this
                                .getText(R.string.report_search_label_not_selected));
            }
        }

        // 編集時は顧客会社設定ボタンを非表示にする
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            // The button is hidden on every edit-mode resume, which keeps the company fixed to the
            // value from the intent; the branch button below is handled the same way.
            this.customerCompanyNameSettingButton.setVisibility(View.GONE);
        }

        // 編集の場合
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            // 顧客事業所
            if (!this.hasEditDataLoaded) {
                this.customerBranchNameTextView
                        .setText(Util
                                .nullToBlank((String) this.selectedCustomerData
                                        .get("CustomerBranchName")));
            }
        } else {
            // 登録の場合
            if (Util.nullToBlank(this.selectedCustomerBranchUUID).length() > 0) {
                // 顧客事業所UUIDがセットされている場合は選択した名称を表示
                this.customerBranchNameTextView
                        .setText(this.selectedCustomerBranchName);
            } else {
                // セットされていない場合は未選択とする
                this.customerBranchNameTextView
                        .setText(this
                                .getText(R.string.report_search_label_not_selected));
            }
        }

        // 編集時は顧客事業所設定ボタンを非表示にする
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            this.customerBranchNameSettingButton.setVisibility(View.GONE);
        }

        // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            // Every edit field is filled from selectedCustomerData only while hasEditDataLoaded is
            // false, so later onResume calls, such as after returning from another screen, do not
            // overwrite text the user has typed. Missing keys become blank through
            // Util.nullToBlank, and each value is cast to String, so the map must hold strings
            // under these keys.
            this.customerLastNameEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("LastName")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerMiddleNameEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("MiddleName")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerFirstNameEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("FirstName")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerEmailEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("MailAddress")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerTEL1EditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Tel1")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerTEL2EditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Tel2")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerFAXEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Fax")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerMobileEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Mobile")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerDepartmentEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Department")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerTitleEditText
                    .setText(Util
                            .nullToBlank((String) this.selectedCustomerData
                                    .get("JobTitle")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerZipCodeEditText
                    .setText(Util
                            .nullToBlank((String) this.selectedCustomerData
                                    .get("ZipCode")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerRegionEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Area")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerAddressEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Address")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerBuildingEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Building")));
        } // 編集時は選択したデータをEditTextに設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            this.customerURLEditText.setText(Util
                    .nullToBlank((String) this.selectedCustomerData
                            .get("Url")));
        } // 編集時は選択した顧客のカスタム項目情報をレイアウトに追加する
        // Runs only in edit mode, on the first pass, with a non-empty item list. Existing rows are
        // removed first, then one row per item is inflated and filled with the editable flag set
        // to true. setCustomerMetaInfoUI adds no rows in edit mode, so these are then the only
        // custom rows that validate and sendUpdateCustomer read.
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded
                && Util.nullToEmptyTypeList(this.selectedCustomerCustomItems).size() > 0) {
            // 既存のViewが残っている場合は初期化する
            this.customItemLayout.removeAllViews();

            // 顧客シートのカスタム項目リストをループする
            for (CRMCustomItemObject sheetCustomItemObj : this.selectedCustomerCustomItems) {
                // カスタム項目のViewを取得
                CRMCustomItemBaseView customItemView = (CRMCustomItemBaseView) LayoutInflater
                        .from(S03_07_CustomerPersonRegistrationActivity.this).inflate(
                                R.layout.custom_item_search_row, this.customItemLayout, false);

                // カスタム項目を設定する(編集可能)
                this.setCustomInputItem(customItemView, sheetCustomItemObj, true);

                // カスタム項目入力内容表示のViewに追加する
                this.customItemLayout.addView(customItemView);
            }
        }

        // 編集時はチェックボックスの表示を設定する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT
                && !this.hasEditDataLoaded) {
            // The checkbox starts out showing whether the login user is already in charge. That
            // same value is the baseline updateCustomerInCharge compares against to decide between
            // link, unlink or no request.
            this.customerInChargeCheckBox.setChecked(this.isUserInCharge());
        }

        // 編集時は初回データ読み込み済フラグを変更する
        if (this.inputType == S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT) {
            // Set last and only in edit mode, so all the guarded fills above run once per activity
            // instance; register mode never sets it.
            this.hasEditDataLoaded = true;
        }

    }

    /**
     * 現在の入力タイプを設定する
     */
    private void setCurrentInputType() {

        // 呼び出し元を検知して場合分けする
        // 顧客詳細画面からの呼び出しは編集
        if (this.getCallingActivity() != null
                && S03_04_CustomerPersonDetailActivity.class.getName().equals(
                this.getCallingActivity().getClassName())) {
            // This is the same caller test used in initUI and setCustomerMetaInfoUI. A plain
            // startActivity launch, or a for-result launch from any other screen, is register
            // mode.
            this.inputType = S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_EDIT;
        } else {
            this.inputType = S03_07_CustomerPersonRegistrationActivity.INPUT_TYPE_REGISTER;
        }

    }

    /**
     * ログインユーザが選択した顧客の担当者となっているかを判断する
     *
     * @return ログインユーザが担当者の場合はtrue
     */
    private boolean isUserInCharge() {
        // Reads the login user's UUID from the app's shared preferences and scans the Users list
        // in selectedCustomerData, stopping at the first entry whose UserUUID equals it. A missing
        // Users list is treated as empty through Util.nullToEmptyTypeList and gives false;
        // selectedCustomerData itself has to be set, as it is in edit mode.
        String loginUserUUID = CRMSystemPropertyUtil.getCRMSharedPreference()
                .getString("SPKEY_LOGIN_USER_UUID", "");
        this.log("login user UUID:" + loginUserUUID);

        boolean isUserInCharge = false;

        List<Map<String, String>> users = (List<Map<String, String>>) this.selectedCustomerData
                .get("Users");
        for (Map<String, String> user : Util.nullToEmptyTypeList(users)) {
            String userUUID = Util.nullToBlank((String) user.get("UserUUID"));
            if (userUUID.equals(loginUserUUID)) {
                isUserInCharge = true;
                break;
            }
        }

        return isUserInCharge;

    }

    /*****************************************************************************************
     * AsyncTask for updating [顧客]
     ******************************************************************************************/
    /**
     * [顧客]更新Task サーバーの顧客情報を更新して画面を終了する
     */
    private static class UpdateCustomerTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the activity through a WeakReference so the running task does not keep it strongly
         * reachable; each callback calls get() and uses the result directly.
         */
        private final WeakReference<S03_07_CustomerPersonRegistrationActivity> activity;

        public UpdateCustomerTask(S03_07_CustomerPersonRegistrationActivity activity) {
            this.activity = new WeakReference<S03_07_CustomerPersonRegistrationActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // 状態変化フラグ初期化
            S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
            // Reset before each run so a failure flagged by an earlier attempt cannot stop this
            // attempt from closing the screen; only updateCustomer and updateCustomerInCharge set
            // it again.
            act.hasFailedUpdateCustomer = false;

            // プログレスバーを表示
            act.showProgress(1);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // 顧客情報送信
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                // The update and the link or unlink run in sequence on the worker thread. false
                // from either step stops the task and leads to a logout, while true with
                // hasFailedUpdateCustomer set lets the task continue and later keeps the screen
                // open.
                if (!act.updateCustomer()) {
                    return false;
                }

                // 担当者紐付け/解除
                if (!act.updateCustomerInCharge()) {
                    return false;
                }

            } catch (Exception e) {
                // Any exception thrown in the two steps is logged, the alert becomes the
                // update-logout message, and false sends onPostExecute into
                // logoutWithAlertMessage.
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                act.log(Util.nullToBlank(e.getMessage()));
                act.setAlertMessage(act
                        .getString(R.string.customer_person_registration_error_update_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
            // false always ends in logoutWithAlertMessage. true first shows any queued alert and
            // then closes with RESULT_OK and an empty Intent, but only when neither step set
            // hasFailedUpdateCustomer.
            if (!success) {
                // プログレスバーを隠す
                act.hideProgress();

                // 強制ログアウト
                act.logoutWithAlertMessage();
            } else {
                // プログレスバーを隠す
                act.hideProgress();

                // アラートメッセージを表示
                act.showAlertMessage();

                // 更新に失敗していない場合は
                // 画面終了
                if (!act.hasFailedUpdateCustomer) {
                    Intent returnIntent = new Intent();
                    act.setResult(S03_07_CustomerPersonRegistrationActivity.RESULT_OK, returnIntent);
                    act.finish();
                }
            }
        }

    }

    /*****************************************************************************************
     * AsyncTask for registering [顧客]
     ******************************************************************************************/
    /**
     * [顧客]新規登録Task サーバーに顧客情報を新規登録して画面を終了する
     */
    private static class RegisterCustomerTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built like UpdateCustomerTask, except that success is judged by whether
         * registeredCustomerPersonUUID was set rather than by a failure flag.
         */
        private final WeakReference<S03_07_CustomerPersonRegistrationActivity> activity;

        public RegisterCustomerTask(S03_07_CustomerPersonRegistrationActivity activity) {
            this.activity = new WeakReference<S03_07_CustomerPersonRegistrationActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // プログレスバーを表示
            this.activity.get().showProgress(1);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // 顧客情報送信
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                // Registration must come before linking, because registerCustomerInCharge sends
                // the UUID that registerCustomer stores.
                if (!act.registerCustomer()) {
                    return false;
                }

                // 担当者紐付け
                if (!act.registerCustomerInCharge()) {
                    return false;
                }

            } catch (Exception e) {
                // An exception in either step is logged, the alert becomes the register-logout
                // message, and false leads to a forced logout in onPostExecute.
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                act.log(Util.nullToBlank(e.getMessage()));
                act.setAlertMessage(act
                        .getString(R.string.customer_person_registration_error_register_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
            // On success any queued alert is shown, and the screen closes only when a UUID was
            // stored. No result is set, so a caller waiting for a result receives the default
            // RESULT_CANCELED.
            if (!success) {

                // プログレスバーを隠す
                act.hideProgress();

                act.logoutWithAlertMessage();

            } else {

                // プログレスバーを隠す
                act.hideProgress();

                // アラートメッセージを表示
                act.showAlertMessage();

                // 登録した顧客のUUIDがセットされていた場合は
                // 画面を終了する
                if (Util.nullToBlank(act.registeredCustomerPersonUUID).length() > 0) {
                    act.finish();
                }
            }
        }
    }

    /*****************************************************************************************
     * AsyncTask for loading [顧客]
     ******************************************************************************************/
    /**
     * [顧客]画面データ読み込みTask 顧客メタ情報を取得する
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Loads meta information on the worker thread and applies it to the views in onPostExecute
         * on the UI thread; it calls showProgress with 0, where the two save tasks use 1.
         */
        private final WeakReference<S03_07_CustomerPersonRegistrationActivity> activity;

        public LoadDataTask(S03_07_CustomerPersonRegistrationActivity activity) {
            this.activity = new WeakReference<S03_07_CustomerPersonRegistrationActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // プログレスバーを表示
            this.activity.get().showProgress(0);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 顧客メタ情報読み込み
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                // loadCustomerMetaInfo returns false only for codes 9 and 12; together with an
                // exception, those are the only paths to a logout, so a timeout or missing network
                // still renders the form.
                if (!act.loadCustomerMetaInfo()) {
                    // 失敗時はログアウト処理に進む
                    return false;
                }
            } catch (Exception e) {
                S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
                act.log(e.getMessage());
                act.setAlertMessage(act
                        .getString(R.string.communication_error_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            S03_07_CustomerPersonRegistrationActivity act = this.activity.get();
            // false always ends in logoutWithAlertMessage. On success setCustomerMetaInfoUI runs
            // before the progress is hidden, so rows are labelled or hidden first; the alert and
            // toast queued by getCustomerMetaInfo are shown afterwards.
            if (!success) {

                // プログレスバーを隠す
                act.hideProgress();

                act.logoutWithAlertMessage();

            } else {

                // 画面表示を切り替える
                act.setCustomerMetaInfoUI();

                // プログレスバーを隠す
                act.hideProgress();

                // アラートメッセージを表示
                act.showAlertMessage();

                // The toast is the message getCustomerMetaInfo queues when status 100 comes with
                // code 1.
                act.showToastMessage();

            }
        }

    }

}
