package jp.calvavo.library.dl.android;

/**
 * Loads "dlbin" once, when the class is first initialized. A missing library throws
 * UnsatisfiedLinkError.
 */
public class BinarizerNative {

	/**
	 * ネイティブライブラリをロードする。
	 * 
	 */
	static {
		System.loadLibrary("dlbin");
	}

	
	/**
	 * 運転免許証イメージを二値化する
	 * 
	 * @param imageId
	 *            二値化するイメージのID
	 * @return 二値化イメージ複製のID。エラーの場合は0
	 */
	public native long binarizeDrivingLicense(long imageId);
	
	/**
	 * 固有のエラーコードを取得する。
	 * 
	 * @return エラーコード
	 */
	public native int getErrorCode();
}
