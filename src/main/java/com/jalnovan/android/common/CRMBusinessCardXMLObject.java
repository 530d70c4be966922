/*
 * Parses the XML reply of a business card exchange request into flat fields: session key and
 * value, send ID, card ID and a finish code. parse expects the first start tag to be result, and
 * readResult hands any session child to readSession. Any parse failure is caught and kept in error
 * rather than thrown, so callers must check getError after parse. The HTTP status code is never
 * set by parsing, only through its setter.
 */
package com.jalnovan.android.common;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 名刺交換ＸＭＬ受信オブジェクト。
 */
public class CRMBusinessCardXMLObject {
    private boolean hasResult;
    private String sessionKey;
    private String sessionValue;
    private String sendID;
    private String cardID;
    private FinishCode finishCode;

    private Exception error;
    private int HTTPStatusCode;

    public enum FinishCode{
        FINISH_SUCCESS,
        FINISH_ROLLBACK,
        FINISH_UNKNOWN
    }

    /**
     * Namespace processing is switched off, and a null namespace in require and getAttributeValue
     * matches any namespace.
     */
    private static final String NAMESPACE = null;

    // 解析
    public void parse(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag returns only START_TAG or END_TAG, so this loop skips end tags and stops at
            // the first start tag. readResult then requires that tag to be result; any other name
            // throws, and the exception is stored in error.
            while(parser.nextTag() !=  XmlPullParser.START_TAG) {
                if (parser.getName().equals("result")) break;
                Log.d(this.getClass().getSimpleName(), "*** searching result tag...:" + parser.getName());
            }
            readResult(parser);
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "*** XMLパース失敗:" + e.getLocalizedMessage());
            // hasResult stays false when the failure happens before readResult reaches its require
            // check.
            error = e;
        }
    }

    private void readResult(XmlPullParser parser) throws XmlPullParserException, IOException {
        // result タグ
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "result");
        hasResult = true;
        // The loop ends at the first END_TAG it meets. Each handler therefore has to consume up to
        // its own end tag, as card does with nextTag, so that the END_TAG seen here is the one
        // closing result.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("session")) {
                readSession(parser);
            } else if (name.equals("card")) {
                cardID = parser.getAttributeValue(NAMESPACE, "id");
                parser.nextTag();
            } else if (name.equals("errors")) {
                // A bare Exception only records that an errors element appeared; its content is
                // not read.
                error = new Exception();
            }
        }
    }

    private void readSession(XmlPullParser parser) throws XmlPullParserException, IOException {
        // session タグ
        String name;
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "session");
        sessionKey = parser.getAttributeValue(NAMESPACE, "key");
        sessionValue = parser.getAttributeValue(NAMESPACE, "value");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("send")) {
                sendID = parser.getAttributeValue(NAMESPACE, "id");
                parser.nextTag();
            } else if (name.equals("finish_code")) {
                // An empty finish_code yields END_TAG here, so finishCode stays null instead of
                // becoming UNKNOWN.
                if(parser.next() == XmlPullParser.TEXT) {
                    setFinishCode(parser.getText());
                    parser.nextTag();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "hasResult:" + hasResult + "\nsessionKey:" + sessionKey + "\nsessionValue:" + sessionValue + "\nsendID:" + sendID + "\ncardID:" + cardID + "\nfinishCode:" + finishCode + "\nerror:" + error;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public int getHTTPStatusCode() {
        return HTTPStatusCode;
    }

    public void setHTTPStatusCode(int HTTPStatusCode) {
        this.HTTPStatusCode = HTTPStatusCode;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionValue() {
        return sessionValue;
    }

    public void setSessionValue(String sessionValue) {
        this.sessionValue = sessionValue;
    }

    public String getSendID() {
        return sendID;
    }

    public void setSendID(String sendID) {
        this.sendID = sendID;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public FinishCode getFinishCode() {
        return finishCode;
    }

    private void setFinishCode(String finishCode) {
        // The raw element text is compared exactly: "0" maps to SUCCESS and "1" to ROLLBACK. Any
        // other text, including "0" padded with whitespace, maps to UNKNOWN.
        if (finishCode.equals("0"))
            this.finishCode = FinishCode.FINISH_SUCCESS;
        else if (finishCode.equals("1"))
            this.finishCode = FinishCode.FINISH_ROLLBACK;
        else
            this.finishCode = FinishCode.FINISH_UNKNOWN;
    }
}
