/*
 * Pairs a date string with a packed list of picture urls, both read from JSON; the object also
 * passes through Java serialization.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgPicture implements Serializable {
    private String date;//yyyy-MM-dd
    /**
     * Split on ";" to get the entries, so "a.jpg;b.jpg" gives two urls; a null value means the
     * JSON carried no pictures key.
     */
    private String pictures;//urls joined with ";"

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPictures() {
        return pictures;
    }

    public void setPictures(String pictures) {
        this.pictures = pictures;
    }
}
