/*
 * Holds the state of one business-card registration on top of the general registration record it
 * extends: four request-parameter maps, the card images, and a send ID with a cookie key and
 * value. Each member is a plain field with a getter and setter, so callers can fill the object in
 * any order, and nothing here checks that a field is set before it is read.
 */
package com.jalnovan.android.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CRMRegisterBusinessCardObject extends CRMRegisterObject implements Serializable {

    /**
     * Each dummy constant's value is the same text as its name; nothing in this class assigns them
     * to the fields below.
     */
    public static final String DUMMY_SEND_ID = "DUMMY_SEND_ID";
    public static final String DUMMY_CARD_ID = "DUMMY_CARD_ID";
    public static final String DUMMY_COOKIE_KEY = "DUMMY_COOKIE_KEY";
    public static final String DUMMY_COOKIE_VALUE = "DUMMY_COOKIE_VALUE";

    /**
     * The maps are held by reference, so changes a caller makes after setting one show through the
     * getter, and serializing the object needs every value inside them to be serializable too.
     */
    private Map<String, ?> sendScanLotDataParams;
    private Map<String, ?> sendCardDataParams;
    private Map<String, ?> sendBackCardDataParams;
    private Map<String, ?> sendEndParams;
    private List<CRMBusinessCardUtil.BusinessCardImage> businessCardImages;
    private String sendID;
    private String cookieKey;
    private String cookieValue;

    public Map<String, ?> getSendScanLotDataParams() { return sendScanLotDataParams; }
    public void setSendScanLotDataParams(Map<String, ?> sendScanLotDataParams) { this.sendScanLotDataParams = sendScanLotDataParams; }

    public Map<String, ?> getSendCardDataParams() { return sendCardDataParams; }
    public void setSendCardDataParams(Map<String, ?> sendCardDataParams) { this.sendCardDataParams = sendCardDataParams; }

    public Map<String, ?> getSendBackCardDataParams() { return sendBackCardDataParams; }
    public void setSendBackCardDataParams(Map<String, ?> sendBackCardDataParams) { this.sendBackCardDataParams = sendBackCardDataParams; }

    public Map<String, ?> getSendEndParams() { return sendEndParams; }
    public void setSendEndParams(Map<String, ?> sendEndParams) { this.sendEndParams = sendEndParams; }

    public List<CRMBusinessCardUtil.BusinessCardImage> getBusinessCardImages() { return businessCardImages; }
    public void setBusinessCardImages(List<CRMBusinessCardUtil.BusinessCardImage> businessCardImages) { this.businessCardImages = businessCardImages; }

    public String getSendID() { return sendID; }
    public void setSendID(String sendID) { this.sendID = sendID; }

    public String getCookieKey() { return cookieKey; }
    public void setCookieKey(String cookieKey) { this.cookieKey = cookieKey; }

    public String getCookieValue() { return cookieValue; }
    public void setCookieValue(String cookieValue) { this.cookieValue = cookieValue; }
}
