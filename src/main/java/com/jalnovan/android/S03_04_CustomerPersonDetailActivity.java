/*
 * Shows one customer contact's details, business-card image, custom items and a month-by-month
 * expandable history of reports, all fetched from the server through AsyncTasks. Loading runs as a
 * chain: the contact request fills the data maps, and displaying them stores the company and
 * branch UUIDs that the summary request needs; the summary fills the list's groups; tapping a
 * group fetches that month's reports into one child list shared by all groups. Each task runs one
 * get method off the main thread and maps its numeric status to either keep-going or forced
 * logout. When a task finishes it shows the toast and alert messages queued during the request.
 * Taps on fields open the dialer, browser, mailer, map, report, card history and editing screens.
 */
package com.jalnovan.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.android.libraries.maps.model.LatLng;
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

/*
 * S03_04_CustomerPersonDetailActivity
 * 顧客情報 顧客担当者詳細画面
 */

public class S03_04_CustomerPersonDetailActivity extends CustomBaseActivity implements
        View.OnTouchListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    // 顧客担当者詳細画面へのIntent用Key(顧客担当者UUID)
    public static final String EXTRA_KEY_CUSTOMER_PERSON_UUID = "com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID";

    // 画面回転時の復元用Key
    private static final String SAVE_STATE_KEY_CUSTOMER_PERSON_UUID = "SAVE_STATE_KEY_CUSTOMER_PERSON_DETAIL_CUSTOMER_UUID";

    /**
     * Label and value views for each contact field, bound in initUI. setCustomerPersonUI fills
     * every pair, and for rows that have a LinearLayout field it collapses that layout to zero
     * height when the label resolves to no text.
     */
    private TextView customerCompanyNameLabelText;
    private TextView customerCompanyNameText;
    private TextView customerBranchNameLabelText;
    private TextView customerBranchNameText;
    private LinearLayout customerAddressLayout;
    private TextView customerAddressLabelText;
    private TextView customerAddressText;
    private LinearLayout customerDepartmentLayout;
    private TextView customerDepartmentLabelText;
    private TextView customerDepartmentText;
    private LinearLayout customerTitleLayout;
    private TextView customerTitleLabelText;
    private TextView customerTitleText;
    private TextView customerNameLabelText;
    private TextView customerNameText;
    /**
     * The image view and progress bar are handed together to
     * CRMBusinessCardUtil.getBusinessCardImage; on every path where no card is shown, only the
     * image view is set to GONE.
     */
    private ImageView businessesCardImageView;
    private ProgressBar businessesCardProgressBar;
    private LinearLayout customerPhoneLayout;
    private TextView customerPhoneLabelText;
    private TextView customerPhoneText;
    private LinearLayout customerPhone2Layout;
    private TextView customerPhone2LabelText;
    private TextView customerPhone2Text;
    private LinearLayout customerFaxLayout;
    private TextView customerFaxLabelText;
    private TextView customerFaxText;
    private LinearLayout customerMobileLayout;
    private TextView customerMobileLabelText;
    private TextView customerMobileText;
    private LinearLayout customerURLLayout;
    private TextView customerURLLabelText;
    private TextView customerURLText;
    private LinearLayout customerEMailLayout;
    private TextView customerEMailLabelText;
    private TextView customerEMailText;
    /**
     * Heading above the history list, set from the lbl_cmn_history label name in initUI.
     */
    private TextView customerHistoryListTextView;
    /**
     * Its groups are the monthly summary rows and its children are the reports of the one month
     * last loaded; see CustomerHistoryListAdapter for how both are read.
     */
    private ExpandableListView customerHistoryList;
    /**
     * Container for rows inflated from the first custom-item list; it is emptied before each
     * refill so that a reload after editing does not stack duplicate rows.
     */
    private LinearLayout customItemLayout;

    /**
     * Read from the launching Intent in initUI, saved and restored across recreation, and sent as
     * the only request parameter of ws_get_customer.
     */
    private String selectedCustomerPersonUUID;
    /**
     * Taken from the contact data in setCustomerPersonUI and sent with both the summary and the
     * report-list requests, so those requests depend on the contact having been displayed first.
     */
    private String selectedCustomerCompanyUUID;
    private String selectedCustomerBranchUUID;
    /**
     * customerPersonData and customerPersonLabel are replaced with empty maps at the start of
     * every getCustomerPerson call, then overwritten with the first data row and the label map
     * when the response has rows.
     */
    private Map<String, ?> customerPersonData; // 顧客担当者データ
    private Map<String, ?> customerPersonLabel; // 顧客担当者データラベル
    /**
     * Reset to an empty map by getCustomerPerson and set only in setCustomerPersonUI, when a
     * non-empty BusinessCard sub-map is found.
     */
    private Map<String, ?> businessCardData; // 名刺データ

    /**
     * Outer list as returned by the response; only its first inner list is rendered and passed to
     * the edit screen.
     */
    private List<List<CRMCustomItemObject>> customerPersonCustomItems; // 顧客担当者カスタムデータアイテム

    /**
     * Backs the list's groups. The adapter reads it on the main thread, so it is only replaced
     * there, in the success path of LoadHistorySummaryTask.onPostExecute.
     */
    private List<Map<String, ?>> historySummaryData; // 顧客別履歴サマリーデータ
    /**
     * Filled by the summary load off the main thread and handed to historySummaryData in
     * LoadHistorySummaryTask.onPostExecute.
     */
    private List<Map<String, ?>> loadedHistorySummaryData;
    /**
     * One list shared by every group: getChildrenCount and getChild ignore the group position,
     * which is why onGroupClick keeps at most one group expanded at a time.
     */
    private List<Map<String, ?>> historyListData; // 顧客別履歴データ
    /**
     * Created once in initUI; it reads the activity's list fields directly, so new data only
     * appears after notifyDataSetChanged or an expand call.
     */
    private CustomerHistoryListAdapter customerHistoryListAdapter; // ExpandableListViewと顧客別履歴データをマッピングするアダプター

    /**
     * Stored so that onDestroy can cancel them; starting a new load overwrites the reference to
     * the previous task of the same kind.
     */
    private LoadCustomerPersonTask loadCustomerPersonTask;
    private LoadHistorySummaryTask loadHistorySummaryTask;
    private LoadHistoryListTask loadHistoryListTask;

    /**
     * Integer.MIN_VALUE marks no selection. onGroupClick sets a real index before starting
     * LoadHistoryListTask, which reads it in the background for Year and Month and again on finish
     * to expand and scroll to that group.
     */
    private int selectedSummaryIndex = Integer.MIN_VALUE; // 選択された、月別件数のインデックス

    /**
     * Only the success path of LoadHistorySummaryTask.onPostExecute sets this; onActivityResult
     * clears it before reloading, and onResendFinished starts a contact load whenever it is still
     * false.
     */
    private boolean hasCustomerPersonLoaded = false; // 顧客担当者データの読込が終わったフラグ

    /**
     * 画面が起動された時の処理
     *
     * @param savedInstanceState Activityの以前の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup runs first; afterwards the static flag shared through BaseActivity is cleared
        // for this screen.
        super.onCreate(savedInstanceState);

        // Intentからの起動フラグOFF
        BaseActivity.hasOpenedByURLScheme = false;
    }

    /**
     * 画面の再表示
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Activityが停止された
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Activityが破棄された
     */
    @Override
    protected void onDestroy(){
        // Cancels each stored load task with interruption allowed. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so its UI updates and follow-on loads do not run.
        super.onDestroy();

        // 顧客担当者データ取得
        if( this.loadCustomerPersonTask != null ){
            this.loadCustomerPersonTask.cancel(true);
        }

        // 顧客別対応履歴サマリー取得
        if( this.loadHistorySummaryTask != null ){
            this.loadHistorySummaryTask.cancel(true);
        }

        // 顧客別対応履歴データ取得
        if( this.loadHistoryListTask != null ){
            this.loadHistoryListTask.cancel(true);
        }
    }


    /**
     * 子画面からの結果を受け取って処理する
     *
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data (未使用)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7 is the one the edit button passes to startActivityForResult. Only a
        // RESULT_OK return reloads, so leaving the edit screen without saving keeps the shown
        // data; clearing the flag first means a reload that does not finish lets onResendFinished
        // start another.
        if( requestCode == 7 && resultCode == RESULT_OK ){
            // 顧客担当者登録画面で顧客担当者を変更して戻ってきた場合
            this.hasCustomerPersonLoaded = false; // 顧客担当者データの取得フラグOFF
            this.loadCustomerPersonTask = new LoadCustomerPersonTask(this);
            this.loadCustomerPersonTask.execute();
        }
    }

    /**
     * プロセス終了される前のActivityの状態を保存する
     *
     * @param outState 保存先のBundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the contact UUID survives recreation; the fetched maps and history lists are not
        // saved and have to be loaded again.
        outState.putString(SAVE_STATE_KEY_CUSTOMER_PERSON_UUID, this.selectedCustomerPersonUUID);
    }

    /**
     * 保存されていたActivityの状態を復元する
     *
     * @param savedInstanceState 保存されていたActivityの状態
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Puts the saved UUID back so that the next contact load asks for the same contact.
        this.selectedCustomerPersonUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_PERSON_UUID);
    }

    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // Runs after the base class's own handling. The contact load in turn starts the summary
        // load, and the flag stops repeat calls from refetching once the summary has been shown.
        if( ! this.hasCustomerPersonLoaded ) {
            // 顧客担当者データ取得
            this.loadCustomerPersonTask = new LoadCustomerPersonTask(this);
            this.loadCustomerPersonTask.execute();
        }
    }

    /**
     * ExpandableListViewのタッチイベントリスナー
     *
     * @param v タッチされたView
     * @param event タッチイベント
     * @return Boolean イベント完了通知フラグ
     */
    public boolean onTouch(View v, MotionEvent event){
        // ListViewをスクロール対象とするため親のタッチイベント横取りを停止
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // requestDisallowInterceptTouchEvent stops the parent from taking over the gesture, while
        // returning false leaves the event unconsumed so the list itself still scrolls, expands
        // and handles clicks.
        return false;
    }

    /**
     * ExpandableListViewのグループが展開された時のイベントリスナー
     *
     * @param groupPosition 展開されたグループのインデックス
     */
    public void onGroupExpand(int groupPosition){
    }

    /**
     * ExpandableListViewのグループが折りたたまれた時のイベントリスナー
     *
     * @param groupPosition 折りたたまれたグループのインデックス
     */
    public void onGroupCollapse(int groupPosition){
        // 無効なIndexを設定する
        this.selectedSummaryIndex = Integer.MIN_VALUE;
    }

    /**
     * ExpandableListViewのグループを選択した時のイベントリスナー
     *
     * @param parent 選択されたExpandableListViewグループの親のAdapterView
     * @param v 選択されたExpandableListViewグループのView
     * @param groupPosition 選択されたExpandableListViewグループのインデックス
     * @param id AdapterViewに配置された選択されたView(v)のID
     * @return Boolean イベント完了通知フラグ
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id){
        // Every branch returns true, which consumes the click, so the list never toggles the group
        // by itself: an expanded group is collapsed here, and a collapsed one is expanded only
        // after LoadHistoryListTask has fetched its reports.
        boolean isClicked = parent.isGroupExpanded(groupPosition); // すでに展開されているかの確認
        if( isClicked ){
            // 展開されている場合、そのまま折りたたみ(onGroupCollapse)
            parent.collapseGroup(groupPosition);
            return true;
        }
        else {
            // 選択されたグループ以外は折りたたみ状態にする
            for( int i=0; i<this.historySummaryData.size(); i++ ) {
                // Collapsing all other groups is needed because every group shows the same
                // historyListData; a second open group would list this month's reports under
                // another month. It also leaves no expanded group above the chosen one, which
                // setSelectionFromTop relies on later.
                if( i != groupPosition ) parent.collapseGroup(i);
            }
        }

        // Set after the collapse loop because collapseGroup can fire onGroupCollapse, which resets
        // the index to Integer.MIN_VALUE; setting it earlier could lose the selection.
        this.selectedSummaryIndex = groupPosition; // 選択されたインデックスを保持する

        // 選択された月の顧客別対応履歴データを取得する
        this.loadHistoryListTask = new LoadHistoryListTask(this);
        // The group is not expanded here; the task expands it in onPostExecute once the month's
        // reports are in historyListData.
        this.loadHistoryListTask.execute();

        return true;
    }

    /**
     * ExpandableListViewの子を選択した時のイベントリスナー(子要素をクリックした時の処理)
     *
     * @param parent 選択されたExpandableListViewアイテムの親のAdapterView
     * @param v 選択されたExpandableListViewアイテムのView
     * @param groupPosition 選択されたExpandableListViewアイテムのグループ位置
     * @param childPosition 選択されたExpandableListViewアイテムの子位置
     * @param id AdapterViewに配置された選択されたView(v)のID
     * @return Boolean イベント完了通知フラグ
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
        // Only childPosition is used because the single child list always belongs to the one
        // expanded group.
        String reportUUID = (String) this.historyListData.get(childPosition).get("ReportUUID");

        // 日報詳細画面(S02_05_ReportDetailActivity)への遷移
        Intent intent = new Intent(S03_04_CustomerPersonDetailActivity.this, S02_05_ReportDetailActivity.class);
        intent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
        S03_04_CustomerPersonDetailActivity.this.startActivity(intent);

        return true;
    }

    /**
     * 画面UI
     */
    @Override
    protected void initUI() {
        // Binds every view after the base setup. The later steps read the contact UUID from the
        // launching Intent, attach the adapter and make this activity the list's touch,
        // group-click, expand, collapse and child-click listener.
        super.initUI();

        // Viewの設定
        setContentView(R.layout.activity_03_04_customer_person_detail);
        // TextViewの取得
        this.customerCompanyNameLabelText = (TextView)findViewById(R.id.customer_person_detail_text_customer_company_label);
        this.customerCompanyNameText = (TextView)findViewById(R.id.customer_person_detail_text_customer_company);
        this.customerBranchNameLabelText = (TextView)findViewById(R.id.customer_person_detail_text_customer_branch_label);
        this.customerBranchNameText = (TextView)findViewById(R.id.customer_person_detail_text_customer_branch);
        this.customerAddressLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_address);
        this.customerAddressLabelText = (TextView)findViewById(R.id.customer_person_detail_text_address_label);
        this.customerAddressText = (TextView)findViewById(R.id.customer_person_detail_text_address);
        this.customerDepartmentLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_department);
        this.customerDepartmentLabelText = (TextView)findViewById(R.id.customer_person_detail_text_department_label);
        this.customerDepartmentText = (TextView)findViewById(R.id.customer_person_detail_text_department);
        this.customerTitleLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_title);
        this.customerTitleLabelText = (TextView)findViewById(R.id.customer_person_detail_text_title_label);
        this.customerTitleText = (TextView)findViewById(R.id.customer_person_detail_text_title);
        this.customerNameLabelText = (TextView)findViewById(R.id.customer_person_detail_text_name_label);
        this.customerNameText = (TextView)findViewById(R.id.customer_person_detail_text_name);
        this.businessesCardImageView = (ImageView)findViewById(R.id.customer_person_detail_business_card);
        this.businessesCardProgressBar = (ProgressBar)findViewById(R.id.customer_person_detail_progress);
        this.customerPhoneLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_phone);
        this.customerPhoneLabelText = (TextView)findViewById(R.id.customer_person_detail_text_phone_label);
        this.customerPhoneText = (TextView)findViewById(R.id.customer_person_detail_text_phone);
        this.customerPhone2Layout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_phone2);
        this.customerPhone2LabelText = (TextView)findViewById(R.id.customer_person_detail_text_phone2_label);
        this.customerPhone2Text = (TextView)findViewById(R.id.customer_person_detail_text_phone2);
        this.customerFaxLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_fax);
        this.customerFaxLabelText = (TextView)findViewById(R.id.customer_person_detail_text_fax_label);
        this.customerFaxText = (TextView)findViewById(R.id.customer_person_detail_text_fax);
        this.customerMobileLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_mobile);
        this.customerMobileLabelText = (TextView)findViewById(R.id.customer_person_detail_text_mobile_label);
        this.customerMobileText = (TextView)findViewById(R.id.customer_person_detail_text_mobile);
        this.customerURLLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_url);
        this.customerURLLabelText = (TextView)findViewById(R.id.customer_person_detail_text_url_label);
        this.customerURLText = (TextView)findViewById(R.id.customer_person_detail_text_url);
        this.customerEMailLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_email);
        this.customerEMailLabelText = (TextView)findViewById(R.id.customer_person_detail_text_email_label);
        this.customerEMailText = (TextView)findViewById(R.id.customer_person_detail_text_email);
        this.customItemLayout = (LinearLayout) findViewById(R.id.customer_person_detail_layout_custom);

        this.customerHistoryListTextView = (TextView)findViewById(R.id.customer_person_detail_text_history);
        // ExpandableListViewの取得
        this.customerHistoryList = (ExpandableListView)findViewById(R.id.customer_person_detail_list_history);

        // 選択された顧客担当者UUIDの取得
        this.selectedCustomerPersonUUID = (String) getIntent().getStringExtra(EXTRA_KEY_CUSTOMER_PERSON_UUID);

        // 画面タイトルを設定
        this.setActionBarTitle(getString(R.string.customer_person_detail_title
                ,CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer"))
        );

        // TextViewテキストラベル設定
        this.customerHistoryListTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_history"));

        // データなし表示設定
        this.customerHistoryList.setEmptyView(findViewById(R.id.customer_person_detail_list_no_history));

        // 顧客別対応履歴のリストを生成
        this.customerHistoryListAdapter = new CustomerHistoryListAdapter(this);
        // The adapter starts with zero groups because historySummaryData is still null, so the
        // empty view set just above stays visible until a summary with rows arrives.
        this.customerHistoryList.setAdapter(this.customerHistoryListAdapter);

        // ListViewのイベントリスナーを設定
        this.customerHistoryList.setOnTouchListener(this);
        // These calls route the list's events to this activity's interface methods; onGroupClick
        // and onChildClick drive the month and report loads.
        this.customerHistoryList.setOnGroupClickListener(this);
        this.customerHistoryList.setOnGroupExpandListener(this);
        this.customerHistoryList.setOnGroupCollapseListener(this);
        this.customerHistoryList.setOnChildClickListener(this);
    }

    /**
     * アクションバータイトル右ボタン処理内容設定
     */
    @Override
    protected void setActionBarRightButton() {
        // 顧客登録種別が1の場合のみ編集ボタンを設定する
        if( CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CUSTOMER_REGISTRATION_TYPE",0) != 1 )return;

        // Viewの設定(編集ボタン)
        Button rightButton;
        // Reached only when SPKEY_CUSTOMER_REGISTRATION_TYPE is exactly 1; with the key missing,
        // getInt yields the default 0 and the button is left as the layout defines it.
        rightButton = (Button)findViewById(R.id.common_action_bar_button_right);
        rightButton.setBackgroundResource(R.drawable.ic_edit);
        rightButton.setOnClickListener(
            // 設定変更処理
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 編集モードで顧客担当者登録画面での顧客登録
                    Intent intent = new Intent(S03_04_CustomerPersonDetailActivity.this, S03_07_CustomerPersonRegistrationActivity.class);
                    // Intentデータ渡し
                    intent.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_COMPANY_UUID",S03_04_CustomerPersonDetailActivity.this.selectedCustomerCompanyUUID);
                    intent.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_BRANCH_UUID",S03_04_CustomerPersonDetailActivity.this.selectedCustomerBranchUUID);
                    intent.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_UUID",S03_04_CustomerPersonDetailActivity.this.selectedCustomerPersonUUID);
                    // Sends the company, branch and contact UUIDs together with whatever contact
                    // map the last load left, so the edit screen starts from the values shown
                    // here.
                    intent.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_DATA",(Serializable)S03_04_CustomerPersonDetailActivity.this.customerPersonData);

                    // Only the first inner custom-item list is sent, and only when the outer list
                    // has one; otherwise the extra is left out.
                    if( S03_04_CustomerPersonDetailActivity.this.customerPersonCustomItems != null && S03_04_CustomerPersonDetailActivity.this.customerPersonCustomItems.size() > 0 )
                        intent.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_CUSTOM_ITEM",(Serializable)S03_04_CustomerPersonDetailActivity.this.customerPersonCustomItems.get(0));

                    // Request code 7 links the edit screen's result to the reload branch in
                    // onActivityResult.
                    S03_04_CustomerPersonDetailActivity.this.startActivityForResult(intent, 7);
                }
            }
        );
    }

    /**
     * 顧客画面へ遷移(顧客名をタップ)
     */
    public void onCompanyNameTextClicked(View view) {
        // Intent設定 (顧客情報 顧客詳細画面)
        Intent intent = new Intent(S03_04_CustomerPersonDetailActivity.this, S03_02_CustomerDetailActivity.class);
        // Intentデータ渡し
        intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID",Util.nullToBlank(this.selectedCustomerCompanyUUID));
        // Both UUIDs go through Util.nullToBlank, as nullable strings do throughout this class,
        // before the customer detail screen is opened.
        intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID",Util.nullToBlank(this.selectedCustomerBranchUUID));
        startActivity(intent);
    }

    /**
     * 地図画面へ遷移(住所をタップ)
     */
    public void onAddressTextClicked(View view) {
        // 地図画面へ遷移
        if( Util.nullToBlank((String)this.customerPersonData.get("Address")).trim().length() != 0 ) {
            // AsyncTask
            new GoToMapActivityTask(this).execute();
        }
    }

    /**
     * 名刺履歴画面へ遷移(名刺画像をタップ)
     */
    public void onBusinessCardViewClicked(View view){

        // 顧客担当者名刺履歴画面へ遷移
        Intent intent = new Intent(S03_04_CustomerPersonDetailActivity.this, S03_12_CustomerBusinessCardHistoryActivity.class);
        // Intentデータ渡し
        intent.putExtra("com.jalnovan.android.S03_12_CustomerBusinessCardHistoryActivity.CUSTOMER_PERSON_UUID", this.selectedCustomerPersonUUID);
        // Opens the card history for the current contact UUID; this handler checks neither the
        // card option preference nor whether a card was found.
        startActivity(intent);
    }

    /**
     * 電話発信(電話番号をタップ)
     */
    public void onPhoneTextClicked(View view) {
        // 電話番号設定
        String phoneNumberString = ((TextView)view).getText().toString();
        // 電話番号が入っていなければ何もしない
        if( phoneNumberString.length() == 0 ) return;

        // 発信画面 表示
        try {
            // The tapped view's own text is dialed, so the number is exactly what
            // setCustomerPersonUI displayed after tel:. ACTION_CALL places the call directly, and
            // any exception it throws, such as a missing call permission or no handling app, is
            // swallowed.
            startActivity(new Intent(Intent.ACTION_CALL,
                    Uri.parse(String.format(Locale.ENGLISH,"tel:%s",phoneNumberString))));
        }
        catch( Exception e ){
            // 発信できない場合は何もしない
        }
    }

    /**
     * Webブラウザ起動(URLをタップ)
     */
    public void onURLTextClicked(View view) {
        // URL取得
        String url = Util.nullToBlank((String)this.customerPersonData.get("Url"));
        // URLが入っていなければ何もしない
        if( url.length() == 0 ) return;

        // Web Browser起動
        try {
            // The stored Url field is parsed as given, with no scheme added; if no app can open
            // it, the failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w("S03_04_CustomerPersonDetailActivity", "No activity found to open url", e);
        }
    }

    /**
     * メーラー起動(Emailをタップ)
     */
    public void onEMailTextClicked(View view) {
        // Email取得
        String emailAddress = Util.nullToBlank((String)this.customerPersonData.get("MailAddress"));
        // Emailが入っていなければ何もしない
        if( emailAddress.length() == 0 ) return;

        // メーラー起動
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH,"mailto:%s",emailAddress))));
    }

    /**
     * 顧客情報 顧客担当者データ取得
     *
     * @return boolen 顧客担当者データの取得正否通知フラグ(true:続行 false:強制ログアウト)
     */
    private boolean loadCustomer(){
        // Writes a fixed start marker to the log before the request.
        log("\u9867\u5ba2\u62c5\u5f53\u8005\u30c7\u30fc\u30bf\u53d6\u5f97\u958b\u59cb");

        // サーバ接続 > リスト取得
        int requestStatus = this.getCustomerPerson();

        // Maps getCustomerPerson's status to the task result: 0 success, 7 no rows, 8 warning
        // toast, 2 no network, 4 timeout after retries, 6 parse error and 10 server status 500
        // with code 1 keep the screen; 9, 12 and any other value return false, and
        // LoadCustomerPersonTask then logs out.
        switch( requestStatus ){
            // 成功・0件・警告・メッセージ表示のみのエラー
            case 0:
            case 7:
            case 8:
            case 4:
            case 2:
            case 6:
            case 10:
                return true;
        }
        // 上記以外は強制ログアウト
        return false;
    }

    /**
     * 顧客情報 顧客担当者データ取得
     * 「ws_get_customer」WebService呼び出し
     */
    private int getCustomerPerson(){
        // 顧客担当者の取得
        // データリスト(初期化)
        this.customerPersonData = new HashMap<String,Object>();
        // ラベルリスト(初期化)
        this.customerPersonLabel = new HashMap<String,Object>();
        // 名刺データリスト(初期化)
        this.businessCardData = new HashMap();
        // カスタムデータアイテムリスト(初期化)
        this.customerPersonCustomItems = new ArrayList<List<CRMCustomItemObject>>();

        // 通信チェック
        if( ! CRMSystemPropertyUtil.isNetworkAvailable() ) {
            // 通信不能エラーメッセージ
            this.setAlertMessage(getString(R.string.communication_error_bad_reception));
            // Returns before any request, leaving the maps empty, so setCustomerPersonUI finds no
            // data and changes nothing on screen.
            return 2;
        }
        // 通信準備・設定
        CRMRegisterObject registerObject = new CRMRegisterObject();
        // Web service key for the single contact request; its only parameter, customer_uuid, is
        // the selected contact UUID.
        registerObject.setWebServiceKey("ws_get_customer");
        // リクエストパラメータ
        Map<String,Object> requestParams= new HashMap<String,Object>();
        // 選択された顧客担当者UUID
        requestParams.put("customer_uuid",this.selectedCustomerPersonUUID);
        // リクエストパラメーターセット
        registerObject.setRequestParams(requestParams);
        // サーバ通信
        CRMJSONObject jsonObject = this.connectServer(registerObject);
        // ネットワークエラーの場合(HTTPエラーコード:503)
        if( jsonObject.getHTTPStatusCode() == 503 ) {
            // 強制ログアウト
            // "ただいまメンテナンス中です"
            this.setLogoutMessage(getString(R.string.communication_error_maintenance));
            // A 503 is checked before the timeout and parse branches and gives 12, which
            // loadCustomer turns into a forced logout with the maintenance message.
            return 12;
        }

        // タイムアウトエラーの場合は、再度通信を行う
        if( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ){
            // The first request counts as attempt zero, so the server is called at most
            // connection_retry_count more times, reusing the same registerObject, and the loop
            // stops as soon as an answer is not a SocketTimeoutException; with a count of 3, four
            // calls is the most.
            for( int i = 0;
                 ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class )
                 && i < getResources().getInteger(R.integer.connection_retry_count);
                 ++i ) {
                // リトライ実行
                this.log(String.format(Locale.JAPANESE, "retry:%d",i+1));
                jsonObject = this.connectServer(registerObject);
            }

            // リトライして尚タイムアウトの場合は、タイムアウトエラーとする
            if ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ) {
                // 「顧客データの受信に失敗しました」
                this.setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_customer_data));
                // Still timing out after every retry: 4 keeps the screen and the alert is shown
                // when the task finishes.
                return 4;
            }
        }
        // 顧客担当者データの設定(顧客担当者は1名のみなので先頭のデータを取得)
        if( Util.nullToEmptyTypeList(jsonObject.getData()).size() > 0 ){
            // 顧客担当者のデータを取得
            this.customerPersonData = (Map<String,?>)jsonObject.getData().get(0);
            // The contact map is the first data row only, and the label and custom-item data come
            // from the same response. These are stored before the error and status checks below
            // run.
            this.customerPersonLabel = jsonObject.getLabel();
            // 顧客担当者カスタムデータアイテム取得
            this.customerPersonCustomItems = jsonObject.getCustomItems();
        }
        // JSONパースエラー
        if( jsonObject.getError() != null ) {
            // The comparison is on the exact class, so a subclass of either exception does not
            // match here and falls through to status 9.
            if( jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class ) {
                // 「顧客データの受信に失敗しました」
                this.setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_customer_data));
                return 6;
            }
            // 上記以外のエラー
            this.setAlertMessage(getString(R.string.communication_error_logout));
            // Any other error object gives 9, which loadCustomer treats as a forced logout.
            return 9;
        }
        // サーバエラーメッセージ
        if( jsonObject.getStatus() != 100 ) {
            // A status other than 100 shows the server's message; only status 500 with code 1 maps
            // to 10 and keeps the screen, and every other combination maps to 9 and logs out.
            this.setAlertMessage(jsonObject.getMsg());
            // 存在しないorアクセスの権限がない場合
            if( jsonObject.getStatus() == 500
                    && jsonObject.getCode() == 1 ) {
                return 10;
            } else {
                return 9;
            }
        } else {
            // 警告メッセージ表示
            if( jsonObject.getCode() == 1 ) {
                // Status 100 with code 1 is a warning: the message is queued as a toast and 8 is
                // returned before the no-rows check.
                this.setToastMessage(jsonObject.getMsg());
                return 8;
            }
        }
        // 0件時の処理
        if( jsonObject.getData() == null || jsonObject.getData().size() == 0 ){
            // OK
            return 7;
        }
        // Reached with status 100, no warning code and at least one data row.
        return 0;
    }

    /**
     * 顧客担当者データ表示
     */
    private void setCustomerPersonUI(){
        // データが無い場合は何もしない
        if( this.customerPersonData == null || this.customerPersonData.size() == 0 ) return;
        // Both maps must be non-empty; if either is empty, the views and the stored company and
        // branch UUIDs are left as they were.
        if( this.customerPersonLabel == null || this.customerPersonLabel.size() == 0 ) return;

        // 顧客担当者データの選択中の顧客企業UUIDを保持する
        this.selectedCustomerCompanyUUID = (String)this.customerPersonData.get("CustomerCompanyUUID");
        // 顧客担当者データの選択中の顧客支社UUIDを保持する
        this.selectedCustomerBranchUUID = (String)this.customerPersonData.get("CustomerBranchUUID");
        // 「企業」ラベル
        this.customerCompanyNameLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerCompanyName")));
        // 企業名表示
        this.customerCompanyNameText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("CustomerCompanyName")));
        // 「支社」ラベル
        this.customerBranchNameLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerBranchName")));
        // 支社名表示
        this.customerBranchNameText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("CustomerBranchName")));
        // 住所
        this.customerAddressLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerAddress")));
        // Company, branch, address, both phones, mobile, URL and email values go through
        // Util.getUnderlinedText, while department, title and fax are set as plain text.
        this.customerAddressText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("Address")));
        // The row is hidden by zero height rather than visibility, and only when its label is
        // blank; a blank value with a label still shows its row. The same label check repeats for
        // each optional row below.
        if( Util.nullToBlank((String)this.customerAddressLabelText.getText()).length() == 0 ) this.customerAddressLayout.getLayoutParams().height = 0;
        // 「部署」ラベル表示
        this.customerDepartmentLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerUnit")));
        // 部署名表示
        this.customerDepartmentText.setText(Util.nullToBlank((String)this.customerPersonData.get("Department")));
        if( Util.nullToBlank((String)this.customerDepartmentLabelText.getText()).length() == 0 ) this.customerDepartmentLayout.getLayoutParams().height = 0;
        // 「役職」ラベル表示
        this.customerTitleLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerPost")));
        // 役職名表示
        this.customerTitleText.setText(Util.nullToBlank((String)this.customerPersonData.get("JobTitle")));
        if( Util.nullToBlank((String)this.customerTitleLabelText.getText()).length() == 0 ) this.customerTitleLayout.getLayoutParams().height = 0;
        // 「名前」ラベル表示
        this.customerNameLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerName")));
        // 顧客担当者名表示
        this.customerNameText.setText(CRMSystemPropertyUtil.getCustomerName(this.customerPersonData));
        // 設定フラグに応じて名刺画像表示/非表示を切り替える
        if( CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0) == 1 ){
            // 名刺画像 表示
            if( this.customerPersonData.get("BusinessCard") instanceof Map ){
                // Reached only with the card option preference at 1 and a Map stored under
                // BusinessCard; any other value there, or an option other than 1, takes one of the
                // GONE branches.
                Map<String,Object> businessCard = (Map<String,Object>)this.customerPersonData.get("BusinessCard");
                // businessCardのフィールドより「FrontPictureUUID」値が取得できた場合のみ続行
                if( businessCard != null && businessCard.size() != 0 ) {
                    // 名刺データを保持しておく
                    this.businessCardData = businessCard;
                    // businessCardData is kept even when FrontPictureUUID is blank; the UUID alone
                    // decides whether the image is fetched or hidden.
                    String frontPictureUUID = (String)businessCard.get("FrontPictureUUID");
                    // UUIDが存在しない場合は非表示にする
                    if( Util.nullToBlank(frontPictureUUID).length() != 0 ) {
                        // A new helper is made for each display and given the image view, the
                        // progress bar and the front picture UUID.
                        CRMBusinessCardUtil crmBusinessCardUtil = new CRMBusinessCardUtil();
                        // 名刺画像取得＆表示
                        crmBusinessCardUtil.getBusinessCardImage(this
                                , this.businessesCardImageView
                                , this.businessesCardProgressBar
                                , frontPictureUUID);
                    }
                    else {
                        // 非表示
                        this.businessesCardImageView.setVisibility(View.GONE);
                    }
                }
                else {
                    // 非表示
                    this.businessesCardImageView.setVisibility(View.GONE);
                }
            }
            else {
                // 非表示
                this.businessesCardImageView.setVisibility(View.GONE);
            }
        }
        else {
            // 非表示
            this.businessesCardImageView.setVisibility(View.GONE);
        }

        //　「代表電話」ラベル
        this.customerPhoneLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerPhone1")));
        // 代表電話表示
        this.customerPhoneText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("Tel1")));
        if( Util.nullToBlank((String)this.customerPhoneLabelText.getText()).length() == 0 ) this.customerPhoneLayout.getLayoutParams().height = 0;
        // 「直通電話」ラベル
        this.customerPhone2LabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerPhone2")));
        // 直通電話表示
        this.customerPhone2Text.setText(Util.getUnderlinedText((String)this.customerPersonData.get("Tel2")));
        if( Util.nullToBlank((String)this.customerPhone2LabelText.getText()).length() == 0 ) this.customerPhone2Layout.getLayoutParams().height = 0;
        // 「FAX」ラベル
        this.customerFaxLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerFax")));
        // FAX表示
        this.customerFaxText.setText(Util.nullToBlank((String)this.customerPersonData.get("Fax")));
        if( Util.nullToBlank((String)this.customerFaxLabelText.getText()).length() == 0 ) this.customerFaxLayout.getLayoutParams().height = 0;
        // 「携帯」ラベル
        this.customerMobileLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerCellphone")));
        // 携帯表示
        this.customerMobileText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("Mobile")));
        if( Util.nullToBlank((String)this.customerMobileLabelText.getText()).length() == 0 ) this.customerMobileLayout.getLayoutParams().height = 0;
        // 「URL」ラベル
        this.customerURLLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerUrl")));
        // URL表示
        this.customerURLText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("Url")));
        if( Util.nullToBlank((String)this.customerURLLabelText.getText()).length() == 0 ) this.customerURLLayout.getLayoutParams().height = 0;
        // 「Email」ラベル
        this.customerEMailLabelText.setText(Util.nullToBlank((String)this.customerPersonLabel.get("LblCustomerEmail")));
        // Email表示
        this.customerEMailText.setText(Util.getUnderlinedText((String)this.customerPersonData.get("MailAddress")));
        if( Util.nullToBlank((String)this.customerEMailLabelText.getText()).length() == 0 ) this.customerEMailLayout.getLayoutParams().height = 0;

        // カスタムデータ 表示
        if( this.customerPersonCustomItems != null && this.customerPersonCustomItems.size() > 0 ) {
            if (this.customerPersonCustomItems.get(0) != null && this.customerPersonCustomItems.get(0).size() > 0) {
                // Clears rows from an earlier display so that a reload after editing does not add
                // the same items twice.
                this.customItemLayout.removeAllViews();

                // カスタムデータ表示View生成 & 表示
                for (CRMCustomItemObject itemObject : this.customerPersonCustomItems.get(0)) {
                    // Each item gets its own row inflated with attachToRoot false, so the layout
                    // parameters come from customItemLayout but the row is only attached by
                    // addView after setCustomItem has filled it.
                    CRMCustomItemBaseView itemView = (CRMCustomItemBaseView) LayoutInflater.from(this).inflate(
                            R.layout.custom_item_table_row, this.customItemLayout, false);
                    this.setCustomItem(itemView, itemObject);

                    this.customItemLayout.addView(itemView);
                }
            }
        }
    }

    /**
     * 顧客情報 顧客別対応履歴サマリーデータ取得
     *
     * @return boolen 顧客別対応履歴サマリーデータの取得正否通知フラグ(true:続行 false:強制ログアウト)
     */
    private boolean loadHistorySummary(){
        log("\u9867\u5ba2\u5225\u5bfe\u5fdc\u5c65\u6b74\u30b5\u30de\u30ea\u30fc\u53d6\u5f97\u958b\u59cb");

        // サーバ接続 > リスト取得
        int requestStatus = this.getHistorySummary();
        // Uses the same keep-or-logout mapping as loadCustomer; getHistorySummary returns its
        // timeout (4) and parse (6) outcomes without queuing an alert.
        switch( requestStatus ){
            // 成功・0件・警告・メッセージ表示のみのエラー
            case 0:
            case 7:
            case 8:
            case 4:
            case 2:
            case 6:
            case 10:
                return true;
        }
        // 上記以外は強制ログアウト
        return false;
    }

    /**
     * 顧客情報 顧客別対応履歴サマリーデータ取得
     * 「ws_get_report_list_summary_by_customer」WebService呼び出し
     */
    private int getHistorySummary(){
        // データリスト(初期化)
        this.loadedHistorySummaryData = new ArrayList<Map<String,?>>();

        // 通信チェック
        if( ! CRMSystemPropertyUtil.isNetworkAvailable() ) {
            // アラートメッセージ
            this.setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }
        // 通信準備・設定
        CRMRegisterObject registerObject = new CRMRegisterObject();
        // Asks for monthly report counts for the company and branch taken from the displayed
        // contact.
        registerObject.setWebServiceKey("ws_get_report_list_summary_by_customer");
        // リクエストパラメータ
        Map<String,Object> requestParams= new HashMap<String,Object>();
        // 選択された顧客企業
        requestParams.put("customer_company", this.selectedCustomerCompanyUUID );
        // 選択された顧客支社
        requestParams.put("customer_branch", this.selectedCustomerBranchUUID);
        // リクエストパラメーターセット
        registerObject.setRequestParams(requestParams);
        // サーバ接続
        CRMJSONObject jsonObject = this.connectServer(registerObject);

        // ネットワークエラーの場合(HTTPエラーコード:503)
        if( jsonObject.getHTTPStatusCode() == 503 ) {
            // 強制ログアウト
            // "ただいまメンテナンス中です"
            this.setLogoutMessage(getString(R.string.communication_error_maintenance));
            // As in getCustomerPerson, a 503 gives 12 and a forced logout with the maintenance
            // message.
            return 12;
        }

        // タイムアウトエラーの場合は、再度通信を行う
        if( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ){
            // Same retry loop as getCustomerPerson: at most connection_retry_count further calls,
            // stopping at the first answer that is not a SocketTimeoutException.
            for( int i = 0;
                 ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class )
                 && i < getResources().getInteger(R.integer.connection_retry_count);
                 ++i ) {
                // リトライ実行
                this.log(String.format(Locale.JAPANESE, "retry:%d",i+1));
                jsonObject = this.connectServer(registerObject);
            }

            // リトライして尚タイムアウトの場合は、タイムアウトエラーとする
            if ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ) return 4;
        }
        // Rows are copied before any error or status check, skipping null or empty maps, and
        // copying stops once the kept count reaches max_response_row_number; with a cap of 100 and
        // 120 rows returned, 100 are kept.
        for( Map<String,?> summary : Util.nullToEmptyTypeList(jsonObject.getData()) ){
            // nullやデータが0の場合は除外
            if( summary == null || summary.size() <= 0 ) continue;
            // 該当データを加える
            this.loadedHistorySummaryData.add(summary);
            //　データ件数が上限値に達したかの確認
            if( this.loadedHistorySummaryData.size() >= this.getResources().getInteger(R.integer.max_response_row_number) ){
                break;
            }
        }
        // JSONパースエラー
        if( jsonObject.getError() != null ) {
            // A parse error gives 6, which keeps the screen; whatever rows were copied above are
            // still swapped in by the task.
            if( jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class ) return 6;
            // 上記以外のエラー
            this.setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // サーバエラーメッセージ
        if( jsonObject.getStatus() != 100 ) {
            // A status other than 100 shows the server's message; status 500 with code 1 gives 10
            // and keeps the screen, other combinations give 9 and log out.
            this.setAlertMessage(jsonObject.getMsg());
            // 存在しないorアクセスの権限がない場合
            if( jsonObject.getStatus() == 500
                    && jsonObject.getCode() == 1 ) {
                return 10;
            } else {
                return 9;
            }
        } else {
            // 警告メッセージ表示
            if( jsonObject.getCode() == 1 ) {
                // Code 1 under status 100 is a warning toast and 8, returned before the over-cap
                // and no-rows checks.
                this.setToastMessage(jsonObject.getMsg());
                return 8;
            }
        }
        // データ件数が上限値を超過した場合
        if( jsonObject.getData() != null && jsonObject.getData().size() > this.getResources().getInteger(R.integer.max_response_row_number)){
            // 警告メッセージ表示
            this.setToastMessage(
                    String.format( getString(R.string.toast_warning_excess_data), getString(R.string.customer_person_detail_error_summary_data), this.getResources().getInteger(R.integer.max_response_row_number))
            );
            // 警告表示
            return 8;
        }
        // The over-cap check just above compares the raw response size, not the kept list: with a
        // cap of 100, 101 rows give the excess toast and 8 while exactly 100 give 0. A null or
        // empty data list gives 7.
        if( jsonObject.getData() == null || jsonObject.getData().size() == 0 ){
            // OK
            return 7;
        }
        return 0;
    }

    /**
     * 顧客情報 顧客別対応履歴データ取得
     *
     * @return boolen 顧客別対応履歴データの取得正否通知フラグ(true:続行 false:強制ログアウト)
     */
    private boolean loadHistoryList(){
        log("\u9867\u5ba2\u5225\u5bfe\u5fdc\u5c65\u6b74\u30c7\u30fc\u30bf\u53d6\u5f97\u958b\u59cb");

        // サーバ接続 > リスト取得
        int requestStatus = this.getHistoryList();
        // Same mapping as loadCustomer; a false result makes LoadHistoryListTask log out.
        switch( requestStatus ){
            // 成功・0件・警告・メッセージ表示のみのエラー
            case 0:
            case 7:
            case 8:
            case 4:
            case 2:
            case 6:
            case 10:
                return true;
        }
        // 上記以外は強制ログアウト
        return false;
    }
    /**
     * 顧客情報 顧客別対応履歴データ取得
     * 「ws_get_report_list_by_customer」WebService呼び出し
     */
    private int getHistoryList(){
        // データリスト(初期化)
        this.historyListData = new ArrayList<Map<String,?>>();

        // 通信チェック
        if( ! CRMSystemPropertyUtil.isNetworkAvailable() ) {
            // アラートメッセージ
            this.setAlertMessage(getString(R.string.communication_error_bad_reception));
            // Returns before reading the summary row, with historyListData already emptied, so the
            // task still expands the chosen group and it shows no children.
            return 2;
        }
        // 通信準備・設定
        CRMRegisterObject registerObject = new CRMRegisterObject();
        // Asks for one month's reports for the company and branch of the displayed contact.
        registerObject.setWebServiceKey("ws_get_report_list_by_customer");
        // 取得対象の年月
        int requestYear = Util.toNumber(this.historySummaryData.get(this.selectedSummaryIndex).get("Year"),0).intValue();
        int requestMonth = Util.toNumber(this.historySummaryData.get(this.selectedSummaryIndex).get("Month"),0).intValue();
        // リクエストパラメータ
        Map<String,Object> requestParams= new HashMap<String,Object>();
        // 選択された顧客企業
        requestParams.put("customer_company", this.selectedCustomerCompanyUUID );
        // 選択された顧客支社
        requestParams.put("customer_branch", this.selectedCustomerBranchUUID);
        // 対象の年、月
        requestParams.put("year",Integer.toString(requestYear));
        requestParams.put("month",Integer.toString(requestMonth));
        // リクエストパラメーターセット
        registerObject.setRequestParams(requestParams);
        // サーバ接続
        CRMJSONObject jsonObject = this.connectServer(registerObject);

        // ネットワークエラーの場合(HTTPエラーコード:503)
        if( jsonObject.getHTTPStatusCode() == 503 ) {
            // 強制ログアウト
            // "ただいまメンテナンス中です"
            this.setLogoutMessage(getString(R.string.communication_error_maintenance));
            // A 503 gives 12 and a forced logout, as in the other two get methods.
            return 12;
        }

        // タイムアウトエラーの場合は、再度通信を行う
        if( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ){
            // Same bounded retry loop as the other get methods.
            for( int i = 0;
                 ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class )
                 && i < getResources().getInteger(R.integer.connection_retry_count);
                 ++i ) {
                // リトライ実行
                this.log(String.format(Locale.JAPANESE, "retry:%d",i+1));
                jsonObject = this.connectServer(registerObject);
            }

            // リトライして尚タイムアウトの場合は、タイムアウトエラーとする
            if ( jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class ){
                // 日報データの取得に失敗しました
                this.setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_report_data));
                // A timeout after every retry queues the report-data alert and gives 4, so the
                // group is still expanded with whatever children are left.
                return 4;
            }
        }
        // Same copy-and-cap loop as the summary, filling the list that the adapter's children
        // read.
        for( Map<String,?> summary : Util.nullToEmptyTypeList(jsonObject.getData()) ){
            // nullやデータが0の場合は除外
            if( summary == null || summary.size() <= 0 ) continue;
            // 該当データを加える
            this.historyListData.add(summary);
            //　データ件数が上限値に達したかの確認
            if( this.historyListData.size() >= this.getResources().getInteger(R.integer.max_response_row_number) ){
                break;
            }
        }
        // JSONパースエラー
        if( jsonObject.getError() != null ) {
            if( jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject.getError().getClass() == IllegalStateException.class ) {
                // 日報データの取得に失敗しました
                this.setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_report_data));
                // A parse error queues the report-data alert and gives 6, keeping the screen.
                return 6;
            }
            // 上記以外のエラー
            this.setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // サーバエラーメッセージ
        if( jsonObject.getStatus() != 100 ) {
            // Non-100 status: status 500 with code 1 keeps the screen with 10, anything else gives
            // 9 and logs out.
            this.setAlertMessage(jsonObject.getMsg());
            // 存在しないorアクセスの権限がない場合
            if( jsonObject.getStatus() == 500
                    && jsonObject.getCode() == 1 ) {
                return 10;
            } else {
                return 9;
            }
        } else {
            // 警告メッセージ表示
            if( jsonObject.getCode() == 1 ) {
                // Warning code under status 100: the message becomes a toast and 8 is returned
                // before the cap and no-rows checks.
                this.setToastMessage(jsonObject.getMsg());
                return 8;
            }
        }
        // データ件数が上限値を超過した場合
        if( jsonObject.getData() != null && jsonObject.getData().size() > this.getResources().getInteger(R.integer.max_response_row_number)){
            // 警告メッセージ表示
            this.setToastMessage(
                    String.format( getString(R.string.toast_warning_excess_data), getString(R.string.customer_person_detail_error_report_data), this.getResources().getInteger(R.integer.max_response_row_number))
            );
            // 警告表示
            return 8;
        }
        // The over-cap toast above names the report data and the cap; with a cap of 100 and 150
        // reports returned, 100 are listed and the toast is shown. A null or empty list gives 7.
        if( jsonObject.getData() == null || jsonObject.getData().size() == 0 ){
            // OK
            return 7;
        }
        return 0;
    }

    /**
     * 顧客担当者データ取得処理
     */
    private static class LoadCustomerPersonTask extends AsyncTask<Void,Void,Boolean>{
        /**
         * Weak reference so a running task does not keep a finished activity alive; every callback
         * dereferences it with get().
         */
        private final WeakReference<S03_04_CustomerPersonDetailActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し元Activity
         */
        public LoadCustomerPersonTask(S03_04_CustomerPersonDetailActivity activity){
            // 渡された呼び出し元Activityを保持
            this.activity = new WeakReference< S03_04_CustomerPersonDetailActivity>(activity);
        }

        /**
         * 処理開始 前処理
         */
        @Override
        protected void onPreExecute(){
            // Progress 表示
            this.activity.get().showProgress(0);
        }

        /**
         * サーバ通信用処理
         */
        @Override
        protected Boolean doInBackground(Void... values){
            // サーバより取得する
            try{
                // 顧客担当者データ取得処理
                if( ! this.activity.get().loadCustomer() ) return false;
            }
            catch( Exception e ){
                //　予期せぬエラーの場合ログ出力、ログインエラーを設定
                this.activity.get().log(e.getMessage());
                // Any unexpected exception from the load is logged and turned into the logout
                // alert and false, so onPostExecute logs out.
                this.activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        /**
         * 処理終了 後処理
         */
        @Override
        protected void onPostExecute(Boolean status){
            // エラーメッセージ
            if( ! status ){
                // Progres 非表示
                this.activity.get().hideProgress();
                // 強制ログアウト
                this.activity.get().logoutWithAlertMessage();
                // On false, progress is hidden and the logout runs; neither the display nor the
                // summary load happens.
                return;
            }
            // 顧客担当者データ表示
            this.activity.get().setCustomerPersonUI();

            // Progress 非表示
            this.activity.get().hideProgress();

            // 警告メッセージ 表示
            this.activity.get().showToastMessage();

            // エラーメッセージ 表示
            this.activity.get().showAlertMessage();

            // 顧客別対応履歴サマリーデータの取得
            this.activity.get().loadHistorySummaryTask = new LoadHistorySummaryTask(activity.get());
            // The summary load is started only after setCustomerPersonUI has stored the company
            // and branch UUIDs that getHistorySummary sends; it runs once per successful contact
            // load.
            this.activity.get().loadHistorySummaryTask.execute();
        }
    }

    /**
     * 顧客別対応履歴サマリーデータ取得処理
     */
    private static class LoadHistorySummaryTask extends AsyncTask<Void,Void,Boolean>{
        /**
         * Same weak-reference pattern as LoadCustomerPersonTask.
         */
        private final WeakReference<S03_04_CustomerPersonDetailActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し元Activity
         */
        public LoadHistorySummaryTask(S03_04_CustomerPersonDetailActivity activity){
            // 渡された呼び出し元Activityを保持
            this.activity = new WeakReference< S03_04_CustomerPersonDetailActivity>(activity);
        }

        /**
         * 処理開始 前処理
         */
        @Override
        protected void onPreExecute(){
            // Progress 表示
            this.activity.get().showProgress(0);
        }

        /**
         * サーバ通信用処理
         */
        @Override
        protected Boolean doInBackground(Void... values){
            // サーバより取得する
            try{
                // 顧客別対応履歴サマリーリスト取得処理
                if( ! this.activity.get().loadHistorySummary() ) return false;
            }
            catch( Exception e ){
                //　予期せぬエラーの場合ログ出力、ログインエラーを設定
                this.activity.get().log(e.getMessage());
                // Unexpected exceptions become the logout alert and false, as in the contact task.
                this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        /**
         * 処理終了 後処理
         */
        @Override
        protected void onPostExecute(Boolean status){
            // エラーメッセージ
            if( ! status ){
                // Progres 非表示
                this.activity.get().hideProgress();
                // 強制ログアウト
                this.activity.get().logoutWithAlertMessage();
                return;
            }
            // リスト表示を更新
            this.activity.get().historySummaryData = this.activity.get().loadedHistorySummaryData;
            // The swap onto historySummaryData happens on the main thread just before
            // notifyDataSetChanged, so the adapter never reads a list that the background thread
            // is still filling.
            this.activity.get().customerHistoryListAdapter.notifyDataSetChanged();
            // 顧客担当者データの読込が終わったフラグON
            this.activity.get().hasCustomerPersonLoaded = true;

            // Progres 非表示
            this.activity.get().hideProgress();

            // 警告メッセージ 表示
            this.activity.get().showToastMessage();

            // エラーメッセージ 表示
            this.activity.get().showAlertMessage();
        }
    }

    /**
     * 顧客別対応履歴データ取得処理
     */
    private static class LoadHistoryListTask extends AsyncTask<Void,Void,Boolean>{
        /**
         * Same weak-reference pattern as the other load tasks.
         */
        private final WeakReference<S03_04_CustomerPersonDetailActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し元Activity
         */
        public LoadHistoryListTask(S03_04_CustomerPersonDetailActivity activity){
            // 渡された呼び出し元Activityを保持
            this.activity = new WeakReference< S03_04_CustomerPersonDetailActivity>(activity);
        }

        /**
         * 処理開始 前処理
         */
        @Override
        protected void onPreExecute(){
            // Progress 表示
            this.activity.get().showProgress(0);
        }

        /**
         * サーバ通信用処理
         */
        @Override
        protected Boolean doInBackground(Void... values){
            // サーバより取得する
            try{
                // 顧客別対応履歴リスト取得処理
                if( ! this.activity.get().loadHistoryList() ) return false;
            }
            catch( Exception e ){
                //　予期せぬエラーの場合ログ出力、ログインエラーを設定
                this.activity.get().log(e.getMessage());
                // Unexpected exceptions become the logout alert and false, as in the other tasks.
                this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
                return false;
            }

            return true;
        }

        /**
         * 処理終了 後処理
         */
        @Override
        protected void onPostExecute(Boolean status){
            // エラーメッセージ
            if( ! status ){
                // Progres 非表示
                this.activity.get().hideProgress();
                // 強制ログアウト
                this.activity.get().logoutWithAlertMessage();
                // On false, progress is hidden and the logout runs without expanding any group.
                return;
            }
            // 選択されたグループを展開する
            this.activity.get().customerHistoryList.expandGroup(this.activity.get().selectedSummaryIndex);
            // 押下したグループの位置を表示するようにする
            this.activity.get().customerHistoryList.setSelectionFromTop(this.activity.get().selectedSummaryIndex,0);

            // Progres 非表示
            this.activity.get().hideProgress();

            // 警告メッセージ 表示
            this.activity.get().showToastMessage();

            // エラーメッセージ 表示
            this.activity.get().showAlertMessage();
        }
    }

    /**
     * ExpandableListView表示用アダプター
     */
    private static class CustomerHistoryListAdapter extends BaseExpandableListAdapter {
        /**
         * Holds the activity weakly and reads its historySummaryData and historyListData fields on
         * each call instead of keeping copies, so swapping those fields plus a notify or expand
         * call is enough to refresh.
         */
        private final WeakReference<S03_04_CustomerPersonDetailActivity> activity;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し元Activity
         */
        public CustomerHistoryListAdapter(S03_04_CustomerPersonDetailActivity activity){
            // 渡された呼び出し元Activityを保持
            this.activity = new WeakReference< S03_04_CustomerPersonDetailActivity>(activity);
        }

        /**
         * 指定した位置の子要素を取得する
         *
         * @param groupPosition 対象のグループの位置
         * @param childPosition 対象の子要素の位置
         * @return 子要素
         */
        @Override
        public Object getChild(int groupPosition, int childPosition){
            Map<String,?> data = null;
            // The group position is ignored: every group's children are the same shared list.
            if( this.activity.get().historyListData != null ) data = this.activity.get().historyListData.get(childPosition);
            return data;
        }

        /**
         * 指定した位置の子IDを取得する
         *
         * @param groupPosition 対象のグループの位置
         * @param childPosition 対象の子要素の位置
         * @return 子ID
         */
        @Override
        public long getChildId(int groupPosition, int childPosition){
            // Ids are the positions themselves, and hasStableIds returns true, so each id stays
            // tied to a position rather than to a row's content.
            return childPosition;
        }

        /**
         * 指定したグループ・子要素の位置に表示するViewを取得する
         * - HistoryListのセット
         *
         * @param groupPosition 対象のグループの位置
         * @param childPosition 対象の子要素の位置
         * @param isLastChild 対象の子要素が最後かどうかを示す値
         * @param convertView 使い回しのView
         * @param parent 親ViewGroup
         * @return 子要素のリスト表示のView
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
            // Rows are recycled: a new one is inflated only when none is passed in, so every field
            // below is set on each call, including both the shown and hidden states of the icons
            // and comment.
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(this.activity.get());
                convertView = inflater.inflate(R.layout.activity_common_history_list_row, this.activity.get().customerHistoryList, false);
            }

            // 子要素ごとのデータを取得して表示する
            Map<String,Object> map = (Map<String,Object>)this.getChild(groupPosition, childPosition);
            // 開始日時(UTC→端末時刻変換)
            Date localStartTime = CRMDateTimeUtil.convertFromUTC( CRMDateTimeUtil.getDateTimeFromString((String) map.get("StartedAt")), (String) map.get("StartedAtTZ") );
            // 終了日時(UTC→端末時刻変換)
            Date localEndTime = CRMDateTimeUtil.convertFromUTC(CRMDateTimeUtil.getDateTimeFromString((String) map.get("FinishedAt")), (String) map.get("FinishedAtTZ"));
            // 日付Text設定
            ((TextView) convertView.findViewById(R.id.common_history_list_text_date)).setText( String.format(Locale.JAPANESE,"%s %s \u301c %s %s"
                    , Util.nullToBlank(CRMDateTimeUtil.getDateString(localStartTime))
                    , Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(localStartTime))
                    , Util.nullToBlank(CRMDateTimeUtil.getDateString(localEndTime))
                    , Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(localEndTime))
            ));
            // 日報種別Text設定
            ((TextView)convertView.findViewById(R.id.common_history_list_text_action)).setText(
                    Util.nullToBlank(((String)map.get("ReportTypeName")))
            );

            // 対応別画像 表示
            // 対応別設定アイコン名の設定
            String actionIconName = String.format(Locale.JAPANESE,"common_icon_%d",Util.toNumber(map.get("ColorId")).intValue());
            // 対応別アイコン表示
            ((ImageView)convertView.findViewById(R.id.common_history_list_image_action)).setBackgroundResource(
                    this.activity.get().getResources().getIdentifier(actionIconName,"drawable",this.activity.get().getPackageName())
            );

            // 写真有無別アイコン表示
            ImageView photoAttachedImageView = (ImageView)convertView.findViewById(R.id.common_history_list_image_photo);
            // The action icon above is a drawable found by name from ColorId, e.g. ColorId 3 gives
            // common_icon_3; getIdentifier returns 0 when no such drawable exists. ImageFlag equal
            // to 1 shows the photo icon, and INVISIBLE rather than GONE keeps its space so rows
            // stay aligned.
            if( Util.toNumber(map.get("ImageFlag")).intValue() == 1 ){
                // 写真あり
                photoAttachedImageView.setVisibility(View.VISIBLE);
            }
            else {
                // 写真なし
                photoAttachedImageView.setVisibility(View.INVISIBLE);
            }

            // TODO有無別アイコン表示
            ImageView todoImageView = (ImageView)convertView.findViewById(R.id.common_history_list_image_todo);
            if( Util.nullToBlank((String)map.get("ToDoUUID")).length() > 1 ){
                // TODOあり
                todoImageView.setVisibility(View.VISIBLE);
            }
            else {
                // TODOなし
                todoImageView.setVisibility(View.INVISIBLE);
            }

            // 報告者名表示
            ((TextView)convertView.findViewById(R.id.common_history_list_text_name)).setText(
                    CRMSystemPropertyUtil.getReporterName(map)
            );

            // 概要欄Text設定
            TextView commentTextView = ((TextView)convertView.findViewById(R.id.common_history_list_text_comment));
            String commentString = (String)map.get("Comment");
            // A null or empty comment collapses the text view to zero height; the else branch
            // restores WRAP_CONTENT, which a recycled row needs after being collapsed for an
            // earlier report.
            if( commentString == null || commentString.length() == 0 ){
                // 該当データなし
                commentTextView.setText("");
                commentTextView.getLayoutParams().height = 0;
            }
            else {
                commentTextView.setText(commentString);
                commentTextView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            return convertView;
        }

        /**
         * 指定したグループ内の子要素の数を取得する
         *
         * @param groupPosition 対象のグループの位置
         * @return 子要素の数
         */
        @Override
        public int getChildrenCount(int groupPosition){
            // データ無し
            if( this.activity.get().historyListData == null ) return 0;
            // Every group reports the same count, the size of the one loaded report list.
            return this.activity.get().historyListData.size();
        }

        /**
         * 指定したグループのデータを取得する
         *
         * @param groupPosition 対象のグループの位置
         * @return グループデータ
         */
        @Override
        public Object getGroup(int groupPosition){
            Map<String,?> data = null;
            // Returns null before the summary has loaded; getGroupCount is 0 then, so the list
            // asks for no group.
            if( this.activity.get().historySummaryData != null ) data = this.activity.get().historySummaryData.get(groupPosition);
            return data;
        }

        /**
         * グループ数を取得する
         *
         * @return グループ数
         */
        @Override
        public int getGroupCount(){
            // データ無し
            if( this.activity.get().historySummaryData == null ) return 0;
            return this.activity.get().historySummaryData.size();
        }

        /**
         * 指定したグループIDを取得する
         *
         * @param groupPosition 対象のグループの位置
         * @return グループID
         */
        @Override
        public long getGroupId(int groupPosition){
            return groupPosition;
        }

        /**
         * 指定したグループの位置に表示するViewを取得する
         * - historySummaryDataのセット
         * - Itemのタイトルをセット
         *
         * @param groupPosition 対象のグループの位置
         * @param isExpanded 対象のグループが展開されているかどうかを示す値
         * @param convertView 使い回しのView
         * @param parent 親ViewGroup
         * @return グループのリスト表示のView
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(this.activity.get());
                // The summary row layout's root is cast straight to TextView below, so that layout
                // must consist of a single TextView.
                convertView = inflater.inflate(R.layout.activity_common_history_list_summary_row, this.activity.get().customerHistoryList, false);
            }

            // グループごとに年月データを取得して表示させる
            Map<String,Object> data = (Map<String,Object>)this.getGroup(groupPosition);
            // The text is Year-Month (Value) with each part defaulting to 0: Year Y, Month M and
            // Value N read "Y-M (N)", a row with none of them reads "0-0 (0)", and the month is
            // not zero-padded.
            TextView textView = (TextView)convertView;
            // 年月件数設定
            textView.setText(String.format(Locale.JAPANESE, "%d-%d (%d)",
                    Util.toNumber(data.get("Year"),0).intValue(),
                    Util.toNumber(data.get("Month"),0).intValue(),
                    Util.toNumber(data.get("Value"),0).intValue()));
            return textView;
        }

        /**
         * 子要素が選択可能か否かを取得する
         *
         * @return       true (常に)
         */
        @Override public boolean isChildSelectable(int groupPosition, int childPosition){
            // Children are selectable so that onChildClick is called and opens the tapped report.
            return true;
        }

        /**
         * 安定したIDが GroupIDとChildIDにあるかの判定
         *
         * @return       true (常に)
         */
        @Override public boolean hasStableIds(){
            // Declares the position-based ids stable; see getGroupId and getChildId.
            return true;
        }
    }

    /**
     * 地図画面への遷移処理
     */
    private static class GoToMapActivityTask extends AsyncTask<Void,Void,Boolean> {
        private final WeakReference<S03_04_CustomerPersonDetailActivity> activity;
        /**
         * Set in doInBackground and read in onPostExecute; it stays null when the lookup finds no
         * location.
         */
        private LatLng customerLatLng;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し元Activity
         */
        public GoToMapActivityTask(S03_04_CustomerPersonDetailActivity activity){
            // 渡された呼び出し元Activityを保持
            this.activity = new WeakReference<S03_04_CustomerPersonDetailActivity>(activity);
        }

        /**
         * 処理開始 前処理
         */
        @Override
        protected void onPreExecute() {
            // 進捗表示
            this.activity.get().showProgress(0);
        }

        /**
         * 別スレッド処理
         *
         * @return boolean 成否フラグ
         */
        @Override
        protected Boolean doInBackground(Void... values) {
            // 地図画面へのIntent用データを設定する
            try {
                // With no contact data there is no address to look up, so the task reports failure
                // and onPostExecute shows the alert.
                if( this.activity.get().customerPersonData == null ) {
                    // 顧客担当者データが無い場合は失敗
                    return false;
                }
                // 住所から緯度・経度を取得
                this.customerLatLng = CRMGMapManager.getLocation(
                        Util.nullToBlank((String)this.activity.get().customerPersonData.get("Address")));
            }
            catch( Exception e ) {
                // Any exception from the location lookup is likewise a failure and ends in the
                // customer-data alert.
                return false;
            }

            return true;
        }

        /**
         * 処理終了 後処理
         */
        @Override
        protected void onPostExecute(Boolean status) {
            // Two paths show the same alert: a false status from doInBackground, and a lookup that
            // returned no LatLng.
            if( ! status ){
                // 進捗非表示
                this.activity.get().hideProgress();
                // 警告表示
                // "顧客データの受信に失敗しました"
                this.activity.get().setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_customer_data));
                this.activity.get().showAlertMessage();

                return;
            }
            // 進捗非表示
            this.activity.get().hideProgress();
            // 失敗の場合
            if( this.customerLatLng == null ) {
                // 警告表示
                // "顧客データの受信に失敗しました"
                this.activity.get().setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_person_detail_error_customer_data));
                this.activity.get().showAlertMessage();

                return;
            }
            // 地図画面へのIntent用データ変数
            HashMap<String,Object> customerMap = new HashMap<String,Object>();
            // 緯度
            customerMap.put("Lat",this.customerLatLng.latitude);
            // 経度
            customerMap.put("Lng",this.customerLatLng.longitude);
            // 顧客企業UUID
            customerMap.put("CustomerCompanyUUID", Util.nullToBlank(this.activity.get().selectedCustomerCompanyUUID));
            // 顧客支社UUID
            customerMap.put("CustomerBranchUUID", Util.nullToBlank(this.activity.get().selectedCustomerBranchUUID));
            // 顧客企業名
            customerMap.put("CustomerCompanyName", Util.nullToBlank((String)this.activity.get().customerPersonData.get("CustomerCompanyName")));
            // 顧客支社名
            customerMap.put("CustomerBranchName", Util.nullToBlank((String)this.activity.get().customerPersonData.get("CustomerBranchName")));
            // 顧客住所
            customerMap.put("Address", Util.nullToBlank((String)this.activity.get().customerPersonData.get("Address")));

            // 地図画面へ遷移
            Intent intent = new Intent(this.activity.get(), S02_04_MapActivity.class);
            // Intentデータ渡し
            intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP",customerMap);
            // ラベルデータ渡し
            intent.putExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_LABEL",(Serializable)this.activity.get().customerPersonLabel);
            // The map screen receives coordinates, UUIDs, names and the address in one HashMap
            // extra, plus the contact label map as a second extra.
            this.activity.get().startActivity(intent);
        }
    }
}
