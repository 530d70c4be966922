/*
 * Drives a screen for choosing, registering or editing a customer branch and handing the result
 * back to the screen that started it. The calling activity sets the mode. initUI reads that
 * caller's extras, setCurrentInputType maps the caller and any picked branch to one of four
 * INPUT_TYPE values on every onResume, and updateUI then fills, locks or clears the form. Field
 * labels and custom-item templates come from a metadata call run by LoadDataTask.
 * RegisterCustomerBranchTask and UpdateCustomerBranchTask send the form and decide whether to
 * finish. The selected* fields are the shared state that sub-screen results and saved state write.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.android.libraries.maps.model.LatLng;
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
 * Extends CustomBaseActivity, whose helpers (showProgress, setAlertMessage, setToastMessage,
 * connectServer, getCurrentLocation, logoutWithAlertMessage and others) are called here both on
 * the UI thread and from the background methods of the tasks below.
 */
public class S03_10_CustomerBranchSettingActivity extends CustomBaseActivity {

    /**
     * Extras read in initUI when the caller is S03_02: the company and branch to edit, the
     * branch's current values as a map, and its custom item list. The map must hold the keys that
     * updateUI and sendUpdateCustomerBranch read, such as CustomerBranchName, Address, Lat and
     * Lng.
     */
    public static final String EXTRA_KEY_EDIT_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_COMPANY_UUID";
    public static final String EXTRA_KEY_EDIT_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_UUID";
    public static final String EXTRA_KEY_EDIT_CUSTOMER_BRANCH_DATA = "com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_DATA";
    public static final String EXTRA_KEY_EDIT_CUSTOMER_BRANCH_CUSTOM_ITEM = "com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_CUSTOM_DATA";

    /**
     * These keys are used in both directions. initUI reads the company pair or the address trio
     * from the launching intent, and onRegisterClicked and RegisterCustomerBranchTask put the
     * selection back under the same keys in the result intent. Latitude and longitude travel as
     * floats and default to 0 when absent.
     */
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT";
    public static final String EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG = "com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG";

    /**
     * Screen modes set by setCurrentInputType. SETTING returns an existing choice without a server
     * call. REGISTER and REGISTER_ONLY create a branch through the register web service. EDIT
     * updates the branch passed in by S03_02.
     */
    public static final int INPUT_TYPE_SETTING = 1;
    public static final int INPUT_TYPE_REGISTER = 2;
    public static final int INPUT_TYPE_EDIT = 3;
    public static final int INPUT_TYPE_REGISTER_ONLY = 4;

    /**
     * Upper limits in characters, checked by validate. The address limit applies only outside edit
     * mode, because only there is the address editable.
     */
    private static final int CUSTOMER_BRANCH_NAME_MAX_LENGTH = 100;
    private static final int CUSTOMER_BRANCH_ADDRESS_MAX_LENGTH = 255;



    /**
     * View references bound in initUI; every method that touches them needs initUI to have run
     * first.
     */
    private TextView customerCompanyNameLabelTextView;
    private TextView customerCompanyNameTextView;
    /**
     * Opens the company screen through onSetCustomerCompanyClicked; updateUI hides it in edit
     * mode, so the company of an edited branch cannot change.
     */
    private ImageButton customerCompanySearchButton;
    private LinearLayout customerBranchNameLayout;
    private TextView customerBranchNameLabelTextView;
    private EditText customerBranchNameEditText;
    private TextView customerBranchAddressLabelTextView;
    private EditText customerBranchAddressEditText;
    /**
     * Read-only address row, shown only in edit mode; in the other modes updateUI hides it and the
     * address edit text is used instead.
     */
    private TextView customerBranchAddressTextView;
    private LinearLayout customerBranchURLLayout;
    private TextView customerBranchURLLabelTextView;
    private EditText customerBranchURLEditText;
    private LinearLayout customerBranchEmailLayout;
    private TextView customerBranchEmailLabelTextView;
    private EditText customerBranchEmailEditText;
    private LinearLayout customerBranchTELLayout;
    private TextView customerBranchTELLabelTextView;
    private EditText customerBranchTELEditText;
    private LinearLayout customerBranchFAXLayout;
    private TextView customerBranchFAXLabelTextView;
    private EditText customerBranchFAXEditText;
    private LinearLayout customerBranchImportanceFlagLayout;
    private TextView customerBranchImportanceFlagLabelTextView;
    private CheckBox customerBranchImportanceFlagCheckBox;
    private LinearLayout customItemLayout;
    /**
     * Its image switches in updateUI between the register and set drawables according to the mode,
     * and a tap reaches onRegisterClicked.
     */
    private ImageButton registerButton;

    /**
     * Working copy of the chosen company and branch. The branch UUID also acts as a switch: when
     * it is non-null an existing branch is selected, so updateUI fills and disables the branch
     * fields and setCurrentInputType may choose SETTING.
     */
    private String selectedCustomerCompanyUUID;
    private String selectedCustomerCompanyName;
    /**
     * Set only from S03_02's extras or saved state; updateUI reads it for the initial edit form,
     * and sendUpdateCustomerBranch reads the unchanged Lat and Lng from it.
     */
    private Map<String, ?> editCustomerBranchData;
    private String selectedCustomerBranchUUID;
    private String selectedCustomerBranchName;
    private String selectedCustomerBranchAddress;
    /**
     * Coordinates as floats, 0 when no preset was given. Only sendCustomerBranch for the map
     * caller and the SETTING result in onRegisterClicked read them.
     */
    private float selectedCustomerBranchAddressLat;
    private float selectedCustomerBranchAddressLng;
    private String selectedCustomerBranchURL;
    private String selectedCustomerBranchEmail;
    private String selectedCustomerBranchTEL;
    private String selectedCustomerBranchFAX;
    private String selectedCustomerBranchImportanceFlag;
    /**
     * Custom item values of the selected or edited branch, which updateUI renders in place of the
     * metadata templates.
     */
    private List<CRMCustomItemObject> selectedCustomerBranchCustomItems;

    /**
     * Once either flag is set, loadCustomerBranchMetaInfo skips the server call, so metadata is
     * fetched until it either succeeds or fails for good, and then not again.
     */
    private boolean hasCustomerBranchMetaInfoLoaded = false;
    private boolean hasFailedToLoadCustomerBranchMetaInfo = false;

    /**
     * Set by updateCustomerBranch on any non-zero result and cleared in
     * UpdateCustomerBranchTask.onPreExecute; the task finishes the screen only while it is false.
     */
    private boolean hasFailedUpdateCustomerBranch = false;

    /**
     * Filled from the metadata response. The label map supplies the row captions, and the custom
     * items arrive in groups, of which only the first is turned into input rows.
     */
    private Map<String, ?> customerBranchMetaInfoLabel;
    private List<List<CRMCustomItemObject>> customerBranchMetaInfoCustomItems;

    /**
     * Kept so that onDestroy can cancel whichever tasks were started; each field is replaced by a
     * new task on every start.
     */
    private LoadDataTask loadDataTask;
    private LoadCurrentAddressTask loadCurrentAddressTask;
    private RegisterCustomerBranchTask registerCustomerBranchTask;
    private UpdateCustomerBranchTask updateCustomerBranchTask;

    /**
     * One of the INPUT_TYPE constants. It is recomputed on every onResume before updateUI reads
     * it, so it is not written to the saved state.
     */
    private int inputType;

    /**
     * hasAddressLoaded becomes true once a preset address is applied or after a non-empty
     * current-address lookup.
     * hasEditDataLoaded stops edit data from being applied twice. shouldClearCustomerBranchInfo is
     * set by a company pick and consumed by updateUI.
     */
    private boolean hasAddressLoaded = false;
    private boolean hasEditDataLoaded = false;
    private boolean shouldClearCustomerBranchInfo = false;

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState, one for each selected*
     * field, the edit data map and the custom item list.
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_COMPANY_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_COMPANY_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_ADDRESS";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_ADDRESS_LAT";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_ADDRESS_LNG";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_URL
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_URL";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_EMAIL
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_EMAIL";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_TEL
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_TEL";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_FAX
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_FAX";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_IMPORTANCE_FLAG
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_IMPORTANCE_FLAG";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_DATA
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOMER_BRANCH_DATA";
    private static final String SAVE_STATE_KEY_CUSTOM_ITEM
            = "SAVE_STATE_KEY_CUSTOMER_BRANCH_SETTING_CUSTOM_ITEM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * The order here matters. The mode must be computed before updateUI reads it. Android delivers
     * sub-screen results to onActivityResult before onResume, so a new selection or a pending
     * clear is applied in this pass.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Paired with stopLocationService in onPause.
        startLocationService(102);

        setCurrentInputType();

        updateUI();

    }

    @Override
    protected void onPause() {

        super.onPause();

        stopLocationService();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels each task that was started. After cancel(true), AsyncTask calls onCancelled
        // instead of onPostExecute, so a cancelled task's post-execute callback does not touch
        // this destroyed activity.
        if (loadDataTask != null) {

            loadDataTask.cancel(true);
        }

        if (loadCurrentAddressTask != null) {

            loadCurrentAddressTask.cancel(true);
        }

        if (registerCustomerBranchTask != null) {

            registerCustomerBranchTask.cancel(true);
        }

        if (updateCustomerBranchTask != null) {

            updateCustomerBranchTask.cancel(true);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Customer company chosen in S03_08
        if (requestCode == 5
                && resultCode == RESULT_OK) {

            // Request 5 comes from onSetCustomerCompanyClicked.
            selectedCustomerCompanyUUID = data.getStringExtra(
                    "com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra(
                    "com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

            if(selectedCustomerBranchUUID != null) {
                // 既存支店の住所を破棄し、呼び出し元指定の住所(なければ現在地)に戻す
                selectedCustomerBranchAddress = getIntent().getStringExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS);
                selectedCustomerBranchAddressLat = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT, 0);
                selectedCustomerBranchAddressLng = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG, 0);
            }
            selectedCustomerBranchUUID = null;
            selectedCustomerBranchName = null;
            // Example: a branch whose address is X was picked, and then a new company is picked.
            // The address falls back to the caller's preset, or to null if there was none, the
            // branch UUID and name become null, and on the next onResume clearCustomerBranchInfo
            // empties the form and, in register modes with no preset, starts a current-address
            // lookup.
            shouldClearCustomerBranchInfo = true;
        }

        // Existing customer branch chosen in S03_11
        if (requestCode == 17
                && resultCode == RESULT_OK) {

            // Request 17 comes from the search button set up in setActionBarRightButton. Every
            // branch field is taken from the result, so the next onResume sees a non-null branch
            // UUID. For callers without a fixed mode it switches to SETTING, and updateUI locks
            // the fields.
            selectedCustomerCompanyUUID = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

            selectedCustomerBranchUUID = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
            selectedCustomerBranchName = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_NAME");
            selectedCustomerBranchAddress = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS");
            selectedCustomerBranchAddressLat = data.getFloatExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", 0);
            selectedCustomerBranchAddressLng = data.getFloatExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", 0);
            selectedCustomerBranchURL = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_URL");
            selectedCustomerBranchEmail = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_EMAIL");
            selectedCustomerBranchTEL = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_TEL");
            selectedCustomerBranchFAX = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_FAX");
            selectedCustomerBranchImportanceFlag = data.getStringExtra(
                    "com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_IMPORTANCE_FLAG");
            // The list arrives as a Serializable and is cast unchecked; updateUI renders it only
            // when it is non-empty.
            selectedCustomerBranchCustomItems
                    = (List<CRMCustomItemObject>)data.getSerializableExtra(
                    "com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOM_ITEMS");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, selectedCustomerCompanyName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, selectedCustomerBranchName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS, selectedCustomerBranchAddress);
        outState.putFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT, selectedCustomerBranchAddressLat);
        outState.putFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG, selectedCustomerBranchAddressLng);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_URL, selectedCustomerBranchURL);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_EMAIL, selectedCustomerBranchEmail);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_TEL, selectedCustomerBranchTEL);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_FAX, selectedCustomerBranchFAX);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_IMPORTANCE_FLAG, selectedCustomerBranchImportanceFlag);
        // These casts need the map and the list to be Serializable at runtime, or they throw
        // ClassCastException; a null value passes the cast and is stored as null.
        outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_BRANCH_DATA, (Serializable)editCustomerBranchData);
        outState.putSerializable(SAVE_STATE_KEY_CUSTOM_ITEM, (Serializable)selectedCustomerBranchCustomItems);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Reads back the same keys and types that onSaveInstanceState wrote; keys missing from the
        // bundle give null for strings and 0 for the floats.
        selectedCustomerCompanyUUID
                = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        selectedCustomerCompanyName
                = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        selectedCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        selectedCustomerBranchAddress = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS);
        selectedCustomerBranchAddressLat = savedInstanceState.getFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT);
        selectedCustomerBranchAddressLng = savedInstanceState.getFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG);
        selectedCustomerBranchURL = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_URL);
        selectedCustomerBranchEmail = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_EMAIL);
        selectedCustomerBranchTEL = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_TEL);
        selectedCustomerBranchFAX = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_FAX);
        selectedCustomerBranchImportanceFlag = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_IMPORTANCE_FLAG);
        editCustomerBranchData
                = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_BRANCH_DATA);
        selectedCustomerBranchCustomItems
                = (List<CRMCustomItemObject>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOM_ITEM);
    }

    @Override
    protected void onResendFinished() {

        super.onResendFinished();

        // Metadata loading starts from this base-class hook, not from onCreate or onResume, so the
        // labels and custom templates appear only after it has fired.
        loadDataTask = new LoadDataTask(this);
        loadDataTask.execute();

        shouldCancelBackgroundService = true;
    }

    @Override
    protected void initUI() {

        super.initUI();
        setContentView(R.layout.activity_03_10_customer_branch_setting);

        customerCompanyNameLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_company_name_label);
        customerCompanyNameTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_company_name_set_label);
        customerCompanySearchButton
                = (ImageButton)findViewById(R.id.customer_branch_setting_button_search_customer_company);
        customerBranchNameLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_name);
        customerBranchNameLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_name_label);
        customerBranchNameEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_name);
        customerBranchAddressLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_address_label);
        customerBranchAddressEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_address);

        customerBranchAddressTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_address);
        customerBranchURLLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_url);
        customerBranchURLLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_url_label);
        customerBranchURLEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_url);

        customerBranchEmailLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_email);
        customerBranchEmailLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_email_label);
        customerBranchEmailEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_email);

        customerBranchTELLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_tel);
        customerBranchTELLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_tel_label);
        customerBranchTELEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_tel);

        customerBranchFAXLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_fax);
        customerBranchFAXLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_fax_label);
        customerBranchFAXEditText
                = (EditText)findViewById(R.id.customer_branch_setting_edit_customer_branch_fax);

        customerBranchImportanceFlagLayout
                = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_customer_branch_importance_flag);
        customerBranchImportanceFlagLabelTextView
                = (TextView)findViewById(R.id.customer_branch_setting_text_customer_branch_importance_flag_label);
        customerBranchImportanceFlagCheckBox
                = (CheckBox)findViewById(R.id.customer_branch_setting_check_customer_branch_importance_flag);
        customItemLayout = (LinearLayout)findViewById(R.id.customer_branch_setting_layout_custom);

        registerButton = (ImageButton)findViewById(R.id.customer_branch_setting_button_register);

        // Caller-specific extras. S03_02 supplies the branch to edit. S02_05 and S03_06 supply
        // only a preset address and coordinates. Any other caller, or none, may preselect a
        // company. getCallingActivity is non-null only when this screen was started for a result.
        if(getCallingActivity() != null && S03_02_CustomerDetailActivity.class.getName().equals(getCallingActivity().getClassName())) {
            selectedCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_EDIT_CUSTOMER_COMPANY_UUID);
            selectedCustomerBranchUUID = getIntent().getStringExtra(EXTRA_KEY_EDIT_CUSTOMER_BRANCH_UUID);
            editCustomerBranchData
                    = (Map<String, ?>)getIntent().getSerializableExtra(EXTRA_KEY_EDIT_CUSTOMER_BRANCH_DATA);
            selectedCustomerBranchCustomItems
                    = (List<CRMCustomItemObject>)getIntent().getSerializableExtra(EXTRA_KEY_EDIT_CUSTOMER_BRANCH_CUSTOM_ITEM);

        } else if(getCallingActivity() != null && S02_05_ReportDetailActivity.class.getName().equals(getCallingActivity().getClassName())) {
            selectedCustomerBranchAddress = getIntent().getStringExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS);
            selectedCustomerBranchAddressLat = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT, 0);
            selectedCustomerBranchAddressLng = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG, 0);

        } else if(getCallingActivity() != null && S03_06_CustomerMapActivity.class.getName().equals(getCallingActivity().getClassName())) {
            selectedCustomerBranchAddress = getIntent().getStringExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS);
            selectedCustomerBranchAddressLat = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT, 0);
            selectedCustomerBranchAddressLng = getIntent().getFloatExtra(EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG, 0);

        } else {
            selectedCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID);
            selectedCustomerCompanyName = getIntent().getStringExtra(EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME);
        }

        // The title reads as an edit title only for S03_02, matching the EDIT mode that
        // setCurrentInputType picks for that caller. Both titles are formatted with the branch
        // label name from the system properties.
        if(getCallingActivity() != null && S03_02_CustomerDetailActivity.class.getName().equals(getCallingActivity().getClassName())) {
            setActionBarTitle(getString(R.string.customer_branch_setting_edit_title, CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));
        } else {
            setActionBarTitle(getString(R.string.customer_branch_setting_title, CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));
        }
    }

    @Override
    protected void setActionBarRightButton() {

        // The branch search button is set up for every caller except S03_02 (edit) and S03_06
        // (register only), and also when there is no calling activity at all.
        if(getCallingActivity() == null
                || ! (S03_02_CustomerDetailActivity.class.getName().equals(getCallingActivity().getClassName())
                || S03_06_CustomerMapActivity.class.getName().equals(getCallingActivity().getClassName()))) {
            Button customerBranchSearchButton = (Button) findViewById(R.id.common_action_bar_button_right);
            customerBranchSearchButton.setBackgroundResource(R.drawable.ic_search);

            customerBranchSearchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(S03_10_CustomerBranchSettingActivity.this,
                            S03_11_CustomerBranchSelectActivity.class);
                    // Passes the current company UUID, which may be null, and the branch name
                    // exactly as typed, including a blank one.
                    intent.putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_COMPANY_UUID",
                            selectedCustomerCompanyUUID);
                    intent.putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_BRANCH_NAME",
                            customerBranchNameEditText.getText().toString());

                    startActivityForResult(intent, 17);
                }
            });
        }
    }

    /**
     * Opens the company screen with request 5. The INPUT_TYPE extra of 1 is added only in SETTING
     * mode; in the other modes the extra is absent.
     */
    public void onSetCustomerCompanyClicked(View view) {

        Intent intent = new Intent(this, S03_08_CustomerSettingActivity.class);

        if(inputType == INPUT_TYPE_SETTING) {
            intent.putExtra("com.jalnovan.android.CustomerSettingActiviy.INPUT_TYPE", 1);
        }
        startActivityForResult(intent, 5);
    }

    /**
     * Dispatches on the mode. Register modes validate and then run RegisterCustomerBranchTask.
     * SETTING returns the current selection directly. EDIT validates and then runs
     * UpdateCustomerBranchTask. Any other value does nothing.
     */
    public void onRegisterClicked(View view) {

        if(inputType == INPUT_TYPE_REGISTER || inputType == INPUT_TYPE_REGISTER_ONLY) {

            if(!validate()) {
                return;
            }

            registerCustomerBranchTask = new RegisterCustomerBranchTask(this);
            registerCustomerBranchTask.execute();

        } else if(inputType == INPUT_TYPE_SETTING) {

            // Nothing is returned until a company is picked. A company without a branch is a
            // valid pick.
            if(Util.nullToBlank(selectedCustomerCompanyUUID).length() == 0) {

                setAlertMessage(getString(R.string.customer_branch_setting_error_customer_company_name));
                showAlertMessage();
                return;
            }

            // The result carries the company, the branch (UUID and name are null when none was
            // picked), and the address and coordinates, which come either from the caller's preset
            // or from the picked branch.
            Intent intent = new Intent();
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
                    selectedCustomerCompanyUUID);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
                    selectedCustomerCompanyName);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID,
                    selectedCustomerBranchUUID);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME,
                    selectedCustomerBranchName);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS,
                    selectedCustomerBranchAddress);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT,
                    selectedCustomerBranchAddressLat);
            intent.putExtra(
                    S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG,
                    selectedCustomerBranchAddressLng);
            setResult(RESULT_OK, intent);
            finish();

        } else if(inputType == INPUT_TYPE_EDIT) {

            if(!validate()) {
                return;
            }

            updateCustomerBranchTask = new UpdateCustomerBranchTask(this);
            updateCustomerBranchTask.execute();
        }
    }

    /**
     * Runs the metadata fetch off the UI thread. A false result means logout. A true result means
     * the screen stays and shows any alert or toast queued during the fetch.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S03_10_CustomerBranchSettingActivity> activity;

        public LoadDataTask(S03_10_CustomerBranchSettingActivity activity) {
            this.activity = new WeakReference<S03_10_CustomerBranchSettingActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                if(!activity.get().loadCustomerBranchMetaInfo()) {
                    return false;
                }

            } catch(Exception e) {

                // Any exception from the fetch turns into a logout with a communication error
                // message.
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // False comes from codes 9 and 12 of getCustomerBranchMetaInfo or from an exception,
            // and ends in logoutWithAlertMessage.
            if(!result) {

                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // The labels are applied before the progress is hidden. A pending alert, then a pending
            // toast such as the code 1 message, is shown afterwards.
            activity.get().setCustomerBranchMetaInfoUI();

            activity.get().hideProgress();
            activity.get().showAlertMessage();
            activity.get().showToastMessage();
        }
    }

    /**
     * Maps the result code either to staying on the screen (true) or to logout (false), and
     * records whether the fetch is finished. Codes 0 and 8 mark success. Codes 6, 7 and 10 mark a
     * lasting failure, so later calls skip the server. Codes 2 and 4 set neither flag, so the next
     * onResendFinished tries again. Any other code, here 9 or 12, returns false.
     */
    private boolean loadCustomerBranchMetaInfo() {

        if(hasCustomerBranchMetaInfoLoaded || hasFailedToLoadCustomerBranchMetaInfo) {
            return true;
        }

        log("顧客支店支社メタ情報取得開始");

        int result = getCustomerBranchMetaInfo();

        // false only for results that should end in a logout
        switch(result) {

            case 0:
            case 8:

                hasCustomerBranchMetaInfoLoaded = true;

                return true;

            case 7:
            case 6:
            case 10:

                hasFailedToLoadCustomerBranchMetaInfo = true;

                return true;

            case 4:
            case 2:

                return true;

            default:

                return false;
        }
    }

    /**
     * Calls the metadata web service with no parameters and returns a code: 2 no network, 12 HTTP
     * 503, 4 still timing out after retries, 6 unparsable response, 10 status 500 with code 1, 9
     * any other error or rejected status, 8 accepted with code 1, 7 no labels, 0 success. Each
     * path queues its alert, toast or logout message first.
     */
    private int getCustomerBranchMetaInfo() {

        // Reset first, so an early return leaves empty, non-null containers, and
        // setCustomerBranchMetaInfoUI then leaves the form as it is.
        customerBranchMetaInfoLabel = new HashMap<String, Object>();
        customerBranchMetaInfoCustomItems = new ArrayList<List<CRMCustomItemObject>>();

        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {

            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObj = new CRMRegisterObject();
        registerObj.setWebServiceKey("ws_get_customer_branch_meta_info");
        
        Map<String, Object> params = new HashMap<String, Object>();
        registerObj.setRequestParams(params);

        CRMJSONObject objJsonObject = connectServer(registerObj);

        // Taken from the first response as well; the copy after the retry loop replaces it with
        // the labels and custom items of the final response.
        customerBranchMetaInfoLabel = objJsonObject.getLabel();
        customerBranchMetaInfoCustomItems = objJsonObject.getCustomItems();

        // A 503 on the first response ends the fetch at once with a maintenance logout message.
        if(objJsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if(objJsonObject.getError() != null
                && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

            int i = 0;

            // Retries only while the error is exactly a SocketTimeoutException, at most
            // connection_retry_count times. With a count of 3, the service is called up to four
            // times in all, and a fourth timeout returns 4. Any other error leaves the loop early
            // and falls through to the checks below.
            while(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class
                    && i < getResources().getInteger(R.integer.connection_retry_count)) {

                i++;

                log(String.format(Locale.JAPANESE, "retry:%d", i));

                objJsonObject = connectServer(registerObj);
            }

            if(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

                return 4;
            }
        }

        customerBranchMetaInfoLabel = objJsonObject.getLabel();
        customerBranchMetaInfoCustomItems = objJsonObject.getCustomItems();

        // Error checks come before status checks, because a failed call has no usable status. The
        // class test is an exact match, so a subclass of these exceptions counts as a generic
        // error (9).
        if(objJsonObject.getError() != null
                && (objJsonObject.getError().getClass() == JsonSyntaxException.class
                || objJsonObject.getError().getClass() == IllegalStateException.class)) {

            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_branch_setting_error_customer_branch_meta_info));
            return 6;

        } else if(objJsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;

        } else if(objJsonObject.getStatus() != 100) {

            // The code treats status 100 as accepted; for any other status the server's message is
            // queued as the alert.
            setAlertMessage(objJsonObject.getMsg());

            if(objJsonObject.getStatus() == 500
                    && objJsonObject.getCode() == 1) {

                return 10;
            }

            return 9;

        } else if(objJsonObject.getCode() == 1) {

            // Code 1 with an accepted status still counts as success, but its message is queued as
            // a toast, which LoadDataTask shows after the labels are applied.
            setToastMessage(objJsonObject.getMsg());
            return 8;

        } else if(objJsonObject.getLabel() == null || objJsonObject.getLabel().size() == 0) {

            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_setting_error_customer_company_meta_info));
            return 7;

        } else {

            return 0;
        }
    }

    /**
     * Applies the labels to the form. An empty or missing label map leaves the layout's default
     * captions untouched. The name, URL, email, phone, fax and importance rows are hidden when
     * their label is blank. The company name and address captions are always set, blank if absent.
     * Example: a map lacking LblCustomerBranchFax hides the whole fax row.
     */
    private void setCustomerBranchMetaInfoUI() {

        if(customerBranchMetaInfoLabel == null || customerBranchMetaInfoLabel.size() == 0) {
            return;
        }

        customerCompanyNameLabelTextView.setText(
                Util.nullToBlank((String)customerBranchMetaInfoLabel.get("LblCustomerCompanyName")));

        String customerBranchNameLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchName");
        if(Util.nullToBlank(customerBranchNameLabel).length() > 0) {
            customerBranchNameLabelTextView.setText(customerBranchNameLabel);
        } else {
            customerBranchNameLayout.setVisibility(View.GONE);
        }

        customerBranchAddressLabelTextView.setText(
                Util.nullToBlank((String)customerBranchMetaInfoLabel.get("LblCustomerBranchAddress")));

        String customerBranchUrlLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchUrl");
        if(Util.nullToBlank(customerBranchUrlLabel).length() > 0) {
            customerBranchURLLabelTextView.setText(customerBranchUrlLabel);
        } else {
            customerBranchURLLayout.setVisibility(View.GONE);
        }

        String customerBranchEmailLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchEmail");
        if(Util.nullToBlank(customerBranchEmailLabel).length() > 0) {
            customerBranchEmailLabelTextView.setText(customerBranchEmailLabel);
        } else {
            customerBranchEmailLayout.setVisibility(View.GONE);
        }

        String customerBranchTelLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchPhone");
        if(Util.nullToBlank(customerBranchTelLabel).length() > 0) {
            customerBranchTELLabelTextView.setText(customerBranchTelLabel);
        } else {
            customerBranchTELLayout.setVisibility(View.GONE);
        }

        String customerBranchFaxLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchFax");
        if(Util.nullToBlank(customerBranchFaxLabel).length() > 0) {
            customerBranchFAXLabelTextView.setText(customerBranchFaxLabel);
        } else {
            customerBranchFAXLayout.setVisibility(View.GONE);
        }

        String customerBranchImportantFlagLabel = (String)customerBranchMetaInfoLabel.get("LblCustomerBranchImportant");
        if(Util.nullToBlank(customerBranchImportantFlagLabel).length() > 0) {
            customerBranchImportanceFlagLabelTextView.setText(customerBranchImportantFlagLabel);
        } else {
            customerBranchImportanceFlagLayout.setVisibility(View.GONE);
        }

        // Metadata templates are added only when the caller is not S03_02. In that edit mode,
        // updateUI builds the rows from the branch's own custom items instead. Only the first
        // template group is used.
        if(Util.nullToEmptyTypeList(customerBranchMetaInfoCustomItems).size() != 0 && (getCallingActivity() == null || ! S03_02_CustomerDetailActivity.class.getName().equals(getCallingActivity().getClassName()))) {
            for(CRMCustomItemObject item : customerBranchMetaInfoCustomItems.get(0)) {
                CRMCustomItemBaseView itemView = (CRMCustomItemBaseView)
                        LayoutInflater.from(this).inflate(R.layout.custom_item_search_row,
                                customItemLayout, false);

                setCustomInputItem(itemView, item);

                customItemLayout.addView(itemView);
            }
        }
    }

    /**
     * Sends a new branch off the UI thread. True keeps the session. onPostExecute then uses
     * selectedCustomerBranchUUID, which only a successful send sets, to decide whether to return a
     * result.
     */
    private static class RegisterCustomerBranchTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S03_10_CustomerBranchSettingActivity> activity;

        public RegisterCustomerBranchTask(S03_10_CustomerBranchSettingActivity activity) {
            this.activity = new WeakReference<S03_10_CustomerBranchSettingActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                if(!activity.get().registerCustomerBranch()) {
                    return false;
                }

            } catch(Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.customer_branch_setting_error_register_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if(!result) {

                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();
            activity.get().showAlertMessage();
            // 登録に失敗した場合は画面に留まる
            if(Util.nullToBlank(activity.get().selectedCustomerBranchUUID).length() == 0) return;

            // What is returned depends on the caller. S03_07 and S02_05 receive the company and
            // the new branch's UUID and name. S03_06 receives an empty OK result. Any other caller
            // leaves the screen open after the alert.
            if(activity.get().getCallingActivity() != null
                    && S03_07_CustomerPersonRegistrationActivity.class.getName().equals(activity.get().getCallingActivity().getClassName())) {

                if(Util.nullToBlank(activity.get().selectedCustomerBranchUUID).length() > 0) {

                    Intent intent = new Intent();
                    intent.putExtra(
                            S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
                            activity.get().selectedCustomerCompanyUUID);
                    intent.putExtra(
                            S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
                            activity.get().selectedCustomerCompanyName);
                    intent.putExtra(
                            S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID,
                            activity.get().selectedCustomerBranchUUID);
                    intent.putExtra(
                            S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME,
                            activity.get().selectedCustomerBranchName);
                    activity.get().setResult(RESULT_OK, intent);
                    activity.get().finish();
                }

            } else if(activity.get().getCallingActivity() != null
                    && S02_05_ReportDetailActivity.class.getName().equals(activity.get().getCallingActivity().getClassName())) {

                Intent intent = new Intent();

                intent.putExtra(
                        S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_UUID,
                        activity.get().selectedCustomerCompanyUUID);
                intent.putExtra(
                        S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_COMPANY_NAME,
                        activity.get().selectedCustomerCompanyName);
                intent.putExtra(
                        S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_UUID,
                        activity.get().selectedCustomerBranchUUID);
                intent.putExtra(
                        S03_10_CustomerBranchSettingActivity.EXTRA_KEY_SELECTED_CUSTOMER_BRANCH_NAME,
                        activity.get().selectedCustomerBranchName);
                activity.get().setResult(RESULT_OK, intent);
                activity.get().finish();

            } else if(activity.get().getCallingActivity() != null
                    && S03_06_CustomerMapActivity.class.getName().equals(activity.get().getCallingActivity().getClassName())) {

                Intent intent = new Intent();

                activity.get().setResult(RESULT_OK, intent);
                activity.get().finish();
            }
        }
    }

    /**
     * Codes 2, 3, 4, 6, 7 and 10 keep the user on the screen with a generic registration error.
     * Code 0 succeeds. Anything else, such as 9 or 12, returns false, so the task logs out.
     */
    private boolean registerCustomerBranch() {

        log("顧客支店支社情報送信開始");

        int result = sendCustomerBranch();

        switch(result) {

            case 0:

                return true;

            case 10:
            case 2:
            case 4:
            case 3:
            case 6:
            case 7:

                setAlertMessage(getString(R.string.customer_branch_setting_error_register));
                return true;

            default:

                return false;
        }
    }

    /**
     * Builds and sends the register request. It returns a code in the same scheme as
     * getCustomerBranchMetaInfo, plus 3 when the address cannot be located. On success it stores
     * the new branch UUID and the typed name for the result intent.
     */
    private int sendCustomerBranch() {

        CRMRegisterObject registerObj = new CRMRegisterObject();
        registerObj.setWebServiceKey("ws_register_customer_branch");

        LatLng location;
        // The map caller already holds coordinates for its preset address, so they are used as
        // given. Other callers geocode the text currently in the address field, which the user may
        // have changed from the preset.
        if(getCallingActivity() != null && S03_06_CustomerMapActivity.class.getName().equals(getCallingActivity().getClassName())) {
            location = new LatLng(selectedCustomerBranchAddressLat, selectedCustomerBranchAddressLng);
        } else {
            location = CRMGMapManager.getLocation(customerBranchAddressEditText.getText().toString());
        }

        // address could not be geocoded
        if(location == null) {
            return 3;
        }

        // A local variable shadows the field here; only the checkbox decides the value, sent as
        // "1" when checked and "0" otherwise.
        String selectedCustomerBranchImportanceFlag = "0";

        if(customerBranchImportanceFlagCheckBox.isChecked()) {
            selectedCustomerBranchImportanceFlag = "1";
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("customer_company_uuid", Util.nullToBlank(selectedCustomerCompanyUUID));
        params.put("customer_branch_name", customerBranchNameEditText.getText().toString());
        params.put("address", customerBranchAddressEditText.getText().toString());
        params.put("url", customerBranchURLEditText.getText().toString());
        params.put("lat", String.valueOf(location.latitude));
        params.put("lng", String.valueOf(location.longitude));
        params.put("mail_address", customerBranchEmailEditText.getText().toString());
        params.put("tel", customerBranchTELEditText.getText().toString());
        params.put("fax", customerBranchFAXEditText.getText().toString());
        params.put("important_flag", selectedCustomerBranchImportanceFlag);
        // Custom item parameters are merged last, so under Map.putAll they replace any fixed key
        // above that has the same name.
        params.putAll(createCustomItemServerParams(customItemLayout));

        registerObj.setRequestParams(params);

        // The network check follows geocoding, so an address that cannot be located reports 3
        // before connectivity is checked.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        CRMJSONObject objJsonObject = connectServer(registerObj);

        if(objJsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if(objJsonObject.getError() != null
                && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

            int i = 0;

            while(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class
                    && i < getResources().getInteger(R.integer.connection_retry_count)) {

                i++;

                log(String.format(Locale.JAPANESE, "retry:%d", i));

                objJsonObject = connectServer(registerObj);
            }

            if(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

                return 4;
            }
        }

        if(objJsonObject.getError() != null
                && (objJsonObject.getError().getClass() == JsonSyntaxException.class
                || objJsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;

        } else if(objJsonObject.getError() != null) {

            return 9;

        } else if(objJsonObject.getStatus() != 100) {

            setAlertMessage(objJsonObject.getMsg());

            if(objJsonObject.getStatus() == 500
                    && objJsonObject.getCode() == 1) {

                return 10;
            }

            return 9;

        } else if(objJsonObject.getData() == null || objJsonObject.getData().size() == 0) {

            return 7;

        } else {

            // Only the first data row is read; its CustomerBranchUUID becomes the selection that
            // RegisterCustomerBranchTask hands back.
            Map<String, ?> result = (Map<String, ?>)objJsonObject.getData().get(0);
            selectedCustomerBranchUUID = (String)result.get("CustomerBranchUUID");
            selectedCustomerBranchName = customerBranchNameEditText.getText().toString();

            return 0;
        }
    }

    /**
     * Works like RegisterCustomerBranchTask but for edit mode. Success is signalled by
     * hasFailedUpdateCustomerBranch staying false rather than by a UUID.
     */
    private static class UpdateCustomerBranchTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S03_10_CustomerBranchSettingActivity> activity;

        public UpdateCustomerBranchTask(S03_10_CustomerBranchSettingActivity activity) {
            this.activity = new WeakReference<S03_10_CustomerBranchSettingActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // Cleared before each run, so a second tap after a failed update can still finish the
            // screen.
            activity.get().hasFailedUpdateCustomerBranch = false;

            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                if(!activity.get().updateCustomerBranch()) {
                    return false;
                }

            } catch(Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.customer_branch_setting_error_update_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(!result) {

                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();
            activity.get().showAlertMessage();

            // Finishes with an empty OK result only when the update succeeded; otherwise the
            // screen stays, showing the alert.
            if(!activity.get().hasFailedUpdateCustomerBranch) {

                Intent intent = new Intent();
                activity.get().setResult(RESULT_OK, intent);
                activity.get().finish();
            }
        }
    }

    /**
     * Splits codes the same way as registerCustomerBranch, but every non-zero code also sets the
     * failure flag. Code 12 and any other unlisted code return false and end in logout.
     */
    private boolean updateCustomerBranch() {

        log("顧客支店支社情報更新開始");

        int result = sendUpdateCustomerBranch();

        switch(result) {

            case 0:

                return true;

            case 10:
            case 2:
            case 4:
            case 3:
            case 6:
            case 7:

                setAlertMessage(getString(R.string.customer_branch_setting_error_update));
                hasFailedUpdateCustomerBranch = true;
                return true;

            case 12:

                hasFailedUpdateCustomerBranch = true;
                return false;

            default:

                hasFailedUpdateCustomerBranch = true;
                return false;
        }
    }

    /**
     * Sends the edited branch. The address comes from the read-only text view, because the address
     * edit text is hidden in edit mode. The coordinates are the original Lat and Lng from the edit
     * data, so no location is computed for an update.
     */
    private int sendUpdateCustomerBranch() {

        CRMRegisterObject registerObj = new CRMRegisterObject();
        registerObj.setWebServiceKey("ws_update_customer_branch");

        String selectedCustomerBranchImportanceFlag = "0";

        if(customerBranchImportanceFlagCheckBox.isChecked()) {
            selectedCustomerBranchImportanceFlag = "1";
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("customer_company_uuid", Util.nullToBlank(selectedCustomerCompanyUUID));
        // The branch UUID identifies the record to update; it is sent blank if none was passed in.
        params.put("customer_branch_uuid", Util.nullToBlank(selectedCustomerBranchUUID));
        params.put("customer_branch_name", customerBranchNameEditText.getText().toString());
        params.put("address", customerBranchAddressTextView.getText().toString());
        params.put("url", customerBranchURLEditText.getText().toString());
        params.put("lat", editCustomerBranchData.get("Lat").toString());
        params.put("lng", editCustomerBranchData.get("Lng").toString());
        params.put("mail_address", customerBranchEmailEditText.getText().toString());
        params.put("tel", customerBranchTELEditText.getText().toString());
        params.put("fax", customerBranchFAXEditText.getText().toString());
        params.put("important_flag", selectedCustomerBranchImportanceFlag);
        params.putAll(createCustomItemServerParams(customItemLayout));

        registerObj.setRequestParams(params);

        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        CRMJSONObject objJsonObject = connectServer(registerObj);

        if(objJsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if(objJsonObject.getError() != null
                && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

            int i = 0;

            while(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class
                    && i < getResources().getInteger(R.integer.connection_retry_count)) {

                i++;

                log(String.format(Locale.JAPANESE, "retry:%d", i));

                objJsonObject = connectServer(registerObj);
            }

            if(objJsonObject.getError() != null
                    && objJsonObject.getError().getClass() == SocketTimeoutException.class) {

                return 4;
            }
        }

        if(objJsonObject.getError() != null
                && (objJsonObject.getError().getClass() == JsonSyntaxException.class
                || objJsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;

        } else if(objJsonObject.getError() != null) {

            return 9;

        } else if(objJsonObject.getStatus() != 100) {

            setAlertMessage(objJsonObject.getMsg());

            if(objJsonObject.getStatus() == 500
                    && objJsonObject.getCode() == 1) {

                return 10;
            }

            return 9;

        } else if(objJsonObject.getData() == null || objJsonObject.getData().size() == 0) {

            // An accepted status with no data rows counts as a failure (7), the same as in
            // sendCustomerBranch.
            return 7;

        } else {

            return 0;
        }
    }

    /**
     * Checks run in order and stop at the first failure, which is shown at once. Example: a
     * 101-character name fails, with the limit of 100 in the message, while exactly 100 characters
     * pass. The address checks are skipped in edit mode, where the address cannot be changed. The
     * custom item checks of the base class run last.
     */
    private boolean validate() {

        if(Util.nullToBlank(selectedCustomerCompanyUUID).length() == 0) {

            setAlertMessage(getString(R.string.customer_branch_setting_error_customer_company_name));
            showAlertMessage();
            return false;
        }

        if(customerBranchNameEditText.getText().toString().length() > CUSTOMER_BRANCH_NAME_MAX_LENGTH) {

            setAlertMessage(getString(R.string.customer_branch_setting_error_excess_customer_branch_name, CUSTOMER_BRANCH_NAME_MAX_LENGTH));
            showAlertMessage();
            return false;
        }

        if(inputType != INPUT_TYPE_EDIT) {

            if(customerBranchAddressEditText.getText().toString().length() == 0) {

                setAlertMessage(getString(R.string.customer_branch_setting_error_customer_branch_address));
                showAlertMessage();
                return false;
            }

            if(customerBranchAddressEditText.getText().toString().length() > CUSTOMER_BRANCH_ADDRESS_MAX_LENGTH) {

                setAlertMessage(getString(R.string.customer_branch_setting_error_excess_customer_branch_address, CUSTOMER_BRANCH_ADDRESS_MAX_LENGTH));
                showAlertMessage();
                return false;
            }
        }

        if(!validateCustomItem(customItemLayout)) {
            return false;
        }

        return true;
    }

    /**
     * The first match wins, and all caller checks come before the branch check. Example: when
     * started by S03_07 with no branch, the mode is REGISTER. After a branch is picked through the
     * search, the next onResume finds a UUID and switches to SETTING. Picking a new company clears
     * the UUID, and the mode returns to REGISTER. S03_06 always gets REGISTER_ONLY, and S03_02
     * always gets EDIT.
     */
    private void setCurrentInputType() {

        if(getCallingActivity() != null && S07_04_VisitScheduleEditActivity.class.getName().equals(getCallingActivity().getClassName())) {

            inputType = INPUT_TYPE_SETTING;

        } else if(getCallingActivity() != null && S03_02_CustomerDetailActivity.class.getName().equals(getCallingActivity().getClassName())) {

            inputType = INPUT_TYPE_EDIT;

        } else if(getCallingActivity() != null && S06_01_ReportSearchActivity.class.getName().equals(getCallingActivity().getClassName())) {

            inputType = INPUT_TYPE_SETTING;

        } else if(getCallingActivity() != null && S03_06_CustomerMapActivity.class.getName().equals(getCallingActivity().getClassName())) {

            inputType = INPUT_TYPE_REGISTER_ONLY;

        } else if(Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {

            inputType = INPUT_TYPE_SETTING;

        } else {

            inputType = INPUT_TYPE_REGISTER;
        }
    }

    /**
     * Brings the form in line with the mode and selection on each onResume. In EDIT mode the
     * values come from editCustomerBranchData and are written only on the first pass, guarded by
     * hasEditDataLoaded, so later resumes keep the user's changes. In the other modes a non-null
     * branch UUID fills each field from the selection and disables it.
     */
    private void updateUI() {

        if(inputType == INPUT_TYPE_REGISTER || inputType == INPUT_TYPE_EDIT || inputType == INPUT_TYPE_REGISTER_ONLY) {

            registerButton.setImageResource(R.drawable.common_button_register);

        } else if(inputType == INPUT_TYPE_SETTING) {

            registerButton.setImageResource(R.drawable.common_button_set);
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {
                customerCompanyNameTextView.setText(
                        Util.nullToBlank((String) editCustomerBranchData.get("CustomerCompanyName")));
            }

        } else {

            // Outside edit mode the company row shows the picked name, or a not-selected label
            // when no company UUID is set.
            if(selectedCustomerCompanyUUID != null) {

                customerCompanyNameTextView.setText(selectedCustomerCompanyName);

            } else {

                customerCompanyNameTextView.setText(getText(R.string.customer_branch_setting_label_not_selected));
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {
            customerCompanySearchButton.setVisibility(View.GONE);
        }

        // A company pick wipes the branch fields and returns early, so the stale branch values
        // below are not written back; the company name above has already been updated.
        if(shouldClearCustomerBranchInfo) {

            clearCustomerBranchInfo();

            shouldClearCustomerBranchInfo = false;

            return;
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {
                customerBranchNameEditText.setText(
                        Util.nullToBlank((String) editCustomerBranchData.get("CustomerBranchName")));
            }

        } else {

            if(selectedCustomerBranchUUID != null) {

                customerBranchNameEditText.setText(selectedCustomerBranchName);
                customerBranchNameEditText.setEnabled(false);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {
                customerBranchAddressTextView.setText(
                        Util.nullToBlank((String) editCustomerBranchData.get("Address")));
            }
            // Edit mode shows the address only as plain text; the editable field is hidden, and
            // validate skips the address checks.
            customerBranchAddressEditText.setVisibility(View.GONE);

        } else {

            if(selectedCustomerBranchUUID != null) {

                customerBranchAddressEditText.setText(selectedCustomerBranchAddress);
                customerBranchAddressEditText.setEnabled(false);

                customerBranchAddressTextView.setVisibility(View.GONE);

            } else {

                // For a new branch in a register mode, the address is filled once: from the
                // caller's preset if there is one, otherwise by a current-address lookup. The
                // lookup sets hasAddressLoaded only on a non-empty result, so a failed lookup runs
                // again on the next resume.
                if((inputType == INPUT_TYPE_REGISTER || inputType == INPUT_TYPE_REGISTER_ONLY) && ! hasAddressLoaded) {

                    if(selectedCustomerBranchAddress != null) {
                        customerBranchAddressEditText.setText(selectedCustomerBranchAddress);
                        hasAddressLoaded = true;

                    } else {
                        loadCurrentAddressTask = new LoadCurrentAddressTask(this);
                        loadCurrentAddressTask.execute();
                    }
                }

                customerBranchAddressTextView.setVisibility(View.GONE);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {

                customerBranchURLEditText.setText(
                        Util.nullToBlank((String) editCustomerBranchData.get("Url")));
            }

        } else {

            if(selectedCustomerBranchUUID != null) {

                customerBranchURLEditText.setText(selectedCustomerBranchURL);
                customerBranchURLEditText.setEnabled(false);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {

                customerBranchEmailEditText.setText(
                        Util.nullToBlank((String) editCustomerBranchData.get("MailAddress")));
            }

        } else {
            if(selectedCustomerBranchUUID != null) {

                customerBranchEmailEditText.setText(selectedCustomerBranchEmail);
                customerBranchEmailEditText.setEnabled(false);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {

                customerBranchTELEditText.setText(Util.nullToBlank((String) editCustomerBranchData.get("Tel")));
            }

        } else {

            if(selectedCustomerBranchUUID != null) {

                customerBranchTELEditText.setText(selectedCustomerBranchTEL);
                customerBranchTELEditText.setEnabled(false);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {

                customerBranchFAXEditText.setText(Util.nullToBlank((String) editCustomerBranchData.get("Fax")));
            }

        } else {

            if(selectedCustomerBranchUUID != null) {

                customerBranchFAXEditText.setText(selectedCustomerBranchFAX);
                customerBranchFAXEditText.setEnabled(false);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {

            if(!hasEditDataLoaded) {

                // The edit data holds the flag as a Number, and intValue truncates it, so 1, 1.0
                // or 1.9 all check the box, while null or any other integer part leaves it
                // unchecked.
                Number importanceFlag = (Number) editCustomerBranchData.get("Important_Flag");

                if(importanceFlag != null && "1".equals(importanceFlag.intValue() + "")) {

                    customerBranchImportanceFlagCheckBox.setChecked(true);

                } else {

                    customerBranchImportanceFlagCheckBox.setChecked(false);
                }
            }

        } else {

            if(selectedCustomerBranchUUID != null) {

                // Outside edit mode the picked branch's flag is a string, and only "1" checks the
                // box.
                boolean isImportant = "1".equals(selectedCustomerBranchImportanceFlag);

                customerBranchImportanceFlagCheckBox.setChecked(isImportant);
                customerBranchImportanceFlagCheckBox.setEnabled(false);
            }
        }

        // Custom rows are rebuilt from the branch's own values, either on the first edit pass or
        // whenever an existing branch with non-empty items is selected. removeAllViews comes first
        // so that any metadata templates added by setCustomerBranchMetaInfoUI are dropped.
        if((inputType == INPUT_TYPE_EDIT && !hasEditDataLoaded && Util.nullToEmptyTypeList(selectedCustomerBranchCustomItems).size() > 0) || (inputType != INPUT_TYPE_EDIT && selectedCustomerBranchUUID != null && Util.nullToEmptyTypeList(selectedCustomerBranchCustomItems).size() > 0)) {

            customItemLayout.removeAllViews();

            boolean isEditInput = inputType == INPUT_TYPE_EDIT;

            for(CRMCustomItemObject item : selectedCustomerBranchCustomItems) {

                CRMCustomItemBaseView itemView = (CRMCustomItemBaseView)
                        LayoutInflater.from(this).inflate(R.layout.custom_item_search_row, customItemLayout, false);

                setCustomInputItem(itemView, item, isEditInput);

                customItemLayout.addView(itemView);
            }
        }

        if(inputType == INPUT_TYPE_EDIT) {
            // Set at the end, so every edit field above is applied in the same first pass and none
            // is applied again.
            hasEditDataLoaded = true;
        }
    }

    /**
     * Resets the branch part of the form after a company pick. Every field is emptied and
     * re-enabled, the checkbox is unchecked, and the custom rows are rebuilt from the first
     * metadata group. In register modes the address is refilled from the preset or by a new
     * current-address lookup; in SETTING mode it stays empty.
     */
    private void clearCustomerBranchInfo() {

        customerBranchNameEditText.setText(null);
        customerBranchNameEditText.setEnabled(true);

        customerBranchAddressEditText.setText(null);
        customerBranchAddressEditText.setEnabled(true);

        if(inputType == INPUT_TYPE_REGISTER || inputType == INPUT_TYPE_REGISTER_ONLY) {

            // If a branch had been selected, onActivityResult reset this field from the launching
            // intent, so here it holds the caller's preset or null and never the dropped branch's
            // address.
            if(Util.nullToBlank(selectedCustomerBranchAddress).length() > 0) {
                customerBranchAddressEditText.setText(selectedCustomerBranchAddress);

            } else {
                loadCurrentAddressTask = new LoadCurrentAddressTask(this);
                loadCurrentAddressTask.execute();
            }
        }

        customerBranchURLEditText.setText(null);
        customerBranchURLEditText.setEnabled(true);

        customerBranchEmailEditText.setText(null);
        customerBranchEmailEditText.setEnabled(true);

        customerBranchTELEditText.setText(null);
        customerBranchTELEditText.setEnabled(true);

        customerBranchFAXEditText.setText(null);
        customerBranchFAXEditText.setEnabled(true);

        customerBranchImportanceFlagCheckBox.setChecked(false);
        customerBranchImportanceFlagCheckBox.setEnabled(true);

        customItemLayout.removeAllViews();

        if(Util.nullToEmptyTypeList(customerBranchMetaInfoCustomItems).size() > 0) {
            for(CRMCustomItemObject item : customerBranchMetaInfoCustomItems.get(0)) {
                CRMCustomItemBaseView itemView = (CRMCustomItemBaseView)
                        LayoutInflater.from(this).inflate(R.layout.custom_item_search_row,
                                customItemLayout, false);

                setCustomInputItem(itemView, item);

                customItemLayout.addView(itemView);
            }
        }
    }

    /**
     * Turns the current device location into an address in the background and writes it into the
     * address field, with the progress indicator shown for the duration of the lookup.
     */
    private static class LoadCurrentAddressTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<S03_10_CustomerBranchSettingActivity> activity;

        public LoadCurrentAddressTask(S03_10_CustomerBranchSettingActivity activity) {
            this.activity = new WeakReference<S03_10_CustomerBranchSettingActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            activity.get().showProgress(0);
        }

        @Override
        protected String doInBackground(Void... params) {

            return CRMGMapManager.getCurrentAddress(activity.get().getCurrentLocation());
        }

        @Override
        protected void onPostExecute(String address) {

            // A null or empty address clears the field and leaves hasAddressLoaded false, so
            // updateUI starts another lookup on the next resume.
            if(address != null && address.length() > 0) {
                activity.get().customerBranchAddressEditText.setText(address);
                activity.get().hasAddressLoaded = true;
            } else {
                activity.get().customerBranchAddressEditText.setText("");
            }

            activity.get().hideProgress();
        }
    }
}
