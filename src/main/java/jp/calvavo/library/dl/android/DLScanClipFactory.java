/*
 * Validates the three mode arguments and returns a DLOCRImpl as the ScanClip implementation. A
 * value outside its mode's three constants throws INVALID_PARAM before anything native is created.
 */
package jp.calvavo.library.dl.android;

import jp.calvavo.library.scanclip.android.ScanClip;
import jp.calvavo.library.scanclip.android.ScanClipErrorCodes;
import jp.calvavo.library.scanclip.android.ScanClipException;

public class DLScanClipFactory {

	/**
	 * Each mode value is stored and later passed unchanged as the mode argument of the matching
	 * native call.
	 */
	static final public int SEARCH_DEFAULT = 0;
	static final public int SEARCH_LATEST = -1;
	static final public int SEARCH_R1 = 1;

	static final public int CHECK_NONE = 0;
	static final public int CHECK_ALL = -1;
	static final public int CHECK_INNER_FRAME = 1;

	static final public int TRANSFORM_DEFAULT = 0;
	static final public int TRANSFORM_LATEST = -1;
	static final public int TRANSFORM_R1 = 1;

	/**
	 * The checks run in the order search, check, transform; the first invalid value throws, and
	 * later ones are not examined.
	 */
	public static ScanClip getInstance( int search, int check, int transform ) throws ScanClipException {
		if (!( search==SEARCH_DEFAULT || search==SEARCH_LATEST || search==SEARCH_R1 )) {
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		}
		if (!( check==CHECK_NONE || check==CHECK_ALL || check==CHECK_INNER_FRAME )) {
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		}
		if (!( transform==TRANSFORM_DEFAULT || transform==TRANSFORM_LATEST || transform==TRANSFORM_R1 )) {
			throw new ScanClipException(ScanClipErrorCodes.INVALID_PARAM);
		}

		return new DLOCRImpl(search,check,transform);
	}


}
