/*
 * Describes one school as parsed from JSON: name, code and numeric id, a front image, packed image
 * urls, level, history, location, a teaching text and a list of Teacher entries. Unknown keys are
 * skipped and missing ones keep their defaults. SchoolList nests these in a list per city.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class School {
    private String school;
    private String schoolCode;
    /**
     * Defaults to 0 when the JSON omits schoolId, while schoolCode above stays null.
     */
    private int schoolId;
    /**
     * A single image string, unlike imageList below, which packs several.
     */
    private String frontImage;
    /**
     * Split on ";" for each url, so "a.jpg;b.jpg;c.jpg" gives three.
     */
    private String imageList;//urls joined with ";"
    private String level;
    private String history;
    private String location;
    private String teachQuality;
    /**
     * Null when the key is absent; each element is parsed with Teacher's own ignore-unknown rule.
     */
    private List<Teacher> excellentTeachers;

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(String frontImage) {
        this.frontImage = frontImage;
    }

    public String getImageList() {
        return imageList;
    }

    public void setImageList(String imageList) {
        this.imageList = imageList;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTeachQuality() {
        return teachQuality;
    }

    public void setTeachQuality(String teachQuality) {
        this.teachQuality = teachQuality;
    }

    public List<Teacher> getExcellentTeachers() {
        return excellentTeachers;
    }

    public void setExcellentTeachers(List<Teacher> excellentTeachers) {
        this.excellentTeachers = excellentTeachers;
    }
}
