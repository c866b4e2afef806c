/*
 * Holds one photo record read from JSON: its numeric id, the photo string and the upload date as
 * text. The record can go through Java serialization.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Photo implements Serializable {
    /**
     * Defaults to 0 when the JSON lacks photoId.
     */
    private int photoId;
    private String photo;
    /**
     * Kept as raw text; any date handling needs parsing by the caller.
     */
    private String uploadDate;

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }
}
