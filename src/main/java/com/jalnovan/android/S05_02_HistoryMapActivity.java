/*
 * Shows one user's activity history for a chosen day on a Google map: each history row fetched
 * from the server becomes a marker, and a red line joins the markers in row order. Tapping a
 * marker fills a popup with that row's details, and tapping the popup opens the report detail
 * screen. The date starts as today and changes through a date picker, previous/next buttons or a
 * result from the history list screen; the user changes through a user-group picker or that same
 * result. Each load runs LoadHistoryListTask, which clears the map, calls getHistoryList on a
 * worker thread, then places markers and adjusts the zoom on the main thread. hasHistoryLoaded
 * decides whether onResendFinished reloads, and hasMapLoaded decides whether the task's completion
 * or onMapLoaded adjusts the zoom.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDatePickerFragment;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMUserGroupListActivity;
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
import com.google.android.libraries.maps.model.PolylineOptions;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is itself the marker-click, map-click, map-loaded and map-ready listener; the click
 * and loaded listeners are registered in onMapReady, so none of those three callbacks can arrive
 * before the map exists.
 */
public class S05_02_HistoryMapActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback
{
    // ======================================================
    // Static Field
    // ======================================================
    public final static String EXTRA_KEY_SEARCH_DATE = "com.jalnovan.android.HistoryMapActiviy.SEARCH_DATE";
    /**
     * Intent extra keys under which a result from the history list screen carries the chosen date
     * and user; they are read in onActivityResult for request code 18.
     */
    public final static String EXTRA_KEY_SEARCH_USER_UUID = "com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_UUID";
    public final static String EXTRA_KEY_SEARCH_USER_NAME = "com.jalnovan.android.HistoryMapActiviy.SEARCH_USER_NAME";
    /**
     * Zoom level applied in onMapReady before the camera is centred on the last known location.
     */
    private final static float MAP_DEFAULT_ZOOM = 14;
    /**
     * Width of the history line in screen pixels, applied to the polyline in setReportMarkers.
     */
    private final static float MAP_POLYLINE_WIDTH = 10;

    // ======================================================
    // Field
    // ======================================================
    private TextView dateTextView;
    private TextView userNameTextView;
    /**
     * Framework MapFragment obtained from getFragmentManager, not the support fragment manager;
     * its getMapAsync leads to onMapReady.
     */
    private MapFragment mapFragment;
    /**
     * Container for the marker popup; it is hidden on a map tap and at the start of every load,
     * and shown again by onMarkerClick.
     */
    private FrameLayout reportInfoLayout;

    /**
     * Set on the first marker click and reused afterwards; because inflate is called with
     * attachToRoot true, the returned view is reportInfoLayout itself, so later findViewById calls
     * search the inflated row inside it.
     */
    private View reportInfoView;

    /**
     * Holds the most recently started load task; onDestroy cancels this one.
     */
    private LoadHistoryListTask loadHistoryListTask;
    /**
     * Replaced by a new list at the start of each getHistoryList call on the worker thread, then
     * read on the main thread by setReportMarkers, onMarkerClick and onReportLayoutClicked.
     */
    private List<Map<String, ?>> historyListData;						// 履歴リストデータ
    /**
     * Index i holds the marker for row i of historyListData, because setReportMarkers adds one
     * marker per row in order. It is null from the start of each load until markers are placed,
     * and it stays null when the load returns no rows.
     */
    private List<Marker> reportMarkerList;								// 案件マーカーリスト
    /**
     * The prev/next handlers change this Date object in place rather than replacing it.
     */
    private Date selectedUTCDate;										// 選択中の日付(UTC)
    private String selectedUserUUID;									// 選択中のユーザUUID
    private String selectedUserName;									// 選択中のユーザ名
    /**
     * Integer.MIN_VALUE means no marker has been tapped yet; onReportLayoutClicked checks for it
     * before indexing the list.
     */
    private int selectedMarkerIndex = Integer.MIN_VALUE;				// 選択中のマーカーINDEX

    /**
     * Set true only after a successful load; onActivityResult resets it so the next
     * onResendFinished loads with the new criteria.
     */
    private boolean hasHistoryLoaded = false;									// 履歴読み込み済みフラグ
    /**
     * Set true in onMapLoaded; until then the load task skips the zoom adjustment and leaves it to
     * onMapLoaded.
     */
    private boolean hasMapLoaded     = false;									// 地図読み込み済みフラグ

    /**
     * Null until onMapReady runs; setReportMarkers and the task's onPreExecute check it before
     * drawing or clearing.
     */
    private GoogleMap map;

    // ======================================================
    // LifeCycle Method
    // ======================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the screen is in the foreground, paired with
        // stopLocationService in onPause; getLastKnownLocation feeds the initial centre and the
        // zoom adjustment.
        startLocationService(102);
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

        // ======================================
        // 履歴データ読み込み中の場合
        // ======================================
        if(loadHistoryListTask != null){
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a load that
            // finishes late does not draw on or log out from the destroyed screen.
            loadHistoryListTask.cancel(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ======================================
        // [startActivityForResult]
        // [履歴リスト画面] -> [履歴マップ画面]
        // ======================================
        if(requestCode == 18){
            // Request code 18 is the one used when the action bar's right button opens the history
            // list screen.
            if(resultCode == RESULT_OK){

                // ======================================
                // 検索日(UTC)
                // ======================================
                selectedUTCDate = (Date)data.getSerializableExtra(S05_02_HistoryMapActivity.EXTRA_KEY_SEARCH_DATE);
                // The stored value stays in UTC; only the label is converted to the device's
                // current time zone.
                Date targetLocalDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
                dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(targetLocalDate)));

                // ======================================
                // 検索ユーザ
                // ======================================
                selectedUserUUID = data.getStringExtra(S05_02_HistoryMapActivity.EXTRA_KEY_SEARCH_USER_UUID);
                selectedUserName = data.getStringExtra(S05_02_HistoryMapActivity.EXTRA_KEY_SEARCH_USER_NAME);
                // nullToBlank makes a missing name count as empty, so the placeholder text is
                // shown instead of a blank label.
                if(Util.nullToBlank(selectedUserName).length() > 0){
                    userNameTextView.setText(selectedUserName);
                }else{
                    userNameTextView.setText(getText(R.string.history_map_user_not_selected));
                }

                // ======================================
                // 地図画面読み込み状況リセット
                // ======================================
                hasHistoryLoaded = false;
            }
        }

        // ======================================
        // [startActivityForResult]
        // CRMUserGroupListActivity: ユーザ選択ボタン -> 履歴マップ画面
        // ======================================
        if(requestCode == 1){
            // Request code 1 comes from onSettingButtonClicked; only the user changes here, and
            // the selected date is kept.
            if(resultCode == RESULT_OK){
                // 検索ユーザ
                selectedUserName = data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_NAME");
                selectedUserUUID = data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_UUID");
                if(Util.nullToBlank(selectedUserName).length() > 0){
                    userNameTextView.setText(selectedUserName);
                }else{
                    userNameTextView.setText(getText(R.string.history_list_user_not_selected));
                }
                // 地図画面読み込み状況リセット
                hasHistoryLoaded = false;
            }
        }
    }

    /**
     * 再送終了時処理
     */
    @Override
    protected void onResendFinished(){
        super.onResendFinished();

        // With the flag false at startup or after onActivityResult reset it, this starts a load
        // for the current criteria. After a successful load it does nothing, so returning to the
        // screen does not refetch unchanged data.
        if(!hasHistoryLoaded){
            loadHistoryListTask = new LoadHistoryListTask(this);
            loadHistoryListTask.execute();
        }
    }

    // ======================================================
    // Override Method(initUI)
    // ======================================================
    @Override
    protected void initUI(){
        super.initUI();

        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        this.setContentView(R.layout.activity_05_02_history_map);

        // ======================================
        // オブジェクト取得(必須)
        // ======================================
        dateTextView = findViewById(R.id.history_map_text_date);
        userNameTextView = findViewById(R.id.history_map_text_user_name);
        // The cast requires the layout's fragment to be a framework MapFragment.
        mapFragment = (MapFragment)this.getFragmentManager().findFragmentById(R.id.history_map_fragment_map);
        reportInfoLayout = findViewById(R.id.history_map_layout_report);

        // ======================================
        // 初期化処理
        // ======================================
        // 現在日時の設定
        selectedUTCDate = new Date();
        // The initial date is the current moment, converted to the device's zone only for the
        // label.
        Date targetLocalDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(targetLocalDate)));

        // ユーザ名の設定
        userNameTextView.setText(getText(R.string.history_map_user_not_selected));

        // ======================================
        // 地図初期化処理(必須)
        // ======================================
        mapFragment.getMapAsync(this);

        // ======================================
        // メニュー・ヘッダ初期化処理(任意)
        // ======================================
        DrawerLayout drawerLayout = findViewById(R.id.history_map_menu_layout);
        // The drawer layout is handed to the base class, which sets up the side menu.
        initMenu(drawerLayout);
    }

    // ======================================================
    // Override ActionBar Method
    // ======================================================
    @Override
    protected void setActionBarLeftButton(){
        setActionBarLeftMenuButton();
    }

    @Override
    protected void setActionBarRightButton(){
        Button button = findViewById(R.id.common_action_bar_button_right);
        button.setBackgroundResource(R.drawable.ic_list);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current date and user are passed under the history list screen's own keys,
                // and its result comes back to onActivityResult as request code 18.
                Intent intent = new Intent(S05_02_HistoryMapActivity.this, S05_01_HistoryListActivity.class);
                intent.putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_DATE", selectedUTCDate);
                intent.putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_USER_UUID", selectedUserUUID);
                intent.putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_USER_NAME", selectedUserName);
                startActivityForResult(intent, 18);
            }
        });
    }
    // ======================================================
    // Override Method(Callback) [AlertDialog]
    // ======================================================
    /**
     * 日付選択ダイアログのコールバック
     * @param date
     */
    @Override
    protected void datePickerCallBack(Date date){
        // The picker supplies a local date, which is shown as is and stored in UTC. Unlike
        // onActivityResult, this reloads at once instead of waiting for onResendFinished.
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(date)));
        // UTCタイムに変換
        Date targetHistoryDate = CRMDateTimeUtil.convertToUTC(date, CRMDateTimeUtil.getCurrentTimeZoneString());
        selectedUTCDate = targetHistoryDate;

        // タスク実行
        loadHistoryListTask = new LoadHistoryListTask(this);
        loadHistoryListTask.execute();
    }

    // ======================================================
    // Override Method(Map Event) [GoogleMaps]
    // ======================================================
    @Override
    public void onMapClick(LatLng latLng) {
        // 吹き出し非表示
        reportInfoLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning true consumes the tap, so the map shows its own popup instead of the default info
     * window and does not move the camera.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // ======================================
        // 吹き出しView生成処理
        // ======================================
        // 吹き出しViewが生成されていない場合、生成
        if(reportInfoView == null){
            // Inflated only once; later taps refill the same views with the tapped row's data.
            reportInfoView = LayoutInflater.from(this).inflate(R.layout.activity_common_history_list_row, reportInfoLayout,true);
        }

        // マーカーに対応する履歴データを取得
        int markerIndex = reportMarkerList.indexOf(marker);
        // The marker's position in reportMarkerList is also its row's position in historyListData,
        // because both lists are filled in the same order.
        Map<String, ?> historyData = historyListData.get(markerIndex);
        // Remembered so that a tap on the popup can open the report detail screen for this row.
        selectedMarkerIndex = markerIndex;

        // Start and finish times arrive as UTC strings, each with its own time zone field; each is
        // converted to the zone recorded for it, not to the device's zone.
        Date historyStartedAtDateUTC = CRMDateTimeUtil.getDateTimeFromString((String)historyData.get("StartedAt"));
        Date historyStartedAtDateTZ = CRMDateTimeUtil.convertFromUTC(historyStartedAtDateUTC, (String)historyData.get("StartedAtTZ"));
        Date historyFinishedAtDateUTC = CRMDateTimeUtil.getDateTimeFromString((String)historyData.get("FinishedAt"));
        Date historyFinishedAtDateTZ = CRMDateTimeUtil.convertFromUTC(historyFinishedAtDateUTC, (String)historyData.get("FinishedAtTZ"));

        TextView dateTextView = reportInfoView.findViewById(R.id.common_history_list_text_date);
        // The popup's date line reads start date and time, a wave dash, then finish date and time;
        // a missing part becomes blank through nullToBlank.
        String targetDateText = String.format(
                Locale.JAPANESE,
                "%s %s 〜 %s %s",
                Util.nullToBlank(CRMDateTimeUtil.getDateString(historyStartedAtDateTZ)),
                Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(historyStartedAtDateTZ)),
                Util.nullToBlank(CRMDateTimeUtil.getDateString(historyFinishedAtDateTZ)),
                Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(historyFinishedAtDateTZ))
        );
        dateTextView.setText(targetDateText);
        TextView reportTypeNameTextView = reportInfoView.findViewById(R.id.common_history_list_text_action);
        reportTypeNameTextView.setText(Util.nullToBlank((String)historyData.get("ReportTypeName")));

        // 案件種別アイコン指定
        String imageResName = String.format(Locale.JAPANESE, "common_icon_%d", Util.toNumber(historyData.get("ColorId")).intValue());
        ImageView reportTypeIcon = reportInfoView.findViewById(R.id.common_history_list_image_action);
        // The drawable is looked up by name: ColorId 3 gives "common_icon_3". getIdentifier
        // returns 0 when no such drawable exists, and setBackgroundResource(0) leaves the icon
        // without a background.
        reportTypeIcon.setBackgroundResource(this.getResources().getIdentifier(imageResName, "drawable", this.getPackageName()));

        // 添付画像の有無アイコン
        ImageView hasPhotoImage = reportInfoView.findViewById(R.id.common_history_list_image_photo);
        // Only an ImageFlag of exactly 1 shows the photo icon; any other number hides it.
        if(Util.toNumber(historyData.get("ImageFlag")).intValue() == 1){
            hasPhotoImage.setVisibility(View.VISIBLE);
        }else{
            hasPhotoImage.setVisibility(View.INVISIBLE);
        }

        // TODOの有無アイコン
        ImageView hasTodoImage = reportInfoView.findViewById(R.id.common_history_list_image_todo);
        String todoUuid = Util.nullToBlank((String)historyData.get("ToDoUUID"));
        if(todoUuid.length() > 1){
            hasTodoImage.setVisibility(View.VISIBLE);
        }else{
            hasTodoImage.setVisibility(View.INVISIBLE);
        }

        // 報告者名
        TextView customerNameTextView = reportInfoView.findViewById(R.id.common_history_list_text_name);
        // The reporter name is derived from the whole row by CRMSystemPropertyUtil, not read from
        // a single field here.
        customerNameTextView.setText(CRMSystemPropertyUtil.getReporterName(historyData));

        // コメント
        TextView commentTextView = reportInfoView.findViewById(R.id.common_history_list_text_comment);
        String comment = (String)historyData.get("Comment");
        // An empty comment collapses the view to height 0, so the popup has no blank gap;
        // otherwise the height wraps the text.
        if(comment == null || comment.length() == 0){
            commentTextView.setText("");
            commentTextView.getLayoutParams().height = 0;
        }else{
            commentTextView.setText(comment);
            commentTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // 背景色指定
        reportInfoView.setBackgroundColor(ContextCompat.getColor(this, R.color.background_green));

        reportInfoLayout.setVisibility(View.VISIBLE);
        // The popup stays visible until a map tap or the next load hides it.
        return true;
    }

    // マップロード後処理
    @Override
    public void onMapLoaded() {
        // マップズーム調整
        CRMGMapManager.adjustMapZoomForMarkers(reportMarkerList, this.getLastKnownLocation(), map);
        // MAP読み込みフラグ
        hasMapLoaded = true;
    }

    // ======================================================
    // UI Method Event Hadler (Layout.xmlから指定)
    // ======================================================
    public void onDateTextClicked(View view){
        // Falls back to today; selectedUTCDate is set in initUI, so the branch below normally
        // supplies the picker's starting date in local time.
        Date defaultDate = CRMDateTimeUtil.getCurrentDate();
        if(selectedUTCDate != null){
            // UTCローカルに変換
            Date targetLocalDate = CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
            defaultDate = targetLocalDate;
        }

        // 日付選択ダイアログ表示
        CRMDatePickerFragment datePickerFragment = new CRMDatePickerFragment();
        // The picker holds the activity only weakly, so an open dialog does not keep the screen
        // alive.
        datePickerFragment.setActivity(new WeakReference<>(this));
        datePickerFragment.setRequiredFlag(true);
        datePickerFragment.setDefaultDate(defaultDate);
        datePickerFragment.show(getFragmentManager(), "");
    }

    public void onPrevButtonClicked(View view){

        // UTC日時を設定
        Date selectedUTCDate2 = this.selectedUTCDate;

        // 1日引く
        selectedUTCDate2.setTime(selectedUTCDate2.getTime() - 86400000);
        // The label is redrawn from the field, which the step above has already changed.
        Date targetLocalDate = CRMDateTimeUtil.convertFromUTC(this.selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(targetLocalDate)));

        // 履歴取得タスクを実行
        this.loadHistoryListTask = new LoadHistoryListTask(this);
        // A new task starts at once; the field now refers to it, and onDestroy cancels only that
        // one.
        this.loadHistoryListTask.execute();

    }

    public void onNextButtonClicked(View view){

        // UTC日時を設定
        Date selectedUTCDate2 = this.selectedUTCDate;

        // 1日足す
        selectedUTCDate2.setTime(selectedUTCDate2.getTime() + 86400000);
        Date targetLocalDate = CRMDateTimeUtil.convertFromUTC(this.selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString());
        dateTextView.setText(Util.nullToBlank(CRMDateTimeUtil.getDateString(targetLocalDate)));

        // 履歴取得タスクを実行
        this.loadHistoryListTask = new LoadHistoryListTask(this);
        this.loadHistoryListTask.execute();
    }

    public void onSettingButtonClicked(View view){
        Intent intent = new Intent(this, CRMUserGroupListActivity.class);
        // The result returns to onActivityResult as request code 1, which updates only the user.
        startActivityForResult(intent, 1);
    }

    public void onReportLayoutClicked(View view){
        // Opens a detail screen only if a marker was tapped and its index still fits the current
        // list. For example, with 3 rows loaded, a saved index of 5 from an earlier load does
        // nothing.
        if(this.historyListData != null && selectedMarkerIndex != Integer.MIN_VALUE && this.historyListData.size() > selectedMarkerIndex){
            Map<String, ?> historyData = this.historyListData.get(selectedMarkerIndex);

            // 案件UUID
            String reportUUID = Util.nullToBlank((String)historyData.get("ReportUUID"));

            // 案件詳細画面起動
            Intent historyIntent = new Intent(this, S02_05_ReportDetailActivity.class);
            // A row without ReportUUID passes an empty string rather than null.
            historyIntent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
            startActivity(historyIntent);
        }
    }

    // ======================================================
    // Override Method(GoogleMaps)
    // ======================================================
    @Override
    public void onMapReady(GoogleMap map) {
        // The field is stored before the null check, so setReportMarkers sees null and places
        // nothing if no map arrived.
        this.map = map;
        if(map != null){
            // UI設定
            UiSettings uiSettings = map.getUiSettings();
            // Only panning and pinch zoom are enabled; rotation, tilt, the compass, indoor picker,
            // my-location button and zoom buttons are off.
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setIndoorLevelPickerEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

            // 初期ズームの設定
            CameraUpdate zoomCameraUpdate = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            // The zoom is applied first so that the later centring keeps it; moveCamera changes
            // the view at once without animation.
            map.moveCamera(zoomCameraUpdate);
            // With no known location, the camera keeps the map's default centre at the default
            // zoom.
            Location location = getLastKnownLocation();

            // 位置情報がNullでない場合
            if (location != null) {
                // 中心指定
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate latLngCameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                map.moveCamera(latLngCameraUpdate);
            }

            map.setOnMarkerClickListener(this);
            map.setOnMapClickListener(this);
            // Registered only after the map exists, so onMapLoaded, which sets hasMapLoaded, can
            // only run after this point.
            map.setOnMapLoadedCallback(this);
        }

    }

    // ======================================================
    // Private Method
    // ======================================================
    /**
     * 履歴データ読み込み
     * @return boolean -> true:業務続行 false:業務終了(ログアウト)
     */
    private boolean loadHistoryList(){
        // ======================================
        // 履歴データ取得開始
        // ======================================
        log("履歴データ取得開始");
        // Maps getHistoryList's code to continue or log out: 0, 2, 4, 6, 7, 8 and 10 return true
        // and keep the user on the screen, while 9 and 12 return false, which makes onPostExecute
        // log out. For example, a 503 response gives 12, so the task logs out with the maintenance
        // message.
        int result = getHistoryList();
        return result == 0 || result == 7 || result == 8 || result == 4 || result == 2
                || result == 6 || result == 10;
    }

    /**
     * 履歴リスト取得(Server)
     * @return int
     * 0 ... 正常(データあり)
     * 2 ... 電波状況が悪い
     * 4 ... サーバに接続出来ない(タイムアウト)
     * 6 ... 通信エラー(JSON解析エラー)
     * 7 ... 正常(データなし)
     * 8 ... 警告(トースト表示)
     * 9 ... 通信エラー・ステータス異常
     * 10 ... ステータス500・コード1
     * 12 ... メンテナンス中
     */
    private int getHistoryList(){

        // ======================================
        // 履歴データ読み込み
        // ======================================
        historyListData = new ArrayList<>();
        // Without a network, returns 2 with the list just emptied, so the map shows no markers.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        } else {
            CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
            // The request asks the server for one day of reports for one user, identified by the
            // selected date in the device's current zone together with that zone's name.
            crmRegisterObject.setWebServiceKey("ws_get_report_list");
            String targetHistoryDate = CRMDateTimeUtil.getDateString(CRMDateTimeUtil.convertFromUTC(selectedUTCDate, CRMDateTimeUtil.getCurrentTimeZoneString()));
            HashMap<String, String> params = new HashMap<>();
            params.put("target_day", Util.nullToBlank(targetHistoryDate));
            params.put("time_zone", Util.nullToBlank(CRMDateTimeUtil.getCurrentTimeZoneString()));
            params.put("user_uuid", Util.nullToBlank(selectedUserUUID));
            crmRegisterObject.setRequestParams(params);
            // Counts retries after a timeout, not the first attempt.
            int connectFailure = 0;
            CRMJSONObject jsonObject = connectServer(crmRegisterObject);
            // Upper bound on kept rows, read from resources and reused in the excess-data check
            // below.
            int maxRownumber = getResources().getInteger(R.integer.max_response_row_number);

            // Maintenance is checked first, before timeouts or payload, and returns 12 with a
            // logout message.
            if (jsonObject.getHTTPStatusCode() == 503) {
                setLogoutMessage(getString(R.string.communication_error_maintenance));
                return 12;
            }

            // タイムアウトエラー時の処理
            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                // The same request is resent while each attempt times out, up to
                // connection_retry_count extra times. For example, with a count of 3, at most 4
                // requests are made in total.
                while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class && connectFailure < getResources().getInteger(R.integer.connection_retry_count)) {
                    connectFailure++;
                    log(String.format(Locale.JAPANESE, "retry:%d", connectFailure));
                    jsonObject = connectServer(crmRegisterObject);
                }
                // Still timing out after the last retry returns 4 with an alert but without
                // logging out.
                if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                    setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.history_map_error_history_data));
                    return 4;
                }
            }

            // A null payload becomes an empty list. Null or empty rows are skipped, and copying
            // stops at maxRownumber. Rows are copied before the error and status checks below, so
            // the list may hold rows even when a later check returns 6, 8, 9 or 10.
            List<Map<String, ?>> dataList = Util.nullToEmptyTypeList(jsonObject.getData());
            for (Map<String, ?> row : dataList) {
                if (row != null && row.size() > 0) {
                    historyListData.add(row);
                }else{
                    continue;
                }

                // With a cap of 100 and 150 non-empty rows, the first 100 are kept, and the size
                // check further down then returns 8 with a warning toast.
                if(historyListData.size() >= maxRownumber){
                    break;
                }
            }

            // JSONデータ解析エラー時の処理
            if (jsonObject.getError() != null && (
                    jsonObject.getError().getClass() == JsonSyntaxException.class
                            || jsonObject.getError().getClass() == IllegalStateException.class)
            ) {
                // A parse failure returns 6 with an alert and keeps the user logged in; any other
                // error falls through to 9.
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.history_map_error_history_data));
                return 6;
            }
            if (jsonObject.getError() != null) {
                setAlertMessage(getString(R.string.communication_error_logout));
                // Any other error returns 9, which loadHistoryList maps to logging out.
                return 9;
            }

            // The server must report status 100. Status 500 with code 1 returns 10, which keeps
            // the user, while every other status returns 9, which logs out; the server's message
            // becomes the alert in both cases.
            if (jsonObject.getStatus() != 100) {
                setAlertMessage(jsonObject.getMsg());

                // ステータス500・コード1の場合はログアウトしない
                if (jsonObject.getStatus() == 500
                        && jsonObject.getCode() == 1) {
                    return 10;
                }
                return 9;
            }

            // Status 100 with code 1 is a warning: the server's message is shown as a toast, and
            // the rows already copied are still drawn.
            if (jsonObject.getCode() == 1) {
                setToastMessage(jsonObject.getMsg());
                return 8;
            }

            // Compares the raw payload size, including empty rows, with the cap; over the cap,
            // only the first rows are drawn and a toast reports the limit.
            if (jsonObject.getData() != null
                    && jsonObject.getData().size() > getResources().getInteger(R.integer.max_response_row_number)) {
                setToastMessage(String.format(
                        this.getString(R.string.toast_warning_excess_data),
                        this.getString(R.string.history_map_error_history_data),
                        getResources().getInteger(R.integer.max_response_row_number)
                ));
                return 8;
            }
            if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
                // An empty payload returns 7, a normal result with nothing to draw.
                return 7;
            }
        }

        // ======================================
        // 戻り値
        // ======================================
        return 0;
    }

    /**
     * マーカー設定
     */
    private void setReportMarkers(){
        // Until onMapReady has run, no markers can be placed.
        if(map == null){
            return;
        }

        // 履歴リストは正常に読み込みされていない場合、何もしない。
        if(historyListData == null || historyListData.size() == 0){
            // reportMarkerList stays null here because onPreExecute cleared it.
            return;
        }

        // Listでマーカーを管理する
        reportMarkerList = new ArrayList<>();
        // Rows are visited in list order, so marker i matches row i and the line follows the
        // server's row order.
        ListIterator<Map<String, ?>> iterator = historyListData.listIterator();
        MarkerOptions options;
        Map<String, ?> historyData;
        LatLng currentLatLon;
        String color;
        int colorRes;
        // 線を引くためのオブジェクト
        PolylineOptions polylineOptions = new PolylineOptions();

        // マーカー打ち込み
        while (iterator.hasNext()) {
            historyData = iterator.next();
            // A missing Lat or Lng defaults to 0.0. Values are narrowed to float before building
            // the double LatLng, so coordinates keep only float precision.
            currentLatLon = new LatLng(Util.toNumber(historyData.get("Lat"), (float)0.0).floatValue(), Util.toNumber(historyData.get("Lng"), (float)0.0).floatValue());
            color = (String)historyData.get("Color");
            // The row's Color string chooses the marker drawable, with the common_marker_0041ff
            // drawable passed as the second argument.
            colorRes = CRMGMapManager.getMarkerResourceID(color, R.drawable.common_marker_0041ff);

            options = new MarkerOptions().position(currentLatLon).icon(BitmapDescriptorFactory.fromResource(colorRes));

            // 追跡線の追加
            polylineOptions.add(currentLatLon);
            // addMarker returns the Marker object that onMarkerClick later finds by indexOf.
            reportMarkerList.add(map.addMarker(options));
        }

        // 線の色の設定
        polylineOptions.color(Color.RED);

        // 線の幅の設定
        polylineOptions.width(MAP_POLYLINE_WIDTH);
        // Geodesic segments follow the shortest path on the earth's surface between points instead
        // of straight screen lines.
        polylineOptions.geodesic(true);
        // One polyline links all markers; a single row gives a one-point line with nothing
        // visible.
        map.addPolyline(polylineOptions);
    }

    // ======================================================
    // Private Task Class
    // ======================================================
    /**
     * 履歴データ読み込み
     */
    private static class LoadHistoryListTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps a running load from holding the activity in memory; each step
         * reads the activity through get().
         */
        private final WeakReference<S05_02_HistoryMapActivity> activity;

        public LoadHistoryListTask(S05_02_HistoryMapActivity activity){
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Runs on the main thread before the request: it hides the popup, removes old markers and
         * the line, and clears reportMarkerList so old markers are no longer matched to new rows.
         */
        @Override
        protected void onPreExecute(){
            // 吹き出しを非表示
            activity.get().reportInfoLayout.setVisibility(View.INVISIBLE);
            // クリア
            if(activity.get().map != null){
                activity.get().map.clear();
            }
            activity.get().reportMarkerList = null;
            // ダイアログ生成
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread; any exception is logged and turned into a logout alert and
            // a false result.
            try{
                boolean isOk = activity.get().loadHistoryList();
                if(!isOk) return false;
            }catch(Exception ex) {
                activity.get().log(ex.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result hides the progress dialog and logs out with the alert set during the
            // load.
            if(!result){
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 正常時の処理
            // 読み込み済みフラグ
            activity.get().hasHistoryLoaded = true;
            // マーカーデータ設定
            activity.get().setReportMarkers();
            // マップが読み込み済みの場合のみ実行(ズーム調整)
            if(activity.get().hasMapLoaded){
                // Adjusts the zoom only when the map has finished loading; otherwise onMapLoaded
                // does it later with the same marker list. hasHistoryLoaded is set before the
                // markers, so onResendFinished will not start a second load.
                CRMGMapManager.adjustMapZoomForMarkers(
                        activity.get().reportMarkerList,
                        activity.get().getLastKnownLocation(),
                        activity.get().map
                );
            }

            // ダイアログ解除
            activity.get().hideProgress();
            // メッセージ表示
            activity.get().showToastMessage();
            // Toast and alert messages set on the worker thread during getHistoryList are shown
            // here on the main thread after the progress dialog closes.
            activity.get().showAlertMessage();
        }

    }

}
