/*
 * Shows a photo preview that the user can pinch to zoom, drag to move and tap to hide. Every touch
 * goes first to a ScaleGestureDetector, which multiplies currentScale and applies it to the image.
 * The touch then goes to a GestureDetector, whose scroll callback moves the image and whose tap
 * callback hides the whole view. Setting a new image replaces the ImageView, so position and scale
 * return to normal.
 */
package com.jalnovan.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 写真プレビュー用のクラス<br>
 * 写真の拡大・ドラッグにも対応できるようにしている.
 */
public class CRMPhotoPreview extends RelativeLayout implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    /** 画像の見た目上のサイズを拡大・縮小するScaleGestureDetector */
    private ScaleGestureDetector scaleGestureDetector;
    /** プレビュー画像をドラッグするためのGestureDetector */
    private GestureDetector gestureDetector;

    /** 写真プレビュー用のImageView */
    private ImageView photoPreviewImageView;

    /** 現在の拡大率 */
    private float currentScale;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param attrs    attrs.xmlのAttributeSet
     * @param defStyle デフォルトスタイル
     */
    public CRMPhotoPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor ends in commonInit, so views inflated from layout and views created in
        // code get the same image view and detectors.
        commonInit();

    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   attrs.xmlのAttributeSet
     */
    public CRMPhotoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public CRMPhotoPreview(Context context) {
        super(context);
        commonInit();
    }

    /**
     * まずスケールジェスチャーの方にタッチイベントを送り，その後ジェスチャーの方に送る
     *
     * @param motionEvent MotionEvent
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The scale detector sees each event first. Returning true for every event keeps the rest
        // of each gesture coming to this view.
        scaleGestureDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * このViewはドラッグが可能なためonScrollにおいてプレビューの表示位置を変化させる
     *
     * @param motionEvent1 MotionEvent
     * @param motionEvent2 MotionEvent
     * @param distanceX    X軸の距離
     * @param distanceY    Y軸の距離
     * @return true
     */
    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        // distanceX and distanceY are the previous position minus the current one, so subtracting
        // them moves the image with the finger. Dragging 10 px right gives distanceX of -10, which
        // raises X by 10.
        photoPreviewImageView.setX(photoPreviewImageView.getX() - distanceX);
        photoPreviewImageView.setY(photoPreviewImageView.getY() - distanceY);
        return true;
    }

    /**
     * タップされたらこのViewを非表示にする
     *
     * @param motionEvent MotionEvent
     * @return false
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Hides the view rather than removing it, so the current image stays set until the next
        // setPreview call.
        this.setVisibility(INVISIBLE);
        return false;
    }

    //region ===このクラスはGestureDetector.OnGestureListenerを実装しているが不要なメソッドたち===

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    //endregion

    //region ===このクラスはScaleGestureDetector.OnScaleGestureListenerを実装していてそれに関するメソッドたち===

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        //現在の拡大率を取得
        currentScale *= scaleGestureDetector.getScaleFactor();
        //拡大率を適用
        photoPreviewImageView.setScaleX(currentScale);
        photoPreviewImageView.setScaleY(currentScale);

        // Returning true makes the detector measure the next factor from this event, which is why
        // currentScale is multiplied rather than replaced. Starting from 1.0, factors of 1.5 and
        // then 0.5 give 1.5 and then 0.75.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true lets the detector go on to send onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    //endregion

    //region ===ほかのActivityから呼び出すメソッドたち===

    /**
     * 引数のBitmapをプレビュー用のImageViewに登録する
     * この際にいつ見ても「通常サイズ」で表示するために見た目上の拡大率を初期化する
     *
     * @param previewBitmapImage 画像表示用のBitmap
     */
    public void setPreviewBitmapImage(Bitmap previewBitmapImage) {
        // The image view is rebuilt before the bitmap is set, so a drag or zoom on the previous
        // photo does not carry over.
        initImageView();
        photoPreviewImageView.setImageBitmap(previewBitmapImage);
    }

    /**
     * 引数のResourceImageをプレビュー用のImageViewに登録する
     * この際にいつ見ても「通常サイズ」で表示するために見た目上の拡大率を初期化する
     *
     * @param previewResourceImage 画像表示用のResourceImage
     */
    public void setPreviewResourceImage(int previewResourceImage) {
        initImageView();
        photoPreviewImageView.setImageResource(previewResourceImage);
    }

    //endregion

    //region ===レイアウト読み込み時に行う処理===

    /**
     * コンストラクタ共通の初期化処理
     * それぞれのリスナーを初期化する
     */
    private void commonInit() {
        initImageView();

        // Both detectors report to this view; onTouchEvent is what feeds them events.
        gestureDetector = new GestureDetector(getContext(), this);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), this);

    }

    /**
     * preview用のImageViewを初期化する（画像が変わるたびにdeleteしてcreateすることで表示サイズを初期化する）
     * この際にいつ見ても「通常サイズ」で表示するために見た目上の拡大率を初期化する
     */
    private void initImageView() {
        if (photoPreviewImageView != null) {
            // The old ImageView keeps whatever X, Y and scale the drags and pinches gave it, so it
            // is removed and replaced by a new one.
            removeView(photoPreviewImageView);
        }
        photoPreviewImageView = new ImageView(getContext());
        photoPreviewImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        photoPreviewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoPreviewImageView.setAdjustViewBounds(true);
        // Matches the new view's scale of 1, so the next pinch starts from normal size.
        currentScale = 1.0f;
        this.addView(photoPreviewImageView);
    }

    //endregion

}
