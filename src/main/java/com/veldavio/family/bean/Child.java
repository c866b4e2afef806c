/*
 * A Jackson bean for one child bound to the account, with the child's school and review status;
 * unknown JSON fields are ignored and absent ones keep their defaults.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Child {
    /**
     * This is 0 when the JSON has no childId.
     */
    private int childId;
    private String childName;
    private String kinship;//relation of this account to the child
    private String avatar;
    /**
     * A plain string rather than an enum, so any other value from the server is kept as it is.
     */
    private String checkStatus;//"PASS", "WAIT", or failed
    private String school;
    /**
     * The id of the school whose name is held in school.
     */
    private int schoolId;
    private int score;//red flowers

    public int getChildId() {
        return childId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
