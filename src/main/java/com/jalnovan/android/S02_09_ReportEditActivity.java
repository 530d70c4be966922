/*
 * Shows an already registered visit report for editing, or a report queued for resend, and saves
 * the edits. initUI reads the intent extras, replaces the shown values with those from the
 * edit-report map, and picks each label from the report meta info or the system labels. onResume
 * starts LoadReportMetaInfoTask, which builds the custom items in the background and then fills in
 * the custom input rows, business cards, photos and save button on the main thread. The save
 * button runs RegisterCheckOutTask. In resend mode that task rewrites the stored resend entry.
 * Otherwise it saves a ws_update_report request as a resend operation and sends it. When sending
 * fails in a way that can be retried, the worker thread posts a message and polls a volatile flag
 * until the user answers the dialog, so checkOutResult, shouldCancelOperation, resendType and the
 * confirming flags are shared between the worker and the dialog callbacks.
 */
package com.jalnovan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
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

import com.jalnovan.android.common.CRMBusinessCardPreviewInfo;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMGMapManager;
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

public class S02_09_ReportEditActivity extends CustomBaseActivity
{
    /**
     * Intent extra keys read in initUI, each prefixed with the class's full name. The date time,
     * company, branch, customer list and report type name read from these keys are overwritten
     * right after by values from EXTRA_KEY_EDIT_REPORT_DATA.
     */
    public static final String EXTRA_KEY_REPORT_DATE_TIME = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_DATE_TIME";

    public static final String EXTRA_KEY_CUSTOMER_COMPANY_NAME = "com.jalnovan.android.S02_09_ReportEditActivity.CUSTOMER_COMPANY_NAME";

    public static final String EXTRA_KEY_CUSTOMER_BRANCH_NAME = "com.jalnovan.android.S02_09_ReportEditActivity.CUSTOMER_BRANCH_NAME";

    public static final String EXTRA_KEY_CUSTOMER_LIST = "com.jalnovan.android.S02_09_ReportEditActivity.CUSTOMER_LIST";

    public static final String EXTRA_KEY_REPORT_TYPE_ID = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_TYPE_ID";

    public static final String EXTRA_KEY_REPORT_TYPE_NAME = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_TYPE_NAME";

    public static final String EXTRA_KEY_REPORT_META_INFO = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_META_INFO";

    public static final String EXTRA_KEY_FORMAT_UUID = "com.jalnovan.android.S02_09_ReportEditActivity.FORMAT_UUID";

    public static final String EXTRA_KEY_REPORT_CREATION_LOCATION = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_CREATION_LOCATION";

    public static final String EXTRA_KEY_REPORT_CREATION_UTC_DATE = "com.jalnovan.android.S02_09_ReportEditActivity.REPORT_CREATION_UTC_DATE";

    public static final String EXTRA_KEY_IS_RESEND_DATA = "com.jalnovan.android.S02_09_ReportEditActivity.IS_RESEND_DATA";

    public static final String EXTRA_KEY_SELECTED_RESEND_ID = "com.jalnovan.android.S02_09_ReportEditActivity.SELECTED_RESEND_ID";

    public static final String EXTRA_KEY_EDIT_REPORT_DATA = "com.jalnovan.android.S02_09_ReportEditActivity.EDIT_REPORT_DATA";

    public static final String EXTRA_KEY_EDIT_PHOTO_DATA = "com.jalnovan.android.S02_09_ReportEditActivity.EDIT_PHOTO_DATA";

    /**
     * This key is not read from this activity's own intent; onActivityResult reads it from the
     * result Intent returned by the photo gallery screen.
     */
    public static final String EXTRA_KEY_PHOTO_LIST = "com.jalnovan.android.S02_09_ReportEditActivity.PHOTO_LIST";

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; each key pairs with the
     * field of the matching name.
     */
    private static final String SAVE_STATE_KEY_REPORT_DATE_TIME =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_DATE_TIME";

    private static final String SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME =
            "SAVE_STATE_KEY_REPORT_EDIT_CUSTOMER_COMPANY_NAME";

    private static final String SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME =
            "SAVE_STATE_KEY_REPORT_EDIT_CUSTOMER_BRANCH_NAME";

    private static final String SAVE_STATE_KEY_CUSTOMER_LIST =
            "SAVE_STATE_KEY_REPORT_EDIT_CUSTOMER_LIST";

    private static final String SAVE_STATE_KEY_REPORT_TYPE_ID =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_TYPE_ID";

    private static final String SAVE_STATE_KEY_REPORT_TYPE_NAME =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_TYPE_NAME";

    private static final String SAVE_STATE_KEY_REPORT_META_INFO =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_META_INFO";

    private static final String SAVE_STATE_KEY_FORMAT_UUID =
            "SAVE_STATE_KEY_REPORT_EDIT_FORMAT_UUID";

    private static final String SAVE_STATE_KEY_REPORT_CREATION_LOCATION =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_CREATION_LOCATION";

    private static final String SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE =
            "SAVE_STATE_KEY_REPORT_EDIT_REPORT_CREATION_UTC_DATE";

    public static final String SAVE_STATE_KEY_IS_RESEND_DATA =
            "SAVE_STATE_KEY_REPORT_EDIT_IS_RESEND_DATA";

    public static final String SAVE_STATE_KEY_SELECTED_RESEND_ID =
            "SAVE_STATE_KEY_REPORT_EDIT_SELECTED_RESEND_ID";

    public static final String SAVE_STATE_KEY_EDIT_REPORT_DATA =
            "SAVE_STATE_KEY_REPORT_EDIT_EDIT_REPORT_DATA";

    public static final String SAVE_STATE_KEY_EDIT_PHOTO_DATA =
            "SAVE_STATE_KEY_REPORT_EDIT_EDIT_PHOTO_DATA";

    /**
     * Values for Message.what that the worker thread posts through callUIHandler; handleMessage
     * turns them into the matching confirmation dialog.
     */
    private static final int MESSAGE_RESEND_CHECK_OUT = 1;

    private static final int MESSAGE_RESEND_PHOTO = 2;

    /**
     * Stored in the inherited resendType so the dialog callbacks know which operation they answer;
     * the same numbers are also written into checkOutResult.
     */
    private static final int RESEND_TYPE_CHECK_OUT = 1;

    private static final int RESEND_TYPE_PHOTO = 2;

    /**
     * Both constants go into the UPLOAD_FILE_KEY entry of the upload maps built in
     * onActivityResult, one for the full photo and one for its thumbnail.
     */
    private static final String FIELD_NAME_PHOTO = "picture[]";

    private static final String FIELD_NAME_THUMBNAIL = "picture[]";

    private TextView dateLabelTextView;

    private TextView dateTextView;

    private TextView actionLabelTextView;

    private TextView actionTextView;

    private TextView customerCompanyLabelTextView;

    private TextView customerCompanyTextView;

    private TextView customerLabelTextView;

    private ListView customerList;

    private CustomerListAdapter customerListAdapter;

    private TextView commentLabelTextView;

    private EditText commentEditText;

    private TextView toDoLabelTextView;

    private EditText toDoEditText;

    private TextView businessCardLabelTextView;

    private RelativeLayout businessCardView;

    private ImageButton businessCardButton;

    /**
     * Five business card slots filled in initUI; slot i shows the front image of card i and pairs
     * with businessCardProgressBars[i].
     */
    private ImageView[] businessCardImageViews;

    private ProgressBar[] businessCardProgressBars;

    private TextView photoLabelTextView;

    private ImageButton photoButton;

    /**
     * Five photo slots; the slot index is the index passed to LoadPhotoTask and LoadThumbnailTask,
     * and the one onThumbnailClicked finds by identity.
     */
    private ImageView[] photoImageViews;

    private ProgressBar[] photoProgressBars;

    private CRMPhotoPreview photoPreviewView;

    private LinearLayout customItemLayout;

    private Button checkOutButton;

    private LoadReportMetaInfoTask loadReportMetaInfoTask;

    private RegisterCheckOutTask registerCheckOutTask;

    private String reportDateTime;

    private String selectedCustomerCompanyName;

    private String selectedCustomerBranchName;

    /**
     * Backs CustomerListAdapter; set first from the intent, then replaced in initUI by the
     * "Customers" list of editReportData.
     */
    private List<Map<String, ?>> selectedCustomerList;

    /**
     * Stays Integer.MIN_VALUE when the intent carries no report type id.
     */
    private int selectedReportTypeID;

    private String selectedReportTypeName;

    /**
     * When non-null and non-empty, its Lbl* entries supply the field labels in initUI; it is also
     * the label map given to CRMJSONObject in loadReportMetaInfo.
     */
    private Map<String, ?> selectedReportMetaInfo;

    private Location reportCreationLocation;

    private Date reportCreationUTCDate;

    private String selectedFormatUUID;

    private Map<String, ?> reportMetaInfoData;

    /**
     * Groups of custom items; setReportMetaInfoUI renders only group 0.
     */
    private List<List<CRMCustomItemObject>> reportMetaInfoCustomItems;

    /**
     * Set by the worker thread before it posts MESSAGE_RESEND_CHECK_OUT and cleared on the UI
     * thread by a dialog button; volatile makes that clear visible to the polling loop in
     * uploadCheckOut.
     */
    private volatile boolean isConfirmingResend = false;

    private volatile boolean isConfirmingPhotoResend = false;

    /**
     * Outcome shared by uploadCheckOut, the dialog callbacks and uploadPhotos: 1 keeps photo
     * requests stored but unsent, 2 skips photos, and 3 makes uploadPhotos return false.
     */
    private int checkOutResult;

    /**
     * One entry per gallery pick, each a two-element list: the full photo upload map, then the
     * thumbnail map.
     */
    private List<List<Map<String, ?>>> selectedPhotos;

    private boolean hasReportMetaInfoLoaded = false;

    private boolean hasFailedToLoadReportMetaInfo = false;

    /**
     * Preview entries in the same order as the business card slots, so a slot's 1-based tag minus
     * one indexes into this list.
     */
    private ArrayList<CRMBusinessCardPreviewInfo> businessCardPreviewInfoList;

    private CRMRegisterObject reportRegisterObj;

    /**
     * The photo request sendPhotos uploads; sendPhotos reads this field rather than a parameter,
     * and onResendCanceled removes its resend entry.
     */
    private CRMRegisterObject photoObj;

    /**
     * Reset to 0 in RegisterCheckOutTask.onPreExecute and copied into every photo request built by
     * uploadPhotos.
     */
    private long parentResendID;

    private boolean isResendData;

    /**
     * Stays Long.MIN_VALUE when the intent has no resend id; in resend mode updateResendData looks
     * up the stored request by this id.
     */
    private long selectedResendID;

    /**
     * Required: initUI reads entries from it without a null check, so the caller must pass
     * EXTRA_KEY_EDIT_REPORT_DATA.
     */
    private Map<String, ?> editReportData;

    /**
     * Resend-mode photos; each entry's element 0 is decoded for the full preview and element 1 for
     * the thumbnail.
     */
    private List<List<Map<String, ?>>> editPhotoData;

    /**
     * Builds the custom items in the background, then fills the screen in a fixed order on the
     * main thread. The activity is held through a WeakReference, and every callback reads it
     * through get().
     */
    private static class LoadReportMetaInfoTask
            extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<S02_09_ReportEditActivity> activity;

        public LoadReportMetaInfoTask(S02_09_ReportEditActivity activity)
        {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {
                // A false result or an exception both lead to logout in onPostExecute; the
                // exception path first stores the alert text that logoutWithAlertMessage shows.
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
        protected void onPostExecute(Boolean result)
        {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }
            // The load finished but was marked as failed, so the screen closes without building
            // any views.
            if (activity.get().hasFailedToLoadReportMetaInfo) {
                activity.get().hideProgress();
                activity.get().finish();
                return;
            }
            // Order: custom input rows, business card images, photo thumbnails, save button label,
            // then hide the progress and show the pending toast.
            activity.get().setReportMetaInfoUI();
            activity.get().setReportBusinessCards();
            activity.get().setReportPhotos();
            activity.get().setCheckOutButtonText();
            activity.get().hideProgress();
            activity.get().showToastMessage();
        }
    }

    /**
     * Saves the edits. onPreExecute clears the shared outcome state, doInBackground calls
     * uploadCheckOut (which may block waiting for a dialog answer), and onPostExecute logs out,
     * stays on the screen, or finishes with RESULT_OK.
     */
    private static class RegisterCheckOutTask
            extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<S02_09_ReportEditActivity> activity;

        public RegisterCheckOutTask(S02_09_ReportEditActivity activity)
        {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // Resets every field that uploadCheckOut and the resend dialogs write, so a second
            // save does not see the previous run's outcome; resendType starts as the check-out
            // type.
            activity.get().clearMessages();
            activity.get().checkOutResult = 0;
            activity.get().parentResendID = 0;
            activity.get().shouldCancelOperation = false;
            activity.get().shouldConfirmResend = false;
            activity.get().resendType = RESEND_TYPE_CHECK_OUT;
            activity.get().startLocationService(100);
            activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {
                if (!activity.get().uploadCheckOut()) {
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
        protected void onPostExecute(Boolean result)
        {
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }
            // Success path: shows any alert set during the run, then closes with RESULT_OK unless
            // the run set shouldCancelOperation. That happens when no location was found, when the
            // server answered status 500 with code 1, or when the user cancelled the resend; in
            // those cases the user stays on the screen.
            activity.get().hideProgress();
            activity.get().stopLocationService();
            activity.get().showAlertMessage();
            if (!activity.get().shouldCancelOperation) {
                activity.get().setResult(Activity.RESULT_OK, new Intent());
                activity.get().finish();
            }
        }
    }

    /**
     * Lists the customers in selectedCustomerList, reading the field on every call; a null list
     * gives zero rows and null items.
     */
    private static class CustomerListAdapter
            extends BaseAdapter
    {
        private final WeakReference<S02_09_ReportEditActivity> activity;

        public CustomerListAdapter(S02_09_ReportEditActivity activity)
        {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount()
        {
            return activity.get().selectedCustomerList != null? activity.get().selectedCustomerList.size(): 0;
        }

        @Override
        public Object getItem(int position)
        {
            return activity.get().selectedCustomerList != null? activity.get().selectedCustomerList.get(position): null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when given one; otherwise inflates a new row against
            // customerList without attaching it, because ListView attaches rows itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_customer_list_row, activity.get().customerList, false);
            }
            Map<String, ?> customer = (Map<String, ?>)getItem(position);
            TextView customerNameText = convertView.findViewById(R.id.activity_common_customer_list_row_no_link_text_customer);
            customerNameText.setText(CRMSystemPropertyUtil.getCustomerNameWithTitle(customer, true, false, false));
            customerNameText.setTextColor(Util.getColor(R.color.white));
            return convertView;
        }
    }

    /**
     * Opens the full-screen preview for photo slot index. In resend mode the stored full photo is
     * decoded; otherwise the thumbnail already shown in that slot is reused.
     */
    private static class LoadPhotoTask
            extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<S02_09_ReportEditActivity> activity;

        private final int index;

        private Bitmap photoBitmap;

        private Bitmap thumbnailBitmap;

        public LoadPhotoTask(S02_09_ReportEditActivity activity, int index)
        {
            this.activity = new WeakReference<>(activity);
            this.index = index;
        }

        @Override
        protected void onPreExecute()
        {
            // The slot's current bitmap is captured here on the UI thread so doInBackground does
            // not touch the view.
            BitmapDrawable d = (BitmapDrawable)activity.get().photoImageViews[index].getDrawable();
            if (d != null) {
                thumbnailBitmap = d.getBitmap();
            }
            // The preview is cleared and made visible before loading, so an earlier photo does not
            // stay on screen while this one loads.
            activity.get().photoPreviewView.setPreviewBitmapImage(null);
            activity.get().photoPreviewView.setVisibility(View.VISIBLE);
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {
                // Resend mode decodes element 0 of the stored photo entry; server mode has no
                // separate full-size source in this class and reuses the captured thumbnail.
                if (activity.get().isResendData) {
                    List<Map<String, ?>> photoData = activity.get().editPhotoData.get(index);
                    Map<String, ?> data = photoData.get(0);
                    photoBitmap = activity.get().getBitmapFromPhotoData(data);
                }
                else {
                    if (thumbnailBitmap != null) {
                        photoBitmap = thumbnailBitmap;
                    }
                }
                // A missing bitmap or any exception yields false, and onPostExecute then shows the
                // no-photo placeholder resource.
                if (photoBitmap == null) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!result) {
                activity.get().photoPreviewView.setPreviewResourceImage(R.drawable.common_background_no_photo);
            }
            else {
                activity.get().photoPreviewView.setPreviewBitmapImage(photoBitmap);
            }
            activity.get().hideProgress();
        }
    }

    /**
     * Downloads one server thumbnail by picture UUID through the ws_get_thumbnail service and
     * shows it in photo slot index, with that slot's progress bar visible while it runs.
     */
    private static class LoadThumbnailTask
            extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<S02_09_ReportEditActivity> activity;

        private final String pictureUUID;

        private final int index;

        private byte[] photoData;

        public LoadThumbnailTask(S02_09_ReportEditActivity activity, String pictureUUID, int index)
        {
            this.activity = new WeakReference<>(activity);
            this.pictureUUID = pictureUUID;
            this.index = index;
        }

        @Override
        protected void onPreExecute()
        {
            activity.get().photoProgressBars[index].setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {
                // GetThumbnailのパラメータを設定
                CRMRegisterObject obj = new CRMRegisterObject();
                obj.setWebServiceKey("ws_get_thumbnail");
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("picture_uuid", pictureUUID);
                obj.setRequestParams(requestParams);
                photoData = activity.get().connectServerForBinaryData(obj);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result) {
                try {
                    ImageView imageView = activity.get().photoImageViews[index];
                    // The slot's measured size is read on the UI thread after layout and used as
                    // the target size for sampled decoding, so the bytes are not decoded at full
                    // resolution.
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    imageView.setImageBitmap(Util.decodeSampledBitmapFromByteArray(photoData, width, height));
                } catch (Exception e) {
                    // 何もしない
                }
            }
            // The progress bar is hidden on success, on download failure and on decode failure
            // alike; after a failure the slot stays empty.
            activity.get().photoProgressBars[index].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        shouldCancelBackgroundService = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The loader runs only until hasReportMetaInfoLoaded is set, so coming back to the screen
        // after a finished load does not add the custom rows a second time.
        if (!hasReportMetaInfoLoaded) {
            loadReportMetaInfoTask = new LoadReportMetaInfoTask(this);
            loadReportMetaInfoTask.execute();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) interrupts a running worker; in the polling loops of uploadCheckOut and
        // uploadPhotos that interrupt ends the sleep and the method returns false with a logout
        // message.
        if (loadReportMetaInfoTask != null) {
            loadReportMetaInfoTask.cancel(true);
        }
        if (registerCheckOutTask != null) {
            registerCheckOutTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the gallery started by onPhotoButtonClicked with request code 13, and only
        // result code -1.
        if (requestCode == 13 && resultCode == -1) {
            // A new pick replaces the whole previous selection, and all five slots are cleared
            // before refilling.
            selectedPhotos = new ArrayList<>();
            for (ImageView photo: photoImageViews) {
                photo.setImageBitmap(null);
            }
            List<Map<String, ?>> galleryPhotos =
                    (List<Map<String, ?>>)data.getSerializableExtra(EXTRA_KEY_PHOTO_LIST);
            // Each picked image becomes two upload entries: the photo with its URI (type 0), and a
            // thumbnail with no URI whose name is prefixed "t_" (type 1). For a URI ending in
            // "/42" the names are "42" and "t_42". Any failure on one item, such as a missing key
            // or a failed cast, is logged and the loop moves on.
            for (int i = 0 ; i < galleryPhotos.size(); i++) {
                try {
                    Map<String, ?> info = galleryPhotos.get(i);
                    long id = (Long)info.get("KEY_IMAGE_ID");
                    Uri uri = (Uri)info.get("KEY_IMAGE_URI");
                    int orientation = (Integer)info.get("KEY_IMAGE_ORIENTATION");
                    List<Map<String, ?>> filePaths = new ArrayList<>();
                    Map<String, Object> path = new HashMap<>();
                    path.put("UPLOAD_FILE_KEY", FIELD_NAME_PHOTO);
                    path.put("UPLOAD_FILE_NAME", uri.getLastPathSegment());
                    path.put("UPLOAD_FILE_ID", id);
                    path.put("UPLOAD_FILE_URI", uri.toString());
                    path.put("UPLOAD_FILE_ORIENTATION", orientation);
                    path.put("UPLOAD_FILE_TYPE", 0);
                    filePaths.add(path);
                    Map<String, Object> thumb = new HashMap<>();
                    thumb.put("UPLOAD_FILE_KEY", FIELD_NAME_THUMBNAIL);
                    thumb.put("UPLOAD_FILE_NAME", "t_" + uri.getLastPathSegment());
                    thumb.put("UPLOAD_FILE_ID", id);
                    thumb.put("UPLOAD_FILE_URI", null);
                    thumb.put("UPLOAD_FILE_ORIENTATION", orientation);
                    thumb.put("UPLOAD_FILE_TYPE", 1);
                    filePaths.add(thumb);
                    selectedPhotos.add(filePaths);
                    // The slot preview is decoded from the thumbnail entry, the one that carries
                    // no URI.
                    photoImageViews[i].setImageBitmap(getBitmapFromPhotoData(thumb));
                } catch (Exception e) {
                    log("画像取得エラー");
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the intent-derived fields; selectedPhotos, the custom input rows and the load
        // flags are not put in the bundle. The maps and lists are cast to Serializable, so they
        // must be Serializable implementations.
        outState.putString(SAVE_STATE_KEY_REPORT_DATE_TIME, reportDateTime);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME, selectedCustomerCompanyName);
        outState.putString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME, selectedCustomerBranchName);
        outState.putInt(SAVE_STATE_KEY_REPORT_TYPE_ID, selectedReportTypeID);
        outState.putString(SAVE_STATE_KEY_REPORT_TYPE_NAME, selectedReportTypeName);
        outState.putParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION, reportCreationLocation);
        outState.putSerializable(SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE, reportCreationUTCDate);
        outState.putSerializable(SAVE_STATE_KEY_REPORT_META_INFO, (Serializable)selectedReportMetaInfo);
        outState.putString(SAVE_STATE_KEY_FORMAT_UUID, selectedFormatUUID);
        outState.putSerializable(SAVE_STATE_KEY_CUSTOMER_LIST, (Serializable)selectedCustomerList);
        outState.putBoolean(SAVE_STATE_KEY_IS_RESEND_DATA, isResendData);
        outState.putLong(SAVE_STATE_KEY_SELECTED_RESEND_ID, selectedResendID);
        outState.putSerializable(SAVE_STATE_KEY_EDIT_REPORT_DATA, (Serializable)editReportData);
        outState.putSerializable(SAVE_STATE_KEY_EDIT_PHOTO_DATA, (Serializable)editPhotoData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the same fields under the same keys; absent keys come back as null, 0 or false,
        // not the MIN_VALUE defaults initUI uses.
        reportDateTime = savedInstanceState.getString(SAVE_STATE_KEY_REPORT_DATE_TIME);
        selectedCustomerCompanyName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchName = savedInstanceState.getString(SAVE_STATE_KEY_CUSTOMER_BRANCH_NAME);
        selectedReportTypeID = savedInstanceState.getInt(SAVE_STATE_KEY_REPORT_TYPE_ID);
        selectedReportTypeName = savedInstanceState.getString(SAVE_STATE_KEY_REPORT_TYPE_NAME);
        reportCreationLocation = savedInstanceState.getParcelable(SAVE_STATE_KEY_REPORT_CREATION_LOCATION);
        reportCreationUTCDate = (Date)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_CREATION_UTC_DATE);
        selectedReportMetaInfo = (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_META_INFO);
        selectedFormatUUID = savedInstanceState.getString(SAVE_STATE_KEY_FORMAT_UUID);
        selectedCustomerList =
                (List<Map<String, ?>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_CUSTOMER_LIST);
        isResendData = savedInstanceState.getBoolean(SAVE_STATE_KEY_IS_RESEND_DATA);
        selectedResendID = savedInstanceState.getLong(SAVE_STATE_KEY_SELECTED_RESEND_ID);
        editReportData =
                (Map<String, ?>)savedInstanceState.getSerializable(SAVE_STATE_KEY_EDIT_REPORT_DATA);
        editPhotoData =
                (List<List<Map<String, ?>>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_EDIT_PHOTO_DATA);
    }

    @Override
    protected void initUI()
    {
        super.initUI();

        // Binds every view. The business card and photo arrays hold five slots each; other code
        // indexes these arrays and stops at their length.
        setContentView(R.layout.activity_02_09_report_edit);
        dateLabelTextView = findViewById(R.id.report_edit_text_date_label);
        dateTextView = findViewById(R.id.report_edit_text_date);
        actionLabelTextView = findViewById(R.id.report_edit_text_action_label);
        actionTextView = findViewById(R.id.report_edit_text_action);
        customerCompanyLabelTextView = findViewById(R.id.report_edit_text_customer_company_label);
        customerCompanyTextView = findViewById(R.id.report_edit_text_customer_company);
        customerLabelTextView = findViewById(R.id.report_edit_text_customer_label);
        customerList = findViewById(R.id.report_edit_list_customer);
        commentLabelTextView = findViewById(R.id.report_edit_text_comment_label);
        commentEditText = findViewById(R.id.report_edit_edit_comment);
        toDoLabelTextView = findViewById(R.id.report_edit_text_todo_label);
        toDoEditText = findViewById(R.id.report_edit_edit_todo);
        businessCardLabelTextView = findViewById(R.id.report_edit_text_business_card_label);
        businessCardView = findViewById(R.id.report_edit_business_card_view);
        businessCardButton = findViewById(R.id.report_edit_button_business_card);
        businessCardImageViews = new ImageView[5];
        businessCardImageViews[0] = findViewById(R.id.report_edit_business_card_1);
        businessCardImageViews[1] = findViewById(R.id.report_edit_business_card_2);
        businessCardImageViews[2] = findViewById(R.id.report_edit_business_card_3);
        businessCardImageViews[3] = findViewById(R.id.report_edit_business_card_4);
        businessCardImageViews[4] = findViewById(R.id.report_edit_business_card_5);
        businessCardProgressBars = new ProgressBar[5];
        businessCardProgressBars[0] = findViewById(R.id.report_edit_business_card_progress_1);
        businessCardProgressBars[1] = findViewById(R.id.report_edit_business_card_progress_2);
        businessCardProgressBars[2] = findViewById(R.id.report_edit_business_card_progress_3);
        businessCardProgressBars[3] = findViewById(R.id.report_edit_business_card_progress_4);
        businessCardProgressBars[4] = findViewById(R.id.report_edit_business_card_progress_5);
        photoLabelTextView = findViewById(R.id.report_edit_text_photo_label);
        photoButton = findViewById(R.id.report_edit_button_photo);
        photoImageViews = new ImageView[5];
        photoImageViews[0] = findViewById(R.id.report_edit_image_photo_1);
        photoImageViews[1] = findViewById(R.id.report_edit_image_photo_2);
        photoImageViews[2] = findViewById(R.id.report_edit_image_photo_3);
        photoImageViews[3] = findViewById(R.id.report_edit_image_photo_4);
        photoImageViews[4] = findViewById(R.id.report_edit_image_photo_5);
        photoProgressBars = new ProgressBar[5];
        photoProgressBars[0] = findViewById(R.id.report_edit_progress_1);
        photoProgressBars[1] = findViewById(R.id.report_edit_progress_2);
        photoProgressBars[2] = findViewById(R.id.report_edit_progress_3);
        photoProgressBars[3] = findViewById(R.id.report_edit_progress_4);
        photoProgressBars[4] = findViewById(R.id.report_edit_progress_5);
        photoPreviewView = findViewById(R.id.report_edit_layout_preview);
        customItemLayout = findViewById(R.id.report_edit_layout_custom);
        checkOutButton = findViewById(R.id.report_edit_button_check_out);

        setActionBarTitle(getString(R.string.report_edit_title, CRMSystemPropertyUtil.getLabelName("lbl_report_edit")));

        Intent intent = getIntent();
        reportDateTime = intent.getStringExtra(EXTRA_KEY_REPORT_DATE_TIME);
        selectedCustomerCompanyName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_COMPANY_NAME);
        selectedCustomerBranchName = intent.getStringExtra(EXTRA_KEY_CUSTOMER_BRANCH_NAME);
        selectedCustomerList = (List<Map<String, ?>>)intent.getSerializableExtra(EXTRA_KEY_CUSTOMER_LIST);
        // Missing numeric extras become MIN_VALUE sentinels instead of 0.
        selectedReportTypeID = intent.getIntExtra(EXTRA_KEY_REPORT_TYPE_ID, Integer.MIN_VALUE);
        selectedReportTypeName = intent.getStringExtra(EXTRA_KEY_REPORT_TYPE_NAME);
        selectedReportMetaInfo = (Map<String, ?>)intent.getSerializableExtra(EXTRA_KEY_REPORT_META_INFO);
        selectedFormatUUID = intent.getStringExtra(EXTRA_KEY_FORMAT_UUID);
        reportCreationLocation = intent.getParcelableExtra(EXTRA_KEY_REPORT_CREATION_LOCATION);
        reportCreationUTCDate = (Date)intent.getSerializableExtra(EXTRA_KEY_REPORT_CREATION_UTC_DATE);
        isResendData = intent.getBooleanExtra(EXTRA_KEY_IS_RESEND_DATA, false);
        selectedResendID = intent.getLongExtra(EXTRA_KEY_SELECTED_RESEND_ID, Long.MIN_VALUE);
        editReportData = (Map<String, ?>)intent.getSerializableExtra(EXTRA_KEY_EDIT_REPORT_DATA);
        editPhotoData = (List<List<Map<String, ?>>>)intent.getSerializableExtra(EXTRA_KEY_EDIT_PHOTO_DATA);

        // The shown date is the stored UTC end time parsed, converted into the stored time zone,
        // formatted, and followed by the zone string: for a formatted local time T and zone string
        // Z, reportDateTime becomes "T Z".
        String dateTimeZoneString = (String)editReportData.get("EndOperationExecutedAtTZ");
        Date utcDate = CRMDateTimeUtil.getDateTimeFromString((String)editReportData.get("EndOperationExecutedAt"));
        Date localDate = CRMDateTimeUtil.convertFromUTC(utcDate, dateTimeZoneString);
        String dateTimeDateString = CRMDateTimeUtil.getDateTimeString(localDate);
        reportDateTime = String.format("%s %s", dateTimeDateString, dateTimeZoneString);
        selectedCustomerCompanyName = (String)editReportData.get("CustomerCompanyName");
        selectedCustomerBranchName = (String)editReportData.get("CustomerBranchName");
        selectedCustomerList = (List<Map<String, ?>>)editReportData.get("Customers");
        selectedReportTypeName = (String)editReportData.get("ReportTypeName");

        // Label rule used for every field: when the meta info map is non-null and non-empty its
        // Lbl* entry is used, even if that entry is missing; otherwise the system label is used. A
        // null result shows as blank text.
        dateLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportTime") : CRMSystemPropertyUtil.getLabelName("lbl_report_time"))));
        dateTextView.setText(reportDateTime);
        customerCompanyLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportVisited") : CRMSystemPropertyUtil.getLabelName("lbl_report_visited"))));
        String customerCompanyNameString = Util.nullToBlank(selectedCustomerCompanyName);
        // A company with a branch is shown as "<company> (<branch>)", a company without a branch
        // as the company alone, and with no company the start address of the operation is shown
        // instead.
        if (customerCompanyNameString.length() > 0) {
            String customerBranchNameString = Util.nullToBlank(selectedCustomerBranchName);
            String customerName;
            if (customerBranchNameString.length() > 0) {
                customerName = String.format(Locale.JAPANESE, "%s (%s)", customerCompanyNameString, selectedCustomerBranchName);
            }
            else {
                customerName = customerCompanyNameString;
            }
            customerCompanyTextView.setText(customerName);
        }
        else {
            String startAddress = (String)editReportData.get("StartOperationAddress");
            customerCompanyTextView.setText(startAddress);
        }
        actionLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportPurpose") : CRMSystemPropertyUtil.getLabelName("lbl_report_purpose"))));
        actionTextView.setText(Util.nullToBlank(selectedReportTypeName));
        customerLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportCustomer") : CRMSystemPropertyUtil.getLabelName("lbl_report_customer"))));
        customerListAdapter = new CustomerListAdapter(this);
        customerList.setAdapter(customerListAdapter);
        toDoLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportToDo") : CRMSystemPropertyUtil.getLabelName("lbl_report_todo"))));
        toDoEditText.setText((String)editReportData.get("ToDo"));
        commentLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportComment") : CRMSystemPropertyUtil.getLabelName("lbl_report_comment"))));
        commentEditText.setText((String)editReportData.get("Comment"));

        photoLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblReportPicture") : CRMSystemPropertyUtil.getLabelName("lbl_picture"))));
        // Both the photo button and (below) the business card button are disabled here, so this
        // screen does not change photos or cards from those buttons.
        Util.setEnabled(photoButton, false);
        businessCardLabelTextView.setText(Util.nullToBlank((selectedReportMetaInfo != null && selectedReportMetaInfo.size() > 0 ? (String)selectedReportMetaInfo.get("LblBusinessCard") : CRMSystemPropertyUtil.getLabelName("lbl_business_card"))));
        // Option type 1 keeps the business card section visible with its button disabled; any
        // other value, including the default 0, hides the label and the card view.
        int businessCardOptionType =
                CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_BUSINESS_CARD_OPTION_TYPE", 0);
        if (businessCardOptionType == 1) {
            Util.setEnabled(businessCardButton, false);
        }
        else {
            businessCardLabelTextView.setVisibility(View.GONE);
            businessCardView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleMessage(Message message)
    {
        super.handleMessage(message);

        // Runs on the UI thread. resendType is set before the dialog opens, so onResendAccepted
        // and onResendCanceled branch on the operation that asked; for photos, message.obj carries
        // the index of the photo that failed.
        switch (message.what) {
            case MESSAGE_RESEND_CHECK_OUT:
                resendType = RESEND_TYPE_CHECK_OUT;
                showResendAlertMessage();
                break;
            case MESSAGE_RESEND_PHOTO:
                resendType = RESEND_TYPE_PHOTO;
                showResendPhotoAlertMessage((Integer)message.obj);
                break;
        }
    }

    @Override
    protected void onResendAccepted(DialogInterface dialog)
    {
        super.onResendAccepted(dialog);

        // The dialog cannot be cancelled, so the only way the waiting worker is released is the OK
        // button clearing the confirming flag. Accepting a check-out resend sets checkOutResult to
        // 1, which makes uploadPhotos store photo requests without sending them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        switch (resendType) {
            case RESEND_TYPE_CHECK_OUT:
                checkOutResult = RESEND_TYPE_CHECK_OUT;
                builder.setMessage(getString(R.string.alert_save_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        isConfirmingResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case RESEND_TYPE_PHOTO:
                builder.setMessage(getString(R.string.alert_save_photo_operation));
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        isConfirmingPhotoResend = false;
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResendCanceled(DialogInterface dialog)
    {
        super.onResendCanceled(dialog);

        // Cancelling a check-out resend sets checkOutResult to 2 and shouldCancelOperation, and
        // drops the request saved last. Cancelling a photo resend drops only that photo's stored
        // request. The confirming flag is cleared last, after the alert is shown, which lets the
        // worker continue.
        switch (resendType) {
            case RESEND_TYPE_CHECK_OUT:
                checkOutResult = RESEND_TYPE_PHOTO;
                shouldCancelOperation = true;
                removeLastResendOperation();
                setAlertMessage(getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingResend = false;
                break;
            case RESEND_TYPE_PHOTO:
                removeResendOperation(photoObj.getResendID());
                setAlertMessage(getString(R.string.alert_cancel_operation));
                showAlertMessage();
                isConfirmingPhotoResend = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // ListViewの高さを修正
        if (customerList.getCount() > 0) {
            LinearLayout.LayoutParams params;
            // 最初の要素からリスト要素の高さを取得
            View listItem = customerList.getChildAt(customerList.getFirstVisiblePosition());
            int height = listItem.getHeight();
            // リストの高さを要素数から計算
            params = (LinearLayout.LayoutParams)customerList.getLayoutParams();
            params.height = height * customerList.getCount();
            customerList.setLayoutParams(params);
        }
    }

    public void onPhotoButtonClicked(View view)
    {
        // Request code 13 is the one onActivityResult checks.
        Intent intent = new Intent(this, S02_10_PhotoGalleryActivity.class);
        startActivityForResult(intent, 13);
    }

    public void onThumbnailClicked(View view)
    {
        // Finds the clicked slot by identity. The bound check uses editPhotoData in resend mode
        // and the report's "Pictures" list otherwise, so clicks on empty slots do nothing.
        int idx = Integer.MIN_VALUE;
        for (int i = 0; i < photoImageViews.length; i++) {
            if (photoImageViews[i] == view) {
                idx = i;
                break;
            }
        }
        if (isResendData) {
            if (editPhotoData == null || editPhotoData.size() <= idx) {
                return;
            }
        }
        else {
            List<Map<String, ?>> reportPictures = (List<Map<String, ?>>)editReportData.get("Pictures");
            if (reportPictures == null || reportPictures.size() <= idx) {
                return;
            }
        }
        LoadPhotoTask task = new LoadPhotoTask(this, idx);
        task.execute();
    }

    public void onBusinessCardButtonClicked(View view)
    {
        log("名刺ボタンイベント");
    }

    public void onBusinessCardViewClicked(View view)
    {
        // The clicked view's tag is a 1-based slot number as a string: tag "3" opens the preview
        // at index 2 of businessCardPreviewInfoList.
        S03_13_CustomerBusinessCardPreviewActivity fragment =
                new S03_13_CustomerBusinessCardPreviewActivity();
        fragment.setBusinessCardPreviewInfoFlag(S03_13_CustomerBusinessCardPreviewActivity.BusinessCardPreviewInfoFlag.FLAG_UUID);
        fragment.setBusinessCardPreviewInfoList(businessCardPreviewInfoList);
        fragment.setBusinessCardFirstIndex(Integer.parseInt((String)view.getTag()) - 1);
        fragment.show(getSupportFragmentManager(), S03_13_CustomerBusinessCardPreviewActivity.class.getSimpleName());
    }

    public void onCheckOutButtonClicked(View view)
    {
        // If validation fails, the pending alert is shown and no save task starts.
        hideKeyboard();
        if (!validate()) {
            showAlertMessage();
            return;
        }
        registerCheckOutTask = new RegisterCheckOutTask(this);
        registerCheckOutTask.execute();
    }

    private boolean validate()
    {
        if (!validateCustomItem(customItemLayout)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the custom items without touching any view, so it can run on the worker thread. Once
     * either load flag is set, later calls return at once.
     */
    private boolean loadReportMetaInfo()
    {
        if (hasReportMetaInfoLoaded || hasFailedToLoadReportMetaInfo) {
            return true;
        }
        CRMJSONObject jsonObject = new CRMJSONObject();
        // The JSON object's data is a one-element list holding editReportData, and its label is
        // the meta info map; objectsWithData builds the custom items from the two together.
        List<Map<String, ?>> data = new ArrayList<>();
        data.add(editReportData);
        jsonObject.setData(data);
        jsonObject.setLabel(selectedReportMetaInfo);
        reportMetaInfoCustomItems = CRMCustomItemObject.objectsWithData(jsonObject);
        reportMetaInfoData = selectedReportMetaInfo;
        // 読み込み完了
        hasReportMetaInfoLoaded = true;
        return true;
    }

    private void setReportMetaInfoUI()
    {
        // When the edit data produced no custom items, the report format stored on the device for
        // selectedFormatUUID is used instead. With no stored format both fields become null and no
        // rows are added.
        if (Util.nullToEmptyTypeList(reportMetaInfoCustomItems).size() == 0) {
            // ローカルからレポート項目情報を取得
            Map<String, ?> info = CRMSystemPropertyUtil.getReportFormat(selectedFormatUUID);
            if (info == null) {
                reportMetaInfoData = null;
                reportMetaInfoCustomItems = null;
                return;
            }
            // カスタムアイテムの構築
            reportMetaInfoData =
                    (Map<String, ?>)info.get("label");
            CRMJSONObject jsonObject = new CRMJSONObject();
            jsonObject.setLabel((Map<String, ?>)info.get("label"));
            reportMetaInfoCustomItems = CRMCustomItemObject.objectsWithData(jsonObject);
            if (Util.nullToEmptyTypeList(reportMetaInfoCustomItems).size() == 0) {
                // カスタムアイテムがない場合は画面に何も表示しない
                return;
            }
        }
        // カスタムアイテムを画面に構築
        for (CRMCustomItemObject object: reportMetaInfoCustomItems.get(0)) {
            CRMCustomItemBaseView customItemBaseView = (CRMCustomItemBaseView)LayoutInflater.from(this).inflate(R.layout.custom_item_input_row, customItemLayout, false);
            setCustomInputItem(customItemBaseView, object);
            customItemLayout.addView(customItemBaseView);
        }
    }

    private boolean uploadCheckOut()
    {
        // Resend mode sends nothing: it only rewrites the stored request. A missing entry sets an
        // alert but still returns true, so the task finishes with RESULT_OK.
        if (isResendData) {
            if (!updateResendData()) {
                setAlertMessage(getString(R.string.report_edit_error_update_resend_data));
            }
            return true;
        }
        // レポートの更新処理から開始
        log("データ保存（チェックアウト）送信開始");
        // Results from updateCheckOut: 0 means sent, so the saved resend entry is dropped. 3 (no
        // location) and 10 (status 500 with code 1) drop it and keep the user on the screen. 2, 4,
        // 5, 6 and 7 (no network, timeouts used up, no address, unreadable reply, empty data) ask
        // the user about resending. 12 (maintenance) logs out. Any other value, such as 9, drops
        // the entry and logs out.
        int result = updateCheckOut();
        switch (result) {
            case 0:
                removeLastResendOperation();
                return true;
            case 3:
                checkOutResult = RESEND_TYPE_PHOTO;
                shouldCancelOperation = true;
                removeLastResendOperation();
                return true;
            case 4:
            case 6:
            case 2:
            case 7:
            case 5:
                break;
            case 14:
                checkOutResult = RESEND_TYPE_CHECK_OUT;
                return true;
            case 10:
                checkOutResult = RESEND_TYPE_PHOTO;
                shouldCancelOperation = true;
                removeLastResendOperation();
                return true;
            case 12:
                checkOutResult = 3;
                return false;
            default:
                checkOutResult = RESEND_TYPE_PHOTO;
                removeLastResendOperation();
                return false;
        }
        // The worker blocks here, checking once per second until the UI-thread dialog clears the
        // flag.
        isConfirmingResend = true;
        callUIHandler(MESSAGE_RESEND_CHECK_OUT, null);
        // ボタンが押されるまで待つ
        while (isConfirmingResend) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // logoutしてfalse返す
                setAlertMessage(getString(R.string.communication_error_logout));
                return false;
            }
        }
        return true;
    }

    private int updateCheckOut()
    {
        // 送信データの作成
        CRMRegisterObject obj = new CRMRegisterObject();
        obj.setWebServiceKey("ws_update_report");
        // デバイスから位置情報を取得
        Location currentLocation = getCurrentLocation();
        // The current fix is tried first, then the last known one. With neither, the request is
        // still saved, and case 3 in uploadCheckOut removes that saved entry again.
        if (currentLocation == null) {
            // 最後に取得した位置情報を使用
            currentLocation = getLastKnownLocation();
            if (currentLocation == null) {
                setAlertMessage(getString(R.string.communication_error_location));
                saveResendOperation(obj);
                return 3;
            }
        }
        // location（緯度、経度）からaddress（住所）を取得
        String currentAddressString = CRMGMapManager.getCurrentAddress(currentLocation);
        // This one instant gives both the finished_at_modified string and the request's register
        // date.
        Date currentUTCDate = new Date();
        String startTimeLocalString = (String)editReportData.get("StartOperationExecutedAt");
        String currentLocalDateString = CRMDateTimeUtil.getDateTimeString(currentUTCDate);
        // Customers without a UUID are sent as an empty string, so the UUID list keeps one element
        // per customer.
        List<Map<String, ?>> customerList = (List<Map<String, ?>>)editReportData.get("Customers");
        List<String> customerUUIDList = new ArrayList<>();
        for (Map<String, ?> m: Util.nullToEmptyTypeList(customerList)) {
            String uuid = Util.nullToBlank((String)m.get("CustomerUUID"));
            customerUUIDList.add(uuid);
        }
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("report_uuid", editReportData.get("ReportUUID"));
        // Numeric values are read through Number, so any numeric type works: a stored 3.0 is sent
        // as "3". A missing value throws.
        requestParams.put("report_type", String.valueOf(((Number)editReportData.get("ReportTypeId")).intValue()));
        requestParams.put("customer_branch_uuid", editReportData.get("CustomerBranchUUID"));
        requestParams.put("started_at_modified", startTimeLocalString);
        requestParams.put("finished_at_modified", currentLocalDateString);
        requestParams.put("address", editReportData.get("Address"));
        requestParams.put("comment", Util.nullToBlank(commentEditText.getText().toString()));
        requestParams.put("todo", Util.nullToBlank(toDoEditText.getText().toString()));
        requestParams.put("address_change_flag", "0");
        requestParams.put("report_customer_uuid[]", customerUUIDList);
        requestParams.put("todo_completed_flag", String.valueOf(((Number)editReportData.get("ToDoCompletedFlag")).intValue()));
        // Custom item parameters are added last, so they replace any same-named key set above.
        requestParams.putAll(createCustomItemServerParams(customItemLayout));
        obj.setRequestParams(requestParams);
        obj.setRegisterUTCDate(currentUTCDate);
        obj.setRegisterTimeZone(CRMDateTimeUtil.getCurrentTimeZoneString());
        obj.setRegisterOperationName(getString(R.string.operation_type_name_update_check_out));
        obj.setRegisterLocation(currentLocation);
        obj.setRegisterAddress(currentAddressString);
        obj.setRegisterActionName(selectedReportTypeName);
        obj.setRegisterCustomerCompanyName(selectedCustomerCompanyName);
        obj.setRegisterCustomerBranchName(selectedCustomerBranchName);
        // 送信データの保存
        saveResendOperation(obj);

        if (currentAddressString == null || currentAddressString.length() == 0) {
            // 住所が取得できない場合は送信しない
            return 5;
        }
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }
        // 更新処理の送信
        CRMJSONObject jsonObject = connectServer(obj);
        // An HTTP 503 ends at once with a logout message and is not retried.
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        // タイムアウトの場合のみ指定回数だけリトライする
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // connection_retry_countからリトライ回数を取得
            int retryMaxCount = getResources().getInteger(R.integer.connection_retry_count);
            int retryCount = 0;
            // リトライする
            while (jsonObject.getError() != null
                    && jsonObject.getError().getClass() == SocketTimeoutException.class
                    && retryCount < retryMaxCount) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                jsonObject = connectServer(obj);
            }
            // リトライ回数の上限に達した場合
            if (jsonObject.getError() != null
                    && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }
        // 応答の解析に失敗した場合
        if (jsonObject.getError() != null
                && (jsonObject.getError().getClass() == JsonSyntaxException.class
                || jsonObject.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }
        // その他例外発生時
        if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // ステータスがOK以外の場合
        if (jsonObject.getStatus() != 100) {
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) {
                return 10;
            }
            return 9;
        }
        // 返り値が空の場合NG
        if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
            return 7;
        }
        return 0;
    }

    private boolean updateResendData()
    {
        CRMRegisterObject obj = getResendOperation(selectedResendID);
        if (obj == null) {
            return false;
        }
        Map<String, ?> requestParams = obj.getRequestParams();
        HashMap<String, Object> newRequestParams = new HashMap<>(requestParams);
        newRequestParams.put("report_comment", Util.nullToBlank(commentEditText.getText().toString()));
        newRequestParams.put("report_todo", Util.nullToBlank(toDoEditText.getText().toString()));
        newRequestParams.putAll(createCustomItemServerParams(customItemLayout));
        obj.setRequestParams(newRequestParams);
        replaceResendOperation(selectedResendID, obj);
        return true;
    }

    private boolean uploadPhotos()
    {
        // checkOutResult 2 means the report was not sent or was cancelled, so no photo requests
        // are built.
        if (checkOutResult == RESEND_TYPE_PHOTO) {
            return true;
        }
        // 今回登録されたレポートのUUIDを取得
        String reportUUID =
                CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null);
        // With no photos picked, only the check-in status is cleared and the report UUID is
        // recorded as the last one.
        if (selectedPhotos == null || selectedPhotos.size() == 0) {
            CRMSystemPropertyUtil.clearCheckInStatus();
            CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_LAST_REPORT_UUID", reportUUID).apply();
            return true;
        }
        List<CRMRegisterObject> resendObjectsCopy = new ArrayList<>();
        // One ws_upload_report_picture request per picked photo, carrying its photo and thumbnail
        // file entries and linked to parentResendID. Every request is stored before the first
        // upload, so any that do not go out stay queued.
        for (List<Map<String, ?>> photoPathObjects: selectedPhotos) {
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("report_uuid", reportUUID);
            CRMRegisterObject photoObj = new CRMRegisterObject();
            photoObj.setParentResendID(parentResendID);
            photoObj.setWebServiceKey("ws_upload_report_picture");
            photoObj.setRequestParams(requestParams);
            photoObj.setUploadFiles(photoPathObjects);
            photoObj.setRegisterUTCDate(reportRegisterObj.getRegisterUTCDate());
            photoObj.setRegisterTimeZone(reportRegisterObj.getRegisterTimeZone());
            photoObj.setRegisterOperationName(getString(R.string.operation_type_name_photo));
            photoObj.setRegisterLocation(reportRegisterObj.getRegisterLocation());
            photoObj.setRegisterAddress(reportRegisterObj.getRegisterAddress());
            photoObj.setRegisterCustomerCompanyName(reportRegisterObj.getRegisterCustomerCompanyName());
            photoObj.setRegisterCustomerBranchName(reportRegisterObj.getRegisterCustomerBranchName());
            resendObjectsCopy.add(photoObj);
            // 写真の送信データの保存
            saveResendOperation(photoObj);
        }
        CRMSystemPropertyUtil.clearCheckInStatus();
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_LAST_REPORT_UUID", reportUUID).apply();
        // checkOutResult 1 stops after storing the requests, and 3 returns false; in both cases
        // nothing is uploaded.
        if (checkOutResult == RESEND_TYPE_CHECK_OUT) {
            return true;
        }
        else if (checkOutResult == 3) {
            return false;
        }
        // 写真の送信
        ListIterator<CRMRegisterObject> iterator = resendObjectsCopy.listIterator();
        while (iterator.hasNext()) {
            log("写真送信開始：" + (iterator.nextIndex() + 1) + "件目");
            // photoObj must be assigned before sendPhotos, which uploads whatever this field
            // holds.
            photoObj = iterator.next();
            int result = sendPhotos();
            // 0 drops the sent request. 2, 4, 6, 7 and 10 keep it and ask the user. 12 stops with
            // the maintenance logout. Any other result drops the request and stops.
            switch (result) {
                case 0:
                    removeResendOperation(photoObj.getResendID());
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 10:
                    shouldConfirmResend = true;
                    break;
                case 12:
                    return false;
                default:
                    removeResendOperation(photoObj.getResendID());
                    return false;
            }
            // Pauses the loop like uploadCheckOut does. previousIndex right after next() is the
            // index of the photo just sent, so the first photo reports 0.
            if (shouldConfirmResend) {
                isConfirmingPhotoResend = true;
                callUIHandler(MESSAGE_RESEND_PHOTO, iterator.previousIndex());
                // ボタンが押されるまで待つ
                while (isConfirmingPhotoResend) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // logoutしてfalse返す
                        setAlertMessage(getString(R.string.communication_error_logout));
                        return false;
                    }
                }
                shouldConfirmResend = false;
            }
        }
        return true;
    }

    /**
     * Uses the same result ladder as updateCheckOut, but sends a multipart upload of photoObj and
     * skips the location and address checks.
     */
    private int sendPhotos()
    {
        // ネットワークチェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return 2;
        }
        // 写真の送信
        CRMJSONObject jsonObject = connectServerForFileUpload(photoObj);
        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }
        // タイムアウトの場合のみ指定回数だけリトライする
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            // connection_retry_countからリトライ回数を取得
            int retryMaxCount = getResources().getInteger(R.integer.connection_retry_count);
            int retryCount = 0;
            // リトライする
            while (jsonObject.getError() != null
                    && jsonObject.getError().getClass() == SocketTimeoutException.class
                    && retryCount < retryMaxCount) {
                retryCount++;
                log(String.format(Locale.JAPANESE, "retry:%d", retryCount));
                jsonObject = connectServerForFileUpload(photoObj);
            }
            // リトライ回数の上限に達した場合
            if (jsonObject.getError() != null
                    && jsonObject.getError().getClass() == SocketTimeoutException.class) {
                return 4;
            }
        }
        // 応答の解析に失敗した場合
        if (jsonObject.getError() != null
                && (jsonObject.getError().getClass() == JsonSyntaxException.class
                || jsonObject.getError().getClass() == IllegalStateException.class)) {
            return 6;
        }
        // その他例外発生時
        if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        }
        // ステータスがOK以外の場合
        if (jsonObject.getStatus() != 100) {
            setAlertMessage(jsonObject.getMsg());
            if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) {
                return 10;
            }
            return 9;
        }
        // 返り値が空の場合NG
        if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
            return 7;
        }
        return 0;
    }

    private void setReportPhotos()
    {
        // Both branches stop at the five slots. Resend mode decodes each stored thumbnail (element
        // 1) locally; otherwise one LoadThumbnailTask per server picture downloads them in
        // parallel.
        if (isResendData) {
            // 再送データの写真を表示
            for (int i = 0; i < Util.nullToEmptyTypeList(editPhotoData).size(); i++) {
                if (i >= photoImageViews.length) {
                    break;
                }
                List<Map<String, ?>> photoData = editPhotoData.get(i);
                photoImageViews[i].setImageBitmap(getBitmapFromPhotoData(photoData.get(1)));
            }
        }
        else {
            // 画像の設定
            List<Map<String, ?>> reportPictures = (List<Map<String, ?>>)editReportData.get("Pictures");
            for (int i = 0; i < Util.nullToEmptyTypeList(reportPictures).size(); i++) {
                if (i >= photoImageViews.length) {
                    break;
                }
                Map<String, ?> picture = reportPictures.get(i);
                String uuid = (String)picture.get("PictureUUID");
                LoadThumbnailTask task = new LoadThumbnailTask(this, uuid, i);
                task.execute();
            }
        }
    }

    private void setReportBusinessCards()
    {
        // In resend mode this returns before the list is created, so businessCardPreviewInfoList
        // stays null.
        if (isResendData) {
            // 再送データの場合は名刺を表示しない
            return;
        }
        // 名刺プレビュー情報リストの初期化
        businessCardPreviewInfoList = new ArrayList<>();
        List<Map<String, ?>> reportBusinessCards = (List<Map<String, ?>>)editReportData.get("BusinessCard");
        if (reportBusinessCards == null || reportBusinessCards.size() == 0) {
            return;
        }
        CRMBusinessCardUtil businessCardUtil = new CRMBusinessCardUtil();
        // 名刺処理
        ListIterator<Map<String, ?>> iterator = reportBusinessCards.listIterator();
        while (iterator.hasNext()) {
            // 表示可能画像枚数を超えた場合は処理を中断
            if (iterator.nextIndex() >= businessCardImageViews.length) {
                break;
            }
            // 名刺プレビュー情報の設定
            CRMBusinessCardPreviewInfo info = new CRMBusinessCardPreviewInfo();
            // nextIndex is read before next(), so idx is the position of the card handled in this
            // pass.
            int idx = iterator.nextIndex();
            Map<String, ?> businessCard = iterator.next();
            Map<String, ?> businessCardFrontPicture = (Map<String, ?>)businessCard.get("FrontPicture");
            // 名刺データの取得
            String businessCardFrontUUID = null;
            // An empty picture map or a blank UUID gives a null UUID. The preview entry is added
            // either way, which keeps list positions matched to the slots.
            if (businessCardFrontPicture.size() != 0) {
                businessCardFrontUUID = (String)businessCardFrontPicture.get("PictureUUID");
                if (Util.nullToBlank(businessCardFrontUUID).length() == 0) {
                    businessCardFrontUUID = null;
                }
            }
            info.setFrontPictureUUID(businessCardFrontUUID);
            Map<String, ?> businessCardBackPicture = (Map<String, ?>)businessCard.get("BackPicture");
            String businessCardBackUUID = null;
            if (businessCardBackPicture.size() != 0) {
                businessCardBackUUID = (String)businessCardBackPicture.get("PictureUUID");
                if (Util.nullToBlank(businessCardBackUUID).length() == 0) {
                    businessCardBackUUID = null;
                }
            }
            info.setBackPictureUUID(businessCardBackUUID);
            // プレビューリストに追加
            businessCardPreviewInfoList.add(info);
            // 表画像を表示
            if (businessCardFrontUUID != null) {
                businessCardUtil.getBusinessCardImage(this, businessCardImageViews[idx], businessCardProgressBars[idx], businessCardFrontUUID);
            }
        }
    }

    private void setCheckOutButtonText()
    {
        // The save button shows the system label lbl_cmn_save, fitted to the button by
        // Util.setFitButtonText.
        Util.setFitButtonText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_save"), checkOutButton);
    }
}
