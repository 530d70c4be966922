/*
 * Static helpers that read app-wide settings, build server URLs and format display names. Most
 * setting getters read one key from the shared preference file returned by getCRMSharedPreference.
 * When that key is absent, they load a default from app resources and write it back with apply(),
 * so later calls see the stored value. Server IP, business-card server IP and the two server names
 * come from parallel resource arrays, and the server getters store all four entries from one index
 * together. Name helpers order name parts by the language from getLanguage, and a private adapter
 * fills an action-list dialog from actionList.dat.
 */
package com.jalnovan.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.R;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CRMアプリ設定関数
 */
public class CRMSystemPropertyUtil {

    /**
     * アプリバージョンの取得
     *
     * @return アプリバージョン
     */
    public static String getCurrentVersion() {
        // Any exception during the package lookup is swallowed and turned into a null return,
        // which getUserAgent then renders as a blank version.
        try {
            PackageInfo packageInfo = CRMApplication.getContext().getPackageManager().getPackageInfo(CRMApplication.getContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * ユーザーエージェントの取得
     *
     * @return ユーザーエージェント
     */
    public static String getUserAgent() {
        try {
            // For example, version 1.0 gives "JALNOVAN/1.0(Android 12; <model>;)". A missing version
            // gives "JALNOVAN/(Android ...".
            return "JALNOVAN/" + Util.nullToBlank(getCurrentVersion()) + "(Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ";)";
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * 現在の時間（ミリ秒）を取得する
     *
     * @return 現在の時間
     */
    public static long getOperationMsec() {
        // Wall-clock milliseconds since the epoch, so the value moves if the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    /**
     * 対応言語を取得
     *
     * @return 対応言語
     */
    public static Locale getLanguage() {
        // Only the exact ja_JP locale or plain ja maps to Japanese. Any other Japanese variant,
        // such as one with another region or a script, falls to English along with every other
        // language.
        if (Locale.JAPAN.equals(Locale.getDefault()) ||
                Locale.JAPANESE.equals(Locale.getDefault())) {

            return Locale.JAPANESE;
        } else {

            return Locale.ENGLISH;
        }
    }

    /**
     * デバイス独立ピクセル換算関数
     *
     * @param dip デバイス独立ピクセル
     * @return ピクセル
     */
    public static int getPixcelFromDP(int dip) {
        // applyDimension multiplies by the display density and the cast truncates. For example, 10
        // dp at density 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, CRMApplication.getContext().getResources().getDisplayMetrics());
    }

    /**
     * クッキー取得
     *
     * @param cookieKey クッキーのキー
     * @return クッキーの値
     */
    public static String getCookie(String cookieKey) {
        if (CookieHandler.getDefault() == null) {
            return null;
        }

        // The cast requires the installed default handler to be a java.net.CookieManager; another
        // handler type throws ClassCastException here.
        CookieStore store = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        if (store == null) {
            return null;
        }

        // Cookies are matched by exact, case-sensitive name only, ignoring domain and path, so the
        // first stored cookie with that name is returned when several hosts set one.
        List<HttpCookie> cookies = store.getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals(cookieKey)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * アプリ共通設定ファイルを取得する
     * @return SharedPreferenceオブジェクト
     */
    public static SharedPreferences getCRMSharedPreference() {
        // Every setting helper here goes through this one private-mode file, so all keys in this
        // class share one namespace.
        return CRMApplication.getContext().getSharedPreferences("com.jalnovan.android.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    /**
     * アプリUUIDを取得する
     * @return アプリUUID
     */
    public static String getAppUUID() {
        String appUUID = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_APP_UUID", null);
        // An empty stored string is normalized to null, so callers need only a null check.
        if (Util.nullToBlank(appUUID).length() == 0) {
            appUUID = null;
        }
        return appUUID;
    }

    /**
     * 対応顧客上限件数
     * @return 対応顧客上限件数
     */
    public static int getCustomerMaxNumber() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        // Integer.MIN_VALUE marks "not stored yet". A stored value equal to it would be treated as
        // missing and replaced by the resource default.
        int customer_max_number = preferences.getInt("SPKEY_CUSOMER_MAX_NUMBER", Integer.MIN_VALUE);
        if (customer_max_number == Integer.MIN_VALUE) {
            customer_max_number = CRMApplication.getContext().getResources().getInteger(R.integer.customer_max_number);

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("SPKEY_CUSOMER_MAX_NUMBER", customer_max_number);
            // apply() writes to disk asynchronously, but the in-memory preferences update at once,
            // so an immediate second call already finds the stored value and skips this branch.
            editor.apply();
        }

        return customer_max_number;
    }

    /**
     * 現在のサーバータイムアウト時間を取得する
     *
     * @return サーバータイムアウト時間
     */
    public static int getCurrentTimeoutMilliSeconds() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        int timeout_miliseconds = preferences.getInt("SPKEY_TIME_OUT_MSEC", Integer.MIN_VALUE);
        if (timeout_miliseconds == Integer.MIN_VALUE) {
            // Same read-default-then-store pattern as getCustomerMaxNumber, with the default taken
            // from the minimum timeout resource.
            timeout_miliseconds = CRMApplication.getContext().getResources().getInteger(R.integer.min_server_timeout_miliseconds);

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("SPKEY_TIME_OUT_MSEC", timeout_miliseconds);
            editor.apply();
        }

        return timeout_miliseconds;
    }

    /**
     * 現在のカスタマー範囲距離を取得する
     *
     * @return カスタマー範囲距離
     */
    public static float getCurrentCustomerRange() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        // The float lookup reuses Integer.MIN_VALUE as its missing marker. The int widens to
        // -2147483648.0f, which the comparison below matches exactly.
        float range = preferences.getFloat("SPKEY_CUSTOMER_RANGE", Integer.MIN_VALUE);
        if (range == Integer.MIN_VALUE) {
            // The default is a string resource parsed as a float, so a non-numeric resource value
            // throws NumberFormatException.
            range = Float.parseFloat(CRMApplication.getContext().getResources().getString(R.string.default_customer_range));

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("SPKEY_CUSTOMER_RANGE", range);
            editor.apply();
        }

        return range;
    }

    /**
     * 現在の画像調整形式を取得する
     *
     * @return 画像調整形式
     */
    public static int getCurrentPhotoResizeType() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        int resize_setting = preferences.getInt("SPKEY_PHOTO_RESIZE_TYPE", Integer.MIN_VALUE);
        if (resize_setting == Integer.MIN_VALUE) {
            resize_setting = CRMApplication.getContext().getResources().getInteger(R.integer.default_photo_resize_type);

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            editor.putInt("SPKEY_PHOTO_RESIZE_TYPE", resize_setting);
            editor.apply();
        }

        return resize_setting;
    }

    /**
     * 現在のチェックインアラーム設定を取得する
     *
     * @return チェックインアラーム設定
     */
    public static boolean getCurrentCheckInAlertSetting() {
        // Nothing is written back here: while the key is absent, the resource default is returned
        // on each call.
        return CRMSystemPropertyUtil.getCRMSharedPreference().getBoolean("SPKEY_CHECK_IN_ALERT", CRMApplication.getContext().getResources().getBoolean(R.bool.default_check_in_alert));
    }

    /**
     * チェックアウト通知開始距離を取得する
     * @return チェックアウト通知開始距離
     */
    public static int getCurrentCheckOutNotificationDistance() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        int distance = preferences.getInt("SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE", Integer.MIN_VALUE);
        if (distance == Integer.MIN_VALUE) {
            distance = CRMApplication.getContext().getResources().getInteger(R.integer.default_check_out_notification_distance);

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            editor.putInt("SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE", distance);
            editor.apply();
        }

        return distance;
    }

    /**
     * チェックアウト時取得日時の設定を取得する
     * @return チェックアウト時取得日時
     */
    public static int getCurrentCheckOutDateLocationType() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        int dateLocationType = preferences.getInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", Integer.MIN_VALUE);
        if (dateLocationType == Integer.MIN_VALUE) {
            dateLocationType = CRMApplication.getContext().getResources().getInteger(R.integer.default_check_out_date_location);

            // 現在の設定情報をPreferenceに保存
            SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
            editor.putInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", dateLocationType);
            editor.apply();
        }

        return dateLocationType;
    }

    /**
     * 現在のクラッシュレポート設定を取得する
     *
     * @return クラッシュレポート設定
     */
    public static int getCurrentCrashReportSetting() {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        // Unlike the other int getters, no default is loaded or stored. Integer.MIN_VALUE comes
        // back as-is when nothing has been saved, so callers must treat it as "not chosen".
        return preferences.getInt("SPKEY_CRASH_REPORT", Integer.MIN_VALUE);
    }

    /**
     * 現在のロケーション取得方法を取得する
     *
     * @return true：最高精度のロケーション、false：バランスロケーション
     */
    public static boolean getCurrentLocationBestAccuracySetting() {
        // As with the check-in alert, the resource default is returned on each call until a value
        // is saved.
        return CRMSystemPropertyUtil.getCRMSharedPreference().getBoolean("SPKEY_LOCATION_BEST_ACCURACY", CRMApplication.getContext().getResources().getBoolean(R.bool.default_location_best_accuracy));
    }

    /**
     * ネットワークが接続可否どうかを判断する
     *
     * @return true:接続あり false:接続なし
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CRMApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Returns true as soon as any one network is both unrestricted and validated by the
            // system. A network that is connected but not validated counts as unavailable.
            for (Network network : connectivityManager.getAllNetworks()) {
                // Capabilities are null for a network the system no longer knows, hence the null
                // check.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * サーバーIPを取得する
     *
     * @return サーバーIP
     */
    public static String getServerIP() {
        SharedPreferences prefs = CRMSystemPropertyUtil.getCRMSharedPreference();
        String server_ip = prefs.getString("SPKEY_SERVER_IP", null);
        // On first use, the first entry of each parallel server array is stored together, so the
        // server IP, business-card IP and both names refer to the same index.
        if (server_ip == null) {
            String[] server_ips = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_ip);

            // With no configured servers, nothing is stored and null is returned, so the next call
            // tries again.
            if (server_ips == null || server_ips.length == 0) {

                return null;
            }

            // 先頭のサーバー情報を保存する
            server_ip = server_ips[0];
            SharedPreferences.Editor editor_prefs = prefs.edit();
            editor_prefs.putString("SPKEY_SERVER_IP", server_ip);
            String[] business_card_server_ips = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_business_card_ip);
            // The other three arrays are read at index 0 without a length check, so each needs at
            // least one entry whenever server_info_ip has one.
            editor_prefs.putString("SPKEY_BUSINESS_CARD_SERVER_IP", business_card_server_ips[0]);
            String[] server_names = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_name);
            editor_prefs.putString("SPKEY_SERVER_NAME", server_names[0]);
            String[] server_names_jp = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_name_jp);
            editor_prefs.putString("SPKEY_SERVER_NAME_JP", server_names_jp[0]);
            editor_prefs.apply();
        }

        return server_ip;
    }

    /**
     * 名刺サーバーIPを取得する
     *
     * @return 名刺サーバーIP
     */
    public static String getBusinessCardServerIP() {
        SharedPreferences prefs = CRMSystemPropertyUtil.getCRMSharedPreference();
        String bc_server_ip = prefs.getString("SPKEY_BUSINESS_CARD_SERVER_IP", null);
        // When missing, the business-card IP is derived from the stored server IP: its index in
        // server_info_ip selects the entry at the same index of server_info_business_card_ip.
        if (bc_server_ip == null) {
            String server_ip = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_SERVER_IP", null);
            String[] server_ips = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_ip);
            String[] business_card_server_ips = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_business_card_ip);

            if (server_ips == null || server_ips.length == 0) {

                return null;
            }
            // A server IP must already be stored, for example by getServerIP, or there is nothing
            // to match against.
            if (server_ip == null || server_ip.length() == 0) {

                return null;
            }

            // Example: server array {A, B}, card array {a, b} and stored IP B give index 1 and
            // result b. An IP not in the list leaves bc_server_ip null.
            int matchedIndex = 0;
            for (int index = 0; index < server_ips.length; index++) {
                String _ip = server_ips[index];
                // The bound check skips a match whose index has no business-card entry, and the
                // search continues with later entries.
                if (_ip.equals(server_ip) && index < business_card_server_ips.length) {
                    bc_server_ip = business_card_server_ips[index];
                    matchedIndex = index;
                    break;
                }
            }
            // Without a match nothing is stored and null is returned, so each later call repeats
            // the search.
            if (bc_server_ip == null) {

                return null;
            }

            // サーバーIPを入れなおす
            SharedPreferences.Editor editor_prefs = prefs.edit();

            // The server IP and names are written in the same apply() as the business-card IP, so
            // all four values stay on one index.
            editor_prefs.putString("SPKEY_BUSINESS_CARD_SERVER_IP", bc_server_ip);

            // This rewrites the server IP and both server names from the entry that matches the
            // stored server IP.
            server_ip = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_ip)[matchedIndex];
            editor_prefs.putString("SPKEY_SERVER_IP", server_ip);
            String[] server_names = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_name);
            editor_prefs.putString("SPKEY_SERVER_NAME", server_names[matchedIndex]);
            String[] server_names_jp = CRMApplication.getContext().getResources().getStringArray(R.array.server_info_name_jp);
            editor_prefs.putString("SPKEY_SERVER_NAME_JP", server_names_jp[matchedIndex]);

            editor_prefs.apply();
        }

        return bc_server_ip;
    }

    /**
     * サーバーURLストリングを作成する
     *
     * @param restURI URIの文字列リソース名
     * @return サーバーURLストリング
     */
    public static String createServerURLString(String restURI) {
        // The '%@' placeholder in the format string is replaced by the server IP, or by an empty
        // string when getServerIP returns null.
        String server_url_format = CRMApplication.getContext().getString(R.string.server_url);
        String server_ip = getServerIP();
        String server_url = server_url_format.replace("%@", Util.nullToBlank(server_ip));

        // restURI is a string resource name, not a path. It is looked up by name in the app
        // package and its text is appended; for example, a name X appends the text of the string
        // resource named X.
        if (restURI != null && restURI.length() > 0) {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException.
            int restId = CRMApplication.getContext().getResources().getIdentifier(restURI, "string", "com.jalnovan.android");
            server_url += CRMApplication.getContext().getString(restId);
        }

        return server_url;
    }

    /**
     * 名刺サーバーURLを作成する
     *
     * @param restURI URIの文字列リソース名
     * @return サーバーのURL
     */
    public static URL createBusinessCardServerURL(String restURI) {
        String server_url = createBusinessCardServerURLString(restURI);
        // Malformed URL text, or any other failure while building the URL, gives null instead of
        // an exception.
        try {
            return new URL(server_url);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * 名刺サーバーURLストリングを作成する
     *
     * @param restURI URIの文字列リソース名
     * @return サーバーURLストリング
     */
    public static String createBusinessCardServerURLString(String restURI) {
        String server_url_format = CRMApplication.getContext().getString(R.string.business_card_server_url);
        String server_ip = getBusinessCardServerIP();
        String server_url = server_url_format.replace("%@", Util.nullToBlank(server_ip));

        // Unlike the main server URL, the path here is prefixed with '/' and the provider id. The
        // result reads as format text, then '/', then provider, then the resource text.
        String provider = CRMApplication.getContext().getString(R.string.business_card_service_provider_id);
        if (restURI != null && restURI.length() > 0) {
            int restId = CRMApplication.getContext().getResources().getIdentifier(restURI, "string", "com.jalnovan.android");
            server_url += "/" + provider + CRMApplication.getContext().getString(restId);
        }

        return server_url;
    }

    /**
     * サーバーURLを作成する
     *
     * @param restURI URIの文字列リソース名
     * @return サーバーURL
     */
    public static URL createServerURL(String restURI) {
        String server_url = createServerURLString(restURI);
        // Same null-on-failure conversion as createBusinessCardServerURL.
        try {
            return new URL(server_url);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * 共通のエラーメッセージを取得する
     *
     * @param resId エラーのアクション名
     * @return エラーメッセージ
     */
    public static String getCommonErrorMessage(int resId) {
        String commuicationErrorString = CRMApplication.getContext().getString(R.string.communication_error_server);
        String actionString = CRMApplication.getContext().getString(resId);
        // The action text fills the format specifier of the communication-error template; resId
        // must name a string resource.
        String message = String.format(commuicationErrorString, actionString);

        return message;
    }

    /**
     * 共通のエラーメッセージを取得する
     *
     * @param resId エラーのアクション名
     * @param label エラーラベル名
     * @return エラーメッセージ
     */
    public static String getCommonErrorMessage(int resId, String label) {
        String communicationErrorString = CRMApplication.getContext().getString(R.string.communication_error_server);
        // The label name read from labelList.dat becomes the format argument of the action string.
        // An unknown label supplies an empty string.
        String actionString = CRMApplication.getContext().getString(resId, CRMSystemPropertyUtil.getLabelName(label));
        String message = String.format(communicationErrorString, actionString);

        return message;
    }

    /**
     * 操作区分の表示名を取得する
     *
     * @param operationType 操作区分
     * @return 操作区分の表示名
     */
    public static String getOperationTypeName(int operationType) {
        // Each branch reads its type code from integer resources, so the mapping follows the
        // resource values. The first matching branch wins.
        if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_working_start)) {

            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_working_start);
        } else if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_working_finish)) {

            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_working_finish);
        } else if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_now)) {
            
            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_now);
        } else if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_start)) {

            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_start);
        } else if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_end)) {

            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_end);
        } else if (operationType == CRMApplication.getContext().getResources().getInteger(R.integer.operation_type_single)) {

            return CRMApplication.getContext().getResources().getString(R.string.operation_type_name_single);
        }

        // An operation type that matches none of the six resource codes gets an empty name.
        return "";
    }

    /**
     * フォーマットリストを取得する
     *
     * @return フォーマットリスト
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, ?>> getReportFormatList() {
        // The archive is read from the files directory on every call; nothing is cached between
        // calls.
        List<Map<String, ?>> formatList = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("formatList.dat");

        return formatList;
    }

    /**
     * フォーマットデータを取得する
     *
     * @param uuid フォーマットUUID
     * @return フォーマットデータ
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> getReportFormat(String uuid) {
        // A null or empty uuid returns null without reading the file.
        if (Util.nullToBlank(uuid).length() == 0) {
            return null;
        }

        List<Map<String, ?>> formatList = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("formatList.dat");
        for (Map<String, ?> format : Util.nullToEmptyTypeList(formatList)) {
            Object formatUUID = format.get("FormatUUID");
            // equals is called on the argument, so a format without a FormatUUID entry simply does
            // not match. The first matching format in list order is returned.
            if (uuid.equals(formatUUID)) {

                return format;
            }
        }

        return null;
    }

    /**
     * ラベル名を取得する
     * @param key キー名
     * @return ラベル名
     */
    @SuppressWarnings("unchecked")
    public static String getLabelName(String key) {
        String labelName = "";
        // The label file is re-read for each lookup. If no map is read, the empty default is kept.
        Map<String, String> labelMap = (Map<String, String>) CRMFileManager.unarchiveObjectFromFilesDir("labelList.dat");
        if (labelMap != null) {
            labelName = Util.nullToBlank(labelMap.get(key));
        }
        return labelName;
    }

    /**
     * 勤務状態か判断する
     * @return true:勤務中 false:勤務外
     */
    public static boolean isWorking() {
        // Defaults to false until setWorkingStatus has stored a value.
        return CRMSystemPropertyUtil.getCRMSharedPreference().getBoolean("SPKEY_IS_WORKING", false);
    }

    /**
     * 勤務状態をセットする
     *
     * @param isWorking 勤務状態
     */
    public static void setWorkingStatus(boolean isWorking) {
        SharedPreferences preferences = CRMSystemPropertyUtil.getCRMSharedPreference();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SPKEY_IS_WORKING", isWorking);
        editor.apply();
    }

    /**
     * チェックイン状態かを判断する
     * @return true:チェックイン状態
     */
    public static boolean isCheckedIn() {
        SharedPreferences sharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();
        // Check-in state depends only on SPKEY_REPORT_UUID being non-blank after trimming, so a
        // whitespace-only value counts as not checked in.
        String checkInReportUUID = Util.nullToBlank(sharedPreference.getString("SPKEY_REPORT_UUID", null)).trim();

        // チェックイン状態の場合の処理
        if (checkInReportUUID.length() > 0) {

            return true;
        }

        return false;
    }

    /**
     * チェクイン状態データを消す
     */
    public static void clearCheckInStatus() {
        SharedPreferences.Editor editor = CRMSystemPropertyUtil.getCRMSharedPreference().edit();
        // Removing the report UUID is what makes isCheckedIn return false. The other keys are
        // related check-in details, cleared in the same apply().
        editor.remove("SPKEY_REPORT_UUID");
        editor.remove("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID");
        editor.remove("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID");
        editor.remove("SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME");
        editor.remove("SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME");
        editor.remove("SPKEY_CHECK_IN_REPORT_TYPE_ID");
        editor.remove("SPKEY_CHECK_IN_REPORT_TYPE_NAME");
        editor.remove("SPKEY_CHECK_IN_ADDRESS");
        editor.remove("SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA");
        editor.remove("SPKEY_LAST_REPORT_UUID");
        editor.remove("SPKEY_CHECK_IN_SCHEDULE_UUID");
        editor.apply();
    }

    /**
     * ユーザーの表示名を取得する
     *
     * @param firstName  ファーストネーム
     * @param middleName ミドルネーム
     * @param lastName   ラストネーム
     * @return ユーザーの表示名
     */
    public static String getUserName(String firstName, String middleName, String lastName) {
        firstName = Util.nullToBlank(firstName).trim();
        middleName = Util.nullToBlank(middleName).trim();
        lastName = Util.nullToBlank(lastName).trim();
        StringBuffer userName = new StringBuffer();

        // Reference comparison works because getLanguage returns the Locale constants themselves.
        // Example: first "Taro", no middle name, last "Yamada" gives "Yamada Taro" in Japanese and
        // "Taro Yamada" otherwise.
        if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
            userName.append(lastName);
            if (middleName.length() > 0) {
                userName.append(" ");
                userName.append(middleName);
            }
            // Only the parts after the leading one are guarded by a length check. In Japanese, an
            // empty last name with a first name "Taro" gives " Taro" with a leading space.
            if (firstName.length() > 0) {
                userName.append(" ");
                userName.append(firstName);
            }
        } else {
            userName.append(firstName);
            if (middleName.length() > 0) {
                userName.append(" ");
                userName.append(middleName);
            }
            if (lastName.length() > 0) {
                userName.append(" ");
                userName.append(lastName);
            }
        }

        return userName.toString();
    }

    /**
     * 顧客の表示名を取得する
     *
     * @param customerInfo 顧客データ
     * @return 顧客の表示名
     */
    public static String getCustomerName(Map<String, ?> customerInfo) {
        if (customerInfo == null) {
            return "";
        }
        // The casts need the name fields to be strings or absent; any other type throws
        // ClassCastException.
        return getUserName((String) customerInfo.get("FirstName"), (String) customerInfo.get("MiddleName"), (String) customerInfo.get("LastName"));
    }

    /**
     * 顧客の表示名と役職を取得する
     *
     * @param customerInfo 顧客情報
     * @param includeTitle 日本語表示で顧客名を先頭にするかどうか
     * @param styleName    太字でスタイルするかしないか
     * @param japaneseStyle 日本語表示で全角スペースで区切るかどうか
     * @return 顧客の表示名と役職
     */
    public static String getCustomerNameWithTitle(Map<String, ?> customerInfo, boolean includeTitle, boolean styleName, boolean japaneseStyle) {
        if (customerInfo == null) {

            return "";
        }

        String customerName = CRMSystemPropertyUtil.getCustomerName(customerInfo);
        if (styleName) {
            // The name is wrapped in HTML bold tags, so the text must be rendered as HTML for the
            // bold to show.
            customerName = String.format(Locale.JAPANESE, "<b>%s</b>", customerName);
        }
        String jobTitle = Util.nullToBlank((String) customerInfo.get("JobTitle"));
        String department = Util.nullToBlank((String) customerInfo.get("Department"));

        if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
            String space = " ";
            // A full-width space separates the parts only in Japanese with japaneseStyle set;
            // otherwise an ASCII space is used.
            if (japaneseStyle) {
                space = "　";
            }
            // With includeTitle, the name leads (name, department, title); otherwise department
            // and title come before the name.
            if (includeTitle) {
                return Util.joinStrings(new String[]{customerName, department, jobTitle}, space);
            } else {
                return Util.joinStrings(new String[]{department, jobTitle, customerName}, space);
            }
        } else {

            // Other languages always use name, then job title, then department, ignoring
            // includeTitle and japaneseStyle.
            return Util.joinStrings(new String[]{customerName, jobTitle, department}, " ");
        }
    }

    /**
     * 顧客の表示名を取得する
     *
     * @param customerList 顧客リスト
     * @return 顧客の表示名
     */
    public static String getCustomerName(List<Map<String, ?>> customerList) {
        if (customerList == null || customerList.size() == 0) {
            return "";
        }

        StringBuffer nameStr = new StringBuffer();

        // Only the first customer's name is shown, and "..." marks that more follow; for example,
        // three customers give the first name followed by "...".
        nameStr.append(getCustomerName(customerList.get(0)));

        if (customerList.size() > 1) {
            nameStr.append("...");
        }
        return nameStr.toString();
    }

    /**
     * 訪問報告報告者の表示名を取得する
     *
     * @param reporterInfo 報告者データ
     * @return 訪問報告報告者の表示名
     */
    public static String getReporterName(Map<String, ?> reporterInfo) {
        if (reporterInfo == null) {

            return "";
        }
        return getUserName((String) reporterInfo.get("UserFirstName"), (String) reporterInfo.get("UserMiddleName"), (String) reporterInfo.get("UserLastName"));
    }

    /**
     * アクションリストデータを取得する
     *
     * @param position 選択アクション
     * @return アクションデータ
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> getActionData(int position) {
        List<Map<String, ?>> actionList = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("actionList.dat");
        // The action list is re-read on each call. A position past the end returns null, while a
        // negative position throws IndexOutOfBoundsException.
        if (actionList != null && actionList.size() > position) {

            return actionList.get(position);
        }

        return null;
    }

    /**
     * アクションアダプター
     */
    private static class ActionListAdapter extends BaseAdapter {
        /**
         * Held weakly so the adapter does not keep the activity alive; getView inflates rows
         * through it.
         */
        private final WeakReference<BaseActivity> activity;
        private final ListView actionListView;
        private final List<Map<String, ?>> actionListData;

        @SuppressWarnings("unchecked")
        public ActionListAdapter(BaseActivity context, ListView listView) {
            super();
            this.activity = new WeakReference<BaseActivity>(context);
            this.actionListView = listView;
            // The list is read once at construction, so file changes after that are not shown.
            // While the file is unchanged, positions match those used by getActionData.
            this.actionListData = (List<Map<String, ?>>) CRMFileManager.unarchiveObjectFromFilesDir("actionList.dat");
        }

        @Override
        public int getCount() {

            return Util.nullToEmptyTypeList(this.actionListData).size();
        }

        @Override
        public Object getItem(int position) {

            // The unchecked List-to-Map cast happens in getView, so each entry must be a map with
            // an optional String "Name".
            return Util.nullToEmptyTypeList(this.actionListData).get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;

            // A recycled row is reused when the list supplies one; only the first display of a row
            // inflates.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.activity.get());
                // Inflating with the list as parent but attach false gives the row list layout
                // params without adding it to the list.
                cell = inflater.inflate(R.layout.activity_common_action_list_row, this.actionListView, false);
            }

            Map<String, ?> actionData = (Map<String, ?>) this.getItem(position);

            TextView actionNameText = (TextView) cell.findViewById(R.id.activity_common_action_list_row_action_name);
            actionNameText.setText(Util.nullToBlank((String) actionData.get("Name")));

            return cell;
        }
    }

    /**
     * アクションリストダイアログを作る
     *
     * @param context コンテキスト
     * @return アクションリストダイアログを作る
     */
    public static <T extends BaseActivity & AdapterView.OnItemClickListener> AlertDialog createActionListDialog(T context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by back or outside touch. From here only Cancel closes
        // it, so the activity's item-click handler must dismiss it after a selection if that is
        // wanted.
        builder.setCancelable(false);
        LayoutInflater inflater = context.getLayoutInflater();
        // A null root is passed because the dialog supplies the parent when setView attaches the
        // layout.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_common_action_list_dialog, null);
        ListView actionListView = (ListView) layout.findViewById(R.id.activity_common_action_list_dialog_action_list);
        ActionListAdapter actionListAdapter = new ActionListAdapter(context, actionListView);
        actionListView.setAdapter(actionListAdapter);
        builder.setView(layout);

        // The activity itself receives item clicks; the clicked position can be passed to
        // getActionData to get the entry.
        actionListView.setOnItemClickListener(context);

        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is returned without being shown; the caller must call show().
        AlertDialog alertDialog = builder.create();

        return alertDialog;
    }
}
