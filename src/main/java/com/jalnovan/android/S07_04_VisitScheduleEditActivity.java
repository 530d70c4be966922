/*
 * Lets the user edit an existing visit schedule that arrives as a map in the launching intent.
 * initUI copies that map into the selection fields and fills the views. The picker buttons start
 * other activities for a result, onActivityResult stores what they return, and onResume calls
 * updateUI to redraw the company, branch and list rows and to offer a newly picked branch address
 * as the visit place. Saving runs validate and then UpdateVisitScheduleTask, whose background step
 * builds the request, sends it with timeout retries and turns the reply into an integer code.
 * onPostExecute then logs out, stays on screen with an alert, or returns RESULT_OK and finishes,
 * and the selection fields are kept in the saved-instance bundle so they survive the activity
 * being recreated.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity;
import com.jalnovan.android.common.CRMMultiUserGroupListActivity;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomDateTimeView;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the item-selected listener of the purpose spinner; onItemSelected checks the
 * parent, so any other adapter view routed here is ignored.
 */
public class S07_04_VisitScheduleEditActivity extends CustomBaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Intent extra holding the schedule map; initUI reads entries from it without a null check, so
     * the launching intent must carry it.
     */
    public static final String EXTRA_KEY_VISIT_SCHEDULE_DATA = "com.jalnovan.android.VisitScheduleEditActvity.SCHEDULE_DATA";
    /**
     * Intent extra choosing between the all-day and the timed form; when it is absent, initUI
     * treats the schedule as all-day.
     */
    public static final String EXTRA_KEY_IS_ALL_DAY = "com.jalnovan.android.VisitScheduleEditActvity.IS_ALL_DAY";
    /**
     * Intent extra holding the starting participant list, a serializable list of maps whose
     * "UserUUID" entries are sent on save.
     */
    public static final String EXTRA_KEY_PARTICIPANTS = "com.jalnovan.android.VisitScheduleEditActvity.EXTRA_KEY_PARTICIPANTS";

    /**
     * validate compares this against String.length, so it counts UTF-16 code units rather than
     * bytes.
     */
    private static final int TITLE_MAX_LENGTH = 256;

    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState; each pairs one
     * selection field with its saved value.
     */
    private static final String SAVE_STATE_KEY_IS_ALL_DAY = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_IS_ALL_DAY";
    private static final String SAVE_STATE_KEY_VISIT_SCHEDULE_DATA = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_VISIT_SCHEDULE_DATA";
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_COMPANY_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_COMPANY_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_BRANCH_UUID";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_BRANCH_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_BRANCH_ADDRESS";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_BRANCH_ADDRESS_LAT";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_BRANCH_ADDRESS_LNG";
    private static final String SAVE_STATE_KEY_PARTICIPANTS = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_PARTICIPANTS";
    private static final String SAVE_STATE_KEY_CUSTOMER_PERSONS = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_CUSTOMER_PERSONS";
    private static final String SAVE_STATE_KEY_ADDRESS = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_ADDRESS";
    private static final String SAVE_STATE_KEY_ADDRESS_LAT = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_ADDRESS_LAT";
    private static final String SAVE_STATE_KEY_ADDRESS_LNG = "SAVE_STATE_KEY_VISIT_SCHEDULE_EDIT_ADDRESS_LNG";

    private TextView titleLabelTextView;
    private EditText titleEditText;
    private TextView allDayLabelTextView;
    private CheckBox allDayCheckBox;
    private TextView startDateTimeLabelTextView;
    private CRMCustomDateTimeView startDateTimeView;
    private TextView endDateTimeLabelTextView;
    private CRMCustomDateTimeView endDateTimeView;
    private TextView customerCompanyNameLabelTextView;
    private TextView customerCompanyNameTextView;
    private ImageButton customerCompanyNameSettingButton;
    private TextView customerBranchNameLabelTextView;
    private TextView customerBranchNameTextView;
    private ImageButton customerBranchNameSettingButton;
    private TextView customerBranchAddressLabelTextView;
    private TextView customerBranchAddressTextView;
    private TextView customerListLabelTextView;
    private ListView customerList;
    private ImageButton customerSettingButton;
    private TextView creatorLabelTextView;
    private TextView creatorTextView;
    private TextView participantListLabelTextView;
    private ListView participantList;
    private Button participantSettingButton;
    private TextView purposeLabelTextView;
    private Spinner purposeSpinner;
    private TextView contentLabelTextView;
    private EditText contentEditText;
    private Button saveButton;

    /**
     * Purpose choices for the spinner. Index 0 is the placeholder built by createActionListData
     * with Id 0, the rest come from the archived file in stored order, and spinner positions map
     * one-to-one onto this list.
     */
    private List<Map<String, ?>> actionListData;
    /**
     * True when the schedule is edited as whole days; it decides the date input types, the
     * web-service key and which date parameters are sent.
     */
    private boolean isAllDaySchedule;

    /**
     * Customer persons shown in customerList; reset to an empty list whenever a new company or
     * branch is picked, and the person picker is launched with the branch UUID.
     */
    private List<Map<String, ?>> selectedCustomerPersons;
    private List<Map<String, ?>> selectedParticipants;
    /**
     * Id of the chosen purpose; 0 means the placeholder, which validate refuses.
     */
    private int selectedReportTypeID;
    /**
     * Schedule map from the intent; read for the initial values and for "ScheduleUUID" at save
     * time, and its entries are not changed here.
     */
    private Map<String, ?> selectedVisitSchedule;
    private String selectedCustomerCompanyUUID;
    private String selectedCustomerCompanyName;
    private String selectedCustomerBranchUUID;
    private String selectedCustomerBranchName;
    /**
     * Address of the picked branch, kept apart from selectedAddress; it becomes the visit place
     * only when the user confirms the dialog in updateUI.
     */
    private String selectedCustomerBranchAddress;
    private float selectedCustomerBranchAddressLat;
    private float selectedCustomerBranchAddressLng;

    /**
     * Visit place actually sent as "address", with its coordinates; it starts from the schedule's
     * "Address", "Lat" and "Lng" and must be non-blank for validate to pass.
     */
    private String selectedAddress;
    private float selectedAddressLat;
    private float selectedAddressLng;

    /**
     * Set by updateVisitSchedule when the server call did not succeed; onPostExecute reads it to
     * keep the screen open instead of finishing.
     */
    private boolean hasFailedUpdateVisitSchedule = false;

    private CustomerListAdapter customerListAdapter;
    private ParticipantListAdapter participantListAdapter;
    private PurposeSpinnerAdapter purposeSpinnerAdapter;
    /**
     * Most recent save task, kept so onDestroy can cancel it; each tap on save replaces it with a
     * new one.
     */
    private UpdateVisitScheduleTask updateVisitScheduleTask;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When returning from a picker, onActivityResult runs before onResume, so refreshing here
     * shows the new selection and may raise the address dialog.
     */
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background call if it is still running and keeps
        // onPostExecute from being delivered, so no result is set on a destroyed activity.
        if (updateVisitScheduleTask != null) {
            updateVisitScheduleTask.cancel(true);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5 comes from onSetCustomerCompanyClicked. A new company clears the branch
        // UUID and name and empties the persons list; updateUI then disables the customer setting
        // button because the branch UUID is blank.
        if ((requestCode == 5) && (resultCode == RESULT_OK)) {
            selectedCustomerCompanyUUID = data.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

            selectedCustomerBranchUUID = null;
            selectedCustomerBranchName = null;

            selectedCustomerPersons = new ArrayList<>();
        }

        // Request code 6 comes from onSetCustomerBranchClicked and carries company, branch and
        // branch address together. Lat and lng fall back to 0 when the extras are missing. Setting
        // selectedCustomerBranchAddress here is what makes updateUI offer it as the visit place.
        if ((requestCode == 6) && (resultCode == RESULT_OK)) {
            selectedCustomerCompanyUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
            selectedCustomerCompanyName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");

            selectedCustomerBranchUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
            selectedCustomerBranchName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME");
            selectedCustomerBranchAddress = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS");
            selectedCustomerBranchAddressLat = data.getFloatExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", 0);
            selectedCustomerBranchAddressLng = data.getFloatExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", 0);

            // Persons chosen for the previous branch are dropped.
            selectedCustomerPersons = new ArrayList<>();
        }

        // Request code 8 comes from onSetCustomerClicked and replaces the persons wholesale with
        // the picker's list; request code 3 below does the same for participants from
        // onSetParticipantClicked.
        if ((requestCode == 8) && (resultCode == RESULT_OK)) {
            selectedCustomerPersons = (List<Map<String, ?>>) data.getSerializableExtra(
                    "com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.SELECTED_CUSTOMER_LIST");
        }

        if ((requestCode == 3) && (resultCode == RESULT_OK)) {
            selectedParticipants = (List<Map<String, ?>>) data.getSerializableExtra(
                    "com.jalnovan.android.common.CRMMultiUserGroupListActivity.SELECTED_USER_LIST");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(SAVE_STATE_KEY_IS_ALL_DAY, isAllDaySchedule);
        // These casts need the stored map and lists to be Serializable objects; a null field is
        // stored and restored as null, which the list adapters draw as the single placeholder row.
        savedInstanceState.putSerializable(SAVE_STATE_KEY_VISIT_SCHEDULE_DATA, (Serializable) selectedVisitSchedule);
        savedInstanceState.putSerializable(SAVE_STATE_KEY_PARTICIPANTS, (Serializable) selectedParticipants);
        savedInstanceState.putSerializable(SAVE_STATE_KEY_CUSTOMER_PERSONS, (Serializable) selectedCustomerPersons);
        savedInstanceState.putString(SAVE_STATE_KEY_ADDRESS, selectedAddress);
        savedInstanceState.putFloat(SAVE_STATE_KEY_ADDRESS_LAT, selectedAddressLat);
        savedInstanceState.putFloat(SAVE_STATE_KEY_ADDRESS_LNG, selectedAddressLng);
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, selectedCustomerCompanyName);
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, selectedCustomerBranchName);
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS, selectedCustomerBranchAddress);
        savedInstanceState.putFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT, selectedCustomerBranchAddressLat);
        savedInstanceState.putFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG, selectedCustomerBranchAddressLng);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onStart, so initUI has already bound the views and filled the fields from the
        // intent, and the values here overwrite those. The address view is set directly because
        // its text is otherwise written only in initUI and the confirm dialog, while the other
        // views are refreshed by updateUI on the following resume.
        isAllDaySchedule = savedInstanceState.getBoolean(SAVE_STATE_KEY_IS_ALL_DAY);
        selectedVisitSchedule = (Map<String, ?>) savedInstanceState.getSerializable(SAVE_STATE_KEY_VISIT_SCHEDULE_DATA);
        selectedParticipants = (List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_PARTICIPANTS);
        selectedCustomerPersons = (List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_PERSONS);
        selectedAddress = savedInstanceState.getString(SAVE_STATE_KEY_ADDRESS);
        selectedAddressLat = savedInstanceState.getFloat(SAVE_STATE_KEY_ADDRESS_LAT);
        selectedAddressLng = savedInstanceState.getFloat(SAVE_STATE_KEY_ADDRESS_LNG);
        customerBranchAddressTextView.setText(Util.nullToBlank(selectedAddress));
        selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        selectedCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        selectedCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        selectedCustomerBranchAddress = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS);
        selectedCustomerBranchAddressLat = savedInstanceState.getFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LAT);
        selectedCustomerBranchAddressLng = savedInstanceState.getFloat(SAVE_STATE_KEY_CUSTOMER_BRANCH_ADDRESS_LNG);
    }

    protected void onResendFinished() {
        super.onResendFinished();
        shouldCancelBackgroundService = true;
    }

    /**
     * Sizes both lists to show every row at once: the height of the first visible child times the
     * row count. Example: three customer rows 48 px high give a list height of 144 px. The
     * adapters report at least one row, a placeholder when the list is empty, so once an adapter
     * is attached the resize runs for each list.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (customerList.getCount() > 0) {
            int itemHeight = customerList.getChildAt(customerList.getFirstVisiblePosition()).getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customerList.getLayoutParams();
            params.height = itemHeight * customerList.getCount();

            customerList.setLayoutParams(params);
        }

        if (participantList.getCount() > 0) {
            int itemHeight = participantList.getChildAt(participantList.getFirstVisiblePosition()).getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) participantList.getLayoutParams();
            params.height = itemHeight * participantList.getCount();

            participantList.setLayoutParams(params);
        }
    }

    /**
     * Binds every view, copies the intent's schedule map into the selection fields, then fills
     * labels, dates, lists and the purpose spinner. The views must be found before
     * onRestoreInstanceState and updateUI touch them.
     */
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_07_04_visit_schedule_edit);

        titleLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_title_label);
        titleEditText = (EditText) findViewById(R.id.visit_schedule_edit_edit_title);
        allDayLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_all_day_label);
        allDayCheckBox = (CheckBox) findViewById(R.id.visit_schedule_edit_check_all_day);

        startDateTimeLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_start_date_label);
        startDateTimeView = (CRMCustomDateTimeView) findViewById(R.id.visit_schedule_edit_spinner_start_date);
        endDateTimeLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_end_date_label);
        endDateTimeView = (CRMCustomDateTimeView) findViewById(R.id.visit_schedule_edit_spinner_end_date);

        customerCompanyNameLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_customer_company_name_label);
        customerCompanyNameTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_customer_company_name_set_label);
        customerCompanyNameSettingButton = (ImageButton) findViewById(R.id.visit_schedule_edit_button_set_customer_company);

        customerBranchNameLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_customer_branch_name_label);
        customerBranchNameTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_customer_branch_name_set_label);
        customerBranchNameSettingButton = (ImageButton) findViewById(R.id.visit_schedule_edit_button_set_customer_branch);

        customerBranchAddressLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_visit_place_label);
        customerBranchAddressTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_visit_place);

        customerListLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_customer_list_label);
        customerList = (ListView) findViewById(R.id.visit_schedule_edit_list_customer_list);
        customerSettingButton = (ImageButton) findViewById(R.id.visit_schedule_edit_button_set_customer_list);

        creatorLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_creator_label);
        creatorTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_creator);

        participantListLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_participant_list_label);
        participantList = (ListView) findViewById(R.id.visit_schedule_edit_list_participant_list);
        participantSettingButton = (Button) findViewById(R.id.visit_schedule_edit_button_set_participant_list);

        purposeLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_purpose_label);
        purposeSpinner = (Spinner) findViewById(R.id.visit_schedule_edit_spinner_purpose);

        contentLabelTextView = (TextView) findViewById(R.id.visit_schedule_edit_text_content_label);
        contentEditText = (EditText) findViewById(R.id.visit_schedule_edit_edit_content);
        saveButton = (Button) findViewById(R.id.visit_schedule_edit_button_save);

        // Defaults to all-day when the extra is missing.
        isAllDaySchedule = getIntent().getBooleanExtra(EXTRA_KEY_IS_ALL_DAY, true);
        selectedVisitSchedule = (Map<String, ?>) getIntent().getSerializableExtra(EXTRA_KEY_VISIT_SCHEDULE_DATA);
        selectedParticipants = (List<Map<String, ?>>) getIntent().getSerializableExtra(EXTRA_KEY_PARTICIPANTS);
        // "Lat" and "Lng" get 0.0 passed to Util.toNumber as the fallback when the map holds no
        // usable number.
        selectedAddress = (String) selectedVisitSchedule.get("Address");
        selectedAddressLat = Util.toNumber(selectedVisitSchedule.get("Lat"), 0.0d).floatValue();
        selectedAddressLng = Util.toNumber(selectedVisitSchedule.get("Lng"), 0.0d).floatValue();

        selectedCustomerCompanyUUID = (String) selectedVisitSchedule.get("CustomerCompanyUUID");
        selectedCustomerCompanyName = (String) selectedVisitSchedule.get("CustomerCompanyName");
        selectedCustomerBranchUUID = (String) selectedVisitSchedule.get("CustomerBranchUUID");
        selectedCustomerBranchName = (String) selectedVisitSchedule.get("CustomerBranchName");
        // "Customers" is cast without a check, so the schedule map must hold a list of maps, or
        // null, under that key.
        selectedCustomerPersons = (List<Map<String, ?>>) selectedVisitSchedule.get("Customers");

        setActionBarTitle(CRMSystemPropertyUtil.getLabelName("lbl_schedule_edit"));

        titleLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_title"));
        titleEditText.setText(Util.nullToBlank((String) selectedVisitSchedule.get("Title")));
        allDayLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_all_day"));
        allDayCheckBox.setChecked(isAllDaySchedule);

        // Stored times are UTC. They are converted to the device time zone before display, and
        // getSelectedUTCDateString gives UTC back when saving; all-day days are calendar days,
        // shown and saved as sent.
        // All-day values are parsed with date_format, timed ones with the default format.
        String startDate = isAllDaySchedule ? (String) selectedVisitSchedule.get("StartDay") : (String) selectedVisitSchedule.get("StartedAt");
        startDateTimeLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_start"));
        if (isAllDaySchedule) {
            Date date = CRMDateTimeUtil.getDateTimeFromString(startDate, getString(R.string.date_format));
            startDateTimeView.setDate(date, getString(R.string.input_type_date), CRMDateTimeUtil.getDateString(date), true, true);
        } else {
            Date date = CRMDateTimeUtil.getDateTimeFromString(startDate);
            Date localDate = CRMDateTimeUtil.convertFromUTC(date, CRMDateTimeUtil.getCurrentTimeZoneString());
            startDateTimeView.setDate(localDate, getString(R.string.input_type_timestamp), CRMDateTimeUtil.getDateTimeString(localDate), true, true);
        }

        String endDate = isAllDaySchedule ? (String) selectedVisitSchedule.get("EndDay") : (String) selectedVisitSchedule.get("FinishedAt");
        endDateTimeLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_end"));
        // A blank or missing end leaves the end view unset with the "not selected" text;
        // onAllDayCheckBoxClicked and sendUpdateVisitSchedule detect this state through an empty
        // getSelectedUTCDateString.
        if (Util.nullToBlank(endDate).length() == 0) {
            endDateTimeView.setDate(null, getString(isAllDaySchedule ? R.string.input_type_date : R.string.input_type_timestamp), null, getString(R.string.visit_schedule_edit_not_selected), false, true);
        } else if (isAllDaySchedule) {
            Date date = CRMDateTimeUtil.getDateTimeFromString(endDate, getString(R.string.date_format));
            endDateTimeView.setDate(date, getString(R.string.input_type_date), CRMDateTimeUtil.getDateString(date), getString(R.string.visit_schedule_edit_not_selected), false, true);
        } else {
            Date date = CRMDateTimeUtil.getDateTimeFromString(endDate);
            Date localDate = CRMDateTimeUtil.convertFromUTC(date, CRMDateTimeUtil.getCurrentTimeZoneString());
            endDateTimeView.setDate(localDate, getString(R.string.input_type_timestamp), CRMDateTimeUtil.getDateTimeString(localDate), getString(R.string.visit_schedule_edit_not_selected), true, true);
        }

        customerCompanyNameLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_company"));
        customerBranchNameLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_branch"));
        customerBranchAddressLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_visited"));
        customerBranchAddressTextView.setText(Util.nullToBlank(selectedAddress));
        customerListLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_customer"));
        // The list adapters read the selection fields through the activity each time they draw, so
        // after a field changes only notifyDataSetChanged is needed, which updateUI does.
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);

        creatorLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_creator"));
        // The creator is display-only and is not among the parameters sent on save.
        creatorTextView.setText(CRMSystemPropertyUtil.getUserName((String) selectedVisitSchedule.get("CreatedByFirstName"),
                (String) selectedVisitSchedule.get("CreatedByMiddleName"), (String) selectedVisitSchedule.get("CreatedByLastName")));
        participantListLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_participant"));
        participantSettingButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_set_participant"));
        participantListAdapter = new ParticipantListAdapter(this);
        participantList.setAdapter(participantListAdapter);

        purposeLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_purpose"));
        purposeSpinnerAdapter = new PurposeSpinnerAdapter(this);
        purposeSpinner.setAdapter(purposeSpinnerAdapter);
        purposeSpinner.setOnItemSelectedListener(this);

        // The purpose list must exist before the selection below, and notifyDataSetChanged makes
        // the spinner pick up its new size.
        createActionListData();
        purposeSpinnerAdapter.notifyDataSetChanged();

        // Starts on the placeholder, then looks for the schedule's "ReportType" among the purpose
        // Ids. Example: ReportType 3 with Ids [0, 1, 3] selects position 2 and sets the id to 3; a
        // type missing from the list leaves position 0 and id 0, which validate rejects. The loop
        // does not stop at a match, so the last equal Id wins.
        selectedReportTypeID = 0;
        purposeSpinner.setSelection(0);
        int reportTypeID = Util.toNumber(selectedVisitSchedule.get("ReportType"), 0).intValue();
        for (int i = 0; i < actionListData.size(); i++) {
            if (Util.toNumber(actionListData.get(i).get("Id"), -1).intValue() == reportTypeID) {
                purposeSpinner.setSelection(i);
                selectedReportTypeID = reportTypeID;
            }
        }
        contentLabelTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_content"));
        contentEditText.setText(Util.nullToBlank((String) selectedVisitSchedule.get("Content")));

        saveButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_save"));
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == purposeSpinner) {
            // Spinner positions index actionListData directly, because the adapter's getItem
            // returns null.
            selectedReportTypeID = Util.toNumber(actionListData.get(position).get("Id")).intValue();
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * Switches both date views between date and date-time input, then sets each view's current
     * date again so its text is redrawn in the new format.
     */
    public void onAllDayCheckBoxClicked(View view) {
        isAllDaySchedule = allDayCheckBox.isChecked();

        if (isAllDaySchedule) {
            startDateTimeView.setInputType(getString(R.string.input_type_date));
            endDateTimeView.setInputType(getString(R.string.input_type_date));

            startDateTimeView.setSelectedDate(startDateTimeView.getSelectedDate());
            endDateTimeView.setSelectedDate(endDateTimeView.getSelectedDate());
        } else {
            startDateTimeView.setInputType(getString(R.string.input_type_timestamp));
            endDateTimeView.setInputType(getString(R.string.input_type_timestamp));

            startDateTimeView.setSelectedDate(startDateTimeView.getSelectedDate());

            // Going to timed input with no end date copies the start into the end, so finished_at
            // is not sent empty.
            if (endDateTimeView.getSelectedUTCDateString().length() == 0) {
                endDateTimeView.setSelectedDate(startDateTimeView.getSelectedDate());
            } else {
                endDateTimeView.setSelectedDate(endDateTimeView.getSelectedDate());
            }
        }
    }

    public void onSetCustomerCompanyClicked(View view) {
        Intent intent = new Intent(this, S03_08_CustomerSettingActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * Passes the current company UUID and name to the branch picker, null if none is chosen; its
     * result returns as request code 6.
     */
    public void onSetCustomerBranchClicked(View view) {
        Intent intent = new Intent(this, S03_10_CustomerBranchSettingActivity.class);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", selectedCustomerCompanyName);
        startActivityForResult(intent, 6);
    }

    /**
     * updateUI enables this button only when both company and branch UUIDs are set; the picker
     * gets the branch UUID and the current persons list, and its result returns as request code 8.
     */
    public void onSetCustomerClicked(View view) {
        Intent intent = new Intent(this, CRMMultiCustomerPersonsListActivity.class);
        intent.putExtra("com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
        intent.putExtra("com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity.SELECTED_CUSTOMER_LIST", (Serializable) selectedCustomerPersons);
        startActivityForResult(intent, 8);
    }

    /**
     * Hands the current participants to the user picker; its result returns as request code 3.
     */
    public void onSetParticipantClicked(View view) {
        Intent intent = new Intent(this, CRMMultiUserGroupListActivity.class);
        intent.putExtra("com.jalnovan.android.common.CRMMultiUserGroupListActivity.SELECTED_USER_LIST", (Serializable) selectedParticipants);
        startActivityForResult(intent, 3);
    }

    /**
     * validate shows its own alert on failure; otherwise a new task is started and stored in the
     * field that onDestroy cancels.
     */
    public void onSaveClicked(View view) {
        if (!validate()) {
            return;
        }

        updateVisitScheduleTask = new UpdateVisitScheduleTask(this);
        updateVisitScheduleTask.execute();
    }

    /**
     * Builds the spinner data from the archived "actionList.dat" list with a placeholder in front.
     * When the archive yields null, the placeholder is the only choice, so the purpose id stays 0
     * and validate blocks saving.
     */
    private void createActionListData() {
        List<Map<String, ?>> savedList = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("actionList.dat");
        // The placeholder uses the same keys as the archived entries; its Id 0 is the value
        // validate treats as no purpose.
        Map<String, Object> noSelectionInfo = new HashMap<>();
        noSelectionInfo.put("Name", CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
        noSelectionInfo.put("Id", 0);
        noSelectionInfo.put("Color", "");
        noSelectionInfo.put("Sort_Order", 0);

        List<Map<String, ?>> tmp = new ArrayList<>();
        tmp.add(noSelectionInfo);

        if (savedList != null) {
            tmp.addAll(savedList);
        }

        actionListData = tmp;
    }

    /**
     * Draws the purpose spinner rows from actionListData; it holds the activity weakly and
     * dereferences it on each call, so the activity must still be alive while the spinner asks for
     * views.
     */
    private static class PurposeSpinnerAdapter extends BaseAdapter {
        private final WeakReference<S07_04_VisitScheduleEditActivity> activity;

        public PurposeSpinnerAdapter(S07_04_VisitScheduleEditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return Util.nullToEmptyTypeList(activity.get().actionListData).size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so callers read actionListData by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given; the layout params are set on each call so the row fills
         * the spinner's width.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) convertView;

            if (v == null) {
                v = (TextView) LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_spinner_row, activity.get().purposeSpinner, false);
            }

            Map<String, ?> map = activity.get().actionListData.get(position);

            v.setText((String) map.get("Name"));
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            return v;
        }
    }

    /**
     * Lists participants; an empty or null list yields one placeholder row.
     */
    private static class ParticipantListAdapter extends BaseAdapter {
        private final WeakReference<S07_04_VisitScheduleEditActivity> activity;

        public ParticipantListAdapter(S07_04_VisitScheduleEditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            // Example: with no participants the count is 1 and getItem(0) returns null, which
            // getView draws as the "not selected" text; with two participants the count is 2.
            return Util.nullToEmptyTypeList(activity.get().selectedParticipants).size() > 0 ? activity.get().selectedParticipants.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            return Util.nullToEmptyTypeList(activity.get().selectedParticipants).size() > position ?
                    activity.get().selectedParticipants.get(position) :
                    null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shows the name built from the row's map by CRMSystemPropertyUtil.getCustomerName, or the
         * "not selected" text for the null placeholder item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_user_list_row_no_link, activity.get().customerList, false);
            }

            Map<String, ?> item = (Map<String, ?>) getItem(position);

            TextView textView = v.findViewById(R.id.activity_common_user_list_row_no_link_text_user_name);

            if (item == null) {
                textView.setText(activity.get().getString(R.string.visit_schedule_edit_not_selected));
            } else {
                textView.setText(CRMSystemPropertyUtil.getCustomerName(item));
            }

            return v;
        }
    }

    /**
     * Same placeholder scheme as ParticipantListAdapter, over selectedCustomerPersons and with the
     * customer row layout.
     */
    private static class CustomerListAdapter extends BaseAdapter {
        private final WeakReference<S07_04_VisitScheduleEditActivity> activity;

        public CustomerListAdapter(S07_04_VisitScheduleEditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return Util.nullToEmptyTypeList(activity.get().selectedCustomerPersons).size() > 0 ? activity.get().selectedCustomerPersons.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            return Util.nullToEmptyTypeList(activity.get().selectedCustomerPersons).size() > position ?
                    activity.get().selectedCustomerPersons.get(position) :
                    null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_customer_list_row_no_link, activity.get().customerList, false);
            }

            Map<String, ?> item = (Map<String, ?>) getItem(position);

            TextView textView = v.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer);

            if (item == null) {
                textView.setText(activity.get().getString(R.string.visit_schedule_edit_not_selected));
            } else {
                textView.setText(CRMSystemPropertyUtil.getCustomerName(item));
            }

            return v;
        }
    }

    /**
     * Turns the code from sendUpdateVisitSchedule into the task's result. true keeps the session,
     * and hasFailedUpdateVisitSchedule then tells success apart from a shown error; false, for 12
     * and any unlisted code such as 9, makes onPostExecute log out with whatever alert message was
     * set.
     */
    private boolean updateVisitSchedule() {
        log("訪問予定更新開始");
        int result = sendUpdateVisitSchedule();
        switch (result) {
            // Only code 0 leaves the failure flag unset, which lets onPostExecute return
            // RESULT_OK.
            case 0:
                return true;
            // These errors show the alert and keep the screen open
            case 2:
            case 4:
            case 6:
            case 7:
            case 10:
                // This message replaces any server text stored earlier: status 500 with code 1
                // first stores the server's msg, returns 10, and ends up showing this generic
                // message instead.
                setAlertMessage(getString(R.string.visit_schedule_edit_error_update));
                hasFailedUpdateVisitSchedule = true;
                return true;
            // 12 is returned on HTTP 503, after sendUpdateVisitSchedule has set the maintenance
            // logout message.
            case 12:
                hasFailedUpdateVisitSchedule = true;
                return false;
            default:
                hasFailedUpdateVisitSchedule = true;
                return false;
        }
    }

    /**
     * Builds the request, sends it and classifies the outcome: 0 success, 2 no network, 4 still
     * timing out after retries, 6 JSON syntax or IllegalStateException, 7 reply without data, 9
     * other error or non-100 status, 10 status 500 with code 1, 12 HTTP 503. Runs on the task's
     * background thread.
     */
    private int sendUpdateVisitSchedule() {
        CRMRegisterObject registerObject = new CRMRegisterObject();
        // The web-service key follows the all-day flag, and the date parameters chosen below
        // follow the same flag.
        if (isAllDaySchedule) {
            registerObject.setWebServiceKey("ws_modify_schedule_for_all_day");
        } else {
            registerObject.setWebServiceKey("ws_modify_schedule_for_date_time");
        }

        // Only UUIDs are sent; an entry without "CustomerUUID" adds null to the list.
        List<String> customerUUIDList = new ArrayList<>();
        for (Map<String, ?> customer : Util.nullToEmptyTypeList(selectedCustomerPersons)) {
            customerUUIDList.add((String) customer.get("CustomerUUID"));
        }

        List<String> participantsUUIDList = new ArrayList<>();
        for (Map<String, ?> user : Util.nullToEmptyTypeList(selectedParticipants)) {
            participantsUUIDList.add((String) user.get("UserUUID"));
        }

        Map<String, Object> params = new HashMap<>();
        params.put("schedule_uuid", Util.nullToBlank((String) selectedVisitSchedule.get("ScheduleUUID")));
        params.put("title", titleEditText.getText().toString());
        params.put("address", Util.nullToBlank(selectedAddress));
        params.put("lat", selectedAddressLat);
        params.put("lng", selectedAddressLng);
        params.put("customer_uuid[]", customerUUIDList);
        params.put("participant[]", participantsUUIDList);
        params.put("type_id", selectedReportTypeID);
        params.put("content", contentEditText.getText().toString());
        // The branch UUID is sent only when set, so a schedule without a branch omits the key
        // rather than sending a blank.
        if (Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {
            params.put("customer_branch_uuid", selectedCustomerBranchUUID);
        }

        // All-day dates go out as day strings from getSelectedDateString, and end_day is omitted
        // when the end view is unset, tested through its empty UTC string. Timed values go out in
        // UTC, and finished_at is sent even when empty.
        if (isAllDaySchedule) {
            params.put("start_day", startDateTimeView.getSelectedDateString());

            if (endDateTimeView.getSelectedUTCDateString().length() > 0) {
                params.put("end_day", endDateTimeView.getSelectedDateString());
            }
        } else {
            params.put("started_at", startDateTimeView.getSelectedUTCDateString());
            params.put("finished_at", endDateTimeView.getSelectedUTCDateString());
        }

        registerObject.setRequestParams(params);

        // The network check comes after the parameters are built but before any request, so an
        // offline save returns 2 without contacting the server.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        CRMJSONObject jsonObject = connectServer(registerObject);

        // A 503 is checked before any error handling, so maintenance ends the session whatever the
        // error field holds.
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // Resends only while the last attempt ended in a SocketTimeoutException, up to
            // connection_retry_count extra tries. Example: with a count of 3 the request goes out
            // at most four times, and a success on the second try leaves the loop with that reply.
            // The class comparison is exact, so subclasses are not retried.
            for (int retryCount = 0; jsonObject.getError() != null &&
                    jsonObject.getError().getClass() == SocketTimeoutException.class &&
                    retryCount < getResources().getInteger(R.integer.connection_retry_count); retryCount++) {
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount + 1));

                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }
        // Parse failures map to 6, which keeps the screen open with an alert; any other error maps
        // to 9, which logs out.
        if ((jsonObject.getError() != null) && ((jsonObject.getError().getClass() == JsonSyntaxException.class) || (jsonObject.getError().getClass() == IllegalStateException.class))) {
            return 6;
        } else if (jsonObject.getError() != null) {
            return 9;
        }
        // 100 is the only accepted status; otherwise the server's msg is stored as the alert
        // before 10 or 9 is chosen.
        if (jsonObject.getStatus() != 100) {
            setAlertMessage(jsonObject.getMsg());
            if ((jsonObject.getStatus() == 500) && (jsonObject.getCode() == 1)) {
                return 10;
            } else {
                return 9;
            }
        }
        // A reply with an accepted status but null or empty data still counts as a failure, code
        // 7.
        if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
            return 7;
        }
        return 0;
    }

    /**
     * Checks title, title length, visit place and purpose in that order and shows an alert for the
     * first failure only; dates, customers and participants are not checked here.
     */
    private boolean validate() {
        if (titleEditText.getText().toString().length() == 0) {
            setAlertMessage(getString(R.string.visit_schedule_edit_error_title));
            showAlertMessage();
            return false;
        }

        // Example: a title of exactly 256 characters passes; 257 fails, with TITLE_MAX_LENGTH
        // formatted into the message.
        if (titleEditText.getText().toString().length() > TITLE_MAX_LENGTH) {
            setAlertMessage(getString(R.string.visit_schedule_edit_error_excess_title, TITLE_MAX_LENGTH));
            showAlertMessage();
            return false;
        }

        // null counts as blank, so a schedule with no "Address" needs one copied in through the
        // branch address dialog before it can be saved.
        if (Util.nullToBlank(selectedAddress).length() == 0) {
            setAlertMessage(getString(R.string.visit_schedule_edit_error_address));
            showAlertMessage();
            return false;
        }

        if (selectedReportTypeID == 0) {
            setAlertMessage(getString(R.string.visit_schedule_edit_error_purpose));
            showAlertMessage();
            return false;
        }

        return true;
    }

    /**
     * Runs the save off the main thread; it holds the activity weakly and dereferences it in every
     * step, and onDestroy cancels it.
     */
    private static class UpdateVisitScheduleTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S07_04_VisitScheduleEditActivity> activity;

        public UpdateVisitScheduleTask(S07_04_VisitScheduleEditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each attempt so a failure from an earlier save does not block
            // finishing this time.
            activity.get().hasFailedUpdateVisitSchedule = false;
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (!activity.get().updateVisitSchedule()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // false comes from codes 9, 12, any other unlisted code, or an exception; each leads
            // to logout.
            if (!success) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // On true the pending alert is shown; the activity finishes with RESULT_OK only when
            // no failure was flagged, otherwise it stays so the user can try again.
            activity.get().hideProgress();
            activity.get().showAlertMessage();

            if (!activity.get().hasFailedUpdateVisitSchedule) {
                Intent intent = new Intent();
                activity.get().setResult(RESULT_OK, intent);
                activity.get().finish();
            }
        }
    }

    /**
     * Refreshes the company and branch labels, enables the persons button only when both company
     * and branch UUIDs are set, redraws both lists, and offers a differing branch address as the
     * visit place. It reads only the fields, so it can run on every resume.
     */
    private void updateUI() {
        if (Util.nullToBlank(selectedCustomerCompanyUUID).length() > 0) {
            customerCompanyNameTextView.setText(selectedCustomerCompanyName);
        } else {
            customerCompanyNameTextView.setText(getText(R.string.visit_schedule_edit_label_not_selected));
        }

        if (Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {
            customerBranchNameTextView.setText(selectedCustomerBranchName);
        } else {
            customerBranchNameTextView.setText(getText(R.string.visit_schedule_edit_label_not_selected));
        }

        if ((Util.nullToBlank(selectedCustomerCompanyUUID).length() > 0) && (Util.nullToBlank(selectedCustomerBranchUUID).length() > 0)) {
            Util.setEnabled(customerSettingButton, true);
        } else {
            Util.setEnabled(customerSettingButton, false);
        }

        customerListAdapter.notifyDataSetChanged();
        participantListAdapter.notifyDataSetChanged();

        // Example: picking a branch whose address differs from the current visit place makes the
        // next resume ask; OK copies address and coordinates, Cancel keeps the old place.
        // setCancelable(false) means only a button closes the dialog.
        if ((Util.nullToBlank(selectedCustomerBranchAddress).length() > 0) && (!selectedCustomerBranchAddress.equals(selectedAddress))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.visit_schedule_edit_confirm_address_update));
            // Only this path copies the branch address and its lat and lng into the visit-place
            // fields that sendUpdateVisitSchedule sends.
            alertDialog.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    customerBranchAddressTextView.setText(selectedCustomerBranchAddress);
                    selectedAddress = selectedCustomerBranchAddress;
                    selectedAddressLat = selectedCustomerBranchAddressLat;
                    selectedAddressLng = selectedCustomerBranchAddressLng;
                }
            });
            alertDialog.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            alertDialog.create().show();
        }
    }
}
