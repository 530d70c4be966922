/*
 * Shows one customer's report history: a header with the customer's name and underlined address, a
 * map locked against gestures with a marker at the customer's position, and an expandable list
 * with one group per month and one child per report. After onResendFinished,
 * LoadHistorySummaryTask fetches the monthly summaries; tapping a group runs LoadHistoryListTask
 * for that month, which then expands the group and scrolls it to the top. The two fetch methods
 * return numeric result codes that the load methods sort into continue or log out with an alert.
 * Children of the open group come from the single historyData list, so opening a group first
 * collapses the others. Taps on the map, the marker or the address open the map screen; a report
 * opens the report detail; the action bar's right button opens the customer detail.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the list, map-click and map-ready listener interfaces itself, so initUI and
 * onMapReady register this activity as every callback target.
 */
public class S02_06_CustomerHistoryActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	// Intentでセットする定数
	public static final String EXTRA_KEY_CUSTOMER_DATA = "com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_DATA";
	public static final String EXTRA_KEY_CUSTOMER_LABEL = "com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_LABEL";
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_COMPANY_UUID";
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_BRANCH_UUID";

	/**
	 * Bundle keys for the customer map, label map and the two UUIDs, so they survive the activity
	 * being recreated.
	 */
	private static final String SAVE_STATE_KEY_CUSTOMER_DATA   = "SAVE_STATE_KEY_CUSTOMER_HISTORY_CUSTOMER_DATA";
	private static final String SAVE_STATE_KEY_CUSTOMER_LABEL  = "SAVE_STATE_KEY_CUSTOMER_HISTORY_CUSTOMER_LABEL";
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_HISTORY_CUSTOMER_COMPANY_UUID";
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID  = "SAVE_STATE_KEY_CUSTOMER_HISTORY_CUSTOMER_BRANCH_UUID";

	/**
	 * Zoom level applied before the camera is centred on the customer in onMapReady.
	 */
	private static final float MAP_DEFAULT_ZOOM = 14.0f;

	/**
	 * Fetches the month summaries off the UI thread and then swaps them into the adapter; started
	 * from onResendFinished.
	 */
	private class LoadHistorySummaryTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgress(0);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// False means getHistorySummary returned a code outside the accepted set, which
				// onPostExecute turns into a logout.
				if (!loadHistorySummary()) {
					return false;
				}
			} catch (Exception e) {
				// Any exception from the network call or from parsing is logged and treated like a
				// failed result, with the logout alert queued.
				log(e.getMessage());
				setAlertMessage(getString(R.string.communication_error_logout));
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The loaded list is swapped in before success is checked, so rows kept before a
			// failure are handed to the adapter too.
			customerHistoryData = loadedSummaryData;
			customerHistoryListAdapter.notifyDataSetChanged();
			if (!success) {
				hideProgress();
				// Failure ends the screen through a logout that shows the queued alert message.
				logoutWithAlertMessage();
				return;
			}
			customerHistoryListAdapter.notifyDataSetChanged();
			// Set only on success, so a later onResendFinished will not fetch the summaries again;
			// after a failure it would.
			hasHistoryLoaded = true;

			hideProgress();
			// Shows any toast or alert text queued during the background fetch, for example the
			// too-many-rows warning behind result code 8.
			showToastMessage();
			showAlertMessage();
		}
	}

	/**
	 * Fetches the reports for the month at selectedSummaryIndex into historyData, then opens that
	 * group; started from onGroupClick.
	 */
	private class LoadHistoryListTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgress(0);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (!loadHistoryList()) {
					return false;
				}
			} catch (Exception e) {
				log(e.getMessage());
				setAlertMessage(getString(R.string.communication_error_logout));
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				hideProgress();
				logoutWithAlertMessage();
				return;
			}
			// 選択された行を表示し、リストの先頭に
			customerHistoryList.expandGroup(selectedSummaryIndex);
			// Scrolls so the newly expanded group sits at the very top of the list, with an offset
			// of 0 pixels.
			customerHistoryList.setSelectionFromTop(selectedSummaryIndex, 0);

			hideProgress();
			showToastMessage();
			showAlertMessage();
		}
	}

	/**
	 * Groups are the month summaries in customerHistoryData; children are read from historyData,
	 * which holds only the reports of the last month fetched.
	 */
	private class CustomerHistoryListAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return (customerHistoryData != null)? customerHistoryData.size() : 0;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			// groupPosition is ignored: every group reports the size of historyData, which is why
			// only one group may be expanded at a time.
			return (historyData != null)? historyData.size() : 0;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return (customerHistoryData != null)? customerHistoryData.get(groupPosition) : null;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (historyData != null)? historyData.get(childPosition) : null;
		}
		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions; hasStableIds returns true on that basis.
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates without attaching to the parent, because the list adds the row itself;
				// recycled views skip this step.
				convertView = LayoutInflater.from(S02_06_CustomerHistoryActivity.this).inflate(R.layout.activity_common_history_list_summary_row, customerHistoryList, false);
			}
			Map<String, ?> properties = (Map<String, ?>)getGroup(groupPosition);

			// Missing or non-numeric Year, Month or Value fall back to 0, so a summary map with no
			// keys is shown as "0-0 (0)".
			String summaryText = String.format(Locale.JAPANESE, "%d-%d (%d)", Util.toNumber(properties.get("Year"), Integer.valueOf(0)).intValue(),  Util.toNumber(properties.get("Month"), Integer.valueOf(0)).intValue(), Util.toNumber(properties.get("Value"), Integer.valueOf(0)).intValue());
			// The summary row layout's root is used directly as the TextView, with no findViewById
			// lookup.
			TextView text = (TextView)convertView;
			text.setText(summaryText);
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(S02_06_CustomerHistoryActivity.this).inflate(R.layout.activity_common_history_list_row, customerHistoryList, false);
			}

			Map<String, ?> properties = (Map<String, ?>)getChild(groupPosition, childPosition);

			// Start and finish times are parsed as UTC and then shifted by the time zone stored
			// beside each one, StartedAtTZ and FinishedAtTZ.
			Date utcStartedAt = CRMDateTimeUtil.getDateTimeFromString((String)properties.get("StartedAt"));
			Date startedAt = CRMDateTimeUtil.convertFromUTC(utcStartedAt, (String)properties.get("StartedAtTZ"));
			Date utcFinishedAt =CRMDateTimeUtil.getDateTimeFromString((String)properties.get("FinishedAt"));
			Date finishedAt =CRMDateTimeUtil.convertFromUTC(utcFinishedAt, (String)properties.get("FinishedAtTZ"));

			TextView dateText = (TextView)convertView.findViewById(R.id.common_history_list_text_date);
			dateText.setText(String.format(Locale.JAPANESE, "%s %s \u301c %s %s", Util.nullToBlank(CRMDateTimeUtil.getDateString(startedAt)), Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(startedAt)), Util.nullToBlank(CRMDateTimeUtil.getDateString(finishedAt)), Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(finishedAt))));

			TextView actionText = (TextView)convertView.findViewById(R.id.common_history_list_text_action);
			actionText.setText(Util.nullToBlank((String)properties.get("ReportTypeName")));

			// Builds the drawable name from ColorId: ColorId 3 gives "common_icon_3", which
			// getIdentifier looks up in this package; a name with no drawable gives id 0, and
			// setBackgroundResource(0) clears the background.
			String imageResourceName = String.format(Locale.JAPANESE, "common_icon_%d", Util.toNumber(properties.get("ColorId")).intValue());
			ImageView actionImage = (ImageView)convertView.findViewById(R.id.common_history_list_image_action);
			actionImage.setBackgroundResource(getResources().getIdentifier(imageResourceName, "drawable", getPackageName()));

			ImageView photoImage = (ImageView)convertView.findViewById(R.id.common_history_list_image_photo);
			// Visibility is set in both branches because convertView may be a recycled row still
			// showing the previous report's icons.
			if (Util.toNumber(properties.get("ImageFlag")).intValue() == 1) {
				photoImage.setVisibility(View.VISIBLE);
			} else {
				photoImage.setVisibility(View.INVISIBLE);
			}

			ImageView todoImage = (ImageView)convertView.findViewById(R.id.common_history_list_image_todo);
			if (Util.nullToBlank((String)properties.get("ToDoUUID")).length() > 1) {
				todoImage.setVisibility(View.VISIBLE);
			} else {
				todoImage.setVisibility(View.INVISIBLE);
			}

			TextView nameText = (TextView)convertView.findViewById(R.id.common_history_list_text_name);
			nameText.setText(CRMSystemPropertyUtil.getReporterName(properties));

			TextView commentText = (TextView)convertView.findViewById(R.id.common_history_list_text_comment);
			String comment = (String)properties.get("Comment");
			// An empty comment sets the height to 0 so the row shrinks; the else branch has to
			// restore WRAP_CONTENT because a recycled row may still have height 0.
			if (comment == null || comment.length() == 0) {
				commentText.setText("");
				commentText.getLayoutParams().height = 0;
			} else {
				commentText.setText(comment);
				commentText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private Map<String, ?> selectedCustomerData, selectedCustomerLabel;
	private String selectedCustomerCompanyUUID, selectedCustomerBranchUUID;

	private LoadHistorySummaryTask loadDataTask;
	private LoadHistoryListTask loadHistoryListTask;
	private boolean hasHistoryLoaded = false;

	private TextView customerCompanyNameText;
	private TextView customerCompanyAddressText;

	private MapFragment mapFragment;
	private GoogleMap map;

	private TextView customerHistoryListTextView;
	private ExpandableListView customerHistoryList;

	private List<Map<String, ?>> customerHistoryData;
	private List<Map<String, ?>> loadedSummaryData;
	private int selectedSummaryIndex = Integer.MIN_VALUE;
	private List<Map<String, ?>> historyData;
	private CustomerHistoryListAdapter customerHistoryListAdapter;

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
		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
		if (loadHistoryListTask != null) {
			loadHistoryListTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The maps are cast to Serializable, so they must be Serializable at runtime or this cast
		// throws ClassCastException.
		outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_DATA, (Serializable)selectedCustomerData);
		outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL, (Serializable)selectedCustomerLabel);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedCustomerData = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_DATA);
		selectedCustomerLabel = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL);
		selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();
		// Loads the summaries only until one load has succeeded; each later call after that does
		// nothing here.
		if (!hasHistoryLoaded) {
			loadDataTask = new LoadHistorySummaryTask();
			loadDataTask.execute();
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Tapping an open group just collapses it. Tapping a closed one collapses all others,
		// records the index and starts the fetch; the group is expanded only when the fetch
		// finishes.
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			for (int i = 0; i < customerHistoryData.size(); i++) {
				if (i != groupPosition) {
					parent.collapseGroup(i);
				}
			}
			// Must follow the collapse loop: each collapseGroup call can fire onGroupCollapse,
			// which resets selectedSummaryIndex, so setting it earlier could lose the value.
			selectedSummaryIndex = groupPosition;
			loadHistoryListTask = new LoadHistoryListTask();
			loadHistoryListTask.execute();
		}
		// Returning true consumes the click, so the list does not expand the group itself before
		// its reports are loaded.
		return true;
	}
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Integer.MIN_VALUE marks that no month is selected; this also runs for groups collapsed
		// inside onGroupClick.
		selectedSummaryIndex = Integer.MIN_VALUE;
	}
	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// The child is read from historyData by childPosition alone, matching how the adapter
		// serves children of the open group.
		Map<String, ?> properties = this.historyData.get(childPosition);
		String selectedReportUUID = (String)properties.get("ReportUUID");

		Intent intent = new Intent(this, S02_05_ReportDetailActivity.class);
		// Extra key under which the report detail screen receives the ReportUUID.
		intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", selectedReportUUID);
		this.startActivity(intent);
		return true;
	}

	@Override
	public void onMapClick(LatLng position) {
		// クリック音を鳴らす
		View decorView = getWindow().getDecorView();
		// Plays the standard click sound before leaving for the map screen.
		decorView.playSoundEffect(SoundEffectConstants.CLICK);

		goToMapActivity();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// クリック音を鳴らす
		View decorView = getWindow().getDecorView();
		decorView.playSoundEffect(SoundEffectConstants.CLICK);

		goToMapActivity();

		// Returning true consumes the marker tap, so the map does not run its default marker
		// handling, such as opening an info window or moving the camera.
		return true;
	}

	@Override
	protected void initUI() {
		super.initUI();
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.activity_02_06_customer_history);

		// 訪問先情報部分のUI要素
		customerCompanyNameText = (TextView)findViewById(R.id.customer_history_text_company_name);
		customerCompanyAddressText = (TextView)findViewById(R.id.customer_history_text_company_address);

		// 会社住所部分のUI要素
		mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.customer_history_fragment_map);

		// 履歴一覧部分のUI要素
		customerHistoryListTextView = (TextView)findViewById(R.id.customer_history_list_label);
		customerHistoryList = (ExpandableListView)findViewById(R.id.customer_history_list_history);

		// Intentデータを取得
		this.selectedCustomerData = (Map<String, ?>)this.getIntent().getSerializableExtra(S02_06_CustomerHistoryActivity.EXTRA_KEY_CUSTOMER_DATA);
		// selectedCustomerData is used without a null check a few lines below, so the caller must
		// supply the EXTRA_KEY_CUSTOMER_DATA extra.
		this.selectedCustomerLabel = (Map<String, ?>)this.getIntent().getSerializableExtra(S02_06_CustomerHistoryActivity.EXTRA_KEY_CUSTOMER_LABEL);
		this.selectedCustomerCompanyUUID = this.getIntent().getStringExtra(S02_06_CustomerHistoryActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID);
		this.selectedCustomerBranchUUID = this.getIntent().getStringExtra(S02_06_CustomerHistoryActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID);

		// タイトル設定
		setActionBarTitle(CRMSystemPropertyUtil.getLabelName("lbl_cmn_history"));

		// 訪問先情報をUIに入れる
		String customerCompanyName = Util.nullToBlank((String)selectedCustomerData.get("CustomerCompanyName"));
		String customerBranchName = Util.nullToBlank((String)selectedCustomerData.get("CustomerBranchName"));
		// A branch name adds a bracketed suffix, e.g. company "A" and branch "B" give "A (B)"; a
		// missing or empty branch shows the company alone.
		String customerName = (customerBranchName.length() > 0)? String.format(Locale.JAPANESE, "%s (%s)", customerCompanyName, customerBranchName) : customerCompanyName;
		customerCompanyNameText.setText(customerName);
		// Underlined to show it can be tapped; the tap goes to onCompanyAddressTextClicked.
		customerCompanyAddressText.setText(Util.getUnderlinedText((String)selectedCustomerData.get("Address")));

		// 地図
		mapFragment.getMapAsync(this);

		// 訪問履歴表示のUI要素
		customerHistoryListTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_history"));
		// The "no history" view shows whenever the adapter has no groups, which includes before
		// the first load completes.
		customerHistoryList.setEmptyView(findViewById(R.id.customer_history_list_no_history));
		customerHistoryListAdapter = new CustomerHistoryListAdapter();
		customerHistoryList.setAdapter(customerHistoryListAdapter);
		// All four list callbacks go to this activity; group clicks drive the fetch-then-expand
		// flow.
		customerHistoryList.setOnGroupClickListener(this);
		customerHistoryList.setOnGroupExpandListener(this);
		customerHistoryList.setOnGroupCollapseListener(this);
		customerHistoryList.setOnChildClickListener(this);
	}

	@Override
	protected void setActionBarRightButton() {
		// Show the right button
		Button actionBarRightButton = (Button)findViewById(R.id.common_action_bar_button_right);
		// Replaces the base right button's look and action with a link to the customer detail
		// screen for the same company and branch UUIDs.
		actionBarRightButton.setBackgroundResource(R.drawable.ic_history_about);
		actionBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S02_06_CustomerHistoryActivity.this, S03_02_CustomerDetailActivity.class);
				// Extra keys under which the customer detail screen receives the two UUIDs.
				intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
				intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
				S02_06_CustomerHistoryActivity.this.startActivity(intent);
			}
		});
	}

	// ----------------------------------------------------------------------
	// UI Event Listeners
	// ----------------------------------------------------------------------

	// 会社住所テキストタップ時（地図画面に遷移）
	public void onCompanyAddressTextClicked(View view) {
		goToMapActivity();
	}

	// E-Mailアドレステキストタップ時
	public void onCompanyEMailTextClicked(View view) {
		// A missing or empty MailAddress leaves the tap without effect.
		String mailTo = Util.nullToBlank((String)this.selectedCustomerData.get("MailAddress"));
		if (mailTo.length() == 0) {
			return;
		}

		// ACTION_SENDTO with a mailto: URI opens a mail app addressed to the customer.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH, "mailto:%s", mailTo)));
		this.startActivity(intent);
	}

	// 電話番号テキストタップ時
	public void onCompanyPhoneTextClicked(View view) {
		String tel = Util.nullToBlank((String)this.selectedCustomerData.get("Tel"));
		if (tel.length() == 0) {
			return;
		}

		// ACTION_CALL dials straight away; any exception from starting it, such as a missing call
		// permission, is ignored and the tap does nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format(Locale.ENGLISH, "tel:%s", tel)));
			this.startActivity(intent);
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------

	private void goToMapActivity() {
		// 地図画面に遷移
		Intent intent = new Intent(this, S02_04_MapActivity.class);
		// Passes the whole customer map and label map to the map screen, so both must be
		// Serializable.
		intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP", (Serializable)this.selectedCustomerData);
		intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_LABEL", (Serializable)this.selectedCustomerLabel);
		this.startActivity(intent);
	}

	private boolean loadHistorySummary() {
		log("顧客別対応履歴サマリー取得開始");
		int result = getHistorySummary();
		// Codes 0, 2, 4, 6, 7, 8 and 10 let the screen continue; any other code, such as 9 or 12,
		// makes the task log the user out.
		if (result != 0 && result != 7 && result != 8 && result != 4 && result != 2 && result != 6 && result != 10) {
			return false;
		}
		return true;
	}

	private int getHistorySummary() {	
		// 結果一覧を空に
		loadedSummaryData = new ArrayList<Map<String, ?>>();

		// With no network the list stays empty and code 2 is returned, so the screen stays open
		// and shows the reception alert.
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			// 通信できなければ処理終了
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		CRMRegisterObject ro = new CRMRegisterObject();
		// Web service key for the per-month summary list of one customer company and branch.
		ro.setWebServiceKey("ws_get_report_list_summary_by_customer");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customer_company", this.selectedCustomerCompanyUUID);
		params.put("customer_branch", this.selectedCustomerBranchUUID);
		ro.setRequestParams(params);

		// Runs on the AsyncTask background thread, as connectServer does a blocking request.
		CRMJSONObject res = connectServer(ro);

		// HTTP 503 sets a maintenance logout message and returns code 12, which leads to logout.
		if (res.getHTTPStatusCode() == 503) {
			// サーバーがHTTPステータスコード503を返した場合
			// メンテナンス中のメッセージを設定し、ログアウト
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		} else if (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
			// サーバーとの通信でタイムアウトが発生した場合
			int count = 0;
			while (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
				// Retries only on SocketTimeoutException: with a retry count of 3 there are at
				// most 3 more requests after the first, and a response without a timeout error
				// ends the loop early.
				if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
					break;
				}
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count));

				// リトライ
				res = connectServer(ro);
			}
			// A timeout that is still there after the retries returns code 4, which keeps the
			// screen open.
			if (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
				// 通信エラー
				return 4;
			}
		}

		List<Map<String, ?>> responseData = Util.nullToEmptyTypeList(res.getData());
		// Rows are copied from the last response, after any retry, before the status checks below,
		// so an error response that still carries data fills the list. Null or empty maps are
		// dropped, and at most max_response_row_number rows are kept.
		for (Map<String, ?> map: responseData) {
			// 空アイテムは格納しない
			if (map == null || map.size() <= 0) {
				continue;
			}
			loadedSummaryData.add(map);
			if (loadedSummaryData.size() >= this.getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}

		// Error classes are compared for exact equality, so subclasses of these exceptions fall
		// through to the general error branch and code 9.
		if (res.getError() != null && (res.getError().getClass() == com.google.gson.JsonSyntaxException.class || res.getError().getClass() == java.lang.IllegalStateException.class)) {
			// 通信エラー
			return 6;
		}
		if (res.getError() != null) {
			// 通信時にエラーが発生した場合
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}
		// Status 100 is the success status; any other status queues the server's message as an
		// alert and returns 9, or 10 when the status is 500 and the code is 1.
		if (res.getStatus() != 100) {
			// サーバーがエラーを返した場合
			setAlertMessage(res.getMsg());

			// ステータス500かつコード1の場合
			if (res.getStatus() == 500 && res.getCode() == 1) return 10;

			return 9;
		}
		// Code 1 with status 100 is a soft error: the message becomes a toast and result 8 keeps
		// the screen open.
		if (res.getCode() == 1) {
			// エラーコードが返った場合
			setToastMessage(res.getMsg());
			return 8;
		}
		// Compares the full server row count, not the kept rows: with a limit of 100 and 150 rows
		// returned, 100 are shown and a toast warns of the excess.
		if (res.getData() != null && res.getData().size() > this.getResources().getInteger(R.integer.max_response_row_number)) {
			setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.customer_history_error_summary_data), getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		}
		// Only a non-empty data list gives code 0; empty or null data gives code 7, and the empty
		// view is shown.
		if (res.getData() != null && res.getData().size() != 0) {
			return 0;
		}
		return 7;
	}

	private boolean loadHistoryList() {
		log("顧客別対応履歴データ取得開始");
		int result = getHistoryList();
		if (result != 0 && result != 7 && result != 8 && result != 4 && result != 2 && result != 6 && result != 10) {
			return false;
		}
		return true;
	}

	/**
	 * Same flow and codes as getHistorySummary, but for one month's reports, and it also queues
	 * report-specific alerts on timeout and parse errors.
	 */
	private int getHistoryList() {
		// 結果一覧を空に
		historyData = new ArrayList<Map<String, ?>>();

		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			// 通信できなければ処理終了
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		CRMRegisterObject ro = new CRMRegisterObject();
		ro.setWebServiceKey("ws_get_report_list_by_customer");

		// Year and month come from the summary row the user tapped; missing values are sent as
		// "0".
		int year = Util.toNumber(customerHistoryData.get(this.selectedSummaryIndex).get("Year"), Integer.valueOf(0)).intValue();
		int month = Util.toNumber(customerHistoryData.get(this.selectedSummaryIndex).get("Month"), Integer.valueOf(0)).intValue();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customer_company", this.selectedCustomerCompanyUUID);
		params.put("customer_branch", this.selectedCustomerBranchUUID);
		params.put("year", Integer.toString(year));
		params.put("month", Integer.toString(month));
		ro.setRequestParams(params);

		CRMJSONObject res = connectServer(ro);

		if (res.getHTTPStatusCode() == 503) {
			// サーバーがHTTPステータスコード503を返した場合
			// メンテナンス中のメッセージを設定し、ログアウト
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		} else if (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
			// サーバーとの通信でタイムアウトが発生した場合
			int count = 0;
			while (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
				if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
					break;
				}
				count++;
				log(String.format(Locale.JAPANESE, "retry:%d", count));

				// リトライ
				res = connectServer(ro);
			}
			// Unlike the summary fetch, a timeout still present after the retries queues an alert
			// naming the report data.
			if (res.getError() != null && res.getError().getClass() == java.net.SocketTimeoutException.class) {
				// 通信エラー
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_history_error_report_data));
				return 4;
			}
		}

		List<Map<String, ?>> responseData = Util.nullToEmptyTypeList(res.getData());
		for (Map<String, ?> map: responseData) {
			// 空アイテムは格納しない
			if (map == null || map.size() <= 0) {
				continue;
			}
			historyData.add(map);
			if (historyData.size() >= this.getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}

		if (res.getError() != null && (res.getError().getClass() == com.google.gson.JsonSyntaxException.class || res.getError().getClass() == java.lang.IllegalStateException.class)) {
			// 通信エラー
			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_history_error_report_data));
			return 6;
		}
		if (res.getError() != null) {
			// 通信時にエラーが発生した場合
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}
		if (res.getStatus() != 100) {
			// サーバーがエラーを返した場合
			setAlertMessage(res.getMsg());

			// ステータス500かつコード1の場合
			if (res.getStatus() == 500 && res.getCode() == 1) return 10;

			return 9;
		}
		if (res.getCode() == 1) {
			// エラーコードが返った場合
			setToastMessage(res.getMsg());
			return 8;
		}
		if (res.getData() != null && res.getData().size() > this.getResources().getInteger(R.integer.max_response_row_number)) {
			setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.customer_history_error_report_data), getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		}
		if (res.getData() != null && res.getData().size() != 0) {
			return 0;
		}
		return 7;
	}

	/**
	 * Called once the map from getMapAsync is ready; it draws the customer's marker and sends map
	 * and marker taps to goToMapActivity.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		// Every map setting below needs a non-null map, so a null map leaves the fragment blank.
		if (this.map != null) {
			// カスタムコントロールをセット
			UiSettings settings = this.map.getUiSettings();
			// All gestures and controls are off, so the map acts as a fixed preview and taps only
			// open the map screen.
			settings.setAllGesturesEnabled(false);
			settings.setCompassEnabled(false);
			settings.setIndoorLevelPickerEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			settings.setZoomControlsEnabled(false);

			// カメラの位置をセット
			CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
			// Zoom is applied first and the centre second, so the second move keeps the zoom and
			// only pans.
			this.map.moveCamera(cameraUpdate);
			// Missing or non-numeric Lat or Lng fall back to 0.0, which puts the camera and marker
			// at latitude 0, longitude 0.
			LatLng targetLatLng = new LatLng(Util.toNumber(this.selectedCustomerData.get("Lat"), Float.valueOf(0.0f)).floatValue(), Util.toNumber(this.selectedCustomerData.get("Lng"), Float.valueOf(0.0f)).floatValue());
			cameraUpdate = CameraUpdateFactory.newLatLng(targetLatLng);
			this.map.moveCamera(cameraUpdate);

			// 建物マーカーを追加
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(targetLatLng);
			// The marker icon is chosen from the customer's Color value, with
			// common_building_default passed to CRMGMapManager as the default drawable.
			markerOptions.icon(BitmapDescriptorFactory.fromResource(CRMGMapManager.getBuildingMarkerResourceID((String)this.selectedCustomerData.get("Color"), R.drawable.common_building_default)));
			this.map.addMarker(markerOptions);

			// マップのクリックリスナーを設定
			this.map.setOnMapClickListener(this);

			// マーカーのクリックリスナーを設定
			this.map.setOnMarkerClickListener(this);
		}
	}
}
