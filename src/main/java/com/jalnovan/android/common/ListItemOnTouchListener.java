/*
 * Turns the raw touch events on one list row into a tap, a right swipe or a left swipe, and
 * reports it with the row position and view given at construction. The x coordinate saved on
 * ACTION_DOWN is compared with the one on ACTION_UP. Both listeners are optional and set after
 * construction, and an UP is consumed even when the matching listener is absent.
 */
package com.jalnovan.android.common;

import android.view.MotionEvent;
import android.view.View;

/**
 *
 * listViewのcolumn内のOnTouchイベントを指とViewのX軸Position、その他の要素で検知する
 */
public class ListItemOnTouchListener implements View.OnTouchListener {

    /** このViewが属するlistViewのポジションを格納 */
    private int position = 0;
    /** 対象のView */
    private View contentView;
    /** タッチした座標値を保持 */
    private float xPos;
    /** ListItemがタップされた時のListener */
    private OnListItemTapListener onTapListener;
    /** ListItemがスワイプされた時のListener */
    private OnListItemSwipeListener onSwipeListener;


    /**
     * コンストラクタ
     * @param position Adapterで与えられたViewのポジション情報
     * @param view 対象のView
     */
    public ListItemOnTouchListener(final int position, final View view) {
        this.position = position;
        this.contentView = view;
    }

    /**
     * タッチした座標を元にスワイプの方向を決定する。
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event){
        // getAction is read without masking, so only the plain DOWN and UP actions match. Every
        // other action falls through to return false.
        final int eventId = event.getAction();
        switch (eventId){
        case(MotionEvent.ACTION_DOWN):{
            xPos = event.getX();
            break;
        }
        case(MotionEvent.ACTION_UP):{
            // A horizontal move under 10 units counts as a tap. For example, down at x=100 with up
            // at x=105 is a tap, up at 130 is a right swipe and up at 80 is a left swipe. Vertical
            // movement is never checked.
            if (Math.abs(event.getX() - xPos) < 10) {
                // タッチ
                if (this.onTapListener != null) {
                    this.onTapListener.onListItemTapped(this.position, this.contentView);
                }
            } else if (event.getX() - xPos > 0) {
                // 右スワイプ
                if (this.onSwipeListener != null) {
                    this.onSwipeListener.onListItemRightSwiped(this.position, this.contentView);
                }
            } else {
                // 左スワイプ
                if (this.onSwipeListener != null) {
                    this.onSwipeListener.onListItemLeftSwiped(this.position, this.contentView);
                }
            }
            return true;
        }
        }
        // Returning false for DOWN and other events lets the view's own touch handling run for
        // them.
        return false;
    }

    /**
     * ListItemがタップされた時の呼び出し関数を設定する
     */
    public void setOnTapListener(final OnListItemTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * ListItemがスワイプされた時の呼び出し関数を設定する
     */
    public void setOnSwipeListener(final OnListItemSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    /**
     * タップ時のコールバック
     */
    public interface OnListItemTapListener {
        void  onListItemTapped(int position, View view);
    }

    /**
     * スワイプ時のコールバック
     */
    public interface OnListItemSwipeListener {
        void onListItemRightSwiped(int position, View view);
        void onListItemLeftSwiped(int position, View view);
    }
}
