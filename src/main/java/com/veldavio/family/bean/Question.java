/*
 * Holds one homework question read from JSON: its id, title, packed picture urls and a finished
 * flag. Homework keeps a list of these, and both classes are Serializable.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Question implements Serializable {
    private int homeworkId;
    private String title;
    /**
     * Split on ";" for the entries, so "p1.jpg;p2.jpg" yields two; null means no pictures key was
     * sent.
     */
    private String picture;//urls joined with ";"
    /**
     * False when the JSON omits finishStatus.
     */
    private boolean finishStatus;

    public int getHomeworkId() {
        return homeworkId;
    }

    public void setHomeworkId(int homeworkId) {
        this.homeworkId = homeworkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public boolean isFinishStatus() {
        return finishStatus;
    }

    public void setFinishStatus(boolean finishStatus) {
        this.finishStatus = finishStatus;
    }
}
