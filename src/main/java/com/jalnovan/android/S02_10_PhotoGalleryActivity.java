/*
 * Lets the user pick up to five device photos from a thumbnail grid and returns the picks to the
 * caller as the activity result. On each resume, handlePhotoPermission is consulted, and once
 * access is granted LoadPhotoTask queries the media store newest-first in the background and
 * stores one map per image (id, file URI, orientation) in photoList. The grid adapter reads
 * photoList through a weak reference and starts one LoadThumbnailTask per cell it binds. Each task
 * fetches and rotates that thumbnail and wires the cell's check button back to onClick.
 * selectedPhotos is shared by onClick, the recent button, the thumbnail tasks and
 * onSelectButtonClicked.
 */
package com.jalnovan.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.jalnovan.android.common.BaseActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S02_10_PhotoGalleryActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Keys of each photo map built by LoadPhotoTask and read by LoadThumbnailTask; the selected
     * maps are returned to the caller with these same keys.
     */
    public static final String KEY_IMAGE_ID = "KEY_IMAGE_ID";
    public static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    public static final String KEY_IMAGE_ORIENTATION = "KEY_IMAGE_ORIENTATION";

    /**
     * Upper bound on the selection, enforced by onClick and onRecentButtonClicked and also
     * formatted into the recent button label and the limit error text.
     */
    private static final int MAX_PHOTO_COUNT = 5;
    private static final int COLUMN_ITEM_NUM = 4;

    /**
     * Stays null until the first LoadPhotoTask finishes, and the adapter reports zero cells while
     * it is null. An index in this list is both the grid position and the check button's tag.
     */
    private List<Map<String, ?>> photoList;
    /**
     * Holds the same map objects as photoList, and contains/remove use HashMap equality, which
     * compares contents. An entry from an earlier load with the same id, URI and orientation
     * therefore still counts as selected after a reload.
     */
    private List<Map<String, ?>> selectedPhotos;

    private Button recentPhotoButton;
    private GridView photoGridView;
    private PhotoGridAdapter photoGridAdapter;

    private LoadPhotoTask loadPhotoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading starts only from the granted callback, and each resume (including a return from
        // the camera) starts a fresh load that replaces photoList.
        handlePhotoPermission(new RequestPhotoPermissionResult() {
            @Override
            public void onNoPermission() {
                showAlertMessageToFinish(R.string.photo_gallery_error_failed_to_get_permission);
            }

            @Override
            public void onPermissionGranted() {
                loadPhotoTask = new LoadPhotoTask(S02_10_PhotoGalleryActivity.this);
                loadPhotoTask.execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_02_10_photo_gallery);

        photoGridView = findViewById(R.id.photo_gallery_grid_body);

        recentPhotoButton = findViewById(R.id.photo_gallery_button_recent);

        // The label string receives MAX_PHOTO_COUNT, so with the current value it is formatted
        // with 5.
        recentPhotoButton.setText(String.format(getString(R.string.photo_gallery_button_recent), MAX_PHOTO_COUNT));

        photoGridView.setNumColumns(COLUMN_ITEM_NUM);
        photoGridView.setColumnWidth(photoGridView.getWidth() / COLUMN_ITEM_NUM);

        photoGridAdapter = new PhotoGridAdapter(this);
        photoGridView.setAdapter(photoGridAdapter);

        // Only onRecentButtonClicked clears this list, so the selection survives the reload that
        // every resume triggers.
        selectedPhotos = new ArrayList<>();

        shouldCancelBackgroundService = true;
        shouldSkipVersionCheck = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is also used by the rationale dialog's re-request, so that answer comes
        // back here as well. Both read and write must be granted. An empty result array (a
        // cancelled request) fails the length check and takes the else branch.
        if (requestCode == 1) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadPhotoTask = new LoadPhotoTask(this);
                loadPhotoTask.execute();
            } else {
                // The explanation dialog appears only when the system reports that a rationale
                // should be shown. OK asks for both permissions again, and Cancel only dismisses,
                // which leaves the grid empty.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(S02_10_PhotoGalleryActivity.this);
                    alert.setCancelable(false);
                    alert.setMessage(getString(R.string.alert_confirm_read_external_storage_permission));
                    alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(S02_10_PhotoGalleryActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });

                    alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        }

        // Set for every outcome and every request code, including denials.
        hasPhotoPermissionChecked = true;
    }

    /**
     * 写真にチェックを入れたときの処理.
     * @param v
     */
    @Override
    public void onClick(View v) {
        // v is a cell's check button, tagged with its grid position by LoadThumbnailTask. Its
        // alpha acts as the check mark: 1 means shown and 0 means hidden.
        Map<String, ?> data = photoList.get((int) v.getTag());

        if (selectedPhotos.contains(data)) {
            selectedPhotos.remove(data);
            v.setAlpha(0.0f);
        } else {
            // With five photos already selected, tapping a sixth shows the limit alert and leaves
            // both the selection and the mark unchanged.
            if (selectedPhotos.size() < MAX_PHOTO_COUNT) {
                selectedPhotos.add(data);
                v.setAlpha(1.0f);
            } else {
                setAlertMessage(String.format(getString(R.string.photo_gallery_error_photo_number), MAX_PHOTO_COUNT));
                showAlertMessage();
            }
        }
    }

    /**
     * ［撮影］ボタンクリック時の処理.
     * @param v
     */
    public void onPhotoButtonClicked(View v) {
        // The camera is started without waiting for a result; the new shot appears because
        // onResume reloads photoList after the return.
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivity(camera_intent);
    }

    /**
     * ［直近5枚］ボタンのクリック時の処理.
     * @param v
     */
    public void onRecentButtonClicked(View v) {
        // photoList is sorted by DATE_ADDED descending, so this selects the newest photos. With
        // only 3 photos, all 3 are selected. Redrawing makes the thumbnail tasks recompute each
        // check mark.
        selectedPhotos.clear();

        for (int i = 0; i < MAX_PHOTO_COUNT && i < photoList.size(); i++) {
            selectedPhotos.add(photoList.get(i));
        }

        photoGridAdapter.notifyDataSetChanged();
    }

    /**
     * ［選択］ボタンクリック時の処理.
     * @param v
     */
    public void onSelectButtonClicked(View v) {
        // The selected maps are returned as one Serializable extra, and this activity then closes
        // with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(
                "com.jalnovan.android.S02_08_CheckOut2Activity.PHOTO_LIST",
                (Serializable) selectedPhotos
        );
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 写真サムネイルのグリッドアダプタクラス.
     */
    private static class PhotoGridAdapter extends BaseAdapter {
        /**
         * Lets cells and tasks reach photoList and the grid without the adapter holding a strong
         * reference to the activity.
         */
        private final WeakReference<S02_10_PhotoGalleryActivity> activity;

        public PhotoGridAdapter(S02_10_PhotoGalleryActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return activity.get().photoList != null ? activity.get().photoList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return activity.get().photoList != null ? activity.get().photoList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(activity.get());
                // Inflated against the grid field with attachToRoot false, so the grid adds the
                // view itself.
                v = inflater.inflate(R.layout.activity_02_10_photo_gallery_item, activity.get().photoGridView, false);
            }

            ImageView photo = (ImageView)v.findViewById(R.id.photo_gallery_item_image_photo);
            ImageButton checkButton = (ImageButton)v.findViewById(R.id.photo_gallery_item_button_check);

            // A recycled cell could still show the previous photo and mark, so both are hidden
            // until the new LoadThumbnailTask fills them in.
            photo.setVisibility(View.INVISIBLE);
            checkButton.setAlpha(0.0f);

            // A new task starts on every bind, including rebinding of a recycled view. Each task
            // writes to the view and position it was given.
            new LoadThumbnailTask(activity.get(), v, position).execute();

            return v;
        }
    }

    /**
     * メディアストアからサムネイルを読み込むタスククラス.
     */
    private static class LoadThumbnailTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<S02_10_PhotoGalleryActivity> activity;
        private final WeakReference<View> view;
        private Bitmap bitmap;
        private int position;
        private Map<String, ?> photoData;

        private ProgressBar progress;
        private ImageView thumbNail;
        private ImageButton checkButton;

        public LoadThumbnailTask(S02_10_PhotoGalleryActivity activity, View view, int position) {
            this.activity = new WeakReference<>(activity);
            this.view = new WeakReference<>(view);
            this.position = position;

            // Child views are looked up once on the UI thread here, so onPostExecute can update
            // them directly.
            progress = (ProgressBar)this.view.get().findViewById(R.id.photo_gallery_item_progress);
            thumbNail = (ImageView)this.view.get().findViewById(R.id.photo_gallery_item_image_photo);
            checkButton = (ImageButton)this.view.get().findViewById(R.id.photo_gallery_item_button_check);
        }
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
       }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The map is kept in a field so onPostExecute can test selection with the same
                // entry.
                photoData = activity.get().photoList.get(position);
                Bitmap _bitmap;
                Bitmap rotateBitmap;

                // Below Android 10 the legacy Thumbnails API is queried by image id. From Q on, a
                // content URI is built from the id and ContentResolver.loadThumbnail is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    _bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            activity.get().getContentResolver(),
                            (Long)photoData.get(S02_10_PhotoGalleryActivity.KEY_IMAGE_ID),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null
                    );
                } else {
                    Uri photo_uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            (Long)photoData.get(S02_10_PhotoGalleryActivity.KEY_IMAGE_ID)
                    );
                    _bitmap = activity.get().getContentResolver().loadThumbnail(
                            photo_uri,
                            THUMBNAIL_MINI_SIZE,
                            null
                    );
                }

                // 画像を回転する.
                Matrix matrix = new Matrix();
                // The orientation is in degrees from the media store; for example, 90 yields a
                // bitmap with width and height swapped.
                matrix.postRotate((Integer)photoData.get(S02_10_PhotoGalleryActivity.KEY_IMAGE_ORIENTATION));
                rotateBitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), matrix, false);

                // createBitmap can hand back the source itself, for example at 0 degrees.
                // Recycling happens only when a new bitmap was made, so the bitmap that is shown
                // is never recycled.
                if (_bitmap != rotateBitmap) {
                    _bitmap.recycle();
                }

                bitmap = rotateBitmap;
            } catch (Exception e) {
                activity.get().log(e.getMessage());

                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Shows the result, tags the button with its position for onClick and sets the mark
            // from selectedPhotos. A selection made by the recent button is therefore shown once
            // the cell redraws.
            thumbNail.setImageBitmap(bitmap);
            thumbNail.setVisibility(View.VISIBLE);
            checkButton.setTag(position);
            checkButton.setOnClickListener(activity.get());
            if (activity.get().selectedPhotos.contains(photoData)) {
                checkButton.setAlpha(1.0f);
            } else {
                checkButton.setAlpha(0.0f);
            }
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * メディアストアから写真データを読み込むタスククラス.
     */
    private static class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The loaded maps are built here off the UI thread and published to the activity only in
         * onPostExecute.
         */
        private final WeakReference<S02_10_PhotoGalleryActivity> activity;
        private List<Map<String, ?>> photos;

        public LoadPhotoTask(S02_10_PhotoGalleryActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Paired with hideProgress in onPostExecute.
            activity.get().showProgress(0);

            // Created on the UI thread before the query starts, so each load starts from an empty
            // list of its own.
            photos = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String[] proj = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
            };

            // Newest first, so index 0 is the most recently added image.
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            Cursor cur = activity.get().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    null,
                    null,
                    sortOrder
            );

            try {
                // A null cursor skips the loop and yields an empty list, which still gets
                // published.
                while (cur != null && cur.moveToNext()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put(S02_10_PhotoGalleryActivity.KEY_IMAGE_ID, cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID)));
                    data.put(S02_10_PhotoGalleryActivity.KEY_IMAGE_URI, Uri.parse("file://" + cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA))));
                    data.put(S02_10_PhotoGalleryActivity.KEY_IMAGE_ORIENTATION, cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                    photos.add(data);
                }
            } catch (Exception e) {
                activity.get().log(e.getMessage());
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is swapped on the UI thread, replacing any earlier load, and the grid is
            // redrawn from it.
            activity.get().photoList = photos;
            activity.get().photoGridAdapter.notifyDataSetChanged();
            activity.get().hideProgress();
        }
    }

}
