/*
 * Loads a business card image from the server and shows it in a given ImageView, and defines a
 * Serializable holder for card image URIs. getBusinessCardImage starts a LoadBusinessCardTask. The
 * task shows the views on the UI thread, fetches the bytes through the activity's binary
 * web-service call in the background, and then decodes the bytes to fit the view or hides the
 * view. BusinessCardImage keeps its URIs as strings so the object can be serialized.
 */
package com.jalnovan.android.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 名刺関連共通処理ユーティリティ。
 */
public class CRMBusinessCardUtil {
    public void getBusinessCardImage(BaseActivity activity, ImageView businessCardImageView,
            ProgressBar businessesCardProgressBar, String businessCardUUID) {
        // A null or blank UUID returns at once, so the views keep their current visibility and
        // content.
        if (Util.nullToBlank(businessCardUUID).length() == 0) {
            return;
        }

        // Each call creates and runs a new task; earlier tasks for the same view are not
        // cancelled.
        LoadBusinessCardTask task = new LoadBusinessCardTask(activity, businessCardImageView, businessesCardProgressBar,  businessCardUUID);
        task.execute();
    }

    /**
     * 名刺画像取得用Async
     */
    private static class LoadBusinessCardTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * onPreExecute calls get() without a null check, so both views must still be reachable
         * when it runs; onPostExecute does nothing once either view has been collected.
         */
        private final WeakReference<BaseActivity> activity;
        private final WeakReference<ImageView> businessCardImageView;
        private final WeakReference<ProgressBar> businessesCardProgressBar;
        private final String businessCardUUID;
        /**
         * doInBackground writes this field on the worker thread and onPostExecute reads it on the
         * UI thread. It stays null when the request throws.
         */
        private byte[] businessesCardData;

        public LoadBusinessCardTask(BaseActivity activity, ImageView businessCardImageView,
                ProgressBar businessesCardProgressBar, String businessCardUUID) {
            this.activity = new WeakReference<>(activity);
            this.businessCardImageView = new WeakReference<>(businessCardImageView);
            this.businessesCardProgressBar = new WeakReference<>(businessesCardProgressBar);
            this.businessCardUUID = businessCardUUID;
        }

        @Override
        protected void onPreExecute() {
            // Both views are made visible before the request starts, so the spinner shows over the
            // image area while loading.
            businessesCardProgressBar.get().setVisibility(View.VISIBLE);
            businessCardImageView.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;

            try {
                CRMRegisterObject registerObject = new CRMRegisterObject();
                registerObject.setWebServiceKey("ws_get_picture");
                HashMap requestParams = new HashMap<>();
                requestParams.put("picture_uuid", businessCardUUID);
                registerObject.setRequestParams(requestParams);
                // If the activity has been collected, get() returns null and the call throws. The
                // catch below turns that exception, like any other failure, into a false result.
                businessesCardData = activity.get().connectServerForBinaryData(registerObject);
                success = true;
            }
            catch(Exception e) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ImageView imageView = businessCardImageView.get();
            ProgressBar progressBar = businessesCardProgressBar.get();
            if (imageView == null || progressBar == null) {
                return;
            }
            if (success) {
                try {
                    // The bitmap is sampled to the view's current width and height, so the view's
                    // measured size decides the decoded resolution.
                    Bitmap bitmap = Util.decodeSampledBitmapFromByteArray(
                            businessesCardData, imageView.getWidth(), imageView.getHeight());

                    imageView.setImageBitmap(bitmap);
                }
                catch (Exception e) {
                    // A decode failure hides the image the same way a failed request does.
                    imageView.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
            // The progress bar is set INVISIBLE rather than GONE, so it keeps its layout space in
            // both outcomes.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 名刺画像識別情報。
     */
    public static class BusinessCardImage implements Serializable {
        private String cardID;
        private String frontPictureUri;
        private String backPictureUri;

        public String getCardID() {
            return cardID;
        }

        public void setCardID(String cardID) {
            this.cardID = cardID;
        }

        public Uri getFrontPictureUri() {
            if (frontPictureUri != null) {
                return Uri.parse(frontPictureUri);
            }
            return null;
        }

        public void setFrontPictureUri(Uri frontPictureUri) {
            // Passing null leaves any earlier value in place, so a stored URI cannot be cleared
            // through this setter. The back-image setter behaves the same way.
            if (frontPictureUri != null) {
                this.frontPictureUri = frontPictureUri.toString();
            }
        }

        public Uri getBackPictureUri() {
            if (backPictureUri != null) {
                return Uri.parse(backPictureUri);
            }
            return null;
        }

        public void setBackPictureUri(Uri backPictureUri) {
            if (backPictureUri != null) {
                this.backPictureUri = backPictureUri.toString();
            }
        }
    }
}
