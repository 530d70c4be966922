/*
 * Shows one report fetched from the server by UUID and lets its owner edit it, cancel the latest
 * check-in or check-out, or set a visited branch after check-out. It also opens maps, customer
 * details, business card previews and photos. onResendFinished starts either
 * UpdateReportDetailTask, when a branch has been picked and no report is loaded, or
 * LoadReportDetailTask. The load task runs getReportDetail off the UI thread, then
 * setReportDetailUI on it, then LoadCustomerBranchTask, which fills customerData for
 * resumeCheckInOutStatus. The get/send methods return integer status codes. Wrapper methods turn
 * these into a boolean and the flags shouldBackToPreviousActivity, shouldCancelOperation or
 * shouldConfirmResend, which each task's onPostExecute reads.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMBusinessCardPreviewInfo;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMPhotoPreview;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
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
 * 報告詳細
 */
public class S02_05_ReportDetailActivity extends CustomBaseActivity implements AdapterView.OnItemClickListener {

    // 戻り値（REQUEST_CODE）
    private static final int REQUEST_CODE_EDIT_REPORT = 12;

    /**
     * Stored in resendType by RegisterCancelTask.onPostExecute when the cancel must be confirmed
     * for resending. onResendAccepted and onResendCanceled act only when resendType equals this
     * value. RegisterCancelTask.onPreExecute resets resendType to Integer.MIN_VALUE, so a value
     * left over from an earlier attempt cannot match.
     */
    private static final int RESEND_TYPE_CANCEL = 1;

    /**
     * 選択された報告のUUID
     */
    public static final String EXTRA_KEY_REPORT_UUID = "com.jalnovan.android.ReportDetailActiviy.REPORT_UUID";
    /**
     * Set from the intent extra in initUI and carried across recreation through the saved-state
     * bundle. It is sent as report_uuid by the fetch, cancel and update requests.
     * sendUpdateReportDetail returns 5 without sending when it is blank.
     */
    private String selectedReportUUID;

    /**
     * Save instanceの鍵 : 選択された報告のUUID
     */
    private static final String SAVE_STATE_KEY_REPORT_UUID = "SAVE_STATE_KEY_REPORT_DETAIL_REPORT_UUID";

    //---------- コントロール ----------

    /**
     * 報告者
     */
    private TextView reporterTextView;

    /**
     * 報告開始
     */
    private TextView startLabelTextView;
    /**
     * 報告開始日時
     */
    private TextView checkInDateTextView;
    /**
     * 報告開始住所
     */
    private TextView checkInAddressTextView;

    /**
     * 報告終了
     */
    private TextView endLabelTextView;
    /**
     * 報告終了日時
     */
    private TextView checkOutDateTextView;
    /**
     * 報告終了住所
     */
    private TextView checkOutAddressTextView;

    /**
     * 訪問先会社
     */
    private TextView customerCompanyLabelTextView;
    /**
     * 訪問先会社
     */
    private TextView customerCompanyTextView;

    /**
     * 訪問先顧客
     */
    private TextView customerLabelTextView;
    /**
     * リスト用データ
     */
    private List<Map<String, ?>> customerListData;
    /**
     * 取得スレッドで作成したリスト用データ（UIスレッドでcustomerListDataに反映）
     */
    private List<Map<String, ?>> loadedCustomerListData;
    /**
     * 訪問先顧客
     */
    private ListView customerList;
    /**
     * 訪問先顧客
     */
    private CustomerListAdapter customerListAdapter;

    /**
     * アクション・対応
     */
    private TextView actionLabelTextView;
    /**
     * アクション・対応
     */
    private TextView actionTextView;

    /**
     * コメント
     */
    private TextView commentLabelTextView;
    /**
     * コメント
     */
    private TextView commentTextView;

    /**
     * ToDo
     */
    private TextView toDoLabelTextView;
    /**
     * ToDo
     */
    private TextView toDoTextView;

    /**
     * 名刺登録ラッパービュー
     */
    private LinearLayout businessCardLayoutView;
    /**
     * 名刺登録上部破線
     */
    private View businessCardDotLineView;
    /**
     * 名刺登録
     */
    private TextView businessCardLabelTextView;
    /**
     * 名刺登録のプログレスバー
     */
    private ProgressBar[] businessCardProgressBars;
    /**
     * 名刺登録のImageView
     */
    private ImageView[] businessCardImageViews;
    /**
     * 名刺プレビュー情報リスト
     */
    private ArrayList<CRMBusinessCardPreviewInfo> businessCardPreviewInfoList;

    /**
     * 写真
     */
    private TextView photoLabelTextView;
    /**
     * 写真のプログレスバー
     */
    private ProgressBar[] photoProgressBars;
    /**
     * 写真のImageView
     */
    private ImageView[] photoImageViews;
    /**
     * photo preview layout
     */
    private CRMPhotoPreview photoPreviewView;

    /**
     * 拡張項目のレイアウト
     */
    private LinearLayout customItemLayout;

    //---------- その他フィールド ----------

    private boolean isCheckOut = false;

    /**
     * 報告の詳細データ
     */
    private Map<String, ?> reportDetailData;

    /**
     * 報告のラベル名
     */
    private Map<String, ?> reportDetailLabel;

    /**
     * 報告の拡張項目リスト
     */
    private List<List<CRMCustomItemObject>> reportCustomItems;

    /**
     * 支店支社の詳細データ
     */
    private Map<String, ?> customerData;

    /**
     * 報告のサムネイルリスト
     */
    private List<Map<String, ?>> thumbnailListData;

    /**
     * 支店支社設定画面で選択された値(CompanyUUID)
     */
    private String customerCompanyUUID;

    /**
     * 支店支社設定画面で選択された値(CompanyName)
     */
    private String customerCompanyName;

    /**
     * 支店支社設定画面で選択された値(BranchUUID)
     */
    private String customerBranchUUID;

    /**
     * 支店支社設定画面で選択された値(BranchName)
     */
    private String customerBranchName;

    /**
     * Save instanceの鍵　報告詳細取得（選択された会社）
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID = "SAVE_STATE_KEY_REPORT_DETAIL_CUSTOMER_COMPANY_UUID";

    /**
     * Save instanceの鍵　報告詳細取得（選択された会社名）
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_REPORT_DETAIL_CUSTOMER_COMPANY_NAME";

    /**
     * Save instanceの鍵　報告詳細取得（選択された支店支社）
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID = "SAVE_STATE_KEY_REPORT_DETAIL_CUSTOMER_BRANCH_UUID";

    /**
     * Save instanceの鍵　報告詳細取得（選択された支店支社名）
     */
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_REPORT_DETAIL_CUSTOMER_BRANCH_NAME";

    //---------- ガード用フラグ（シーケンスが１回のみ実行） ----------

    /**
     * 報告詳細取得フラグ(trueの場合、再実行しない)
     */
    private boolean hasReportLoaded = false;

    /**
     * 支店支社の詳細取得フラグ(trueの場合、再実行しない)
     */
    private boolean hasCustomerBranchLoaded = false;

    //---------- スレッド ----------

    /**
     * 報告詳細取得のスレッド
     */
    private LoadReportDetailTask loadReportDetailTask;

    /**
     * 報告詳細更新のスレッド
     */
    private UpdateReportDetailTask updateReportDetailTask;

    /**
     * 支店支社取得のスレッド
     */
    private LoadCustomerBranchTask loadCustomerBranchTask;

    /**
     * 報告キャンセル登録のスレッド
     */
    private RegisterCancelTask registerCancelTask;

    /**
     * 写真取得のスレッド
     */
    private LoadPhotoTask loadPhotoTask;

    /**
     * 前画面に戻るフラグ
     */
    private boolean shouldBackToPreviousActivity = false;

    //----------------------------------------------------------------------------------------------
    // Activityイベントオーバーライド
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hasOpenedByURLScheme is a static field on BaseActivity, so clearing it here changes the
        // value every activity reads, not only this instance.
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

        // Each task that is still referenced is cancelled with interruption allowed. An AsyncTask
        // cancelled before it finishes calls onCancelled instead of onPostExecute, so its
        // callbacks do not touch this destroyed activity's views. Only the latest instance of each
        // task type is held in a field, so only that one is cancelled.
        if (loadReportDetailTask != null) loadReportDetailTask.cancel(true);
        if (registerCancelTask != null) registerCancelTask.cancel(true);
        if (loadPhotoTask != null) loadPhotoTask.cancel(true);
        if (loadCustomerBranchTask != null) loadCustomerBranchTask.cancel(true);
        if (updateReportDetailTask != null) updateReportDetailTask.cancel(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful edit clears both load flags. The next onResendFinished therefore fetches
        // the report and its branch again instead of showing stale data.
        if (requestCode == REQUEST_CODE_EDIT_REPORT) {
            if (resultCode == RESULT_OK) {
                // 報告編集後リロードフラグを立てる
                hasReportLoaded = false;
                hasCustomerBranchLoaded = false;
            }
        }

        // 訪問先設定の場合
        if (requestCode == 6) {
            // The request code matches the startActivityForResult(intent, 6) call in
            // onCompanyNameTextClicked. The four selected values are kept in fields. A non-blank
            // customerBranchUUID then makes onResendFinished run UpdateReportDetailTask instead of
            // a plain reload.
            if (resultCode == RESULT_OK) {
                // These keys must match the extra names used by the branch settings screen when it
                // returns its result. If a name is wrong, getStringExtra returns null and the
                // branch update is skipped.
                this.customerCompanyUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID");
                this.customerCompanyName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME");
                this.customerBranchUUID = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID");
                this.customerBranchName = data.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME");

                // 報告取得フラグOFF
                hasReportLoaded = false;
                hasCustomerBranchLoaded = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The report UUID and any pending branch choice survive process recreation. The load flags
        // are not saved, so they start false again and the report is fetched afresh. If a branch
        // was chosen, the update is still sent.
        outState.putString(SAVE_STATE_KEY_REPORT_UUID, selectedReportUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID, customerCompanyUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, customerCompanyName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID, customerBranchUUID);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, customerBranchName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the values written by onSaveInstanceState. If customerBranchUUID comes back
        // non-blank, the next onResendFinished still sends the branch update.
        selectedReportUUID = savedInstanceState.getString(SAVE_STATE_KEY_REPORT_UUID);
        customerCompanyUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_UUID);
        customerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        customerBranchUUID = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_UUID);
        customerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
    }

    //----------------------------------------------------------------------------------------------
    // Activityフレームワークオーバーライド
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResendFinished() {
        // Chooses the first background step. For example, if the branch screen returned branch
        // UUID "B" and hasReportLoaded is false, the update task runs, then reloads the report
        // itself. With no branch chosen, only the load task runs. When hasReportLoaded is already
        // true, nothing starts, so returning to this screen does not refetch.
        super.onResendFinished();

        // 支店支社が選択された場合
        if (hasReportLoaded == false &&
                Util.nullToBlank(customerBranchUUID).length() != 0) {
            // バックグラウンドスレッド開始（会社・支店支社更新・報告取得）
            updateReportDetailTask = new UpdateReportDetailTask(this);
            updateReportDetailTask.execute();
        } else if (hasReportLoaded == false) {
            // バックグラウンドスレッド開始（報告詳細取得）
            loadReportDetailTask = new LoadReportDetailTask(this);
            loadReportDetailTask.execute();
        }
    }

    @Override
    protected void initUI() {
        // Binds every view this screen updates, reads the report UUID and attaches the customer
        // adapter. The adapter shows nothing until setReportDetailUI assigns customerListData.
        super.initUI();

        // 画面設定
        setContentView(R.layout.activity_02_05_report_detail);

        // コントロール参照の取得
        reporterTextView = (TextView) findViewById(R.id.report_detail_text_reporter);
        startLabelTextView = (TextView) findViewById(R.id.report_detail_text_start_label);
        checkInDateTextView = (TextView) findViewById(R.id.report_detail_text_check_in_date);
        checkInAddressTextView = (TextView) findViewById(R.id.report_detail_text_check_in_address);
        endLabelTextView = (TextView) findViewById(R.id.report_detail_text_end_label);
        checkOutDateTextView = (TextView) findViewById(R.id.report_detail_text_check_out_date);
        checkOutAddressTextView = (TextView) findViewById(R.id.report_detail_text_check_out_address);
        customerCompanyLabelTextView = (TextView) findViewById(R.id.report_detail_text_customer_company_label);
        customerCompanyTextView = (TextView) findViewById(R.id.report_detail_text_customer_company);
        customerLabelTextView = (TextView) findViewById(R.id.report_detail_text_customer_persons_label);
        customerList = (ListView) findViewById(R.id.report_detail_list_customer);
        actionLabelTextView = (TextView) findViewById(R.id.report_detail_text_action_label);
        actionTextView = (TextView) findViewById(R.id.report_detail_text_action);
        commentLabelTextView = (TextView) findViewById(R.id.report_detail_text_comment_label);
        commentTextView = (TextView) findViewById(R.id.report_detail_text_comment);
        toDoLabelTextView = (TextView) findViewById(R.id.report_detail_text_todo_label);
        toDoTextView = (TextView) findViewById(R.id.report_detail_text_todo);
        businessCardLayoutView = (LinearLayout) findViewById(R.id.report_detail_business_card_layout);
        businessCardDotLineView = findViewById(R.id.report_detail_business_card_dot_line);
        businessCardLabelTextView = (TextView) findViewById(R.id.report_detail_text_business_card_label);
        // Five fixed slots each for business cards and photos. setBusinessCards and setThumbnails
        // stop at the array length, so at most five of each are shown. Array position i is the
        // slot that entry i of the data goes to.
        businessCardProgressBars = new ProgressBar[]{
                (ProgressBar) findViewById(R.id.report_detail_business_card_progress_1),
                (ProgressBar) findViewById(R.id.report_detail_business_card_progress_2),
                (ProgressBar) findViewById(R.id.report_detail_business_card_progress_3),
                (ProgressBar) findViewById(R.id.report_detail_business_card_progress_4),
                (ProgressBar) findViewById(R.id.report_detail_business_card_progress_5)
        };
        businessCardImageViews = new ImageView[]{
                (ImageView) findViewById(R.id.report_detail_image_business_card_1),
                (ImageView) findViewById(R.id.report_detail_image_business_card_2),
                (ImageView) findViewById(R.id.report_detail_image_business_card_3),
                (ImageView) findViewById(R.id.report_detail_image_business_card_4),
                (ImageView) findViewById(R.id.report_detail_image_business_card_5)
        };
        photoLabelTextView = (TextView) findViewById(R.id.report_detail_text_photo_label);
        photoProgressBars = new ProgressBar[]{
                (ProgressBar) findViewById(R.id.report_detail_progress_1),
                (ProgressBar) findViewById(R.id.report_detail_progress_2),
                (ProgressBar) findViewById(R.id.report_detail_progress_3),
                (ProgressBar) findViewById(R.id.report_detail_progress_4),
                (ProgressBar) findViewById(R.id.report_detail_progress_5)
        };
        photoImageViews = new ImageView[]{
                (ImageView) findViewById(R.id.report_detail_image_photo_1),
                (ImageView) findViewById(R.id.report_detail_image_photo_2),
                (ImageView) findViewById(R.id.report_detail_image_photo_3),
                (ImageView) findViewById(R.id.report_detail_image_photo_4),
                (ImageView) findViewById(R.id.report_detail_image_photo_5)
        };
        photoPreviewView = (CRMPhotoPreview) findViewById(R.id.report_detail_layout_preview);
        customItemLayout = (LinearLayout) findViewById(R.id.report_detail_layout_custom);

        // アクションバータイトル設定
        setActionBarTitle(getString(R.string.report_detail_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));

        // 報告UUID取得
        selectedReportUUID = getIntent().getStringExtra(EXTRA_KEY_REPORT_UUID);

        // アダプター参照の取得
        customerListAdapter = new CustomerListAdapter(this);
        // The adapter reads customerListData through a weak reference each time the list asks for
        // rows. Swapping that field and calling notifyDataSetChanged is enough to refresh the
        // list.
        customerList.setAdapter(customerListAdapter);

        // リスト選択時の対応を登録
        customerList.setOnItemClickListener(this);
    }

    @Override
    protected void setActionBarRightButton() {

        // アクションバー右ボタンの取得
        Button rightButton = (Button) findViewById(R.id.common_action_bar_button_right);

        if (validate()) {
            // アクションバー右ボタンに背景設定
            rightButton.setBackgroundResource(R.drawable.ic_edit);

            // アクションバー右ボタンにリスナー登録
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A tap opens the context menu instead of acting directly. onCreateContextMenu
                    // then decides which of the edit and cancel items stay visible.
                    S02_05_ReportDetailActivity.this.openContextMenu(rightButton);
                }
            });

            // コンテキストメニューの登録
            registerForContextMenu(rightButton);
        } else {

            // アクションバー右ボタンに背景を解除
            rightButton.setBackground(null);

            // アクションバー右ボタンにリスナー解除
            rightButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {
        super.onResendAccepted(dialog);

        // Runs when the user accepts the resend prompt for a cancel. The success message is shown,
        // the check-in state saved before this report is restored, and the screen closes, as on a
        // direct successful cancel.
        if (resendType == RESEND_TYPE_CANCEL) {

            // 完了アラートメッセージ出力
            setAlertMessage(getString(R.string.alert_save_operation));
            showAlertMessage();

            // 前回の状態に戻す
            resumeCheckInOutStatus();

            // 自身を終了する
            finish();
        }
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {
        super.onResendCanceled(dialog);

        // Declining the resend drops the cancel operation that sendCancel queued with
        // saveResendOperation. Without this, a later resend would still send the cancel the user
        // chose not to retry.
        if (resendType == RESEND_TYPE_CANCEL) {

            // 最新のキャンセル操作を削除
            removeLastResendOperation();

            // キャンセルアラートメッセージ出力
            setAlertMessage(getString(R.string.alert_cancel_operation));
            showAlertMessage();
        }
    }

    //----------------------------------------------------------------------------------------------
    // イベントリスナー・コールバック
    //----------------------------------------------------------------------------------------------

    /**
     * 画面表示にフォーカスが当たった場合、あるいは失った場合
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Sets the customer list's height to row height times row count, so every customer row is
        // laid out at full height. For example, 3 customers with rows 120 px high give a height of
        // 360 px. The height of one visible child is taken as the height of every row.
        super.onWindowFocusChanged(hasFocus);

        // リストの件数が0件の場合、何もしない
        if (customerList.getCount() <= 0) return;

        // リスト高さの取得
        int height = customerList.getChildAt(customerList.getFirstVisiblePosition()).getHeight();

        // リスト高さの更新
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customerList.getLayoutParams();
        params.height = height * customerList.getCount();

        // ListViewに設定
        customerList.setLayoutParams(params);
    }

    /**
     * リストの項目選択時の動作
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 顧客詳細画面に遷移
        Intent intent = new Intent(this, S03_04_CustomerPersonDetailActivity.class);
        intent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", Util.nullToBlank((String) customerListData.get(position).get("CustomerUUID")));
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Contextメニュー表示
        if (view == findViewById(R.id.common_action_bar_button_right)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_02_05_report_detail_edit_context, menu);

            if (validateEdit() == false) {
                menu.findItem(R.id.report_detail_menu_edit).setVisible(false);
            }

            if (validateCancel() == false) {
                menu.findItem(R.id.report_detail_menu_cancel).setVisible(false);
            }

        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The edit item opens the edit screen with the report data and its labels. A RESULT_OK
        // from that screen clears the load flags in onActivityResult. The cancel item goes through
        // executeCancel, which checks the cancel rules again before asking for confirmation.
        switch (item.getItemId()) {

            // 編集（編集画面へ遷移）
            case R.id.report_detail_menu_edit:
                Intent intent = new Intent(this, S02_09_ReportEditActivity.class);
                intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.EDIT_REPORT_DATA", (Serializable) reportDetailData);
                intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.REPORT_META_INFO", (Serializable) reportDetailLabel);
                startActivityForResult(intent, REQUEST_CODE_EDIT_REPORT);
                return true;

            // キャンセル（確認アラート出力）
            case R.id.report_detail_menu_cancel:

                // キャンセル実行
                executeCancel();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * 会社名押下
     *
     * @param view
     */
    public void onCompanyNameTextClicked(View view) {

        // データが不正な場合、何もしない
        if (reportDetailData == null || reportDetailData.size() <= 0) return;

        if (Util.nullToBlank((String) reportDetailData.get("CustomerCompanyName")).length() > 0) {

            // 訪問先設定済の場合

            // 支店支社詳細画面に遷移
            Intent intent = new Intent(this, S03_02_CustomerDetailActivity.class);
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", Util.nullToBlank((String) reportDetailData.get("CustomerCompanyUUID")));
            intent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", Util.nullToBlank((String) reportDetailData.get("CustomerBranchUUID")));
            startActivity(intent);


        } else if (Util.nullToBlank((String) reportDetailData.get("UserUUID")).equals(CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", null))
                &&
                Util.nullToBlank((String) reportDetailData.get("EndOperationUUID")).length() > 0) {

            // 訪問先未設定で、チェックアウトが成功した後の場合、

            // 支店支社設定画面に遷移
            Intent intent = new Intent(this, S03_10_CustomerBranchSettingActivity.class);
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS", Util.nullToBlank((String) reportDetailData.get("EndOperationAddress")));
            // The check-out coordinates are narrowed to float extras, and the end address is sent
            // as the starting point for choosing a branch. The result comes back to
            // onActivityResult under request code 6.
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", ((Number) reportDetailData.get("EndOperationLat")).floatValue());
            intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", ((Number) reportDetailData.get("EndOperationLng")).floatValue());
            startActivityForResult(intent, 6);
        }
    }

    /**
     * 名刺クリック時のプレビュー表示
     *
     * @param view
     */
    public void onBusinessCardViewClicked(View view) {

        // 画像プレビューへ遷移
        S03_13_CustomerBusinessCardPreviewActivity previewActivity = new S03_13_CustomerBusinessCardPreviewActivity();
        // The tapped card's view tag is parsed as a one-based number. A tag of "3" opens the
        // preview at index 2 of businessCardPreviewInfoList. setBusinessCards adds one entry per
        // slot in slot order, so index and slot line up even when a card has no front picture.
        previewActivity.setBusinessCardPreviewInfoFlag(S03_13_CustomerBusinessCardPreviewActivity.BusinessCardPreviewInfoFlag.FLAG_UUID);
        previewActivity.setBusinessCardPreviewInfoList(businessCardPreviewInfoList);
        previewActivity.setBusinessCardFirstIndex(Integer.parseInt((String) view.getTag()) - 1);
        previewActivity.show(getSupportFragmentManager(), S03_13_CustomerBusinessCardPreviewActivity.class.getSimpleName());
    }

    /**
     * サムネイルクリック時のプレビュー表示
     *
     * @param view
     */
    public void onThumbnailViewClicked(View view) {

        // タップされたサムネイルのインデックスを取得
        int index = Integer.MIN_VALUE;
        // setThumbnails gives the i-th entry of thumbnailListData to image view i, so the view's array
        // position is used as the index into thumbnailListData.
        for (int i = 0; i < photoImageViews.length; i++) {
            if (photoImageViews[i] == view) {
                index = i;
                break;
            }
        }

        // PictureUUIDが取得出来ない場合、何もしない
        if (thumbnailListData == null || index >= thumbnailListData.size()) return;

        // 写真プレビューのPictureUUID取得
        String pictureUUID = (String) thumbnailListData.get(index).get("PictureUUID");
        if (Util.nullToBlank(pictureUUID).length() == 0) return;

        // 写真取得のスレッド実行
        loadPhotoTask = new LoadPhotoTask(this, pictureUUID);
        loadPhotoTask.execute();
    }

    /**
     * 写真プレビュークリック時の閉じる動作
     *
     * @param view
     */
    public void onPhotoPreviewClicked(View view) {
        // INVISIBLE hides the overlay but keeps its layout space. LoadPhotoTask makes it VISIBLE
        // again with an empty bitmap on the next tap.
        photoPreviewView.setVisibility(View.INVISIBLE);
    }

    /**
     * 報告開始住所押下
     *
     * @param view
     */
    public void onCheckInAddressTextClicked(View view) {

        // 地図画面に遷移
        Intent intent = new Intent(this, S02_04_MapActivity.class);
        // The map screen takes a list of reports, so getDataForTouchedAddress wraps this report in
        // a one-element list. The check-in side's coordinates and address sit under the generic
        // keys. The zoom flag is passed as true.
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LIST", (Serializable) getDataForTouchedAddress(true));
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LABEL", (Serializable) reportDetailLabel);
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_ZOOM_FLAG", true);
        startActivity(intent);
    }

    /**
     * 報告終了住所押下
     *
     * @param view
     */
    public void onCheckOutAddressTextClicked(View view) {

        // 地図画面に遷移
        Intent intent = new Intent(this, S02_04_MapActivity.class);
        // Same as the check-in handler, but with isCheckIn false, so the end operation's
        // coordinates, address and times fill the generic keys the map screen reads.
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LIST", (Serializable) getDataForTouchedAddress(false));
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LABEL", (Serializable) reportDetailLabel);
        intent.putExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_ZOOM_FLAG", true);
        startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------
    // 編集・キャンセル判定
    //----------------------------------------------------------------------------------------------

    /**
     * 表示条件検証
     */
    private boolean validate() {
        // The edit button is offered when either action is allowed. The context menu then hides
        // whichever of the two items fails its own check.
        return (validateEdit() || validateCancel());
    }

    /**
     * 編集表示条件検証
     */
    private boolean validateEdit() {

        // データがない場合、false
        if (reportDetailData == null || reportDetailData.size() == 0) return false;

        // チェックアウト後のみ編集可能
        if (isCheckOut == false) return false;

        // ログインユーザーのみ編集可能
        String loginUserUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", null);
        if (Util.nullToBlank((String) reportDetailData.get("UserUUID")).equals(loginUserUUID) == false) return false;

        // 編集可能状態のみ編集可能
        return (Util.toNumber(reportDetailData.get("Editable")).intValue() == 1);
    }

    /**
     * キャンセル表示条件検証
     */
    private boolean validateCancel() {
        // The gates are applied in order: data present, no queued resend operations, this report
        // is the one saved as the last report, Editable equals 1, and the cancel window has not
        // passed. The resend file is read on every call, so the answer changes as soon as an
        // operation is queued or removed.
        if (reportDetailData == null || reportDetailData.size() == 0) return false;

        // 再送待ちの操作が存在する場合、不可
        List resendOperations = (List) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
        // Any queued operation blocks cancelling, including a failed earlier cancel waiting in the
        // resend queue. This keeps a second cancel from being stacked behind it.
        if (resendOperations != null && resendOperations.size() > 0) return false;

        // 最新報告以外の場合、不可
        String lastReportUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LAST_REPORT_UUID", null);
        String reportUUID = (String) reportDetailData.get("ReportUUID");
        // Only the report saved under SPKEY_LAST_REPORT_UUID can be cancelled.
        // resumeCheckInOutStatus removes that key after a cancel, so the same report fails this
        // test on any later attempt.
        if (reportUUID == null || reportUUID.equals(lastReportUUID) == false) return false;

        // リストで取得データが編集不可の場合、不可
        if (Util.toNumber(reportDetailData.get("Editable")).intValue() != 1) return false;

        // 現在時刻のミリ秒を取得
        Date currentDate = new Date();

        // キャンセル対象日時のミリ秒を取得
        Date targetDate;
        // The time window is measured from the step being cancelled: FinishedAt after check-out,
        // otherwise StartedAt. This matches sendCancel, which also uses isCheckOut to choose the
        // check-out or check-in cancel service.
        if (isCheckOut) {
            // チェックアウトの場合
            targetDate = CRMDateTimeUtil.getDateTimeFromString((String) reportDetailData.get("FinishedAt"));
        } else {
            // チェックインの場合
            targetDate = CRMDateTimeUtil.getDateTimeFromString((String) reportDetailData.get("StartedAt"));
        }

        // 現在時刻と対象データの差分値を取得
        long diff = (currentDate.getTime() - targetDate.getTime());

        // 経過時間がキャンセル可能時間を超える場合、不可
        if (diff >= getResources().getInteger(R.integer.report_cancel_available_seconds) * 1000) return false;

        return true;
    }

    /**
     * 地図画面に送るデータを取得
     *
     * @param isCheckIn チェックインの場合、true（チェックアウトの場合、false）
     */
    private List<Map<String, ?>> getDataForTouchedAddress(boolean isCheckIn) {

        // データ不正の場合、nullを返す
        if (reportDetailData == null) return null;

        // 地図画面用の報告リストを作成（本来ListだがReportDetailDataはMapのため、Listを別途作成して返す）

        List<Map<String, ?>> listData = new ArrayList<>();
        // Copies into a new HashMap so the generic keys added below do not change
        // reportDetailData, which validateEdit, validateCancel and the edit screen still read.
        Map<String, Object> notificationData = new HashMap<>(reportDetailData);

        // The chosen side's fields are rewritten under the generic keys Lat, Lng, ReportAddress,
        // ExecutedAt, ExecutedAtTZ, OperationTypeName and OperationType. The Start and End
        // originals stay in the map as well.
        notificationData.put("Lat", notificationData.get(isCheckIn ? "StartOperationLat" : "EndOperationLat"));
        notificationData.put("Lng", notificationData.get(isCheckIn ? "StartOperationLng" : "EndOperationLng"));
        notificationData.put("ReportAddress", notificationData.get(isCheckIn ? "StartOperationAddress" : "EndOperationAddress"));
        notificationData.put("ExecutedAtTZ", notificationData.get(isCheckIn ? "StartOperationExecutedAtTZ" : "EndOperationExecutedAtTZ"));
        notificationData.put("ExecutedAt", notificationData.get(isCheckIn ? "StartOperationExecutedAt" : "EndOperationExecutedAt"));
        notificationData.put("OperationTypeName", notificationData.get(isCheckIn ? "StartOperationName" : "EndOperationName"));
        notificationData.put("OperationType", notificationData.get(isCheckIn ? "StartOperationType" : "EndOperationType"));

        // The one-element list built here is what the map screen's REPORT_LIST extra receives.
        listData.add(notificationData);

        return listData;
    }

    //----------------------------------------------------------------------------------------------
    // 報告詳細取得
    //----------------------------------------------------------------------------------------------

    /**
     * 報告詳細を取得
     */
    private boolean loadReportDetail() {

        // Maps getReportDetail's status to the task's result. 0 succeeds. 4, 2, 7, 6 and 10 also
        // return true but set shouldBackToPreviousActivity, so onPostExecute shows the stored
        // alert and closes the screen. Any other code, such as 9 or 12, returns false, which leads
        // to logoutWithAlertMessage. For example, no network gives 2, and the screen closes
        // instead of logging out.
        log("報告詳細取得開始");

        // データ取得
        int loadStatus = getReportDetail();

        // 取得成功の場合
        if (loadStatus == 0) {
            return true;
        }

        if (loadStatus == 4 ||
                loadStatus == 2 ||
                loadStatus == 7 ||
                loadStatus == 6 ||
                loadStatus == 10) {
            shouldBackToPreviousActivity = true;
        } else {
            return false;
        }

        return true;
    }


    /**
     * 報告詳細を取得
     */
    private int getReportDetail() {
        // Runs on the background thread. Every result holder is replaced with an empty collection
        // first. A failed fetch therefore leaves empty data, and setReportDetailUI returns at its
        // guard without drawing stale values.
        reportDetailData = new HashMap<>();
        reportDetailLabel = new HashMap<>();
        reportCustomItems = new ArrayList<>();
        loadedCustomerListData = new ArrayList<>();
        thumbnailListData = new ArrayList<>();

        int result = 0;

        // オンライン通信ができるかチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            // The offline case returns 2 before any request. The alert text is stored for
            // onPostExecute to show when the screen closes.
            result = 2;
            setAlertMessage(getString(R.string.communication_error_bad_reception));

            return result;
        }

        // サーバーからデータ取得

        // 送信パラメータ作成
        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_get_report");

        // 必須パラメータ準備
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("report_uuid", selectedReportUUID);

        // 送信パラメータ設定
        crmRegisterObject.setRequestParams(requestParams);

        // ログインユーザーデータをJSONで送信、返信もJSON
        CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);
        // ステータスコードの判定（503）
        if (crmJsonObject.getHTTPStatusCode() == 503) {
            // メンテナンスの場合
            // エラー処理をこちらで実施
            result = 12;

            // ステータスメッセージ生成
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return result;
        }

        // タイムアウトの場合、リトライ処理
        if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {

            // リトライ処理
            int retryCount = 0;
            while (retryCount < getResources().getInteger(R.integer.connection_retry_count) && crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                crmJsonObject = connectServer(crmRegisterObject);
            }

            // それでもダメな場合
            if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                result = 4;

                // アラートメッセージ生成
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_detail_error_report, "lbl_cmn_report"));

                return result;
            }
        }

        // Data is copied from the last response, after any retry, and before the error checks, so an
        // error response that also carries data still fills reportDetailData. The returned code,
        // not the presence of data, decides what the caller does.
        if (crmJsonObject.getData() != null && crmJsonObject.getData().size() > 0) {
            // データ取得
            reportDetailData = (Map<String, ?>) crmJsonObject.getData().get(0);
            reportDetailLabel = crmJsonObject.getLabel();
            reportCustomItems = crmJsonObject.getCustomItems();

            // Customers and Pictures are read from the first data element. Null and empty maps are
            // filtered out, so each adapter position maps to a real customer row.
            List<Map<String, ?>> tempCustomerList = Util.nullToEmptyTypeList((List<Map<String, ?>>) ((Map) crmJsonObject.getData().get(0)).get("Customers"));

            for (Map<String, ?> customerMap : tempCustomerList) {
                if (customerMap != null && customerMap.size() > 0) loadedCustomerListData.add(customerMap);
            }

            List<Map<String, ?>> tempThumbnail = Util.nullToEmptyTypeList((List<Map<String, ?>>) ((Map) crmJsonObject.getData().get(0)).get("Pictures"));

            for (Map<String, ?> thumbnailMap : tempThumbnail) {
                // Null or empty picture entries are dropped from thumbnailListData. setThumbnails
                // reads this filtered list.
                if (thumbnailMap != null && thumbnailMap.size() > 0) thumbnailListData.add(thumbnailMap);
            }
        }

        // ステータスコードの判定（タイムアウト以外のエラー）
        if (crmJsonObject.getError() != null && (crmJsonObject.getError().getClass() == JsonSyntaxException.class || crmJsonObject.getError().getClass() == IllegalStateException.class)) {

            result = 6;
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_detail_error_report, "lbl_cmn_report"));

            return result;

        } else if (crmJsonObject.getError() != null) {
            // ログアウトしてくださいメッセージをこちらで生成
            setAlertMessage(getString(R.string.communication_error_logout));
            result = 9;

            return result;

        } else if (crmJsonObject.getStatus() != 100) {
            // サーバーからのメッセージを表示
            setAlertMessage(crmJsonObject.getMsg());
            result = 9;

            if (crmJsonObject.getStatus() == 500 && crmJsonObject.getCode() == 1) {
                result = 10;
            }

            return result;
        }

        // 該当報告なし
        if (crmJsonObject.getData() == null || crmJsonObject.getData().size() == 0) {
            result = 7;
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_detail_error_report, "lbl_cmn_report"));

            return result;
        }

        return result;
    }

    private void setReportDetailUI() {
        // Runs on the UI thread from LoadReportDetailTask.onPostExecute. If the data or labels are
        // empty, it returns before hasReportLoaded is set. The next onResendFinished then fetches
        // again.
        if (reportDetailData == null || reportDetailData.size() == 0 || reportDetailLabel == null || reportDetailLabel.size() == 0) return;

        // 報告終了済みの場合、チェックアウトフラグON
        if (Util.nullToBlank((String) reportDetailData.get("EndOperationUUID")).length() > 0) {
            // isCheckOut is only ever set to true here. It drives the end-time display,
            // validateEdit, the cancel window in validateCancel, and the choice of service in
            // sendCancel and resumeCheckInOutStatus.
            isCheckOut = true;
        }

        // 報告者
        reporterTextView.setText(CRMSystemPropertyUtil.getReporterName(reportDetailData));

        // 報告開始
        startLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportStart")));

        // 報告開始日時
        String startOperationDate = (String) reportDetailData.get("StartOperationExecutedAtTZ");
        // The stored time is parsed as UTC and converted with the report's own time-zone string.
        // It is shown followed by that zone string, so the time reads in the zone where the step
        // happened, not the device's zone.
        Date startOperationExecutedUTC = CRMDateTimeUtil.getDateTimeFromString((String) reportDetailData.get("StartOperationExecutedAt"));
        String startDateTime = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(startOperationExecutedUTC, startOperationDate));
        checkInDateTextView.setText(String.format(Locale.JAPANESE, "%s %s", startDateTime, startOperationDate));

        // 報告開始住所
        checkInAddressTextView.setText(Util.getUnderlinedText((String) reportDetailData.get("StartOperationAddress")));

        // 報告終了
        endLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportEnd")));
        // The end fields are filled only when an end operation exists. Before check-out they keep
        // whatever the layout sets.
        if (isCheckOut) {
            // 報告終了日時
            String endOperationDate = (String) reportDetailData.get("EndOperationExecutedAtTZ");
            Date endOperationExecutedUTC = CRMDateTimeUtil.getDateTimeFromString((String) reportDetailData.get("EndOperationExecutedAt"));
            String endDateTime = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(endOperationExecutedUTC, endOperationDate));
            checkOutDateTextView.setText(String.format(Locale.JAPANESE, "%s %s", endDateTime, endOperationDate));

            // 報告終了住所
            checkOutAddressTextView.setText(Util.getUnderlinedText((String) reportDetailData.get("EndOperationAddress")));
        }

        // 報告目的
        actionLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportPurpose")));

        // 報告目的
        actionTextView.setText(Util.nullToBlank((String) reportDetailData.get("ReportTypeName")));

        // 訪問先会社
        customerCompanyLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportVisited")));

        // 訪問先会社・支店支社（アンダーバーを引く）
        String customerCompany = Util.nullToBlank((String) reportDetailData.get("CustomerCompanyName"));
        String customerBranch = Util.nullToBlank((String) reportDetailData.get("CustomerBranchName"));
        // Company A with branch B shows "A (B)". Company A with no branch shows "A". Either way it
        // is underlined as a link, matching the detail-screen path in onCompanyNameTextClicked.
        if (customerCompany.length() > 0) {

            // 支店支社がある場合、会社名（支店支社名）
            String companyAndBranch = customerCompany;
            if (customerBranch.length() > 0) {
                companyAndBranch = String.format(Locale.JAPANESE, "%s (%s)", customerCompany, customerBranch);
            }

            // 会社名がある場合、会社名と支店支社名を表示する
            customerCompanyTextView.setText(Util.getUnderlinedText(companyAndBranch));
        } else {
            // 会社名がない場合

            String loginUserUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", null);
            // Without a company, the "not registered" text is underlined only for the login user's
            // own checked-out report, the one case onCompanyNameTextClicked opens the branch
            // settings screen. Every other case gets plain text in the white colour resource.
            if (Util.nullToBlank((String) reportDetailData.get("UserUUID")).equals(loginUserUUID)) {
                // ログインユーザの報告の場合

                if (Util.nullToBlank((String) reportDetailData.get("EndOperationUUID")).length() > 0) {
                    // チェックアウトが成功した後の場合、未登録（直接タップ可能）

                    customerCompanyTextView.setText(Util.getUnderlinedText(getString(R.string.report_detail_no_registration)));
                } else {
                    // チェックアウトがまだの場合、未登録（直接タップ不可）

                    customerCompanyTextView.setText(getString(R.string.report_detail_no_registration));
                    customerCompanyTextView.setTextColor(Util.getColor(R.color.white));
                }

            } else {
                // 他ユーザの報告の場合、未登録（直接タップ不可）

                customerCompanyTextView.setText(getString(R.string.report_detail_no_registration));
                customerCompanyTextView.setTextColor(Util.getColor(R.color.white));
            }
        }

        // 訪問先顧客
        customerLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportCustomer")));

        // 訪問先顧客をアダプタに反映
        customerListData = loadedCustomerListData;
        customerListAdapter.notifyDataSetChanged();

        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        // Business cards are shown only when the stored option type is 1. A missing preference
        // reads as 0, which hides both the card section and its dotted line.
        if (preferences.getInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0) == 1) {
            // 名刺登録
            businessCardLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblBusinessCard")));

            // 名刺登録の取得
            setBusinessCards((List<Map<?, ?>>) reportDetailData.get("BusinessCard"));

        } else {

            // 名刺欄を隠す
            businessCardLayoutView.setVisibility(View.GONE);
            businessCardDotLineView.setVisibility(View.GONE);
        }

        // 写真
        photoLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportPicture")));

        // サムネイルの取得
        setThumbnails(thumbnailListData);

        // コメント
        commentLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportComment")));
        commentTextView.setText(Util.nullToBlank((String) reportDetailData.get("Comment")));

        // ToDo
        toDoLabelTextView.setText(Util.nullToBlank((String) reportDetailLabel.get("LblReportToDo")));
        if (Util.toNumber(reportDetailData.get("ToDoCompletedFlag"), 0).intValue() == 1) {
            toDoTextView.setText(String.format(Locale.JAPANESE, "%s\n(%s)", Util.nullToBlank((String) reportDetailData.get("ToDo")), CRMSystemPropertyUtil.getLabelName("lbl_report_todo_done")));
        } else {
            toDoTextView.setText(Util.nullToBlank((String) reportDetailData.get("ToDo")));
        }

        // 既存の拡張項目ビューを全て削除
        customItemLayout.removeAllViews();

        // 拡張項目からビューを作成
        if (reportCustomItems != null && reportCustomItems.size() > 0 && reportCustomItems.get(0) != null && reportCustomItems.get(0).size() > 0) {
            for (CRMCustomItemObject customItem : reportCustomItems.get(0)) {
                // Inflated with attachToRoot false so the row gets layout params from
                // customItemLayout without being added twice. addView below attaches it after
                // setCustomItem fills it.
                CRMCustomItemBaseView customItemView = (CRMCustomItemBaseView) LayoutInflater.from(this).inflate(R.layout.custom_item_table_row, customItemLayout, false);
                setCustomItem(customItemView, customItem);
                customItemLayout.addView(customItemView);
            }
        }

        // アクションバーボタンの有効化
        setActionBarRightButton();

        // 報告詳細取得済フラグON
        hasReportLoaded = true;
    }

    /**
     * Set business card
     *
     * @param businessCardList business card data from server api
     */
    private void setBusinessCards(List<Map<?, ?>> businessCardList) {

        // The preview list is replaced on every call, before the empty check. A report with no
        // cards then leaves an empty list, not one from an earlier load.
        businessCardPreviewInfoList = new ArrayList<>();

        // 名刺が１件もない場合
        if (businessCardList == null || businessCardList.size() == 0) return;

        // call business card image download
        CRMBusinessCardUtil loader = new CRMBusinessCardUtil();
        for (ListIterator<Map<?, ?>> i = businessCardList.listIterator(); i.hasNext(); ) {

            // Image view index
            int index = i.nextIndex();
            if (index >= businessCardImageViews.length) break;

            CRMBusinessCardPreviewInfo businessCardPreviewInfo = new CRMBusinessCardPreviewInfo();
            // get front picture UUID and back picture UUID
            Map<?, ?> businessCardMap = i.next();
            Map<?, ?> frontPictureMap = (Map<?, ?>) businessCardMap.get("FrontPicture");
            Map<?, ?> backPictureMap = (Map<?, ?>) businessCardMap.get("BackPicture");

            // get real front picture UUID
            String frontPictureUUID = null;
            // A blank PictureUUID is stored as null, so the preview info holds either a real UUID
            // or null for each side.
            if (frontPictureMap.size() != 0) {

                frontPictureUUID = Util.nullToBlank((String) frontPictureMap.get("PictureUUID"));
                if (frontPictureUUID.length() == 0) {
                    frontPictureUUID = null;
                }
            }
            businessCardPreviewInfo.setFrontPictureUUID(frontPictureUUID);

            // get real back picture UUID
            String backPictureUUID = null;
            if (backPictureMap.size() != 0) {
                backPictureUUID = Util.nullToBlank((String) backPictureMap.get("PictureUUID"));
                if (backPictureUUID.length() == 0) {
                    backPictureUUID = null;
                }
            }
            businessCardPreviewInfo.setBackPictureUUID(backPictureUUID);

            // add to list
            businessCardPreviewInfoList.add(businessCardPreviewInfo);

            // get business card image
            if (frontPictureUUID == null) continue;

            loader.getBusinessCardImage(this, businessCardImageViews[index], businessCardProgressBars[index], frontPictureUUID);
        }
    }

    /**
     * サムネイルを非同期に取得
     *
     * @param thumbnailList サムネイルリスト
     */
    private void setThumbnails(List<Map<String, ?>> thumbnailList) {

        // サムネイルがない場合、何もしない
        if (thumbnailList == null || thumbnailList.size() == 0) return;

        // call thumbnail download
        for (ListIterator<Map<String, ?>> i = thumbnailList.listIterator(); i.hasNext(); ) {

            // Image view index
            int index = i.nextIndex();
            if (index >= photoImageViews.length) break;

            // get thumbnail UUID
            String thumbnailUUID = (String) i.next().get("PictureUUID");
            if (Util.nullToBlank(thumbnailUUID).length() == 0) {
                continue;
            }

            // get thumbnail image
            (new LoadThumbnailTask(this, thumbnailUUID, index)).execute();
        }
    }

    //----------------------------------------------------------------------------------------------
    // 支店支社取得
    //----------------------------------------------------------------------------------------------

    /**
     * 支店支社データ取得
     */
    private boolean loadCustomerBranch() {

        // More codes count as success here than in loadReportDetail: 0, 7, 8, 4, 2, 6 and 10
        // return true and leave the screen open. Only other codes, such as 9 and 12, return false
        // and lead to logout. For example, no network gives 2, and the report stays on screen
        // without branch data.
        log("支店支社データ取得開始");

        // データ取得
        int loadStatus = getCustomerBranch();
        if (loadStatus == 0 ||
                loadStatus == 7 ||
                loadStatus == 8 ||
                loadStatus == 4 ||
                loadStatus == 2 ||
                loadStatus == 6 ||
                loadStatus == 10) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * 支店支社データ取得
     */
    private int getCustomerBranch() {

        // 訪問先がない場合、スルー
        if (reportDetailData.get("CustomerCompanyUUID") == null || ((String) reportDetailData.get("CustomerCompanyUUID")).length() == 0 ||
                reportDetailData.get("CustomerBranchUUID") == null || ((String) reportDetailData.get("CustomerBranchUUID")).length() == 0) {
            return 0;
        }

        // Reset only once a request will be made, so a failed request leaves an empty map in
        // customerData.
        customerData = new HashMap<>();

        int result = 0;

        // オンライン通信ができるかチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            result = 2;
            setAlertMessage(getString(R.string.communication_error_bad_reception));

            return result;
        }

        // サーバーからデータ取得

        // 送信パラメータ作成
        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_get_customer_branch");

        // 必須パラメータ準備
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("customer_company_uuid", (String) reportDetailData.get("CustomerCompanyUUID"));
        requestParams.put("customer_branch_uuid", (String) reportDetailData.get("CustomerBranchUUID"));

        // 送信パラメータ設定
        crmRegisterObject.setRequestParams(requestParams);

        // ログインユーザーデータをJSONで送信、返信もJSON
        CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);

        // ステータスコードの判定（503）
        if (crmJsonObject.getHTTPStatusCode() == 503) {
            // メンテナンスの場合
            // エラー処理をこちらで実施
            result = 12;

            // ステータスメッセージ生成
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return result;
        }

        // タイムアウトの場合、リトライ処理
        if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {

            // リトライ処理
            int retryCount = 0;
            while (retryCount < getResources().getInteger(R.integer.connection_retry_count) && crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                crmJsonObject = connectServer(crmRegisterObject);
            }

            // それでもダメな場合
            if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                result = 4;

                // アラートメッセージ生成
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data));

                return result;
            }
        }

        // As in getReportDetail, data from the final response is copied before the error checks.
        if (crmJsonObject.getData() != null && crmJsonObject.getData().size() > 0) {
            // データ取得
            customerData = (Map<String, ?>) crmJsonObject.getData().get(0);
        }

        // ステータスコードの判定（タイムアウト以外のエラー）
        if (crmJsonObject.getError() != null && (crmJsonObject.getError().getClass() == JsonSyntaxException.class || crmJsonObject.getError().getClass() == IllegalStateException.class)) {

            result = 6;
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.customer_detail_error_customer_branch_data));

            return result;

        } else if (crmJsonObject.getError() != null) {
            // ログアウトしてくださいメッセージをこちらで生成
            setAlertMessage(getString(R.string.communication_error_logout));
            result = 9;

            return result;

        } else if (crmJsonObject.getStatus() != 100) {
            // サーバーからのメッセージを表示
            setAlertMessage(crmJsonObject.getMsg());
            result = 9;

            if (crmJsonObject.getStatus() == 500 && crmJsonObject.getCode() == 1) {
                result = 10;
            }

            return result;
        }

        // 支店支社有効無効チェック
        if (crmJsonObject.getCode() == 1) {
            setToastMessage(crmJsonObject.getMsg());
            result = 8;

            return result;
        }

        // 該当データなし
        if (crmJsonObject.getData() == null || crmJsonObject.getData().size() == 0) {
            result = 7;

            return result;
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    // キャンセル登録
    //----------------------------------------------------------------------------------------------

    private boolean uploadCancel() {

        // Maps sendCancel's status to flags. 0 removes the queued cancel. 10 sets
        // shouldCancelOperation and removes it. 2, 4, 6 and 7 set shouldConfirmResend and keep it
        // queued for the resend prompt. 12 returns false and keeps it. Anything else, such as 9,
        // removes it and returns false, which leads to logout.
        log("報告キャンセル送信開始");

        // データ更新
        int loadStatus = sendCancel();
        if (loadStatus == 0) {
            // 成功した場合、保存したキャンセル操作を削除
            removeLastResendOperation();

            return true;

        } else if (loadStatus == 10) {

            shouldCancelOperation = true;

            // 失敗した場合、最新のキャンセル操作を削除
            removeLastResendOperation();

            return true;

        } else if (loadStatus == 5 ||
                loadStatus == 2 ||
                loadStatus == 4 ||
                loadStatus == 6 ||
                loadStatus == 7) {

            // The queued operation is left in place here. onResendCanceled removes it if the user
            // declines, and the base class's resend handling can send it if the user accepts.
            shouldConfirmResend = true;

            return true;

        } else if (loadStatus == 12) {

            return false;

        }

        // 失敗した場合、最新のキャンセル操作を削除
        removeLastResendOperation();

        return false;
    }

    private int sendCancel() {

        // 送信パラメータ作成
        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        // The service, operation UUID, display name, address and coordinates are all taken from
        // either the start or the end side of the report, according to isCheckOut. A check-in
        // cancel uses the Start fields and ws_cancel_check_in_operation.
        String operationUUID;
        String operationName;
        String address;
        // An empty provider string is used because this Location only carries the report's stored
        // coordinates, not a fix from a location provider.
        Location location = new Location("");

        // チェックイン
        if (isCheckOut == false) {
            crmRegisterObject.setWebServiceKey("ws_cancel_check_in_operation");
            operationUUID = (String) reportDetailData.get("StartOperationUUID");
            operationName = getString(R.string.operation_type_name_cancel_check_in);
            address = (String) reportDetailData.get("StartOperationAddress");
            location.setLatitude(((Number) reportDetailData.get("StartOperationLat")).floatValue());
            location.setLongitude(((Number) reportDetailData.get("StartOperationLng")).floatValue());

            // チェックアウト
        } else {
            crmRegisterObject.setWebServiceKey("ws_cancel_check_out_operation");
            operationUUID = (String) reportDetailData.get("EndOperationUUID");
            operationName = getString(R.string.operation_type_name_cancel_check_out);
            address = (String) reportDetailData.get("EndOperationAddress");
            location.setLatitude(((Number) reportDetailData.get("EndOperationLat")).floatValue());
            location.setLongitude(((Number) reportDetailData.get("EndOperationLng")).floatValue());
        }

        // リクエストパラメータ準備
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("operation_uuid", Util.nullToBlank(operationUUID));
        requestParams.put("report_uuid", selectedReportUUID);

        // 送信パラメータ設定
        crmRegisterObject.setRequestParams(requestParams);

        // UTC時刻取得
        Date registerUTCDate = new Date();

        // タイムゾーン取得
        String registerTimeZone = CRMDateTimeUtil.getCurrentTimeZoneString();

        crmRegisterObject.setRegisterUTCDate(registerUTCDate);
        crmRegisterObject.setRegisterTimeZone(registerTimeZone);
        crmRegisterObject.setRegisterOperationName(operationName);
        crmRegisterObject.setRegisterCustomerCompanyName(Util.nullToBlank((String) reportDetailData.get("CustomerCompanyName")));
        crmRegisterObject.setRegisterCustomerBranchName(Util.nullToBlank((String) reportDetailData.get("CustomerBranchName")));
        crmRegisterObject.setRegisterAddress(address);
        crmRegisterObject.setRegisterLocation(location);

        // 送信失敗時のため、ネットワーク状態に関わらずキャンセル操作を保存
        saveResendOperation(crmRegisterObject);

        int result = 0;

        // オンライン通信ができるかチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            result = 2;
            return result;
        }

        // キャンセル登録
        CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);

        // ステータスコードの判定（503）
        if (crmJsonObject.getHTTPStatusCode() == 503) {
            // メンテナンスの場合
            // エラー処理をこちらで実施
            result = 12;

            // ステータスメッセージ生成
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return result;
        }

        // タイムアウトの場合、リトライ処理
        if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {

            // リトライ処理
            int retryCount = 0;
            while (retryCount < getResources().getInteger(R.integer.connection_retry_count) && crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                crmJsonObject = connectServer(crmRegisterObject);
            }

            // それでもダメな場合
            if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                // A lasting timeout returns 4 without setting an alert. uploadCancel then asks for
                // resend confirmation instead of showing an error.
                result = 4;

                return result;
            }
        }

        // ステータスコードの判定（タイムアウト以外のエラー）
        if (crmJsonObject.getError() != null && (crmJsonObject.getError().getClass() == JsonSyntaxException.class || crmJsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;

        } else if (crmJsonObject.getError() != null) {
            // Unlike the fetch methods, a generic error here uses the cancel-specific logout
            // message, with the report label filled in.
            setAlertMessage(getString(R.string.report_detail_error_cancel_logout, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));
            return 9;

        } else if (crmJsonObject.getStatus() != 100) {
            // サーバーからのメッセージを表示
            result = 9;
            setAlertMessage(crmJsonObject.getMsg());

            if (crmJsonObject.getStatus() == 500 && crmJsonObject.getCode() == 1) {
                result = 10;
            }

            return result;
        }

        // 該当データなし
        if (crmJsonObject.getData() == null || crmJsonObject.getData().size() == 0) {
            result = 7;

            return result;
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    // キャンセル実行
    //----------------------------------------------------------------------------------------------

    /**
     * キャンセル確認アラート出力
     */
    private void executeCancel() {

        // 編集可否判定
        if (validateCancel() == false) {
            // 権限変更などの理由で編集不可の場合
            setAlertMessage(getString(R.string.report_detail_error_cancel_register, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));
            // Checked again at the moment of the tap because the state may have changed since the
            // menu was built. validateCancel() is tested here.
            showAlertMessage();
            return;
        }

        // アラートダイアログの作成
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.report_detail_alert_cancel, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));
        alertDialogBuilder.setPositiveButton(getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // キャンセル送信
                registerCancelTask = new RegisterCancelTask(S02_05_ReportDetailActivity.this);
                registerCancelTask.execute();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * キャンセル実行による状態の変化
     */
    private void resumeCheckInOutStatus() {
        // Applied after a cancel succeeds. For a check-out cancel, the report UUID, visited
        // company and branch, report type, address and the branch JSON from customerData are
        // written back into the check-in keys. For a check-in cancel, clearCheckInStatus is called
        // instead.
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        SharedPreferences.Editor editor = preferences.edit();
        if (isCheckOut) {

            // チェックアウトキャンセルの場合、報告UUID、訪問先会社・支店支社情報、登録種別保存
            editor.putString("SPKEY_REPORT_UUID", (String) reportDetailData.get("ReportUUID"));
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", (String) reportDetailData.get("CustomerCompanyUUID"));
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", (String) reportDetailData.get("CustomerBranchUUID"));
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME", (String) reportDetailData.get("CustomerCompanyName"));
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME", (String) reportDetailData.get("CustomerBranchName"));
            editor.putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", Util.toNumber(reportDetailData.get("ReportTypeId")).intValue());
            editor.putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", (String) reportDetailData.get("ReportTypeName"));
            editor.putString("SPKEY_CHECK_IN_ADDRESS", (String) reportDetailData.get("Address"));
            // customerData comes from LoadCustomerBranchTask. If that task found no branch or has
            // not finished, whatever customerData holds at this moment is what is converted and
            // stored.
            editor.putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA", Util.convertMapToJson(customerData));

        } else {

            // チェックインキャンセルの場合、Preferenceの値削除
            CRMSystemPropertyUtil.clearCheckInStatus();
        }

        // Removing the last-report key makes validateCancel's last-report check fail for this
        // report, so it cannot be cancelled a second time.
        editor.remove("SPKEY_LAST_REPORT_UUID");
        editor.apply();
    }

    //----------------------------------------------------------------------------------------------
    // 報告詳細送信
    //----------------------------------------------------------------------------------------------

    /**
     * 報告詳細更新
     */
    private boolean updateReportDetail() {

        // Every path removes the queued update, so no update operation outlives this call. 0
        // succeeds. 3 sets shouldCancelOperation. 5, 2, 4, 6, 7 and 10 set
        // shouldBackToPreviousActivity and close the screen after the alert. Any other code, such
        // as 9 or 12, returns false and logs out.
        log("報告詳細更新開始");

        // データ更新
        int loadStatus = sendUpdateReportDetail();
        if (loadStatus == 0) {
            // 成功した場合、保存した更新操作を削除
            removeLastResendOperation();

            return true;

        } else if (loadStatus == 3) {

            shouldCancelOperation = true;

            // 失敗した場合、最新の更新操作を削除
            removeLastResendOperation();

            return true;

        } else if (loadStatus == 5 ||
                loadStatus == 2 ||
                loadStatus == 4 ||
                loadStatus == 6 ||
                loadStatus == 7 ||
                loadStatus == 10) {

            shouldBackToPreviousActivity = true;

            // 最新の更新操作を削除
            removeLastResendOperation();

            return true;
        }

        // 失敗した場合、最新の更新操作を削除
        removeLastResendOperation();

        return false;
    }


    /**
     * 報告詳細送信
     */
    private int sendUpdateReportDetail() {

        int result = 0;

        // 送信パラメータ作成
        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_update_report");

        // 位置情報取得
        Location location = new Location("");

        location.setLatitude(((Number) reportDetailData.get("Lat")).floatValue());
        location.setLongitude(((Number) reportDetailData.get("Lng")).floatValue());

        // UTC時刻取得
        Date registerUTCDate = new Date();

        // A blank report UUID returns 5 before anything is queued, so there is nothing to remove
        // afterwards.
        if (Util.nullToBlank(selectedReportUUID).length() == 0) return 5;

        // リクエストパラメータ準備
        Map<String, String> requestParams = new HashMap<>();

        requestParams.put("report_uuid", selectedReportUUID);
        requestParams.put("report_type", String.valueOf(((Number) reportDetailData.get("ReportTypeId")).intValue()));
        requestParams.put("customer_branch_uuid", customerBranchUUID);
        // The start time is sent back unchanged. The finish time is set to the current UTC time at
        // the moment of this update.
        requestParams.put("started_at_modified", (String) reportDetailData.get("StartOperationExecutedAt"));
        requestParams.put("finished_at_modified", CRMDateTimeUtil.getCurrentDateTimeUTCString());
        requestParams.put("address", (String) reportDetailData.get("Address"));
        requestParams.put("address_change_flag", "0");
        requestParams.put("todo_completed_flag", String.valueOf(((Number) reportDetailData.get("ToDoCompletedFlag")).intValue()));
        // Custom item values are merged last, so a custom key equal to one of the fixed keys above
        // would replace it in this HashMap.
        requestParams.putAll(createCustomItemServerParams());

        // 送信パラメータ設定
        crmRegisterObject.setRequestParams(requestParams);

        crmRegisterObject.setRegisterUTCDate(registerUTCDate);
        crmRegisterObject.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        crmRegisterObject.setRegisterOperationName(getString(R.string.operation_type_name_set_customer_branch, CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer_branch")));
        crmRegisterObject.setRegisterLocation(location);
        crmRegisterObject.setRegisterAddress((String) reportDetailData.get("Address"));
        crmRegisterObject.setRegisterActionName((String) reportDetailData.get("ReportTypeName"));
        crmRegisterObject.setRegisterCustomerCompanyName(customerCompanyName);
        crmRegisterObject.setRegisterCustomerBranchName(customerBranchName);

        // 送信失敗時のため、ネットワーク接続状況に関わらず更新操作を保存
        saveResendOperation(crmRegisterObject);
        if (Util.nullToBlank((String) reportDetailData.get("Address")).length() == 0) return 5;

        // オンライン通信ができるかチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            result = 2;
            return result;
        }

        // 報告更新
        CRMJSONObject crmJsonObject = connectServer(crmRegisterObject);

        // ステータスコードの判定（503）
        if (crmJsonObject.getHTTPStatusCode() == 503) {
            // メンテナンスの場合
            // エラー処理をこちらで実施
            result = 12;

            // ステータスメッセージ生成
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return result;
        }

        // タイムアウトの場合、リトライ処理
        if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {

            // リトライ処理
            int retryCount = 0;
            while (retryCount < getResources().getInteger(R.integer.connection_retry_count) && crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                crmJsonObject = connectServer(crmRegisterObject);
            }

            // それでもダメな場合
            if (crmJsonObject.getError() != null && crmJsonObject.getError().getClass() == SocketTimeoutException.class) {
                result = 4;

                return result;
            }
        }

        // ステータスコードの判定（タイムアウト以外のエラー）
        if (crmJsonObject.getError() != null && (crmJsonObject.getError().getClass() == JsonSyntaxException.class || crmJsonObject.getError().getClass() == IllegalStateException.class)) {

            return 6;

        } else if (crmJsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;

        } else if (crmJsonObject.getStatus() != 100) {
            // サーバーからのメッセージを表示
            result = 9;
            setAlertMessage(crmJsonObject.getMsg());

            if (crmJsonObject.getStatus() == 500 && crmJsonObject.getCode() == 1) {
                result = 10;
            }

            return result;
        }

        // 該当データなし
        if (crmJsonObject.getData() == null || crmJsonObject.getData().size() == 0) {
            result = 7;

            return result;
        }

        return result;
    }

    /**
     * サーバリクエスト用の拡張項目パラメータを取得
     *
     * @return サーバリクエスト用の登録拡張項目Map
     */
    private Map<String, String> createCustomItemServerParams() {

        // Builds one request parameter per custom item: the prefix resource followed by the item
        // name. If the prefix were "X" and the item name "N", the key would be "XN". Two items
        // with the same name yield one key, holding the later value.
        Map<String, String> customItemParameters = new HashMap<>();
        if (reportCustomItems == null || reportCustomItems.size() == 0 ||
                reportCustomItems.get(0) == null || reportCustomItems.get(0).size() == 0) {
            return customItemParameters;
        }

        for (CRMCustomItemObject itemObject : reportCustomItems.get(0)) {
            String key = String.format("%s%s", getString(R.string.server_param_key_prefix), itemObject.getItemName());
            String value = convertObjectToString(itemObject.getValue());
            customItemParameters.put(key, value);
        }

        return customItemParameters;
    }

    //----------------------------------------------------------------------------------------------
    // アダプタ
    //----------------------------------------------------------------------------------------------

    /**
     * リストアイテム用のアダプタ
     */
    private static class CustomerListAdapter extends BaseAdapter {

        private final WeakReference<S02_05_ReportDetailActivity> activity;

        private CustomerListAdapter(S02_05_ReportDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return (activity.get().customerListData != null) ? activity.get().customerListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (activity.get().customerListData != null) ? activity.get().customerListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as its id. onItemClick likewise looks rows up by position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // ビューの最適化
            if (view == null) {
                // A row view is inflated only when the ListView offers none to reuse. A recycled
                // view just has its text replaced below.
                view = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_customer_list_row, activity.get().customerList, false);
            }

            // データの参照を取得
            Map<String, ?> dataObject = (Map<String, ?>) getItem(position);

            // 文字セット
            TextView txtView = (TextView) view.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer);
            txtView.setText(Util.getUnderlinedText(CRMSystemPropertyUtil.getCustomerNameWithTitle(dataObject, true, false, false)));

            return view;
        }
    }

    //----------------------------------------------------------------------------------------------
    // 非同期手続き
    //----------------------------------------------------------------------------------------------

    /**
     * 画面データ取得
     */
    private static class LoadReportDetailTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;

        private LoadReportDetailTask(S02_05_ReportDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

            // 進捗ダイアログの生成
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 報告詳細取得
                if (!activity.get().loadReportDetail()) return false;

            } catch (Exception ex) {
                // 失敗
                activity.get().log(ex.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            // 成功
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result hides the progress and logs out with the stored alert. This follows
            // from loadReportDetail returning false or from an exception.
            if (!result) {

                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 取得結果の反映
            activity.get().setReportDetailUI();

            // 進捗ダイアログを隠す
            activity.get().hideProgress();

            // トーストがあれば表示
            activity.get().showToastMessage();

            // With no stored alert, the screen closes at once. Otherwise a non-cancelable dialog
            // shows the alert, and finish runs only after OK. The same flag is also set by
            // updateReportDetail and read in UpdateReportDetailTask.
            if (activity.get().shouldBackToPreviousActivity) {

                // アラートがある場合、アラート表示後アクティビティを終了する
                if (activity.get().getAlertMessage() == null || activity.get().getAlertMessage().length() <= 0) {
                    activity.get().finish();

                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.get());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(activity.get().getAlertMessage());
                    alertDialogBuilder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.get().finish();
                        }
                    });
                    alertDialogBuilder.create().show();
                }

            } else {
                // 支店支社取得フラグを見てスレッド実行
                if (activity.get().hasCustomerBranchLoaded == false) {
                    // スレッド実行
                    activity.get().loadCustomerBranchTask = new LoadCustomerBranchTask(activity.get());
                    activity.get().loadCustomerBranchTask.execute();
                }
            }
        }
    }

    /**
     * 支店支社取得
     */
    private static class LoadCustomerBranchTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;

        private LoadCustomerBranchTask(S02_05_ReportDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // 進捗ダイアログの生成
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // 支店支社詳細取得
                if (!activity.get().loadCustomerBranch()) return false;

            } catch (Exception ex) {
                // 失敗
                activity.get().log(ex.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
            // 成功
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 成功：フラグ更新
            activity.get().hasCustomerBranchLoaded = true;

            // 進捗ダイアログを隠す
            activity.get().hideProgress();
        }
    }

    /**
     * 対応キャンセル操作登録
     */
    private static class RegisterCancelTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;

        private RegisterCancelTask(S02_05_ReportDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

            // フラグ初期化
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = Integer.MIN_VALUE;

            // 進捗ダイアログの生成
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // キャンセル操作のアップロード
                if (!activity.get().uploadCancel()) return false;

            } catch (Exception ex) {
                // 失敗
                activity.get().log(Util.nullToBlank(ex.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));

                return false;
            }
            // 成功
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // ログアウト対応
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // 進捗ダイアログを隠す
            activity.get().hideProgress();

            // The order matters. A resend prompt takes precedence over the failure alert. Only
            // when neither flag is set, which happens for status 0, are preferences restored and
            // the screen closed.
            if (activity.get().shouldConfirmResend) {
                // 再送信確認アラート出力
                activity.get().resendType = RESEND_TYPE_CANCEL;
                activity.get().showResendAlertMessage();

            } else if (activity.get().shouldCancelOperation) {
                // キャンセル失敗の場合、アラートを出力
                activity.get().showAlertMessage();

            } else {
                // 直前報告等を元に戻す
                activity.get().resumeCheckInOutStatus();
                activity.get().finish();
            }
        }
    }

    /**
     * 画面表示用のサムネイル取得
     */
    private static class LoadThumbnailTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;
        private final String pictureUUID;
        private final int index;

        private byte[] photoData;

        private LoadThumbnailTask(S02_05_ReportDetailActivity activity, String pictureUUID, int index) {
            this.activity = new WeakReference<>(activity);
            this.pictureUUID = pictureUUID;
            this.index = index;
        }

        @Override
        protected void onPreExecute() {

            // 進捗ダイアログの生成
            activity.get().photoProgressBars[index].setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 通信実行
                // 送信パラメータ作成
                CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
                crmRegisterObject.setWebServiceKey("ws_get_thumbnail");

                // リクエストパラメータ準備
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("picture_uuid", pictureUUID);

                // 送信パラメータ設定
                crmRegisterObject.setRequestParams(requestParams);
                photoData = activity.get().connectServerForBinaryData(crmRegisterObject);
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {

                    ImageView imageView = activity.get().photoImageViews[index];
                    // The bytes are decoded down to the image view's current size. A decode
                    // failure is ignored and leaves the slot empty. The spinner is hidden in every
                    // case below.
                    Bitmap imageBitmap = Util.decodeSampledBitmapFromByteArray(photoData, imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(imageBitmap);
                } catch (Exception ignored) {

                }
            }

            // 進捗ダイアログを隠す
            activity.get().photoProgressBars[index].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 報告に設定された写真を取得
     */
    private static class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;
        private final String pictureUUID;

        private byte[] photoData;

        private LoadPhotoTask(S02_05_ReportDetailActivity activity, String pictureUUID) {
            this.activity = new WeakReference<>(activity);
            this.pictureUUID = pictureUUID;
        }

        @Override
        protected void onPreExecute() {

            // 先にプレビューレイヤーを表示する
            activity.get().photoPreviewView.setPreviewBitmapImage(null);
            activity.get().photoPreviewView.setVisibility(View.VISIBLE);

            // 進捗ダイアログの生成
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 送信パラメータ作成
                CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
                crmRegisterObject.setWebServiceKey("ws_get_picture");

                // 必須パラメータ準備
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("picture_uuid", pictureUUID);

                // 送信パラメータ設定
                crmRegisterObject.setRequestParams(requestParams);

                // 画像取得
                photoData = activity.get().connectServerForBinaryData(crmRegisterObject);

            } catch (Exception ex) {
                // 失敗
                return false;
            }

            // 成功
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    CRMPhotoPreview photoPreview = activity.get().photoPreviewView;
                    // The picture is decoded down to the overlay's current size, so a large photo
                    // is not loaded at full resolution into memory.
                    Bitmap imageBitmap = Util.decodeSampledBitmapFromByteArray(photoData, photoPreview.getWidth(), photoPreview.getHeight());
                    photoPreview.setPreviewBitmapImage(imageBitmap);
                } catch (Exception ignored) {
                    activity.get().photoPreviewView.setPreviewResourceImage(R.drawable.common_background_no_photo);
                }

            } else {
                activity.get().photoPreviewView.setPreviewResourceImage(R.drawable.common_background_no_photo);
            }

            // 進捗ダイアログを隠す
            activity.get().hideProgress();
        }
    }

    /**
     * 報告詳細更新
     */
    private static class UpdateReportDetailTask extends AsyncTask<Void, Void, Boolean> {

        // 弱参照
        private final WeakReference<S02_05_ReportDetailActivity> activity;

        private UpdateReportDetailTask(S02_05_ReportDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // 進捗ダイアログの生成
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // 報告詳細更新
                if (!activity.get().updateReportDetail()) return false;

            } catch (Exception ex) {
                // 失敗
                activity.get().log(Util.nullToBlank(ex.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));

                return false;
            }
            // 成功
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }
            // 進捗ダイアログを隠す
            activity.get().hideProgress();
            // Clearing the chosen branch means the next onResendFinished takes the plain load path
            // and does not send the same update again.
            activity.get().customerBranchUUID = null;

            // 前画面に戻る必要があるかを判定
            if (activity.get().shouldBackToPreviousActivity) {

                // 前画面に戻る
                if (activity.get().getAlertMessage() == null || activity.get().getAlertMessage().length() <= 0) {
                    activity.get().finish();

                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.get());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(activity.get().getAlertMessage());
                    alertDialogBuilder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.get().finish();
                        }
                    });
                    alertDialogBuilder.create().show();
                }

            } else {

                // アラートがあれば表示
                activity.get().showAlertMessage();

                // 報告詳細再取得
                activity.get().loadReportDetailTask = new LoadReportDetailTask(activity.get());
                activity.get().loadReportDetailTask.execute();
            }
        }
    }
}
