/*
 * Captures both faces of a business card with the system camera and hands the chosen images back
 * to the calling screen. launchCamera inserts an empty MediaStore row for the current face and
 * passes it to the camera. onActivityResult then runs SaveBusinessCardTask, which replaces that
 * full-size capture with an 800-pixel copy plus a perspective-corrected, enhanced copy made by the
 * ScanClip library, and renderBusinessCardImage shows one of them. shootingMode decides which
 * face's URI fields and optimization mode every handler reads and writes, and all of this state is
 * saved across recreation. Back deletes each stored image, while Done keeps one variant per face
 * and deletes the other.
 */
package com.jalnovan.android.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.jalnovan.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import jp.calvavo.library.scanclip.android.ScanClip;
import jp.calvavo.library.scanclip.android.ScanClipException;
import jp.calvavo.library.scanclip.android.ScanClipFactory;
import jp.calvavo.library.scanclip.android.ScanClipImage;

public class CRMBusinessCardCaptureActivity extends BaseActivity {

    /**
     * True from initUI until the camera is first opened; it is saved in the instance state so a
     * recreated activity does not open the camera again from onResume.
     */
    private boolean isFirstLaunch;
    /**
     * MediaStore URI of the front image: first the empty row the camera writes the full-size photo
     * into, then, after SaveBusinessCardTask, the 800-pixel copy that replaces it.
     */
    private Uri capturedPhotoUri;
    /**
     * MediaStore URI of the enhanced front copy written by SaveBusinessCardTask; while it is null,
     * display and Done fall back to capturedPhotoUri.
     */
    private Uri capturedPhotoOptUri;
    /**
     * Back-face counterpart of capturedPhotoUri, written by launchCamera and SaveBusinessCardTask
     * only while shootingMode is BACK.
     */
    private Uri capturedPhotoBackUri;
    /**
     * Back-face counterpart of capturedPhotoOptUri.
     */
    private Uri capturedPhotoBackOptUri;

    private ImageView businessCardImage;
    private Button switchOptModesButton;
    private Button switchFacesButton;

    /**
     * The face of the card that the capture, display, retake and optimization handlers currently
     * act on.
     */
    private enum ShootingMode {
        TOP,
        BACK,
    }

    /**
     * Whether a face shows its plain resized image or the enhanced copy.
     */
    private enum OptimizationMode {
        ORIGINAL,
        OPTIMIZED
    }
    private ShootingMode shootingMode;
    /**
     * Front and back choices start as OPTIMIZED in initUI and are toggled independently by
     * onSwitchOptimizationButtonClicked.
     */
    private OptimizationMode optimizationMode;
    private OptimizationMode optimizationModeBack;

    /**
     * Result extras set by onDoneButtonClicked: the front face gets both an image ID and a URI,
     * the back face only a URI.
     */
    public final static String EXTRA_KEY_TOP_PICTURE_ID = "EXTRA_KEY_TOP_PICTURE_ID";
    public final static String EXTRA_KEY_TOP_PICTURE_URI = "EXTRA_KEY_TOP_PICTURE_URI";
    public final static String EXTRA_KEY_BACK_PICTURE_URI = "EXTRA_KEY_BACK_PICTURE_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera permission is checked first and the photo permission only after it is
        // granted; a refusal of either shows an alert message. When both are granted and
        // isFirstLaunch is still true, the camera opens once, so later resumes, such as returning
        // from the camera app, do not reopen it.
        handleCameraPermission(new RequestCameraPermissionResult() {
            @Override
            public void onPermissionGranted() {
                handlePhotoPermission(new RequestPhotoPermissionResult() {
                    @Override
                    public void onPermissionGranted() {
                        if(isFirstLaunch) {
                            isFirstLaunch = false;
                            launchCamera(); // カメラを立ち上げる
                        }
                    }

                    @Override
                    public void onNoPermission() {
                        showAlertMessageToFinish(R.string.photo_gallery_error_failed_to_get_permission);
                    }
                });
            }

            @Override
            public void onNoPermission() {
                showAlertMessageToFinish(R.string.check_out_error_failed_to_get_permission);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancelling deletes every image this screen created, original and enhanced, for both faces,
     * before returning RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        // 表裏の画像を捨てる
        if(capturedPhotoUri!=null) {
            getContentResolver().delete(capturedPhotoUri, null, null);
            capturedPhotoUri = null;
        }
        if(capturedPhotoOptUri!=null) {
            getContentResolver().delete(capturedPhotoOptUri, null, null);
            capturedPhotoOptUri = null;
        }
        if(capturedPhotoBackUri!=null) {
            getContentResolver().delete(capturedPhotoBackUri, null, null);
            capturedPhotoBackUri = null;
        }
        if(capturedPhotoBackOptUri!=null) {
            getContentResolver().delete(capturedPhotoBackOptUri, null, null);
            capturedPhotoBackOptUri = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Keeps the URIs, modes and first-launch flag across recreation, for example when the activity
     * is destroyed while the camera app is in front, so onActivityResult can still find the row
     * the camera wrote to. The enums are stored as Serializable values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedPhotoUri", capturedPhotoUri);
        outState.putParcelable("capturedPhotoOptUri", capturedPhotoOptUri);
        outState.putParcelable("capturedPhotoBackUri", capturedPhotoBackUri);
        outState.putParcelable("capturedPhotoBackOptUri", capturedPhotoBackOptUri);
        outState.putSerializable("shootingMode", shootingMode);
        outState.putSerializable("optimizationMode", optimizationMode);
        outState.putSerializable("optimizationModeBack", optimizationModeBack);
        outState.putBoolean("isFirstLaunch", isFirstLaunch);
    }

    /**
     * Android calls this after onStart and before onResume, so the restored isFirstLaunch is in
     * place before the permission flow in onResume checks it. Mode fields are overwritten only
     * when a value was stored, otherwise the initUI defaults remain; the boolean falls back to its
     * current value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        capturedPhotoUri = savedInstanceState.getParcelable("capturedPhotoUri");
        capturedPhotoOptUri = savedInstanceState.getParcelable("capturedPhotoOptUri");
        capturedPhotoBackUri = savedInstanceState.getParcelable("capturedPhotoBackUri");
        capturedPhotoBackOptUri = savedInstanceState.getParcelable("capturedPhotoBackOptUri");
        if(savedInstanceState.getSerializable("shootingMode") != null) {
            shootingMode = (ShootingMode) savedInstanceState.getSerializable("shootingMode");
        }
        if(savedInstanceState.getSerializable("optimizationMode") != null) {
            optimizationMode = (OptimizationMode) savedInstanceState.getSerializable("optimizationMode");
        }
        if(savedInstanceState.getSerializable("optimizationModeBack") != null) {
            optimizationModeBack = (OptimizationMode) savedInstanceState.getSerializable("optimizationModeBack");
        }
        isFirstLaunch = savedInstanceState.getBoolean("isFirstLaunch", isFirstLaunch);
    }

    /**
     * The action bar's left button takes the same path as the system back key, deleting all images
     * and cancelling.
     */
    @Override
    protected void setActionBarLeftButton() {
        ImageButton backBtn = findViewById(R.id.common_action_bar_button_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @ Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_common_business_card_capture);
        businessCardImage = findViewById(R.id.business_card_image);
        switchOptModesButton = findViewById(R.id.business_card_button_switch_opt_modes);
        switchFacesButton = findViewById(R.id.business_card_button_switch_faces);

        // アクションバーのタイトルを設定
        setActionBarTitle(getString(R.string.common_activity_business_card_capture_title_top));

        // Initial state: the front face comes first, both faces default to the enhanced image, and
        // the camera has not been opened yet. onRestoreInstanceState may overwrite these values
        // afterwards.
        isFirstLaunch = true;
        shootingMode = ShootingMode.TOP;
        switchFacesButton.setText(R.string.common_activity_business_card_capture_button_switch_back_shoot);
        optimizationMode = OptimizationMode.OPTIMIZED;
        optimizationModeBack = OptimizationMode.OPTIMIZED;
        switchOptModesButton.setText(R.string.common_activity_business_card_capture_button_restore);

        shouldCancelBackgroundService = true;
        shouldSkipVersionCheck = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one launchCamera uses. On success SaveBusinessCardTask
        // post-processes the face named by shootingMode; on cancel the empty row inserted for that
        // face is deleted.
        if(requestCode == 10) {
            if(resultCode == RESULT_OK) {
                // 撮影に成功したらスキャンを実行(Bitmapのリサイズを行う)
                saveBusinessCardTask = new SaveBusinessCardTask(this); saveBusinessCardTask.execute();
            } else  {
                // キャンセルで終了した場合、該当の画像を削除
                if(shootingMode == ShootingMode.TOP) {
                    getContentResolver().delete(capturedPhotoUri, null, null);
                    capturedPhotoUri = null;
                } else {
                    getContentResolver().delete(capturedPhotoBackUri, null, null);
                    capturedPhotoBackUri = null;
                }
                // 表裏ともにまだ画像が無い場合は処理を終了
                if(capturedPhotoUri== null && capturedPhotoBackUri== null) {
                    // Reached when the very first shot is cancelled: neither face has an image, so
                    // the screen closes as cancelled.
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // 画像のある面に戻して再表示
                    shootingMode = (capturedPhotoUri != null) ? ShootingMode.TOP : ShootingMode.BACK;
                    // Example: with the front done, switching to the back and cancelling deletes
                    // only the back row, shootingMode returns to TOP and the front is drawn again.
                    renderBusinessCardImage();
                }
            }
        }
    }

    /**
     * Handles the storage pair request under code 1 and the camera request under code 2. On
     * denial, an explanation dialog appears only when Android reports that a rationale should be
     * shown; OK repeats the same request and Cancel just dismisses. In every case the matching
     * checked flag is set afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Both storage permissions granted: the camera opens for the first launch,
                    // guarded by isFirstLaunch in the same way as the onResume path.
                    if(this.isFirstLaunch) {
                        this.isFirstLaunch = false;
                        launchCamera(); // カメラを立ち上げる
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.alert_confirm_read_external_storage_permission));
                    builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Repeats the request for the same two permissions with code 1, so the
                            // answer comes back to this method.
                            ActivityCompat.requestPermissions(CRMBusinessCardCaptureActivity.this, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });

                    builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                this.hasPhotoPermissionChecked = true;
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.alert_confirm_camera_permission));
                    builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(CRMBusinessCardCaptureActivity.this, new String[]{
                                            Manifest.permission.CAMERA},
                                    2);
                        }
                    });

                    builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                this.hasCameraPermissionChecked = true;
                break;
        }
    }

    /**
     * Toggles the mode of the face on screen only, then redraws; the other face keeps its own
     * mode.
     */
    public void onSwitchOptimizationButtonClicked(View view) {
        if(shootingMode == ShootingMode.TOP) {
            if(optimizationMode==OptimizationMode.ORIGINAL) {
                optimizationMode = OptimizationMode.OPTIMIZED;
            } else {
                optimizationMode = OptimizationMode.ORIGINAL;
            }
        } else {
            if(optimizationModeBack==OptimizationMode.ORIGINAL) {
                optimizationModeBack = OptimizationMode.OPTIMIZED;
            } else {
                optimizationModeBack = OptimizationMode.ORIGINAL;
            }
        }
        renderBusinessCardImage();
    }

    /**
     * Deletes both the resized and the enhanced image of the current face and shoots it again,
     * leaving the other face untouched. If that shot is cancelled, onActivityResult removes the
     * new empty row and falls back to the other face or closes.
     */
    public void onRetakeButtonClicked(View view){
        if(shootingMode == ShootingMode.TOP) {
            if(capturedPhotoUri!=null) {
                getContentResolver().delete(capturedPhotoUri, null, null);
                capturedPhotoUri = null;
            }
            if(capturedPhotoOptUri!=null) {
                getContentResolver().delete(capturedPhotoOptUri, null, null);
                capturedPhotoOptUri = null;
            }
        } else {
            if(capturedPhotoBackUri!=null) {
                getContentResolver().delete(capturedPhotoBackUri, null, null);
                capturedPhotoBackUri = null;
            }
            if(capturedPhotoBackOptUri!=null) {
                getContentResolver().delete(capturedPhotoBackOptUri, null, null);
                capturedPhotoBackOptUri = null;
            }
        }
        launchCamera();
    }
    /**
     * When both faces have images, only the display switches. If only the current face has an
     * image, the mode flips and the camera shoots the opposite face. If the current face has none,
     * the camera reshoots the current face without switching. Example: on TOP with just the front
     * captured, the back is shot next.
     */
    public void onSwitchFaceButtonClicked(View view){
        if(shootingMode == ShootingMode.TOP) {
            if(capturedPhotoUri!=null && capturedPhotoBackUri!=null) {
                shootingMode = ShootingMode.BACK;
                renderBusinessCardImage();
            } else if (capturedPhotoUri!=null) {
                shootingMode = ShootingMode.BACK;
                launchCamera();
            } else {
                launchCamera();
            }
        } else {
            if(capturedPhotoUri!=null && capturedPhotoBackUri!=null) {
                shootingMode = ShootingMode.TOP;
                renderBusinessCardImage();
            } else if (capturedPhotoBackUri!=null) {
                shootingMode = ShootingMode.TOP;
                launchCamera();
            } else {
                launchCamera();
            }
        }

    }

    /**
     * For each face the chosen variant goes into the result and the other is deleted; a face with
     * no enhanced copy returns its original. Example: a front in OPTIMIZED with both URIs set
     * returns capturedPhotoOptUri and deletes capturedPhotoUri, while a back that was never shot
     * returns a null URI.
     */
    public void onDoneButtonClicked(View view) {
        Intent intent = new Intent();
        // TOP (a face without an optimized image hands on its original)
        if(optimizationMode==OptimizationMode.ORIGINAL || capturedPhotoOptUri==null) {
            intent.putExtra(EXTRA_KEY_TOP_PICTURE_ID, Util.getImageID(capturedPhotoUri, this));
            intent.putExtra(EXTRA_KEY_TOP_PICTURE_URI, capturedPhotoUri);
            if(capturedPhotoOptUri!=null) {getContentResolver().delete(capturedPhotoOptUri, null, null);}
        } else {
            intent.putExtra(EXTRA_KEY_TOP_PICTURE_ID, Util.getImageID(capturedPhotoOptUri, this));
            intent.putExtra(EXTRA_KEY_TOP_PICTURE_URI, capturedPhotoOptUri);
            if(capturedPhotoUri!=null) {getContentResolver().delete(capturedPhotoUri, null, null);}
        }
        // BACK
        if(optimizationModeBack==OptimizationMode.ORIGINAL || capturedPhotoBackOptUri==null) {
            intent.putExtra(EXTRA_KEY_BACK_PICTURE_URI, capturedPhotoBackUri);
            if(capturedPhotoBackOptUri!=null) {getContentResolver().delete(capturedPhotoBackOptUri, null, null);}
        } else {
            intent.putExtra(EXTRA_KEY_BACK_PICTURE_URI, capturedPhotoBackOptUri);
            if(capturedPhotoBackUri!=null) {getContentResolver().delete(capturedPhotoBackUri, null, null);}
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    // 　カメラを起動
    private void launchCamera()  {
        // 撮影画像の保存先をMediaStoreに作成してカメラを立ち上げる
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The JPEG row is created before the camera starts and its URI is passed as EXTRA_OUTPUT,
        // so the camera writes the full-size photo straight into MediaStore. The current face's
        // URI field points at that row from here on, even if the camera is later cancelled.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN,System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED,System.currentTimeMillis());

        if(shootingMode == ShootingMode.TOP) {
            capturedPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
        } else {
            capturedPhotoBackUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoBackUri);
        }

        // The result comes back to onActivityResult under request code 10.
        startActivityForResult(intent, 10);
    }

    // ViewのBusinessCardViewに名刺画像を表示する
    private void renderBusinessCardImage() {
        // Picks the face by shootingMode, then the enhanced copy unless the mode is ORIGINAL or no
        // copy exists, the same choice onDoneButtonClicked makes. Bitmaps are decoded with
        // MediaStore.Images.Media.getBitmap below API 28 and with ImageDecoder, which exists from
        // API 28, otherwise.
        try {
            if(shootingMode == ShootingMode.TOP) {
                setActionBarTitle(getString(R.string.common_activity_business_card_capture_title_top));
                // A face without an optimized image (the engine made none) shows its original.
                if(optimizationMode == OptimizationMode.ORIGINAL || capturedPhotoOptUri == null) {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT < 28) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), capturedPhotoUri);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), capturedPhotoUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    businessCardImage.setImageBitmap(bitmap);
                    // The optimization button label follows the image shown: the optimize text
                    // while the original is visible, the restore text while the enhanced copy is
                    // visible.
                    switchOptModesButton.setText(R.string.common_activity_business_card_capture_button_optimize);
                } else {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT < 28) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), capturedPhotoOptUri);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), capturedPhotoOptUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    businessCardImage.setImageBitmap(bitmap);
                    switchOptModesButton.setText(R.string.common_activity_business_card_capture_button_restore);
                }
                // The face-switch label uses the shoot text when the other face has no image yet,
                // matching onSwitchFaceButtonClicked, which opens the camera in that case.
                if(this.capturedPhotoBackUri==null) {
                    switchFacesButton.setText(R.string.common_activity_business_card_capture_button_switch_back_shoot);
                } else {
                    switchFacesButton.setText(R.string.common_activity_business_card_capture_button_switch_back);
                }

            } else {
                setActionBarTitle(getString(R.string.common_activity_business_card_capture_title_back));
                if(optimizationModeBack == OptimizationMode.ORIGINAL || capturedPhotoBackOptUri == null) {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT < 28) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), capturedPhotoBackUri);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), capturedPhotoBackUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    businessCardImage.setImageBitmap(bitmap);
                    switchOptModesButton.setText(R.string.common_activity_business_card_capture_button_optimize);
                } else {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT < 28) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), capturedPhotoBackOptUri);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), capturedPhotoBackOptUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    businessCardImage.setImageBitmap(bitmap);
                    switchOptModesButton.setText(R.string.common_activity_business_card_capture_button_restore);
                }
                if(this.capturedPhotoUri==null) {
                    switchFacesButton.setText(R.string.common_activity_business_card_capture_button_switch_top_shoot);
                } else {
                    switchFacesButton.setText(R.string.common_activity_business_card_capture_button_switch_top);
                }
            }
        } catch (Exception e) {
            // Any decoding or URI failure is only logged; the image view keeps the bitmap it had
            // before.
            log("*** 名刺画像表示失敗:" + e.getLocalizedMessage());
        }
    }

    // 名刺スキャンを行う非同期タスク
    private static class SaveBusinessCardTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so the running task does not keep a finished activity from being collected.
         */
        private final WeakReference<CRMBusinessCardCaptureActivity> activity;

        public SaveBusinessCardTask(CRMBusinessCardCaptureActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // showProgress runs on the main thread before doInBackground starts.
            this.activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Reads and writes the activity's URI fields from the worker thread; only the face
            // named by shootingMode is processed, because the two blocks test opposite values.
            CRMBusinessCardCaptureActivity activity = this.activity.get();
            Uri photoUri;
            if(activity.shootingMode==ShootingMode.TOP) {
                photoUri = activity.capturedPhotoUri;
                // Both bitmaps are built from the full-size capture before anything is written.
                // Each is then stored as a new MediaStore image, the field is repointed to the
                // resized copy, and the full-size row is deleted.
                try {
                    // オリジナル画像のリサイズ
                    Bitmap resizedBitmap = loadBitmap(photoUri,false);

                    // 画像補正
                    Bitmap optimizedBitmap = loadBitmap(photoUri,true);

                    // Bitmapをファイルストレージに保存する
                    activity.capturedPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), resizedBitmap,Util.createPhotoName(),""));
                    activity.capturedPhotoOptUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), optimizedBitmap,Util.createPhotoName(),""));

                    // キャプチャ画像（縮尺率が100%の元画像）を削除
                    activity.getContentResolver().delete(photoUri, null,null);
                } catch (Exception e){
                    activity.log("*** 表面画像作成失敗:" + e.getLocalizedMessage());
                    // On failure the full-size capture is still removed, and the field no longer
                    // points at it.
                    if(photoUri!=null) {
                        activity.getContentResolver().delete(photoUri, null, null);
                        // The field is cleared only if it still holds the capture; if the resized
                        // copy was already stored, the field points at that copy and is kept.
                        if(photoUri.equals(activity.capturedPhotoUri)) {
                            activity.capturedPhotoUri = null;
                        }
                    }
                }
            }
            if(activity.shootingMode==ShootingMode.BACK) {
                photoUri = activity.capturedPhotoBackUri;
                try {
                    // オリジナル画像のリサイズ
                    Bitmap resizedBitmap = loadBitmap(photoUri,false);

                    // 画像補正
                    Bitmap optimizedBitmap = loadBitmap(photoUri,true);


                    // Bitmapをファイルストレージに保存する
                    activity.capturedPhotoBackUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), resizedBitmap,Util.createPhotoName(),""));
                    activity.capturedPhotoBackOptUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), optimizedBitmap,Util.createPhotoName(),""));

                    // キャプチャ画像（縮尺率が100%の元画像）を削除
                    activity.getContentResolver().delete(photoUri, null,null);
                } catch (Exception e){
                    // Same recovery as for the front face, applied to capturedPhotoBackUri.
                    activity.log("*** 裏面画像作成失敗:" + e.getLocalizedMessage());
                    if(photoUri!=null) {
                        activity.getContentResolver().delete(photoUri, null, null);
                        if(photoUri.equals(activity.capturedPhotoBackUri)) {
                            activity.capturedPhotoBackUri = null;
                        }
                    }
                }
            }

            // The result is always true; onPostExecute redraws and hides the progress in every
            // case.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            this.activity.get().renderBusinessCardImage(); // 画像を表示
            this.activity.get().hideProgress();
        }

        /**
         * Produces a bitmap whose longer side is 800 pixels, rotated by the angle
         * Util.getImageRotation reports for the URI. When optimized is true, the source is the
         * enhanced output of getOptimizedBitmap instead of the decoded capture. Returns null after
         * logging if any step throws.
         */
        private Bitmap loadBitmap(Uri uri, boolean optimized) {
            CRMBusinessCardCaptureActivity activity = this.activity.get();
            Bitmap originalBitmap = null;
            try {
                if(optimized) {
                    originalBitmap = getOptimizedBitmap(uri, activity);
                    int rotation = Util.getImageRotation(uri, activity);
                    Matrix matrix = new Matrix();
                    // The enhanced image has already been cropped, so this rescales it back up: a
                    // 700x400 crop gives scale 800/700, about 1.14, and ends at 800x457.
                    float scale = 800f / Math.max(originalBitmap.getHeight(), originalBitmap.getWidth());
                    matrix.postScale(scale, scale);
                    if (rotation != 0) {
                        matrix.postRotate(rotation);
                    }
                    return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
                } else {
                    if (Build.VERSION.SDK_INT < 28) {
                        originalBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), uri);
                        originalBitmap = ImageDecoder.decodeBitmap(source);
                    }
                    int rotation = Util.getImageRotation(uri, activity);
                    Matrix matrix = new Matrix();
                    // Example: a 4032x3024 capture gives scale 800/4032, about 0.198, so 800x600;
                    // with a rotation of 90 the result is 600x800. Scaling comes first, then
                    // rotation, and createBitmap applies the combined matrix.
                    float scale = 800f / Math.max(originalBitmap.getHeight(), originalBitmap.getWidth());
                    matrix.postScale(scale, scale);
                    if (rotation != 0) {
                        matrix.postRotate(rotation);
                    }
                    return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
                }
            } catch (Exception e) {
                activity.log("*** Bitmap取得失敗:" + e.getLocalizedMessage());
            }
            return null;
        }

        /**
         * 名刺画像を補正する
         */
        private Bitmap getOptimizedBitmap(Uri photoUri, Context context) {
            // pic1は補正後の画像を格納する。
            Bitmap pic1 = null;
            // Runs the scan pipeline on a copy of the capture: copy it to tmp.jpg, shrink it,
            // JPEG-encode it in memory, decode it into a ScanClip image, locate the card, correct
            // perspective and crop, enhance, then copy the result into an ARGB_8888 bitmap.
            ScanClip scanClip = ScanClipFactory.getInstance();

            // Temporary file in the app's external files directory; the finally block deletes it
            // whether or not enhancement succeeded and logs if the deletion fails.
            File file = new File(this.activity.get().getExternalFilesDir(null), "tmp.jpg");  // テンポラリファイルを作成
            ScanClipImage pic2 = null;
            ScanClipImage pic3_perspCorrected = null;
            ScanClipImage pic3 = null;
            try{

                // 名刺補正用画像ライブラリのライセンスキー設定
                scanClip.setLicenseKey("YOUR_SCANCLIP_LICENSE_KEY");
                // Turns the MediaStore URI into a file path so the photo can be copied with
                // java.nio.
                String imagePath = Util.getImageAbsolutePath(photoUri, context);

                Files.copy(new File(imagePath).toPath(), file.toPath());

                Bitmap pic0 = BitmapFactory.decodeFile(file.getAbsolutePath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // 画像補正のためリサイズ。幅または高さの大きい方が800ピクセルとなるように調整。
                double ratio = (double)800 / Math.max(pic0.getWidth(), pic0.getHeight());
                Matrix matrix = new Matrix();
                float scaleW = (float)ratio;
                float scaleH = (float)ratio;
                matrix.postScale(scaleW, scaleH);
                // The int casts truncate: with ratio 800/4032, a 3024x4032 photo becomes 600x800,
                // scaled with filtering.
                Bitmap resizedPic = Bitmap.createScaledBitmap(pic0, (int)(pic0.getWidth()*ratio), (int)(pic0.getHeight()*ratio), true);
                // Quality 100 is the highest JPEG setting; these encoded bytes are what the
                // library decodes next.
                resizedPic.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                // resizedPicをScanClipImageにデコード。pic3をScanClipImage -> Bitmapに戻す。
                pic2 = scanClip.decodeImage(stream.toByteArray());

                // 名刺の射影変換
                pic3_perspCorrected = scanClip.correctPerspectiveDistortionAndCrop(pic2, scanClip.searchTransformCoordinates(pic2));

                // 画像補正
                pic3 = scanClip.enhanceCameraImage(pic3_perspCorrected, 1);

                // The output bitmap takes the enhanced image's own size, since cropping changes
                // its dimensions.
                pic1 = Bitmap.createBitmap(pic3.getWidth(), pic3.getHeight(), Bitmap.Config.ARGB_8888);
                scanClip.getBitmap(pic3, pic1, 0, 0, pic3.getWidth(), pic3.getHeight());
            } catch (ScanClipException sx) {
                // 名刺補正が失敗した場合、ログを表示する
                this.activity.get().log("*** 名刺補正失敗:" + sx.getLocalizedMessage());
            } catch (IOException io) {
                this.activity.get().log("*** 名刺補正失敗2:" + io.getLocalizedMessage());
            } finally {
                // 補正画像解放
                scanClip.freeImage(pic3);
                // The library's native images are freed here whether or not the pipeline finished.
                scanClip.freeImage(pic3_perspCorrected);
                scanClip.freeImage(pic2);
                if(!file.delete()) {
                    this.activity.get().log("*** ファイル削除失敗");
                }
            }
            // pic1 stays null when either catch block ran.
            return pic1;
        }
    }

    /**
     * The latest save task, created in onActivityResult after each successful shot.
     */
    private SaveBusinessCardTask saveBusinessCardTask;

}
