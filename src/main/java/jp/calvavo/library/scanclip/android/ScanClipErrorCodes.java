package jp.calvavo.library.scanclip.android;

/**
 * {@link ScanClip}クラスの例外で返すエラーコードを定義します。
 * 
 */
public class ScanClipErrorCodes {

	/**
	 * 解析処理が成功しました。
	 */
	public static final int SUCCESS = 0;

	/**
	 * ファイルが読み込めませんでした。
	 */
	public static final int FILE_READ = 1;

	/**
	 * ファイルが書き込めませんでした。
	 */
	public static final int FILE_WRITE = 2;

	/**
	 * 不正なファイルです。
	 */
	public static final int INVALID_FILE = 3;

	/**
	 * 解析に失敗しました。
	 */
	public static final int FAILED_EXTRACT = 8;

	/**
	 * メモリ確保が出来ませんでした。
	 */
	public static final int MALLOC = 4;

	/**
	 * 不明なエラーです。
	 */
	public static final int UNKNOWN = 5;

	/**
	 * 画像のサイズが大きすぎます
	 */
	public static final int TOO_LARGE_IMAGE = 7;

	/**
	 * 引数の値を間違えています。
	 */
	public static final int INVALID_PARAM = 101;

	/**
	 * ライセンスキーが未設定です。
	 */
	public static final int NEED_LICENSE_CHECK = 103;

	/**
	 * ライセンスの有効期限が切れています。
	 */
	public static final int LICENSE_TIME_LIMIT = -7002;

	/**
	 * ライセンスキーのフォーマットが不正です。
	 */
	public static final int LICENSE_FORMAT_ERROR = -7003;

}
