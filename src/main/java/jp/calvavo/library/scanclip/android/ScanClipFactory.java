package jp.calvavo.library.scanclip.android;

/**
 * {@link ScanClipImpl}クラスファクトリ。
 * 
 */
public class ScanClipFactory {

	/**
	 * {@link ScanClip} クラスのインスタンスを生成します。
	 * 
	 * @return ScanClipのインスタンス
	 */
	public static ScanClip getInstance() {

		// ScanClipのインスタンスを生成します。
		return new ScanClipImpl();

	}

}
