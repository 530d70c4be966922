/*
 * Shows customer branches as building markers on a Google map, fetched either for the visible map
 * area or for one customer company, and lets the user color them by a chosen color setting, spread
 * apart crowded markers, open a branch's detail from its info window and long-press to create a
 * branch at a spot. LoadCustomerMarkersTask fetches the color palette, the color setting list and
 * the customers, then SetCustomerMarkersTask builds MarkerOptions off the UI thread and adds them
 * on it. Loaded flags let later runs skip finished steps, and camera idle events schedule delayed
 * reloads through a Timer and the UI handler.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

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
import com.google.android.libraries.maps.Projection;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * S03-06:顧客マップ画面のアクティビティです。<br>
 * 顧客をマーカーとしてGoogle Maps上に表示します。
 */
public class S03_06_CustomerMapActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemClickListener,
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    // <editor-fold desc="定数">
    /**
     * この画面へ選択した顧客の会社名を渡すExtraキー
     */
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME =
            "com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_NAME";

    /**
     * この画面へ選択した顧客の支店名を渡すExtraキー
     */
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME =
            "com.jalnovan.android.CustomerListActiviy.CUSTOMER_BRANCH_NAME";

    /**
     * この画面へ選択したお気に入りフラグを渡すExtraキー
     */
    public static final String EXTRA_KEY_IMPORTANT_FLAG =
            "com.jalnovan.android.CustomerListActiviy.IMPORTANT_FLAG";

    /**
     * この画面へ選択したご担当のお客様フラグを渡すExtraキー
     */
    public static final String EXTRA_KEY_MY_CUSTOMER_FLAG =
            "com.jalnovan.android.CustomerListActiviy.MY_CUSTOMER_FLAG";

    /**
     * この画面へ選択した検索保存条件UUIDを渡すExtraキー
     */
    public static final String EXTRA_KEY_SEARCH_SAVED_UUID =
            "com.jalnovan.android.CustomerListActiviy.SEARCH_SAVED_UUID";

    /**
     * この画面へ選択した顧客組織UUIDを渡すExtraキー
     */
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_UUID =
            "com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_UUID";

    /**
     * 画面が復帰するときに会社名を復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME =
            "SAVE_STATE_KEY_CUSTOMER_MAP_CUSTOMER_COMPANY_NAME";

    /**
     * 画面が復帰するときに支店名を復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME =
            "SAVE_STATE_KEY_CUSTOMER_MAP_CUSTOMER_BRANCH_NAME";

    /**
     * 画面が復帰するときにお気に入り条件を復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_IMPORTANT_FLAG =
            "SAVE_STATE_KEY_CUSTOMER_MAP_IMPORTANT_FLAG";

    /**
     * 画面が復帰するときにMy担当顧客条件を復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_MY_CUSTOMER_FLAG =
            "SAVE_STATE_KEY_CUSTOMER_MAP_MY_CUSTOMER_FLAG";

    /**
     * 画面が復帰するときに保存検索条件UUIDを復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_SEARCH_SAVED_UUID =
            "SAVE_STATE_KEY_CUSTOMER_MAP_SEARCH_SAVED_UUID";

    /**
     * 画面が復帰するときに顧客組織UUIDを復元するための保存キー
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID =
            "SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID";

    /**
     * 顧客支店設定画面（新規作成）へのリクエストコード
     */
    private static final int REQUEST_CODE_CREATE_CUSTOMER_BRANCH = 6;

    /**
     * 顧客密集時の位相を示す種類
     */
    private enum DisplacePattern {
        /**
         * Each pattern fixes the direction tried first when a crowded marker is moved:
         * updateDisplacePattern gives 90 degrees to pattern 1, 270 to pattern 2, 180 to pattern 3
         * and 0 to pattern 4, and it steps 1→2→3→4→1 after every displaced customer, so successive
         * displaced markers start their search in different directions.
         */
        DISPLACE_PATTERN_1,
        DISPLACE_PATTERN_2,
        DISPLACE_PATTERN_3,
        DISPLACE_PATTERN_4,
    };

    /**
     * マップのデフォルトのズームレベル
     */
    private final static float MAP_DEFAULT_ZOOL_LEVEL = 14.0f;

    /**
     * マーカータップ時にカメラをマーカーの上へずらす量（dp）
     */
    private final static int MAP_CUSTOMER_MARKER_PADDING_DP = 20;

    /**
     * 色設定情報一覧の色識別キー
     */
    private final static String MAP_KEY_COLOR_INFO_MARKER =
            "MAP_KEY_COLOR_INFO_MARKER";

    /**
     * 色設定情報一覧の凡例識別キー
     */
    private final static String MAP_KEY_COLOR_INFO_NAME =
            "MAP_KEY_COLOR_INFO_NAME";

    /**
     * マーカーの再読み込みを開始する
     */
    private final static int MESSAGE_RELOAD_MARKERS = 1;
    // </editor-fold>

    // <editor-fold desc="フィールド">
    /**
     * 入力された会社名を保持する
     */
    private String inputCustomerCompanyName;

    /**
     * 入力された支店名を保持する
     */
    private String inputCustomerBranchName;

    /**
     * 入力されたお気に入りフラグ
     * (true=お気に入りのみ,false=絞り込みなし)
     */
    private boolean inputImportantFlag;

    /**
     * My担当顧客フラグ
     * (true=My担当顧客のみ,false=絞り込みなし)
     */
    private boolean inputMyCustomerFlag;

    /**
     * 呼び出し元の画面から渡された保存検索条件
     */
    private String selectedSearchSavedUUID;

    /**
     * 顧客マップ画面が表示されている時、選択状態の顧客組織UUID
     */
    private String selectedCustomerCompanyUUID;

    /**
     * Fragment of Google Maps Activity from the Layout
     */
    private MapFragment mapFragment;

    /**
     * Google maps object
     */
    private GoogleMap map;

    /**
     * Boolean value to check if map has auto scrolled to a location
     * It is used to prevent extra markers from loading unnecessarily
     */
    private boolean hasAutoScrolled = false;

    /**
     * Boolean value to check if customers saved in
     * current screen needs to be display in a displaced manner.
     */
    private boolean isDisplaceOn = false;

    /**
     * Task to get current customers
     * and add markers of them onto map
     */
    private ReloadMarkersTask reloadMarkersTask;

    /**
     * 顧客密集解消ボタン
     */
    private ImageButton displaceButton;

    /**
     * 色分けボタン
     */
    private ImageButton colorConfButton;

    /**
     * 現在の色設定-凡例確認ボタン
     */
    private ImageButton colorInfoButton;

    /**
     * 色設定-凡例情報レイアウト
     */
    private LinearLayout colorInfoLayout;

    /**
     * 色設定-凡例情報タイトル
     */
    private TextView colorInfoTitle;

    /**
     * 色設定-凡例情報アイテム名
     */
    private TextView colorInfoItemName;

    /**
     * 色設定-凡例一覧のリスト
     */
    private ListView colorInfoListView;

    /**
     * 色設定-凡例一覧のAdapterオブジェクト
     */
    private ColorInfoListAdapter colorInfoListAdapter;

    /**
     * 色分け設定選択ダイアログ
     */
    private AlertDialog colorConfDialog;

    /**
     * 色選択ダイアログ内の色設定リスト
     */
    private ListView colorConfListView;

    /**
     * 現在、位相を調整中のCustomerの角度
     */
    private float currentDisplaceDegrees;

    /**
     * 現在、位相を調整中のCustomerの位相パターンの種類
     */
    private DisplacePattern currentDisplacePattern;

    /**
     * 現在、位相を調整中のCustomerの距離の係数
     */
    private float currentDistanceMultiplyingFactor;

    /**
     * 顧客色分けパレット（SortOrder順）
     * key "Color" に色コードを持つ
     */
    private List<Map<String,?>> colorPaletteData;

    /**
     * 顧客の色設定情報リスト
     * key "SaveUUID"　は色設定情報UUID
     * 先頭に既定の項目（色分けなし）が含まれている。
     */
    private List<Map<String, ?>> colorConfData;

    /**
     * 現在選択中の色設定情報
     */
    private Map<String, ?> selectedColorConfData;

    /**
     * 現在選択中の色設定の凡例情報
     * MAP_KEY_COLOR_INFO_MARKER と MAP_KEY_COLOR_INFO_NAME 含む
     */
    private List<Map<String, ?>> selectedColorInfoData;

    /**
     * Task to load color-marker data,
     * color conf data, and
     * customer list data
     * onto map.
     */
    private LoadCustomerMarkersTask loadCustomerMarkersTask;

    /**
     * Task to get selected color conf data
     * and format and display them onto map.
     */
    private LoadColorConfTask loadColorConfTask;

    /**
     * An AsyncTask to add/clear markers in background.
     */
    private SetCustomerMarkersTask setCustomerMarkersTask;

    /**
     * The JSON list of customer data shown on the map.
     */
    private List<Map<String, ?>> customerMarkerData;

    /**
     * 顧客データのラベル情報
     * key "LblCustomerBranchAddress" を含む
     */
    private Map<String, ?> customerMarkerLabel;

    /**
     * List of markers that shows customer data shown on the map.
     */
    private List<Marker> customerMarkerList;

    /**
     * List of MarkerOptions to add the markers to the map.
     */
    private List<MarkerOptions> customerMarkerOptionsList;

    /**
     * 最新位置を保存する
     */
    private LatLng savedCenterLatLng;

    /**
     * Latitude & Longitude with top-right corner
     * of current map view.
     */
    private LatLng maxCoordinate;

    /**
     * Latitude & Longitude with bottom-left
     * corner of current map view.
     */
    private LatLng minCoordinate;

    /**
     * 顧客データがロード済みの場合 true になります。
     */
    private boolean hasCustomerDataLoaded = false;

    /**
     * 顧客色設定情報リストがロード済みの場合
     * true になります。
     */
    private boolean hasColorConfigLoaded = false;

    /**
     * 顧客色設定パレットがロード済みの場合
     * true になります。
     */
    private boolean hasColorPaletteLoaded = false;

    /**
     * 位置ロケーション更新から生成した画面上にあるMarker
     */
    private Marker currentLocationMarker;

    /**
     * 一定距離を過ぎた後、顧客を再取得させるTimer
     */
    private Timer reloadMarkersTimer;

    /**
     * 一定距離を過ぎた後、顧客を再取得させるタスク
     */
    private static class ReloadMarkersTimerTask extends TimerTask {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public ReloadMarkersTimerTask(S03_06_CustomerMapActivity act) {
            // The activity is held through a WeakReference so a pending timer task does not keep
            // the activity reachable; every nested task, adapter and callback in this class holds
            // its activity the same way.
            activity = new WeakReference<>(act);
        }

        /**
         * Runs on the Timer's own thread once the delay set in onCameraIdle has passed; it does
         * not touch the map but posts MESSAGE_RELOAD_MARKERS with no payload through
         * callUIHandler, and handleMessage then calls reloadMarkers.
         */
        @Override
        public void run() {
            // 顧客マーカーを再取得します。
            activity.get().callUIHandler(MESSAGE_RELOAD_MARKERS, null);
        }
    }
    // </editor-fold>

    // <editor-fold desc="protected">
    /**
     * Instantiates this activity.
     *
     * @param savedInstanceState インスタンスの状態情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop whenever the screen is paused, so the current-location marker
        // stays where it was until updates are requested again.
        stopLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Empties the resources before exiting.
     */
    @Override
    protected void onDestroy() {
        // Cancels each background piece this screen may have started: the three loading
        // AsyncTasks, the marker-building task and the reload timer. Each field stays null until
        // its task is first created, hence the null checks; cancel(true) also asks a running
        // doInBackground to be interrupted.
        super.onDestroy();

        // マーカを読み込むタスクのインスタンスが存在すれば終了
        if (loadCustomerMarkersTask != null) {
            loadCustomerMarkersTask.cancel(true);
        }

        // マーカを再取得するタスクのインスタンスが存在すれば終了
        if (reloadMarkersTask != null) {
            reloadMarkersTask.cancel(true);
        }

        // マーカを設定するタスクのインスタンスが存在すれば終了
        if (setCustomerMarkersTask != null) {
            setCustomerMarkersTask.cancel(true);
        }

        // リフレッシュタイマー処理を終了
        if (reloadMarkersTimer != null) {
            reloadMarkersTimer.cancel();
        }

        // 色設定を読み込むタスクのインスタンスが存在すれば終了
        if (loadColorConfTask != null) {
            loadColorConfTask.cancel(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 顧客が新規作成された場合、マーカーを再度読み込むようにします。
        if (requestCode == REQUEST_CODE_CREATE_CUSTOMER_BRANCH && resultCode == RESULT_OK) {
            hasCustomerDataLoaded = false;
        }
    }

    /**
     * 画面切替時にActivityクラスインスタンスが消去されることに備え、アクティビティの現在の状態を保存します
     *
     * @param savedInstanceState インスタンスの状態情報
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the six search conditions so a recreated activity asks for the same customers;
        // onRestoreInstanceState reads the same keys back. Loaded data and camera position are not
        // saved, so a new instance starts with hasCustomerDataLoaded false.
        super.onSaveInstanceState(savedInstanceState);

        // 顧客組織UUID
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, selectedCustomerCompanyUUID);

        // 入力された会社名キーワード
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, inputCustomerCompanyName);

        // 入力された支店名キーワード
        savedInstanceState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, inputCustomerBranchName);

        // 入力されたお気に入り条件
        savedInstanceState.putBoolean(SAVE_STATE_KEY_IMPORTANT_FLAG, inputImportantFlag);

        // 入力されたMy担当顧客条件
        savedInstanceState.putBoolean(SAVE_STATE_KEY_MY_CUSTOMER_FLAG, inputMyCustomerFlag);

        // 保存検索条件
        savedInstanceState.putString(SAVE_STATE_KEY_SEARCH_SAVED_UUID, selectedSearchSavedUUID);

    }

    /**
     * 画面切替時にActivityクラスインスタンスが消去された場合、アクティビティの状態を復帰します。<br>
     *
     * @param savedInstanceState インスタンスの状態情報
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the values written by onSaveInstanceState; getBoolean yields false for a key
        // that is absent, which means no favourite or My-customer filter.
        super.onRestoreInstanceState(savedInstanceState);

        // 顧客組織UUID
        selectedCustomerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);

        // 入力された会社名キーワード
        inputCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);

        // 入力された支店名キーワード
        inputCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);

        // 入力されたお気に入り条件
        inputImportantFlag = savedInstanceState.getBoolean(SAVE_STATE_KEY_IMPORTANT_FLAG);

        // 入力されたMy担当顧客条件
        inputMyCustomerFlag = savedInstanceState.getBoolean(SAVE_STATE_KEY_MY_CUSTOMER_FLAG);

        // 保存検索条件
        selectedSearchSavedUUID = savedInstanceState.getString(SAVE_STATE_KEY_SEARCH_SAVED_UUID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // 顧客データが未ロードの場合、マーカーを取得する。
        if (!hasCustomerDataLoaded) {
            loadCustomerMarkersTask = new LoadCustomerMarkersTask(this);
            loadCustomerMarkersTask.execute();
        }

    }

    /**
     * Initializes some Objects and views that is used
     * by the activity.
     */
    @Override
    protected void initUI() {

        // 画面をセットします。
        super.initUI();
        // The layout is set first because the MapFragment lookup and every findViewById below
        // depend on it.
        setContentView(R.layout.activity_03_06_customer_map);

        // 画面のオブジェクトを設定
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.customer_map_fragment_map);
        displaceButton = findViewById(R.id.customer_map_button_displace);
        colorConfButton = findViewById(R.id.customer_map_button_color_conf);
        colorInfoButton= findViewById(R.id.customer_map_button_color_info);
        colorInfoLayout = findViewById(R.id.customer_map_layout_color_info);
        colorInfoTitle = findViewById(R.id.customer_map_color_info_title);
        colorInfoItemName = findViewById(R.id.customer_map_color_info_item_name);
        colorInfoListView = findViewById(R.id.customer_map_color_info_list);

        // 受け取ったインテントを元に顧客情報をセットします。
        inputCustomerCompanyName =
                getIntent().getStringExtra(S03_06_CustomerMapActivity.EXTRA_KEY_CUSTOMER_COMPANY_NAME);
        inputCustomerBranchName =
                getIntent().getStringExtra(S03_06_CustomerMapActivity.EXTRA_KEY_CUSTOMER_BRANCH_NAME);
        // Missing boolean extras default to false, meaning no filter; missing string extras stay
        // null, and a null selectedCustomerCompanyUUID later makes getCustomers search by the
        // visible map area instead of by company.
        inputImportantFlag =
                getIntent().getBooleanExtra(S03_06_CustomerMapActivity.EXTRA_KEY_IMPORTANT_FLAG, false);
        inputMyCustomerFlag =
                getIntent().getBooleanExtra(S03_06_CustomerMapActivity.EXTRA_KEY_MY_CUSTOMER_FLAG, false);
        selectedSearchSavedUUID =
                getIntent().getStringExtra(S03_06_CustomerMapActivity.EXTRA_KEY_SEARCH_SAVED_UUID);
        selectedCustomerCompanyUUID =
                getIntent().getStringExtra(S03_06_CustomerMapActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID);


        // タイトルを設定します
        setActionBarTitle(getString(R.string.customer_map_title,
                CRMSystemPropertyUtil.getLabelName("lbl_customer_branch")));
        // The map arrives asynchronously in onMapReady; until then map stays null, which
        // getTopRightLocation, getBottomLeftLocation and the location callback check for.
        mapFragment.getMapAsync(this);

        // 色設定-凡例のアクションボタンの設定
        colorInfoButton.setEnabled(false);
        // The legend button stays disabled until LoadColorConfTask finds legend entries for a
        // chosen color setting.
        colorInfoButton.setImageResource(R.drawable.customer_map_color_sample_off);

        // 色設定-凡例のリストAdapterの設定
        colorInfoListAdapter = new ColorInfoListAdapter(this);
        // The adapter reads selectedColorInfoData through its activity reference on every call and
        // keeps no data itself; LoadColorConfTask calls notifyDataSetChanged after that list is
        // replaced.
        colorInfoListView.setAdapter(colorInfoListAdapter);
    }
    // </editor-fold>

    // <editor-fold desc="protected-共通メソッドのオーバーライド">
    /**
     * 画面固有のアクションバーの右ボタンのタップで顧客一覧画面へ遷移するようにします。
     */
    @Override
    protected void setActionBarRightButton() {
        Button rightButton = findViewById(R.id.common_action_bar_button_right);
        rightButton.setBackgroundResource(R.drawable.ic_list);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the customer list with the same search conditions plus the center and the
                // visible bounds from the last load, so the list can cover this map area. Null
                // strings are sent as blanks, except the saved search UUID, which is passed as it
                // is.
                Intent intent = new Intent(S03_06_CustomerMapActivity.this, S03_01_CustomerListActivity.class);
                intent.putExtra(EXTRA_KEY_CUSTOMER_COMPANY_UUID, Util.nullToBlank(selectedCustomerCompanyUUID));
                intent.putExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME, Util.nullToBlank(inputCustomerCompanyName));
                intent.putExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME, Util.nullToBlank(inputCustomerBranchName));
                intent.putExtra(EXTRA_KEY_IMPORTANT_FLAG, inputImportantFlag);
                intent.putExtra(EXTRA_KEY_MY_CUSTOMER_FLAG, inputMyCustomerFlag);
                intent.putExtra(EXTRA_KEY_SEARCH_SAVED_UUID, selectedSearchSavedUUID);
                intent.putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_CENTER_LATLNG", savedCenterLatLng);
                intent.putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_MIN_LATLNG", minCoordinate);
                intent.putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_MAX_LATLNG", maxCoordinate);

                startActivity(intent);

            }
        });
    }

    /**
     * 画面固有のメッセージの処理を実行します。<br>
     * MESSAGE_RELOAD_MARKERS：マーカーの再読み込みを開始する
     *
     * @param msg Handlerから渡された処理メッセージオブジェクト
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only MESSAGE_RELOAD_MARKERS is handled here, posted by ReloadMarkersTimerTask; the call
        // to super comes first so the base handling still runs for every message.
        switch (msg.what) {
            case MESSAGE_RELOAD_MARKERS:
                // マーカーを再読み込みします
                reloadMarkers();
                break;
        }
    }

    @Override
    public LocationCallback createLocationCallback(){
        // Supplies a callback that, after the base handling, redraws the current-location marker
        // on this screen's map.
        return new S03_06_CustomerMapActivity_LocationCallback(this);
    }
    // </editor-fold>

    // <editor-fold desc="public-Google Map-Handler">
    /**
     * Called when the map is ready to be used.
     * Setup some listeners related to the map.
     *
     * @param map GoogleMap object.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // The map is kept for every later marker, camera and projection call; all setup below is
        // skipped when the callback receives null.
        this.map = map;

        if (this.map != null) {
            // スクロールとズーム以外のUIは使用しないように設定
            UiSettings uiSettings = this.map.getUiSettings();
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setIndoorLevelPickerEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

            // デフォルトズームレベル
            CameraUpdate cameraZoom;
            cameraZoom = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOL_LEVEL);
            // hasAutoScrolled is set before each programmatic camera move so the onCameraIdle that
            // follows treats the move as automatic: it clears the flag and records the new center
            // instead of scheduling a customer reload.
            hasAutoScrolled = true;
            this.map.moveCamera(cameraZoom);

            // 最後に記録された位置情報を取得
            Location mLocation = getLastKnownLocation();
            // Without a last known location the camera keeps its default target and only the zoom
            // is applied; savedCenterLatLng then stays null until the first camera idle records
            // it.
            if (mLocation != null) {

                // 最新の位置座標で作成したCameraUpdateを地図へ適用
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(
                        mLocation.getLatitude(), mLocation.getLongitude()));
                hasAutoScrolled = true;
                this.map.moveCamera(cameraUpdate);
                savedCenterLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            }

            // 顧客の情報ウィンドウを表示するカスタムアダプタを差し込みます。
            this.map.setInfoWindowAdapter(new CustomerInfoWindowAdapter(this));

            // マーカーのタップ、カメラ移動、長押しのイベントを処理します。
            this.map.setOnMarkerClickListener(this);
            this.map.setOnInfoWindowClickListener(this);
            this.map.setOnCameraIdleListener(this);
            this.map.setOnMapLongClickListener(this);

            // ロケーションアップデートをリクエストします。
            requestSingleLocationUpdate();
        }
    }

    /**
     * An event handler to handle the user click interaction.
     *
     * @param marker Map selected marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // 自動的に顧客をロードされないようにします。
        hasAutoScrolled = true;

        // Only customer markers are handled; for any other marker, such as the current-location
        // one, the method returns false and the map applies its default marker behaviour.
        // hasAutoScrolled is set before the check either way, so the camera move after a tap does
        // not trigger a reload.
        if (customerMarkerList != null && customerMarkerList.contains(marker)) {

            // 顧客のインフォウィンドウを表示します。
            marker.showInfoWindow();

            // カメラをマーカーの少し上へ移動させます。
            if (map != null) {
                Projection projection = map.getProjection();
                Point markerScreenPosition = projection.toScreenLocation(marker.getPosition());
                // Takes the marker's screen point, moves it up by 20 dp converted to pixels and
                // turns it back into a LatLng; centering the camera there leaves the marker 20 dp
                // below the screen center, with room for the info window above. Example: a marker
                // at y=800 with 20 dp = 60 px centers the camera on the point at y=740.
                Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - CRMSystemPropertyUtil.getPixcelFromDP(MAP_CUSTOMER_MARKER_PADDING_DP));
                LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
                CameraUpdate updateAboveLatLon = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
                map.animateCamera(updateAboveLatLon);
            }

            // 処理済を返却します。
            return true;
        }

        return false;
    }

    /**
     * An event handler to handle the user click interaction to the marker info window.
     *
     * @param marker Map selected marker.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        // customerMarkerList is filled in the same order as customerMarkerData (setCustomerMarkers
        // removes empty entries from the data list while building options), so the marker's index
        // picks its own customer record; both UUIDs are sent, as blanks when missing.
        if (customerMarkerList != null && customerMarkerList.contains(marker)) {

            // タップされた情報ウィンドウが顧客であった場合、顧客詳細画面へ遷移します。
            int position = customerMarkerList.indexOf(marker);

            Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", Util.nullToBlank((String) customerMarkerData.get(position).get("CustomerCompanyUUID")));
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", Util.nullToBlank((String) customerMarkerData.get(position).get("CustomerBranchUUID")));
            startActivity(intent);
        }

    }

    /**
     * Called when camera view changes in the map screen.<br>
     * Checks if distance travelled by center latlng is
     * higher than a certain threshold,
     * if above threshold, then timer is initiated,
     * so that customers are not reloaded every frame.
     */
    @Override
    public void onCameraIdle() {

        // Three outcomes: an automatic move only records the new center; a user move of at least
        // customer_map_reload_distance from the saved center, with data loaded, schedules a
        // reload; a shorter move does nothing. A null saved center counts as far enough.
        if (hasAutoScrolled) {

            // 自動スクロールによるカメラ移動では顧客を再取得しない。
            hasAutoScrolled = false;
            savedCenterLatLng = map.getCameraPosition().target;

        } else if (savedCenterLatLng == null ||
                CRMGMapManager.getDistance(savedCenterLatLng,
                map.getCameraPosition().target)>= getResources().getInteger(R.integer.customer_map_reload_distance)) {

            // 前回の中心位置から一定距離以上移動した場合のみ再取得します。
            if (!hasCustomerDataLoaded) {
                // While a load is running or a reload is already pending, hasCustomerDataLoaded is
                // false and the move is ignored; the center is not updated either, so the distance
                // keeps counting from the last accepted center.
                return;
            }

            savedCenterLatLng = map.getCameraPosition().target;
            // Clearing the flag both blocks further schedules until the load completes and makes
            // loadCustomers fetch again instead of returning early.
            hasCustomerDataLoaded = false;

            // リフレッシュタイマー処理を終了
            if (reloadMarkersTimer != null) {
                // The previous timer is cancelled before a new one is created, so at most one
                // delayed reload is pending.
                reloadMarkersTimer.cancel();
            }

            // 画面の再描画タイマーを設定します。
            reloadMarkersTimer = new Timer(true);
            // Timer(true) runs on a daemon thread; the task fires once after
            // customer_map_reload_timer_msec milliseconds.
            reloadMarkersTimer.schedule(new ReloadMarkersTimerTask(this),
                    getResources().getInteger(R.integer.customer_map_reload_timer_msec));
        }
    }

    /**
     * An event handler to handle the long press interaction over the map.
     *
     * @param targetLocation Map selected location.
     */
    @Override
    public void onMapLongClick(LatLng targetLocation) {
        // Looks up an address for the pressed point with CRMGMapManager.getCurrentAddress; a
        // non-blank address opens the branch setting screen to create a branch there, otherwise an
        // address alert is shown. The coordinates are narrowed to float for the extras, and the
        // result returns to onActivityResult under REQUEST_CODE_CREATE_CUSTOMER_BRANCH.
        showProgress(0);
        Location location = new Location("");
        location.setLatitude(targetLocation.latitude);
        location.setLongitude(targetLocation.longitude);
        hideProgress();
        String address = CRMGMapManager.getCurrentAddress(location);
        if (address != null && Util.nullToBlank(address).length() != 0) {
            Intent intent = new Intent(this, S03_10_CustomerBranchSettingActivity.class);
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS", Util.nullToBlank(address));
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", Double.valueOf(targetLocation.latitude).floatValue());
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", Double.valueOf(targetLocation.longitude).floatValue());
            startActivityForResult(intent, REQUEST_CODE_CREATE_CUSTOMER_BRANCH);

        } else {
            setAlertMessage(getString(R.string.communication_error_address));
            showAlertMessage();
        }
    }
    // </editor-fold>

    // <editor-fold desc="protected-InfoWindowイベント">
    private static class CustomerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public CustomerInfoWindowAdapter(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        /**
         * Shows this when the user clicks a customer marker.
         *
         * @param marker Map selected marker.
         *
         * @return View object for the marker window.
         */
        @Override
        public View getInfoWindow(Marker marker) {

            // Returning null for markers that are not customers lets the map fall back to its
            // default info window, as InfoWindowAdapter specifies.
            if (activity.get().customerMarkerList == null ||
                    !activity.get().customerMarkerList.contains(marker)) {
                return null;
            }

            View customerInfo;
            // Inflated against a throwaway LinearLayout with attachToRoot false, so layout
            // parameters resolve without attaching the view; a new view is built on every call.
            customerInfo = LayoutInflater.from(activity.get()).inflate(
                    R.layout.activity_common_map_info_window_customer,
                    new LinearLayout(activity.get()),
                    false);

            List<Map<String, ?>> customerList = Util.nullToEmptyTypeList(activity.get().customerMarkerData);
            int position = Util.nullToEmptyList(activity.get().customerMarkerList).indexOf(marker);

            // customerMarkerData is set to null at the start of each reload while the old markers
            // stay on the map until they are rebuilt, so the marker's index may not fit the data
            // list; the size check then shows no window.
            if (customerList.size() <= position) {
                return null;
            }

            Map<String, ?> customer = customerList.get(position);
            Map<String, ?> labelData = activity.get().customerMarkerLabel;

            // 会社名ラベル
            TextView customerCompanyNameLabel = customerInfo.findViewById(R.id.map_info_window_customer_company_name_label);
            customerCompanyNameLabel.setText(Util.nullToBlank(CRMSystemPropertyUtil.getLabelName("lbl_customer_company")));

            // 会社名
            TextView customerCompanyName = customerInfo.findViewById(R.id.map_info_window_customer_company_name);
            customerCompanyName.setText(Util.nullToBlank((String) customer.get("CustomerCompanyName")));

            // 支店名ラベル
            TextView customerBranchNameLabel = customerInfo.findViewById(R.id.map_info_window_customer_branch_name_label);
            customerBranchNameLabel.setText(Util.nullToBlank(CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer_branch")));

            // 支店名
            TextView customerBranchName = customerInfo.findViewById(R.id.map_info_window_customer_branch_name);
            customerBranchName.setText(Util.nullToBlank((String) customer.get("CustomerBranchName")));

            // 住所ラベル
            TextView customerAddressLabel = customerInfo.findViewById(R.id.map_info_window_customer_address_label);
            // The address caption comes from the label map stored with the customer data, unlike
            // the company and branch captions, which come from CRMSystemPropertyUtil.
            customerAddressLabel.setText(Util.nullToBlank((String) labelData.get("LblCustomerBranchAddress")));

            // 住所
            TextView customerAddress = customerInfo.findViewById(R.id.map_info_window_customer_address);
            customerAddress.setText(Util.nullToBlank((String) customer.get("Address")));

            return customerInfo;
        }

        /**
         * Not used here. Uses getInfoWindow() before this.
         *
         * @param marker Map selected marker.
         *
         * @return null.
         */
        @Override
        public View getInfoContents(Marker marker) {
            // The map consults this only when getInfoWindow returned null; returning null here as
            // well gives the default window.
            return null;
        }
    }
    // </editor-fold>

    // <editor-fold desc="protected-色分けイベント">
    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 色設定選択ダイアログからの色分けロードを実行します。
        colorConfDialog.dismiss();
        // An open legend is closed first through the same toggle the legend button uses, so
        // entries of the previous setting are not left showing while the new one loads.
        if (colorInfoLayout.getVisibility() != View.GONE) {
            onColorInfoButtonClicked(colorInfoButton);
        }
        // position indexes colorConfData directly, the list the dialog adapter shows. Position 0
        // is the default entry built in getColorConfs, which has no SaveUUID, so null is passed
        // and loadSelectedColorConf clears the selection, bringing back each customer's own color.
        String selectedColorConfigUUID = (String) colorConfData.get(position).get("SaveUUID");
        loadColorConfTask = new LoadColorConfTask(this, selectedColorConfigUUID);
        loadColorConfTask.execute();
    }
    // </editor-fold>

    // <editor-fold desc="private-顧客色分け">
    /**
     * 顧客色設定パレットをロードします。<br><br>
     * 既にロード済みの場合True<br>
     *
     * @return true=成功
     */
    private boolean loadColorPalettes() {

        // Returns true at once when the palette is already loaded, so LoadCustomerMarkersTask can
        // run again without refetching it.
        if(hasColorPaletteLoaded) {
            return true;
        }
        // トランザクションログ
        log("カラーパレット取得開始");

        int result = getColorPalettes();
        // Besides success 0, code 7 (no rows) and 8 (server code 1), the error results 2 (no
        // network), 4 (timeouts past the retry limit), 6 (unparsable response) and 10 (status 500
        // with code 1) also give true: their alert is shown later while loading goes on. Only 9
        // and 12 give false, which ends the task in logoutWithAlertMessage.
        return (result == 0 || result == 7 ||
                result == 8 || result == 4 ||
                result == 2 || result == 10 ||
                result == 6);
    }

    /**
     * 顧客パレット情報のロードを行います。
     *
     * @return エラーコード
     */
    private int getColorPalettes() {
        // getColorConfs, getSelectedColorConf, getSelectedColorConfInfo and getCustomers follow
        // the same sequence: network check, request, 503 check, timeout retries, then parse-error,
        // other-error, status and code checks in that order, each returning its own number. Data
        // and the loaded flag are stored only on the 0, 7 and 8 paths.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmReqObj = new CRMRegisterObject();

        crmReqObj.setWebServiceKey("ws_get_customer_color_palette");
        Map<String, Object> params = new HashMap<>();
        crmReqObj.setRequestParams(params);

        // connectServer returns the parsed response directly; the loaders are only called from the
        // tasks' doInBackground methods.
        CRMJSONObject jsonObj = connectServer(crmReqObj);
        List<Map<String, ?>> dataList = new ArrayList<>();

        // A 503 answer is reported with a logout message and code 12 before any retry.
        if (jsonObj.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObj.getError() != null &&
                jsonObj.getError().getClass() == SocketTimeoutException.class) {
            // Retries only while the latest response failed with a SocketTimeoutException. count
            // holds the retries already made, so with connection_retry_count 3 there are at most
            // three extra requests; if the third still times out, the next pass returns 4.
            for (int count = 0; ;) {

                if (jsonObj.getError() == null ||
                        jsonObj.getError().getClass() != SocketTimeoutException.class) {
                    break;
                }

                if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_palette_data));
                    return 4;
                }

                //再度サーバに接続します
                count = count + 1;
                // トランザクションログ
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                jsonObj = connectServer(crmReqObj);
            }
        }

        // Null and empty rows are dropped before sorting; this runs ahead of the error checks, but
        // dataList is only stored on the success paths below.
        for (Map<String, ?> map : Util.nullToEmptyTypeList(jsonObj.getData())) {
            if (map != null && map.size() > 0) {
                dataList.add(map);
            }
        }
        Collections.sort(dataList, new Comparator<Map<String, ?>>() {
            @Override
            public int compare(Map<String, ?> o1, Map<String, ?> o2) {
                // Orders palette entries by ascending SortOrder, so bucket index 0 picks the entry
                // with the lowest SortOrder. Example: SortOrder 3, 1, 2 end up as 1, 2, 3.
                return Util.toNumber(o1.get("SortOrder")).intValue() < Util.toNumber(o2.get("SortOrder")).intValue() ? -1 : (Util.toNumber(o1.get("SortOrder")).intValue() == Util.toNumber(o2.get("SortOrder")).intValue() ? 0 : 1);
            }
        });

        // Exception classes are compared exactly, so a subclass of JsonSyntaxException or
        // IllegalStateException falls through to the generic branch and returns 9.
        if (jsonObj.getError() != null &&
                (jsonObj.getError().getClass() == JsonSyntaxException.class ||
                        jsonObj.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_palette_data));
            return 6;
        } else if (jsonObj.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // A status other than 100 shows the server message; status 500 with code 1 gives 10, which
        // the load callers accept, and anything else gives 9, which ends in logout.
        if (jsonObj.getStatus() != 100) {
            setAlertMessage(jsonObj.getMsg());
            if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // Code 1 under status 100 still stores the rows but shows the server message as a toast
        // and returns 8.
        if (jsonObj.getCode() == 1) {
            setToastMessage(jsonObj.getMsg());
            colorPaletteData = dataList;
            hasColorPaletteLoaded = true;
            return 8;
        }

        // A missing or empty data array is not an error: an empty palette is stored, and
        // setCustomerMarkers then never colors by setting because its palette size check fails.
        if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {

            colorPaletteData = dataList;
            hasColorPaletteLoaded = true;
            return 7;
        }
        colorPaletteData = dataList;
        hasColorPaletteLoaded = true;

        return 0;
    }
    // </editor-fold>

    // <editor-fold desc="private-顧客色分け">
    /**
     * 顧客色設定情報リストをロードします。<br><br>
     * 既にロード済みの場合True<br>
     *
     * @return true=成功
     */
    private boolean loadColorConfs() {

        // Skips the request once the list is loaded; the accepted result codes are the same as in
        // loadColorPalettes.
        if(hasColorConfigLoaded) {
            return true;
        }

        // トランザクションログ
        log("顧客色設定情報リスト取得開始");

        int result = getColorConfs();
        return (result == 0 || result == 7 ||
                result == 8 || result == 4 ||
                result == 2 || result == 10 ||
                result == 6);
    }

    /**
     * 顧客色設定情報のロードを行います。
     *
     * @return エラーコード
     */
    private int getColorConfs() {
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmReqObj = new CRMRegisterObject();
        
        crmReqObj.setWebServiceKey("ws_get_customer_color_conf_list");
        Map<String, Object> params = new HashMap<>();
        crmReqObj.setRequestParams(params);

        CRMJSONObject jsonObj = connectServer(crmReqObj);
        List<Map<String, ?>> dataList = new ArrayList<>();

        // 色設定リストの先頭に既定の項目（色分けなし）を追加します。
        Map<String, Object> noSaved = new HashMap<>();
        // The default entry is added before the request, so it is first in the list whatever the
        // server returns; it has no SaveUUID, which makes choosing it clear the selection.
        noSaved.put("Name", getString(R.string.customer_map_color_conf_default));
        noSaved.put("Max", 0);
        noSaved.put("Min", 0);
        noSaved.put("ItemName", "");
        dataList.add(0, noSaved);

        if (jsonObj.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObj.getError() != null &&
                jsonObj.getError().getClass() == SocketTimeoutException.class) {
            for (int count = 0; ;) {

                if (jsonObj.getError() == null ||
                        jsonObj.getError().getClass() != SocketTimeoutException.class) {
                    break;
                }

                if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_list_data));
                    return 4;
                }

                //再度サーバに接続します
                count = count + 1;
                // トランザクションログ
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                jsonObj = connectServer(crmReqObj);
            }
        }

        // Server entries follow the default entry in the order received; unlike the palette, this
        // list is not sorted.
        for (Map<String, ?> map : Util.nullToEmptyTypeList(jsonObj.getData())) {
            if (map != null && map.size() > 0) {
                dataList.add(map);
            }
        }

        if (jsonObj.getError() != null &&
                (jsonObj.getError().getClass() == JsonSyntaxException.class ||
                        jsonObj.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_list_data));
            return 6;
        } else if (jsonObj.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        if (jsonObj.getStatus() != 100) {
            setAlertMessage(jsonObj.getMsg());
            if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        if (jsonObj.getCode() == 1) {
            setToastMessage(jsonObj.getMsg());
            colorConfData = dataList;
            hasColorConfigLoaded = true;
            return 8;
        }

        // An empty server list still stores the default entry, so colorConfData has size 1 and
        // setColorConfDialog leaves the color button disabled.
        if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {

            colorConfData = dataList;
            hasColorConfigLoaded = true;
            return 7;
        }
        colorConfData = dataList;
        hasColorConfigLoaded = true;

        return 0;
    }

    /**
     * 色設定のリストを表示するダイアログを設定する。
     */
    private void setColorConfDialog() {
        // 色設定選択ダイアログの設定
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_03_06_color_conf_dialog, null);
        colorConfListView = layout.findViewById(R.id.customer_map_color_conf_list);
        ColorConfListAdapter adapter = new ColorConfListAdapter(this);
        colorConfListView.setAdapter(adapter);
        builder.setView(layout);
        // The activity handles row taps in onItemClick, which dismisses colorConfDialog first;
        // taps can only occur once the dialog is shown, after create below assigns it.
        colorConfListView.setOnItemClickListener(this);

        builder.setNegativeButton(R.string.alert_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルボタンの処理です。
                        dialog.dismiss();
                    }
                });

        colorConfDialog = builder.create();

        // 色設定一覧が既定の項目のみの場合、色分けボタンを使えなくさせます。
        if (Util.nullToEmptyTypeList(colorConfData).size() > 1) {
            colorConfButton.setEnabled(true);
            colorConfButton.setImageResource(R.drawable.customer_map_color_palette_on);
        }
    }

    /**
     * 選択された色分け設定の顧客色設定データを
     * サーバから読み込み選択された色分け設定を保存します。
     *
     */
    private boolean loadSelectedColorConf(String colorConfUUID) {

        // 保存してある色設定情報をディフォルトにします。
        selectedColorConfData = null;

        // selectedColorConfData is cleared before anything else, so a blank or null UUID (the
        // default entry) leaves no setting selected and returns true without a request. Code 8 is
        // not in the accepted list; getSelectedColorConf never returns it.
        if (Util.nullToBlank(colorConfUUID).length() == 0) {
            return true;
        }

        // トランザクションログ
        log("顧客色設定情報取得開始");

        int result = getSelectedColorConf(colorConfUUID);
        return (result == 0 || result == 7 ||
                result == 4 || result == 2 ||
                result == 10 || result == 6);
    }

    /**
     * 選択した顧客色設定情報のロードを行います。
     *
     * @return エラーコード
     */
    private int getSelectedColorConf(String selectedColorConfigUUID) {
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmReqObj = new CRMRegisterObject();

        crmReqObj.setWebServiceKey("ws_get_customer_color_conf");
        Map<String, Object> params = new HashMap<>();
        params.put("customer_color_conf_uuid", selectedColorConfigUUID);
        crmReqObj.setRequestParams(params);

        // Requests one setting by UUID; its first row becomes selectedColorConfData, whose
        // InputType, ItemName, Threshold, Min and Max drive both the legend and the marker colors.
        CRMJSONObject jsonObj = connectServer(crmReqObj);

        if (jsonObj.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObj.getError() != null &&
                jsonObj.getError().getClass() == SocketTimeoutException.class) {
            for (int count = 0; ;) {

                if (jsonObj.getError() == null ||
                        jsonObj.getError().getClass() != SocketTimeoutException.class) {
                    break;
                }

                if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_data));
                    return 4;
                }

                //再度サーバに接続します
                count = count + 1;
                // トランザクションログ
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                jsonObj = connectServer(crmReqObj);
            }
        }

        if (jsonObj.getError() != null &&
                (jsonObj.getError().getClass() == JsonSyntaxException.class ||
                        jsonObj.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_data));
            return 6;
        } else if (jsonObj.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        if (jsonObj.getStatus() != 100) {
            setAlertMessage(jsonObj.getMsg());
            if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // An empty answer keeps selectedColorConfData null, so markers fall back to their own
        // colors.
        if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {
            return 7;
        }
        selectedColorConfData = jsonObj.getData().get(0);

        return 0;
    }

    /**
     * 顧客色設定情報の凡例をロードします。
     * 色設定が選択されていない場合True<br>
     */
    private boolean loadSelectedColorConfInfo() {

        // 保存してある色設定情報をディフォルトにします。
        selectedColorInfoData = null;

        // The legend is cleared first so a skipped or failed load leaves no stale entries; with no
        // selected setting there is no legend and nothing is requested.
        if (selectedColorConfData == null) {
            return true;
        }

        // トランザクションログ
        log("顧客色設定情報（凡例）取得開始");

        int result = getSelectedColorConfInfo();
        return (result == 0 || result == 7 ||
                result == 4 || result == 2 ||
                result == 10 || result == 6);
    }

    /**
     * 現在選択中の色設定の凡例を取得します。
     *
     * @return エラーコード
     */
    private int getSelectedColorConfInfo() {
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        // 色設定のアイテム名
        String inputType = Util.nullToBlank((String) selectedColorConfData.get("InputType"));
        String itemName = Util.nullToBlank((String) selectedColorConfData.get("ItemName"));

        CRMRegisterObject crmReqObj = new CRMRegisterObject();

        // Only report-type items and radio, check or select free items have choices to fetch:
        // report types from ws_get_report_type_list, choices from the custom item select list for
        // the item name. Every other type builds its legend from thresholds alone, through
        // setSelectedColorConfInfo(null), without a request.
        if (itemName.equals(getString(R.string.color_item_name_last_started_report_type)) ||
            itemName.equals(getString(R.string.color_item_name_last_finished_report_type))) {

            crmReqObj.setWebServiceKey("ws_get_report_type_list");
            Map<String, Object> params = new HashMap<>();
            crmReqObj.setRequestParams(params);

        } else if (inputType.equals(getString(R.string.input_type_radio)) ||
                   inputType.equals(getString(R.string.input_type_check)) ||
                   inputType.equals(getString(R.string.input_type_select))) {

            // 自由項目の選択肢一覧を取得
            crmReqObj.setWebServiceKey("ws_get_customer_branch_custom_item_select_list");
            Map<String, Object> params = new HashMap<>();
            params.put("item_name", itemName);
            crmReqObj.setRequestParams(params);

        } else {
            setSelectedColorConfInfo(null);
            return 0;
        }

        CRMJSONObject jsonObj = connectServer(crmReqObj);

        if (jsonObj.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObj.getError() != null &&
                jsonObj.getError().getClass() == SocketTimeoutException.class) {
            for (int count = 0; ;) {

                if (jsonObj.getError() == null ||
                        jsonObj.getError().getClass() != SocketTimeoutException.class) {
                    break;
                }

                if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_data));
                    return 4;
                }

                //再度サーバに接続します
                count = count + 1;
                // トランザクションログ
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                jsonObj = connectServer(crmReqObj);
            }
        }

        if (jsonObj.getError() != null &&
                (jsonObj.getError().getClass() == JsonSyntaxException.class ||
                        jsonObj.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_conf_data));
            return 6;
        } else if (jsonObj.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        if (jsonObj.getStatus() != 100) {
            setAlertMessage(jsonObj.getMsg());
            if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // No choices returned leaves the legend null and returns 7.
        if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {
            return 7;
        }

        // 取得したリストを保存する
        setSelectedColorConfInfo(jsonObj);

        return 0;
    }

    /**
     * 色設定の凡例情報をコンバートして保存する
     */
    private void setSelectedColorConfInfo(CRMJSONObject jsonObj) {

        // 取得データ
        List<Map<String, ?>> dataList = new ArrayList<>();
        // Each legend entry holds a palette color code under MAP_KEY_COLOR_INFO_MARKER and a
        // caption under MAP_KEY_COLOR_INFO_NAME; entries collect in tempList, which is stored only
        // at the end, so an early return leaves the legend null.
        List<Map<String, ?>> tempList = new ArrayList<>();

        // 色設定のアイテム名
        String inputType = Util.nullToBlank((String) selectedColorConfData.get("InputType"));
        String itemName = Util.nullToBlank((String) selectedColorConfData.get("ItemName"));

        // 現在選択中の閾値リスト
        List<Number> thresholdList = Util.nullToEmptyTypeList((List<Number>)selectedColorConfData.get("Threshold"));

        // 閾値の最大値と最小値
        float minFloatValue = ((Number) selectedColorConfData.get("Min")).floatValue();
        // Min and Max are read as Numbers and unboxed, so the selected setting needs both present.
        float maxFloatValue = ((Number) selectedColorConfData.get("Max")).floatValue();

        // 凡例の選択項目
        if (jsonObj != null && Util.nullToEmptyTypeList(jsonObj.getData()).size() > 0) {

            // 取得データのNullアイテムを除く
            for (Map<String, ?> map : Util.nullToEmptyTypeList(jsonObj.getData())) {
                if (map != null && map.size() > 0) {
                    dataList.add(map);
                }
            }

            // 取得したデータの中でsort順を整理する
            if (itemName.equals(getString(R.string.color_item_name_last_started_report_type)) ||
                itemName.equals(getString(R.string.color_item_name_last_finished_report_type))) {

                //報告タイプ
                Collections.sort(dataList, new Comparator<Map<String, ?>>() {
                    // Report types are ordered by the Sort_Order key, free item choices by
                    // SortOrder.
                    @Override
                    public int compare(Map<String, ?> o1, Map<String, ?> o2) {
                        return Util.toNumber(o1.get("Sort_Order")).intValue() < Util.toNumber(o2.get("Sort_Order")).intValue() ? -1 : (Util.toNumber(o1.get("Sort_Order")).intValue() == Util.toNumber(o2.get("Sort_Order")).intValue() ? 0 : 1);
                    }
                });

            } else {

                // 自由項目（選択系のみ）
                Collections.sort(dataList, new Comparator<Map<String, ?>>() {
                    @Override
                    public int compare(Map<String, ?> o1, Map<String, ?> o2) {
                        return Util.toNumber(o1.get("SortOrder")).intValue() < Util.toNumber(o2.get("SortOrder")).intValue() ? -1 : (Util.toNumber(o1.get("SortOrder")).intValue() == Util.toNumber(o2.get("SortOrder")).intValue() ? 0 : 1);
                    }
                });
            }
        }

        if (itemName.equals(getString(R.string.color_item_name_last_started_report_type)) ||
            itemName.equals(getString(R.string.color_item_name_last_finished_report_type)) ||
            inputType.equals(getString(R.string.input_type_radio)) ||
            inputType.equals(getString(R.string.input_type_check)) ||
            inputType.equals(getString(R.string.input_type_select))) {

            // 報告タイプ or 自由項目（選択系のみ）
            for (Map<String, ?> map : dataList) {
                if (itemName.equals(getString(R.string.color_item_name_last_started_report_type)) ||
                        itemName.equals(getString(R.string.color_item_name_last_finished_report_type))) {
                    float id = ((Number) map.get("Id")).floatValue();

                    // Each report type gets the color its numeric Id would get as a marker: the
                    // bucket is the index of the first threshold greater than the Id, or
                    // thresholdList.size() if none is. Example: thresholds [2, 5] give Id 1 bucket
                    // 0, Id 3 bucket 1 and Id 7 bucket 2; a bucket with no palette entry adds no
                    // legend line.
                    int resultIndex = thresholdList.size();

                    // 閾値リストのサイズに従い処理を実行
                    for (int l = 0; l < thresholdList.size(); l++) {

                        // 判定値が閾値リストの値より小さい場合、現在の確認作業を終了
                        if (id < thresholdList.get(l).floatValue()) {

                            // 配列の塗りつぶし範囲を設定
                            resultIndex = l;
                            break;
                        }
                    }

                    if (resultIndex < Util.nullToEmptyTypeList(colorPaletteData).size()) {

                        // 色設定の凡例情報を作成する
                        String markerColorCode = (String) colorPaletteData.get(resultIndex).get("Color");
                        String markerColorName = (String) map.get("Name");

                        Map<String, Object> markerOptionData = new HashMap<>();
                        markerOptionData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                        markerOptionData.put(MAP_KEY_COLOR_INFO_NAME, markerColorName);
                        tempList.add(markerOptionData);
                    }
                } else {

                    // 数値データを取得
                    float value = ((Number) map.get("Value")).floatValue();

                    // Free item choices are bucketed by their Value with the same rule
                    // setCustomerMarkers applies to the stored item value, so a legend line shows
                    // the color a marker with that choice gets.
                    int resultIndex = thresholdList.size();

                    // 閾値リストのサイズに従い処理を実行
                    for (int l = 0; l < thresholdList.size(); l++) {

                        // 判定値が閾値リストの値より小さい場合、現在の確認作業を終了
                        if (value < thresholdList.get(l).floatValue()) {

                            // 配列の塗りつぶし範囲を設定
                            resultIndex = l;
                            break;
                        }
                    }

                    if (resultIndex < Util.nullToEmptyTypeList(colorPaletteData).size()) {

                        // 色設定の凡例情報を作成する
                        String markerColorCode = (String) colorPaletteData.get(resultIndex).get("Color");
                        String markerColorName = (String) map.get("Name");

                        Map<String, Object> markerOptionData = new HashMap<>();
                        markerOptionData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                        markerOptionData.put(MAP_KEY_COLOR_INFO_NAME, markerColorName);
                        tempList.add(markerOptionData);
                    }
                }
            }
        } else if (itemName.equals(getString(R.string.color_item_name_last_started_report_timestamp)) ||
                   itemName.equals(getString(R.string.color_item_name_last_finished_report_timestamp)) ||
                   inputType.equals(getString(R.string.input_type_int)) ||
                   inputType.equals(getString(R.string.input_type_float)) ||
                   inputType.equals(getString(R.string.input_type_year)) ||
                   inputType.equals(getString(R.string.input_type_date)) ||
                   inputType.equals(getString(R.string.input_type_timestamp))) {

            // 閾値リストのサイズに従い処理を実行
            int colorIndex = 0;
            // For numeric, date and timestamp items each threshold starts a range shown as
            // "threshold 〜", the last one closed by Max, and each line takes the next palette
            // color. Example: Min 0, Max 40, thresholds [10, 20, 30] give "0.000 〜" color 0,
            // "10.000 〜" color 1, "20.000 〜" color 2 and "30.000 〜 40.000" color 3.
            for (int l = 0; l < thresholdList.size(); l++) {

                if (colorIndex >= Util.nullToEmptyTypeList(colorPaletteData).size()) {
                    // Once colors run out, the remaining thresholds are skipped and the lines
                    // built so far are kept.
                    continue;
                }

                // 色設定の凡例情報を作成する
                String markerColorCode = (String) colorPaletteData.get(colorIndex).get("Color");

                // When Min equals the first threshold only the threshold line is added; when it
                // differs, a line starting at Min comes first and uses one more color. With a
                // single threshold this branch handles it, so no line closed by Max is built.
                if (l == 0) {

                    // 先頭の閾値が【最小値】と異なる場合
                    if (minFloatValue != thresholdList.get(l).floatValue()) {

                        // Three decimals in the device locale, so 12.5 shows as "12.500 〜", with a
                        // comma in locales that use one.
                        String markerOldColorName = String.format(Locale.getDefault(), "%.3f \u301c", minFloatValue);

                        // 【最小値】〜
                        Map<String, Object> markerOldData = new HashMap<>();
                        markerOldData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                        markerOldData.put(MAP_KEY_COLOR_INFO_NAME,  markerOldColorName);
                        tempList.add(markerOldData);

                        // カラーインデックスを加算する
                        colorIndex++;

                        // パレットの色が足りない場合、凡例を保存せずに終了する
                        if (colorIndex >= Util.nullToEmptyTypeList(colorPaletteData).size()) {
                            // Running out of colors right after the Min line returns before
                            // storing, which leaves the legend null.
                            return;
                        }
                        markerColorCode = (String) colorPaletteData.get(colorIndex).get("Color");
                        String markerNewColorName = String.format(Locale.getDefault(), "%.3f \u301c", thresholdList.get(l).floatValue());

                        // 【現在の閾値】〜
                        Map<String, Object> markerNewData = new HashMap<>();
                        markerNewData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                        markerNewData.put(MAP_KEY_COLOR_INFO_NAME,  markerNewColorName);
                        tempList.add(markerNewData);
                    } else {
                        String markerColorName = String.format(Locale.getDefault(), "%.3f \u301c", thresholdList.get(l).floatValue());

                        // 【現在の閾値】〜
                        Map<String, Object> markerOptionData = new HashMap<>();
                        markerOptionData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                        markerOptionData.put(MAP_KEY_COLOR_INFO_NAME,  markerColorName);
                        tempList.add(markerOptionData);
                    }

                } else if (l < thresholdList.size() - 1) {

                    String markerColorName = String.format(Locale.getDefault(), "%.3f \u301c", thresholdList.get(l).floatValue());

                    // 【現在の閾値】〜
                    Map<String, Object> markerOptionData = new HashMap<>();
                    markerOptionData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                    markerOptionData.put(MAP_KEY_COLOR_INFO_NAME,  markerColorName);
                    tempList.add(markerOptionData);
                } else {

                    String markerColorName = String.format(Locale.getDefault(), "%.3f \u301c %.3f", thresholdList.get(l).floatValue(), maxFloatValue);

                    // 【現在の閾値】〜【最大値】
                    Map<String, Object> markerOptionData = new HashMap<>();
                    markerOptionData.put(MAP_KEY_COLOR_INFO_MARKER, markerColorCode);
                    markerOptionData.put(MAP_KEY_COLOR_INFO_NAME,  markerColorName);
                    tempList.add(markerOptionData);
                }

                // カラーインデックスを加算する
                colorIndex++;
            }
        }

        // 選択項目の色設定を保存します。
        selectedColorInfoData = tempList;
    }
    // </editor-fold>

    // <editor-fold desc="private-顧客データ">
    /**
     * 顧客マーカー情報をロードします。<br><br>
     * 既にロード済みの場合True<br>
     *
     * @return true=成功
     */
    private boolean loadCustomers() {

        // Same result handling as the other loaders, plus code 3 (no location to search around),
        // which is also accepted with its alert.
        if(hasCustomerDataLoaded) {
            return true;
        }

        // トランザクションログ
        log("顧客マーカー取得開始");

        int result = getCustomers();
        return (result == 0 || result == 7 ||
                result == 8 || result == 4 ||
                result == 2 || result == 10 ||
                result == 3 || result == 6);
    }

    /**
     * データのロードを行います。
     *
     * @return エラーコード
     */
    private int getCustomers() {
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmReqObj = new CRMRegisterObject();
        // With a company UUID all branches of that company are requested with no area or filter
        // parameters; otherwise branches inside the visible rectangle are requested with the
        // keyword, favourite, My-customer and saved search filters.
        if (selectedCustomerCompanyUUID != null) {
            // In order to show a organizations all branches.
            crmReqObj.setWebServiceKey("ws_get_customer_branch_list_4_c_company");
            Map<String, Object> params = new HashMap<>();
            params.put("customer_company_uuid", selectedCustomerCompanyUUID);
            crmReqObj.setRequestParams(params);

        } else {

            crmReqObj.setWebServiceKey("ws_get_customer_branch_list");

            Location currentLocation = new Location("");

            // The area search needs a location: the saved center is used when present; otherwise a
            // null last known location ends the load with code 3 before any request.
            if (savedCenterLatLng != null) {
                currentLocation.setLatitude(savedCenterLatLng.latitude);
                currentLocation.setLongitude(savedCenterLatLng.longitude);
            } else {
                currentLocation = getLastKnownLocation();

                // 位置情報が取得できない場合はエラーとします。
                if (currentLocation == null) {
                    setAlertMessage(getString(R.string.communication_error_location));
                    return 3;
                }
            }

            // Both flags go to the server as the strings "1" and "0".
            String importantFlagText = this.inputImportantFlag ? "1" : "0";
            String myCustomerFlagText = !this.inputMyCustomerFlag ? "0" : "1";

            Map<String, Object> params = new HashMap<>();
            // maxCoordinate and minCoordinate are set by the task's onPreExecute from the current
            // map view, and are (0, 0) when the map or its view was not ready.
            params.put("max_lat", String.valueOf(maxCoordinate.latitude));
            params.put("max_lng", String.valueOf(maxCoordinate.longitude));
            params.put("min_lat", String.valueOf(minCoordinate.latitude));
            params.put("min_lng", String.valueOf(minCoordinate.longitude));
            params.put("keyword", Util.nullToBlank(inputCustomerCompanyName).trim());
            params.put("keyword_branch", Util.nullToBlank(inputCustomerBranchName).trim());
            params.put("important_flag", importantFlagText);
            params.put("charge_customer_flag", myCustomerFlagText);
            params.put("search_condition", Util.nullToBlank(selectedSearchSavedUUID));

            // 上限件数を超えたかを判定するため、上限件数 + 1件を要求する。
            params.put("limit", String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber() + 1));
            crmReqObj.setRequestParams(params);
        }

        CRMJSONObject jsonObj = connectServer(crmReqObj);

        //最大取得行数を指定
        int maxLimit = getResources().getInteger(R.integer.max_response_row_number);
        // 位置検索の場合は顧客最大件数を上限とする
        if (selectedCustomerCompanyUUID == null) {
            maxLimit = CRMSystemPropertyUtil.getCustomerMaxNumber();
        }

        // 取得データ
        List<Map<String, ?>> dataList = new ArrayList<>();

        if (jsonObj.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObj.getError() != null &&
                jsonObj.getError().getClass() == SocketTimeoutException.class) {
            for (int count = 0; ;) {

                if (jsonObj.getError() == null ||
                        jsonObj.getError().getClass() != SocketTimeoutException.class) {
                    break;
                }

                if (count >= getResources().getInteger(R.integer.connection_retry_count)) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_data));
                    return 4;
                }

                //再度サーバに接続します
                count = count + 1;
                // トランザクションログ
                log(String.format(Locale.JAPANESE, "retry:%d", count));
                jsonObj = connectServer(crmReqObj);
            }
        }

        // 取得データのNullアイテムを除き、取得件数。
        for (Map<String, ?> map : Util.nullToEmptyTypeList(jsonObj.getData())) {
            if (map != null && map.size() > 0) {
                dataList.add(map);
                // Stops at maxLimit rows, so with a maximum of 100 and 101 rows returned the list
                // keeps the first 100, while the check further down still sees 101 in the raw data
                // and shows the excess warning.
                if (dataList.size() >= maxLimit) {
                    break;
                }
            }
        }

        if (jsonObj.getError() != null &&
                (jsonObj.getError().getClass() == JsonSyntaxException.class ||
                        jsonObj.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_map_error_customer_data));
            return 6;
        } else if (jsonObj.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        if (jsonObj.getStatus() != 100) {
            setAlertMessage(jsonObj.getMsg());
            if (jsonObj.getStatus() == 500 && jsonObj.getCode() == 1) {
                return 10;
            }

            return 9;
        }

        // Code 1 is checked before the excess check, so under code 1 the server message is toasted
        // instead of the excess warning.
        if (jsonObj.getCode() == 1) {
            setToastMessage(jsonObj.getMsg());
            customerMarkerData = dataList;
            customerMarkerLabel = jsonObj.getLabel();
            hasCustomerDataLoaded = true;
            return 8;
        }

        // 上限件数を超えた場合は警告を表示する
        if (jsonObj.getData() != null && jsonObj.getData().size() > maxLimit) {
            // The warning gets the list label and maxLimit; the trimmed list is still stored and
            // shown, with code 8.
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
                    getString(R.string.customer_map_error_customer_list), maxLimit));
            customerMarkerData = dataList;
            customerMarkerLabel = jsonObj.getLabel();
            hasCustomerDataLoaded = true;
            return 8;
        }

        if (jsonObj.getData() == null || jsonObj.getData().size() == 0) {

            // With no rows customerMarkerData stays null from the task's onPreExecute, so
            // SetCustomerMarkersTask builds no markers and map.clear in its onPostExecute removes
            // the old ones.
            hasCustomerDataLoaded = true;
            return 7;
        }

        customerMarkerData = dataList;
        customerMarkerLabel = jsonObj.getLabel();
        hasCustomerDataLoaded = true;

        return 0;
    }

    /**
     * @return 現在の地図表示の右上の座標
     */
    private LatLng getTopRightLocation() {
        // Converts the screen point (width, 0), the view's top-right pixel, to map coordinates;
        // before the map or its view exists it returns (0, 0).
        View mapView = mapFragment.getView();
        if (map != null && mapView != null) {
            return map.getProjection().fromScreenLocation(
                    new Point(mapView.getWidth(), 0));
        }

        return new LatLng(0, 0);
    }

    /**
     * @return 現在の地図表示の左下の座標
     */
    private LatLng getBottomLeftLocation() {
        // Converts the screen point (0, height), the view's bottom-left pixel; the same (0, 0)
        // fallback applies.
        View mapView = mapFragment.getView();
        if (map != null && mapView != null) {
            return map.getProjection().fromScreenLocation(
                    new Point(0, mapView.getHeight()));
        }

        return new LatLng(0,0);
    }
    // </editor-fold>

    // <editor-fold desc="private-Marker 設定 RefreshTasks">
    /**
     * 顧客マーカーを再読み込みします。
     */
    private void reloadMarkers() {
        // Called from handleMessage; only customers are refetched, since ReloadMarkersTask calls
        // loadCustomers alone and leaves the palette and color settings as they are.
        log("マーカーリロード実行");
        reloadMarkersTask = new ReloadMarkersTask(this);
        reloadMarkersTask.execute();
    }

    private static class ReloadMarkersTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public ReloadMarkersTask(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch: clears the previous data and reads the
            // visible bounds from the map projection, which getCustomers sends; GoogleMap calls
            // belong on the main thread, so this is done here rather than in doInBackground.
            activity.get().showProgress(0);
            activity.get().customerMarkerData = null;
            activity.get().customerMarkerLabel = null;

            activity.get().maxCoordinate = activity.get().getTopRightLocation();
            activity.get().minCoordinate = activity.get().getBottomLeftLocation();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // false means code 9 or 12, or an exception below; onPostExecute then logs out
                // with the alert.
                if (!activity.get().loadCustomers()) {
                    return false;
                }

            } catch (Exception e) {
                // Any exception from the loaders is logged and handled like a fatal server error:
                // the alert is set, false is returned and onPostExecute logs out.
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result){
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            activity.get().hideProgress();

            // Load the fetched customers for info of each marker and rearrange them according to displace setting.
            activity.get().setCustomerMarkersTask = new SetCustomerMarkersTask(activity.get());
            activity.get().setCustomerMarkersTask.execute();

            // Messages set by the loaders on the background thread, such as the excess warning or
            // the alert of an accepted error, are shown only here, after the markers task has
            // started.
            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }

    /**
     * 選択された色設定とその凡例を読み込み、マーカーを再設定するタスク
     */
    private static class LoadColorConfTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * 選択された色設定UUID
         */
        private final String colorUUID;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         * @param colorUUID 選択された色設定UUID
         */
        public LoadColorConfTask(S03_06_CustomerMapActivity act, String colorUUID) {
            activity = new WeakReference<>(act);
            this.colorUUID = colorUUID;
        }

        @Override
        protected void onPreExecute() {
            // The legend button is disabled while loading and re-enabled in onPostExecute only
            // when the new setting has legend entries, so choosing the default entry leaves it
            // off.
            activity.get().showProgress(0);
            activity.get().colorInfoButton.setEnabled(false);
            activity.get().colorInfoButton.setImageResource(R.drawable.customer_map_color_sample_off);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The setting must load before its legend, since loadSelectedColorConfInfo reads
                // selectedColorConfData; the short-circuit skips the legend when the setting
                // fails.
                if (!activity.get().loadSelectedColorConf(colorUUID) || !activity.get().loadSelectedColorConfInfo()) {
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

            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 凡例情報がある場合、凡例を表示できるようにします。
            if (Util.nullToEmptyTypeList(activity.get().selectedColorInfoData).size() > 0) {
                // Title and item label come from the newly selected setting, and
                // notifyDataSetChanged makes the legend list reread selectedColorInfoData.
                activity.get().colorInfoTitle.setText(
                        Util.nullToBlank((String) activity.get().selectedColorConfData.get("Name")));
                activity.get().colorInfoItemName.setText(
                        Util.nullToBlank((String) activity.get().selectedColorConfData.get("ItemLabel")));
                activity.get().colorInfoListAdapter.notifyDataSetChanged();
                activity.get().colorInfoButton.setImageResource(R.drawable.customer_map_color_sample_on);
                activity.get().colorInfoButton.setEnabled(true);
            }

            activity.get().hideProgress();

            // 選択された色設定でマーカーを再設定します。
            activity.get().setCustomerMarkersTask = new SetCustomerMarkersTask(activity.get());
            // Markers are rebuilt from the customer data already loaded, so changing colors sends
            // no customer request.
            activity.get().setCustomerMarkersTask.execute();

            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }

    /**
     * カラーパレット、色設定リスト、顧客データを読み込み、マーカーを設定するタスク
     */
    private static class LoadCustomerMarkersTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public LoadCustomerMarkersTask(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        protected void onPreExecute() {
            // Besides clearing data and taking the bounds as ReloadMarkersTask does, this disables
            // the color button until setColorConfDialog decides whether there is anything to
            // choose.
            activity.get().showProgress(0);
            activity.get().customerMarkerData = null;
            activity.get().customerMarkerLabel = null;

            activity.get().maxCoordinate = activity.get().getTopRightLocation();
            activity.get().minCoordinate = activity.get().getBottomLeftLocation();

            activity.get().colorConfButton.setEnabled(false);
            activity.get().colorConfButton.setImageResource(R.drawable.customer_map_color_palette_off);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Palette first, then color settings, then customers; each returns at once when
                // already loaded, and a false from one skips those after it.
                if (!activity.get().loadColorPalettes() || !activity.get().loadColorConfs()
                        || !activity.get().loadCustomers()) {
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

            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // The dialog is rebuilt on each successful run, so its adapter and the button state
            // follow the current colorConfData.
            activity.get().setColorConfDialog();
            activity.get().hideProgress();

            // Load the fetched customers for info of each marker and rearrange them according to displace setting.
            activity.get().setCustomerMarkersTask = new SetCustomerMarkersTask(activity.get());
            activity.get().setCustomerMarkersTask.execute();

            activity.get().showToastMessage();
            activity.get().showAlertMessage();

            // URLスキームから開かれた場合、顧客一覧画面へ遷移します。
            if (S03_06_CustomerMapActivity.hasOpenedByURLScheme) {
                // hasOpenedByURLScheme is read statically through this class; when set, the
                // customer list is opened right after the markers task starts. Util.nullToBlank is
                // applied to the extra key here, so the company UUID value is passed as it is,
                // null included.
                Intent intent = new Intent(activity.get(), S03_01_CustomerListActivity.class);
                intent.putExtra(Util.nullToBlank(EXTRA_KEY_CUSTOMER_COMPANY_UUID),
                        activity.get().selectedCustomerCompanyUUID);
                activity.get().startActivity(intent);
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="private-直線上に表示されるマーカーについて">
    private static class SetCustomerMarkersTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public SetCustomerMarkersTask(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        protected void onPreExecute() {
            // Old markers are removed on the UI thread before new options are built; the
            // displacement state is reset to pattern 1 at 90 degrees with factor 1, so the same
            // data and setting always give the same layout.
            activity.get().showProgress(0);
            if (Util.nullToEmptyTypeList(activity.get().customerMarkerData).size() > 0) {
                activity.get().clearMarkers();
            }

            activity.get().currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_1;
            activity.get().currentDisplaceDegrees = 90.0f;
            activity.get().currentDistanceMultiplyingFactor = 1;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only MarkerOptions are built in the background; adding them to the map happens
                // in onPostExecute on the UI thread.
                activity.get().setCustomerMarkers();
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (!success){
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // map.clear removes every marker, the current-location marker included, until a later
            // location result draws it again; the new markers are kept in the order of
            // customerMarkerOptionsList, which the click and info window handlers rely on.
            activity.get().map.clear();
            activity.get().customerMarkerList = new ArrayList<>();
            for (MarkerOptions options : Util.nullToEmptyTypeList(
                    activity.get().customerMarkerOptionsList)) {
                activity.get().customerMarkerList.add(activity.get().map.addMarker(options));
            }

            // Set before adjusting the zoom when markers were placed, so the camera move it causes is
            // not taken as a user scroll that would start another reload (with none, no move comes).
            activity.get().hasAutoScrolled = activity.get().customerMarkerList.size() > 0;
            CRMGMapManager.adjustMapZoomForMarkers(activity.get().customerMarkerList,
                    activity.get().map);
            activity.get().hideProgress();
        }
    }

    /***
     * 顧客データからマーカーオプションのリストを作成します。
     */
    private void setCustomerMarkers() {
        // A new options list is always created, so empty customer data leaves an empty list and
        // onPostExecute adds no markers. This runs on the background thread and reads fields,
        // resources and the displacement state, never the map.
        customerMarkerOptionsList = new ArrayList<>();

        if (Util.nullToEmptyTypeList(customerMarkerData).size() == 0) {
            return;
        }

        ListIterator<Map<String, ?>> customerIterator = customerMarkerData.listIterator();
        while (customerIterator.hasNext()) {
            Map<String, ?> customer = customerIterator.next();
            if (customer == null ||customer.size()== 0) {
                // Empty entries are removed from customerMarkerData itself so option index i and
                // data index i stay the same customer, which onInfoWindowClick and getInfoWindow
                // depend on.
                customerIterator.remove();
                continue;
            }

            // Missing coordinates default to 0 and both values are narrowed to float before the
            // LatLng is built.
            LatLng customerLatLng = new LatLng(
                    Util.toNumber(customer.get("Lat"), 0.0f).floatValue(),
                    Util.toNumber(customer.get("Lng"), 0.0f).floatValue());

            // If conditions are met, displace the customer.
            // Else do nothing.
            if (isDisplaceOn) {
                // Displacement checks only the options already built, so the first customer never
                // moves and each later one is moved away from those placed before it.
                customerLatLng = displaceCustomer(customerLatLng, customerMarkerOptionsList);
            }

            Map<String, ?> customItem = new HashMap<>();
            // CustomItem is used only when it is a map; otherwise a free item setting finds no
            // value and the marker turns grey.
            if (customer.get("CustomItem") instanceof Map) {
                customItem = (Map<String, ?>) customer.get("CustomItem");
            }
            int markerIcon = R.drawable.common_building_default;
            int colorResourceId;

            // Coloring by setting needs both a palette and a selected setting; without either, the
            // customer's own Color picks the icon.
            if (Util.nullToEmptyTypeList(colorPaletteData).size() > 0 && this.selectedColorConfData != null) {

                // 選択中の色設定の項目に応じた値から、カラーパレットの色を決定します。
                // 色設定のアイテム名（自由項目）
                String inputType = Util.nullToBlank((String)selectedColorConfData.get("InputType"));
                String itemName = Util.nullToBlank((String)selectedColorConfData.get("ItemName"));

                // 現在選択中の閾値リスト
                List<Number> thresholdList = Util.nullToEmptyTypeList((List<Number>)selectedColorConfData.get("Threshold"));

                // 閾値の最大値と最小値
                float minFloatValue = ((Number) selectedColorConfData.get("Min")).floatValue();
                float maxFloatValue = ((Number) selectedColorConfData.get("Max")).floatValue();

                // 対象となる数値
                float targetValue = Float.NaN;
                // targetValue stays NaN when the customer has no value for the chosen item, which
                // later gives the grey marker.
                if (itemName.equals(getString(R.string.color_item_name_last_started_report_type))) {
                    // （1）報告タイプが選ばれた時の操作
                    // 顧客アイテムの報告タイプID
                    targetValue = customer.get("LastStartedReportTypeId") instanceof Number ? ((Number) customer.get("LastStartedReportTypeId")).intValue() : Float.NaN ;

                } else if (itemName.equals(getString(R.string.color_item_name_last_finished_report_type))) {
                    // （1）報告タイプが選ばれた時の操作
                    // 顧客アイテムの報告タイプID
                    targetValue = customer.get("LastFinishedReportTypeId") instanceof Number ? ((Number) customer.get("LastFinishedReportTypeId")).intValue() : Float.NaN ;

                } else if (itemName.equals(getString(R.string.color_item_name_last_started_report_timestamp))) {
                    // （2）報告日時が選ばれた時の操作
                    // 報告日時が現在の日時から何日離れているかを算出
                    Date currentDate = new Date();
                    Date reportDate = CRMDateTimeUtil.getDateTimeFromString((String)customer.get("LastStartedReportedAt"));
                    if (reportDate != null) {
                        // Timestamps become a signed number of days from now: a report made 3 days
                        // ago gives −259,200,000 ms / 86,400,000 = −3.0, so date thresholds are in
                        // days with past dates negative.
                        targetValue = (float)(reportDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24; // ミリ秒を日数に変換
                    }
                } else if (itemName.equals(getString(R.string.color_item_name_last_finished_report_timestamp))) {
                    // （2）報告日時が選ばれた時の操作
                    // 報告日時が現在の日時から何日離れているかを算出
                    Date currentDate = new Date();
                    Date reportDate = CRMDateTimeUtil.getDateTimeFromString((String)customer.get("LastFinishedReportedAt"));
                    if (reportDate != null) {
                        targetValue = (float)(reportDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24; // ミリ秒を日数に変換
                    }
                } else if (inputType.equals(getString(R.string.input_type_int)) ||
                           inputType.equals(getString(R.string.input_type_float)) ||
                           inputType.equals(getString(R.string.input_type_radio)) ||
                           inputType.equals(getString(R.string.input_type_check)) ||
                           inputType.equals(getString(R.string.input_type_select)) ||
                           inputType.equals(getString(R.string.input_type_year))) {
                    // （3）自由項目（数値 or 選択）を操作
                    targetValue = customItem.get(itemName) instanceof Number ? ((Number) customItem.get(itemName)).floatValue() : Float.NaN ;
                } else if (inputType.equals(getString(R.string.input_type_date))) {
                    // （4）自由項目（日付）を操作
                    // 日付が現在の日付から何日離れているかを算出
                    Date currentDate = CRMDateTimeUtil.getDateTimeFromString(CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(new Date(), CRMDateTimeUtil.getCurrentTimeZoneString())), getString(R.string.date_format));
                    Date timestampDate = CRMDateTimeUtil.getDateTimeFromString((String)customItem.get(itemName), getString(R.string.date_format));
                    if (timestampDate != null) {
                        targetValue = (float)(timestampDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24; // ミリ秒を日数に変換
                    }
                } else if (inputType.equals(getString(R.string.input_type_timestamp))) {
                    // （5）自由項目（日付＆時刻）を操作
                    // 日時が現在の日時から何日離れているかを算出
                    Date currentDate = CRMDateTimeUtil.getDateTimeFromString(CRMDateTimeUtil.getDateShortTimeString(CRMDateTimeUtil.convertFromUTC(new Date(), CRMDateTimeUtil.getCurrentTimeZoneString())), getString(R.string.date_short_time_format));
                    Date timestampDate = CRMDateTimeUtil.getDateTimeFromString((String)customItem.get(itemName), getString(R.string.date_short_time_format));
                    if (timestampDate != null) {
                        targetValue = (float)(timestampDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24; // ミリ秒を日数に変換
                    }
                }

                // 対象値がない、または最小値〜最大値の範囲外の場合はグレーのマーカーとします。
                colorResourceId = R.drawable.common_building_grey;
                // The range test is inclusive at both ends and written with negations so NaN fails
                // it too. Example: Min 0, Max 30, thresholds [10, 20]: 5 gives bucket 0, 10 gives
                // bucket 1 because 10 is not below 10, 25 gives bucket 2 and 31 stays grey.
                if (!Float.isNaN(targetValue) && !(targetValue < minFloatValue) && !(targetValue > maxFloatValue)) {

                    int resultIndex = thresholdList.size();

                    // 閾値リストのサイズに従い処理を実行
                    for (int l = 0; l < thresholdList.size(); l++) {

                        // 判定値が閾値リストの値より小さい場合、現在の確認作業を終了
                        if (targetValue < thresholdList.get(l).floatValue()) {

                            // 配列の塗りつぶし範囲を設定
                            resultIndex = l;
                            break;
                        }
                    }

                    // A bucket past the end of the palette keeps the grey icon, which
                    // getBuildingMarkerResourceID also receives as its fallback.
                    if (resultIndex < Util.nullToEmptyTypeList(colorPaletteData).size()) {
                        colorResourceId = CRMGMapManager.getBuildingMarkerResourceID(
                                (String) colorPaletteData.get(resultIndex).get("Color"),
                                R.drawable.common_building_grey);
                    }
                }
            } else {
                // 色設定が未選択の場合は、顧客データの色を使用します。
                colorResourceId = CRMGMapManager.getBuildingMarkerResourceID(
                        (String) customer.get("Color"), R.drawable.common_building_default);
            }

            // getDrawable throws for an id with no resource; the default building icon is then
            // kept, whatever getBuildingMarkerResourceID returned.
            try {
                ResourcesCompat.getDrawable(getResources(), colorResourceId, null);
                markerIcon = colorResourceId;

            } catch (Exception ignored) {
                // リソースが存在しない場合は既定のアイコンを使用します。
            }

            // Create and store corresponding marker options.
            MarkerOptions customerMarkerOption = new MarkerOptions()
                    .position(customerLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon));

            customerMarkerOptionsList.add(customerMarkerOption);
        }
    }

    /**
     * マーカーリストをクリアします。
     */
    private void clearMarkers() {

        // Removes each marker from the map and drops both lists; SetCustomerMarkersTask calls this
        // only when customer data exists, and setCustomerMarkers creates a new options list right
        // after.
        for (Marker marker :
                (List<Marker>) (List) Util.nullToEmptyList(customerMarkerList)) {
            marker.remove();
        }

        customerMarkerList = null;
        customerMarkerOptionsList = null;
    }
    // </editor-fold>

    // <editor-fold desc="Customer Marker 変更">
    /**
     * Called to check if there is any customer within the range of
     * current customer latlng, and set is position.
     *
     * @param customerLatLng Latitude & Longitude of the customer.
     * @param markerOptionsList List of marker options for every customer (Including the current one).
     *
     * @return displaced LatLng.
     */
    private LatLng displaceCustomer(LatLng customerLatLng, List<MarkerOptions> markerOptionsList) {

        // The threshold distance comes from customer_map_displace_distance; after a move the
        // pattern advances, so the next crowded customer starts in another direction at factor 1.
        float displaceDistance = getResources().getInteger(R.integer.customer_map_displace_distance);

        // Displace the customer only if there is another customer within the threshold distance.
        if (hasCustomerInRange(customerLatLng, displaceDistance, markerOptionsList)) {
            customerLatLng = getDisplacedCoordinate(customerLatLng, displaceDistance, markerOptionsList);

            updateDisplacePattern();
        }

        return customerLatLng;
    }

    /**
     * Check if there is another customer in the range of current customer.
     *
     * @param customerLatLng LatLng of current customer.
     * @param displaceDistance Threshold distance to check.
     * @param customersList List of customers in the currently visible section.
     *
     * @return true if there is a customer within the displaceDistance.
     */
    private boolean hasCustomerInRange(LatLng customerLatLng, float displaceDistance,
                               List<MarkerOptions> customersList) {

        // Builds a box from the points CRMGMapManager.getSearchLatLng returns for +distance and
        // −distance at 45 degrees, tests each option's position against its latitude and longitude
        // bounds and stops at the first hit; an empty list gives false.
        boolean hasCustomerInRange = false;

        // Calculate corner points of a hypothetical square with customer as its  center and
        // height & width equal to range.
        LatLng northEastCorner = CRMGMapManager.getSearchLatLng(
                customerLatLng, displaceDistance, 45.0f);

        LatLng southWestCorner = CRMGMapManager.getSearchLatLng(
                customerLatLng, -displaceDistance, 45.0f);

        for (MarkerOptions marker: customersList) {

            hasCustomerInRange = marker.getPosition().longitude >= southWestCorner.longitude &&
                    marker.getPosition().longitude <= northEastCorner.longitude &&
                    marker.getPosition().latitude >= southWestCorner.latitude &&
                    marker.getPosition().latitude <= northEastCorner.latitude;

            // If a marker is found out which overlaps with the current customer's circumscribed square.
            if (hasCustomerInRange) {
                break;
            }
        }

        return hasCustomerInRange;
    }

    /**
     * Finds a location where the passed customer
     * is not near any other customer.
     * It searches repeatedly in a spiral pattern
     * with an incrementing distance
     * and a changing degree.
     *
     * @param customerLatLng Latitude & Longitude of the customer.
     * @param displaceDistance Distance used to calculate displaced coordinates.
     * @param customerMarkerOptionsList A List of marker options to check if any marker
      *                                 overlaps with current one.
     *
     * @return Final Latitude & Longitude of the customer after the displacement.
     */
    private LatLng getDisplacedCoordinate(LatLng customerLatLng, float displaceDistance,
                                          List<MarkerOptions> customerMarkerOptionsList) {

        LatLng displacedLatLng = customerLatLng;

        // Each try is placed around the original point, not the previous try, and the angle steps
        // through updateDisplaceDegrees after every try; the loop ends at the first spot with no
        // option in its box, and the factor grows by 1 after each full set of angles, widening the
        // search.
        while (hasCustomerInRange(displacedLatLng, displaceDistance, customerMarkerOptionsList)) {
            displacedLatLng = CRMGMapManager.getSearchLatLng(customerLatLng,
                    currentDistanceMultiplyingFactor * displaceDistance, currentDisplaceDegrees);

            updateDisplaceDegrees();
        }

        return displacedLatLng;
    }

    /**
     * Change displace pattern, and reset the displacement parameters.
     */
    private void updateDisplacePattern() {
        // Called once per displaced customer; each case sets the next pattern's starting angle and
        // resets the factor to 1, so the next search starts at one threshold distance again.
        switch (currentDisplacePattern) {
            case DISPLACE_PATTERN_1:
                currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_2;
                currentDisplaceDegrees = 270.0f;
                currentDistanceMultiplyingFactor = 1;
                break;
            case DISPLACE_PATTERN_2:
                currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_3;
                currentDisplaceDegrees = 180.0f;
                currentDistanceMultiplyingFactor = 1;
                break;
            case DISPLACE_PATTERN_3:
                currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_4;
                currentDisplaceDegrees = 0.0f;
                currentDistanceMultiplyingFactor = 1;
                break;
            case DISPLACE_PATTERN_4:
                currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_1;
                currentDisplaceDegrees = 90.0f;
                currentDistanceMultiplyingFactor = 1;
                break;
            default:
                currentDisplacePattern = DisplacePattern.DISPLACE_PATTERN_1;
                currentDisplaceDegrees = 90.0f;
                currentDistanceMultiplyingFactor = 1;
                break;
        }
    }

    /**
     * Update degrees from the current pattern,
     * and increase the distance factor after a full round.
     */
    private void updateDisplaceDegrees() {
        switch (currentDisplacePattern) {
            case DISPLACE_PATTERN_1:
                // Pattern 1 visits the four quarter directions as 90, 270, 180, 0, then one degree
                // further each: 91, 271, 181, 1, 92 and so on. After 89, reached from 269, the
                // else branch sets 90 again and raises the factor by 1, so one round tries 360
                // angles at one distance.
                if (currentDisplaceDegrees >= 90 && currentDisplaceDegrees < 180) {
                    currentDisplaceDegrees = 270 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 270 && currentDisplaceDegrees < 360) {
                    currentDisplaceDegrees = 180 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 180 && currentDisplaceDegrees < 270) {
                    currentDisplaceDegrees = 0 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 0 && currentDisplaceDegrees < 89) {
                    currentDisplaceDegrees = 90 + ((int)currentDisplaceDegrees % 90) + 1;
                } else {
                    currentDisplaceDegrees = 90;
                    currentDistanceMultiplyingFactor = currentDistanceMultiplyingFactor + 1;
                }

                break;
            case DISPLACE_PATTERN_2:
                // Pattern 2 runs the same cycle from 270: 270, 90, 0, 180, 271, 91, 1, 181 and so
                // on, and after 269 it returns to 270 with a larger factor.
                if (currentDisplaceDegrees >= 270 && currentDisplaceDegrees < 360) {
                    currentDisplaceDegrees = 90 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 90 && currentDisplaceDegrees < 180) {
                    currentDisplaceDegrees = 0 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 0 && currentDisplaceDegrees < 90) {
                    currentDisplaceDegrees = 180 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 180 && currentDisplaceDegrees < 269) {
                    currentDisplaceDegrees = 270 + ((int)currentDisplaceDegrees % 90) + 1;
                } else {
                    currentDisplaceDegrees = 270;
                    currentDistanceMultiplyingFactor = currentDistanceMultiplyingFactor + 1;
                }
                break;
            case DISPLACE_PATTERN_3:
                // Pattern 3 starts at 180: 180, 0, 90, 270, 181, 1, 91, 271 and so on, and after
                // 359 it returns to 180 with a larger factor.
                if (currentDisplaceDegrees >= 180 && currentDisplaceDegrees < 270) {
                    currentDisplaceDegrees = 0 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 0 && currentDisplaceDegrees < 90) {
                    currentDisplaceDegrees = 90 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 90 && currentDisplaceDegrees < 180) {
                    currentDisplaceDegrees = 270 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 270 && currentDisplaceDegrees < 359) {
                    currentDisplaceDegrees = 180 + ((int)currentDisplaceDegrees % 90) + 1;
                } else {
                    currentDisplaceDegrees = 180;
                    currentDistanceMultiplyingFactor = currentDistanceMultiplyingFactor + 1;
                }
                break;
            case DISPLACE_PATTERN_4:
                // Pattern 4 starts at 0: 0, 180, 270, 90, 1, 181, 271, 91 and so on; after 179 the
                // else branch sets 90, so each later round runs 90, 1, 181, 271, 91, 2 and so on
                // at the larger factor.
                if (currentDisplaceDegrees >= 0 && currentDisplaceDegrees < 90) {
                    currentDisplaceDegrees = 180 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 180 && currentDisplaceDegrees < 270) {
                    currentDisplaceDegrees = 270 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 270 && currentDisplaceDegrees < 360) {
                    currentDisplaceDegrees = 90 + ((int)currentDisplaceDegrees % 90);
                } else if (currentDisplaceDegrees >= 90 && currentDisplaceDegrees < 179) {
                    currentDisplaceDegrees = 0 + ((int)currentDisplaceDegrees % 90) + 1;
                } else {
                    currentDisplaceDegrees = 90;
                    currentDistanceMultiplyingFactor = currentDistanceMultiplyingFactor + 1;
                }
                break;
        }
    }
    // </editor-fold>

    // <editor-fold desc="public-ボタンイベント">
    /**
     * 顧客密集の解消表示を切り替えるときの処理です。
     * ここでは、ボタンのアイコンを変更し選択状態フラグを管理します。
     * @param view Map Displace Button
     */
    public void onDisplaceButtonClicked(View view) {
        // Does nothing while no customers are loaded; otherwise flips the mode and its icon and
        // rebuilds the markers from the loaded data without a server request.
        if (Util.nullToEmptyTypeList(customerMarkerData).size() > 0) {
            if (isDisplaceOn) {
                displaceButton.setImageResource(R.drawable.customer_map_displace_off);
                isDisplaceOn = false;
            } else {
                displaceButton.setImageResource(R.drawable.customer_map_displace_on);
                isDisplaceOn = true;
            }

            // Load the fetched customers for info of each marker and rearrange them according to displace setting.
            setCustomerMarkersTask = new SetCustomerMarkersTask(this);
            setCustomerMarkersTask.execute();
        }
    }

    /**
     * 色分けボタンのタップ時にアラートダイアログを表示します。
     *
     * @param view 色分けボタン
     */
    public void onColorConfButtonClicked(View view) {
        // colorConfDialog exists only after LoadCustomerMarkersTask has succeeded once. The window
        // is sized after show to 80% of screen width and 40% of height; on a 1080×2400 display
        // that is 864×960 pixels.
        if (colorConfDialog != null) {
            colorConfDialog.show();
            // ダイアログの大きさを現在の画面解像度から設定する
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            colorConfDialog.
                    getWindow().
                    setLayout(
                            (int)(metrics.widthPixels*.8),
                            (int)(metrics.heightPixels*.4));
        }
    }

    /**
     * 選択された色（凡例）の情報を開閉します。
     * ここでは、レイアウトのアニメーションを実行します。
     * @param view カラー情報確認ボタン
     */
    public void onColorInfoButtonClicked(View view) {

        // Visibility is set right after the animation starts: sliding up from the bottom when
        // shown, down to the bottom when hidden. onItemClick reuses this toggle to close the
        // legend.
        if (colorInfoLayout.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.translate_from_bottom_to_top);
            colorInfoLayout.startAnimation(animation);
            colorInfoLayout.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.translate_from_top_to_bottom);
            colorInfoLayout.startAnimation(animation);
            colorInfoLayout.setVisibility(View.GONE);
        }

    }
    // </editor-fold>

    // <editor-fold desc="public-Class:カラーリストアイテム">
    /**
     * カラーリストアイテムの設定を行います。
     */
    private static class ColorConfListAdapter extends BaseAdapter {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public ColorConfListAdapter(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        public int getCount() {
            // Reads colorConfData through the activity on every call, so a rebuilt dialog shows
            // the current list; a null list counts as empty.
            return Util.nullToEmptyTypeList(activity.get().colorConfData).size();
        }

        @Override
        public Object getItem(int index) {
            return Util.nullToEmptyTypeList(activity.get().colorConfData).get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View reusedView, ViewGroup parent) {
            View viewInList = reusedView;
            if (reusedView == null) {
                // A row is inflated only when the list offers no view to reuse; a reused row just
                // has its name text replaced.
                viewInList = LayoutInflater.from(activity.get()).inflate(
                        R.layout.activity_03_06_color_conf_list_row,
                        activity.get().colorConfListView,
                                false);
            }

            Map<String, ?> listItemData = (Map<String, ?>) getItem(index);
            TextView colorConfigName = viewInList.findViewById(R.id.customer_map_color_conf_list_row_color_conf_name);
            colorConfigName.setText(Util.nullToBlank((String) listItemData.get("Name")));

            return viewInList;
        }
    }
    // </editor-fold>

    // <editor-fold desc="public-Class:カラー凡例リストアイテム">
    /**
     * 色設定の凡例リストのAdapter
     */
    private static class ColorInfoListAdapter extends BaseAdapter {

        /**
         * 呼び出し画面オブジェクト
         */
        private final WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public ColorInfoListAdapter(S03_06_CustomerMapActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        public int getCount() {
            // Reads selectedColorInfoData live, so notifyDataSetChanged after LoadColorConfTask is
            // enough to show a new legend; a null legend counts as empty.
            return Util.nullToEmptyTypeList(activity.get().selectedColorInfoData).size();
        }

        @Override
        public Object getItem(int index) {
            return Util.nullToEmptyTypeList(activity.get().selectedColorInfoData).get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View reusedView, ViewGroup parent) {
            View viewInList = reusedView;
            if (reusedView == null) {
                viewInList = LayoutInflater.from(activity.get()).inflate(
                        R.layout.activity_03_06_color_info_list_row,
                        activity.get().colorInfoListView,
                        false);
            }

            Map<String, ?> listItemData = (Map<String, ?>) getItem(index);
            View informationColor = viewInList.findViewById(R.id.customer_map_color_info_list_row_info_icon);
            String markerColorCode = (String) listItemData.get(MAP_KEY_COLOR_INFO_MARKER);
            // Each legend row paints a plain view with the palette color code stored under
            // MAP_KEY_COLOR_INFO_MARKER and shows the caption built in setSelectedColorConfInfo.
            informationColor.setBackgroundColor(Util.getColorFromHexCode(markerColorCode));
            TextView informationText = viewInList.findViewById(R.id.customer_map_color_info_list_row_info_name);
            String markerColorName= (String) listItemData.get(MAP_KEY_COLOR_INFO_NAME);
            informationText.setText(markerColorName);

            return viewInList;
        }
    }
    // </editor-fold>

    // <editor-fold desc="protected-Class:位置情報コールバック">
    /**
     * 位置情報の更新を受け取り、現在地マーカーを表示します。
     */
    protected static class S03_06_CustomerMapActivity_LocationCallback extends BaseActivity.BaseLocationCallback {

        /**
         * 呼び出し画面オブジェクト
         */
        private WeakReference<S03_06_CustomerMapActivity> activity;

        /**
         * コンストラクタ
         *
         * @param act 呼び出し画面オブジェクト
         */
        public S03_06_CustomerMapActivity_LocationCallback(S03_06_CustomerMapActivity act) {
            // The base class receives the activity as well; this subclass keeps its own weak
            // reference because it needs this screen's map and marker fields.
            super(act);
            activity = new WeakReference<>(act);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location lastLocation = locationResult.getLastLocation();

            // 前回の現在地マーカーを削除します。
            if (activity.get().currentLocationMarker != null) {
                // Only one current-location marker is kept: the previous one is removed before a
                // marker is added at the latest fix.
                activity.get().currentLocationMarker.remove();
            }

            MarkerOptions currentLocationOption = new MarkerOptions()
                    .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.common_marker_current_location));

            GoogleMap map = activity.get().map;
            // Before onMapReady the map is null and no marker is drawn for that fix.
            if (map != null) {
                activity.get().currentLocationMarker = map.addMarker(currentLocationOption);
            }
        }
    }
    // </editor-fold>
}
