/*
 * Snaps a sideways-scrolling row of business card previews to whole cards, each card one display
 * width wide. Touches go first to a gesture detector. A fast horizontal fling moves the card index
 * by one and scrolls to it, and a fast upward fling notifies the listener. Any other release or
 * cancel snaps back to the current card after a short delay. The card count must be set first,
 * because the index is clamped to it.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

public class CRMBusinessCardPreviewHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Speed in pixels per second that a fling must exceed to count as a swipe; for example
	 * velocityX of -2500 moves to the next card, while -1500 falls through to normal scrolling.
	 */
	public static final float	SIZE_SWIPE		= 2000;
	private int					currentBusinessCardIndex	= 0;
	private int					businessCardCount;
	private int					sizeDisplayWidth;

	private	onUpSwipeListener	listener;
	private GestureDetector		gestureDetector  = null;
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Horizontal checks run before the vertical one, so a diagonal fling that is fast on
			// both axes changes cards rather than firing the up-swipe.
			if (velocityX < -CRMBusinessCardPreviewHorizontalScrollView.SIZE_SWIPE) {
				currentBusinessCardIndex++;
				setTargetPosition();
				return true;
			}
			else if (velocityX > CRMBusinessCardPreviewHorizontalScrollView.SIZE_SWIPE) {
				currentBusinessCardIndex--;
				setTargetPosition();
				return true;
			}
			else if (velocityY < -CRMBusinessCardPreviewHorizontalScrollView.SIZE_SWIPE) {
				listener.onUpSwipe();
				return true;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	};

	public CRMBusinessCardPreviewHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display			display = windowManager.getDefaultDisplay();
		Point			point = new Point();

		display.getSize(point);

		// The page width is read once here, so every card offset is a multiple of the screen width
		// at construction time.
		sizeDisplayWidth = point.x;
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	public CRMBusinessCardPreviewHorizontalScrollView(Context context) {
		this(context, null);
	}

	public void setBusinessCardCount(int businessCardCount) {
		this.businessCardCount = businessCardCount;
	}

	public void setCurrentBusinessCardIndex(int currentBusinessCardIndex) {
		this.currentBusinessCardIndex = currentBusinessCardIndex;
	}

	public int getCurrentBusinessCardIndex() {
		return currentBusinessCardIndex;
	}

	public void setListener(onUpSwipeListener listener) {
		this.listener = listener;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		setTargetPosition();
	}

	public boolean onTouchEvent(MotionEvent ev) {

		if(gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		// Slower drags are left to the scroll view itself, then snapped 50 ms after the finger
		// lifts so the settled card lines up.
		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setTargetPosition();
				}
			}, 50);
		}

		return super.onTouchEvent(ev);
	}

	public void setTargetPosition() {

		// Clamps the index to 0..count-1 before scrolling; with a count of 3 and a width of 1080,
		// index 5 becomes 2 and scrolls to x = 2160.
		if(currentBusinessCardIndex < 0) {
			currentBusinessCardIndex = 0;
		}
		if(currentBusinessCardIndex >= businessCardCount) {
			currentBusinessCardIndex = businessCardCount - 1;
		}

		int startPosition = sizeDisplayWidth * currentBusinessCardIndex;

		smoothScrollTo(startPosition, 0);
	}

	public interface onUpSwipeListener {
		void onUpSwipe();
	}
}
