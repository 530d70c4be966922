/*
 * Shows work reports as markers on a Google map for the search criteria passed in by the calling
 * screen, and reloads them for whatever area the user pans to. When the map is ready the camera is
 * set up. Each manual pan starts a debounce timer whose task posts a message to the UI handler,
 * and the handler starts a ReloadMarkersTask. That task reads the visible bounds on the UI thread,
 * calls the report list web service in the background, and then draws one marker per report. The
 * lists reportMarkerData and reportMarkerList are kept index-aligned, so a tapped marker can be
 * mapped back to its report for the info window, the detail screen and the list screen. A separate
 * location callback keeps one current-location marker on the map.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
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
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 報告マップ画面機能クラス
 */
public class S06_02_ReportMapActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener,
                                                                      GoogleMap.OnInfoWindowClickListener,
                                                                      OnMapReadyCallback,
                                                                      GoogleMap.OnCameraIdleListener
{
    // 画面間引数KEY
    // 検索条件：Key 顧客企業UUID
    public static final String EXTRA_KEY_SEARCH_CUSTOMER_COMPANY_UUID = "com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_COMPANY_UUID";
    // 検索条件：Key 顧客支店UUID
    public static final String EXTRA_KEY_SEARCH_CUSTOMER_BRANCH_UUID = "com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_BRANCH_UUID";
    // 検索条件：Key 顧客UUID
    public static final String EXTRA_KEY_SEARCH_CUSTOMER_UUID = "com.jalnovan.android.ReportMapActiviy.SEARCH_CUSTOMER_UUID";
    // 検索条件：Key 開始日
    public static final String EXTRA_KEY_SEARCH_START_DATE = "com.jalnovan.android.ReportMapActiviy.SEARCH_START_DATE";
    // 検索条件：Key 終了日
    public static final String EXTRA_KEY_SEARCH_FINISH_DATE = "com.jalnovan.android.ReportMapActiviy.SEARCH_FINISH_DATE";
    // 検索条件：Key 報告種別のID
    public static final String EXTRA_KEY_SEARCH_REPORT_TYPE_ID = "com.jalnovan.android.ReportMapActiviy.SEARCH_REPORT_TYPE_ID";
    // 検索条件：Key 検索条件保存のUUID
    public static final String EXTRA_KEY_SEARCH_SAVE_UUID = "com.jalnovan.android.ReportMapActiviy.SEARCH_SAVE_UUID";
    // インスタンス状態保存用のキー 検索条件：顧客企業UUID
    private final static String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_REPORT_MAP_CUSTOMER_COMPANY_UUID";
    // インスタンス状態保存用のキー 検索条件：顧客支店UUID
    private final static String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_REPORT_MAP_CUSTOMER_BRANCH_UUID";
    // インスタンス状態保存用のキー 検索条件：顧客UUID
    private final static String SAVE_STATE_KEY_CUSTOMER_UUID = "SAVE_STATE_KEY_REPORT_MAP_CUSTOMER_UUID";
    // インスタンス状態保存用のキー 検索条件：開始日
    private final static String SAVE_STATE_KEY_START_DATE = "SAVE_STATE_KEY_REPORT_MAP_START_DATE";
    // インスタンス状態保存用のキー 検索条件：終了日
    private final static String SAVE_STATE_KEY_FINISH_DATE = "SAVE_STATE_KEY_REPORT_MAP_FINISH_DATE";
    // インスタンス状態保存用のキー 検索条件：報告種別のID
    private final static String SAVE_STATE_KEY_REPORT_TYPE_ID = "SAVE_STATE_KEY_REPORT_MAP_REPORT_TYPE_ID";
    // インスタンス状態保存用のキー 検索条件：検索条件保存のUUID
    private final static String SAVE_STATE_KEY_SEARCH_SAVE_UUID = "SAVE_STATE_KEY_REPORT_MAP_SEARCH_SAVE_UUID";
    // 地図初期表示ズーム倍率（0は世界地図表示、21は最大ズーム）
    private final static float MAP_DEFAULT_ZOOM = 14.0f;
    // 報告マーカー表示余白（DP）
    private final static int MAP_REPORT_MARKER_PADDING_DP = 10;
    // HandlerMessage 報告マーカー再取得
    private static final int MESSAGE_RELOAD_MARKERS = 1;
    // 検索条件：顧客企業UUID
    private String selectedCustomerCompanyUUID;
    // 検索条件：顧客支店UUID
    private String selectedCustomerBranchUUID;
    // 検索条件：顧客UUID
    private String selectedCustomerUUID;
    // 検索条件：開始日
    private String selectedStartDateString;
    // 検索条件：終了日
    private String selectedFinishDateString;
    // 検索条件：報告種別のID
    private int selectedReportTypeID;
    // 検索条件：検索条件保存のUUID
    private String selectedSearchSaveUUID;
    // 右上緯度経度(MAX)
    private LatLng maxCoordinate;
    // 左下緯度経度(MIN)
    private LatLng minCoordinate;
    // 地図
    private GoogleMap map;
    // 地図Fragment
    private MapFragment mapFragment;
    // 現在地マーカー
    private Marker currentLocationMarker;
    // 報告情報一覧
    private List<Map<String, ?>> reportMarkerData;
    // 報告情報ラベル
    private Map<String, ?> reportMarkerLabel;
    // 報告マーカー一覧
    private List<Marker> reportMarkerList;

    // 報告マーカー再取得タイマー
    private Timer reloadMarkersTimer;

    // 報告マーカー再取得Task
    private ReloadMarkersTask reloadMarkersTask;

    // マーカー自動スクロールフラグ
    private boolean hasAutoScrolled = false;

    /**
     * アクティビティ生成時に呼ばれる
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class; the search criteria, layout and map are set up in
        // initUI.
        super.onCreate(savedInstanceState);
    }

    /**
     * アクティビティが表示された時に呼ばれる
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Location updates run only while the screen is in the foreground, because they are
        // started here and stopped again in onPause.
        startLocationService(102);
    }

    /**
     * アクティビティが表示されなくなった時に呼ばれる
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with startLocationService in onResume so that no location callbacks arrive while
        // the screen is hidden.
        stopLocationService();
    }

    /**
     * アクティビティ終了時に呼ばれる
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * アクティビティが破棄される時に呼ばれる
     */
    @Override
    protected void onDestroy()
    {
        // The reload task and timer are stopped here so that neither a running fetch nor a pending
        // timer tick can start UI work on a destroyed activity.
        super.onDestroy();
        //　報告マップ画面機能クラス：再取得Task キャンセル
        if (reloadMarkersTask != null) {
            // cancel(true) also interrupts a background fetch that is already running.
            reloadMarkersTask.cancel( true );
        }

        // 報告マップ画面機能クラス：再取得タイマー キャンセル
        if (reloadMarkersTimer != null) {
            // Discards any scheduled reload; a cancelled Timer cannot be scheduled again, so
            // onCameraIdle always creates a new one.
            reloadMarkersTimer.cancel();
        }
    }

    /**
     * インスタンス状態保存時に呼ばれる
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the search criteria are saved; markers and report data are not, and they come back
        // through a later reload for the visible area.
        super.onSaveInstanceState(outState);
        // インスタンス状態保存：検索条件：顧客企業UUID
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);
        // インスタンス状態保存：検索条件：顧客支店UUID
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, selectedCustomerBranchUUID);
        // インスタンス状態保存：検索条件：顧客UUID
        outState.putString(SAVE_STATE_KEY_CUSTOMER_UUID, selectedCustomerUUID);
        // インスタンス状態保存：検索条件：開始日
        outState.putString(SAVE_STATE_KEY_START_DATE, selectedStartDateString);
        // インスタンス状態保存：検索条件：終了日
        outState.putString(SAVE_STATE_KEY_FINISH_DATE, selectedFinishDateString);
        // インスタンス状態保存：検索条件：報告種別のID
        outState.putInt(SAVE_STATE_KEY_REPORT_TYPE_ID, selectedReportTypeID);
        // インスタンス状態保存：検索条件：検索条件保存のUUID
        outState.putString(SAVE_STATE_KEY_SEARCH_SAVE_UUID, selectedSearchSaveUUID);
    }
    /**
     * インスタンス状態保存で保存した情報を復元する
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // A missing report type is restored as 0, which getReports treats as no report type filter
        // and leaves out of the request.
        super.onRestoreInstanceState(savedInstanceState);
        // 検索条件：顧客企業UUID
        selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        // 検索条件：顧客支店UUID
        selectedCustomerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        // 検索条件：顧客UUID
        selectedCustomerUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_UUID);
        // 検索条件：開始日
        selectedStartDateString = savedInstanceState.getString(SAVE_STATE_KEY_START_DATE);
        // 検索条件：終了日
        selectedFinishDateString = savedInstanceState.getString(SAVE_STATE_KEY_FINISH_DATE);
        // 検索条件：報告種別のID
        selectedReportTypeID = savedInstanceState.getInt(SAVE_STATE_KEY_REPORT_TYPE_ID, 0);
        // 検索条件：検索条件保存のUUID
        selectedSearchSaveUUID = savedInstanceState.getString(SAVE_STATE_KEY_SEARCH_SAVE_UUID);
    }
    /**
     * 再送処理完了時に呼ばれる
     */
    @Override
    protected void onResendFinished() {
        // After a resend finishes, the markers are fetched again with the same flow as
        // reloadMarkers, cancelling any fetch that is still in flight.
        super.onResendFinished();
        // 報告マーカー再取得Task
        if (this.reloadMarkersTask != null) {
            this.reloadMarkersTask.cancel(false);
        }
        // A new task is created each time because an AsyncTask instance can be executed only once.
        this.reloadMarkersTask = new ReloadMarkersTask(this);
        this.reloadMarkersTask.execute();
        // 非同期処理をキャンセルさせる
        shouldCancelBackgroundService = true;
    }

    /**
     * (独自定義)UI初期化処理
     */
    @Override
    protected void initUI() {
        // Reads the search criteria from the intent extras; the same fields are later saved and
        // restored through the instance state bundle.
        super.initUI();

        // 画面描画処理
        setContentView(R.layout.activity_06_02_report_map);

        // Fragment・マップLibrary取得
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.report_map_fragment_map);
        // 画面間引数取得
        // 検索条件：顧客企業UUID
        selectedCustomerCompanyUUID = getIntent().getStringExtra(EXTRA_KEY_SEARCH_CUSTOMER_COMPANY_UUID);
        // 検索条件：顧客支店UUID
        selectedCustomerBranchUUID = getIntent().getStringExtra(EXTRA_KEY_SEARCH_CUSTOMER_BRANCH_UUID);
        // 検索条件：顧客UUID
        selectedCustomerUUID = getIntent().getStringExtra(EXTRA_KEY_SEARCH_CUSTOMER_UUID);
        // 検索条件：開始日
        selectedStartDateString = getIntent().getStringExtra(EXTRA_KEY_SEARCH_START_DATE);
        // 検索条件：終了日
        selectedFinishDateString = getIntent().getStringExtra(EXTRA_KEY_SEARCH_FINISH_DATE);
        // 検索条件：報告種別のID
        selectedReportTypeID = getIntent().getIntExtra(EXTRA_KEY_SEARCH_REPORT_TYPE_ID, 0);
        // 検索条件：検索条件保存のUUID
        selectedSearchSaveUUID = getIntent().getStringExtra(EXTRA_KEY_SEARCH_SAVE_UUID);

        // タイトル(アクションバー)を表示する
        String reportLabel = CRMSystemPropertyUtil.getLabelName("lbl_cmn_report");
        // The title is built from a label looked up through CRMSystemPropertyUtil and a string
        // resource that takes it as an argument.
        setActionBarTitle(getString(R.string.report_map_title, reportLabel));
        // 地図描画処理
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void handleMessage(Message inputMessage) {
        // The only message handled here is MESSAGE_RELOAD_MARKERS, which ReloadMarkersTimerTask
        // posts from the Timer's own thread.
        super.handleMessage(inputMessage);

        // Moving the reload onto the UI thread matters because AsyncTask.execute and the map
        // projection calls in onPreExecute have to run on the main thread.
        switch (inputMessage.what) {
            // 報告マーカー再取得
            case MESSAGE_RELOAD_MARKERS:
                // Cancels any earlier fetch and starts a new one for the current visible area.
                this.reloadMarkers();
                break;
            default:
                break;
        }
    }

    /**
     * ActionBarの右ボタン事前処理
     */
    @Override
    protected void setActionBarRightButton()
    {
        // The right action bar button opens the report list screen with the reports that are
        // currently loaded.
        Button actionBarRightButton = (Button)findViewById(R.id.common_action_bar_button_right);
        // アクションバーに表示するアイコンを設定する
        actionBarRightButton.setBackgroundResource(R.drawable.ic_list);
        // アクションボタンタップ時の処理を設定する
        actionBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 報告一覧画面へ遷移
                Intent intent = new Intent(S06_02_ReportMapActivity.this, S06_03_ReportListActivity.class);
                // 抽出した報告リストをIntentに格納し、遷移先の画面に渡す
                intent.putExtra("com.jalnovan.android.ReportListActiviy.REPORT_LIST", (Serializable) reportMarkerData);
                // reportMarkerData is null before the first load completes, while a reload is
                // running (onPreExecute clears it), and when the server returned no rows, so the
                // list screen can receive null.
                startActivity(intent);
            }
        });
    }

    /**
     * (独自定義。)位置情報が通知された際のコールバック（位置情報開始時に使用）
     * 位置情報を生成して変更する場合、サブクラスで各クラス毎にオーバーライドして実装する
     */
    @Override
    public LocationCallback createLocationCallback() {
        // Supplies the callback that draws the current-location marker and centres the map on the
        // first fix.
        return new S06_02_ReportMapActivity_LocationCallback(this);
    }

    /**
     * 地図表示完了時に呼ばれる ※OnMapReadyCallbackから継承
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // 地図オブジェクト生成
        this.map = googleMap;
        // All map setup is skipped when no map was delivered; setReportMarkers and the location
        // callback also check map for null.
        if ( this.map != null ) {
            // ジェスチャーなどのUI設定
            UiSettings mapUiSettings = this.map.getUiSettings();
            // スクロール：有効
            mapUiSettings.setScrollGesturesEnabled(true);
            // ズーム操作：有効
            mapUiSettings.setZoomGesturesEnabled(true);
            // 回転操作：無効
            mapUiSettings.setRotateGesturesEnabled(false);
            // 傾き操作：無効
            mapUiSettings.setTiltGesturesEnabled(false);
            // コンパス表示：非表示
            mapUiSettings.setCompassEnabled(false);
            // インドアピッカー：無効
            mapUiSettings.setIndoorLevelPickerEnabled(false);
            // 現在地ボタン；非表示
            mapUiSettings.setMyLocationButtonEnabled(false);
            // ズームコントローラ表示：非表示
            mapUiSettings.setZoomControlsEnabled(false);
            // (端末の)最終取得位置でズーム(ズーム単位は21(最大)～0(世界))
            CameraUpdate zoomLevel = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            // ズーム実行
            this.map.moveCamera(zoomLevel);
            // Zoom is applied first and centring second. If the device has no last known location,
            // the camera keeps its default position at zoom level 14.
            Location lastGPSInformation = getLastKnownLocation();
            if (lastGPSInformation != null) {
                CameraUpdate viewpoint
                        = CameraUpdateFactory.newLatLng(new LatLng(
                                lastGPSInformation.getLatitude(),
                                lastGPSInformation.getLongitude()
                ));
                this.map.moveCamera(viewpoint);
            }

            // InfoWindowAdapterをセット
            this.map.setInfoWindowAdapter(new ReportInfoWindowAdapter(this));

            // マーカータッチリスナー(地図)指定
            this.map.setOnMarkerClickListener(this);
            // InfoWindowタッチリスナー(地図)指定
            this.map.setOnInfoWindowClickListener(this);
            // 地図スクロール時リスナー(地図)指定
            this.map.setOnCameraIdleListener(this);
        }
    }

    /**
     * マーカタッチ時に呼ばれる  ※OnMarkerClickListenerから継承
     * @param marker
     * @return trueの場合 イベントそのものを処理済み
     * @return falseの場合 イベントは引き続き処理される
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // マーカー自動スクロールフラグを立てる
        hasAutoScrolled = true;

        // InfoWindowを表示
        marker.showInfoWindow();

        // 地図表示エリアNULLチェック
        View mapView = mapFragment.getView();

        // When the map or its view is not available, the info window is still shown but the camera
        // is not moved. Returning true consumes the tap so the map does not apply its own default
        // marker-click camera move.
        if (this.map == null || mapView == null) {
            return true;
        }
        // タッチ時のマーカーの座標点を取得
        Point touchPoint = this.map.getProjection().toScreenLocation(marker.getPosition());
        // 座標点をもとに、InfoWindowが収まるよう地図の表示位置を上方向へずらす
        int heightAddPixcel = mapView.getHeight() / 2 - CRMSystemPropertyUtil.getPixcelFromDP(MAP_REPORT_MARKER_PADDING_DP);
        // The new centre is heightAddPixcel pixels above the marker's screen point. Example: a
        // 1000 px tall map view with the 10 dp padding converted to 20 px gives 500 - 20 = 480.
        // The centre moves 480 px above the marker, so the marker ends up 20 px above the bottom
        // edge and the info window has the space above it.
        CameraUpdate newCameraPosition = CameraUpdateFactory.newLatLng(
                this.map.getProjection().fromScreenLocation(new Point(
                        touchPoint.x,
                        touchPoint.y - heightAddPixcel
                ))
        );
        // マーカー移動実行
        this.map.animateCamera(newCameraPosition);
        // hasAutoScrolled was set at the start, so the idle event after this animation is taken as
        // automatic and does not schedule a reload.
        return true;
    }

    /**
     * InFoWindowタッチ時に呼ばれる  ※OnInfoWindowClickListenerから継承
     * @param marker
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Relies on reportMarkerList and reportMarkerData sharing indices. setReportMarkers keeps
        // them aligned by removing skipped rows from the data list as well.
        int markerIndex = this.reportMarkerList.indexOf(marker);
        // Opens the report detail screen for the tapped marker's report, passing its ReportUUID.
        Intent intent = new Intent( S06_02_ReportMapActivity.this, S02_05_ReportDetailActivity.class );
        intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", (String) this.reportMarkerData.get( markerIndex ).get("ReportUUID"));
        startActivity( intent );
    }

    /**
     * 地図表示エリアスクロール時に呼ばれる  ※OnCameraIdleListenerから継承
     */
    @Override
    public void onCameraIdle() {
        // マーカー自動スクロール中の場合、何もしない
        if (this.hasAutoScrolled) {
            // The flag is consumed by exactly one idle event, so the next pan after an automatic
            // camera move reloads normally.
            this.hasAutoScrolled = false;
            return;
        }

        // 手動スクロールの場合は、指定秒数後のマーカー再取得をスケジューリングする
        if (this.reloadMarkersTimer != null) {
            // Debounce: each manual idle cancels the pending timer, so only the last pan in a
            // burst triggers a reload once the configured delay has passed without another pan.
            this.reloadMarkersTimer.cancel();
        }
        // The Timer runs as a daemon thread, so it does not keep the process alive.
        this.reloadMarkersTimer = new Timer(true);
        // The delay in milliseconds comes from the report_map_reload_timer_msec integer resource.
        this.reloadMarkersTimer.schedule(
                new ReloadMarkersTimerTask(this),
                getResources().getInteger(R.integer.report_map_reload_timer_msec)
        );
    }

    /**
     * 報告マーカー取得処理
     * 戻り値：trueの場合：正常 falseの場合：エラー
     */
    private boolean loadReports() {
        // Holds the result code returned by getReports.
        int loadResultStatus;

        // Runs on the AsyncTask background thread, called from doInBackground.
        log("報告マーカー取得開始");
        // getReports records alert or toast messages as it goes, and onPostExecute shows them
        // later.
        loadResultStatus = getReports();
        // Codes 0, 2, 4, 6, 7, 8 and 10 count as success and keep the user on the screen, with any
        // recorded alert or toast shown in onPostExecute. Codes 9 and 12 return false, which makes
        // onPostExecute call logoutWithAlertMessage.
        return (loadResultStatus == 0 || loadResultStatus == 7
                || loadResultStatus == 8 || loadResultStatus == 4
                || loadResultStatus == 2
                || loadResultStatus == 6
                || loadResultStatus == 10);
    }

    /**
     * 報告マーカー取得処理
     * 戻り値：処理結果コード
     */
    private int getReports()
    {
        // 通信可否判定
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            // 通信不良
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            // No request is sent when the network is unavailable. The alert is recorded and code 2
            // keeps the screen open.
            return 2;
        }

        // サーバ通信
        CRMRegisterObject registerObject = new CRMRegisterObject();
        // Identifies the report list web service for connectServer.
        registerObject.setWebServiceKey("ws_get_report_list");
        // All parameters are strings. Null criteria are sent as blanks through nullToBlank, and
        // target_end and report_type are sent only when set.
        HashMap<String, String> postData = new HashMap<>();
        // 右上緯度経度(MAX)
        postData.put("max_lat", String.valueOf(maxCoordinate.latitude));
        // Together with max_lat, this is the top-right corner of the visible map.
        postData.put("max_lng", String.valueOf(maxCoordinate.longitude));
        // 左下緯度経度(MIN)
        postData.put("min_lat", String.valueOf(minCoordinate.latitude));
        postData.put("min_lng", String.valueOf(minCoordinate.longitude));
        // 開始日
        postData.put("target_day", Util.nullToBlank(selectedStartDateString));
        // 顧客企業UUID
        postData.put("customer_company", Util.nullToBlank(selectedCustomerCompanyUUID));
        // 顧客支店UUID
        postData.put("customer_branch[]", Util.nullToBlank(selectedCustomerBranchUUID));
        // 顧客UUID
        postData.put("customer", Util.nullToBlank(selectedCustomerUUID));
        // 検索条件保存UUID
        postData.put("search_condition", Util.nullToBlank(selectedSearchSaveUUID));
        // 終了日が指定されている場合
        if (Util.nullToBlank(selectedFinishDateString).length() > 0) {
            // 終了日
            postData.put("target_end", Util.nullToBlank(selectedFinishDateString));
        }
        // 報告種別のID
        if(selectedReportTypeID != 0)
        {
            // A report type ID of 0 means no filter, so the parameter is left out.
            postData.put("report_type", String.valueOf(selectedReportTypeID));
        }

        // The same registerObject is reused unchanged for every retry below.
        registerObject.setRequestParams(postData);
        // A blocking network call, which is why getReports runs only in doInBackground.
        CRMJSONObject registerResult = connectServer(registerObject);
        // An HTTP 503 records a logout message and returns 12, which loadReports treats as
        // failure, so the user is logged out.
        if ((registerResult.getHTTPStatusCode() == 503)) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            // Code 12 is returned before any error or retry handling takes place.
            return 12;
        }
        // 通信時タイムアウトが発生していた場合（リトライしても発生していたら）
        if (registerResult.getError() != null && registerResult.getError().getClass()
                == SocketTimeoutException.class) {
            // Retries happen only when the first attempt timed out. Example: with
            // connection_retry_count at 3 there are at most 4 requests, and the loop stops early
            // once a result is no longer a timeout.
            int retryCount = 0;
            // リトライ連続実行
            while (registerResult.getError() != null && registerResult.getError().getClass()
                    == SocketTimeoutException.class
                    && retryCount < getResources().getInteger(R.integer.connection_retry_count)) {
                retryCount++;
                // Logs the retry number, starting at 1.
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                // コネクション確立再取得
                registerResult = connectServer(registerObject);
            }
            // Code 4 is returned only when the last attempt also timed out. A retry that ends with
            // another error falls through to the checks below.
            if (registerResult.getError() != null) {
                if (registerResult.getError().getClass() == SocketTimeoutException.class) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_map_error_report_list));
                    return 4;
                }
            }
        }
        // Error classes are compared with ==, so subclasses of these exception types do not match
        // and end up in the generic branch returning 9.
        if (registerResult.getError() != null) {
            if (registerResult.getError().getClass() == JsonSyntaxException.class
                    || registerResult.getError().getClass() == IllegalStateException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_map_error_report_list));
                // Parse errors (JsonSyntaxException or IllegalStateException) give code 6, which
                // keeps the user on the screen with an alert.
                return 6;
            }
            // 通信エラーの場合
            setAlertMessage(getString(R.string.communication_error_logout));
            // Any other communication error gives code 9, which leads to logout.
            return 9;
        }

        // サーバからのエラーの場合
        if (registerResult.getStatus() != 100) {
            setAlertMessage(registerResult.getMsg());
            // ステータス500・コード1の場合
            if ((registerResult.getStatus() == 500 && registerResult.getCode() == 1)) {
                // Status 500 together with code 1 is the only server error that does not lead to
                // logout.
                return 10;
            }
            return 9;
        }

        // 取得データが0件の場合
        if (registerResult.getData() == null || registerResult.getData().size() == 0) {
            // Code 7 returns with reportMarkerData still null from onPreExecute, so
            // setReportMarkers draws nothing and no alert is recorded.
            return 7;
        }

        // Built in a local list and assigned at the end, so the shared field is only ever null or
        // complete.
        List<Map<String, ?>> tempReportMarkerData = new ArrayList<>();
        for (Map<String, ?> tempReportMarkerMap : Util.nullToEmptyTypeList(registerResult.getData())) {
            // Each row is copied into a mutable map that keeps all server keys and adds aliases of
            // the start and finish timestamps and time zones under the names read by
            // ReportInfoWindowAdapter.
            Map<String, Object> markerMap = new HashMap<>(tempReportMarkerMap);
            // 報告開始日
            markerMap.put("StartOperationExecutedAt", tempReportMarkerMap.get("StartedAt"));
            // 報告開始日(TZ)
            markerMap.put("StartOperationExecutedAtTZ", tempReportMarkerMap.get("StartedAtTZ"));
            // 報告終了日
            markerMap.put("EndOperationExecutedAt", tempReportMarkerMap.get("FinishedAt"));
            // 報告終了日(TZ)
            markerMap.put("EndOperationExecutedAtTZ", tempReportMarkerMap.get("FinishedAtTZ"));
            tempReportMarkerData.add(markerMap);
            // Stops once max_response_row_number rows have been kept. Example: with a limit of 100
            // and 150 rows returned, the first 100 rows are kept.
            if (tempReportMarkerData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
                break;
            }
        }
        // クラス変数セット
        this.reportMarkerData = tempReportMarkerData;
        // The label map supplies the field captions that the info window shows.
        this.reportMarkerLabel = registerResult.getLabel();
        // サーバからコード1が返された場合
        if(registerResult.getStatus() == 100 && registerResult.getCode() == 1)
        {
            // Toast表示
            setToastMessage(registerResult.getMsg());
            // Checked before the overflow case, so a code 1 message takes priority over the
            // too-many-rows toast. Both return 8, which keeps the screen open.
            return 8;
        }
        // 取得データが最大件数より多い場合
        else if (registerResult.getData() != null && registerResult.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {
            // The comparison uses the server's full row count. The toast shows the list name and
            // the row limit, while only the truncated rows are kept.
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
                    getString(R.string.report_map_error_report_list),
                    getResources().getInteger(R.integer.max_response_row_number)));
            return 8;
        }
        // Code 0 means the rows were stored without a warning.
        return 0;
    }

    /**
     * 報告マーカーセット処理
     * （報告マーカーがすでにセットされている場合は削除して再セット）
     */
    private void reloadMarkers() {
        // Reached through handleMessage after the debounce timer fires.
        log("マーカーリロード実行");

        // 報告マーカー再取得Task
        if (this.reloadMarkersTask != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips its
            // onPostExecute, so older results are not drawn over the new fetch.
            this.reloadMarkersTask.cancel(false);
        }
        this.reloadMarkersTask = new ReloadMarkersTask(this);
        // onPreExecute of the new task clears the existing markers right away on the UI thread.
        this.reloadMarkersTask.execute();
    }

    /**
     * 報告マーカーセット処理
     * reportMarkerDataを元に、地図へマーカーを設定する
     */
    private void setReportMarkers() {
        // Without a map there is nowhere to draw, and reportMarkerList keeps the null set by
        // onPreExecute.
        if (this.map == null) {
            return;
        }

        // With no data, reportMarkerList also stays null, so the info window and clearMarkers
        // treat it as empty.
        if (Util.nullToEmptyTypeList(this.reportMarkerData).size() == 0) {
            return;
        }

        // A fresh list whose index i will hold the marker for reportMarkerData index i.
        this.reportMarkerList = new ArrayList<>();
        // マーカーセット
        ListIterator<Map<String, ?>> iterator = this.reportMarkerData.listIterator();
        for (; iterator.hasNext(); ) {
            Map<String, ?> aReportMarkerData = iterator.next();
            // 不正データある場合スキップ
            if (aReportMarkerData == null || aReportMarkerData.size() == 0) {
                // Empty or null rows are removed from the data list as well, not just skipped, so
                // indices in the two lists keep matching.
                iterator.remove();
                continue;
            }

            // 0F is passed as the fallback for a missing Lat or Lng value, and the coordinates are
            // narrowed to float before building the LatLng.
            LatLng latLng = new LatLng(
                    Util.toNumber(aReportMarkerData.get("Lat"), 0F).floatValue(),
                    Util.toNumber(aReportMarkerData.get("Lng"), 0F).floatValue()
            );
            // The row's Color string selects a marker drawable, with common_marker_0041ff as the
            // fallback resource.
            int markerColorId = CRMGMapManager.getMarkerResourceID(
                    (String) aReportMarkerData.get("Color"),
                    R.drawable.common_marker_0041ff
            );
            MarkerOptions markerOptions;
            // 直近の訪問の場合
            if (Util.toNumber(aReportMarkerData.get("LatestFinishedAtFlag"), Integer.MIN_VALUE).intValue() == 1) {
                markerOptions = new MarkerOptions().position(latLng);
            }
            // 直近の訪問ではない場合
            else {
                markerOptions = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(markerColorId));
            }
            // Markers are appended in the same order as the surviving data rows.
            this.reportMarkerList.add(this.map.addMarker(markerOptions));
        }

    }

    /**
     * 報告マーカーリロード用Task
     */
    private static class ReloadMarkersTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference, so a pending task does not by itself keep the activity alive.
         */
        private final WeakReference<S06_02_ReportMapActivity> activity;

        public ReloadMarkersTask(S06_02_ReportMapActivity context) {
            activity = new WeakReference<>(context);
        }

        /**
         * Runs on the UI thread before the fetch. It clears the old markers and data, reads the
         * current visible bounds for the request, and shows progress.
         */
        @Override
        protected void onPreExecute() {
            // 既存マーカーの削除
            activity.get().clearMarkers();
            // マーカーリスト初期化
            activity.get().reportMarkerData = null;
            // The label map is cleared too, so no info window can read data from an earlier load.
            activity.get().reportMarkerList = null;
            activity.get().reportMarkerLabel = null;
            // スクロール範囲の座標を取得
            activity.get().maxCoordinate = activity.get().getTopRightLocation();
            // Reading the bounds here, on the UI thread, is required because map projection calls
            // cannot run in doInBackground.
            activity.get().minCoordinate = activity.get().getBottomLeftLocation();
            // プログレス表示
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... aVoid) {
            // Any exception thrown during the fetch is logged, turned into a logout alert, and
            // reported as failure.
            try {
                // 報告の取得に失敗した場合
                if (!activity.get().loadReports()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            // true only tells onPostExecute to draw. Alerts for non-fatal codes such as 2, 4 or 6
            // are still shown there.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // 失敗の場合、プログレス非表示にしてUI処理をスキップ
            if (!isSuccess) {
                // On failure the progress is hidden and the user is logged out with the recorded
                // alert. No markers are drawn.
                activity.get().hideProgress();
                // ログアウト処理
                activity.get().logoutWithAlertMessage();
                return;
            }
            // マーカーセット
            activity.get().setReportMarkers();

            // This is set before the zoom adjustment, only when markers were placed (the zoom moves the
            // camera then). That move is taken as automatic by onCameraIdle and does not schedule yet
            // another reload; with no markers no move comes, and the user's next pan must reload.
            activity.get().hasAutoScrolled = Util.nullToEmptyTypeList(activity.get().reportMarkerList).size() > 0;
            // マーカーセットされた範囲を網羅するように地図をズーム
            CRMGMapManager.adjustMapZoomForMarkers(activity.get().reportMarkerList, activity.get().map);

            // プログレス非表示
            activity.get().hideProgress();
            // Toast表示
            activity.get().showToastMessage();
            // AlertDialog表示
            activity.get().showAlertMessage();
        }
    }

    /**
     * 報告マーカー再取得タイマー用Task
     */
    private static class ReloadMarkersTimerTask extends TimerTask {
        /**
         * A weak reference, so a scheduled tick does not by itself keep the activity alive.
         */
        private final WeakReference<S06_02_ReportMapActivity> activity;

        public ReloadMarkersTimerTask(S06_02_ReportMapActivity context) {
            activity = new WeakReference<>(context);
        }

        /**
         * Runs on the Timer thread, so it only posts a message and leaves the reload to the UI
         * thread.
         */
        @Override
        public void run() {
            // 報告マーカー再取得Handler実行
            activity.get().callUIHandler(MESSAGE_RELOAD_MARKERS , null );
        }
    }

    /**
     * 地図画面InfoWindowAdapter
     */
    private static class ReportInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Held weakly, like the task classes; the map keeps this adapter for its lifetime.
         */
        private final WeakReference<S06_02_ReportMapActivity> activity;

        /**
         * The adapter is registered once in onMapReady.
         */
        public ReportInfoWindowAdapter(S06_02_ReportMapActivity context) {
            activity = new WeakReference<>(context);
        }

        /**
         * InfoWindow表示処理
         * @param marker
         * @return
         */
        @Override
        public View getInfoWindow(Marker marker) {
            // 表示エリアView
            LinearLayout mapInfoWindowLinearLayout = new LinearLayout(activity.get());
            // InfoWindowのレイアウト読み込み
            LayoutInflater inflater = LayoutInflater.from(activity.get());
            // Viewの一括inflate処理
            View root = inflater.inflate(R.layout.activity_common_map_info_window_report, mapInfoWindowLinearLayout, false);

            // 一覧にマーカーが未格納の場合は、表示処理スキップ
            if (!Util.nullToEmptyTypeList(activity.get().reportMarkerList).contains(marker)) {
                // Markers not in the report list, such as the current-location marker, get null
                // here. The map then falls back to getInfoContents, which also returns null.
                return null;
            }

            // タッチされたマーカーに対応する報告データを取得
            int markerIndex = activity.get().reportMarkerList.indexOf(marker);
            // The index lookup depends on the alignment between reportMarkerList and
            // reportMarkerData kept by setReportMarkers.
            Map<String, ?> reportData = activity.get().reportMarkerData.get(markerIndex);
            // 報告情報ラベル取得
            Map<String, ?> reportLabel = activity.get().reportMarkerLabel;

            // 報告者名
            ((TextView) root.findViewById(R.id.map_info_window_report_reporter_name))
                    .setText(CRMSystemPropertyUtil.getReporterName(reportData));
            // 報告開始日：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_start_date_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportStart")));
            // 報告開始日：UTCからタイムゾーンの日時へ変換して表示する
            // 報告開始日(TZ)
            String tempTZ = (String) reportData.get("StartOperationExecutedAtTZ");
            // A missing time zone becomes a blank string, both for the conversion and for the text
            // shown after the time.
            tempTZ = Util.nullToBlank(tempTZ);
            // 報告開始日(UTC)
            String tempStartDate = Util.nullToBlank((String) reportData.get("StartOperationExecutedAt"));
            // Parses the stored UTC text, converts it to the report's time zone, and formats it
            // again. The label then shows the converted time followed by the zone name.
            tempStartDate = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(
                    CRMDateTimeUtil.getDateTimeFromString(tempStartDate), tempTZ));
            ((TextView) root.findViewById(R.id.map_info_window_report_start_date))
                    .setText(String.format(Locale.JAPANESE, "%s %s", Util.nullToBlank(tempStartDate), tempTZ));
            // 報告終了日：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_end_date_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportEnd")));
            // 報告終了日：UTCからタイムゾーンの日時へ変換して表示する
            // 報告終了日(TZ)
            tempTZ = (String) reportData.get("EndOperationExecutedAtTZ");
            // Same conversion as for the start time, applied to the finish time fields.
            tempTZ = Util.nullToBlank(tempTZ);
            // 報告終了日(UTC)
            tempStartDate = (String) reportData.get("EndOperationExecutedAt");
            // tempStartDate is reused here to hold the finish time.
            tempStartDate = Util.nullToBlank(tempStartDate);
            tempStartDate = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(
                    CRMDateTimeUtil.getDateTimeFromString(tempStartDate), tempTZ));
            ((TextView) root.findViewById(R.id.map_info_window_report_end_date))
                    .setText(String.format(Locale.JAPANESE, "%s %s", Util.nullToBlank(tempStartDate), tempTZ));
            // 訪問先：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_company_name_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportVisited")));
            // 訪問先：顧客企業(支店)名
            String tempCompanyName = Util.nullToBlank((String) reportData.get("CustomerCompanyName"));
            // Example: a company name of X with a branch of Y is shown as "X (Y)"; with an empty
            // branch it is shown as just "X".
            String tempBranchName = Util.nullToBlank((String) reportData.get("CustomerBranchName"));
            if (tempBranchName.length() > 0) {
                tempCompanyName = String.format(Locale.JAPANESE, "%s (%s)", tempCompanyName, tempBranchName);
            }
            ((TextView) root.findViewById(R.id.map_info_window_report_company_name))
                    .setText(tempCompanyName);
            // 住所：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_address_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportAddress")));
            // 住所：住所
            ((TextView) root.findViewById(R.id.map_info_window_report_address))
                    .setText(Util.nullToBlank((String) reportData.get("ReportAddress")));
            // 行動：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_action_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportPurpose")));
            // 行動：報告種別名＋OperationTypeName
            ((TextView) root.findViewById(R.id.map_info_window_report_action))
                    .setText(Util.nullToBlank((String) reportData.get("ReportTypeName"))
                            + Util.nullToBlank((String) reportData.get("OperationTypeName")));
            // 写真：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_photo_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportPicture")));
            // 写真：画像
            TextView report_photo = ((TextView) root.findViewById(R.id.map_info_window_report_photo));
            // Only an ImageFlag value of 1 shows the photo-attached text; any other value shows
            // the no-photo text.
            if (Util.toNumber(reportData.get("ImageFlag")).intValue() == 1) {
                report_photo.setText(R.string.info_window_report_photo_attached);
            } else {
                report_photo.setText(R.string.info_window_report_photo_none);
            }
            // コメント：ラベル
            ((TextView) root.findViewById(R.id.map_info_window_report_comment_label))
                    .setText(Util.nullToBlank((String) reportLabel.get("LblReportComment")));
            // コメント：コメント
            ((TextView) root.findViewById(R.id.map_info_window_report_comment))
                    .setText(Util.nullToBlank((String) reportData.get("Comment")));
            // The layout was inflated against a throwaway LinearLayout only for its layout
            // parameters and was not attached to it, so the map can host the returned view.
            return root;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here means no custom contents view is supplied when getInfoWindow
            // returns null.
            return null;
        }
    }
    /**
     * 報告マップ画面の現在地マーカー表示用クラス
     */
    protected class S06_02_ReportMapActivity_LocationCallback extends BaseActivity.BaseLocationCallback {

        // S06_02_ReportMapActivityウィークリファレンス
        private WeakReference<S06_02_ReportMapActivity> activity;

        /**
         * コンストラクタ
         * @param context 呼び出し元のActivity(S06_02_ReportMapActivity)
         */
        public S06_02_ReportMapActivity_LocationCallback(S06_02_ReportMapActivity context) {
            // The base callback is given the same activity; this class keeps its own weak
            // reference to reach the map fields.
            super(context);
            activity = new WeakReference<>(context);
        }

        /**
         * 位置情報変更時のアクション
         * 位置情報取得時に使用
         * @param locationResult
         */
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // The base class handles the result first, then the marker is redrawn from the latest
            // location.
            super.onLocationResult(locationResult);
            // May be null; the old marker is removed in that case but no new one is drawn.
            Location currentLocation = locationResult.getLastLocation();
            // 現在地マーカー表示用
            if (activity.get().map == null) {
                // Fixes that arrive before onMapReady are ignored for drawing.
                return;
            }
            // Read before the old marker is removed. currentLocationMarker stays null until a
            // non-null location has been drawn, so this stays true until the first real fix.
            boolean isFirstFix = activity.get().currentLocationMarker == null;
            if (activity.get().currentLocationMarker != null) {
                // Removing the previous marker keeps at most one current-location marker on the
                // map.
                activity.get().currentLocationMarker.remove();
            }
            // 位置情報が取得できている場合
            if ( currentLocation != null ) {
                CameraUpdate viewpoint
                        = CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                // Only the first fix recentres the map, without setting hasAutoScrolled, so the idle
                // event that follows also schedules a marker reload for the new area.
                if (isFirstFix) {
                    activity.get().map.moveCamera(viewpoint);
                }
                // GPSデータを取得できれば、現在位置にマーカーを指す
                MarkerOptions markerOptions = new MarkerOptions().position( new LatLng( currentLocation.getLatitude(), currentLocation.getLongitude() ) );
                markerOptions.icon( BitmapDescriptorFactory.fromResource( R.drawable.common_marker_current_location ) );
                // The stored marker is removed on the next location result.
                activity.get().currentLocationMarker = activity.get().map.addMarker( markerOptions );
            }
        }
    }

    /**
     * クライアントに表示されている地図の右上座標を取得する
     * @return
     */
    private LatLng getTopRightLocation() {
        // 地図表示エリアNULLチェック
        View mapView = mapFragment.getView();
        // Returns (0,0) when the map or its view is not ready; getReports then sends that point as
        // the top-right bound.
        if (this.map == null || mapView == null) {
            return new LatLng(0, 0);
        }

        Point tempRightPoint = new Point(mapView.getWidth(), 0);
        // Screen point (width, 0) is the top-right corner of the map view, converted to a map
        // coordinate.
        return this.map.getProjection().fromScreenLocation(tempRightPoint);
    }

    /**
     * クライアントに表示されている地図の左下座標を取得する
     * @return
     */
    private LatLng getBottomLeftLocation() {
        // 地図表示エリアNULLチェック
        View mapView = mapFragment.getView();
        if (this.map == null || mapView == null) {
            // Same (0,0) fallback as getTopRightLocation when the map or its view is not ready.
            return new LatLng(0, 0);
        }

        Point tempBottomPoint = new Point(0, mapView.getHeight());
        // Screen point (0, height) is the bottom-left corner of the map view.
        return this.map.getProjection().fromScreenLocation(tempBottomPoint);
    }
    /**
     * 報告マーカーをすべて地図から削除する
     */
    private void clearMarkers() {
        // A null marker list is treated as empty, so this is a no-op before the first draw. Only
        // report markers are removed; the current-location marker stays on the map.
        for(Marker tempMarker: (List<Marker>) (List) Util.nullToEmptyList(this.reportMarkerList))
        {
            tempMarker.remove();
        }
    }
}
