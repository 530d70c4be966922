/*
 * Carries one registration record: who, where and when it was made, plus the request parameters
 * and the files to upload with it. It is serializable, so a record can be stored and read back.
 * Each record takes a resend ID from the clock when it is built, and has a settable parent ID that
 * starts at 0. Location is kept as two float fields instead of a Location object, which is not
 * serializable, and is rebuilt on each read.
 */
package com.jalnovan.android.common;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CRMRegisterObject implements Serializable {

    /**
     * These keys and the type codes below are only constants; nothing in this class reads them.
     */
    public static final String UPLOAD_FILE_KEY           = "UPLOAD_FILE_KEY";
    public static final String UPLOAD_FILE_NAME          = "UPLOAD_FILE_NAME";
    public static final String UPLOAD_FILE_URI           = "UPLOAD_FILE_URI";
    public static final String UPLOAD_FILE_ORIENTATION   = "UPLOAD_FILE_ORIENTATION";
    public static final String UPLOAD_FILE_ID            = "UPLOAD_FILE_ID";
    public static final String UPLOAD_FILE_TYPE          = "UPLOAD_FILE_TYPE";
    /* 0 = 原始檔案, 1 = 縮圖, 2 = 名片 */
    public static final int UPLOAD_FILE_TYPE_ORIGINAL = 0;
    public static final int UPLOAD_FILE_TYPE_THUMBNAIL = 1;
    public static final int UPLOAD_FILE_TYPE_BUSINESS_CARD = 2;

    /**
     * A fixed ID keeps records written by one build readable by another, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -7201490276095650470L;

    /**
     * Set from the clock in milliseconds when the object is built and never changed afterwards,
     * since there is no setter. Deserializing a stored record restores the saved value rather than
     * taking a new time, and two records built in the same millisecond get the same ID.
     */
    private long resendID = new Date().getTime();
    private long parentResendID = 0L;
    private String webServiceKey;
    private Date registerUTCDate;
    private String registerTimeZone;
    private String registerOperationName;
    private String registerActionName;
    private String registerCustomerCompanyName;
    private String registerCustomerBranchName;
    /**
     * Floats keep about seven significant digits, so a longitude near 121.56 is stored in steps of
     * about 0.0000076 degrees, and a round trip through the location methods can shift the last
     * digits.
     */
    private float registerLocationLat;
    private float registerLocationLng;
    private String registerAddress;
    private Map<String, ?> registerReportMetaInfo;
    private List<Map<String, ?>> registerCustomers;
    private Map<String, ?> requestParams;
    private List<Map<String, ?>> uploadFiles;

    public long getResendID() { return resendID; }
    public long getParentResendID() { return parentResendID; }
    public void setParentResendID(long parentResendID) { this.parentResendID = parentResendID; }

    public String getWebServiceKey() { return webServiceKey; }
    public void setWebServiceKey(String webServiceKey) { this.webServiceKey = webServiceKey; }

    public Date getRegisterUTCDate() { return registerUTCDate; }
    public void setRegisterUTCDate(Date registerUTCDate) { this.registerUTCDate = registerUTCDate; }

    public String getRegisterTimeZone() { return registerTimeZone; }
    public void setRegisterTimeZone(String registerTimeZone) { this.registerTimeZone = registerTimeZone; }

    public String getRegisterOperationName() { return registerOperationName; }
    public void setRegisterOperationName(String registerOperationName) { this.registerOperationName = registerOperationName; }

    public String getRegisterActionName() { return registerActionName; }
    public void setRegisterActionName(String registerActionName) { this.registerActionName = registerActionName; }

    public String getRegisterCustomerCompanyName() { return registerCustomerCompanyName; }
    public void setRegisterCustomerCompanyName(String registerCustomerCompanyName) { this.registerCustomerCompanyName = registerCustomerCompanyName; }

    public String getRegisterCustomerBranchName() { return registerCustomerBranchName; }
    public void setRegisterCustomerBranchName(String registerCustomerBranchName) { this.registerCustomerBranchName = registerCustomerBranchName; }

    /**
     * Builds a new Location on each call, so changing the returned object does not change this
     * record. Before any set it reports 0,0, and only latitude and longitude come back.
     */
    public Location getRegisterLocation() {
        Location location = new Location("");
        location.setLatitude(registerLocationLat);
        location.setLongitude(registerLocationLng);
        return location;
    }
    /**
     * Copies only latitude and longitude, narrowed to float; a null location throws
     * NullPointerException.
     */
    public void setRegisterLocation(Location location) {
        registerLocationLat = (float) location.getLatitude();
        registerLocationLng = (float) location.getLongitude();
    }

    public String getRegisterAddress() { return registerAddress; }
    public void setRegisterAddress(String registerAddress) { this.registerAddress = registerAddress; }

    public Map<String, ?> getRegisterReportMetaInfo() { return registerReportMetaInfo; }
    public void setRegisterReportMetaInfo(Map<String, ?> registerReportMetaInfo) { this.registerReportMetaInfo = registerReportMetaInfo; }

    public List<Map<String, ?>> getRegisterCustomers() { return registerCustomers; }
    public void setRegisterCustomers(List<Map<String, ?>> registerCustomers) { this.registerCustomers = registerCustomers; }

    public Map<String, ?> getRequestParams() { return requestParams; }
    public void setRequestParams(Map<String, ?> requestParams) { this.requestParams = requestParams; }

    public List<Map<String, ?>> getUploadFiles() { return uploadFiles; }
    public void setUploadFiles(List<Map<String, ?>> uploadFiles) { this.uploadFiles = uploadFiles; }
}
