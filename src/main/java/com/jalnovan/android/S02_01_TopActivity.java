/*
 * Runs the home screen: a clock-in/out slider, a map that follows the device, a snapping list of
 * nearby customers (or the current address, or a scheduled visit place), a snapping strip of
 * action types, check-in and check-out buttons, and today's history. onResendFinished starts
 * LoadDataTask, whose background steps fetch time zones, labels, formats, working status and
 * actions. Those steps hand their results to handleMessage by message code, then start the history
 * and customer reloads. Punch tasks save each operation before sending and turn a numeric status
 * into success, cancel, a resend dialog or logout. Location fixes reload or redraw the customer
 * list after set distances.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMTimeZone;
import com.jalnovan.android.common.Util;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.libraries.maps.CameraUpdate;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Top画面
 * ①ユーザーの現在の状態を表示/登録する
 * ②現在位置から近い顧客のリストを表示する
 * ③ユーザーの当日中の行動履歴をリストで表示する
 */

public class S02_01_TopActivity extends BaseActivity implements
        SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        View.OnTouchListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnMapReadyCallback {

    /** 各種定数 */

    // 文字サイズを端末に合わせるための基準となるレイアウトの幅（DP単位）
    private static final int BASE_LAYOUT_DP_WIDTH = 360;
    // 大きい文字のサイズ（DP単位）
    private static final int LARGE_FONT_SIZE_DP = 18;
    // 通常の文字サイズ（DP単位）
    private static final int NORMAL_FONT_SIZE_DP = 14;
    // 小さい文字のサイズ（DP単位）
    private static final int SMALL_FONT_SIZE_DP = 12;
    // 表示する地図のズーム率
    private static final float MAP_DEFAULT_ZOOM = 14;
    // 出退勤SeekBarのつまみのサイズ
    private static final float WORKING_THUMB_WIDTH_DP = 54;
    /**
     * Both thumb sizes are passed with BASE_LAYOUT_DP_WIDTH to Util.getDrawableForDevice in
     * initUI, so the slider thumbs are scaled for the device before they are measured for padding.
     */
    private static final float WORKING_THUMB_HEIGHT_DP = 40;
    // 顧客リストに表示する行数
    private static final int VISIBLE_ROW_IN_CUSTOMER_LIST = 3;
    // アクションリストに表示する要素数
    private static final int VISIBLE_TEXT_IN_ACTION_LIST = 3;
    // 顧客データに追加する距離のキーと、距離が不明な場合の値
    private static final String MAP_KEY_CUSTOMER_DISTANCE = "CUSTOMER_LIST_DISTANCE";
    /**
     * Sentinel stored under MAP_KEY_CUSTOMER_DISTANCE when distanceTo throws, for example when
     * there is no last known location. The row adapter compares against it exactly to print an
     * empty distance. The distance sort puts such rows after every customer closer than this
     * value.
     */
    private static final float MAP_VALUE_CUSTOMER_DISTANCE_UNKNOWN = 40000000f;
    /**
     * Equals the number of steps LoadDataTask.doInBackground runs (time zones, labels, formats,
     * working status, actions); each of those load methods posts MESSAGE_PROGRESS_BAR once on its
     * success path.
     */
    private static final int MAX_LOADING_PROCESS_COUNT = 5;
    // UI更新用メッセージ
    private static final int MESSAGE_LABEL_UI = 1;
    /**
     * Codes passed through callUIHandler by the background loaders. handleMessage switches on
     * them, so every view change for a load happens there rather than in doInBackground. For the
     * working status, action, history and customer codes, msg.obj carries the CRMJSONObject the
     * loader received.
     */
    private static final int MESSAGE_WORKING_STATUS = 2;
    private static final int MESSAGE_ACTION_LIST = 3;
    private static final int MESSAGE_HISTORY_LIST = 4;
    private static final int MESSAGE_CUSTOMER_LIST = 5;
    private static final int MESSAGE_PROGRESS_BAR = 6;
    // 再送ダイアログタイプ
    private static final int RESEND_TYPE_WORKING_STATUS = 1;
    /**
     * A punch task stores one of these in resendType just before showResendAlertMessage, so
     * onResendAccepted and onResendCanceled know which operation the dialog was about. Each task
     * first resets resendType to Integer.MIN_VALUE, which matches no case.
     */
    private static final int RESEND_TYPE_NOW = 2;
    private static final int RESEND_TYPE_CHECKIN = 3;
    // 出退勤状態
    private static final int WORKING_STATUS_ON = 10;
    /**
     * These values are also used directly as SeekBar progress. initUI sets the bar's max to 10,
     * and onStopTrackingTouch snaps every release to one of these two ends, so progress and status
     * can be compared with ==.
     */
    private static final int WORKING_STATUS_OFF = 0;

    // 訪問地の選択方法
    private static final int VIEW_TYPE_CUSTOMER_LIST = 0;   /* リスト */
    /**
     * The mode is switched between list and address by onCustomerAddressSwitchClicked, and
     * setUIStatus forces it from saved check-in data. It decides whether loadCustomerList fetches
     * anything, which place sendCheckIn sends, which extras check-out receives, and which of the
     * list, address and visit-place views is visible.
     */
    private static final int VIEW_TYPE_ADDRESS = 1;         /* アドレス */
    private static final int VIEW_TYPE_VISITTING_PLACE = 2; /* 訪問予定 */


    // 出退勤状態: 10:on, 0:off
    private int currentWorkingStatus = WORKING_STATUS_OFF;

    // 顧客リストを取得した時の座標
    private Location lastCustomerLoadingCoordinate = null;

    // 顧客リストを更新した時の座標
    private Location lastCustomerUpdatedCoordinate = null;


    // 出退勤SeekBarのつまみ画像をメモリ上に保存しておく
    private Drawable workingOffImage;
    /**
     * Scaled once in initUI from the two thumb drawables; onStopTrackingTouch swaps them onto the
     * slider when a state is settled, so the thumb picture always follows currentWorkingStatus.
     */
    private Drawable workingOnImage;

    // 初期化フラグ
    private boolean hasWorkingStatusLoaded = false;
    /**
     * Set to true only after a successful fetch, and nothing in this class clears either flag.
     * Later LoadDataTask runs, such as those after a Now punch or a check-in, skip those two
     * server requests and only post a progress step.
     */
    private boolean hasActionListLoaded = false;

    // 全データロード済みフラグ
    private boolean hasAllDataLoaded = false;

    // アクションリストが固定されているかどうか
    private boolean shouldActionListFixed = false;

    // データ読み込み中に位置情報サービスを維持するかどうか
    private boolean shouldKeepLocationService = false;

    // 顧客リストを現在読み込んでいるかどうか
    private boolean isLoadingCustomerList = false;

    // 打刻保存中の場合
    private boolean isRegister = false;


    /**
     * メンバ
     */

    // ヘッダー部品
    private DrawerLayout drawerLayout;
    private SeekBar workingSeekBar;
    private MapFragment mapFragment;
    private Button mapButton;
    private ImageButton groupButton;
    private ImageButton nowButton;
    private ImageButton visitButton;
    private S02_01_TopClockFragment clockFragment;
    /**
     * Hidden while getResendOperationCount is 0; otherwise it shows the pending count. A tap
     * resends through resendData, and a long press (onLongClick) opens the pending-operation list.
     */
    private Button resendButton;

    // コンテンツ部品
    private ListView historyList;
    /**
     * The adapter reads historyListData from the activity on every call, so setHistoryListUI only
     * replaces that list and calls notifyDataSetChanged.
     */
    private HistoryListAdapter historyListAdapter;
    private TextView noHistoryTextView;
    private RelativeLayout historyLoadingLayout;
    private ImageButton addressButton;
    private ListView customerList;
    /**
     * Reads customerListData from the activity, adds trailing blank rows, and draws each row one
     * third of the list's height so the list works like a snapping picker.
     */
    private CustomerListAdapter customerListAdapter;
    private TextView addressTextView;
    private TextView visitPlaceTextView;
    private TextView noDataTextView;
    private RelativeLayout customerLoadingLayout;
    private ImageView customerSelectImage;
    private ImageButton historyButton;
    /**
     * HorizontalScrollView whose only child is the LinearLayout built by setActionListUI: a blank
     * leading view, then one TextView per action with the action map as its tag. onTouch snaps the
     * scroll so one action sits in the middle third.
     */
    private HorizontalScrollView actionList;
    private Button checkInButton;
    private Button checkOutButton;

    // フラグメント部品
    private Fragment menuFragment;
    private SwipeRefreshLayout customerRefreshLayout;

    // 地図本体
    private GoogleMap map;

    // 下部レイアウト部品
    private RelativeLayout bottomLayout;


    // 非同期ロードクラス
    private ReloadHistoryListTask reloadHistoryListTask;
    /**
     * Task references are kept so onDestroy can cancel them. Starting a new task only replaces the
     * reference, so an earlier task of the same kind keeps running and is no longer cancelled
     * there.
     */
    private ReloadCustomerListTask reloadCustomerListTask;
    private RegisterWorkingStatusTask registerWorkingStatusTask;
    private RegisterNowTask registerNowTask;
    private RegisterCheckInTask registerCheckInTask;
    private LoadCurrentAddressTask loadCurrentAddressTask;
    private RegisterCheckOutTask registerCheckOutTask;
    private LoadDataTask loadDataTask;
    private LoadCustomerBranchForHistoryTask loadCustomerBranchForHistoryTask;
    private UpdateFormatListTask updateFormatListTask;

    // 履歴リストのデータ群
    private List<Map<String, ?>> historyListData;
    /**
     * Label map from the history response, forwarded with the converted history to the map screen
     * by onMapButtonClicked.
     */
    private Map<String, ?> historyListLabel;

    // 顧客リストのデータ群
    private List<Map<String, ?>> customerListData;
    /**
     * Label map from the last customer list response, or from getCustomerBranch in visit-place
     * mode, forwarded to the customer history screen.
     */
    private Map<String, ?> customerListLabel;

    // アクションリストのデータ群
    private List<Map<String, ?>> actionListData;

    // 更新が必要なフォーマットリストデータ
    private List<Map<String, ?>> formatListForUpdate;

    // 現在選択されている顧客・アクション・住所
    private String selectedCustomerCompanyUUID;
    private String selectedCustomerCompanyName;
    private String selectedCustomerBranchUUID;
    private String selectedCustomerBranchName;
    /**
     * Comes from the first action after sorting (setActionListUI), from the centred action
     * (saveSelectedAction), or from saved check-in data (setUIStatus). sendCheckIn sends it as
     * report_type, and the check-out screen receives it as an extra.
     */
    private int selectedReportTypeID;
    private String selectedReportTypeName;
    /**
     * Whole row map of the chosen customer. sendCheckIn stores it as JSON under
     * SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA so setCustomerListUI can re-add it when a later search
     * no longer returns that branch.
     */
    private Map<String, ?> selectedCustomerData;
    /**
     * Reverse-geocoded address from LoadCurrentAddressTask (blank, not null, when the lookup
     * returns null), or the address restored from check-in data by setUIStatus.
     */
    private String selectedAddress;

    // 現在の訪問地選択方法
    private int infoViewType;


    /** ActivityのOverride */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound in initUI and data loading starts in onResendFinished, so nothing beyond
        // the base call happens here.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // バージョンチェックをスキップする
        shouldSkipVersionCheck = true;

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Location updates stop whenever the screen leaves the foreground; onResendFinished starts
        // balanced-power updates again when the slider is on.
        stopLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The clock is stopped on onStop and started again in onResendFinished, so it only ticks
        // while this screen is in use.
        clockFragment.stopClock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 非同期タスクをキャンセルする
        if (loadDataTask != null) loadDataTask.cancel(true);
        // cancel(true) interrupts a running doInBackground where it can, and a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so these tasks do not touch views after
        // destruction.
        if (updateFormatListTask != null) updateFormatListTask.cancel(true);
        if (reloadHistoryListTask != null) reloadHistoryListTask.cancel(true);
        if (reloadCustomerListTask != null) reloadCustomerListTask.cancel(true);
        if (registerWorkingStatusTask != null) registerWorkingStatusTask.cancel(true);
        if (registerNowTask != null) registerNowTask.cancel(true);
        if (registerCheckInTask != null) registerCheckInTask.cancel(true);
        if (loadCurrentAddressTask != null) loadCurrentAddressTask.cancel(true);
        if (registerCheckOutTask != null) registerCheckOutTask.cancel(true);
        if (loadCustomerBranchForHistoryTask != null) loadCustomerBranchForHistoryTask.cancel(true);

        // チェックアウト通知バックグラウンドサービスを終了する
        stopCheckOutNotificationService();
    }


    /** BaseActivityのOverride */

    @Override
    protected void initUI() {
        // Binds all views, builds the adapters and sets listeners, then calls
        // switchAvailability(WORKING_STATUS_OFF), so on-duty features stay disabled until
        // setWorkingUI reports the real state.
        super.initUI();

        // 画面に表示するレイアウトを設定する
        setContentView(R.layout.activity_02_01_top);

        // 各UIパーツのIDを指定する
        drawerLayout = findViewById(R.id.top_menu_layout);
        workingSeekBar = findViewById(R.id.top_seekbar_working);
        // The map fragment is found through the platform fragment manager and the clock and menu
        // through the support manager, matching the fragment class each is cast to.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.top_fragment_map);
        mapButton  = findViewById(R.id.top_button_map);
        groupButton = findViewById(R.id.top_button_group);
        nowButton = findViewById(R.id.top_button_now);
        visitButton = findViewById(R.id.top_button_visit);
        clockFragment = (S02_01_TopClockFragment) getSupportFragmentManager().findFragmentById(R.id.top_clock);
        resendButton = findViewById(R.id.top_button_resend);

        bottomLayout = findViewById(R.id.top_layout_bottom);

        historyList = findViewById(R.id.top_list_history);
        noHistoryTextView = findViewById(R.id.top_text_no_history);
        historyLoadingLayout = findViewById(R.id.top_layout_history_list_loading);

        addressButton = findViewById(R.id.top_button_address);

        customerRefreshLayout = findViewById(R.id.top_swipe_refresh_customer);
        customerList = findViewById(R.id.top_list_customer);
        addressTextView = findViewById(R.id.top_text_address);
        visitPlaceTextView = findViewById(R.id.top_text_visit_place);
        noDataTextView = findViewById(R.id.top_text_no_data);
        customerLoadingLayout = findViewById(R.id.top_layout_customer_list_loading);
        customerSelectImage = findViewById(R.id.top_image_customer_select);
        historyButton = findViewById(R.id.top_button_history);

        actionList = findViewById(R.id.top_list_action);
        checkInButton = findViewById(R.id.top_button_checkin);
        checkOutButton = findViewById(R.id.top_button_checkout);

        menuFragment = getSupportFragmentManager().findFragmentById(R.id.top_menu);


        /** ドロワーメニュー */
        initMenu(drawerLayout);


        /** 出退勤SeekBarの設定 */

        // 出勤時と退勤時のつまみ画像を取得する
        Drawable workingOnImageSource = ResourcesCompat.getDrawable(getResources(), R.drawable.top_button_working_on,null);
        workingOnImage = Util.getDrawableForDevice(BASE_LAYOUT_DP_WIDTH, WORKING_THUMB_WIDTH_DP, WORKING_THUMB_HEIGHT_DP, (BitmapDrawable) workingOnImageSource, true);

        Drawable workingOffImageSource = ResourcesCompat.getDrawable(getResources(), R.drawable.top_button_working_off,null);
        // Both images are scaled before the padding is set, because the padding uses their
        // intrinsic widths. With a 60 px thumb, 30 px on each side lets the thumb's centre reach
        // either end of the track.
        workingOffImage = Util.getDrawableForDevice(BASE_LAYOUT_DP_WIDTH, WORKING_THUMB_WIDTH_DP, WORKING_THUMB_HEIGHT_DP, (BitmapDrawable) workingOffImageSource, true);

        // SeekBarの両端でつまみ画像の中心がくるように余白を合わせる
        workingSeekBar.setPadding(workingOffImage.getIntrinsicWidth() / 2, 0, workingOnImage.getIntrinsicWidth() / 2, 0);

        // 初期設定
        workingSeekBar.setMax(10);
        // Progress starts at WORKING_STATUS_OFF (0) of a 0–10 range; setWorkingUI moves it to the
        // server's state once LoadDataTask fetches it.
        workingSeekBar.setProgress(WORKING_STATUS_OFF);

        // The shared working flag starts as off here and is changed only by onStopTrackingTouch
        // once a state is settled.
        CRMSystemPropertyUtil.setWorkingStatus(false);

        // イベントハンドラ
        workingSeekBar.setOnSeekBarChangeListener(this);


        /** 地図Fragmentの設定 */
        mapFragment.getMapAsync(this);


        /** 時計Fragmentの設定 */

        // 時刻（世界標準時刻との時差）
        clockFragment.setTimeDiff(CRMDateTimeUtil.getCurrentTimeZoneDiff());


        /** 再送ボタンの設定 */
        // 初期設定
        resendButton.setVisibility(View.INVISIBLE);

        /** イベントハンドラ設定 */
        resendButton.setOnLongClickListener(this);


        /** 履歴リストの設定 */

        // 履歴リストのアダプター作成
        historyListAdapter = new HistoryListAdapter(this);

        // 履歴リストとアダプターを紐付け
        historyList.setAdapter(historyListAdapter);

        // テキストサイズを合わせる
        noHistoryTextView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));


        /** イベントハンドラ設定 */
        // リストアイテム押下時処理を設定
        historyList.setOnItemClickListener(this);


        /** 顧客リストの設定 */

        // 初期設定
        noHistoryTextView.setVisibility(View.INVISIBLE);
        // The screen always starts in customer-list mode; setUIStatus may switch it to visit-place
        // or address mode when saved check-in data says so.
        infoViewType = VIEW_TYPE_CUSTOMER_LIST;

        // テキストサイズを合わせる
        noDataTextView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
        addressTextView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
        visitPlaceTextView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

        // 顧客リストのアダプター作成
        customerListAdapter = new CustomerListAdapter(this);

        // 顧客リストとアダプターを紐付け
        customerList.setAdapter(customerListAdapter);

        // イベントハンドラ
        customerList.setOnItemClickListener(this);
        customerList.setOnScrollListener(this);
        // Pull-to-refresh starts ReloadCustomerListTask through onRefresh; setUIStatus disables
        // the layout while checked in, so the list cannot be refreshed then.
        customerRefreshLayout.setOnRefreshListener(this);

        // 全部を非表示にしておく
        noDataTextView.setVisibility(View.INVISIBLE);
        // Placeholders and the centre marker stay hidden until setCustomerListUI or setUIStatus
        // decides which of them fits the data.
        customerSelectImage.setVisibility(View.INVISIBLE);
        addressTextView.setVisibility(View.INVISIBLE);
        visitPlaceTextView.setVisibility(View.INVISIBLE);


        /** アクションリストの設定 */
        // イベントハンドラ
        actionList.setOnTouchListener(this);


        /** ActionBar初期設定 */

        // アクションバーを隠す
        if (getActionBar() != null) getActionBar().hide();


        /** ボタン・リスト等の有効/無効をまとめて制御 */
        // 仕事OFFのユーザーには選択できない機能を無効化しておく
        switchAvailability(WORKING_STATUS_OFF);
    }


    /**
     * Runs the UI half of each background load. The casts on msg.obj rely on each loader passing
     * the CRMJSONObject it received with the matching code.
     */
    @Override
    protected void handleMessage(Message msg) {

        super.handleMessage(msg);

        switch (msg.what) {

            // ラベルUI
            case MESSAGE_LABEL_UI:
                setLabelUI();
                break;

            // 出退勤状態
            case MESSAGE_WORKING_STATUS:
                setWorkingUI((CRMJSONObject)msg.obj);
                break;

            // アクションリスト
            case MESSAGE_ACTION_LIST:
                setActionListUI((CRMJSONObject) msg.obj);
                break;

            // 当日の履歴リスト
            case MESSAGE_HISTORY_LIST:
                setHistoryListUI((CRMJSONObject) msg.obj);
                break;

            // 顧客リスト
            case MESSAGE_CUSTOMER_LIST:
                setCustomerListUI((CRMJSONObject) msg.obj);
                break;

            // Progressバー
            case MESSAGE_PROGRESS_BAR:
                updateProgress();
                break;

        }

    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {
        // Yes keeps the saved operation queued, so only the resend count is refreshed, and then
        // applies the punch locally as if it had gone through. For a working-status punch that
        // means committing the slider state and reloading the lists. For a check-in it means
        // showing check-in state and starting check-out notifications. A Now punch needs nothing
        // more.
        super.onResendAccepted(dialog);

        // 再送ダイアログタイプに応じた処理を行う
        switch (resendType) {

            // 出退勤再送ダイアログ
            // YES: 顧客リストと履歴リストを再取得する
            case RESEND_TYPE_WORKING_STATUS:

                // 再送ボタンのテキストを更新する
                updateResendButton();

                // 出退勤状態を保存する
                currentWorkingStatus = workingSeekBar.getProgress();

                // 出退勤状態に応じたUIに変更する
                onStopTrackingTouch(workingSeekBar);

                // 出退勤を反映した顧客リストと履歴リストを再取得する
                reloadCustomerListTask = new ReloadCustomerListTask(this);
                // onStopTrackingTouch above sees no change, because currentWorkingStatus was just
                // set from the slider, so it only updates thumb, buttons and the stored flag and
                // does not start another punch.
                reloadCustomerListTask.execute();
                reloadHistoryListTask = new ReloadHistoryListTask(this);
                reloadHistoryListTask.execute();

                break;

            // 現在地送信再送ダイアログ
            // YES: 再送ボタンを更新する
            case RESEND_TYPE_NOW:

                // 再送ボタンのテキストを更新する
                updateResendButton();

                break;

            // チェックイン再送ダイアログ
            // YES: チェックイン状態のUIにしてチェックアウト通知を開始する
            case RESEND_TYPE_CHECKIN:

                // 再送ボタンのテキストを更新する
                updateResendButton();

                // チェックイン状態を更新する
                setUIStatus();

                // チェックイン直後はそのときの位置情報を保存しておく
                setLastNotificationLocation(getCurrentLocation());

                // チェックアウト通知バックグラウンドサービスを開始する
                startCheckOutNotificationService();

                break;

        }

        // ダイアログを閉じる
        dialog.dismiss();

        // 保存完了確認メッセージを表示する
        setAlertMessage(getString(R.string.alert_save_operation));
        // The dialog is dismissed before the alert is shown, so the confirmation message appears
        // on its own.
        showAlertMessage();

    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {
        // No drops the queued operation and undoes what the punch changed locally: the slider goes
        // back, or the check-in data that sendCheckIn wrote before sending is cleared.
        super.onResendCanceled(dialog);

        // 再送ダイアログタイプに応じた処理を行う
        switch (resendType) {

            // 出退勤再送ダイアログ
            // NO: この打刻を消して、出退勤スライダーとUIを出退勤処理の前の状態に戻す
            case RESEND_TYPE_WORKING_STATUS:
                removeLastResendOperation();

                // currentWorkingStatus still holds the state from before the punch, because
                // RegisterWorkingStatusTask updates it only on success. Restoring the slider and
                // rerunning onStopTrackingTouch therefore finds no change and only redraws the UI.
                workingSeekBar.setProgress(currentWorkingStatus);

                // 出退勤状態に応じたUIに変更する
                onStopTrackingTouch(workingSeekBar);

                break;

            // 現在地送信再送ダイアログ
            // NO: この打刻を削除する
            case RESEND_TYPE_NOW:
                removeLastResendOperation();

                break;

            // チェックイン再送ダイアログ
            // NO: この打刻を削除し、チェックイン情報を消す
            case RESEND_TYPE_CHECKIN:
                removeLastResendOperation();

                // Removes the SPKEY_CHECK_IN_* values that sendCheckIn stored before the request,
                // so setUIStatus no longer shows a check-in.
                CRMSystemPropertyUtil.clearCheckInStatus();

                break;
        }

        // ダイアログを閉じる
        dialog.dismiss();

        // キャンセル確認メッセージを表示する
        setAlertMessage(getString(R.string.alert_cancel_operation));
        showAlertMessage();

    }

    @Override
    protected void onResendFinished() {
        // Entry point for this screen's data load. Depending on the URL scheme it either forwards
        // to another screen or starts location updates (when on duty), LoadDataTask, the resend
        // button, the clock and the check-out notification service.
        super.onResendFinished();

        // URLスキーマで起動された場合の処理
        if (hasOpenedByURLScheme && ! URLSchemeModule.equals("home")) {
            // A URL-scheme launch with a module other than home diverts to processURLScheme and
            // skips the normal load; an unmatched module comes back here with the flag cleared.
            processURLScheme();
            return;
        }

        // 出勤中は位置情報取得を開始する
        if (workingSeekBar.getProgress() == WORKING_STATUS_ON) startLocationService(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // 訪問予定のチェックイン情報がなければ訪問地選択方法を顧客リストに戻す
        if (infoViewType == VIEW_TYPE_VISITTING_PLACE && CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_SCHEDULE_UUID", null) == null) infoViewType = VIEW_TYPE_CUSTOMER_LIST;

        // バックグラウンドタスクを開始して、インスタンス変数を保持する
        loadDataTask = new LoadDataTask(this);
        // Visit-place mode is kept above only while a schedule UUID is saved from check-in;
        // otherwise the mode falls back to the list before LoadDataTask reloads everything and
        // setUIStatus lays out the views.
        loadDataTask.execute();

        // 再送ボタンの更新
        updateResendButton();

        // 時刻をスタートさせる
        clockFragment.startClock();

        // チェックアウト通知バックグラウンドサービスを開始する
        startCheckOutNotificationService();

    }

    /**
     * URLスキーム（<スキーム>://<モジュール>/<機能>/<UUID1>/<UUID2>）で指定された画面を開く
     */
    private void processURLScheme() {
        // Picks the target screen from URLSchemeModule and URLSchemeFunction. The report module
        // opens report detail with UUID1. In the customer module, map opens the customer map,
        // persons opens a branch's person list with both UUIDs, person opens one person, and any
        // other function opens customer detail with both UUIDs.
        Intent intent = null;
        if (getString(R.string.url_scheme_module_report).equals(URLSchemeModule)) {
            // 報告詳細
            intent = new Intent(this, S02_05_ReportDetailActivity.class);
            intent.putExtra(S02_05_ReportDetailActivity.EXTRA_KEY_REPORT_UUID, URLSchemeUUID1);
        } else if (getString(R.string.url_scheme_module_customer).equals(URLSchemeModule)) {
            if (getString(R.string.url_scheme_function_map).equals(URLSchemeFunction)) {
                // 顧客マップ（会社で検索し、顧客一覧へ）
                intent = new Intent(this, S03_06_CustomerMapActivity.class);
                intent.putExtra(S03_06_CustomerMapActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID, URLSchemeUUID1);
            } else if (getString(R.string.url_scheme_function_persons).equals(URLSchemeFunction)) {
                // 拠点の顧客担当者一覧
                intent = new Intent(this, S03_03_CustomerPersonsListActivity.class);
                intent.putExtra(S03_03_CustomerPersonsListActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID, URLSchemeUUID1);
                intent.putExtra(S03_03_CustomerPersonsListActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID, URLSchemeUUID2);
            } else if (getString(R.string.url_scheme_function_person).equals(URLSchemeFunction)) {
                // 顧客担当者詳細
                intent = new Intent(this, S03_04_CustomerPersonDetailActivity.class);
                intent.putExtra(S03_04_CustomerPersonDetailActivity.EXTRA_KEY_CUSTOMER_PERSON_UUID, URLSchemeUUID1);
            } else {
                // 顧客詳細
                intent = new Intent(this, S03_02_CustomerDetailActivity.class);
                intent.putExtra(S03_02_CustomerDetailActivity.EXTRA_KEY_CUSTOMER_COMPANY_UUID, URLSchemeUUID1);
                intent.putExtra(S03_02_CustomerDetailActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID, URLSchemeUUID2);
            }
        }

        if (intent == null) {
            // 不明なモジュールはトップ画面を通常通り読み込む
            hasOpenedByURLScheme = false;
            // Clearing hasOpenedByURLScheme first makes this call take the normal load path, so
            // the method recurses at most once.
            onResendFinished();
            return;
        }
        startActivity(intent);
    }


    @Override
    protected LocationCallback createLocationCallback() {

        // The callback holds the activity weakly, so a pending location request does not keep the
        // screen alive.
        return new S02_01_TopActivity_LocationCallback(this);
    }

    protected class S02_01_TopActivity_LocationCallback extends BaseActivity.BaseLocationCallback {
        private final WeakReference<S02_01_TopActivity> activity;

        public S02_01_TopActivity_LocationCallback(S02_01_TopActivity activity) {

            super(activity);
            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        public void onLocationResult(LocationResult result) {

            // The base callback runs first with the same result; this override then recentres the
            // map and decides whether the customer list or the address needs refreshing.
            super.onLocationResult(result);

            Location lastLocation = result.getLastLocation();

            // 地図を移動させる
            if (activity.get().map != null) {

                CameraUpdate updateCamera = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                // The camera keeps the fixed zoom set in onMapReady and only changes its centre;
                // gestures are disabled, so this is the only way the map moves.
                activity.get().map.moveCamera(updateCamera);
            }

            // 全データ取得前、チェックイン中、または打刻中は以降をスキップする
            if ( ! activity.get().hasAllDataLoaded || CRMSystemPropertyUtil.isCheckedIn() || activity.get().isRegister) return;

            // 顧客リスト取得位置 or 更新位置が保存されていない場合はリロードする
            if (activity.get().lastCustomerLoadingCoordinate == null || activity.get().lastCustomerUpdatedCoordinate == null) {

                // Reached when the guard above passed (data loaded, not checked in, no punch in
                // flight) but no reference coordinates are stored yet. In list mode
                // getCustomerList stores both coordinates when it finds a location; in address
                // mode they are stored here right away.
                if (activity.get().infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

                    // 顧客リストを更新する
                    activity.get().reloadCustomerListTask = new ReloadCustomerListTask(activity.get());
                    activity.get().reloadCustomerListTask.execute();

                } else if (activity.get().infoViewType == VIEW_TYPE_ADDRESS) {

                    // 住所を再取得する
                    activity.get().loadCurrentAddressTask = new LoadCurrentAddressTask(activity.get());
                    activity.get().loadCurrentAddressTask.execute();

                    // 取得/更新位置を保存する
                    activity.get().lastCustomerLoadingCoordinate = lastLocation;
                    activity.get().lastCustomerUpdatedCoordinate = lastLocation;
                }

                return;
            }

            // 取得/更新したときの位置と現在の位置を比較する（メートル単位）
            float distanceToLoading = lastLocation.distanceTo(activity.get().lastCustomerLoadingCoordinate);
            // distanceTo returns metres. With a reload distance of 500 and an update distance of
            // 100, a move of 520 m from the fetch point refetches the list. A move of 150 m from
            // the last redraw point only redraws it.
            float distanceToUpdated = lastLocation.distanceTo(activity.get().lastCustomerUpdatedCoordinate);
            int reloadDistance = activity.get().getResources().getInteger(R.integer.top_customer_reload_distance);
            int updateDistance = activity.get().getResources().getInteger(R.integer.top_customer_update_distance);

            // The update point is moved only on a redraw, while the fetch point moves only when
            // getCustomerList runs, so small moves add up until the reload distance is passed.
            if (activity.get().infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

                // 一定距離離れていたらリロードする
                if (distanceToLoading > reloadDistance) {

                    // 顧客リストを更新する
                    activity.get().reloadCustomerListTask = new ReloadCustomerListTask(activity.get());
                    activity.get().reloadCustomerListTask.execute();
                }

                // 一定距離位置が変わったら顧客リストの表示をアップデートする
                else if (distanceToUpdated > updateDistance) {

                    // 顧客リストを更新する
                    activity.get().customerListAdapter.notifyDataSetChanged();

                    // 顧客リストを更新した位置を保存する
                    activity.get().lastCustomerUpdatedCoordinate = lastLocation;
                }

            } else if (activity.get().infoViewType == VIEW_TYPE_ADDRESS) {

                // 一定距離位置が変わったら住所を再取得する
                if (distanceToUpdated > updateDistance) {

                    // 住所を再取得する
                    activity.get().loadCurrentAddressTask = new LoadCurrentAddressTask(activity.get());
                    // In address mode both thresholds use the update point, so each move past the
                    // update distance geocodes again and moves that point; the fetch point is left
                    // alone.
                    activity.get().loadCurrentAddressTask.execute();

                    // 住所を更新した位置を保存する
                    activity.get().lastCustomerUpdatedCoordinate = lastLocation;
                }
            }
        }
    }


    /** OnRefreshListener */

    @Override
    public void onRefresh() {

        // The spinner is turned on explicitly and is turned off in
        // ReloadCustomerListTask.onPostExecute; a refresh that is skipped because a load is
        // already running leaves that to the running task.
        customerRefreshLayout.setRefreshing(true);

        // 顧客リストを更新する
        reloadCustomerListTask = new ReloadCustomerListTask(this);
        reloadCustomerListTask.execute();
    }


    /** OnMapReadyCallback */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // クラス変数に参照を保持する
        this.map = googleMap;

        // All gestures and controls are disabled, so the map is a read-only view whose centre
        // follows location fixes at MAP_DEFAULT_ZOOM.
        if (googleMap != null) {

            // 制御設定
            UiSettings settings = map.getUiSettings();

            settings.setAllGesturesEnabled(false);	// 操作系を無効化
            settings.setCompassEnabled(false); 		// コンパスを表示しない
            settings.setIndoorLevelPickerEnabled(false); // フロアの選択を表示しない
            settings.setMyLocationButtonEnabled(false); // 現在位置ボタンを表示しない
            settings.setZoomControlsEnabled(false); 	// ズームボタンを表示しない

            // 初期ズームをセット
            CameraUpdate updateCamera = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            map.moveCamera(updateCamera);
        }
    }


    /** バックグラウンドAsync class */

    private static class RegisterWorkingStatusTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends a clock-in or clock-out based on the slider position, then commits the new state,
         * restores the old one, asks whether to resend, or logs out. High-accuracy location is
         * requested before the upload, because sendWorkingStatus cannot proceed without a current
         * fix.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public RegisterWorkingStatusTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 再送系変数を初期化しておく
            activity.get().shouldCancelOperation = false;
            // The resend flags are reset before each punch because the upload methods only ever
            // set them to true; resendType MIN_VALUE matches no dialog case.
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;

            // 打刻中フラグを立てる
            activity.get().isRegister = true;

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // プログレスを表示する
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 出退勤打刻の送信を行う
                if ( ! activity.get().uploadWorkingStatus()) return false;

            } catch (Exception e) {

                // Any exception from the upload ends the same way as an upload that returns false:
                // the register-logout message is set and onPostExecute logs out.
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // 送信に失敗した場合はログアウトさせる
            if ( ! result) {

                // プログレスを非表示にする
                activity.get().hideProgress();

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // shouldConfirmResend is tested first because uploadWorkingStatus sets both flags for
            // the statuses it treats as possibly unsent. The cancel branch therefore only handles
            // statuses 3 and 10, where the slider is put back.
            if (activity.get().shouldConfirmResend) {

                // 再送確認ダイアログを表示する：YES => 顧客リストと履歴リストを再取得する, NO => この打刻を消して出退勤状態をもとに戻す
                activity.get().resendType = RESEND_TYPE_WORKING_STATUS;
                activity.get().showResendAlertMessage();

            } else if (activity.get().shouldCancelOperation) {

                // 出退勤状態を元に戻して打刻キャンセルメッセージをアラートする
                activity.get().workingSeekBar.setProgress(activity.get().currentWorkingStatus);
                activity.get().onStopTrackingTouch(activity.get().workingSeekBar);
                activity.get().showAlertMessage();

            } else {

                // 出退勤状態を保存する
                activity.get().currentWorkingStatus = activity.get().workingSeekBar.getProgress();

                // 出退勤状態に応じたUIに変更する
                activity.get().onStopTrackingTouch(activity.get().workingSeekBar);

                // 出退勤を反映した顧客リストと履歴リストを再取得する
                activity.get().reloadCustomerListTask = new ReloadCustomerListTask(activity.get());
                // Both lists are reloaded because loadCustomerList and loadHistoryList return
                // early while off duty and fetch only when on duty.
                activity.get().reloadCustomerListTask.execute();
                activity.get().reloadHistoryListTask = new ReloadHistoryListTask(activity.get());
                activity.get().reloadHistoryListTask.execute();
            }

            // プログレスを非表示にする
            activity.get().isRegister = false;
            // Clearing isRegister lets location fixes start customer reloads again.
            activity.get().hideProgress();
        }
    }

    private static class RegisterNowTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends a one-off "now" position punch and reloads the whole screen on success. A
         * retryable failure only offers a resend and does not cancel, since there is no local
         * state to undo.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public RegisterNowTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 再送系変数を初期化しておく
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;

            // 打刻中フラグを立てる
            activity.get().isRegister = true;

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // プログレスを表示する
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 現在地の送信を行う
                if ( ! activity.get().uploadNow()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // 送信に失敗した場合はログアウトさせる
            if ( ! result) {

                // プログレスを非表示にする
                activity.get().hideProgress();

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 打刻中フラグを下ろす
            activity.get().isRegister = false;

            // プログレスを非表示にする
            activity.get().hideProgress();

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Balanced-power location updates resume before the outcome is handled. On plain
            // success LoadDataTask reruns, which skips the cached steps and reloads history and
            // customers.
            if (activity.get().shouldConfirmResend) {

                // 再送確認ダイアログを表示する：YES => 再送ボタンを更新する, NO => この打刻を削除する
                activity.get().resendType = RESEND_TYPE_NOW;
                activity.get().showResendAlertMessage();

            } else if (activity.get().shouldCancelOperation) {

                // 打刻キャンセルメッセージをアラートする
                activity.get().showAlertMessage();

            } else {

                // データを再取得する
                activity.get().loadDataTask = new LoadDataTask(activity.get());
                activity.get().loadDataTask.execute();
            }
        }
    }

    private static class RegisterCheckInTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends a check-in for the chosen action and the place in the current mode (customer
         * branch or address). It then reloads, offers a resend, or shows the cancel alert.
         * sendCheckIn stores the check-in locally before it sends.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public RegisterCheckInTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 再送系変数を初期化しておく
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;

            // 打刻中フラグを立てる
            activity.get().isRegister = true;

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // プログレスを表示する
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // チェックイン打刻の送信を行う
                if ( ! activity.get().uploadCheckIn()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // 送信に失敗した場合はログアウトさせる
            if ( ! result) {

                // プログレスを非表示にする
                activity.get().hideProgress();

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 打刻中フラグを下ろす
            activity.get().isRegister = false;

            // プログレスを非表示にする
            activity.get().hideProgress();

            // The resend dialog is checked first. A Yes there does what the success branch below
            // does, except for the reload, and a No clears the check-in data.
            if (activity.get().shouldConfirmResend) {

                // 再送確認ダイアログを表示する：YES => チェックイン状態にする, NO => この打刻を削除してチェックイン情報を消す
                activity.get().resendType = RESEND_TYPE_CHECKIN;
                activity.get().showResendAlertMessage();

            } else if (activity.get().shouldCancelOperation) {

                // 打刻キャンセルメッセージをアラートする
                activity.get().showAlertMessage();

            } else {

                // データを再取得する
                activity.get().loadDataTask = new LoadDataTask(activity.get());
                // On success LoadDataTask reruns, and its customer reload ends in setUIStatus,
                // which now sees the stored check-in and locks the action strip and customer list.
                activity.get().loadDataTask.execute();

                // チェックイン直後はそのときの位置情報を保存しておく
                activity.get().setLastNotificationLocation(activity.get().getCurrentLocation());

                // チェックアウト通知バックグラウンドサービスを開始する
                activity.get().startCheckOutNotificationService();
            }

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Location> {

        /**
         * Gets a location and opens the first check-out screen with the action, the customer (list
         * and visit modes only) and the location as extras.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public RegisterCheckOutTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 現在地取得用プログレスの表示
            activity.get().showProgress(0);

            // 位置情報取得を開始する
            activity.get().startLocationService(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }

        @Override
        protected Location doInBackground(Void... params) {

            return activity.get().getCurrentLocation();
        }

        @Override
        protected void onPostExecute(Location result) {

            Intent intent = new Intent(activity.get(), S02_07_CheckOut1Activity.class);

            // 必要なデータを遷移先にセットする
            intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", activity.get().selectedReportTypeID); // 選択したアクション
            intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME", activity.get().selectedReportTypeName);

            // In address mode no customer extras are added, so the next screen receives no
            // customer or branch.
            if (activity.get().infoViewType == VIEW_TYPE_CUSTOMER_LIST || activity.get().infoViewType == VIEW_TYPE_VISITTING_PLACE) {
                intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_UUID", activity.get().selectedCustomerCompanyUUID); // 顧客企業
                intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME", activity.get().selectedCustomerCompanyName);
                intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID", activity.get().selectedCustomerBranchUUID); // 顧客支店
                intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_NAME", activity.get().selectedCustomerBranchName);
            }

            // 現在地取得の正常性を確認する
            if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0 && result == null) {

                // 現在地の取得に失敗したらアラートを表示して処理を終了させる
                activity.get().hideProgress();
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_location));
                activity.get().showAlertMessage();

                // 位置情報取得を開始する
                activity.get().startLocationService(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                return;
            }

            // A null location gets here only when the check-out location setting is not 0, and it
            // is then passed on as a null extra.
            intent.putExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION", result);

            // プログレスを非表示にする
            activity.get().hideProgress();

            // 画面遷移する
            activity.get().startActivity(intent);
        }
    }

    private static class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs the five setup fetches in order on a background thread and stops at the first
         * failure, which ends in logout. It then redraws the menu, offers a format update and
         * starts the history and customer reloads.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public LoadDataTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 読み込み中は位置情報の更新をし続けるフラグを立てる
            activity.get().shouldKeepLocationService = true;

            // 退勤中のユーザーの場合のみ位置情報を一度取得する
            if (activity.get().workingSeekBar.getProgress() == WORKING_STATUS_OFF) activity.get().requestSingleLocationUpdate();

            // アクションバーやToastMessageを非表示にする
            activity.get().clearMessages();

            // hasAllDataLoaded stays false until onPostExecute succeeds, so location fixes during
            // a load do not start customer reloads.
            activity.get().hasAllDataLoaded = false;

            // プログレスを表示する
            activity.get().showProgress(0);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Order matters: labels come before formats and actions, and the working status must
            // be known before the history and customer reloads started in onPostExecute, because
            // both return early while off duty.
            try {

                // タイムゾーンリストを取得する
                if ( ! activity.get().loadTimeZoneList()) return false;

                // ラベルを取得する
                if ( ! activity.get().loadLabelList()) return false;

                // フォーマットリストを取得する
                if ( ! activity.get().loadFormatList()) return false;

                // 当日の出退勤状態を取得する
                if ( ! activity.get().loadWorkingStatus()) return false;

                // アクションリストを取得する
                if ( ! activity.get().loadActionList()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // プログレスを非表示にする
            activity.get().hideProgress();

            // データ取得に失敗した場合はログアウトさせる
            if ( ! result) {

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // ラベルを取得した段階でメニューリストを再描画する
            View contentView = activity.get().menuFragment.getView();

            // The menu list is invalidated because its labels may have just been fetched; the null
            // checks cover a menu fragment that has no view or list yet.
            if (contentView != null && contentView.findViewById(R.id.common_menu_list) != null) {

                ListView menuList = contentView.findViewById(R.id.common_menu_list);

                // 再描画する
                menuList.invalidateViews();
            }

            // 位置情報の更新をし続けるフラグをオフにする
            activity.get().shouldKeepLocationService = false;

            // Setting the flag here, before the reloads below, lets location callbacks reload the
            // customer list from now on.
            activity.get().hasAllDataLoaded = true;

            // 出勤中はアラートとトーストを表示する
            if(activity.get().currentWorkingStatus == WORKING_STATUS_ON) {
                // Only on-duty users see the alert and toast left by the load steps; for off-duty
                // users they stay pending until a later showAlertMessage or showToastMessage call.
                activity.get().showAlertMessage();
                activity.get().showToastMessage();
            }

            // フォーマット更新を促す
            if (Util.nullToEmptyTypeList(activity.get().formatListForUpdate).size() > 0) activity.get().confirmUpdateFormatList();

            // 当日の履歴リストの読み直しを行う
            activity.get().reloadHistoryListTask = new ReloadHistoryListTask(activity.get());
            // History and customers are reloaded in parallel; each task shows its own loading
            // layout and never touches the other's views.
            activity.get().reloadHistoryListTask.execute();

            // 近い顧客リストの読み直しを行う
            activity.get().reloadCustomerListTask = new ReloadCustomerListTask(activity.get());
            activity.get().reloadCustomerListTask.execute();

        }
    }

    private static class UpdateFormatListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Downloads and saves the formats that getFormatList marked as new or newer, after the
         * user agrees in confirmUpdateFormatList, and then reports success or logs out.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public UpdateFormatListTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // アクションバーやToastMessageを非表示にする
            activity.get().clearMessages();

            // プログレスを表示する
            activity.get().showProgress(0);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // フォーマットリストを更新する
                if ( ! activity.get().updateFormatList()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // データ取得に失敗した場合はログアウトさせる
            if ( ! result) {

                // プログレスを非表示にする
                activity.get().hideProgress();

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;

            }

            // プログレスを非表示にする
            activity.get().hideProgress();

            // 更新完了メッセージを表示する
            activity.get().setAlertMessage(activity.get().getString(R.string.top_confirm_success_update_format_list));
            activity.get().showAlertMessage();

        }
    }

    private static class CustomerListAdapter extends BaseAdapter {

        /**
         * Adapter for the nearby-customer picker. Rows come from customerListData, padded with
         * blank rows, and each row is one third of the list's height so exactly three rows show.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public CustomerListAdapter(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        /**
         * getCount adds VISIBLE_ROW_IN_CUSTOMER_LIST blank rows so the last customer can be
         * scrolled to the top selection row. For 5 customers the count is 8 and positions 5 to 7
         * are blank; null data gives 0 rows.
         */
        @Override
        public int getCount() {

            // 最後の顧客も中央に選択できるように空の行を追加する
            return activity.get().customerListData != null ? activity.get().customerListData.size() + VISIBLE_ROW_IN_CUSTOMER_LIST : 0;
        }

        /**
         * Blank padding rows return null, which getView turns into an empty row and onItemClick
         * ignores.
         */
        @Override
        public Object getItem(int position) {

            // 追加した空の行にはデータがない
            if (activity.get().customerListData == null || position >= activity.get().customerListData.size()) return null;

            return activity.get().customerListData.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every branch below sets the text explicitly, including the
            // empty cases, to avoid showing a previous customer's values.
            View rowView = convertView;

            // 行のビューを準備する
            if (rowView == null) rowView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_02_01_top_customer_list_row, activity.get().customerList, false);

            // 表示するデータを準備する
            @SuppressWarnings("unchecked")
            Map<String, ? > rowData = (Map<String, ? >) getItem(position);


            /** マッピング */

            // 距離
            TextView distanceText = rowView.findViewById(R.id.top_customer_list_text_distance);

            if (rowData != null) {

                // setCustomerListUI stores the distance as a Float (from distanceTo, or the
                // sentinel), read back through Number.
                Number distanceNumber = (Number)rowData.get(MAP_KEY_CUSTOMER_DISTANCE);

                if (distanceNumber != null) {

                    float distance = distanceNumber.floatValue();

                    // Worked example: 1500 m prints "1.5km", 850.7 m prints "850m" (truncated, not
                    // rounded), and the unknown sentinel prints nothing.
                    if (distance == MAP_VALUE_CUSTOMER_DISTANCE_UNKNOWN) {

                        distanceText.setText("");

                    } else if (distance >= 1000) {

                        distanceText.setText(String.format(Locale.JAPANESE, "%.1fkm", distance / 1000));

                    } else {

                        distanceText.setText(String.format(Locale.JAPANESE, "%dm", (int)distance));
                    }
                } else {

                    distanceText.setText("");
                }
            } else {

                distanceText.setText("");
            }

            // テキストサイズを合わせる
            distanceText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

            // 顧客
            TextView customerText = rowView.findViewById(R.id.top_customer_list_text_customer);

            if (rowData != null) {

                String companyName = (String) rowData.get("CustomerCompanyName");
                String branchName = (String) rowData.get("CustomerBranchName");

                // With a branch name the row reads "Company X(Branch Y)"; with a null or empty
                // branch name only the company name is shown.
                String customerText2 = Util.nullToBlank(branchName).length() > 0 ? String.format("%s(%s)", companyName, branchName) : companyName;
                customerText.setText(customerText2);

                int lastLoadedPosition = Util.nullToEmptyList(activity.get().customerListData).size() - 1;

                // The normal-size branch covers most rows. setCustomerNameFontSize enlarges the
                // selected row after scrolling, because getView cannot tell which row will sit in
                // the selection slot.
                if (position == lastLoadedPosition && activity.get().customerList.getFirstVisiblePosition() > lastLoadedPosition) {

                    customerText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, LARGE_FONT_SIZE_DP));
                } else {

                    customerText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
                }

                // A missing or unparsable Color value throws inside the try, and the name falls
                // back to white.
                try {
                    String hexColor = (String) rowData.get("Color");
                    int color = Util.getColorFromHexCode(hexColor);
                    customerText.setTextColor(color);
                } catch (Exception e) {

                    customerText.setTextColor(Color.WHITE);
                }

            } else {

                customerText.setText("");
            }

            // 高さはリストの高さの3分の1にする
            rowView.getLayoutParams().height = activity.get().customerList.getHeight() / VISIBLE_ROW_IN_CUSTOMER_LIST;

            // The height is set on each bind so rows follow the list's current height. For a 600
            // px list each row is 200 px, the same value getFirstVisibleCustomerPosition divides
            // by.
            return rowView;

        }
    }

    private static class HistoryListAdapter extends BaseAdapter {

        /**
         * Adapter for today's operations. Each row shows the local time, a photo marker, the
         * customer or address, the action name plus operation type, an icon chosen by color ID,
         * and an optional comment.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public HistoryListAdapter(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        public int getCount() {

            return activity.get().historyListData != null ? activity.get().historyListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return activity.get().historyListData != null ? activity.get().historyListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // 行のビューを準備する
            if (rowView == null) rowView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_02_01_top_history_list_row, activity.get().historyList, false);

            // 表示するデータを準備する
            @SuppressWarnings("unchecked")
            Map<String, ? > rowData = (Map<String, ? >)getItem(position);

            // データが無い場合は表示しない
            if (rowData == null) return rowView;

            /** マッピング */
            // 時刻
            TextView timeText = rowView.findViewById(R.id.top_history_list_text_time);
            // ExecutedAt is parsed as a UTC date string and shifted into the time zone recorded
            // with the operation (ExecutedAtTZ), so each row shows the time where it was punched.
            timeText.setText(CRMDateTimeUtil.getShortTimeString(CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString((String) rowData.get("ExecutedAt")), (String) rowData.get("ExecutedAtTZ"))));

            // テキストサイズを合わせる
            timeText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

            // カメラのイメージ
            ImageView cameraImage = rowView.findViewById(R.id.top_history_list_image_photo);

            // 画像がある場合のみ表示する
            if (Util.toNumber(rowData.get("ImageFlag")).intValue() == 1) {

                // The camera icon shows only when ImageFlag converts to 1; it is INVISIBLE rather
                // than GONE, so the row layout keeps the same width.
                cameraImage.setVisibility(View.VISIBLE);

            } else {

                cameraImage.setVisibility(View.INVISIBLE);
            }

            // 顧客（ない場合は住所）
            TextView customerText = rowView.findViewById(R.id.top_history_list_text_customer);
            String companyName = (String) rowData.get("CustomerCompanyName");

            // Operations without a customer, such as clock-in or address check-ins, show their
            // address instead.
            if (companyName != null && companyName.length() > 0) {
                customerText.setText(companyName);
            } else {
                customerText.setText((String) rowData.get("Address"));
            }

            customerText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

            // アクション
            TextView actionText = rowView.findViewById(R.id.top_history_list_text_action);
            Object reportTypeName = rowData.get("ReportTypeName");
            Object operationTypeName = rowData.get("OperationTypeName");
            // String.format writes a null value as the text "null", so a row missing one of the
            // two names shows that word.
            String actionTextString = String.format(Locale.JAPANESE, "%s%s", reportTypeName, operationTypeName);
            actionText.setText(actionTextString);

            // テキストサイズを合わせる
            actionText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

            // 色IDに応じたアイコン画像を表示する
            int actionFlag = Util.toNumber(rowData.get("ColorId")).intValue();

            // The icon is looked up by name, for example ColorId 3 becomes the drawable
            // common_icon_3; getIdentifier returns 0 when no such drawable exists.
            String actionImageName = String.format(Locale.JAPANESE, "common_icon_%d", actionFlag);

            ImageView actionImage = rowView.findViewById(R.id.top_history_list_image_action);

            // 画像名からリソースIDを取得して画像をセットする
            int actionImageResId = activity.get().getResources().getIdentifier(actionImageName, "drawable", activity.get().getPackageName());
            actionImage.setImageResource(actionImageResId);

            // コメント
            TextView commentText = rowView.findViewById(R.id.top_history_list_text_comment);
            String commentStr = (String) rowData.get("Comment");

            // Without a comment the view is GONE, not INVISIBLE, so the row collapses to the lines
            // above.
            if (commentStr != null && commentStr.length() != 0) {

                commentText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
                commentText.setText(commentStr);
                commentText.setVisibility(View.VISIBLE);

            } else {

                // コメントがない場合は表示しない
                commentText.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }

            return rowView;

        }
    }

    private static class LoadCurrentAddressTask extends AsyncTask<Void, Void, String> {

        /**
         * Reverse-geocodes the current location for address mode. Check-in, check-out and history
         * stay disabled while it runs, and setUIStatus re-enables what fits the result.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public LoadCurrentAddressTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // ボタンの状態を更新する
            Util.setEnabled(activity.get().checkInButton, false);
            Util.setEnabled(activity.get().checkOutButton, false);
            Util.setEnabled(activity.get().historyButton, false);

            // 住所取得中のプログレスを表示する
            activity.get().customerLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            // The geocoding call runs off the UI thread here; its result may be null, which
            // onPostExecute turns into a blank address.
            return CRMGMapManager.getCurrentAddress(activity.get().getCurrentLocation());
        }

        /**
         * A blank address makes setUIStatus show the no-address text and, when no last known
         * location exists, keeps check-in disabled.
         */
        @Override
        protected void onPostExecute(String result) {

            // 現在の住所を保持する
            activity.get().selectedAddress = Util.nullToBlank(result);

            // 全ボタンの有効/無効を選択状態に応じて切り替える
            activity.get().setUIStatus();

            // プログレスを非表示にする
            activity.get().customerLoadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    private static class ReloadCustomerListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Refetches nearby customers, clearing the current selection first. Only one load runs at
         * a time: a task created while isLoadingCustomerList is true does nothing in any phase.
         */
        private final WeakReference<S02_01_TopActivity> activity;
        /**
         * Captured at construction, not in onPreExecute, so the check and the set of
         * isLoadingCustomerList happen together on the creating thread.
         */
        private boolean shouldSkipTask = false;

        public ReloadCustomerListTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);

            // 既に顧客リストを読み込み中の場合はこのタスクをスキップする
            shouldSkipTask = activity.isLoadingCustomerList;
            // The flag is set for every new task, skipped or not, and cleared only at the end of a
            // successful non-skipped run in onPostExecute.
            activity.isLoadingCustomerList = true;

        }

        @Override
        protected void onPreExecute() {

            // A skipped task returns early from every phase, so it never clears the selection,
            // shows the spinner or touches isLoadingCustomerList again.
            if (shouldSkipTask) {
                activity.get().log("========== ReloadCustomerListTask is active already: skipped ==========");
                return;
            }

            // アクションバーやToastMessageを非表示にする
            activity.get().clearMessages();

            // 選択状態をクリアする
            activity.get().customerListData = null;
            // The old list and selection are cleared before the request, so a failed or empty load
            // cannot leave a stale customer selected for check-in.
            activity.get().customerListLabel = null;
            activity.get().selectedCustomerCompanyName = null;
            activity.get().selectedCustomerCompanyUUID = null;
            activity.get().selectedCustomerBranchName = null;
            activity.get().selectedCustomerBranchUUID = null;
            activity.get().selectedCustomerData = null;

            // ボタンの状態を更新する
            Util.setEnabled(activity.get().checkInButton, false);
            Util.setEnabled(activity.get().checkOutButton, false);
            Util.setEnabled(activity.get().historyButton, false);

            // 読み込み中のプログレスを表示する
            activity.get().customerLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (shouldSkipTask) {
                return true;
            }

            try {

                // 顧客リストを取得する
                if ( ! activity.get().loadCustomerList()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (shouldSkipTask) {
                return;
            }

            // The pull-to-refresh spinner is stopped whichever way the load ends, including the
            // logout path below.
            if (activity.get().customerRefreshLayout.isRefreshing()) activity.get().customerRefreshLayout.setRefreshing(false);

            // データ取得に失敗した場合はログアウトさせる
            if ( ! result) {

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 全ボタンの有効/無効を選択状態に応じて切り替える
            activity.get().setUIStatus();

            // Posting to the list runs the font-size pass after the list has laid out its new
            // rows; before that, getChildAt would return old or null views.
            activity.get().customerList.post (new Runnable(){
                public void run () {

                    // リストの描画後に顧客名の文字サイズを合わせる
                    activity.get().setCustomerNameFontSize();
                }
            });

            // プログレスを非表示にする
            activity.get().customerLoadingLayout.setVisibility(View.INVISIBLE);

            // アラートとトーストを表示する
            activity.get().showToastMessage();
            activity.get().showAlertMessage();

            // Reached only when result is true; a failed load returns earlier and leads to logout.
            activity.get().isLoadingCustomerList = false;
        }
    }

    private static class ReloadHistoryListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Reloads today's operations with the history list hidden behind a loading layout;
         * setHistoryListUI decides whether the list or the empty text is shown.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public ReloadHistoryListTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // アクションバーやToastMessageを非表示にする
            activity.get().clearMessages();

            // リストを読み込み中表示にしておく
            activity.get().noHistoryTextView.setVisibility(View.INVISIBLE);
            // Both the list and the empty text are hidden while loading; setHistoryListUI shows
            // whichever fits the new data.
            activity.get().historyList.setVisibility(View.INVISIBLE);
            activity.get().historyLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 当日の履歴リストを取得する
                if ( ! activity.get().loadHistoryList()) return false;

            } catch (Exception e) {

                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // データ取得に失敗した場合はログアウトさせる
            if ( ! result) {

                // ログアウト確認メッセージを表示する
                activity.get().logoutWithAlertMessage();
                return;
            }

            // リストの読み込み中表示を非表示にする
            activity.get().historyLoadingLayout.setVisibility(View.INVISIBLE);

            // アラートとトーストを表示する
            activity.get().showToastMessage();
            activity.get().showAlertMessage();
        }
    }

    private static class LoadCustomerBranchForHistoryTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Fetches full branch data for the checked-in visit place and then opens the customer
         * history screen with it. A failure shows an alert and stays on this screen instead of
         * logging out.
         */
        private final WeakReference<S02_01_TopActivity> activity;

        public LoadCustomerBranchForHistoryTask(S02_01_TopActivity activity) {

            this.activity = new WeakReference<S02_01_TopActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

            // プログレスを表示する
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 支店支社データを取得する
                if ( ! activity.get().loadCustomerBranch()) return false;

            } catch (Exception e) {

                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            activity.get().hideProgress();

            // データの取得に失敗したときは、エラーメッセージを表示する
            if ( ! result) {

                // Unlike the other loaders, failure here, including the maintenance status 12,
                // only shows the alert.
                activity.get().showAlertMessage();
                return;
            }

            // 顧客の履歴画面に遷移する
            Intent intent = new Intent(activity.get(), S02_06_CustomerHistoryActivity.class);

            // 必要なデータを遷移先にセットする
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_DATA", (Serializable)activity.get().selectedCustomerData);
            // The same four extras as onHistoryButtonClicked uses in list mode, so the history
            // screen gets the same shape of data whichever way it is opened.
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_LABEL", (Serializable)activity.get().customerListLabel);
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_COMPANY_UUID", activity.get().selectedCustomerCompanyUUID);
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_BRANCH_UUID", activity.get().selectedCustomerBranchUUID);

            // 画面遷移する
            activity.get().startActivity(intent);
        }
    }

    /** イベント定義 */

    public void onGroupButtonClicked(View view) {

        // グループ画面に遷移する
        Intent intent = new Intent(this, S02_02_GroupActivity.class);
        // The group button is enabled only while on duty (switchAvailability), so this navigation
        // is reachable only then.
        startActivity(intent);

    }


    public void onVisitButtonClicked(View view) {

        // 訪問スケジュール画面に遷移する
        Intent intent = new Intent(this, S07_01_VisitScheduleMapActivity.class);
        startActivity(intent);
    }


    public void onNowButtonClicked(View view) {

        // 現在地送信する
        registerNowTask = new RegisterNowTask(this);
        // The Now button is likewise enabled only while on duty.
        registerNowTask.execute();
    }


    /**
     * Converts today's history into the report shape the map screen expects: each operation
     * becomes its own report, with the operation's fields under Start* or End* keys and Address
     * copied to ReportAddress.
     */
    public void onMapButtonClicked(View view) {


        // 当日報告一覧地図画面に遷移する
        Intent intent = new Intent(this, S02_04_MapActivity.class);

        // 履歴の各オペレーションを開始/終了オペレーションとして報告データに変換する
        List<Map<String, Object>> report_list = new ArrayList<Map<String, Object>>();

        // A null history list becomes an empty list, so the map screen then receives an empty
        // report list.
        for (Map<String, ? > historyItem : Util.nullToEmptyTypeList(this.historyListData)) {

            Map<String, Object> report = new HashMap<String, Object>(historyItem);

            int operationTypeID = Util.toNumber(historyItem.get("OperationType")).intValue();

            String operationUUID = Util.nullToBlank((String) historyItem.get("OperationUUID"));
            String operationName = Util.nullToBlank((String) historyItem.get("OperationName"));
            String operationExecutedAt = Util.nullToBlank((String) historyItem.get("ExecutedAt"));
            String operationExecutedAtTimeZone = Util.nullToBlank((String) historyItem.get("ExecutedAtTZ"));

            // 退勤・チェックアウトは終了オペレーション、それ以外は開始オペレーションとする
            if (operationTypeID == getResources().getInteger(R.integer.operation_type_working_finish) || operationTypeID == getResources().getInteger(R.integer.operation_type_end)) {

                // Working-finish and end (check-out) operations fill the End* keys; every other
                // operation type, including working start and now, fills Start*.
                report.put("EndOperationUUID", operationUUID);
                report.put("EndOperationType", operationTypeID);
                report.put("EndOperationName", operationName);
                report.put("EndOperationExecutedAt", operationExecutedAt);
                report.put("EndOperationExecutedAtTZ", operationExecutedAtTimeZone);

            } else {

                report.put("StartOperationUUID", operationUUID);
                report.put("StartOperationType", operationTypeID);
                report.put("StartOperationName", operationName);
                report.put("StartOperationExecutedAt", operationExecutedAt);
                report.put("StartOperationExecutedAtTZ", operationExecutedAtTimeZone);
            }

            // 住所
            report.put("ReportAddress", report.get("Address"));
            // Each report is a copy of the history map plus the new keys, so historyListData
            // itself is left unchanged.
            report_list.add(report);

        }

        // The list and label maps are cast to Serializable for the extras; the list is an
        // ArrayList of HashMaps.
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LIST", (Serializable)report_list);
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LABEL", (Serializable)this.historyListLabel);

        // 画面遷移する
        startActivity(intent);

    }


    /**
     * Resending is handled by resendData; when it completes, onResendFinished reloads the screen.
     */
    public void onResendButtonClicked(View view) {

        // 未送信データを再送する
        resendData();
    }


    /**
     * Toggles between list and address mode. Switching to address hides the list and geocodes the
     * current position; switching back hides the address and refetches customers. setUIStatus
     * disables the switch while checked in.
     */
    public void onCustomerAddressSwitchClicked(View view) {

        if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

            infoViewType = VIEW_TYPE_ADDRESS;

            // リストと中央のマークを非表示にする
            customerList.setVisibility(View.INVISIBLE);
            customerSelectImage.setVisibility(View.INVISIBLE);

            // 現在地の住所を取得する
            loadCurrentAddressTask = new LoadCurrentAddressTask(this);
            loadCurrentAddressTask.execute();

        } else if (infoViewType == VIEW_TYPE_ADDRESS) {

            // The customer list is refetched rather than reshown, because the user may have moved
            // while in address mode.
            infoViewType = VIEW_TYPE_CUSTOMER_LIST;


            // 住所を表示させないようにする
            addressTextView.setVisibility(View.INVISIBLE);

            // 顧客リストを再取得する
            reloadCustomerListTask = new ReloadCustomerListTask(this);
            reloadCustomerListTask.execute();

        }
    }


    /**
     * In list mode the selected row is already in memory, so the history screen opens at once; in
     * visit-place mode the branch data is fetched first. Address mode does nothing, and
     * setUIStatus keeps the button disabled there.
     */
    public void onHistoryButtonClicked(View view) {

        if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

            // 顧客の履歴画面に遷移する
            Intent intent = new Intent(this, S02_06_CustomerHistoryActivity.class);

            // 必要なデータを遷移先にセットする
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_DATA", (Serializable)selectedCustomerData);
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_LABEL", (Serializable)customerListLabel);
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
            intent.putExtra("com.jalnovan.android.CustomerHistoryActiviy.CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);

            // 画面遷移する
            startActivity(intent);

        } else if (infoViewType == VIEW_TYPE_VISITTING_PLACE) {

            // 選択している支店支社がない場合は処理を終了させる
            if (Util.nullToBlank(selectedCustomerBranchUUID).length() == 0) return;

            // 支店支社データを取得してから遷移する
            loadCustomerBranchForHistoryTask = new LoadCustomerBranchForHistoryTask(this);
            // LoadCustomerBranchForHistoryTask replaces selectedCustomerData and customerListLabel
            // with the fetched branch before opening the screen.
            loadCustomerBranchForHistoryTask.execute();

        }

    }


    /**
     * When the confirmation setting is on, the check-in starts only after OK; otherwise it starts
     * at once.
     */
    public void onCheckInButtonClicked(View view) {

        // 確認メッセージの設定が有効な場合は確認してからチェックインする
        if (CRMSystemPropertyUtil.getCurrentCheckInAlertSetting()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setCancelable(false);

            // Visit-place mode also uses the address message, filling it with selectedAddress.
            if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

                alertDialogBuilder.setMessage(String.format(getString(R.string.alert_checkin_customer), selectedCustomerCompanyName, selectedCustomerBranchName, selectedReportTypeName));

            } else {

                alertDialogBuilder.setMessage(String.format(getString(R.string.alert_checkin_address), selectedAddress, selectedReportTypeName));
            }

            alertDialogBuilder.setPositiveButton(getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // チェックイン処理を開始する
                    registerCheckInTask = new RegisterCheckInTask(S02_01_TopActivity.this);
                    registerCheckInTask.execute();
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            alertDialogBuilder.create().show();

        } else {

            // チェックイン処理を開始する
            registerCheckInTask = new RegisterCheckInTask(S02_01_TopActivity.this);
            registerCheckInTask.execute();
        }
    }


    /**
     * Check-out runs RegisterCheckOutTask, which only gets a location and opens the first
     * check-out screen; nothing is sent from here.
     */
    public void onCheckOutButtonClicked(View view) {

        // チェックアウト処理を開始する
        registerCheckOutTask = new RegisterCheckOutTask(this);
        registerCheckOutTask.execute();

    }


    /**
     * The drawer set up by initMenu(drawerLayout) is opened through showMenu.
     */
    public void onMenuButtonClicked(View view) {

        // メニューを開く
        showMenu();
    }


    // 再送ボタン長押し時の処理
    @Override
    public boolean onLongClick(View view) {

        // Only the resend button is registered for long clicks, in initUI; returning true consumes
        // the press so no click follows.
        if (view == resendButton) {

            // 未送信一覧画面に遷移する
            Intent intent = new Intent(this, S02_14_ResendReportListActivity.class);
            startActivity(intent);

            return true;
        }

        return false;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }


    // つまみに触れた場合の処理
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    // つまみを離した場合の処理
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Releases snap to the nearest end: progress 4 becomes 0 (off), and 5 or more becomes 10
        // (on).
        int position = seekBar.getProgress();
        if (position < 5) {

            // 退勤状態に戻す
            seekBar.setProgress(WORKING_STATUS_OFF);

        } else {

            // 出勤状態に切り替える
            seekBar.setProgress(WORKING_STATUS_ON);

        }

        // 出退勤状態が変わった場合は打刻する
        if (currentWorkingStatus != seekBar.getProgress()) {

            // On a change the UI is left as is and the punch is sent. RegisterWorkingStatusTask
            // calls this method again once currentWorkingStatus has been updated or restored, and
            // that call takes the branch below.
            registerWorkingStatusTask = new RegisterWorkingStatusTask(this);
            registerWorkingStatusTask.execute();
            return;

        }

        // 出退勤状態に応じたUIに変更する
        if (seekBar.getProgress() == WORKING_STATUS_ON) {

            // The thumb, the enabled buttons and the shared flag are changed together so they
            // always match currentWorkingStatus.
            seekBar.setThumb(workingOnImage);
            switchAvailability(WORKING_STATUS_ON);

            // トーストを表示する
            showToastMessage();

        } else {

            seekBar.setThumb(workingOffImage);
            switchAvailability(WORKING_STATUS_OFF);
        }

        // 出退勤状態を保存する
        currentWorkingStatus = seekBar.getProgress();

        // 出退勤状態をシステムプロパティに保存する
        CRMSystemPropertyUtil.setWorkingStatus(seekBar.getProgress() == WORKING_STATUS_ON);
    }


    // アクションリスト操作時処理
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // アクションリストが固定されている状態ではなにもしない
        if (shouldActionListFixed) return true;

        // ActionList自身かリスト要素の場合でそれぞれ処理を分岐する
        if (view == actionList) {

            // 指を離したら最も近い要素を中央に持ってくる
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                // Each action is one third of the strip's width. Child 0 is a blank view, with a
                // left margin of one third, so action k is child k+1.
                int scrollX = actionList.getScrollX();
                int rowWidth = view.getWidth() / VISIBLE_TEXT_IN_ACTION_LIST;

                // スクロール幅を要素の幅で割って四捨五入する
                float rowHalfRate = (float)scrollX / (float)rowWidth;
                // Example with a 360 px strip: rowWidth is 120, and a scrollX of 250 gives 2.08,
                // rounded to 2, which selects child 2 (the second action).
                int listRow = Math.round(rowHalfRate);

                // 先頭の空白要素は選択できないので1にする
                if (listRow == 0) listRow = 1;

                // A scrollX under half a row rounds to 0, which points at the blank child, so it
                // is raised to 1, the first action.
                LinearLayout linear = (LinearLayout)((ViewGroup) view).getChildAt(0); // HorizontalScrollViewの直下
                TextView textView = (TextView) linear.getChildAt(listRow);

                // Child 1 starts at x = 240 in the 360 px example, and scrolling to 240 − 120 =
                // 120 puts that action in the middle third of the strip.
                actionList.scrollTo(textView.getLeft() - textView.getWidth(), textView.getTop());
                saveSelectedAction(textView);
                return true;

            }

        } else {

            // タップされた要素を中央に持ってくる
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Consuming ACTION_DOWN is required for the view to receive the matching
                // ACTION_UP, where the tapped action is centred.
                return true;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                TextView textView = (TextView)view;
                actionList.scrollTo(textView.getLeft() - textView.getWidth(), textView.getTop());
                saveSelectedAction(textView);
                return true;

            }

        }

        // Other events are left to the scroll view, so normal dragging still works between DOWN
        // and UP.
        return false;

    }


    // リストの要素がクリックされた時
    @Override
    public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {

        // History rows open report detail only for start and end (check-in and check-out)
        // operations; other types do nothing on tap.
        if (adapterView == historyList) {

            int operationTypeId = Util.toNumber(historyListData.get(position).get("OperationType")).intValue();

            if (operationTypeId == getResources().getInteger(R.integer.operation_type_start) || operationTypeId == getResources().getInteger(R.integer.operation_type_end)) {

                // 報告詳細画面に遷移する
                String reportUUID = (String) historyListData.get(position).get("ReportUUID");
                Intent intent = new Intent(this, S02_05_ReportDetailActivity.class);
                intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
                startActivity(intent);

            }

        } else {

            // 空の行の場合は何もしない
            if (position >= customerListData.size()) return;

            // 選択状態にする
            adapterView.setSelection(position);
            // setSelection moves the tapped row to the top, and saveSelectedCustomer records it
            // for check-in and history.
            saveSelectedCustomer(position);

            // 選択した顧客名を大きくする
            TextView customerName = row.findViewById(R.id.top_customer_list_text_customer);
            // Only the tapped row is enlarged here; the other visible rows are reset by
            // setCustomerNameFontSize on the next scroll stop.
            setLargeCustomerName(customerName, position);

        }
    }


    @Override
    public void onScrollStateChanged(AbsListView listView, int state) {

        switch (state) {

            // スクロールが止まったら最も近い顧客を選択位置に合わせる
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                // When scrolling stops, the row that is mostly visible at the top becomes the
                // selection, so the list always snaps to a whole row.
                int firstVisibleCustomer = getFirstVisibleCustomerPosition();

                if (firstVisibleCustomer < Util.nullToEmptyList(customerListData).size()) {

                    listView.setSelection(firstVisibleCustomer);
                    saveSelectedCustomer(firstVisibleCustomer);

                // 最後の顧客より後ろの場合は最後の顧客を選択する
                } else {

                    // When the top row is a blank padding row, the selection steps back one row,
                    // to the last customer when the blank row is the first one.
                    listView.setSelection(firstVisibleCustomer - 1);
                    saveSelectedCustomer(firstVisibleCustomer - 1);

                }

                // Font sizes are recomputed after the snap, so the enlarged name follows the
                // selection.
                setCustomerNameFontSize();

                break;

        }
    }


    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }


    /**
     * Lays out the place area and enables the buttons. When checked in, it restores the action,
     * customer, visit place or address saved at check-in and locks the pickers. Otherwise it
     * enables check-in if a place is available and selects the first customer. It runs after every
     * customer or address load.
     */
    private void setUIStatus() {

        // 最後に取得した位置情報
        Location lastLocation = getLastKnownLocation();

        // Check-in state comes from CRMSystemPropertyUtil, so it outlives this screen and is
        // restored on every pass.
        if (CRMSystemPropertyUtil.isCheckedIn()){

            // チェックアウトボタンを有効化する
            Util.setEnabled(checkInButton, false);
            Util.setEnabled(checkOutButton, true);

            // 住所選択時に位置情報がなければチェックアウトできない
            if (infoViewType == VIEW_TYPE_ADDRESS && lastLocation == null) {
                Util.setEnabled(checkOutButton, false);
            }

            // チェックイン時のアクションを選択位置に合わせる
            selectedReportTypeID = CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", Integer.MIN_VALUE);
            selectedReportTypeName = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", "");
            // The strip is reset to 0 first and moved only when the saved ID is found. For action
            // i the offset is (i+1) × rowWidth; with a 120 px row, action 0 scrolls to 120 and
            // sits in the middle third.
            actionList.scrollTo(0, 0);

            for (int i = 0; i < actionListData.size(); i++) {

                if (Util.toNumber(actionListData.get(i).get("Id")).intValue() == selectedReportTypeID) {
                    actionList.scrollTo((i+1) * (actionList.getWidth() / VISIBLE_TEXT_IN_ACTION_LIST), 0);
                    selectedReportTypeName = (String)actionListData.get(i).get("Name");
                    break;
                }
            }

            // Locking makes onTouch consume every touch, so the action cannot change while checked
            // in.
            shouldActionListFixed = true;

            // チェックイン時の訪問地情報を取得する
            String baseCompanyUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", null);
            String baseCompanyName = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME", null);
            String baseBranchUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", null);
            String baseBranchName = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME", null);
            String baseAddress    = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_ADDRESS", null);
            String baseScheduleUUID     = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_SCHEDULE_UUID", null);

            // 訪問予定でチェックインしている場合
            if (Util.nullToBlank(baseScheduleUUID).length() > 0) {

                // A saved schedule UUID takes priority over a saved branch, since a schedule
                // check-in also stores the company and branch.
                selectedCustomerCompanyUUID = baseCompanyUUID;
                selectedCustomerCompanyName = baseCompanyName;
                selectedCustomerBranchUUID = baseBranchUUID;
                selectedCustomerBranchName = baseBranchName;

                // 訪問地を表示する
                visitPlaceTextView.setText(String.format(Locale.JAPAN, "%s\n%s\n%s", Util.nullToBlank(baseCompanyName), Util.nullToBlank(baseBranchName), Util.nullToBlank(baseAddress)));
                visitPlaceTextView.setVisibility(View.VISIBLE);

                // リストを全部非表示にしておく
                customerList.setVisibility(View.INVISIBLE);
                customerSelectImage.setVisibility(View.INVISIBLE);
                addressTextView.setVisibility(View.INVISIBLE);
                noDataTextView.setVisibility(View.INVISIBLE);

                infoViewType = VIEW_TYPE_VISITTING_PLACE;

            // 顧客を選択してチェックインしている場合
            } else if (baseBranchUUID != null && baseBranchUUID.length() > 0) {

                selectedCustomerCompanyUUID = baseCompanyUUID;
                selectedCustomerCompanyName = baseCompanyName;
                selectedCustomerBranchUUID = baseBranchUUID;
                selectedCustomerBranchName = baseBranchName;

                selectedCustomerData = null;

                if(customerListData != null && customerListData.size() > 0){

                    // The selection is first set to the first padding row, so when the saved
                    // branch is not in the list no real customer sits in the selection slot.
                    customerList.setSelection(customerListData.size());

                    for (int i = 0; i < customerListData.size(); i++ ) {

                        // The branch is matched by UUID; setCustomerListUI appends the saved
                        // branch when the search did not return it, so a match is normally found.
                        if (selectedCustomerBranchUUID.equals(customerListData.get(i).get("CustomerBranchUUID"))) {

                            customerList.setSelection(i);
                            selectedCustomerData = customerListData.get(i);
                            break;
                        }
                    }
                }

                customerList.setVisibility(View.VISIBLE);

                // 中心の画像を表示する
                customerSelectImage.setVisibility(View.VISIBLE);

                // 住所を非表示にする
                addressTextView.setVisibility(View.INVISIBLE);

                // 訪問地を非表示にする
                visitPlaceTextView.setVisibility(View.INVISIBLE);

                // 顧客なしは非表示にする
                noDataTextView.setVisibility(View.INVISIBLE);
                infoViewType = VIEW_TYPE_CUSTOMER_LIST;

            // 住所でチェックインしている場合
            } else {

                // Any check-in without a schedule or branch UUID is treated as an address
                // check-in, even when the saved address is empty.
                selectedAddress = baseAddress;

                if (selectedAddress != null && selectedAddress.length() > 0) {

                    addressTextView.setText(selectedAddress);
                    addressTextView.setVisibility(View.VISIBLE);
                    noDataTextView.setVisibility(View.INVISIBLE);

                } else {

                    noDataTextView.setText(R.string.top_text_no_address);
                    noDataTextView.setVisibility(View.VISIBLE);
                    addressTextView.setVisibility(View.INVISIBLE);

                }

                // リストを全部非表示にしておく
                customerList.setVisibility(View.INVISIBLE);
                customerSelectImage.setVisibility(View.INVISIBLE);
                visitPlaceTextView.setVisibility(View.INVISIBLE);

                infoViewType = VIEW_TYPE_ADDRESS;

            }

            // The list, the refresh gesture and the mode switch are disabled so the checked-in
            // place cannot be changed before check-out.
            customerList.setEnabled(false);
            customerRefreshLayout.setEnabled(false);
            Util.setEnabled(addressButton, false);

        } else {

            // チェックインボタンを有効化する
            Util.setEnabled(checkInButton, true);
            Util.setEnabled(checkOutButton, false);

            // 顧客リスト選択時に顧客がいなければチェックインできない
            if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {
                // With no customers in list mode there is nothing to check in to, so the button
                // stays disabled.
                if (customerListData == null || customerListData.size() == 0) {
                    Util.setEnabled(checkInButton, false);
                }
            }

            // 住所選択時に位置情報がなければチェックインできない
            if (infoViewType == VIEW_TYPE_ADDRESS && lastLocation == null) {
                Util.setEnabled(checkInButton, false);
            }

            // One row width puts the first action in the middle third, the same state
            // setActionListUI starts with, although selectedReportTypeID is not reset here.
            actionList.scrollTo(actionList.getWidth() / VISIBLE_TEXT_IN_ACTION_LIST, 0);
            shouldActionListFixed = false;

            if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

                if (customerListData != null && customerListData.size() > 0) {

                    // The first customer is the nearest one, since setCustomerListUI sorts by
                    // distance, so it becomes the default choice after each load.
                    saveSelectedCustomer(0);
                    customerList.setSelection(0);

                    customerList.setVisibility(View.VISIBLE);
                    customerSelectImage.setVisibility(View.VISIBLE);
                    noDataTextView.setVisibility(View.INVISIBLE);

                } else {

                    customerList.setVisibility(View.INVISIBLE);
                    customerSelectImage.setVisibility(View.INVISIBLE);
                    noDataTextView.setText(getString(R.string.top_text_no_customer));
                    noDataTextView.setVisibility(View.VISIBLE);
                }

                addressTextView.setVisibility(View.INVISIBLE);
                visitPlaceTextView.setVisibility(View.INVISIBLE);

            } else if (infoViewType == VIEW_TYPE_ADDRESS) {

                if (Util.nullToBlank(selectedAddress).length() > 0) {

                    addressTextView.setText(selectedAddress);
                    addressTextView.setVisibility(View.VISIBLE);
                    noDataTextView.setVisibility(View.INVISIBLE);

                } else {
                    addressTextView.setVisibility(View.INVISIBLE);
                    noDataTextView.setText(getString(R.string.top_text_no_address));
                    noDataTextView.setVisibility(View.VISIBLE);
                }

                customerList.setVisibility(View.INVISIBLE);
                customerSelectImage.setVisibility(View.INVISIBLE);
                visitPlaceTextView.setVisibility(View.INVISIBLE);
            }

            customerList.setEnabled(true);
            customerRefreshLayout.setEnabled(true);
            Util.setEnabled(addressButton, true);

        }

        // 顧客が選択できる場合のみ履歴ボタンを有効化する
        if (infoViewType == VIEW_TYPE_CUSTOMER_LIST && Util.nullToEmptyTypeList(this.customerListData).size() > 0) {

            // History is available for a chosen list customer or a visit place with a branch UUID;
            // in address mode it is always disabled.
            Util.setEnabled(historyButton, true);

        } else if (infoViewType == VIEW_TYPE_VISITTING_PLACE && Util.nullToBlank(selectedCustomerBranchUUID).length() > 0) {

            Util.setEnabled(historyButton, true);

        } else {

            Util.setEnabled(historyButton, false);
        }
    }


    /**
     * The parameter hides the field of the same name, so callers pass the state to apply rather
     * than the stored one.
     */
    private void switchAvailability(int currentWorkingStatus) {

        // 出退勤の状態に応じたUIに変更する
        if (currentWorkingStatus == WORKING_STATUS_ON) {

            // 位置情報が取れていなければ位置情報取得を開始する
            if(getCurrentLocation() == null) {
                // Location updates start only when there is no current fix, so existing
                // high-accuracy updates are not downgraded.
                startLocationService(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }

            // 出勤中用のボタンを有効化する
            Util.setEnabled(groupButton, true);
            Util.setEnabled(nowButton, true);
            Util.setEnabled(visitButton, true);
            mapButton.setEnabled(true);
            Util.setEnabled(resendButton, true);
            bottomLayout.setVisibility(View.VISIBLE);

        } else {

            // 読み込み中でなければ位置情報取得を終了させる
            if ( ! shouldKeepLocationService) stopLocationService();

            // Off-duty users lose the group, now, visit, map and resend buttons, and the bottom
            // area with check-in, check-out and actions is hidden.
            Util.setEnabled(groupButton, false);
            Util.setEnabled(nowButton, false);
            Util.setEnabled(visitButton, false);
            mapButton.setEnabled(false);
            Util.setEnabled(resendButton, false);
            bottomLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Text and visibility follow getResendOperationCount. Zero clears and hides the button;
     * otherwise the count is formatted into the resend label and fitted to the button.
     */
    private void updateResendButton() {

        int resendCount = getResendOperationCount();

        // 未送信データがない場合は再送ボタンを非表示とする
        if (resendCount == 0) {

            resendButton.setText("");
            resendButton.setVisibility(View.INVISIBLE);

        } else {

            // ボタンのタイトルを設定する
            String buttonText = String.format(getString(R.string.top_button_resend), resendCount);
            resendButton.setText(buttonText);
            resendButton.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, SMALL_FONT_SIZE_DP));
            // The small font size is set before fitting, so Util.setFitButtonText starts from the
            // same size each time.
            Util.setFitButtonText(buttonText, resendButton);
            resendButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * position must be a real customer index below customerListData.size(); callers skip or step
     * back from padding rows first. Null data is ignored.
     */
    private void saveSelectedCustomer(int position) {

        if (customerListData == null) return;

        // 選択した顧客データを保持する
        selectedCustomerCompanyUUID = (String) customerListData.get(position).get("CustomerCompanyUUID");
        selectedCustomerCompanyName = (String) customerListData.get(position).get("CustomerCompanyName");
        selectedCustomerBranchUUID = (String) customerListData.get(position).get("CustomerBranchUUID");
        selectedCustomerBranchName = (String) customerListData.get(position).get("CustomerBranchName");
        selectedCustomerData = customerListData.get(position);
        log("顧客：" + selectedCustomerCompanyName + "/" + selectedCustomerCompanyUUID);
        log("支店支社：" + selectedCustomerBranchName + "/" + selectedCustomerBranchUUID);
    }


    private void setCustomerNameFontSize () {

        // Enlarges the name in the selection slot and resets the other visible rows to normal
        // size. The slot is the first or the second visible child, depending on how far the top
        // row is scrolled off.
        int newCenterPosition = getFirstVisibleCustomerPosition();

        // 空の行の場合は何もしない
        if (newCenterPosition == Util.nullToEmptyList(customerListData).size()) return;

        // 一番上の行が選択位置の場合
        if (newCenterPosition == customerList.getFirstVisiblePosition()) {

            // Children are indexed from the first visible position, so child 0 is at adapter
            // position getFirstVisiblePosition().
            View selectedView;

            // 拡大
            selectedView = customerList.getChildAt(0);

            if (selectedView != null) {

                TextView selectedTextView = selectedView.findViewById(R.id.top_customer_list_text_customer);
                setLargeCustomerName(selectedTextView, customerList.getFirstVisiblePosition());
            }

            // 縮小
            for(int i = 1; i < VISIBLE_ROW_IN_CUSTOMER_LIST; i++){

                selectedView = customerList.getChildAt(i);

                if (selectedView != null) {

                    TextView selectedTextView = selectedView.findViewById(R.id.top_customer_list_text_customer);
                    setDefaultCustomerName(selectedTextView, customerList.getFirstVisiblePosition() + i);
                }
            }

        } else {

            // 次の行が選択位置の場合
            // 拡大
            View selectedView = customerList.getChildAt(1);

            // In this branch the top row is more than half hidden, so child 1 holds the selected
            // customer and child 0 is left as it is.
            if (selectedView != null) {

                TextView selectedTextView = selectedView.findViewById(R.id.top_customer_list_text_customer);
                setLargeCustomerName(selectedTextView, customerList.getFirstVisiblePosition() + 1);
            }

            // 縮小
            for(int i = 2; i < VISIBLE_ROW_IN_CUSTOMER_LIST; i++){

                selectedView = customerList.getChildAt(i);

                if (selectedView != null) {

                    TextView selectedTextView = selectedView.findViewById(R.id.top_customer_list_text_customer);
                    setDefaultCustomerName(selectedTextView, customerList.getFirstVisiblePosition() + i);
                }
            }
        }
    }


    // 選択中の顧客名を大きくする
    private void setLargeCustomerName (TextView textView, int position) {

        // The position indexes customerListData for the row's colour. A padding-row position
        // throws IndexOutOfBoundsException, and a bad hex value also throws; either way the text
        // falls back to white.
        textView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, LARGE_FONT_SIZE_DP));

        try {
            String hexColor = (String) customerListData.get(position).get("Color");
            int color = Util.getColorFromHexCode(hexColor);
            textView.setTextColor(color);
        } catch (Exception e) {

            textView.setTextColor(Color.WHITE);
        }
    }


    // 顧客名を標準サイズにする
    private void setDefaultCustomerName (TextView textView, int position) {

        textView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));

        try {
            String hexColor = (String) customerListData.get(position).get("Color");
            int color = Util.getColorFromHexCode(hexColor);
            textView.setTextColor(color);
        } catch (Exception e) {

            textView.setTextColor(Color.WHITE);
        }
    }


    // スクロール位置から選択位置にある顧客の位置を取得する
    private int getFirstVisibleCustomerPosition () {

        // Example with a 300 px list: rows are 100 px. At first visible position 2 with child 0's
        // top at −60, (200 − (−60)) % 100 = 60, which is over 50, so position 3 is returned; at
        // −30 it returns 2.
        if (customerList.getChildCount() == 0 ) {

            return 0;

        } else {

            // 行の高さ
            int heightOfRow = customerList.getHeight() / VISIBLE_ROW_IN_CUSTOMER_LIST;

            // 一番上の行の始まり位置
            int topOfRow = customerList.getFirstVisiblePosition() * heightOfRow;

            // 一番上のビューの上端座標
            int topOfFirstView = customerList.getChildAt(0).getTop();

            // 一番上の行がどれだけ隠れているか
            int firstVisibleNumber = (topOfRow - topOfFirstView) % heightOfRow;

            // 半分以上隠れていれば次の行とする
            if (firstVisibleNumber > (heightOfRow / 2)) {

                // An empty list returns 0, so callers on an empty list treat position 0 as the
                // selection.
                return customerList.getFirstVisiblePosition() + 1;

            } else {

                return customerList.getFirstVisiblePosition();

            }
        }

    }


    /**
     * The tag is the action map set in setActionListUI, so the blank leading view (with no tag)
     * must never reach this method.
     */
    private void saveSelectedAction(TextView textView) {

        @SuppressWarnings("unchecked")
        Map<String, ?> selectedAction = (Map<String, ?>)textView.getTag();
        selectedReportTypeID = Util.toNumber(selectedAction.get("Id")).intValue();
        selectedReportTypeName = (String) selectedAction.get("Name");
        log("アクション：" + selectedReportTypeID + "/" + selectedReportTypeName);
    }


    /**
     * A saved timeZoneList.dat makes the fetch happen once per installation; later loads only post
     * a progress step.
     */
    private boolean loadTimeZoneList() {

        if (CRMFileManager.unarchiveObjectFromFilesDir("timeZoneList.dat") != null) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        log("タイムゾーンリスト取得開始");

        int status = getTimeZoneList();

        if (status == 0) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        return false;

    }


    /**
     * Status codes shared by the get and send methods here: 0 success, 2 no network, 4 timeout
     * after retries, 6 JSON or state error, 7 no data, 9 other error or non-100 status, 12 HTTP
     * 503 (logout message). Every non-zero result sets a message first.
     */
    private int getTimeZoneList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_time_zone_list");
        Map<String, Object> parameters = new HashMap<>();

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（タイムゾーンリストを取得する）
        CRMJSONObject json = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (json.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // The loop retries only on socket timeouts, up to connection_retry_count more calls. With
        // a count of 3, at most 4 requests are made before status 4 is returned.
        if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                json = connectServer(registerObject);
            }

            if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        if (json.getError() != null && (json.getError().getClass() == JsonSyntaxException.class || json.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (json.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (json.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(json.getMsg());
            return 9;
        }

        // データがない場合はエラーにする
        if(json.getData() == null || json.getData().size() == 0) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        // タイムゾーンリストをファイルに保存する
        HashMap<String, CRMTimeZone> timeZoneList = new HashMap<>();

        // Entries are keyed by their TimeZone string, so a duplicate key in the response keeps the
        // last one.
        for (Map<String, ? > timeZone : Util.nullToEmptyTypeList(json.getData())) {

            CRMTimeZone currentTimeZone = new CRMTimeZone();

            currentTimeZone.setTimeZone((String)timeZone.get("TimeZone"));
            currentTimeZone.setUTCDiff(Util.toNumber(timeZone.get("UtcDiff"), 0f).floatValue());
            currentTimeZone.setTimeZoneName((String) timeZone.get("TimeZoneName"));
            currentTimeZone.setTimeZoneNameJP((String) timeZone.get("TimeZoneNameJP"));

            timeZoneList.put(currentTimeZone.getTimeZone(), currentTimeZone);
        }

        // After saving, the user's time zone defaults to default_time_zone when unset, and the
        // clock is recalculated with the new offset.
        CRMFileManager.archiveObjectToFilesDir(timeZoneList, "timeZoneList.dat");

        // タイムゾーンが未設定の場合は標準値を設定する
        if (CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_TIME_ZONE", "").length() == 0) CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_TIME_ZONE", getString(R.string.default_time_zone)).apply();

        // 設定したタイムゾーンに基づいて時刻を補正する
        clockFragment.setTimeDiff(CRMDateTimeUtil.getCurrentTimeZoneDiff());

        return 0;

    }


    /**
     * Labels are fetched once and cached in labelList.dat; on both the cached and fetched paths
     * MESSAGE_LABEL_UI lets setLabelUI restyle the buttons.
     */
    private boolean loadLabelList() {

        if (CRMFileManager.unarchiveObjectFromFilesDir("labelList.dat") != null) {

            callUIHandler(MESSAGE_LABEL_UI, null);
            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        log("ラベルリスト取得開始");

        int status = getLabelList();

        if (status == 0) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        return false;

    }


    private int getLabelList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_label_list");
        Map<String, Object> parameters = new HashMap<>();

        // 言語を設定する
        parameters.put("lang", CRMSystemPropertyUtil.getLanguage().toString());

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（ラベルリストを取得する）
        CRMJSONObject json = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (json.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                json = connectServer(registerObject);
            }

            if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        if (json.getError() != null && (json.getError().getClass() == JsonSyntaxException.class || json.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (json.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (json.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(json.getMsg());
            return 9;
        }

        // データがない場合はエラーにする
        if(json.getData() == null || json.getData().size() == 0) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        // Only the first data element is cached; it holds the label map read through
        // CRMSystemPropertyUtil.getLabelName.
        CRMFileManager.archiveObjectToFilesDir((Serializable) json.getData().get(0), "labelList.dat");

        // ラベルを更新する
        callUIHandler(MESSAGE_LABEL_UI, null);

        return 0;

    }

    /**
     * A label that is empty or equal to the default operation name keeps the image button. A
     * custom label replaces the button text and fits it to the button width.
     */
    private void setLabelUI() {


        // ラベルを取得する
        String checkInLabel = CRMSystemPropertyUtil.getLabelName("lbl_report_check_in");
        String checkOutLabel = CRMSystemPropertyUtil.getLabelName("lbl_report_check_out");

        // ラベルが取得できないか標準の名称の場合は画像のボタンにする
        if (Util.nullToBlank(checkInLabel).length() == 0 || checkInLabel.equals(getString(R.string.operation_type_name_start))) {

            checkInButton.setBackground(getResources().getDrawable(R.drawable.top_button_check_in));

        } else {

            // テキストサイズを更新する
            checkInButton.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
            Util.setFitButtonText(checkInLabel, checkInButton);

        }

        // ラベルが取得できないか標準の名称の場合は画像のボタンにする
        if (Util.nullToBlank(checkOutLabel).length() == 0 || checkOutLabel.equals(getString(R.string.operation_type_name_end))) {

            checkOutButton.setBackground(getResources().getDrawable(R.drawable.top_button_check_out));

        } else {

            // テキストサイズを更新する
            checkOutButton.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
            Util.setFitButtonText(checkOutLabel, checkOutButton);

        }

    }


    /**
     * The result is reset first, so a run that ends with status 2 or 7 offers no update. Statuses
     * 0, 2 and 7 all let LoadDataTask continue, because missing format updates are not fatal.
     */
    private boolean loadFormatList() {

        formatListForUpdate = null;

        log("フォーマットリスト取得開始");

        int status = getFormatList();

        if (status == 0 || status == 2 || status == 7) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        return false;

    }


    private int getFormatList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_report_format_list");
        Map<String, Object> parameters = new HashMap<>();

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（フォーマットリストを取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            return 9;
        }

        // フォーマットリストが空の場合は終了させる
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) return 7;

        // 更新が必要なフォーマットのみを抜き出しておく
        List<Map<String, ?>> formatListForUpdate = new ArrayList<>();

        // A format is selected when it is not stored locally, when the stored copy has no
        // UpdatedAt, or when the server's UpdatedAt is strictly later. Equal dates or an
        // unparsable server date are skipped.
        for (Map<String, ?> responseFormat : jsonObject.getData()) {

            Map<String, ?> currentFormat = CRMSystemPropertyUtil.getReportFormat((String) responseFormat.get("FormatUUID"));

            // まだ保持されてないフォーマットは追加
            if (currentFormat == null) {

                formatListForUpdate.add(responseFormat);
                continue;
            }

            // サーバーと保存済みのフォーマットの最終更新日時を取得する
            Date updatedAt = CRMDateTimeUtil.getDateTimeFromString((String) responseFormat.get("UpdatedAt"));
            Date storedUpdatedAt = CRMDateTimeUtil.getDateTimeFromString((String) currentFormat.get("UpdatedAt"));

            // 保存済みの日時がないか、サーバー側が更新されている場合は追加
            if (storedUpdatedAt == null || (updatedAt != null && updatedAt.after(storedUpdatedAt))) {

                formatListForUpdate.add(responseFormat);
            }
        }

        this.formatListForUpdate = formatListForUpdate;

        return 0;

    }


    /**
     * The dialog cannot be dismissed by tapping outside; OK starts UpdateFormatListTask and Cancel
     * leaves formats as they are until the next LoadDataTask.
     */
    private void confirmUpdateFormatList() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.top_confirm_update_format_list);

        alertDialogBuilder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                updateFormatListTask = new UpdateFormatListTask(S02_01_TopActivity.this);
                updateFormatListTask.execute();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialogBuilder.create().show();

    }


    /**
     * Merges in order. With local [A, B, C] and updates [B', D], the result is [A, B', C, D]:
     * matching local entries are replaced in place and new server entries are appended. Always
     * returns true.
     */
    private boolean updateFormatList() {

        // 更新するフォーマットにメタ情報を付与する
        List<Map<String, ?>> intermediateFormatList = new ArrayList<>();

        for (Map<String, ?> item : Util.nullToEmptyTypeList(this.formatListForUpdate)) {

            // Each updated format is copied and gets its meta info under "label"; that map is
            // empty when the meta request failed.
            Map<String, Object> newFormat = new HashMap<>(item);
            Map<String, ?> label = getReportMetaInfo((String) item.get("FormatUUID"));
            newFormat.put("label", label);
            intermediateFormatList.add(newFormat);
        }

        // 保存済みのフォーマットリストに反映する
        List<Map<String, ?>> formatList = new ArrayList<>();

        for (Map<String, ?> localFormat : Util.nullToEmptyTypeList(CRMSystemPropertyUtil.getReportFormatList())) {

            String localFormatUUID = (String) localFormat.get("FormatUUID");
            Map<String, ?> removedFormat = null;

            for (Map<String, ?> serverFormat : intermediateFormatList) {

                String serverFormatUUID = (String) serverFormat.get("FormatUUID");

                // A null local FormatUUID becomes "" and matches no server entry, so such local
                // formats are kept unchanged.
                if (Util.nullToBlank(localFormatUUID).equals(serverFormatUUID)) {

                    removedFormat = serverFormat;
                    break;
                }
            }

            // 更新がある場合は最新のフォーマットを保存し、キューから削除
            if (removedFormat != null) {

                formatList.add(removedFormat);
                intermediateFormatList.remove(removedFormat);

            } else {

                // 更新がない場合はローカルフォーマットを保存
                formatList.add(localFormat);
            }
        }

        // 残りのサーバーフォーマットを保存
        formatList.addAll(intermediateFormatList);

        // The merged list replaces formatList.dat as a whole.
        CRMFileManager.archiveObjectToFilesDir((Serializable) formatList, "formatList.dat");

        return true;

    }


    /**
     * Returns an empty map on any failure (blank UUID, no network, 503, timeout, parse error or
     * bad status) instead of failing the update, and sets no alert.
     */
    private Map<String, ?> getReportMetaInfo(String formatUUID) {

        if (Util.nullToBlank(formatUUID).length() == 0) return new HashMap<>();

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) return new HashMap<>();

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_report_meta_info");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("format_uuid", formatUUID);

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（メタ情報を取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // エラーが発生している場合は空のマップを返す
        if (jsonObject.getHTTPStatusCode() == 503) return new HashMap<>();

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                return new HashMap<>();
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            return new HashMap<>();
        }

        if (jsonObject.getError() != null) return new HashMap<>();

        // サーバー応答が正常でない場合は空のマップを返す
        if (jsonObject.getStatus() != 100) return new HashMap<>();

        // メタ情報がない場合は空のマップを返す
        if(jsonObject.getLabel() == null || jsonObject.getLabel().size() == 0) return new HashMap<>();

        return jsonObject.getLabel();
    }


    /**
     * Once the status has been fetched, it is not fetched again for the life of this activity; the
     * slider then keeps its local state.
     */
    private boolean loadWorkingStatus() {

        // 既に完了済みの場合
        if (this.hasWorkingStatusLoaded) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        log("出退勤ステータス取得開始");

        int status = getWorkingStatus();

        if (status == 0) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            hasWorkingStatusLoaded = true;
            return true;
        }

        return false;

    }


    /**
     * Calls ws_get_last_work_condition with no parameters and passes the first data row to
     * setWorkingUI through MESSAGE_WORKING_STATUS.
     */
    private int getWorkingStatus() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_last_work_condition");
        Map<String, Object> parameters = new HashMap<>();

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（出退勤状態を取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            return 9;
        }

        // データがない場合はエラーにする
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        // 出退勤UIを更新させる
        callUIHandler(MESSAGE_WORKING_STATUS, jsonObject);

        return 0;


    }

    /**
     * On duty means a non-empty StartWorkOperationUUID with no FinishWorkOperationUUID. Both the
     * field and the slider are set before onStopTrackingTouch, so it sees no change and only
     * updates the UI.
     */
    private void setWorkingUI(CRMJSONObject jsonObject) {

        // 出退勤の状態に応じて出退勤スライダーの状態を切り替える
        Map<String, ?> workingData = jsonObject.getData().get(0);
        String startWorkOperationUUID = (String) workingData.get("StartWorkOperationUUID");
        String finishWorkOperationUUID = (String) workingData.get("FinishWorkOperationUUID");

        if (startWorkOperationUUID != null && startWorkOperationUUID.length() != 0 && (finishWorkOperationUUID == null || finishWorkOperationUUID.length() <= 0)) {

            // 出勤状態に切り替える
            currentWorkingStatus = WORKING_STATUS_ON;
            workingSeekBar.setProgress(WORKING_STATUS_ON);

        } else {

            // 退勤状態に戻す
            currentWorkingStatus = WORKING_STATUS_OFF;
            workingSeekBar.setProgress(WORKING_STATUS_OFF);
        }

        // UIを更新させる
        onStopTrackingTouch(workingSeekBar);

    }


    /**
     * The selection is reset before the fetch, so a failed first load leaves ID 0 and an empty
     * name.
     */
    private boolean loadActionList() {

        // 既に完了済みの場合
        if (this.hasActionListLoaded) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            return true;
        }

        actionListData = null;
        selectedReportTypeID = 0;
        selectedReportTypeName = "";

        log("アクションリスト取得開始");

        int status = getActionList();

        if (status == 0) {

            callUIHandler(MESSAGE_PROGRESS_BAR, null);
            hasActionListLoaded = true;
            return true;
        }

        return false;

    }


    /**
     * The list is also cached to actionList.dat before the UI builds the strip.
     */
    private int getActionList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_report_type_list");
        Map<String, Object> parameters = new HashMap<>();

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（アクションリストを取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(getString(R.string.communication_error_logout));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            return 9;
        }

        // データがない場合はエラーにする
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_logout));
            return 7;
        }

        // アクションリストを保存する
        CRMFileManager.archiveObjectToFilesDir((Serializable)jsonObject.getData(), "actionList.dat");

        // アクションリストUIを更新させる
        callUIHandler(MESSAGE_ACTION_LIST, jsonObject);

        return 0;


    }

    /**
     * Sorts the actions by Sort_Order, selects the first one, and builds the strip so each action
     * is one third of its width, with a blank row on each side so the first and last actions can
     * be centred.
     */
    private void setActionListUI(CRMJSONObject jsonObject) {

        // アクションリストを保持する
        List<Map<String, ?>> responseActionList = Util.nullToEmptyTypeList(jsonObject.getData());

        // アクションリストを表示順にソートする
        Collections.sort(responseActionList, new Comparator<Map<String, ?>>() {

            public int compare(Map<String, ?> item1, Map<String, ?> item2) {

                // Util.toNumber converts each Sort_Order before the integer comparison, and
                // Integer.compare keeps the sort free of subtraction overflow.
                return Integer.compare(Util.toNumber(item1.get("Sort_Order")).intValue(), Util.toNumber(item2.get("Sort_Order")).intValue());
            }

        });

        actionListData = responseActionList;

        // 一番目の要素を選択状態にする
        selectedReportTypeID = Util.toNumber(actionListData.get(0).get("Id")).intValue();
        // get(0) relies on a non-empty list; getActionList returns 7 without posting this message
        // when the data is empty.
        selectedReportTypeName = (String)actionListData.get(0).get("Name");

        // 要素を並べるレイアウトを追加する
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        // The layout is added on every call; repeated calls would add another row of actions, but
        // loadActionList posts this only on its first success.
        actionList.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 先頭の要素も中央に表示できるように空白の要素を追加しておく
        int rowWidth = actionList.getWidth() / VISIBLE_TEXT_IN_ACTION_LIST;

        TextView blankTextView = new TextView(this);

        LinearLayout.LayoutParams blankTextViewLayoutParams = new LinearLayout.LayoutParams(rowWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        // With a 360 px strip, rowWidth is 120: the blank view has a 120 px left margin and is 120
        // px wide, so the first action starts at 240 and centres when scrolled to 120.
        blankTextViewLayoutParams.setMargins(rowWidth, 0, 0, 0);
        blankTextView.setLayoutParams(blankTextViewLayoutParams);

        linearLayout.addView(blankTextView);

        for (int i = 0; i < responseActionList.size(); i++) {

            TextView textView = new TextView(this);

            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(rowWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setText((String) responseActionList.get(i).get("Name"));
            textView.setTextColor(Util.getColor(R.color.white));
            textView.setTextSize(Util.getTextSizeForDevice(BASE_LAYOUT_DP_WIDTH, NORMAL_FONT_SIZE_DP));
            textView.setGravity(Gravity.CENTER);

            if(i == responseActionList.size() - 1) {

                // 最後の要素も中央に表示できるように右に余白を追加しておく
                textViewLayoutParams.setMargins(0, 0, rowWidth, 0);
                // The last action gets a right margin of one row, so it can also be scrolled into
                // the middle third.
                textView.setLayoutParams(textViewLayoutParams);

            } else {

                textViewLayoutParams.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(textViewLayoutParams);
            }

            // アクションのデータを保持する
            textView.setTag(responseActionList.get(i));

            // イベントハンドラ登録する
            textView.setOnTouchListener(this);

            // Each action's touch goes to onTouch, which centres it on ACTION_UP and records it
            // through saveSelectedAction.
            linearLayout.addView(textView);
        }


    }


    /**
     * Off duty, nothing is fetched and the list keeps its last state. Statuses 0, 2, 4, 6, 7, 8
     * and 10 still count as success, so only 9 and 12 lead to logout.
     */
    private boolean loadHistoryList() {

        if (currentWorkingStatus == WORKING_STATUS_OFF) {

            // 退勤中のユーザーにロードは必要ない
            return true;
        }

        log("当日報告履歴取得開始");

        int status = getHistoryList();

        if (status == 0 || status == 4 || status == 2 || status == 6 || status == 7 || status == 8 || status == 10) {

            return true;
        }

        return false;

    }


    /**
     * Adds status 8 for a code-1 message or an over-limit response, and 10 for HTTP-level status
     * 500 with code 1. Results with data, including code-1 and over-limit ones, are still passed
     * to the UI.
     */
    private int getHistoryList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_operation_list_today");
        Map<String, Object> parameters = new HashMap<>();

        // API接続用パラメータをセットする
        registerObject.setRequestParams(parameters);

        // 送信する（当日の履歴リストを取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_history));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_history));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());

            // Status 500 with code 1 returns 10, which loadHistoryList accepts, so the message is
            // shown without logging out.
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // サーバーからメッセージ付きで返却された場合
        if (jsonObject.getCode() == 1) {

            // トーストで表示する
            setToastMessage(jsonObject.getMsg());

            // 履歴リストUIを更新させる
            callUIHandler(MESSAGE_HISTORY_LIST, jsonObject);
            // Code 1 means the server sent a message with the data; it is shown as a toast and the
            // rows are still displayed.
            return 8;
        }

        // 最大件数を超える場合
        if (jsonObject.getData() != null && jsonObject.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {

            // 件数超過のメッセージをトーストで表示する
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.top_error_history), getResources().getInteger(R.integer.max_response_row_number)));

            // 履歴リストUIを更新させる
            callUIHandler(MESSAGE_HISTORY_LIST, jsonObject);
            // setHistoryListUI cuts the rows to max_response_row_number, so the toast explains why
            // some are missing.
            return 8;
        }

        // データがない場合
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            // 履歴リストUIを更新させる
            callUIHandler(MESSAGE_HISTORY_LIST, jsonObject);
            return 7;
        }

        // 履歴リストUIを更新させる
        callUIHandler(MESSAGE_HISTORY_LIST, jsonObject);

        return 0;


    }

    /**
     * Rows that are null or empty are skipped, and the list stops at max_response_row_number. An
     * empty result shows the no-history text instead of the list.
     */
    private void setHistoryListUI(CRMJSONObject jsonObject) {

        historyListData = new ArrayList<>();
        historyListLabel = jsonObject.getLabel();

        for (Map<String, ? > item : Util.nullToEmptyTypeList(jsonObject.getData())) {

            // 空のデータはスキップする
            if(item == null || item.size() == 0) continue;

            // The limit check follows the add, so exactly max_response_row_number rows are kept;
            // with a limit of 100, row 100 is added and the loop then stops.
            historyListData.add(item);

            // 最大表示件数に制限する
            if (historyListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) break;
        }

        if (historyListData.size() == 0) {

            noHistoryTextView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.INVISIBLE);

            // データを更新する
            historyListAdapter.notifyDataSetChanged();

        } else {

            noHistoryTextView.setVisibility(View.INVISIBLE);

            // データを更新する
            historyListAdapter.notifyDataSetChanged();

            // リストを再表示する
            historyList.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Nothing is fetched while off duty or outside list mode, which returns true without touching
     * the list; the same statuses as loadHistoryList are accepted.
     */
    private boolean loadCustomerList() {

        if (currentWorkingStatus == WORKING_STATUS_OFF) {

            // 退勤中のユーザーにロードは必要ない
            return true;
        }

        // 顧客リスト選択時以外はロードしない
        if (infoViewType != VIEW_TYPE_CUSTOMER_LIST) {

            return true;
        }

        log("顧客リスト取得開始");

        int status = getCustomerList();

        if (status == 0 || status == 4 || status == 2 || status == 6 || status == 7 || status == 8 || status == 10) {

            return true;
        }

        return false;

    }


    /**
     * Builds a bounding box around the last known location and fetches up to one more than the
     * maximum number of customers, so an over-limit result can be detected. With no location, an
     * empty list is shown and 7 is returned.
     */
    private int getCustomerList() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_customer_branch_list");
        Map<String, Object> parameters = new HashMap<>();


        // 現在地を取得する
        Location location = getLastKnownLocation();

        // 現在地がない場合は空のリストを表示する
        if (location == null) {

            // An empty CRMJSONObject makes setCustomerListUI show the no-customer text; the
            // reference coordinates are not stored, so the next location fix triggers a reload.
            callUIHandler(MESSAGE_CUSTOMER_LIST, new CRMJSONObject());
            return 7;
        }

        // 顧客リストを取得/更新した位置を保存する
        this.lastCustomerLoadingCoordinate = location;
        // Both reference points move to the search centre, so distances in the location callback
        // are measured from here.
        this.lastCustomerUpdatedCoordinate = location;

        // 現在地を基に検索範囲を決める
        float currentCustomerRange = CRMSystemPropertyUtil.getCurrentCustomerRange() * 1000;
        // The range setting is multiplied by 1000 and applied in both directions, giving opposite
        // corners of the search box.
        Location maxLocation = CRMGMapManager.getSearchLocation(location, currentCustomerRange);
        Location minLocation = CRMGMapManager.getSearchLocation(location, currentCustomerRange * -1);

        // API接続用パラメータをセットする
        parameters.put("max_lat", String.valueOf(maxLocation.getLatitude()));
        parameters.put("max_lng", String.valueOf(maxLocation.getLongitude()));
        parameters.put("min_lat", String.valueOf(minLocation.getLatitude()));
        parameters.put("min_lng", String.valueOf(minLocation.getLongitude()));

        // 件数超過の判定用に+1件まで取得する
        parameters.put("limit", String.valueOf(CRMSystemPropertyUtil.getCustomerMaxNumber() + 1));

        // Example: with a maximum of 50, limit 51 is sent; a 51-row response returns 8 with a
        // toast, and setCustomerListUI keeps 50 rows.
        registerObject.setRequestParams(parameters);

        // 送信する（顧客リストを取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());

            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // サーバーからメッセージ付きで返却された場合
        if (jsonObject.getCode() == 1) {

            // トーストで表示する
            setToastMessage(jsonObject.getMsg());

            // 顧客リストUIを更新させる
            callUIHandler(MESSAGE_CUSTOMER_LIST, jsonObject);
            return 8;
        }

        // 最大件数を超える場合
        if (jsonObject.getData() != null && jsonObject.getData().size() > CRMSystemPropertyUtil.getCustomerMaxNumber()) {

            // 件数超過のメッセージをトーストで表示する
            setToastMessage(String.format(getString(R.string.toast_warning_excess_data), getString(R.string.top_error_customer), CRMSystemPropertyUtil.getCustomerMaxNumber()));

            // 顧客リストUIを更新させる
            callUIHandler(MESSAGE_CUSTOMER_LIST, jsonObject);
            // Over-limit data is still shown; the cut to the maximum happens in setCustomerListUI.
            return 8;
        }

        // データがない場合
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            // 顧客リストUIを更新させる
            callUIHandler(MESSAGE_CUSTOMER_LIST, jsonObject);
            return 7;
        }

        // 顧客リストUIを更新させる
        callUIHandler(MESSAGE_CUSTOMER_LIST, jsonObject);

        return 0;


    }

    /**
     * Copies each row with its distance from the last known location, caps the count, adds the
     * checked-in branch when the search did not return it, and sorts by distance before refreshing
     * the adapter.
     */
    private void setCustomerListUI(CRMJSONObject jsonObject) {

        // 現在の位置を取得する
        Location userLocation = getLastKnownLocation();
        // One Location object is reused for every row; distanceTo reads it before the next row
        // overwrites it.
        Location customerLocation = new Location("");

        customerListData = new ArrayList<>();
        customerListLabel = jsonObject.getLabel();

        for (Map<String, ? > item : Util.nullToEmptyTypeList(jsonObject.getData())) {

            // 空のデータはスキップする
            if(item == null || item.size() <= 0) continue;

            Map<String, Object> modifiedItem = new HashMap<>(item);

            // 現在地からの距離を追加する
            try {

                customerLocation.setLatitude(Util.toNumber(item.get("Lat"), 0f).floatValue());
                customerLocation.setLongitude(Util.toNumber(item.get("Lng"), 0f).floatValue());

                // When userLocation is null, distanceTo throws and the catch below stores the
                // unknown-distance sentinel, so rows still show, without a distance.
                modifiedItem.put(MAP_KEY_CUSTOMER_DISTANCE, userLocation.distanceTo(customerLocation));

            } catch (Exception e) {

                // 距離が計算できない場合は不明とする
                modifiedItem.put(MAP_KEY_CUSTOMER_DISTANCE, MAP_VALUE_CUSTOMER_DISTANCE_UNKNOWN);
            }

            // Rows are added until the count reaches getCustomerMaxNumber, which drops the extra
            // row requested for over-limit detection.
            customerListData.add(modifiedItem);

            // 最大件数に制限する
            if (customerListData.size() >= CRMSystemPropertyUtil.getCustomerMaxNumber()) break;
        }

        // チェックイン中の支店支社がリストに含まれていなければ保存済みのデータを追加する
        String branchUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", null);

        // When a branch is checked in, it must stay in the list so setUIStatus can select it, even
        // after the user has moved away.
        if (branchUUID != null && branchUUID.length() > 0) {

            // リスト上を検索する
            int index = -1;
            int count = 0;

            for (Map<String, ?> item : Util.nullToEmptyTypeList(customerListData)) {

                if (branchUUID.equals(item.get("CustomerBranchUUID"))) {

                    index = count;
                    break;

                } else {

                    count++;
                }
            }

            // 見つからない場合は保存済みのJSONデータをデコードする
            if (index < 0) {

                String branchDataJsonString = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA", null);

                if (branchDataJsonString != null) {

                    // The saved JSON is copied into a mutable map so the distance key can be added
                    // like the other rows.
                    Map<String, Object> branchData = new HashMap<>(Util.convertJsonToMap(branchDataJsonString));

                    try {

                        customerLocation.setLatitude(Util.toNumber(branchData.get("Lat"), 0f).floatValue());
                        customerLocation.setLongitude(Util.toNumber(branchData.get("Lng"), 0f).floatValue());

                        branchData.put(MAP_KEY_CUSTOMER_DISTANCE, userLocation.distanceTo(customerLocation));

                    } catch (Exception e) {

                        // 距離が計算できない場合は不明とする
                        branchData.put(MAP_KEY_CUSTOMER_DISTANCE, MAP_VALUE_CUSTOMER_DISTANCE_UNKNOWN);
                    }

                    // The appended branch can take the list one row past the maximum, so the
                    // checked-in branch is never dropped.
                    customerListData.add(branchData);
                }
            }
        }


        // 顧客リストを距離順にソートする
        Collections.sort(customerListData, new Comparator<Map<String, ?>>() {

            // Ascending distance; equal values return 0 so their order is left as it is.
            public int compare(Map<String, ?> item1, Map<String, ?> item2) {

                if (((Number) item1.get(MAP_KEY_CUSTOMER_DISTANCE)).floatValue() == ((Number) item2.get(MAP_KEY_CUSTOMER_DISTANCE)).floatValue()) return 0;

                return ((Number) item1.get(MAP_KEY_CUSTOMER_DISTANCE)).floatValue() < ((Number) item2.get(MAP_KEY_CUSTOMER_DISTANCE)).floatValue() ? -1 : 1;
            }

        });

        // Both branches notify the adapter, so its count always follows the new list, whether it
        // is empty or not.
        if (customerListData.size() == 0) {

            noDataTextView.setText(getString(R.string.top_text_no_customer));
            noDataTextView.setVisibility(View.VISIBLE);

            customerSelectImage.setVisibility(View.INVISIBLE);
            customerList.setVisibility(View.INVISIBLE);

            // データを更新する
            customerListAdapter.notifyDataSetChanged();

        } else {

            noDataTextView.setVisibility(View.INVISIBLE);

            // データを更新する
            customerListAdapter.notifyDataSetChanged();

            // 中央画像を表示する
            customerSelectImage.setVisibility(View.VISIBLE);

            // リストを再表示する
            customerList.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Status handling: 0 drops the saved operation. 3 and 10 cancel and drop it. 2, 4, 5, 6 and 7
     * keep it and ask to resend, also setting cancel so a No restores the slider. 12 keeps it and
     * logs out, and any other status drops it and logs out.
     */
    private boolean uploadWorkingStatus() {

        log("出退勤ステータス更新開始");

        int status = sendWorkingStatus();

        if (status == 0) {

            // 成功した場合は再送データを削除する
            removeLastResendOperation();
            return true;

        } else if (status == 3 || status == 10) {

            // 位置情報が取得できないなどの場合は打刻をキャンセルする
            shouldCancelOperation = true;

            // 打刻は失敗しているので、再送データは不要
            removeLastResendOperation();
            return true;

        } else if (status == 5 || status == 2 || status == 4 || status == 6 || status == 7) {

            // 送信が完了していない可能性がある場合は再送を確認する
            shouldConfirmResend = true;
            // Setting cancel as well only matters if the dialog is answered No;
            // RegisterWorkingStatusTask tests the resend flag first.
            shouldCancelOperation = true;

            return true;

        } else if (status == 12) {

            // Maintenance (12) keeps the saved operation, so it can be resent after logging in
            // again.
            return false;

        } else {

            // エラーの場合は再送データを削除する
            removeLastResendOperation();

            return false;
        }

    }


    /**
     * Chooses start or finish from the slider, needs a current fix, geocodes it, and saves the
     * operation before any send, so anything interrupted can be resent. Status 5 (no address)
     * stops before the network is used.
     */
    private int sendWorkingStatus() {

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey(workingSeekBar.getProgress() == WORKING_STATUS_ON ? "ws_start_work_operation" : "ws_finish_work_operation");

        Location location = getCurrentLocation();

        // 位置情報が取得できない場合はエラーにする
        if (location == null) {

            // 位置情報が取得できませんエラーを表示する
            setAlertMessage(getString(R.string.communication_error_location));
            // The operation is saved even without a location, but uploadWorkingStatus removes it
            // again for status 3.
            saveResendOperation(registerObject);

            return 3;

        }

        // 住所を取得する
        String address = CRMGMapManager.getCurrentAddress(location);

        // 現在の日時を取得する
        Date currentDate = new Date();

        // オペレーション名
        String operationName = workingSeekBar.getProgress() == WORKING_STATUS_ON ? CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_working_start)) : CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_working_finish));

        // 送信パラメータを設定する
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("operation_date", CRMDateTimeUtil.getDateTimeString(currentDate));
        parameters.put("operation_address", Util.nullToBlank(address));
        parameters.put("operation_lat", Double.toString(location.getLatitude()));
        parameters.put("operation_lng", Double.toString(location.getLongitude()));
        parameters.put("operation_msec", Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
        // search_date is the same instant converted into the user's time zone, while
        // operation_date is the raw current Date.
        parameters.put("search_date", CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(currentDate, CRMDateTimeUtil.getCurrentTimeZoneString())));

        registerObject.setRequestParams(parameters);
        // The register* fields describe the operation in the pending list and when it is resent;
        // they are set before saveResendOperation so the saved copy includes them.
        registerObject.setRegisterUTCDate(currentDate);
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        registerObject.setRegisterOperationName(operationName);
        registerObject.setRegisterLocation(location);
        registerObject.setRegisterAddress(address);

        // 送信前に保存する
        saveResendOperation(registerObject);

        // 住所が存在しない場合は再送を確認する
        if (address == null || address.length() == 0) {

            // A missing address keeps the saved operation and asks to resend rather than sending
            // an operation without one.
            return 5;
        }

        // ネットワークが使えない場合は処理を終了させる
        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            return 2;
        }

        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // Unlike the load methods, timeout and parse failures here set no alert; the
                // resend dialog covers them instead.
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // データがない場合
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            return 7;
        }

        return 0;

    }


    /**
     * Maps statuses the same way as uploadWorkingStatus, except that retryable statuses only ask
     * to resend. A Now punch changes nothing locally, so there is nothing to cancel.
     */
    private boolean uploadNow() {

        log("現在地送信開始");

        int status = sendNow();

        if (status == 0) {

            // 成功した場合は再送データを削除する
            removeLastResendOperation();
            return true;

        } else if (status == 3 || status == 10) {

            // 位置情報が取得できないなどの場合は打刻をキャンセルする
            shouldCancelOperation = true;

            // 打刻は失敗しているので、再送データは不要
            removeLastResendOperation();
            return true;

        } else if (status == 5 || status == 2 || status == 4 || status == 6 || status == 7) {

            // 送信が完了していない可能性がある場合は再送を確認する
            shouldConfirmResend = true;

            return true;

        } else if (status == 12) {

            return false;

        } else {

            // エラーの場合は再送データを削除する
            removeLastResendOperation();

            return false;
        }

    }


    /**
     * Falls back to the last known location when there is no current fix and marks it with
     * location_inaccuracy_flag = 1. Only when both are missing does it return 3.
     */
    private int sendNow() {

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_single_operation");

        // 現在地が取れない場合は最後に取得した位置情報を使う
        Location location = getCurrentLocation();
        int locationAccuracyFlag = 0;

        if (location == null) {

            location = getLastKnownLocation();

            // 位置情報が取れなければエラーにする
            if(location == null) {

                // 位置情報が取得できませんエラーを表示する
                setAlertMessage(getString(R.string.communication_error_location));
                saveResendOperation(registerObject);

                return 3;

            // 位置情報が不正確であることを保持しておく
            } else {

                // The flag only records which location source was used; the fallback location is
                // sent like any other.
                locationAccuracyFlag = 1;
            }

        }

        // 住所を取得する
        String address = CRMGMapManager.getCurrentAddress(location);

        // 現在の日時を取得する
        Date currentDate = new Date();

        // 送信パラメータを設定する
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("operation_date", CRMDateTimeUtil.getDateTimeString(currentDate));
        parameters.put("operation_address", Util.nullToBlank(address));
        parameters.put("operation_lat", Double.toString(location.getLatitude()));
        parameters.put("operation_lng", Double.toString(location.getLongitude()));
        parameters.put("operation_type", Integer.toString(getResources().getInteger(R.integer.operation_type_now)));
        parameters.put("operation_msec", Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
        parameters.put("search_date", CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(currentDate, CRMDateTimeUtil.getCurrentTimeZoneString())));

        // 位置情報が不正確かどうか
        parameters.put("location_inaccuracy_flag", locationAccuracyFlag != 0 ? Integer.toString(1) : Integer.toString(0));

        // Request parameters and the register* details are set before saving, so the queued copy
        // can be resent exactly as built.
        registerObject.setRequestParams(parameters);
        registerObject.setRegisterUTCDate(currentDate);
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());

        // オペレーション名
        registerObject.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_now)));
        registerObject.setRegisterLocation(location);
        registerObject.setRegisterAddress(address);

        // 送信前に保存する
        saveResendOperation(registerObject);

        // 住所が存在しない場合は再送を確認する
        if (address == null || address.length() == 0) return 5;

        // ネットワークが使えない場合は処理を終了させる
        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            return 2;
        }

        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // データがない場合
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) return 7;

        return 0;

    }


    /**
     * Maps statuses like uploadWorkingStatus. Cancels and errors also clear the check-in data
     * written by sendCheckIn, while retryable statuses keep it so a Yes on the resend dialog can
     * use it.
     */
    private boolean uploadCheckIn() {

        log("チェックイン送信開始");

        int status = sendCheckIn();

        if (status == 0) {

            // 成功した場合は再送データを削除する
            removeLastResendOperation();
            return true;

        } else if (status == 3 || status == 10) {

            // 位置情報が取得できないなどの場合は打刻をキャンセルする
            shouldCancelOperation = true;

            // 打刻は失敗しているので、再送データとチェックイン情報は不要
            removeLastResendOperation();
            // The check-in data is cleared here because sendCheckIn may have written it before the
            // failure was known.
            CRMSystemPropertyUtil.clearCheckInStatus();
            return true;

        } else if (status == 5 || status == 2 || status == 4 || status == 6 || status == 7) {

            // 送信が完了していない可能性がある場合は再送を確認する
            shouldConfirmResend = true;

            return true;

        } else if (status == 12) {

            return false;

        } else {

            // エラーの場合は再送データを削除する
            removeLastResendOperation();

            // チェックインの場合は情報も削除する
            CRMSystemPropertyUtil.clearCheckInStatus();

            return false;
        }

    }


    /**
     * Builds the check-in with the action and, in list mode, the selected branch. It saves the
     * operation and the check-in state locally before sending, so the screen shows a check-in even
     * when sending must be retried. The real report UUID replaces the dummy on success.
     */
    private int sendCheckIn() {

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_check_in_operation");

        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();

        // 現在地が取れない場合は最後に取得した位置情報を使う
        Location location = getCurrentLocation();
        int locationAccuracyFlag = 0;

        if (location == null) {

            location = getLastKnownLocation();

            // 位置情報が取れなければエラーにする
            if(location == null) {

                // 位置情報が取得できませんエラーを表示する
                setAlertMessage(getString(R.string.communication_error_location));
                saveResendOperation(registerObject);

                return 3;

            // 位置情報が不正確であることを保持しておく
            } else {

                locationAccuracyFlag = 1;
            }
        }

        // 住所を取得する
        String address = CRMGMapManager.getCurrentAddress(location);

        // 現在の日時を取得する
        Date currentDate = new Date();
        String customerBranchUUID = "";

        // Outside list mode the branch UUID is sent as an empty string, so address and visit-place
        // check-ins carry no branch.
        if(infoViewType == VIEW_TYPE_CUSTOMER_LIST && selectedCustomerBranchUUID != null && selectedCustomerBranchUUID.length() > 0) customerBranchUUID = selectedCustomerBranchUUID;

        // 送信パラメータを設定する
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("operation_date", CRMDateTimeUtil.getDateTimeString(currentDate));
        parameters.put("operation_address", Util.nullToBlank(address));
        parameters.put("operation_lat", Double.toString(location.getLatitude()));
        parameters.put("operation_lng", Double.toString(location.getLongitude()));
        parameters.put("search_date", CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(currentDate, CRMDateTimeUtil.getCurrentTimeZoneString())));
        parameters.put("report_type", Integer.toString(selectedReportTypeID));
        parameters.put("report_customer_branch_uuid", customerBranchUUID);
        parameters.put("operation_msec", Long.toString(CRMSystemPropertyUtil.getOperationMsec()));

        // 位置情報が不正確かどうか
        parameters.put("location_inaccuracy_flag", locationAccuracyFlag != 0 ? Integer.toString(1) : Integer.toString(0));

        registerObject.setRequestParams(parameters);
        registerObject.setRegisterUTCDate(currentDate);
        registerObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());

        // オペレーション名
        registerObject.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(getResources().getInteger(R.integer.operation_type_start)));
        registerObject.setRegisterLocation(location);
        registerObject.setRegisterAddress(address);

        // 再送時に表示するデータを設定する
        registerObject.setRegisterActionName(selectedReportTypeName);
        // Customer names are recorded only in list mode, for display in the pending list.
        registerObject.setRegisterCustomerCompanyName(infoViewType == VIEW_TYPE_CUSTOMER_LIST ? selectedCustomerCompanyName : null);
        registerObject.setRegisterCustomerBranchName(infoViewType == VIEW_TYPE_CUSTOMER_LIST ? selectedCustomerBranchName : null);

        // 送信前に保存する
        saveResendOperation(registerObject);

        // 送信前にチェックイン情報を保存しておく
        editor.putString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");
        // The check-in values are written before any network call, so an app restart during a
        // resend still restores the check-in through setUIStatus.
        editor.putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", selectedReportTypeID);
        editor.putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", selectedReportTypeName);

        if (infoViewType == VIEW_TYPE_CUSTOMER_LIST) {

            editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", selectedCustomerCompanyUUID);
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME", selectedCustomerCompanyName);
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", selectedCustomerBranchUUID);
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME", selectedCustomerBranchName);
            // The full row is stored as JSON so setCustomerListUI can re-add this branch when
            // later searches miss it.
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA", Util.convertMapToJson(selectedCustomerData));

        } else {

            editor.putString("SPKEY_CHECK_IN_ADDRESS", address);
        }

        // apply() writes asynchronously; the same editor is reused after success to add the report
        // UUIDs.
        editor.apply();

        // 住所が存在しない場合は再送を確認する
        if (address == null || address.length() == 0) return 5;

        // ネットワークが使えない場合は処理を終了させる
        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            return 2;
        }

        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // データがない場合
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) return 7;

        // 保存された日報のUUIDを保存しておく
        editor.putString("SPKEY_REPORT_UUID", (String) jsonObject.getData().get(0).get("ReportUUID"));
        editor.putString("SPKEY_LAST_REPORT_UUID", (String) jsonObject.getData().get(0).get("ReportUUID"));
        // The returned ReportUUID replaces the dummy value and is also kept as the last report
        // UUID.
        editor.apply();

        return 0;

    }


    /**
     * Statuses 0 and 8 succeed; 8 means the server sent a code-1 message, which is shown as a
     * toast, and selectedCustomerData is left as it was.
     */
    private boolean loadCustomerBranch() {

        log("支店支社データ取得開始");

        int status = getCustomerBranch();

        if (status == 0 || status == 8) {

            return true;
        }

        return false;

    }


    /**
     * Fetches one branch by the selected company and branch UUIDs. On success the selected row and
     * the label map are replaced, for LoadCustomerBranchForHistoryTask to forward.
     */
    private int getCustomerBranch() {

        if(!CRMSystemPropertyUtil.isNetworkAvailable()) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObject = new CRMRegisterObject();
        registerObject.setWebServiceKey("ws_get_customer_branch");
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("customer_company_uuid", selectedCustomerCompanyUUID);
        parameters.put("customer_branch_uuid", selectedCustomerBranchUUID);

        registerObject.setRequestParams(parameters);

        // 送信する（支店支社データを取得する）
        CRMJSONObject jsonObject = connectServer(registerObject);

        // メンテナンス中の場合はログアウトメッセージを設定して処理を終了させる
        if (jsonObject.getHTTPStatusCode() == 503) {

            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトの場合はリトライする
            int retry = 0;

            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && retry < this.getResources().getInteger(R.integer.connection_retry_count)) {

                retry ++;

                // リトライ用ロギング
                log(String.format(Locale.JAPANESE, "retry:%d", retry));

                // リトライする
                jsonObject = connectServer(registerObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {

                // エラーアラートを表示して処理を終了させる
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer_branch_data));
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class)) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer_branch_data));
            return 6;
        }

        // エラーが発生している場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getError() != null) {

            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer_branch_data));
            return 9;
        }

        // サーバー応答が正常でない場合はエラーアラートを表示して処理を終了させる
        if (jsonObject.getStatus() != 100) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) return 10;
            return 9;
        }

        // サーバーからメッセージ付きで返却された場合
        if(jsonObject.getCode() == 1) {

            // トーストで表示する
            setToastMessage(jsonObject.getMsg());
            // A code-1 reply returns before the data is read, so the screen opens with the data
            // selected earlier.
            return 8;
        }

        // データがない場合はエラーにする
        if(jsonObject.getData() == null || jsonObject.getData().size() == 0) {

            // エラーアラートを表示して処理を終了させる
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.top_error_customer_branch_data));

            return 7;
        }

        // 保持しておく
        selectedCustomerData = jsonObject.getData().get(0);
        // customerListLabel is replaced by the branch response's labels, so later list-mode
        // history navigation uses these until the next customer reload.
        customerListLabel = jsonObject.getLabel();

        return 0;

    }

    /**
     * Overriding without calling super makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
