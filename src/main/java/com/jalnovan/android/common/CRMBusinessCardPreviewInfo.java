/*
 * Holds the data for one business card preview: the front and back image URIs, a numeric ID for
 * the front image, the UUIDs of both images and the card ID. Each value has a plain getter and
 * setter, with no validation and no derived values.
 */
package com.jalnovan.android.common;

import android.net.Uri;

/**
 * 名刺プレビュー情報。
 */
public class CRMBusinessCardPreviewInfo {
    private Uri frontPictureUri;
    private Uri backPictureUri;
    /**
     * This is a primitive long, so an instance whose ID was never set reports 0 rather than null.
     * The back image has no matching numeric ID.
     */
    private long frontPictureID;
    private String frontPictureUUID; // 名刺画像のUUID
    private String backPictureUUID; // 名刺画像のUUID
    private String cardID; // 名刺ID

    public String getFrontPictureUUID() {
        return frontPictureUUID;
    }

    public void setFrontPictureUUID(String frontPictureUUID) {
        this.frontPictureUUID = frontPictureUUID;
    }

    public String getBackPictureUUID() {
        return backPictureUUID;
    }

    public void setBackPictureUUID(String backPictureUUID) {
        this.backPictureUUID = backPictureUUID;
    }

    public long getFrontPictureID() {
        return frontPictureID;
    }

    public void setFrontPictureID(long frontPictureID) {
        this.frontPictureID = frontPictureID;
    }

    public Uri getFrontPictureUri() {
        return frontPictureUri;
    }

    public void setFrontPictureUri(Uri frontPictureUri) {
        this.frontPictureUri = frontPictureUri;
    }

    public Uri getBackPictureUri() {
        return backPictureUri;
    }

    public void setBackPictureUri(Uri backPictureUri) {
        this.backPictureUri = backPictureUri;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }
}
