/*
 * Holds only static final values and no behaviour, grouped as request codes 1 to 22 for starting
 * screens, result codes 0 to 15 for request outcomes, location, progress dialog and photo size
 * settings, archive and preference file names, preference keys, and 1/0 flags. Other code matches
 * these by value, so each value, not its Java name, is what must stay stable. The request codes
 * are distinct from one another, and so are the result codes. Many other sets reuse 0 and 1, and
 * several DATA_FLAG values are all 1, so a number means something only together with the field it
 * was read from. The result codes are declared out of numeric order, with the XML parse error at
 * 15 placed between 6 and 7.
 */
package com.jalnovan.android.common;

/**
 * 定数定義用クラス
 * 
 */
public final class Constants {

	
    /** ユーザグループ選択画面呼び出しリクエストパラメータ */
    public static final int REQUEST_USER_GROUP_LIST = 1;
    
    /** ユーザメンバ選択画面呼び出しリクエストパラメータ */
    public static final int REQUEST_USER_MEMBER_LIST = 2;
    
    /** ユーザグループ選択画面呼び出しリクエストパラメータ(複数選択画面) */
    public static final int REQUEST_MULTI_USER_GROUP_LIST = 3;
    
    /** ユーザメンバ選択画面呼び出しリクエストパラメータ(複数選択画面) */
    public static final int REQUEST_MULTI_USER_MEMBER_LIST = 4;
    
    /** 得意先選択画面呼び出しリクエストパラメータ */
    public static final int REQUEST_CUSTOMER_COMPANY_SETTING = 5;
    
    /** 得意先拠点選択画面 */
    public static final int REQUEST_CUSTOMER_BRANCH_SETTING = 6;
    
    /** 得意先担当者登録画面 */
    public static final int REQUEST_CUSTOMER_PERSON_REGISTRATION = 7;
    
    /** 得意先担当者メンバ選択画面(複数選択画面) */
    public static final int REQUEST_MULTI_CUSTOMER_PERSON_LIST = 8;
    
    /** 名刺読込撮影画面 */
    public static final int REQUEST_BUSINESS_CARD_CAPTURE = 9;
    
    /** 写真撮影画面 */
    public static final int REQUEST_PHOTO_CAPTURE = 10;
    
    /** チェックアウト2画面呼び出しリクエストパラメータ(得意先担当者選択)  */
    public static final int REQUEST_CHECK_OUT_2 = 11;
    
    /** 日報編集画面 */
    public static final int REQUEST_REPORT_EDIT = 12;
    
    /** フォトギャラリー画面 */
    public static final int REQUEST_PHOTO_GALLERY = 13;
    
    /** 担当得意先設定画面 */
    public static final int REQUEST_SET_MY_CUSTOMER = 14;
    
    /** 得意先担当者選択 */
    public static final int REQUEST_CUSTOMER_PERSON_LIST = 15;
    
    /** 会社切替画面 */
    public static final int REQUEST_CUSTOMER_COMPANY_SELECT = 16;
    
    /** 拠点切替画面 */
    public static final int REQUEST_CUSTOMER_BRANCH_SELECT = 17;
    
    /** 履歴リスト画面呼び出しリクエストパラメータ */
    public static final int REQUEST_HISTORY_LIST = 18;
    
    /** 巡回予定リスト */
    public static final int REQUEST_VISIT_SCHEDULE_LIST = 19;
    
    /** 巡回予定詳細 */
    public static final int REQUEST_VISIT_SCHEDULE_DETAIL = 20;
    
    /** 巡回予定編集 */
    public static final int REQUEST_VISIT_SCHEDULE_EDIT = 21;
    
    /** 得意先担当者追加 */
    public static final int REQUEST_ADD_CUSTOMER_PERSONS = 22;
    
    /** 日報UUIDのダミー値 */
    public static final String SPVAL_REPORT_UUID_DUMMY = "SPVAL_REPORT_UUID_DUMMY";
    
    /** チェックイン巡回予定UUIDのダミー値 */
    public static final String SPVAL_CHECK_IN_SCHEDULE_UUID_DUMMY = "UDVALUE_CHECK_IN_SCHEDULE_UUID_DUMMY";
    
    /** リクエストされたプロセスが正常終了したことを示す値 */
    public static final int RESULT_SUCCESS = 0;
    
    /** リクエストされたプロセスが再送で正常終了したことを示す値 */
    public static final int RESULT_SUCCESS_RESEND = 1;
    
    /** リクエスト送信に失敗したことを示す値 */
    public static final int RESULT_ERROR_BAD_RECEPTION = 2;
    
    /** リクエスト送信時にGPS情報の取得に失敗したことを示す値 */
    public static final int RESULT_ERROR_LOCATION = 3;
    
    /** リクエスト送信時にタイムアウトしたことを示す値 */
    public static final int RESULT_ERROR_TIMEOUT = 4;
    
    /** リクエスト送信時にパラメータが不正だったことを示す値 */
    public static final int RESULT_ERROR_INVALID_PARAM = 5;
    
    /** レスポンスのJSON解析に失敗したことを示す値 */
    public static final int RESULT_ERROR_JSON_PARSER = 6;
    
    /** レスポンスのXML解析に失敗したことを示す値 */
    public static final int RESULT_ERROR_XML_PARSER = 15;
    
    /** 要求されたデータが存在しなかったことを示す値 */
    public static final int RESULT_ERROR_NO_DATA = 7;
    
    /** データが上限数を超えたことを示す値 */
    public static final int RESULT_ERROR_EXCESS_DATA = 8;
    
    /** サーバでエラーが発生したことを示す値 */
    public static final int RESULT_ERROR_SERVER_RESPONSE = 9;
    
    /** サーバでパラメータが不正だったことを示す値 */
    public static final int RESULT_ERROR_SERVER_PARAM = 10;
    
    /** サーバで認証情報が不正だったことを示す値 */
    public static final int RESULT_ERROR_SERVER_AUTH = 11;
    
    /** サーバでメンテナンス中だったことを示す値 */
    public static final int RESULT_ERROR_SERVER_MAINTENANCE = 12;
    
    /** サーバでシステムエラーが発生したことを示す値 */
    public static final int RESULT_ERROR_SERVER_SYSTEM = 13;
    
    /** チェックアウト時にまだチェックインしていないことを示す値 */
    public static final int RESULT_ERROR_NOT_CHECKIN = 14;
    
    /** 位置情報が不正なことを示す値 */
    public static final int LOCATION_DATA_INACCURATE = 1;
    
    /** 位置情報が正常なことを示す値 */
    public static final int LOCATION_DATA_ACCURATE = 0;
    
    /** 通常通りの位置情報サービスを使うことを示す値 */
    public static final int LOCATION_SERVICE_STANDARD = 0;
    
    /** SCLS位置情報サービスを使うことを示す値 */
    public static final int LOCATION_SERVICE_SCLS = 1;
    
    /** プログレスダイアログの種類(ロード中) */
    public static final int PROGRESS_TYPE_LOADING = 0;
    
    /** プログレスダイアログの種類(書き込み中) */
    public static final int PROGRESS_TYPE_WRITING = 1;
    
    /** プログレスダイアログの種類(削除中) */
    public static final int PROGRESS_TYPE_DELETING = 2;
    
    /** プログレスダイアログの種類(バージョンチェック中) */
    public static final int PROGRESS_TYPE_CHECKING_VERSION = 3;
    
    /** プログレスダイアログの種類(未送信レポートを書き込み中) */
    public static final int PROGRESS_TYPE_WRITING_UNSENT_REPORT = 4;
    
    /** 再送成功で返却する値 */
    public static final int PARENT_RESULT_SUCCESS = 0;
    
    /** 未送信データがあって再送に成功して返却する値 */
    public static final int PARENT_RESULT_RESEND = 1;
    
    /** 未送信データがあって再送に失敗して返却する値 */
    public static final int PARENT_RESULT_FAILED = 2;
    
    /** メンテナンス中で返却する値 */
    public static final int PARENT_RESULT_MAINTENANCE = 3;
    
    /** データフラグ値：ToDo未完了 */
    public static final int DATA_FLAG_TODO_NOT_COMPLETED = 0;
    
    /** データフラグ値：ToDo完了 */
    public static final int DATA_FLAG_TODO_COMPLETED = 1;
    
    /** データフラグ値：最終終了日時 */
    public static final int DATA_FLAG_LATEST_FINISHED_AT = 1;
    
    /** データフラグ値：担当得意先 */
    public static final int DATA_FLAG_CUSTOMER_IN_CHARGE = 1;
    
    /** データフラグ値：自社得意先 */
    public static final int DATA_FLAG_OWN_CUSTOMER = 1;
    
    /** データフラグ値：再送 */
    public static final int DATA_FLAG_RESEND = 1;
    
    /** データフラグ値：画像 */
    public static final int DATA_FLAG_IMAGE = 1;
    
    
    /** checkoutType：チェックアウト時の位置情報の扱い */
    public static final int CHECK_OUT_DATA_LOCATION_ON_SUBMISSION = 1; //送信時にデータへセット
    
    /** checkoutType：チェックアウト時の位置情報の扱い */
    public static final int CHECK_OUT_DATA_LOCATION_ON_CREATION = 0; //CheckOut時にCheckInDataへセット
    
    
    /** 写真サイズ設定値：800*600 */
    public static final int PHOTO_RESIZE_TYPE_800X600 = 0;

    /** 写真サイズ設定値：リサイズなし */
    public static final int PHOTO_RESIZE_TYPE_NO_RESIZE = 1;
    
    /**
     * Archive file names, one for each kind of stored list or operation. The values have no
     * directory part, so where the files live is decided by the code that opens them. Each name
     * must stay unique, or two archives would write to the same file.
     */
    public static final String ARCHIVE_RESEND_OPERATION = "resendOperation.dat";
    public static final String ARCHIVE_ACTION_LIST = "actionList.dat";
    public static final String ARCHIVE_LABEL_LIST = "labelList.dat";
    public static final String ARCHIVE_FORMAT_LIST = "formatList.dat";
    public static final String ARCHIVE_TIME_ZONE_LIST = "timeZoneList.dat";
    
    /**
     * Names of two separate preference files, the second kept apart for cookies. Both values begin
     * with the app package name. Changing either string points readers at a different file from
     * the one already written.
     */
    public static final String SHARED_PREFERENCE_FILE_KEY = "com.jalnovan.android.PREFERENCE_FILE_KEY";
    public static final String SHARED_PREFERENCE_FOR_COOKIE_FILE_KEY = "com.jalnovan.android.SHARED_PREFERENCE_FOR_COOKIE_FILE_KEY";
    
    /**
     * Each key value below equals its constant name, except where noted. The string, not the Java
     * name, identifies the stored entry. Renaming a constant is harmless, but editing its value
     * cuts it off from data saved under the old value.
     */
    public static final String SPKEY_LOGIN_ID = "SPKEY_LOGIN_ID";
    public static final String SPKEY_LOGIN_ID_SAVE = "SPKEY_LOGIN_ID_SAVE";
    public static final String SPKEY_LOGIN_USER_UUID = "SPKEY_LOGIN_USER_UUID";
    public static final String SPKEY_LOGIN_USER_COMPANY_UUID = "SPKEY_LOGIN_USER_COMPANY_UUID";
    /**
     * The value spells the word differently from the constant name. Entries are found by the
     * value, so it has to stay exactly as written.
     */
    public static final String SPKEY_CUSTOMER_MAX_NUMBER = "SPKEY_CUSOMER_MAX_NUMBER";
    public static final String SPKEY_CUSTOMER_RANGE = "SPKEY_CUSTOMER_RANGE";
    public static final String SPKEY_CUSTOMER_REGISTRATION_TYPE = "SPKEY_CUSTOMER_REGISTRATION_TYPE";
    public static final String SPKEY_REPORT_UUID = "SPKEY_REPORT_UUID";
    public static final String SPKEY_LAST_REPORT_UUID = "SPKEY_LAST_REPORT_UUID";
    public static final String SPKEY_SAML_PARAM = "SPKEY_SAML_PARAM";
    public static final String SPKEY_APP_UUID = "SPKEY_APP_UUID";
    public static final String SPKEY_ROBOT_ID = "SPKEY_ROBOT_ID";
    public static final String SPKEY_CHECK_IN_ADDRESS = "SPKEY_CHECK_IN_ADDRESS";
    /**
     * The PHOTO_RESIZE_TYPE_* constants above give the setting values for this key: 0 for 800x600
     * and 1 for no resizing.
     */
    public static final String SPKEY_PHOTO_RESIZE_TYPE = "SPKEY_PHOTO_RESIZE_TYPE";
    
    /**
     * Three keys that together describe a check-out notification point: a latitude, a longitude
     * and a distance.
     */
    public static final String SPKEY_CHECK_OUT_NOTIFICATION_LAT = "SPKEY_CHECK_OUT_NOTIFICATION_LAT";
    public static final String SPKEY_CHECK_OUT_NOTIFICATION_LNG = "SPKEY_CHECK_OUT_NOTIFICATION_LNG";
    public static final String SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE = "SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE";
    public static final String SPKEY_CHECK_OUT_DATE_LOCATION_TYPE = "SPKEY_CHECK_OUT_DATE_LOCATION_TYPE";
    
    /**
     * Keys for the state captured at check-in. They come in UUID and display-name pairs for the
     * customer company, the customer branch and the report type, plus the schedule UUID and a key
     * for a whole branch data entry.
     */
    public static final String SPKEY_CHECK_IN_SCHEDULE_UUID = "SPKEY_CHECK_IN_SCHEDULE_UUID";
    public static final String SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID = "SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID";
    public static final String SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID = "SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID";
    public static final String SPKEY_CHECK_IN_REPORT_TYPE_ID = "SPKEY_CHECK_IN_REPORT_TYPE_ID";
    public static final String SPKEY_CHECK_IN_REPORT_TYPE_NAME = "SPKEY_CHECK_IN_REPORT_TYPE_NAME";
    public static final String SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME = "SPKEY_CHECK_IN_CUSTOMER_COMPANY_NAME";
    public static final String SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME = "SPKEY_CHECK_IN_CUSTOMER_BRANCH_NAME";
    public static final String SPKEY_LOCATION_BEST_ACCURACY = "SPKEY_LOCATION_BEST_ACCURACY";
    public static final String SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA = "SPKEY_CHECK_IN_CUSTOMER_BRANCH_DATA";
    
    /**
     * The key name says the stored timeout is in milliseconds, so a stored 30000 means 30 seconds.
     */
    public static final String SPKEY_TIME_OUT_MSEC = "SPKEY_TIME_OUT_MSEC";
    public static final String SPKEY_SERVER_NAME = "SPKEY_SERVER_NAME";
    public static final String SPKEY_SERVER_NAME_JP = "SPKEY_SERVER_NAME_JP";
    public static final String SPKEY_SERVER_IP = "SPKEY_SERVER_IP";
    public static final String SPKEY_BUSINESS_CARD_SERVER_IP = "SPKEY_BUSINESS_CARD_SERVER_IP";
    public static final String SPKEY_BUSINESS_CARD_OPTION_TYPE = "SPKEY_BUSINESS_CARD_OPTION_TYPE";
    public static final String SPKEY_CRASH_REPORT = "SPKEY_CRASH_REPORT";
    public static final String SPKEY_IS_WORKING = "SPKEY_IS_WORKING";
    public static final String SPKEY_TIME_ZONE = "SPKEY_TIME_ZONE";
    public static final String SPKEY_CHECK_IN_ALERT = "SPKEY_CHECK_IN_ALERT";
    
    /** 編集可否を示すフラグ */
    public static final int EDIT_TYPE_NOT_EDITABLE = 0;
    /**
     * Editable is 1 and not editable is 0, the same 1/0 pattern the int flag pairs below follow.
     */
    public static final int EDIT_TYPE_EDITABLE = 1;
    
    
    
    /**
     * The BUSINESS_CARD_OPTION_TYPE_* pair shares its name with SPKEY_BUSINESS_CARD_OPTION_TYPE
     * and gives 1 for enabled and 0 for disabled.
     */
    public static final int BUSINESS_CARD_OPTION_TYPE_ENABLED = 1;
    public static final int BUSINESS_CARD_OPTION_TYPE_DISABLED = 0;
    
    
    /**
     * Same 1/0 pattern, named after SPKEY_CUSTOMER_REGISTRATION_TYPE.
     */
    public static final int CUSTOMER_REGISTRATION_TYPE_ENABLED = 1;
    public static final int CUSTOMER_REGISTRATION_TYPE_DISABLED = 0;
    
    
    /**
     * Same 1/0 pattern, named after SPKEY_CRASH_REPORT.
     */
    public static final int CRASH_REPORT_TYPE_ENABLED = 1;
    public static final int CRASH_REPORT_TYPE_DISABLED = 0;
    
    
    /**
     * Same 1/0 pattern, named after SPKEY_ROBOT_ID.
     */
    public static final int ROBOT_ID_TYPE_ENABLED = 1;
    public static final int ROBOT_ID_TYPE_DISABLED = 0;
    
    
    /** BusinessCard(名刺スキャン)のライセンスキー */
    public static final String BUSINESS_CARD_LICENSE_KEY = "YOUR_BUSINESS_CARD_LICENSE_KEY";
    
    
    /**
     * Unlike the int flags above, these are the strings "1" and "0". They match only text values
     * and need comparing with equals rather than ==. For example, "1".equals(value) is true for
     * the text "1", but an int 1 never equals them.
     */
    public static final String CUSTOMER_BRANCH_IMPORTANCE_ON = "1";
    public static final String CUSTOMER_BRANCH_IMPORTANCE_OFF = "0";
    
    /**
     * Same string form as the importance flags, for the my-customer marking of a customer branch.
     */
    public static final String CUSTOMER_BRANCH_MY_CUSTOMER_ON = "1";
    public static final String CUSTOMER_BRANCH_MY_CUSTOMER_OFF = "0";
    
    /**
     * ランタイムパーミッション取得のためのリクエストコード 位置情報の更新リクエスト
     */
    public static final int RUNTIME_PERMISSION_REQUEST_FINE_LOCATION = 0;
    /**
     * ランタイムパーミッション取得のためのリクエストコード 外部ストレージへの書き込み認証
     */
    public static final int RUNTIME_PERMISSION_REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * ランタイムパーミッション取得のためのリクエストコード カメラの使用許可を求める
     */
    public static final int RUNTIME_PERMISSION_REQUEST_CAMERA = 2;
}
