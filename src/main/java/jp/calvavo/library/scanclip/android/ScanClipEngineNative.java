package jp.calvavo.library.scanclip.android;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

/**
 * ScanClipEngineNativeクラスは、ScanClip C言語ライブラリを
 * Java言語から利用するためのラッパークラスです。
 * 
 */
public class ScanClipEngineNative {

	/**
	 * ネイティブライブラリをロードする。
	 * 
	 */
	static {
		// mdcalloc9ライブラリをロードする。
		System.loadLibrary("mdcalloc9");

		// mdcimgioライブラリをロードする。
		System.loadLibrary("mdcimgio");

		// imgadv_smartライブラリをロードする。
		System.loadLibrary("imgadv_smart");

		// imgenhライブラリをロードする。
		System.loadLibrary("imgenh");

		// scanclip_distライブラリをロードする。
		System.loadLibrary("scanclip_dist");
	}

	
	/**
	 * 契約キーを設定する。
	 * 
	 * @return キーの処理に成功した場合は、0を返す。失敗した場合はエラーコードを返す。
	 */
	public native int setLicenseKey(String licenseKey);
	
	/**
	 * 契約キーを削除する。
	 */
	public native void clearLicenseKey();
	

	/**
	 * ライセンス有効期限を取得する。ライセンス有効期限がない場合は0を返す。
	 * 
	 * @return 期限が設定されていた場合は、西暦4桁、月2桁、日2桁の8桁の整数値として返す。(ex. 20141231)。
	 */
	public native int getTimeLimit();
	
	/**
	 * 契約者名称を取得する。
	 * 
	 * @return 契約者名称。
	 */
	public native String getCustomer();

	/**
	 * 画像ファイルを読み込み、ScanCLIPのメモリーイメージに変換する。
	 * 
	 * @param path
	 *            変換するファイルの絶対パス
	 * @return 変換成功の場合は、ScanCLIPメモリーイメージのID。失敗の場合は0。
	 */
	public native long loadImageSCL(String path);

	/**
	 * 画像データをScanCLIPのメモリーイメージに変換する。
	 * 
	 * @param jpBmpImg
	 *            画像データ
	 * @return 変換成功の場合は、ScanCLIPメモリーイメージのID。失敗の場合は0。
	 */
	public native long decodeImageSCL(byte[] jpBmpImg);

	/**
	 * ScanCLIPのメモリーイメージをPNG形式またはJPEG形式のファイルに保存する。
	 * 
	 * @param scIdData
	 *            変換元のScanCLIPメモリーイメージのID。
	 * @param path
	 *            保存するファイルの絶対パス
	 * @param format
	 *            保存するファイルのフォーマット(PNG：1/JPEG：2)
	 * @param quality
	 *            JPEGの場合の画質
	 * @return 保存成功の場合はtrue。失敗の場合は呼び出し元でエラーコードを参照する必要がある。
	 */
	public native boolean saveImage(long scIdData, String path, int format, int quality);

	/**
	 * ScanCLIPメモリーイメージを圧縮した画像データに変換する。
	 * 
	 * @param scIdData
	 *            ScanCLIPメモリーイメージのID。
	 * @param depth
	 *            画像の形式(二値：1/多値：2)
	 * @param quality
	 *            多値の場合のJPEGの品質。
	 * @return 変換に成功した場合は、生成されたイメージのバイト列。 <p>
	 *         エラーの場合はnull(この際、getErrorCode()による種別の確認が必要です)。
	 *         </p>
	 */
	public native byte[] compressImage(long scIdData, int depth, int quality);
	
	/**
	 * ScanClipメモリーイメージを破棄し、メモリを解放する。
	 * 
	 * @param scIdData
	 *            破棄するScanClipメモリーイメージのID。
	 */
	public native void freeImage(long scIdData);
	
	/**
	 * ScanClipメモリーイメージを90、180、270のいずれかの角度で回転する。
	 * 
	 * @param srcId
	 *            回転するScanClipメモリーイメージのID。
	 * @param angle
	 *            回転角度
	 * @return 回転後のメモリーイメージのID。エラーの場合は0(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native long rotateImage(long srcId, int angle);
	
	/**
	 * 原稿領域の4つの角の座標を検索する。
	 * 
	 * @param srcId
	 *            検索するScanCLIPメモリーイメージのID。
	 * @param ptsBuffer
	 *            検出した4点の座標を格納するIntBuffer。
	 * @return 検出成功の場合はtrue。失敗の場合はfalse(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native boolean searchTransformCoordinates(long srcId, IntBuffer ptsBuffer);

	/**
	 * 原稿領域の4つの角の座標を検索する。
	 * 
	 * @param paramMdcImgId
	 *            検索するScanCLIPメモリーイメージのID。
	 * @param paramIntBufferPoints
	 *            検出した4点の座標を格納するIntBuffer。
	 * @return 検出成功の場合はtrue。失敗の場合はfalse(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native boolean searchTransformCoordinatesForForm(long paramMdcImgId, IntBuffer paramIntBufferPoints);

	/**
	 * 原稿領域の4角の座標を検索モードに応じて検索する。
	 * 
	 * @param paramMdcImgId
	 *            検索するScanCLIPメモリーイメージのID。
	 * @param paramIntBufferPoints
	 *            検出した4点の座標を格納するIntBuffer。
	 * @param paramMode
	 *            検索モード(SEARCH_DEFAULT/SEARCH_LATEST/SEARCH_R1)
	 * @return 検出成功の場合はtrue。失敗の場合はfalse(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native boolean searchTransformCoordinatesForFormEx(long paramMdcImgId, IntBuffer paramIntBufferPoints, int paramMode);


	/**
	 * 指定された4点の座標を用いて、原稿領域の歪みを補正して切り出す。
	 * 
	 * @param scIdData
	 *            座標検出を行ったScanCLIPメモリーイメージのID。
	 * @param ptsBuffer
	 *            4点の座標値を示すIntBuffer。
	 * @return 補正・切り出し後のメモリーイメージのID。エラーの場合は0(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native long correctPerspectiveDistortionAndCrop(long scIdData, IntBuffer ptsBuffer);
	
	/**
	 * 指定された4点の座標を用いて、変換モードに応じて原稿領域の歪みを補正して切り出す。
	 * 
	 * @param srcId
	 *            座標検出を行ったScanCLIPメモリーイメージのID。
	 * @param ptsBuffer
	 *            4点の座標値を示すIntBuffer。
	 * @param mode
	 *            変換モード(TRANSFORM_DEFAULT/TRANSFORM_LATEST/TRANSFORM_R1)
	 * @return 補正・切り出し後のメモリーイメージのID。エラーの場合は0(この際、getErrorCode()による種別の確認が必要です)。
	 */
	public native long correctPerspectiveDistortionAndCropEx(long srcId, IntBuffer ptsBuffer, int mode);

	/**
	 * 補正・切り出し後のイメージについて、原稿外枠の黒い部分がはみ出ているかどうかを判定する。
	 * 
	 * @param srcId
	 *            InnerFrameチェックを行う、補正・切り出し後のScanCLIPメモリーイメージ。
	 * @return はみ出していない場合は1。はみ出している場合は0。それ以外はエラーで、getErrorCode()による種別の確認が必要です。
	 */
	public native int checkInnerFramePixels(long srcId);

	/**
	 * スマートフォンやタブレット端末のカメラで撮影した原稿画像に対し、明るさの不均一、ぼけ、画像の劣化補正を行う。
	 * 
	 * @param paramMdcImgId
	 *            色調補正・ダメージ回復を行うScanCLIPメモリーイメージ。
	 * @param paramColorMode
	 *            色モード(COLOR_MODE_COLOR_REPRODUCTION/COLOR_MODE_ENHANCE/COLOR_MODE_PICTURE)。
	 * @return 補正・回復を行った画像のID。エラーの場合は0。
	 */
	public native long enhanceCameraImage(long paramMdcImgId, int paramColorMode);

	/**
	 * 画像イメージの横幅を返す。
	 * 
	 * @param imageId
	 *             画像イメージのID
	 * @return 画像イメージの横幅
	 */
	public native int getImageWidth(long imageId);

	/**
	 * 画像イメージの縦幅を返す。
	 * 
	 * @param imageId
	 *            画像イメージのID
	 * @return 画像イメージの縦幅
	 */
	public native int getImageHeight(long imageId);

	/**
	 * 画像イメージのビット深度を返す。
	 * 
	 * @param imageId
	 *            画像イメージのID
	 * @return 画像イメージのビット深度。戻り値が1の場合は二値化イメージ。
	 */
	public native int getImageDepth(long imageId);

	/**
	 * 画像イメージの指定領域をAndroid Bitmapに書き出す。
	 * 
	 * @param imageId
	 *            画像イメージのID
	 * @param bitmap
	 *            書き出し先のBitmap
	 * @param x0
	 *            画像を読みだす開始左上のx座標
	 * @param y0
	 *            画像を読みだす開始左上のy座標
	 * @param w
	 *            クリップ画像の横幅。
	 * @param h
	 *            クリップ画像の縦幅。
	 */
	public native void getBitmap(long imageId, Bitmap bitmap, int x0, int y0, int w, int h);

	/**
	 * 画像イメージに対して、DPI(dot per inch)情報を設定する。
	 * 
	 * @param imageId
	 *            DPI情報を設定する対象画像
	 * @param dpi
	 *            DPI情報
	 */
	public native void setImageDPI(long imageId, int dpi);

	/**
	 * 最後にエラーになったときのエラーコードを返す。
	 * 
	 * @return エラーコードを返す。
	 */
	public native int getErrorCode();

}
