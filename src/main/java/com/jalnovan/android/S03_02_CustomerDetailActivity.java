package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.android.libraries.maps.CameraUpdate;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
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

public class S03_02_CustomerDetailActivity extends CustomBaseActivity implements
		View.OnTouchListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnChildClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
		AdapterView.OnItemClickListener, OnMapReadyCallback {

	/**
	 * Intent extra that initUI reads into selectedCustomerCompanyUUID; callers opening this screen
	 * put the company UUID under this key.
	 */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID";

	/**
	 * Intent extra that initUI reads into selectedCustomerBranchUUID; this UUID is also compared
	 * with the stored check-in branch to choose the check button state.
	 */
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID";

	/**
	 * Bundle key under which onSaveInstanceState keeps the company UUID so onRestoreInstanceState
	 * can put it back after the activity is recreated.
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_DETAIL_CUSTOMER_COMPANY_UUID";

	/**
	 * Bundle key for the branch UUID, saved and restored together with the company UUID.
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_CUSTOMER_DETAIL_CUSTOMER_BRANCH_UUID";

	/**
	 * Zoom applied once in onMapReady; setCustomerBranchUI later only moves the camera center, so
	 * this zoom level stays.
	 */
	private static final float MAP_DEFAULT_ZOOM = 14.0f;

	/**
	 * Value put into the inherited resendType when a check-in send ends in a resend prompt;
	 * onResendAccepted and onResendCanceled test it to decide whether check-in follow-up must run
	 * or check-in state must be cleared.
	 */
	private static final int RESEND_TYPE_CHECKIN = 1;

	/**
	 * Gets this activity as touch listener so it can scroll on its own inside the page.
	 */
	private ScrollView customerCompanyInfoScrollView;

	/**
	 * Whole company info block; setCustomerBranchUI collapses it to zero height when no labelled
	 * row and no custom item is shown.
	 */
	private LinearLayout customerCompanyInfoLayout;

	private TextView customerCompanyNameText;

	private TextView customerCompanyAddressText;

	/**
	 * URL row; setCustomerBranchUI sets its height to zero when the URL label from the server is
	 * blank.
	 */
	private LinearLayout customerCompanyURLLayout;

	private TextView customerCompanyURLLabelText;

	private TextView customerCompanyURLText;

	/**
	 * E-mail row, collapsed to zero height when its label is blank.
	 */
	private LinearLayout customerCompanyEMailLayout;

	private TextView customerCompanyEMailLabelText;

	private TextView customerCompanyEMailText;

	/**
	 * Phone row, collapsed to zero height when its label is blank.
	 */
	private LinearLayout customerCompanyPhoneLayout;

	private TextView customerCompanyPhoneLabelText;

	private TextView customerCompanyPhoneText;

	/**
	 * FAX row, collapsed to zero height when its label is blank.
	 */
	private LinearLayout customerCompanyFAXLayout;

	private TextView customerCompanyFAXLabelText;

	private TextView customerCompanyFAXText;

	/**
	 * Holds one inflated row per custom item; setCustomerBranchUI empties and refills it on each
	 * call so a reload does not duplicate rows.
	 */
	private LinearLayout customItemLayout;

	/**
	 * Map fragment found in initUI; its map arrives later through onMapReady.
	 */
	private MapFragment mapFragment;

	/**
	 * Null until onMapReady runs; setCustomerBranchUI stops before the camera and marker steps
	 * while it is null, and onMapReady draws them if the branch loaded first.
	 */
	private GoogleMap map;

	/**
	 * The one branch marker; kept so a redraw removes the old marker before adding the new one.
	 */
	private Marker branchMarker;

	/**
	 * Header above the person list; its text comes from the LblCustomerPersonRegistration label.
	 */
	private TextView customerListTextView;

	private ListView customerList;

	private TextView customerHistoryListTextView;

	private Button checkButton;

	/**
	 * History list whose groups are summary rows and whose children are the reports of the one
	 * expanded group.
	 */
	private ExpandableListView customerHistoryList;

	private CustomerListAdapter customerListAdapter;

	private CustomerHistoryListAdapter customerHistoryListAdapter;

	/**
	 * Company UUID from the intent or restored state; sent as a request parameter by all three
	 * loads and passed to the branch edit screen.
	 */
	private String selectedCustomerCompanyUUID;

	/**
	 * Branch UUID from the intent or restored state; sent with every load and compared with the
	 * stored check-in branch UUID by initUI and onCheckButtonClicked.
	 */
	private String selectedCustomerBranchUUID;

	/**
	 * First data row of the branch response, replaced by an empty map at the start of each branch
	 * load; read by the click handlers, check-in parameters and preferences, and passed as a
	 * Serializable extra to the map, edit and check-out screens.
	 */
	private Map<String, ?> customerBranchData;

	/**
	 * Label map from the branch response; setCustomerBranchUI draws nothing while it is null or
	 * empty.
	 */
	private Map<String, ?> customerBranchLabel;

	/**
	 * Custom item lists from the branch response; only the list at index 0 is drawn or passed to
	 * the edit screen.
	 */
	private List<List<CRMCustomItemObject>> customerBranchCustomItems;

	/**
	 * Rows the person list adapter reads; replaced only on the main thread in
	 * LoadCustomerBranchTask.onPostExecute, so the adapter never sees a half-filled list.
	 */
	private List<Map<String, ?>> customerListData;

	/**
	 * Filled by the branch load off the main thread and handed to customerListData in
	 * LoadCustomerBranchTask.onPostExecute.
	 */
	private List<Map<String, ?>> loadedCustomerListData;

	/**
	 * Group rows of the history list, each with Year, Month and Value fields; replaced only on the
	 * main thread.
	 */
	private List<Map<String, ?>> historySummaryData;

	/**
	 * Filled by the summary load off the main thread and handed to historySummaryData in
	 * LoadHistorySummaryTask.onPostExecute.
	 */
	private List<Map<String, ?>> loadedHistorySummaryData;

	/**
	 * Reports for the expanded group, refilled by getHistoryList; every group reports this same
	 * list as its children, which is why onGroupClick keeps only one group open.
	 */
	private List<Map<String, ?>> historyListData;

	/**
	 * Report type ID of the action picked in the action dialog; sent with check-in and stored in
	 * preferences.
	 */
	private int selectedReportTypeID;

	/**
	 * Name of the picked action; shown in the check-in confirmation and stored with the check-in.
	 */
	private String selectedReportTypeName;

	/**
	 * Index of the group whose reports are loaded or loading; Integer.MIN_VALUE means no group is
	 * open.
	 */
	private int selectedSummaryIndex = Integer.MIN_VALUE;

	/**
	 * Task references are kept so onDestroy can cancel whichever of them are still running.
	 */
	private LoadCustomerBranchTask loadCustomerBranchTask;

	private LoadHistorySummaryTask loadHistorySummaryTask;

	private LoadHistoryListTask loadHistoryListTask;

	private RegisterCheckInTask registerCheckInTask;

	private RegisterCheckOutTask registerCheckOutTask;

	/**
	 * Action list dialog built in initUI; the check button shows it when not checked in, and its
	 * list clicks arrive in onItemClick.
	 */
	private AlertDialog actionDialog;

	/**
	 * Set true only after a successful branch load; onResendFinished reloads while it is false,
	 * and onMapReady draws the branch only when it is true.
	 */
	private boolean hasCustomerBranchLoaded = false;

	/**
	 * Set true only after a successful summary load; onResendFinished reloads the history while it
	 * is false.
	 */
	private boolean hasHistoryLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.hasOpenedByURLScheme = false;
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
		// cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
		// so no callback updates this destroyed activity.
		if (loadCustomerBranchTask != null) {
			loadCustomerBranchTask.cancel(true);
		}
		if (loadHistorySummaryTask != null) {
			loadHistorySummaryTask.cancel(true);
		}
		if (loadHistoryListTask != null) {
			loadHistoryListTask.cancel(true);
		}
		if (registerCheckInTask != null) {
			registerCheckInTask.cancel(true);
		}
		if (registerCheckOutTask != null) {
			registerCheckOutTask.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 6 is the one setActionBarRightButton uses for the branch edit screen; on
		// RESULT_OK both the branch and the history are fetched again.
		case 6:
			if (resultCode == RESULT_OK) {
				// Flags are cleared first so onResendFinished and onMapReady treat the data as not
				// loaded until the new loads succeed.
				hasCustomerBranchLoaded = false;
				loadCustomerBranchTask = new LoadCustomerBranchTask(this);
				loadCustomerBranchTask.execute();

				hasHistoryLoaded = false;
				loadHistorySummaryTask = new LoadHistorySummaryTask(this);
				loadHistorySummaryTask.execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the two UUIDs are saved; loaded data is not kept and comes from the server again.
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();
		// Starts only the loads that have not yet succeeded, so a loaded branch or history is not
		// fetched twice.
		if (!hasCustomerBranchLoaded) {
			loadCustomerBranchTask = new LoadCustomerBranchTask(this);
			loadCustomerBranchTask.execute();
		}
		if (!hasHistoryLoaded) {
			loadHistorySummaryTask = new LoadHistorySummaryTask(this);
			loadHistorySummaryTask.execute();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stops the enclosing scroll container from taking the gesture, so the inner scroll view
		// and lists scroll themselves; returning false still lets the touched view handle the
		// event.
		v.getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
		// A tap on an open group only collapses it; onGroupCollapse then clears
		// selectedSummaryIndex.
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
			return true;
		}
		// All other groups are closed because they would show the same shared historyListData as
		// children.
		for (int i = 0; i < historySummaryData.size(); i++) {
			if (i == groupPosition) {
				continue;
			}
			parent.collapseGroup(i);
		}
		// Set after the collapse loop so a collapse callback from that loop cannot reset it to
		// Integer.MIN_VALUE; the group itself is expanded later, in
		// LoadHistoryListTask.onPostExecute, once its reports arrive, and returning true blocks
		// the default expansion.
		selectedSummaryIndex = groupPosition;
		loadHistoryListTask = new LoadHistoryListTask(this);
		loadHistoryListTask.execute();
		return true;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Marks that no group is open.
		selectedSummaryIndex = Integer.MIN_VALUE;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// Only childPosition is needed because the children always belong to the one expanded
		// group.
		final Map<String, ?> data = historyListData.get(childPosition);
		final String historyReportUUID = (String)data.get("ReportUUID");
		final Intent intent = new Intent(S03_02_CustomerDetailActivity.this, S02_05_ReportDetailActivity.class);
		intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", historyReportUUID);
		startActivity(intent);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Handles two lists: the branch's person list, matched by reference, and the action list
		// inside actionDialog, matched by view ID.
		if (adapterView == customerList) {
			final Intent intent = new Intent(S03_02_CustomerDetailActivity.this, S03_04_CustomerPersonDetailActivity.class);
			// A missing CustomerUUID is passed as an empty string rather than null.
			intent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", Util.nullToBlank((String)customerListData.get(position).get("CustomerUUID")));
			startActivity(intent);
		} else if (adapterView.getId() == R.id.activity_common_action_list_dialog_action_list) {
			// The dialog closes before the lookup, so it closes even when no action matches the
			// position.
			actionDialog.dismiss();
			final Map<String, ?> selectedAction = CRMSystemPropertyUtil.getActionData(position);
			// No action for this position: nothing is stored and no check-in starts.
			if (selectedAction == null) {
				return;
			}
			selectedReportTypeID = Util.toNumber(selectedAction.get("Id")).intValue();
			selectedReportTypeName = (String)selectedAction.get("Name");
			// With the check-in alert setting on, the user confirms first; OK starts
			// RegisterCheckInTask and Cancel only closes the dialog, leaving the picked type ID
			// and name in the fields.
			if (CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				final String message = String.format(S03_02_CustomerDetailActivity.this.getString(R.string.alert_checkin_customer),
						Util.nullToBlank((String)customerBranchData.get("CustomerCompanyName")),
						Util.nullToBlank((String)customerBranchData.get("CustomerBranchName")), Util.nullToBlank(selectedReportTypeName));
				builder.setMessage(message);
				builder.setPositiveButton(S03_02_CustomerDetailActivity.this.getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						registerCheckInTask = new RegisterCheckInTask(S03_02_CustomerDetailActivity.this);
						registerCheckInTask.execute();
					}
				});
				builder.setNegativeButton(S03_02_CustomerDetailActivity.this.getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				// Without the alert setting the check-in starts at once.
				registerCheckInTask = new RegisterCheckInTask(this);
				registerCheckInTask.execute();
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// The map has gestures off, so it plays the click sound itself and opens the full map
		// screen instead.
		this.getWindow().getDecorView().playSoundEffect(SoundEffectConstants.CLICK);
		goToMapActivity();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click so the map's default marker handling does not run.
		this.getWindow().getDecorView().playSoundEffect(SoundEffectConstants.CLICK);
		goToMapActivity();
		return true;
	}

	@Override
	protected void initUI() {
		super.initUI();
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_03_02_customer_detail);

		customerCompanyInfoScrollView = (ScrollView)findViewById(R.id.customer_detail_scroll_company_info);

		customerCompanyNameText = (TextView)findViewById(R.id.customer_detail_text_company_name);

		customerCompanyAddressText = (TextView)findViewById(R.id.customer_detail_text_company_address);

		customerCompanyInfoLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_company_info);

		customerCompanyURLLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_company_url);

		customerCompanyURLLabelText = (TextView)findViewById(R.id.customer_detail_text_company_url_label);

		customerCompanyURLText = (TextView)findViewById(R.id.customer_detail_text_company_url);

		customerCompanyEMailLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_company_email);

		customerCompanyEMailLabelText = (TextView)findViewById(R.id.customer_detail_text_company_email_label);

		customerCompanyEMailText = (TextView)findViewById(R.id.customer_detail_text_company_email);

		customerCompanyPhoneLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_company_phone);

		customerCompanyPhoneLabelText = (TextView)findViewById(R.id.customer_detail_text_company_phone_label);

		customerCompanyPhoneText = (TextView)findViewById(R.id.customer_detail_text_company_phone);

		customerCompanyFAXLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_company_fax);

		customerCompanyFAXLabelText = (TextView)findViewById(R.id.customer_detail_text_company_fax_label);

		customerCompanyFAXText = (TextView)findViewById(R.id.customer_detail_text_company_fax);

		customItemLayout = (LinearLayout)findViewById(R.id.customer_detail_layout_custom);

		// The map fragment is found through the fragment manager, not findViewById.
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.customer_detail_fragment_map);

		customerListTextView = (TextView)findViewById(R.id.customer_detail_text_customer);

		customerList = (ListView)findViewById(R.id.customer_detail_list_customer);

		customerHistoryListTextView = (TextView)findViewById(R.id.customer_detail_text_history);

		customerHistoryList = (ExpandableListView)findViewById(R.id.customer_detail_list_history);

		checkButton = (Button)findViewById(R.id.customer_detail_list_button_check);

		// Read here, after the views are wired; onRestoreInstanceState may later replace them with
		// saved values.
		selectedCustomerCompanyUUID =
				getIntent().getStringExtra(S03_02_CustomerDetailActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID);

		selectedCustomerBranchUUID =
			getIntent().getStringExtra(S03_02_CustomerDetailActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID);

		setActionBarTitle(getString(R.string.customer_detail_title,
				CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));

		// The map arrives asynchronously in onMapReady, possibly after or before the branch data.
		mapFragment.getMapAsync(this);

		customerCompanyInfoScrollView.setOnTouchListener(this);

		// Empty views show while the adapters report zero rows, including before the first load.
		customerList.setEmptyView(findViewById(R.id.customer_detail_list_no_customer));

		customerListAdapter = new CustomerListAdapter(this);
		customerList.setAdapter(customerListAdapter);

		customerList.setOnTouchListener(this);

		customerList.setOnItemClickListener(this);

		customerHistoryListTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_history"));

		customerHistoryList.setEmptyView(findViewById(R.id.customer_detail_list_no_history));

		customerHistoryListAdapter = new CustomerHistoryListAdapter(this);
		customerHistoryList.setAdapter(customerHistoryListAdapter);

		customerHistoryList.setOnTouchListener(this);

		customerHistoryList.setOnGroupClickListener(this);

		customerHistoryList.setOnGroupExpandListener(this);

		customerHistoryList.setOnGroupCollapseListener(this);

		customerHistoryList.setOnChildClickListener(this);

		final String checkInLabelString = CRMSystemPropertyUtil.getLabelName("lbl_report_check_in");

		final String checkOutLabelString = CRMSystemPropertyUtil.getLabelName("lbl_report_check_out");

		// Not checked in anywhere: the button offers check-in.
		if (!CRMSystemPropertyUtil.isCheckedIn()) {
			checkButton.setText(checkInLabelString);

			checkButton.setContentDescription(checkInLabelString);

			Util.setEnabled(checkButton, true);
		} else {
			// Defaults to an empty string when no check-in branch was stored, which never equals a
			// non-null branch UUID.
			final String storedCheckInBranchUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", "");

			if (!storedCheckInBranchUUID.equals(selectedCustomerBranchUUID)) {
				// Checked in at another branch: checking in here is not allowed
				checkButton.setText(checkInLabelString);

				checkButton.setContentDescription(checkInLabelString);

				Util.setEnabled(checkButton, false);
			}
			else {
				// Checked in at this branch: the same button now starts check-out.
				checkButton.setText(checkOutLabelString);

				checkButton.setContentDescription(checkOutLabelString);

				Util.setEnabled(checkButton, true);
			}
		}

		// Outside working state the button is disabled whatever the check-in state chose above.
		if (!CRMSystemPropertyUtil.isWorking()) {
			Util.setEnabled(checkButton, false);
		}

		// Built once here and reused for every check-in tap.
		actionDialog = CRMSystemPropertyUtil.createActionListDialog(this);
	}

	@Override
	protected void setActionBarRightButton() {
		// The edit button is set up only when the registration type preference is 1; the default 0
		// and any other value leave the right button untouched.
		final int customerRegistrationType = CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CUSTOMER_REGISTRATION_TYPE", 0);
		if (customerRegistrationType != 1) {
			return;
		}
		final Button rightButton = (Button)findViewById(R.id.common_action_bar_button_right);
		rightButton.setBackgroundResource(R.drawable.ic_edit);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(S03_02_CustomerDetailActivity.this, S03_10_CustomerBranchSettingActivity.class);
				intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
				intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
				// Passes the branch map as loaded; before a load finishes it is null or an empty
				// map.
				intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_DATA", (Serializable)customerBranchData);
				// Only the first custom item list is passed, the same one setCustomerBranchUI
				// draws.
				if ((customerBranchCustomItems != null) && (customerBranchCustomItems.size() > 0)) {
					intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.EDIT_CUSTOMER_BRANCH_CUSTOM_DATA", (Serializable)customerBranchCustomItems.get(0));
				}
				// Request code 6 makes onActivityResult reload the branch and history after a
				// successful edit.
				startActivityForResult(intent, 6);
			}
		});
	}

	@Override
	protected void onResendAccepted(DialogInterface dialog) {
		super.onResendAccepted(dialog);
		// For a check-in it runs the same follow-up as a successful check-in in
		// RegisterCheckInTask.onPostExecute: record the notification location and start the
		// check-out notification service.
		if (resendType == RESEND_TYPE_CHECKIN) {
			setLastNotificationLocation(getCurrentLocation());
			startCheckOutNotificationService();
		}
		dialog.dismiss();
		final String message = getString(R.string.alert_save_operation);
		setAlertMessage(message);
		showAlertMessage();
		goToTop();
	}

	@Override
	protected void onResendCanceled(DialogInterface dialog) {
		super.onResendCanceled(dialog);
		// For a check-in the saved resend operation is dropped and the check-in status cleared,
		// undoing what sendCheckIn wrote before sending.
		if (resendType == RESEND_TYPE_CHECKIN) {
			removeLastResendOperation();
			CRMSystemPropertyUtil.clearCheckInStatus();
		}
		dialog.dismiss();
		final String message = getString(R.string.alert_cancel_operation);
		setAlertMessage(message);
		showAlertMessage();
	}

	public void onCompanyAddressClicked(View view) {
		goToMapActivity();
	}

	public void onCompanyURLClicked(View view) {
		String url = Util.nullToBlank((String)customerBranchData.get("Url"));
		// A blank or missing URL does nothing.
		if (url.length() == 0) {
			return;
		}
		final Intent urlIntent =
				new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// When no app can open the URL, a warning is logged and the screen stays as it is.
		try {
			startActivity(urlIntent);
		} catch (ActivityNotFoundException e) {
			Log.w("S03_02_CustomerDetailActivity", "No activity found to open url", e);
		}
	}

	public void onCompanyEMailTextClicked(View view) {
		final String emailAddress = Util.nullToBlank((String)customerBranchData.get("MailAddress"));
		// A blank or missing address does nothing; otherwise a mailto: URI is built with the
		// English locale so formatting does not depend on the device language.
		if (emailAddress.length() == 0) {
			return;
		}
		final Intent emailIntent =
				new Intent(Intent.ACTION_SENDTO,
						Uri.parse(String.format(Locale.ENGLISH, "mailto:%s", emailAddress)));
		startActivity(emailIntent);
	}

	public void onCompanyPhoneTextClicked(View view) {
		final String phoneNumber = Util.nullToBlank((String)customerBranchData.get("Tel"));
		if (phoneNumber.length() == 0) {
			return;
		}
		// ACTION_CALL dials directly, which needs the CALL_PHONE permission on Android; any
		// exception from startActivity is swallowed and the screen stays as it is.
		try {
			final Intent phoneIntent =
					new Intent(Intent.ACTION_CALL,
							Uri.parse(String.format(Locale.ENGLISH, "tel:%s", phoneNumber)));
			startActivity(phoneIntent);
		} catch (Exception e) {
		}
	}

	public void onCheckButtonClicked(View view) {
		// Not checked in: the action list is shown, and picking an action continues in
		// onItemClick.
		if (!CRMSystemPropertyUtil.isCheckedIn()) {
			if (actionDialog != null) {
				actionDialog.show();
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The window is sized after show() to 80% of the display width and 40% of its
				// height, e.g. a 1080x1920 display gives 864x768 pixels.
				actionDialog.getWindow().setLayout((int)(metrics.widthPixels * 0.8), (int)(metrics.heightPixels * 0.4));
			}
		} else {
			// Checked in: check-out starts only when the stored check-in branch is non-empty and
			// equals this branch; otherwise the click does nothing.
			final String storedBranchUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", "");
			if ((storedBranchUUID.length() > 0) && storedBranchUUID.equals(selectedCustomerBranchUUID)) {
				registerCheckOutTask = new RegisterCheckOutTask(this);
				registerCheckOutTask.execute();
			}
		}
	}

	private void goToMapActivity() {
		final Intent intent = new Intent(S03_02_CustomerDetailActivity.this, S02_04_MapActivity.class);
		// The branch data and labels travel as Serializable extras; before a load they are null or
		// empty maps.
		intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP", (Serializable)customerBranchData);
		intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_LABEL", (Serializable)customerBranchLabel);
		startActivity(intent);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Listeners and settings are set only when a map was delivered.
		if (map != null) {
			UiSettings uiSettings = map.getUiSettings();
			// Gestures are off so the map acts as a static preview; clicks still reach onMapClick
			// and onMarkerClick.
			uiSettings.setAllGesturesEnabled(false);
			uiSettings.setCompassEnabled(false);
			uiSettings.setIndoorLevelPickerEnabled(false);
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(false);
			// Only the zoom is set here; the center comes from the branch coordinates in
			// setCustomerBranchUI.
			CameraUpdate update = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
			map.moveCamera(update);
			map.setOnMapClickListener(this);
			map.setOnMarkerClickListener(this);
			// If the branch loaded before the map was ready, setCustomerBranchUI had stopped at
			// the null map check, so it runs again now to place the camera and marker.
			if (hasCustomerBranchLoaded) {
				setCustomerBranchUI();
			}
		}
	}

	/**
	 * Loads the branch on a worker thread; the WeakReference keeps the task from holding the
	 * activity alive.
	 */
	private static class LoadCustomerBranchTask extends AsyncTask<Void, Void, Boolean>{
		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public LoadCustomerBranchTask(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A false result from loadCustomerBranch and any exception both end in the logout
				// path of onPostExecute.
				if (!activity.get().loadCustomerBranch()) {
					return false;
				}
			} catch (Exception e) {
				activity.get().log(e.getMessage());
				final String message = activity.get().getString(R.string.communication_error_logout);
				activity.get().setAlertMessage(message);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Failure hides progress and logs out with the alert message set during the load.
			if (!result) {
				activity.get().hideProgress();
				activity.get().logoutWithAlertMessage();
				return;
			}
			// The branch views are drawn first, then the staged person list is handed to the
			// adapter field and the list refreshed, then the loaded flag is set; the toast and
			// alert set on the worker thread are shown last.
			activity.get().setCustomerBranchUI();
			activity.get().customerListData = activity.get().loadedCustomerListData;
			activity.get().customerListAdapter.notifyDataSetChanged();
			activity.get().hasCustomerBranchLoaded = true;
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
		}
	}

	// Result codes listed here keep the screen open; any other one leads to logout
	private boolean loadCustomerBranch() {
		log("支店支社データ取得開始");
		// For example a code of 7 (no data) keeps the screen open with empty data, while 9 (other
		// error) and 12 (maintenance, logout message set) return false and lead to logout.
		int result = getCustomerBranch();
		return (result == 0 || result == 7 || result == 8 || result == 4 || result == 2 || result == 6 || result == 10);
	}

	private int getCustomerBranch() {

		// All outputs are reset first so every early return leaves empty results rather than data
		// from the previous load.
		customerBranchData = new HashMap<String, Object>();

		customerBranchLabel = new HashMap<String, Object>();

		customerBranchCustomItems = new ArrayList<List<CRMCustomItemObject>>();

		loadedCustomerListData = new ArrayList<Map<String, ?>>();

		// Without a network no request is sent; code 2 keeps the screen and the bad reception
		// alert is shown.
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			final String message = this.getString(R.string.communication_error_bad_reception);
			setAlertMessage(message);
			return 2;
		}

		final CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_customer_branch");
		final HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("customer_company_uuid", selectedCustomerCompanyUUID);
		requestParams.put("customer_branch_uuid", selectedCustomerBranchUUID);
		registerObject.setRequestParams(requestParams);

		// The checks below read failures from the returned object's HTTP status, error and status
		// fields.
		CRMJSONObject jsonObject = connectServer(registerObject);

		// HTTP 503 means maintenance: no retry, a logout message is set and code 12 leads to
		// logout.
		if (jsonObject.getHTTPStatusCode() == 503) {
			final String message = this.getString(R.string.communication_error_maintenance);
			setLogoutMessage(message);
			return 12;
		}
		// Retries only while the error's class is exactly SocketTimeoutException, up to
		// connection_retry_count extra calls; with a count of 3 the server is called at most 4
		// times.
		int retryCount = 0;
		if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
			while ((jsonObject.getError() != null)
					&& (jsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (retryCount < this.getResources().getInteger(R.integer.connection_retry_count))) {
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				jsonObject = connectServer(registerObject);
			}
			// Still timing out after the retries: an alert is set and code 4 keeps the screen.
			if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
				final String message = CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data);
				setAlertMessage(message);
				return 4;
			}
		}
		// Data is copied before the error and status checks, so a response that has data and also
		// an error status still fills the branch fields.
		if ((jsonObject.getData() != null) && (jsonObject.getData().size() > 0)) {
			customerBranchData  = (Map<String, ?>)jsonObject.getData().get(0);
			customerBranchLabel = jsonObject.getLabel();
			customerBranchCustomItems = jsonObject.getCustomItems();
			// A missing Customers list is treated as empty, and null or empty entries are skipped.
			final List<Map<String, ?>> customerDataList = Util.nullToEmptyTypeList((List<Map<String, ?>>)customerBranchData.get("Customers"));
			for (Map<String, ?> customer: customerDataList) {
				if ((customer != null) && (customer.size() > 0)) {
					loadedCustomerListData.add(customer);
				}
			}
		}
		// JSON parse errors give code 6, which keeps the screen with a data error alert.
		if ((jsonObject.getError() != null)
				&& ((jsonObject.getError().getClass() == JsonSyntaxException.class)
						|| (jsonObject.getError().getClass() == IllegalStateException.class))) {
			final String message = CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data);
			setAlertMessage(message);
			return 6;
		}
		// Any other error gives code 9, which leads to logout.
		if (jsonObject.getError() != null) {
			final String message = this.getString(R.string.communication_error_logout);
			setAlertMessage(message);
			return 9;
		}
		// Non-100 status shows the server message; status 500 with code 1 gives 10 and keeps the
		// screen, any other status gives 9 and logs out.
		if (jsonObject.getStatus() != 100) {
			final String message = jsonObject.getMsg();
			setAlertMessage(message);
			if ((jsonObject.getStatus() == 500) && (jsonObject.getCode() == 1)) {
				return 10;
			}
			return 9;
		}
		// Status 100 with code 1 shows the server message as a toast and keeps the screen with
		// code 8.
		if (jsonObject.getCode() == 1) {
			final String message = jsonObject.getMsg();
			setToastMessage(message);
			return 8;
		}
		// An empty success response gives code 7; a response with data gives 0.
		if ((jsonObject.getData() == null) || (jsonObject.getData().size() == 0)) {
			return 7;
		}
		return 0;
	}

	private void setCustomerBranchUI() {
		// Needs both non-empty data and labels; it is called after the load and again from
		// onMapReady, and does nothing until both exist.
		if ((customerBranchData == null) || (customerBranchData.size() == 0)
			|| (customerBranchLabel == null) || (customerBranchLabel.size() == 0)) {
			return;
		}
		final String customerCompanyName = Util.nullToBlank((String)customerBranchData.get("CustomerCompanyName"));
		final String customerBranchName = Util.nullToBlank((String)customerBranchData.get("CustomerBranchName"));
		final String customerCompanyTitle;
		// The title shows "Company (Branch)" when a branch name exists, otherwise only the company
		// name.
		if (customerBranchName.length() > 0) {
			customerCompanyTitle = String.format(Locale.JAPANESE, "%s (%s)", customerCompanyName, customerBranchName);
		}
		else {
			customerCompanyTitle = customerCompanyName;
		}
		customerCompanyNameText.setText(customerCompanyTitle);

		customerCompanyAddressText.setText(Util.getUnderlinedText((String)customerBranchData.get("Address")));

		// Stays true only when every labelled row is hidden and no custom item exists; then the
		// whole info block is collapsed.
		boolean isEmptyInfo = true;

		customerCompanyURLLabelText.setText(Util.nullToBlank((String)customerBranchLabel.get("LblCustomerBranchUrl")));
		customerCompanyURLText.setText(Util.getUnderlinedText((String)customerBranchData.get("Url")));

		// A row is hidden by its label being blank, not its value, so a labelled row with no value
		// stays visible.
		if (Util.nullToBlank((String)customerCompanyURLLabelText.getText()).length() == 0) {
			customerCompanyURLLayout.getLayoutParams().height = 0;
		} else {
			isEmptyInfo = false;
		}

		customerCompanyEMailLabelText.setText(Util.nullToBlank((String)customerBranchLabel.get("LblCustomerBranchEmail")));
		customerCompanyEMailText.setText(Util.getUnderlinedText((String)customerBranchData.get("MailAddress")));

		if (Util.nullToBlank((String)customerCompanyEMailLabelText.getText()).length() == 0) {
			customerCompanyEMailLayout.getLayoutParams().height = 0;
		} else {
			isEmptyInfo = false;
		}

		customerCompanyPhoneLabelText.setText(Util.nullToBlank((String)customerBranchLabel.get("LblCustomerBranchPhone")));
		customerCompanyPhoneText.setText(Util.getUnderlinedText((String)customerBranchData.get("Tel")));

		if (Util.nullToBlank((String)customerCompanyPhoneLabelText.getText()).length() == 0) {
			customerCompanyPhoneLayout.getLayoutParams().height = 0;
		} else {
			isEmptyInfo = false;
		}

		customerCompanyFAXLabelText.setText(Util.nullToBlank((String)customerBranchLabel.get("LblCustomerBranchFax")));
		// The FAX value is shown as plain text, unlike the underlined URL, e-mail and phone
		// values.
		customerCompanyFAXText.setText(Util.nullToBlank((String)customerBranchData.get("Fax")));

		if (Util.nullToBlank((String)customerCompanyFAXLabelText.getText()).length() == 0) {
			customerCompanyFAXLayout.getLayoutParams().height = 0;
		} else {
			isEmptyInfo = false;
		}

		if (customerBranchCustomItems != null && customerBranchCustomItems.size() > 0) {
			if (customerBranchCustomItems.get(0) != null && customerBranchCustomItems.get(0).size() > 0) {
				isEmptyInfo = false;
				// Old rows are removed so a reload after editing does not add a second set.
				customItemLayout.removeAllViews();
				for (CRMCustomItemObject item : customerBranchCustomItems.get(0)) {
					// Inflated without attaching, set up by setCustomItem, then added to the
					// layout.
					CRMCustomItemBaseView itemView = (CRMCustomItemBaseView)LayoutInflater.from(this).inflate(R.layout.custom_item_table_row, customItemLayout, false);
					setCustomItem(itemView, item);
					customItemLayout.addView(itemView);
				}
			}
		}

		if (isEmptyInfo) {
			customerCompanyInfoLayout.getLayoutParams().height = 0;
		}

		customerListTextView.setText(Util.nullToBlank((String)customerBranchLabel.get("LblCustomerPersonRegistration")));

		// Missing coordinates default to 0, and the values pass through float, which keeps about
		// seven significant digits.
		final double lat = Util.toNumber(customerBranchData.get("Lat"), 0.0f).floatValue();
		final double lng = Util.toNumber(customerBranchData.get("Lng"), 0.0f).floatValue();

		// The text parts are already drawn; the camera and marker wait for onMapReady when the map
		// is not ready yet.
		if (map == null) {
			return;
		}

		final LatLng currentPoint = new LatLng(lat, lng);
		CameraUpdate update = CameraUpdateFactory.newLatLng(currentPoint);
		map.moveCamera(update);

		final String buildingMarkerColor = (String)customerBranchData.get("Color");
		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(currentPoint);
		// The icon is chosen from the branch Color value, with common_building_default passed as
		// the second argument.
		markerOptions.icon(BitmapDescriptorFactory.fromResource(CRMGMapManager.getBuildingMarkerResourceID(buildingMarkerColor, R.drawable.common_building_default)));
		// Removing the previous marker keeps exactly one marker on the map after a reload.
		if (branchMarker != null) {
			branchMarker.remove();
		}
		branchMarker = map.addMarker(markerOptions);
	}

	/**
	 * Loads the month summaries on a worker thread; success and failure handling mirror
	 * LoadCustomerBranchTask.
	 */
	private static class LoadHistorySummaryTask extends AsyncTask<Void, Void, Boolean>{
		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public LoadHistorySummaryTask(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (!activity.get().loadHistorySummary()) {
					return false;
				}
			} catch (Exception e) {
				activity.get().log(e.getMessage());
				final String message = activity.get().getString(R.string.communication_error_logout);
				activity.get().setAlertMessage(message);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				activity.get().hideProgress();
				activity.get().logoutWithAlertMessage();
				return;
			}
			// The staged list becomes the adapter's group data on the main thread, and
			// notifyDataSetChanged redraws the groups.
			activity.get().historySummaryData = activity.get().loadedHistorySummaryData;
			activity.get().customerHistoryListAdapter.notifyDataSetChanged();
			activity.get().hasHistoryLoaded = true;
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
		}
	}

	private boolean loadHistorySummary() {
		log("顧客別対応履歴サマリー取得開始");
		// Uses the same keep-open result codes as loadCustomerBranch.
		int result = getHistorySummary();
		return (result == 0 || result == 7 || result == 8 || result == 4 || result == 2 || result == 6 || result == 10);
	}

	private int getHistorySummary() {

		// Only the staging list is reset, so historySummaryData keeps showing until the new load
		// succeeds.
		loadedHistorySummaryData = new ArrayList<Map<String, ?>>();

		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			final String message = this.getString(R.string.communication_error_bad_reception);
			setAlertMessage(message);
			return 2;
		}

		final CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_report_list_summary_by_customer");
		final HashMap<String, String> requestParams = new HashMap<String, String>();
		// This service takes customer_company and customer_branch as parameter names, unlike the
		// branch service's *_uuid names.
		requestParams.put("customer_company", selectedCustomerCompanyUUID);
		requestParams.put("customer_branch", selectedCustomerBranchUUID);
		registerObject.setRequestParams(requestParams);

		CRMJSONObject jsonObject = connectServer(registerObject);

		if (jsonObject.getHTTPStatusCode() == 503) {
			final String message = this.getString(R.string.communication_error_maintenance);
			setLogoutMessage(message);
			return 12;
		}
		int retryCount = 0;
		if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
			while ((jsonObject.getError() != null)
					&& (jsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (retryCount < this.getResources().getInteger(R.integer.connection_retry_count))) {
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				jsonObject = connectServer(registerObject);
			}
			// A timeout after all retries gives code 4 without setting an alert message here.
			if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
				return 4;
			}
		}
		// Rows are kept in order, skipping null or empty ones, up to max_response_row_number; with
		// a limit of 100 and 150 rows, the first 100 are kept.
		final List<Map<String, ?>> summaryDataList = Util.nullToEmptyTypeList((List<Map<String, ?>>)jsonObject.getData());
		for (Map<String, ?> summary: summaryDataList) {
			if ((summary == null) || (summary.size() <= 0)) {
				continue;
			}
			loadedHistorySummaryData.add(summary);
			if (loadedHistorySummaryData.size() >= this.getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}
		if ((jsonObject.getError() != null)
				&& ((jsonObject.getError().getClass() == JsonSyntaxException.class)
						|| (jsonObject.getError().getClass() == IllegalStateException.class))) {
			// Parse errors give code 6 without an alert message.
			return 6;
		}
		if (jsonObject.getError() != null) {
			final String message = this.getString(R.string.communication_error_logout);
			setAlertMessage(message);
			return 9;
		}
		if (jsonObject.getStatus() != 100) {
			final String message = jsonObject.getMsg();
			setAlertMessage(message);
			if ((jsonObject.getStatus() == 500) && (jsonObject.getCode() == 1)) {
				return 10;
			}
			return 9;
		}
		if (jsonObject.getCode() == 1) {
			final String message = jsonObject.getMsg();
			setToastMessage(message);
			return 8;
		}
		// When the server sent more rows than the limit, the capped list is still shown and a
		// toast names the section and the limit.
		final int maxRowNumber = getResources().getInteger(R.integer.max_response_row_number);
		if ((jsonObject.getData() != null) && (jsonObject.getData().size() > maxRowNumber)) {
			final String message = String.format(getString(R.string.toast_warning_excess_data), getString(R.string.customer_detail_error_summary_data), maxRowNumber);
			setToastMessage(message);
			return 8;
		}
		if ((jsonObject.getData() == null) || (jsonObject.getData().size() == 0)) {
			return 7;
		}
		return 0;
	}

	/**
	 * Loads the reports of the selected month on a worker thread; on success the group opens.
	 */
	private static class LoadHistoryListTask extends AsyncTask<Void, Void, Boolean>{
		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public LoadHistoryListTask(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (!activity.get().loadHistoryList()) {
					return false;
				}
			} catch (Exception e) {
				activity.get().log(e.getMessage());
				final String message = activity.get().getString(R.string.communication_error_logout);
				activity.get().setAlertMessage(message);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				activity.get().hideProgress();
				activity.get().logoutWithAlertMessage();
				return;
			}
			// The group is expanded only now that its reports are in historyListData, and
			// setSelectionFromTop scrolls it to the top of the list.
			activity.get().customerHistoryList.expandGroup(activity.get().selectedSummaryIndex);
			activity.get().customerHistoryList.setSelectionFromTop(activity.get().selectedSummaryIndex, 0);
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
		}
	}

	private boolean loadHistoryList() {
		log("顧客別対応履歴データ取得開始");
		int result = getHistoryList();
		return (result == 0 || result == 7 || result == 8 || result == 4 || result == 2 || result == 6 || result == 10);
	}

	private int getHistoryList() {

		// Written directly from the worker thread, unlike the branch and summary loads, which use
		// staging fields.
		historyListData = new ArrayList<Map<String, ?>>();

		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			final String message = this.getString(R.string.communication_error_bad_reception);
			setAlertMessage(message);
			return 2;
		}

		final CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_get_report_list_by_customer");
		// Year and month come from the summary row at selectedSummaryIndex and default to 0 when
		// missing; they are sent as decimal strings.
		final int year = Util.toNumber(historySummaryData.get(selectedSummaryIndex).get("Year"), 0).intValue();
		final int month = Util.toNumber(historySummaryData.get(selectedSummaryIndex).get("Month"), 0).intValue();
		final HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("customer_company", selectedCustomerCompanyUUID);
		requestParams.put("customer_branch", selectedCustomerBranchUUID);
		requestParams.put("year", Integer.toString(year));
		requestParams.put("month", Integer.toString(month));
		registerObject.setRequestParams(requestParams);

		CRMJSONObject jsonObject = connectServer(registerObject);

		if (jsonObject.getHTTPStatusCode() == 503) {
			final String message = this.getString(R.string.communication_error_maintenance);
			setLogoutMessage(message);
			return 12;
		}
		int retryCount = 0;
		if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
			while ((jsonObject.getError() != null)
					&& (jsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (retryCount < this.getResources().getInteger(R.integer.connection_retry_count))) {
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				jsonObject = connectServer(registerObject);
			}
			if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
				// The timeout and parse error cases set a report data alert before returning, so
				// the user sees why the month stayed closed.
				final String message = CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_report_data);
				setAlertMessage(message);
				return 4;
			}
		}
		final List<Map<String, ?>> historyDataList = Util.nullToEmptyTypeList((List<Map<String, ?>>)jsonObject.getData());
		for (Map<String, ?> history: historyDataList) {
			if ((history == null) || (history.size() <= 0)) {
				continue;
			}
			historyListData.add(history);
			if (historyListData.size() >= this.getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}
		if ((jsonObject.getError() != null)
				&& ((jsonObject.getError().getClass() == JsonSyntaxException.class)
						|| (jsonObject.getError().getClass() == IllegalStateException.class))) {
			final String message = CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_report_data);
			setAlertMessage(message);
			return 6;
		}
		if (jsonObject.getError() != null) {
			final String message = this.getString(R.string.communication_error_logout);
			setAlertMessage(message);
			return 9;
		}
		if (jsonObject.getStatus() != 100) {
			final String message = jsonObject.getMsg();
			setAlertMessage(message);
			if ((jsonObject.getStatus() == 500) && (jsonObject.getCode() == 1)) {
				return 10;
			}
			return 9;
		}
		if (jsonObject.getCode() == 1) {
			final String message = jsonObject.getMsg();
			setToastMessage(message);
			return 8;
		}
		// Same row limit as the summary load: the capped list is shown and a toast warns of excess
		// rows with code 8.
		final int maxRowNumber = getResources().getInteger(R.integer.max_response_row_number);
		if ((jsonObject.getData() != null) && (jsonObject.getData().size() > maxRowNumber)) {
			final String message = String.format(getString(R.string.toast_warning_excess_data), getString(R.string.customer_detail_error_report_data), maxRowNumber);
			setToastMessage(message);
			return 8;
		}
		if ((jsonObject.getData() == null) || (jsonObject.getData().size() == 0)) {
			return 7;
		}
		return 0;
	}

	/**
	 * Reads customerListData from the activity on every call, so replacing that field and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	private static class CustomerListAdapter extends BaseAdapter {

		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public CustomerListAdapter(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		public int getCount() {
			// Reports no rows while the list is null, i.e. before the first successful load.
			return (activity.get().customerListData != null) ? activity.get().customerListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (activity.get().customerListData != null) ? activity.get().customerListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when given, otherwise inflates a new one.
			final View rowView = (convertView != null) ? convertView : LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_customer_list_row, activity.get().customerList, false);
			final Map<String, ?> data = (Map<String, ?>)getItem(position);
			final String jobTitle = Util.nullToBlank((String)data.get("JobTitle"));
			final String jobTitleText;
			// A job title is wrapped in parentheses after the name, e.g. "Name (Manager)"; without
			// one the text is the name and a trailing space.
			if (jobTitle.length() > 0) {
				jobTitleText = String.format(Locale.JAPANESE, "(%s)", jobTitle);
			}
			else {
				jobTitleText = jobTitle;
			}
			final String customerName = CRMSystemPropertyUtil.getCustomerName(data);
			((TextView)rowView.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer)).setText(String.format(Locale.JAPANESE, "%s %s", customerName, jobTitleText));
			return rowView;
		}
	}

	/**
	 * Groups are the month summaries; every group reports historyListData as its children, so only
	 * the expanded group is meant to show them.
	 */
	private static class CustomerHistoryListAdapter extends BaseExpandableListAdapter {

		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public CustomerHistoryListAdapter(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (activity.get().historyListData != null) ? activity.get().historyListData.get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final View rowView = (convertView != null) ? convertView : LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_history_list_row, activity.get().customerHistoryList, false);
			final Map<String, ?> data = (Map<String, ?>)getChild(groupPosition, childPosition);
			// Start and finish times are converted from UTC using each row's own time zone
			// strings.
			final Date startedAtLocalDate =
					CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString((String)data.get("StartedAt")), (String)data.get("StartedAtTZ"));
			final Date finishedAtLocalDate =
					CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString((String)data.get("FinishedAt")), (String)data.get("FinishedAtTZ"));
			((TextView)rowView.findViewById(R.id.common_history_list_text_date)).setText(
					String.format(Locale.JAPANESE, "%s %s \u301c %s %s",
							Util.nullToBlank(CRMDateTimeUtil.getDateString(startedAtLocalDate)),
							Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(startedAtLocalDate)),
							Util.nullToBlank(CRMDateTimeUtil.getDateString(finishedAtLocalDate)),
							Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(finishedAtLocalDate))));
			((TextView)rowView.findViewById(R.id.common_history_list_text_action)).setText(Util.nullToBlank((String)data.get("ReportTypeName")));
			// The action icon is a drawable looked up by name, e.g. ColorId 3 gives common_icon_3;
			// getIdentifier returns 0 when no such drawable exists.
			final String iconName = String.format(Locale.JAPANESE, "common_icon_%d", Util.toNumber(data.get("ColorId")).intValue());
			((ImageView)rowView.findViewById(R.id.common_history_list_image_action)).setBackgroundResource(
					activity.get().getResources().getIdentifier(iconName, "drawable", activity.get().getPackageName()));
			final ImageView photoImageView = (ImageView)rowView.findViewById(R.id.common_history_list_image_photo);
			// INVISIBLE keeps the icon's space so rows stay aligned whether or not a photo exists.
			if (Util.toNumber(data.get("ImageFlag")).intValue() == 1) {
				photoImageView.setVisibility(View.VISIBLE);
			} else {
				photoImageView.setVisibility(View.INVISIBLE);
			}
			final ImageView todoImageView = (ImageView)rowView.findViewById(R.id.common_history_list_image_todo);
			final String toDoUUID = Util.nullToBlank((String)data.get("ToDoUUID"));
			if (toDoUUID.length() > 1) {
				todoImageView.setVisibility(View.VISIBLE);
			} else {
				todoImageView.setVisibility(View.INVISIBLE);
			}
			((TextView)rowView.findViewById(R.id.common_history_list_text_name)).setText(CRMSystemPropertyUtil.getReporterName(data));
			final TextView commentTextView = ((TextView)rowView.findViewById(R.id.common_history_list_text_comment));
			final String comment = (String)data.get("Comment");
			// An empty comment collapses to zero height; a non-empty one resets to WRAP_CONTENT
			// because recycled rows may carry the zero height.
			if ((comment == null) || (comment.length() == 0)) {
				commentTextView.setText("");
				commentTextView.getLayoutParams().height = 0;
			}
			else {
				commentTextView.setText(comment);
				commentTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// groupPosition is ignored; every group reports the size of the shared report list.
			return (activity.get().historyListData != null) ? activity.get().historyListData.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (activity.get().historySummaryData != null) ? activity.get().historySummaryData.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() {
			return (activity.get().historySummaryData != null) ? activity.get().historySummaryData.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final View rowView = (convertView != null) ? convertView : LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_history_list_summary_row, activity.get().customerHistoryList, false);
			final Map<String, ?> data = (Map<String, ?>)getGroup(groupPosition);
			// Group text is "year-month (count)" built from the Year, Month and Value fields, each
			// defaulting to 0.
			final String summaryString = String.format(Locale.JAPANESE, "%d-%d (%d)",
					Util.toNumber(data.get("Year"), 0).intValue(),
					Util.toNumber(data.get("Month"), 0).intValue(),
					Util.toNumber(data.get("Value"), 0).intValue()
					);
			((TextView)rowView).setText(summaryString);
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			// IDs are the positions themselves, which stay stable while the lists are unchanged.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Sends a check-in on a worker thread; onPostExecute chooses between resend prompt, alert, or
	 * the completed check-in path.
	 */
	private static class RegisterCheckInTask extends AsyncTask<Void, Void, Boolean>{

		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public RegisterCheckInTask(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			// The inherited flags are cleared before each run so uploadCheckIn's result alone
			// decides the outcome.
			activity.get().shouldCancelOperation = false;
			activity.get().shouldConfirmResend = false;
			activity.get().resendType = Integer.MIN_VALUE;
			activity.get().startLocationService(100);
			activity.get().showProgress(1);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// uploadCheckIn returns false only for results that should log out; every other
				// result leaves the choice to the flags.
				if (!activity.get().uploadCheckIn()) {
					return false;
				}
			} catch (Exception e) {
				activity.get().log(Util.nullToBlank(e.getMessage()));
				final String message = activity.get().getString(R.string.communication_error_logout);
				activity.get().setAlertMessage(message);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				activity.get().hideProgress();
				activity.get().logoutWithAlertMessage();
				return;
			}
			// On every non-logout path the progress and the location service are stopped before
			// the outcome is handled.
			activity.get().hideProgress();
			activity.get().stopLocationService();
			// Resend wins over cancel; resendType tells onResendAccepted and onResendCanceled that
			// a check-in is pending.
			if (activity.get().shouldConfirmResend) {
				activity.get().resendType = RESEND_TYPE_CHECKIN;
				activity.get().showResendAlertMessage();
			} else if (activity.get().shouldCancelOperation) {
				activity.get().showAlertMessage();
			} else {
				// Completed check-in: the current location is recorded for notifications, the
				// check-out notification service starts, and the screen returns to the top.
				activity.get().setLastNotificationLocation(activity.get().getCurrentLocation());
				activity.get().startCheckOutNotificationService();
				activity.get().goToTop();
			}
		}
	}

	private boolean uploadCheckIn() {
		log("チェックイン送信開始");
		int result = sendCheckIn();
		// Codes 0, 3 and 10 end the operation, with 3 and 10 clearing the check-in status; 2, 4,
		// 5, 6 and 7 keep the saved operation and stored state for a resend prompt; 12 logs out
		// keeping state; 8, 9 and any other code clear the state and log out.
		switch (result) {
		case 0:
			removeLastResendOperation();
			return true;
		case 3:
		case 10:
			shouldCancelOperation = true;
			removeLastResendOperation();
			CRMSystemPropertyUtil.clearCheckInStatus();
			return true;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			shouldConfirmResend = true;
			return true;
		case 12:
			return false;
		case 9:
		case 8:
		default:
			removeLastResendOperation();
			CRMSystemPropertyUtil.clearCheckInStatus();
			return false;
		}
	}

	private int sendCheckIn() {
		final CRMRegisterObject registerObject = new CRMRegisterObject();
		registerObject.setWebServiceKey("ws_check_in_operation");

		final SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();

		boolean isLocationInaccuracy = false;

		Location currentLocation = getCurrentLocation();

		// Falls back to the last known location and marks it as inaccurate; with no location at
		// all the operation is saved and code 3 returns, which uploadCheckIn treats as cancel.
		if (currentLocation == null) {
			currentLocation = getLastKnownLocation();
			if (currentLocation == null) {
				final String message = this.getString(R.string.communication_error_location);
				setAlertMessage(message);
				saveResendOperation(registerObject);
				return 3;
			}

			isLocationInaccuracy = true;
		}

		// The address is looked up from the location and may be null or empty; a blank one is
		// checked only after the state is saved.
		final String address = CRMGMapManager.getCurrentAddress(currentLocation);

		final Date nowDate = new Date();

		final HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("operation_date", CRMDateTimeUtil.getDateTimeString(nowDate));
		requestParams.put("operation_address", Util.nullToBlank(address));
		requestParams.put("operation_lat", Double.toString(currentLocation.getLatitude()));
		requestParams.put("operation_lng", Double.toString(currentLocation.getLongitude()));
		// search_date is the current time converted from UTC into the device time zone, while
		// operation_date is the current time as given.
		requestParams.put("search_date", CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(nowDate, CRMDateTimeUtil.getCurrentTimeZoneString())));
		requestParams.put("report_type", String.valueOf(selectedReportTypeID));
		requestParams.put("report_customer_branch_uuid", Util.nullToBlank((String)customerBranchData.get("CustomerBranchUUID")));
		requestParams.put("operation_msec", Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
		// Sent as 1 when the last known location replaced a current one, otherwise 0.
		requestParams.put("location_inaccuracy_flag", isLocationInaccuracy ? Integer.toString(1) : Integer.toString(0));
		registerObject.setRequestParams(requestParams);

		// These register fields describe the operation for the resend record, including names of
		// the company, branch and action.
		registerObject.setRegisterUTCDate(nowDate);
		registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
		registerObject.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_start)));
		registerObject.setRegisterLocation(currentLocation);
		registerObject.setRegisterAddress(address);
		registerObject.setRegisterActionName(selectedReportTypeName);
		registerObject.setRegisterCustomerCompanyName(Util.nullToBlank((String)customerBranchData.get("CustomerCompanyName")));
		registerObject.setRegisterCustomerBranchName(Util.nullToBlank((String)customerBranchData.get("CustomerBranchName")));

		// Saved before any network step so a failed send can be offered again through the resend
		// flow.
		saveResendOperation(registerObject);

		// Check-in state goes into preferences before sending, so it exists even if the send
		// fails; the report UUID key gets the server's value only on success.
		editor.putString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");
		editor.putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", selectedReportTypeID);
		editor.putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", selectedReportTypeName);
		editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", Util.nullToBlank((String)customerBranchData.get("CustomerCompanyUUID")));
		editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME", Util.nullToBlank((String)customerBranchData.get("CustomerCompanyName")));
		editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", Util.nullToBlank((String)customerBranchData.get("CustomerBranchUUID")));
		editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME", Util.nullToBlank((String)customerBranchData.get("CustomerBranchName")));
		editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA", Util.convertMapToJson(customerBranchData));
		editor.putString("SPKEY_CHECK_IN_ADDRESS", address);
		editor.putString("SPKEY_CHECK_IN_SCHEDULE_UUID", "UDVALUE_CHECK_IN_SCHEDULE_UUID_DUMMY");
		editor.apply();

		// A missing address gives code 5 before any request, which leads to a resend prompt.
		if ((address == null) || (address.length() == 0)) {
			return 5;
		}

		// No network gives code 2, also a resend prompt; the saved state stays.
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			return 2;
		}

		CRMJSONObject jsonObject = connectServer(registerObject);

		// Maintenance (HTTP 503) sets a logout message and returns 12 without retrying.
		if (jsonObject.getHTTPStatusCode() == 503) {
			final String message = this.getString(R.string.communication_error_maintenance);
			setLogoutMessage(message);
			return 12;
		}
		// Timeouts are retried as in the loads; still timing out gives code 4, a resend prompt.
		int retryCount = 0;
		if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
			while ((jsonObject.getError() != null)
					&& (jsonObject.getError().getClass() == SocketTimeoutException.class)
					&& (retryCount < this.getResources().getInteger(R.integer.connection_retry_count))) {
				retryCount++;
				log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
				jsonObject = connectServer(registerObject);
			}
			if ((jsonObject.getError() != null) && (jsonObject.getError().getClass() == SocketTimeoutException.class)) {
				return 4;
			}
		}
		// Parse errors give code 6 (resend prompt); other errors give 9 (logout).
		if ((jsonObject.getError() != null)
				&& ((jsonObject.getError().getClass() == JsonSyntaxException.class)
						|| (jsonObject.getError().getClass() == IllegalStateException.class))) {
			return 6;
		}
		if (jsonObject.getError() != null) {
			final String message = this.getString(R.string.communication_error_logout);
			setAlertMessage(message);
			return 9;
		}
		// Status 500 with code 1 gives 10, which cancels the check-in and clears its status; any
		// other non-100 status gives 9.
		if (jsonObject.getStatus() != 100) {
			final String message = jsonObject.getMsg();
			setAlertMessage(message);
			if ((jsonObject.getStatus() == 500) && (jsonObject.getCode() == 1)) {
				return 10;
			}
			return 9;
		}
		// A success response without data gives code 7, a resend prompt.
		if ((jsonObject.getData() == null) || (jsonObject.getData().size() == 0)) {
			return 7;
		}
		// The first row's ReportUUID becomes both the current and the last report UUID.
		final String reportUUID =
			(String)((Map<String, String>) jsonObject.getData().get(0)).get("ReportUUID");
		editor.putString("SPKEY_REPORT_UUID", reportUUID);
		editor.putString("SPKEY_LAST_REPORT_UUID", reportUUID);
		editor.apply();
		return 0;
	}

	/**
	 * Reads the current location on a worker thread, then opens the first check-out screen with
	 * the stored check-in details.
	 */
	private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Location> {
		private final WeakReference<S03_02_CustomerDetailActivity> activity;

		public RegisterCheckOutTask(S03_02_CustomerDetailActivity activity) {
			this.activity = new WeakReference<S03_02_CustomerDetailActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			// Starts the location service so doInBackground can read a current location.
			activity.get().showProgress(0);
			activity.get().startLocationService(100);
		}

		@Override
		protected Location doInBackground(Void... params) {
			// Reads the location once; it may be null when none is available yet.
			Location location = activity.get().getCurrentLocation();
			return location;
		}

		@Override
		protected void onPostExecute(Location location) {
			// The report type comes from the check-in stored in preferences, the company and
			// branch from the loaded branch data.
			final Intent intent = new Intent(activity.get(), S02_07_CheckOut1Activity.class);
			final int storedReportTypeID =
				CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 0);
			final String storedReportTypeName =
				CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", null);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", storedReportTypeID);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME", storedReportTypeName);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID",
					Util.nullToBlank((String)activity.get().customerBranchData.get("CustomerCompanyUUID")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME",
					Util.nullToBlank((String)activity.get().customerBranchData.get("CustomerCompanyName")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID",
					Util.nullToBlank((String)activity.get().customerBranchData.get("CustomerBranchUUID")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME",
					Util.nullToBlank((String)activity.get().customerBranchData.get("CustomerBranchName")));
			// With check-out location type 0 a location is required: without one an alert is
			// shown, the location service stops, and check-out does not open.
			if ((CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0)
					&& (location == null)) {
				final String message = activity.get().getString(R.string.communication_error_location);
				activity.get().setAlertMessage(message);
				activity.get().hideProgress();
				activity.get().showAlertMessage();
				activity.get().stopLocationService();
				return;
			}
			// For other location types the location is passed even when null; Location is
			// Parcelable so it fits an intent extra.
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION", location);
			activity.get().hideProgress();
			activity.get().startActivity(intent);
		}
	}

}
