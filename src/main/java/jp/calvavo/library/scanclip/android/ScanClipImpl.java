/*
 * Wraps the native image engine behind the ScanClip interface. License state (the initialized
 * flag, the customer name and the expiry) lives in static fields. A successful setLicenseKey on
 * any instance, subclasses included, therefore enables all instances until clearLicenseKey resets
 * them. The image methods share one pattern: checkInitialized, argument checks that raise
 * INVALID_PARAM, then a native call returning an image ID or a status. Success yields a new
 * ScanClipImage built from the engine's width, height and depth; failure yields a
 * ScanClipException carrying the engine's error code. Images are native IDs, and freeImage
 * releases one and marks its wrapper so later calls reject it.
 */
package jp.calvavo.library.scanclip.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * ライセンスキーを設定し、ScanClipライブラリの各機能を利用可能にする。<br>
 * ライセンスキー設定後のScanClipクラスは、各メソッドのご利用が可能になる。
 * 
 */
public class ScanClipImpl implements ScanClip {

	/**
	 * ScanClip Native
	 */
	private ScanClipEngineNative engine;

	/**
	 * ライセンスキー設定済みフラグ
	 */
	private static boolean initialized;

	/**
	 * ライセンスの有効期限
	 */
	private static Calendar timeLimit;

	/**
	 * ライセンス企業
	 */
	private static String customer;

	/**
	 * コンストラクタ
	 */
	public ScanClipImpl() {

		// Each instance gets its own engine wrapper; the first construction loads the native
		// libraries through that class's static block.
		super();

		// ScanClip Native
		this.engine = new ScanClipEngineNative();

	}

	@Override
	public void setLicenseKey(String licenseKey) throws ScanClipException {

		// キーを設定
		int ret = this.engine.setLicenseKey(licenseKey);

		// A nonzero result is thrown as the error code, and the method returns before the
		// customer, expiry or initialized flag change. Earlier license state therefore survives a
		// failed attempt.
		if (ret != 0) {

			// エラーコード
			throw new ScanClipException(ret);

		}

		// 企業名
		customer = this.engine.getCustomer();

		// 期限
		int limit = this.engine.getTimeLimit();

		// Zero means no expiry and is stored as null. Otherwise the value splits as year = limit /
		// 10000, month = (limit % 10000) / 100 and day = limit % 100.
		if (limit != 0) {

			// 年
			int year = limit / 10000;

			// 月、日
			int monthDate = limit % 10000;
			int month = monthDate / 100;
			int date = monthDate % 100;

			// スタティック変数に設定
			timeLimit = new GregorianCalendar();
			timeLimit.set(Calendar.YEAR, year);
			// Calendar months are zero-based, hence month - 1.
			timeLimit.set(Calendar.MONTH, month - 1);
			timeLimit.set(Calendar.DATE, date);
			// The time is set to 23:59:59.999, so the limit falls at the end of that day, not at
			// whatever time the calendar was created.
			timeLimit.set(Calendar.HOUR_OF_DAY, 23);
			timeLimit.set(Calendar.MINUTE, 59);
			timeLimit.set(Calendar.SECOND, 59);
			timeLimit.set(Calendar.MILLISECOND, 999);

		} else {

			// スタティック変数をnullに設定
			timeLimit = null;

		}

		// 初期化フラグ
		initialized = true;

	}

	/**
	 * Java-side state is cleared before the native key. Afterwards getTimeLimit, getCustomer and
	 * every method that calls checkInitialized throw NEED_LICENSE_CHECK.
	 */
	@Override
	public void clearLicenseKey() {

		// 初期化フラグ
		initialized = false;

		// 企業名
		customer = null;

		// 契約期限
		timeLimit = null;

		// ライセンスキーの削除
		this.engine.clearLicenseKey();
	}

	/**
	 * 初期化済みかどうか確認し、初期化されていない場合は{@link ScanClipException}をスローする。
	 * 
	 * @throws ScanClipException
	 *             初期化されていない場合
	 */
	protected void checkInitialized() throws ScanClipException {

		// Subclasses such as DLOCRImpl call this too; the flag is static, so it reflects the last
		// setLicenseKey or clearLicenseKey on any instance.
		if (!initialized) {

			throw new ScanClipException(ScanClipErrorCodes.NEED_LICENSE_CHECK);

		}

	}

	@Override
	public Calendar getTimeLimit() throws ScanClipException {

		// ライセンスキー設定済みの場合
		if (initialized) {

			// Null here means a licensed library with no expiry; the unlicensed case throws
			// instead.
			return timeLimit;

		}
		// 未設定の場合
		else {

			// 例外を発行
			throw new ScanClipException(ScanClipErrorCodes.NEED_LICENSE_CHECK);

		}

	}

	@Override
	public String getCustomer() throws ScanClipException {

		// ライセンスキー設定済みの場合
		if (initialized) {

			return customer;

		}
		// 未設定の場合
		else {

			// 例外を発行
			throw new ScanClipException(ScanClipErrorCodes.NEED_LICENSE_CHECK);

		}

	}

	@Override
	public ScanClipImage loadImage(String path) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (path == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// 画像ファイルロード。
		long imgId = this.engine.loadImageSCL(path);

		// Zero means failure, and the error code is read right after the failed call. On success,
		// a depth of 1 marks the image as binarized.
		if (imgId == 0) {
			// 失敗の場合

			// エラーコード
			throw new ScanClipException(this.engine.getErrorCode());

		} else {
			// 成功の場合

			// ScanClipImageオブジェクトを生成して返す。
			return new ScanClipImage(imgId, this.engine.getImageWidth(imgId), this.engine.getImageHeight(imgId), (this.engine.getImageDepth(imgId) == 1) ? true : false);

		}

	}

	@Override
	public ScanClipImage decodeImage(byte[] imageData) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (imageData == null || imageData.length == 0) {

			// An empty array is rejected before any native call, with the same code as null.
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		long imgId = this.engine.decodeImageSCL(imageData);
		
		if (imgId == 0) {

			// エラーコード
			throw new ScanClipException(this.engine.getErrorCode());

		} else {

			// ScanClipImageオブジェクトを生成して返す。
			return new ScanClipImage(imgId, this.engine.getImageWidth(imgId), this.engine.getImageHeight(imgId), (this.engine.getImageDepth(imgId) == 1) ? true : false);
			
		}

	}

	/**
	 * The format must be 1 (PNG) or 2 (JPEG). The quality range 1–100 is enforced only for JPEG;
	 * for PNG any quality is passed through.
	 */
	@Override
	public void saveImage(ScanClipImage image, String path, int format, int quality) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (path == null || image == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (image.isFree()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (format != ScanClip.IMAGE_FORMAT_JPEG && format != ScanClip.IMAGE_FORMAT_PNG) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else
			// JPEG画像で、品質が指定範囲外の場合
			if (format == ScanClip.IMAGE_FORMAT_JPEG && (1 > quality || quality > 100)) {

				// 例外を発行する。
				throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

			}

		// ファイルに書き出す。
		boolean ret = this.engine.saveImage(image.getId(), path, format, quality);

		// 戻り値チェック
		if (!ret) {
			// 失敗の場合

			// エラーコード
			int ec = this.engine.getErrorCode();

			// ScanCLIP のエラーコードからRead/Writeエラーはひとまとめ
			if (ec == 1) {
				// Engine code 1 (FILE_READ) is reported as FILE_WRITE (2), so a failed save
				// reports file errors under a single code.
				ec = 2;
			}

			// 例外を発行する。
			throw new ScanClipException(ec);

		}

	}

	@Override
	public byte[] compressImage(ScanClipImage image, int quality) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (image == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (image.isFree()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// Binarized images are compressed with depth 1 and no quality check. Other images use
		// depth 2 and need quality from 1 to 100, so quality 0 on a colour image throws
		// INVALID_PARAM before native code runs.
		byte[] imgBytes = null;
		if (image.isBinarized()) {

			// 二値画像の場合は、品質の範囲チェックを行わない
			imgBytes = this.engine.compressImage(image.getId(), 1, quality);

		} else {

			if (1 <= quality && quality <= 100) {

				// 多値画像の場合は、指定された品質で圧縮する
				imgBytes = this.engine.compressImage(image.getId(), 2, quality);

			} else {

				// 例外を発行する。
				throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

			}

		}

		// A null array from the engine means failure; its error code becomes the exception.
		if (imgBytes == null) {

			// エラーコード
			int ec = this.engine.getErrorCode();

			// 例外を発行する。
			throw new ScanClipException(ec);

		}

		// 画像データを返す。
		return imgBytes;
		
	}

	/**
	 * No license check is done here. A null argument is ignored, and the free flag makes repeated
	 * calls on the same wrapper call the native free only once.
	 */
	@Override
	public void freeImage(ScanClipImage image) {

		// 引数がnullの場合は終了
		if (image == null) {

			return;

		}

		// 未開放の場合
		if (!image.isFree()) {

			// 画像の破棄。
			this.engine.freeImage(image.getId());

			// フリー状態にする
			image.setAsFree();

		}

	}

	/**
	 * Returns a new image ID; the source wrapper is not marked free and stays usable.
	 */
	@Override
	public ScanClipImage rotateImage(ScanClipImage image, int angle) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (image == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (image.isFree()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (angle != 90 && angle != 180 && angle != 270) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// 画像を回転する。
		long clipId = this.engine.rotateImage(image.getId(), angle);

		if (clipId == 0) {

			// エラーコード
			throw new ScanClipException(this.engine.getErrorCode());

		} else {

			// ScanClipImageオブジェクトを生成して返す。
			return new ScanClipImage(clipId, this.engine.getImageWidth(clipId), this.engine.getImageHeight(clipId), (this.engine.getImageDepth(clipId) == 1) ? true : false);

		}

	}

	/**
	 * The base version uses the mode-less native search, and binarized or freed images are
	 * rejected.
	 */
	@Override
	public ScanClipPoints searchTransformCoordinates(ScanClipImage detectImage) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (detectImage == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		} else if (detectImage.isFree() || detectImage.isBinarized()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// 4つの座標XY[8]
		ByteBuffer bytebuffer = ByteBuffer.allocateDirect(4 * 8);
		// Eight native-order ints: the x and y of four corners, interleaved.
		bytebuffer.order(ByteOrder.nativeOrder());
		IntBuffer intbuffer = bytebuffer.asIntBuffer();

		// 座標検出を行い、座標点XY8つを求める。
		if (this.engine.searchTransformCoordinates(detectImage.getId(), intbuffer)) {

			// ScanClipPointsオブジェクトを生成する。
			ScanClipPoints clips = new ScanClipPoints();

			// 座標４つ分の結果を取得する。
			int i2;
			for (int i = 0; i < 4; ++i) {

				// Corner i reads slots 2i and 2i+1, so corner 3 uses slots 6 and 7.
				i2 = i * 2;
				clips.setX(i, intbuffer.get(i2 + 0));
				clips.setY(i, intbuffer.get(i2 + 1));

			}

			// 座標XY8つを返す。
			return clips;

		}
		
		else {

			// エラーコードを獲得。
			int errCode = this.engine.getErrorCode();

			// エラーコード6の場合は、FAILED_EXTRACTに変換する。
			if (errCode == 6) {

				errCode = ScanClipErrorCodes.FAILED_EXTRACT;

			}

			// 例外を発行する。
			throw new ScanClipException(errCode);

		}

	}


	/**
	 * Only a live, non-binarized image is accepted.
	 */
	@Override
	public ScanClipImage correctPerspectiveDistortionAndCrop(ScanClipImage originalImage, ScanClipPoints bCoords) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (originalImage == null || bCoords == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}
		else if (originalImage.isFree() || originalImage.isBinarized()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// 座標XY*8 のバッファに設定する。
		ByteBuffer bytebuffer = ByteBuffer
				.allocateDirect(4 * 8);

		// Absolute put leaves the buffer position at zero, so the native side sees all eight
		// values from the start.
		bytebuffer.order(ByteOrder.nativeOrder());
		IntBuffer intbuffer = bytebuffer.asIntBuffer();
		int i2;
		for (int i = 0; i < 4; ++i) {
			i2 = i * 2;
			intbuffer.put(i2 + 0, bCoords.getX(i));
			intbuffer.put(i2 + 1, bCoords.getY(i));
		}

		// 台形補正、切り出しを実行する。
		long clipId = this.engine.correctPerspectiveDistortionAndCrop(originalImage.getId(), intbuffer);

		// A nonzero ID is success; the binarized flag comes from the result's depth.
		if (clipId != 0) {
			
			// ScanCLIPメモリーイメージのIDを設定したScanClipImageオブジェクトを生成して返す。
			return new ScanClipImage(clipId, this.engine.getImageWidth(clipId), this.engine.getImageHeight(clipId), (this.engine.getImageDepth(clipId) == 1) ? true : false);
			
		}
		
		else {

			// エラーコードを獲得。
			int errCode = this.engine.getErrorCode();

			// エラーコード6の場合は、INVALID_PARAMに変換する。
			if (errCode == 6) {
				
				errCode = ScanClipErrorCodes.INVALID_PARAM;
				
			}

			// 例外を発行する。
			throw new ScanClipException(errCode);

		}

	}

	/**
	 * colorMode must be 1, 2 or 3, matching the COLOR_MODE constants.
	 */
	@Override
	public ScanClipImage enhanceCameraImage(ScanClipImage originImage, int colorMode) throws ScanClipException {

		// ライセンスキー設定済みチェック
		this.checkInitialized();

		// 引数のチェック処理
		if (originImage == null) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// 引数のチェック処理
		if (originImage.isFree() || originImage.isBinarized()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}

		// カラーモードのチェック処理
		if(colorMode!=1 && colorMode!=2 && colorMode!=3){
			
			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
			
		}

		// 色調補正を行う。
		long clipId = this.engine.enhanceCameraImage(originImage.getId(), colorMode);

		if (clipId == 0) {

			// エラーコード
			throw new ScanClipException(this.engine.getErrorCode());

		} else {

			// ScanClipImageオブジェクトを生成して返す。
			return new ScanClipImage(clipId, this.engine.getImageWidth(clipId), this.engine.getImageHeight(clipId), (this.engine.getImageDepth(clipId) == 1) ? true : false);

		}

	}

	/**
	 * Unsupported in the base class; DLOCRImpl overrides it.
	 */
	@Override
	public ScanClipImage binarize(ScanClipImage originImageOfBinarization) throws ScanClipException {
		
		throw new java.lang.UnsupportedOperationException();

	}

	@Override
	public boolean checkCropImage(ScanClipImage croppedImageForCheck) throws ScanClipException {

		throw new java.lang.UnsupportedOperationException();
		
	}
	
	/**
	 * The bitmap must be ARGB_8888, and width and height must be at least 1. x, y and the bitmap's
	 * size are passed to the engine as given.
	 */
	@Override
	public void getBitmap(ScanClipImage originImage, Bitmap clipBitmap, int x, int y, int width, int height) throws ScanClipException {
		
		// ライセンスキー設定済みチェック
		this.checkInitialized();
		
		// 引数のチェック処理
		if (originImage == null) {
			
			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
			
		}
		
		// clipBitmapのチェック処理
		if (clipBitmap == null) {
			
			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
			
		} 
		else if (originImage.isFree()) {
			
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}
		else if (Bitmap.Config.ARGB_8888 != clipBitmap.getConfig()) {

			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		}
		
		if (width < 1 || height < 1){
			
			// 例外を発行する。
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
			
		}
		
		// 領域を取得
		this.engine.getBitmap(originImage.getId(), clipBitmap, x, y, width, height);

	}

}
