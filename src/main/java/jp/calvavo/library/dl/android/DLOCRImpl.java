/*
 * Specialises the base scanning engine for card images. Corner search and perspective correction
 * go through the native "ForForm…Ex" and "…Ex" calls, using a mode fixed at construction.
 * Binarisation runs through a separate native binariser, and crop checking follows a check mode.
 * Each override first checks the static license flag, which setLicenseKey on any instance sets,
 * then validates the image wrapper and calls native code. It either wraps a nonzero result ID in a
 * new ScanClipImage or throws a ScanClipException with the engine's error code. Loading, saving,
 * rotating and freeing are not overridden, so they go through the base class's own engine.
 */
package jp.calvavo.library.dl.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import jp.calvavo.library.scanclip.android.ScanClipEngineNative;
import jp.calvavo.library.scanclip.android.ScanClipErrorCodes;
import jp.calvavo.library.scanclip.android.ScanClipException;
import jp.calvavo.library.scanclip.android.ScanClipImage;
import jp.calvavo.library.scanclip.android.ScanClipImpl;
import jp.calvavo.library.scanclip.android.ScanClipPoints;

public class DLOCRImpl extends ScanClipImpl {

	
	/**
	 * A second engine handle used by the overrides, while the base class keeps its own. Image IDs
	 * created by either handle are passed to this one, for example images from the inherited
	 * loadImage.
	 */
	private ScanClipEngineNative scn;
	/**
	 * The first construction loads the binariser's native library through that class's static
	 * block.
	 */
	private BinarizerNative dlbin;

	/**
	 * The constructor stores any values it is given; DLScanClipFactory.getInstance limits each
	 * mode to its three constants.
	 */
	private int searchMode;
	private int checkMode;
	private int transformMode;


	public DLOCRImpl(int searchMode, int checkMode, int transformMode) {
		this.scn = new ScanClipEngineNative();
		this.dlbin = new BinarizerNative();
		this.searchMode = searchMode;
		this.checkMode = checkMode;
		this.transformMode = transformMode;
	}


	@Override
	public ScanClipPoints searchTransformCoordinates(ScanClipImage clipImage) throws ScanClipException {

		this.checkInitialized();

		// 引数のチェックをする。
		if (clipImage == null) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		if (clipImage.isFree()) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		if (clipImage.isBinarized()) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		// 座標交点を格納するバッファを確保する。
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 8);
		// Native byte order lets the ints written by the native search be read back correctly. The
		// 32 bytes hold eight ints: the x and y of four corners, interleaved.
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer intBuffer = byteBuffer.asIntBuffer();
		
		// 台形補正のための座標を検索する。
		if (this.scn.searchTransformCoordinatesForFormEx(clipImage.getId(), intBuffer, this.searchMode)) {
			
			// トリミング座標点オブジェクトを生成する。
			ScanClipPoints clips = new ScanClipPoints();

			// Corner i takes x from slot 2i and y from slot 2i+1, so corner 2 reads slots 4 and 5.
			for (int i = 0; i < 4; ++i) {
				int i2 = i * 2;
				clips.setX(i, intBuffer.get( i2 +(0)));
				clips.setY(i, intBuffer.get( i2 +(1)));
			}

			return clips;
		}
		
		else {
			int errorCode = this.scn.getErrorCode();
			
			// エラーコード6の場合は、FAILED_EXTRACTに変換する。
			if (errorCode == 6) throw new ScanClipException(ScanClipErrorCodes.FAILED_EXTRACT);
			else throw new ScanClipException(errorCode);
		}
	}


	@Override
	public ScanClipImage binarize(ScanClipImage originImageOfBinarization) throws ScanClipException {

		this.checkInitialized();

		// 引数のチェックをする。
		if (originImageOfBinarization == null) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		if (originImageOfBinarization.isFree() || originImageOfBinarization.isBinarized()) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		// 画像の幅を免許証の横幅(インチ)で割ってDPIを求める。
		int width = originImageOfBinarization.getWidth();
		// The DPI is the image width divided by the card width in inches, truncated. For example,
		// a 1000-pixel-wide image gives 1000 / 3.37 ≈ 296.7, so 296. It is set on the source image
		// before the binariser runs.
		double cardWidthInch = 3.3700787401574805;
		int dpi = (int)( width / cardWidthInch );
		this.scn.setImageDPI(originImageOfBinarization.getId(), dpi);

		// 運転免許証を二値化する。
		long clipId = this.dlbin.binarizeDrivingLicense(originImageOfBinarization.getId());

		// Zero means failure, and the error code is then read from the scn engine handle. On
		// success the result is marked binarized without querying its depth.
		if (clipId == 0) {
			int errorCode = this.scn.getErrorCode();
			throw new ScanClipException(errorCode);
		}

		else return new ScanClipImage( clipId, this.scn.getImageWidth(clipId), this.scn.getImageHeight(clipId), true );

	}


	@Override
	public boolean checkCropImage(ScanClipImage croppedImageForCheck) throws ScanClipException {

		this.checkInitialized();

		if (croppedImageForCheck == null) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		if (croppedImageForCheck.isFree()) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		// CHECK_NONE accepts every crop with no native call. CHECK_ALL and CHECK_INNER_FRAME both
		// run the same single inner-frame check.
		if (this.checkMode==DLScanClipFactory.CHECK_NONE) {
			return true;
		} else if (this.checkMode==DLScanClipFactory.CHECK_ALL || this.checkMode==DLScanClipFactory.CHECK_INNER_FRAME) {
			int ret = this.scn.checkInnerFramePixels(croppedImageForCheck.getId());
			// The native check returns 1 for pass and 0 for fail; any other value is an error,
			// reported through the engine's error code.
			if (ret==1) {
				return true;
			} else if (ret==0) {
				return false;
			} else {
				throw new ScanClipException(this.scn.getErrorCode());
			}
		} else {
			// Reached only when checkMode is none of the three check constants, which can happen
			// only through direct construction.
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);			
		}
	}


	@Override
	public ScanClipImage correctPerspectiveDistortionAndCrop(ScanClipImage originImageForCropping, ScanClipPoints clips) throws ScanClipException {

		this.checkInitialized();

		if (originImageForCropping == null || clips == null) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		if (originImageForCropping.isFree() || originImageForCropping.isBinarized()) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);

		// Uses the same eight-int interleaved layout as the search, so a result from
		// searchTransformCoordinates can be passed straight back in.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 8);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer intBuffer = byteBuffer.asIntBuffer();

		for (int i = 0; i < 4; ++i) {
			int i2 = i * 2;
			intBuffer.put(i2 + 0, clips.getX(i));
			intBuffer.put(i2 + 1, clips.getY(i));
		}
		
		// 台形補正、切り出しを実行する。
		long clipId = this.scn.correctPerspectiveDistortionAndCropEx(originImageForCropping.getId(), intBuffer, this.transformMode);

		if (clipId != 0) {
			int intWidth = this.scn.getImageWidth(clipId);
			int intHeight = this.scn.getImageHeight(clipId);
			// Unlike binarize, the binarized flag here comes from the result's depth, where 1
			// means binary.
			boolean boolBinarized = (this.scn.getImageDepth(clipId) == 1);
			ScanClipImage ret = new ScanClipImage(clipId, intWidth, intHeight, boolBinarized);
			return ret;
		}
		
		else {
			
			// エラーコード6の場合は、INVALID_PARAMに変換する。
			if (this.scn.getErrorCode() == 6) throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
			else throw new ScanClipException(this.scn.getErrorCode());
		}
	}


	@Override
	public ScanClipImage enhanceCameraImage(ScanClipImage originImageForEnhanceCamera, int camMode) {
		// Throws before any license or argument check.
		throw new UnsupportedOperationException();
	}



}
