/*
 * Jackson writes and reads the stored JSON for this class. Stored JSON carrying keys this class
 * lacks still loads, and keys the JSON lacks leave 0 or null behind. Getters and setters touch
 * only their own field, so the pages can fill the choices in any order.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the fill-info pages have chosen so far, kept in preferences as JSON. Ids stay 0
 * until chosen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserReviewInfo {
    /**
     * Kept alongside schoolId; the two are set independently, so one can be filled while the other
     * is still empty.
     */
    private String schoolCode;
    private int schoolId;
    private int gradeId;
    private int classId;
    /**
     * A separate string from localAvatarFilePath below; the two fields are stored and read
     * independently.
     */
    private String avatar;
    private String childName;
    private String kinship;
    private String localAvatarFilePath;
    /**
     * Null until set.
     */
    private String city;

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

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getKinship() {
        return kinship;
    }

    public void setKinship(String kinship) {
        this.kinship = kinship;
    }

    public String getLocalAvatarFilePath() {
        return localAvatarFilePath;
    }

    public void setLocalAvatarFilePath(String localAvatarFilePath) {
        this.localAvatarFilePath = localAvatarFilePath;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
