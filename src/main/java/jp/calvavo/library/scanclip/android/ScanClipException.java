package jp.calvavo.library.scanclip.android;

/**
 * {@link ScanClip}クラスの例外
 * 
 */
public class ScanClipException extends Exception {

	private int errorCode = 0;

	/**
	 * ScanClipExceptionクラスのインスタンスを生成します。
	 * 
	 * @param ec
	 *            エラーコード
	 */
	public ScanClipException(int ec) {
		super();
		// The code is kept as given, whether it is a ScanClipErrorCodes value or a raw engine
		// code.
		this.errorCode = ec;
	}

	/**
	 * {@link ScanClip}クラスで発生する固有のエラーコードを返します。
	 * 
	 * @return エラーコード
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

}
