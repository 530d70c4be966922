/*
 * Drives the second check-out screen. It shows the visit details passed from the previous screen
 * and builds custom input rows from a report format, which it loads from the server or falls back
 * to a saved copy of. It also collects photos and business-card captures, each shown in five
 * slots. One background task sends the check-out, then the photos, then the business-card steps,
 * saving each request as a resend operation first and removing it once the server accepts it. On a
 * retryable failure the worker posts a message, the UI thread shows a prompt, and the worker polls
 * isConfirmingResend until the prompt handlers clear it. checkOutResult and businessCardResult
 * carry each stage's outcome forward, so later stages can skip, only save, or send.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovan.android.common.CRMBusinessCardCaptureActivity;
import com.jalnovan.android.common.CRMBusinessCardPreviewInfo;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMPhotoPreview;
import com.jalnovan.android.common.CRMRegisterBusinessCardObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.jalnovan.android.custom.CRMCustomItemBaseView;
import com.jalnovan.android.custom.CRMCustomItemObject;
import com.jalnovan.android.custom.CustomBaseActivity;
import com.google.gson.JsonSyntaxException;

import java.io.File;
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
 * Calls such as connectServer, saveResendOperation, removeLastResendOperation, callUIHandler,
 * setAlertMessage and the progress and location helpers are not declared here and come from
 * CustomBaseActivity or its ancestors, along with the fields resendType, shouldConfirmResend and
 * shouldCancelOperation.
 */
public class S02_08_CheckOut2Activity extends CustomBaseActivity {

    /**
     * Intent extra keys read in initUI. The caller must put the customer list, meta info map and
     * UTC date as Serializable values and the location as a Parcelable, because they are read back
     * with getSerializableExtra and getParcelableExtra and cast.
     */
    public static final String EXTRA_KEY_REPORT_DATE_TIME = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_DATE_TIME";
    public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_COMPANY_NAME";
    public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_BRANCH_NAME";
    public static final String EXTRA_KEY_CUSTOMER_LIST = "com.jalnovan.android.S02_08_CheckOut2Activity.CUSTOMER_LIST";
    public static final String EXTRA_KEY_REPORT_TYPE_ID = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_TYPE_ID";
    public static final String EXTRA_KEY_REPORT_TYPE_NAME = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_TYPE_NAME";
    public static final String EXTRA_KEY_REPORT_META_INFO = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_META_INFO";
    public static final String EXTRA_KEY_FORMAT_UUID = "com.jalnovan.android.S02_08_CheckOut2Activity.FORMAT_UUID";
    public static final String EXTRA_KEY_REPORT_CREATION_LOCATION = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_CREATION_LOCATION";
    public static final String EXTRA_KEY_REPORT_CREATION_UTC_DATE = "com.jalnovan.android.S02_08_CheckOut2Activity.REPORT_CREATION_UTC_DATE";
    /**
     * Key of the list the gallery screen returns for request code 13. Each entry is a map with
     * KEY_IMAGE_ID as a Long, KEY_IMAGE_URI as a Uri and KEY_IMAGE_ORIENTATION as an Integer. A
     * missing or wrongly typed value makes that entry's cast throw, and onActivityResult then
     * skips just that photo.
     */
    public static final String EXTRA_KEY_PHOTO_LIST = "com.jalnovan.android.S02_08_CheckOut2Activity.PHOTO_LIST";

    /**
     * Bundle keys written in onSaveInstanceState and read in onRestoreInstanceState. Each key must
     * stay identical in both methods, or the restored field comes back null or 0.
     */
    private static final String SAVE_STATE_KEY_REPORT_DATE_TIME = "SAVE_STATE_KEY_CHECK_OUT_2_REPORT_DATE_TIME";
    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME = "SAVE_STATE_KEY_CHECK_OUT_2_CUSTOMER_COMPANY_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME = "SAVE_STATE_KEY_CHECK_OUT_2_CUSTOMER_BRANCH_NAME";
    private static final String SAVE_STATE_KEY_CUSTOMER_LIST = "SAVE_STATE_KEY_CHECK_OUT_2_CUSTOMER_LIST";
    private static final String SAVE_STATE_KEY_REPORT_TYPE_ID = "SAVE_STATE_KEY_CHECK_OUT_2_REPORT_TYPE_ID";
    private static final String SAVE_STATE_KEY_REPORT_TYPE_NAME = "SAVE_STATE_KEY_CHECK_OUT_2_REPORT_TYPE_NAME";
    private static final String SAVE_STATE_KEY_REPORT_META_INFO = "SAVE_STATE_KEY_CHECK_OUT_2_REPORT_META_INFO";
    private static final String SAVE_STATE_KEY_FORMAT_UUID = "SAVE_STATE_KEY_CHECK_OUT_2_FORMAT_UUID";
    private static final String SAVE_STATE_KEY_REPORT_CREATION_LOCATION = "SAVE_STATE_KEY_CHECK_OUT_1_REPORT_CREATION_LOCATION";
    private static final String SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE = "SAVE_STATE_KEY_CHECK_OUT_1_REPORT_CREATION_UTC_DATE";

    /**
     * Photo and thumbnail entries share the same multipart field name inside one upload request,
     * so the UPLOAD_FILE_TYPE value in each file map (0 for the photo, 1 for the thumbnail) is
     * what tells them apart.
     */
    private static final String FIELD_NAME_PHOTO = "picture[]";
    private static final String FIELD_NAME_THUMBNAIL = "picture[]";

    /**
     * Field names for the front and back images of each card upload; sendBusinessCards also
     * appends .jpg to these to build the file names.
     */
    private static final String FIELD_NAME_BUSINESS_CARD_FRONT = "front_pic";
    private static final String FIELD_NAME_BUSINESS_CARD_BACK = "back_pic";

    // 再送処理フラグ
    // チェックアウト処理の再送
    private static final int RESEND_TYPE_CHECK_OUT = 1;

    // 写真の再送
    private static final int RESEND_TYPE_PHOTO = 2;

    // 名刺画像分析処理の再送
    private static final int RESEND_TYPE_ANALYZE_BUSINESS_CARD = 3;

    // 名刺送信処理の再送
    private static final int RESEND_TYPE_BUSINESS_CARD = 4;

    // 名刺送信完了処理の再送
    private static final int RESEND_TYPE_BUSINESS_CARD_FINISH = 5;

    // 再送メッセージ
    // チェックアウト処理の再送
    private static final int MESSAGE_RESEND_CHECK_OUT = 1;

    // 写真の再送
    private static final int MESSAGE_RESEND_PHOTO = 2;

    // 名刺画像分析処理の再送
    private static final int MESSAGE_RESEND_ANALYZE_BUSINESS_CARD = 3;

    // 名刺送信処理の再送
    private static final int MESSAGE_RESEND_BUSINESS_CARD = 4;

    // 名刺送信完了処理の再送
    private static final int MESSAGE_RESEND_BUSINESS_CARD_FINISH = 5;

    // メンバ変数
    // フラグ
    private volatile boolean isConfirmingResend = false;
    /**
     * Set once the format request returns 0 or 8. Until then each onResume starts a new
     * LoadReportMetaInfoTask, so a request that ended with no network (2) or a timeout (4) is
     * tried again when the screen returns to the foreground.
     */
    private boolean hasReportMetaInfoLoaded = false;
    /**
     * Set for results 6, 7 and 10. It stops further requests in loadReportMetaInfo and makes
     * LoadReportMetaInfoTask close the activity instead of building the form.
     */
    private boolean hasFailedToLoadReportMetaInfo = false;

    // ビュー
    private TextView dateLabelTextView;
    private TextView dateTextView;
    private TextView customerCompanyLabelTextView;
    private TextView customerCompanyTextView;
    private TextView customerLabelTextView;
    /**
     * Its height is set in onWindowFocusChanged to fit every row at once.
     */
    private ListView customerList;
    private TextView actionLabelTextView;
    private TextView actionTextView;
    private TextView commentLabelTextView;
    private EditText commentEditText;
    private TextView toDoLabelTextView;
    private EditText toDoEditText;
    private TextView businessCardLabelTextView;
    private RelativeLayout businessCardView;
    private ImageButton businessCardButton;
    /**
     * Five slots; slot i shows the front of businessCardPreviewInfo.get(i). The array length is
     * also the cap on how many cards can be captured.
     */
    private ImageView[] businessCardImageViews;
    private TextView photoLabelTextView;
    private ImageButton photoButton;
    /**
     * Five thumbnail slots; slot i shows selectedPhotos.get(i), and onThumbnailClicked maps a
     * tapped view back to that index by identity.
     */
    private ImageView[] photoImageViews;
    private LinearLayout customItemLayout;
    private Button checkOutButton;
    private ProgressBar[] photoProgressBars;
    /**
     * Overlay that LoadPhotoTask clears, makes visible and fills with the full-size photo or a
     * no-photo image.
     */
    private CRMPhotoPreview photoPreviewView;

    // データ
    private String reportDateTime;
    private String selectedCustomerCompanyName;
    private String selectedCustomerBranchName;
    /**
     * Customer rows from the previous screen. CustomerListAdapter reads this field on every call,
     * and sendCheckOut sends each row's CustomerUUID.
     */
    private List<Map<String, ?>> selectedCustomerList;
    /**
     * Integer.MIN_VALUE when the Intent lacks the extra; sent to the server as report_type through
     * String.valueOf.
     */
    private int selectedReportTypeID;
    private String selectedReportTypeName;
    /**
     * Label map from the previous screen. When it is null or empty, initUI falls back to the
     * system label names for every caption.
     */
    private Map<String, ?> selectedReportMetaInfo;
    private String selectedFormatUUID;
    private Location reportCreationLocation;
    private Date reportCreationUTCDate;
    /**
     * One entry per chosen photo, each a two-element list: index 0 is the full image map and index
     * 1 is the thumbnail map. LoadPhotoTask reads index 0, and uploadPhotos sends the whole list
     * as one request's files.
     */
    private List<List<Map<String, ?>>> selectedPhotos;
    /**
     * Captured cards in capture order, capped at the number of card slots. onBackPressed deletes
     * their image files, and the analyze stage filters them into selectedBusinessCards.
     */
    private List<CRMBusinessCardPreviewInfo> businessCardPreviewInfo;
    /**
     * Groups of custom items. getReportMetaInfo fills it from the response, setReportMetaInfoUI
     * may replace it from a saved format, and only group 0 is rendered.
     */
    private List<List<CRMCustomItemObject>> reportMetaInfoCustomItems;
    /**
     * Label map from the format response, or from the saved format's label entry. It is stored on
     * the check-out request as its report meta info.
     */
    private Map<String, ?> reportMetaInfoData;
    private CustomerListAdapter customerListAdapter;
    private LoadReportMetaInfoTask loadReportMetaInfoTask;
    private RegisterCheckOutTask registerCheckOutTask;

    // フィールド
    private List<CRMBusinessCardUtil.BusinessCardImage> selectedBusinessCards;

    // 変数
    private CRMRegisterObject reportRegisterObj;
    /**
     * Photo request currently being sent. sendPhotos uploads it, and the photo cancel path removes
     * its saved operation by ID.
     */
    private CRMRegisterObject photoObj;
    /**
     * Analyze request built in startAnalyzingBusinessCards; the analyze calls take it as an
     * argument, and sendBusinessCards reads send_id from it.
     */
    private CRMRegisterBusinessCardObject businessCardAnalyzeObj;
    /**
     * Card upload currently being sent. sendBusinessCard uploads it, and the success, error and
     * cancel paths delete its images through its saved operation.
     */
    private CRMRegisterObject businessCardObj;
    /**
     * Resend ID of the check-out request. It is set as the parent on each photo upload, analyze
     * request and card upload, and it is reset to 0 at the start of each check-out.
     */
    private long parentResendID;
    // 処理結果 ( 0:未処理 1:再送保存 2:キャンセル 3:メンテナンス )
    private int checkOutResult;
    /**
     * Uses the same codes as checkOutResult for the card stages. 1 means requests are only saved
     * for resend, 2 skips the remaining card stages, and 3 follows a 503 reply and leads to logout
     * at the finish step.
     */
    private int businessCardResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets a base-class flag after the base setup; nothing else happens at creation, since
        // views are bound in initUI.
        shouldCancelBackgroundService = true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The request is started on every resume until it succeeds. After a recorded failure, the
        // task's loadReportMetaInfo returns true without contacting the server.
        if (!hasReportMetaInfoLoaded) {
            loadReportMetaInfoTask = new LoadReportMetaInfoTask(this);
            loadReportMetaInfoTask.execute();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // cancel(true) interrupts a running worker. A worker sleeping in a resend wait then gets
        // InterruptedException, which those loops turn into a logout message and a false result.
        // Under AsyncTask rules, onPostExecute does not run for a cancelled task.
        if (loadReportMetaInfoTask != null) {
            loadReportMetaInfoTask.cancel(true);
        }
        if (registerCheckOutTask != null) {
            registerCheckOutTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 写真選択画面からの戻り
        if (requestCode == 13
                && resultCode == RESULT_OK) {

            // 選択した写真リスト初期化
            selectedPhotos = new ArrayList<>();
            // A new gallery result replaces any earlier selection: the list is recreated and every
            // slot cleared before the returned photos are filled in, in list order.
            for (ImageView imageView: photoImageViews) {
                imageView.setImageBitmap(null);
            }

            // Photo i of the returned list goes to slot i.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> photos = (List<Map<String, Object>>) data.getSerializableExtra(EXTRA_KEY_PHOTO_LIST);
            for (int i = 0; i < photos.size(); i++) {
                try {
                    Map<String, Object> item = photos.get(i);
                    // These unboxing casts throw on a missing or wrongly typed value; the catch
                    // below then logs and skips only this photo.
                    long imageID = (Long) item.get("KEY_IMAGE_ID");
                    Uri uri = (Uri) item.get("KEY_IMAGE_URI");
                    int orientation = (Integer) item.get("KEY_IMAGE_ORIENTATION");

                    // アップロードファイル作成
                    List<Map<String, ?>> files = new ArrayList<>();

                    // Builds the two upload entries. The full image carries its content URI, while
                    // the thumbnail has a null URI and a name prefixed with t_, so a URI ending in
                    // 42 gives the names 42 and t_42. Both entries keep the image ID and
                    // orientation.
                    Map<String, Object> file = new HashMap<>();
                    Map<String, Object> thumbnail = new HashMap<>();

                    file.put("UPLOAD_FILE_KEY", FIELD_NAME_PHOTO);
                    file.put("UPLOAD_FILE_NAME", uri.getLastPathSegment());
                    file.put("UPLOAD_FILE_ID", imageID);
                    file.put("UPLOAD_FILE_URI", uri.toString());
                    file.put("UPLOAD_FILE_ORIENTATION", orientation);
                    file.put("UPLOAD_FILE_TYPE", 0);          // 写真
                    files.add(file);

                    thumbnail.put("UPLOAD_FILE_KEY", FIELD_NAME_THUMBNAIL);
                    thumbnail.put("UPLOAD_FILE_NAME", "t_" + uri.getLastPathSegment());
                    thumbnail.put("UPLOAD_FILE_ID", imageID);
                    thumbnail.put("UPLOAD_FILE_URI", null);
                    thumbnail.put("UPLOAD_FILE_ORIENTATION", orientation);
                    thumbnail.put("UPLOAD_FILE_TYPE", 1);    // サムネイル
                    files.add(thumbnail);

                    // 選択した写真入力
                    selectedPhotos.add(files);

                    // サムネイル表示
                    Bitmap bitmap = getBitmapFromPhotoData(thumbnail);
                    // selectedPhotos.add already ran, so a photo whose thumbnail fails to load is
                    // still uploaded and only its slot stays empty.
                    photoImageViews[i].setImageBitmap(bitmap);
                } catch (Exception e) {
                    log("画像取得エラー:" + e.getLocalizedMessage());
                }
            }
        }

        // 名刺撮影画面からの戻り
        if (requestCode == 9 && resultCode == RESULT_OK) {
            // Request code 9 is the card capture screen started by onBusinessCardButtonClicked.
            if (businessCardPreviewInfo == null) {
                businessCardPreviewInfo = new ArrayList<>();
            }

            // With all slots filled, a further capture is dropped without being added;
            // updateBusinessCardViews disables the capture button at that same count.
            if (businessCardPreviewInfo.size() == businessCardImageViews.length) {
                return;
            }

            // 名刺情報追加
            CRMBusinessCardPreviewInfo info = new CRMBusinessCardPreviewInfo();
            // The picture ID defaults to 0 when the extra is absent. In the code shown, it is read
            // only by the thumbnail lookup before Android Q in updateBusinessCardViews.
            info.setFrontPictureID(data.getLongExtra("EXTRA_KEY_TOP_PICTURE_ID", 0));
            info.setFrontPictureUri((Uri)data.getParcelableExtra("EXTRA_KEY_TOP_PICTURE_URI"));
            info.setBackPictureUri((Uri)data.getParcelableExtra("EXTRA_KEY_BACK_PICTURE_URI"));
            businessCardPreviewInfo.add(info);

            // UI更新
            updateBusinessCardViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stores the values taken from the launching Intent. Photos, captured cards and the loaded
        // format are not written here. The Serializable casts below throw ClassCastException if
        // the list or map instance is not serializable.
        outState.putString(SAVE_STATE_KEY_REPORT_DATE_TIME, reportDateTime);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, selectedCustomerCompanyName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, selectedCustomerBranchName);
        outState.putInt(SAVE_STATE_KEY_REPORT_TYPE_ID, selectedReportTypeID);
        outState.putString(SAVE_STATE_KEY_REPORT_TYPE_NAME, selectedReportTypeName);
        outState.putParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION, reportCreationLocation);
        outState.putSerializable(SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE, reportCreationUTCDate);
        outState.putSerializable(SAVE_STATE_KEY_REPORT_META_INFO, (Serializable) selectedReportMetaInfo);
        outState.putString(SAVE_STATE_KEY_FORMAT_UUID, selectedFormatUUID);
        outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LIST, (Serializable) selectedCustomerList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Reads back the same keys. For an absent key, getInt returns 0, so the report type
        // becomes 0 here rather than the Integer.MIN_VALUE default used in initUI.
        reportDateTime = savedInstanceState.getString(SAVE_STATE_KEY_REPORT_DATE_TIME);
        selectedCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        selectedReportTypeID = savedInstanceState.getInt(SAVE_STATE_KEY_REPORT_TYPE_ID);
        selectedReportTypeName = savedInstanceState.getString(SAVE_STATE_KEY_REPORT_TYPE_NAME);
        reportCreationLocation = savedInstanceState.getParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION);
        reportCreationUTCDate = (Date)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE);
        selectedReportMetaInfo = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_META_INFO);
        selectedFormatUUID = savedInstanceState.getString(SAVE_STATE_KEY_FORMAT_UUID);
        selectedCustomerList = (List<Map<String, ?>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LIST);
    }

    @Override
    protected void initUI() {

        super.initUI();

        // Binds views, reads the Intent and sets every caption. The custom rows and the check-out
        // button text are filled later by LoadReportMetaInfoTask.
        setContentView(R.layout.activity_02_08_check_out_2);

        dateLabelTextView = (TextView)findViewById(R.id.check_out_2_text_date_label);
        dateTextView = (TextView)findViewById(R.id.check_out_2_text_date);
        customerCompanyLabelTextView = (TextView)findViewById(R.id.check_out_2_text_customer_company_label);
        customerCompanyTextView = (TextView)findViewById(R.id.check_out_2_text_customer_company);
        customerLabelTextView = (TextView)findViewById(R.id.check_out_2_text_customer_label);
        customerList = (ListView)findViewById(R.id.check_out_2_list_customer);
        actionLabelTextView = (TextView)findViewById(R.id.check_out_2_text_action_label);
        actionTextView = (TextView)findViewById(R.id.check_out_2_text_action);
        commentLabelTextView = (TextView)findViewById(R.id.check_out_2_text_comment_label);
        commentEditText = (EditText)findViewById(R.id.check_out_2_edit_comment);
        toDoLabelTextView = (TextView)findViewById(R.id.check_out_2_text_todo_label);
        toDoEditText = (EditText)findViewById(R.id.check_out_2_edit_todo);
        businessCardLabelTextView = (TextView)findViewById(R.id.check_out_2_text_business_card_label);
        businessCardView = (RelativeLayout)findViewById(R.id.check_out_2_business_card_view);
        businessCardButton = (ImageButton)findViewById(R.id.check_out_2_button_business_card);
        // The card and photo slots and progress bars each hold five views, which sets the slot
        // caps used elsewhere.
        businessCardImageViews = new ImageView[]{
                (ImageView)findViewById(R.id.check_out_2_business_card_1),
                (ImageView)findViewById(R.id.check_out_2_business_card_2),
                (ImageView)findViewById(R.id.check_out_2_business_card_3),
                (ImageView)findViewById(R.id.check_out_2_business_card_4),
                (ImageView)findViewById(R.id.check_out_2_business_card_5),
        };
        photoLabelTextView = (TextView)findViewById(R.id.check_out_2_text_photo_label);
        photoButton = (ImageButton)findViewById(R.id.check_out_2_button_photo);
        photoImageViews = new ImageView[]{
                (ImageView)findViewById(R.id.check_out_2_image_photo_1),
                (ImageView)findViewById(R.id.check_out_2_image_photo_2),
                (ImageView)findViewById(R.id.check_out_2_image_photo_3),
                (ImageView)findViewById(R.id.check_out_2_image_photo_4),
                (ImageView)findViewById(R.id.check_out_2_image_photo_5)
        };
        photoProgressBars = new ProgressBar[]{
                (ProgressBar)findViewById(R.id.check_out_2_progress_1),
                (ProgressBar)findViewById(R.id.check_out_2_progress_2),
                (ProgressBar)findViewById(R.id.check_out_2_progress_3),
                (ProgressBar)findViewById(R.id.check_out_2_progress_4),
                (ProgressBar)findViewById(R.id.check_out_2_progress_5)
        };
        photoPreviewView = (CRMPhotoPreview)findViewById(R.id.check_out_2_layout_preview);
        customItemLayout = (LinearLayout)findViewById(R.id.check_out_2_layout_custom);
        checkOutButton = (Button)findViewById(R.id.check_out_2_button_check_out);

        // ActionBarタイトル設定
        String title = this.getString(R.string.check_out_title,
                CRMSystemPropertyUtil.getLabelName("lbl_report_check_out"));
        // The title is the check-out title string with the configured check-out label inserted.
        setActionBarTitle(title);

        // 前画面からの入力
        Intent intent = getIntent();
        // Each field below is overwritten from the Intent every time initUI runs.
        reportDateTime = intent.getStringExtra(EXTRA_KEY_REPORT_DATE_TIME);
        selectedCustomerCompanyName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME);
        selectedCustomerList = (List<Map<String, ?>>)intent.getSerializableExtra(EXTRA_KEY_CUSTOMER_LIST);
        // Integer.MIN_VALUE marks a missing report type.
        selectedReportTypeID = intent.getIntExtra(EXTRA_KEY_REPORT_TYPE_ID, Integer.MIN_VALUE);
        selectedReportTypeName = intent.getStringExtra(EXTRA_KEY_REPORT_TYPE_NAME);
        selectedReportMetaInfo = (Map<String, ?>)intent.getSerializableExtra(EXTRA_KEY_REPORT_META_INFO);
        selectedFormatUUID = intent.getStringExtra(EXTRA_KEY_FORMAT_UUID);
        reportCreationLocation = intent.getParcelableExtra(EXTRA_KEY_REPORT_CREATION_LOCATION);
        reportCreationUTCDate = (Date)intent.getSerializableExtra(EXTRA_KEY_REPORT_CREATION_UTC_DATE);

        // 報告日時
        dateLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_time")
                        : (String)selectedReportMetaInfo.get("LblReportTime")));
        // Each caption here prefers the meta info map's entry and falls back to the system label
        // only when the map is null or empty. A non-empty map without the key yields null, which
        // nullToBlank turns into an empty caption.
        dateTextView.setText(reportDateTime);

        // 訪問先
        customerCompanyLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_visited")
                        : (String)selectedReportMetaInfo.get("LblReportVisited")));

        // Shows the company, adding the branch in parentheses when one is present, so company A
        // with branch B gives A (B). When no company was passed, the address saved under
        // SPKEY_CHECK_IN_ADDRESS is shown instead, or an empty string if none is saved.
        String customerCompanyText = Util.nullToBlank(selectedCustomerCompanyName);
        if (customerCompanyText.length() > 0) {
            if (Util.nullToBlank(selectedCustomerBranchName).length() > 0) {
                customerCompanyText = String.format(Locale.JAPANESE, "%s (%s)", customerCompanyText, selectedCustomerBranchName);
            }
            customerCompanyTextView.setText(customerCompanyText);
        } else {
            customerCompanyTextView.setText(CRMSystemPropertyUtil
                    .getCRMSharedPreference()
                    .getString("SPKEY_CHECK_IN_ADDRESS", ""));
        }

        // 訪問目的
        actionLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_purpose")
                        : (String)selectedReportMetaInfo.get("LblReportPurpose")));
        // The purpose line shows the report type name from the previous screen, blank if absent.
        actionTextView.setText(Util.nullToBlank(selectedReportTypeName));

        // 顧客
        customerLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_customer")
                        : (String)selectedReportMetaInfo.get("LblReportCustomer")));

        // The adapter reads selectedCustomerList on each call, so it must be attached after that
        // field is read from the Intent above.
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);

        // To-Do
        toDoLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_todo")
                        : (String)selectedReportMetaInfo.get("LblReportToDo")));

        // コメント
        commentLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_report_comment")
                        : (String)selectedReportMetaInfo.get("LblReportComment")));

        // 名刺
        businessCardLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_business_card")
                        : (String)selectedReportMetaInfo.get("LblBusinessCard")));

        SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();

        // 名刺オプションが無効の場合は非表示
        int businessCardOptionType = pref.getInt("SPKEY_BUSINESS_CARD_OPTION_TYPE",0);
        // Option type 0, which is also the default when the preference is unset, hides both the
        // card caption and the capture area; any other value leaves them visible.
        if (businessCardOptionType == 0) {
            businessCardLabelTextView.setVisibility(View.GONE);
            businessCardView.setVisibility(View.GONE);
        }

        // 写真
        photoLabelTextView.setText(Util.nullToBlank(
                selectedReportMetaInfo == null || selectedReportMetaInfo.size() <= 0 ?
                        CRMSystemPropertyUtil.getLabelName("lbl_picture")
                        : (String)selectedReportMetaInfo.get("LblReportPicture")));
    }

    @Override
    protected void handleMessage(Message msg) {

        super.handleMessage(msg);

        // Runs on the UI thread for messages the worker posts through callUIHandler. It records in
        // resendType which stage is asking, which onResendAccepted and onResendCanceled switch on.
        // For photo and card prompts, msg.obj carries the list index of the failed item.
        switch (msg.what) {
            case MESSAGE_RESEND_CHECK_OUT: {
                resendType = RESEND_TYPE_CHECK_OUT;
                showResendAlertMessage();
                break;
            }
            case MESSAGE_RESEND_PHOTO: {
                resendType = RESEND_TYPE_PHOTO;
                showResendPhotoAlertMessage((Integer)msg.obj);
                break;
            }
            case MESSAGE_RESEND_ANALYZE_BUSINESS_CARD: {
                resendType = RESEND_TYPE_ANALYZE_BUSINESS_CARD;
                showResendAlertMessage();
                break;
            }
            case MESSAGE_RESEND_BUSINESS_CARD: {
                resendType = RESEND_TYPE_BUSINESS_CARD;
                showResendBusinessCardAlertMessage((Integer)msg.obj);
                break;
            }
            case MESSAGE_RESEND_BUSINESS_CARD_FINISH: {
                resendType = RESEND_TYPE_BUSINESS_CARD_FINISH;
                showResendAlertMessage();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Leaving with Back deletes the image files of every captured card, front and back, after
        // the base handling; this deletion does not touch the photos.
        if (businessCardPreviewInfo != null) {
            for (CRMBusinessCardPreviewInfo info: businessCardPreviewInfo) {
                deleteBusinessCardImage(info.getFrontPictureUri());
                deleteBusinessCardImage(info.getBackPictureUri());
            }
        }
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog) {

        super.onResendAccepted(dialog);

        // Accepting keeps the saved resend operations. For the check-out, analyze and finish-card
        // prompts it sets the stage result to 1, so later stages only save their requests. A
        // follow-up notice is shown, and isConfirmingResend is cleared only when its OK is
        // pressed, so the waiting worker stays paused until the user dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the one way to clear isConfirmingResend from this notice.
        builder.setCancelable(false);

        switch (resendType) {
            case RESEND_TYPE_CHECK_OUT: {
                checkOutResult = 1;
                builder.setMessage(this.getString(R.string.alert_save_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case RESEND_TYPE_PHOTO: {
                // Leaves checkOutResult unchanged: this photo's operation stays saved, and the
                // loop in uploadPhotos moves on to the next photo.
                builder.setMessage(this.getString(R.string.alert_save_photo_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case RESEND_TYPE_ANALYZE_BUSINESS_CARD: {
                // The same result 1 is set whether the prompt came from starting, running or
                // finishing the analysis, so every later analyze step is skipped.
                businessCardResult = 1;
                builder.setMessage(this.getString(R.string.alert_save_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case RESEND_TYPE_BUSINESS_CARD: {
                // The failed card's upload stays saved, and sendBusinessCards continues with the
                // next card.
                builder.setMessage(this.getString(R.string.alert_save_business_card_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case RESEND_TYPE_BUSINESS_CARD_FINISH: {
                businessCardResult = 1;
                builder.setMessage(this.getString(R.string.alert_save_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
        }
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog) {

        super.onResendCanceled(dialog);

        // Cancelling drops the saved operation of the stage that asked and shows a cancel notice.
        // Unlike acceptance, isConfirmingResend is cleared at once, without waiting for the notice
        // to be dismissed.
        switch (resendType) {
            case RESEND_TYPE_CHECK_OUT: {
                // shouldCancelOperation keeps the user on this screen when the task ends; the last
                // saved operation is the check-out request itself, and result 2 makes every later
                // stage skip.
                checkOutResult = 2;
                shouldCancelOperation = true;
                removeLastResendOperation();
                setAlertMessage(this.getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            } case RESEND_TYPE_PHOTO: {
                // Removes only the failed photo's operation by its ID; the remaining photos are
                // still sent.
                removeResendOperation(photoObj.getResendID());
                setAlertMessage(this.getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            }
            case RESEND_TYPE_ANALYZE_BUSINESS_CARD: {
                // At this point the analyze request is the last saved operation. Its card images
                // are deleted before it is removed, and result 2 makes the remaining card stages
                // skip.
                businessCardResult = 2;
                deleteBusinessCardImages((CRMRegisterBusinessCardObject)getLastResendOperation());
                removeLastResendOperation();
                setAlertMessage(this.getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            }
            case RESEND_TYPE_BUSINESS_CARD: {
                // 名刺画像削除
                deleteBusinessCardImages(getResendOperation(businessCardObj.getResendID()));
                removeResendOperation(businessCardObj.getResendID());
                setAlertMessage(this.getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            }
            case RESEND_TYPE_BUSINESS_CARD_FINISH: {
                // The completion request is the last operation saved by
                // finishSendingBusinessCards.
                removeLastResendOperation();
                setAlertMessage(this.getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // 顧客リストの項目数を取得し、listviewの高さを指定
        if (customerList.getCount() > 0) {
            int itemHeight = customerList.getChildAt(customerList.getFirstVisiblePosition()).getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)customerList.getLayoutParams();
            params.height = itemHeight * customerList.getCount();
            customerList.setLayoutParams(params);
        }
    }

    // イベントハンドラ
    public void onPhotoButtonClicked(View view) {

        // Intent生成
        Intent intent = new Intent(this, S02_10_PhotoGalleryActivity.class);
        // Request code 13 is matched in onActivityResult.
        startActivityForResult(intent, 13);
    }

    /**
     * Finds the slot index of the tapped view and loads the full photo only when that slot has a
     * selected photo. For example, tapping the third slot (index 2) with two photos selected does
     * nothing.
     */
    public void onThumbnailClicked(View view) {

        // 選択アイテムインデックスを取得
        int index = Integer.MIN_VALUE;
        for (int i = 0; i < photoImageViews.length; i++) {
            if (photoImageViews[i] == view) {
                index = i;
            }
        }

        if (selectedPhotos != null && selectedPhotos.size() > index) {
            LoadPhotoTask loadPhotoTask = new LoadPhotoTask(this, index);
            loadPhotoTask.execute();
        }
    }

    public void onBusinessCardButtonClicked(View view) {
        log("名刺ボタンイベント");

        // 名刺スキャン画面
        Intent intent = new Intent(this, CRMBusinessCardCaptureActivity.class);
        // Request code 9; the returned capture is added in onActivityResult.
        startActivityForResult(intent, 9);
    }

    public void onBusinessCardViewClicked(View view) {

        // The view tag holds the 1-based slot number as a string, so "3" gives index 2. Tapping an
        // empty slot returns early, and a non-numeric tag makes parseInt throw.
        int selectedIndex = Integer.parseInt((String)view.getTag()) - 1;
        if (businessCardPreviewInfo == null || businessCardPreviewInfo.size() <= selectedIndex) {
            return;
        }

        // 名刺プレビュー画面を起動
        S03_13_CustomerBusinessCardPreviewActivity activity = new S03_13_CustomerBusinessCardPreviewActivity();
        activity.setBusinessCardPreviewInfoFlag(S03_13_CustomerBusinessCardPreviewActivity.BusinessCardPreviewInfoFlag.FLAG_URI);
        activity.setBusinessCardPreviewInfoList(businessCardPreviewInfo);
        activity.setBusinessCardFirstIndex(selectedIndex);
        activity.setEnableDeleteButton(true);
        activity.setDeleteButtonHandler(new S03_13_CustomerBusinessCardPreviewActivity.DeleteButtonHandler() {
            @Override
            public void onDeleteButtonClick() {
                updateBusinessCardViews();
            }
        });
        activity.show(getSupportFragmentManager(), S03_13_CustomerBusinessCardPreviewActivity.class.getSimpleName());
    }

    public void onCheckOutButtonClicked(View view) {
        hideKeyboard();
        // On failure it shows the pending alert message and does not start the task; each
        // successful press creates a new RegisterCheckOutTask in the field.
        if (!validate()) {
            showAlertMessage();
            return;
        }
        registerCheckOutTask = new RegisterCheckOutTask(this);
        registerCheckOutTask.execute();
    }

    // ヘルパーメソッド
    private void updateBusinessCardViews() {

        // Clears every slot, then draws the front thumbnail of each card in order. On any failure
        // it logs, empties the card list and redraws, which leaves all slots blank and the button
        // enabled; the second pass has no cards to load, so the recursion stops there.
        if (businessCardPreviewInfo == null) {
            businessCardPreviewInfo = new ArrayList<>();
        }

        try {
            for (ImageView imageView: businessCardImageViews) {
                imageView.setImageBitmap(null);
            }

            for (int i = 0; i < businessCardPreviewInfo.size(); i++) {
                CRMBusinessCardPreviewInfo info = businessCardPreviewInfo.get(i);

                Bitmap bitmap;
                // Before Android Q the thumbnail is looked up by picture ID; from Q on it is
                // loaded from the front URI at THUMBNAIL_MINI_SIZE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            this.getContentResolver(),
                            info.getFrontPictureID(),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                } else {
                    bitmap = this.getContentResolver().loadThumbnail(
                            info.getFrontPictureUri(),
                            THUMBNAIL_MINI_SIZE,
                            null
                    );
                }
                businessCardImageViews[i].setImageBitmap(bitmap);
            }

            // 名刺登録ボタン設定
            if (businessCardPreviewInfo.size() == businessCardImageViews.length) {
                Util.setEnabled(businessCardButton, false);
            } else {
                Util.setEnabled(businessCardButton, true);
            }
        } catch (Exception e) {
            log("名刺取得エラー:" + e.getLocalizedMessage());
            businessCardPreviewInfo.clear();
            updateBusinessCardViews();
        }
    }

    private boolean validate() {

        // Delegates to validateCustomItem on the custom row layout; the comment and To-Do fields
        // are not checked here.
        if (!validateCustomItem(customItemLayout)) {
            return false;
        }

        return true;
    }

    private boolean loadReportMetaInfo() {

        // Maps getReportMetaInfo's code to the task result, where true keeps the screen and false
        // logs out. Codes 0 and 8 mark success. Codes 2 and 4 return true without marking
        // anything, so setReportMetaInfoUI uses the saved format and the next onResume asks again.
        // Codes 6, 7 and 10 mark failure, and the screen closes. Any other code, such as 9 or 12,
        // returns false. Once loaded or failed, no request is made.
        if (!hasReportMetaInfoLoaded && !hasFailedToLoadReportMetaInfo) {
            log("報告メタ情報取得開始");
            int result = getReportMetaInfo();
            if (result == 0 || result == 8) {
                hasReportMetaInfoLoaded = true;
                return true;
            } else if (result == 4
                    || result == 2 ) {
                return true;
            } else if (result == 7
                    || result == 6
                    || result == 10) {
                hasFailedToLoadReportMetaInfo = true;
                return true;
            }
            return false;
        }

        return true;
    }

    private int getReportMetaInfo() {

        // Requests the format for selectedFormatUUID and returns a code: 2 for no network, 12 for
        // HTTP 503, 4 when retries still time out, 6 for unparsable JSON, 9 for another error or
        // web service status, 10 for status 500 with code 1, and 0 for success. Each return before
        // the item read leaves this empty list in place.
        reportMetaInfoCustomItems = new ArrayList<>();

        // ネットワーク接続チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(this.getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject registerObj = new CRMRegisterObject();
        // The request carries only format_uuid, which may be null if the Intent lacked it.
        registerObj.setWebServiceKey("ws_get_report_meta_info");

        Map<String, Object> params = new HashMap<>();
        params.put("format_uuid", selectedFormatUUID);
        registerObj.setRequestParams(params);

        CRMJSONObject resultObj = connectServer(registerObj);

        // A 503 is checked before any error, so maintenance wins even when the connection also
        // reported an exception.
        if (resultObj.getHTTPStatusCode() == 503) {
            // メンテナンス中の場合はログアウトさせる
            setLogoutMessage(this.getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラー
        if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトエラーの場合は、リトライする。
            int retryCount = 0;

            // Retries only while the error's class is exactly SocketTimeoutException, at most
            // connection_retry_count more times, so a count of 2 allows up to 3 calls in all. A
            // different error ends the loop and is handled by the checks below.
            while (resultObj.getError() != null
                    && resultObj.getError().getClass() == SocketTimeoutException.class) {

                if (retryCount >= this.getResources().getInteger(R.integer.connection_retry_count)) {
                    break;
                }

                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                resultObj = connectServer(registerObj);
            }

            if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // Read from the last response, after any retry, before the remaining status checks, so an
        // error response may still supply items. An empty result again triggers the saved-format
        // fallback.
        reportMetaInfoCustomItems = resultObj.getCustomItems();
        reportMetaInfoData = resultObj.getLabel();

        // JSON構文エラー
        if (resultObj.getError() != null
                && (resultObj.getError().getClass() == JsonSyntaxException.class
                || resultObj.getError().getClass() == IllegalStateException.class)) {
            // The class must match JsonSyntaxException or IllegalStateException exactly; a
            // subclass falls through to the generic error below.
            String msg = CRMSystemPropertyUtil.getCommonErrorMessage(R.string.check_out_error_report_meta_info);
            setAlertMessage(msg);
            return 6;
        }

        // 異常
        if (resultObj.getError() != null) {
            setAlertMessage(this.getString(R.string.communication_error_logout));
            return 9;
        }

        // WebServiceエラー
        if (resultObj.getStatus() != 100) {
            // Any status other than 100 is a failure, and the server's message becomes the alert;
            // only status 500 with code 1 maps to 10.
            setAlertMessage(resultObj.getMsg());

            if (resultObj.getStatus() == 500 && resultObj.getCode() == 1) {
                // OTPエラー
                return 10;
            } else {
                return 9;
            }
        }

        return 0;
    }

    private void setReportMetaInfoUI() {

        // サーバーから取得できなかった場合は保存済みの報告フォーマットを使用
        if (Util.nullToEmptyTypeList(reportMetaInfoCustomItems).size() == 0) {
            // When the response gave no items, the saved format for the same UUID supplies both
            // the labels and the items. With no saved format, both fields become null and the
            // custom area is left as it was. A saved format that yields no items also leaves the
            // area untouched.
            Map<String, ?> reportFormat = CRMSystemPropertyUtil.getReportFormat(selectedFormatUUID);
            if (reportFormat == null) {
                reportMetaInfoData = null;
                reportMetaInfoCustomItems = null;
                return;
            }
            reportMetaInfoData = (Map<String, ?>)reportFormat.get("label");
            CRMJSONObject resultObj = new CRMJSONObject();
            resultObj.setLabel((Map<String, ?>)reportFormat.get("label"));
            reportMetaInfoCustomItems = CRMCustomItemObject.objectsWithData(resultObj);
            if (Util.nullToEmptyTypeList(reportMetaInfoCustomItems).size() == 0) {
                return;
            }
        }

        // カスタムフォーマットのUI設定
        customItemLayout.removeAllViews();
        // Existing rows are removed before rebuilding, so running this again does not duplicate
        // them; only group 0 of the item list is shown.
        LayoutInflater inflater = LayoutInflater.from(this);
        List<CRMCustomItemObject> items = reportMetaInfoCustomItems.get(0);
        for (CRMCustomItemObject item: items) {
            @SuppressWarnings("ConstantConditions")
            CRMCustomItemBaseView view = (CRMCustomItemBaseView)inflater.inflate(R.layout.custom_item_input_row, customItemLayout, false);
            // Each item gets its own row, inflated without attaching, filled by setCustomInputItem
            // and added in item order; validate and createCustomItemServerParams later read these
            // rows back.
            setCustomInputItem(view, item);
            customItemLayout.addView(view);
        }
    }

    private boolean uploadCheckOut() {

        log("チェックアウト送信開始");

        // Turns sendCheckOut's code into checkOutResult and a continue flag. 0 removes the saved
        // request. 3 and 10 cancel: result 2, shouldCancelOperation set, request removed. 2, 4, 5,
        // 6 and 7 ask whether to keep it for resend and wait. 14 keeps it saved with result 1. 12
        // sets result 3 and continues only when photos or cards exist, so their requests still get
        // saved. Any other code removes it and stops with result 2.
        int result = sendCheckOut();
        if (result == 0) {
            removeLastResendOperation();
            return true;
        } else if (result == 3) {
            checkOutResult = 2;
            shouldCancelOperation = true;
            removeLastResendOperation();
            return true;
        } else if (result == 5
                || result == 2
                || result == 4
                || result == 6
                || result == 7) {
            // The worker sets the flag before posting the prompt, then checks it every second. The
            // UI-thread handlers clear it, and the field is volatile so the worker sees that
            // write. An interrupt while sleeping ends the task with a logout message.
            isConfirmingResend = true;
            callUIHandler(MESSAGE_RESEND_CHECK_OUT, null);
            while (isConfirmingResend) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    setAlertMessage(this.getString(R.string.communication_error_logout));
                    return false;
                }
            }
            return true;
        } else if (result == 14) {
            checkOutResult = 1;
            return true;
        } else if (result == 10) {
            checkOutResult = 2;
            shouldCancelOperation = true;
            removeLastResendOperation();
            return true;
        } else if (result == 12) {
            checkOutResult = 3;
            // 写真または名刺画像がある場合は処理を続行
            if ((selectedPhotos != null && selectedPhotos.size() > 0)
                    || (businessCardPreviewInfo != null && businessCardPreviewInfo.size() > 0)) {
                return true;
            }
            return false;
        }

        // Reached for 9 or any unlisted code; false makes the task log out.
        checkOutResult = 2;
        removeLastResendOperation();
        return false;
    }

    private int sendCheckOut() {

        CRMRegisterObject registerObj = new CRMRegisterObject();

        // リクエストURL設定
        registerObj.setWebServiceKey("ws_check_out_operation");

        // ロケーション取得
        Location location;
        // With location type 0, the location and date recorded when the report was created are
        // used and retry_flag is set to 1. Otherwise the current location and the current time are
        // used.
        if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0) {
            location = reportCreationLocation;
        } else {
            location = getCurrentLocation();
        }

        boolean isLocationInaccuracy = false;
        // Without a location, the last known one is used and location_inaccuracy_flag becomes 1.
        // With neither, the request, holding only its web service key, is saved and 3 is returned;
        // uploadCheckOut then removes that entry again.
        if (location == null) {
            location = getLastKnownLocation();
            if (location == null) {
                setAlertMessage(this.getString(R.string.communication_error_location));
                saveResendOperation(registerObj);
                return 3;
            }
            isLocationInaccuracy = true;
        }

        // 現在住所取得
        String address = CRMGMapManager.getCurrentAddress(location);

        // 日時・時刻
        Date date = new Date();
        // date stays the current time unless type 0 asks for the stored creation time.
        if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0) {
            date = reportCreationUTCDate;
        }
        String tzone = CRMDateTimeUtil.getCurrentTimeZoneString();
        String utcDate = CRMDateTimeUtil.getDateTimeString(date);
        // operation_date is the UTC string, while search_date is the same instant passed through
        // convertFromUTC with the current time zone string.
        String searchDate = CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(date, tzone));

        // 報告書UUID設定
        SharedPreferences pref = CRMSystemPropertyUtil.getCRMSharedPreference();
        // When SPKEY_REPORT_UUID is unset this default comes back. It is checked below: the
        // request is still saved but not sent, and 14 is returned.
        String reportUUID = pref.getString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");
        
        // 顧客リスト設定
        List<String> customerUUIDs = new ArrayList<>();
        List<Map<String, ?>> nullableSelectedCustomerList = Util.nullToEmptyTypeList(selectedCustomerList);
        // A row without CustomerUUID contributes an empty string, so the list keeps one entry per
        // customer row; a null customer list sends an empty list.
        for (Map<String, ?> customer: nullableSelectedCustomerList) {
            String customerUUID = Util.nullToBlank((String)customer.get("CustomerUUID"));
            customerUUIDs.add(customerUUID);
        }

        // リクエストパラメータ
        Map<String, Object> params = new HashMap<>();
        params.put("operation_date", utcDate);
        params.put("operation_address", Util.nullToBlank(address));
        params.put("operation_lat", Double.toString(location.getLatitude()));
        params.put("operation_lng", Double.toString(location.getLongitude()));
        params.put("report_type", String.valueOf(selectedReportTypeID));
        params.put("report_uuid", reportUUID);
        params.put("report_comment", Util.nullToBlank(commentEditText.getText().toString()));
        params.put("report_customer_uuid[]", customerUUIDs);
        params.put("report_todo", Util.nullToBlank(toDoEditText.getText().toString()));
        params.put("operation_msec", Long.toString(CRMSystemPropertyUtil.getOperationMsec()));
        params.put("search_date", searchDate);
        params.put("format_uuid", selectedFormatUUID);
        params.put("location_inaccuracy_flag", isLocationInaccuracy ? Integer.toString(1) : Integer.toString(0));

        // Only the stored-time mode marks the request with retry_flag; otherwise the key is
        // absent.
        if (CRMSystemPropertyUtil.getCurrentCheckOutDateLocationType() == 0) {
            params.put("retry_flag", "1");
        }

        // Custom row values are added last, so a custom key equal to one of the fixed names above
        // replaces that value.
        params.putAll(createCustomItemServerParams(customItemLayout));

        registerObj.setRequestParams(params);

        // 登録データ設定
        registerObj.setRegisterUTCDate(date);
        registerObj.setRegisterTimeZone(tzone);
        // These register fields describe the operation in the saved resend record; photo and card
        // requests copy several of them from reportRegisterObj.
        registerObj.setRegisterOperationName(CRMSystemPropertyUtil.getOperationTypeName(this.getResources().getInteger(R.integer.operation_type_end)));
        registerObj.setRegisterLocation(location);
        registerObj.setRegisterAddress(address);
        registerObj.setRegisterActionName(selectedReportTypeName);
        registerObj.setRegisterCustomerCompanyName(selectedCustomerCompanyName);
        registerObj.setRegisterCustomerBranchName(selectedCustomerBranchName);
        registerObj.setRegisterReportMetaInfo(reportMetaInfoData);
        registerObj.setRegisterCustomers(selectedCustomerList);
        // Saved before the address, UUID and network checks, so each of those failures leaves the
        // request stored; uploadCheckOut removes or keeps it according to the code.
        saveResendOperation(registerObj);

        // フィールド設定
        reportRegisterObj = registerObj;
        // Every photo and card request built later takes this ID as its parent.
        parentResendID = registerObj.getResendID();

        // 住所がない場合のエラー
        if (address == null || address.length() == 0) {
            // The address lookup gave null or an empty string; 5 leads to the resend prompt.
            return 5;
        }

        // 報告書UUIDのチェック
        if ("SPVAL_REPORT_UUID_DUMMY".equals(reportUUID)) {
            setAlertMessage(this.getString(R.string.alert_resend_notice));
            return 14;
        }

        // ネットワーク接続チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        // Follows the same sequence as getReportMetaInfo: 503, timeout retries, JSON error, other
        // error, then status. Unlike it, a JSON error sets no alert here, and a success without
        // data returns 7.
        CRMJSONObject resultObj = connectServer(registerObj);

        if (resultObj.getHTTPStatusCode() == 503) {
            // メンテナンス中の場合はログアウトさせる
            setLogoutMessage(this.getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラー
        if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトエラーの場合は、リトライする。
            int retryCount = 0;

            // Same bounded retry on an exact SocketTimeoutException match as in getReportMetaInfo.
            while (resultObj.getError() != null
                    && resultObj.getError().getClass() == SocketTimeoutException.class) {

                if (retryCount >= this.getResources().getInteger(R.integer.connection_retry_count)) {
                    break;
                }

                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                resultObj = connectServer(registerObj);
            }

            if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // JSON構文エラー
        if (resultObj.getError() != null
                && (resultObj.getError().getClass() == JsonSyntaxException.class
                || resultObj.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }

        // 異常
        if (resultObj.getError() != null) {
            setAlertMessage(this.getString(R.string.communication_error_logout));
            return 9;
        }

        // WebServiceエラー
        if (resultObj.getStatus() != 100) {
            setAlertMessage(resultObj.getMsg());

            if (resultObj.getStatus() == 500 && resultObj.getCode() == 1) {
                // OTPエラー
                return 10;
            } else {
                return 9;
            }
        }

        // レスポンスデータが無い場合
        if (resultObj.getData() == null || resultObj.getData().size() == 0) {
            // A missing or empty data section counts as failure 7, which offers a resend.
            return 7;
        }

        return 0;
    }

    private boolean uploadPhotos() {

        // Saves one upload request per selected photo, each tied to the check-out through
        // parentResendID and dated like it, then sends them in order unless an earlier stage
        // decided otherwise. checkOutResult 2 skips photos entirely. 1 leaves them saved for
        // resend. 3 leaves them saved and returns false, which logs out.
        if (checkOutResult == 2) {
            return true;
        }

        // 報告UUID
        String reportUUID = CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .getString("SPKEY_REPORT_UUID", null);

        // With no photos nothing is saved, and the card stage runs next.
        if (selectedPhotos == null || selectedPhotos.size() == 0) {
            return true;
        }

        // リクエスト生成
        List<CRMRegisterObject> registerObjList = new ArrayList<>();
        for (List<Map<String, ?>> files: selectedPhotos) {
            // リクエストパラメータ
            Map<String, Object> params = new HashMap<>();
            // report_uuid is null when SPKEY_REPORT_UUID is unset, since this read has no default.
            params.put("report_uuid", reportUUID);

            CRMRegisterObject registerObj = new CRMRegisterObject();
            registerObj.setParentResendID(parentResendID);
            registerObj.setWebServiceKey("ws_upload_report_picture");
            registerObj.setRequestParams(params);
            registerObj.setUploadFiles(files);

            registerObj.setRegisterUTCDate(reportRegisterObj.getRegisterUTCDate());
            registerObj.setRegisterTimeZone(reportRegisterObj.getRegisterTimeZone());
            registerObj.setRegisterOperationName(this.getString(R.string.operation_type_name_photo));
            registerObj.setRegisterLocation(reportRegisterObj.getRegisterLocation());
            registerObj.setRegisterAddress(reportRegisterObj.getRegisterAddress());
            registerObj.setRegisterCustomerCompanyName(reportRegisterObj.getRegisterCustomerCompanyName());
            registerObj.setRegisterCustomerBranchName(reportRegisterObj.getRegisterCustomerBranchName());
            registerObjList.add(registerObj);

            // 送信処理をローカルに保存
            saveResendOperation(registerObj);
        }

        // 事前にチェックアウト送信が許可された、またはチェックアウト送信が行われなかった場合
        if (checkOutResult == 1) {
            // Only after every photo request is saved does the earlier outcome decide whether any
            // is sent.
            return true;
        } else if (checkOutResult == 3) {
            return false;
        }

        // 写真を順次送信
        int result;
        // Sends in list order. 0 removes that photo's saved request. 2, 4, 6, 7 and 10 prompt and
        // wait, then move on to the next photo. 12 stops with false. Any other code removes the
        // request and stops with false. A prompt for one photo does not stop later photos from
        // being tried.
        ListIterator<CRMRegisterObject> iterator = registerObjList.listIterator();
        while (iterator.hasNext()) {
            log("写真送信開始：" + (iterator.nextIndex() + 1) + "件目");
            photoObj = iterator.next();
            result = sendPhotos();
            if (result == 0) {
                removeResendOperation(photoObj.getResendID());
            } else if (result == 2
                    || result == 4
                    || result == 6
                    || result == 7
                    || result == 10) {
                // 写真再送フラグ更新
                shouldConfirmResend = true;
            } else if (result == 12) {
                // ログアウトする
                return false;
            } else {
                removeResendOperation(photoObj.getResendID());
                return false;
            }

            if (shouldConfirmResend) {
                isConfirmingResend = true;
                // previousIndex is the index of the photo just sent, passed as msg.obj to
                // handleMessage.
                callUIHandler(MESSAGE_RESEND_PHOTO, iterator.previousIndex());

                while (isConfirmingResend) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        setAlertMessage(this.getString(R.string.communication_error_logout));
                        return false;
                    }
                }

                // 写真再送フラグ更新
                shouldConfirmResend = false;
            }
        }

        return true;
    }

    private int sendPhotos() {

        // ネットワーク接続チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        // photoObj must already be set; the reply is mapped with the same codes as sendCheckOut,
        // without the location, address or UUID checks.
        CRMJSONObject resultObj = connectServerForFileUpload(photoObj);

        if (resultObj.getHTTPStatusCode() == 503) {
            // メンテナンス中の場合はログアウトさせる
            setLogoutMessage(this.getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラー
        if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトエラーの場合は、リトライする。
            int retryCount = 0;

            // Same bounded timeout retry, here repeating the file upload.
            while (resultObj.getError() != null
                    && resultObj.getError().getClass() == SocketTimeoutException.class) {

                if (retryCount >= this.getResources().getInteger(R.integer.connection_retry_count)) {
                    break;
                }

                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                resultObj = connectServerForFileUpload(photoObj);
            }

            if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // JSON構文エラー
        if (resultObj.getError() != null
                && (resultObj.getError().getClass() == JsonSyntaxException.class
                || resultObj.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }

        // 異常
        if (resultObj.getError() != null) {
            setAlertMessage(this.getString(R.string.communication_error_logout));
            return 9;
        }

        // WebServiceエラー
        if (resultObj.getStatus() != 100) {
            setAlertMessage(resultObj.getMsg());

            if (resultObj.getStatus() == 500 && resultObj.getCode() == 1) {
                // OTPエラー
                return 10;
            } else {
                return 9;
            }
        }

        // レスポンスデータが無い場合
        if (resultObj.getData() == null || resultObj.getData().size() == 0) {
            return 7;
        }

        return 0;
    }

    private boolean registerBusinessCards() {

        // A cancelled check-out (2) sets the card result to 2 and skips every card stage,
        // including the check-in reset below.
        if (checkOutResult == 2) {
            businessCardResult = 2;
            return true;
        }

        // 報告UUID
        String reportUUID = CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .getString("SPKEY_REPORT_UUID", null);

        // 名刺画像が無い場合
        if (businessCardPreviewInfo == null || businessCardPreviewInfo.size() == 0) {
            // チェックイン状態をクリアし、前回報告UUIDを保存
            CRMSystemPropertyUtil.clearCheckInStatus();
            // With no cards, the check-in state is cleared and the report UUID is stored as the
            // last one here. These are the same two steps that finishSendingBusinessCards takes
            // when cards exist.
            CRMSystemPropertyUtil
                    .getCRMSharedPreference()
                    .edit()
                    .putString("SPKEY_LAST_REPORT_UUID", reportUUID)
                    .apply();
            return true;
        }

        // The five stages run in order: start analyzing, analyze, finish analyzing, upload cards,
        // finish uploading. A false from any stage stops the chain, and the task logs out.
        if (!startAnalyzingBusinessCards()) {
            return false;
        }

        if (!analyzeBusinessCards()) {
            return false;
        }

        if (!finishAnalyzingBusinessCards()) {
            return false;
        }

        if (!sendBusinessCards()) {
            return false;
        }

        if (!finishSendingBusinessCards()) {
            return false;
        }

        return true;
    }

    private boolean startAnalyzingBusinessCards() {

        // 報告UUID取得
        String reportUUID = CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .getString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");

        // 選択した名刺画像を取得
        selectedBusinessCards = new ArrayList<>();
        // Filters the captured cards into selectedBusinessCards. It then builds one analyze
        // request with the parameter maps for the later calls and saves it. If the check-out was
        // only saved (1) or hit a 503 (3), it sets the card result to 1 and returns without
        // sending. Otherwise it sends the start request.
        for (CRMBusinessCardPreviewInfo info: businessCardPreviewInfo) {
            CRMBusinessCardUtil.BusinessCardImage businessCardImage = new CRMBusinessCardUtil.BusinessCardImage();
            businessCardImage.setFrontPictureUri(info.getFrontPictureUri());
            businessCardImage.setBackPictureUri(info.getBackPictureUri());

            // 名刺画像存在チェック
            try {
                // A card is skipped when its front URI is null, its path cannot be resolved, its
                // file is missing, or any of these checks throws. A missing back file drops only
                // the back image.
                if (businessCardImage.getFrontPictureUri() == null) {
                    continue;
                }

                // 名刺画像取得
                String absolutePath = Util.getImageAbsolutePath(businessCardImage.getFrontPictureUri(), this);
                if (absolutePath == null) {
                    continue;
                }

                File imageFile = new File(absolutePath);
                if (!imageFile.exists()) {
                    continue;
                }

                // 裏面名刺画像チェック
                if (businessCardImage.getBackPictureUri() != null) {
                    absolutePath = Util.getImageAbsolutePath(businessCardImage.getBackPictureUri(), this);
                    if (absolutePath == null || !new File(absolutePath).exists()) {
                        businessCardImage.setBackPictureUri(null);
                    }
                }
            } catch (Exception ignored) {
                continue;
            }

            selectedBusinessCards.add(businessCardImage);
        }
        // 名刺画像読み取り準備リクエスト生成
        Map<String, Object> params = new HashMap<>();
        // One object carries the data for the whole analyze sequence. The four maps below are for
        // the scan-lot start, the front and back card sends and the end request.
        CRMRegisterBusinessCardObject registerObj = new CRMRegisterBusinessCardObject();
        registerObj.setParentResendID(parentResendID);
        registerObj.setWebServiceKey("");
        registerObj.setRequestParams(params);
        registerObj.setSendID("DUMMY_SEND_ID");
        registerObj.setCookieKey("DUMMY_COOKIE_KEY");
        registerObj.setCookieValue("DUMMY_COOKIE_VALUE");
        registerObj.setRegisterUTCDate(reportRegisterObj.getRegisterUTCDate());
        registerObj.setRegisterTimeZone(reportRegisterObj.getRegisterTimeZone());
        registerObj.setRegisterOperationName(this.getString(R.string.operation_type_name_analyze_business_card));
        registerObj.setRegisterLocation(reportRegisterObj.getRegisterLocation());
        registerObj.setRegisterAddress(reportRegisterObj.getRegisterAddress());
        registerObj.setRegisterCustomerCompanyName(reportRegisterObj.getRegisterCustomerCompanyName());
        registerObj.setRegisterCustomerBranchName(reportRegisterObj.getRegisterCustomerBranchName());

        // 読み取り準備 リクエストパラメータ
        params = new HashMap<>();
        params.put("service_id", this.getString(R.string.business_card_service_id));
        params.put("service_client_id", CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_COMPANY_UUID", ""));
        params.put("service_division_id", reportUUID);
        params.put("service_user_id", CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", ""));
        params.put("scanner_name", Build.MODEL);
        // card_count is the filtered count, so three captures with one missing front file give 2.
        params.put("card_count", selectedBusinessCards.size());
        params.put("open_flag", "0");
        params.put("freehandmemo_flag", "1");
        params.put("digitalize_mode", "9");
        params.put("past_card_flag", "0");
        params.put("proxy_flag", "0");
        registerObj.setSendScanLotDataParams(params);

        // 名刺送信 リクエストパラメータ
        params = new HashMap<>();
        params.put("service_id", this.getString(R.string.business_card_service_id));
        params.put("send_id", "DUMMY_SEND_ID");
        // card_exchange_date is the check-out's UTC date formatted by getDateString2.
        params.put("card_exchange_date", CRMDateTimeUtil.getDateString2(registerObj.getRegisterUTCDate()));
        params.put("proxy_flag", "0");
        registerObj.setSendCardDataParams(params);

        // 裏面名刺送信 リクエストパラメータ
        params = new HashMap<>();
        params.put("service_id", this.getString(R.string.business_card_service_id));
        params.put("send_id", "DUMMY_SEND_ID");
        params.put("card_id", "DUMMY_CARD_ID");
        params.put("card_exchange_date", CRMDateTimeUtil.getDateString2(registerObj.getRegisterUTCDate()));
        params.put("proxy_flag", "0");
        registerObj.setSendBackCardDataParams(params);

        // 送信終了 リクエストパラメータ
        params = new HashMap<>();
        params.put("service_id", this.getString(R.string.business_card_service_id));
        params.put("send_id", "DUMMY_SEND_ID");
        params.put("card_count", selectedBusinessCards.size());
        params.put("proxy_flag", "0");
        registerObj.setSendEndParams(params);

        // The filtered list is handed to the request object after all the maps are set.
        registerObj.setBusinessCardImages(selectedBusinessCards);

        // フィールド設定
        businessCardAnalyzeObj = registerObj;

        // 送信処理をローカルに保存
        saveResendOperation(registerObj);

        // 事前にチェックアウト送信が許可された、またはチェックアウト送信が行われなかった場合
        if (checkOutResult == 1 || checkOutResult == 3) {
            // Once the check-out was kept for resend or hit a 503, the card stages only save their
            // requests.
            businessCardResult = 1;
            return true;
        }

        // 名刺画像読み取り準備
        int result = sendStartAnalyzingBusinessCardsRequest(businessCardAnalyzeObj);

        // 0 continues. 12 sets the card result to 3, so the analyze steps are skipped and the
        // uploads are saved but not sent. Any other code prompts, and the prompt handlers set the
        // card result to 1 or 2.
        if (result == 0) {
            return true;
        } else if (result == 12) {
            businessCardResult = 3;
            return true;
        }

        // 再送
        isConfirmingResend = true;
        callUIHandler(MESSAGE_RESEND_ANALYZE_BUSINESS_CARD, null);
        while (isConfirmingResend) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                setAlertMessage(this.getString(R.string.communication_error_logout));
                return false;
            }
        }

        return true;
    }

    private boolean analyzeBusinessCards() {

        // Skips when the card result is 1, 2 or 3. Otherwise it sends the analyze request for each
        // filtered card in order. The first 12 sets the result to 3, and the first other non-zero
        // code prompts once for the whole batch and ends the loop. It returns false only when
        // interrupted during the prompt wait.
        if (businessCardResult == 2) {
            return true;
        } else if (businessCardResult == 1
                || businessCardResult == 3) {
            return true;
        }

        // 名刺画像読み取り
        for (CRMBusinessCardUtil.BusinessCardImage businessCardImage : selectedBusinessCards) {
            // These are the same BusinessCardImage objects whose card_id sendBusinessCards later
            // reads.
            int result = sendAnalyzeBusinessCardRequest(businessCardAnalyzeObj, businessCardImage);
            if (result == 12) {
                // ログアウトする
                businessCardResult = 3;
                break;
            } else if (result != 0) {
                // 再送
                shouldConfirmResend = true;
                break;
            }

            result = sendAnalyzeBusinessCardRequest(businessCardAnalyzeObj, businessCardImage);
            if (result == 12) {
                // ログアウトする
                businessCardResult = 3;
                break;
            } else if (result != 0) {
                // 再送
                shouldConfirmResend = true;
                break;
            }
        }

        if (shouldConfirmResend) {
            isConfirmingResend = true;
            callUIHandler(MESSAGE_RESEND_ANALYZE_BUSINESS_CARD, null);
            while (isConfirmingResend) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    setAlertMessage(this.getString(R.string.communication_error_logout));
                    return false;
                }
            }

            // 再送確認フラグ更新
            shouldConfirmResend = false;
        }

        return true;
    }

    private boolean finishAnalyzingBusinessCards() {

        if (businessCardResult == 2) {
            return true;
        } else if (businessCardResult == 1
                || businessCardResult == 3) {
            return true;
        }

        // 名刺画像読み取り終了
        int result = sendFinishAnalyzingBusinessCardsRequest(businessCardAnalyzeObj);
        // No operation is saved between startAnalyzingBusinessCards and this point, so the last
        // saved operation removed on success is the analyze request. 12 sets the card result to 3,
        // and other codes prompt.
        if (result == 0){
            // 送信成功のため再送処理を削除
            removeLastResendOperation();
        } else if (result == 12) {
            businessCardResult = 3;
        } else {
            isConfirmingResend = true;
            callUIHandler(MESSAGE_RESEND_ANALYZE_BUSINESS_CARD, null);
            while (isConfirmingResend) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    setAlertMessage(this.getString(R.string.communication_error_logout));
                    return false;
                }
            }
        }

        return true;
    }

    private boolean sendBusinessCards() {

        // Saves one upload per filtered card, with its images as type 2 files plus send_id and
        // card_id, and sends them in order only while the card result is still 0; results 1 and 3
        // leave them saved.
        if (businessCardResult == 2) {
            return true;
        }

        // 報告UUID
        String reportUUID = CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .getString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");

        // リクエスト生成
        List<CRMRegisterObject> registerObjList = new ArrayList<>();

        for (CRMBusinessCardUtil.BusinessCardImage businessCardImage : selectedBusinessCards) {
            // 名刺画像リスト
            List<Map<String, ?>> files = new ArrayList<>();

            // 表面名刺画像
            Map<String, Object> frontCard = new HashMap<>();
            // 裏面名刺画像
            Map<String, Object> backCard = new HashMap<>();

            // A card without a back image sends one file; with both images, the front comes first.
            if (businessCardImage.getFrontPictureUri() != null) {
                frontCard.put("UPLOAD_FILE_KEY", FIELD_NAME_BUSINESS_CARD_FRONT);
                frontCard.put("UPLOAD_FILE_NAME", FIELD_NAME_BUSINESS_CARD_FRONT + ".jpg");
                frontCard.put("UPLOAD_FILE_URI", businessCardImage.getFrontPictureUri().toString());
                frontCard.put("UPLOAD_FILE_TYPE", 2);    // 名刺
                files.add(frontCard);
            }

            if (businessCardImage.getBackPictureUri() != null) {
                backCard.put("UPLOAD_FILE_KEY", FIELD_NAME_BUSINESS_CARD_BACK);
                backCard.put("UPLOAD_FILE_NAME", FIELD_NAME_BUSINESS_CARD_BACK + ".jpg");
                backCard.put("UPLOAD_FILE_URI",businessCardImage.getBackPictureUri().toString());
                backCard.put("UPLOAD_FILE_TYPE", 2);    // 名刺
                files.add(backCard);
            }

            // リクエストパラメータ
            Map<String, Object> params = new HashMap<>();
            params.put("report_uuid", reportUUID);
            params.put("send_id", businessCardAnalyzeObj.getSendID());
            params.put("card_id", businessCardImage.getCardID());

            CRMRegisterObject registerObj = new CRMRegisterObject();
            registerObj.setParentResendID(parentResendID);
            registerObj.setWebServiceKey("ws_upload_business_card");
            registerObj.setRequestParams(params);
            registerObj.setUploadFiles(files);

            registerObj.setRegisterUTCDate(reportRegisterObj.getRegisterUTCDate());
            registerObj.setRegisterTimeZone(reportRegisterObj.getRegisterTimeZone());
            registerObj.setRegisterOperationName(this.getString(R.string.operation_type_name_upload_business_card));
            registerObj.setRegisterLocation(reportRegisterObj.getRegisterLocation());
            registerObj.setRegisterAddress(reportRegisterObj.getRegisterAddress());
            registerObj.setRegisterCustomerCompanyName(reportRegisterObj.getRegisterCustomerCompanyName());
            registerObj.setRegisterCustomerBranchName(reportRegisterObj.getRegisterCustomerBranchName());
            registerObjList.add(registerObj);

            // 送信処理をローカルに保存
            saveResendOperation(registerObj);
        }

        // 事前に再送が許可された、または送信が行われなかった場合
        if (businessCardResult == 1
                || businessCardResult == 3) {
            return true;
        }

        // 名刺を順次送信
        int result;
        // For each card, 0 and 10 delete its images and remove its request. 2, 4, 6 and 7 prompt
        // and wait, then continue. 12 sets result 3 and returns true, so the finish step saves its
        // request and then returns false. Any other code deletes the images, removes the request,
        // sets result 2 and stops with false.
        ListIterator<CRMRegisterObject> iterator = registerObjList.listIterator();
        while (iterator.hasNext()) {
            log("名刺送信開始：" + (iterator.nextIndex() + 1) + "件目");
            businessCardObj = iterator.next();
            result = sendBusinessCard();
            if (result == 0) {
                // The images are deleted through the saved operation before that operation is
                // removed.
                deleteBusinessCardImages(getResendOperation(businessCardObj.getResendID()));
                removeResendOperation(businessCardObj.getResendID());
            } else if (result == 2
                    || result == 4
                    || result == 6
                    || result == 7) {
                shouldConfirmResend = true;
            } else if (result == 10) {
                // 名刺ファイルを破棄
                deleteBusinessCardImages(getResendOperation(businessCardObj.getResendID()));
                removeResendOperation(businessCardObj.getResendID());
            } else if (result == 12) {
                // ログアウトする
                businessCardResult = 3;
                return true;
            } else {
                deleteBusinessCardImages(getResendOperation(businessCardObj.getResendID()));
                removeResendOperation(businessCardObj.getResendID());
                businessCardResult = 2;
                return false;
            }

            if (shouldConfirmResend) {
                isConfirmingResend = true;
                callUIHandler(MESSAGE_RESEND_BUSINESS_CARD, iterator.previousIndex());

                while (isConfirmingResend) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        setAlertMessage(this.getString(R.string.communication_error_logout));
                        return false;
                    }
                }

                // 再送確認フラグ更新
                shouldConfirmResend = false;
            }
        }

        return true;
    }

    private int sendBusinessCard() {

        // ネットワーク接続チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        // businessCardObj must already be set; the reply is mapped with the same codes as
        // sendPhotos.
        CRMJSONObject resultObj = connectServerForFileUpload(businessCardObj);

        if (resultObj.getHTTPStatusCode() == 503) {
            // メンテナンス中の場合はログアウトさせる
            setLogoutMessage(this.getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラー
        if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトエラーの場合は、リトライする。
            int retryCount = 0;

            // Same bounded timeout retry, repeating the card upload.
            while (resultObj.getError() != null
                    && resultObj.getError().getClass() == SocketTimeoutException.class) {

                if (retryCount >= this.getResources().getInteger(R.integer.connection_retry_count)) {
                    break;
                }

                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                resultObj = connectServerForFileUpload(businessCardObj);
            }

            if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // JSON構文エラー
        if (resultObj.getError() != null
                && (resultObj.getError().getClass() == JsonSyntaxException.class
                || resultObj.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }

        // 異常
        if (resultObj.getError() != null) {
            setAlertMessage(this.getString(R.string.communication_error_logout));
            return 9;
        }

        // WebServiceエラー
        if (resultObj.getStatus() != 100) {
            setAlertMessage(resultObj.getMsg());

            if (resultObj.getStatus() == 500 && resultObj.getCode() == 1) {
                // OTPエラー
                return 10;
            } else {
                return 9;
            }
        }

        // レスポンスデータが無い場合
        if (resultObj.getData() == null || resultObj.getData().size() == 0) {
            return 7;
        }

        return 0;
    }

    private boolean finishSendingBusinessCards() {

        // Skipped only on card result 2; for 1 and 3 the completion request is still saved and the
        // check-in state still cleared.
        if (businessCardResult == 2) {
            return true;
        }

        // 報告UUID
        String reportUUID = CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .getString("SPKEY_REPORT_UUID", "SPVAL_REPORT_UUID_DUMMY");

        // リクエストパラメータ
        Map<String, Object> params = new HashMap<>();
        params.put("report_uuid", reportUUID);

        CRMRegisterObject registerObj = new CRMRegisterObject();
        registerObj.setWebServiceKey("ws_upload_business_card_complete");
        registerObj.setRequestParams(params);

        registerObj.setRegisterUTCDate(reportRegisterObj.getRegisterUTCDate());
        registerObj.setRegisterTimeZone(reportRegisterObj.getRegisterTimeZone());
        registerObj.setRegisterOperationName(this.getString(R.string.operation_type_name_complete_business_card));
        registerObj.setRegisterLocation(reportRegisterObj.getRegisterLocation());
        registerObj.setRegisterAddress(reportRegisterObj.getRegisterAddress());
        registerObj.setRegisterCustomerCompanyName(reportRegisterObj.getRegisterCustomerCompanyName());
        registerObj.setRegisterCustomerBranchName(reportRegisterObj.getRegisterCustomerBranchName());
        // The request is saved, and then the check-in state is cleared and the last report UUID
        // recorded, all before any send. These happen whether the request is sent now or left for
        // resend.
        saveResendOperation(registerObj);

        // チェックイン状態をクリアし、前回報告UUIDを保存
        CRMSystemPropertyUtil.clearCheckInStatus();
        CRMSystemPropertyUtil
                .getCRMSharedPreference()
                .edit()
                .putString("SPKEY_LAST_REPORT_UUID", reportUUID)
                .apply();

        // Result 1 returns true without sending; 3 returns false, which logs out.
        if (businessCardResult == 1) {
            return true;
        } else if (businessCardResult == 3) {
            return false;
        }

        // 名刺送信完了
        int result = sendFinishSendingBusinessCardsRequest(registerObj);

        // 0 removes the request. 10 sets the card result to 2, removes it and continues. 12 sets 3
        // and returns false. 2, 4 and 6 prompt and wait. Any other code sets checkOutResult to 2,
        // removes it and returns false.
        if (result == 0){
            // 送信成功のため再送処理を削除
            removeLastResendOperation();
            return true;
        } else if (result != 2 && result != 4 && result != 6) {
            if (result == 10) {
                businessCardResult = 2;
                removeLastResendOperation();
                return true;
            } else if (result == 12) {
                businessCardResult = 3;
                return false;
            }
            checkOutResult = 2;
            removeLastResendOperation();
            return false;
        }

        // 再送
        isConfirmingResend = true;
        callUIHandler(MESSAGE_RESEND_BUSINESS_CARD_FINISH, null);
        while (isConfirmingResend) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                setAlertMessage(this.getString(R.string.communication_error_logout));
                return false;
            }
        }

        return true;
    }

    private int sendFinishSendingBusinessCardsRequest(CRMRegisterObject registerObj) {

        // ネットワーク接続チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }

        // The same checks as sendCheckOut after its network test, but with no data-section check,
        // so this method never returns 7.
        CRMJSONObject resultObj = connectServer(registerObj);

        if (resultObj.getHTTPStatusCode() == 503) {
            // メンテナンス中の場合はログアウトさせる
            setLogoutMessage(this.getString(R.string.communication_error_maintenance));
            return 12;
        }

        // タイムアウトエラー
        if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {

            // タイムアウトエラーの場合は、リトライする。
            int retryCount = 0;

            while (resultObj.getError() != null
                    && resultObj.getError().getClass() == SocketTimeoutException.class) {

                if (retryCount >= this.getResources().getInteger(R.integer.connection_retry_count)) {
                    break;
                }

                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                resultObj = connectServer(registerObj);
            }

            if (resultObj.getError() != null && resultObj.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }

        // JSON構文エラー
        if (resultObj.getError() != null
                && (resultObj.getError().getClass() == JsonSyntaxException.class
                || resultObj.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }

        // 異常
        if (resultObj.getError() != null) {
            setAlertMessage(this.getString(R.string.communication_error_logout));
            return 9;
        }

        // WebServiceエラー
        if (resultObj.getStatus() != 100) {
            setAlertMessage(resultObj.getMsg());

            if (resultObj.getStatus() == 500 && resultObj.getCode() == 1) {
                // OTPエラー
                return 10;
            } else {
                return 9;
            }
        }

        return 0;
    }

    private void setCheckOutButtonText() {

        String text = CRMSystemPropertyUtil.getLabelName("lbl_report_commit_check_out");

        // When the check-out label is blank or equals the default end-operation name, the button
        // keeps an image background instead of text; otherwise the label is fitted onto the
        // button.
        if (Util.nullToBlank(text).length() == 0
                || text.equals(this.getString(R.string.operation_type_name_end))) {

            Drawable drawable = this.getResources().getDrawable(R.drawable.check_out_button_check_out);
            checkOutButton.setBackground(drawable);
            return;
        }

        Util.setFitButtonText(text, checkOutButton);
    }

    // スレッド
    // 写真の拡大表示
    private static class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Weak reference, so the task alone does not keep the activity reachable; each callback
         * reads it through get().
         */
        private final WeakReference<S02_08_CheckOut2Activity> activity;
        /**
         * Index into selectedPhotos, chosen in onThumbnailClicked after its size check.
         */
        private final int index;
        private Bitmap photoBitmap;

        public LoadPhotoTask(S02_08_CheckOut2Activity activity, int index) {
            this.activity = new WeakReference<>(activity);
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            // Clears and shows the preview with progress before loading, so the previous image is
            // not visible while the new one loads.
            activity.get().photoPreviewView.setPreviewBitmapImage(null);
            activity.get().photoPreviewView.setVisibility(View.VISIBLE);
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Decodes entry 0, the full image map, off the UI thread; a null bitmap or any
                // exception yields false.
                List<Map<String, ?>> files = activity.get().selectedPhotos.get(index);
                Map<String, ?> file = files.get(0);
                photoBitmap = activity.get().getBitmapFromPhotoData(file);
                if (photoBitmap == null) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False shows the no-photo image; either way, progress is hidden.
            if (!result) {
                activity.get().photoPreviewView.setPreviewResourceImage(R.drawable.common_background_no_photo);
            } else {
                activity.get().photoPreviewView.setPreviewBitmapImage(photoBitmap);
            }
            activity.get().hideProgress();
        }
    }

    // チェックアウト登録タスク
    private static class RegisterCheckOutTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S02_08_CheckOut2Activity> activity;

        public RegisterCheckOutTask(S02_08_CheckOut2Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Resets every stage flag and the parent ID on the UI thread before the worker starts,
            // so results from an earlier press do not carry over.
            activity.get().clearMessages();

            // フラグ初期化
            activity.get().checkOutResult = 0;
            activity.get().businessCardResult = 0;
            activity.get().parentResendID = 0L;
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            // resendType starts as the check-out type; handleMessage overwrites it before each
            // prompt.
            activity.get().resendType = RESEND_TYPE_CHECK_OUT;

            // Location取得開始
            activity.get().startLocationService(100);
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs check-out, photos and cards in that order on the worker thread. Any stage
                // returning false stops the rest, and any exception sets the register-logout
                // message and fails the task.
                if (!activity.get().uploadCheckOut()) {
                    return false;
                }

                if (!activity.get().uploadPhotos()) {
                    return false;
                }

                if (!activity.get().registerBusinessCards()) {
                    return false;
                }
            } catch (Exception e) {
                activity.get().log(Util.nullToBlank(e.getMessage()));
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_register_logout));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False hides progress and logs out with the alert message set by the stage that
            // failed.
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // Stops location updates and shows any pending alert. It then goes to the top screen
            // unless a stage set shouldCancelOperation, in which case the user stays here and the
            // card slots are redrawn.
            activity.get().hideProgress();
            activity.get().stopLocationService();
            activity.get().showAlertMessage();
            if (!activity.get().shouldCancelOperation) {
                activity.get().goToTop();
            } else {
                activity.get().updateBusinessCardViews();
            }
        }
    }

    // 報告メタ情報取得処理
    private static class LoadReportMetaInfoTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S02_08_CheckOut2Activity> activity;

        public LoadReportMetaInfoTask(S02_08_CheckOut2Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // An exception sets the generic logout message and fails the task.
                if (!activity.get().loadReportMetaInfo()) {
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
            // False logs out. A recorded failure closes the screen. Otherwise the custom rows and
            // button text are built, progress is hidden and any toast is shown.
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            if (activity.get().hasFailedToLoadReportMetaInfo) {
                activity.get().hideProgress();
                activity.get().finish();
                return;
            }

            activity.get().setReportMetaInfoUI();
            activity.get().setCheckOutButtonText();
            activity.get().hideProgress();
            activity.get().showToastMessage();
        }
    }

    // アダプタ
    private static class CustomerListAdapter extends BaseAdapter {

        private final WeakReference<S02_08_CheckOut2Activity> activity;

        public CustomerListAdapter(S02_08_CheckOut2Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            // A null list gives 0 rows, and getItem then returns null.
            return activity.get().selectedCustomerList != null ? activity.get().selectedCustomerList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return activity.get().selectedCustomerList != null ? activity.get().selectedCustomerList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; a row is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity.get());
                convertView = inflater.inflate(R.layout.activity_common_customer_list_row, activity.get().customerList, false);
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> customer = (Map<String, Object>)getItem(position);
            TextView txt = (TextView)convertView.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer);
            // Shows the customer name formatted by getCustomerNameWithTitle, in white.
            txt.setText(CRMSystemPropertyUtil.getCustomerNameWithTitle(customer, true, false,false));
            txt.setTextColor(Util.getColor(R.color.white));

            return convertView;
        }
    }
}
