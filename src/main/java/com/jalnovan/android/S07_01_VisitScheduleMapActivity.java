/*
 * Shows a day's visit schedules as markers on a map, or, in navigation mode, a single schedule
 * handed over in the launching intent with a route from the current position. Schedules come
 * either from the intent in onCreate or from the server through LoadVisitScheduleListTask. That
 * task calls getVisitScheduleList off the main thread and then places markers through
 * setVisitScheduleMarkers. Marker i in scheduleMarkerList corresponds to entry i in
 * allScheduleList, and the info window adapter and the info window click handler both rely on that
 * pairing. The flags hasMapLoaded and hasVisitScheduleLoaded decide whether zoom is adjusted and
 * whether onResendFinished fetches again. Location updates, the transport buttons and fetch
 * completion all redraw markers and then restore the current-location marker.
 */
package com.jalnovan.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMApplication;
import com.jalnovan.android.common.CRMDatePickerFragment;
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
import com.google.android.libraries.maps.model.Polyline;
import com.google.android.libraries.maps.model.PolylineOptions;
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
 * S07-01:訪問予定マップ
 */
public class S07_01_VisitScheduleMapActivity extends BaseActivity
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener
                 , GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    /** 拡張パラメータ */
    public static final String EXTRA_KEY_NAVIGATION_SCHEDULE_DATA = "com.jalnovan.android.VisitScheduleMapActiviy.EXTRA_KEY_NAVIGATION_SCHEDULE_DATA";
    /** 訪問予定マップ検索日付 */
    public static final String EXTRA_KEY_SEARCH_DATE = "com.jalnovan.android.VisitScheduleMapActiviy.SEARCH_DATE";
    /** 終日フラグ */
    public static final String VISIT_SCHEDULE_IS_ALL_DAY_KEY = "is_all_day";
    /** 地図のデフォルト拡大率 */
    private static final float MAP_DEFAULT_ZOOM = 14.0F;
    /** 地図に表示する道順線の色 */
    private static final int MAP_POLYLINE_COLOR = Color.RED;
    /** 地図に表示する道順線の幅 */
    private static final float MAP_POLYLINE_WIDTH = 10.0F;
    /** マップに表示するマーカーの吹き出しがタップ位置から上方にずれる量(Dp) */
    private static final int MAP_SCHEDULE_MARKER_PADDING_DP = 20;
    /** 保存ステートキー */
    private static final String SAVE_STATE_KEY_NAVIGATION_SCHEDULE_DATA = "SAVE_STATE_KEY_NAVIGATION_SCHEDULE_DATA";

    /** ナビゲーションモードか否か */
    private boolean isNavigationMode;
    /** 選択中の日付 */
    private Date selectedUTCDate;
    /** 選択中の移動手段 */
    private String transportationMode;
    /** マップ読込フラグ */
    private boolean hasMapLoaded = false;
    /** 予定読込フラグ */
    private boolean hasVisitScheduleLoaded = false;
    /** 選択中の、ナビゲーション対象の予定データ */
    private Map<String, ?> selectedNaviScheduleData;
    /**
     * 地図のマーカーを表示するのに利用する訪問予定一覧
     * 各要素は、予定IDや色、種別などの項目が入った Map であり、これが各マーカーに対応する。
     */
    private List<Map<String, ?>> allScheduleList;
    /**
     * 種別ごとの予定一覧データ
     * 終日の予定は "allday" というキーに対応する値として、
     * 終日ではない予定は "datetime" というキーに対応する値としてリストで管理する。
     */
    private Map<String, List<Map<String, ?>>> allSchedules;
    /** 地図に配置する、訪問予定マップの各予定に対応するマーカー */
    private List<Marker> scheduleMarkerList;
    /** 現在地を示すマーカー */
    private Marker currentLocationMarker;
    /** 現在地と訪問予定を結ぶ経路線 */
    private Polyline polyline;
    /** GoogleMap */
    private GoogleMap map;

    /** 日付表示レイアウト */
    private LinearLayout dateLayout;
    /** MapFragment */
    private MapFragment mapFragment;
    /** ナビゲーション用ボタンレイアウト */
    private FrameLayout navigationLayout;
    /** 地図アプリ起動ボタン */
    private ImageButton launchMapAppButton;
    /** 選択日表示用テキスト */
    private TextView dateTextView;
    /** 徒歩ボタン */
    private ImageButton walkingButton;
    /** 車ボタン */
    private ImageButton drivingButton;
    /** 訪問予定取得タスク */
    private LoadVisitScheduleListTask loadVisitScheduleListTask;

    /* ********************************************************************
     * アクティビティステート
     ***********************************************************************/
    /**
     * アクティビティ生成時の処理
     * @param savedInstanceState 保存されたアクティビティの状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is read and the mode is set before super.onCreate runs, so anything the base
        // class does during creation already sees isNavigationMode and the prepared lists. The
        // extra must be a serializable Map carrying "schedule" and "type" entries.
        selectedNaviScheduleData = (Map<String, ?>) getIntent().getSerializableExtra(EXTRA_KEY_NAVIGATION_SCHEDULE_DATA);
        // 拡張データ:ナビゲーション対象の訪問予定データが存在する場合は以下の処理を行う
        if (selectedNaviScheduleData != null) {
            // ナビゲーションモード
            this.isNavigationMode = true;

            allSchedules = new HashMap<>();
            List<Map<String, ?>> schedules = new ArrayList<>();
            // The "schedule" entry becomes the only element. The casts below require it to be a
            // HashMap so the all-day flag can be written into it.
            schedules.add((Map<String, Object>) ((Map<String, ?>) selectedNaviScheduleData).get("schedule"));
            // When "type" equals the all-day label string, the entry goes under "allday" and
            // "datetime" gets an empty list; otherwise the reverse. Both keys are filled either
            // way, so readers of allSchedules never find a missing key.
            if (getString(R.string.schedule_all_day).equals(selectedNaviScheduleData.get("type"))) {
                // 終日
                ((HashMap<String, Object>) schedules.get(0)).put(VISIT_SCHEDULE_IS_ALL_DAY_KEY, true);
                allSchedules.put("allday", schedules);
                allSchedules.put("datetime", new ArrayList<Map<String, ?>>());
            } else {
                // 終日以外
                ((HashMap<String, Object>) schedules.get(0)).put(VISIT_SCHEDULE_IS_ALL_DAY_KEY, false);
                allSchedules.put("allday", new ArrayList<Map<String, ?>>());
                allSchedules.put("datetime", schedules);
            }

            // With this single entry, index 0 is the navigation target used both for routing and
            // for the launch-map button.
            allScheduleList = new ArrayList<>();
            allScheduleList.add(schedules.get(0));

            // Marking the data as loaded makes onResendFinished draw this entry instead of
            // fetching the day's list from the server.
            hasVisitScheduleLoaded = true;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The argument passed to the base class's location service differs by mode: navigation
        // mode passes 100, and the normal map passes 102.
        if (isNavigationMode) {
            startLocationService(100);
        } else {
            startLocationService(102);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while the screen is paused; onResume starts them again with the mode's
        // argument.
        stopLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * アクティビティ-破棄時の処理
     * ・アクティビティ終了時に各タスクに対してキャンセルリクエストを送る
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 予定一覧取得タスクを行っていればキャンセルする
        if (loadVisitScheduleListTask != null) {
            // cancel(true) asks AsyncTask to interrupt the worker, and a cancelled task does not
            // run onPostExecute, so no marker work reaches a destroyed activity.
            loadVisitScheduleListTask.cancel(true);
        }
    }

    /**
     * アクティビティ起動中の状態を保存する
     * @param outState 値の保存先になるBundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires the stored map to be Serializable. Only this field is saved;
        // isNavigationMode and the schedule lists are rebuilt in onCreate from the intent.
        outState.putSerializable(SAVE_STATE_KEY_NAVIGATION_SCHEDULE_DATA, (Serializable)selectedNaviScheduleData);
    }

    /**
     * 保存されたBundleから、オブジェクトの状態を復元する
     * @param savedInstanceState 保存されたオブジェクトの状態を含むBundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so it overwrites the value that onCreate read from the intent.
        selectedNaviScheduleData = (Map<String, ?>) savedInstanceState.getSerializable(SAVE_STATE_KEY_NAVIGATION_SCHEDULE_DATA);
    }

    /**
     * アクティビティからの戻り値を受け取る。
     * 訪問予定詳細または訪問予定一覧から戻ってきた場合は
     * 予定の再取得が必要である旨のフラグを設定する。
     *
     * @param requestCode StartActivityForResultで呼び出し時預けた requestCode
     * @param resultCode 呼び出し先アクティビティが設定した resultCode
     * @param data 呼び出し先アクティビティから返された何らかの戻り値
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 19 is the one used when opening the list screen from the right action-bar
        // button. Clearing hasVisitScheduleLoaded makes the next onResendFinished fetch schedules
        // for the returned date.
        if (requestCode == 19 && resultCode == Activity.RESULT_OK) {
            // 訪問予定一覧から戻ってきた場合は、そこで指定された日付に表示を変更して、予定を再取得する
            selectedUTCDate = (Date) data.getSerializableExtra(EXTRA_KEY_SEARCH_DATE);
            Date date = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
            // 日付の書き換え
            dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));
            // 予定リストの再取得が必要
            hasVisitScheduleLoaded = false;

        } else if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // Request code 20 comes from onInfoWindowClick. In navigation mode the single schedule
            // came from the intent, and a fetch would replace it with the whole day's list, so no
            // reload is requested.
            if (!isNavigationMode) {
                // 訪問予定詳細から戻ってきた場合は、予定データが変更されている可能性があるので、予定データを再取得する
                hasVisitScheduleLoaded = false;
            }

        }
    }

    /**
     * 再送処理完了時の処理
     * ・予定が未取得の場合は予定一覧を取得する
     * ・ナビゲーションモードの場合はマーカーを表示する
     */
    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // A fetch is started whenever schedules are not loaded. If they are loaded and the screen
        // is in navigation mode, the intent's schedule is redrawn. In the normal mode with data
        // already loaded, nothing happens and the existing markers stay.
        if (!hasVisitScheduleLoaded) {
            loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
            loadVisitScheduleListTask.execute();
        } else if (isNavigationMode) {
            setVisitScheduleMarkers();
            updateCurrentLocationMarker();
            if (hasMapLoaded) {
                // Zoom is adjusted here only after onMapLoaded has run; before that, onMapLoaded
                // performs the same adjustment itself.
                CRMGMapManager.adjustMapZoomForMarkers(scheduleMarkerList, getLastKnownLocation(), map);
            }
        }
    }

    /**
     * 経路取得完了時の処理
     * ・取得した経路を地図に線で描画する
     * @param list 経路の座標リスト
     */
    @Override
    protected void onDirectionsFound(List<LatLng> list) {
        // Until onMapReady has stored the map there is nowhere to draw. An empty or null point
        // list returns early and leaves any earlier route line in place.
        if (map == null) {
            return;
        }
        PolylineOptions options = new PolylineOptions();
        if (Util.nullToEmptyList(list).size() == 0) {
            return;
        }

        // 前回の経路線を削除
        if (polyline != null) {
            // The previous line is removed before the new one is added, so at most one route is
            // kept in the polyline field.
            polyline.remove();
        }
        options.addAll(list);
        options.color(MAP_POLYLINE_COLOR);
        options.width(MAP_POLYLINE_WIDTH);
        // Geodesic segments follow great-circle arcs instead of straight screen lines.
        options.geodesic(true);
        polyline = map.addPolyline(options);
    }

    /* ********************************************************************
     * 共通処理
     ***********************************************************************/
    /**
     * 地図用ボタンの表示処理を行う。
     * @see com.jalnovan.android.common.BaseActivity#initUI()
     */
    @Override
    protected void initUI() {
        super.initUI();

        // レイアウトの設定
        setContentView(R.layout.activity_07_01_visit_schedule_map);

        dateLayout = (LinearLayout) findViewById(R.id.visit_schedule_map_layout_date);
        dateTextView = (TextView) findViewById(R.id.visit_schedule_map_text_date);
        // The fragment comes from the framework FragmentManager, matching the framework
        // MapFragment type.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.visit_schedule_map_fragment_map);
        navigationLayout = (FrameLayout) findViewById(R.id.visit_schedule_map_layout_navigation);
        walkingButton = (ImageButton) findViewById(R.id.visit_schedule_map_button_navigation_walking);
        drivingButton = (ImageButton) findViewById(R.id.visit_schedule_map_button_navigation_driving);
        launchMapAppButton = (ImageButton) findViewById(R.id.visit_schedule_map_button_launch_map_app);

        // タイトル
        setActionBarTitle(getString(R.string.visit_schedule_map_title, CRMSystemPropertyUtil.getLabelName("lbl_schedule_map")));
        // 選択日付は現在日時で初期化する
        selectedUTCDate = new Date();
        // selectedUTCDate holds the current instant. It is converted to the local time zone only
        // for display here and when building the request date.
        Date date = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));

        // ナビゲーションモードの場合は選択中の日付を非表示にする（常に同じ予定のみしか表示されないため）
        if (isNavigationMode) {
            // Navigation mode shows one fixed schedule, so the date bar with its previous/next
            // controls is removed from the layout.
            dateLayout.setVisibility(View.GONE);
        }

        // MapFragment 設定
        mapFragment.getMapAsync(this);

        // 移動手段ボタン 初期設定
        if (isNavigationMode) {
            // Navigation starts with walking. transportationMode is the value handed to
            // CRMGMapManager.getDirections when a route is requested.
            transportationMode = "walking";
            walkingButton.setImageResource(R.drawable.common_map_button_walking_on);
            drivingButton.setImageResource(R.drawable.common_map_button_driving_off);
            //ナビゲーションボタン表示
            navigationLayout.setVisibility(View.VISIBLE);

        } else {
            // No route is requested outside navigation mode, so no transport mode is set.
            transportationMode = null;
            //ナビゲーションボタン 非表示
            navigationLayout.setVisibility(View.INVISIBLE);
        }

        // 地図アプリ起動ボタンの表示設定
        if (isNavigationMode) {
            launchMapAppButton.setVisibility(View.VISIBLE);
        } else {
            launchMapAppButton.setVisibility(View.GONE);
        }

        // メニュー初期化
        initMenu((DrawerLayout) findViewById(R.id.visit_schedule_map_menu_layout));
    }

    /* --------------------------------------------------------------------
     * アクションバーボタン処理
     ---------------------------------------------------------------------*/
    /**
     * 左部ボタンの設定を行う。
     *
     * ナビゲーションモードの場合は基底クラスの実装を利用し、
     * それ以外の場合はメニューボタンを設定する。
     * @see BaseActivity#setActionBarLeftButton()
     */
    @Override
    protected void setActionBarLeftButton() {
        if (isNavigationMode) {
            super.setActionBarLeftButton();
        } else {
            setActionBarLeftMenuButton();
        }
    }

    /**
     * 右部ボタンの設定を行う。
     * ・ナビゲーションモードの場合は 現在地ボタン
     * ・それ以外の場合は 訪問予定リストへの遷移ボタン
     *
     * @see BaseActivity#setActionBarRightButton()
     */
    @Override
    protected void setActionBarRightButton() {
        // The same action-bar button does a different job depending on the mode fixed in onCreate.
        Button rightButton = (Button) findViewById(R.id.common_action_bar_button_right);
        if (isNavigationMode) {
            // ナビゲーションモードの場合は現在地ボタン
            rightButton.setBackgroundResource(R.drawable.ic_current_location);

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setToastMessage(getString(R.string.map_text_current_location));
                    showToastMessage();

                    // 現在地指定
                    moveToCurrentLocation();
                }
            });
        } else {
            // 訪問予定リストへ遷移
            rightButton.setBackgroundResource(R.drawable.ic_list);

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 選択中の日付を渡して訪問予定リスト画面を起動する
                    Intent intent = new Intent(S07_01_VisitScheduleMapActivity.this, S07_02_VisitScheduleListActivity.class);
                    // The selected date is passed under this key. The chosen date comes back
                    // through onActivityResult with request code 19.
                    intent.putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_DATE", selectedUTCDate);

                    startActivityForResult(intent, 19);

                }
            });
        }
    }

    /* --------------------------------------------------------------------
     * 日付input処理
     ---------------------------------------------------------------------*/
    /**
     * 日付選択ダイアログからのコールバック
     * 選択された日付を表示し、UTCに変換して保持したうえで予定を再取得する。
     *
     * @param datepickerResult 日付
     */
    @Override
    protected void datePickerCallBack(final Date datepickerResult) {
        // 日付の書き換え
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(datepickerResult)));

        // DatepickerからのコールバックでUTC値を更新する。
        selectedUTCDate = CRMDateTimeUtil.convertToUTC(datepickerResult, CRMDateTimeUtil.getCurrentTimeZoneString());

        // 再検索
        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        // A fetch starts immediately for the new date, without going through
        // hasVisitScheduleLoaded. The picker result is in local time, which is why it is converted
        // to UTC before being stored above.
        loadVisitScheduleListTask.execute();

    }

    /* ********************************************************************
     * 位置情報利用処理
     ***********************************************************************/
    /**
     * 本アクティビティ専用の位置情報コールバックを生成して返す。
     * @return 本アクティビティが利用する LocationCallback
     */
    @Override
    protected LocationCallback createLocationCallback() {
        // The base class receives this activity-specific callback so that location results can
        // drive marker and camera updates.
        return new S07_01_VisitScheduleMapActivity_LocationCallback(this);
    }

    /**
     * 本アクティビティ用の位置情報コールバック
     * 位置情報が更新されると、マーカーの更新と現在地への移動を行う。
     */
    protected class S07_01_VisitScheduleMapActivity_LocationCallback extends BaseActivity.BaseLocationCallback {

        /** オブジェクト構築元アクティビティへの関連付け防止用WeakReference.インスタンス変数 */
        private WeakReference<S07_01_VisitScheduleMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity オブジェクト構築元の本アクティビティクラス参照変数
         */
        public S07_01_VisitScheduleMapActivity_LocationCallback(S07_01_VisitScheduleMapActivity activity) {
            super(activity);
            // The callback holds the activity weakly, so a pending location callback does not keep
            // a finished activity reachable.
            this.activity = new WeakReference<>(activity);
        }

        /**
         * 位置情報の更新時に呼び出される。
         * ・ナビゲーションモードの場合は予定マーカーと経路を再表示する
         * ・現在地マーカーを更新し、現在地に移動する
         * @param locationResult 位置情報
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // In navigation mode, re-placing the markers also requests a fresh route from the
            // newest position. In both modes the current-location marker and camera then follow
            // the update.
            if (activity.get().isNavigationMode) {
                activity.get().setVisitScheduleMarkers();
            }
            activity.get().updateCurrentLocationMarker();

            // 現在地に移動
            activity.get().moveToCurrentLocation();
        }
    }

    /* ********************************************************************
     * マップイベント
     ***********************************************************************/
    /**
     * マップの準備完了時
     * 初期ズーム、マップのUIコンポーネントの使用有無、各リスナーの設定を行う。
     * @param googleMap GoogleMapインスタンス
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // GoogleMap 保持
        this.map = googleMap;

        // マップコンポーネント設定
        if (map != null) {
            // Panning and zooming are allowed; rotation, tilt, compass, indoor level picker,
            // built-in location button and zoom controls are turned off.
            UiSettings mapSettings = map.getUiSettings();
            // スクロールジェスチャーは許可する
            mapSettings.setScrollGesturesEnabled(true);
            // ズームジェスチャーは許可する
            mapSettings.setZoomGesturesEnabled(true);
            // ユーザが地図上の方向を変更する回転ジェスチャーを許可しない
            mapSettings.setRotateGesturesEnabled(false);
            // ユーザーが地図の傾きを変更するTiltジェスチャーを許可しない
            mapSettings.setTiltGesturesEnabled(false);
            // 方位磁針は表示しない
            mapSettings.setCompassEnabled(false);
            // 屋内マップの階層選択は表示しない
            mapSettings.setIndoorLevelPickerEnabled(false);
            // 現在地ボタン提供無効
            mapSettings.setMyLocationButtonEnabled(false);
            // ズームボタンは表示しない
            mapSettings.setZoomControlsEnabled(false);

            // デフォルトのズームを設定
            CameraUpdate zoomSettings = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            // Zoom 14 is applied first and the centre is set after it, so a known last location
            // ends up centred at that zoom. Without a known location only the zoom changes.
            map.moveCamera(zoomSettings);

            // 現在地表示
            Location location = getLastKnownLocation();
            if (location != null) {
                CameraUpdate cameraSettings = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                map.moveCamera(cameraSettings);
            }

            // 地図リスナーの設定
            map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
            // Both handlers on this activity replace the default marker and info-window behaviour;
            // the adapter draws the schedule info windows.
            map.setOnMarkerClickListener(this);
            map.setOnInfoWindowClickListener(this);
            map.setOnMapLoadedCallback(this);
        }

    }

    /**
     * マーカー選択時の処理
     * @param marker 選択されたマーカー
     * @return マーカー操作をアクティビティが行ったか否か
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // 現在地マーカーの場合は処理を行わない
        if (currentLocationMarker != null && currentLocationMarker.getId().equals(marker.getId())) {
            // Returning true for the current-location marker consumes the tap, so it gets no info
            // window and the camera does not move.
            return true;
        }

        // マーカー情報ウィンドウを表示
        marker.showInfoWindow();

        // 情報ウィンドウが見えるよう、マーカー位置から上方にずらした位置へカメラを移動する
        Point centerPoint = map.getProjection().toScreenLocation(marker.getPosition());
        // The camera is centred on a point MAP_SCHEDULE_MARKER_PADDING_DP (20 dp) above the
        // marker, which leaves the marker that far below the centre and gives room for the info
        // window. For example, if 20 dp converts to 60 px and the marker is at screen (500, 800),
        // the new centre is the map position under (500, 740).
        Point markerNextPoint = new Point(centerPoint.x, centerPoint.y - CRMSystemPropertyUtil.getPixcelFromDP(MAP_SCHEDULE_MARKER_PADDING_DP));
        LatLng nextLatlng = map.getProjection().fromScreenLocation(markerNextPoint);
        CameraUpdate cameraSettings = CameraUpdateFactory.newLatLng(nextLatlng);
        map.animateCamera(cameraSettings);

        // Returning true stops the map's default handling, which is why this method shows the info
        // window and moves the camera itself.
        return true;
    }

    /**
     * マーカー情報ウィンドウがタップされたら詳細画面へ遷移する。
     * @param marker 対象マーカー
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // 予定マーカーがクリックされた場合、予定詳細画面を起動する。
        int arrayIndex = scheduleMarkerList.indexOf(marker);
        // マーカーのListIndexは、対応する予定データのListIndexと同じ値
        if (allScheduleList == null || arrayIndex < 0 || allScheduleList.size() <= arrayIndex) {
            // 対応する予定データがない場合は何もしない
            return;
        }

        // The marker's position in scheduleMarkerList is used as the index into allScheduleList,
        // and that entry's ScheduleUUID is passed to the detail screen.
        String scheduleUUID = Util.nullToBlank((String) allScheduleList.get(arrayIndex).get("ScheduleUUID"));

        Intent intent = new Intent(this, S07_03_VisitScheduleDetailActivity.class);
        intent.putExtra("com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID", scheduleUUID);
        // Request code 20 lets onActivityResult recognise the return from the detail screen.
        startActivityForResult(intent, 20);
    }

    /**
     * 地図ロード完了処理
     * ・予定マーカーと現在地が地図上に表示されるようにズームを調整する
     */
    @Override
    public void onMapLoaded() {
        // The zoom is fitted to the schedule markers plus the last location. hasMapLoaded is set
        // only afterwards, so later fetches and resends know they must do the fitting themselves.
        CRMGMapManager.adjustMapZoomForMarkers(scheduleMarkerList, getLastKnownLocation(), map);

        hasMapLoaded = true;
    }

    /* --------------------------------------------------------------------
     * ボタンイベント処理
     ---------------------------------------------------------------------*/
    /**
     * "日付"部タップ時の処理
     * 日付選択ダイアログを表示する
     * @param view 対象ビュー
     */
    public void onDateTextClicked(View view) {
        // The current date is the fallback picker default when no date has been selected yet.
        Date currentDate = CRMDateTimeUtil.getCurrentDate();

        // 選択中の日付を初期値に設定する
        Date defaultDate;
        if (selectedUTCDate != null) {
            defaultDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        } else {
            defaultDate = currentDate;
        }

        // datepicker表示
        CRMDatePickerFragment picker = new CRMDatePickerFragment();
        picker.setActivity(new WeakReference<>(this));
        // The required flag is passed to the picker. Its result comes back through
        // datePickerCallBack.
        picker.setRequiredFlag(true);
        picker.setDefaultDate(defaultDate);
        picker.show(getFragmentManager(), "");
    }

    /**
     * 日付切り替えボタン-戻るボタン押下時の処理
     * ・-1日した値をセットする。
     * @param view 対象ビュー
     */
    public void onPrevButtonClicked(View view) {
        // 86400000 ms is 24 h × 60 min × 60 s × 1000 ms, so the stored instant moves back one day.
        // The Date object is changed in place rather than replaced.
        selectedUTCDate.setTime(selectedUTCDate.getTime() - 86400000L);
        Date date = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));

        // 再検索
        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        // A new task is started for each tap, and the field keeps only the most recent one for
        // cancellation in onDestroy.
        loadVisitScheduleListTask.execute();
    }

    /**
     * 日付切り替えボタン-進むボタン押下時の処理
     * ・+1日した値をセットする。
     * @param view 対象ビュー
     */
    public void onNextButtonClicked(View view) {
        selectedUTCDate.setTime(selectedUTCDate.getTime() + 86400000L);
        Date date = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));

        // 再検索
        loadVisitScheduleListTask = new LoadVisitScheduleListTask(this);
        loadVisitScheduleListTask.execute();
    }

    /**
     * ナビゲーションボタン-徒歩タップ処理
     * ・ボタン見た目の変更
     * ・移動方法に従った経路線再描画
     * @param v 対象ボタン
     */
    public void onWalkingButtonClicked(View v) {
        // Without a map the tap is ignored entirely, so the mode and the button images do not
        // change.
        if (map == null) {
            return;
        }
        // 移動手段を徒歩に切り替えて、マーカーと経路を再表示する
        transportationMode = "walking";
        walkingButton.setImageResource(R.drawable.common_map_button_walking_on);
        drivingButton.setImageResource(R.drawable.common_map_button_driving_off);
        // Re-placing the markers requests a new route with the walking mode. The current-location
        // marker is then restored, because setVisitScheduleMarkers clears the whole map.
        setVisitScheduleMarkers();
        updateCurrentLocationMarker();

        CRMGMapManager.adjustMapZoomForMarkers(scheduleMarkerList, getLastKnownLocation(), map);
    }

    /**
     * ナビゲーションボタン-車&バイクタップ処理
     * ・ボタン見た目の変更
     * ・移動方法に従った経路線再描画
     * @param v 対象ボタン
     */
    public void onDrivingButtonClicked(View v) {
        if (map == null) {
            return;
        }
        // 移動手段を車に切り替えて、マーカーと経路を再表示する
        transportationMode = "driving";
        walkingButton.setImageResource(R.drawable.common_map_button_walking_off);
        drivingButton.setImageResource(R.drawable.common_map_button_driving_on);
        // Same sequence as the walking button, with the route requested in driving mode.
        setVisitScheduleMarkers();
        updateCurrentLocationMarker();

        CRMGMapManager.adjustMapZoomForMarkers(scheduleMarkerList, getLastKnownLocation(), map);
    }

    /**
     * 地図アプリ起動ボタン
     * 先頭の予定の位置で地図アプリを起動する
     * @param v 対象ボタン
     */
    public void onLaunchMapAppButtonClicked(View v) {
        // The first schedule is the target; in navigation mode it is the only one. Missing Lat or
        // Lng values become 0.0 through toNumber.
        if (Util.nullToEmptyTypeList(allScheduleList).size() == 0) {
            return;
        }
        Map<String, ?> schedule = allScheduleList.get(0);

        LatLng location = new LatLng(Util.toNumber(schedule.get("Lat"), 0.0f).floatValue()
                , Util.toNumber(schedule.get("Lng"), 0.0f).floatValue());
        CRMGMapManager.openMapApp(location, this);
    }

    /* ********************************************************************
     * 通信処理
     ***********************************************************************/
    /**
     * 訪問予定一覧取得処理
     *
     * 予定一覧を取得し、その結果の状態から処理を続行できるか否かを判断する。
     *
     * @return 処理を続行できる場合はtrue
     */
    private boolean loadVisitScheduleList() {
        // 予定一覧の取得
        log("訪問予定リストデータ取得開始");
        // States that return true are: 0 success, 7 empty data, 8 server code 1, 4 timeout after
        // retries, 2 no network, 6 JSON format error, and 10 status 500 with code 1. The states 12
        // (HTTP 503) and 9 (other errors) return false, and onPostExecute then logs out with an
        // alert.
        int scheduleListLoadState = getVisitScheduleList();

        return scheduleListLoadState == 0          // 成功
                // 対応する予定なし
                || scheduleListLoadState == 7
                || scheduleListLoadState == 8
                || scheduleListLoadState == 4      // タイムアウト
                || scheduleListLoadState == 2      // 電波状況不良
                || scheduleListLoadState == 6      // データ形式エラー
                // レスポンスエラー
                || scheduleListLoadState == 10;    // HTTP500
    }

    /**
     * 訪問予定一覧取得処理
     *
     * サーバーから予定一覧を取得し、終日・終日以外に分けて保持する。
     *
     * @return 取得結果の状態
     */
    private int getVisitScheduleList() {

        // Both fields are reset before any early return. A missing network, a 503 or a lasting
        // timeout therefore leaves empty collections instead of the previous day's data.
        allScheduleList = new ArrayList<>();
        allSchedules = new HashMap<>();

        // 通信可否を事前チェック エラーメッセージを設定して抜けるだけ
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            // State 2 counts as continuable, so the task ends normally and shows this alert
            // instead of logging out.
            return 2;
        }

        // 要求パラメータ設定
        CRMRegisterObject connectObject = new CRMRegisterObject();
        connectObject.setWebServiceKey("ws_get_schedule_list");

        // リクエストパラメータ
        String targetDay = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()));
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("target_day", Util.nullToBlank(targetDay));
        connectObject.setRequestParams(requestParams);

        // サーバー接続
        CRMJSONObject connector = connectServer(connectObject);

        // メンテナンス中(HTTP503)の場合
        if (connector.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            // State 12 is not accepted by loadVisitScheduleList, so the task reports failure and
            // the screen logs out with this maintenance message.
            return 12;
        }

        // タイムアウト発生の場合（リトライしてもタイムアウトする場合含む）
        if (connector.getError() != null && connector.getError().getClass() == SocketTimeoutException.class) {
            // リトライ 接続処理
            int retryCount;
            // The update clause reconnects after each increment, and only an error whose class is
            // exactly SocketTimeoutException keeps the loop going. For example, with a retry count
            // of 2: the first attempt times out and the count becomes 1, then reconnects; that
            // attempt times out and the count becomes 2, then reconnects; the third result is kept
            // because 2 < 2 is false.
            for (retryCount = 0
                 ; connector.getError() != null && connector.getError().getClass() == SocketTimeoutException.class &&
                 retryCount < getResources().getInteger(R.integer.connection_retry_count)
                 ; connector = connectServer(connectObject)) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d",retryCount));
            }
            // リトライ後もタイムアウト発生の場合
            if (connector.getError() != null && connector.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_map_error_schedule_data));
                // A timeout after all retries gives state 4, which still counts as continuable.
                return 4;
            }
        }

        // 各取得データの初期化
        Map<String, List<Map<String, ?>>> schedules = new HashMap<>();
        // These locals shadow the fields of the same names; the fields are replaced together
        // further down.
        List<Map<String, ?>> allScheduleList = new ArrayList<>();
        List<Map<String, ?>> alldaySchedules = new ArrayList<>();
        List<Map<String, ?>> datetimeSchedules = new ArrayList<>();

        // 終日の予定を配列に格納する
        // data[0].allday = [{ArrayList1},{ArrayList2},,,,]
        if (Util.nullToEmptyTypeList(connector.getData()).size() > 0 && ((Map) Util.nullToEmptyTypeList(connector.getData()).get(0)).get("allday") != null) {
            for (Map<String, Object> schedule : (List<Map<String, Object>>) ((Map) Util.nullToEmptyTypeList(connector.getData()).get(0)).get("allday")) {
                if (schedule != null && schedule.size() > 0) {
                    ((HashMap<String, Object>)schedule).put(VISIT_SCHEDULE_IS_ALL_DAY_KEY, true);
                    // All-day entries are added before timed ones, so allScheduleList, and
                    // therefore marker order, lists all-day schedules first.
                    allScheduleList.add(schedule);
                    alldaySchedules.add(schedule);
                }
            }
        }
        // 終日以外の予定を配列に格納する
        // data[0].datetime = [{ArrayList1},{ArrayList2},,,,]
        if (Util.nullToEmptyTypeList(connector.getData()).size() > 0 && ((Map) Util.nullToEmptyTypeList(connector.getData()).get(0)).get("datetime") != null) {
            for (Map<String, Object> schedule : (List<Map<String, Object>>) ((Map) Util.nullToEmptyTypeList(connector.getData()).get(0)).get("datetime")) {
                if (schedule != null && schedule.size() > 0) {
                    ((HashMap<String, Object>)schedule).put(VISIT_SCHEDULE_IS_ALL_DAY_KEY, false);
                    allScheduleList.add(schedule);
                    datetimeSchedules.add(schedule);
                }
            }
        }

        // 終日 終日以外に分けたスケジュール一覧 allSchedulesに格納
        schedules.put("allday", alldaySchedules);
        schedules.put("datetime", datetimeSchedules);
        // 全スケジュール一覧 allScheduleListに格納
        this.allSchedules = schedules;
        // The parsed entries are stored before the error and status checks below, so a failing
        // response can still leave whatever it contained in these fields.
        this.allScheduleList = allScheduleList;

        // データ形式エラー発生の場合
        if (connector.getError() != null
                && (connector.getError().getClass() == JsonSyntaxException.class
                || connector.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.visit_schedule_map_error_schedule_data));
            return 6;
        }

        // その他のエラー発生の場合
        if (connector.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // レスポンスステータスが正常でない場合のエラーメッセージをサーバーレスポンスの情報から設定
        if (connector.getStatus() != 100) {
            setAlertMessage(connector.getMsg());
            if (connector.getStatus() == 500
                    && connector.getCode() == 1) {
                return 10;
            } else {
                return 9;
            }
        }

        // データが存在しない場合
        if (connector.getCode() == 1) {
            // サーバーからのメッセージは ToastMessageで表示
            setToastMessage(connector.getMsg());
            return 8;
        } else if (connector.getData() == null || connector.getData().size() == 0) {
            return 7;
        }

        return 0;
    }

    /**
     * 取得済みの予定一覧を元に、地図に予定マーカーを配置する。
     * ナビゲーションモードの場合は現在地からの経路も取得する。
     */
    private void setVisitScheduleMarkers() {
        // The method returns before clearing the map when there are no schedules. In that case
        // scheduleMarkerList keeps its previous value, which is null after a fetch.
        if (map == null) {
            return;
        }
        if (Util.nullToEmptyTypeList(allScheduleList).size() == 0) {
            return;
        }

        // clear() also removes the current-location marker and the route line. Every caller in
        // this class therefore calls updateCurrentLocationMarker afterwards.
        map.clear();
        // The list is rebuilt in allScheduleList order, which keeps marker i paired with schedule
        // i for the info window and for click handling.
        scheduleMarkerList = new ArrayList<>();
        for (Map<String, ?> schedule : allScheduleList) {
            LatLng location = new LatLng(Util.toNumber(schedule.get("Lat"), 0.0f).floatValue()
                    , Util.toNumber(schedule.get("Lng"), 0.0f).floatValue());
            // The icon depends on the schedule's Color string and its all-day flag. Both loaders
            // set that flag on every entry they keep.
            int locationColorResourceID = CRMGMapManager.getScheduleMarkerResourceID((String)schedule.get("Color"), (Boolean)schedule.get(VISIT_SCHEDULE_IS_ALL_DAY_KEY));

            MarkerOptions options = new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(locationColorResourceID));
            scheduleMarkerList.add(map.addMarker(options));
        }

        // ナビゲーションモードの場合は経路表示も行う
        if (isNavigationMode) {
            Location currentPosition = getLastKnownLocation();
            // The route target is the first schedule, which in navigation mode is the only one.
            LatLng scheduleMarkerLatLng = new LatLng(Util.toNumber(allScheduleList.get(0).get("Lat"), 0.0f).floatValue()
                    , Util.toNumber(allScheduleList.get(0).get("Lng"), 0.0f).floatValue());

            // No route is requested without a last location, or when either coordinate is exactly
            // 0, the default used for a missing Lat or Lng. This activity is passed as the
            // receiver, and onDirectionsFound draws any route points it gets.
            if (currentPosition != null && scheduleMarkerLatLng.latitude != 0 && scheduleMarkerLatLng.longitude != 0) {
                // 現在地から予定位置までの経路を、選択中の移動手段で取得する
                CRMGMapManager.getDirections(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude())
                        , scheduleMarkerLatLng, transportationMode, this);
            }
        }
    }

    /**
     * 現在地にカメラを移動し、現在地マーカーを更新する。
     */
    private void moveToCurrentLocation() {
        // The camera move is skipped until both a location and the map exist.
        Location currentLocation = getLastKnownLocation();
        if (currentLocation == null) {
            return;
        }
        if (map == null) {
            return;
        }

        CameraUpdate settings = CameraUpdateFactory.newLatLng(
                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        map.animateCamera(settings);

        updateCurrentLocationMarker();
    }

    /**
     * 地図上の現在地マーカーを更新する。
     */
    private void updateCurrentLocationMarker() {
        Location currentLocation = getLastKnownLocation();
        if (currentLocation == null) {
            return;
        }
        if (map == null) {
            return;
        }

        // The old marker is removed before a new one is added, so repeated location updates do not
        // pile up current-location markers.
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        }
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.common_marker_current_location));
        currentLocationMarker = map.addMarker(options);
    }

    /* *********************************************************************
     * ユーティリティクラス
     ***********************************************************************/
    /**
     * 訪問予定一覧を取得する {@link android.os.AsyncTask }
     * アクティビティへの参照は WeakReference で保持する。
     */
    private static class LoadVisitScheduleListTask extends AsyncTask<Void, Void, Boolean> {

        /** オブジェクト構築元アクティビティへの関連付け防止用WeakReference.インスタンス変数 */
        private final WeakReference<S07_01_VisitScheduleMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity オブジェクト構築元のアクティビティクラス参照変数
         */
        public LoadVisitScheduleListTask(S07_01_VisitScheduleMapActivity activity) {
            this.activity = new WeakReference<S07_01_VisitScheduleMapActivity>(activity);
        }

        /**
         * 処理前処理。
         * ・マップのクリアを行う。
         * ・ローディング画像を表示
         */
        @Override
        protected void onPreExecute() {
            // This runs on the main thread before the fetch. The old markers leave the map and
            // their list is dropped until setVisitScheduleMarkers rebuilds it from the new data.
            if (activity.get().map != null) {
                activity.get().map.clear();
            }
            activity.get().scheduleMarkerList = null;

            activity.get().showProgress(0);
        }

        /**
         * 予定一覧取得処理
         * @param params パラメータ
         * @return 取得処理成否
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // This runs on a worker thread. A false state check and any exception both end in
                // false; the exception path also sets the logout alert.
                if (!activity.get().loadVisitScheduleList()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        /**
         * 取得完了後の処理
         * ・取得成功時の地図のマーカー表示
         * ・地図ロード済みの場合はマーカーと現在地を含めた地図表示範囲の補正
         * @param result doInBackgroundでの戻り値
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // 取得失敗の場合は終了
            if (!result) {
                // A failed load hides the progress indicator and logs out, showing the alert set
                // during the fetch.
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 予定読込完了
            activity.get().hasVisitScheduleLoaded = true;

            // 訪問予定のマーカー表示
            activity.get().setVisitScheduleMarkers();

            // 現在地マーカーの表示
            activity.get().updateCurrentLocationMarker();

            // The zoom is adjusted here only once the map has loaded; otherwise onMapLoaded does
            // it when loading finishes.
            if (activity.get().hasMapLoaded) {
                CRMGMapManager.adjustMapZoomForMarkers(activity.get().scheduleMarkerList, activity.get().getLastKnownLocation(), activity.get().map);
            }

            activity.get().hideProgress();
            // These calls show messages queued during the fetch, such as the code 1 toast or an
            // alert for a continuable error.
            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }

    /**
     * 予定マーカー用の情報ウィンドウを生成するアダプター
     */
    private static class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /** オブジェクト構築元アクティビティへの関連付け防止用WeakReference.インスタンス変数 */
        private final WeakReference<S07_01_VisitScheduleMapActivity> activity;

        /**
         * コンストラクタ
         * @param activity 構築元アクティビティ(参照)
         */
        public MapInfoWindowAdapter(S07_01_VisitScheduleMapActivity activity) {
            this.activity = new WeakReference<S07_01_VisitScheduleMapActivity>(activity);
        }

        /**
         * マーカーに対応する予定の情報ウィンドウを生成する。
         * @param marker 対象マーカー
         * @return 情報ウィンドウのビュー
         */
        @Override
        public View getInfoWindow(Marker marker) {
            // ビューオブジェクトを生成
            LayoutInflater inflater = LayoutInflater.from(activity.get());
            // A throwaway LinearLayout is passed as the parent with attachToRoot false, so layout
            // parameters are resolved but the view is not attached anywhere.
            View infoWindow = inflater.inflate(R.layout.activity_common_map_info_window_schedule, new LinearLayout(activity.get()), false);

            // マーカーインデックスで予定を一覧を参照しそのデータ内容を表示する
            int arrayIndex = activity.get().scheduleMarkerList.indexOf(marker);
            // The marker must be one of the schedule markers, because its index selects the
            // schedule entry. Taps on the current-location marker are consumed in onMarkerClick
            // and do not open a window that way.
            Map<String, ?> schedule = activity.get().allScheduleList.get(arrayIndex);

            // タイムゾーンをいったん取得
            String localTimeZone = CRMDateTimeUtil.getCurrentTimeZoneString();

            // 各項目のラベルと値を設定（終日の予定は日付のみ、それ以外は日時を表示）
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_title_label)).setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_title"));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_title)).setText(Util.nullToBlank((String) schedule.get("Title")));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_start_date_label)).setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_start"));
            // "is_all_day" is the same key as VISIT_SCHEDULE_IS_ALL_DAY_KEY. All-day entries read
            // StartDay and EndDay with the app's date format and show a date only. Timed entries
            // read StartedAt and FinishedAt and show date and short time, converted from UTC to the
            // local zone. All-day days are calendar days and show as sent.
            String scheduleStartDate = (Boolean) schedule.get("is_all_day") ?
                    CRMDateTimeUtil.getDateString(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) schedule.get("StartDay")), CRMApplication.getContext().getString(R.string.date_format)))
                    : CRMDateTimeUtil.getDateShortTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) schedule.get("StartedAt"))), localTimeZone));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_start_date)).setText(Util.nullToBlank(scheduleStartDate));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_end_date_label)).setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_end"));
            String scheduleEndDate = (Boolean) schedule.get("is_all_day") ?
                    CRMDateTimeUtil.getDateString(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) schedule.get("EndDay")), CRMApplication.getContext().getString(R.string.date_format)))
                    : CRMDateTimeUtil.getDateShortTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString(Util.nullToBlank((String) schedule.get("FinishedAt"))), localTimeZone));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_end_date)).setText(Util.nullToBlank(scheduleEndDate));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_company_name_label)).setText(CRMSystemPropertyUtil.getLabelName("lbl_schedule_visited"));
            String companyName = Util.nullToBlank((String) schedule.get("CustomerCompanyName"));
            String branchName = Util.nullToBlank((String) schedule.get("CustomerBranchName"));
            // With company "A" and branch "B" the text is "A (B)"; with an empty branch it is just
            // "A".
            String visitor = branchName.length() > 0 ? String.format(Locale.JAPANESE, "%s (%s)", companyName, branchName) : companyName;
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_company_name)).setText(visitor);
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_action_label)).setText(Util.nullToBlank(CRMSystemPropertyUtil.getLabelName("lbl_schedule_purpose")));
            ((TextView) infoWindow.findViewById(R.id.map_info_window_schedule_action)).setText(Util.nullToBlank((String) schedule.get("ReportTypeName")));

            // Because getInfoWindow returns a non-null view, this view replaces the whole default
            // window frame.
            return infoWindow;
        }

        /**
         * 情報ウィンドウの中身のみの置き換えは行わない。
         * @param marker 対象マーカー
         * @return null
         */
        @Override
        public View getInfoContents(Marker marker) {
            // The Maps library consults getInfoContents only when getInfoWindow returns null,
            // which never happens here.
            return null;
        }
    }
}
