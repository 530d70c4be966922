/*
 * Draws a digital clock from digit images for the date, day of week, hour and minute. startClock
 * starts a daemon Timer whose UpdateClockTask sends MESSAGE_RELOAD_CLOCK to UIHandler once a
 * second, with the first message sent immediately. UIHandler calls updateClock on the looper
 * thread it was created on. updateClock takes the current instant in GMT, shifts it by timeDiff
 * hours and maps each digit to a drawable looked up by name. Both the task and the handler hold
 * the fragment through weak references, and the owner must call startClock and stopClock because
 * no lifecycle method does.
 */
package com.jalnovan.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class S02_01_TopClockFragment extends Fragment {
	/** UIを更新するメッセージハンドラ用 */
	private final UIHandler handler;
	/** 時計表示更新タイマ */
	private Timer updateClockTimer;
	/** 時計更新間隔 */
	private int UPDATE_INTERVAL_MSEC = 1 * 1000;
	/** サーバの時間とのタイムディファレンス（OSのタイムゾーンをGMT用とするため） */
	private float timeDiff = 0.0f;
	
	/** メッセージハンドラ用UI更新メッセージ（時計） */
	private static final int MESSAGE_RELOAD_CLOCK	= 1;

	/** 年の千の位 */
	private ImageView yearImage1000;
	/** 年の百の位 */
	private ImageView yearImage100;
	/** 年の十の位 */
	private ImageView yearImage10;
	/** 年の一の位 */
	private ImageView yearImage1;
	/** 月の十の位 */
	private ImageView monthImage10;
	/** 月の一の位 */
	private ImageView monthImage1;
	/** 日の十の位 */
	private ImageView dayImage10;
	/** 日の一の位 */
	private ImageView dayImage1;
	/** 曜日 */
	private ImageView dayOfWeekImage;
	/** 時の十の位 */
	private ImageView hourImage10;
	/** 時の一の位 */
	private ImageView hourImage1;
	/** 分の十の位 */
	private ImageView minuteImage10;
	/** 分の一の位 */
	private ImageView minuteImage1;

	/** Packageの名前 */
	private String packageName;
	
	public S02_01_TopClockFragment(){
		// A Handler built with no looper binds to the constructing thread's looper, so updates run
		// on the thread that created the fragment.
		handler = new UIHandler(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_02_01_top_clock, container, false);
		yearImage1000 = (ImageView)view.findViewById(R.id.top_clock_year_1000);
		yearImage100 = (ImageView)view.findViewById(R.id.top_clock_year_100);
		yearImage10 = (ImageView)view.findViewById(R.id.top_clock_year_10);
		yearImage1 = (ImageView)view.findViewById(R.id.top_clock_year_1);
		monthImage10 = (ImageView)view.findViewById(R.id.top_clock_month_10);
		monthImage1 = (ImageView)view.findViewById(R.id.top_clock_month_1);
		dayImage10 = (ImageView)view.findViewById(R.id.top_clock_day_10);
		dayImage1 = (ImageView)view.findViewById(R.id.top_clock_day_1);
		dayOfWeekImage = (ImageView)view.findViewById(R.id.top_clock_day_of_week);
		hourImage10 = (ImageView)view.findViewById(R.id.top_clock_hour_10);
		hourImage1 = (ImageView)view.findViewById(R.id.top_clock_hour_1);
		minuteImage10 = (ImageView)view.findViewById(R.id.top_clock_minute_10);
		minuteImage1 = (ImageView)view.findViewById(R.id.top_clock_minute_1);
		// Stored here because the digit lookups need the package name to resolve drawables by
		// name.
		packageName = getActivity().getPackageName();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void startClock(){
		// Each call makes a new Timer and replaces the field; stopClock cancels only the Timer
		// held in the field.
		updateClockTimer = new Timer(true);
		updateClockTimer.scheduleAtFixedRate(new UpdateClockTask(this), 0, UPDATE_INTERVAL_MSEC);
	}
	public void stopClock(){
		if(updateClockTimer != null){
			updateClockTimer.cancel();
		}
	}
	
	private void updateClock(){
		Calendar calendar = Calendar.getInstance();
		// GMT plus the timeDiff offset makes the shown time independent of the device's own time
		// zone.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Hours are converted to minutes and truncated toward zero; for example, 9.0 adds 540
		// minutes and 5.5 adds 330.
		calendar.add(Calendar.MINUTE, (int)(timeDiff * 60));
		// A four-digit year is split into thousands, hundreds, tens and units with /1000,
		// %1000/100, %100/10 and %10.
		yearImage1000.setImageResource(getNumber(calendar.get(Calendar.YEAR) / 1000));
		yearImage100.setImageResource(getNumber(calendar.get(Calendar.YEAR) % 1000 / 100));
		yearImage10.setImageResource(getNumber(calendar.get(Calendar.YEAR) % 100 / 10));
		yearImage1.setImageResource(getNumber(calendar.get(Calendar.YEAR) % 10));
		// Calendar months start at 0, so 1 is added first; for example, index 10 becomes 11, shown
		// as 1 and 1.
		monthImage10.setImageResource(getNumber((calendar.get(Calendar.MONTH) + 1) / 10));
		monthImage1.setImageResource(getNumber((calendar.get(Calendar.MONTH) + 1) % 10));
		dayImage10.setImageResource(getNumber(calendar.get(Calendar.DAY_OF_MONTH) / 10));
		dayImage1.setImageResource(getNumber(calendar.get(Calendar.DAY_OF_MONTH) % 10));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which selects clock_week1 to
		// clock_week7.
		dayOfWeekImage.setImageResource(getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Hour and minute use the small digit set; for example, hour 23 gives 2 and 3.
		hourImage10.setImageResource(getSmallNumber(calendar.get(Calendar.HOUR_OF_DAY) / 10));
		hourImage1.setImageResource(getSmallNumber(calendar.get(Calendar.HOUR_OF_DAY) % 10));
		minuteImage10.setImageResource(getSmallNumber(calendar.get(Calendar.MINUTE) / 10));
		minuteImage1.setImageResource(getSmallNumber(calendar.get(Calendar.MINUTE) % 10));
	}

    private int getNumber(int num){
        // The digit is appended to "clock_num", so 7 looks up the drawable clock_num7;
        // getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(String.format(Locale.JAPANESE, "clock_num%d", num), "drawable", packageName);
    }

    private int getSmallNumber(int num){
        // Same lookup as getNumber with an "s" suffix, so 7 looks up clock_num7s.
        return getResources().getIdentifier(String.format(Locale.JAPANESE, "clock_num%ds", num), "drawable", packageName);
    }

    private int getDayOfWeek(int dayOfWeek){
        return getResources().getIdentifier(String.format(Locale.JAPANESE, "clock_week%d", dayOfWeek), "drawable", packageName);
    }

	/**
	 * サーバの時間とのタイムディファレンス（OSのタイムゾーンをGMT用とするため）
	 * @return サーバの時間とのタイムディファレンス（時間単位）
	 */
	public float getTimeDiff() {
		return timeDiff;
	}

	/**
	 * サーバの時間とのタイムディファレンス（OSのタイムゾーンをGMT用とするため）
	 * @param timeDiff サーバの時間とのタイムディファレンス（時間単位）
	 */
	public void setTimeDiff(float timeDiff) {
		this.timeDiff = timeDiff;
	}

    /**
     * 時計表示更新用タイマタスク
     */
    private static class UpdateClockTask extends TimerTask {
        final private WeakReference<S02_01_TopClockFragment> fragment;
        public UpdateClockTask(S02_01_TopClockFragment fragment){
            this.fragment = new WeakReference<>(fragment);
        }
        @Override
        public void run() {
            // 画面表示更新用のハンドラに更新を通知
            S02_01_TopClockFragment f = fragment.get();
            // Once the fragment has been garbage collected, the task cancels itself so the timer
            // stops running it.
            if(f == null){
                cancel();
                return;
            }
            // Only posts a message, because run executes on the Timer thread, while the ImageViews
            // are updated on the handler's thread.
            f.handler.sendEmptyMessage(MESSAGE_RELOAD_CLOCK);
        }
    }

    /**
     * 時計用 UI更新メッセージハンドラ
     */
    private static class UIHandler extends Handler {
        private final WeakReference<S02_01_TopClockFragment> fragment;

        public UIHandler(S02_01_TopClockFragment fragment){
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RELOAD_CLOCK:
                    // Updates are skipped when the fragment is gone or no longer added, so a
                    // message still queued after detachment does nothing.
                    if(fragment != null && fragment.get() != null && fragment.get().isAdded())
                        fragment.get().updateClock();
                    break;
            }
        }
    }
}
