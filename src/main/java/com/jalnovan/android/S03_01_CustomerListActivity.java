/*
 * Lists customer branches, either those of one customer company or those inside a saved map area,
 * and starts check-in or check-out from a row. LoadCustomerListTask runs getCustomerList in the
 * background. getCustomerList fills customerListData from a web service, and CustomerListAdapter
 * reads that same field through a weak reference to draw the rows. Swiping a row left reveals its
 * check button. execCheck then either opens the sales-action dialog, whose onItemClick starts
 * RegisterCheckInTask, or starts RegisterCheckOutTask, which hands the stored check-in data to the
 * check-out screen. Check-in results feed the resend flow: uploadCheckIn sets shouldConfirmResend
 * or shouldCancelOperation, and the onResend handlers finish the operation according to
 * resendType.
 */
package com.jalnovan.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.ListItemOnTouchListener;
import com.jalnovan.android.common.Util;
import com.google.android.libraries.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 顧客企業リスト画面
 */
public class S03_01_CustomerListActivity extends BaseActivity implements ListItemOnTouchListener.OnListItemTapListener
, ListItemOnTouchListener.OnListItemSwipeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/** 顧客リストに渡す検索保存済条件のUUID */
	public static final String EXTRA_KEY_SEARCH_SAVED_UUID
	= "com.jalnovan.android.CustomerListActiviy.SEARCH_SAVED_UUID";
	/** 顧客リストに渡す中心座標 */
	public static final String EXTRA_KEY_SAVED_CENTER_LATLNG
	= "com.jalnovan.android.CustomerListActiviy.SAVED_CENTER_LATLNG";
	/** 顧客リストに渡す地図の表示領域の南西の座標 */
	public static final String EXTRA_KEY_SAVED_MIN_LATLNG
	= "com.jalnovan.android.CustomerListActiviy.SAVED_MIN_LATLNG";
	/** 顧客リストに渡す地図の表示領域の北東の座標 */
	public static final String EXTRA_KEY_SAVED_MAX_LATLNG
	= "com.jalnovan.android.CustomerListActiviy.SAVED_MAX_LATLNG";
	/** 顧客リストに渡す顧客企業名(検索条件) */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME
	= "com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_NAME";
	/** 顧客リストに渡す顧客企業UUID(顧客詳細IDとしても使用) */
	public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID
	= "com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_UUID";
	/** 顧客リストに渡す顧客拠点名(検索条件) */
	public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME
	= "com.jalnovan.android.CustomerListActiviy.CUSTOMER_BRANCH_NAME";
	/** 顧客リストに渡す重要施設のみ表示フラグ */
	public static final String EXTRA_KEY_IMPORTANT_FLAG
	= "com.jalnovan.android.CustomerListActiviy.IMPORTANT_FLAG";
	/** 顧客リストに渡す担当顧客のみ表示フラグ */
	public static final String EXTRA_KEY_MY_CUSTOMER_FLAG
	= "com.jalnovan.android.CustomerListActiviy.MY_CUSTOMER_FLAG";
	/** 顧客リストに渡す顧客情報リストデータ */
	public static final String EXTRA_KEY_CUSTOMER_LIST_DATA
	= "com.jalnovan.android.CustomerListActiviy.CUSTOMER_LIST_DATA";
	/** 顧客リストに渡すラベル名情報 */
	public static final String EXTRA_KEY_CUSTOMER_LABEL_DATA
	= "com.jalnovan.android.CustomerListActiviy.CUSTOMER_LABEL";
	/** 再送操作種別: チェックイン */
	private static final int RESEND_TYPE_CHECKIN = 1;
	/** 顧客リスト取得タスク */
	private LoadCustomerListTask loadCustomerListTask;
	/** チェックインデータ送信タスク */
	private RegisterCheckInTask registerCheckInTask;
	/** チェックアウトデータ送信タスク */
	private RegisterCheckOutTask registerCheckOutTask;
	/** 顧客リスト保持変数 */
	private ListView customerList;
	/** アクティビティ間受け渡し情報: 顧客企業UUID(顧客詳細IDとしても使用) */
	private String inputCustomerCompanyUUID;
	/** アクティビティ間受け渡し情報: 顧客企業名(検索条件) */
	private String inputCustomerCompanyName;
	/** アクティビティ間受け渡し情報: 顧客拠点名(検索条件) */
	private String inputCustomerBranchName;
	/** アクティビティ間受け渡し情報: 重要施設のみ表示フラグ */
	private boolean inputImportantFlag;
	/** アクティビティ間受け渡し情報: 担当顧客のみ表示フラグ */
	private boolean inputMyCustomerFlag;
	/** アクティビティ間受け渡し情報：検索保存済の条件UUID */
	private String selectedSearchSavedUUID;
	/** アクティビティ間受け渡し情報: 保存済みのMAP中心座標 */
	private LatLng savedCenterLatLng;
	/** アクティビティ間受け渡し情報: 保存済みのMAP表示範囲の南西の座標 */
	private LatLng savedMinLatLng;
	/** アクティビティ間受け渡し情報: 保存済みのMAP表示範囲の北東の座標 */
	private LatLng savedMaxLatLng;
	/** アクティビティ間受け渡し情報：顧客リストデータ */
	private List<Map<String, ?>> customerListData;
	/** アクティビティ間受け渡し情報: ラベル名情報 */
	private Map<String, ?> customerLabelData;
	/** 顧客企業リストアダプター */
	private CustomerListAdapter customerListAdapter;
	/** 営業種別選択ダイアログ */
	private AlertDialog actionDialog;
	/** リスト行でコンテキストメニュー選択された時の選択顧客企業UUID */
	private String selectedCustomerCompanyUUID;
	/** リスト行でコンテキストメニュー選択された時の選択顧客拠点UUID */
	private String selectedCustomerBranchUUID;
	/** チェックイン時の選択拠点 */
	private Map<String, ?> selectedCheckCustomer;
	/** チェックイン時の選択営業報告種別ID */
	private int selectedReportTypeID;
	/** チェックイン時の選択営業報告種別名 */
	private String selectedReportTypeName;
	/** 顧客リスト取得済みフラグ */
	private boolean hasCustomerLoaded;
	/** チェックインボタン表示色 */
	private static final String CHECK_BUTTON_COLOR = "#1c5b7a";
	/** チェックイン不可時のボタン色 */
	private static final String CHECK_BUTTON_DISABLED_COLOR = "#cccccc";
	/** ストアドアプリの保存用インスタンスステート: 顧客企業UUID(顧客詳細IDとしても使用) */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_CUSTOMER_LIST_CUSTOMER_COMPANY_UUID";
	/** ストアドアプリの保存用インスタンスステート: 顧客企業名(検索条件) */
	private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CUSTOMER_LIST_CUSTOMER_COMPANY_NAME";
	/** ストアドアプリの保存用インスタンスステート: 顧客拠点名(検索条件) */
	private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_CUSTOMER_LIST_CUSTOMER_BRANCH_NAME";
	/** ストアドアプリの保存用インスタンスステート: 重要施設のみ表示フラグ */
	private static final String SAVE_STATE_KEY_IMPORTANT_FLAG = "SAVE_STATE_KEY_CUSTOMER_LIST_IMPORTANT_FLAG";
	/** ストアドアプリの保存用インスタンスステート: 担当顧客のみ表示フラグ */
	private static final String SAVE_STATE_KEY_MY_CUSTOMER_FLAG = "SAVE_STATE_KEY_CUSTOMER_LIST_MY_CUSTOMER_FLAG";
	/** ストアドアプリの保存用インスタンスステート：検索保存済の条件UUID */
	private static final String SAVE_STATE_KEY_SEARCH_SAVED_UUID = "SAVE_STATE_KEY_CUSTOMER_LIST_SEARCH_SAVED_UUID";
	/** ストアドアプリの保存用インスタンスステート: 保存済みのMAP中心座標 */
	private static final String SAVE_STATE_KEY_SAVED_CENTER_LATLNG = "SAVE_STATE_KEY_CUSTOMER_LIST_SAVED_CENTER_LATLNG";
	/** ストアドアプリの保存用インスタンスステート: 保存済みのMAP表示範囲の南西の座標 */
	private static final String SAVE_STATE_KEY_SAVED_MIN_LATLNG = "SAVE_STATE_KEY_CUSTOMER_LIST_SAVED_MIN_LATLNG";
	/** ストアドアプリの保存用インスタンスステート: 保存済みのMAP表示範囲の北東の座標 */
	private static final String SAVE_STATE_KEY_SAVED_MAX_LATLNG = "SAVE_STATE_KEY_CUSTOMER_LIST_SAVED_MAX_LATLNG";
	/** ストアドアプリの保存用インスタンスステート: 顧客リストデータ */
	private static final String SAVE_STATE_KEY_CUSTOMER_LIST_DATA = "SAVE_STATE_KEY_CUSTOMER_LIST_DATA";
	/** ストアドアプリの保存用インスタンスステート: ラベル名情報 */
	private static final String SAVE_STATE_KEY_CUSTOMER_LABEL_DATA = "SAVE_STATE_KEY_CUSTOMER_LABEL_DATA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasOpenedByURLScheme = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cancels the list load, passing true so that a doInBackground already running may be
	 * interrupted; the check-in and check-out tasks are not cancelled here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadCustomerListTask != null) {
			loadCustomerListTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The search inputs and map bounds are saved on every call. The row and label data are
		// saved only when the launching intent carried them, so a list that came from a server
		// load is not written and reads back as null after recreation.
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, inputCustomerCompanyUUID);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, inputCustomerCompanyName);
		outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, inputCustomerBranchName);
		outState.putBoolean(SAVE_STATE_KEY_IMPORTANT_FLAG, inputImportantFlag);
		outState.putBoolean(SAVE_STATE_KEY_MY_CUSTOMER_FLAG, inputMyCustomerFlag);
		outState.putString(SAVE_STATE_KEY_SEARCH_SAVED_UUID, selectedSearchSavedUUID);
		outState.putParcelable(SAVE_STATE_KEY_SAVED_CENTER_LATLNG, savedCenterLatLng);
		outState.putParcelable(SAVE_STATE_KEY_SAVED_MIN_LATLNG, savedMinLatLng);
		outState.putParcelable(SAVE_STATE_KEY_SAVED_MAX_LATLNG, savedMaxLatLng);
		if (getIntent().getSerializableExtra(EXTRA_KEY_CUSTOMER_LIST_DATA) != null) {
			outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LIST_DATA, (Serializable) customerListData);
		}
		if (getIntent().getSerializableExtra(EXTRA_KEY_CUSTOMER_LABEL_DATA) != null) {
			outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL_DATA, (Serializable) customerLabelData);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onStart, and only when the activity is recreated from saved
		// state. Each field is read back under the key used in onSaveInstanceState, and a key that
		// was never written yields null.
		super.onRestoreInstanceState(savedInstanceState);
		inputCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
		inputCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
		inputCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
		inputImportantFlag = savedInstanceState.getBoolean(SAVE_STATE_KEY_IMPORTANT_FLAG);
		inputMyCustomerFlag = savedInstanceState.getBoolean(SAVE_STATE_KEY_MY_CUSTOMER_FLAG);
		selectedSearchSavedUUID = savedInstanceState.getString(SAVE_STATE_KEY_SEARCH_SAVED_UUID);
		savedCenterLatLng = savedInstanceState.getParcelable(SAVE_STATE_KEY_SAVED_CENTER_LATLNG);
		savedMinLatLng = savedInstanceState.getParcelable(SAVE_STATE_KEY_SAVED_MIN_LATLNG);
		savedMaxLatLng = savedInstanceState.getParcelable(SAVE_STATE_KEY_SAVED_MAX_LATLNG);
		customerListData = (List<Map<String, ?>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LIST_DATA);
		customerLabelData = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LABEL_DATA);
	}

	@Override
	protected void onResendFinished() {
		super.onResendFinished();
		// LoadCustomerListTask is created only here. hasCustomerLoaded is set in its onPostExecute
		// after an accepted result, which keeps later calls from loading the list again.
		if (!hasCustomerLoaded) {
			loadCustomerListTask = new LoadCustomerListTask(this);
			loadCustomerListTask.execute();
		}
	}

	@Override
	protected void onResendAccepted(DialogInterface dialog) {
		super.onResendAccepted(dialog);
		// resendType equals RESEND_TYPE_CHECKIN only when RegisterCheckInTask ended in the resend
		// state. Accepting the resend keeps that check-in, so the check-out notification starts
		// from the current location just as it does after a direct success, and the user then
		// returns to the top screen.
		if (resendType == RESEND_TYPE_CHECKIN) {
			setLastNotificationLocation(getCurrentLocation());
			startCheckOutNotificationService();
		}
		dialog.dismiss();
		setAlertMessage(getString(R.string.alert_save_operation));
		showAlertMessage();
		goToTop();
	}

	@Override
	protected void onResendCanceled(DialogInterface dialog) {
		super.onResendCanceled(dialog);
		// Declining a check-in resend drops the queued operation and calls clearCheckInStatus.
		// This is the same pair of calls uploadCheckIn makes for a cancelled check-in, which
		// undoes the state sendCheckIn wrote before sending.
		if (resendType == RESEND_TYPE_CHECKIN) {
			removeLastResendOperation();
			CRMSystemPropertyUtil.clearCheckInStatus();
		}
		dialog.dismiss();
		setAlertMessage(getString(R.string.alert_cancel_operation));
		showAlertMessage();
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_03_01_customer_list);
		customerList = (ListView) findViewById(R.id.customer_list_company);
		Intent intent = getIntent();
		// Every search input comes from the launching intent. Intent extras that are absent leave
		// the strings and LatLng values null and the flags false.
		inputCustomerCompanyUUID = intent.getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_UUID);
		inputCustomerCompanyName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME);
		inputCustomerBranchName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME);
		inputImportantFlag = intent.getBooleanExtra(EXTRA_KEY_IMPORTANT_FLAG, false);
		inputMyCustomerFlag = intent.getBooleanExtra(EXTRA_KEY_MY_CUSTOMER_FLAG, false);
		selectedSearchSavedUUID = intent.getStringExtra(EXTRA_KEY_SEARCH_SAVED_UUID);
		savedCenterLatLng = intent.getParcelableExtra(EXTRA_KEY_SAVED_CENTER_LATLNG);
		savedMinLatLng = intent.getParcelableExtra(EXTRA_KEY_SAVED_MIN_LATLNG);
		savedMaxLatLng = intent.getParcelableExtra(EXTRA_KEY_SAVED_MAX_LATLNG);
		// The row and label data may arrive already loaded. Because the adapter is created after
		// this read, such rows show without any server request.
		customerListData = (List<Map<String, ?>>)intent.getSerializableExtra(EXTRA_KEY_CUSTOMER_LIST_DATA);
		customerLabelData = (Map<String, ?>)intent.getSerializableExtra(EXTRA_KEY_CUSTOMER_LABEL_DATA);
		setActionBarTitle(getString(R.string.customer_list_title
				, CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));
		// The empty view appears whenever getCount is 0, which includes the time before a load has
		// filled customerListData.
		customerList.setEmptyView(findViewById(R.id.customer_list_text_no_company));
		customerListAdapter = new CustomerListAdapter(this);
		customerList.setAdapter(customerListAdapter);
		// Long-press and tap both go through showContextMenu, so the row's UUIDs are stored before
		// the menu opens. registerForContextMenu is what lets openContextMenu(customerList) build
		// that menu.
		customerList.setOnItemLongClickListener(this);
		registerForContextMenu(customerList);
		// Built once and reused by execCheck. onItemClick handles clicks only from the list
		// carrying this dialog's list id.
		actionDialog = CRMSystemPropertyUtil.createActionListDialog(this);
	}

	@Override
	protected void setActionBarRightButton() {
		// The right action-bar button shows a map icon and only finishes this activity.
		Button btn = (Button) findViewById(R.id.common_action_bar_button_right);
		btn.setBackgroundResource(R.drawable.ic_map);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 顧客リストのアクティビティを終了するのみ
				finish();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the customer list gets this menu. Both titles are formatted with label names from
		// system properties, so the wording follows the configured terms.
		if (v == customerList) {
			getMenuInflater().inflate(R.menu.activity_03_01_customer_list_context, menu);
			menu.findItem(R.id.customer_list_menu_detail).setTitle(
					getString(R.string.customer_detail_title
							, CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));
			menu.findItem(R.id.customer_list_menu_customer_list).setTitle(
					getString(R.string.customer_persons_list_title
							, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer")));
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both items pass the UUIDs stored by showContextMenu. The detail screen is started
		// plainly, while the persons list is started with startActivityForResult and request code
		// 0.
		switch (item.getItemId()) {
			case R.id.customer_list_menu_detail:
				Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);
				intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
				intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
				startActivity(intent);
				return true;
			case R.id.customer_list_menu_customer_list:
				Intent customerPersonsListIntent = new Intent(this, S03_03_CustomerPersonsListActivity.class);
				customerPersonsListIntent.putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
				customerPersonsListIntent.putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
				startActivityForResult(customerPersonsListIntent, 0);
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks from the sales-action dialog's list are handled. position indexes
		// CRMSystemPropertyUtil's action data, and a null entry ends the click with the dialog
		// already dismissed.
		if (parent.getId() == R.id.activity_common_action_list_dialog_action_list) {
			actionDialog.dismiss();
			// チェックイン処理
			Map<String, ?> actionData = CRMSystemPropertyUtil.getActionData(position);
			if (actionData == null) {
				return;
			}
			// Id is passed through Util.toNumber before intValue. The ID and name stored here are
			// read later by sendCheckIn, which sends them and writes them to preferences.
			selectedReportTypeID = Util.toNumber(actionData.get("Id")).intValue();
			selectedReportTypeName = (String)actionData.get("Name");
			// With the confirmation setting on, the user first sees the company, branch and action
			// names. The customer names come from selectedCheckCustomer, which execCheck set
			// before the dialog opened. OK starts the task and Cancel only closes the dialog; with
			// the setting off, the task starts at once.
			if (CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()) {
				AlertDialog.Builder bulder = new AlertDialog.Builder(this);
				bulder.setCancelable(false);
				bulder.setMessage(String.format(getString(R.string.alert_checkin_customer)
						, Util.nullToBlank((String)selectedCheckCustomer.get("CustomerCompanyName"))
						, Util.nullToBlank((String)selectedCheckCustomer.get("CustomerBranchName"))
						, Util.nullToBlank(selectedReportTypeName)));
				bulder.setPositiveButton(getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						registerCheckInTask = new RegisterCheckInTask(S03_01_CustomerListActivity.this);
						registerCheckInTask.execute();
					}
				});
				bulder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final AlertDialog alertDialog = bulder.create();
				alertDialog.show();
			} else {
				registerCheckInTask = new RegisterCheckInTask(this);
				registerCheckInTask.execute();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so the list does not open a second context menu
		// besides the one showContextMenu opens.
		showContextMenu(position);
		return true;
	}

	@Override
	public void onListItemRightSwiped(int position, View itemView) {
		// Slides the row content back to x = 0 and hides the check button only when the animation
		// ends, so the button stays covered by the moving content.
		final RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.customer_list_row_content_layout);
		final View checkButton = itemView.findViewById(R.id.customer_list_row_check_button);
		layout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				checkButton.setVisibility(View.INVISIBLE);
				// The listener is cleared because the view's animator keeps it. Otherwise the next
				// left-swipe animation would also run this onAnimationEnd and hide the button it
				// had just shown.
				layout.animate().setListener(null);
			}
		});
	}

	@Override
	public void onListItemLeftSwiped(int position, View itemView) {
		// Every other visible row is closed first, so at most one visible check button is open.
		// Child indexes are relative to the first visible row: with firstVisible 12 and
		// lastVisible 15, positions 12 to 15 map to children 0 to 3.
		int firstVisible = customerList.getFirstVisiblePosition();
		int lastVisible = customerList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (itemView != customerList.getChildAt(i - firstVisible)) {
				onListItemRightSwiped(i, customerList.getChildAt(i - firstVisible));
			}
		}
		RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.customer_list_row_content_layout);
		View checkButton = itemView.findViewById(R.id.customer_list_row_check_button);
		checkButton.setVisibility(View.VISIBLE);
		// The content moves left by exactly the button's width, which uncovers the button made
		// visible just above.
		layout.animate().translationX(-checkButton.getWidth());
	}

	@Override
	public void onListItemTapped(int position, View itemView) {
		// A tap opens the same context menu as a long press.
		showContextMenu(position);
	}

	/**
	 * 指定リスト行でのチェックイン操作を実行
	 * @param position リスト位置
	 */
	private void execCheck(int position) {
		// Reached from a row's check button. The isWorking test here matches the disabled colours
		// getView gives the button, so a greyed button does nothing.
		if (!CRMSystemPropertyUtil.isWorking()) {
			// 未出勤時チェックイン不可
			return;
		}
		// position comes from the button tag set in getView, so it indexes the same
		// customerListData that drew the row.
		Map<String, ?> customer = customerListData.get(position);
		// チェックイン/チェックアウト
		if (!CRMSystemPropertyUtil.isCheckedIn()) {
			// チェックイン(営業種別選択ダイアログ表示)
			selectedCheckCustomer = customer;
			// 出力形式をもとに選択ダイアログを表示
			if (actionDialog != null) {
				// The dialog is shown first and then its window is sized to 80% by 40% of the
				// screen. On a 1080 x 1920 display that gives 864 x 768 pixels, with the int casts
				// dropping any fraction.
				actionDialog.show();
				// 指定サイズに変更
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				actionDialog.getWindow().setLayout((int) (dm.widthPixels * 0.8), (int) (dm.heightPixels * 0.4));
			}
		} else {
			// An empty stored branch UUID matches no row, not even one whose own branch UUID is
			// blank. Rows that do not match do nothing while checked in.
			String customerBranchUUID = Util.nullToBlank(((String)customer.get("CustomerBranchUUID")));
			String checkInCustomerBranchUUID = CRMSystemPropertyUtil.getCRMSharedPreference()
					.getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", "");
			// チェックアウト(拠点UUIDが同じの場合のみ)
			if (checkInCustomerBranchUUID.length() > 0 && checkInCustomerBranchUUID.equals(customerBranchUUID)) {
				selectedCheckCustomer = customer;
				registerCheckOutTask = new RegisterCheckOutTask(this);
				registerCheckOutTask.execute();
			}
		}
	}

	/**
	 * 新規顧客企業情報リスト取得
	 * @return 取得成否(処理を継続できる結果の場合true)
	 */
	private boolean loadCustomerList() {
		log("\u9867\u5ba2\u4f01\u696d\u30ea\u30b9\u30c8\u30c7\u30fc\u30bf\u53d6\u5f97\u958b\u59cb");
		// Maps getCustomerList's status to continue or log out. Codes 0, 2, 3, 4, 6, 7, 8 and 10
		// return true and leave any message for onPostExecute to show. Code 9, 12 or any other
		// code returns false, and LoadCustomerListTask logs out. For example, a timeout (4) keeps
		// the screen with an empty list.
		int status = getCustomerList();
		if (status == 0
				|| status == 7
				|| status == 8
				|| status == 3
				|| status == 4
				|| status == 2
				|| status == 6
				|| status == 10) {
			// 処理継続可能として成功とみなす
			return true;
		}
		// その他の場合、問題が発生したと見なす
		return false;
	}

	/**
	 * 顧客企業データリストの取得処理
	 * @return 取得ステータス(0: 正常終了  2: 通信不可  3: 位置情報取得エラー  4: サーバ通信タイムアウト  6: JSON型変換エラー発生
	 *        7: 対象が０件  8: 取得上限超過またはサーバからの通知あり  9: その他エラー  10: データベース接続エラー  12: メンテナンス中)
	 */
	private int getCustomerList() {
		int maxRow;
		// The list is replaced before any check, so every early return, such as status 2 or 3,
		// leaves an empty list and the adapter shows the empty view.
		customerListData = new ArrayList<>();

		// 通信可能かどうかをチェック
		if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
			// 通信出来ない状態の場合はエラーを返す
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		// サーバ接続パラメータ設定
		CRMRegisterObject registerObject = new CRMRegisterObject();
		String customerCompanyUUID = Util.nullToBlank(inputCustomerCompanyUUID);
		// A non-blank company UUID asks for that company's branches by UUID alone. Otherwise an
		// area search is built from the map centre, the bounds and the filters.
		if (customerCompanyUUID.length() > 0) {
			registerObject.setWebServiceKey("ws_get_customer_branch_list_4_c_company");
			Map<String, String> requestParams = new HashMap<>();
			requestParams.put("customer_company_uuid", inputCustomerCompanyUUID);
			registerObject.setRequestParams(requestParams);
		} else {
			registerObject.setWebServiceKey("ws_get_customer_branch_list");
			Location currentLocation = new Location("");
			// The map centre is required for the area search: without it the method returns 3
			// before any request is made. Its coordinates feed only the fallback bounds below.
			if (savedCenterLatLng != null) {
				currentLocation.setLatitude(savedCenterLatLng.latitude);
				currentLocation.setLongitude(savedCenterLatLng.longitude);
			} else {
				// エラーメッセージを設定して終了
				setAlertMessage(getString(R.string.communication_error_location));
				return 3;
			}
			Location searchMin = new Location("");
			Location searchMax = new Location("");
			// Saved bounds are used only when both corners exist. Otherwise the radius resource is
			// passed to CRMGMapManager.getSearchLocation, negated for the minimum corner and
			// unchanged for the maximum corner.
			if (savedMaxLatLng != null && savedMinLatLng != null) {
				searchMin.setLatitude(savedMinLatLng.latitude);
				searchMin.setLongitude(savedMinLatLng.longitude);
				searchMax.setLatitude(savedMaxLatLng.latitude);
				searchMax.setLongitude(savedMaxLatLng.longitude);
			} else {
				// 中心座標から検索半径分の範囲を算出する
				float distance = getResources().getInteger(R.integer.customer_list_search_radius);
				searchMin = CRMGMapManager.getSearchLocation(currentLocation, distance * -1);
				searchMax = CRMGMapManager.getSearchLocation(currentLocation, distance);
			}
			// Flags are sent as 1 or 0. Null keywords become blank strings and the rest are
			// trimmed, and a missing saved-search UUID is sent blank.
			String important_flag = inputImportantFlag ? "1" : "0";
			String myCustomer_flag = inputMyCustomerFlag ? "1" : "0";
			Map<String, String> requestParams = new HashMap<>();
			requestParams.put("max_lat", String.valueOf(searchMax.getLatitude()));
			requestParams.put("max_lng", String.valueOf(searchMax.getLongitude()));
			requestParams.put("min_lat", String.valueOf(searchMin.getLatitude()));
			requestParams.put("min_lng", String.valueOf(searchMin.getLongitude()));
			requestParams.put("keyword", Util.nullToBlank(inputCustomerCompanyName).trim());
			requestParams.put("keyword_branch", Util.nullToBlank(inputCustomerBranchName).trim());
			requestParams.put("important_flag", important_flag);
			requestParams.put("charge_customer_flag", myCustomer_flag);
			requestParams.put("search_condition", Util.nullToBlank(selectedSearchSavedUUID));
			// One row more than the display maximum is requested so that an overflow can be
			// detected. With a maximum of 100 the limit is 101; a reply of 101 rows keeps the
			// first 100 and returns 8 with the excess toast.
			requestParams.put("limit", String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber() + 1));
			registerObject.setRequestParams(requestParams);
		}

		// Webサービスの実行
		CRMJSONObject json = connectServer(registerObject);

		// 最大表示件数の決定
		if (Util.nullToBlank(inputCustomerCompanyUUID).length() == 0) {
			// The display cap depends on the route: the configured customer maximum for an area
			// search, or the max_response_row_number resource for one company's branches, whose
			// request carries no limit.
			maxRow = CRMSystemPropertyUtil.getCustomerMaxNumber();
		} else {
			maxRow = getResources().getInteger(R.integer.max_response_row_number);
		}

		// 503エラー(管理モード)の場合は、メッセージセットして終了
		if (json.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
			// Maintenance (HTTP 503) is checked before timeouts. It returns 12 with a logout
			// message rather than an alert.
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		}

		// エラーの場合リトライ
		if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
			// リトライする
			int retry = 0;
			// After the first timeout, up to connection_retry_count more requests are made. With a
			// count of 3 that is at most 4 requests in all. The rows are copied below from the
			// last response.
			while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class
					&& retry < getResources().getInteger(R.integer.connection_retry_count)) {
				// Each retry sends the same registerObject. Only an error whose class is exactly
				// SocketTimeoutException retries; any other error goes on to the checks after the
				// row copy.
				retry++;
				log(String.format(Locale.JAPANESE, "retry:%d", retry));
				json = connectServer(registerObject);
			}
			// リトライしたが、SocketTimeoutExceptionエラーの場合
			if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
				// タイムアウトエラーを返す
				return 4;
			}
		}

		// Rows are copied before any error check, and a null data list copies nothing. Null or
		// empty maps are skipped, and copying stops once maxRow rows are kept. With maxRow 3 and a
		// reply of [row, {}, row, row, row], three rows are kept and the last is dropped.
		for (Map<String, ?> data : Util.nullToEmptyTypeList(json.getData())) {
			if (data == null || data.size() <= 0) {
				continue;
			}
			customerListData.add(data);
			if (customerListData.size() >= maxRow) {
				break;
			}
		}

		// JsonSyntaxExceptionエラーの場合
		if (json.getError() != null && (json.getError().getClass() == JsonSyntaxException.class
				|| json.getError().getClass() == IllegalStateException.class)) {
			// JSON型チェンジエラーを返す
			return 6;
		}

		// サーバ処理エラーの場合
		if (json.getError() != null) {
			// 予期しないエラーを返す
			setAlertMessage(getString(R.string.communication_error_logout));
			// An error of any other class ends as 9, which loadCustomerList turns into a logout.
			return 9;
		}

		// 失敗の場合
		if (json.getStatus() != 100) {
			// A status other than 100 is a server-side failure and its message becomes the alert.
			// Status 500 with code 1 returns 10, which loadCustomerList still accepts; anything
			// else returns 9 and logs out.
			setAlertMessage(json.getMsg());
			if (json.getStatus() == 500 && json.getCode() == 1) {
				// DB接続エラーを返す
				return 10;
			}
			// その他のエラーを返す
			return 9;
		}

		// サーバ通信正常の場合
		if (json.getCode() == 1) {
			// サーバからのメッセージをトースト表示
			setToastMessage(json.getMsg());
			// Code 1 with status 100 returns 8 and shows the server's message as a toast. This
			// check comes before the row-count checks and overrides them.
			return 8;
		} else if (json.getData() != null && json.getData().size() > maxRow) {
			// データ件数オーバー
			setToastMessage(String.format(getString(R.string.toast_warning_excess_data)
					, getString(R.string.customer_list_error_customer_list), maxRow));
			// The full reply size is compared with maxRow, not the copied list, so the extra row
			// requested by the limit is what triggers this branch.
			return 8;
		} else if (json.getData() == null || json.getData().size() == 0) {
			// レコード対象なし状態を返す
			return 7;
		}

		// 成功
		return 0;
	}

	/**
	 * チェックインデータ送信
	 * @return 送信成否
	 */
	private boolean uploadCheckIn() {
		log("\u30c1\u30a7\u30c3\u30af\u30a4\u30f3\u9001\u4fe1\u958b\u59cb");
		// チェックイン実行
		int status = sendCheckIn();
		// Maps sendCheckIn's status to the flags RegisterCheckInTask reads. 0 drops the queued
		// operation. 3 and 10 drop it, clear check-in status and set shouldCancelOperation. 2, 4,
		// 5, 6 and 7 keep it and set shouldConfirmResend. 12 returns false so the task logs out.
		// Any other code, such as 9, drops it, clears status and returns false.
		if (status == 0) {
			// 正常終了
			// チェックインはダミーUUIDを使用しているため送信済みの場合は削除
			removeLastResendOperation();
			return true;
		} else if (status == 3
				|| status == 10) {
			// 位置情報取得エラー、マスタデータ参照エラーは操作キャンセル
			shouldCancelOperation = true;
			removeLastResendOperation();
			CRMSystemPropertyUtil.clearCheckInStatus();
			return true;
		} else if (status == 5
				|| status == 2
				|| status == 4
				|| status == 6
				|| status == 7) {
			// 住所取得失敗、サーバタイムアウト、インターネット接続エラー、返却データなし、JSON型エラーは再送状態
			shouldConfirmResend = true;
			// Returning true in the cancel and resend cases means no logout, not success;
			// onPostExecute picks the outcome from the flags.
			return true;
		} else if (status == 12) {
			// メンテナンス中の場合はログアウト
			return false;
		}
		// 失敗処理
		removeLastResendOperation();
		CRMSystemPropertyUtil.clearCheckInStatus();
		// エラー返して終了
		return false;
	}

	/**
	 * チェックイン送信
	 * @return 送信結果(0: 正常終了  2: 通信不可  3: 位置情報取得エラー  4: サーバ通信タイムアウト  5: 住所生成エラー
	 *           6: JSON型変換エラー発生  7: 返却データなし  9: その他エラー  10: マスタデータ参照エラー  12: メンテナンス中)
	 */
	private int sendCheckIn() {
		// サーバ送信パラメータの設定
		CRMRegisterObject registerObject = new CRMRegisterObject();
		// The same registerObject is both queued for resend and sent, so its request parameters
		// and register fields are filled in before the saveResendOperation call further down.
		registerObject.setWebServiceKey("ws_check_in_operation");
		// プリファレンス更新のSharedPreferenceオブジェクト
		SharedPreferences.Editor preferenceEditor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();

		// 位置情報の取得
		// 位置情報測定フラグ
		boolean locationFlag = false;
		// The current fix is preferred. A last known location is accepted but marks the request
		// with location_inaccuracy_flag 1. With neither, the still-empty registerObject is queued
		// and 3 is returned, and uploadCheckIn's status 3 branch then removes the last queued
		// operation and clears check-in status.
		Location currentLocation = getCurrentLocation();
		if (currentLocation == null) {
			// 最終の位置情報を取得する
			currentLocation = getLastKnownLocation();
			if (currentLocation == null) {
				// 位置情報がnullの場合はエラーメッセージを設定して終了
				setAlertMessage(getString(R.string.communication_error_location));
				// 再送登録
				saveResendOperation(registerObject);
				return 3;
			} else {
				locationFlag = true;
			}
		}
		// 直前の位置情報で現在位置の住所を生成
		String currentAddress = CRMGMapManager.getCurrentAddress(currentLocation);
		// 操作日時の生成
		long nowTime = System.currentTimeMillis();
		// One timestamp feeds the operation date, the search date and the resend record, so all
		// three agree. search_date is opeDate passed through convertFromUTC with the current time
		// zone string.
		Date opeDate = new Date(nowTime);

		// 送信パラメータの設定
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("operation_date", CRMDateTimeUtil.getDateTimeString(opeDate));
		requestParams.put("operation_address", Util.nullToBlank(currentAddress));
		requestParams.put("operation_lat", Double.toString(currentLocation.getLatitude()));
		requestParams.put("operation_lng", Double.toString(currentLocation.getLongitude()));
		requestParams.put("search_date", CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil
				.convertFromUTC(opeDate, CRMDateTimeUtil.getCurrentTimeZoneString())));
		requestParams.put("report_type", String.valueOf(selectedReportTypeID));
		// selectedCheckCustomer, selectedReportTypeID and selectedReportTypeName must already be
		// set by execCheck and onItemClick before this task runs.
		requestParams.put("report_customer_branch_uuid",
				Util.nullToBlank(((String)selectedCheckCustomer.get("CustomerBranchUUID"))));
		requestParams.put("operation_msec",
				Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
		requestParams.put("location_inaccuracy_flag",
				locationFlag?Integer.toString(1):Integer.toString(0));
		registerObject.setRequestParams(requestParams);
		// 再送情報保存設定
		registerObject.setRegisterUTCDate(opeDate);
		registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
		registerObject.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(getResources()
				.getInteger(R.integer.operation_type_start)));
		registerObject.setRegisterLocation(currentLocation);
		registerObject.setRegisterAddress(currentAddress);
		registerObject.setRegisterActionName(selectedReportTypeName);
		registerObject.setRegisterCustomerCompanyName(
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerCompanyName")));
		registerObject.setRegisterCustomerBranchName(
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerBranchName")));
		// 再送情報設定
		saveResendOperation(registerObject);

		// 営業報告UUIDをダミーの報告UUIDとして設定しておく
		preferenceEditor.putString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");
		// チェックインステータス関連情報登録
		preferenceEditor.putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", selectedReportTypeID);
		preferenceEditor.putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", selectedReportTypeName);
		preferenceEditor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID",
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerCompanyUUID")));
		preferenceEditor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME",
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerCompanyName")));
		preferenceEditor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID",
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerBranchUUID")));
		preferenceEditor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME",
				Util.nullToBlank((String)selectedCheckCustomer.get("CustomerBranchName")));
		preferenceEditor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA",
				Util.convertMapToJson(selectedCheckCustomer));
		preferenceEditor.putString("SPKEY_CHECK_IN_ADDRESS", currentAddress);
		preferenceEditor.putString("SPKEY_CHECK_IN_SCHEDULE_UUID", "UDVALUE_CHECK_IN_SCHEDULE_UUID_DUMMY");
		// Check-in state is written and applied before the address check and before any network
		// call. So a 5, 2, 4, 6 or 7 result still leaves the branch marked as checked in for
		// getView and execCheck. The dummy report UUID stays until a successful reply replaces it.
		preferenceEditor.apply();

		// 逆ジオコーダで住所名が存在しない場合
		if (currentAddress == null || currentAddress.length() == 0) {
			// A missing reverse-geocoded address returns 5 without sending anything, and
			// uploadCheckIn keeps the queued operation for a resend.
			return 5;
		}

		// 通信可能かどうかをチェック
		if (CRMSystemPropertyUtil.isNetworkAvailable()) {
			// Webサービス実行～返却値をJSONオブジェクトとして取得
			CRMJSONObject json = connectServer(registerObject);

			// 503エラー(管理モード)の場合は、メッセージセットして終了
			if (json.getHTTPStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
				// Maintenance is checked first, as in getCustomerList. It returns 12, so
				// uploadCheckIn returns false and the task logs out.
				setLogoutMessage(getString(R.string.communication_error_maintenance));
				return 12;
			}

			// エラーの場合はリトライ
			if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
				// リトライする
				int retry = 0;
				// Retries send the identical request until the timeout stops or
				// connection_retry_count extra attempts are used; if the last attempt still times
				// out, 4 is returned for a resend.
				while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class
						&& retry < getResources().getInteger(R.integer.connection_retry_count)) {
					retry++;
					log(String.format(Locale.JAPANESE, "retry:%d", retry));
					json = connectServer(registerObject);
				}
				// リトライしたが、SocketTimeoutExceptionエラーの場合
				if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
					// タイムアウトエラーを返す
					return 4;
				}
			}

			// JsonSyntaxExceptionエラーの場合
			if (json.getError() != null && (json.getError().getClass() == JsonSyntaxException.class
					|| json.getError().getClass() == IllegalStateException.class)) {
				// JSON型チェンジエラーを返す
				return 6;
			}

			// サーバ処理エラーの場合
			if (json.getError() != null) {
				// 予期しないエラーを返す
				setAlertMessage(getString(R.string.communication_error_logout));
				return 9;
			}

			// JSONデータが失敗の場合
			if (json.getStatus() != 100) {
				setAlertMessage(json.getMsg());
				// Status 500 with code 1 returns 10, which uploadCheckIn treats as a cancelled
				// operation rather than a logout. Any other status that is not 100 returns 9 and
				// logs out.
				if (json.getStatus() == 500
						&& json.getCode() == 1) {
					// マスタデータ参照エラー
					return 10;
				} else {
					// その他のエラーを返す
					return 9;
				}
			}

			// データなし
			if (json.getData() == null || json.getData().size() == 0) {
				// Status 100 with no rows returns 7, which keeps the operation queued for a
				// resend.
				return 7;
			}

			// 返却データの取得
			Map<String, ?> data = (Map<String, ?>) json.getData().get(0);
			// プリファレンスに保存
			preferenceEditor.putString("SPKEY_REPORT_UUID", (String) data.get("ReportUUID"));
			// 操作UUIDも保存
			preferenceEditor.putString("SPKEY_LAST_REPORT_UUID", (String) data.get("ReportUUID"));
			// ReportUUID from the first returned row replaces the dummy value and is also kept as
			// the last report UUID. apply updates the in-memory preferences at once and writes
			// them to disk asynchronously.
			preferenceEditor.apply();

		} else {
			// Without a network, the queued operation and the saved check-in state are kept, and 2
			// asks for a resend.
			return 2;
		}

		// 成功
		return 0;
	}

	/**
	 * 指定リスト位置でのコンテキストメニュー表示
	 * @param position リスト位置
	 */
	private void showContextMenu(int position) {
		// Stores the row's UUIDs before the menu opens, because onContextItemSelected reads them
		// from these fields and not from the menu info.
		selectedCustomerCompanyUUID = (String) customerListData.get(position).get("CustomerCompanyUUID");
		selectedCustomerBranchUUID = (String) customerListData.get(position).get("CustomerBranchUUID");
		openContextMenu(customerList);
	}

	/**
	 * チェックイン時の情報送信AsyncTask
	 */
	private static class RegisterCheckInTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the activity only weakly; every callback dereferences it with get().
		 */
		private final WeakReference<S03_01_CustomerListActivity> activity;

		public RegisterCheckInTask(S03_01_CustomerListActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			// Flags and resendType are reset before each run so an earlier check-in's result
			// cannot carry over. MIN_VALUE matches no resend type, so the onResend handlers skip
			// their check-in branches unless onPostExecute sets RESEND_TYPE_CHECKIN.
			activity.get().shouldCancelOperation = false;
			activity.get().shouldConfirmResend = false;
			activity.get().resendType = Integer.MIN_VALUE;
			activity.get().startLocationService(100);
			activity.get().showProgress(1);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// チェックイン実行
				if (!activity.get().uploadCheckIn()) {
					// 失敗処理
					return false;
				}
			} catch (Exception e) {
				// 予期しないエラーログの記録
				activity.get().log(Util.nullToBlank(e.getMessage()));
				// An unexpected exception is logged and becomes a logout alert by returning false.
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
				// 失敗処理
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// false means logout, whether it came from status 12, an unhandled status or an
			// exception; progress is hidden before logging out.
			if (!success) {
				activity.get().hideProgress();
				// ログアウト
				activity.get().logoutWithAlertMessage();
				return;
			}

			activity.get().hideProgress();
			activity.get().stopLocationService();
			// The flags set by uploadCheckIn pick one outcome: a resend prompt, an alert for a
			// cancelled operation, or success. On success the check-out notification starts from
			// the current location and the app returns to the top screen.
			if (activity.get().shouldConfirmResend) {
				// 再送状態の場合、チェックイン再送
				activity.get().resendType = RESEND_TYPE_CHECKIN;
				activity.get().showResendAlertMessage();
			} else if (activity.get().shouldCancelOperation) {
				// 保存すらしない場合(位置情報取得エラー、マスターデータ不整合でのエラー)
				activity.get().showAlertMessage();
			} else {
				// チェックアウト通知を開始してトップ画面へ戻る
				activity.get().setLastNotificationLocation(activity.get().getCurrentLocation());
				activity.get().startCheckOutNotificationService();
				activity.get().goToTop();
			}
		}
	}

	/**
	 * チェックアウト時の情報送信AsyncTask
	 */
	private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Location> {
		private final WeakReference<S03_01_CustomerListActivity> activity;

		public RegisterCheckOutTask(S03_01_CustomerListActivity activity) {
			this.activity = new WeakReference<>(activity);
		}


		@Override
		protected void onPreExecute() {
			// Shows progress and starts location updates before doInBackground asks for the
			// current location; nothing is sent to the server by this task.
			activity.get().showProgress(0);
			activity.get().startLocationService(100);
		}

		@Override
		protected Location doInBackground(Void... params) {
			// The location may be null; onPostExecute decides whether that stops check-out.
			return activity.get().getCurrentLocation();
		}

		@Override
		protected void onPostExecute(Location location) {
			Intent intent = new Intent(activity.get(), S02_07_CheckOut1Activity.class);

			Map<String, ?> selectCustomer = activity.get().selectedCheckCustomer;
			// チェックインステータスを取得
			int reportTypeId = CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 0);
			String reportTypeName = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", null);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", reportTypeId);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME", reportTypeName);
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID", Util.nullToBlank((String)selectCustomer.get("CustomerCompanyUUID")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME", Util.nullToBlank((String)selectCustomer.get("CustomerCompanyName")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID", Util.nullToBlank((String)selectCustomer.get("CustomerBranchUUID")));
			intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME", Util.nullToBlank((String)selectCustomer.get("CustomerBranchName")));
			// 位置情報の生成
			// 報告位置情報
			if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0
					&& location == null) {
				// When the check-out location type is 0, a null location stops check-out with an
				// alert. Any other type passes the location on, possibly null, to
				// S02_07_CheckOut1Activity.
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_location));
				activity.get().hideProgress();
				activity.get().showAlertMessage();
				activity.get().stopLocationService();
				return;
			} else {
				intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION", location);
			}
			activity.get().hideProgress();
			activity.get().startActivity(intent);
		}
	}

	/**
	 * 顧客企業リストAsyncTask
	 */
	private static class LoadCustomerListTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<S03_01_CustomerListActivity> activity;

		public LoadCustomerListTask(S03_01_CustomerListActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			// Progress stays up until onPostExecute on both outcomes.
			activity.get().showProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 新規顧客企業情報リスト取得実行
				if (!activity.get().loadCustomerList()) {
					// 失敗処理
					return false;
				}
			} catch (Exception e) {
				// 予期しないエラーログの記録
				activity.get().log(e.getMessage());
				// An unexpected exception is logged and becomes a logout alert by returning false.
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
				// 失敗処理
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				activity.get().hideProgress();
				// ログアウト
				activity.get().logoutWithAlertMessage();
				return;
			}
			// hasCustomerLoaded is set only after a result loadCustomerList accepted, so a failed
			// load leaves it false. notifyDataSetChanged makes the adapter re-read
			// customerListData, which doInBackground replaced. Toast and alert messages set during
			// the load are shown after progress is hidden.
			activity.get().hasCustomerLoaded = true;
			activity.get().customerListAdapter.notifyDataSetChanged();
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
		}
	}

	/**
	 * 顧客企業情報リストアダプタクラス
	 */
	private static class CustomerListAdapter extends BaseAdapter {
		private final WeakReference<S03_01_CustomerListActivity> activity;

		public CustomerListAdapter(S03_01_CustomerListActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public int getCount() {
			// The adapter keeps no list of its own and reads customerListData on every call, so
			// reassigning the field needs only notifyDataSetChanged; a null list counts as empty.
			return activity.get().customerListData != null ? activity.get().customerListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return activity.get().customerListData != null ? activity.get().customerListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, which is why button text, colour, visibility, tag,
			// listeners and content translation are all reset below for each position.
			if (view == null) {
				view = LayoutInflater.from(activity.get()).inflate(R.layout.activity_03_01_customer_list_row, activity.get().customerList, false);
			}
			Map<String, ?> customerData = (Map<String, ?>) getItem(position);
			String customerCompanyName = Util.nullToBlank((String) customerData.get("CustomerCompanyName"));
			String customerBranchName = Util.nullToBlank((String) customerData.get("CustomerBranchName"));
			// A non-blank branch name is appended in brackets: company Company A with branch
			// Branch B shows as Company A (Branch B). A blank branch shows the company name alone.
			if (customerBranchName.length() > 0) {
				customerCompanyName = String.format(Locale.JAPANESE, "%s (%s)", customerCompanyName, customerBranchName);
			}
			((TextView) view.findViewById(R.id.customer_list_row_text_customer_company_name)).setText(customerCompanyName);
			String customerAddress = Util.nullToBlank((String) customerData.get("Address"));
			((TextView) view.findViewById(R.id.customer_list_row_text_customer_company_address)).setText(customerAddress);

			final Button checkButton = (Button) view.findViewById(R.id.customer_list_row_check_button);
			// When not checked in, every row offers check-in and looks enabled only while working.
			// When checked in, only the stored branch's row offers check-out, and every other row
			// shows a disabled check-in. Colours change only the look; execCheck repeats the
			// checks on click.
			if (!CRMSystemPropertyUtil.isCheckedIn()) {
				// チェックイン
				checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_in"));
				if (CRMSystemPropertyUtil.isWorking()) {
					checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_COLOR));
					checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small, 0, 0);
				} else {
					checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
					checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small_disabled, 0, 0);
				}
			} else {
				String customerBranchUUID = Util.nullToBlank(((String)customerData.get("CustomerBranchUUID")));
				String checkInCustomerBranchUUID = CRMSystemPropertyUtil.getCRMSharedPreference()
						.getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", "");
				if (checkInCustomerBranchUUID.length() > 0 && checkInCustomerBranchUUID.equals(customerBranchUUID)) {
					// チェックアウト
					checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_out"));
					if (CRMSystemPropertyUtil.isWorking()) {
						checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_COLOR));
						checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_out_small, 0, 0);
					} else {
						checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
						checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_out_small_disabled, 0, 0);
					}
				} else {
					// チェックイン
					checkButton.setText(CRMSystemPropertyUtil.getLabelName("lbl_report_check_in"));
					checkButton.setBackgroundColor(Util.getColorFromHexCode(CHECK_BUTTON_DISABLED_COLOR));
					checkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_check_in_small_disabled, 0, 0);
				}
			}
			// The button starts hidden and the content is reset to x = 0 below, so a recycled row
			// that had been swiped open comes back closed.
			checkButton.setVisibility(View.INVISIBLE);
			// The click reads the position back from the tag, so it uses whichever position this
			// view was last bound to.
			checkButton.setTag(position);
			checkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.get().execCheck((Integer) checkButton.getTag());
				}
			});

			// スワイプ設定
			ListItemOnTouchListener touchListener = new ListItemOnTouchListener(position, view);
			touchListener.setOnTapListener(activity.get());
			touchListener.setOnSwipeListener(activity.get());
			view.setOnTouchListener(touchListener);
			view.findViewById(R.id.customer_list_row_content_layout).setTranslationX(0f);
			return view;
		}
	}
}
