package jp.calvavo.library.scanclip.android;

import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * Call setLicenseKey first. Every method except clearLicenseKey and freeImage throws
 * NEED_LICENSE_CHECK until it succeeds. After freeImage, every method taking that image rejects it
 * with INVALID_PARAM. Calling freeImage with null, or with an already freed image, does nothing.
 * enhanceCameraImage checks colour modes against the literals 1, 2 and 3, so those constants must
 * keep these values.
 */
public interface ScanClip {
	
	// Constants for image format
	static final public int IMAGE_FORMAT_PNG = 1;
	/**
	 * Both formats reach the native save unchanged, and any other value is rejected. Quality is
	 * range-checked (1-100) only for JPEG. For PNG it is passed through unchecked.
	 */
	static final public int IMAGE_FORMAT_JPEG = 2;

	// Constants for image color mode
	/**
	 * 汎用
	 */
	static final public int COLOR_MODE_COLOR_REPRODUCTION = 1;

	/**
	 * 行政書士向け
	 */
	static final public int COLOR_MODE_ENHANCE = 2;

	/**
	 * 写真用
	 */
	static final public int COLOR_MODE_PICTURE = 3;

	// Constants for image rotation
	static final public int ANGLE_90 = 90;
	/**
	 * rotateImage compares against the literals 90, 180 and 270 rather than these constants, so
	 * the constants and the check must change together.
	 */
	static final public int ANGLE_180 = 180;
	static final public int ANGLE_270 = 270;

	/**
	 * ご契約日およびお客様名称などを取得する際に必要なライセンスキー文字列を設定する。
	 * 
	 * @param licenseKey
	 *            ご契約日およびお客様名称などを取得する際に必要なライセンスキー文字列
	 * @throws ScanClipException
	 *             ライセンスキーの設定に失敗した場合
	 */
	void setLicenseKey(String licenseKey) throws ScanClipException;

	/**
	 * 設定されたライセンスキー、契約者名称および契約期限を削除する。再度ライセンスキー文字列を設定する際に利用する。
	 * 
	 * @see ScanClip#setLicenseKey(String)
	 * @see ScanClip#getCustomer() 
	 * @see ScanClip#getTimeLimit() 
	 */
	void clearLicenseKey();

	/**
	 * カレンダー形式でご契約期限を取得する。
	 * 
	 * @return カレンダー形式の契約期限。本ライブラリの実行に期限が設定されていない場合、nullを返す。
	 * @throws ScanClipException
	 *             ライセンスキー文字列がまだ登録されて居ない場合。
	 */
	Calendar getTimeLimit() throws ScanClipException;

	/**
	 * 契約者名称を取得する。
	 * 
	 * @return 契約者名称
	 * @throws ScanClipException
	 *             ライセンスキー文字列がまだ登録されて居ない場合
	 */
	String getCustomer() throws ScanClipException;

	/**
	 * 画像をファイルからScanCLIPライブラリに読み込み、イメージを返す。
	 * 
	 * @param path
	 *            読み込み対象となる画像のファイルパス
	 * @return 読み込み成功の場合、ScanClipImageオブジェクト
	 * @throws ScanClipException
	 *             ライセンスキー文字列がまだ登録されて居ない場合、第一引数がnullの場合、読み込みに失敗した場合。
	 */
	ScanClipImage loadImage(String path) throws ScanClipException;

	/**
	 * メモリ上の画像データを読み込み、ScanClipImageオブジェクトを返す。
	 * 
	 * @param imageData
	 *            画像データ
	 * @return 読み込んだ画像のScanClipImageオブジェクト
	 * @throws ScanClipException
	 *             ライセンスキー文字列がまだ登録されて居ない場合、第一引数がnullまたは長さが0の場合、読み込みに失敗した場合。
	 */
	ScanClipImage decodeImage(byte[] imageData) throws ScanClipException;

	/**
	 * ScanClipImageが保持する画像データをPNG画像、またはJPEG画像としてファイルに書き込みます。
	 * 
	 * @param image
	 *            ScanClipImageオブジェクト
	 * @param path
	 *            書き込むファイルのパス
	 * @param format
	 *            出力するファイルのフォーマット(PNG/JPEG)
	 * @param quality
	 *            JPEGの場合の画質(1-100)。PNGの場合は無視されます。
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合、引数に不正がある場合、書き込みに失敗した場合。
	 */
	void saveImage(ScanClipImage image, String path, int format, int quality) throws ScanClipException;

	/**
	 * ScanClipImageが保持する画像データをJPEG画像またはPNG画像フォーマットのバイト配列として出力します。
	 * 
	 * @param image
	 *            ScanClipImageオブジェクト
	 * @param quality
	 *            二値画像でない場合のJPEGの画質(1-100)。
	 * @return 画像データ
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合、引数に不正がある場合、圧縮に失敗した場合。
	 */
	byte[] compressImage(ScanClipImage image, int quality) throws ScanClipException;

	/**
	 * スマートフォンやタブレット端末のカメラから明るさの不均一、ぼけ、画像の劣化補正を行う。
	 * 
	 * @param originalImageForEnhancingCameraImage
	 *            補正処理の対象となるScanClipImage
	 * @param colorMode
	 *            色処理モード
	 * 
	 * @return 補正後カラー画像のScanClipImage
	 */
	ScanClipImage enhanceCameraImage(ScanClipImage originalImageForEnhancingCameraImage, int colorMode) throws ScanClipException;

	/**
	 * 指定されたScanClipImageを破棄し、メモリ上から開放する。
	 * 
	 * @param image
	 *            破棄するScanClipImage
	 */
	void freeImage(ScanClipImage image);

	/**
	 * 指定されたScanClipImageを90、180、270のいずれかの角度で回転する。
	 * 
	 * @param image
	 *            回転するScanClipImage
	 * @param angle
	 *            回転角度
	 * @return 回転後のScanClipImage。
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *            第一引数がnull。回転角度が90、180、270以外の場合。
	 */
	ScanClipImage rotateImage(ScanClipImage image, int angle) throws ScanClipException;

	/**
	 * 台形補正のための座標を検索する。
	 * 
	 * @param imageForSearchingTransformCoordinates
	 *            台形補正のための座標を検索する対象画像
	 * @return 補正用座標点
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *             原稿を検索する画像がnullの場合、原稿を見つけられなかった場合。
	 */
	ScanClipPoints searchTransformCoordinates(ScanClipImage imageForSearchingTransformCoordinates) throws ScanClipException;

	/**
	 * スマートフォンやタブレット端末のカメラから撮影した原稿画像の歪みを補正し、原稿領域のみを切り抜く。
	 * 
	 * @param originImageForCropping
	 *            原稿画像
	 * @param clips
	 *            補正用の座標点情報
	 * @return 補正された歪み画像のScanClipImageオブジェクト
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *             原稿画像がnull、補正用座標がnull、引数に不正がある場合。
	 */
	ScanClipImage correctPerspectiveDistortionAndCrop(ScanClipImage originImageForCropping, ScanClipPoints clips) throws ScanClipException;

	/**
	 * ScanClipImageを二値化イメージに変換します。 （注：二値化の対象画像は、補正および切り抜きされた画像である必要があります。）
	 * 
	 * @param originImageOfBinarization
	 *            二値化の対象画像
	 * @return 二値化されたScanClipImageオブジェクト
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *             二値化済みの画像が指定された場合。
	 */
	ScanClipImage binarize(ScanClipImage originImageOfBinarization) throws ScanClipException;

	/**
	 * 歪み補正および切り出された画像は、原稿外枠の黒い部分がはみ出ているかどうか判定し、結果を返す。
	 * 
	 * @param clipImage
	 *            はみ出し調査を行う補正、切り出し済のScanClipImage
	 * @return 原稿外枠の黒い枠がはみ出していない、もしくはチェックを行わない設定の場合trueを返す。原稿外枠の黒幅がはみ出している場合falseを返す。
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *             第一引数がnull。引数に不正がある場合。
	 */
	boolean checkCropImage(ScanClipImage clipImage) throws ScanClipException;
	
	/**
	 * ScanClipImageの画像データをバッファーとして受け取り、そのデータをAndroid Bitmapに変換する。
	 * 
	 * @param image
	 *            変換元画像のScanClipImage
	 * @param clipBitmap
	 *            変換後のAndroid Bitmapオブジェクト。予め呼び出し元でビットマップオブジェクトbitmapをnewしておく。
	 *             <p>
	 *             <b>clipBitmapには、必ず第一引数のScanClipImageオブジェクトと同じサイズの大きさのbitmapオブジェクトを渡す。</b>
	 *             </p>
	 *             <p>
	 *             clipBitmapの各ピクセルには、8:8:8:8ARGBの色相で格納して返す必要がある。
	 *             </p>
	 * @param x0
	 *            変換対象矩形領域の左上のx座標
	 * @param y0
	 *            変換対象矩形領域の左上のy座標
	 * @param clipWidth
	 *            変換（切り抜く）対象矩形領域の幅
	 * @param clipHeight
	 *            変換（切り抜く）対象矩形領域の高さ
	 * @throws ScanClipException ライセンスキー文字列がまだ登録されて居ない場合。
	 *             第一引数または第二引数がnull。画像を取り出す範囲の指定に異常がある場合。
	 * @see #decodeImage(byte[])
	 * @see #enhanceCameraImage(ScanClipImage, int)
	 */
	void getBitmap(ScanClipImage image, Bitmap clipBitmap, int x0, int y0, int clipWidth, int clipHeight) throws ScanClipException;

}
