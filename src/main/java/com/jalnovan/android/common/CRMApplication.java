/*
 * Keeps the application context in a static field set at process start, so helper classes can
 * fetch it through getContext without holding an Activity.
 */
package com.jalnovan.android.common;

import android.app.Application;
import android.content.Context;

/**
 * アプリケーション：ヘルパークラスが使うアプリケーションコンテキストを保持する
 */
public class CRMApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until onCreate runs, the field keeps its default null, which getContext then returns.
		context = getApplicationContext();
	}

	/**
	 * @return アプリケーションコンテキスト
	 */
	public static Context getContext() {
		return context;
	}
}
