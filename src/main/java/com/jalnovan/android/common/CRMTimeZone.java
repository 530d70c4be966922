/*
 * Serializable value holder for one time zone: a region id, its offset from UTC stored as a float
 * so fractional offsets fit, and English and Japanese display names. Each field has a plain getter
 * and setter with no checks or defaults.
 */
package com.jalnovan.android.common;

import java.io.Serializable;

/**
 * システムタイムゾーンデータ
 */
public class CRMTimeZone implements Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 8789242434864563700L;

    private String timeZone;
	private float UTCDiff;
	private String timeZoneName;
	private String timeZoneNameJP;
	/**
	 * @return 地域タイムゾーン
	 */
	public String getTimeZone() {
		return timeZone;
	}
	/**
	 * @param timeZone 地域タイムゾーンを設定する
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	/**
	 * @return UTC時間との差
	 */
	public float getUTCDiff() {
		return UTCDiff;
	}
	/**
	 * @param uTCDiff UTC時間との差を設定する
	 */
	public void setUTCDiff(float uTCDiff) {
		this.UTCDiff = uTCDiff;
	}
	/**
	 * @return タイムゾーン名称
	 */
	public String getTimeZoneName() {
		return timeZoneName;
	}
	/**
	 * @param timeZoneName タイムゾーン名称を設定する
	 */
	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
	/**
	 * @return タイムゾーン名称（日本語）
	 */
	public String getTimeZoneNameJP() {
		return timeZoneNameJP;
	}
	/**
	 * @param timeZoneNameJP タイムゾーン名称（日本語）を設定する
	 */
	public void setTimeZoneNameJP(String timeZoneNameJP) {
		this.timeZoneNameJP = timeZoneNameJP;
	}
}
