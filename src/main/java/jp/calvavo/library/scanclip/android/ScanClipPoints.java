/*
 * Holds four corner points as parallel x and y arrays indexed 0 to 3, with unset coordinates 0.
 * Any index outside 0–3 throws ArrayIndexOutOfBoundsException.
 */
package jp.calvavo.library.scanclip.android;

/**
 * ScanClipの座標クラス。
 * 
 */
public class ScanClipPoints {

	// XY座標を保持する配列。
	private int[]	xs = new int[4];
	private int[]	ys = new int[4];

	/**
	 * X座標を設定する。
	 */
	public void setX(int i, int x) {
		this.xs[i] = x;
	}

	/**
	 * Y座標を設定する。
	 */
	public void setY(int i, int y) {
		this.ys[i] = y;
	}

	/**
	 * X座標を取得する。
	 */
	public int getX(int i) {
		return this.xs[i];
	}

	/**
	 * Y座標を取得する。
	 */
	public int getY(int i) {
		return this.ys[i];
	}

}
