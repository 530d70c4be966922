package jp.calvavo.library.scanclip.android;

/**
 * ScanClip 画像クラス。
 * この画像クラスは、イメージのIDと「二値画像」であるかを保持する。
 * 
 */
public class ScanClipImage {

	/**
	 * Never 0 when built by ScanClipImpl, because the engine returns 0 only for failure.
	 */
	private long id = 0L; // 画像ID
	private int width = 0; // 画像の幅
	private int height = 0; // 画像の高さ
	/**
	 * Set once by setAsFree and never reset. Width and height are captured at construction and not
	 * re-read from the engine.
	 */
	private boolean free = false; // free状態(メモリーから解放状態)の場合はtrue、それ以外はすべてfalse
	private boolean binarized = false; // 二値画像の場合はtrue、それ以外はすべてfalse

	/**
	 * メモリー画像IDを指定して、ScanClipImageオブジェクトを生成する。
	 * 
	 * @param id
	 *            メモリー画像ID
	 * @param width
	 *            画像の幅
	 * @param height
	 *            画像の高さ
	 * @param binarized
	 *            二値画像の場合はtrue、それ以外の場合はすべてfalse
	 */
	public ScanClipImage(long id, int width, int height, boolean binarized) {
		super();
		this.id = id;
		this.width = width;
		this.height = height;
		this.binarized = binarized;
	}

	/**
	 * メモリー画像IDを返す。
	 * 
	 * @return メモリー画像ID
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * メモリー画像の幅を返す。
	 * 
	 * @return メモリー画像の幅
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * メモリー画像の高さを返す。
	 * 
	 * @return メモリー画像の高さ
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * メモリー上より開放状態にする。
	 */
	public void setAsFree() {
		this.free = true;
	}

	/**
	 * イメージがFree状態かどうかを判定する。
	 * 
	 * @return イメージがFree状態の場合はtrue、それ以外の場合はfalse
	 */
	public boolean isFree() {
		return this.free;
	}
	
	/**
	 * イメージが二値画像かどうかを判定する。
	 * 
	 * @return イメージが二値画像の場合はtrue、それ以外の場合はfalse
	 */
	public boolean isBinarized() {
		return this.binarized;
	}

}
