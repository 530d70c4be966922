/*
 * Shows groups in an expandable list beside a Google map, and draws the expanded group's visit
 * reports and the customer branches inside the visible map area as markers. The group list is
 * fetched by LoadGroupListTask when onResendFinished runs. Expanding a group runs
 * LoadGroupMarkersTask for its reports, and tapping a member filters those reports to that member
 * and joins them with a polyline. Camera pauses restart a timer whose message runs
 * ReloadMarkersTask, which fetches customers for the current bounds. Each marker list is kept
 * index-aligned with its data list so taps and info windows can find their row, and
 * Integer.MIN_VALUE in selectedGroupIndex or selectedMemberIndex means nothing is selected.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.google.android.libraries.maps.Projection;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.Polyline;
import com.google.android.libraries.maps.model.PolylineOptions;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * S0202グループクラス
 */
public class S02_02_GroupActivity extends BaseActivity implements ExpandableListView.OnChildClickListener
                                                                , ExpandableListView.OnGroupExpandListener
                                                                , ExpandableListView.OnGroupCollapseListener
                                                                , GoogleMap.OnMarkerClickListener
                                                                , GoogleMap.OnInfoWindowClickListener
                                                                , OnMapReadyCallback
																, GoogleMap.OnCameraIdleListener
{
	/**
	 * マップデフォルトズームレベル
	 */
	private static final float MAP_DEFAULT_ZOOM = 14;
	
	/**
	 * ポリライン色
	 */
	private static final int MAP_POLYLINE_COLOR = Color.RED;
	
	/**
	 * ポリライン太さ
	 */
	private static final float MAP_POLYLINE_WIDTH = 10;
	
	/**
	 * 顧客マーカーとマップ枠間の余白
	 */
	private static final int MAP_CUSTOMER_MARKER_PADDING_DP = 20;
	
	/**
	 * 訪問報告マーカーとマップ枠間の余白
	 */
	private static final int MAP_REPORT_MARKER_PADDING_DP = 10;

	/**
	 * 自分自身の位置を示すマーカー（マーカー）
	 */
	private Marker currentLocationMarker;
	/**
	 * 顧客位置（マーカーリスト）
	 */
	private List<Marker> customerMarkerList;
	/**
	 * 訪問報告（マーカーリスト）
	 */
	private List<Marker> reportMarkerList;
	/**
	 * 訪問報告ポリライン
	 */
	private Polyline reportPolyline;
	/**
	 * マップ
	 */
	private GoogleMap map;
	/**
	 * グループ一覧
	 */
	private ExpandableListView groupList;
	/**
	 * グループ一覧（アダプタ）
	 */
	private GroupListAdapter groupListAdapter;
	/**
	 * マップフラグメント
	 */
	private MapFragment mapFragment;
	/**
	 * 報告表示ボタン
	 */
	private ImageButton reportDisplayButton;
	/**
	 * 顧客位置表示ボタン
	 */
	private ImageButton customerDisplayButton;
	/**
	 * グループリストデータ
	 */
	private List<Map<String, ?>> groupListData;
	/**
	 * 読み込みタスクが取得し、画面へ未反映のグループリストデータ
	 */
	private List<Map<String, ?>> loadedGroupListData;
	/**
	 * 選択されたグループインデックス
	 */
	private int selectedGroupIndex = Integer.MIN_VALUE;
	/**
	 * 選択されたグループメンバーインデックス
	 */
	private int selectedMemberIndex = Integer.MIN_VALUE;

	/**
	 * 訪問報告マーカーリストデータ
	 */
	private List<Map<String, ?>> reportMarkerData;
	/**
	 * グループ訪問報告直近マーカーリストデータ
	 */
	private List<Map<String, ?>> groupReportMarkerData;
	/**
	 * 訪問報告マーカーラベル
	 */
	private Map<String, ?> reportMarkerLabel;
	/**
	 * 顧客マーカーリストデータ
	 */
	private List<Map<String, ?>> customerMarkerData;
	/**
	 * 顧客マーカーラベル
	 */
	private Map<String, ?> customerMarkerLabel;
	/**
	 * 報告表示フラグ
	 */
	private boolean shouldDisplayReports = true;
	/**
	 * 顧客位置表示フラグ
	 */
	private boolean shouldDisplayCustomers = true;
	/**
	 * トップ画面遷移フラグ
	 */
	private boolean shouldGoToTop = false;
	/**
	 * メッセージ定数：マーカー再読み込み 
	 */
	private static final int MESSAGE_RELOAD_MARKERS = 1;
	/**
	 * マーカー再読み込みタイマー
	 */
	private Timer reloadMarkersTimer;
	/**
	 * マーカー再読み込みタスク
	 */
	private ReloadMarkersTask reloadMarkersTask;
	/**
	 * グループリスト読み込みタスク
	 */
	private LoadGroupListTask loadGroupListTask;
	/**
	 * グループマーカー読み込みタスク
	 */
	private LoadGroupMarkersTask loadGroupMarkersTask;
	/**
	 * 画面内地理最大座標値（顧客位置取得用）
	 */
	private LatLng maxCoordinate;
	/**
	 * 画面内地理最小座標値（顧客位置取得用）
	 */
	private LatLng minCoordinate;
	/**
	 * カメラ移動判断フラグ（オートスクロールはリロード不要）
	 */
	private boolean hasAutoScrolled = false;

	/**
	 * Adds nothing to BaseActivity's setup; the views of this screen are created in initUI.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * Runs on every resume so the current-location marker follows the device: the old marker is
	 * removed and a new one is added at the last known location.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (currentLocationMarker != null) {
			// 自分自身の位置を更新
			currentLocationMarker.remove();
		}
		
		// 自分現在地を取得
		Location curLocation = this.getLastKnownLocation();
		
		// Both a location fix and a ready map are needed. If either is missing, the old marker has
		// already been removed and nothing replaces it, so the first resume before onMapReady
		// shows no marker.
		if (curLocation != null && map != null) {
			LatLng latlng = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
			
			MarkerOptions markerOptions = new MarkerOptions()
				.position(latlng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.common_marker_current_location));
				
			// 自分の位置
			currentLocationMarker = map.addMarker(markerOptions);
		}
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
	 * Cancels each background task and the reload timer so none of them posts results or messages
	 * after the activity is gone; cancel(true) also lets a network call in progress be
	 * interrupted.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (loadGroupListTask != null) {
			// 実行中のタスクをキャンセル
			loadGroupListTask.cancel(true);
		}
		
		if (loadGroupMarkersTask != null) {
			// 実行中のタスクをキャンセル
			loadGroupMarkersTask.cancel(true);
		}

		if (reloadMarkersTask != null) {
			// 実行中のタスクをキャンセル
			reloadMarkersTask.cancel(true);
		}
		
		if (reloadMarkersTimer != null) {
			// タイマーキャンセル
			reloadMarkersTimer.cancel();
		}
	}

	/**
	 * This is the only place in this class that creates LoadGroupListTask, so the group list stays
	 * empty until this hook runs.
	 */
	@Override
	protected void onResendFinished() {
		super.onResendFinished();
		loadGroupListTask = new LoadGroupListTask(this);
		loadGroupListTask.execute();
	}
	
	/**
	 * Looks up the map fragment, the two toggle buttons and the group list, and wires the list to
	 * GroupListAdapter and to this activity's expand, collapse and child-click callbacks.
	 * getMapAsync returns at once and map stays null until onMapReady runs, which is why every
	 * drawing method checks map first.
	 */
	@Override
	protected void initUI() {
		super.initUI();
		// The layout must be set before the findViewById and fragment lookups below, which would
		// otherwise find nothing.
		setContentView(R.layout.activity_02_02_group);
		
		// マップフラグメント
		mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.group_fragment_map);

		// 報告表示ボタン
		reportDisplayButton = (ImageButton) findViewById(R.id.group_button_display_report);

		// 顧客位置表示ボタン
		customerDisplayButton = (ImageButton) findViewById(R.id.group_button_display_customer);

		// グループ一覧
		groupList = (ExpandableListView) findViewById(R.id.group_list_group);

		// マップを初期化
		mapFragment.getMapAsync(this);
		
		// グループリスト空Viewに"グループデータなし"表示
		groupList.setEmptyView(findViewById(R.id.group_list_no_group));

		// グループリストアダプタ
		groupListAdapter = new GroupListAdapter(this);

		// アダプタを設定
		groupList.setAdapter(groupListAdapter);

		// グループ展開リスナーを追加
		groupList.setOnGroupExpandListener(this);
		
		// グループ閉じたリスナーを追加
		groupList.setOnGroupCollapseListener(this);
		
		// 子クリックリスナーを追加
		groupList.setOnChildClickListener(this);
	}

	/**
	 * ReloadMarkersTimerTask runs on the Timer's own thread and only posts MESSAGE_RELOAD_MARKERS
	 * through callUIHandler; the reload itself is started here. Other message codes are left to
	 * BaseActivity.
	 */
	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
		
			case MESSAGE_RELOAD_MARKERS: // マーカーリロード
				reloadMarkers();
				break;
		}
	}
	
	/**
	 * Keeps at most one group open and starts loading that group's reports. The selected member is
	 * reset, so the reports drawn next cover the whole group with no polyline. Customer markers
	 * are not fetched here; they arrive through the camera-idle reload.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		
		// 他グループが展開している時、折りたたむ
		for (int i = 0; i < groupListData.size(); i++) {
			// Collapsing the previously open group fires onGroupCollapse, which clears the markers
			// and resets selectedGroupIndex. That is why the new index is stored only after this
			// loop.
			if (i != groupPosition) {
				// 閉じる
				groupList.collapseGroup(i);
			}
		}
		
		// 選択されたグループを記憶
		selectedGroupIndex = groupPosition;
		
		// 選択された子をリセット
		selectedMemberIndex = Integer.MIN_VALUE;

		// マーカー読み込み
		loadGroupMarkersTask = new LoadGroupMarkersTask(this);
		// A new task is created each time because an AsyncTask can be executed only once; the
		// field holds the latest one so onDestroy can cancel it.
		loadGroupMarkersTask.execute();
	}

	/**
	 * Removes every overlay and drops all marker data so nothing from the closed group stays
	 * tappable. It also resets both selections, so reloadMarkers does nothing until another group
	 * is expanded.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		// マーカーをクリア
		clearMarkers();
		
		// 顧客マーカー関係データをクリア
		customerMarkerData = null;
		customerMarkerLabel = null;
		customerMarkerList = null;

        // 訪問報告マーカー関係データをクリア
        groupReportMarkerData = null;
		// groupReportMarkerData holds the full report set and reportMarkerData the filtered copy;
		// both are cleared so setReportMarkers finds nothing to draw.
		reportMarkerData = null;
		reportMarkerLabel = null;
		reportMarkerList = null;

		// ポリラインをクリア
        reportPolyline = null;

		// 選択されたグループをリセット
		selectedGroupIndex = Integer.MIN_VALUE;
		
		// 選択された子をリセット
		selectedMemberIndex = Integer.MIN_VALUE;
	}
	
	/**
	 * Redraws both layers for the tapped member. setReportMarkers uses selectedMemberIndex to keep
	 * only that member's reports and to add the polyline, and the camera is then fitted to those
	 * report markers. Customer markers are redrawn from data already loaded, without a new
	 * request.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {

		// 選択された子を記憶
		selectedMemberIndex = childPosition;

		// いったんクリア
		clearMarkers();
			
		// 顧客マーカーを描画
		setCustomerMarkers();

		// 訪問マーカーを描画
		setReportMarkers();
			
		// マップのカメラ位置を調整
		CRMGMapManager.adjustMapZoomForMarkers(reportMarkerList, map);
		
		// Returning true marks the click as handled by this listener.
		return true;											
	}

	/**
	 * マーカをクリック時のコールバック
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		// マーカークリックによるカメラ移動はリロード対象外とする
		hasAutoScrolled = true;

		// Marker identity decides which list a tap belongs to. A marker in neither list, such as
		// the current-location marker, falls through to return false.
		if (reportMarkerList != null && reportMarkerList.contains(marker)) {
			// 当該マーカーの情報ウインドウを起動する
			marker.showInfoWindow();
			
			// マップのカメラ更新
			View mapView = mapFragment.getView();
			if (map != null && mapView != null) {
			
				Projection projection = map.getProjection();
				
				Point markerPoint = projection.toScreenLocation(marker.getPosition());
				// The new camera centre lies (height/2 − padding) pixels above the marker, so
				// after the move the marker sits padding pixels above the bottom edge, leaving the
				// rest of the view for the tall report window. For example, with a 1000 px map and
				// padding converted to 30 px, the centre moves 470 px up and the marker ends at y
				// = 970.
				Point cameraPoint = new Point(markerPoint.x,
											  markerPoint.y - ((mapView.getHeight() / 2) - CRMSystemPropertyUtil.getPixcelFromDP(MAP_REPORT_MARKER_PADDING_DP)));

				// アニメーションを付けてカメラ位置を変える
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(projection.fromScreenLocation(cameraPoint));
				map.animateCamera(cameraUpdate);
			}
			
			// Returning true stops the map's default marker handling, because the window has
			// already been opened and the camera moved here.
			return true;
		}
		else if (customerMarkerList != null && customerMarkerList.contains(marker)) {
			
			// 当該マーカーの情報ウインドウを起動する
			marker.showInfoWindow();

			// マップのカメラ更新
			if (map != null) {
			
				Projection projection = map.getProjection();
				
				Point markerPoint = projection.toScreenLocation(marker.getPosition());
				// Customer windows need less room, so the centre moves only padding pixels above
				// the marker. For example, with 60 px of padding the marker ends 60 px below the
				// centre.
				Point cameraPoint = new Point(markerPoint.x ,
											  markerPoint.y - CRMSystemPropertyUtil.getPixcelFromDP(MAP_CUSTOMER_MARKER_PADDING_DP));

				// アニメーションを付けてカメラ位置を変える
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(projection.fromScreenLocation(cameraPoint));
				map.animateCamera(cameraUpdate);
			}
			
			return true;
		}
		
		// false lets the map apply its default behaviour for markers this screen does not own.
		return false;
	}
	
	/**
	 * 訪問報告マーカー／顧客位置マーカーの情報ウインドウを押下時の処理
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		// The marker's position in its list is used as the row index into reportMarkerData or
		// customerMarkerData. This works because the setters remove skipped rows from the data
		// list as they go, keeping both lists in step. Customer windows open the customer detail
		// screen with the company and branch UUIDs, blank when missing.
		if (reportMarkerList != null && reportMarkerList.contains(marker)) {
			
			// マーカーの添え字
			int markerIndex = reportMarkerList.indexOf(marker);
			
			
			// マーカー種別
			int operationType = Util.toNumber(reportMarkerData.get(markerIndex).get("OperationType")).intValue();
			
			// 操作種別の取得
			Resources resources = getResources();
			// Only start and end operations open the report detail screen; tapping the window of
			// any other operation type does nothing.
			int startType = resources.getInteger(R.integer.operation_type_start);
			int endType = resources.getInteger(R.integer.operation_type_end);
			
			if (operationType == startType || operationType == endType) {
				// 遷移用インテント
				Intent intent = new Intent(this, S02_05_ReportDetailActivity.class);

				// 報告UUID
				intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID",
								(String) reportMarkerData.get(markerIndex).get("ReportUUID"));

				// 訪問報告詳細画面に遷移
				startActivity(intent);
			}
			
		}
		else if (customerMarkerList != null && customerMarkerList.contains(marker)) {
			
			// マーカーの添え字
			int markerIndex = customerMarkerList.indexOf(marker);
			
			
			// 遷移用インテント
			Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);

			// 顧客UUID
			intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID",
							Util.nullToBlank((String) customerMarkerData.get(markerIndex).get("CustomerCompanyUUID")));

			// 顧客支店UUID
			intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID",
							Util.nullToBlank((String) customerMarkerData.get(markerIndex).get("CustomerBranchUUID")));

			// 顧客詳細画面に遷移
			startActivity(intent);
			
		}
	}

	/**
	 * カメラ移動完了時のコールバック
	 */
	@Override
	public void onCameraIdle() {
		// 情報ウインドウへのオートスクロールが終わったら処理を抜ける
		if (hasAutoScrolled) {
			// Camera moves started by onMarkerClick clear the flag here and skip the reload.
			// Otherwise ReloadMarkersTask would clear the markers, and with them the info window
			// just opened. Programmatic moves that are not flagged, such as fitting to report
			// markers, do schedule a reload.
			hasAutoScrolled = false;
			return;
		}

		// Debounce: each idle cancels the pending timer and starts a new one. Panning in several
		// steps therefore causes a single reload, once the camera has stayed still for
		// group_customer_reload_timer_msec.
		if (reloadMarkersTimer != null) {
			// 前回タイマーを消す
			reloadMarkersTimer.cancel();
		}
		
		// タイマー起動（指定秒数の後にマーカーをリロード）
		reloadMarkersTimer = new Timer(true);
		// Timer(true) makes the timer thread a daemon, so a pending reload never keeps the process
		// alive by itself.
		reloadMarkersTimer.schedule(
				new ReloadMarkersTimerTask(this),
				getResources().getInteger(R.integer.group_customer_reload_timer_msec));
	}
	
	/**
	 * 報告表示ボタンクリック
	 */
	public void onReportDisplayButtonClicked(View v) {

		// Flipping the flag alone hides nothing; the clear-and-redraw below does, because
		// setReportMarkers returns before drawing while the flag is false. Both layers are redrawn
		// because clearMarkers removes customer and report markers together.
		shouldDisplayReports = !shouldDisplayReports;

		// 報告表示／非表示
		int resource = shouldDisplayReports ? R.drawable.group_button_report_on : R.drawable.group_button_report_off;
		reportDisplayButton.setImageResource(resource);

		// いったん消す
		clearMarkers();

		// マーカーをセット
		setReportMarkers();
		setCustomerMarkers();
	}
	
	/**
	 * 顧客位置表示ボタンクリック
	 */
	public void onCustomerDisplayButtonClicked(View v) {

		// Same pattern as the report toggle, with the drawing gated in setCustomerMarkers by
		// shouldDisplayCustomers.
		shouldDisplayCustomers = !shouldDisplayCustomers;

		// 顧客表示／非表示
		int resource = shouldDisplayCustomers ? R.drawable.group_button_customer_on : R.drawable.group_button_customer_off;
		customerDisplayButton.setImageResource(resource);

		// いったん消す
        clearMarkers();

		// マーカーをセット
		setReportMarkers();
		setCustomerMarkers();
	}

	/**
	 * マップ準備後のコールバック
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map and configures it. The marker, info-window and camera listeners are
		// attached only here, so no tap or camera-idle reload can happen before the map exists.
		map = googleMap;
		
		if (map != null) {
			// UI特性取得
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setScrollGesturesEnabled(true); // スクロール
			uiSettings.setZoomGesturesEnabled(true);   // ズーム
			// Rotation and tilt are off. getTopRightLocation and getBottomLeftLocation treat the
			// view corners as the maximum and minimum latitude and longitude, which holds only for
			// an unrotated, flat map.
			uiSettings.setRotateGesturesEnabled(false); // 2本指回転
			uiSettings.setTiltGesturesEnabled(false);  // 2本指傾け
			uiSettings.setCompassEnabled(false);        // コンパス表示
			uiSettings.setIndoorLevelPickerEnabled(false);// フロアレベル選択機能
			uiSettings.setMyLocationButtonEnabled(false); // 現在地ボタン
			uiSettings.setZoomControlsEnabled(false);   // ズームコントローラ
			
			// 初期ズームレベルを設定
			CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
			// Zoom is set first and the centre moved afterwards, so the map opens at
			// MAP_DEFAULT_ZOOM around the last known location; with no location, only the zoom
			// changes.
			map.moveCamera(cameraUpdate);
			
			// 自分の位置に移動
			// 自分現在地を取得
			Location curLocation = this.getLastKnownLocation();
			if (curLocation != null) {
				CameraUpdate cameraUpdateLocation = CameraUpdateFactory.newLatLng(
										new LatLng(curLocation.getLatitude(),
												   curLocation.getLongitude()));
				map.moveCamera(cameraUpdateLocation);
			}

			// 情報ウインドウアダプタを設定
			map.setInfoWindowAdapter(new GroupInfoWindowAdapter(this));
			
			// マーカーのクリックイベント
			map.setOnMarkerClickListener(this);
			
			// InfoWindowクリックイベント
			map.setOnInfoWindowClickListener(this);
			
			// カメラ移動のイベント
			map.setOnCameraIdleListener(this);
		}
	}
	
	/*========================
	 * Private
	 ========================*/
	
	/**
	 * グループリスト読み込み
	 */
	private boolean loadGroupList() {

		// Turns getGroupList's status code into the task result. Codes 0, 7 and 8 continue
		// normally; 2, 4, 6 and 10 still succeed but set shouldGoToTop; any other code, such as 9
		// or 12, returns false, and onPostExecute then logs out with the alert. For example, an
		// HTTP 503 gives 12 and ends in logoutWithAlertMessage.
		int ret = 0;
		
		this.log("グループリスト取得開始");
		
		// グループリスト取得
		ret = this.getGroupList();
		
		if (ret == 0 || ret == 7 || ret == 8) {
			// 正常・データなし・トースト通知は続行
		}
		else if (ret == 4 || ret == 2 || ret == 6 || ret == 10) {
			// タイムアウト・圏外・データ不正・DBエラーはトップ画面へ戻る
			shouldGoToTop = true;
		}
		else {

			return false;
		}
		
		return true;
	}
	
	/**
	 * グループリスト取得
	 */
	private int getGroupList() {

		// Calls ws_get_group_list with no parameters, copies usable rows into loadedGroupListData
		// and returns a code. The codes are: 2 no network, 12 HTTP 503, 4 timeout after retries, 6
		// JSON errors, 9 other errors or bad status, 10 status 500 with code 1, 8 toast warning, 7
		// no rows, and 0 success. Messages are only queued here; the task shows them later.
		CRMJSONObject result = null;
		CRMRegisterObject regObj = null;
		List<Map<String, ?>> data = null;
		
		// グループリストを初期化
		loadedGroupListData = new ArrayList<Map<String, ?>>();

		// ネットワークの状態により、処理を変える
		if(CRMSystemPropertyUtil.isNetworkAvailable()){
			// 接続確認OKの場合、WebServiceにアクセス

		} else {
			// NG:アラートで通信エラーを通知
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			// loadedGroupListData is already an empty list, so the list shows its empty view.
			return 2;
		}

		//リクエストキーセット
		regObj = new CRMRegisterObject();
		
		regObj.setWebServiceKey("ws_get_group_list");
		
		Map<String, String> paramMap = new HashMap<String, String>();
		
		// リクエストKEYセット
		regObj.setRequestParams(paramMap);
		
		// サーバに接続通信する
		result = connectServer(regObj);

		// 読み取ったJSONからエラー文字列の有無確認

		if(result.getHTTPStatusCode() == 503){
			// メンテナンス中
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		} else if (result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class ){

			// Only timeouts are retried. count is checked before each resend, so with
			// connection_retry_count 3 there are at most four calls in total; any other error
			// leaves the loop and is classified below.
			int count = 0; //リトライカウント

			while(result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class){
				//TimeOutエラーならリトライ

				if(count >= getResources().getInteger(R.integer.connection_retry_count)){
					break;
				}

				count++;
				this.log(String.format(java.util.Locale.JAPANESE, "retry:%d", count));
				//再送
				result = connectServer(regObj);
			}

			// The loop also ends with a timeout still pending once the retries run out; only in
			// that case is 4 returned.
			if (result.getError() != null && result.getError().getClass() == SocketTimeoutException.class) {
				// 通信タイムアウトエラーの場合 //
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_group_data));
				return 4;
			}
		}

		// レスポンスデータ取得
		data = Util.nullToEmptyTypeList(result.getData());
		
		// ループ展開
		for (Map<String, ?> map : data) {
			
			// Rows are collected before the error checks below, so whatever parsed stays in
			// loadedGroupListData even when a later check returns an error code. Null and empty
			// rows are skipped.
			if(map == null)
				continue;
			
			// 空データはスキップ
			if (map.size() <= 0) {
				continue;
			}
			
			loadedGroupListData.add(map);
			
			// 設定数上限に達したら終了
			if (loadedGroupListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
				// With max_response_row_number 100 and 150 rows returned, the loop stops after the
				// 100th kept row, and the size check further down reports the excess.
				break;
			}
		}

		// Error classes are compared exactly rather than with instanceof, so a subclass of these
		// exceptions falls to the generic branch and returns 9.
		if (result.getError() != null && (result.getError().getClass() == JsonSyntaxException.class
				|| result.getError().getClass() == IllegalStateException.class) ) {

			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_group_data));
			return 6;

		}else if (result.getError() != null) {
			// AlertMessageの最後にセット
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}
		else if (result.getStatus() != 100) {
			//サーバーステータス異常の場合は強制ログアウト
			setAlertMessage(result.getMsg());

			if (result.getStatus() == 500
				&& result.getCode() == 1) {
				// Status 500 with code 1 is the one server failure that returns 10 instead of 9;
				// loadGroupList turns it into a return to the top screen rather than a logout.
				return 10;
			}
			else {
				return 9;
			}
		}

		// These checks are reached only when the status is 100. Code 1 carries a server message
		// shown as a toast. The excess check uses the raw response size, so it counts the rows the
		// loop above dropped.
		if(result.getCode() == 1){
			setToastMessage(result.getMsg());
			return 8;
		}else if ( result.getData() != null
				&& result.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {
			// WARN:グループリストの取得件数が上限を超えた場合
			setToastMessage(String.format(
					getString(R.string.toast_warning_excess_data),
					getString(R.string.group_error_group_data),
					getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		} else if (result.getData() == null || result.getData().size() == 0) {
			// WARN:グループリストの取得件数が0件場合
			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_group_data));
			// An empty response queues an alert but returns 7, which loadGroupList treats as
			// normal, so the empty list and its empty view are shown.
			return 7;
		}

		return 0;
	}

	/**
	 * 顧客マーカー読み込み
	 */
	private boolean loadGroupCustomers() {

		int ret = 0;
		
		this.log("顧客マーカー取得開始");
		
		// 顧客マーカー取得
		ret = this.getGroupCustomers();
		
		// Unlike loadGroupList, no network, timeout and bad data here only queue an alert and let
		// the task draw what it has. Only 10 sends the user to the top screen, while 9 or 12
		// return false and log out.
		if (ret == 0 || ret == 7 || ret == 8 || ret == 4 || ret == 2 || ret == 6) {
			// 続行
		}
		else if (ret == 10) {
			// DBエラーはトップ画面へ戻る
			shouldGoToTop = true;
		}
		else {

			return false;
		}
		
		return true;
	}
	
	/**
	 * 顧客マーカー取得
	 */
	private int getGroupCustomers() {

		// Fetches the selected group's customer branches inside the rectangle stored in
		// maxCoordinate and minCoordinate. customerMarkerData and customerMarkerLabel are set only
		// on codes 0 and 8. On every other code they keep the null set by
		// ReloadMarkersTask.onPreExecute, so no customer markers are drawn.
		CRMJSONObject result = null;
		CRMRegisterObject regObj = null;
		List<Map<String, ?>> data = null;
		List<Map<String, ?>> customerData = null;
		
		// ネットワークの状態により、処理を変える
		if(CRMSystemPropertyUtil.isNetworkAvailable()){
			// 接続確認OKの場合、WebServiceにアクセス

		} else {
			// NG:アラートで通信エラーを通知
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		//リクエストキーセット
		regObj = new CRMRegisterObject();
		
		regObj.setWebServiceKey("ws_get_customer_branch_list");
		
		// 選択されたグループUUIDを取得
		String groupUuid = (String)groupListData.get(selectedGroupIndex).get("GroupUUID");

		Map<String, String> paramMap = new HashMap<String, String>();
		// The bounds are the map corners read on the UI thread in ReloadMarkersTask.onPreExecute.
		// The group lookup above requires selectedGroupIndex to point at an expanded group, which
		// reloadMarkers checks before starting the task.
		paramMap.put("max_lat", String.valueOf(maxCoordinate.latitude));
		paramMap.put("max_lng", String.valueOf(maxCoordinate.longitude));
		paramMap.put("min_lat", String.valueOf(minCoordinate.latitude));
		paramMap.put("min_lng", String.valueOf(minCoordinate.longitude));
		paramMap.put("group_uuid", groupUuid);
		// One row more than the configured maximum is requested, so the excess check can tell
		// exactly the maximum from more than it. For example, with a maximum of 200 the server may
		// return 201 rows, which triggers the warning toast.
		paramMap.put("limit", String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber() + 1));
		
		// リクエストKEYセット
		regObj.setRequestParams(paramMap);
		
		// サーバに接続通信する
		result = this.connectServer(regObj);

		// 読み取ったJSONからエラー文字列の有無確認

		if(result.getHTTPStatusCode() == 503){
			// メンテナンス中
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		} else if (result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class ){

			int count = 0; //リトライカウント

			while(result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class){
				//TimeOutエラーならリトライ

				if(count >= getResources().getInteger(R.integer.connection_retry_count)){
					break;
				}

				count++;
				this.log(String.format(java.util.Locale.JAPANESE, "retry:%d", count));
				//再送
				result = connectServer(regObj);
			}

			if (result.getError() != null && result.getError().getClass() == SocketTimeoutException.class) {
				// 通信タイムアウトエラーの場合 //
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_customer_data));
				return 4;
			}
		}

		customerData = new ArrayList<Map<String, ?>>();
		
		// レスポンスデータ取得
		data = Util.nullToEmptyTypeList(result.getData());
		
		// ループ展開
		for (Map<String, ?> map : data) {
			
			if(map == null)
				continue;
			
			// 空データはスキップ
			if (map.size() <= 0) {
				continue;
			}
			
			customerData.add(map);
			
			// 設定数上限に達したら終了
			if (customerData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}

		if (result.getError() != null && (result.getError().getClass() == JsonSyntaxException.class
				|| result.getError().getClass() == IllegalStateException.class) ) {

			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_customer_data));
			return 6;

		}else if (result.getError() != null) {
			// AlertMessageの最後にセット
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}
		else if (result.getStatus() != 100) {
			//サーバーステータス異常の場合は強制ログアウト
			setAlertMessage(result.getMsg());

			if (result.getStatus() == 500
				&& result.getCode() == 1) {
				return 10;
			}
			else {
				return 9;
			}
		}

		// Code 1 still stores the rows before returning 8, so the markers are drawn along with the
		// server's toast.
		if(result.getCode() == 1){
			setToastMessage(result.getMsg());
			
			// マーカーデータをセット
			customerMarkerData = customerData;
			customerMarkerLabel = result.getLabel();

			return 8;
		}else if ( result.getData() != null
				&& result.getData().size() > CRMSystemPropertyUtil.getCustomerMaxNumber()) {
			// WARN:顧客マーカーの取得件数が上限を超えた場合
			setToastMessage(String.format(
					getString(R.string.toast_warning_excess_data),
					getString(R.string.group_error_customer_data),
					CRMSystemPropertyUtil.getCustomerMaxNumber()));
			
			// マーカーデータをセット
			customerMarkerData = customerData;
			customerMarkerLabel = result.getLabel();

			return 8;
		} else if (result.getData() == null || result.getData().size() == 0) {
			// WARN:顧客マーカーの取得件数が0件場合
			
			return 7;
		}

		// マーカーデータをセット
		customerMarkerData = customerData;
		customerMarkerLabel = result.getLabel();

		return 0;
	}

	/**
	 * グループ訪問報告読み込み
	 */
	private boolean loadGroupReports() {

		int ret = 0;
		
		this.log("報告マーカー取得開始");
		
		// 報告マーカー取得
		ret = this.getGroupReports();
		
		// Same mapping as loadGroupCustomers: report fetch failures other than 9, 12 and 10 only
		// queue messages and keep the screen.
		if (ret == 0 || ret == 7 || ret == 8 || ret == 4 || ret == 2 || ret == 6) {
			// 続行
		}
		else if (ret == 10) {
			// DBエラーはトップ画面へ戻る
			shouldGoToTop = true;
		}
		else {

			return false;
		}
		
		return true;
	}
	
	/**
	 * 訪問報告マーカー取得
	 */
	private int getGroupReports() {

		// Fetches the selected group's reports for the target_day from
		// CRMDateTimeUtil.getCurrentDateString and stores them in both groupReportMarkerData and
		// reportMarkerData. Unlike the other two fetches, the empty check comes before the row
		// loop. Code 7 therefore returns with both fields still null, as cleared by
		// LoadGroupMarkersTask.onPreExecute.
		CRMJSONObject result = null;
		CRMRegisterObject regObj = null;
		List<Map<String, ?>> data = null;
		List<Map<String, ?>> reportData = null;
		
		// ネットワークの状態により、処理を変える
		if(CRMSystemPropertyUtil.isNetworkAvailable()){
			// 接続確認OKの場合、WebServiceにアクセス

		} else {
			// NG:アラートで通信エラーを通知
			setAlertMessage(getString(R.string.communication_error_bad_reception));
			return 2;
		}

		//リクエストキーセット
		regObj = new CRMRegisterObject();
		
		regObj.setWebServiceKey("ws_get_report_operation_list_group");
		
		// 選択されたグループUUIDを取得
		String groupUuid = (String)groupListData.get(selectedGroupIndex).get("GroupUUID");

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("group_uuid", groupUuid);
		paramMap.put("target_day", CRMDateTimeUtil.getCurrentDateString());
		
		// リクエストKEYセット
		regObj.setRequestParams(paramMap);
		
		// サーバに接続通信する
		result = this.connectServer(regObj);

		
		// 読み取ったJSONからエラー文字列の有無確認

		if(result.getHTTPStatusCode() == 503){
			// メンテナンス中
			setLogoutMessage(getString(R.string.communication_error_maintenance));
			return 12;
		} else if (result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class ){

			int count = 0; //リトライカウント

			while(result.getError() != null
					&& result.getError().getClass() == SocketTimeoutException.class){
				//TimeOutエラーならリトライ

				if(count >= getResources().getInteger(R.integer.connection_retry_count)){
					break;
				}

				count++;
				this.log(String.format(java.util.Locale.JAPANESE, "retry:%d", count));
				//再送
				result = connectServer(regObj);
			}

			if (result.getError() != null && result.getError().getClass() == SocketTimeoutException.class) {
				// 通信タイムアウトエラーの場合 //
				setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_member_data));
				return 4;
			}
		}

		if (result.getError() != null && (result.getError().getClass() == JsonSyntaxException.class
				|| result.getError().getClass() == IllegalStateException.class) ) {

			setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.group_error_member_data));
			return 6;

		}else if (result.getError() != null) {
			// AlertMessageの最後にセット
			setAlertMessage(getString(R.string.communication_error_logout));
			return 9;
		}
		else if (result.getStatus() != 100) {
			//サーバーステータス異常の場合は強制ログアウト
			setAlertMessage(result.getMsg());

			if (result.getStatus() == 500
					&& result.getCode() == 1) {
					return 10;
				}
			else {
					return 9;
			}
		}

		if (result.getData() == null || result.getData().size() == 0) {
			// WARN:報告マーカーの取得件数が0件場合
			
			return 7;
		}

		// レスポンスデータ取得
		data = Util.nullToEmptyTypeList(result.getData());
		
		reportData = new ArrayList<Map<String, ?>>();
		
		// ループ展開
		for (Map<String, ?> map : data) {
			
			// 日時のキー名を情報ウインドウ用に変換
			Map<String, Object> convertMap = new HashMap<String, Object>(map);
			// Each row is copied into a new HashMap. The StartedAt and FinishedAt values, with
			// their TZ fields, are duplicated under the Start/EndOperationExecutedAt keys that
			// GroupInfoWindowAdapter reads; the original keys stay as they are.
			convertMap.put("StartOperationExecutedAt", map.get("StartedAt"));
			convertMap.put("StartOperationExecutedAtTZ", map.get("StartedAtTZ"));
			convertMap.put("EndOperationExecutedAt", map.get("FinishedAt"));
			convertMap.put("EndOperationExecutedAtTZ", map.get("FinishedAtTZ"));
				
			// 追加
			reportData.add(convertMap);
			
			// 設定数上限に達したら終了
			if (reportData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
				break;
			}
		}
		
		// マーカーをセット
		groupReportMarkerData = reportData;
		// groupReportMarkerData keeps the full group set. reportMarkerData starts as the same list
		// and is replaced by a filtered copy in setReportMarkers, so the full set survives
		// switching between members.
		reportMarkerData = groupReportMarkerData;
		reportMarkerLabel = result.getLabel();
		
		// 成功
		if(result.getCode() == 1){

			setToastMessage(result.getMsg());
			// The data is already stored at this point, so code 1 and the excess case still draw
			// their markers and only add a toast.
			return 8;

		}else if ( result.getData() != null
				&& result.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {
			// WARN:報告マーカーの取得件数が上限を超えた場合
			setToastMessage(String.format(
					getString(R.string.toast_warning_excess_data),
					getString(R.string.group_error_member_data),
					getResources().getInteger(R.integer.max_response_row_number)));
			return 8;
		}

		return 0;
	}
	
	/**
	 * 表示範囲の顧客マーカーを再読み込みする
	 */
	private void reloadMarkers() {

		// Nothing is fetched while no group is expanded, so camera moves before a selection make
		// no request.
		if (selectedGroupIndex == Integer.MIN_VALUE) {
			// キャンセル
			return;
		}
		
		// マーカーリロード
		this.log("マーカーリロード実行");
		
		// Each reload starts a new task; an earlier one still running is cancelled, so only the
		// new one draws its markers.
		if (reloadMarkersTask != null) {
			// Passing false lets a connectServer call already in flight finish instead of
			// interrupting its thread.
			reloadMarkersTask.cancel(false);
		}
		reloadMarkersTask = new ReloadMarkersTask(this);
		reloadMarkersTask.execute();
	}

	/**
	 * 顧客マーカーをセット
	 */
	private void setCustomerMarkers() {

		// Draws one building marker per customer row but never removes old markers itself. Each
		// caller clears first, either directly or through ReloadMarkersTask.onPreExecute.
		if (map == null) {
			return;
		}
		
		// 初期化チェック
		if (customerMarkerData == null || customerMarkerData.size() == 0) {
			return;
		}
		
		if (!shouldDisplayCustomers) {
			// 顧客位置の表示をしない
			return;
		}
		
		customerMarkerList = new ArrayList<Marker>();
		
		// イテレータを取得する。
		ListIterator<Map<String, ?>> itr = customerMarkerData.listIterator();
		Map<String, ?> row;

		LatLng latlng;
		
		while (itr.hasNext()) {

			row = itr.next();

			// Removing empty rows through the iterator keeps customerMarkerData index-aligned with
			// customerMarkerList, which onInfoWindowClick and GroupInfoWindowAdapter rely on.
			if (row == null || row.size() == 0) {
				itr.remove();
				continue;
			}
			

			// 緯度経度を取得
			latlng = new LatLng(Util.toNumber(row.get("Lat"), 0.0f).floatValue(),
								Util.toNumber(row.get("Lng"), 0.0f).floatValue());

			// マーカーを設定。
			int markerResource = CRMGMapManager.getBuildingMarkerResourceID(
															(String) row.get("Color"),
															R.drawable.common_building_default);
			
			// The icon is picked from the row's Color by CRMGMapManager, with
			// common_building_default passed as the fallback resource.
			MarkerOptions markerOptions = new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory.fromResource(markerResource));
			
			customerMarkerList.add(map.addMarker(markerOptions));
		}
		
	}
	
	/**
	 * 報告マーカーをセット
	 */
	private void setReportMarkers() {
		
		// Draws report markers for the whole group or, when a member is selected, only that
		// member's reports joined by a polyline in list order. It reads groupReportMarkerData and
		// writes a filtered copy to reportMarkerData, so every call can filter again from the full
		// set.
		if (map == null) {
			return;
		}
		
		// 初期化チェック
		if (groupReportMarkerData == null || groupReportMarkerData.size() == 0) {
			return;
		}
		
		if (!shouldDisplayReports) {
			// 報告状況の表示をしない
			return;
		}
		
		String memberUuid = null;
		// The member's UserUUID comes from the Members list of the selected group row; an empty
		// member entry ends the draw with no report markers.
		if (selectedMemberIndex != Integer.MIN_VALUE) {
			// 選択されたメンバーを取得
			Map<String, ?> member = ((List<Map<String, ?>>)groupListData.get(selectedGroupIndex).get("Members")).get(selectedMemberIndex);
			
			if (member == null || member.size() == 0) {
				// 該当メンバーが無ければ処理しない
				return;
			}
			
			memberUuid = Util.nullToBlank((String) member.get("UserUUID"));
		}

		
		// Copying keeps groupReportMarkerData intact while the iterator removes skipped rows from
		// the copy, leaving reportMarkerData in the same order as reportMarkerList.
		reportMarkerData = new ArrayList<Map<String, ?>>(groupReportMarkerData);

		reportMarkerList = new ArrayList<Marker>();
		
		// ポリライン用データ作成
		PolylineOptions polylineOptions = new PolylineOptions();
		
		// イテレータを取得する。
		ListIterator<Map<String, ?>> itr = reportMarkerData.listIterator();
		Map<String, ?> row;
		
		LatLng latlng;
		
		while (itr.hasNext()) {
			row = itr.next();
			
			if (row == null || row.size() == 0) {
				itr.remove();
				continue;
			}

			// 緯度経度を取得
			latlng = new LatLng(Util.toNumber(row.get("Lat"), 0.0f).floatValue(),
								Util.toNumber(row.get("Lng"), 0.0f).floatValue());

			// Other members' rows are removed, not just skipped, to keep that alignment. For
			// example, with rows for members A, B and A and member A selected, reportMarkerData
			// ends with two rows and reportMarkerList with two markers.
			if (selectedMemberIndex != Integer.MIN_VALUE) {
				// メンバーで選択している場合

				if (!Util.nullToBlank((String) row.get("UserUUID")).equals(memberUuid)) {
					itr.remove();
					continue;
				}

			}

			// A row with LatestFinishedAtFlag 1 gets the map's default marker icon, and the others
			// get a coloured icon chosen by Color; a missing flag is read as Integer.MIN_VALUE, so
			// the row counts as not the latest.
			MarkerOptions markerOptions;

			// マーカーを設定。
			if (Util.toNumber(row.get("LatestFinishedAtFlag"), Integer.MIN_VALUE).intValue() == 1) {
				// 最新マーカー
				markerOptions = new MarkerOptions()
				.position(latlng);
			}
			else {
				// 訪問マーカー
				int markerResource = CRMGMapManager.getMarkerResourceID(
						(String) row.get("Color"),
						R.drawable.common_marker_0041ff);
			
				markerOptions = new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory.fromResource(markerResource));
			}
			
			// Every drawn point is collected, but the polyline is added to the map only in the
			// member case below.
			polylineOptions.add(latlng);
			reportMarkerList.add(map.addMarker(markerOptions));
		}
		
		// geodesic(true) draws each segment along the shortest path on the globe rather than as a
		// straight line on the flat map.
		if (selectedMemberIndex != Integer.MIN_VALUE) {
			// ポリラインを作成
			polylineOptions.color(MAP_POLYLINE_COLOR);
			polylineOptions.width(MAP_POLYLINE_WIDTH);
			polylineOptions.geodesic(true);
			reportPolyline = map.addPolyline(polylineOptions);
		}
	}

	/**
	 * 地図上のマーカー等を全てクリアする
	 */
	private void clearMarkers() {

		// 顧客マーカー
		for (Marker marker : Util.nullToEmptyTypeList(customerMarkerList)) {
			// Removes markers from the map but leaves the lists and data in place; callers that
			// need the data gone set it to null themselves. The current-location marker is in
			// neither list, so it survives every clear.
			marker.remove();
		}
		
		// 報告マーカー
		for (Marker marker : Util.nullToEmptyTypeList(reportMarkerList)) {
			marker.remove();
		}
		
		// Unlike the marker lists, the polyline reference is dropped here, so reportPolyline is
		// non-null only while a member's route is on the map.
		if (reportPolyline != null) {
			// ポリライン消去
			reportPolyline.remove();
			reportPolyline = null;
		}
	}
	
	/**
	 * マップの範囲（一番右上）の緯度経度を返す
	 */
	private LatLng getTopRightLocation() {

		// マップのView
		View mapView = mapFragment.getView();
		
		if (map != null && mapView != null) {
		
			Projection projection = map.getProjection();
			
			// Screen point (width, 0) is the top-right corner; on the unrotated map it gives the
			// largest latitude and longitude in view, sent as max_lat and max_lng.
			Point topRightPoint = new Point(mapView.getWidth(), 0);
			return projection.fromScreenLocation(topRightPoint);
		}
		
		// Without a ready map or a laid-out view, the corner falls back to (0, 0).
		return new LatLng(0,0);
	}
	
	/**
	 * マップの範囲（一番左下）の緯度経度を返す
	 */
	private LatLng getBottomLeftLocation() {
		
		// マップのView
		View mapView = mapFragment.getView();
		
		if (map != null && mapView != null) {
		
			Projection projection = map.getProjection();
			
			// Screen point (0, height) is the bottom-left corner, which gives min_lat and min_lng.
			Point bottomLeftPoint = new Point(0, mapView.getHeight());
			return projection.fromScreenLocation(bottomLeftPoint);
		}
		
		return new LatLng(0,0);
	}
	
	/*========================
	 * Inner Class
	 ========================*/
	/**
	 * グループ情報詳細アダプタ
	 */
	private static class GroupInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		/**
		 * The activity is held weakly, as in each inner class here, so the map's adapter does not
		 * keep the activity alive by itself.
		 */
		private final WeakReference<S02_02_GroupActivity> activity;
		
		public GroupInfoWindowAdapter(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// 独自ウインドウはgetInfoWindowで返すため未使用
			return null;
		}

		/**
		 * Returning a view from getInfoWindow replaces the whole window frame. A null result for
		 * markers in neither list, such as the current-location marker, leaves the map's default
		 * window.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			View view = null;
			if (activity.get().customerMarkerList != null
					&& activity.get().customerMarkerList.contains(marker)) {
				
				// 顧客マーカーの情報を表示
				LayoutInflater inflater = LayoutInflater.from(activity.get());
				
				// A throwaway LinearLayout is passed as the parent only so the root's layout
				// params get resolved; attachToRoot is false.
				view = inflater.inflate(
									R.layout.activity_common_map_info_window_customer,
									new LinearLayout(activity.get()),
									false);
				
				// The row is found by the marker's position in customerMarkerList, relying on the
				// alignment kept by setCustomerMarkers.
				Map<String, ?> data = activity.get().customerMarkerData.get(activity.get().customerMarkerList.indexOf(marker));
				
				Map<String, ?> label = activity.get().customerMarkerLabel;
				
				TextView textView;
				
				// 顧客（本社）名：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_company_name_label);
				// Company and branch labels come from CRMSystemPropertyUtil.getLabelName, while
				// the address label comes from the label map returned with the customer response.
				textView.setText(Util.nullToBlank((String) CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));
				// 顧客（本社）名
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_company_name);
				textView.setText(Util.nullToBlank((String) data.get("CustomerCompanyName")));
				
				// 顧客支社名：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_branch_name_label);
				textView.setText(Util.nullToBlank((String) CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer_branch")));
				// 顧客支社名
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_branch_name);
				textView.setText(Util.nullToBlank((String) data.get("CustomerBranchName")));
				
				// 顧客住所：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_address_label);
				String address = (String) label.get("LblCustomerBranchAddress");
				// The branch address label is preferred; if it is empty or missing,
				// LblCustomerAddress from the same label map is used.
				if (Util.nullToBlank(address).length() == 0) {
					address = (String) label.get("LblCustomerAddress");
				}
				textView.setText(Util.nullToBlank(address));
				// 顧客住所
				textView = (TextView) view.findViewById(R.id.map_info_window_customer_address);
				textView.setText(Util.nullToBlank((String) data.get("Address")));
			}
			else if (activity.get().reportMarkerList != null
					&& activity.get().reportMarkerList.contains(marker)) {
				// 報告マーカーの情報を表示
				LayoutInflater inflater = LayoutInflater.from(activity.get());
				
				view = inflater.inflate(
									R.layout.activity_common_map_info_window_report,
									new LinearLayout(activity.get()),
									false);
				
				// The row is looked up the same way, in the filtered reportMarkerData that
				// setReportMarkers keeps aligned with reportMarkerList.
				Map<String, ?> data = activity.get().reportMarkerData.get(activity.get().reportMarkerList.indexOf(marker));
				
				Map<String, ?> label = activity.get().reportMarkerLabel;

				TextView textView;
				
				// 訪問報告者名
				textView = (TextView) view.findViewById(R.id.map_info_window_report_reporter_name);
				textView.setText(CRMSystemPropertyUtil.getReporterName(data));
				
				// 訪問開始日時：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_start_date_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportStart")));
				// 訪問開始日時：値
				textView = (TextView) view.findViewById(R.id.map_info_window_report_start_date);
				String tz = Util.nullToBlank((String) data.get("StartOperationExecutedAtTZ"));
				// The stored string is parsed, converted from UTC into the row's tz value and
				// formatted, then shown with the tz value after a space.
				String dateString = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) data.get("StartOperationExecutedAt"))), tz));
				textView.setText(String.format(java.util.Locale.JAPANESE, "%s %s", Util.nullToBlank(dateString) , tz));
				
				// 訪問終了日時：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_end_date_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportEnd")));
				// 訪問終了日時：値
				textView = (TextView) view.findViewById(R.id.map_info_window_report_end_date);
				tz = Util.nullToBlank((String) data.get("EndOperationExecutedAtTZ"));
				dateString = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) data.get("EndOperationExecutedAt"))), tz));
				textView.setText(String.format(java.util.Locale.JAPANESE, "%s %s", Util.nullToBlank(dateString) , tz));
				
				// 訪問先顧客：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_company_name_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportVisited")));
				// 訪問先顧客：値
				textView = (TextView) view.findViewById(R.id.map_info_window_report_company_name);
				String customerName = Util.nullToBlank((String) data.get("CustomerCompanyName"));
				String branchName = Util.nullToBlank((String) data.get("CustomerBranchName"));
				// The branch is added in parentheses only when present: company C with branch B
				// shows "C (B)", and without a branch just "C".
				if (branchName.length() > 0) {
					customerName = String.format(java.util.Locale.JAPANESE, "%s (%s)", customerName, branchName);
				}
				textView.setText(customerName);
				
				// 訪問先住所：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_address_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportAddress")));
				// 訪問先住所
				textView = (TextView) view.findViewById(R.id.map_info_window_report_address);
				textView.setText(Util.nullToBlank((String) data.get("ReportAddress")));
				
				// 対応内容：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_action_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportPurpose")));
				// 対応内容
				textView = (TextView) view.findViewById(R.id.map_info_window_report_action);
				// The report type and operation type names are joined with no separator.
				textView.setText(Util.nullToBlank((String) data.get("ReportTypeName")) + Util.nullToBlank((String) data.get("OperationTypeName")));
				
				// 写真：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_photo_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportPicture")));
				// 写真：値
				textView = (TextView) view.findViewById(R.id.map_info_window_report_photo);
				// 写真有無
				int imageFlag = Util.toNumber(data.get("ImageFlag")).intValue();
				// Only ImageFlag 1 shows the attached text; any other value, including 0, shows
				// the none text.
				if (imageFlag == 1) {
					textView.setText(R.string.info_window_report_photo_attached);
				}
				else {
					textView.setText(R.string.info_window_report_photo_none);
				}
				
				// コメント：ラベル
				textView = (TextView) view.findViewById(R.id.map_info_window_report_comment_label);
				textView.setText(Util.nullToBlank((String) label.get("LblReportComment")));
				// コメント
				textView = (TextView) view.findViewById(R.id.map_info_window_report_comment);
				textView.setText(Util.nullToBlank((String) data.get("Comment")));

			}
			return view;
		}
	}

	/**
	 * グループリスト アダプタ
	 */
	private static class GroupListAdapter extends BaseExpandableListAdapter
	{
		private final WeakReference<S02_02_GroupActivity> activity;

		public GroupListAdapter(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group's members are the List stored under the Members key of its row in
			// groupListData.
			return ((List<Map<String, ?>>)((Map<String, ?>)activity.get().groupListData.get(groupPosition)).get("Members")).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return (long)childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {

			View view = convertView;
			
			// convertView is reused when the list supplies one. The row layout's root must itself
			// be a TextView, because the view is cast to TextView below.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(activity.get());
				view = inflater.inflate(R.layout.activity_02_02_group_list_member_row,
										activity.get().groupList,
										false);
			}

			Map<String, ?> data = (Map<String, ?>) getChild(groupPosition, childPosition);

			StringBuffer buffer = new StringBuffer();
			
			String lastName = Util.nullToBlank((String) data.get("LastName"));
			String middleName = Util.nullToBlank((String) data.get("MiddleName"));
			String firstName = Util.nullToBlank((String) data.get("FirstName"));
			
			// Japanese shows last, middle, first; every other language shows first, middle, last.
			// Blank parts are skipped along with their space. For example, last "L" and first "F"
			// give "L F" in Japanese and "F L" otherwise, while a last name alone gives "L " with
			// a trailing space in Japanese.
			if (java.util.Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
				// 日本語
				// 姓
				if (lastName.length() > 0) {
					buffer.append(lastName);
					buffer.append(" ");
				}
				// ミドルネーム
				if (middleName.length() > 0) {
					buffer.append(middleName);
					buffer.append(" ");
				}
				// 名
				if (firstName.length() > 0) {
					buffer.append(firstName);
				}
			}
			else {
				// 英語
				// 名
				if (firstName.length() > 0) {
					buffer.append(firstName);
					buffer.append(" ");
				}
				// ミドルネーム
				if (middleName.length() > 0) {
					buffer.append(middleName);
					buffer.append(" ");
				}
				// 姓
				if (lastName.length() > 0) {
					buffer.append(lastName);
				}
			}
			
			TextView textView = (TextView) view;
			textView.setText(buffer.toString());
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group row without a Members entry reports zero children, so it expands to nothing.
			List<Map<String, ?>> members = (List<Map<String, ?>>)((Map<String, ?>)activity.get().groupListData.get(groupPosition)).get("Members");
			
			if (members == null) {
				return 0;
			}

			return members.size();
		}

		@Override
		public Object getGroup(int groupPosition) {

			// Before the first load, groupListData is null and the list reports no groups, which
			// shows the empty view set in initUI.
			return activity.get().groupListData != null ? activity.get().groupListData.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() {
			
			return activity.get().groupListData != null ? activity.get().groupListData.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return (long)groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {

			View view = convertView;
			
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(activity.get());
				view = inflater.inflate(R.layout.activity_02_02_group_list_row,
										activity.get().groupList,
										false);
			}

			Map<String, ?> data = (Map<String, ?>) getGroup(groupPosition);

			TextView textView = (TextView) view;
			textView.setText(Util.nullToBlank((String) data.get("GroupName")));
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions. groupListData is replaced only as a whole in
			// LoadGroupListTask, followed by notifyDataSetChanged, so positions and ids change
			// together.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			
			return true;
		}
	}

	/**
	 * マーカー再読み込みタイマータスク
	 */
	private static class ReloadMarkersTimerTask extends TimerTask
	{
		private final WeakReference<S02_02_GroupActivity> activity;

		public ReloadMarkersTimerTask(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

		/**
		 * Does no map work on the timer thread; the reload starts only when handleMessage receives
		 * the posted code.
		 */
		@Override
		public void run() {

			// マーカー再読み込み
			activity.get().callUIHandler(MESSAGE_RELOAD_MARKERS, null);
		}
	}

	/**
	 * マーカー再読み込みタスク
	 */
	private static class ReloadMarkersTask extends AsyncTask<Void, Void, Boolean>
	{
		private final WeakReference<S02_02_GroupActivity> activity;

		public ReloadMarkersTask(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

	    @Override
	    protected void onPreExecute() {
			// Runs on the UI thread before the fetch. It empties the customer layer and reads the
			// visible corners. clearMarkers also removes the report markers, which onPostExecute
			// redraws from data already held, so only customers are fetched again.
			activity.get().showProgress(0);
			activity.get().shouldGoToTop = false;
			
			// マーカーをクリア
			activity.get().clearMarkers();
			
			// マーカー項目データをクリア
			activity.get().customerMarkerData = null;
			activity.get().customerMarkerLabel = null;
			activity.get().customerMarkerList = null;

			// 座標を更新
			activity.get().maxCoordinate = activity.get().getTopRightLocation();
			activity.get().minCoordinate = activity.get().getBottomLeftLocation();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
				// loadGroupCustomers runs on the background thread; any exception becomes the
				// logout alert and a false result.
				if (!activity.get().loadGroupCustomers()) {
					return false;
				}
	    	}
	    	catch (Exception e) {
				activity.get().log(e.getMessage());
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
				return false;
			}
	    	return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {

	    	// false comes from a code loadGroupCustomers rejects, such as 9 or 12, or from an
	    	// exception, and always ends in logoutWithAlertMessage.
	    	if (!result) {
	    		activity.get().hideProgress();
	    		activity.get().logoutWithAlertMessage();
	    		return;
	    	}
	    	
	    	// 顧客マーカーを描画
			activity.get().setCustomerMarkers();
			
			// 訪問マーカーを描画
			activity.get().setReportMarkers();
	
			activity.get().hideProgress();
			activity.get().showToastMessage();
			activity.get().showAlertMessage();
			
			// Messages are shown before goToTop here, whereas LoadGroupMarkersTask skips them when
			// it goes to the top.
			if (activity.get().shouldGoToTop) {
				activity.get().goToTop();
			}
	    }
	}
	
	/**
	 * 報告マーカー読み込みタスク
	 */
	private static class LoadGroupMarkersTask extends AsyncTask<Void, Void, Boolean>
	{
		private final WeakReference<S02_02_GroupActivity> activity;

		public LoadGroupMarkersTask(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

	    @Override
	    protected void onPreExecute() {
			// Only the report layer and its data are cleared; customer markers from the last
			// reload stay on the map while the new group's reports load.
			activity.get().shouldGoToTop = false;
	    	
	    	// 報告マーカーをクリア
			for (Marker marker : Util.nullToEmptyTypeList(activity.get().reportMarkerList)) {
				marker.remove();
			}
			
			activity.get().groupReportMarkerData = null;
			activity.get().reportMarkerData = null;
			activity.get().reportMarkerList = null;
			
			if (activity.get().reportPolyline != null) {
				// ポリライン消去
				activity.get().reportPolyline.remove();
				activity.get().reportPolyline = null;
			}
	    	
			activity.get().showProgress(0);
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
				if (!activity.get().loadGroupReports()) {
					return false;
				}
	    	}
	    	catch (Exception e) {
				activity.get().log(e.getMessage());
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
				return false;
			}
	    	return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {

	    	// After a successful load, the report markers are drawn and the camera is fitted to
	    	// them before the progress is hidden.
	    	if (!result) {
	    		activity.get().hideProgress();
	    		activity.get().logoutWithAlertMessage();
	    		return;
	    	}
	    	
	    	// 訪問マーカーを描画
			activity.get().setReportMarkers();
			
			// 画面の表示位置を調整
			CRMGMapManager.adjustMapZoomForMarkers(activity.get().reportMarkerList, activity.get().map);

			activity.get().hideProgress();
			
			if (activity.get().shouldGoToTop) {
				activity.get().goToTop();
			}
			else {
				activity.get().showToastMessage();
				activity.get().showAlertMessage();
			}
	    }
	}

	/**
	 * グループリスト読み込みタスク
	 */
	private static class LoadGroupListTask extends AsyncTask<Void, Void, Boolean>
	{
		private final WeakReference<S02_02_GroupActivity> activity;

		public LoadGroupListTask(S02_02_GroupActivity activity) {
			super();
			this.activity = new WeakReference<S02_02_GroupActivity>(activity);
		}

	    @Override
	    protected void onPreExecute() {
			activity.get().shouldGoToTop = false;
			activity.get().showProgress(0);
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
				if (!activity.get().loadGroupList()) {
					return false;
				}
	    	}
	    	catch (Exception e) {
				activity.get().log(e.getMessage());
				activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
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
	    	
	    	// グループリストを更新
			activity.get().groupListData = activity.get().loadedGroupListData;
			activity.get().groupListAdapter.notifyDataSetChanged();

			activity.get().hideProgress();
			activity.get().showToastMessage();
			
			// shouldGoToTop is set by loadGroupList for codes 2, 4, 6 and 10; the screen is left
			// only after the list has been updated.
			if (activity.get().shouldGoToTop) {
				activity.get().goToTop();
			}
	    }
	}

	
}
